/*
 * Advertises the command port over multicast DNS as a "_syntrol._tcp" service named after the
 * device, and repeats the port in a "cport" attribute. start drops any earlier registration,
 * creates a JmDNS instance on the local address, takes a Wi-Fi multicast lock and registers the
 * service. stop releases the lock and withdraws the service. Failures in either method are only
 * logged, so the caller gets no signal when publishing did not happen.
 */
package com.seltatro.rtvservice.syntrol.publish;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class JmDnsPublisher implements Publisher {

    private static final String SERVICE_TYPE = "_syntrol._tcp.local.";
    private static final String TAG = JmDnsPublisher.class.getSimpleName();

    private final String name;
    private final Context context;
    private final int port;
    private WifiManager.MulticastLock multicastLock = null;
    private ServiceInfo serviceInfo;
    private JmDNS jmDns;

    public JmDnsPublisher(Context context, String name, int port) {
        this.context = context;
        this.name = name;
        this.port = port;
    }

    @Override
    public void start() {
        // Calling start twice re-publishes rather than leaving two JmDNS instances open.
        if (jmDns != null) {
            stop();
        }
        try {
            jmDns = JmDNS.create(
                    DeviceInfo.getLocalAddress(), SyntrolService.getInstance().getUuid());
            jmDns.unregisterAllServices();
            Map<String, String> attributes = new HashMap<>();

            attributes.put("cport", String.valueOf(port));

            this.serviceInfo = ServiceInfo.create(SERVICE_TYPE, name, port, 0, 0, attributes);
            // Android's Wi-Fi stack filters incoming multicast unless a multicast lock is held, so
            // the lock is taken before registering so that queries for the service reach this
            // device.
            acquireMulticastLock();
            jmDns.registerService(this.serviceInfo);
            Log.d(TAG, "publish success " + name + ":" + port);
        } catch (Exception e) {
            Log.e(TAG, "JmDNS failed ", e);
        }
    }

    private void acquireMulticastLock() {
        // A lock still held from an earlier start is released first, so only one acquire is
        // outstanding on the reference-counted lock.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        WifiManager wifiManager =
                (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("SyntrolLock");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "destory service");
        try {
            releaseMulticastLock();
            jmDns.unregisterAllServices();
            jmDns.close();
        } catch (Exception e) {
            Log.e(TAG, "destroy service fail " + e);
        }
        jmDns = null;
    }
}
