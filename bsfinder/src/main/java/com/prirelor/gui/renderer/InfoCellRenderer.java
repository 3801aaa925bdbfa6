/*
 * Renders board table cells: the default renderer supplies the text, and this class adds a bold
 * monospaced font, greyed colours for inactive boards and an HTML tooltip. The tooltip is built
 * row by row from the board's feature bits, type, a version derived from the board id, and its
 * gateway and netmask addresses. The private helpers build the table rows and symbols. The board
 * comes from the shared FinderThread instance, looked up by model row.
 */
package com.prirelor.gui.renderer;

import com.prirelor.gui.BSFinder;
import com.prirelor.thread.FinderThread;
import com.prirelor.unit.Board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class InfoCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static FinderThread objFinder;

	/**
	 * 
	 * @param description
	 * @param data
	 * @param state
	 * @return
	 */
	private String createTableRow(String description, String data, String state) {
		String result = "<tr><td>" + description + "</td><td>" + data
				+ "</td><td>" + state + "</td></tr>";
		return result;
	}

	/**
	 * 
	 * @param description
	 * @param data
	 * @return
	 */
	private String createTableRow(String description, String data) {
		// The data cell spans two columns, so these rows line up with the three-column rows.
		String result = "<tr><td>" + description + "</td><td colspan=\"2\">"
				+ data + "</td></tr>";
		return result;
	}

	/**
	 * 
	 * @param feature
	 * @return
	 */
	private String createFeatureString(int feature) {
		String result = "";

		// Any nonzero masked bit gives a check mark; zero gives a cross.
		if (feature > 0) {
			result = "\u2713";
		} else {
			result = "\u2717";
		}
		return result;
	}

	/**
	 * 
	 * @param type
	 * @return
	 */
	private String createTypeString(int type) {
		String result = "";
		BSFinder.resourceManager.getString("DownloadMultiple.this.title");

		// Type 0 shows "Eval"; any other value shows the localized series label.
		switch (type) {
		case 0:
			result = "Eval";
			break;
		default:
			result = BSFinder.resourceManager
					.getString("bsFinder.InfoCellRenderer.hover.Series");
			break;
		}
		return result;
	}

	/**
	 * 
	 * @param version
	 * @param type
	 * @return
	 */
	private String createVersionString(int version, int type) {
		String result = "";

		// Id 0 becomes 0x0100, shown as "1.0". Id 110 becomes 0x0014 ("0.20") for type 0 and
		// 0x0100 otherwise. Other ids are used as is, so 0x0102 gives "1.2".
		switch (version) {
		case 0:
			version = 0x0100;
			break;
		case 110:
			if (type == 0) {
				version = 0x0014;
			} else {
				version = 0x0100;
			}
			break;
		default:
			break;
		}

		// The high byte is the major number and the low byte the minor number, both in decimal.
		result = String.valueOf((version & 0xff00) >> 8) + "."
				+ String.valueOf(version & 0xff);
		return result;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		JLabel hover = (JLabel) super.getTableCellRendererComponent(table,
				value, isSelected, hasFocus, row, column);

		Font font = new Font("monospaced", Font.BOLD, 12);
		setFont(font);

		objFinder = FinderThread.getInstance();

		// The view row is converted because sorting or filtering can reorder rows, and the finder
		// indexes boards by model row.
		Board board = objFinder.getBoard(table.convertRowIndexToModel(row));

		String pathValue = "<html><table>";
		pathValue += "<th>"
				+ BSFinder.resourceManager
						.getString("bsFinder.InfoCellRenderer.hover.Description")
				+ "</th>";
		pathValue += "<tr><td colspan=\"3\"><hr></td></tr>";

		// Masks 1, 2 and 8 test the temperature, external flash and latch bits.
		pathValue += createTableRow("Features:",
				BSFinder.resourceManager
						.getString("bsFinder.InfoCellRenderer.hover.Temperature"),
				createFeatureString(board.getBoardFeatures() & 1));
		pathValue += createTableRow("", "ext. Flash",
				createFeatureString(board.getBoardFeatures() & 2));
		pathValue += createTableRow("", "Latch",
				createFeatureString(board.getBoardFeatures() & 8));

		pathValue += createTableRow("Type:",
				createTypeString(board.getBoardType()));
		pathValue += createTableRow(
				"Version:",
				createVersionString(board.getBoardId(), board.getBoardType()));
		// A missing address is shown as "-".
		pathValue += createTableRow("IP-Gateway:", board.getIpGateway() == null ? "-"
				: board.getIpGateway().getHostAddress());
		pathValue += createTableRow("IP-Netmask:", board.getIpNetmask() == null ? "-"
				: board.getIpNetmask().getHostAddress());
		pathValue += "</table></html>";

		hover.setToolTipText(pathValue);

		// Inactive boards are grey, a darker gray when selected; active boards use the table's
		// normal colours.
		if (!board.isActive()) {
			if (isSelected) {
				setForeground(Color.gray);
			} else {
				setForeground(Color.lightGray);
			}
		} else {
			if (isSelected) {
				setForeground(table.getSelectionForeground());
			} else {
				setForeground(table.getForeground());
			}
		}

		return hover;
	}
}
