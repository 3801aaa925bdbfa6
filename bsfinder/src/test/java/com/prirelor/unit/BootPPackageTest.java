/*
 * Fills a 1024-byte buffer with a BOOTP request at the standard field offsets and parses it with
 * BootPPackage. It then turns the same object into a reply by setting op, yiaddr and siaddr, and
 * checks the bytes that getBuffer serializes.
 */
package com.prirelor.unit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BootPPackageTest {

    @Test
    void readsTheRequestFieldsAndBuildsTheReply() {
        byte[] mac = {0x00, 0x1a, (byte) 0xb6, 0x00, 0x00, 0x02};
        byte[] received = new byte[1024];
        received[0] = 1;
        received[1] = 1;
        received[2] = 6;
        // Offsets follow the BOOTP layout: op, htype and hlen at 0-2, chaddr at 28, sname at 44
        // and file at 108; every other byte stays zero.
        System.arraycopy(mac, 0, received, 28, 6);
        System.arraycopy("prirelor".getBytes(StandardCharsets.US_ASCII), 0, received, 44, 8);
        System.arraycopy("03000001".getBytes(StandardCharsets.US_ASCII), 0, received, 108, 8);

        BootPPackage pack = new BootPPackage(received);
        assertEquals(1, pack.getOp());
        assertEquals(1, pack.gethType());
        assertEquals(6, pack.gethLen());
        assertArrayEquals(mac, Arrays.copyOf(pack.getcHAddr(), 6));
        assertEquals("prirelor", pack.getServerName());
        assertEquals("03000001", pack.getFileAsString());

        pack.setOp((byte) 2);
        pack.setYiAddr(new byte[] {(byte) 198, 18, 77, 2});
        pack.setSiAddr(new byte[] {(byte) 198, 18, 77, 1});
        ByteBuffer reply = pack.getBuffer();
        // The reply is 300 bytes. Offset 19 is the last byte of yiaddr (16-19), 23 is the last
        // byte of siaddr (20-23), and 33 is chaddr byte 5 (28 + 5).
        assertEquals(300, reply.remaining());
        assertEquals(2, reply.get(0));
        assertEquals(2, reply.get(19));
        assertEquals(1, reply.get(23));
        assertEquals(mac[5], reply.get(33));
    }
}
