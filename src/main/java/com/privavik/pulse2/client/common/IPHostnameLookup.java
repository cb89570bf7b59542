package com.privavik.pulse2.client.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Finds the host name behind an IP address, for the Host header of a connection made by address.
 */
public class IPHostnameLookup {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}"); //$NON-NLS-1$

    /**
     * @return the name the IP literal resolves back to; null when the host is not an IP literal
     *         or no name is known for it
     */
    public static String getHostNameForIP(String host) {
        if (host == null || !(IPV4.matcher(host).matches() || host.indexOf(':') >= 0)) {
            return null;
        }
        try {
            // a literal is parsed without a lookup; the reverse lookup gives the address back
            // when no name is known
            InetAddress address = InetAddress.getByName(host);
            String name = address.getCanonicalHostName();
            return name.equals(address.getHostAddress()) ? null : name;
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
