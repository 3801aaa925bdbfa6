package com.prirelor.thread;

import com.prirelor.gui.BSFinder;
import com.prirelor.unit.Board;
import com.prirelor.utils.Constants;
import com.prirelor.workers.AbstractBsHttpHandler;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.apache.http.HttpHost;

public class HttpBoardHandler extends AbstractBsHttpHandler implements Runnable {

	private volatile boolean bStopThread = false;
	private volatile boolean bPausedThread = false;

	public HttpBoardHandler(Board board) {
		super(board);
		url = this.getBoard().getIpAddr().getHostAddress();
		httpHost = new HttpHost(url, 80, "http");
	}

	public void clearHttpContext() {
		httpContext = null;
	}
	
	public void run() {
		ByteBuffer	bBuffer;
		int			reqOffset;
		String 		res = null;

		while( !this.isStopped() ) {

			int row = BSFinder.getFinder().getIndexOfBoard(this.getBoard());
			if( row < 0) break;
			BSFinder.getFinder().setBoardState( this.getBoard().isActive(), row);

			reqOffset = this.getRequestOffset();

			// get the value for IO0
			if( this.getBoard().isActive() ) {
				bBuffer = this.sendHttpGet(reqOffset+ 0, 0, 0);
				int cBufferLen = bBuffer.position();
				bBuffer.rewind();
				CharBuffer cBuffer = Charset.forName("ISO-8859-1").decode(bBuffer);
				res = cBuffer.toString().substring(0, cBufferLen);
			}
			else {
				res = "";
			}
			this.setIndicators( res, row, 0 );

			// get the value for IO1
			if( this.getBoard().isActive() ) {
				bBuffer = this.sendHttpGet(reqOffset+ 1, 0, 0);
				int cBufferLen = bBuffer.position();
				bBuffer.rewind();
				CharBuffer cBuffer = Charset.forName("ISO-8859-1").decode(bBuffer);
				res = cBuffer.toString().substring(0, cBufferLen);
			}
			else {
				res = "";
			}
			this.setIndicators( res, row, 1 );

			// get the value for voltage (power) AD0
			if( this.getBoard().isActive() ) {
				bBuffer = this.sendHttpGet(reqOffset + 10, 0, 0);
				int cBufferLen = bBuffer.position();
				bBuffer.rewind();
				CharBuffer cBuffer = Charset.forName("ISO-8859-1").decode(bBuffer);
				res = cBuffer.toString().substring(0, cBufferLen);
	
			}
			else {
				res = "";
			}
			this.setIndicators( res, row, 10 );

			try {
				do {
					Thread.sleep(2000);
				} while( bPausedThread );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void toggleRelay( int column ) {
		
		int reqOffset = this.getRequestOffset();
		
		switch( column ) {
		case 5:
			this.sendHttpGet(reqOffset + 20, 0, 0);
			break;
		case 6:
			this.sendHttpGet(reqOffset + 21, 0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Depending on the board id the offset of the command is different
	 */
	int getRequestOffset() {
		int reqOffset = 300;
		if(this.getBoard().getBoardId() == 40 || this.getBoard().getBoardId() == 0x300) {
			reqOffset += 100;
		}
		return reqOffset;
	}

	private void setIndicators( String indState, int row, int reqType ) {

		Constants.StateLED ledState;

		if( indState != null ) {
			switch( indState ) {
			case "on":
				ledState = Constants.StateLED.on;
				break;
			case "off":
				ledState = Constants.StateLED.off;
				break;
			default:
				ledState = Constants.StateLED.none;
				break;
			}
			switch( reqType ) {
			case 0:
			case 1:
				int tableColumn = (reqType==0 ? 5 : 6);
				BSFinder.getInstance().setStateLED(row, tableColumn, ledState);
				break;
			case 10:
				String power;
				if( indState.length() > 0 ) {
					String[] tokens = indState.split("[|]");	// split the string at the separator <|> for retrieving power
					if( tokens.length > 1 ) {
						power = tokens[1];
					}
					else {
						power = "0";
					}
				}
				else {
					power = "-";
				}
				BSFinder.getInstance().setPowerValue(row, power);
				break;
			}
		}
		else {
			switch( reqType ) {
			case 0:
				BSFinder.getInstance().setStateLED(row, 5, Constants.StateLED.none);
				break;
			case 1:
				BSFinder.getInstance().setStateLED(row, 6, Constants.StateLED.none);
				break;
			case 10:
				BSFinder.getInstance().getTable().getModel().setValueAt("-", row, 7);
				break;
			}
		}
	}
	
	public void stop() {
		bStopThread = true;
	}
	
	public boolean isStopped() {
		return bStopThread;
	}
	
	public void pause() {
		bPausedThread = true;
	}
	
	public void resume() {		
		bPausedThread = false;
	}
}
