/*
 * Parses and builds IPv4 packets for the relay threads. The constructor reads the IPv4 header,
 * then a UDP or TCP header, and a DNS question when the UDP destination port is 53, and leaves the
 * buffer positioned at the payload. Reply code swaps the parsed addresses and ports once. It then
 * calls updateUDPBuffer or updateTCPBuffer on a buffer that already holds the payload after the
 * header room, and those methods write fresh headers and checksums around it.
 */
package com.example.VnProject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Packet {
    public static final int IP4_HEADER_SIZE = 20;
    public static final int UDP_HEADER_SIZE = 8;
    public static final int TCP_HEADER_SIZE = 20;
    public static final int FIN = 1, SYN = 2, RST = 4, PSH = 8, ACK = 16;

    public IP4Header ip4Header;
    public TransportHeader udpHeader;
    public TCPHeader tcpHeader;
    public DNSPacket dnsPacket;
    public ByteBuffer backingBuffer;

    /**
     * Fields are read by absolute index from the backing array, so the packet must start at array
     * index 0. A non-IPv4 packet, or one that is neither TCP nor UDP, gets only ip4Header and
     * keeps its position.
     */
    public Packet(ByteBuffer buffer) throws UnknownHostException {
        ip4Header = new IP4Header(buffer);
        int offset = ip4Header.headerLength;
        if (ip4Header.version == 4 && ip4Header.protocol == 17) {
            udpHeader = new TransportHeader(buffer, offset);
            buffer.position(offset + UDP_HEADER_SIZE);
            if (udpHeader.destinationPort == 53) dnsPacket = new DNSPacket(buffer, buffer.position());
        } else if (ip4Header.version == 4 && ip4Header.protocol == 6) {
            tcpHeader = new TCPHeader(buffer, offset);
            buffer.position(offset + tcpHeader.headerLength);
        }
        backingBuffer = buffer;
    }

    public boolean isUDP() {
        return udpHeader != null;
    }

    public boolean isTCP() {
        return tcpHeader != null;
    }

    public boolean isICMP() {
        return ip4Header.protocol == 1;
    }

    public boolean isDNS() {
        return dnsPacket != null;
    }

    /**
     * Changes this packet in place so that its headers can serve as the template for replies; only
     * TCP and UDP packets have ports to swap.
     */
    public void swapSourceAndDestination() {
        InetAddress address = ip4Header.destinationAddress;
        ip4Header.destinationAddress = ip4Header.sourceAddress;
        ip4Header.sourceAddress = address;
        TransportHeader ports = isTCP() ? tcpHeader : udpHeader;
        int port = ports.destinationPort;
        ports.destinationPort = ports.sourcePort;
        ports.sourcePort = port;
    }

    /**
     * Expects the payload at offset 28 behind a 20-byte IPv4 header. The checksum covers the
     * addresses at 12 to 19 plus the UDP header and payload, seeded with protocol 17 plus the UDP
     * length. For example, a 10-byte payload gives length 18, 26 summed bytes from offset 12, and
     * a seed of 35.
     */
    public void updateUDPBuffer(ByteBuffer buffer, int payloadSize) {
        int length = UDP_HEADER_SIZE + payloadSize;
        fillHeader(buffer, 17, length);
        buffer.putShort(20, (short) udpHeader.sourcePort).putShort(22, (short) udpHeader.destinationPort)
                .putShort(24, (short) length).putShort(26, (short) 0);
        buffer.putShort(26, checksum(buffer, 12, 8 + length, 17 + length));
    }

    public void updateTCPBuffer(ByteBuffer buffer, int flags, long sequenceNumber, long acknowledgementNumber, int payloadSize) {
        int length = TCP_HEADER_SIZE + payloadSize;
        fillHeader(buffer, 6, length);
        // 0x5000 sets a data offset of five words (20 bytes, no options) and ORs in the flags. The
        // window is fixed at 65535, putInt(36, 0) zeroes the checksum and urgent pointer before
        // summing, and the sequence numbers keep their low 32 bits.
        buffer.putShort(20, (short) tcpHeader.sourcePort).putShort(22, (short) tcpHeader.destinationPort)
                .putInt(24, (int) sequenceNumber).putInt(28, (int) acknowledgementNumber)
                .putShort(32, (short) (0x5000 | flags)).putShort(34, (short) 65535).putInt(36, 0);
        buffer.putShort(36, checksum(buffer, 12, 8 + length, 6 + length));
    }

    /**
     * Writes version 4 with a five-word header, the total length, zero ID and fragment fields, TTL
     * 64 and the protocol. The zero checksum is replaced only after both addresses are written,
     * and position is left at the packet end, for example 38 for a 10-byte UDP payload.
     */
    private void fillHeader(ByteBuffer buffer, int protocol, int length) {
        buffer.putInt(0, 0x45000000 | (IP4_HEADER_SIZE + length)).putInt(4, 0).putInt(8, (64 << 24) | (protocol << 16))
                .putInt(12, ByteBuffer.wrap(ip4Header.sourceAddress.getAddress()).getInt())
                .putInt(16, ByteBuffer.wrap(ip4Header.destinationAddress.getAddress()).getInt())
                .putShort(10, checksum(buffer, 0, IP4_HEADER_SIZE, 0))
                .position(IP4_HEADER_SIZE + length);
    }

    /**
     * Sums big-endian 16-bit words, pads an odd last byte with a zero low byte, folds with %
     * 0xFFFF and complements. For example, words 0x4500 and 0x0026 sum to 0x4526 and return
     * 0xBAD9. A full 16384-byte buffer gives at most 8192 words of 0xFFFF, about 537 million, so
     * the int does not overflow.
     */
    private static short checksum(ByteBuffer buffer, int offset, int length, int sum) {
        for (int i = 0; i < length; i += 2) {
            sum += i + 1 < length ? buffer.getShort(offset + i) & 0xFFFF : (buffer.get(offset + i) & 0xFF) << 8;
        }
        return (short) ~(sum % 0xFFFF);
    }

    public static class IP4Header {
        int version, headerLength, protocol;
        InetAddress sourceAddress, destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            // For example, a first byte of 0x45 gives version 4 and a header length of 5 × 4 = 20
            // bytes.
            version = (buffer.get(0) & 0xFF) >> 4;
            headerLength = (buffer.get(0) & 0x0F) * 4;
            protocol = buffer.get(9) & 0xFF;
            sourceAddress = InetAddress.getByAddress(Arrays.copyOfRange(buffer.array(), 12, 16));
            destinationAddress = InetAddress.getByAddress(Arrays.copyOfRange(buffer.array(), 16, 20));
        }
    }

    public static class TransportHeader {
        int sourcePort, destinationPort;

        TransportHeader(ByteBuffer buffer, int offset) {
            sourcePort = buffer.getShort(offset) & 0xFFFF;
            destinationPort = buffer.getShort(offset + 2) & 0xFFFF;
        }
    }

    public static class TCPHeader extends TransportHeader {
        long sequenceNumber, acknowledgementNumber;
        int headerLength, flags;

        TCPHeader(ByteBuffer buffer, int offset) {
            super(buffer, offset);
            sequenceNumber = buffer.getInt(offset + 4) & 0xFFFFFFFFL;
            acknowledgementNumber = buffer.getInt(offset + 8) & 0xFFFFFFFFL;
            // The data offset counts 32-bit words in the high nibble, so 0x50 means 20 bytes;
            // flags keeps the whole byte, bits above ACK included.
            headerLength = ((buffer.get(offset + 12) & 0xFF) >> 4) * 4;
            flags = buffer.get(offset + 13) & 0xFF;
        }
    }

    public static class DNSPacket {
        int ID;
        String q_domain;
        int label_length; //問い合わせ名のワイヤ形式の長さ
        int q_type;

        /**
         * Reads the ID, then joins length-prefixed labels from offset 12 with dots until a zero
         * byte. label_length counts the wire bytes including that zero: "alpha.vnet.example" takes
         * 1+5+1+4+1+7+1 = 20.
         */
        DNSPacket(ByteBuffer buffer, int offset) {
            ID = buffer.getShort(offset) & 0xFFFF;
            StringBuilder name = new StringBuilder();
            int position = offset + 12;
            for (int length; (length = buffer.get(position)) != 0; position += length + 1) {
                if (name.length() > 0) name.append('.');
                name.append(new String(buffer.array(), position + 1, length));
            }
            q_domain = name.toString();
            label_length = position + 1 - (offset + 12);
            q_type = buffer.getShort(position + 1) & 0xFFFF;
        }
    }
}
