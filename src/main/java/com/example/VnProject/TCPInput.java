package com.example.VnProject;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

//宛先からのデータと終了を端末へのパケットにする
public class TCPInput implements Runnable {
    private static final String TAG = TCPInput.class.getSimpleName();
    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.TCP_HEADER_SIZE;
    private static final int MTU = 1400;

    private final ConcurrentLinkedQueue<ByteBuffer> outputQueue;
    private final Selector selector;

    public TCPInput(ConcurrentLinkedQueue<ByteBuffer> outputQueue, Selector selector) {
        this.outputQueue = outputQueue;
        this.selector = selector;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                selector.select();
            } catch (IOException e) {
                Log.w(TAG, e.toString(), e);
                continue;
            }
            Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
            while (keys.hasNext()) {
                SelectionKey key = keys.next();
                keys.remove();
                if (!key.isValid() || !key.isReadable()) continue;
                TCPOutput.Connection connection = (TCPOutput.Connection) key.attachment();
                ByteBuffer buffer = ByteBufferPool.acquire();
                buffer.position(HEADER_SIZE).limit(MTU);
                try {
                    int readBytes = connection.channel.read(buffer);
                    if (readBytes < 0) {
                        connection.channel.close();
                        connection.send(buffer, Packet.FIN | Packet.ACK, 0);
                    } else {
                        connection.send(buffer, Packet.PSH | Packet.ACK, readBytes);
                    }
                } catch (IOException e) {
                    Log.w(TAG, e.toString(), e);
                    connection.send(Packet.RST | Packet.ACK);
                    connection.close();
                }
            }
        }
    }
}
