/*
 * Announces the running command server on the network. onStart creates an mDNS publisher and a
 * host address publisher for the bound port and starts both. If the device has a local address, it
 * then sends a JSON notice with the network id, host, port and a debug flag to SyntrolService.
 * onStop stops and clears the publishers, so each new start adds a fresh pair instead of piling up
 * old ones.
 */
package com.seltatro.rtvservice.syntrol.a.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.rtvservice.syntrol.a.callback.SessionListener;
import com.seltatro.rtvservice.syntrol.publish.HostAddressPublisher;
import com.seltatro.rtvservice.syntrol.publish.JmDnsPublisher;
import com.seltatro.rtvservice.syntrol.publish.Publisher;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;
import com.seltatro.utils.logger.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandServer extends BaseServer {
    private final List<Publisher> publishers = new ArrayList<>();

    protected CommandServer(Context context, Protocol protocol, SessionListener listener) {
        super(context, protocol, listener);
    }

    @Override
    void onStart() {
        // The device name comes from the SyntrolService singleton rather than from this server's
        // context.
        JmDnsPublisher jmDnsPublisher =
                new JmDnsPublisher(getContext(), DeviceInfo.getDeviceName(SyntrolService.getInstance()), getPort());
        publishers.add(jmDnsPublisher);

        HostAddressPublisher hostPublisher = new HostAddressPublisher(getContext(), getPort());
        publishers.add(hostPublisher);

        for (Publisher publisher : publishers) {
            publisher.start();
        }

        InetAddress host = DeviceInfo.getLocalAddress();
        String address = null;
        // Nothing is sent when there is no local address or the address string is empty; only the
        // log line may still run.
        if (host != null) {
            address = host.getHostAddress();
            if (!TextUtils.isEmpty(address)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("netid", DeviceInfo.getNetId(getContext()));
                    json.put("host", address);
                    json.put("port", getPort());
                    json.put("debug", true);
                } catch (JSONException e) {
                    // If a put fails, the keys after it are missing, but the partial object is
                    // still sent below. For a server bound to 8453, the port field would be 8453.
                    Log.e("CommandSyntrolServer", e.getMessage(), e);
                }
                SyntrolService.getInstance().notifyReset(json.toString());
            }
            Logger.d("address:" + address + " getPort:" + getPort());
        }
    }

    /**
     * Also called when start fails, in which case publishers may be empty.
     */
    @Override
    void onStop() {
        for (Publisher publisher : publishers) {
            publisher.stop();
        }
        publishers.clear();
    }
}
