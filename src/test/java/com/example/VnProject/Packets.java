package com.example.VnProject;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

//テスト用のパケットを組み立て、返ってきたパケットを確かめる
class Packets {
    static byte[] ip(int protocol, String source, String destination, byte[] segment) throws Exception {
        return ByteBuffer.allocate(20 + segment.length).putInt(0x45000000 | (20 + segment.length)).putInt(0)
                .putInt((64 << 24) | (protocol << 16)).put(InetAddress.getByName(source).getAddress())
                .put(InetAddress.getByName(destination).getAddress()).put(segment).array();
    }

    static byte[] udp(String source, int sourcePort, String destination, int destinationPort, byte[] payload) throws Exception {
        return ip(17, source, destination, ByteBuffer.allocate(8 + payload.length).putShort((short) sourcePort)
                .putShort((short) destinationPort).putShort((short) (8 + payload.length)).putShort((short) 0).put(payload).array());
    }

    static byte[] dns(int id, String name, int type) {
        ByteBuffer buffer = ByteBuffer.allocate(18 + name.length()).putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) buffer.put((byte) label.length()).put(label.getBytes());
        return buffer.put((byte) 0).putShort((short) type).putShort((short) 1).array();
    }

    static byte[] tcp(int sourcePort, int destinationPort, int flags, long sequence, long acknowledgement, byte[] payload) throws Exception {
        return ip(6, "10.0.0.2", "127.0.0.1", ByteBuffer.allocate(20 + payload.length).putShort((short) sourcePort)
                .putShort((short) destinationPort).putInt((int) sequence).putInt((int) acknowledgement)
                .putShort((short) (0x5000 | flags)).putShort((short) 65535).putInt(0).put(payload).array());
    }

    static Packet packet(byte[] bytes) throws Exception {
        return new Packet(ByteBuffer.wrap(bytes));
    }

    //IPヘッダとUDP/TCPのチェックサムが正しいとき真
    static boolean checksumsValid(ByteBuffer buffer) {
        int length = buffer.limit();
        return sum(buffer, 0, 20, 0) == 0xFFFF && sum(buffer, 12, length - 12, buffer.get(9) + length - 20) == 0xFFFF;
    }

    private static int sum(ByteBuffer buffer, int offset, int length, int sum) {
        for (int i = 0; i < length; i += 2) {
            sum += (buffer.get(offset + i) & 0xFF) << 8 | (i + 1 < length ? buffer.get(offset + i + 1) & 0xFF : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return sum;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("waited 5 s", i < 500);
            Thread.sleep(10);
        }
    }
}
