package com.example.VnProject;

import android.net.VpnService;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

//端末からのUDPパケットを保護したソケットで宛先に送る
public class UDPOutput implements Runnable {
    private static final String TAG = UDPOutput.class.getSimpleName();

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
                vpnService.protect(channel.socket());
                try {
                    channel.connect(new InetSocketAddress(packet.ip4Header.destinationAddress, packet.udpHeader.destinationPort));
                    channel.write(packet.backingBuffer);
                    channel.configureBlocking(false);
                    //応答はUDPInputがこのパケットを元に組み立てる
                    channel.register(selector, SelectionKey.OP_READ, packet);
                    selector.wakeup();
                } catch (IOException e) {
                    Log.w(TAG, "Connection error: " + packet.ip4Header.destinationAddress, e);
                    channel.close();
                }
            }
        } catch (InterruptedException e) {
            Log.i(TAG, "Stopping");
        } catch (IOException e) {
            Log.w(TAG, e.toString(), e);
        }
    }
}
