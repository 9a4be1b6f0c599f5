package com.example.VnProject;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

//宛先からの応答をUDPパケットにして端末へのキューに入れる
public class UDPInput implements Runnable {
    private static final String TAG = UDPInput.class.getSimpleName();
    private static final int HEADER_SIZE = Packet.IP4_HEADER_SIZE + Packet.UDP_HEADER_SIZE;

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
                    //1つの問い合わせに1つの応答
                    try (DatagramChannel channel = (DatagramChannel) key.channel()) {
                        ByteBuffer buffer = ByteBufferPool.acquire();
                        buffer.position(HEADER_SIZE);
                        int readBytes = channel.read(buffer);
                        Packet packet = (Packet) key.attachment();
                        packet.swapSourceAndDestination();
                        packet.updateUDPBuffer(buffer, readBytes);
                        outputQueue.offer(buffer);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, e.toString(), e);
            }
        }
    }
}
