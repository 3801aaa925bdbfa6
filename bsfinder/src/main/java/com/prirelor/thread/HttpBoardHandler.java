/*
 * Polls one board over HTTP on a worker thread, writing its relay LED states and power reading
 * into the finder table row that holds the board, and now and then refreshing the board's identity
 * and network data. run loops while state is started. It tries the JSON endpoints first when the
 * request offset is the TM4 one, and falls back to the CGI endpoints otherwise or when JSON
 * decoding fails. It then sleeps, and keeps sleeping while paused. parseJson and parseCgi build
 * locData, which updateTable then applies to the board. start must run before stop, because stop
 * reads the worker that start creates.
 */
package com.prirelor.thread;

import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.unit.LocatorData;
import com.prirelor.utils.Constants;
import com.prirelor.workers.AbstractBsHttpHandler;
import com.prirelor.workers.BoardHandler;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.text.StringTokenizer;
import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoardHandler extends AbstractBsHttpHandler
		implements Runnable, BoardHandler {

	/**
	 * Created by start; stop calls isAlive on it, so stop requires a prior start.
	 */
	private Thread worker;
	
	/**
	 * Reset to null at the top of each cycle and filled by parseJson or parseCgi only when all
	 * required fields decode, so updateTable applies data from the current cycle only.
	 */
	private LocatorData locData = null;
	/**
	 * run loops only while this is started; stop sets it to stopping, and run sets it to stopped
	 * when it exits.
	 */
	private volatile handlerState state = handlerState.stopped;
	/**
	 * While true, the sleep loop at the end of run repeats, so no requests are sent; stop clears
	 * it so a paused thread can leave the loop.
	 */
	private volatile boolean bPauseThread = false;
	private volatile boolean bStopThread = false;
	private volatile boolean bPausedThread = false;
	/**
	 * Seconds left before the next board-info fetch, reduced by the LED period each cycle. With a
	 * board period of 60 and an LED period of 5, it goes 0, fetch, 60-5=55, then 50 down to 0
	 * after the twelfth cycle, so the fetch repeats every 12 cycles, or 60 seconds.
	 */
	private int timer = 0;
	
	/**
	 * The port is fixed at 80 here; httpHost stays null when the board has no IP address.
	 */
	public HttpBoardHandler(Board board) {
		super(board);
		if (board.getIpAddr() !=null) {
        	this.url = board.getIpAddr().getHostAddress();
    		this.httpHost = new HttpHost(this.url, 80, "http");
        }
        else this.httpHost = null;
	}
	
	///////////////////////////////////////////////////////////////
	//  Main execution
	///////////////////////////////////////////////////////////////
	
	@Override
	public void run() {
		
		// as long as the handler is started and the board is in the list
		while (this.state == handlerState.started) {
			
			// Looked up every cycle because the board's row can change; a negative index means the
			// board is no longer listed, which ends the loop and marks the handler stopped.
			int row = BSFinder.getFinder().getIndexOfBoard(getBoard());
			if (row < 0) break;
			BSFinder.getFinder().repaintTable();
			
			// Added to each Constants request id to choose the URI for this board type; only the
			// TM4 offset attempts JSON.
			int reqOffset = this.getRequestOffset();
			String strIndicators = "";
			// Stays false unless the JSON main state decoded fully, which sends control to the CGI
			// branch.
			Boolean bJsonOk = false;
			this.locData = null;
			
			// Board could support JSON?
			if (reqOffset==Constants.REQ_OFFSET_TM4) {
				// Try to retrieve data via Json
				strIndicators = this.sendHttpGetString(reqOffset + Constants.GET_JSON_MAIN, 0, 0);
				// Interpret Json of site "mainstate"
				bJsonOk = setIndicators(strIndicators, row, 20);
				// Interpret Json of "state.json" and "lan.json"
				if ((bJsonOk) && (BSFinder.getAppMethod()==BSFinder.AppMethod.http)) {
					// Shared with the CGI branch below, so the throttle works the same way
					// whichever protocol answers.
					if (timer <= 0) {
						timer = BSFinder.getFreqUpdateBoard();
						String strState = this.sendHttpGetString(reqOffset + Constants.GET_JSON_STATE, 0, 0);
						String strLAN = this.sendHttpGetString(reqOffset + Constants.GET_JSON_LAN, 0, 0);
						this.parseJson(strState, strLAN);
						this.updateTable(row);
					}
					timer -= BSFinder.getFreqUpdateLEDs();
				}
			}
			
			// Board does NOT support JSON?
			if (!bJsonOk) {
				// does it respond to Probe Command?
				strIndicators = this.sendHttpGetString(reqOffset + Constants.GET_REQ_REL0, 0, 0);
				// An empty probe answer sets board id 256 and skips all CGI requests;
				// strIndicators stays empty, so the clearing block below also runs.
				if (strIndicators.length()==0) {
					this.getBoard().setBoardId((short)256);
				}
				// Try to retrieve data via CGI
				else {
					// Interpret CGI of site "mainstate"
					setIndicators(strIndicators, row, 0);
					// Parse CGI of site "state"
					strIndicators = this.sendHttpGetString(reqOffset + Constants.GET_REQ_REL1, 0, 0);
					// Type 1 drives the second relay column, 6; type 0 above drives column 5.
					setIndicators(strIndicators, row, 1);
					// Parse CGI of site "power"
					strIndicators = this.sendHttpGetString(reqOffset + Constants.GET_REQ_PWR0, 0, 0);
					// Type 10 parses the power answer into the table's power value.
					setIndicators(strIndicators, row, 10);
					// If requested as well, get data about the board
					if (BSFinder.getAppMethod()==BSFinder.AppMethod.http) {
						if (timer <= 0) {
							timer = BSFinder.getFreqUpdateBoard();
							// LAN settings are fetched first here, but parseCgi takes the state
							// string as its first argument.
							String strLAN = this.sendHttpGetString(reqOffset + Constants.GET_IPSETTINGS, 0, 0);
							String strState = this.sendHttpGetString(reqOffset + Constants.GET_SYSSETTINGS, 0, 0);
							this.parseCgi(strState, strLAN);
							this.updateTable(row);
						}
						timer -= BSFinder.getFreqUpdateLEDs();
					}
				}
			}
			
			// In case of no response, empty all LEDs
			if (strIndicators.length()==0) {
				// An empty string, unlike null, takes the response branch of setIndicators: both
				// relays become none, because the text is neither on nor off, and the power value
				// becomes "-".
				this.setIndicators("",row,0);
				this.setIndicators("",row,1);
				this.setIndicators("",row,10);
			}
			
			// Sleep for one or more seconds
			do {
				try {
					// The LED period is re-read on each pass, so changes take effect at the next
					// sleep.
					Thread.sleep(1000 * BSFinder.getFreqUpdateLEDs());
				} catch (InterruptedException e) {
					// Restores the interrupt flag. After stop, bPauseThread is false and state is
					// stopping, so both loops end.
					Thread.currentThread().interrupt();
				}
			} while (bPauseThread==true);
		}
		
		// Set execution terminated
		this.bPauseThread = false;
		// Set only here when the worker is alive, so getState reports stopped once run has
		// actually finished.
		this.state = handlerState.stopped;
		
	}

	///////////////////////////////////////////////////////////////
	//  BoardHandler interface
	///////////////////////////////////////////////////////////////

	@Override
	public void toggleRelay(int column) {
		
		// Select alternate URI according to board type
		int reqOffset = this.getRequestOffset();
		
		// Toggle required relay
		switch (column) {
			// Columns 5 and 6 are the two relay columns that setIndicators fills; any other column
			// sends nothing.
			case 5:
				this.sendHttpGetString(reqOffset + Constants.GET_SET_REL0, 0, 0);
				break;
			case 6:
				this.sendHttpGetString(reqOffset + Constants.GET_SET_REL1, 0, 0);
				break;
		}
		
	}

	@Override
	public void clearCredentials() {
		this.httpContext = null;
	}

	public void clearHttpContext() {
		httpContext = null;
	}
	
	
	@Override
	public void start() {
		
		this.state = handlerState.started;
		worker = new Thread(this, "HttpBoardHandler"+this.getBoard().getIpAddr());
		worker.start();
		
	}

	@Override
	public void stop() {
		
		this.bPauseThread = false;
		// A worker that has already finished is marked stopped at once; otherwise the interrupt
		// cuts the current sleep short so run can see the stopping state.
		if (worker.isAlive()) {
			this.state = handlerState.stopping;
			worker.interrupt();
		}
		else this.state = handlerState.stopped;
		
	}
	
	public boolean isStopped() {
		return bStopThread;
	}

	@Override
	public handlerState getState() { return this.state; }

	@Override
	public void pause() {
		this.bPauseThread = true;
	}

	@Override
	public void resume() {
		this.bPauseThread = false;
	}
	
	@Override
	public boolean sendBoardLocate(boolean bLocateOn) {
		// Sent without the board's request offset, with 1 or 0 as the argument; success means the
		// returned string is exactly "200".
		String httpResult = this.sendHttpGetString(Constants.GET_SET_LOCATE, (bLocateOn ? 1 : 0), 0);
		return httpResult.equals("200");
	}
	
	///////////////////////////////////////////////////////////////
	//  JSon methods
	///////////////////////////////////////////////////////////////

	private byte[] convertMacStringToByte(String s) {
		// Colons are removed and hex digits are shifted in four bits at a time: "AA:..." gives
		// b[0] = (10<<4)+10 = 170, the byte 0xAA. Only the first 12 digits are used, and a shorter
		// string leaves the trailing bytes zero.
		byte[] b = new byte[6];
		String hex = "0123456789abcdef";
		s = s.replace(":","").toLowerCase();
		for (int l=0; l<s.length() && l/2<b.length; l++) {
			b[l/2] = (byte) ((b[l/2] << 4) + hex.indexOf(s.charAt(l)));
		}
		return b;
	}

	private int convertVerStringToInt(String s) {
		// Needs at least three numeric dot-separated parts: "1.2.3" gives (3<<16)+(2<<8)+1 =
		// 0x030201. Fewer parts or non-numeric parts throw exceptions that are not JSONException.
		StringTokenizer tokenizer = new StringTokenizer(s, '.');
		String[] tokens = tokenizer.getTokenArray();
		int verMaj = Integer.parseInt(tokens[0]);
		int verMin = Integer.parseInt(tokens[1]);
		int verBld = Integer.parseInt(tokens[2]);
		return ((verBld<<16) + (verMin<<8) + verMaj);
	}


	/**
	 * Returns null when the string cannot be resolved; dotted IPv4 literals are parsed without a
	 * lookup.
	 */
	private InetAddress convertStringToAddr(String s) {
		InetAddress addr = null;
		try { // convert directly to InetAddress
			addr=InetAddress.getByName(s);
		} catch (UnknownHostException e) {}
		return addr;
	}
	
	///////////////////////////////////////////////////////////////
	//  Parse answers and update interface
	///////////////////////////////////////////////////////////////

	private Boolean setIndicators(String strIndicators, int row, int reqType) {
		// Only the JSON case, type 20, can turn this false; types 0, 1 and 10 always return true.
		Boolean ret = true;
		// Got a response...
		if (strIndicators!=null) {
			switch(reqType) {
				// Check the relay 1
				case 0:
				// Check the relay 2
				case 1: {
					String s = strIndicators;
					Constants.StateLED ledState;
					switch (s) {
						case "on": ledState = Constants.StateLED.on; break;
						case "off": ledState = Constants.StateLED.off; break;
						default: ledState = Constants.StateLED.none;
					}
					int tableColumn = (reqType==0) ? 5 : 6;
					BSFinder.getInstance().setStateLED(row,tableColumn,ledState);
					break;
				}
				// Check power consumption
				case 10: {
					String power;
					if (strIndicators.length()>0) {
						String[] tokens = strIndicators.split("[|]");
						// The value is the second '|' field, so "x|12.5" gives "12.5"; an answer
						// with no '|' gives "0", and an empty answer gives "-".
						if (tokens.length>1) power = tokens[1]; else power="0";
					} else power="-";
					BSFinder.getInstance().setPowerValue(row,power);
					break;
				}
				// Probe website with JSON enabled
				case 20:
					// The LEDs default to none. If relay1 is missing, relay0 keeps its decoded
					// state and relay1 shows none; a missing pow_abs shows 0.0. Either failure
					// returns false, and the CGI branch then overwrites these cells.
					Constants.StateLED[] arLedState = {Constants.StateLED.none,Constants.StateLED.none};
					JSONObject objJson;
					float energy=0.0F;
					try {
						objJson = new JSONObject(strIndicators);
						for(int i=0; i<2; i++) {
							arLedState[i] = (objJson.getJSONObject("bsMain").getBoolean("relay"+i))
									? Constants.StateLED.on
									: Constants.StateLED.off;
						}
						try {
							energy = objJson.getJSONObject("bsMain").getFloat("pow_abs");
						} catch (JSONException ex) {
							ret=false;
						}
					} catch (JSONException ex) {
						ret=false;
					}
					for(int i=0; i<2; i++) {
						BSFinder.getInstance().setStateLED(row,5+i,arLedState[i]);
					}
					BSFinder.getInstance().setPowerValue(row,Float.toString(energy));
				break;
			}
		}
		// No response: clear the indicator
		else {
			switch(reqType) {
				case 0: BSFinder.getInstance().setStateLED(row,5,Constants.StateLED.none); break; // Check the relay 1
				case 1: BSFinder.getInstance().setStateLED(row,6,Constants.StateLED.none); break; // Check the relay 2
				// With no response, power is cleared by writing "-" straight into column 7 of the
				// table model.
				case 10: BSFinder.getInstance().getTable().getModel().setValueAt("-",row,7); break; // Check power consumption
			}
		}
		return ret;
	}

	
	private void updateTable(int row) {
		// Does nothing when this cycle's parse did not produce locData.
		if (this.locData!=null) {
			// Update the board with the read data
			this.getBoard().updateBoard(null, this.locData);
			// make it live!
			this.getBoard().setActive();
			// display it
			BSFinder.getInstance().updateBoardLine(row, this.getBoard());
		}
	}
	
 	private void parseJson(String jsonStringState, String jsonStringLAN) {
 		
 		JSONObject objJson = null;
 		JSONObject objLvl2 = null;
 		Boolean ret = true;
 		
 		// Default values
 		byte boardType = 0;
 		short boardId = 0;
 		short boardFeatures = 0;
 		InetAddress ipAddress = this.getBoard().getIpAddr();
 		InetAddress ipNetmask = this.getBoard().getIpNetmask();
 		InetAddress ipGateway = this.getBoard().getIpGateway();
 		short httpPort = 0;
 		byte mac[] = new byte[6];
 		int version = 0;
 		byte appTitle[] = new byte[64];
 		
 		// Check mandatory subobject "state.json" of JSON object
 		try {
 			objJson = new JSONObject(jsonStringState);
 			objLvl2 = objJson.getJSONObject("bsState");
 			// Board version + type of board
 			int i = objLvl2.getInt("verHW");
 			// A verHW below 256 gives board type 0, otherwise 1; the raw value is kept, narrowed
 			// to short, as boardId.
 			boardType = (byte)((i<256)?0:1);
 			boardId = (short)i;
 			// Board features
 			i = objLvl2.getInt("features");
 			// Maps feature bits to flags: any of 0x3000 adds 1, 0x4000 adds 2 and 0x080000 adds 8,
 			// so features 0x5000 gives 1+2 = 3.
 			boardFeatures = (short)( + ((i&0x3000)>0?1:0)*1 + ((i&0x4000)>0?1:0)*2 + ((i&0x080000)>0?1:0)*8);
 			// MAC
 			mac = convertMacStringToByte(objLvl2.getString("mac"));
 			// Version Software
 			version = convertVerStringToInt(objLvl2.getString("verSW"));
 		}
 		catch (JSONException ex) {
 			ret=false;
 		} 	
 		
 		// Continue only if "state.json" was decoded
 		if (ret) {

 			// Check mandatory subobject "lan.json" of JSON object
 			try {
 				objJson = new JSONObject(jsonStringLAN);
 				objLvl2 = objJson.getJSONObject("bsLAN");
 			}
 			catch (JSONException ex) {
				// Without bsLAN, locData stays null and updateTable leaves the board unchanged.
				BSFinder.log(2,"Board "+this.getBoard().getIpAddr()+" does not support Json");
 				return;
 			}
 			
 			// Optional HTTP port
 			try {
 				// The port is optional and defaults to 80 when it is absent.
 				httpPort = (short) objLvl2.getInt("httpPort");
 			}
 			catch (JSONException ex) {
 				httpPort = 80;
 			}
 			
 	 		try {
 	 			// Mandatory IP address, Netmask and Gateway
 				ipAddress = this.convertStringToAddr(objLvl2.getString("hostip"));
 				ipNetmask = this.convertStringToAddr(objLvl2.getString("netmask"));
 				ipGateway = this.convertStringToAddr(objLvl2.getString("gateway"));
 				// Application title (Board name)
 				try {
 					// Replaces the 64-byte default with an array as long as the name.
 					appTitle = objLvl2.getString("DevName").getBytes("ISO-8859-1");
 				} catch (UnsupportedEncodingException e) {
 					Arrays.fill(appTitle, (byte) 0);
 				}
 				// Construct locData
 				this.locData = new LocatorData(
 						boardType, boardId, boardFeatures,
 						ipAddress, ipNetmask, ipGateway, httpPort,
 						mac, version, appTitle);
 			}
 			catch (JSONException ex) {
 				// A missing address field leaves locData null.
 				BSFinder.log(1,"Board "+this.getBoard().getIpAddr()+" problem decoding Json");
 			}
 		}
 	}
	
 	private void parseCgi(String stringState, String stringLAN) {

 		// Default values
 		byte boardType = 0;
 		short boardId = 0;
 		short boardFeatures = 0;
 		InetAddress ipAddress = this.getBoard().getIpAddr();
 		InetAddress ipNetmask = this.getBoard().getIpNetmask();
 		InetAddress ipGateway = this.getBoard().getIpGateway();
 		short httpPort = 0;
 		byte mac[] = new byte[6];
 		int version = 0;
 		byte appTitle[] = new byte[64];
 		
 		// Parse string of site "state"
 		if (stringState.length()>0) {
 			String tokens[] = stringState.split("[|]");
 			// With fewer than six fields nothing is parsed and locData stays null; fields are
 			// expected to be decimal integers.
 			if (tokens.length>=6) {
 				// Board type
 				boardType     = (byte)  Integer.parseInt(tokens[0]);
 				// Board version
 				boardId       = (short) Integer.parseInt(tokens[1]);
 				// Board features
 				boardFeatures = (byte)  Integer.parseInt(tokens[2]);
 				// HTTP port
 				httpPort      = (short) Integer.parseInt(tokens[3]);
 				// MAC & Version software
 				if (tokens.length==6) {
 					mac         = convertMacStringToByte(tokens[4]);
 					version     = Integer.parseInt(tokens[5]);
 				}
 				else if (tokens.length==7) {
 					mac         = convertMacStringToByte(tokens[5]);
 					version     = Integer.parseInt(tokens[6]);
 				}
 				// Brings the CGI version to the same byte order that convertVerStringToInt
 				// produces: 0x01020300 becomes 0x00030201, the same value as "1.2.3".
 				version = Integer.reverseBytes(version);
 				if (stringLAN.length()>0) {
 					tokens = stringLAN.split("[|]");
 					if (tokens.length>=6) {
 						// IP address, Netmask and Gateway
 						long ip   = Long.parseLong(tokens[2]);
 						long nm   = Long.parseLong(tokens[3]);
 						long gw   = Long.parseLong(tokens[4]);
 			    		String stringHostip  = String.format("%d.%d.%d.%d", (ip>>24)&0xff, (ip>>16)&0xff, (ip>>8)&0xff, ip&0xff);
 			    		String stringNetmask = String.format("%d.%d.%d.%d", (nm>>24)&0xff, (nm>>16)&0xff, (nm>>8)&0xff, nm&0xff);
 			    		String stringGateway = String.format("%d.%d.%d.%d", (gw>>24)&0xff, (gw>>16)&0xff, (gw>>8)&0xff, gw&0xff);
 		 				ipAddress = convertStringToAddr(stringHostip);
 		 				ipNetmask = convertStringToAddr(stringNetmask);
 		 				ipGateway = convertStringToAddr(stringGateway);
 		 				// Application title (Board name)
 		 				try {
 		 					appTitle = tokens[0].getBytes("ISO-8859-1");
 		 				} catch (UnsupportedEncodingException e) {
 		 					Arrays.fill(appTitle, (byte) 0);
 		 				}
	 		 			// Construct locData
	 	 				this.locData = new LocatorData(
	 	 						boardType, boardId, boardFeatures,
	 	 						ipAddress, ipNetmask, ipGateway, httpPort,
	 	 						mac, version, appTitle);
 					}
 				}
 			}
 		}
 	}
	
}
