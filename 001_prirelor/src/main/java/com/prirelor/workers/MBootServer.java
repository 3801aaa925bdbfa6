package com.prirelor.workers;

import com.prirelor.exception.WrongBinaryException;
import com.prirelor.gui.BSFinder;
import com.prirelor.gui.DownloadMultiple;
import com.prirelor.unit.Board;
import com.prirelor.unit.BootPPackage;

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
import java.util.Random;
import java.util.Set;

public class MBootServer {
	
	private static final String serverName = "prirelor";

	private static final int MPACKET_HEADER_LEN = 6;
	private static final int MPACKET_MAC_REP = 4;
	private static final int MPACKET_MAC_LEN = 6;
	private static final int MPACKET_LEN = (MPACKET_HEADER_LEN + MPACKET_MAC_REP
			* MPACKET_MAC_LEN);
	private static final int MPACKET_MARKER = 0xaa;
	private static final long selTimeout = 10000;
	private static final int MPACKET_PORT = 9;
	private static final int BOOTP_SERVER_PORT = 67;
	private static final int BOOT_TARGET_PORT = 68;
	private static final byte BOOTP_REQUEST = 1;
	private static final byte BOOTP_REPLY = 2;

	private static final int TFTP_PORT = 69;
	private static final short TFTP_RRQ = 1;
	private static final short TFTP_DATA = 3;
	private static final short TFTP_ACK = 4;
	private static final short TFTP_ERROR = 5;

	private static final int HWTYPE_POS_LM3 = 0xf8;
	private static final int HWTYPE_POS_TM4 = 0x210;
	private static final int HWVERSION_POS_LM3 = 0xfc;
	private static final int HWVERSION_POS_TM4 = 0x214;

	private DatagramSocket socketUpdate = null;
	private boolean bBootPPacketSeen = false;

	// Channel state
	private DatagramChannel channelBootP = DatagramChannel.open();
	private DatagramChannel channelTftp = DatagramChannel.open();
	private DatagramChannel channelTftpData = DatagramChannel.open();
	private SelectionKey keyBootP = null;
	private SelectionKey keyTftp = null;
	private SelectionKey keyTftpData = null;
	private Selector selector = null;

	private ByteBuffer readBuffer = ByteBuffer.allocate(1024);
	private ByteBuffer writeBuffer = ByteBuffer.allocate(700);

	private byte[] imageBuffer = null;
	private byte[] macAddress = null;

	private InetAddress ipTarget = null;
	private InterfaceAddress intfLocal = null;
	private DownloadMultiple dlgDownload = null;

	private int remotePort = 0;
	private int tableIndex = -1;

	private int blockNumber = 0;
	private int toCount = 0;
	private boolean bAbortBOOTP = false;

	public MBootServer() throws IOException {
		socketUpdate = new DatagramSocket();
		selector = Selector.open();
		keyBootP = initSelector(channelBootP, BOOTP_SERVER_PORT);
		keyTftp = initSelector(channelTftp, TFTP_PORT);
	}

	public void abortBootPUpdate() {
		bAbortBOOTP = true;
	}

	public void startDownload(DownloadMultiple dlgDownload, int tableIndex,
			byte[] imageBuffer, Board board) throws Exception {
		this.imageBuffer = imageBuffer;
		this.dlgDownload = dlgDownload;
		this.tableIndex = tableIndex;
		this.macAddress = board.getMac();
		this.ipTarget = board.getIpAddr();
		this.intfLocal = board.getIntfLocal();

		sendFirmwareUpdateMagicPacket();

		// The remote device now requests its image via BOOTP/TFTP; serve it
		// until the transfer has finished or the update is aborted.

		dlgDownload.setMessage("MBootServer.message.bootPStart");
		dlgDownload.setState("MBootServer.status.waiting");

		while (!bAbortBOOTP) {
			int numReadyKeys = selector.select(selTimeout);

			if (numReadyKeys == 0) {
				// We have timed out
				handleTimeout();
				continue;
			}

			Set<SelectionKey> readyKeys = selector.selectedKeys();
			Iterator<SelectionKey> it = readyKeys.iterator();
			while (it.hasNext()) {
				SelectionKey key = it.next();
				it.remove();

				if (!key.isValid()) {
					continue;
				}

				if (key.isReadable()) {
					read(key);
				}
			}
		}
	}

	/**
	 * Close and disconnect all our channels and the selector.
	 */
	public void closeChannels() {
		try {
			selector.close();
			channelBootP.disconnect();
			channelTftp.disconnect();
			channelTftpData.disconnect();
			channelBootP.close();
			channelTftp.close();
			channelTftpData.close();
		} catch (IOException e) {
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
		if (hwVersion == 0x14 || hwVersion == 0x100) {
			bufVersion = ByteBuffer
					.wrap(this.imageBuffer, HWVERSION_POS_LM3, 4)
					.order(ByteOrder.LITTLE_ENDIAN).getInt();
			bufType = ByteBuffer.wrap(this.imageBuffer, HWTYPE_POS_LM3, 2)
					.order(ByteOrder.LITTLE_ENDIAN).getShort();
		} else if (hwVersion == 0x28 || hwVersion == 0x300) {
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
			dlgDownload.setProgress(this.tableIndex, 100);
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

	private void buildTftpDataPacket() throws UnknownHostException {

		int length;
		if (this.imageBuffer.length < this.blockNumber * 512) {
			length = (this.imageBuffer.length % 512);
		} else {
			length = 512;
		}

		// Build a data transfer packet in the write buffer
		this.writeBuffer.rewind();
		this.writeBuffer.put((byte) 0);
		this.writeBuffer.put((byte) TFTP_DATA);
		this.writeBuffer.put((byte) ((this.blockNumber >> 8) & 0xff));
		this.writeBuffer.put((byte) (this.blockNumber & 0xff));
		this.writeBuffer.put(this.imageBuffer, (this.blockNumber - 1) * 512,
				length);
		this.writeBuffer.flip();
	}

	private byte[] determineLocalAddress(InetAddress ipTarget)
			throws SocketException {
		Enumeration<NetworkInterface> netIntfs = NetworkInterface
				.getNetworkInterfaces();

		while (netIntfs.hasMoreElements()) {
			NetworkInterface netIntf = netIntfs.nextElement();

			if (netIntf.isLoopback() || !netIntf.isUp()) {
				continue;
			}

			Iterator<InterfaceAddress> it = null;
			for (it = netIntf.getInterfaceAddresses().iterator(); it.hasNext();) {
				InterfaceAddress interfaceAddress = (InterfaceAddress) it.next();
				if (interfaceAddress.getAddress().getAddress().length == 4) {
					// IPv4 network interface so check if the addresses overlap
					short sPrefixLen = interfaceAddress
							.getNetworkPrefixLength();
					byte[] ipt = ipTarget.getAddress();
					byte[] ips = interfaceAddress.getAddress().getAddress();

					boolean isWrongInterface = false;
					for (int i = 0; i < 4; i++) {
						for (int j = 128; j != 0 && sPrefixLen > 0; sPrefixLen--, j /= 2) {
							if ((ipt[i] & j) != (ips[i] & j)) {
								isWrongInterface = true;
								break;
							}
						}
						if (isWrongInterface) {
							break;
						}
					}
					if (!isWrongInterface) {
						// This interface matched so return this address
						return ips;
					}
				}
			}
		}

		// Didn't get an interface match so return 0.0.0.0
		byte[] ips = new byte[4];
		return ips;
	}

	/**
	 * Sends a firmware update magic packet to the target board. This magic
	 * packet puts the board into update mode where it expects to receive a new
	 * binary image. This image will be obtained through BOOTP/TFTP so it must
	 * have valid IP address information.
	 */
	private void sendFirmwareUpdateMagicPacket() throws IOException {

		byte[] bPacket = new byte[30]; // header plus the repeated MAC address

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

	/**
	 * Set up a selector that will read incoming datagram packets on the
	 * specified port.
	 */
	private SelectionKey initSelector(DatagramChannel channel, int port)
			throws IOException {
		// Create a non-blocking socket channel
		channel.configureBlocking(false);

		// Bind the channel's socket to a local address and configure the socket
		// to allow immediate re-use the address
		InetSocketAddress isa = new InetSocketAddress(port);
		DatagramSocket socket = channel.socket();
		socket.setReuseAddress(true);
		socket.bind(isa);

		// Register the channel, specifying that it should be notified when
		// packets arrive
		return channel.register(selector, SelectionKey.OP_READ);
	}

}
