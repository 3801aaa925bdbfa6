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

/**
 * Delegating instance for communication and interaction between the Gui (BSFinder.java)
 * and the background finder thread (FinderThread.java), singleton
 */
public class BSFinderWorker {

	private static volatile BSFinderWorker singletonInstance = new BSFinderWorker(); // Static instance
	private volatile BSFinder guiObject = null; // The GUI on the user site
	private volatile FinderThread objFinder = null; // The finder application running in background
	private volatile Timer timer = new Timer();
	private volatile BSLocateTimer timerTask = new BSLocateTimer();
	private volatile int rowLocate = -1;
	private String currentIpAddress = "";

	// Private constructor to supress instantiation
	private BSFinderWorker() {
		timer.scheduleAtFixedRate(timerTask, 500, 500);
	}

	public static BSFinderWorker getInstance() {
		return singletonInstance;
	}

	/**
	 * Associates the GUI-object
	 * 
	 * @param object
	 */
	public void setGuiObject(BSFinder object) {
		guiObject = object;
	}

	/**
	 * Associates the Finder-object
	 * 
	 * @param object
	 */
	public void setFinderObject(FinderThread object) {
		objFinder = object;
	}

	/**
	 * Called by the GUI, when the user starts or repeats discovery
	 */
	public void discoverNetwork() {
		guiObject.rescanNetwork();
	}

	/**
	 * Starts or stops locating the device in the given row
	 * 
	 * @param ipAddress
	 * @param row
	 * @param bChecked
	 */
	public void startLocateTimer(String ipAddress, int row, boolean bChecked) {
		if ((bChecked && rowLocate >= 0 && row != rowLocate) || !bChecked) {
			timerTask.setInfo(-1);
			// Stop locate on selected device
			if (rowLocate != -1) {
				BSFinder.getInstance().setStateLED(rowLocate, Constants.COL_ICON_L, Constants.StateLED.none);
				objFinder.sendLocate(rowLocate, currentIpAddress, false);
			}
		}
		if (bChecked) {
			timerTask.setInfo(row);
			rowLocate = row;
			if (row >= 0)
				objFinder.sendLocate(row, ipAddress, true);
		}
		currentIpAddress = ipAddress;
	}

	/**
	 * Clear list and reserved responses from locate-Thread
	 */
	public void clearList() {
		startLocateTimer(currentIpAddress, rowLocate, false);
		objFinder.clearBoardList();
	}

	public int getCurrentLocatedDevice() {
		return rowLocate;
	}

	public void openBrowser(int row) {

		if (row >= 0) {
			DefaultTableModel model = (DefaultTableModel) guiObject.getTable().getModel();
			String ipAddress = (String) model.getValueAt(row, Constants.COL_IP);
			BSFinder.log(2, "Open URL " + ipAddress + " in browser");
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
