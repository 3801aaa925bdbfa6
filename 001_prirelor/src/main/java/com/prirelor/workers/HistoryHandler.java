package com.prirelor.workers;

import com.adventnet.snmp.beans.DataException;
import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.unit.PowerMeasure;
import com.prirelor.utils.Constants;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.HttpHost;

public class HistoryHandler extends AbstractBsHttpHandler {

	private volatile boolean isStopped = false;
	private final static long ntpDelta = 2208988800L;

	protected Constants.ChartMode chartMode = Constants.ChartMode.S10;

	public Constants.ChartMode getChartMode() {
		return chartMode;
	}

	public HistoryHandler(Constants.ChartMode chartMode, Board board) {

		super(board);

		// Assign URL and HTTP host
		url = getBoard().getIpAddr().getHostAddress();
		httpHost = new HttpHost(url, 80, "http");

		// Set chart mode
		this.chartMode = chartMode;
	}

	public void clearHttpContext() {
		httpContext = null;
	}

	public Set<PowerMeasure> getData() throws DataException {

		int idxPage = 0;
		int bBufferLen;

		BSFinder.log(2, "Board: " + getBoard().asString());
		BSFinder.log(2, "Getting data by http in mode \"" + chartMode + "\"");

		BSFinder.log(2, "---------START-------------");

		Set<PowerMeasure> data = new TreeSet<PowerMeasure>();
		do {
			BSFinder.log(2, "Get table; start Index = " + Integer.toString(idxPage));
			ByteBuffer bBuffer = sendHttpGet(Constants.GET_GRAPH_DATA, idxPage, (chartMode == Constants.ChartMode.S10) ? 0
					: 1);
			bBufferLen = bBuffer.position();
			byte[] bytes = bBuffer.array();

			// Now bBuffer contains an 8 byte header followed by 16-bit values;
			// the first 4 bytes must all be 0xff, bytes 4..7 hold the NTP start date
			int i = 0;
			if (bBufferLen >= 4) {
				for (i = 0; i < 4 && bytes[i] != (byte) 0xff; i++)
					;
			}
			if (i < 4)
				return data;

			long date = getStartDate(bytes);
			BSFinder.log(2, "Start date: " + date);

			if (date != 0) {
				List<PowerMeasure> values = parseData(date, bytes, bBufferLen);
				data.addAll(values);
			} else
				return data;

			idxPage++;
		} while (bBufferLen > 0);

		return data;
	}

	private long getStartDate(byte[] bytes) {

		long date = (long) (bytes[7] & 0xff) * 0x1000000 + (long) (bytes[6] & 0xff) * 0x10000 + (long) (bytes[5] & 0xff)
				* 0x100 + (long) (bytes[4] & 0xff);
		return date - ntpDelta;
	}

	/*
	 * Now bytes[] contains header (8 bytes) followed by 16-bit values
	 */
	private List<PowerMeasure> parseData(long date, byte[] bytes, int bBufferLen) {

		List<PowerMeasure> data = new LinkedList<PowerMeasure>();

		// Interval between two values in seconds
		long maxDelta = (chartMode == Constants.ChartMode.H24) ? 60 * 60 * 24 : 10;
		int max = bBufferLen;

		for (int j = 8; j < max; j = j + 2, date += maxDelta) {
			// Little-Endian byte order!
			int v = (((int) (bytes[j + 1] & 0xff)) << 8) | ((int) (bytes[j] & 0xff));
			if (v < 0xa000)
				data.add(new PowerMeasure(date * 1000L, (v == 0) ? 0.1 : v / 10));
		}

		return data;
	}

	public boolean isStopped() {
		return isStopped;
	}

	public void stop(boolean isStopped) {
		this.isStopped = isStopped;
	}

	public String bytesToHex(byte[] bytes) {

		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xff;
			sb.append("0x");
			sb.append(Constants.hexArray[v >>> 4]);
			sb.append(Constants.hexArray[v & 0x0f]);
			sb.append(" ");
		}
		return sb.toString();
	}
}
