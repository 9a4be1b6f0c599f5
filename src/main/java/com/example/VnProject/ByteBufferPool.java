/*
 * Recycles 16384-byte heap buffers across threads through a lock-free queue. acquire reuses a
 * released buffer or allocates a new one, and release resets position and limit before pooling the
 * buffer again.
 */
package com.example.VnProject;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ByteBufferPool {
    private static final int BUFFER_SIZE = 16384;
    private static final ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        return buffer == null ? ByteBuffer.allocate(BUFFER_SIZE) : buffer;
    }

    public static void release(ByteBuffer buffer) {
        buffer.clear();
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }
}
