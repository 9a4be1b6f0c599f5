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
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import static com.example.VnProject.Packets.*;
import static org.junit.Assert.*;

//起動したサービスのTUNにパケットを書き、出てくるパケットを読む
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTun.Builder.class, ShadowTun.Service.class})
public class LocalVPNServiceTest {
    private ServiceController<LocalVPNService> controller;
    private final ConcurrentLinkedQueue<Packet> toNetwork = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ByteBuffer> toDevice = new ConcurrentLinkedQueue<>();

    @Before
    public void startService() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DataSave", 0).edit().putString("vip", "198.18.1.1").apply();
        controller = Robolectric.buildService(LocalVPNService.class, new Intent()).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private static ByteBuffer read() throws Exception {
        byte[] reply = new byte[2048];
        int[] length = new int[1];
        await(() -> (length[0] = ShadowTun.LibC.C.recv(ShadowTun.device, reply, reply.length, 0x40)) > 0);
        return ByteBuffer.wrap(reply, 0, length[0]);
    }

    private static ByteBuffer exchange(byte[] packet) throws Exception {
        ShadowTun.LibC.C.write(ShadowTun.device, packet, packet.length);
        return read();
    }

    private static ByteBuffer ask(int id, String name, int type) throws Exception {
        ByteBuffer reply = exchange(udp("198.18.1.1", 40000 + id, "127.0.0.2", 53, dns(id, name, type)));
        assertTrue(checksumsValid(reply));
        assertEquals(40000 + id, reply.getShort(22) & 0xFFFF);
        assertEquals(id, reply.getShort(28));
        return reply;
    }

    private static byte[] tail(ByteBuffer reply, int length) {
        return Arrays.copyOfRange(reply.array(), reply.limit() - length, reply.limit());
    }

    @Test
    public void aQueriesGetOneOverlayAddressPerName() throws Exception {
        byte[] first = tail(ask(1, "alpha.vnet.example", 1), 4);
        byte[] second = tail(ask(2, "beta.vnet.example", 1), 4);
        assertArrayEquals(first, tail(ask(3, "alpha.vnet.example", 1), 4));
        assertFalse(Arrays.equals(first, second));
        assertEquals((byte) 198, second[0]);
        assertEquals(18, second[1] & 0xFE);
    }

    @Test
    public void aaaaQueriesGetNoRecords() throws Exception {
        ByteBuffer reply = ask(4, "alpha.vnet.example", 28);
        assertEquals(0, reply.get(31) & 15);
        assertEquals(0, reply.getShort(34));
    }

    @Test
    public void ptrQueriesGiveHandedOutNamesBack() throws Exception {
        byte[] address = tail(ask(5, "gamma.vnet.example", 1), 4);
        ByteBuffer reply = ask(6, (address[3] & 255) + "." + address[2] + "." + address[1] + ".198.in-addr.arpa", 12);
        assertArrayEquals(Arrays.copyOfRange(dns(0, "gamma.vnet.example", 12), 12, 32), tail(reply, 20));
        assertEquals("NXDOMAIN", 3, ask(7, "254.255.19.198.in-addr.arpa", 12).get(31) & 15);
    }

    @Test
    public void echoRequestsToThePeerComeBackAsReplies() throws Exception {
        byte[] echo = {8, 0, 0x18, (byte) 0xB7, 0, 0x77, 0, 1, 'p', 'i', 'n', 'g'};
        ByteBuffer reply = exchange(ip(1, "198.18.1.1", "198.18.0.9", echo));
        echo[0] = 0;
        echo[2] = 0x20;
        assertArrayEquals(ip(1, "198.18.0.9", "198.18.1.1", echo), tail(reply, 32));
    }

    @Test
    public void otherUdpQueriesGetTheServersAnswers() throws Exception {
        try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53))) {
            for (int id = 1; id <= 2; id++) {
                byte[] query = dns(id, "example.org", 1);
                byte[] packet = udp("198.18.1.1", 41000, "127.0.0.2", 53, query);
                ShadowTun.LibC.C.write(ShadowTun.device, packet, packet.length);
                DatagramPacket received = new DatagramPacket(new byte[512], 512);
                server.receive(received);
                received.getData()[2] = query[2] |= 0x80;
                server.send(received);
                ByteBuffer reply = read();
                assertTrue(checksumsValid(reply));
                reply.putShort(10, (short) 0).putShort(26, (short) 0);
                assertArrayEquals(udp("127.0.0.2", 53, "198.18.1.1", 41000, query), tail(reply, reply.limit()));
            }
        }
    }

    //TCPはonCreateと同じように組んだTCPOutputとTCPInputで確かめる
    private void startRelay() throws Exception {
        Selector selector = Selector.open();
        Executors.newFixedThreadPool(2).submit(new TCPInput(toDevice, selector));
        Executors.newFixedThreadPool(2).submit(new TCPOutput(toNetwork, toDevice, selector, controller.get()));
    }

    private Packet send(int flags, int port, long sequence, long acknowledgement, byte[] payload) throws Exception {
        toNetwork.offer(packet(tcp(40000 + port % 10, port, flags, sequence, acknowledgement, payload)));
        return next();
    }

    private Packet next() throws Exception {
        await(() -> !toDevice.isEmpty());
        ByteBuffer buffer = toDevice.poll();
        buffer.flip();
        assertTrue(checksumsValid(buffer));
        return new Packet(buffer);
    }

    @Test
    public void tcpConnectionsOpenCarryDataAndClose() throws Exception {
        startRelay();
        try (ServerSocket server = new ServerSocket(0)) {
            int port = server.getLocalPort();
            Packet synAck = send(Packet.SYN, port, 100, 0, new byte[0]);
            assertEquals(Packet.SYN | Packet.ACK, synAck.tcpHeader.flags);
            assertEquals(101, synAck.tcpHeader.acknowledgementNumber);
            long sequence = synAck.tcpHeader.sequenceNumber + 1;
            byte[] message = ByteBuffer.allocate(31).putShort((short) 29).put(dns(1, "example.org", 1)).array();
            assertEquals(132, send(Packet.PSH | Packet.ACK, port, 101, sequence, message).tcpHeader.acknowledgementNumber);
            Socket peer = server.accept();
            assertArrayEquals(message, peer.getInputStream().readNBytes(31));

            peer.getOutputStream().write(message);
            Packet data = next();
            assertEquals(sequence, data.tcpHeader.sequenceNumber);
            assertEquals(ByteBuffer.wrap(message), data.backingBuffer);
            Packet fin = send(Packet.FIN | Packet.ACK, port, 132, sequence + 31, new byte[0]);
            assertEquals(Packet.FIN | Packet.ACK, fin.tcpHeader.flags);
            assertEquals(133, fin.tcpHeader.acknowledgementNumber);
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test
    public void resetsAndUnknownConnectionsEndWithRst() throws Exception {
        startRelay();
        Packet rst = send(Packet.PSH | Packet.ACK, 9, 5, 77, "x".getBytes());
        assertEquals(Packet.RST | Packet.ACK, rst.tcpHeader.flags);
        assertEquals(77, rst.tcpHeader.sequenceNumber);
        assertEquals(6, rst.tcpHeader.acknowledgementNumber);

        ServerSocket server = new ServerSocket(0);
        int port = server.getLocalPort();
        send(Packet.SYN, port, 100, 0, new byte[0]);
        toNetwork.offer(packet(tcp(40000 + port % 10, port, Packet.RST, 101, 0, new byte[0])));
        assertEquals(-1, server.accept().getInputStream().read());
        server.close();
        assertEquals("refused", Packet.RST | Packet.ACK, send(Packet.SYN, port, 100, 0, new byte[0]).tcpHeader.flags);
    }
}
