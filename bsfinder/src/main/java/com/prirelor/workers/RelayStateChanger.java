/*
 * Switches a board's two relays on or off over SNMP: each public method maps its flag to "1" or
 * "0" and hands a relay key to one helper that sends it.
 */
package com.prirelor.workers;

import com.adventnet.snmp.beans.DataException;
import com.prirelor.unit.Board;
import com.prirelor.unit.SnmpBSTarget;

import java.util.HashMap;
import java.util.Map;

public class RelayStateChanger extends AbstractBsSnmpHandler {
	
	private final String OFF = "0";
	private final String ON = "1";
	/**
	 * Relay key to OID, filled once at class load and shared by every instance.
	 */
	private static Map<String, String> oids = new HashMap<>();
	
	static {
		oids.put("relay1", "iso.org.dod.internet.private.enterprises.nbs.ws_brs.relay.relay1.0");
		oids.put("relay2", "iso.org.dod.internet.private.enterprises.nbs.ws_brs.relay.relay2.0");
	}

	public RelayStateChanger(Board board) {
		super(board);
	}

	/**
	 * A new target is built per call, so no target state carries over between switches.
	 */
	private void switchStateRelay(String relay, String state) throws DataException {
		SnmpBSTarget target = new SnmpBSTarget(getBoard());
		target.setMibOperations(getMibOperations());
		target.setObjectID(oids.get(relay));

		target.snmpSet(state);
	}
	
	public void switchRelay1(boolean switchOn) throws DataException {
		switchStateRelay("relay1", switchOn ? ON : OFF);
	}
	
	public void switchRelay2(boolean switchOn) throws DataException {
		switchStateRelay("relay2", switchOn ? ON : OFF);
	}
}
