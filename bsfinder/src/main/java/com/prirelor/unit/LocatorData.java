/*
 * Holds one board's type, id, feature bits, IP address, netmask, gateway, HTTP port, MAC, version
 * and 64-byte application title. The packet constructor reads these from fixed offsets, taking
 * 16-bit values little endian. It adds the id's high byte and the feature bits only when the
 * packet's length byte equals the TM4C length. The other constructor stores the given values
 * unchanged. The getters return the fields as stored, and the two arrays by reference, so callers
 * share them.
 */
package com.prirelor.unit;

import java.net.InetAddress;
import java.net.UnknownHostException;

//***
//* Locator data of a board: parsed from a locator STATUS packet, or built
//* from the values read from the board over HTTP or SNMP.
//***
public class LocatorData {

	/**
	 * Compared with the length byte packet[1]; any other length keeps the shorter layout.
	 */
	private static final int LEN_DISCOVER_TM4C = 97;	///< length of a TM4C packet (LM3S: 94)

	private byte boardType;
	private short boardId;
	private short boardFeatures;
	private InetAddress ipAddress;
	private InetAddress ipNetmask;
	private InetAddress ipGateway;
	private short httpPort;
	/**
	 * These default buffers are filled by the packet constructor and replaced outright by the
	 * value constructor.
	 */
	private byte mac[] = new byte[6];
	private int version;
	private byte appTitle[] = new byte[64];

    //**************************************************************************
    //** LocatorData
    //**************************************************************************
	/** parses a STATUS packet of a LM3S (94 bytes) or TM4C (97 bytes) board */
	public LocatorData(byte[] packet) {
		// The packet must hold at least 93 bytes, and 96 when its length byte is 97, or the reads
		// below throw ArrayIndexOutOfBoundsException.
		boardType = packet[3];
		boardId = (short) (packet[4] & 0xff);
		ipAddress = getAddress(packet, 5);
		System.arraycopy(packet, 9, mac, 0, mac.length);
		// Two 16-bit words, low at 15 and high at 17: bytes 01 04 0E 00 give 0x0401 | 0x000E << 16
		// = 0x000E0401.
		version = getUnsigned(packet, 15) | (getUnsigned(packet, 17) << 16);
		System.arraycopy(packet, 19, appTitle, 0, appTitle.length);
		ipNetmask = getAddress(packet, 83);
		ipGateway = getAddress(packet, 87);
		httpPort = (short) getUnsigned(packet, 91);
		// The length byte is read unsigned. For the 94-byte layout, boardId keeps only its low
		// byte and boardFeatures stays 0.
		if ((packet[1] & 0xff) == LEN_DISCOVER_TM4C) {
			// The high byte is ORed above the low byte read at offset 4: 0x02 there and 0x03 here
			// give 0x0302.
			boardId |= (packet[93] & 0xff) << 8;
			boardFeatures = (short) getUnsigned(packet, 94);
		}
	}

	public LocatorData(byte boardType, short boardId, short boardFeatures, InetAddress ip, InetAddress netmask,
			InetAddress gateway, short port, byte[] mac, int version, byte[] appTitle) {
		this.boardType = boardType;
		this.boardId = boardId;
		this.boardFeatures = boardFeatures;
		this.ipAddress = ip;
		this.ipNetmask = netmask;
		this.ipGateway = gateway;
		this.httpPort = port;
		// The arrays are kept as passed, not copied, so later changes by the caller show through
		// getMac and getAppTitle.
		this.mac = mac;
		this.version = version;
		this.appTitle = appTitle;
	}

	/** 16 bit little endian value at offset */
	private static int getUnsigned(byte[] packet, int offset) {
		// Bytes are masked before shifting so sign extension cannot leak in: 0x50 0x00 gives 80,
		// 0xFF 0xFF gives 65535.
		return (packet[offset] & 0xff) | ((packet[offset + 1] & 0xff) << 8);
	}

	private static InetAddress getAddress(byte[] packet, int offset) {
		byte addr[] = new byte[4];
		System.arraycopy(packet, offset, addr, 0, addr.length);
		try {
			return InetAddress.getByAddress(addr);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public byte getBoardType() {
		return boardType;
	}

	public short getBoardId() {
		return boardId;
	}

	public short getBoardFeatures() {
		return boardFeatures;
	}

	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public InetAddress getIpNetmask() {
		return ipNetmask;
	}

	public InetAddress getIpGateway() {
		return ipGateway;
	}

	public short getHttpPort() {
		return httpPort;
	}

	public byte[] getMac() {
		return mac;
	}

	public int getVersion() {
		return version;
	}

	public byte[] getAppTitle() {
		return appTitle;
	}
}
