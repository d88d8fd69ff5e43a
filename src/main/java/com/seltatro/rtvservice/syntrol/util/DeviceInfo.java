/*
 * Gives the device's display name, its IPv4 address and its network id. The name is the global
 * device_name setting, or Build.MODEL when that is empty. The address is the syntrol.host property
 * if set, else the first IPv4 on an up, non-loopback interface. getNetId masks that address with
 * its interface's prefix length.
 */
package com.seltatro.rtvservice.syntrol.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.seltatro.utils.logger.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's name and network address. The Java system property "syntrol.host" overrides the
 * address (tests and the start command set it to 127.0.0.1).
 */
public class DeviceInfo {
    private static final String HOST_PROPERTY = "syntrol.host";

    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), "device_name");
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * @return the first up, non-loopback IPv4 address, or null
     */
    public static InetAddress getLocalAddress() {
        try {
            String host = System.getProperty(HOST_PROPERTY);
            if (!TextUtils.isEmpty(host)) {
                // A set property wins over every interface and is resolved by name, so it may also
                // be a host name.
                return InetAddress.getByName(host);
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) {
                            return address;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an unresolvable syntrol.host, is logged and gives null.
            Logger.e("get local address failed", e);
        }
        return null;
    }

    /**
     * @return the local address masked by its network prefix, dotted, or null
     */
    public static String getNetId(Context context) {
        InetAddress address = getLocalAddress();
        if (address == null) {
            return null;
        }
        // Stays 32 when no interface address matches, which leaves the whole address unmasked.
        int prefix = 32;
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(address);
            if (nif != null) {
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    if (address.equals(ia.getAddress())) {
                        prefix = ia.getNetworkPrefixLength();
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("get network prefix failed", e);
        }
        byte[] bytes = address.getAddress();
        StringBuilder netId = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int bits = Math.max(0, Math.min(8, prefix - 8 * i));
            int mask = (0xff << (8 - bits)) & 0xff;
            netId.append(i > 0 ? "." : "").append(bytes[i] & mask);
        }
        return netId.toString();
    }
}
