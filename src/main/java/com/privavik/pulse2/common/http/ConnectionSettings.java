/*
 * Holds one concrete connection configuration: a communications library, a server URI, an ordered
 * proxy array and the hosts that bypass proxies. Proxy selection starts with the base class. When
 * the server itself is a non-proxied host, the chosen proxy is replaced with one whose credentials
 * have been tested or determined. Credentials entered later are written back into the proxy array.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;

import java.net.URI;
import java.util.Arrays;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.equinox.p2.core.UIServices;

public class ConnectionSettings extends AbstractConnectionSettings {

    private IProxyData[] proxies;
    private String[] nonProxyHosts;
    /**
     * Computed once in the constructor from the server URI and these non-proxy hosts, and never
     * updated afterwards.
     */
    private boolean serverNonProxied;

    private ConnectionSettings(CommunicationsLibrary library, URI serverURI,
                               IProxyData[] proxies, String[] nonProxyHosts) {
        super(library, serverURI);
        this.proxies = proxies;
        this.nonProxyHosts = nonProxyHosts;
        // Runs after both arrays are assigned because it receives this and may read them through
        // the getters.
        serverNonProxied = CommunicationsServices.isNonProxyHost(serverURI, this, true );
    }

    @Override
    public IProxyData[] getProxies() {
        return proxies;
    }

    @Override
    public String[] getNonProxyHosts() {
        return nonProxyHosts;
    }

    @Override
    public IProxyData selectProxy(URI uri, boolean useDirectContributor) {
        IProxyData proxy = super.selectProxy( uri, useDirectContributor );
        // The chosen proxy is replaced only when the server URI matched a non-proxy host. A proxy
        // with no cached result, or one whose result asks to be retested, is tested again. A null
        // outcome keeps the proxy the base class chose.
        if (serverNonProxied && proxy != null) {
            ProxyCredentials proxyCredentials = testedProxies.get( proxy );
            if (proxyCredentials == null || proxyCredentials.shouldTestAgain()) {
                proxyCredentials = determineProxyCredentials( proxy, uri );
            }
            if (proxyCredentials != null) {
                proxy = proxyCredentials.getProxyData();
            }
        }
        return proxy;
    }

    public Object clone() {
        // The clone receives the same proxy and host array objects, so a later
        // updateProxyCredentials on either instance changes what both see. The constructor
        // recomputes serverNonProxied.
        ConnectionSettings clone = new ConnectionSettings( getLibrary(), getServerURI(),
                getProxies(), getNonProxyHosts() );
        clone.setReadTimeout( getReadTimeout() );
        clone.setConnectTimeout( getConnectTimeout() );
        clone.setProxiesRequiringAuth( getProxiesRequiringAuth() );
        return clone;
    }

    public void updateProxyCredentials(IProxyData proxy, UIServices.AuthenticationInfo info) {
        if (proxies == null) {
            Logger
                    .getLogger( ConnectionSettings.class.getName() )
                    .warning( "Attempting to update null proxies with new auth info." );
            return;
        }
        // Entries are matched by identity, so only the exact object handed out by getProxies is
        // updated, and only its first occurrence.
        for (int i = 0; i < proxies.length; i++) {
            if (proxies[i] == proxy) {
                // found it!
                proxies[i] = ProxyDataCompatibility.newProxyData( proxy.getType(), proxy
                        .getHost(), proxy.getPort(), true, null );
                // The credentials go onto the freshly built entry that now sits in the array in
                // place of the original object.
                proxies[i].setUserid( info.getUserName() );
                proxies[i].setPassword( info.getPassword() );

                // The entry is persisted only when the user asked for the result to be saved;
                // otherwise the credentials live in this array alone.
                if (info.saveResult()) {
                    ConnectionSettingsSerializer.saveCachedCredentials( proxies[i] );
                }

                return;
            }
        }
    }

    public ConnectionSettings(CommunicationsLibrary library,
                              IProxyData[] proxies, String[] nonProxyHosts,
                              URI serverURI) {
        // Public entry point that takes the proxies before the server URI; it only reorders the
        // arguments for the private constructor.
        this( library, serverURI, proxies, nonProxyHosts );
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Each proxy is rendered as host:port and joined with commas, so two proxies give
        // "p1:8080, p2:1080". A null or empty array yields empty brackets.
        if (proxies != null && proxies.length > 0) {
            for (IProxyData proxy : proxies) {
                if (buf.length() > 0) {
                    buf.append( ", " );
                }
                buf.append( proxy.getHost() );
                buf.append( ":" );
                buf.append( proxy.getPort() );
            }
        }
        return getClass().getSimpleName() + " " + getLibrary().getClass().getSimpleName()
                + " ServerURI: " + getServerURI() + " Proxies: [" + buf
                + "] Non Proxied Hosts: " + Arrays.toString( nonProxyHosts )
                + " using extended timeouts: " + isUseExtendedTimeouts();
    }

}
