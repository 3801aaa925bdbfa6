/*
 * Stand-in for the relay boards (LM3S and TM4C based power strips), which these
 * machines lack. It plays one or more boards, each given on the command line, with
 * the faces that bsFinder talks to: locator on UDP 23,
 * HTTP with digest authentication, SNMP v1 and the boot loader (magic packet,
 * BOOTP, TFTP). It prints one line on stdout for every command it takes.
 */
package stubs.board;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoardStub {

    static final String USAGE = String.join("\n",
            "usage: java -jar board-stub-jar-with-dependencies.jar --images DIR BOARD...",
            "  BOARD is one argument of comma-separated key=value pairs:",
            "    ip=A.B.C.D  kind=TM4|LM3  mac=xx:xx:xx:xx:xx:xx  name=NAME        (required)",
            "    type=0|1 (board type, default 1)  id=N (board id, default 0x0300 TM4, 0x0100 LM3)",
            "    version=MAJOR.MINOR.BUILD (default 1.0.0)  features=N (bits 1 temperature,",
            "    2 ext. flash, 8 latching relay; default 3 TM4, 0 LM3)",
            "    netmask=A.B.C.D (default 255.255.255.0)  gateway=A.B.C.D (default first host)",
            "    user=U password=P (default admin/admin)  read=C write=C (default public/private)",
            "  DIR receives the firmware images that the boards download.");

    private static final Object OUT = new Object();

    /** Prints one line on stdout at once. */
    static void say(String line) {
        synchronized (OUT) {
            System.out.println(line);
            System.out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        File images = null;
        List<Board> boards = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--images") && i + 1 < args.length) {
                    images = new File(args[++i]);
                } else {
                    boards.add(parseBoard(args[i], boards.size()));
                }
            }
            if (images == null || boards.isEmpty()) {
                throw new IllegalArgumentException("--images DIR and at least one BOARD are needed");
            }
        } catch (IllegalArgumentException e) {
            System.err.println("board-stub: " + e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
        }
        images.mkdirs();
        for (Board board : boards) {
            board.imageDir = images;
            board.start();
        }

        // Broadcasts (locator on 23, magic packet on 9) reach only sockets bound to the
        // wildcard or to the broadcast address itself: listen on 255.255.255.255 and on
        // the subnet broadcast of every board.
        Set<InetAddress> broadcasts = new LinkedHashSet<>();
        broadcasts.add(InetAddress.getByName("255.255.255.255"));
        for (Board board : boards) {
            broadcasts.add(board.subnetBroadcast());
        }
        for (InetAddress broadcast : broadcasts) {
            listen(broadcast, Board.LOCATOR_PORT, boards, false);
            listen(broadcast, BootLoader.MAGIC_PORT, boards, true);
        }
        say("ready");
    }

    private static void listen(InetAddress address, int port, List<Board> boards, boolean magic) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                for (Board board : boards) {
                    if (magic) {
                        board.magicPacket(packet.getData(), packet.getLength());
                    } else {
                        board.locatorPacket(packet.getData(), packet.getLength(), packet.getAddress(), packet.getPort(), true);
                    }
                }
            }
        }, "listen-" + address.getHostAddress() + ":" + port);
        thread.start();
    }

    private static Board parseBoard(String arg, int index) {
        Map<String, String> map = new HashMap<>();
        for (String pair : arg.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("not key=value: " + pair);
            }
            map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        for (String key : new String[] {"ip", "kind", "mac", "name"}) {
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException("board without " + key + ": " + arg);
            }
        }
        String kind = map.get("kind").toUpperCase();
        if (!kind.equals("TM4") && !kind.equals("LM3")) {
            throw new IllegalArgumentException("kind must be TM4 or LM3: " + arg);
        }
        boolean tm4 = kind.equals("TM4");
        try {
            InetAddress ip = InetAddress.getByName(map.get("ip"));
            InetAddress netmask = InetAddress.getByName(map.getOrDefault("netmask", "255.255.255.0"));
            InetAddress gateway;
            if (map.containsKey("gateway")) {
                gateway = InetAddress.getByName(map.get("gateway"));
            } else {
                int net = Board.toInt(ip) & Board.toInt(netmask);
                gateway = Board.toAddress(net + 1);
            }
            return new Board(index, map.get("name"), tm4,
                    Integer.decode(map.getOrDefault("type", "1")),
                    Integer.decode(map.getOrDefault("id", tm4 ? "0x0300" : "0x0100")),
                    Integer.decode(map.getOrDefault("features", tm4 ? "3" : "0")),
                    parseMac(map.get("mac")), parseVersion(map.getOrDefault("version", "1.0.0")),
                    ip, netmask, gateway,
                    map.getOrDefault("user", "admin"), map.getOrDefault("password", "admin"),
                    map.getOrDefault("read", "public"), map.getOrDefault("write", "private"));
        } catch (IOException | NumberFormatException e) {
            throw new IllegalArgumentException("bad value in " + arg + ": " + e.getMessage());
        }
    }

    private static byte[] parseMac(String s) {
        String[] parts = s.split("[:-]");
        if (parts.length != 6) {
            throw new IllegalArgumentException("bad MAC: " + s);
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }

    /** MAJOR.MINOR.BUILD as the boards keep it: byte 0 major, byte 1 minor, bytes 2-3 build. */
    private static int parseVersion(String s) {
        String[] parts = s.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("bad version: " + s);
        }
        return Integer.parseInt(parts[0]) | (Integer.parseInt(parts[1]) << 8) | (Integer.parseInt(parts[2]) << 16);
    }
}
