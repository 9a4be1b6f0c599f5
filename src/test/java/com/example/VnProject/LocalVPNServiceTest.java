package com.example.VnProject;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import static com.example.VnProject.Packet.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocalVPNServiceTest {
    private ServiceController<LocalVPNService> controller;

    @Before
    public void startService() {
        // Stored before the service is created, under the same name that MainActivity writes after
        // a login.
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit().putString("vip", "198.18.1.1").apply();
        controller = Robolectric.buildService(LocalVPNService.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /**
     * Polls every 10 ms and fails once the condition has stayed false for 500 checks, roughly five
     * seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
    }

    /**
     * Builds a 20-byte IPv4 header with the same layout that fillHeader writes, but with a zero
     * header checksum.
     */
    private static byte[] ip(int protocol, String source, String destination, byte[] segment) throws Exception {
        return ByteBuffer.allocate(20 + segment.length).putInt(0x45000000 | (20 + segment.length)).putInt(0)
                .putInt((64 << 24) | (protocol << 16)).put(InetAddress.getByName(source).getAddress())
                .put(InetAddress.getByName(destination).getAddress()).put(segment).array();
    }

    /**
     * putInt packs the UDP length into the upper half and a zero checksum into the lower half.
     */
    private static byte[] udp(String source, int sourcePort, String destination, int destinationPort, byte[] payload) throws Exception {
        return ip(17, source, destination, ByteBuffer.allocate(8 + payload.length).putShort((short) sourcePort)
                .putShort((short) destinationPort).putInt((8 + payload.length) << 16).put(payload).array());
    }

    private static Packet tcp(int port, int flags, long sequence, long acknowledgement, byte... payload) throws Exception {
        return new Packet(ByteBuffer.wrap(ip(6, "10.0.0.2", "127.0.0.1", ByteBuffer.allocate(20 + payload.length)
                .putInt(40000 << 16 | port).putInt((int) sequence).putInt((int) acknowledgement)
                .putShort((short) (0x5000 | flags)).putShort((short) 65535).putInt(0).put(payload).array())));
    }

    /**
     * The 18 + name.length size covers the 12-byte header, one length byte per label plus the
     * terminator, and 4 bytes of type and class. For example, "example.org" takes 12 + 13 + 4 = 29
     * bytes.
     */
    private static byte[] dns(int id, String name, int type) {
        ByteBuffer buffer = ByteBuffer.allocate(18 + name.length()).putShort((short) id).putInt(0x01000001).putInt(0).putShort((short) 0);
        for (String label : name.split("\\.")) buffer.put((byte) label.length()).put(label.getBytes());
        return buffer.put((byte) 0).putShort((short) type).putShort((short) 1).array();
    }

    /**
     * The header sum covers bytes 0 to 19. The segment sum starts from protocol plus segment
     * length and covers the addresses from byte 12 and the segment behind them. Valid checksums
     * leave both sums divisible by 0xFFFF.
     */
    private static boolean checksumsValid(ByteBuffer buffer) {
        int length = buffer.limit(), header = 0, segment = buffer.get(9) + length - 20;
        for (int i = 0; i < length; i += 2) {
            int word = (buffer.get(i) & 0xFF) << 8 | (i + 1 < length ? buffer.get(i + 1) & 0xFF : 0);
            header += i < 20 ? word : 0;
            segment += i < 12 ? 0 : word;
        }
        return header % 0xFFFF == 0 && segment % 0xFFFF == 0;
    }

    private static void write(byte[] packet) {
        ShadowTun.LibC.C.write(ShadowTun.device, packet, packet.length);
    }

    private static ByteBuffer read() throws Exception {
        byte[] reply = new byte[2048];
        int[] length = new int[1];
        // recv is retried until it returns a positive length, within the await limit.
        await(() -> (length[0] = ShadowTun.LibC.C.recv(ShadowTun.device, reply, reply.length, 0x40)) > 0);
        ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOf(reply, length[0]));
        // ICMP replies (protocol 1) skip the check, because checksumsValid only applies the TCP
        // and UDP pseudo-header sum.
        assertTrue(reply[9] == 1 || checksumsValid(buffer));
        return buffer;
    }

    /**
     * Checks that the reply goes to port 4000 (offset 22) and carries the query ID (offset 28),
     * then positions the buffer at its last four bytes, the address of an A answer.
     */
    private static ByteBuffer ask(int id, String name, int type) throws Exception {
        write(udp("198.18.1.1", 4000, "127.0.0.2", 53, dns(id, name, type)));
        ByteBuffer reply = read();
        assertEquals(4000, reply.getShort(22));
        assertEquals(id, reply.getShort(28));
        return reply.position(reply.limit() - 4);
    }

    @Test
    public void aQueriesGetOneOverlayAddressPerName() throws Exception {
        int first = ask(1, "alpha.vnet.example", 1).getInt();
        int second = ask(2, "beta.vnet.example", 1).getInt();
        assertEquals(first, ask(3, "alpha.vnet.example", 1).getInt());
        assertNotEquals(first, second);
        assertEquals(198 << 8 | 18, second >>> 17 << 1);
    }

    @Test
    public void aaaaQueriesGetNoRecords() throws Exception {
        ByteBuffer reply = ask(4, "alpha.vnet.example", 28);
        // Offset 31 holds the low nibble of the response code (0 means no error), and offset 34 is
        // the answer count.
        assertEquals(0, reply.get(31) & 15);
        assertEquals(0, reply.getShort(34));
    }

    @Test
    public void ptrQueriesGiveHandedOutNamesBack() throws Exception {
        int address = ask(5, "gamma.vnet.example", 1).getInt();
        // The reverse name puts the last two octets first, followed by the fixed 18.198 prefix.
        ByteBuffer reply = ask(6, (address & 255) + "." + (address >> 8 & 255) + ".18.198.in-addr.arpa", 12);
        // The wire form of "gamma.vnet.example" is 20 bytes, and it must end the reply
        // uncompressed.
        assertEquals(ByteBuffer.wrap(dns(0, "gamma.vnet.example", 12), 12, 20), reply.position(reply.limit() - 20));
        assertEquals("NXDOMAIN", 3, ask(7, "254.255.19.198.in-addr.arpa", 12).get(31) & 15);
    }

    @Test
    public void echoRequestsToThePeerComeBackAsReplies() throws Exception {
        byte[] echo = {8, 0, 0x18, (byte) 0xB7, 0, 0x77, 0, 1, 'p', 'i', 'n', 'g'};
        write(ip(1, "198.18.1.1", "198.18.0.9", echo));
        // Type 8 becomes 0, which lowers the sum by 0x0800, so the checksum rises from 0x18B7 to
        // 0x20B7. The reply must also keep a zero IP checksum to match ip().
        echo[0] = 0;
        echo[2] = 0x20;
        assertArrayEquals(ip(1, "198.18.0.9", "198.18.1.1", echo), read().array());
    }

    @Test
    public void packetsThatTheInterfaceRefusesAreDropped() throws Exception {
        Queue<ByteBuffer> queue = ReflectionHelpers.getField(controller.get(), "networkToDeviceQueue");
        // A 1 MiB packet is queued ahead of the echo, and the echo reply must still arrive.
        queue.offer(ByteBuffer.allocate(1 << 20).position(1 << 20));
        echoRequestsToThePeerComeBackAsReplies();
    }

    @Test
    public void otherUdpQueriesGetTheServersAnswers() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53))) {
            DatagramPacket received = new DatagramPacket(new byte[512], 512);
            for (int id = 1; id <= 2; id++) {
                byte[] query = dns(id, "example.org", 1);
                write(udp("198.18.1.1", 4100, "127.0.0.2", 53, query));
                server.receive(received);
                // Sets the response bit on both the reply and the expected copy, so the two
                // compare equal.
                received.getData()[2] = query[2] |= 0x80;
                server.send(received);
                ByteBuffer reply = read();
                // Both checksums were validated by read() and are zeroed so the bytes match udp(),
                // which writes zeros.
                reply.putShort(10, (short) 0).putShort(26, (short) 0);
                assertArrayEquals(udp("127.0.0.2", 53, "198.18.1.1", 4100, query), reply.array());
            }
        }
    }

    //TCPはサービスのTCPOutputに渡し、返るパケットはTUNから読む
    private Queue<Packet> tcpQueue() {
        return ReflectionHelpers.getField(controller.get(), "deviceToNetworkTCPQueue");
    }

    private Packet send(Packet packet, int flags) throws Exception {
        tcpQueue().offer(packet);
        return next(flags);
    }

    private Packet next(int flags) throws Exception {
        Packet packet = new Packet(read());
        assertEquals(flags, packet.tcpHeader.flags);
        return packet;
    }

    @Test
    public void tcpConnectionsOpenCarryDataAndClose() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            int port = server.getLocalPort();
            byte[] message = dns(1, "example.org", 1);
            // A SYN with seq 100 gets SYN|ACK; that sequence plus one is where our data starts.
            long sequence = send(tcp(port, SYN, 100, 0), SYN | ACK).tcpHeader.sequenceNumber + 1;
            Packet ack = send(tcp(port, PSH | ACK, 101, sequence, message), ACK);
            // The 29-byte message must be acknowledged as 101 + 29 = 130.
            assertEquals(101 + message.length, ack.tcpHeader.acknowledgementNumber);
            Socket peer = server.accept();
            assertArrayEquals(message, peer.getInputStream().readNBytes(message.length));

            peer.getOutputStream().write(message);
            Packet data = next(PSH | ACK);
            assertEquals(sequence, data.tcpHeader.sequenceNumber);
            // The parsed buffer sits at the payload, so equals compares only the relayed bytes.
            assertEquals(ByteBuffer.wrap(message), data.backingBuffer);
            // The channel is still open, so the device's FIN is answered with FIN|ACK, and the
            // server then reads end of stream.
            send(tcp(port, FIN | ACK, 101 + message.length, sequence + message.length), FIN | ACK);
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void resetsAndUnknownConnectionsEndWithRst() throws Exception {
        // Port 9 has no connection, so one byte with seq 5 gets RST|ACK acknowledging 6.
        assertEquals(6, send(tcp(9, ACK, 5, 77, "x".getBytes()), RST | ACK).tcpHeader.acknowledgementNumber);
        try (ServerSocket server = new ServerSocket(0)) {
            send(tcp(server.getLocalPort(), SYN, 100, 0), SYN | ACK);
            // An RST gets no reply, so it is queued without reading; the accepted socket then sees
            // end of stream.
            tcpQueue().offer(tcp(server.getLocalPort(), RST, 101, 0));
            assertEquals(-1, server.accept().getInputStream().read());
        }
    }
}
