/*
 * Sends each UDP packet from inputQueue on a new DatagramChannel connected to the packet's
 * destination address and port. It then registers the channel for reads with the packet attached,
 * so that UDPInput can build the reply from it.
 */
package com.example.VnProject;

import android.net.VpnService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPOutput implements Runnable {

    private final ConcurrentLinkedQueue<Packet> inputQueue;
    private final Selector selector;
    private final VpnService vpnService;

    public UDPOutput(ConcurrentLinkedQueue<Packet> inputQueue, Selector selector, VpnService vpnService) {
        this.inputQueue = inputQueue;
        this.selector = selector;
        this.vpnService = vpnService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                Packet packet = inputQueue.poll();
                if (packet == null) {
                    Thread.sleep(10);
                    continue;
                }
                DatagramChannel channel = DatagramChannel.open();
                // protect sends this socket's traffic around the VPN, so it does not loop back
                // into the tun interface.
                vpnService.protect(channel.socket());
                try {
                    channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
                    // Parsing left the position just after the UDP header, so only the payload is
                    // written.
                    channel.write(packet.backingBuffer);
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_READ, packet);
                    selector.wakeup();
                } catch (IOException e) {
                    // On failure the channel is closed and the packet dropped; an interrupt, or a
                    // failure to open a channel, ends the loop.
                    channel.close();
                }
            }
        } catch (InterruptedException | IOException e) {
        }
    }
}
