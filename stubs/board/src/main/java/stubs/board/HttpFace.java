/*
 * Stand-in for the relay boards (LM3S and TM4C based power strips), which these
 * machines lack: the HTTP face of one board, the TM4 or LM3 paths that bsFinder
 * asks for, each behind digest authentication (RFC 2617, MD5, qop=auth).
 */
package stubs.board;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HttpFace {

    private static final String REALM = "prirelor";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Board board;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    HttpFace(Board board) {
        this.board = board;
    }

    synchronized void start(InetAddress address, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, port), 10);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!known(path, query)) {
                reply(ex, 404, "text/plain", "Not Found");
                return;
            }
            Boolean auth = authorized(ex);
            if (auth != Boolean.TRUE) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\""
                        + newNonce() + "\", algorithm=MD5");
                reply(ex, 401, "text/plain", "Unauthorized");
                return;
            }
            answer(ex, path, query);
        } finally {
            ex.close();
        }
    }

    /** Paths this kind of board serves (the other kind's paths get 404). */
    private boolean known(String path, Map<String, String> q) {
        switch (path) {
            case "/cgi/setLocate":
                return "1".equals(q.get("State")) || "0".equals(q.get("State"));
            case "/cgi/graph":
                return isInt(q.get("id")) && ("0".equals(q.get("type")) || "1".equals(q.get("type")));
            default:
                break;
        }
        if (board.tm4) {
            switch (path) {
                case "/cgi/getJsonData":
                    String panel = q.get("panel");
                    return "bsMain".equals(panel) || "bsState".equals(panel) || "bsLAN".equals(panel);
                case "/cgi/relaySt":
                case "/cgi/toggleRelay":
                    return "0".equals(q.get("Rel")) || "1".equals(q.get("Rel"));
                case "/cgi/getPower":
                    return "0".equals(q.get("Pow"));
                case "/cgi/getSysInfo":
                case "/cgi/getIpSet":
                    return true;
                default:
                    return false;
            }
        }
        switch (path) {
            case "/rMState":
            case "/rSState":
            case "/power":
            case "/cgi-bin/toggleRelM":
            case "/cgi-bin/toggleRelS":
            case "/sysinfo":
            case "/ip_set":
                return true;
            default:
                return false;
        }
    }

    private void answer(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        switch (path) {
            case "/cgi/setLocate":
                board.setLocate("1".equals(q.get("State")), "http");
                reply(ex, 200, "text/plain", "1".equals(q.get("State")) ? "on" : "off");
                return;
            case "/cgi/graph":
                byte[] page = board.graphPage(Integer.parseInt(q.get("id")), Integer.parseInt(q.get("type")));
                if (page == null) {
                    page = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                }
                reply(ex, 200, "application/octet-stream", page);
                return;
            case "/cgi/getJsonData":
                reply(ex, 200, "application/json", json(q.get("panel")));
                return;
            case "/cgi/relaySt":
                reply(ex, 200, "text/plain", onOff(board.relay(Integer.parseInt(q.get("Rel")) + 1)));
                return;
            case "/rMState":
                reply(ex, 200, "text/plain", onOff(board.relay(1)));
                return;
            case "/rSState":
                reply(ex, 200, "text/plain", onOff(board.relay(2)));
                return;
            case "/cgi/getPower":
            case "/power":
                reply(ex, 200, "text/plain", "0|" + board.watts());
                return;
            case "/cgi/toggleRelay":
                int n = Integer.parseInt(q.get("Rel")) + 1;
                board.toggleRelay(n, "http");
                reply(ex, 200, "text/plain", onOff(board.relay(n)));
                return;
            case "/cgi-bin/toggleRelM":
                board.toggleRelay(1, "http");
                reply(ex, 200, "text/plain", onOff(board.relay(1)));
                return;
            case "/cgi-bin/toggleRelS":
                board.toggleRelay(2, "http");
                reply(ex, 200, "text/plain", onOff(board.relay(2)));
                return;
            case "/cgi/getSysInfo":
            case "/sysinfo":
                reply(ex, 200, "text/plain", board.boardType + "|" + board.boardId + "|" + board.features + "|"
                        + board.httpPort() + "|" + Board.macString(board.mac) + "|" + Integer.reverseBytes(board.version));
                return;
            case "/cgi/getIpSet":
            case "/ip_set":
                reply(ex, 200, "text/plain", board.name + "|0|" + unsigned(board.address()) + "|"
                        + unsigned(board.netmask()) + "|" + unsigned(board.gateway()) + "|0");
                return;
            default:
                reply(ex, 404, "text/plain", "Not Found");
        }
    }

    private String json(String panel) {
        switch (panel) {
            case "bsMain":
                return "{\"bsMain\":{\"relay0\":" + board.relay(1) + ",\"relay1\":" + board.relay(2)
                        + ",\"pow_abs\":" + board.watts() + "}}";
            case "bsState":
                int f = ((board.features & 1) != 0 ? 0x1000 : 0) | ((board.features & 2) != 0 ? 0x4000 : 0)
                        | ((board.features & 8) != 0 ? 0x80000 : 0);
                int v = board.version;
                return "{\"bsState\":{\"verHW\":" + board.boardId + ",\"features\":" + f + ",\"mac\":\""
                        + Board.macString(board.mac) + "\",\"verSW\":\"" + (v & 0xFF) + "." + ((v >> 8) & 0xFF) + "."
                        + ((v >> 16) & 0xFFFF) + "\"}}";
            default:
                return "{\"bsLAN\":{\"hostip\":\"" + board.address().getHostAddress() + "\",\"netmask\":\""
                        + board.netmask().getHostAddress() + "\",\"gateway\":\"" + board.gateway().getHostAddress()
                        + "\",\"httpPort\":" + board.httpPort() + ",\"DevName\":\""
                        + board.name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
        }
    }

    // ---------------------------------------------------------------- digest authentication

    private String newNonce() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        nonces.add(sb.toString());
        return sb.toString();
    }

    /**
     * TRUE when the request carries a digest response made with this board's user and password,
     * FALSE when it carries a wrong one, null when it has none for a nonce of ours.
     */
    private Boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> a = digestParams(header.substring(7));
        String nonce = a.get("nonce");
        if (nonce == null || !nonces.contains(nonce)) {
            return null; // not ours (e.g. from before a restart)
        }
        String ha1 = md5(a.get("username") + ":" + a.get("realm") + ":" + board.password);
        String ha2 = md5(ex.getRequestMethod() + ":" + a.get("uri"));
        String expected;
        if (a.containsKey("qop")) {
            expected = md5(ha1 + ":" + nonce + ":" + a.get("nc") + ":" + a.get("cnonce") + ":" + a.get("qop") + ":" + ha2);
        } else {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        }
        if (board.user.equals(a.get("username")) && REALM.equals(a.get("realm"))
                && expected.equalsIgnoreCase(a.getOrDefault("response", ""))) {
            return Boolean.TRUE;
        }
        board.say("credentials refused (user " + a.get("username") + ")");
        return Boolean.FALSE;
    }

    /** key=value or key="value" pairs, comma separated. */
    private static Map<String, String> digestParams(String s) {
        Map<String, String> map = new HashMap<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == ',')) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String key = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            String value;
            if (i < s.length() && s.charAt(i) == '"') {
                int end = s.indexOf('"', i + 1);
                if (end < 0) {
                    end = s.length();
                }
                value = s.substring(i + 1, end);
                i = end + 1;
            } else {
                int end = s.indexOf(',', i);
                if (end < 0) {
                    end = s.length();
                }
                value = s.substring(i, end).trim();
                i = end;
            }
            map.put(key, value);
        }
        return map;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                } else if (!pair.isEmpty()) {
                    map.put(pair, "");
                }
            }
        }
        return map;
    }

    private static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    private static String unsigned(InetAddress a) {
        return Integer.toUnsignedString(Board.toInt(a));
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        reply(ex, code, type, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
