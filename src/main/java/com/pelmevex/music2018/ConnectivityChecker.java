package com.pelmevex.music2018;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context and without contacting any host.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {}

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {

        try {
            // This can be null when the device has no interfaces, hence the check in the loop.
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces != null && interfaces.hasMoreElements()) {

                final NetworkInterface network_interface = interfaces.nextElement();

                // An interface that is up shows only that a link exists, not that any host can be
                // reached.
                if(network_interface.isUp() && !network_interface.isLoopback()) { return true; }
            }
        } catch(SocketException e) {
            // A failure to list the interfaces counts as no network.
            return false;
        }

        return false;
    }
}
