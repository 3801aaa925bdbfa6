package com.prirelor.unit;

import com.adventnet.snmp.beans.SnmpTarget;

//***
//* SNMP target of one board: its address, port 161 and its read and write
//* communities.
//***
public class SnmpBSTarget extends SnmpTarget {

	/**
	 * Fixed agent port; every board is queried on 161.
	 */
	public static final int SNMP_PORT = 161;

	/**
	 * The board must already have an IP address, since its host address becomes the target host.
	 */
	public SnmpBSTarget(Board board) {
		setTargetHost(board.getIpAddr().getHostAddress());
		setTargetPort(SNMP_PORT);
		setCommunity(board.getSnmpRdCommunity(false));
		setWriteCommunity(board.getSnmpWrCommunity(false));
	}
}
