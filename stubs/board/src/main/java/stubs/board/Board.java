/*
 * Stand-in for the relay boards (LM3S and TM4C based power strips), which these
 * machines lack: the state of one board (relays, power, history, locate, addresses)
 * and its locator face on UDP port 23.
 */
package stubs.board;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Board {

    static final int LOCATOR_PORT = 23;
    private static final int TAG_CMD = 0xFF;
    private static final int TAG_STATUS = 0xFE;
    private static final int CMD_DISCOVER = 2;
    private static final int CMD_LOCATE_ON = 3;
    private static final int CMD_LOCATE_OFF = 4;
    private static final int CMD_CONFIG = 5;

    /** History: one sample every 10 s, kept for 2 hours, and one sample a day for 30 days. */
    static final int STEP_10S = 10;
    static final int STEP_24H = 86400;
    private static final int KEEP_10S = 720;
    private static final int DAYS_24H = 30;
    static final int GAP = 0xA000;
    private static final long NTP_DELTA = 2208988800L;

    final String name;
    final boolean tm4;
    final int boardType;
    final int boardId;
    final int features;
    final byte[] mac;
    final int version;
    final String user;
    final String password;
    final String readCommunity;
    final String writeCommunity;
    File imageDir;

    private final InetAddress startAddress;
    private final InetAddress startNetmask;
    private final InetAddress startGateway;
    private volatile InetAddress address;
    private volatile InetAddress netmask;
    private volatile InetAddress gateway;
    private volatile int httpPort = 80;

    private volatile boolean relay1 = true;
    private volatile boolean relay2 = false;
    private volatile boolean locate = false;
    private volatile boolean booting = false;
    private final double load1;
    private final double load2;

    /** 10 s samples in tenths of a watt; sample i was taken at historyStart + 10 * i (unix seconds). */
    private final List<Integer> history = new ArrayList<>();
    private long historyStart;
    private final Object historyLock = new Object();

    private volatile DatagramSocket locatorSocket;
    private final HttpFace http;
    private final SnmpFace snmp;

    Board(int index, String name, boolean tm4, int boardType, int boardId, int features, byte[] mac, int version,
            InetAddress address, InetAddress netmask, InetAddress gateway,
            String user, String password, String readCommunity, String writeCommunity) {
        this.name = name;
        this.tm4 = tm4;
        this.boardType = boardType;
        this.boardId = boardId;
        this.features = features;
        this.mac = mac;
        this.version = version;
        this.startAddress = address;
        this.startNetmask = netmask;
        this.startGateway = gateway;
        this.address = address;
        this.netmask = netmask;
        this.gateway = gateway;
        this.user = user;
        this.password = password;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.load1 = 60.0 + 25.0 * index;
        this.load2 = 40.0 + 10.0 * index;
        this.http = new HttpFace(this);
        this.snmp = new SnmpFace(this);
    }

    void say(String what) {
        BoardStub.say(name + " " + what);
    }

    // ---------------------------------------------------------------- life

    void start() throws IOException {
        // The board has been running for an hour: history as if the relays had stayed as they are
        long now = System.currentTimeMillis() / 1000;
        historyStart = now - now % STEP_10S - STEP_10S * 360L;
        sampleHistory();
        locatorSocket = bindLocator(address);
        http.start(address, httpPort);
        snmp.start(address);
        Thread locator = new Thread(this::locatorLoop, name + "-locator");
        locator.setDaemon(true);
        locator.start();
        Thread sampler = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                sampleHistory();
            }
        }, name + "-sampler");
        sampler.setDaemon(true);
        sampler.start();
    }

    private static DatagramSocket bindLocator(InetAddress address) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(address, LOCATOR_PORT));
        return socket;
    }

    /** Boot loader: the board stops answering on its faces until restarted. */
    void enterBootLoader() {
        booting = true;
        http.stop();
        snmp.stop();
    }

    void leaveBootLoader() {
        try {
            http.start(address, httpPort);
            snmp.start(address);
        } catch (IOException e) {
            say("cannot restart on " + address.getHostAddress() + ": " + e.getMessage());
        }
        booting = false;
    }

    boolean isBooting() {
        return booting;
    }

    // ---------------------------------------------------------------- state

    InetAddress address() {
        return address;
    }

    InetAddress netmask() {
        return netmask;
    }

    InetAddress gateway() {
        return gateway;
    }

    int httpPort() {
        return httpPort;
    }

    InetAddress subnetBroadcast() throws UnknownHostException {
        return toAddress(toInt(startAddress) | ~toInt(startNetmask));
    }

    boolean relay(int n) {
        return n == 1 ? relay1 : relay2;
    }

    void setRelay(int n, boolean on, String via) {
        if (n == 1) {
            relay1 = on;
        } else {
            relay2 = on;
        }
        say("relay" + n + " " + (on ? "on" : "off") + " (" + via + ")");
    }

    void toggleRelay(int n, String via) {
        setRelay(n, !relay(n), via);
    }

    void setLocate(boolean on, String via) {
        locate = on;
        say("locate " + (on ? "on" : "off") + " (" + via + ")");
    }

    /** Power now, tenths of a watt: a small standby draw plus the load of each relay that is on. */
    int power() {
        return power(System.currentTimeMillis() / 1000.0, relay1, relay2);
    }

    /**
     * Power is synthesized here, not measured: 0.8 W standby plus each switched-on relay's fixed
     * load, swinging ±10% over 300 s for relay 1 and ±15% over 420 s for relay 2. For example,
     * index 0 with only relay 1 on gives 0.8 + 60 × (0.9 to 1.1), which is 54.8 to 66.8 W,
     * returned as 548 to 668 tenths.
     */
    private int power(double t, boolean r1, boolean r2) {
        double watts = 0.8;
        if (r1) {
            watts += load1 * (1 + 0.1 * Math.sin(2 * Math.PI * t / 300 + load1));
        }
        if (r2) {
            watts += load2 * (1 + 0.15 * Math.sin(2 * Math.PI * t / 420 + load2));
        }
        return (int) Math.round(watts * 10);
    }

    double watts() {
        return power() / 10.0;
    }

    // ---------------------------------------------------------------- history

    private void sampleHistory() {
        synchronized (historyLock) {
            takeSamples();
        }
    }

    private void takeSamples() {
        long now = System.currentTimeMillis() / 1000;
        while (historyStart + (long) STEP_10S * history.size() <= now) {
            long t = historyStart + (long) STEP_10S * history.size();
            history.add(booting ? GAP : power(t, relay1, relay2));
        }
        while (history.size() > KEEP_10S) {
            history.remove(0);
            historyStart += STEP_10S;
        }
    }

    /**
     * One page of /cgi/graph: bytes 0-3 page number, bytes 4-7 time of the first sample
     * (NTP seconds, little endian), then 16-bit little-endian samples in tenths of a watt,
     * STEP_10S (type 0) or STEP_24H (type 1) apart; null after the last page.
     */
    byte[] graphPage(int page, int type) {
        synchronized (historyLock) {
            return makePage(page, type);
        }
    }

    private byte[] makePage(int page, int type) {
        List<Integer> samples;
        long start;
        int perPage;
        if (type == 0) {
            samples = new ArrayList<>(history);
            start = historyStart;
            perPage = 360;
        } else {
            // Days before today as the relays are now; today the mean of today's 10 s samples
            samples = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            long today = now - now % STEP_24H;
            start = today - (long) STEP_24H * (DAYS_24H - 1);
            for (int d = 0; d < DAYS_24H - 1; d++) {
                long t = start + (long) STEP_24H * d;
                // Past days are invented rather than recorded: each is the current relays' power
                // at noon times a factor between 0.9 and 1.08 that cycles with d. For example, d =
                // 1 gives (7 % 10) = 7, so the factor is 0.9 + 0.14 = 1.04.
                samples.add((int) Math.round(power(t + 43200, relay1, relay2) * (0.9 + 0.2 * ((d * 7) % 10) / 10.0)));
            }
            long sum = 0;
            int count = 0;
            for (int i = 0; i < history.size(); i++) {
                if (historyStart + (long) STEP_10S * i >= today && history.get(i) < GAP) {
                    sum += history.get(i);
                    count++;
                }
            }
            samples.add(count > 0 ? (int) (sum / count) : GAP);
            perPage = DAYS_24H;
        }
        int first = page * perPage;
        if (page < 0 || first >= samples.size()) {
            return null;
        }
        int n = Math.min(perPage, samples.size() - first);
        long time = start + (long) (type == 0 ? STEP_10S : STEP_24H) * first + NTP_DELTA;
        byte[] b = new byte[8 + 2 * n];
        putLe(b, 0, page, 4);
        putLe(b, 4, (int) time, 4);
        for (int i = 0; i < n; i++) {
            putLe(b, 8 + 2 * i, samples.get(first + i), 2);
        }
        return b;
    }

    // ---------------------------------------------------------------- locator

    private void locatorLoop() {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramSocket socket = locatorSocket;
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (socket == locatorSocket) {
                    say("locator stopped: " + e.getMessage());
                    return;
                }
                continue; // moved to a new address
            }
            locatorPacket(packet.getData(), packet.getLength(), packet.getAddress(), packet.getPort(), false);
        }
    }

    /** A packet to port 23, broadcast (seen by all boards) or sent to this board's address. */
    synchronized void locatorPacket(byte[] p, int length, InetAddress from, int fromPort, boolean broadcast) {
        if (booting || length < 4 || (p[0] & 0xFF) != TAG_CMD || (p[1] & 0xFF) > length) {
            return;
        }
        int len = p[1] & 0xFF;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum += p[i] & 0xFF;
        }
        if ((sum & 0xFF) != 0) {
            return;
        }
        String via = broadcast ? "broadcast" : "direct";
        switch (p[2]) {
            case CMD_DISCOVER:
                if (len == 4) {
                    say("discover from " + from.getHostAddress() + ":" + fromPort + " (" + via + ")");
                    byte[] status = statusPacket();
                    try {
                        locatorSocket.send(new DatagramPacket(status, status.length, from, fromPort));
                    } catch (IOException e) {
                        say("cannot answer discover: " + e.getMessage());
                    }
                }
                break;
            case CMD_LOCATE_ON:
            case CMD_LOCATE_OFF:
                if (len == 8 && Arrays.equals(Arrays.copyOfRange(p, 3, 7), address.getAddress())) {
                    setLocate(p[2] == CMD_LOCATE_ON, "locator");
                }
                break;
            case CMD_CONFIG:
                if (len == 24 && Arrays.equals(Arrays.copyOfRange(p, 3, 9), mac)) {
                    config(p);
                }
                break;
            default:
                break;
        }
    }

    /** STATUS answer to DISCOVER: 97 bytes for TM4, 94 for LM3. */
    byte[] statusPacket() {
        int len = tm4 ? 97 : 94;
        byte[] b = new byte[len];
        b[0] = (byte) TAG_STATUS;
        b[1] = (byte) len;
        b[2] = CMD_DISCOVER;
        b[3] = (byte) boardType;
        b[4] = (byte) boardId;
        System.arraycopy(address.getAddress(), 0, b, 5, 4);
        System.arraycopy(mac, 0, b, 9, 6);
        putLe(b, 15, version, 4);
        byte[] title = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(title, 0, b, 19, Math.min(title.length, 64));
        System.arraycopy(netmask.getAddress(), 0, b, 83, 4);
        System.arraycopy(gateway.getAddress(), 0, b, 87, 4);
        putLe(b, 91, httpPort, 2);
        if (tm4) {
            b[93] = (byte) (boardId >> 8);
            putLe(b, 94, features, 2);
        }
        int sum = 0;
        for (int i = 0; i < len - 1; i++) {
            sum += b[i] & 0xFF;
        }
        b[len - 1] = (byte) -sum;
        return b;
    }

    /** CONFIG: new address, netmask, gateway and HTTP port; address 0.0.0.0 means DHCP. */
    private void config(byte[] p) {
        InetAddress newAddress = null;
        try {
            newAddress = InetAddress.getByAddress(Arrays.copyOfRange(p, 9, 13));
            InetAddress newNetmask = InetAddress.getByAddress(Arrays.copyOfRange(p, 13, 17));
            InetAddress newGateway = InetAddress.getByAddress(Arrays.copyOfRange(p, 17, 21));
            int newPort = (p[21] & 0xFF) | ((p[22] & 0xFF) << 8);
            boolean dhcp = toInt(newAddress) == 0;
            if (dhcp) {
                // The DHCP server of this network hands out the address the board started with
                newAddress = startAddress;
                newNetmask = startNetmask;
                newGateway = startGateway;
            }
            if (newPort == 0) {
                newPort = httpPort;
            }
            moveTo(newAddress, newPort);
            netmask = newNetmask;
            gateway = newGateway;
            say("new address " + newAddress.getHostAddress() + " netmask " + newNetmask.getHostAddress()
                    + " gateway " + newGateway.getHostAddress() + " port " + newPort + (dhcp ? " (dhcp)" : ""));
        } catch (IOException e) {
            say("cannot take new address " + (newAddress == null ? "?" : newAddress.getHostAddress())
                    + ": " + e.getMessage());
        }
    }

    /** Rebinds locator, HTTP and SNMP; on failure the board stays where it was. */
    private void moveTo(InetAddress newAddress, int newPort) throws IOException {
        if (newAddress.equals(address) && newPort == httpPort) {
            return;
        }
        DatagramSocket newSocket = locatorSocket;
        if (!newAddress.equals(address)) {
            newSocket = bindLocator(newAddress);
        }
        http.stop();
        try {
            http.start(newAddress, newPort);
        } catch (IOException e) {
            if (newSocket != locatorSocket) {
                newSocket.close();
            }
            http.start(address, httpPort);
            throw e;
        }
        if (!newAddress.equals(address)) {
            snmp.stop();
            snmp.start(newAddress);
            DatagramSocket old = locatorSocket;
            locatorSocket = newSocket;
            old.close();
        }
        address = newAddress;
        httpPort = newPort;
    }

    // ---------------------------------------------------------------- boot loader

    /** A packet to port 9: 6 x AA, then this board's MAC 4 times starts the boot loader. */
    synchronized void magicPacket(byte[] p, int length) {
        if (length < 30 || booting) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if ((p[i] & 0xFF) != 0xAA) {
                return;
            }
        }
        for (int i = 0; i < 4; i++) {
            if (!Arrays.equals(Arrays.copyOfRange(p, 6 + 6 * i, 12 + 6 * i), mac)) {
                return;
            }
        }
        enterBootLoader();
        say("boot loader started");
        Thread thread = new Thread(new BootLoader(this), name + "-bootloader");
        thread.setDaemon(true);
        thread.start();
    }

    // ---------------------------------------------------------------- helpers

    static void putLe(byte[] b, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }

    static int toInt(InetAddress a) {
        byte[] b = a.getAddress();
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    static InetAddress toAddress(int v) throws UnknownHostException {
        return InetAddress.getByAddress(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    static String macString(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(i > 0 ? ":" : "").append(String.format("%02x", mac[i] & 0xFF));
        }
        return sb.toString();
    }
}
