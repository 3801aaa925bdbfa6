/*
 * Holds one board's identity, network settings, display title, credentials and liveness, and
 * merges new readings into them. Its setters and both updateBoard methods skip zero, null or empty
 * input, so a partial reading never erases known data. updateBoard(Board) also reports whether
 * anything changed. Liveness is a counter that setActive resets to NUM_ACTIVITYCHECK and
 * setInactive counts down; isActive is true while it is above zero. The credential and SNMP
 * community getters fall back to the "settings" preferences node when the board's own value is
 * empty, unless onlyLoc is set. startWorker picks and starts an HTTP or SNMP handler by app
 * method, and stopWorker stops it.
 */
package com.prirelor.unit;

import com.prirelor.gui.BSFinder;
import com.prirelor.thread.HttpBoardHandler;
import com.prirelor.thread.SnmpBoardHandler;
import com.prirelor.workers.BoardHandler;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.charset.Charset;
import java.util.Arrays;

//***
//* Board data class.
//***
public class Board {
	
	/**
	 * With 2, two setInactive(false) calls without a setActive in between make isActive false.
	 */
	public static final int NUM_ACTIVITYCHECK = 2;	///< initial value of the activity counter

	///===== board identification and network data
    private byte boardType;
    private short boardId;
    private short boardFeatures;
	/**
	 * An all-zero MAC counts as unknown; setMac and updateBoard ignore it.
	 */
	private byte mac[] = new byte[6];
    private InetAddress ipAddr = null;
    private InetAddress ipNetmask;
    private InetAddress ipGateway;
	private long version;
	private short httpPort;
	/**
	 * A title whose first byte is zero counts as no title.
	 */
	private byte appTitle[] = new byte[64];
	
	///===== Board access properties
	private InterfaceAddress intfLocal = null;
	/**
	 * Starts at 0, so a new board is inactive until setActive runs.
	 */
	private int activityCounter = 0;
	private boolean isUpdated = false;	///< if 'true' values has been updated and not shown on UI yet, flag will be cleared off when set on table
	private boolean isManualEntry = false;
	private boolean isHistoryActive = false;
	/**
	 * Set by startWorker; credential setters notify it.
	 */
	private BoardHandler boardHandler = null;
	private String username = "";
	private String password = "";
	/**
	 * An empty community means the preferences default is used.
	 */
	private String snmpRdCommunity = "";
	private String snmpWrCommunity = "";
	
    //**************************************************************************
    //** getMacAsString
    //**************************************************************************
	public static String getMacAsString(byte opMac[]) {
        String s = "";
        for (int i=0; i < opMac.length; i++) {
		  // %02x prints a negative byte as unsigned, so (byte)0xAB becomes "ab". The bytes are
		  // joined as "00:1a:ab".
		  s = s + String.format("%02x", opMac[i]);
		  if (i < opMac.length - 1)
		  		s +=":";
        }
		return s;
	}
	
    //**************************************************************************
    //** asString
    //**************************************************************************
	/** string representation
	 *  @return  string
	 */
	public String asString() {
		// ipAddr must be set, or getHostAddress fails.
		return new String(ipAddr.getHostAddress() +":" + getAppTitleAsString());
    }		
	
	//**************************************************************************
    //** getWorker
    //**************************************************************************
    /** returns a thread worker for this*/
	public BoardHandler getWorker() {
		return this.boardHandler;
	}
	
    //**************************************************************************
    //** updateBoard
    //**************************************************************************
	public boolean updateBoard(Board newBoard) {
		// update all non 0/null values
		boolean rc = false;
		
		if (newBoard.getBoardId() != 0)
			if (boardId != newBoard.getBoardId()) {
				boardId = newBoard.getBoardId(); 
				rc = true;
			}
		if (newBoard.getBoardType() != 0)
			if (boardType != newBoard.getBoardType()) {
				boardType = newBoard.getBoardType(); 
				rc = true;
			}
		if (newBoard.getBoardFeatures() != 0)
			if (boardFeatures != newBoard.getBoardFeatures()) {
				boardFeatures = newBoard.getBoardFeatures(); 
				rc = true;
			}
		if (newBoard.getIpAddr() != null)
			if (newBoard.getIpAddr().equals(ipAddr) == false) {
				ipAddr = newBoard.getIpAddr() ;
				rc = true;
			}
		if (newBoard.getIpNetmask() != null)
			if (newBoard.getIpNetmask().equals(ipNetmask) == false) {
				ipNetmask = newBoard.getIpNetmask() ;
				rc = true;
			}
		if (newBoard.getIpGateway() != null)
			if (newBoard.getIpGateway().equals(ipGateway) == false) {
				ipGateway = newBoard.getIpGateway() ;
				rc = true;
			}
		if (Arrays.equals(newBoard.getMac(), new byte[6]) == false)
			if (Arrays.equals(getMac(), newBoard.getMac()) == false) {
				mac = newBoard.getMac() ;
				rc = true;
			}
		if (newBoard.getVersion() != 0)
			if (version != newBoard.getVersion()) {
				version = newBoard.getVersion() ;
				rc = true;
			}
		if (newBoard.getHttpPort() != 0)
			if (httpPort != newBoard.getHttpPort()) {
				httpPort = newBoard.getHttpPort() ;
				rc = true;
			}
		// Titles are compared as trimmed strings, so zero padding after the text does not count as
		// a change.
		if (newBoard.appTitle.length != 0) {
			if (newBoard.appTitle[0] != 0)
				if (getAppTitleAsString().equals(newBoard.getAppTitleAsString()) == false) {
					appTitle = newBoard.getAppTitle(); 
					rc = true;
				}
		}

		// The interface is replaced only by a non-null one that differs; a null never clears it.
		if ((intfLocal == null) || (newBoard.getIntfLocal() != null))
			if ((newBoard.getIntfLocal() != null) && ((intfLocal == null) || (intfLocal.equals(newBoard.getIntfLocal()) == false))) {
				intfLocal = newBoard.getIntfLocal();
				rc = true;
			}
		// A nonzero counter from the other board refreshes this board's liveness.
		if (newBoard.activityCounter != 0)
			if (activityCounter != newBoard.activityCounter) {
				activityCounter = newBoard.activityCounter;
				rc = true;
			}
		
		return rc;
	}   
	
    //**************************************************************************
    //** updateBoard
    //**************************************************************************
    public void updateBoard(InterfaceAddress intfLocal, LocatorData l) {
    	// Each value goes through a setter that skips zero, null or empty input, so absent fields
    	// keep their stored values.
    	setIpAddr(l.getIpAddress());
    	setIpNetmask(l.getIpNetmask());
    	setIpGateway(l.getIpGateway());
    	setHttpPort(l.getHttpPort());
    	setIntfLocal(intfLocal);
    	setBoardType(l.getBoardType());
    	setBoardId(l.getBoardId());
    	setBoardFeatures(l.getBoardFeatures());
    	setMac(l.getMac());
    	setVersion(l.getVersion());
    	if ((BSFinder.getAppMethod() == BSFinder.AppMethod.locatorHttp) || (BSFinder.getAppMethod() == BSFinder.AppMethod.locatorSnmp)) {
    		if ((l.getIpAddress() != null) && (l.getIpAddress().getHostAddress().equals("0.0.0.0") == false)
    				)
    			setAppTitle(l.getAppTitle());
    		else
    			setAppTitle(BSFinder.resourceManager.getString("bsFinder.addBoard.Configure").getBytes(Charset.forName("UTF-8")));
    	} else
    		setAppTitle(l.getAppTitle());
    	setActive();
	}

	public byte getBoardType() {
		return boardType;
	}

	public void setBoardType(byte boardType) {
		if (boardType != 0)
			this.boardType = boardType;
	}

	public short getBoardId() {
		return boardId;
	}

	public void setBoardId(short boardId) {
		if (boardId != 0)
			this.boardId = boardId;
	}

	public short getBoardFeatures() {
		return boardFeatures;
	}

	public void setBoardFeatures(short boardFeatures) {
		if (boardFeatures != 0)
			this.boardFeatures = boardFeatures;
	}

	public byte[] getMac() {
		return mac;
	}
        
	public String getMacAsString() {
		return getMacAsString(mac);
	}
        
	public void setMac(byte[] mac) {
		if (Arrays.equals(mac, new byte[6]) == false)
			this.mac = mac;
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(InetAddress ipAddr) {
		if (ipAddr != null)
			this.ipAddr = ipAddr;
	}

	public InetAddress getIpNetmask() {
		return ipNetmask;
	}

	public void setIpNetmask(InetAddress ipNetmask) {
		if (ipNetmask != null)
			this.ipNetmask = ipNetmask;
	}

	public InetAddress getIpGateway() {
		return ipGateway;
	}

	public void setIpGateway(InetAddress ipGateway) {
		if (ipGateway != null)
			this.ipGateway = ipGateway;
	}

	public long getVersion() {
		return version;
	}
        
	public String getVersionAsString() {
        StringBuffer r = new StringBuffer();
        
        if (version == 0) {
        	r.insert(0, "-");
        } else {
			// The low byte comes first: 0x00030201 reads as "1.2.3". A version of 0 prints "-".
			r.append(Long.toString(version & 0x000000ff));
			r.append(".");
			r.append(Long.toString((version & 0x0000ff00) >> 8));
			r.append(".");
			r.append(Long.toString((version >> 16) & 0x0000ffff));
        }
		return r.toString();
	}        
        
	public void setVersion(long version) {
		if (version != 0)
			this.version = version;
	}

	public short getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(short httpPort) {
		if (httpPort != 0)
			this.httpPort = httpPort;
	}

	public byte[] getAppTitle() {
		return appTitle;
	}
        
	/** returns a string representation of the scratched application title (UTF8 encoded)
	 *  @return  string
	 */
	public String getAppTitleAsString() {
        Charset utf8charset = Charset.forName("UTF-8");
 		// trim also strips the zero padding of the fixed-size buffer.
 		return new String(appTitle, utf8charset).trim();
	}
        
	public void setAppTitle(byte[] appTitle) {
        // Keeps the caller's array itself; an empty array or one starting with zero is ignored.
        if ((appTitle.length != 0) && (appTitle[0] != 0))
            this.appTitle = appTitle;
	}

	/** sets application title from string (UTF8 encoded)
	*/
	public void setAppTitleAsString(String s) {
      Charset utf8charset = Charset.forName("UTF-8");
    	//check empty value
      if (s.length() != 0) {
         	// The old buffer is zeroed before it is replaced. The new array is as long as the
         	// encoded text, not 64 bytes, and an empty string changes nothing.
         	Arrays.fill(appTitle, (byte)0);
			appTitle = s.getBytes(utf8charset);
      }
	}
	
	public boolean isActive() {
		if (activityCounter > 0)
			return true;
		return false;
	}
	

	/** clear board inactivity counter
	 */
	public void setActive() {
		activityCounter = NUM_ACTIVITYCHECK;
	}
	
	/** increase board inactivity counter
	 *  @param bDead if true the board is set to "inactive" immediately
	 */
	public void setInactive(boolean bDead) {
		// A dead board drops to 0 at once. Otherwise the counter falls by one and stops at 0.
		if (bDead == true)
			activityCounter = 0;
		else {
			if (activityCounter > 0)
				activityCounter--;
		}
	}
	
	/** get activity counter
	 *  @return counter
	 */
	public int getActivityCounter() {
		return activityCounter;
	}

	public InterfaceAddress getIntfLocal() {
		return intfLocal;
	}

	public void setIntfLocal(InterfaceAddress intfLocal) {
		if (intfLocal != null)
			this.intfLocal = intfLocal;
	}

	public String getSnmpRdCommunity(boolean onlyLoc) {
		// With onlyLoc false, an empty or null value reads "snmp_rd_community" from preferences,
		// default "public". With onlyLoc true, null is returned as "".
		if (((snmpRdCommunity == null) || snmpRdCommunity.equals("")) && (onlyLoc == false)) {
			BSFinder.setPrefsNode("settings");
			return BSFinder.prefs.get("snmp_rd_community", "public");
		}
		else {
			if (snmpRdCommunity == null)
				return "";
			else
				return snmpRdCommunity;
		}
	}

	public void setSnmpRdCommunity(String snmpRdCommunity) {
		if (snmpRdCommunity.length() != 0)
			this.snmpRdCommunity = snmpRdCommunity;
	}

	public String getSnmpWrCommunity(boolean onlyLoc) {
		// Same fallback as the read community, with key "snmp_wr_community" and default "private".
		if (((snmpWrCommunity == null) || snmpWrCommunity.equals("")) && (onlyLoc == false)) {
			BSFinder.setPrefsNode("settings");
			return BSFinder.prefs.get("snmp_wr_community", "private");
		}
		else {
			if (snmpWrCommunity == null)
				return "";
			else
				return snmpWrCommunity;
		}
	}

	public void setSnmpWrCommunity(String snmpWrCommunity) {
		if (snmpWrCommunity.length() != 0)
			this.snmpWrCommunity = snmpWrCommunity;
	}

	public boolean isManualEntry() {
		return isManualEntry;
	}
	
	public void setManualEntry(boolean isManualEntry) {
		this.isManualEntry = isManualEntry;
	}
	
	public String getUsername(boolean onlyLoc) {
		// An empty username with onlyLoc false reads the "username" preference, default "admin".
		if ((username.equals("") && (onlyLoc == false))) {
			BSFinder.setPrefsNode("settings");
			return BSFinder.prefs.get("username", "admin");
		}
		else
			return username;
	}

	public void setUsername(String username) {
		this.username = username;
		// The handler drops any credentials it holds; the SNMP handler's clearCredentials does
		// nothing.
		if (boardHandler != null)
			boardHandler.clearCredentials();
	}

	public String getPassword(boolean onlyLoc) {
		// The fallback depends on whether username is empty. It then reads the "password"
		// preference, default "admin"; otherwise the board's password is returned.
		if ((username.equals("") && (onlyLoc == false))) {
			BSFinder.setPrefsNode("settings");
			return BSFinder.prefs.get("password", "admin");
		}
		else
			return password;
	}

	public void setPassword(String password) {
		this.password = password;
		if (boardHandler != null)
			boardHandler.clearCredentials();
	}

	public boolean isUpdated(boolean reset) {
        boolean b = isUpdated;
		// Reading with reset set consumes the flag, so only one caller sees each update.
		if (reset) isUpdated = false; // updated values reset on fetch !!!
        return b;
    }

    public void setUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

	@Override
	public int hashCode() {
		// equals() matches boards by IP address, or by MAC where one has none: boards equal
		// either way must share their hash code, so it depends on neither
		return 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Board other = (Board) obj;
		if (getIpAddr() != null
		    && other.getIpAddr() != null
		    && !getIpAddr().getHostAddress().equals("0.0.0.0")
		    && !other.getIpAddr().getHostAddress().equals("0.0.0.0")) {
			return ipAddr.equals(other.ipAddr);
		} else {
			return Arrays.equals(mac, other.mac);
		}
	}
	
	@Override
	public String toString() {
		// Like asString, this needs ipAddr to be set.
		return ipAddr.getHostAddress() + " - " + getMacAsString() + " (" + getAppTitleAsString() + ")";
	}

	public boolean isHistoryActive() {
		return isHistoryActive;
	}

	public void setHistoryActive(boolean isHistoryActive) {
		this.isHistoryActive = isHistoryActive;
	}
	
    //**************************************************************************
    //** startWorker
    //**************************************************************************
	public void startWorker() {
	
		// Any other app method leaves boardHandler unchanged. The SNMP handler's constructor runs
		// a get before the thread starts.
		switch (BSFinder.getAppMethod()) {
		case http:
		case locatorHttp:
			boardHandler = new HttpBoardHandler(this);
			boardHandler.start();
			break;
		case snmp:
		case locatorSnmp:
			boardHandler = new SnmpBoardHandler(this);
			boardHandler.start();
			break;
		default:
			break;
		}
	}

    //**************************************************************************
    //** stopWorker
    //**************************************************************************
	public void stopWorker() {
		// Does nothing if no worker was ever started.
		if (boardHandler != null)
			boardHandler.stop();
	}
}
