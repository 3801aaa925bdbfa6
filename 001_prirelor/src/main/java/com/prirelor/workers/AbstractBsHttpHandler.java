package com.prirelor.workers;

import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;

import java.io.BufferedInputStream;
import java.nio.ByteBuffer;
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
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public abstract class AbstractBsHttpHandler {

	private Board board = null;
	private final String USER_AGENT = "Mozilla/5.0";

	protected String url;
	protected HttpHost httpHost;
	protected HttpClientContext httpContext;
	private CloseableHttpClient httpClient;

	protected AbstractBsHttpHandler(Board object) {
		board = object;
	}

	public Board getBoard() {
		return board;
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

		ByteBuffer bufferResult = ByteBuffer.allocate(1024);
		byte[] readBuffer = new byte[2048];
		String specificUrl = "";
		int status = -1;
		Random random = new Random();

		httpClient = HttpClients.createDefault();
		specificUrl = "http://" + url;
		switch (reqType) {
		case Constants.GET_GRAPH_DATA:
			specificUrl += "/graph?id=" + String.valueOf(id) + "&type=" + String.valueOf(type);
			break;
		case Constants.GET_LM3_REQ_REL0:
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
	 * Authentication with nonce from challenge-response (opt do: parse stale,
	 * algorithm etc.)
	 * 
	 * @param nonce
	 * @throws Exception
	 */
	private void authenticate(String nonce, String url) throws Exception {

		// Create HTTP context for input credentials
		httpContext = HttpClientContext.create();
		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		// Input credentials of configured board
		String user = getBoard().getUsername();
		String pwd = getBoard().getPassword();

		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pwd));
		// Create AuthCache instance
		try {
			AuthCache authCache = new BasicAuthCache();

			// Generate DIGEST scheme object and add it to the local
			// auth cache
			DigestScheme digestAuth = new DigestScheme();
			authCache.put(httpHost, digestAuth);

			// Add AuthCache to the execution context
			httpContext.setCredentialsProvider(credsProvider);
			httpContext.setAuthCache(authCache);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
