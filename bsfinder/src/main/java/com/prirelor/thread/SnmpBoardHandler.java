/*
 * Polls one board over SNMP on a worker thread and copies its two relay outputs and its measured
 * value into the finder's table. In plain SNMP mode it also rereads the board's identity and
 * network data every few rounds and merges them into the Board. start() sets the state to started
 * and launches a thread running run(). run() loops while the state stays started and waits between
 * rounds, holding in that wait while paused; stop() sets stopping and interrupts the thread, and
 * run() sets stopped when it exits. The constructor probes the board once with the read community
 * and marks it active if it answers.
 */
package com.prirelor.thread;

import com.adventnet.snmp.beans.DataException;
import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.unit.LocatorData;
import com.prirelor.unit.SnmpBSTarget;
import com.prirelor.utils.Constants;
import com.prirelor.workers.AbstractBsSnmpHandler;
import com.prirelor.workers.BoardHandler;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SnmpBoardHandler extends AbstractBsSnmpHandler implements Runnable, BoardHandler {

    private Thread worker;
    private LocatorData locData = null;
    /**
     * Volatile because start() and stop() write it on the caller's thread while the worker loop
     * reads it each round.
     */
    private volatile handlerState state = handlerState.stopped;
    /**
     * While true, the worker keeps sleeping without polling; stop() and the end of run() clear it.
     */
    private volatile boolean bPauseThread = false;
    /**
     * Time left until the next board-info refresh, in the same unit as the LED period. With a
     * board period of 10 and an LED period of 2, the first round refreshes and leaves 8, then 6,
     * 4, 2 and 0, so the sixth round refreshes again.
     */
    private int timer = 0;
    /**
     * Set by the constructor's probe, then replaced by the worker at the start of every round.
     */
    private SnmpBSTarget target;

    public SnmpBoardHandler(Board board) {
        super(board);

        checkSnmpCommunity(board);
    }

    @Override
    public void run() {
        target = null;
        String res = null;
        // Declared outside the loop, so a get that returns null keeps the value from the previous
        // refresh instead of resetting it.
        byte boardType = 0;
        short boardId = 0;
        short boardFeatures = 0;
        InetAddress ipAddress = null;
        InetAddress ipNetmask = null;
        InetAddress ipGateway = null;
        short httpPort = 0;
        byte[] mac = new byte[6];
        int version = 0;
        byte[] appTitle = new byte[64];

        while (state == BoardHandler.handlerState.started) {

            // A negative index means the board is no longer in the table, which ends the loop and
            // leaves the handler stopped.
            int row = BSFinder.getFinder().getIndexOfBoard(getBoard());
            if (row < 0) {
                break;
            }

            BSFinder.getFinder().repaintTable();
            locData = null;
            target = new SnmpBSTarget(getBoard());
            target.setMibOperations(getMibOperations());

            // read output 0 and set LED state
            target.setObjectID(oidString[Constants.SNMP_RELAY1]);
            res = target.snmpGet();
            // Indexes 0 and 1 drive the LED columns 5 and 6; index 2 writes the value column 7.
            setIndicators(res, row, 0);

            // read output 1 and set LED state
            target.setObjectID(oidString[Constants.SNMP_RELAY2]);
            res = target.snmpGet();
            setIndicators(res, row, 1);

            // read measured value and set table value
            target.setObjectID(oidString[Constants.SNMP_POWERVAL]);
            res = target.snmpGet();
            setIndicators(res, row, 2);

            // In locator SNMP mode only the LEDs and value are polled; identity data is not reread
            // here.
            if (BSFinder.getAppMethod() == BSFinder.AppMethod.snmp) {
                // update board information
                if (timer <= 0) {
                    timer = BSFinder.getFreqUpdateBoard();

                    // get boardId
                    target.setObjectID(oidString[Constants.SNMP_INFOVERSIONHW]);
                    String result = target.snmpGet();
                    if (result != null) {
                        // Values below 256 give type 0, and otherwise type 1. The id keeps the low
                        // 16 bits: 300 gives type 1 and id 300, and 70000 gives id 4464.
                        // Board.setBoardType ignores 0, so type 0 never overwrites a stored type.
                        int versionHW = Integer.parseInt(result);
                        boardType = (byte)((versionHW < 256) ? 0 : 1);
                        boardId = (short)versionHW;
                    }

                    // get boardFeatures
                    target.setObjectID(oidString[Constants.SNMP_FEATURES]);
                    result = target.snmpGet();
                    if (result != null) {
                        boardFeatures = Short.parseShort(result);
                    }

                    // get MAC
                    target.setObjectID(".1.3.6.1.2.1.2.2.1.6.1");
                    result = target.snmpGet();
                    if (result != null) {
                        // The MAC arrives as space-separated hex pairs.
                        mac = getMacFromString(result);
                    }

                    // get version
                    target.setObjectID(oidString[Constants.SNMP_INFOVERSIONSW]);
                    result = target.snmpGet();
                    if (result != null) {
                        version = Integer.parseInt(result);
                        // byte turn
                        version = Integer.reverseBytes(version);
                    }

                    // get application title
                    target.setObjectID(oidString[Constants.SNMP_DEVNAME]);
                    // A failed get yields "" rather than null, so the null check passes. The empty
                    // byte array then makes Board.setAppTitle keep the old title.
                    result = getStringFromBytes(target.snmpGet());
                    try {
                        if (result != null) {
                            // ISO-8859-1 maps each char from 0 to 255 back to exactly one byte, so
                            // the raw bytes return unchanged; Board decodes them as UTF-8.
                            appTitle = result.getBytes("ISO-8859-1");
                        }
                    } catch (UnsupportedEncodingException e1) {
                        BSFinder.log(2, e1.getLocalizedMessage());
                    }

                    // get ip address, netmask, gateway
                    try {
                        // get ip address
                        target.setObjectID(oidString[Constants.SNMP_IPADDRESS]);
                        result = target.snmpGet();
                        if (result != null) {
                            ipAddress = InetAddress.getByName(result);
                        }

                        // get ip netmask
                        target.setObjectID(oidString[Constants.SNMP_IPNETMASK]);
                        result = target.snmpGet();
                        if (result != null) {
                            ipNetmask = InetAddress.getByName(result);
                        }

                        // get gateway
                        target.setObjectID(oidString[Constants.SNMP_IPGATEWAY]);
                        result = target.snmpGet();
                        if (result != null) {
                            ipGateway = InetAddress.getByName(result);
                        }

                    } catch (UnknownHostException e) {
                        // Any of the three names failing to resolve clears all three. Board's
                        // setters ignore nulls, so the stored addresses stay.
                        ipAddress = null;
                        ipNetmask = null;
                        ipGateway = null;
                    }

                    // get httpPort
                    target.setObjectID(oidString[Constants.SNMP_HTTPPORT]);
                    result = target.snmpGet();
                    if (result != null) {
                        // The int is cut to a short, so a port of 40000 is stored as -25536.
                        httpPort = (short) Integer.parseInt(result);
                    }

                    // LocatorData(byte boardType, short boardId, short boardFeatures, InetAddress ip, InetAddress netmask, InetAddress gateway, short port, byte[] mac, int version, byte[] appTitle)
                    locData = new LocatorData(boardType, boardId, boardFeatures, ipAddress, ipNetmask, ipGateway, httpPort, mac, version, appTitle);

                    if (locData != null) {
                        // update board information
                        getBoard().updateBoard(null, locData);
                        // update active flag
                        getBoard().setActive();
                        // update table information on GUI
                        BSFinder.getInstance().updateBoardLine(row, getBoard());
                    }
                }

                // define next update time
                timer -= BSFinder.getFreqUpdateLEDs();
            }

            // The thread sleeps at least once per round, and again each time while paused. stop()
            // clears the pause and interrupts the thread, so the wait ends early and the loop
            // rechecks the state.
            do {
                // wait until next update
                try {
                    Thread.sleep(1000 * BSFinder.getFreqUpdateLEDs());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared when it threw.
                    Thread.currentThread().interrupt();
                }
            } while (bPauseThread);
        }
        // The pause is cleared on exit, so a later start() does not begin paused.
        bPauseThread = false;
        state = BoardHandler.handlerState.stopped;
    }

    @Override
    public void toggleRelay(int column) {
        final String ledOn = "1";
        final String ledOff = "0";
        String newState = "";

        Board board = getBoard();
        // Any column other than relay 1 addresses relay 2.
        int indexOid = (column == Constants.COL_RELAY1) ? Constants.SNMP_RELAY1 : Constants.SNMP_RELAY2;

        int row = BSFinder.getFinder().getIndexOfBoard(board);
        // The new value is the opposite of the LED shown in the table. Any other state, such as
        // none after a failed read, leaves newState empty, and nothing is sent.
        switch (BSFinder.getInstance().getStateLED(row, column)) {
        case off:
            newState = ledOn;
            break;
        case on:
            newState = ledOff;
            break;
        default:
            break;
        }

        if (newState.length() > 0) {
            // The board's own write community is used, or else the preferences default.
            String commWr = board.getSnmpWrCommunity(false);
            // a target of its own: the worker thread re-aims the field target while it polls
            SnmpBSTarget target = new SnmpBSTarget(board);
            target.setMibOperations(getMibOperations());
            target.setCommunity(commWr);
            target.setObjectID(oidString[indexOid]);
            try {
                // Only the set is sent; the table LED changes on the worker's next poll.
                target.snmpSet(newState);
            } catch (DataException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void clearCredentials() {
    }

    @Override
    public void start() {
        // create a worker thread calling run()
        state = BoardHandler.handlerState.started;
        worker = new Thread(this, "SnmpBoardHandler" + getBoard().getIpAddr());
        worker.start();
    }

    @Override
    public void stop() {
        bPauseThread = false;
        // start() must have run first, since worker is dereferenced here.
        if (worker.isAlive()) {
            state = BoardHandler.handlerState.stopping;
            worker.interrupt();
        } else {
            state = BoardHandler.handlerState.stopped;
        }
    }

    @Override
    public handlerState getState() {
        return state;
    }

    @Override
    public void pause() {
        bPauseThread = true;
    }

    @Override
    public void resume() {
        bPauseThread = false;
    }

    @Override
    public boolean sendBoardLocate(boolean bLocateOn) {
        // Locate requests are not supported over SNMP; nothing is sent.
        return false;
    }

    private void checkSnmpCommunity(Board board) {
        String commRd = board.getSnmpRdCommunity(false);
        String commWr = board.getSnmpWrCommunity(false);

        // Writes the shared field target before any worker exists, using both communities. The
        // result of a get on the relay 1 OID decides the initial active flag.
        target = new SnmpBSTarget(board);
        target.setMibOperations(getMibOperations());
        target.setCommunity(commRd);
        target.setWriteCommunity(commWr);
        target.setObjectID(oidString[Constants.SNMP_RELAY1]);

        String result = target.snmpGet();
        if (result != null) {
            board.setActive();
        }
    }

    private byte[] getMacFromString(String sMac) {
        byte[] b = new byte[6];
        final String hex = "0123456789abcdef";

        // After the spaces are removed, each hex digit shifts into byte l/2. For example, "0a 1b"
        // gives 0x0a and 0x1b.
        sMac = sMac.replace(" ", "");

        for (int l = 0; l < sMac.length(); l++) {
            b[l / 2] = (byte)((b[l / 2] << 4) + hex.indexOf(sMac.charAt(l)));
        }
        return b;
    }

    private String getStringFromBytes(String sIn) {

        String[] tokens = null;
        String sOut = "";

        if (sIn != null) {
            // Each space-separated token is read as a hex char code, so "41 42" becomes "AB". A
            // null input returns "".
            tokens = sIn.split("[ ]");
            for (int i = 0; i < tokens.length; i++) {
                sOut += ((char)Integer.parseInt(tokens[i], 16));
            }
            return sOut;
        } else {
            return sOut;
        }
    }

    private void setIndicators(String result, int row, int i) {
        if (result != null) {
            switch (i) {
                case 0:
                case 1:
                    // Relay values other than 0 and 1 leave the LED unchanged.
                    int iResult = Integer.parseInt(result);
                    switch (iResult) {
                        case 0:
                            BSFinder.getInstance().setStateLED(row, 5 + i, Constants.StateLED.off);
                            break;
                        case 1:
                            BSFinder.getInstance().setStateLED(row, 5 + i, Constants.StateLED.on);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    float fResult = Float.parseFloat(result);
                    // The reported value is in tenths, so "235" is shown as 23.5.
                    BSFinder.getInstance().getTable().getModel().setValueAt(fResult / 10.0f, row, 7);
                    break;
            }
        } else {
            switch (i) {
                case 0:
                case 1:
                    // A failed read shows no LED state and "-" for the value, so the table does
                    // not keep stale readings.
                    BSFinder.getInstance().setStateLED(row, 5 + i, Constants.StateLED.none);
                    break;
                case 2:
                    BSFinder.getInstance().getTable().getModel().setValueAt("-", row, 7);
                    break;
            }
        }
    }
}
