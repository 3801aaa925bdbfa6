package com.prirelor.utils;

/**
 * Global constants and static hex array.
 * 
 */
public class Constants {

	public final static String KEY_ROOT = "/bs_finder/";

	public final static String KEY_WINDOW = "window"; // Root key to backup/restore view of main window
	public final static String KEY_HISTORY = "history"; // Root key to backup/restore view of connection history window
	public final static String KEY_POSX = "pos_x";
	public final static String KEY_POSY = "pos_y";
	public final static String KEY_SIZEX = "size_x";
	public final static String KEY_SIZEY = "size_y";
	public final static String KEY_TARGETFILE = "target_file";
	public final static String KEY_TABLE = "table"; // Leaf key for tables
	public final static String KEY_COLUMN = "column";
	public final static String KEY_WIDTH = "width";
	public final static String KEY_BOARDS = "boards"; // Root Key to store recently discovered boards
	public final static String KEY_BOARD = "board"; // Leaf key to store attributes of board
	public final static String KEY_IPADDR = "ip_addr";
	public final static String KEY_IPNETMASK = "netmask";
	public final static String KEY_IPGATEWAY = "gateway";
	public final static String KEY_HTTPPORT = "http_port";
	public final static String KEY_BOARDTYPE = "board_type";
	public final static String KEY_BOARDID = "board_id";
	public final static String KEY_BOARDFEATURES = "board_features";
	public final static String KEY_MAC = "mac";
	public final static String KEY_VERSION = "version";
	public final static String KEY_TITLE = "title";
	public final static String KEY_SNMP_COMM = "snmp_community";
	public final static String KEY_USERNAME = "username";
	public final static String KEY_PASSWORD = "password";

	public static final int COL_ICON_L = 0;
	public static final int COL_IP = 1;
	public static final int COL_MAC = 2;
	public static final int COL_VERSION = 3;
	public static final int COL_NAME = 4;
	public static final int COL_RELAY1 = 5;
	public static final int COL_RELAY2 = 6;
	public static final int COL_POWER = 7;

	public static final String CH_CHART = "Chart";
	public static final String CH_24H = "24h";
	public static final String CH_10S = "10s";
	public static final String CH_ANTIALIAS = "AntiAlias";
	public static final String CH_TITLE = "Title";
	public static final String CH_PLOT = "Plot";
	public static final String CH_PLOT_OP = "OutlinePaint";
	public static final String CH_PLOT_BG = "Background";
	public static final String CH_PLOT_IN = "Insets";
	public static final String CH_PLOT_X = "XAxis";
	public static final String CH_PLOT_Y = "YAxis";
	public static final String CH_PLOT_ORIENT = "Orientation";
	public static final String CH_PLOT_OS = "OutlineStroke";
	public static final String CH_PLOT_OS1 = "width";
	public static final String CH_PLOT_OS2 = "cap";
	public static final String CH_PLOT_OS3 = "join";
	public static final String CH_PLOT_OS4 = "miterlimit";
	public static final String CH_PLOT_OS5 = "dash";
	public static final String CH_PLOT_OS6 = "dash_phase";

	public enum ChartMode {
		H24(CH_24H), S10(CH_10S);

		private String mode;

		ChartMode(String mode) {
			this.mode = mode;
		}

		public String value() {
			return this.mode;
		}
	}

	public static final int GET_REQ_REL0 = 0;
	public static final int GET_REQ_REL1 = 1;
	public static final int GET_REQ_PWR0 = 10;
	public static final int GET_SET_REL0 = 20;
	public static final int GET_SET_REL1 = 21;
	public static final int GET_GRAPH_DATA = 30;
	public static final int REQ_OFFSET_LM3 = 300;
	public static final int GET_LM3_REQ_REL0 = GET_REQ_REL0 + REQ_OFFSET_LM3;
	public static final int GET_LM3_REQ_REL1 = GET_REQ_REL1 + REQ_OFFSET_LM3;
	public static final int GET_LM3_REQ_PWR0 = GET_REQ_PWR0 + REQ_OFFSET_LM3;
	public static final int GET_LM3_SET_REL0 = GET_SET_REL0 + REQ_OFFSET_LM3;
	public static final int GET_LM3_SET_REL1 = GET_SET_REL1 + REQ_OFFSET_LM3;
	public static final int REQ_OFFSET_TM4 = 400;
	public static final int GET_TM4_REQ_REL0 = GET_REQ_REL0 + REQ_OFFSET_TM4;
	public static final int GET_TM4_REQ_REL1 = GET_REQ_REL1 + REQ_OFFSET_TM4;
	public static final int GET_TM4_REQ_PWR0 = GET_REQ_PWR0 + REQ_OFFSET_TM4;
	public static final int GET_TM4_SET_REL0 = GET_SET_REL0 + REQ_OFFSET_TM4;
	public static final int GET_TM4_SET_REL1 = GET_SET_REL1 + REQ_OFFSET_TM4;

	// Known index of table-columns (common for CBM and LM3-devices)
	public static final int IND_REQ_REL0 = 0;
	public static final int IND_REQ_REL1 = 1;
	public static final int IND_REQ_PWR0 = 10;
	public static final int BOARD_ID_EVAL_LM3 = 0x14;
	public static final int BOARD_ID_SER_LM3 = 0x100;
	public static final int BOARD_ID_EVAL_TM4 = 0x28;
	public static final int BOARD_ID_SER_TM4 = 0x300;

	// Firmware features
	public static final int HW_TCONN = 0x01; // Telnet connection
	public static final int HW_EFLASH = 0x02; // RM3 with external flash
	public static final int HW_WLAN = 0x04; // RM3 with WLAN connection
	public static final int HW_LATCHREL = 0x08; // Relay behaves like common switch when held closed

	public enum StateLED {
		none, off, on
	}

	public final static char[] hexArray = "0123456789ABCDEF".toCharArray();

}
