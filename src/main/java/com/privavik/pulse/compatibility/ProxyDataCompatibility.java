package com.privavik.pulse.compatibility;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;

/**
 * Creates proxy data in the form the platform's proxy service uses.
 */
@SuppressWarnings("restriction")
public class ProxyDataCompatibility {

    /**
     * @return a new, mutable IProxyData without credentials
     */
    public static IProxyData newProxyData(String type, String host, int port,
            boolean requiresAuthentication, String source) {
        return new ProxyData(type, host, port, requiresAuthentication, source);
    }
}
