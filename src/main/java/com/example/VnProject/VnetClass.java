/*
 * Binds the native Vnet library through JNA and defines the Java callbacks it invokes. The DNS
 * wrappers take a raw query with its parsed name, wire length, type, ID and port, and answer
 * through ACKListener. ACKListener wraps each answer in IPv4 and UDP headers built from the query
 * packet and queues it. PnicCapMListener queues native packets as they are delivered, and
 * DREListener and StopListener only log.
 */
package com.example.VnProject;

import android.util.Log;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VnetClass {
    //libVnetが呼び続けるのでGCさせない
    private static Clibrary.PnicCapMListener pnicCapMListener;

    public interface Clibrary extends Library {
        /**
         * The library is loaded when the interface is first initialised, so the first use of
         * INSTANCE fails if it cannot be found.
         */
        Clibrary INSTANCE = Native.load("Vnet", Clibrary.class);

        void AndroidEnVnicDNSWrapper(ACKListener ack, DREListener dre, byte[] packet, String q_domain,
                                     int label_length, int q_type, int id, int port);

        void AndroidEnVnicAAAADNSWrapper(ACKListener ack, byte[] packet, String q_domain,
                                         int label_length, int q_type, int id, int port);

        void AndroidEnVnicPTRDNSWrapper(ACKListener ack, byte[] packet, String q_address, int label_length);

        void AndroidVnicPacWrapper(byte[] packet, String destination, int length);

        void AndroidPnicCapMWrapper(PnicCapMListener listener);

        void AndroidEnEndWrapper(StopListener listener);

        class ACKListener implements Callback {
            private final ConcurrentLinkedQueue<ByteBuffer> queue;
            private final Packet packet;

            public ACKListener(ConcurrentLinkedQueue<ByteBuffer> queue, Packet packet) {
                this.queue = queue;
                this.packet = packet;
            }

            public void invoke(Pointer answer, int length) {
                ByteBuffer buffer = ByteBufferPool.acquire();
                // The answer is placed at offset 28, behind the room that updateUDPBuffer fills
                // with headers; length counts the payload only.
                answer.read(0, buffer.array(), Packet.IP4_HEADER_SIZE + Packet.UDP_HEADER_SIZE, length);
                packet.swapSourceAndDestination();
                packet.updateUDPBuffer(buffer, length);
                queue.offer(buffer);
            }
        }

        class DREListener implements Callback {
            public void invoke(int rcode) {
                Log.d("vnet", "DNS rcode " + rcode);
            }
        }

        class PnicCapMListener implements Callback {
            private final ConcurrentLinkedQueue<ByteBuffer> queue;

            public PnicCapMListener(ConcurrentLinkedQueue<ByteBuffer> queue) {
                this.queue = queue;
                // Each construction replaces the instance held in the static field.
                pnicCapMListener = this;
            }

            public void invoke(Pointer packet, int length) {
                ByteBuffer buffer = ByteBufferPool.acquire();
                // Native bytes are copied unchanged from offset 0, so they must already form a
                // whole IP packet. The position then marks the packet end, the same convention
                // that fillHeader leaves.
                packet.read(0, buffer.array(), 0, length);
                buffer.position(length);
                queue.offer(buffer);
            }
        }

        class StopListener implements Callback {
            public void invoke() {
                Log.i("vnet", "libVnet stopped");
            }
        }
    }
}
