package com.example.VnProject;

import org.junit.Test;

import static com.example.VnProject.Packets.*;
import static org.junit.Assert.*;

public class PacketTest {
    @Test
    public void tellsProtocolsApart() throws Exception {
        assertFalse("an answer from port 53 is no query", packet(udp("127.0.0.2", 53, "10.0.0.2", 5353, new byte[4])).isDNS());
        Packet icmp = packet(ip(1, "10.0.0.2", "198.18.0.9", new byte[8]));
        assertTrue(icmp.isICMP() && !icmp.isUDP() && !icmp.isTCP());
        byte[] ipv6 = new byte[40];
        ipv6[0] = 0x60;
        ipv6[6] = 17;
        Packet six = packet(ipv6);
        assertEquals(6, six.ip4Header.version);
        assertFalse(six.isUDP() || six.isTCP() || six.isICMP());
        Packet tcp = packet(tcp(40000, 53, Packet.PSH | Packet.ACK, 0xFFFFFFF0L, 7, "ab".getBytes()));
        assertTrue(tcp.isTCP() && !tcp.isUDP());
        assertEquals(0xFFFFFFF0L, tcp.tcpHeader.sequenceNumber);
        assertEquals(7, tcp.tcpHeader.acknowledgementNumber);
        assertEquals(Packet.PSH | Packet.ACK, tcp.tcpHeader.flags);
        assertEquals(2, tcp.backingBuffer.remaining());
    }
}
