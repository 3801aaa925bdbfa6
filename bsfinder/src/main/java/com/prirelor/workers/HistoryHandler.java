/*
 * Downloads a board's stored power history over HTTP on port 80 and turns it into PowerMeasure
 * points. getData requests numbered pages until a page is empty or has a zero start time;
 * getStartDate reads each page's start time and parseData decodes the rest into evenly spaced
 * samples. Points collect in a TreeSet, so points its ordering treats as equal are kept once. The
 * chart mode picks both the request variant and the sample spacing.
 */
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
    /**
     * Seconds between the NTP epoch (1900) and the Unix epoch (1970); subtracting it turns the
     * board's NTP-based time into Unix seconds.
     */
    private static final long ntpDelta = 2208988800L;


    protected Constants.ChartMode chartMode = Constants.ChartMode.S10;

    public Constants.ChartMode getChartMode() {
        return chartMode;
    }

    public HistoryHandler(Constants.ChartMode chartMode, Board board) {
        super(board);
        this.url = getBoard().getIpAddr().getHostAddress();
        this.httpHost = new HttpHost(url, 80, "http");
        this.chartMode = chartMode;
    }


    public void clearHttpContext() {
        this.httpContext = null;
    }

    public Set<PowerMeasure> getData() throws DataException {
        int bBufferLen;
        byte[] b;
        long date;
        List<PowerMeasure> data;
        int idxPage = 0;

        BSFinder.log(2, "Board: " + getBoard().asString());
        BSFinder.log(2, "Getting data by http in mode \"" + this.chartMode + "\"");
        BSFinder.log(2, "---------START-------------");

        Set<PowerMeasure> allData = new TreeSet<>();
        do {
            BSFinder.log(2, "Get table; start Index = " + Integer.toString(idxPage));
            // The third argument is 0 for S10 and 1 for every other chart mode.
            ByteBuffer bBuffer = sendHttpGetBuffer(Constants.GET_GRAPH_DATA, idxPage, this.chartMode == Constants.ChartMode.S10 ? 0 : 1);

            bBufferLen = bBuffer.position();
            b = bBuffer.array();

            System.out.println("Length of graph buffer: " + bBufferLen);

            // check if table is empty (check first 4 bytes for 0xFF)
            int i = 0;
            // A page whose first four bytes are all 0xFF counts as empty; with fewer than four
            // bytes the check is skipped and i stays 0, so the page is parsed.
            if (bBufferLen >= 4) {
                for (i = 0; i < 4; i++) {
                    if (b[i] == (byte) 0xff) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
            System.out.println("empty? -> " + i);
            if (i < 4) { // not empty (else empty)
                date = getStartDate(b);
                BSFinder.log(2, "Start date: " + date);
                // A raw start-time field of 0 gives exactly -ntpDelta after conversion.
                if (date == -ntpDelta) return allData; // start time field 0: no (more) data

                System.out.println("Add data to treeSet");
                data = parseData(date, b, bBufferLen);
                allData.addAll(data);
                idxPage++;
            } else { // stop loop when empty
                return allData;
            }
        } while (bBufferLen > 0);

        return allData;

    }

    /**
     * Bytes 4 to 7 hold the start time as an unsigned little-endian 32-bit value; for example 0x00
     * 0x00 0x00 0x01 in bytes 4 to 7 gives 16777216 before the epoch shift.
     */
    private long getStartDate(byte[] b) {

        // calculates start date of graph - 4 bytes
        // unsigned
        long date = ((b[7] & 0xFF) * 0x1000000L) +
                ((b[6] & 0xFF) * 0x10000L) +
                ((b[5] & 0xFF) * 0x100L) +
                ((b[4] & 0xFF));
        date -= ntpDelta;
        return date;
    }

    /**
     * Samples start at byte 8, two bytes each with the low byte first, in tenths: bytes 0x2C 0x01
     * give 300, stored as 30.0 at date*1000 milliseconds. Each sample advances date by 86400 s in
     * H24 mode and 10 s otherwise, even when a value of 0xA000 or more is dropped; a value of 0 is
     * stored as 0.1.
     */
    private List<PowerMeasure> parseData(long date, byte[] b, int bBufferLen) {
        List<PowerMeasure> data = new LinkedList<>();

        // calculate from date to date + step_time*n (step_time is multiplicator, date has full seconds)
        long maxDelta = this.chartMode == Constants.ChartMode.H24 ? 86400 : 10;
        // start iterating at index 8
        for (int j = 8, max = bBufferLen; j < max; j += 2, date += maxDelta) {
            int v1 = b[j] & 0xff;
            int v2 = b[j + 1] & 0xff;

            // unsigned
            int v = v1 | (v2 << 8);

            // 0xA000 graph error
            if (v < 0xA000) {
                data.add(new PowerMeasure(date * 1000, (v == 0 ? 0.1 : v / 10.0)));
            }
        }
        return data;
    }

    public boolean isStopped() {
        return this.isStopped;
    }

    /**
     * Only records the flag; getData does not read it.
     */
    public void stop(boolean isStopped) {
        this.isStopped = isStopped;
    }

    /**
     * Formats each byte as "0x" plus its high and low nibble looked up in Constants.hexArray,
     * followed by a space.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            sb.append("0x").append(Constants.hexArray[v >>> 4]).append(Constants.hexArray[v & 0x0F]).append(" ");
        }
        return sb.toString();
    }
}
