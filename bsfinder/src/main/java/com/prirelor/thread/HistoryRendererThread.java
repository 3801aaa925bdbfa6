package com.prirelor.thread;

import com.prirelor.gui.BSChartPanel;
import com.prirelor.gui.ChartWindow;
import com.prirelor.gui.renderer.AbstractHistoryRenderer;
import com.prirelor.utils.Constants;
import com.prirelor.workers.HistoryHandler;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

public class HistoryRendererThread extends AbstractHistoryRenderer
		implements Runnable {

	/**
	 * Volatile because stop() runs on another thread while run() polls the flag.
	 */
	private volatile boolean bStopThread = false;
	private volatile boolean isReady = false;

	public synchronized void stop() {
		this.bStopThread = true;
		getHistoryHandler().stop(true);
	}
	
	public boolean isStopped() { return this.bStopThread; }

	public boolean isReady() { return this.isReady; }

	public void setReady(boolean isReady) { this.isReady = isReady; }

	public HistoryRendererThread(Constants.ChartMode chartMode, ChartWindow historyWindow) {
		super(historyWindow);
		setHistoryHandler(new HistoryHandler(chartMode, getHistoryWindow().getBoard()));
		setChartPanel(new BSChartPanel(chartMode, createChart(chartMode)));
	}
	
	/**
	 * Thread worker that restores the chart, keeps it updated
	 * until stopped and persists it afterwards.
	 * 
	 * 24 hours charts are refreshed every hour, the other
	 * charts every 10 seconds.
	 */
	@Override
	public void run() {

		final BSChartPanel chart = getChartPanel();

		// Read where the chart was before any stats update
		try {
			restoreChart(chart);
		} catch (ClassNotFoundException | IOException | BackingStoreException e1) {
			e1.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Display the appropriate chart panel
		getHistoryWindow().getChartPanel(chart.is24h()).add(chart);
		// Kept hidden until the first update chooses between the chart and the no-data label.
		chart.setVisible(false);
		
		// Main thread loop
		while(!isStopped()) {

			// Prepare the view but let the chart panel invisible
			getHistoryWindow().showLoader(chart.is24h());
			this.setReady(false);

			try {
				updateChart();
			} catch (Exception exUpdate) {
				exUpdate.printStackTrace();
			}

			// Re-display the chart panel
			getHistoryWindow().hideLabel(chart.is24h());
			// Ready is set even when the update threw, so it turns true after every pass.
			this.setReady(true);
			if (!chart.isEmpty()) {
				chart.setVisible(true);
			}
			else {
				chart.setVisible(false);
				getHistoryWindow().showNoData(chart.is24h());
			}
			
			// Wait before the next update
			try {
				// stop() does not interrupt this sleep, so a 24h chart may wait up to an hour
				// before the loop exits and the chart is persisted.
				if (chart.is24h()) Thread.sleep(3600000); // 1 hour
				else Thread.sleep(10000); // 10s
			} 
			catch (InterruptedException e) {
				// An interrupt only cuts the wait short; the loop keeps running unless stop() was
				// called.
				e.printStackTrace();
			}
		}

		// Save the chart for later use
		try {
			persistChart(chart);
		} catch (ClassNotFoundException | IOException | BackingStoreException e) {
			e.printStackTrace();
		}

	}

}
