package com.prirelor.workers;

import com.prirelor.exception.TftpRrqMissingException;
import com.prirelor.exception.WrongBinaryException;
import com.prirelor.gui.BSFinder;
import com.prirelor.gui.DownloadMultiple;
import com.prirelor.gui.renderer.UpdateTableCellRenderer;
import com.prirelor.thread.Bootp;
import com.prirelor.unit.Board;
import com.prirelor.unit.BootPPackage;
import com.prirelor.utils.Constants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * MBootServer
 * Class to control a modifed Bootp Server
 * 
 *
 */

public class MBootServer
{
	/**
	 * A BootP request is answered only if its server name field begins with this text.
	 */
	private static final String	serverName		= "prirelor";									// ServerName; all other are ignored

	private static final int	MPACKET_HEADER_LEN = 6;												// Marker packet header length
	private static final int	MPACKET_MAC_REP	= 4;												// Marker packet repeat MAC address 4 times
	private static final int	MPACKET_MAC_LEN	= 6;												// Marker packet MAC address length is 6
	/**
	 * 6 header bytes plus 4 copies of a 6-byte MAC: 30 bytes.
	 */
	private static final int	MPACKET_LEN		= MPACKET_HEADER_LEN + (MPACKET_MAC_REP * MPACKET_MAC_LEN);	// Length of marker packet sent to board
	private static final int	MPACKET_MARKER	= 0xAA;												// Marker to enter bootloader code
	private static final long	selTimeout		= 1000;												// Selector Object Timeout
	private static final long	numTimeouts		= 20;												// Selector Object Timeout count
	
	/**
	 * The magic packet goes to this port. With local broadcast, the update socket is also bound to
	 * it.
	 */
	private static final int	MPACKET_PORT		= 9;											// Src and destination port for UDP-Marker absolute frame
    
	private static final int	BOOTP_SERVER_PORT		= 67;										// BootPPort
	private static final int	BOOT_TARGET_PORT		= 68;										// BootP client port 
	
	private static final byte	BOOTP_REQUEST	= 1;
	private static final byte	BOOTP_REPLY		= 2;

	private static final int    TFTP_PORT		= 69;

	private static final short  TFTP_RRQ		= 1;
	private static final short	TFTP_DATA		= 3;
	private static final short	TFTP_ACK		= 4;
	private static final short	TFTP_ERROR		= 5;

	/**
	 * Byte offsets of the hardware type in the image: LM3 (0x40 * 4) - 8 = 248, TM4 (0x86 * 4) - 8
	 * = 528. The version lies 4 bytes later, at 252 and 532.
	 */
	private static final int HWTYPE_POS_LM3		= (0x040 * 4) - 8;
	private static final int HWTYPE_POS_TM4		= (0x086 * 4) - 8;
	private static final int HWVERSION_POS_LM3	= HWTYPE_POS_LM3 + 4;
	private static final int HWVERSION_POS_TM4	= HWTYPE_POS_TM4 + 4;

	private DatagramSocket			socketUpdate		= null;
	private boolean					bBootPPacketSeen	= false;
	/**
	 * The three channels open with the object. BootP and TFTP are bound in the constructor; the
	 * data channel is bound only when the first read request arrives.
	 */
	private DatagramChannel			channelBootP		= DatagramChannel.open();
	private DatagramChannel			channelTftp			= DatagramChannel.open();
	private DatagramChannel			channelTftpData		= DatagramChannel.open();
	private SelectionKey			keyBootP			= null;
	private SelectionKey			keyTftp				= null;
	private SelectionKey			keyTftpData			= null;
	private Selector				selector			= null;
	/**
	 * writeBuffer must hold one TFTP data packet: 4 header bytes plus up to 512 data bytes.
	 */
	private ByteBuffer				readBuffer			= ByteBuffer.allocate(1024);
	private ByteBuffer				writeBuffer			= ByteBuffer.allocate(700);
	private byte[] 					imageBuffer			= null;
	private byte[]					macAddress			= null;
	private InetAddress				ipTarget			= null;
	private InterfaceAddress		intfLocal			= null;
	private DownloadMultiple		dlgDownload			= null;
	private int						remotePort			= 0;
	private int						tableIndex			= -1;
	private int						blockNumber			= 0;
	private int						toCount				= 0;
	/**
	 * Set from another thread to end the download loop; also set when the last block is
	 * acknowledged.
	 */
	private volatile boolean		bAbortBOOTP			= false;

	/**
	 * Binds ports 67 and 69 on all local addresses. If either is taken, the constructor throws and
	 * no download can start.
	 */
	public MBootServer() throws IOException
	{
		this.selector = Selector.open();
		this.keyBootP = initSelector(channelBootP, BOOTP_SERVER_PORT);
		this.keyTftp  = initSelector(channelTftp,  TFTP_PORT);
	}
	
	public void abortBootPUpdate()
	{
		this.bAbortBOOTP = true;
	}
	
	/**
	 * startDownload runs the firmware download until it is finished or aborted
	 * 
	 * @param dlgDownload:	GUI object; required to publish download status
	 * @param tableIndex:	table index
	 * @param imageBuffer:	firmware image to send
	 * @param board:		Board Object with data about board 
	 * @return:	result of the download
	 */
	public Bootp.retValDownload startDownload(DownloadMultiple dlgDownload, int tableIndex, byte[] imageBuffer, Board board)
	{
		Bootp.retValDownload ret = Bootp.retValDownload.ok;
        
        this.imageBuffer = imageBuffer;
        this.dlgDownload = dlgDownload;
        this.tableIndex  = tableIndex;
		// One server handles one board at a time; these fields are replaced for each download.
		// keyTftpData is kept, so later boards reuse the same data port.
		macAddress = board.getMac();
		this.ipTarget = board.getIpAddr();
		this.intfLocal = board.getIntfLocal();
		// every board starts from a clean state
		this.bAbortBOOTP = false;
		this.bBootPPacketSeen = false;
		this.blockNumber = 0;
		this.toCount = 0;
		// clear() restores the full limit. A short final block leaves the limit below 516, and
		// without this the next board's first full block would overflow.
		this.writeBuffer.clear();
		
		try 
		{
			// With local broadcast the magic packet leaves from port 9 of the board's interface;
			// otherwise it leaves from any free port.
			if ((BSFinder.getIsLocalBroadcast()) && (board.getIntfLocal() != null))
			{
				this.socketUpdate = new DatagramSocket(MPACKET_PORT, board.getIntfLocal().getAddress());
			}
			else
			{
				this.socketUpdate = new DatagramSocket();
			}
			
			sendFirmwareUpdateMagicPacket(board);
			
			// Start download
		    //
		    dlgDownload.setMessage("MBootServer.message.bootPStart", board);
		    dlgDownload.setState("MBootServer.status.waiting");
			
		    // Runs until aborted, either by the user or by the last acknowledged block. Errors
		    // leave the loop through the exceptions below and become the return value.
		    while (!this.bAbortBOOTP)
		    {
		    	// Wakes at least once a second so handleTimeout can resend or give up.
		    	int numReadyKeys = selector.select(selTimeout);
		    	
		    	if (numReadyKeys == 0)
		    	{
		    		handleTimeout(board);
		    		continue;
		    	}
		    	
		    	Set<SelectionKey> selectedKeys = selector.selectedKeys();
		    	Iterator<SelectionKey> it = selectedKeys.iterator();
		    	while (it.hasNext())
		    	{
		    		SelectionKey key = it.next();
		    		// Handled keys must be removed, or select keeps reporting them.
		    		it.remove();
		    		if (!key.isValid() || !key.isReadable())
		    			continue;
					read(key, board);
		    	}
		    }
        } 
		catch (WrongBinaryException e) 
		{
			ret = Bootp.retValDownload.wrongBinary;
        } 
		catch (TftpRrqMissingException e)
		{
			ret = Bootp.retValDownload.noTftpRrq;
        }
		catch (IOException e) 
        {
        	ret = Bootp.retValDownload.socketErr;
        }
        finally
        {
        	// Only the magic-packet socket is closed; the channels stay bound for the next board
        	// until closeChannels.
        	if (socketUpdate != null)
        		socketUpdate.close();
        }

		return ret;
	}

	public void closeChannels()
	{
		try
		{
			selector.close();
			channelBootP.close();
			channelTftp.close();
			channelTftpData.close();
		}
		catch (IOException e)
		{}
	}

	/**
	 * getBroadcastAddress: determine broadcast address for chose firmware target object
	 * 
	 * @param board: 
	 * @return: UDP target address
	 * @throws UnknownHostException
	 */
	private InetAddress getBroadcastAddress(Board board) throws UnknownHostException
	{
		InetAddress		inetBroadcast	= null;
		InterfaceAddress localInterfAddress = board.getIntfLocal();
		
		if (localInterfAddress != null)
			inetBroadcast = board.getIntfLocal().getBroadcast();
		
		// The limited broadcast address is used when local broadcast is set or the interface gives
		// no broadcast address.
		if (BSFinder.getIsLocalBroadcast() || (inetBroadcast == null))
		{
			inetBroadcast = InetAddress.getByName("255.255.255.255");
		}
		
		return inetBroadcast;
	}

	/**
	 * Receives one datagram from the ready channel and hands it to the handler for that channel.
	 */
	private void read(SelectionKey key, Board board) throws IOException, WrongBinaryException, UnknownHostException
	{
		DatagramChannel channel = (DatagramChannel)key.channel();
		readBuffer.clear();
		InetSocketAddress saddr = (InetSocketAddress)channel.receive(readBuffer); 
		// TFTP traffic is only accepted from the target board; a BootP request keeps its port
		if (!key.equals(keyBootP))
		{
			if (!saddr.getAddress().equals(this.ipTarget))
				return;
			this.remotePort = saddr.getPort();
		}
		
		// An empty datagram is ignored.
		if (readBuffer.position() == 0)
			return;
		
		if (key.equals(keyBootP))
		{
			BSFinder.log(3, "READ: BootP from " + saddr.getAddress().getHostAddress());
			processBootP(board);
		}
		else if (key.equals(keyTftp))
		{
			BSFinder.log(3, "READ: Tftp from " + saddr.getAddress().getHostAddress());
			processTftp(board);
		}
		else if (key.equals(keyTftpData))
		{
			BSFinder.log(3, "READ: Tftp Data from " + saddr.getAddress().getHostAddress());
			processTftpData(board);
		}
		else
		{
			BSFinder.log(3, "READ: something else from " + saddr.getAddress().getHostAddress());
		}
	}

	private void read(SelectionKey key) throws Exception {
		DatagramChannel channel = (DatagramChannel) key.channel();
		this.readBuffer.clear();

		InetSocketAddress saddr = (InetSocketAddress) channel
				.receive(this.readBuffer);
		if (saddr == null || this.readBuffer.position() == 0) {
			// Didn't receive anything
			return;
		}

		// TFTP traffic is only accepted from the target board
		if (!key.equals(keyBootP)
				&& !saddr.getAddress().equals(this.ipTarget)) {
			return;
		}
		this.remotePort = saddr.getPort();

		if (key.equals(keyBootP)) {
			processBootP();
		}

		if (key.equals(keyTftp)) {
			processTftp();
		}

		if (key.equals(keyTftpData)) {
			processTftpData();
		}
	}
	
	/**
	 * Handles a request of a modified BootP protocol: the request must carry our server name and
	 * the MAC address of the board; the hardware version and type sent by the board are checked
	 * against the image before a reply with the target and server address is broadcast.
	 * 
	 * @param board:			  Board Object with data about board 
	 * @throws IOException
	 * @throws WrongBinaryException
	 * @throws UnknownHostException
	 */
    private void processBootP(Board board) throws IOException, WrongBinaryException, UnknownHostException
    {
        BootPPackage rPack;
        rPack = new BootPPackage(this.readBuffer.array());

        // Only requests (op 1) for Ethernet hardware (type 1, 6-byte address) are considered.
        if ((rPack.getOp() != BOOTP_REQUEST) || (rPack.gethType() != 1) || (rPack.gethLen() != 6))
        	return;
        
        // No MAC address?
        //
        if (macAddress == null)
        	return;
        
        // Wrong server name? (ignore any other requests)
        //
        if (MBootServer.serverName.compareTo(rPack.getServerName().substring(0, MBootServer.serverName.length())) != 0)
        {
    		BSFinder.log(2, "processBootP: wrong server name");
        	return;
        }

        // A client address shorter than our MAC counts as a bad packet and ends the download with
        // socketErr.
        if (macAddress.length > rPack.getcHAddr().length)
        {
			throw new IOException();	// bad packets
        }
        
        // A request carrying another MAC is left for that board's own server.
        for (int i = 0; i < macAddress.length; i++)
        {
	        if (macAddress[i] != rPack.getcHAddr()[i])
	        {
				return;	// request of another board
	        }
        }

        // The file field starts with eight hex digits, version then type. For example, "03000001"
        // gives version 0x0300 and type 0x0001.
        int hwVersion = Integer.parseInt(rPack.getFileAsString().substring(0, 4), 16);
        int hwType    = Integer.parseInt(rPack.getFileAsString().substring(4, 8), 16);
        
        int bufVersion;
        int bufType;
        
        // Only the known board families are accepted, even when a forced update skips the
        // comparison below.
        if ((hwVersion == Constants.BOARD_ID_EVAL_LM3) || (hwVersion == Constants.BOARD_ID_SER_LM3))		// LM3S
        {
        	bufVersion = ByteBuffer.wrap(imageBuffer, HWVERSION_POS_LM3,   4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            bufType    = ByteBuffer.wrap(imageBuffer, HWTYPE_POS_LM3,      2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }
        else if ((hwVersion == Constants.BOARD_ID_EVAL_TM4) || (hwVersion == Constants.BOARD_ID_SER_TM4))	// Tiva
        {
        	bufVersion = ByteBuffer.wrap(imageBuffer, HWVERSION_POS_TM4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        	bufType    = ByteBuffer.wrap(imageBuffer, HWTYPE_POS_TM4,    2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }
        else
        {
			throw new WrongBinaryException();
        }

        // has force update been selected? Only go on, if bForceImageUpdate is false
        //
        if (!BSFinder.getbForceImageUpdate())
        {
            // Check if board accepts our binary
            //
            if((bufVersion != hwVersion) || (bufType != hwType))
            {
    			throw new WrongBinaryException();
            }
        }
        
    	// The request becomes the reply in place: yiaddr is the board's address, siaddr this
    	// host's address for TFTP.
    	rPack.setOp(BOOTP_REPLY);
        rPack.setYiAddr(ipTarget.getAddress());
        if (intfLocal == null)
        	rPack.setSiAddr(this.determineLocalAddress(ipTarget));
        else
        	rPack.setSiAddr(intfLocal.getAddress().getAddress());

        this.bBootPPacketSeen = true;
        
        DatagramChannel channel = (DatagramChannel)keyBootP.channel();
        // The reply reaches the board by broadcast on the BootP client port.
        InetSocketAddress clientAddr = new InetSocketAddress("255.255.255.255", BOOT_TARGET_PORT);

		channel.send(rPack.getBuffer(), clientAddr);
		// Any handled packet restarts the timeout count.
		this.toCount = 0;
    }

	private void processBootP() throws IOException, WrongBinaryException {
		// Extract the BOOTP request and check it's from our target
		BootPPackage rPack = new BootPPackage(this.readBuffer.array());

		if (rPack.getOp() != BOOTP_REQUEST || rPack.gethType() != 1
				|| rPack.gethLen() != 6 || this.macAddress == null) {
			return;
		}
		if (this.macAddress.length > rPack.getcHAddr().length) {
			throw new IOException();
		}

		for (int i = 0; i < this.macAddress.length; i++) {
			if (this.macAddress[i] != rPack.getcHAddr()[i]) {
				return;
			}
		}

		String sName = rPack.getServerName();
		if (sName == null || !sName.startsWith(serverName)) {
			throw new IOException();
		}

		String file = rPack.getFileAsString();
		if (file == null || file.length() < 8) {
			throw new WrongBinaryException();
		}
		int hwVersion;
		int hwType;
		try {
			hwVersion = Integer.parseInt(file.substring(0, 4), 16);
			hwType = Integer.parseInt(file.substring(4, 8), 16);
		} catch (NumberFormatException e) {
			throw new WrongBinaryException();
		}

		int bufVersion, bufType;
		if (hwVersion == Constants.BOARD_ID_EVAL_LM3 || hwVersion == Constants.BOARD_ID_SER_LM3) {
			bufVersion = ByteBuffer
					.wrap(this.imageBuffer, HWVERSION_POS_LM3, 4)
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
			bufType = ByteBuffer.wrap(this.imageBuffer, HWTYPE_POS_LM3, 2)
					.order(ByteOrder.LITTLE_ENDIAN).getShort();
		} else if (hwVersion == Constants.BOARD_ID_EVAL_TM4 || hwVersion == Constants.BOARD_ID_SER_TM4) {
			bufVersion = ByteBuffer
					.wrap(this.imageBuffer, HWVERSION_POS_TM4, 4)
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
			bufType = ByteBuffer.wrap(this.imageBuffer, HWTYPE_POS_TM4, 2)
					.order(ByteOrder.LITTLE_ENDIAN).getShort();
		} else {
			throw new WrongBinaryException();
		}

		if (!BSFinder.getbForceImageUpdate()) {
			if (bufVersion != hwVersion || bufType != hwType) {
				throw new WrongBinaryException();
			}
		}

		// Broadcast the reply; the server address is the board's local
		// interface if known, else the matching local interface.
		rPack.setOp(BOOTP_REPLY);
		rPack.setYiAddr(this.ipTarget.getAddress());
		if (this.intfLocal == null) {
			rPack.setSiAddr(determineLocalAddress(this.ipTarget));
		} else {
			rPack.setSiAddr(this.intfLocal.getAddress().getAddress());
		}

		this.bBootPPacketSeen = true;
		DatagramChannel channel = (DatagramChannel) keyBootP.channel();
		channel.send(rPack.getBuffer(), new InetSocketAddress(InetAddress
				.getByName("255.255.255.255"), BOOT_TARGET_PORT));
	}

	/**
	 * Answers a TFTP request. Anything but a read request gets error 4. A read request starts the
	 * transfer at block 1, whatever file it names.
	 */
	private void processTftp(Board board) throws IOException 
	{
		byte[] buffer = this.readBuffer.array();
		
		// The error is written over readBuffer's own array and the whole 1024-byte array is sent,
		// including bytes after the terminating zero.
		if ((buffer[0] != 0) || (buffer[1] != TFTP_RRQ))
		{
			buffer[0] = 0;
			buffer[1] = TFTP_ERROR;
			buffer[2] = 0;
			buffer[3] = 4;
			String strErr = "Only RRQ is supported!";
			for (int i = 0; i < strErr.length(); i++)
			{
				buffer[4 + i] = (byte)strErr.charAt(i);
			}
			buffer[4 + strErr.length()] = 0;
			channelTftp.send(ByteBuffer.wrap(buffer), new InetSocketAddress(this.ipTarget, this.remotePort));
		}
		else
		{
			// Update GUI message
			//
		    dlgDownload.setMessage("MBootServer.message.bootPRun", board);
		    dlgDownload.setState("MBootServer.status.tftp");

		    // use dynamically chosen port on the data channel of TFTP to send data and receive ACKs
		    //
			if (keyTftpData == null)
			{
				// Port 0 binds an ephemeral port, so data goes out from a port other than 69, as
				// TFTP expects. The channel is bound once and later transfers reuse it.
				this.keyTftpData = initSelector(channelTftpData, 0);
			}
			
			// build initial block, ip address is fixed; port is random dynamic	
			//
			this.blockNumber = 1;
			this.buildTftpDataPacket();

			channelTftpData.send(this.writeBuffer, new InetSocketAddress(this.ipTarget, this.remotePort));
		}
		this.toCount = 0;
	}

	private void processTftp() throws IOException {
		// Any request we get would be a read request
		byte[] buffer = this.readBuffer.array();
		if (buffer[0] != 0 || buffer[1] != TFTP_RRQ) {
			// Send an error back to the client

			buffer[0] = 0;
			buffer[1] = TFTP_ERROR;
			buffer[2] = 0;
			buffer[3] = 4;
			String strErr = "Only RRQ is supported!";
			for (int i = 0; i < strErr.length(); i++) {
				buffer[4 + i] = (byte) strErr.charAt(i);
			}
			buffer[4 + strErr.length()] = 0;
			this.channelTftp.send(ByteBuffer.wrap(buffer),
					new InetSocketAddress(this.ipTarget, this.remotePort));
			return;
		}

		this.dlgDownload
				.setMessage("MBootServer.message.bootPRun");
		this.dlgDownload
				.setState("MBootServer.status.tftp");

		if (this.keyTftpData == null) {
			Random random = new Random();
			this.keyTftpData = initSelector(this.channelTftpData,
					32768 + random.nextInt(8191));
		}

		// Send back the first block of data
		this.blockNumber = 1;
		buildTftpDataPacket();
		this.channelTftpData.send(this.writeBuffer, new InetSocketAddress(
				this.ipTarget, this.remotePort));

	}

	/**
	 * Handles an ACK on the data port; other packets are ignored.
	 */
	private void processTftpData(Board board) throws IOException 
	{
		byte[] buffer = this.readBuffer.array();
		
		if ((buffer[0] == 0) && ((buffer[1] & 0xFF) == TFTP_ACK))
		{
			// Block numbers are 16 bits, high byte first.
			int ackedBlock = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
			// TODO: check on wrong acked blocks here
			//  e.g. wrong might contain asynchronously received ACK packets from base TFTP port
			if (ackedBlock != this.blockNumber)
			{
				BSFinder.log(2, "Tftp transmission error, resend packet");
			}
			// The transfer continues after the acknowledged block, so an ACK for an earlier block
			// makes the following blocks go out again.
			this.blockNumber = ackedBlock;
			// Done once the acknowledged block reaches past the image end. For 1300 bytes: after
			// ACK 2, 1300 < 1024 is false and block 3 (276 bytes) is sent; after ACK 3, 1300 <
			// 1536 ends it.
			if (imageBuffer.length < (ackedBlock * 512))
			{
				BSFinder.log(2, "Download finished");
				dlgDownload.setProgress(this.tableIndex, UpdateTableCellRenderer.PROG_DONE);
	            dlgDownload.setMessage("MBootServer.message.dlFinished", board);
	            abortBootPUpdate();
				
				this.toCount = 0;
				return;
			}
			// Percent of bytes acknowledged, e.g. 2 * 512 * 100 / 1300 = 78.
			this.dlgDownload.setProgress(this.tableIndex, this.blockNumber * 512 * 100 / this.imageBuffer.length);
			this.blockNumber++;
			buildTftpDataPacket();

			channelTftpData.send(this.writeBuffer, new InetSocketAddress(this.ipTarget, this.remotePort));
			this.toCount = 0;
		}
	}

	private void processTftpData() throws IOException {
		// Any request we get should be an ack
		byte[] buffer = this.readBuffer.array();
		if (buffer[0] != 0 || (buffer[1] & 0xff) != TFTP_ACK
				|| (buffer[2] & 0xff) != ((this.blockNumber >> 8) & 0xff)
				|| (buffer[3] & 0xff) != (this.blockNumber & 0xff)) {
			return;
		}

		if (this.imageBuffer.length < this.blockNumber * 512) {
			// End of file so shutdown
			BSFinder.log(2, "Download finished");
			dlgDownload.setProgress(this.tableIndex, UpdateTableCellRenderer.PROG_DONE);
			dlgDownload
					.setMessage("MBootServer.message.dlFinished");
			abortBootPUpdate();
		} else {
			// Send the next chunk
			dlgDownload.setProgress(this.tableIndex, (this.blockNumber * 512)
					* 100 / this.imageBuffer.length);
			this.blockNumber++;
			buildTftpDataPacket();
			this.channelTftpData.send(this.writeBuffer, new InetSocketAddress(
					this.ipTarget, this.remotePort));
			this.toCount = 0;
		}
	}

	/**
	 * Called after each 1 s select without traffic. Before a BootP request is seen, the magic
	 * packet is resent every time, and more than 20 quiet seconds end the download. After it, more
	 * than 10 quiet seconds resend the current block, or end the download if no read request came
	 * yet.
	 */
	private void handleTimeout(Board board) throws IOException, TftpRrqMissingException
	{
		this.toCount++;
		if ((this.bBootPPacketSeen && (this.toCount > 10)) ||
			((this.bBootPPacketSeen == false) && this.toCount > numTimeouts))
		{
			if (this.blockNumber > 0)
			{
				buildTftpDataPacket();
				channelTftpData.send(this.writeBuffer, new InetSocketAddress(this.ipTarget, this.remotePort));
				this.toCount = 0;
			}
			else
			{
	            // did not see TftpRRQ packet yet => this might indicate a lost BootP update broadcast packet
				//
				throw new TftpRrqMissingException();
			}
		}
		if (this.bBootPPacketSeen == false)
		{
			this.bBootPPacketSeen = false;
			sendFirmwareUpdateMagicPacket(board);
		}
	}

	private void handleTimeout() throws IOException {
		// Handle any timeouts

		// If we're in the middle of a transfer then retransmit the last data
		// packet; as long as no BOOTP request was seen, retransmit the magic
		// packet
		this.toCount++;
		if (this.toCount > 1 && this.blockNumber > 0) {
			// If there's a TFTP data transfer in progress, retransmit the
			// transfer packet
			buildTftpDataPacket();
			this.channelTftpData.send(this.writeBuffer, new InetSocketAddress(
					this.ipTarget, this.remotePort));
			// Reset the TO wait timer
			this.toCount = 0;
		}
		if (!this.bBootPPacketSeen) {
			sendFirmwareUpdateMagicPacket();
		}
	}

	/**
	 * Fills writeBuffer with one TFTP data packet: opcode 3, block number, then the image from
	 * byte (block - 1) * 512. Sending consumes the buffer, so a resend must build it again.
	 */
	private void buildTftpDataPacket() throws UnknownHostException 
	{
		int length = 0;
		// A full 512 bytes unless the block runs past the end. When the image size is a multiple
		// of 512, the block after the last full one carries 0 bytes, which ends a TFTP transfer.
		// For example, a 1024-byte image gets an empty block 3.
		if (imageBuffer.length < (this.blockNumber * 512))
			length = imageBuffer.length % 512;
		else
			length = 512;
		
		// rewind keeps the limit left by the last flip; flip then sets it to this packet's length.
		this.writeBuffer.rewind();
		this.writeBuffer.put((byte)0);
		this.writeBuffer.put((byte)TFTP_DATA);
		this.writeBuffer.put((byte)((this.blockNumber >> 8) & 0xFF));
		this.writeBuffer.put((byte)(this.blockNumber & 0xFF));
		this.writeBuffer.put(this.imageBuffer, (this.blockNumber - 1) * 512, length);
		this.writeBuffer.flip();
	}

	/**
	 * Picks the first address that is IPv4, on an interface that is up and not loopback, and whose
	 * network prefix contains ipTarget. If none matches, the result is four zero bytes.
	 */
	private byte[] determineLocalAddress(InetAddress ipTarget) throws SocketException 
	{
		Enumeration<NetworkInterface> netIntfs = NetworkInterface.getNetworkInterfaces();
		
		while (netIntfs.hasMoreElements())
		{
			NetworkInterface netIntf = netIntfs.nextElement();
			
			if (netIntf.isLoopback() || !netIntf.isUp())
				continue;
			
			List<InterfaceAddress> intfAddresses = netIntf.getInterfaceAddresses();
			
			for (InterfaceAddress interfaceAddress : intfAddresses) 
			{
				if (interfaceAddress.getAddress().getAddress().length != 4)
					continue;
				short sPrefixLen = interfaceAddress.getNetworkPrefixLength();
				
				boolean isWrongInterface = false;
				byte[] ipt = ipTarget.getAddress();
				byte[] ips = interfaceAddress.getAddress().getAddress();
				for (int i = 0; i < 4; i++)
				{
				
					// Compares bit by bit from the top until the prefix length is used up.
					// sPrefixLen counts down across all four bytes, so /24 checks only the first
					// three bytes.
					int j = 0x80;
					while ((j != 0) && (sPrefixLen > 0))
					{
						if ((ipt[i] & j) != (ips[i] & j))
						{
							isWrongInterface = true;
							break;
						}
						sPrefixLen--;
						j /= 2;
					}
					if (isWrongInterface)
						break;
				}
				if (!isWrongInterface)
					return interfaceAddress.getAddress().getAddress();
			}
		}
		
		return new byte[4];
	}

	/**
	 * This routine sends a MagicPacket to an unknown number of machines, which in turn 
	 * goes for a recoding in bootloader mode.
	 * 
	 * @param board: Board Object with data about board
	 * @return:	none
	 * @throws IOException
	 * @throws SocketException
	 */
	private void sendFirmwareUpdateMagicPacket(Board board) throws IOException
	{
		// Magic packet built:
		//
		// Magic header: MAGIC_OFFSET...
		//
		//		 6 x Octet of 0xAA
		//
		// Magic payload: 4 x MAC adresses:
		//
		//		[MACADR1 (6 Octets)]
		//		[MACADR2 (6 Octets)]
		//		[MACADR3 (6 Octets)]
		//		[MACADR4 (6 Octets)]
		//
		byte[] bPacket = new byte[MPACKET_LEN];
		
		// Header
		//
		int iLoop = 0;
		// Header: six 0xAA marker bytes.
		while (iLoop < MPACKET_HEADER_LEN)
		{
			bPacket[iLoop] = (byte)MPACKET_MARKER;
			iLoop++;
		}
		
		// Payload
		//
		for (iLoop = 0; iLoop < MPACKET_MAC_REP; iLoop++)
		{
			for (int iMacLoop = 0; iMacLoop < MPACKET_MAC_LEN; iMacLoop++)
			{
				// macAddress must hold at least 6 bytes; they are repeated four times after the
				// header.
				bPacket[MPACKET_HEADER_LEN + ((iLoop * MPACKET_MAC_LEN) + iMacLoop)] = macAddress[iMacLoop];
			}
		}
		
		// Send packet
		//
		InetAddress inetBroadcast = getBroadcastAddress(board);
		// Sent through socketUpdate, which startDownload must have opened.
		DatagramPacket sendPacket = new DatagramPacket(bPacket, bPacket.length, inetBroadcast, MPACKET_PORT);
		socketUpdate.send(sendPacket);
	}

	/**
	 * Sends a firmware update magic packet to the target board. This magic
	 * packet puts the board into update mode where it expects to receive a new
	 * binary image. This image will be obtained through BOOTP/TFTP so it must
	 * have valid IP address information.
	 */
	private void sendFirmwareUpdateMagicPacket() throws IOException {

		byte[] bPacket = new byte[MPACKET_LEN];

		for (int iLoop = 0; iLoop < MPACKET_HEADER_LEN; iLoop++) {
			bPacket[iLoop] = (byte) MPACKET_MARKER;
		}

		// Write MPACKET_MAC_REP copies of the MAC address
		for (int iLoop = 0; iLoop < MPACKET_MAC_REP; iLoop++) {
			for (int iMacLoop = 0; iMacLoop < MPACKET_MAC_LEN; iMacLoop++) {
				bPacket[MPACKET_HEADER_LEN + (iLoop * MPACKET_MAC_LEN)
						+ iMacLoop] = this.macAddress[iMacLoop];
			}
		}

		DatagramPacket sendPacket = new DatagramPacket(bPacket, bPacket.length,
				InetAddress.getByName("255.255.255.255"), MPACKET_PORT);

		this.socketUpdate.send(sendPacket);
	}
	
	private SelectionKey initSelector(DatagramChannel channel, int port) throws IOException 
	{
		// A channel must be non-blocking to register with the selector. Broadcast is enabled so
		// the BootP reply can go to 255.255.255.255.
		channel.configureBlocking(false);
		
		DatagramSocket socket = channel.socket();
		socket.setReuseAddress(true);
		socket.setBroadcast(true);

		InetSocketAddress localAddress = null;
		// A port of 0 or below binds an ephemeral port on all addresses.
		if (port > 0)
			localAddress = new InetSocketAddress(port);
		channel.bind(localAddress);
		
		return channel.register(selector, SelectionKey.OP_READ);
	}
}
