/*
 * Carries the input for one detection run: the proxies to try, the hosts to test against, and
 * whether testing is confined to those proxies. The constructor drops unusable proxies. A barrier
 * can be attached afterwards for tests that must run in step.
 */
package com.privavik.pulse2.common.http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.eclipse.core.net.proxy.IProxyData;

public class ConnectionSettingsDetectionRequest {

    private final IProxyData[] proxies;
    private final String[] hosts;
    private final boolean limitTestToSpecifiedProxies;
    /**
     * Not final, and null until setSequentialTestBarrier is called.
     */
    private CyclicBarrier sequentialTestBarrier;

    public ConnectionSettingsDetectionRequest(IProxyData[] proxies, String[] hosts,
                                              boolean limitTestToSpecifiedProxies) {
        // Null entries and entries whose host is null or blank are discarded. A null array stays
        // null, while an array with no valid entries becomes an empty array.
        if (proxies != null) {
            List<IProxyData> valid = new ArrayList<IProxyData>();
            for (IProxyData proxy : proxies) {
                if (proxy != null && proxy.getHost() != null
                        && proxy.getHost().trim().length() != 0) {
                    valid.add( proxy );
                }
            }
            this.proxies = valid.toArray( new IProxyData[valid.size()] );
        } else {
            this.proxies = null;
        }
        this.hosts = hosts;
        this.limitTestToSpecifiedProxies = limitTestToSpecifiedProxies;
    }

    public IProxyData[] getProxies() {
        return proxies;
    }

    public String[] getHosts() {
        return hosts;
    }

    public boolean isLimitTestToSpecifiedProxies() {
        return limitTestToSpecifiedProxies;
    }

    public CyclicBarrier getSequentialTestBarrier() {
        return sequentialTestBarrier;
    }

    public void setSequentialTestBarrier(CyclicBarrier sequentialTestBarrier) {
        this.sequentialTestBarrier = sequentialTestBarrier;
    }

}
