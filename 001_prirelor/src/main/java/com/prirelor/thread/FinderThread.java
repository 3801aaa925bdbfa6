package com.prirelor.thread;

import com.prirelor.gui.BSFinder;
import com.prirelor.gui.renderer.BoardTableCellRenderer;
import com.prirelor.unit.Board;
import com.prirelor.unit.LocatorData;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class FinderThread extends Thread {

	// our device identifiers

	private static final byte							TAG_CMD      				= (byte)0xff;
	private static final byte							TAG_STATUS					= (byte)0xfe;
	private static final byte							CMD_DISCOVER_TARGET			= (byte)2;
	private static final byte							CMD_LOCATE_TARGET_ON		= (byte)3;
	private static final byte							CMD_LOCATE_TARGET_OFF		= (byte)4;
	private static final byte							CMD_CONFIG_TARGET			= (byte)5;

	private static final byte							LEN_DISCOVER_LM3S			= (byte)94;
	private static final byte							LEN_DISCOVER_TM4C			= (byte)97;

	private static final int							LOCATOR_PORT				= 23;

	private static volatile FinderThread 				singletonInstance = new FinderThread();
	private volatile BSFinder 							guiObject = null;

	private final Semaphore								sRefresh					= new Semaphore(1, true);

	private volatile List<Board>						boardList 					= new ArrayList<Board>();
	private DatagramSocket 								socket 						= null;

	private JTable table = null;
	private BoardTableCellRenderer renderer = null;

	private FinderThread() {
		try
		{
			socket = new DatagramSocket( LOCATOR_PORT );
			socket.setBroadcast(true);
	    }
		catch (SocketException e)  {
			BSFinder.log(2, "Finder: exception: " + e.getMessage());
	    }
		sRefresh.drainPermits();
		start();
	}

	/**
	 * Create UDP packet with broadcast data
	 *
	 * @param broadcastAddr Broadcast address
	 * @param pcBuffer UDP data buffer
	 */
	private void sendBroadcast( InetAddress broadcastAddr,  byte[] pcBuffer ) {
		if( broadcastAddr !=null ) {
			DatagramPacket sendPacket;
			try {
				sendPacket = new DatagramPacket( pcBuffer, pcBuffer.length, broadcastAddr, LOCATOR_PORT );
				socket.send(sendPacket);
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}

	/**
	 * Send a discover broadcast to the given address
	 * 
	 * @param broadcastAddr Broadcast address
	 * @throws SocketException
	 */
	private void sendDiscovers( InetAddress broadcastAddr) throws SocketException {
		int len = 4;
		byte[] pcBuffer = new byte[len];
		pcBuffer[0] = TAG_CMD;
		pcBuffer[1] = (byte) len;
		pcBuffer[2] = CMD_DISCOVER_TARGET;

		int check = 0;
		check -= (pcBuffer[0] + pcBuffer[1] + pcBuffer[2]);

		pcBuffer[3] = (byte)check;

		sendBroadcast( broadcastAddr, pcBuffer);
	}

	public void clearBoardList() {
		boardList.clear();
		DefaultTableModel model = (DefaultTableModel)guiObject.getTable().getModel();
		model.setRowCount(0);
		BSFinder.clearPrefsNode("boards");
	}

	public void persistBoards() {
		for( Board board : boardList ) {

			String node = "boards/board_" + board.getMacAsString().replace(":", "");
			BSFinder.setPrefsNode( node );

			BSFinder.prefs.put("ip_addr", board.getIpAddr().getHostAddress() );
			BSFinder.prefs.put("netmask", board.getIpNetmask().getHostAddress() );
			BSFinder.prefs.put("gateway", board.getIpGateway().getHostAddress() );
			BSFinder.prefs.putInt("http_port", board.getHttpPort() );
			BSFinder.prefs.putInt("board_type", board.getBoardType() );
			BSFinder.prefs.putInt("board_id", board.getBoardId() );
			BSFinder.prefs.putInt("board_features", board.getBoardFeatures() );
			BSFinder.prefs.putByteArray("mac", board.getMac() );
			BSFinder.prefs.putLong("version", board.getVersion() );
			BSFinder.prefs.put("title", board.getAppTitleAsString());
			BSFinder.prefs.put("snmp_community", board.getSnmpCommunity());
			BSFinder.prefs.put("username", board.getUsername() );
			BSFinder.prefs.put("password", board.getPassword() );

		}
		BSFinder.setPrefsNode(null);

	}

	public void loadBoards() throws BackingStoreException, UnknownHostException {
		Board board = null;

		BSFinder.setPrefsNode("boards");
		for(String s: BSFinder.prefs.childrenNames()) {

			String node = "boards/" + s;
			BSFinder.setPrefsNode( node );
			
			board = new Board();
			board.setIpAddr			 ( InetAddress.getByName( BSFinder.prefs.get("ip_addr", "0.0.0.0") ) );
			board.setIpNetmask		 ( InetAddress.getByName( BSFinder.prefs.get("netmask", "0.0.0.0") ) );
			board.setIpGateway		 ( InetAddress.getByName( BSFinder.prefs.get("gateway", "0.0.0.0") ) );
			board.setHttpPort  		 ( (short)BSFinder.prefs.getInt("http_port", 80) );
			board.setBoardType 		 ( (byte) BSFinder.prefs.getInt("board_type", 0) );
			board.setBoardId  		 ( (short) BSFinder.prefs.getInt("board_id", 0) );
			board.setBoardFeatures 	 ( (short) BSFinder.prefs.getInt("board_features", 0) );
			board.setMac       		 ( BSFinder.prefs.getByteArray("mac", new byte[6]) );
			board.setVersion   		 ( BSFinder.prefs.getLong("version", 0) );
			board.setAppTitleAsString( BSFinder.prefs.get("title", "") );
			board.setSnmpCommunity( BSFinder.prefs.get("snmp_community", "public") );
			board.setUsername( BSFinder.prefs.get("username", "admin") );
			board.setPassword( BSFinder.prefs.get("password", "admin") );

			addToBoardList(board);
		}
	}

	public void setBoardState(boolean isActive, int iIndex ) {

		renderer.setLineActive(isActive, iIndex);
		table.validate();
		table.repaint();
	}

	private void addBoard(InterfaceAddress intfLocal, LocatorData l) {

		Board board = new Board();

		board.setIpAddr			( l.getIpAddress() );
		board.setIpNetmask		( l.getIpNetmask() );
		board.setIpGateway		( l.getIpGateway() );
		board.setHttpPort  		( l.getHttpPort() );
		board.setIntfLocal( intfLocal );

		board.setBoardType		( l.getBoardType() );
		board.setBoardId		( l.getBoardId() );
		board.setBoardFeatures	( l.getBoardFeatures() );
		board.setMac       		( l.getMac() );
		board.setVersion		( l.getVersion() );

		if( l.getIpAddress().getHostAddress().equals("0.0.0.0")) {
			board.setAppTitle ( BSFinder.resourceManager.getString("Finder.addBoard.Configure").getBytes() );
		}
		else {
			board.setAppTitle ( l.getAppTitle() );
		}

		board.setActive();
		
		board.setUsername( BSFinder.prefs.get("username", "admin") );
		board.setPassword( BSFinder.prefs.get("password", "admin") );

		addToBoardList( board );
	}

	private void addToBoardList(Board board) {

		ListIterator<Board> itBoard = boardList.listIterator();
		boolean bAlreadyPresent = false;
		int iIndex = -1;
		Board boardL = null;

		while( itBoard.hasNext() ) {
			iIndex++;
			boardL = (Board)itBoard.next();
			if( boardL.equals(board) ) {
				bAlreadyPresent = true;
				break;
			}
		}

		DefaultTableModel model = (DefaultTableModel)table.getModel();
		if( bAlreadyPresent) {
			// device exists in list already - just update
			model.setValueAt(       board.getIpAddr       ().getHostAddress(), iIndex, 1 );
			model.setValueAt( board.getVersionAsString() 			   , iIndex, 3 );
			model.setValueAt( board.getAppTitleAsString() 			   , iIndex, 4 );
			if(boardL.updateBoard(board)) {
				// board data changed - explore it again
				boardL.snmpExplore();
			}
		}
		else {
			// indicate that we found a new device
			boardList.add( board );

			board.snmpExplore();

			iIndex = boardList.size() - 1;
			Object[] os = new Object [5];
			os[1] = board.getIpAddr().getHostAddress();
			os[2] = board.getMacAsString();
			os[3] = board.getVersionAsString();
			os[4] = board.getAppTitleAsString();

			model.addRow(os);

		}
	}

	private void readResponses(InterfaceAddress intfLocal) throws SocketException, IOException
	{
		byte[] pcBuffer = null;

		int iTimeout;
		if( boardList.size() == 0 ) {
			iTimeout = 5000;		// wait 5sec for a response if nothing was found
		}
		else {
			iTimeout = 2000;		// wait 2sec for a response if we already found something
		}
		socket.setSoTimeout( iTimeout );

		// loop reading results until nothing received for timer timeout
		while( true ) {
			pcBuffer = new byte[256];
			DatagramPacket receivePacket = new DatagramPacket(pcBuffer, pcBuffer.length);

			// read next datagram
			try
			{
				socket.receive(receivePacket);
			}
			catch (SocketTimeoutException e)
			{
				return;
			}

			// import the results if we know the format
			if (pcBuffer[0] == TAG_STATUS && pcBuffer[2] == CMD_DISCOVER_TARGET && (pcBuffer[1] == LEN_DISCOVER_LM3S || pcBuffer[1] == LEN_DISCOVER_TM4C) )
			{
				int iMax = 0;

				for( int iLoop = 0; iLoop < pcBuffer[1]; iLoop++ )
					iMax -= pcBuffer[iLoop] & 0xff;
				if( (iMax & 0xff) == 0) {
					LocatorData l = new LocatorData(pcBuffer);
					addBoard(intfLocal , l );
				}
			}
		}
	}

	public void rescanNetwork() {
		this.sRefresh.release();
	}

	void setBoardsInactive() {
		Board boardL = null;
		ListIterator<Board> itBoard = boardList.listIterator();
		while( itBoard.hasNext() ) {
			boardL = (Board)itBoard.next();
			boardL.setInactive();
		}

	}

	public void run() {
		while(true) {
			setBoardsInactive();
			try {
				this.sRefresh.tryAcquire( (long) 20, TimeUnit.SECONDS );
			} catch (InterruptedException e) {
			}

			BSFinder.log(2, "Discover network");
			InetAddress broadcast = null;
			if( socket!=null ) {
				try	{
					broadcast = InetAddress.getByName("255.255.255.255");
					sendDiscovers(broadcast);
					readResponses(null);

			    } catch (IOException e1) {
			    	System.err.println("Exception on network interface: broadcast to 255.255.255.255");
			    }
			}
			else {
				JOptionPane.showMessageDialog(null, BSFinder.resourceManager.getString("bsFinder.Finder.SockError"), BSFinder.resourceManager.getString("bsFinder.Finder.Socket"), JOptionPane.WARNING_MESSAGE);
				break;
			}

			Enumeration<NetworkInterface> netIntfs = null;
			try {
				netIntfs = NetworkInterface.getNetworkInterfaces();
			} catch (SocketException e) {
				System.err.println("Cannot get network interface list");
				return;
			}

			while(netIntfs.hasMoreElements()) {
				NetworkInterface netIntf = (NetworkInterface)netIntfs.nextElement();
					try {
						if( !netIntf.isLoopback() && netIntf.isUp()) {
							for(InterfaceAddress intfLocal : netIntf.getInterfaceAddresses()) {
								broadcast = intfLocal.getBroadcast();
								if ( broadcast == null ) continue;
								BSFinder.log(2, "Send DISCOVER to: "+broadcast.getHostAddress() + "; Intf: " + netIntf.getDisplayName());

								sendDiscovers(broadcast);
								readResponses( intfLocal );
							}

						}
					} catch (IOException e1) {
						System.err.println( "Exception on interface "+ netIntf.getDisplayName()+": broadcast to "+broadcast.getHostAddress() );
					}
			}
		}
	}

	public static FinderThread getInstance() {
		return singletonInstance;
	}

	public void setGuiObject(BSFinder object) {
		this.guiObject = object;

		table = guiObject.getTable();
		renderer = (BoardTableCellRenderer)table.getDefaultRenderer(String.class);
	}
	
	public Board getBoard( int index ) {
		if( index >= 0 ) {
			return boardList.get(index);
		}
		return null;
	}
	
	public int getIndexOfBoard( Board board) {
		return boardList.indexOf(board);
	}
	
	public List<Board> getBoardList( int[] index ) {
		List<Board> boardLst = new ArrayList<Board>();
		for( int i = 0; i < index.length; i++ ) {
			Board board = this.getBoard(index[i]);
			if( board != null ) boardLst.add( board );
		}
		return boardLst;	
	}
	
	public List<Board> getBoardList() {
		return boardList;
	}
	
	public void sendLocate( int index, String ipAddress, Boolean bLocateOnOff ) {

		ByteArrayOutputStream bObj = new ByteArrayOutputStream();

		bObj.reset();
		bObj.write(TAG_CMD); // tag
		bObj.write(8); // length
		bObj.write(bLocateOnOff?CMD_LOCATE_TARGET_ON:CMD_LOCATE_TARGET_OFF); // id
		InetAddress ip;
		try {
			ip = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			BSFinder.log(1, "sendLocate: cannot create ip address "+ipAddress);
			return;
		}
		bObj.write(ip.getAddress(), 0, 4);

		int check = 0;
		for( int i = 0; i < bObj.size(); i++ ) {
			check -= (bObj.toByteArray()[i] & 0xff);
		}
		bObj.write( (byte) check );

		Board board = this.getBoard(index);
		if( board.getIntfLocal() != null ) {
			sendBroadcast(board.getIntfLocal().getBroadcast(), bObj.toByteArray());
		}
		else {
			// boards found by the global broadcast have no local interface
			try {
				sendBroadcast(InetAddress.getByName("255.255.255.255"), bObj.toByteArray());
			} catch (UnknownHostException e) {
			}
		}

		Toolkit.getDefaultToolkit().beep();
	}
	
	public void sendConfig( Board board, InetAddress ip, InetAddress netmask, InetAddress gateway, short usPort ) {

		ByteArrayOutputStream bObj = new ByteArrayOutputStream();
		int check = 0;

		bObj.reset();
		bObj.write(TAG_CMD); // tag
		bObj.write(24); // length
		bObj.write(CMD_CONFIG_TARGET); // id
		bObj.write(board.getMac(), 0, board.getMac().length );
		bObj.write(ip.getAddress(), 0, 4 );
		bObj.write(netmask.getAddress(), 0, 4 );
		bObj.write(gateway.getAddress(), 0, 4 );
		byte[] b = { (byte) usPort, (byte) (usPort >> 8)};
		bObj.write( b, 0, 2);

		for( int i = 0; i < bObj.size(); i++ ) {
			check -= (bObj.toByteArray()[i] & 0xff);
		}
		bObj.write( (byte) check );

		check = 0;
		for( int i = 0; i < 24; i++ ) {
			check += (bObj.toByteArray()[i] & 0xff);
		}

		if( board.getIpAddr().getHostAddress().equals("0.0.0.0") || board.getIntfLocal() == null ) {
			InetAddress ipBC;
			try {
				ipBC = InetAddress.getByName("255.255.255.255");
				sendBroadcast(ipBC, bObj.toByteArray());
			} catch (UnknownHostException e) {
			}
		}
		else {
			sendBroadcast(board.getIntfLocal().getBroadcast(), bObj.toByteArray());
		}
		Toolkit.getDefaultToolkit().beep();
	}
}
