/*
 * Connects the GUI and the finder thread through one eagerly created instance. The GUI and finder
 * objects are injected by setters and must be set before the GUI-facing methods run, since those
 * dereference them directly. Device locating is tracked by rowLocate and currentIpAddress:
 * startLocateTimer sends start and stop locate requests through the finder and arms a repeating
 * timer task with the located row, or -1 to idle it.
 */
package com.prirelor.workers;

import com.prirelor.gui.BSFinder;
import com.prirelor.thread.BSLocateTimer;
import com.prirelor.thread.FinderThread;
import com.prirelor.utils.Constants;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;

import javax.swing.table.DefaultTableModel;

public class BSFinderWorker {

    // singleton
    private static volatile BSFinderWorker singletonInstance = new BSFinderWorker();

    private volatile BSFinder guiObject = null;
    private volatile FinderThread objFinder = null;
    // timer
    private volatile Timer timer = new Timer();
    private volatile BSLocateTimer timerTask = new BSLocateTimer();

    /**
     * -1 means no device is being located.
     */
    private volatile int rowLocate = -1;
    private String currentIpAddress = "";

    private BSFinderWorker() {
        // The locate task runs every 500 ms for the lifetime of the singleton; it is switched on
        // and off through setInfo rather than rescheduled.
        timer.scheduleAtFixedRate(timerTask, 500, 500);
    }

    public static BSFinderWorker getInstance() {
        return singletonInstance;
    }

    public void setGuiObject(BSFinder object) {
        this.guiObject = object;
    }

    public void setFinderObject(FinderThread object) {
        this.objFinder = object;
    }

    /************************************************************************************************
     * Methods called from GUI
     *************************************************************************************************/

    public void discoverNetwork() {
        guiObject.rescanNetwork();
    }

    /**
     * Toggle locate state, callback from GUI
     */
    public boolean startLocateTimer(String ipAddress, int row, boolean bChecked) {
        // just returns false if sending locate request has failed - just indication for GUI
        boolean bReturn = false;

        // send stop locate if the row differs and locate was active
        if (bChecked && rowLocate >= 0 && row != rowLocate ||
                bChecked == false) {
            // stop locate timer
            timerTask.setInfo(-1);

            // Example: row 2 is being located and row 5 is checked; the timer is idled, row 2's
            // LED is cleared, a stop is sent to the previous address, and rowLocate becomes -1
            // before row 5 is started below.
            if (rowLocate != -1) {
                // send stop locate and reset row
                BSFinder.getInstance().setStateLED(rowLocate, 0, Constants.StateLED.none);
                // currentIpAddress still holds the address of the previously located row, because
                // it is only updated at the end of this method.
                bReturn = objFinder.sendLocate(rowLocate, this.currentIpAddress, false);
                rowLocate = -1;
            }
        }

        if (bChecked) {
            // Set even when the send fails, so a later uncheck still sends a stop for this row;
            // the timer is only armed on success.
            rowLocate = row;
            if (row >= 0) {
                bReturn = objFinder.sendLocate(row, ipAddress, true);
            }

            if (bReturn) {
                // start locate timer
                timerTask.setInfo(row);
            }
        }

        this.currentIpAddress = ipAddress;

        // Result of the last send attempted, or false if none was sent.
        return bReturn;
    }

    public void clearList() {
        // Stops any active locate before the board list is cleared.
        startLocateTimer(this.currentIpAddress, rowLocate, false);
        objFinder.clearBoardList();
    }

    public int getCurrentLocatedDevice() {
        return rowLocate;
    }

    public void openBrowser(int row) {
        if (row >= 0) {
            // Column 1 of the table model is read as the IP address.
            DefaultTableModel model = (DefaultTableModel) guiObject.getTable().getModel();
            // get IP address -> URL
            String ipAddress = (String) model.getValueAt(row, 1);

            BSFinder.log(2, "Open URL " + ipAddress + " in browser");
            // open browser
            try {
                URI uri = new URI("http://" + ipAddress);
                Desktop.getDesktop().browse(uri);
            } catch (URISyntaxException e1) {
                BSFinder.log(1, "Open Browser: URI syntax error");
            } catch (IOException e1) {
                BSFinder.log(1, "Open Browser: IO Error");
            }
        }
    }
}
