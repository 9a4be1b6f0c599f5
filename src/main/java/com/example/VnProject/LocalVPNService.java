/*
 * Runs a device VPN that reads packets from a tun interface and splits them between a native
 * library and Java socket workers. onCreate builds the interface from saved preferences, opens one
 * selector for UDP and one for TCP, creates three shared queues, and submits six tasks to a fixed
 * pool. The six tasks are the UDP and TCP input and output workers, a reader that sorts packets
 * from the tunnel, and a writer that drains replies back into it. Packets meant for ordinary
 * sockets go into the two device-to-network queues. The socket input workers and the native
 * callbacks are all given the single network-to-device queue for replies. A local "stopCall"
 * broadcast, onDestroy or task removal runs cleanup, which stops the native side, cancels the
 * tasks, closes the selectors and the interface, and broadcasts that the tunnel stopped.
 */
package com.example.VnProject;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LocalVPNService extends VpnService {

    public static final String DOMAIN = "vnet.example";

    private static final String TAG = "vnet";

    /**
     * Static so other components can poll it through isRunning() without binding. Set true in
     * onCreate before setup, and false on the stop broadcast, onDestroy and onTaskRemoved.
     */
    private static boolean isRunning = false;

    /**
     * DNS question type codes compared against q_type: A is 1, AAAA is 28, PTR is 12.
     */
    public static final int A = 1;
    public static final int AAAA = 28;
    public static final int PTR = 12;

    /**
     * Stays null until setupVPN establishes it. setupVPN builds an interface only while this is
     * null, so a second call keeps the existing one.
     */
    private ParcelFileDescriptor vpnInterface = null;

    private ExecutorService executorService;
    /**
     * Handles to the reader and writer tasks, kept so cleanup can interrupt them with
     * cancel(true); the four socket workers are stopped only by shutdownNow.
     */
    private Future runnable;
    private Future write_runnable;

    /**
     * The UDP and TCP queues carry parsed packets to the output workers, and networkToDeviceQueue
     * carries raw buffers from every producer to WriteRunnable. Cleanup nulls these fields, but
     * each task keeps the reference it was constructed with.
     */
    private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
    private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
    private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;

    /**
     * Each selector is passed to both the input and the output worker of its protocol, and is
     * closed in cleanup.
     */
    private Selector udpSelector;
    private Selector tcpSelector;

    private PendingIntent pendingIntent;
    private BroadcastReceiver stopReceiver;

    /**
     * Holds the flags from the last onStartCommand; onDestroy passes this value to stopForeground.
     */
    private int flags = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered before any setup, so a local "stopCall" broadcast can stop the service even
        // while it is starting. It is unregistered only in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                cleanup();
                isRunning = false;
                stopSelf();
            }
        }, new IntentFilter("stopCall"));

        isRunning = true;
        // Must come before the submits, because the reader and the writer both take the
        // interface's file descriptor.
        setupVPN();

        try {
            udpSelector = Selector.open();
            tcpSelector = Selector.open();
            deviceToNetworkUDPQueue = new ConcurrentLinkedQueue<>();
            deviceToNetworkTCPQueue = new ConcurrentLinkedQueue<>();
            networkToDeviceQueue = new ConcurrentLinkedQueue<>();

            // The pool size matches the six submitted tasks, so each long-running loop gets its
            // own thread and none waits in the pool queue.
            executorService = Executors.newFixedThreadPool(6);
            executorService.submit(new UDPInput(networkToDeviceQueue, udpSelector));
            executorService.submit(new UDPOutput(deviceToNetworkUDPQueue, udpSelector, this));
            executorService.submit(new TCPInput(networkToDeviceQueue, tcpSelector));
            executorService.submit(new TCPOutput(deviceToNetworkTCPQueue, networkToDeviceQueue, tcpSelector, this));
            // The reader and the writer share one file descriptor: the reader only reads from it
            // and the writer only writes to it.
            runnable = executorService.submit(new VPNRunnable(vpnInterface.getFileDescriptor(),
                    deviceToNetworkUDPQueue, deviceToNetworkTCPQueue, networkToDeviceQueue));
            write_runnable = executorService.submit(new WriteRunnable(networkToDeviceQueue,
                    vpnInterface.getFileDescriptor()));
            Log.i(TAG, "Started");
        } catch (IOException e) {
            Log.e(TAG, "Error starting service", e);
            cleanup();
        }
    }

    private void setupVPN() {
        if (vpnInterface == null) {
            SharedPreferences data = getSharedPreferences("DataSave", Context.MODE_PRIVATE);

            String vip_addr = data.getString("vip", "0.0.0.0");
            String dns_addr = data.getString("dns", "0.0.0.0");
            VpnService.Builder builder = new VpnService.Builder();

            builder.addAddress(vip_addr, 15);

            builder.addDnsServer("208.67.222.222");
            builder.addDnsServer("208.67.222.220");

            builder.addRoute("208.67.222.222", 32);
            builder.addRoute("208.67.222.220", 32);

            builder.addRoute("198.18.0.0", 15);

            // Caps each packet read from the tunnel at 1400 bytes.
            builder.setMtu(1400);

            vpnInterface = builder.setSession(getString(R.string.app_name))
                    .setConfigureIntent(pendingIntent).establish();
        }
    }

    /**
     * A null intent returns START_NOT_STICKY without going to the foreground. Otherwise the
     * service posts a foreground notification that opens MainActivity. It returns
     * START_REDELIVER_INTENT so a killed service is restarted with its last intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return Service.START_NOT_STICKY;
        this.flags = flags;

        // From API 26 a channel must exist before a notification is posted on it. Creating the
        // same channel id again only updates it, so this can safely run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String id = "VNET";  //通知チャンネルのID
            String name = "お知らせ";  //通知チャンネルの名前
            int importance = NotificationManager.IMPORTANCE_DEFAULT;  //デフォルトの通知重要度
            NotificationChannel channel = new NotificationChannel(id,name,importance);  //通知チャンネルのインスタンスを渡して生成

            channel.setDescription("VNET起動中");

            NotificationManager manager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);  //NotificationManagerのインスタンスを取得
            manager.createNotificationChannel(channel);

            Intent launch_app = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0, launch_app, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);

            Notification notification = builder.setContentIntent(pending_intent)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setTicker("")
                    .setAutoCancel(true)
                    .setContentTitle("VNET")
                    .setContentText("VNET起動中")
                    .build();

            // Uses startId as the notification id, while the older branch uses 1. startId starts
            // at 1, and startForeground rejects an id of 0.
            startForeground(startId, notification);

        } else {
            Intent launch_app = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pending_intent = PendingIntent.getActivity(this, 0, launch_app, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "VNET");
            Notification notification = builder
                    .setContentIntent(pending_intent)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setColor(getApplicationContext().getColor(R.color.vnet_color))
                    .setContentTitle("VNET")
                    .setContentText("VNET起動中")
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .build();

            startForeground(1, notification);
        }

        return Service.START_REDELIVER_INTENT;

    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Unregisters the stop receiver first, so a broadcast arriving during teardown no longer
     * reaches this service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

        isRunning = false;

        cleanup();

        stopForeground(this.flags);

        Log.i(TAG, "Stopped");
    }

    /**
     * Removing the task from recents tears down the tunnel and clears isRunning. It does not call
     * stopSelf and does not unregister the receiver.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        isRunning = false;
        cleanup();

        Log.i(TAG, "Stopped");
    }

    /**
     * Tells the native library to stop through AndroidEnEndWrapper first. Then it interrupts the
     * reader and writer, drops pooled buffers, closes the selectors and the interface, and
     * interrupts the remaining workers with shutdownNow. Last, it sends a local
     * "VnProject.TunStop" broadcast so listeners learn that the tunnel is gone.
     */
    public void cleanup() {
        Log.i(TAG, "cleanup");
        final VnetClass.Clibrary.StopListener stopListener = new VnetClass.Clibrary.StopListener();
        VnetClass.Clibrary.INSTANCE.AndroidEnEndWrapper(stopListener);

        runnable.cancel(true);
        write_runnable.cancel(true);
        ByteBufferPool.clear();
        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue = null;
        closeResources(udpSelector, tcpSelector, vpnInterface);
        executorService.shutdownNow();

        try {
            Log.d(TAG, String.valueOf(executorService.isShutdown()));
            vpnInterface.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("VnProject.TunStop"));
    }

    /**
     * Closes each argument in turn and swallows IOException, so one failed close does not skip the
     * rest. A null argument throws NullPointerException.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                resource.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads packets from the tunnel and routes each one. IPv4 A or AAAA questions for DOMAIN, and
     * PTR questions containing "198.in-addr.arpa", go to native resolvers whose ACKListener posts
     * to networkToDeviceQueue. Other DNS goes to the UDP queue. TCP to the two resolver addresses
     * goes to the TCP queue. Non-DNS UDP, ICMP and other TCP go raw to AndroidVnicPacWrapper. IPv6
     * UDP and TCP go to the Java queues, and everything else is dropped.
     */
    private static class VPNRunnable implements Runnable {
        private final ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
        private final ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
        private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
        private final FileDescriptor vpnFileDescriptor;
        /**
         * A single DREListener is reused for every A query during this reader's lifetime, unlike
         * the ACKListener, which is created fresh for each packet.
         */
        private final VnetClass.Clibrary.DREListener dre_callback;

        private static final String TAG = VPNRunnable.class.getSimpleName();

        public VPNRunnable(FileDescriptor vpnFileDescriptor,
                           ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue,
                           ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue,
                           ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnFileDescriptor = vpnFileDescriptor;
            this.deviceToNetworkUDPQueue = deviceToNetworkUDPQueue;
            this.deviceToNetworkTCPQueue = deviceToNetworkTCPQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;
            this.dre_callback = new VnetClass.Clibrary.DREListener();
        }

        @Override
        public void run() {
            Log.i(TAG, "Started");
            //仮想デバイスと物理デバイスでデータをやり取りするための入出力ファイル作成
            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();
            //Clibraryに共有物理デバイスからの受信コールバックセット
            VnetClass.Clibrary.PnicCapMListener Pnic_callback = new VnetClass.Clibrary.PnicCapMListener(networkToDeviceQueue);
            // Registered once before the loop starts, which gives packets from the native side a
            // path into networkToDeviceQueue.
            VnetClass.Clibrary.INSTANCE.AndroidPnicCapMWrapper(Pnic_callback);

            try {
                //パケットの中身に処理
                ByteBuffer bufferToNetwork = null;
                // True means the last buffer was handed off, so a fresh one is acquired. False
                // means the old buffer is cleared and reused. It starts true so the first pass
                // acquires a buffer.
                boolean dataSent = true;

                while (!Thread.interrupted()) {
                    if (dataSent) {
                        bufferToNetwork = ByteBufferPool.acquire();
                    } else {
                        bufferToNetwork.clear();
                    }
                    //仮想デバイスからの受信
                    int readBytes = vpnInput.read(bufferToNetwork);
                    if (readBytes > 0) {
                        dataSent = true;

                        //受信したパケットのデータ設定
                        bufferToNetwork.flip();
                        Packet packet = new Packet(bufferToNetwork);

                        //不明なデータは全て破棄
                        if (packet.ip4Header.version == 4) {
                            if (packet.isUDP()) {
                                if (packet.isDNS()) {
                                    if (packet.dnsPacket.q_domain.contains(DOMAIN)) {
                                        if (packet.dnsPacket.q_type == A) {
                                            //バイナリデータをlibVnetのC言語に投げる
                                            Log.i("vnet", "AndroidEnVnicDNSWrapper");
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                            // Passes the whole backing array together with the
                                            // parsed DNS fields and the client's source port. The
                                            // native side replies through ack_callback.
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicDNSWrapper(
                                                    ack_callback,
                                                    dre_callback,
                                                    bufferToNetwork.array(),
                                                    packet.dnsPacket.q_domain,
                                                    packet.dnsPacket.label_length,
                                                    packet.dnsPacket.q_type,
                                                    packet.dnsPacket.ID,
                                                    packet.udpHeader.sourcePort
                                            );
                                        } else if (packet.dnsPacket.q_type == AAAA) {
                                            Log.i("vnet", "AndroidEnVnicAAAADNSWrapper");
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicAAAADNSWrapper(
                                                    ack_callback,
                                                    bufferToNetwork.array(),
                                                    packet.dnsPacket.q_domain,
                                                    packet.dnsPacket.label_length,
                                                    packet.dnsPacket.q_type,
                                                    packet.dnsPacket.ID,
                                                    packet.udpHeader.sourcePort
                                            );
                                        } else {
                                            deviceToNetworkUDPQueue.offer(packet);
                                        }
                                    } else {
                                        if (packet.dnsPacket.q_type == PTR && packet.dnsPacket.q_domain.contains("198.in-addr.arpa")) {
                                            Log.i("vnet", "AndroidEnVnicPTRDNSWrapper:" + packet.dnsPacket.q_domain);
                                            VnetClass.Clibrary.ACKListener ack_callback = new VnetClass.Clibrary.ACKListener(networkToDeviceQueue, packet);
                                            VnetClass.Clibrary.INSTANCE.AndroidEnVnicPTRDNSWrapper(
                                                    ack_callback,
                                                    bufferToNetwork.array(),
                                                    packet.dnsPacket.q_domain.replace(".in-addr.arpa", ""),
                                                    packet.dnsPacket.label_length
                                            );
                                        } else {
                                            deviceToNetworkUDPQueue.offer(packet);
                                        }
                                    }

                                } else {
                                    //バイナリデータをlibVnetのC言語に投げる
                                    Log.d("vnet", "CapM受信");
                                    // Hands over the raw bytes, the destination as dotted text,
                                    // and the real packet length taken from readBytes.
                                    VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }
                            } else if (packet.isTCP()) {
                                // InetAddress.toString gives "/" plus the address when no host
                                // name is set, which is why the leading slash is compared. Only
                                // TCP to the two routed resolvers takes the Java TCP path.
                                if (packet.ip4Header.destinationAddress.toString().equals("/208.67.222.220") || packet.ip4Header.destinationAddress.toString().equals("/208.67.222.222")) {
                                    deviceToNetworkTCPQueue.offer(packet);
                                } else {
                                    //バイナリデータをlibVnetのC言語に投げる
                                    VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                                }

                            } else if (packet.isICMP()) {
                                VnetClass.Clibrary.INSTANCE.AndroidVnicPacWrapper(bufferToNetwork.array(), packet.ip4Header.destinationAddress.getHostAddress(), readBytes);
                            } else {
                                // Other IPv4 protocols are dropped, and the same buffer is reused
                                // after a 10 ms pause.
                                dataSent = false;
                            }
                        } else if (packet.ip4Header.version == 6) {
                            if (packet.isUDP()) {
                                deviceToNetworkUDPQueue.offer(packet);
                            } else if (packet.isTCP()) {
                                deviceToNetworkTCPQueue.offer(packet);
                            }else{
                                dataSent = false;
                            }
                        }else{
                            dataSent = false;
                        }

                    } else {
                        dataSent = false;
                    }
                    // Sleeps only after a pass that handed nothing off, so bursts are drained back
                    // to back while an idle tunnel is polled every 10 ms. An interrupt from
                    // cancel(true) ends the loop here or at the loop check.
                    if (!dataSent) Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Stopping");
            } catch (IOException e) {
                Log.w(TAG, e.toString(), e);
            } finally {
                LocalVPNService.closeResources(vpnInput, vpnOutput);
            }
        }
    }

    /**
     * Polls networkToDeviceQueue, flips each buffer and writes it to the tun descriptor, then
     * sleeps 10 ms. Because this flips, every producer must leave its buffer with the position at
     * the end of the packet.
     */
    private static class WriteRunnable implements Runnable {
        FileChannel vpnOutput = null;
        private final ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
        private final FileDescriptor vpnFileDescriptor;

        public WriteRunnable(ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue, FileDescriptor vpnFileDescriptor) {
            this.networkToDeviceQueue = networkToDeviceQueue;
            this.vpnFileDescriptor = vpnFileDescriptor;

            vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();
        }

        @Override
        public void run() {
            ByteBuffer bufferFromNetwork = null;
            // The loop exits only on interrupt. Both sleeps return on InterruptedException, and
            // the inner loop checks the flag without clearing it.
            while (!Thread.interrupted()) {
                if (networkToDeviceQueue.isEmpty()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                while (!networkToDeviceQueue.isEmpty() && !Thread.currentThread().isInterrupted()) {
                    //NetworkToDevice Packetを順番に処理してVPNトンネルに書き込む
                    bufferFromNetwork = networkToDeviceQueue.poll();
                    if (bufferFromNetwork != null) {
                        bufferFromNetwork.flip();
                        // A write may send only part of the buffer, so it repeats until nothing
                        // remains. An IOException abandons only the rest of the current packet.
                        while (bufferFromNetwork.hasRemaining()) {
                            try {
                                vpnOutput.write(bufferFromNetwork);
                            } catch (IOException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    bufferFromNetwork.clear();
                }
                // Returns the last buffer polled in this batch to ByteBufferPool before pausing.
                ByteBufferPool.release(bufferFromNetwork);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }

        }
    }
}
