// Stand-in for the AdventNet SNMP API, backed by SNMP4J, written from the program's calls.
package com.adventnet.snmp.beans;

public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }
}
