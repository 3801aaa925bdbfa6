/*
 * Base for per-board HTTP workers that turn a numeric request code into a URL, send a GET with
 * Apache HttpClient and return the body as a ByteBuffer or a String. sendHttpGetBuffer and
 * sendHttpGetString let createUrl write the shared specificUrl field, while sendHttpGet builds its
 * own URL from a different path set. Every send creates a new client, tries at most twice and
 * closes the client. On a 401 reply the nonce is cut from WWW-Authenticate and authenticate
 * installs a new httpContext with the board's credentials, used by the retry and by every later
 * call. url and httpHost must hold the board's address before any send.
 */
package com.prirelor.workers;

import static com.prirelor.utils.Constants.*;

import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public abstract class AbstractBsHttpHandler {
	
	/**
	 * Its id picks the URL family and the buffer size, and its credentials feed authenticate; it
	 * is set once in the constructor.
	 */
	private Board board = null;
	private final String USER_AGENT = "Mozilla/5.0";
	/**
	 * Replaced by a fresh default client at the start of each send and closed at its end.
	 */
	private CloseableHttpClient httpClient;
	/**
	 * Full request URL written by createUrl and read right after by the calling sender;
	 * sendHttpGet shadows it with a local variable.
	 */
	private String specificUrl;
	
    protected String url;
	/**
	 * Target passed to execute; when it is null, sendHttpGetBuffer and sendHttpGetString skip the
	 * request.
	 */
	protected HttpHost httpHost;
    /**
     * Stays null until authenticate replaces it, then is reused by every later request of this
     * handler.
     */
    protected HttpClientContext httpContext;
    
    /**
     * Adding the result to a base code gives the board-specific code, e.g. GET_REQ_PWR0 10 + 300 =
     * 310 = GET_LM3_REQ_PWR0 for an LM3 id; any id other than the two LM3 ones, unknown ids
     * included, gets the TM4 offset 400.
     */
    protected int getRequestOffset() {
    	// LM3 and TM4 boards have their own http rest interface
		int reqOffset = REQ_OFFSET_TM4;
		if (getBoard().getBoardId() == BOARD_ID_EVAL_LM3 || getBoard().getBoardId() == BOARD_ID_SER_LM3) {
			reqOffset = REQ_OFFSET_LM3;
		}
		
		return reqOffset;
    }
    
    /**
     * Returns the raw body bytes with the position at the end of the data, so a caller must flip
     * before reading; a failed connection, two 401 replies or any other non-200 status leave the
     * buffer empty.
     */
    protected ByteBuffer sendHttpGetBuffer(int reqType, int parm1, int parm2) {
		ByteBuffer bufferResult;
		// Read chunk size, independent of the result capacity.
		byte[] bArray = new byte[2048];
		int responseCode = -1;
		
		// while there's no connection don't go on
		if (httpHost != null) {
			httpClient = HttpClients.createDefault();
			createUrl(reqType, parm1, parm2);
			HttpGet httpGet = new HttpGet(specificUrl);
			httpGet.addHeader("User-Agent", USER_AGENT); 
	    	
			// Ids at or above BOARD_ID_SER_TM4 (0x0300) get 4096 bytes; all smaller ids, including
			// the TM4 evaluation id 0x0028, get 1024.
			if (board.getBoardId() >= BOARD_ID_SER_TM4) {
				bufferResult = ByteBuffer.allocate(4096);
			} else {
				bufferResult = ByteBuffer.allocate(1024);
			}
			
	    	// At most two attempts. The loop stops once responseCode is 200, which the default
	    	// branch also forces, so only a 401 leads to a second attempt; an exception from
	    	// execute ends the loop at once.
	    	for (int i=0; i<2 && responseCode != 200; i++) {
	    		CloseableHttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpHost, httpGet, httpContext);
					responseCode = httpResponse.getStatusLine().getStatusCode();
				} catch (Exception e) {
		    		BSFinder.log(2, "Connection failed: " + board.getIpAddr());
		    		break;
				}
				
				switch (responseCode) {
				case 200:
					try {
						BufferedInputStream input = new BufferedInputStream(httpResponse.getEntity().getContent());
						
			            int bytesRead = 0;
						while ((bytesRead = input.read(bArray)) > 0) {
							try {
								// A chunk that no longer fits throws before anything is copied; it
								// is logged and dropped and reading continues, so the result keeps
								// only the leading chunks that fit.
								bufferResult.put(bArray, 0, bytesRead);
							} catch (Exception e) {
				    			BSFinder.log(2, "invalid host " + url);
								e.printStackTrace();
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
					
				case 401:
					// set up digest authentication, the loop then retries the request
					try {
						// For a header like Digest realm="r", nonce="ab12", qop="auth", the first
						// indexOf finds nonce=, the next quote plus one marks the start and the
						// following quote the end, giving ab12. A missing header throws inside the
						// try and is only printed, so the retry runs with the old context.
						Header h = httpResponse.getFirstHeader("WWW-Authenticate");
						String valueDigest = h.getValue();
						int index1 = valueDigest.indexOf("nonce=");
						index1 = valueDigest.indexOf("\"", index1) + 1;
						int index2 = valueDigest.indexOf('\"', index1);
						String nonce = valueDigest.substring(index1, index2);
						
						authenticate(nonce, specificUrl);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
					
				default:
					// Setting 200 stops the loop while the buffer stays empty.
					responseCode = 200;
					break;
				}
	    	}
	    	
			// Close errors are ignored, and the next send creates a new client anyway.
			try {
				httpClient.close();
			} catch (Exception e) {
				
			}
			
		} else {
			// With no host, nothing is sent and an empty buffer is returned.
			bufferResult = ByteBuffer.allocate(4096);
		}
		
		return bufferResult;
    }
    
    /*
     * 	used for commands like set-command
     * 	returnString is the http response body for standard commands
     * 	returnString is the http status code for requests that only report the http result (locate)
     */
    protected String sendHttpGetString(int reqType, int parm1, int parm2) {
    	// Starts empty, so a connection failure, a null host or two 401 replies all give an empty
    	// string.
    	String returnString = "";
		// The body is capped at 4096 bytes; a chunk that would exceed the cap is logged and
		// skipped, as in sendHttpGetBuffer.
		ByteBuffer bBuffer = ByteBuffer.allocate(4096);
		byte[] bArray = new byte[2048];
		int responseCode = -1;
		
		// while there's no connection don't go on
		if (httpHost != null) {
			
			// use a default client
			httpClient = HttpClients.createDefault();
			// True only for GET_SET_LOCATE, whose result is the status code text instead of the
			// body.
			boolean bReturnHttpRes = createUrl(reqType, parm1, parm2);
			HttpGet httpGet = new HttpGet(specificUrl);
			httpGet.addHeader("User-Agent", USER_AGENT);
	    	
	    	for (int i=0; i<2 && responseCode != 200; i++) {
	    		CloseableHttpResponse httpResponse;
				try {
					httpResponse = httpClient.execute(httpHost, httpGet, httpContext);
					responseCode = httpResponse.getStatusLine().getStatusCode();
				} catch (Exception e) {
		    		BSFinder.log(2, "Connection failed: " + board.getIpAddr());
		    		break;
				}

				switch (responseCode) {
				case 200:
					try {
						BufferedInputStream input = new BufferedInputStream(httpResponse.getEntity().getContent());
						
			            int bytesRead = 0;
						while ((bytesRead = input.read(bArray)) > 0) {
							try {
								bBuffer.put(bArray, 0, bytesRead);
								
								// The string is rebuilt after each chunk. With 300 bytes stored,
								// the position is 300; rewind moves to 0 and keeps the 4096 limit;
								// the whole buffer decodes to 4096 chars, since ISO-8859-1 maps
								// one byte to one char; the first 300 are kept; and restoring
								// position 300 lets the next chunk append.
								int cBufferLen = bBuffer.position();
								bBuffer.rewind();
								CharBuffer cBuffer = Charset.forName("ISO-8859-1").decode(bBuffer);
								returnString = cBuffer.toString().substring(0, cBufferLen);
								bBuffer.position(cBufferLen);
								
							} catch (Exception e) {
								// for debugging only
					    		BSFinder.log(2, "invalid host " + url);
							}
						}					
						
						// For locate, the body is dropped and "200" is returned.
						if (bReturnHttpRes) {
							returnString = String.valueOf(responseCode);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
										
				case 401:
					// set up digest authentication, the loop then retries the request
					try {
						// Same nonce parsing as in sendHttpGetBuffer.
						Header h = httpResponse.getFirstHeader("WWW-Authenticate");
						String valueDigest = h.getValue();
						int index1 = valueDigest.indexOf("nonce=");
						index1 = valueDigest.indexOf("\"", index1) + 1;
						int index2 = valueDigest.indexOf('\"', index1);
						String nonce = valueDigest.substring(index1, index2);
						
						authenticate(nonce, specificUrl);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
					
				default:
					// For locate, any other status, e.g. 404, is returned as "404"; other requests
					// keep an empty string.
					if (bReturnHttpRes) {
						returnString = String.valueOf(responseCode);
					}
					responseCode = 200;
					break;
				}
	    	}
			
			try {
				httpClient.close();
			} catch (Exception e) {
				
			}

		}
    	
		return returnString;
    }

	/**
	 * Sends a http-GET request to the device with respect to the type of power
	 * meter
	 * 
	 * @param reqType
	 * @param id
	 * @param type
	 * @return
	 */
	protected ByteBuffer sendHttpGet(int reqType, int id, int type) {

		// Holds at most 1024 bytes for any board; a chunk that does not fit ends reading through
		// the outer catch and keeps the chunks already stored.
		ByteBuffer bufferResult = ByteBuffer.allocate(1024);
		byte[] readBuffer = new byte[2048];
		// This local shadows the specificUrl field, so this method leaves the field untouched.
		String specificUrl = "";
		int status = -1;
		Random random = new Random();

		httpClient = HttpClients.createDefault();
		specificUrl = "http://" + url;
		// Uses its own paths (/graph and /cgi-bin/...), which differ from createUrl's /cgi/...
		// paths for graph and TM4 codes; a code with no case requests the bare address.
		switch (reqType) {
		case Constants.GET_GRAPH_DATA:
			specificUrl += "/graph?id=" + String.valueOf(id) + "&type=" + String.valueOf(type);
			break;
		case Constants.GET_LM3_REQ_REL0:
			// A fresh random id gives each repeated status request a distinct URL.
			specificUrl += "/rMState?id=" + String.valueOf(random.nextInt());
			break;
		case Constants.GET_LM3_REQ_REL1:
			specificUrl += "/rSState?id=" + String.valueOf(random.nextInt());
			break;
		case Constants.GET_LM3_REQ_PWR0:
			specificUrl += "/power?id=" + String.valueOf(random.nextInt());
			break;
		case Constants.GET_LM3_SET_REL0:
			specificUrl += "/cgi-bin/toggleRelM";
			break;
		case Constants.GET_LM3_SET_REL1:
			specificUrl += "/cgi-bin/toggleRelS";
			break;
		case Constants.GET_TM4_REQ_REL0:
			specificUrl += "/cgi-bin/relState.cgi?Rel=0";
			break;
		case Constants.GET_TM4_REQ_REL1:
			specificUrl += "/cgi-bin/relState.cgi?Rel=1";
			break;
		case Constants.GET_TM4_REQ_PWR0:
			specificUrl += "/cgi-bin/power.cgi?Pow=0";
			break;
		case Constants.GET_TM4_SET_REL0:
			specificUrl += "/cgi-bin/toggleRel.cgi?Rel=0";
			break;
		case Constants.GET_TM4_SET_REL1:
			specificUrl += "/cgi-bin/toggleRel.cgi?Rel=1";
			break;
		}

		HttpGet httpGet = new HttpGet(specificUrl);
		httpGet.addHeader("User-Agent", USER_AGENT);

		// Same two-attempt rule as the other senders: a 401 retries after authenticate.
		for (int numAttempts = 0; numAttempts < 2 && status != 200; numAttempts++) {
			CloseableHttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpHost, httpGet, httpContext);
				status = httpResponse.getStatusLine().getStatusCode();
			} catch (Exception e) {
				BSFinder.log(2, "Connection failed: " + board.getIpAddr());
				break;
			}

			switch (status) {
			case 200:
				try {
					BufferedInputStream input = new BufferedInputStream(httpResponse.getEntity().getContent());
					int b;
					while ((b = input.read(readBuffer)) > 0) {
						bufferResult.put(readBuffer, 0, b);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				try {
					// Get response and create challenge-response
					Header responseHeader = httpResponse.getFirstHeader("WWW-Authenticate");
					String valueDigest = responseHeader.getValue();
					// Find start and end position for nonce
					int start = valueDigest.indexOf("nonce=");
					start = valueDigest.indexOf("\"", start) + 1;
					int end = valueDigest.indexOf('"', start);
					// Pass nonce to authentication method
					String nonce = valueDigest.substring(start, end);
					authenticate(nonce, specificUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default: // Any other status ends the retries
				status = 200;
				break;
			}
		}
		try {
			httpClient.close();
		} catch (Exception e) {
		}
		return bufferResult;
	}
    
    /**
     * Only stores the board; url, httpHost and httpContext keep their defaults.
     */
    protected AbstractBsHttpHandler(Board board) {
        this.board = board;
    }
    
    public Board getBoard() {
        return this.board;
    }
    
    private boolean createUrl(int reqType, int parm1, int parm2) {
    	
    	boolean bReturnHttpRes = false;
    	// Supplies the random id values that keep LM3 status and settings URLs distinct between
    	// calls.
    	Random rn = new Random();
    	specificUrl = "http://" + url;
    	
    	switch (reqType) {
		case GET_GRAPH_DATA:	// graph data
			specificUrl += "/cgi/graph?id="+ String.valueOf(parm1) + "&type=" + String.valueOf(parm2);
			break;
		case GET_SET_LOCATE:	// locate
			specificUrl += "/cgi/setLocate?State="+ String.valueOf(parm1);
			bReturnHttpRes = true;
			break;

		case GET_LM3_REQ_REL0:	// LM3 relay 0
			specificUrl += "/rMState?id="+ String.valueOf(rn.nextInt());
			break;
			
		case GET_LM3_REQ_REL1:	// LM3 relay 1
			specificUrl += "/rSState?id="+ String.valueOf(rn.nextInt());
			break;
			
		case GET_LM3_REQ_PWR0:	// LM3 power value
			specificUrl += "/power?id="+ String.valueOf(rn.nextInt());
			break;
			
		case GET_LM3_SET_REL0:	// LM3 set relay 0
			specificUrl += "/cgi-bin/toggleRelM";
			break;
			
		case GET_LM3_SET_REL1:	// LM3 set relay 1
			specificUrl += "/cgi-bin/toggleRelS";
			break;
			
		case GET_LM3_IPSETTINGS:	// LM3 IP-settings
			specificUrl += "/ip_set?id="+ String.valueOf(rn.nextInt());
			break;
			
		case GET_LM3_SYSSETTINGS:	// LM3 Sys-settings
			specificUrl += "/sysinfo?id="+ String.valueOf(rn.nextInt());
			break;
			
		case GET_TM4_REQ_REL0:	// TM4 relay 0
			specificUrl += "/cgi/relaySt?Rel=0";
			break;
			
		case GET_TM4_REQ_REL1:	// TM4 relay 1
			specificUrl += "/cgi/relaySt?Rel=1";
			break;
			
		case GET_TM4_REQ_PWR0:	// TM4 power value
			specificUrl += "/cgi/getPower?Pow=0";
			break;
			
		case GET_TM4_SET_REL0:	// TM4 set relay 0
			specificUrl += "/cgi/toggleRelay?Rel=0";
			break;
			
		case GET_TM4_SET_REL1:	// TM4 set relay 1
			specificUrl += "/cgi/toggleRelay?Rel=1";
			break;
			
		case GET_TM4_IPSETTINGS:	// TM4 IP-settings
			specificUrl += "/cgi/getIpSet";
			break;
			
		case GET_TM4_SYSSETTINGS:	// TM4 Sys-settings
			specificUrl += "/cgi/getSysInfo";
			break;
			
		case GET_TM4_JSON_MAIN:	// json main panel
			specificUrl += "/cgi/getJsonData?panel=bsMain";
			break;
			
		case GET_TM4_JSON_STATE:	// json state panel
			specificUrl += "/cgi/getJsonData?panel=bsState";
			break;
			
		case GET_TM4_JSON_LAN:	// json LAN panel
			specificUrl += "/cgi/getJsonData?panel=bsLAN";
			break;
		}
		
		return bReturnHttpRes;
    }
    
    /**
     * Replaces httpContext with a new one: its credentials provider answers any host and realm
     * with the board's username and password, and its auth cache starts empty, so on the retried
     * execute the client can answer the digest challenge itself.
     */
    private void authenticate(String nonce, String url) throws Exception {
		httpContext = HttpClientContext.create();

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
    	
        String user = getBoard().getUsername(false);
        String pwd = getBoard().getPassword(false);
		credsProvider.setCredentials(AuthScope.ANY, 
	        new UsernamePasswordCredentials(user, pwd));
	    
	    try {
		    AuthCache authCache = new BasicAuthCache();
		
		    // Add AuthCache to the execution context
		    httpContext.setCredentialsProvider(credsProvider);
		    httpContext.setAuthCache(authCache);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	}
    
}
