/*
 * Wraps one BOOTP packet, as laid out in RFC 951, in a private 300-byte array. Each field is read
 * or written at its fixed offset. The getters return the operation, hardware type and length, the
 * 16-byte client hardware address, and the server name and boot file decoded as NUL-terminated
 * text. The setters write the operation and the 4-byte "your" and server addresses into the same
 * array. getBuffer then exposes that array, edited in place, for sending as the reply.
 */
package com.prirelor.unit;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

//***
//* BOOTP packet (RFC 951) over a received buffer.
//***
public class BootPPackage {

	private static final int LEN_PACKET = 300;
	private static final int OFS_OP = 0;
	private static final int OFS_HTYPE = 1;
	private static final int OFS_HLEN = 2;
	private static final int OFS_YIADDR = 16;
	private static final int OFS_SIADDR = 20;
	private static final int OFS_CHADDR = 28;
	private static final int LEN_CHADDR = 16;
	private static final int OFS_SNAME = 44;
	private static final int LEN_SNAME = 64;
	private static final int OFS_FILE = 108;
	private static final int LEN_FILE = 128;

	private byte packet[];

	public BootPPackage(byte[] buffer) {
		// copyOf pads a shorter buffer with zeros and cuts a longer one at 300 bytes, so every
		// fixed offset below stays in bounds. Later writes never touch the caller's buffer.
		packet = Arrays.copyOf(buffer, LEN_PACKET);
	}

	public byte getOp() {
		return packet[OFS_OP];
	}

	public void setOp(byte op) {
		packet[OFS_OP] = op;
	}

	public byte gethType() {
		return packet[OFS_HTYPE];
	}

	public byte gethLen() {
		return packet[OFS_HLEN];
	}

	public byte[] getcHAddr() {
		// Returns all 16 bytes of the field as a new array; gethLen says how many of them hold the
		// address.
		return Arrays.copyOfRange(packet, OFS_CHADDR, OFS_CHADDR + LEN_CHADDR);
	}

	public String getServerName() {
		return getString(OFS_SNAME, LEN_SNAME);
	}

	public String getFileAsString() {
		return getString(OFS_FILE, LEN_FILE);
	}

	public void setYiAddr(byte[] addr) {
		// Copies exactly four bytes, so addr needs at least four or arraycopy throws; extra bytes
		// are ignored.
		System.arraycopy(addr, 0, packet, OFS_YIADDR, 4);
	}

	public void setSiAddr(byte[] addr) {
		System.arraycopy(addr, 0, packet, OFS_SIADDR, 4);
	}

	/** @return the packet, ready to send */
	public ByteBuffer getBuffer() {
		// The buffer wraps the array itself, so values set before this call are in it, at position
		// 0 with limit 300.
		return ByteBuffer.wrap(packet);
	}

	/** NUL terminated string of a field */
	private String getString(int offset, int length) {
		// Scans up to the first NUL or the end of the field, whichever comes first; a field filled
		// to its end without a NUL yields all its bytes.
		int end = offset;
		while ((end < offset + length) && (packet[end] != 0))
			end++;
		// ISO-8859-1 maps each byte to one char, so bytes "boot" then NUL give "boot" and a
		// leading NUL gives an empty string.
		return new String(packet, offset, end - offset, StandardCharsets.ISO_8859_1);
	}
}
