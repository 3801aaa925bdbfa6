/*
 * Runs the whole program end to end from JUnit. startProgram seeds the user preferences, blocks
 * System.exit, starts BSFinder.main and keeps the table and frame. The numbered tests then run in
 * @Order sequence against that one live program, each relying on the boards, relay states and
 * settings left by the ones before. All Swing access goes through edt(), which runs on the event
 * dispatch thread and waits for the result. waitFor polls a check until a deadline. Effects on the
 * boards are confirmed by searching the log file named by BSF_BOARD_LOG.
 */
package com.prirelor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;
import com.prirelor.workers.BSFinderWorker;
import com.prirelor.workers.HistoryHandler;
import com.prirelor.workers.RelayStateChanger;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.jfree.chart.labels.StandardXYToolTipGenerator;

/**
 * One test for each function of bsFinder, through the real main window under Xvfb,
 * inside the network namespace bsf-app against the board stand-in of test.sh: board-tm4 at
 * 198.18.77.2 (password tm4pass) and board-lm3 at 198.18.77.3 (password lm3pass). The tests
 * share one running program and follow each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class BSFinderTest {

    private static final String TM4 = "198.18.77.2";
    private static final String LM3 = "198.18.77.3";
    /**
     * A board seeded as entered by hand and titled "kept"; test 1 expects it listed and test 15
     * deletes it.
     */
    private static final String KEPT = "198.18.77.9";
    /**
     * Both variables must be set before the class loads: Paths.get of a null string throws, and
     * the class then fails to initialize.
     */
    private static final Path BOARD_LOG = Paths.get(System.getenv("BSF_BOARD_LOG"));
    private static final Path BROWSER_LOG = Paths.get(System.getenv("BSF_BROWSER_LOG"));

    /**
     * Set once in startProgram and read by every test and helper; all access to them goes through
     * edt().
     */
    private static JTable table;
    private static JFrame frame;

    @BeforeAll
    static void startProgram() throws Exception {
        // Wipes everything stored by earlier runs, so the program starts from the values seeded
        // below and nothing else.
        Preferences.userRoot().node("/bs_finder").removeNode();
        Preferences settings = Preferences.userRoot().node("/bs_finder/settings");
        // Starts in the locator-with-HTTP method; test 1 checks its Search button and Locator
        // label, and test 16 switches away.
        settings.put("app_method", "locatorHttp");
        settings.put("password", "lm3pass");
        Preferences kept = Preferences.userRoot().node("/bs_finder/boards/board_000000000000");
        kept.put("ip_addr", KEPT);
        kept.put("title", "kept");
        kept.put("board_entry", "manual");
        // Per-board credentials; test 10 later checks that this same node receives the new
        // password.
        Preferences tm4 = Preferences.userRoot().node("/bs_finder/boards/board_001ab6000002");
        tm4.put("ip_addr", TM4);
        tm4.put("username", "admin");
        tm4.put("password", "tm4pass");
        // Writes the seeded values to the backing store before the program reads them.
        Preferences.userRoot().flush();

        // Exit saves and then ends the program: here it ends nothing
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // JFrame asks this too when it is set to exit on close
                for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
                    if (e.getMethodName().equals("setDefaultCloseOperation")) {
                        return;
                    }
                }
                // Makes System.exit fail after the program's own saving has run, so test 21 can
                // inspect the saved values.
                throw new SecurityException("exit " + status);
            }
        });
        // The window may be built later on the event dispatch thread, so the next line polls
        // instead of assuming it exists.
        BSFinder.main(new String[0]);
        waitFor("the main window", () -> BSFinder.getInstance() != null && BSFinder.getFinder() != null);
        table = BSFinder.getInstance().getTable();
        frame = edt(() -> (JFrame) SwingUtilities.getWindowAncestor(table));
    }

    @AfterAll
    static void allowExit() {
        // Removes the manager so the JVM can exit once the tests are done.
        System.setSecurityManager(null);
    }

    // ------------------------------------------------------------------ locator + HTTP

    @Test
    @Order(1)
    void startListsSavedBoardsAndAppliesSettings() throws Exception {
        waitFor("the window", () -> edt(frame::isShowing));
        assertEquals("bsFinder", edt(frame::getTitle));
        // The name column shows the title seeded in the preferences.
        waitFor("the saved board", () -> "kept".equals(cell(KEPT, Constants.COL_NAME)));
        assertTrue(edt(() -> button(frame, "Search").isVisible()));
        assertNotNull(edt(() -> find(frame, JLabel.class, l -> "Locator".equals(l.getText()))));
    }

    @Test
    @Order(2)
    void discoverListsBothBoardsWithTheirData() throws Exception {
        waitFor("board-tm4", () -> "board-tm4".equals(cell(TM4, Constants.COL_NAME)));
        waitFor("board-lm3", () -> "board-lm3".equals(cell(LM3, Constants.COL_NAME)));
        assertEquals("2.1.15", cell(TM4, Constants.COL_VERSION));
        assertEquals("1.4.7", cell(LM3, Constants.COL_VERSION));
        assertEquals("00:1a:b6:00:00:03", cell(LM3, Constants.COL_MAC));
        // The MAC cell's tooltip carries the board's details; ">80<" finds the HTTP port as the
        // text between two markup tags.
        String tip = macTooltip(TM4);
        assertTrue(tip.contains("Series board") && tip.contains("198.18.77.1") && tip.contains("255.255.255.0")
                && tip.contains(">80<"), tip);

        // Taken before the click, so only discovers sent after it raise the count.
        int discovers = count("board-tm4 discover from");
        edt(() -> button(frame, "Search").doClick());
        waitFor("a discover sent by Search", () -> count("board-tm4 discover from") > discovers, 8);

        // the locator port taken by another program: a warning, and the next scans still run
        DatagramSocket other = null;
        // Binding succeeds only while the program does not hold the port, so binding is retried up
        // to 100 times, 100 ms apart.
        for (int i = 0; i < 100 && other == null; i++) {
            try {
                other = new DatagramSocket(new InetSocketAddress("198.18.77.1", 23));
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertNotNull(other, "port 23 free between two scans");
        try {
            edt(() -> button(frame, "Search").doClick());
            // Blocks until a dialog titled "Socket" that holds a JOptionPane is showing.
            Window warning = window(JOptionPane.class.getName(), "Socket");
            edt(() -> button(warning, "OK").doClick());
        } finally {
            other.close();
        }
        int before = count("board-tm4 discover from");
        edt(() -> button(frame, "Search").doClick());
        waitFor("a discover after the port was free again", () -> count("board-tm4 discover from") > before, 15);
    }

    @Test
    @Order(3)
    void locatorAnswerWithBadChecksumIsDropped() throws Exception {
        // Two valid 97-byte status packets built by status() for addresses no real board uses.
        byte[] good = status("198.18.77.8", "fake-good");
        byte[] bad = status("198.18.77.7", "fake-bad");
        // Raising the last byte breaks the zero byte sum that status() builds, so this packet must
        // be ignored.
        bad[bad.length - 1]++;
        // A scan is started first, and both packets are then sent 30 times over about three
        // seconds so that some arrive while it runs.
        edt(() -> button(frame, "Search").doClick());
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress program = InetAddress.getByName("198.18.77.1");
            for (int i = 0; i < 30; i++) {
                socket.send(new DatagramPacket(bad, bad.length, program, 23));
                socket.send(new DatagramPacket(good, good.length, program, 23));
                Thread.sleep(100);
            }
        }
        waitFor("the good answer", () -> "fake-good".equals(cell("198.18.77.8", Constants.COL_NAME)));
        // -1 is row()'s result for an address with no row, so the bad packet added none.
        assertEquals(-1, row("198.18.77.7"));
        // no web server answers there: its relay cells stay empty
        assertEquals(Constants.StateLED.none, edt(() -> BSFinder.getInstance().getStateLED(row("198.18.77.8"), 5)));
        // Removed from both the finder's list and the table model, so the fake board shows up
        // nowhere in the later tests.
        edt(() -> BSFinder.getFinder().removeBoard(BSFinder.getFinder().getBoard(row("198.18.77.8"))));
        edt(() -> ((javax.swing.table.DefaultTableModel) table.getModel()).removeRow(row("198.18.77.8")));
    }

    @Test
    @Order(4)
    void httpWatchShowsRelaysAndPower() throws Exception {
        for (String ip : new String[] {TM4, LM3}) {
            // Columns 5 and 6 hold the R1 and R2 LEDs; none means no state has been read yet.
            waitFor("relay LEDs of " + ip, () -> led(ip, 5) != Constants.StateLED.none && led(ip, 6) != Constants.StateLED.none);
            // parseFloat throws while the cell holds no number; waitFor treats that as not yet and
            // keeps polling.
            waitFor("power of " + ip, () -> Float.parseFloat(cell(ip, Constants.COL_POWER)) > 0);
        }
    }

    @Test
    @Order(5)
    void doubleClickOnR1TogglesTheRelayOverHttp() throws Exception {
        // the user has dragged R1 to the front: the MAC column moves on with its tooltip
        edt(() -> table.moveColumn(5, 0));
        Constants.StateLED before = led(TM4, 5);
        // The expected word is both the state name StateLED uses and the one the board log prints.
        String expected = before == Constants.StateLED.on ? "off" : "on";
        doubleClick(TM4, 5);
        waitForLog("board-tm4 relay1 " + expected + " (http)");
        waitFor("R1 LED " + expected, () -> led(TM4, 5).name().equals(expected));
        assertTrue(String.valueOf(macTooltip(TM4)).contains("Series board"));
        // Puts the column back, so later tests and the column order saved at exit see the usual
        // layout.
        edt(() -> table.moveColumn(0, 5));
    }

    @Test
    @Order(6)
    void locateBlinksTheBoardAndTheLColumn() throws Exception {
        select(TM4);
        menu("Locate");
        waitForLog("board-tm4 locate on (locator)");
        // Model column 0, the L column, holds a value only while the board is being located.
        waitFor("L column on", () -> edt(() -> table.getModel().getValueAt(row(TM4), 0)) != null);
        List<Object> seen = new ArrayList<>();
        // Samples 12 times over about 1.8 s; a blinking cell must show exactly two distinct values
        // and never be empty.
        for (int i = 0; i < 12; i++) {
            seen.add(edt(() -> table.getModel().getValueAt(row(TM4), 0)));
            Thread.sleep(150);
        }
        assertTrue(seen.stream().distinct().count() == 2 && !seen.contains(null), "L column blinks: " + seen);
        select(TM4);
        menu("Locate");
        waitForLog("board-tm4 locate off (locator)");
        waitFor("L column off", () -> edt(() -> table.getModel().getValueAt(row(TM4), 0)) == null);
        // -1 means no board is being located any more.
        assertEquals(-1, BSFinderWorker.getInstance().getCurrentLocatedDevice());
    }

    @Test
    @Order(7)
    void browserItemOpensTheBoardPage() throws Exception {
        select(TM4);
        menu("Browser");
        // Passes once the file named by BSF_BROWSER_LOG exists and contains the board's URL.
        waitFor("the browser", () -> Files.exists(BROWSER_LOG)
                && Files.readString(BROWSER_LOG).contains("http://" + TM4), 10);
    }

    @Test
    @Order(8)
    void historyShowsBothChartsAndKeepsTheirLook() throws Exception {
        select(TM4);
        menu("History");
        ChartWindow window = (ChartWindow) window(ChartWindow.class);
        // Both charts, 24 hours and 10 seconds, must hold samples and be visible; each gets 30 s.
        for (boolean is24h : new boolean[] {true, false}) {
            waitFor("the chart with data", () -> edt(() -> {
                BSChartPanel chart = find(window.getChartPanel(is24h), BSChartPanel.class, c -> true);
                return chart != null && !chart.isEmpty() && chart.isVisible();
            }), 30);
        }
        // Reads the tooltip generator of the 24-hour chart's renderer to check how it formats
        // values.
        StandardXYToolTipGenerator tips = edt(() -> (StandardXYToolTipGenerator) find(window.getChartPanel(true),
                BSChartPanel.class, c -> true).getChart().getXYPlot().getRenderer().getBaseToolTipGenerator());
        // Values are grouped with a space and shown with one decimal.
        assertEquals("1 234.5", tips.getYFormat().format(1234.5));
        // Sends a closing event rather than calling dispose, so the window's close handler runs
        // and stores the chart settings.
        edt(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        Preferences plot = Preferences.userRoot().node("/bs_finder/window/history/Chart/10s/Plot");
        // The settings may be written after the window closes, so this polls for the YAxis node to
        // exist and hold keys.
        waitFor("the chart look in the preferences", () -> plot.nodeExists("YAxis") && plot.node("YAxis").keys().length > 0, 15);

        // a board whose clock is not set gives a first page with start time 0: no data from it
        HttpServer clockless = HttpServer.create(new InetSocketAddress("198.18.77.1", 80), 0);
        clockless.createContext("/", exchange -> {
            // A query containing "id=0&" gets a 12-byte page whose first eight bytes are zero; any
            // other query gets four 0xFF bytes.
            byte[] page = exchange.getRequestURI().getQuery().contains("id=0&")
                    ? new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 20, 0} : new byte[] {-1, -1, -1, -1};
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        clockless.start();
        try {
            Board board = new Board();
            board.setIpAddr(InetAddress.getByName("198.18.77.1"));
            // Calls HistoryHandler directly, with no window, and expects an empty list.
            assertTrue(new HistoryHandler(Constants.ChartMode.H24, board).getData().isEmpty());
        } finally {
            // stop(0) frees port 80 at once instead of waiting for open exchanges.
            clockless.stop(0);
        }
    }

    @Test
    @Order(9)
    void accessDataRefusesDifferentPasswordsAndSetsTheBoards() throws Exception {
        select(LM3);
        menu("Access data");
        UserSetup dialog = (UserSetup) window(UserSetup.class);
        edt(() -> {
            text(dialog, "ftPassword1Loc").setText("lm3pass");
            text(dialog, "ftPassword2Loc").setText("other");
        });
        // Clicked through invokeLater because the click opens a modal error dialog, which would
        // keep invokeAndWait in edt() from returning.
        SwingUtilities.invokeLater(() -> button(dialog, "Set").doClick());
        Window error = window(JOptionPane.class.getName(), "Error");
        edt(() -> button(error, "OK").doClick());
        Board lm3 = board(LM3);
        // The refused entry left the board's password empty.
        assertEquals("", lm3.getPassword(true));
        edt(() -> {
            text(dialog, "ftUserLoc").setText("admin");
            text(dialog, "ftPassword2Loc").setText("lm3pass");
            text(dialog, "ftRdCommLoc").setText("public");
            text(dialog, "ftWrCommLoc").setText("private");
            // Here the passwords agree and no modal dialog opens, so the click can run inside
            // edt().
            button(dialog, "Set").doClick();
        });
        waitFor("the dialog closed", () -> !edt(dialog::isShowing));
        assertEquals("lm3pass", lm3.getPassword(true));
        assertEquals("private", lm3.getSnmpWrCommunity(true));
        // Setting access data for a board also stores the password in the global settings node.
        assertEquals("lm3pass", Preferences.userRoot().node("/bs_finder/settings").get("password", null));
    }

    @Test
    @Order(10)
    void snmpConfigSetsUserAndPasswordOfTheBoard() throws Exception {
        select(TM4);
        menu("SNMP config");
        UserSetup dialog = (UserSetup) window(UserSetup.class);
        edt(() -> {
            text(dialog, "ftUser").setText("admin");
            text(dialog, "ftPassword1").setText("tm4pass");
            text(dialog, "ftPassword2").setText("tm4pass");
            new Board().getPassword(false); // a handler reads a global value while the dialog is open
            button(dialog, "Set").doClick();
        });
        waitFor("the dialog closed", () -> !edt(dialog::isShowing));
        assertEquals("tm4pass", board(TM4).getPassword(true));
        assertEquals("tm4pass", Preferences.userRoot().node("/bs_finder/boards/board_001ab6000002").get("password", null));
        // The global password is still the one from test 9: this dialog changed only the board's
        // own node.
        assertEquals("lm3pass", Preferences.userRoot().node("/bs_finder/settings").get("password", null));
        edt(() -> BSFinder.setPrefsNode(null));
    }

    @Test
    @Order(11)
    void snmpCommunitiesAreKeptInThePreferences() throws Exception {
        menu("SNMP communities");
        SnmpCommunitySetup dialog = (SnmpCommunitySetup) window(SnmpCommunitySetup.class);
        edt(() -> {
            text(dialog, "ftComm1").setText("reader");
            text(dialog, "ftComm2").setText("writer");
            text(dialog, "ftComm3").setText("third");
            button(dialog, "Set").doClick();
        });
        waitFor("the dialog closed", () -> !edt(dialog::isShowing));
        Preferences settings = Preferences.userRoot().node("/bs_finder/settings");
        assertEquals("writer", settings.get("snmp_wr_community", null));
        assertEquals("third", settings.get("snmp_community", null));
        // A new Board reports the read community just stored.
        assertEquals("reader", new Board().getSnmpRdCommunity(false));
        // Restores these two communities for the SNMP tests 19 and 20.
        settings.put("snmp_rd_community", "public");
        settings.put("snmp_wr_community", "private");
    }

    @Test
    @Order(12)
    void aboutOpensAndCloses() throws Exception {
        menu("About");
        Window about = window(About.class);
        assertEquals("About bsFinder", edt(((About) about)::getTitle));
        edt(() -> button(about, "OK").doClick());
        waitFor("About closed", () -> !edt(about::isShowing));
    }

    @Test
    @Order(13)
    void firmwareGoesToEveryBoardAndAWrongImageIsRefused() throws Exception {
        // A 1300-byte image, zero apart from four set bytes, is expected to be accepted; the
        // second file, all zeros, is expected to be refused.
        byte[] image = new byte[1300];
        image[528] = 1;
        image[533] = 3;
        image[248] = 1;
        image[253] = 1;
        File good = Files.write(Files.createTempFile("good", ".bin"), image).toFile();
        File wrong = Files.write(Files.createTempFile("wrong", ".bin"), new byte[1300]).toFile();

        // the BOOTP port taken by another program: the dialog can be used again
        try (DatagramSocket other = new DatagramSocket(67)) {
            DownloadMultiple failed = download(good, TM4);
            // After the failure the dialog must enable Close again.
            waitFor("Close enabled again", () -> edt(() -> button(failed, "Close").isEnabled()));
            edt(() -> button(failed, "Close").doClick());
        }

        // meanwhile another board asks for its own boot server
        byte[] request = new byte[300];
        // A BOOTREQUEST (op 1, hardware type 1, hardware length 6 per RFC 951) with its own
        // hardware address, server name and file at the offsets BootPPackage reads.
        request[0] = 1;
        request[1] = 1;
        request[2] = 6;
        System.arraycopy(new byte[] {0x00, 0x1a, (byte) 0xb6, 0x00, 0x00, 0x09}, 0, request, 28, 6);
        System.arraycopy("prirelor".getBytes(StandardCharsets.US_ASCII), 0, request, 44, 8);
        System.arraycopy("03000001".getBytes(StandardCharsets.US_ASCII), 0, request, 108, 8);
        // Cleared in the finally block below so the sender thread stops even if the downloads
        // fail.
        AtomicBoolean downloading = new AtomicBoolean(true);
        Thread otherBoard = new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                while (downloading.get()) {
                    socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("198.18.77.1"), 67));
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        DownloadMultiple dialog = download(good, TM4, LM3);
        otherBoard.start();
        JTextArea messages = edt(() -> find(dialog, JTextArea.class, a -> true));
        // Each time Program becomes enabled, this records how many downloads the messages report
        // as finished. The listener runs on the event dispatch thread while the test thread reads,
        // hence a thread-safe list.
        List<Integer> finishedWhenEnabled = new CopyOnWriteArrayList<>();
        edt(() -> button(dialog, "Program").addPropertyChangeListener("enabled", e -> {
            if ((Boolean) e.getNewValue()) {
                // split with limit -1 keeps trailing empty strings, so the part count minus one
                // equals the number of occurrences even when the text ends with the phrase.
                finishedWhenEnabled.add(messages.getText().split("Download finished", -1).length - 1);
            }
        }));
        try {
            waitForLog("board-tm4 image received 1300 bytes");
            waitForLog("board-lm3 image received 1300 bytes");
            // Three parts mean the phrase occurs twice, once for each board.
            waitFor("both downloads finished", () -> edt(() -> messages.getText()).split("Download finished", -1).length == 3, 20);
        } finally {
            downloading.set(false);
        }
        waitFor("Program enabled", () -> !finishedWhenEnabled.isEmpty());
        // Program was enabled again exactly once, and only after both downloads finished, despite
        // the other board's requests.
        assertEquals(List.of(2), finishedWhenEnabled, "finished downloads when Program was enabled again");
        edt(() -> button(dialog, "Close").doClick());

        // Counted before the refused download, so the assertion below sees no new image arrive.
        int received = count("image received");
        DownloadMultiple refused = download(wrong, TM4);
        waitFor("the refusal", () -> edt(() -> find(refused, JTextArea.class, a -> true).getText())
                .contains("The image does not fit this board"), 20);
        assertEquals(received, count("image received"));
        edt(() -> refused.dispatchEvent(new WindowEvent(refused, WindowEvent.WINDOW_CLOSING)));
        // isRunning is static and reports whether any download dialog is still open.
        waitFor("no download dialog left", () -> !DownloadMultiple.isRunning());
        waitForLog("board-tm4 restarted", 40);
    }

    @Test
    @Order(14)
    void configSendsNewAddressesAndDhcp() throws Exception {
        // the locator's own scans hold its port for a few seconds: configure after one
        edt(() -> button(frame, "Search").doClick());
        Thread.sleep(6000);
        select(LM3);
        menu("Config");
        IpSetup dialog = (IpSetup) window(IpSetup.class);
        edt(() -> {
            // Choosing Manual is what makes the address fields below count.
            find(dialog, JRadioButton.class, b -> "Manual".equals(b.getText())).doClick();
            text(dialog, "ftfIp").setText("198.18.77.5");
            // The netmask is given as a prefix; the log line expects it as the dotted mask.
            text(dialog, "ftfNetmask").setText("/24");
            text(dialog, "ftfGateway").setText("198.18.77.1");
            text(dialog, "ftfPort").setText("40000");
        });
        // invokeLater again, because Set may open a modal dialog.
        SwingUtilities.invokeLater(() -> button(dialog, "Set").doClick());
        waitForLog("board-lm3 new address 198.18.77.5 netmask 255.255.255.0 gateway 198.18.77.1 port 40000");

        // a board without local interface (added by hand) is configured from an ephemeral port
        Board byHand = new Board();
        byHand.setMac(new byte[] {0x00, 0x1a, (byte) 0xb6, 0x00, 0x00, 0x03});
        byHand.setIpAddr(InetAddress.getByName("198.18.77.5"));
        byHand.setVersion(0x000e0401);
        // With address, netmask and gateway all unset, the log line expected below ends in
        // "(dhcp)" and names the board's earlier address.
        InetAddress none = InetAddress.getByName("0.0.0.0");
        BSFinder.getFinder().sendConfig(byHand, none, none, none, (short) 80);
        waitForLog("board-lm3 new address 198.18.77.3 netmask 255.255.255.0 gateway 198.18.77.1 port 80 (dhcp)");
    }

    @Test
    @Order(15)
    void deleteRemovesOneBoardAndEraseClearsTheList() throws Exception {
        select(KEPT);
        menu("Erase");
        waitFor("kept deleted", () -> row(KEPT) < 0);
        // The finder's own list has lost the board too, not only the table.
        assertTrue(BSFinder.getFinder().getBoardList().stream().noneMatch(b -> b.getIpAddr().getHostAddress().equals(KEPT)));
        // Erase clears the table and the list at once, so both are checked without waiting.
        edt(() -> button(frame, "Erase").doClick());
        assertEquals(0, (int) edt(table::getRowCount));
        assertTrue(BSFinder.getFinder().getBoardList().isEmpty());
    }

    // ------------------------------------------------------------------ HTTP

    @Test
    @Order(16)
    void settingsApplyAndPersistMethodPeriodsBroadcastAndUpdateMethod() throws Exception {
        menu("Settings");
        AppSettings dialog = (AppSettings) window(AppSettings.class);
        edt(() -> {
            find(dialog, JRadioButton.class, b -> "Subnet broadcast".equals(b.getText())).doClick();
            // Two radio buttons read "HTTP"; the one whose tooltip starts with "Watch" selects the
            // watch method.
            find(dialog, JRadioButton.class, b -> "HTTP".equals(b.getText()) && b.getToolTipText().startsWith("Watch")).doClick();
            find(dialog, JRadioButton.class, b -> "BOOTP".equals(b.getText())).doClick();
            // Picks the spinner that currently shows 2 and sets it to 3, which is stored as
            // upd_LEDs.
            find(dialog, JSpinner.class, s -> ((Integer) s.getValue()) == 2).setValue(3);
            button(dialog, "Set").doClick();
        });
        waitFor("the dialog closed", () -> !edt(dialog::isShowing));
        Preferences settings = Preferences.userRoot().node("/bs_finder/settings");
        assertEquals("http", settings.get("app_method", null));
        assertEquals("3", settings.get("upd_LEDs", null));
        // Choosing subnet broadcast stores bc_local as false.
        assertFalse(settings.getBoolean("bc_local", true));
        assertEquals(BSFinder.AppMethod.http, BSFinder.getAppMethod());
        assertTrue(BSFinder.getIsUpdTftp());
        // In HTTP mode the Search button is hidden, and the method label changes from Locator to
        // HTTP.
        assertFalse(edt(() -> button(frame, "Search").isVisible()));
        assertNotNull(edt(() -> find(frame, JLabel.class, l -> "HTTP".equals(l.getText()) && l.isVisible())));
        assertEquals(null, edt(() -> find(frame, JLabel.class, l -> "Locator".equals(l.getText()))));
    }

    @Test
    @Order(17)
    void addByHandRefusesABadAddressAndHttpFillsInTheBoard() throws Exception {
        // The colon makes this an invalid address, so the dialog stays open and shows a message in
        // its text area.
        addByHand("198.18.77:3");
        ManualAddBoard dialog = (ManualAddBoard) window(ManualAddBoard.class);
        assertFalse(edt(() -> find(dialog, JTextArea.class, a -> true).getText()).isEmpty());
        edt(() -> {
            text(dialog, "ftfIp").setText(LM3);
            button(dialog, "Set").doClick();
        });
        waitFor("the new row", () -> row(LM3) >= 0);
        // Name, version and MAC are fetched from the board over HTTP, so this is given 30 s.
        waitFor("name from the board", () -> "board-lm3".equals(cell(LM3, Constants.COL_NAME)), 30);
        assertEquals("1.4.7", cell(LM3, Constants.COL_VERSION));
        assertEquals("00:1a:b6:00:00:03", cell(LM3, Constants.COL_MAC));
        waitFor("relay LEDs", () -> led(LM3, 5) != Constants.StateLED.none);
    }

    @Test
    @Order(18)
    void ipAndMacColumnsSortByValue() throws Exception {
        // Three rows: board-lm3 from test 17 plus the two added here.
        addByHand("198.18.77.10");
        addByHand(TM4);
        waitFor("three rows", () -> edt(table::getRowCount) == 3);

        // The addresses sort by value: those ending in 2, 3 and 10 come in that order, where
        // sorting them as strings would put 10 first.
        edt(() -> table.getRowSorter().toggleSortOrder(Constants.COL_IP));
        assertEquals(List.of(TM4, LM3, "198.18.77.10"), column(Constants.COL_IP));
        edt(() -> table.getRowSorter().toggleSortOrder(Constants.COL_MAC));
        assertEquals("00:1a:b6:00:00:03", column(Constants.COL_MAC).get(2));
        // Clears the sort so later tests see the model order.
        edt(() -> table.getRowSorter().setSortKeys(null));
    }

    // ------------------------------------------------------------------ SNMP

    @Test
    @Order(19)
    void snmpWatchShowsRelaysPowerAndBoardData() throws Exception {
        // Starts from an empty list and switches to SNMP through the static setter, not the
        // settings dialog.
        edt(() -> button(frame, "Erase").doClick());
        edt(() -> BSFinder.setAppMethod(BSFinder.AppMethod.snmp));
        addByHand(TM4);
        addByHand(LM3);
        waitFor("name over SNMP", () -> "board-tm4".equals(cell(TM4, Constants.COL_NAME)), 30);
        assertEquals("2.1.15", cell(TM4, Constants.COL_VERSION));
        assertEquals("00:1a:b6:00:00:02", cell(TM4, Constants.COL_MAC));
        waitFor("relay LEDs", () -> led(TM4, 5) != Constants.StateLED.none && led(TM4, 6) != Constants.StateLED.none);
        waitFor("MAC of board-lm3", () -> "00:1a:b6:00:00:03".equals(cell(LM3, Constants.COL_MAC)), 30);

        // sorted by MAC descending, view and model order differ; the power written from now on
        // is each board's own: board-tm4 has both relays off (R1 since test 5), board-lm3 R1 on
        edt(() -> {
            // Two toggles give descending order, so view rows and model rows differ.
            table.getRowSorter().toggleSortOrder(Constants.COL_MAC);
            table.getRowSorter().toggleSortOrder(Constants.COL_MAC);
            // Setting both power cells to "-" makes parseFloat throw until a new value arrives, so
            // the check below passes only on values written after sorting.
            table.getModel().setValueAt("-", row(TM4), Constants.COL_POWER);
            table.getModel().setValueAt("-", row(LM3), Constants.COL_POWER);
        });
        // column() returns values in view order: descending by MAC puts board-lm3 first.
        assertEquals(List.of(LM3, TM4), column(Constants.COL_IP));
        waitFor("each board's own power",
                () -> Float.parseFloat(cell(TM4, Constants.COL_POWER)) < 1 && Float.parseFloat(cell(LM3, Constants.COL_POWER)) > 10);
        edt(() -> table.getRowSorter().setSortKeys(null));
    }

    @Test
    @Order(20)
    void relaysSwitchOverSnmp() throws Exception {
        Constants.StateLED before = led(TM4, 6);
        String expected = before == Constants.StateLED.on ? "off" : "on";
        doubleClick(TM4, 6);
        waitForLog("board-tm4 relay2 " + expected + " (snmp)");

        // Calls RelayStateChanger directly to switch R1 on over SNMP.
        new RelayStateChanger(board(TM4)).switchRelay1(true);
        waitForLog("board-tm4 relay1 on (snmp)");
    }

    @Test
    @Order(21)
    void exitSavesBoardsWindowAndColumns() throws Exception {
        // The click ends in System.exit, which throws SecurityException. invokeLater keeps that
        // exception on the event dispatch thread instead of returning it through edt().
        SwingUtilities.invokeLater(() -> button(frame, "Exit").doClick());
        Preferences root = Preferences.userRoot().node("/bs_finder");
        // Saving finishes after the click, so this polls for the second board's node.
        waitFor("the saved boards", () -> root.nodeExists("boards/board_000000000001"));
        // The first saved node holds the first board added in test 19.
        assertEquals(TM4, root.node("boards/board_000000000000").get("ip_addr", null));
        assertEquals(frame.getWidth(), root.node("window").getInt("size_x", -1));
        // Key column7 of the table node must hold the index of the power column.
        assertEquals(Constants.COL_POWER, root.node("table").getInt("column7", -1));
    }

    // ------------------------------------------------------------------ helpers

    private static byte[] status(String ip, String name) throws IOException {
        // A 97-byte status packet filled at the offsets the LocatorData constructor reads.
        byte[] p = new byte[97];
        p[0] = (byte) 0xFE;
        // The length byte equals the TM4C length, so offsets 93 to 95 are read too.
        p[1] = 97;
        p[2] = 2;
        p[3] = 1;
        // IP address at offset 5, as read by getAddress(packet, 5).
        System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, p, 5, 4);
        // The address's last number goes into offset 14, the last of the six MAC bytes starting at
        // 9, so each fake board gets its own MAC.
        p[14] = (byte) Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
        // The version's low byte; its other bytes stay zero, giving version 1.
        p[15] = 1;
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, p, 19, name.length());
        // 80 in the low byte at offset 91 makes the HTTP port 80.
        p[91] = 80;
        // The board id's high byte, read only because the length byte is 97.
        p[93] = 3;
        int sum = 0;
        for (int i = 0; i < 96; i++) {
            sum += p[i] & 0xFF;
        }
        // The negated sum makes all 97 bytes add up to a multiple of 256: a sum of 0x1A3 gives
        // 0x5D here, for a total of 0x200.
        p[96] = (byte) -sum;
        return p;
    }

    /**
     * Selects the boards, opens the download dialog, chooses the image and clicks Program,
     * returning the dialog still open.
     */
    private static DownloadMultiple download(File image, String... ips) throws Exception {
        select(ips);
        menu("SW download");
        DownloadMultiple dialog = (DownloadMultiple) window(DownloadMultiple.class);
        // The "..." button opens a modal file chooser, so it is clicked through invokeLater.
        SwingUtilities.invokeLater(() -> button(dialog, "...").doClick());
        // A null title accepts a dialog with any title that holds a JFileChooser.
        Window chooserDialog = window(JFileChooser.class.getName(), null);
        JFileChooser chooser = edt(() -> find(chooserDialog, JFileChooser.class, c -> true));
        edt(() -> {
            chooser.setSelectedFile(image);
            chooser.approveSelection();
        });
        waitFor("Program enabled", () -> edt(() -> button(dialog, "Program").isEnabled()));
        edt(() -> button(dialog, "Program").doClick());
        return dialog;
    }

    private static void addByHand(String address) throws Exception {
        // With nothing selected, the popup opens below the last row, where it offers "Add board".
        edt(table::clearSelection);
        menu("Add board");
        ManualAddBoard dialog = (ManualAddBoard) window(ManualAddBoard.class);
        edt(() -> {
            text(dialog, "ftfIp").setText(address);
            button(dialog, "Set").doClick();
        });
    }

    /** Opens the table's popup on the selected rows (or on empty space) and clicks an item. */
    private static void menu(String item) throws Exception {
        edt(() -> {
            int[] rows = table.getSelectedRows();
            // Right-clicks the first selected row's column 1 cell, or empty space 5 px below the
            // last row.
            Rectangle r = rows.length > 0 ? table.getCellRect(rows[0], 1, true)
                    : new Rectangle(5, table.getRowHeight() * table.getRowCount() + 5, 1, 1);
            // A press with popupTrigger set to true lets the table's listener open its popup on
            // the spot.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
        });
        JMenuItem menuItem = edt(() -> {
            MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
            // The open popup is the first element of the selected menu path; its item is found by
            // text.
            return find((JPopupMenu) path[0], JMenuItem.class, m -> item.equals(m.getText()));
        });
        assertTrue(edt(menuItem::isEnabled), item + " is enabled");
        // invokeLater, since the item may open a modal dialog.
        SwingUtilities.invokeLater(menuItem::doClick);
    }

    private static void doubleClick(String ip, int column) throws Exception {
        edt(() -> {
            // row() gives a model index and column is a model index, so both are converted to view
            // indexes before the cell's rectangle is read.
            Rectangle r = table.getCellRect(table.convertRowIndexToView(row(ip)), table.convertColumnIndexToView(column), true);
            // clickCount 2 makes this press a double click.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 2, false, MouseEvent.BUTTON1));
        });
    }

    private static void select(String... ips) throws Exception {
        edt(() -> {
            table.clearSelection();
            for (String ip : ips) {
                int view = table.convertRowIndexToView(row(ip));
                table.addRowSelectionInterval(view, view);
            }
        });
    }

    /**
     * Returns the model index of the first row whose IP cell equals ip, or -1 if none.
     */
    private static int row(String ip) {
        for (int i = 0; i < table.getModel().getRowCount(); i++) {
            if (ip.equals(table.getModel().getValueAt(i, Constants.COL_IP))) {
                return i;
            }
        }
        return -1;
    }

    private static Board board(String ip) throws Exception {
        return edt(() -> BSFinder.getFinder().getBoard(row(ip)));
    }

    private static String cell(String ip, int column) throws Exception {
        // A missing row gives null, while a null cell gives the string "null".
        return edt(() -> row(ip) < 0 ? null : String.valueOf(table.getModel().getValueAt(row(ip), column)));
    }

    private static Constants.StateLED led(String ip, int column) throws Exception {
        // A missing row reads as none, like a cell without a state.
        return edt(() -> row(ip) < 0 ? Constants.StateLED.none : BSFinder.getInstance().getStateLED(row(ip), column));
    }

    private static String macTooltip(String ip) throws Exception {
        return edt(() -> {
            int view = table.convertRowIndexToView(row(ip));
            int column = table.convertColumnIndexToView(Constants.COL_MAC);
            // prepareRenderer configures the renderer for this cell exactly as for painting, so
            // its tooltip is the one the table would show.
            Component c = table.prepareRenderer(table.getCellRenderer(view, column), view, column);
            return ((JComponent) c).getToolTipText();
        });
    }

    private static List<Object> column(int column) throws Exception {
        return edt(() -> {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < table.getRowCount(); i++) {
                // Walks view rows in order but reads through the model, so the list follows the
                // current sort.
                values.add(table.getModel().getValueAt(table.convertRowIndexToModel(i), column));
            }
            return values;
        });
    }

    private static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Reads a private field of the dialog by its name through reflection; a renamed field throws
     * NoSuchFieldException.
     */
    private static JTextComponent text(Object dialog, String field) throws Exception {
        Field f = dialog.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (JTextComponent) f.get(dialog);
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(Container root, Class<T> type, java.util.function.Predicate<T> matches) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && matches.test((T) c)) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until a showing window of the type exists and returns the last one in
     * Window.getWindows order.
     */
    private static Window window(Class<? extends Window> type) throws Exception {
        Window[] found = new Window[1];
        waitFor(type.getSimpleName(), () -> edt(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** A showing dialog holding a component of the given class (and with the given title). */
    private static Window window(String componentClass, String title) throws Exception {
        Window[] found = new Window[1];
        waitFor(componentClass, () -> edt(() -> {
            for (Window w : Window.getWindows()) {
                // Matches a component's exact class name, so subclasses of that class do not
                // count.
                if (w instanceof javax.swing.JDialog && w.isShowing()
                        && (title == null || title.equals(((javax.swing.JDialog) w).getTitle()))
                        && find(w, Component.class, c -> c.getClass().getName().equals(componentClass)) != null) {
                    found[0] = w;
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static int count(String text) throws IOException {
        // Counts occurrences with split and limit -1: splitting "a X b X" on X gives three parts,
        // so the count is 2.
        return Files.readString(BOARD_LOG).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static void waitForLog(String line) throws Exception {
        waitForLog(line, 20);
    }

    private static void waitForLog(String line, int seconds) throws Exception {
        // The whole log file is read again on every poll.
        waitFor("the board stand-in to print \"" + line + "\"", () -> Files.readString(BOARD_LOG).contains(line), seconds);
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, 20);
    }

    /**
     * Polls every 100 ms until the deadline. An exception from the check counts as not yet, and
     * the last one is included in the failure message.
     */
    private static void waitFor(String what, Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(100);
        }
        fail("waited " + seconds + " s for " + what + (last != null ? " (" + last + ")" : ""));
    }

    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // invokeAndWait throws if called on the event dispatch thread, so edt() must be called
        // from the test thread. task.get rethrows whatever call threw, wrapped in
        // ExecutionException.
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private interface EdtAction {
        void run() throws Exception;
    }

    /**
     * Adapts an action without a result to the Callable form, returning null.
     */
    private static void edt(EdtAction action) throws Exception {
        edt(() -> {
            action.run();
            return null;
        });
    }
}
