/*
 * Stand-in for the relay boards (LM3S and TM4C based power strips), which these
 * machines lack: the boot loader of one board, started by a magic packet on UDP 9.
 * It asks for its image by BOOTP (from port 68 to 255.255.255.255:67), reads it by
 * TFTP from the server named in the reply, writes it to the image folder and lets
 * the board answer normally again.
 */
package stubs.board;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class BootLoader implements Runnable {

    static final int MAGIC_PORT = 9;
    private static final int BOOTP_SERVER_PORT = 67;
    private static final int BOOTP_CLIENT_PORT = 68;
    private static final int TFTP_PORT = 69;
    private static final int BOOTP_TRIES = 10;
    private static final int BOOTP_WAIT_MS = 2000;
    private static final int TFTP_TRIES = 10;
    private static final int TFTP_WAIT_MS = 3000;

    private final Board board;

    BootLoader(Board board) {
        this.board = board;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500); // the board restarts into its boot loader
            byte[] reply = bootp();
            if (reply != null) {
                InetAddress yiaddr = InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20));
                InetAddress siaddr = InetAddress.getByAddress(Arrays.copyOfRange(reply, 20, 24));
                String file = cString(reply, 108, 128);
                board.say("bootp reply server " + siaddr.getHostAddress() + " address " + yiaddr.getHostAddress()
                        + " file " + file);
                byte[] image = tftp(yiaddr, siaddr, file);
                if (image != null) {
                    File out = new File(board.imageDir, board.name + "-"
                            + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".bin");
                    try (OutputStream os = new FileOutputStream(out)) {
                        os.write(image);
                    }
                    board.say("image received " + image.length + " bytes file " + out.getAbsolutePath());
                }
            }
            Thread.sleep(1000); // the board restarts into its application
        } catch (IOException e) {
            board.say("boot loader failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        board.leaveBootLoader();
        board.say("restarted");
    }

    /** BOOTP request (RFC 951) until a reply for this board comes; the reply, or null. */
    private byte[] bootp() throws IOException {
        byte[] request = new byte[300];
        int xid = new Random().nextInt();
        request[0] = 1; // BOOTREQUEST
        request[1] = 1; // Ethernet
        request[2] = 6;
        Board.putLe(request, 4, xid, 4);
        System.arraycopy(board.mac, 0, request, 28, 6);
        byte[] sname = "prirelor".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(sname, 0, request, 44, sname.length);
        byte[] file = String.format("%04x%04x", board.boardId, board.boardType).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(file, 0, request, 108, file.length);

        // Replies go to 255.255.255.255:68, which only a socket bound to that address
        // (or the wildcard) receives; the request leaves from the board's own address.
        try (DatagramSocket sender = bind(board.address(), BOOTP_CLIENT_PORT);
                DatagramSocket receiver = bind(InetAddress.getByName("255.255.255.255"), BOOTP_CLIENT_PORT)) {
            receiver.setSoTimeout(BOOTP_WAIT_MS);
            InetSocketAddress server = new InetSocketAddress(InetAddress.getByName("255.255.255.255"), BOOTP_SERVER_PORT);
            byte[] buf = new byte[1500];
            for (int tries = 0; tries < BOOTP_TRIES; tries++) {
                sender.send(new DatagramPacket(request, request.length, server));
                board.say("bootp request");
                long until = System.currentTimeMillis() + BOOTP_WAIT_MS;
                while (System.currentTimeMillis() < until) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    try {
                        receiver.receive(packet);
                    } catch (SocketTimeoutException e) {
                        break;
                    }
                    byte[] p = Arrays.copyOf(packet.getData(), packet.getLength());
                    if (p.length >= 236 && p[0] == 2 && Arrays.equals(Arrays.copyOfRange(p, 4, 8), Arrays.copyOfRange(request, 4, 8))
                            && Arrays.equals(Arrays.copyOfRange(p, 28, 34), board.mac)) {
                        return p;
                    }
                }
            }
        }
        board.say("boot loader timeout, no bootp reply");
        return null;
    }

    /** TFTP read of file from server:69, from the address given by BOOTP; the image, or null. */
    private byte[] tftp(InetAddress local, InetAddress server, String file) throws IOException {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ByteArrayOutputStream rrq = new ByteArrayOutputStream();
        rrq.write(0);
        rrq.write(1);
        rrq.write(file.getBytes(StandardCharsets.ISO_8859_1));
        rrq.write(0);
        rrq.write("octet".getBytes(StandardCharsets.ISO_8859_1));
        rrq.write(0);
        try (DatagramSocket socket = bind(local, 0)) {
            socket.setSoTimeout(TFTP_WAIT_MS);
            DatagramPacket last = new DatagramPacket(rrq.toByteArray(), rrq.size(), server, TFTP_PORT);
            socket.send(last);
            board.say("tftp read " + file + " from " + server.getHostAddress());
            int expected = 1;
            int misses = 0;
            byte[] buf = new byte[1500];
            while (misses < TFTP_TRIES) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    misses++;
                    socket.send(last);
                    continue;
                }
                byte[] p = buf;
                int len = packet.getLength();
                if (len < 4 || !packet.getAddress().equals(server) || p[0] != 0) {
                    continue;
                }
                if (p[1] == 5) {
                    board.say("tftp error " + ((p[2] & 0xFF) << 8 | (p[3] & 0xFF)) + " "
                            + cString(p, 4, len - 4));
                    return null;
                }
                if (p[1] != 3) {
                    continue;
                }
                int block = (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
                if (block == expected) {
                    image.write(p, 4, len - 4);
                    expected = (expected + 1) & 0xFFFF;
                } else if (block != ((expected - 1) & 0xFFFF)) {
                    continue; // neither the next block nor a repeat of the last one
                }
                misses = 0;
                byte[] ack = {0, 4, p[2], p[3]};
                last = new DatagramPacket(ack, ack.length, packet.getAddress(), packet.getPort());
                socket.send(last);
                if (block == ((expected - 1) & 0xFFFF) && len - 4 < 512) {
                    return image.toByteArray();
                }
            }
        }
        board.say("boot loader timeout, tftp stopped after " + image.size() + " bytes");
        return null;
    }

    private static DatagramSocket bind(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    private static String cString(byte[] b, int offset, int max) {
        int end = offset;
        while (end < offset + max && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.ISO_8859_1);
    }
}
