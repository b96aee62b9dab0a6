package com.obdaro.android.tools.data;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Facts about the device's network.
 */
public enum NetworkUtils {
    ;

    /**
     * The first address of the device that is not a loopback one, in the family asked for; an
     * empty string when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // getNetworkInterfaces returns null when there are no interfaces, and Collections.list
            // throws on null. That NullPointerException is caught below and the result is "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // The family is decided by class: Inet4Address for IPv4, any other address for
                    // IPv6.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        final String text = address.getHostAddress();
                        // Removes the IPv6 scope, e.g. "fe80::1%wlan0" becomes "fe80::1".
                        final int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        return "";
    }
}
