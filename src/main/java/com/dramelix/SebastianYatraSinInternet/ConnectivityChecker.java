package com.dramelix.SebastianYatraSinInternet;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

// Tells whether the device has a network to download over, from its network interfaces.
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    // True when some interface other than loopback is up.
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // An error while listing the interfaces also counts as offline.
        return false;
    }
}
