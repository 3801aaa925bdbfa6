package com.prirelor.gui;

import com.prirelor.utils.Constants;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Chart panel of one history chart (24 hours or 10 seconds).
 */
public class BSChartPanel extends ChartPanel {
	private static final long serialVersionUID = 1L;

	private final Constants.ChartMode chartMode;

	public BSChartPanel(Constants.ChartMode chartMode, JFreeChart chart) {
		super(chart);
		this.chartMode = chartMode;
	}

	/**
	 * Any other chart mode counts as not 24 hours.
	 */
	public boolean is24h() {
		return chartMode == Constants.ChartMode.H24;
	}

	/** @return true while the chart holds no sample */
	public boolean isEmpty() {
		// Only series 0 is checked, so the panel counts as empty when that series has no items.
		return getChart().getXYPlot().getDataset().getItemCount(0) == 0;
	}

	/** redraws the chart after its axes have been replaced */
	public void resetChart() {
		// Marks the off-screen buffer stale so the next paint redraws the chart instead of copying
		// the old image.
		setRefreshBuffer(true);
		repaint();
	}
}
