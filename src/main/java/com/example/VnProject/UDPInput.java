/*
 * Turns upstream UDP replies into device packets. For each readable channel registered by
 * UDPOutput, it reads one datagram into a pooled buffer behind 28 bytes of header room, swaps the
 * ends of the attached query packet, writes the IPv4 and UDP headers and queues the buffer. An
 * IOException skips the rest of that round.
 */
package com.example.VnProject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPInput implements Runnable {
    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;

    public UDPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid() || !key.isReadable()) continue;
                    // try-with-resources closes the channel after this single read, which also
                    // cancels its key, so each query gets at most one reply datagram.
                    try (DatagramChannel channel = (DatagramChannel) key.channel()) {
                        ByteBuffer buffer = ByteBufferPool.acquire();
                        buffer.position(Packet.IP4_HEADER_SIZE + Packet.UDP_HEADER_SIZE);
                        int readBytes = channel.read(buffer);
                        Packet packet = (Packet) key.attachment();
                        packet.swapSourceAndDestination();
                        packet.updateUDPBuffer(buffer, readBytes);
                        outputQueue.offer(buffer);
                    }
                }
            } catch (IOException e) {
            }
        }
    }
}
