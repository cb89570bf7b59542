/*
 * Collects the proxy and communications-library settings used to set up HTTP communications.
 * Callers register proxies through addProxyData, which builds an IProxyData through
 * ProxyDataCompatibility and keeps at most one per ProxyType, so a later call for the same type
 * replaces the earlier one. getProxyData then hands the stored proxies back as an array. The
 * library id and the non-proxied hosts are stored by reference and returned as given.
 */
package com.privavik.pulse2.common.http.services;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;

public class CommunicationsInitializationContext {

    public static String LIBRARY_NATIVE = "com.privavik.pulse2.common.http.native";
    public static String LIBRARY_OAKLAND = "com.privavik.pulse2.common.http.oakland.communicationsLibrary";
    public static String LIBRARY_HTTP_CLIENT = "com.privavik.pulse2.common.http.httpclient.communicationsLibrary";

    public enum ProxyType {
        DIRECT, HTTP, HTTPS, SOCKS;
        /**
         * Returns the constant's name, such as "HTTP", as the proxy type string; DIRECT yields
         * null, although addProxyData returns before asking DIRECT.
         */
        public String getIProxyDataName() {
            if (DIRECT == this) {
                return null;
            }
            return name();
        }
    }

    private Map<ProxyType, IProxyData> mProxies = new HashMap<ProxyType, IProxyData>();
    private String[] mNonProxiedHosts = null;
    private String mLibId = null;

    public void addProxyData(ProxyType type, String host, Integer port) {
        addProxyData(type, host, port, null, null);
    }

    public void setCommunicationsLibrary(String libId) {
        mLibId = libId;
    }

    public String getCommunicationsLibrary() {
        return mLibId;
    }

    public void addProxyData(ProxyType type, String host, Integer port,
            String userid, String password) {
        // DIRECT means no proxy, so nothing is stored and hasProxyData is unaffected.
        if (type == ProxyType.DIRECT) {
            return;
        }
        // The proxy is marked as requiring authentication when either credential is present, so a
        // userid with a null password still gives true.
        IProxyData data = ProxyDataCompatibility.newProxyData(type.getIProxyDataName(), host, port, userid != null || password != null, null);
        if (userid != null)
            data.setUserid(userid);
        if (password != null)
            data.setPassword(password);
        mProxies.put(type, data);
    }

    public void setNonProxiedHosts(String[] nonProxiedHosts) {
        mNonProxiedHosts = nonProxiedHosts;
    }

    /**
     * Returns null rather than an empty array when nothing was added, and the array order follows
     * HashMap iteration, not insertion order.
     */
    public IProxyData[] getProxyData() {
        if (mProxies.isEmpty()) {
            return null;
        }
        Collection<IProxyData> proxies = mProxies.values();
        return proxies.toArray(new IProxyData[proxies.size()]);
    }

    public String[] getNonProxiedHosts() {
        return mNonProxiedHosts;
    }

    public boolean hasProxyData() {
        return !mProxies.isEmpty();
    }
}
