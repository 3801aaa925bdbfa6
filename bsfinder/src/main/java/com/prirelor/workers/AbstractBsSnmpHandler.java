/*
 * Holds what the SNMP-based board handlers share: one MibOperations instance, loaded with four MIB
 * modules when the class is initialized, and a table of symbolic OID names for relays, power,
 * device info and the HTTP port. Each subclass instance is bound to one Board passed through the
 * protected constructor.
 */
package com.prirelor.workers;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibOperations;
import com.prirelor.unit.Board;

import java.io.IOException;

public abstract class AbstractBsSnmpHandler {

    /**
     * Static, so every subclass and every board uses the same MIB definitions, loaded once.
     */
    private static MibOperations mibOps = new MibOperations();

    private Board board = null;

    static {
        // Modules load in the listed order; if one throws, the ones after it are skipped and the
        // error is only printed, so class initialization still succeeds.
        try {
            mibOps.loadMibModule("com/prirelor/mib/RFC1155-SMI.mib");
            mibOps.loadMibModule("com/prirelor/mib/rfc1212-Concise.mib");
            mibOps.loadMibModule("com/prirelor/mib/RFC1158.mib");
            mibOps.loadMibModule("com/prirelor/mib/nbs.mib");
        } catch (IOException | MibException e) {
            System.err.println("Error loading MIB: " + e.getMessage());
        }
    }

    /**
     * Names in dotted MIB notation, resolved through the loaded modules; the trailing .0 is the
     * SNMP instance suffix of a scalar object.
     */
    protected static String[] oidString = {
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.relay.relay1.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.relay.relay2.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.power.powerval.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoVersionSW.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoVersionHW.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoFeatures.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoDevName.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoIpAddress.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoIpNetmask.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.info.infoIpGateway.0",
            "iso.org.dod.internet.private.enterprises.nbs.ws_brs.http.httpPortHttp.0",
    };

    protected AbstractBsSnmpHandler(Board board) {
        this.board = board;
    }

    public Board getBoard() {
        return board;
    }

    public static MibOperations getMibOperations() {
        return mibOps;
    }
}
