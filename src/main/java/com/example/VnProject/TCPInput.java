/*
 * Moves downstream TCP data to the device. For each readable key on the selector it shares with
 * TCPOutput, it reads into a pooled buffer behind 40 bytes of header room and hands the buffer to
 * the attached Connection, whose send writes the headers and queues it. End of stream becomes
 * FIN|ACK and a read error becomes a reset.
 */
package com.example.VnProject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TCPInput implements Runnable {
    private final Selector selector;

    // outputQueue is not kept: replies go to the same queue through TCPOutput.Connection.send
    public TCPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.selector = selector;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                selector.select();
            } catch (IOException e) {
                continue;
            }
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                // Selected keys have to be removed by hand, or the same key is returned again by
                // the next select.
                keys.remove();
                if (!key.isValid() || !key.isReadable()) continue;
                TCPOutput.Connection connection = (TCPOutput.Connection) key.attachment();
                ByteBuffer buffer = ByteBufferPool.acquire();
                // A limit of 1400 caps each packet at 1400 bytes, so one read carries at most 1400
                // - 40 = 1360 payload bytes.
                buffer.position(Packet.IP4_HEADER_SIZE + Packet.TCP_HEADER_SIZE).limit(1400);
                try {
                    int readBytes = connection.channel.read(buffer);
                    if (readBytes < 0) {
                        connection.channel.close();
                        connection.send(buffer, Packet.FIN | Packet.ACK, 0);
                    } else {
                        connection.send(buffer, Packet.PSH | Packet.ACK, readBytes);
                    }
                } catch (IOException e) {
                    connection.reset();
                }
            }
        }
    }
}
