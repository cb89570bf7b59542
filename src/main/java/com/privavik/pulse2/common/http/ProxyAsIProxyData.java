/*
 * Adapts an ECF Proxy to the IProxyData interface as a read-only view. Getters read straight from
 * the wrapped proxy, and every mutator throws IllegalStateException.
 */
package com.privavik.pulse2.common.http;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.util.Proxy;

/**
 * Class used to expose a Proxy as a read-only IProxyData.
 */
public class ProxyAsIProxyData implements IProxyData {

    private Proxy proxy;

    /**
     * Wraps a the given proxy as an IProxyData
     * 
     * @param proxy Can be null
     * @return ProxyAsIProxyData if the given Proxy is not of type DIRECT.
     *         Else, returns null
     */
    public static ProxyAsIProxyData wrap(Proxy proxy) {
        // Direct proxies are not wrapped, so a null result means either no input or a direct
        // connection.
        if (proxy != null && (proxy.getType() != Proxy.Type.DIRECT)) {
            return new ProxyAsIProxyData( proxy );
        } else {
            return null;
        }
    }

    private ProxyAsIProxyData(Proxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public void disable() {
        // Disabling is refused like every other change.
        throw new IllegalStateException( "Changes not permitted using ProxyAsIProxyData" );
    }

    @Override
    public String getHost() {
        // InetSocketAddress.getHostName may perform a reverse lookup when the address was created
        // from an IP.
        return proxy.getAddress().getHostName();
    }

    @Override
    public String getPassword() {
        return proxy.getPassword();
    }

    @Override
    public int getPort() {
        return proxy.getAddress().getPort();
    }

    @Override
    public String getType() {
        // Upper-cased so it can be compared with the upper-case type names, such as "SOCKS" and
        // "HTTPS", that ConnectionSettingsFilter checks.
        return proxy.getType().toString().toUpperCase();
    }

    @Override
    public String getUserId() {
        return proxy.getUsername();
    }

    @Override
    public boolean isRequiresAuthentication() {
        // Authentication is reported as required exactly when the proxy carries credentials.
        return proxy.hasCredentials();
    }

    @Override
    public void setHost(String host) {
        throw new IllegalStateException( "Changes not permitted using ProxyAsIProxyData" );
    }

    @Override
    public void setPassword(String password) {
        throw new IllegalStateException( "Changes not permitted using ProxyAsIProxyData" );
    }

    @Override
    public void setPort(int port) {
        throw new IllegalStateException( "Changes not permitted using ProxyAsIProxyData" );
    }

    @Override
    public void setUserid(String username) {
        throw new IllegalStateException( "Changes not permitted using ProxyAsIProxyData" );
    }

}
