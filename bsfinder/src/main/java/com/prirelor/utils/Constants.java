/*
 * Holds the program's shared keys and codes: preference key names, table column indices, chart
 * property names, IP and netmask patterns, HTTP request codes with per-board offsets, SNMP value
 * indices, board ids and hardware feature bits. The HTTP codes are built in two layers: a base
 * code plus REQ_OFFSET_LM3 or REQ_OFFSET_TM4 gives the board-specific code that the HTTP handler's
 * URL builder switches on. ChartMode and StateLED are small enums kept beside the constants they
 * use.
 */
package com.prirelor.utils;

public class Constants {
	
	/**
	 * Absolute root path; the preference keys below are plain names with no slash.
	 */
	public static final String KEY_ROOT = "/bs_finder";
	
	/*
	 * Preferences
	 */
	public static final String KEY_WINDOW = "window";
	public static final String KEY_HISTORY = "history";
	public static final String KEY_POSX = "pos_x";
	public static final String KEY_POSY = "pos_y";
	public static final String KEY_SIZEX = "size_x";
	public static final String KEY_SIZEY = "size_y";
	public static final String KEY_TABLE = "table";
	public static final String KEY_COLUMN = "column";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_BOARDS = "boards";
	public static final String KEY_BOARD = "board";
	public static final String KEY_IPADDR = "ip_addr";
	public static final String KEY_IPNETMASK = "netmask";
	public static final String KEY_IPGATEWAY = "gateway";
	public static final String KEY_HTTPPORT = "http_port";
	public static final String KEY_BOARDTYPE = "board_type";
	public static final String KEY_BOARDID = "board_id";
	public static final String KEY_BOARDFEATURES = "board_features";
	public static final String KEY_MAC = "mac";
	public static final String KEY_VERSION = "version";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ENTRYTYPE = "board_entry";
	public static final String KEY_SETTINGS = "settings";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public final static String KEY_SNMP_COMM = "snmp_community";
	public static final String KEY_SNMP_RDCOMM = "snmp_rd_community";
	public static final String KEY_SNMP_WRCOMM = "snmp_wr_community";
	public static final String KEY_TARGETFILE = "target_file";
	public static final String KEY_BCAST = "bc_local";
	public static final String KEY_APPMETHOD = "app_method";
	public static final String KEY_UPDATEBOARD = "upd_board";
	public static final String KEY_UPDATELED = "upd_LEDs";
	
	/**
	 * Lower-case names for the two board entry kinds, matching BoardEntry.BoardType Auto and
	 * Manual by spelling.
	 */
	public static final String ENTRY_MANUAL = "manual";
	public static final String ENTRY_AUTO = "auto";
	
	/**
	 * Fallback login and SNMP read/write community values.
	 */
	public static final String DEF_USER = "admin";
	public static final String DEF_PASSWD = "admin";
	public static final String DEF_RDCOMMUNITY = "public";
	public static final String DEF_WRCOMMUNITY = "private";
	
	
	/*
	 * table + columns
	 */
	public static final int COL_ICON_L	= 0;
	public static final int COL_IP 		= 1;
	public static final int COL_MAC 	= 2;
	public static final int COL_VERSION = 3;
	public static final int COL_NAME 	= 4;
	public static final int COL_RELAY1 	= 5;
	public static final int COL_RELAY2 	= 6;
	public static final int COL_POWER 	= 7;
	
	/*
	 * charts
	 */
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
    /**
     * Six outline stroke attribute names, in the order BasicStroke's full constructor takes them:
     * width, cap, join, miter limit, dash array and dash phase.
     */
    public static final String CH_PLOT_OS1 = "width";
    public static final String CH_PLOT_OS2 = "cap";
    public static final String CH_PLOT_OS3 = "join";
    public static final String CH_PLOT_OS4 = "miterlimit";
    public static final String CH_PLOT_OS5 = "dash";
    public static final String CH_PLOT_OS6 = "dash_phase";
	
	/*
	 * Regex
	 */
	public static final String REGEX_IP = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
	/**
	 * Either any four valid octets or a prefix length written as /1 to /31; "/0" and "/32" fail
	 * because [1-9], [12][0-9] and 3[01] only cover 1-31.
	 */
	public static final String REGEX_NETMASK = "(^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$)|(^/([1-9]|[12][0-9]|3[01])$)";
	
	/**
	 * Chart modes carrying the CH_24H or CH_10S text that value() returns.
	 */
	public static enum ChartMode {
		H24(CH_24H),
		S10(CH_10S);
		
		private String mode;
		
		private ChartMode(String mode) {
			this.mode = mode;
		}
		
		public String value() {
			return mode;
		}
	}
	
	public enum StateLED {
		none,
		off,
		on;
	}
	
	/*
	 * communication
	 */
	public static final int GET_REQ_REL0 		= 0;
	public static final int GET_REQ_REL1 		= 1;
	public static final int GET_REQ_PWR0 		= 10;
	public static final int GET_SET_REL0 		= 20;
	public static final int GET_SET_REL1 		= 21;
	public static final int GET_IPSETTINGS 		= 30;
	public static final int GET_SYSSETTINGS 	= 31;
	public static final int GET_GRAPH_DATA 		= 32;
	public static final int GET_SET_LOCATE 		= 33;
	public static final int GET_JSON_MAIN		= 40;
	public static final int GET_JSON_STATE		= 41;
	public static final int GET_JSON_LAN		= 42;
	
	/**
	 * Consecutive SNMP value indices 0-10.
	 */
	public static final int SNMP_RELAY1			= 0;
	public static final int SNMP_RELAY2			= 1;
	public static final int SNMP_POWERVAL		= 2;
	public static final int SNMP_INFOVERSIONSW	= 3;
	public static final int SNMP_INFOVERSIONHW	= 4;
	public static final int SNMP_FEATURES		= 5;
	public static final int SNMP_DEVNAME		= 6;
	public static final int SNMP_IPADDRESS		= 7;
	public static final int SNMP_IPNETMASK		= 8;
	public static final int SNMP_IPGATEWAY		= 9;
	public static final int SNMP_HTTPPORT		= 10;
	
	
	// http internal
	public static final int REQ_OFFSET_LM3 		= 300;
	public static final int GET_LM3_REQ_REL0 	= GET_REQ_REL0+REQ_OFFSET_LM3;
	public static final int GET_LM3_REQ_REL1 	= GET_REQ_REL1+REQ_OFFSET_LM3;
	public static final int GET_LM3_REQ_PWR0 	= GET_REQ_PWR0+REQ_OFFSET_LM3;
	public static final int GET_LM3_SET_REL0 	= GET_SET_REL0+REQ_OFFSET_LM3;
	public static final int GET_LM3_SET_REL1 	= GET_SET_REL1+REQ_OFFSET_LM3;
	public static final int GET_LM3_IPSETTINGS	= GET_IPSETTINGS+REQ_OFFSET_LM3;
	public static final int GET_LM3_SYSSETTINGS	= GET_SYSSETTINGS+REQ_OFFSET_LM3;

	public static final int REQ_OFFSET_TM4		= 400;
	public static final int GET_TM4_REQ_REL0 	= GET_REQ_REL0+REQ_OFFSET_TM4;
	public static final int GET_TM4_REQ_REL1 	= GET_REQ_REL1+REQ_OFFSET_TM4;
	public static final int GET_TM4_REQ_PWR0 	= GET_REQ_PWR0+REQ_OFFSET_TM4;
	public static final int GET_TM4_SET_REL0 	= GET_SET_REL0+REQ_OFFSET_TM4;
	public static final int GET_TM4_SET_REL1 	= GET_SET_REL1+REQ_OFFSET_TM4;
	public static final int GET_TM4_IPSETTINGS	= GET_IPSETTINGS+REQ_OFFSET_TM4;
	public static final int GET_TM4_SYSSETTINGS	= GET_SYSSETTINGS+REQ_OFFSET_TM4;
	public static final int GET_TM4_JSON_MAIN	= GET_JSON_MAIN+REQ_OFFSET_TM4;
	public static final int GET_TM4_JSON_STATE	= GET_JSON_STATE+REQ_OFFSET_TM4;
	public static final int GET_TM4_JSON_LAN	= GET_JSON_LAN+REQ_OFFSET_TM4;


	public static final int IND_REQ_REL0		= 0;
	public static final int IND_REQ_REL1		= 1;
	public static final int IND_REQ_PWR0		= 10;
	public static final int IND_REQ_JSON		= 20;
	
	// board types
	public static final int BOARD_TYPE_EVAL = 0;
	public static final int BOARD_TYPE_SERIES = 1;
	
	/**
	 * The two LM3 ids 0x0014 and 0x0100 select the 300 offset and any other id the 400 offset; ids
	 * at or above 0x0300 get the larger 4096-byte HTTP buffer.
	 */
	public static final int BOARD_ID_EVAL_LM3	= 0x0014;
	public static final int BOARD_ID_SER_LM3	= 0x0100;
	public static final int BOARD_ID_EVAL_TM4	= 0x0028;
	public static final int BOARD_ID_SER_TM4	= 0x0300;
	
	

	// features
	public static final int HW_TCONN		= 0x0001;
	public static final int HW_EFLASH		= 0x0002;
	public static final int HW_WLAN			= 0x0004;
	public static final int HW_LATCHREL		= 0x0008;
	
	
    /**
     * Hex digit characters indexed by a 4-bit value, e.g. index 10 gives 'A' and 15 gives 'F'.
     */
    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
}
