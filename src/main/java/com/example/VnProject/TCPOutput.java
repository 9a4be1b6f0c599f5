/*
 * Ends device TCP sessions locally and relays them over real sockets, keeping one Connection per
 * destination and device source port. The device is answered with SYN|ACK, ACK, FIN and RST
 * segments built from its first packet with the ends swapped. Payload is written with blocking
 * writes, and each channel is registered for reads on the selector that TCPInput serves.
 */
package com.example.VnProject;

import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPOutput implements Runnable {

    private final ConcurrentLinkedQueue<Packet> inputQueue;
    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;
    private final VpnService vpnService;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public TCPOutput(ConcurrentLinkedQueue<Packet> inputQueue, ConcurrentLinkedQueue<ByteBuffer> outputQueue,
                     Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                Packet packet = inputQueue.poll();
                if (packet == null) {
                    // An empty queue is polled again after 10 ms; an interrupt ends the loop
                    // either through the flag or by breaking the sleep.
                    Thread.sleep(10);
                    continue;
                }
                relay(packet);
            }
        } catch (InterruptedException e) {
        }
    }

    private void relay(Packet packet) {
        Packet.TCPHeader tcp = packet.tcpHeader;
        ByteBuffer payload = packet.backingBuffer;
        int fin = tcp.flags & Packet.FIN;
        InetSocketAddress destination = new InetSocketAddress(packet.ip4Header.destinationAddress, tcp.destinationPort);
        String key = destination + ":" + tcp.sourcePort;
        Connection connection = connections.get(key);
        // Packets for an unknown connection that carry no SYN, no payload and no FIN are dropped
        // without a reply.
        if (connection == null && (tcp.flags & Packet.SYN) == 0 && !payload.hasRemaining() && fin == 0) return;
        if (connection == null) {
            packet.swapSourceAndDestination();
            // Our first sequence number is the device's acknowledgement, and the expected number
            // counts payload and FIN. For example, an unknown segment with seq 5 and one byte is
            // reset with acknowledgement 6.
            connection = new Connection(key, packet, tcp.acknowledgementNumber, tcp.sequenceNumber + payload.remaining() + fin);
            if ((tcp.flags & Packet.SYN) == 0) {
                connection.send(Packet.RST | Packet.ACK);
                return;
            }
            // The initial sequence number is random in 0 to 2^32 - 1. The device's SYN uses up one
            // number, so a SYN with seq 100 is acknowledged as 101.
            connection.mySequenceNumber = (long) (Math.random() * 0xFFFFFFFFL);
            connection.theirSequenceNumber++;
            try {
                connection.channel = SocketChannel.open();
                vpnService.protect(connection.channel.socket());
                // connect blocks, so SYN|ACK goes out only after the remote end has accepted; a
                // failed connect answers with RST|ACK instead.
                connection.channel.connect(destination);
                connection.send(Packet.SYN | Packet.ACK);
                // A channel must be non-blocking before it can be registered with a selector.
                connection.channel.configureBlocking(false);
                connections.put(key, connection);
                connection.channel.register(selector, SelectionKey.OP_READ, connection);
                // Wakes the select in TCPInput so that its next round includes the new key.
                selector.wakeup();
            } catch (IOException e) {
                connection.reset();
            }
        } else if ((tcp.flags & Packet.RST) != 0) {
            connection.close();
        } else if (payload.hasRemaining() || fin != 0) {
            try {
                // Only the low 32 bits are compared, so wrapped values still match. Repeated or
                // out-of-order data is not written and is only answered with the current
                // acknowledgement.
                if ((int) tcp.sequenceNumber == (int) connection.theirSequenceNumber) {
                    connection.theirSequenceNumber += payload.remaining() + fin;
                    while (payload.hasRemaining()) connection.channel.write(payload);
                }
                if (fin != 0) {
                    // When TCPInput has already seen end of stream, it has closed the channel and
                    // sent its own FIN, so only an ACK is due here.
                    connection.send(connection.channel.isOpen() ? Packet.FIN | Packet.ACK : Packet.ACK);
                    connection.close();
                } else {
                    connection.send(Packet.ACK);
                }
            } catch (IOException e) {
                connection.reset();
            }
        }
    }

    class Connection {
        final String key;
        final Packet reference;
        SocketChannel channel;
        long mySequenceNumber;
        long theirSequenceNumber;

        Connection(String key, Packet reference, long mySequenceNumber, long theirSequenceNumber) {
            this.key = key;
            this.reference = reference;
            this.mySequenceNumber = mySequenceNumber;
            this.theirSequenceNumber = theirSequenceNumber;
        }

        void send(int flags) {
            send(ByteBufferPool.acquire(), flags, 0);
        }

        /**
         * Both the TCPOutput and TCPInput threads call this, so the header write and the sequence
         * advance share one lock. A SYN or FIN counts as one: a bare FIN|ACK advances by 1, and
         * PSH|ACK with 1360 bytes advances by 1360.
         */
        synchronized void send(ByteBuffer buffer, int flags, int payloadSize) {
            reference.updateTCPBuffer(buffer, flags, mySequenceNumber, theirSequenceNumber, payloadSize);
            mySequenceNumber += payloadSize + ((flags & (Packet.SYN | Packet.FIN)) != 0 ? 1 : 0);
            outputQueue.offer(buffer);
        }

        void reset() {
            send(Packet.RST | Packet.ACK);
            close();
        }

        /**
         * channel is still null when an RST goes out before any socket was opened. Removing the
         * map entry makes the next packet for these endpoints start a new connection.
         */
        void close() {
            connections.remove(key);
            try {
                if (channel != null) channel.close();
            } catch (IOException e) {
            }
        }
    }
}
