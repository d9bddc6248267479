package com.link.core;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NetUtils {
    /**
     * System property naming the one network interface to use (for example "lo"); without it every
     * interface that is up and not loopback is used.
     */
    public static final String INTERFACE_PROPERTY = "link.core.iface";

    /**
     * IPv4 addresses of the interfaces in use, first interface first.
     */
    public static List<InterfaceAddress> getInterfaceAddresses() {
        List<InterfaceAddress> addresses = new ArrayList<>();
        String wanted = System.getProperty(INTERFACE_PROPERTY);
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean use = wanted != null ? wanted.equals(ni.getName()) : !ni.isLoopback();
                if (use && ni.isUp()) {
                    for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                        if (address.getAddress() instanceof Inet4Address) {
                            addresses.add(address);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }

    /**
     * The address other hosts reach this device at, or null without a network.
     */
    public static String getLocalIp(Context context) {
        List<InterfaceAddress> addresses = getInterfaceAddresses();
        return addresses.isEmpty() ? null : addresses.get(0).getAddress().getHostAddress();
    }
}
