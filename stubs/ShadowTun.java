/*
 * Stand-in for the TUN device and VpnService's system side: the interface is one end of a Unix
 * datagram socket pair, a packet per read and write; tests use the other end, `device`.
 */
package com.example.VnProject;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class ShadowTun {
    public static int device;
    public static String address;

    public interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);

        int socketpair(int domain, int type, int protocol, int[] fds);

        int dup2(int from, int to);

        int write(int fd, byte[] buffer, int length);

        int recv(int fd, byte[] buffer, int length, int flags);
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            ShadowTun.address = address + "/" + prefixLength;
            return builder.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return builder.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return builder.addDnsServer(InetAddress.getByName(address));
        }

        /**
         * Never gives null, unlike VpnService, which does when the app has not been prepared.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            int[] fds = new int[2];
            LibC.C.socketpair(1, 2, 0, fds);
            File file = File.createTempFile("tun", null);
            file.deleteOnExit();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            LibC.C.dup2(fds[0], ReflectionHelpers.getField(descriptor.getFileDescriptor(), "fd"));
            device = fds[1];
            return descriptor;
        }
    }

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        /**
         * Ignores the socket and returns true, unlike VpnService, which exempts the socket from
         * the VPN and can return false.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
