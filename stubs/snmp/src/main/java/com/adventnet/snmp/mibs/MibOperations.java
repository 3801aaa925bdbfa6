// Stand-in for the AdventNet SNMP API, backed by SNMP4J, written from the program's calls.
// Reads only "name OBJECT IDENTIFIER ::= { parent n }" and
// "name OBJECT-TYPE SYNTAX ... ::= { parent n }" assignments; names are global across modules.
package com.adventnet.snmp.mibs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibOperations {

    private static final Pattern ASSIGNMENT = Pattern.compile(
            "([A-Za-z][\\w-]*)\\s+(?:OBJECT\\s+IDENTIFIER|OBJECT-TYPE\\s+SYNTAX\\s+(.+?)\\s+ACCESS.*?)"
            + "\\s*::=\\s*\\{\\s*([A-Za-z][\\w-]*)\\s+(\\d+)\\s*\\}", Pattern.DOTALL);

    private final Map<String, String> oids = new HashMap<>();
    private final Map<String, String> syntaxes = new HashMap<>();

    public MibOperations() {
        oids.put("iso", "1");
    }

    public void loadMibModule(String path) throws IOException, MibException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = (loader != null) ? loader.getResourceAsStream(path) : null;
        if (in == null) {
            in = MibOperations.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            throw new IOException("MIB module not found on the class path: " + path);
        }
        String text;
        try (InputStream is = in) {
            text = new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        // drop quoted strings, then comments (to the end of the line or the next "--")
        text = text.replaceAll("\"[^\"]*\"", "\"\"").replaceAll("(?m)--.*?(--|$)", " ");

        Matcher m = ASSIGNMENT.matcher(text);
        while (m.find()) {
            String parent = oids.get(m.group(3));
            if (parent == null) {
                throw new MibException(path + ": unknown parent " + m.group(3) + " of " + m.group(1));
            }
            String oid = parent + "." + m.group(4);
            oids.put(m.group(1), oid);
            if (m.group(2) != null) {
                syntaxes.put(oid, m.group(2).replaceAll("\\s+", " "));
            }
        }
    }

    // Numeric OID (without leading dot) of a dotted name like "iso.org.dod.internet.mgmt.1.0"
    // or a numeric OID like ".1.3.6.1.2.1.2.2.1.6.1"; null when a name is unknown or out of place.
    public String getOID(String name) {
        String oid = "";
        for (String label : name.replaceFirst("^\\.", "").split("\\.")) {
            if (label.matches("\\d+")) {
                oid = oid.isEmpty() ? label : oid + "." + label;
                continue;
            }
            String node = oids.get(label);
            if (node == null || (!oid.isEmpty() && !node.matches(Pattern.quote(oid) + "\\.\\d+"))) {
                return null;
            }
            oid = node;
        }
        return oid.isEmpty() ? null : oid;
    }

    // SYNTAX text of the OBJECT-TYPE that holds the given numeric OID (e.g. "INTEGER",
    // "OCTET STRING", "IpAddress"), or null when no loaded object holds it.
    public String getSyntax(String oid) {
        for (String o = oid; ; o = o.substring(0, o.lastIndexOf('.'))) {
            String syntax = syntaxes.get(o);
            if (syntax != null || o.indexOf('.') < 0) {
                return syntax;
            }
        }
    }
}
