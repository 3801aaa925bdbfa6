/*
 * Stand-in for the relay boards (LM3S and TM4C based power strips), which these
 * machines lack: the SNMP v1 agent of one board on UDP 161 of its address, with the
 * objects of nbs.mib (enterprises.nbs = 1.3.6.1.4.1.32473).
 * Gets with the read or write community, sets of relay1/relay2 with the write
 * community only; a request with any other community gets no answer.
 */
package stubs.board;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SnmpFace implements CommandResponder {

    private static final String NBS = "1.3.6.1.4.1.32473";
    static final OID RELAY1 = new OID(NBS + ".1.1.1.0");
    static final OID RELAY2 = new OID(NBS + ".1.1.2.0");
    static final OID POWERVAL = new OID(NBS + ".1.2.1.0");
    static final OID VERSION_SW = new OID(NBS + ".1.3.1.0");
    static final OID VERSION_HW = new OID(NBS + ".1.3.2.0");
    static final OID FEATURES = new OID(NBS + ".1.3.3.0");
    static final OID DEV_NAME = new OID(NBS + ".1.3.4.0");
    static final OID IP_ADDRESS = new OID(NBS + ".1.3.5.0");
    static final OID IP_NETMASK = new OID(NBS + ".1.3.6.0");
    static final OID IP_GATEWAY = new OID(NBS + ".1.3.7.0");
    static final OID HTTP_PORT = new OID(NBS + ".1.4.1.0");
    static final OID IF_PHYS_ADDRESS = new OID("1.3.6.1.2.1.2.2.1.6.1");

    private final Board board;
    private Snmp snmp;

    SnmpFace(Board board) {
        this.board = board;
    }

    synchronized void start(InetAddress address) throws IOException {
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(address, 161)));
        snmp.addCommandResponder(this);
        snmp.listen();
    }

    synchronized void stop() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                // closing anyway
            }
            snmp = null;
        }
    }

    @Override
    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null || board.isBooting()) {
            return;
        }
        event.setProcessed(true);
        String community = new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
        boolean set = request.getType() == PDU.SET;
        boolean allowed = set ? community.equals(board.writeCommunity)
                : community.equals(board.readCommunity) || community.equals(board.writeCommunity);
        if (!allowed) {
            board.say("community refused (" + community + ", " + (set ? "set" : "get") + ")");
            return;
        }
        PDU response = new PDU(request);
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        if (request.getType() == PDU.GET) {
            for (int i = 0; i < response.size(); i++) {
                VariableBinding vb = response.get(i);
                Variable value = value(vb.getOid());
                if (value == null) {
                    response.setErrorStatus(PDU.noSuchName);
                    response.setErrorIndex(i + 1);
                    response.setVariableBindings(request.getVariableBindings());
                    break;
                }
                vb.setVariable(value);
            }
        } else if (set) {
            // Check every binding first: a v1 set is all or nothing
            for (int i = 0; i < request.size(); i++) {
                VariableBinding vb = request.get(i);
                if (!vb.getOid().equals(RELAY1) && !vb.getOid().equals(RELAY2)) {
                    response.setErrorStatus(PDU.noSuchName);
                    response.setErrorIndex(i + 1);
                    break;
                }
                Variable v = vb.getVariable();
                if (!(v instanceof Integer32) || (v.toInt() != 0 && v.toInt() != 1)) {
                    response.setErrorStatus(PDU.badValue);
                    response.setErrorIndex(i + 1);
                    break;
                }
            }
            if (response.getErrorStatus() == PDU.noError) {
                for (int i = 0; i < request.size(); i++) {
                    VariableBinding vb = request.get(i);
                    board.setRelay(vb.getOid().equals(RELAY1) ? 1 : 2, vb.getVariable().toInt() == 1, "snmp");
                }
            }
        } else {
            response.setErrorStatus(PDU.noSuchName);
            response.setErrorIndex(1);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            board.say("snmp answer failed: " + e.getMessage());
        }
    }

    private Variable value(OID oid) {
        try {
            if (oid.equals(RELAY1)) {
                return new Integer32(board.relay(1) ? 1 : 0);
            } else if (oid.equals(RELAY2)) {
                return new Integer32(board.relay(2) ? 1 : 0);
            } else if (oid.equals(POWERVAL)) {
                return new Integer32(board.power());
            } else if (oid.equals(VERSION_SW)) {
                return new Integer32(Integer.reverseBytes(board.version));
            } else if (oid.equals(VERSION_HW)) {
                return new Integer32(board.boardId);
            } else if (oid.equals(FEATURES)) {
                return new Integer32(board.features);
            } else if (oid.equals(DEV_NAME)) {
                return new OctetString(board.name.getBytes(StandardCharsets.ISO_8859_1));
            } else if (oid.equals(IP_ADDRESS)) {
                return new IpAddress(board.address());
            } else if (oid.equals(IP_NETMASK)) {
                return new IpAddress(board.netmask());
            } else if (oid.equals(IP_GATEWAY)) {
                return new IpAddress(board.gateway());
            } else if (oid.equals(HTTP_PORT)) {
                return new Integer32(board.httpPort());
            } else if (oid.equals(IF_PHYS_ADDRESS)) {
                return new OctetString(board.mac);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
