package com.prirelor.workers;

import com.adventnet.snmp.mibs.MibOperations;
import com.prirelor.unit.Board;

public abstract class AbstractBsSnmpHandler {

	static private MibOperations mibOps = new MibOperations();
	private Board board = null;

	static {
		try {
			// Load MIB modules from the class path
			mibOps.loadMibModule("com/prirelor/mib/RFC1155-SMI.mib");
			mibOps.loadMibModule("com/prirelor/mib/rfc1212-Concise.mib");
			mibOps.loadMibModule("com/prirelor/mib/nbs.mib");
		} catch (Exception e) {
			System.err.println("Error loading MIB");
		}
	}

	protected AbstractBsSnmpHandler(Board object) {
		board = object;
	}

	public Board getBoard() {
		return board;
	}

	public static MibOperations getMibOperations() {
		return mibOps;
	}

}
