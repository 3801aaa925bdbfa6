// Stand-in for the AdventNet SNMP API, backed by SNMP4J, written from the program's calls.
// SNMP v1 only; one shared SNMP4J session for all targets.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;

public class SnmpTarget {

    private static final long TIMEOUT_MS = 1000;
    private static final int RETRIES = 1;

    private static Snmp session;

    private String host;
    private int port = 161;
    private String community = "public";
    private String writeCommunity;
    private String objectID;
    private MibOperations mibOperations;

    public SnmpTarget() {
    }

    public void setTargetHost(String host) {
        this.host = host;
    }

    public void setTargetPort(int port) {
        this.port = port;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public void setMibOperations(MibOperations mibOperations) {
        this.mibOperations = mibOperations;
    }

    // Value as text: integers in decimal, IpAddress dotted, OCTET STRING as "42 6f 61 72 64";
    // null when the name is unknown, nothing answers or the agent reports an error.
    public String snmpGet() {
        String oid = resolve();
        if (oid == null) {
            return null;
        }
        Variable v = send(PDU.GET, community, new VariableBinding(new OID(oid), new Null()));
        if (v == null) {
            return null;
        }
        return (v instanceof OctetString) ? ((OctetString) v).toHexString(' ') : v.toString();
    }

    // Sets the object to the value, typed by its SYNTAX in the loaded MIB.
    public void snmpSet(String value) throws DataException {
        String oid = resolve();
        if (oid == null) {
            throw new DataException("Unknown object: " + objectID);
        }
        String syntax = mibOperations.getSyntax(oid);
        if (syntax == null) {
            throw new DataException("No SYNTAX known for " + objectID);
        }
        Variable v;
        try {
            if (syntax.startsWith("INTEGER")) {
                v = new Integer32(Integer.parseInt(value.trim()));
            } else if (syntax.startsWith("OCTET STRING") || syntax.startsWith("DisplayString")) {
                v = new OctetString(value);
            } else if (syntax.startsWith("IpAddress")) {
                v = new IpAddress(value.trim());
            } else {
                throw new DataException("Unsupported SYNTAX " + syntax + " of " + objectID);
            }
        } catch (IllegalArgumentException e) {
            throw new DataException("Cannot convert '" + value + "' to " + syntax);
        }
        send(PDU.SET, (writeCommunity != null) ? writeCommunity : community, new VariableBinding(new OID(oid), v));
    }

    private String resolve() {
        return (objectID == null || mibOperations == null) ? null : mibOperations.getOID(objectID);
    }

    private Variable send(int type, String comm, VariableBinding vb) {
        try {
            PDUv1 pdu = new PDUv1();
            pdu.setType(type);
            pdu.add(vb);
            CommunityTarget<UdpAddress> target = new CommunityTarget<>(
                    new UdpAddress(InetAddress.getByName(host), port), new OctetString(comm));
            target.setVersion(SnmpConstants.version1);
            target.setTimeout(TIMEOUT_MS);
            target.setRetries(RETRIES);
            ResponseEvent<UdpAddress> event = getSession().send(pdu, target);
            PDU response = event.getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError || response.size() == 0) {
                return null;
            }
            return response.get(0).getVariable();
        } catch (IOException e) {
            return null;
        }
    }

    private static synchronized Snmp getSession() throws IOException {
        if (session == null) {
            Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            session = snmp;
        }
        return session;
    }
}
