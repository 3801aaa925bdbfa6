/*
 * Loads the MIB through AbstractBsSnmpHandler.getMibOperations and checks that three entries of
 * oidString resolve to numeric OIDs under 1.3.6.1.4.1.32473. It also checks that a numeric OID
 * given with a leading dot comes back without the dot.
 */
package com.prirelor.workers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.snmp.mibs.MibOperations;

import org.junit.jupiter.api.Test;

class MibTest {

    @Test
    void programNamesResolveToTheBoardOids() {
        MibOperations mib = AbstractBsSnmpHandler.getMibOperations();

        assertEquals("1.3.6.1.4.1.32473.1.1.2.0", mib.getOID(AbstractBsSnmpHandler.oidString[1]));
        assertEquals("1.3.6.1.4.1.32473.1.3.7.0", mib.getOID(AbstractBsSnmpHandler.oidString[9]));
        assertEquals("1.3.6.1.4.1.32473.1.4.1.0", mib.getOID(AbstractBsSnmpHandler.oidString[10]));
        assertEquals("1.3.6.1.2.1.2.2.1.6.1", mib.getOID(".1.3.6.1.2.1.2.2.1.6.1"));
    }
}
