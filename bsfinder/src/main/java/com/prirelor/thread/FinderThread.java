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
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 *
 * Background task, detect boards in network
 *
 */
public class FinderThread extends Thread {
  /**
   * Requests start with TAG_CMD and replies with TAG_STATUS. Byte 1 holds the total packet length,
   * byte 2 the command, and the last byte a checksum that makes the byte sum zero modulo 256.
   */
  private final static byte TAG_CMD             = (byte) 0xFF;
  private final static byte TAG_STATUS          = (byte) 0xFE;
  private final static byte CMD_DISCOVER_TARGET = (byte) 2;
  private final static byte CMD_LOCATE_TARGET_ON = (byte) 3;
  private final static byte CMD_LOCATE_TARGET_OFF = (byte) 4;
  private final static byte CMD_CONFIG_TARGET   = (byte) 5;
  /**
   * Only discover replies of one of these two lengths are accepted.
   */
  private final static byte LEN_DISCOVER_LM3S   = (byte) 94;
  private final static byte LEN_DISCOVER_TM4C   = (byte) 97;
  /**
   * Used as the destination port and, when a local interface is given, also as the bound local
   * port, so replies sent to port 23 on that interface are received.
   */
  private final static int  LOCATOR_PORT        = 23;

  /**
   * Created eagerly, and the constructor is private, so this is the only instance.
   */
  private static volatile FinderThread singletonInstance = new FinderThread();
  private volatile BSFinder guiObject = null;
  /**
   * Fair semaphore used only as a wake-up signal; its first permit is drained in the constructor.
   */
  private final Semaphore sRefresh = new Semaphore(1, true);
  
  /**
   * Set when board handlers have to be stopped and started again
   */
  private boolean bRestartBoardHandlers = false;
  /**
   * Control concurrent access to socket and make sure only one thread is using
   * it.
   * It can be used when multiple thread needs to access the same resource, namely socket opened to network devices, for receiving/sending data.
   * Every thread which execute a request to network devices, each time a socket is opened, 
   * it is used to block other threads until last thread which gain access to resource finish using it.
   * Semaphore used to make sure only one thread at time is using socket.
   * After each operation, socket is closed and permit on sPortUsed is released. 
   */
  private final Semaphore sPortUsed = new Semaphore(1);
  /**
   * Used to communicate with network devices.
   */
  private DatagramSocket socket = null;

  private JTable boardTable = null;
	private BoardTableCellRenderer renderer = null;
  /**
   * Only accessed through syncBoardList. A board's index in it is its model row, which the
   * renderers rely on through getBoard. Iteration must be inside synchronized (syncBoardList).
   */
  private List<Board> boardList = new ArrayList<Board>();
  /**
   * Thread-safe list that is used in multiple thread; a synchronized list
   * need to be used
   */
  private List<Board> syncBoardList = Collections.synchronizedList(boardList);

  /**
   * Address of the board under update; discover replies from it are ignored while set. Null means
   * none.
   */
  private InetAddress addrUpload = null;

  private FinderThread() {
    /*
     * Remove initial permit, so that first wait on sRefresh lasts
     * the whole refresh time unless a rescan is requested
     */
    sRefresh.drainPermits();
    setName("FinderThread");
  }

  /**
   * Create a socket to send/received UDP datagram.
   * Socket can be opened to a local network interface address (when
   * IpAddress is not null) or use a ephemeral port.
   * 
   * @param inetSockAddress   Local address and port on which to bind the UDP socket
   * @throws SocketException  when the socket cannot be opened; the permit is released then
   */
  private void createDatagramSocket(InetSocketAddress inetSockAddress) throws SocketException {
    // Blocks until the previous exchange has closed its socket. The socket field is shared, so
    // each successful call must be paired with closeDatagramSocket.
    try {
      // Wait to take permit for socket
      sPortUsed.acquire();
    } catch (InterruptedException e) {
    }

    try {
      // Create a socket to listen for replies to local broadcast
      if (inetSockAddress == null) {
        socket = new DatagramSocket();
      } else {
        socket = new DatagramSocket(inetSockAddress);
      }
    } catch (SocketException e) {
      BSFinder.log(2, "Finder: exception: " + e.getMessage());
      JOptionPane.showMessageDialog(null, BSFinder.resourceManager.getString("bsFinder.Finder.SockError"), BSFinder.resourceManager.getString("bsFinder.Finder.Socket"), JOptionPane.WARNING_MESSAGE);
      // On failure the permit is given back here, and the caller must not call
      // closeDatagramSocket.
      sPortUsed.release();
      throw e;
    }
  }

  private void closeDatagramSocket() {
    socket.close();
    // Release permit for socket
    sPortUsed.release();
  }

  /**
   * Send a message to a network device using socket.
   * 
   * @param targetAddress     InetAddress of destination
   * @param pcBuffer          Message to send
   */
  private void sendDatagram(InetAddress targetAddress, byte[] pcBuffer) {
    // A null target is skipped. Send errors are printed, not thrown, so callers always reach their
    // close.
    if (targetAddress != null) {
      /*
       * Receiver is on port 23.
       */
      try {
        DatagramPacket sendPacket = new DatagramPacket(pcBuffer, pcBuffer.length, targetAddress, LOCATOR_PORT);
  
        // Send message
        socket.send(sendPacket);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    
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
   * Create discovery message
   * 
   * <LL>
   * <LI>byte[0] = 0xFF; Command tag
   * <LI>byte[1] = Packet length, 4
   * <LI>byte[2] = 2;     Discover command
   * <LI>byte[3] = checksum   CRC, calculate negative sum of all bytes in request
   * buffer, from byte[0] to byte[length-1]
   * </LL> 
   * 
   * @return Discover message
   */
  private byte[] createDiscover() {
    // Byte 0 is -1 as a signed byte, so byte 3 = -(-1 + 4 + 2) = -5 = 0xFB. The unsigned sum 0xFF
    // + 0x04 + 0x02 + 0xFB = 0x200 has a zero low byte.
    byte[] pcBuffer = new byte[4];
    pcBuffer[0] = TAG_CMD;
    pcBuffer[1] = 4;
    pcBuffer[2] = CMD_DISCOVER_TARGET;
    // Checksum is  "two complement" of the sum of all bytes, so that sum of
    // all bytes plus checksum is 0(zero)
    pcBuffer[3] = (byte)(-(pcBuffer[0] + pcBuffer[1] + pcBuffer[2]));
    
    return pcBuffer;
  }

	/**
	 * Send a discover broadcast to the given address
	 * 
	 * @param broadcastAddr Broadcast address
	 * @throws SocketException
	 */
	private void sendDiscovers( InetAddress broadcastAddr) throws SocketException {
		// Builds the same four-byte discover message as createDiscover and broadcasts it.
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
  
  /**
   * Each setPrefsNode call moves BSFinder.prefs, so reads and clears apply to the node just
   * selected. With onlyManual, only nodes whose board_entry is "manual" are cleared; nodes without
   * the key count as "auto". An exception is printed and ends the scan.
   */
  private void removeBoardsFromPersistence(boolean onlyManual) {
    String[] arKeys;

    // Scan saved boards
    BSFinder.setPrefsNode("boards");
    try {
      arKeys = BSFinder.prefs.childrenNames();
      for (String s : arKeys ) {
        String node = "boards/" + s;
        BSFinder.setPrefsNode(node);
        /*
         * Clear all saved boards or only manually entered ones
         */
        if (!onlyManual || BSFinder.prefs.get("board_entry", "auto").equals("manual")) {
          BSFinder.clearPrefsNode(node);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Create a new instance of a Board, from discovered LocatorData, and add
   * it to board list
   * 
   * @param intfLocal    Interface address where locator data has been received
   * @param l            Locator data received from a board
   * @return             Board created and added to board list.
   */
  private Board addBoard(InterfaceAddress intfLocal, LocatorData l) {
    // Always builds a new Board; addToBoardList merges it into an equal board already listed.
    Board board = new Board();
    
    board.updateBoard(intfLocal, l);
    addToBoardList(board);
    return board;
  }

  /**
   * Receive response from network devices. The method receives messages and,
   * for each received message, it parses retrieved locator data and creates
   * a new instance of Board, adding Board to board list. Method waits
   * 5 seconds when no board is know or 2 seconds when board list is not empty.
   * 
   * @param intfLocal   Interface address on which the response should
   *                    be waiting.
   * @throws SocketException
   * @throws IOException
   */
  private void readResponses(InterfaceAddress intfLocal) throws SocketException, IOException {
    int iTimeout;
    byte[] pcBuffer = null;

    /*
     * Wait a sufficient amount of time to allow the task to reply
     * Delay depends on size and number of boards and so on...
     */
    if (syncBoardList.size() == 0) {
      iTimeout = 5000;
    } else {
      iTimeout = 2000;
    }
    // The timeout applies to each receive, so the loop ends only after a silent gap that long.
    // That is at least 5 s per call while no board is known, and 2 s otherwise.
    socket.setSoTimeout(iTimeout);
    // Try to receive data
    for (;;) { 
      // A fresh buffer per packet; receive truncates anything longer than 256 bytes.
      pcBuffer = new byte[256];
      DatagramPacket receivePacket = new DatagramPacket(pcBuffer, pcBuffer.length);
      try {
        // Read a packet, waiting iTimeout msec max
        socket.receive(receivePacket);
      } catch (SocketTimeoutException ste) {
        /* Timeout exception, no more request received */
        break;
      }

      // Buffer bytes are signed and the tags are byte constants, so the comparison matches. Both
      // length constants fit below 128.
      if (   pcBuffer[0] == TAG_STATUS ) {
        /*
         * Received STATUS, check command code ans size
         */
        if (   pcBuffer[2] == CMD_DISCOVER_TARGET  &&
              (pcBuffer[1] == LEN_DISCOVER_LM3S    ||
               pcBuffer[1] == LEN_DISCOVER_TM4C) ) {
          // Check what kind of packet has been received
          int iLoop;
          int iChecksum = 0;

          // Sums pcBuffer[1] bytes including the checksum itself, and a valid packet leaves the
          // low byte zero. The length was checked above, so the loop stays inside the buffer.
          for (iLoop = 0; iLoop < pcBuffer[1]; iLoop++) {
            iChecksum -= pcBuffer[iLoop] & 0xFF;
          }
          if ( (iChecksum & 0xFF) == 0) {
            // Packet received seems to be right
            LocatorData l = new LocatorData(pcBuffer);
            
            // getUpdateBoard returns null when no update is running, and then every reply is
            // taken.
            if (!l.getIpAddress().equals(getUpdateBoard())) {
              Board board = addBoard(intfLocal, l);
              // Mark board as active, it has replied to locator
              board.setActive();
            }
          }
        }
      }
    }
  }
  
  /**
   * Send broadcast message to all interfaces and read reply
   * @param bLocalBroadcast         Destination of message
   * @param bReadReply              After sending message, wait for boards reply
   * @param pcBuffer                Message to send
   */
  private void sendDatagramToAllInterfaces(boolean bLocalBroadcast, boolean bReadReply, byte[] pcBuffer) {
    // Get network interfaces
    Enumeration<NetworkInterface> netIntfs;
    NetworkInterface netIntf;
    InterfaceAddress interfaceAddress;
    InetAddress broadcast = null;
    
    try {
      netIntfs = NetworkInterface.getNetworkInterfaces();
    } catch (SocketException e) {
      System.err.println("Cannot get network interface list");
      return;
    }
    while (netIntfs.hasMoreElements()) {
      netIntf = netIntfs.nextElement();
      try {
        // Loopback and down interfaces are skipped. Addresses without a broadcast address, such as
        // IPv6 ones, are skipped below.
        if (!netIntf.isLoopback() && netIntf.isUp()) {
      
          for (InterfaceAddress intfAddr : netIntf.getInterfaceAddresses()) {
            InetAddress inetIntfAddress = intfAddr.getAddress();
            
            interfaceAddress = intfAddr;
            broadcast = intfAddr.getBroadcast();
            if (broadcast == null) {
              continue;
            }
            // With local broadcast the limited broadcast address is used, still once per interface
            // address and from a socket bound to that address.
            if (bLocalBroadcast) {
              broadcast = InetAddress.getByName("255.255.255.255");
            }
            // Socket bound to the network interface
            InetSocketAddress inetSockAddress = new InetSocketAddress(inetIntfAddress, LOCATOR_PORT);
            
            // A bind failure shows a dialog and throws, and the catch below then skips the
            // remaining addresses of this interface.
            createDatagramSocket(inetSockAddress);
            try {
              /*
               * Sending UDP broadcast messages can potentially have negative impacts
               * on the network. Before sending messages to the broadcast address, the
               * application must enable this option.
               */
              socket.setBroadcast(true);

              /*
               * Log destination and interface the socket is bound to
               */
              BSFinder.log(2, "Send DISCOVER to: " + broadcast.getHostAddress() + "; Intf: " + intfAddr.getAddress());

              sendDatagram(broadcast, pcBuffer);

              if (bReadReply) {
                // Replies are read on the same bound socket before it is closed, so they arrive on
                // port 23 of this address.
                readResponses(interfaceAddress);
              }
            } finally {
              // Close socket
              closeDatagramSocket();
            }
          }
        }
      } catch (IOException e) {
        System.err.println("Exception on interface "+ netIntf.getDisplayName() + ": broadcast to " + broadcast.getHostAddress());
      }
    }
  }
  
  /**
   * Runs at the start of every cycle, before the wait; readResponses then calls setActive on
   * boards that reply.
   */
  private void setBoardsInactive() {
    Board boardL = null;

    // Try to be atomic
    synchronized (syncBoardList) {
      ListIterator<Board> itBoard = syncBoardList.listIterator();
      while (itBoard.hasNext()) {
        boardL = itBoard.next();
        // Reset inactive flag, temporarily 
        boardL.setInactive(false);
      }
    }
  }

  private void boardsLocator() {
    byte[] pcBuffer = createDiscover();

    /*
     * Discover boards in local networks
     */
    BSFinder.log(2, "Discover network");
    /*
     * Send the boards discovery request
     */
    sendDatagramToAllInterfaces(BSFinder.getIsLocalBroadcast(), true, pcBuffer);
    
    InetAddress ipAddress = null;
    try {
      /*
       * Check for manually entered boards that didn't respond at broadcast
       */
      synchronized (syncBoardList) {
        // Manual boards are also asked directly from an ephemeral port, since they may be outside
        // every broadcast domain. The list lock is held through each read of at least 2 s.
        // readResponses takes it again through addToBoardList, which Java's reentrant monitors
        // allow.
        for (Board board : syncBoardList) {
          if (board.isManualEntry()) {
            // Don't use any local interface to send packet
            ipAddress = board.getIpAddr();
            createDatagramSocket(null);
            try {
              BSFinder.log(2, "Send DISCOVER to: " + ipAddress.getHostAddress());
              /*
               * Send locator message directly to board
               */
              sendDatagram(ipAddress, pcBuffer);
              /*
               * If IP address is on the same sub-network of local interface, packet has already been sent.
               * In any case read reply from board
               */
              readResponses(null);
            } finally {
              // Close socket
              closeDatagramSocket();
            }
          }
        }
      }
    } catch (IOException e) {
      System.err.println("Exception on network interface: send discovery to " + ipAddress.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Never returns. Each cycle resets board flags, waits, scans, then restarts workers if asked.
   * rescanNetwork ends the wait early, and each release adds one permit, so several requests give
   * as many cycles without waiting. An interrupt just ends the wait.
   */
  public void run() {
    /*
     * Start locator thread
     */
    for (;;) {
      /*
       * Default set Board as inactive (not found) during current scan
       */
      setBoardsInactive();

      /*
       * Wait for refreshing time, frequency set by end user.
       * If other thread requests a rescan, it releases sRefresh and the
       * scan starts immediately.
       */
      try {
        // Sleep until you can acquire a permit or until refresh time elapsed
        sRefresh.tryAcquire(BSFinder.getFreqUpdateBoard(), TimeUnit.SECONDS);
      } catch (InterruptedException e1) {
      }

      // Only the locator modes scan; the restart below runs in every mode.
      if (BSFinder.getAppMethod() == BSFinder.AppMethod.locatorHttp ||
        BSFinder.getAppMethod() == BSFinder.AppMethod.locatorSnmp   ) {
        /*
         * Scan network devices
         */
        boardsLocator();
      }
      if (bRestartBoardHandlers) {
        // Signal all boards that need to stop thread
        synchronized (syncBoardList) {
          for (Board board : syncBoardList) {
            board.stopWorker();
          }
        }
        // Waits all handlers to be actually stopped
        boolean bWaiting;
        // Polls every 100 ms while any worker is still stopping, and restarts workers found
        // stopped in the same pass. The sleep holds the list lock, so other users of the list wait
        // for it.
        do {
          bWaiting = false;
          synchronized (syncBoardList) {
            for (Board board : syncBoardList) {
              switch (board.getWorker().getState()) {
                case stopped:
                  // Restart board worker
                  board.startWorker();
                  break;
                case stopping:
                  bWaiting = true;
                  break;
                default:
                  break;
              }
            }
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
            }
          }
        } while (bWaiting);
        // New board worker started, reset restart needed
        bRestartBoardHandlers = false;
      }

    } 
    
  }

  /**
   * Protect singleton creation, only one instance created
   * during application
   * 
   * @return singletonInstance Single instance of this class
   */
  public static FinderThread getInstance() {
    return singletonInstance;
  }

  /**
   * Add a Board to boardList used to build displayed table.
   * If board already present in list, it is only updated with received
   * paramethers. Otherwise its board worker is started. 
   * @param board   Board to manage
   */
  public void addToBoardList(Board board) {
    // setGuiObject must have run first. Matching uses Board.equals, and iIndex ends as the
    // position of the equal board, which is also its table row. The lookup and the add are
    // separate locked blocks.
    boolean bAlreadyPresent = false;
    int iIndex = -1;
    Board boardL = null;
    
    synchronized (syncBoardList) {
      ListIterator<Board> itBoard = syncBoardList.listIterator();
      while (itBoard.hasNext()) {
        iIndex++;
        boardL = itBoard.next();
        if (boardL.equals(board)) {
          bAlreadyPresent = true;
          break;
        }
      }
    }
    if (bAlreadyPresent) {
      /*
       * Board already present
       */
      /*
       * Could be that board is on a different sub-network, in this case just
       * display current IP even if it is different. To reach board, user I/F
       * IP must be modified and sub-net mask, too.
       */
      boardL.updateBoard(board);
      // The line is redrawn from the newly received data, while the stored board keeps its
      // identity and worker.
      guiObject.updateBoardLine(iIndex, board);
    } else {
      /*
       * New board to add
       */
      guiObject.addBoard(board);
      // The table row was added just before the list entry, so both keep the same order.
      synchronized (syncBoardList) {
        // Add Board to list
        syncBoardList.add(board);
        // Start board worker
        board.startWorker();
      }
    }
  }
  
  /**
   * Table rows are removed too, so row indexes stay aligned with the empty list.
   */
  public void clearBoardList() {
    // Clear board list
    syncBoardList.clear();
    // Reset table
    DefaultTableModel tableModel;
    tableModel = (DefaultTableModel) guiObject.getTable().getModel();
    tableModel.setRowCount(0);
  }

  public void removeBoard(Board boardToDelete) {
    synchronized (syncBoardList) {
      for (Board board : syncBoardList) {
        if (board.equals(boardToDelete)) {
          // The break right after remove is required, because continuing the for-each over a
          // changed list throws ConcurrentModificationException. The table row is not touched
          // here.
          syncBoardList.remove(board);
          break;
        }
      }
    }
  }

  /**
   * Only sets a flag. run picks it up after its next scan, at most one refresh interval later
   * unless a rescan is requested.
   */
  public void restartBoardHandlers() {
    bRestartBoardHandlers = true; 
  }

  /**
   *  Save boards to preferences
   */
  public void persistBoards() {
    // All saved boards are erased and rewritten. Manual boards get board_ plus a 12-digit hex
    // serial, e.g. board_000000000001, and others use the MAC without colons. Boards without an IP
    // address are not saved.
    int serialNum = 0;
    
    // Remove all saved boards
    removeBoardsFromPersistence(false);
    
    synchronized (syncBoardList) {
      for (Board board : syncBoardList) {
        InetAddress ipAddress = board.getIpAddr();
        InetAddress ipGateway = board.getIpGateway();
        InetAddress ipNetmask = board.getIpNetmask();
        if (ipAddress != null) {
          String node = "boards/board_";
          if (board.isManualEntry()) {
            // Manual boards have no MAC, use a serial number
            node += String.format("%012x", serialNum++);
          } else {
            node += board.getMacAsString().replace(":", "");
          }
          BSFinder.setPrefsNode(node);
          BSFinder.prefs.put("ip_addr",        board.getIpAddr().getHostAddress());
          if (ipNetmask != null) {
            BSFinder.prefs.put("netmask",      board.getIpNetmask().getHostAddress());
          }
          if (ipGateway != null) {
            BSFinder.prefs.put("gateway",      board.getIpGateway().getHostAddress());
          }
          BSFinder.prefs.putInt("http_port",   board.getHttpPort());
          BSFinder.prefs.putInt("board_type",  board.getBoardType());
          BSFinder.prefs.putInt("board_id",    board.getBoardId());
          BSFinder.prefs.putInt("board_features",   board.getBoardFeatures());
          BSFinder.prefs.putByteArray("mac",   board.getMac());
          BSFinder.prefs.putLong("version",    board.getVersion());
          BSFinder.prefs.put("title",          board.getAppTitleAsString());
          BSFinder.prefs.put("snmp_rd_community", board.getSnmpRdCommunity(true));
          BSFinder.prefs.put("snmp_wr_community", board.getSnmpWrCommunity(true));
          BSFinder.prefs.put("username",       board.getUsername(true));
          BSFinder.prefs.put("password",       board.getPassword(true));
          BSFinder.prefs.put("board_entry",    board.isManualEntry() ? "manual" : "auto");
        }
      }
    }
    // Restore default preference node
    BSFinder.setPrefsNode(null);
  }

  /**
   * Load boards from saved data
   * 
   * @throws BackingStoreException
   * @throws UnknownHostException
   */
  public void loadBoards() throws BackingStoreException, UnknownHostException {
    byte[] ba;
    String node;
    Board board = null;
    
    // Load boards from persistence
    BSFinder.setPrefsNode("boards");
    String[] arKeys = BSFinder.prefs.childrenNames();

    // Read each saved board node
    for (String key : arKeys ) {
      node = "boards/" + key;
      BSFinder.setPrefsNode(node);

      board = new Board();
      board.setManualEntry(BSFinder.prefs.get("board_entry", "auto").equals("manual"));
      board.setIpAddr(InetAddress.getByName(BSFinder.prefs.get("ip_addr", "0.0.0.0")));
      board.setIpNetmask(InetAddress.getByName(BSFinder.prefs.get("netmask", "0.0.0.0")));
      board.setIpGateway(InetAddress.getByName(BSFinder.prefs.get("gateway", "0.0.0.0")));
      board.setHttpPort((short) BSFinder.prefs.getInt("http_port", 80));
      board.setBoardType((byte) BSFinder.prefs.getInt("board_type", 0));
      board.setBoardId((short) BSFinder.prefs.getInt("board_id", 0));
      board.setBoardFeatures((short) BSFinder.prefs.getInt("board_features", 0));
      ba = new byte[6];
      board.setMac(BSFinder.prefs.getByteArray("mac", ba));
      board.setVersion(BSFinder.prefs.getLong("version", 0));
      board.setAppTitleAsString(BSFinder.prefs.get("title", ""));
      board.setSnmpRdCommunity(BSFinder.prefs.get("snmp_rd_community", ""));
      board.setSnmpWrCommunity(BSFinder.prefs.get("snmp_wr_community", ""));
      board.setUsername(BSFinder.prefs.get("username", ""));
      board.setPassword(BSFinder.prefs.get("password", ""));

      /*
       * Board loaded from preferences, update displayed board
       */
      addToBoardList(board);
    }
  }

  public void repaintTable() {
    boardTable.validate();
    boardTable.repaint();
  }

	public void setBoardState(boolean isActive, int iIndex ) {

		renderer.setLineActive(isActive, iIndex);
		boardTable.validate();
		boardTable.repaint();
	}

  public void addManualToBoardList(InetAddress boardAddress) {
    Board board = new Board();

    try {
      board.setIpAddr(boardAddress);
      board.setIpNetmask(InetAddress.getByName("0.0.0.0"));
      board.setIpGateway(InetAddress.getByName("0.0.0.0"));
      board.setHttpPort((short) 80);
      board.setIntfLocal(null);
      board.setBoardType((byte) 0);
      board.setBoardId((short) 0);
      board.setBoardFeatures((short) 0);
      byte[] mac = new byte[6];
      board.setMac(mac);

      board.setVersion(0);
      board.setAppTitleAsString("");
      board.setSnmpRdCommunity("public");
      board.setSnmpWrCommunity("private");
      board.setManualEntry(true);
      // Mark board as inactive (not replying), it will be available after successfully that locator message has been sent
      board.setInactive(true);
      board.setUsername("");
      board.setPassword("");
    } catch (UnknownHostException e) {
      BSFinder.log(2, e.getLocalizedMessage());
    }
    addToBoardList(board);
  }

  public void rescanNetwork() {
    // Release permit for refresh, start scan immediately
    sRefresh.release();
  }

  public void setGuiObject(BSFinder object) {
    guiObject = object;
    boardTable = guiObject.getTable();
    // The table's default String renderer must be a BoardTableCellRenderer, or this cast throws.
    renderer = (BoardTableCellRenderer) boardTable.getDefaultRenderer(String.class);
  }

  /**
   * A negative index, such as -1 for no row, gives null; an index past the end throws.
   */
  public Board getBoard(int index) {
    if (index >= 0) {
      return syncBoardList.get(index);
    }
    return null;
  }

  public int getIndexOfBoard(Board board) {
    return syncBoardList.indexOf(board);
  }

  /**
   * Negative indexes are skipped, so the result can be shorter than index.
   */
  public List<Board> getBoardList(int[] index) {
    List<Board> boardLst = new ArrayList<Board>();
    Board board;
    
    for (int i = 0; i < index.length; i++) {
      board = getBoard(index[i]);
      if (board != null) {
        boardLst.add(board);
      }
    }
    return boardLst;
  }
  
  /**
   * Returns the synchronized view itself, so iterate it only inside synchronized on it.
   */
  public List<Board> getBoardList() {
    return syncBoardList;
  }

  public void setUpdateBoard(InetAddress updateBoard) {
    addrUpload = updateBoard;
  }

  public InetAddress getUpdateBoard() {
    return addrUpload;
  }

  /**
   * In locator modes the request carries the address parsed from ipAddress but is sent to the
   * address of the board at index. Otherwise the worker of the board whose address equals
   * ipAddress handles it, and false means none matched. The beep follows both paths.
   */
  public boolean sendLocate(int index, String ipAddress, Boolean bLocateOnOff) {
    Board board;
    InetAddress ip;
    boolean bReturn = true;
    
    try {
      ip = InetAddress.getByName(ipAddress);
    } catch (UnknownHostException e) {
      BSFinder.log(1, "sendLocate: cannot create ip address " + ipAddress);
      return false;
    }
    if (BSFinder.getAppMethod() == BSFinder.AppMethod.locatorHttp ||
        BSFinder.getAppMethod() == BSFinder.AppMethod.locatorSnmp   ) {
      /*
       * Locator mode
       */
      int nb;
      ByteArrayOutputStream bObj = new ByteArrayOutputStream();

      // Reset memory stream
      bObj.reset();
      // Build request header
      bObj.write(TAG_CMD);                       // Identify request
      // Eight bytes in all: tag, length, command, four IPv4 bytes and checksum.
      bObj.write(8);                             // Request length
      bObj.write(bLocateOnOff ? (CMD_LOCATE_TARGET_ON) : (CMD_LOCATE_TARGET_OFF) );                   // 3: locate on, 4: locate off

      bObj.write(ip.getAddress(), 0, 4);         // IP
      nb = 0;
      for (int i = 0; i < bObj.size(); i++) {
        nb -= (bObj.toByteArray()[i] & 0xFF);
      }
      // Checksum is negative sum of all bytes, so that sum of all bytes plus
      // checksum is zero
      bObj.write((byte) nb);
      
      board = getBoard(index);
      
      /*
       * Set up a UDP socket, using ephemeral port
       */
      try {
        // A socket failure returns false without the beep.
        createDatagramSocket(null);
      } catch (SocketException e) {
        return false;
      }

      sendDatagram(board.getIpAddr(), bObj.toByteArray());
      
      // Close socket
      closeDatagramSocket();
    } else {
      // Check that board thread is running
      bReturn = false;
      synchronized (syncBoardList) {
        for (Board board1 : syncBoardList) {
          if (board1.getIpAddr().equals(ip)) {
            bReturn = board1.getWorker().sendBoardLocate(bLocateOnOff);
            break;
          }
        }
      }
    }
    
    Toolkit.getDefaultToolkit().beep();
    return bReturn;
  }
  
  /**
   * Send CONFIG command to a board
   * 
   * CONFIG provide changing IP parameters and UDP port to a board 
   * 
   * @param board         Board to change parameters
   * @param ip            New IP address
   * @param netmask       New netmask
   * @param gateway       New IP gateway
   * @param usPort        New UDP port to listen
   * @throws SocketException
   */
  public void sendConfig(Board board, InetAddress ip, InetAddress netmask, InetAddress gateway, short usPort) throws SocketException {
    // 24 bytes in all: tag, length and command (3), MAC (6), IP (4), netmask and gateway (8), port
    // (2), checksum (1). This assumes a six-byte MAC.
    int nb;
    ByteArrayOutputStream bObj = new ByteArrayOutputStream();

    // Reset memory stream
    bObj.reset();
    /*
     * Build request
     */
    bObj.write(TAG_CMD);                       // Identify request
    bObj.write(24);                            // Length request
    bObj.write(CMD_CONFIG_TARGET);             // CONFIG request CMD_CONFIG_TARGET
    bObj.write(board.getMac(), 0, board.getMac().length);
    bObj.write(ip.getAddress(), 0, 4);         // IP
    /*
     * Version 0 and version 1 different for netmask and gateway sequence
     */
    if (board.getVersion() == 0) {
      bObj.write(gateway.getAddress(), 0, 4);  // gateway
      bObj.write(netmask.getAddress(), 0, 4);  // netmask
    } else {
      bObj.write(netmask.getAddress(), 0, 4);  // netmask
      bObj.write(gateway.getAddress(), 0, 4);  // gateway
    }
    byte buf[] = new byte[2];
    // The port goes low byte first, so 8080 = 0x1F90 is sent as 0x90, 0x1F.
    buf[0] = (byte)usPort;
    buf[1] = (byte)(usPort >> 8);
    bObj.write(buf, 0, 2);                     // UDP port
    nb = 0;
    for (int i = 0; i < bObj.size(); i++) {
      nb -= (bObj.toByteArray()[i] & 0xFF);
    }
    // Checksum is negative sum of all bytes, so that sum of all bytes plus
    // checksum is zero
    bObj.write((byte) nb);
    nb = 0;
    for (int i = 0; i < 24; i++) {
      nb += (bObj.toByteArray()[i] & 0xFF);
    }
 
    /*
     * Create a socket bound to locator port and send UDP config message
     */
    // Socket bound to the network interface
    // Without a local interface (board added by hand or watched over HTTP/SNMP) use an ephemeral port
    InetAddress inetIntfAddress = (board.getIntfLocal() != null) ? board.getIntfLocal().getAddress() : null;
    InetSocketAddress inetSockAddress = (inetIntfAddress != null) ? new InetSocketAddress(inetIntfAddress, LOCATOR_PORT) : null;
    // Create our datagram socket.
    createDatagramSocket(inetSockAddress);
    
    // The message is sent directly only to a known, non-zero address of a board found through a
    // local interface; otherwise it goes to the limited broadcast address.
    try {
      /*
       * Sending UDP broadcast messages can potentially have negative impacts
       * on the network. Before sending messages to the broadcast address, the
       * application must enable this option.
       */
      socket.setBroadcast(true);

      // Try to send directly to device IP address
      if (board.getIpAddr() != null && !board.getIpAddr().getHostAddress().equals("0.0.0.0") && board.getIntfLocal() != null) {
        BSFinder.log(2, "Send CONFIG to: " + board.getIpAddr());

        sendDatagram(board.getIpAddr(), bObj.toByteArray());
      } else {
        // For IP address not meaningful 0.0.0.0, use broadcast address
        BSFinder.log(2, "Send CONFIG to 255.255.255.255");
        InetAddress ipBC = InetAddress.getByName("255.255.255.255");
      
        sendDatagram(ipBC, bObj.toByteArray());
      }
    } catch (UnknownHostException e) {
      System.err.println("Exception on interface "+ inetIntfAddress.toString());
    } finally {
      // Close socket
      closeDatagramSocket();
    }

    Toolkit.getDefaultToolkit().beep();
  }
  
}
