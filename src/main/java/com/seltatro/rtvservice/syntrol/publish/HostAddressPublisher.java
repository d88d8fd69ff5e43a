/*
 * Records where this device's command server can be reached by saving the local address and port
 * as one "host:port" string through SyntrolAddressStore; there is nothing to undo, so stopping
 * does nothing.
 */
package com.seltatro.rtvservice.syntrol.publish;

import android.content.Context;

import com.seltatro.rtvservice.SyntrolAddressStore;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;

import java.net.InetAddress;

public class HostAddressPublisher implements Publisher {

    private final Context context;
    private final int port;

    public HostAddressPublisher(Context context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public void start() {
        InetAddress ipAddr = DeviceInfo.getLocalAddress();
        // With no local address, nothing is saved.
        if (ipAddr == null) return;
        String address = ipAddr.getHostAddress();
        SyntrolAddressStore.saveAddress(context,
                String.format("%s:%d", address, port));
    }

    @Override
    public void stop() {
        //do nothing
    }
}
