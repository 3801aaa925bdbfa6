// Stand-in for the AdventNet SNMP API, backed by SNMP4J, written from the program's calls.
package com.adventnet.snmp.mibs;

public class MibException extends Exception {

    public MibException(String message) {
        super(message);
    }
}
