package com.privavik.pulse.compatibility;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

/**
 * Reaches the system proxy support of the platform's proxy service.
 */
public class IProxyServiceCompatibility {

    public static boolean hasSystemProxies(IProxyService service) {
        return service.hasSystemProxies();
    }

    public static boolean isSystemProxiesEnabled(IProxyService service) {
        return service.isSystemProxiesEnabled();
    }

    public static void setSystemProxiesEnabled(IProxyService service, boolean enabled) {
        service.setSystemProxiesEnabled(enabled);
    }

    /**
     * @return the proxies the service would use to reach the host, empty when none
     */
    public static IProxyData[] getProxyDataForHost(IProxyService service, String host) {
        return service.getProxyDataForHost(host);
    }
}
