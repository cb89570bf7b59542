package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.IProxyServiceCompatibility;
import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * Connection settings that follow the system proxies, as the platform's proxy service gives them
 * for the server's host at the time of each call.
 */
public class SystemConnectionSettings extends AbstractConnectionSettings {

    /**
     * System proxies with the credentials given for them, by proxy (host, type and port).
     */
    private Map<ProxyDataEqualityWrapper, IProxyData> proxiesWithCredentials = Collections
            .synchronizedMap( new HashMap<ProxyDataEqualityWrapper, IProxyData>() );

    public SystemConnectionSettings(CommunicationsLibrary library, URI serverURI) {
        super( library, serverURI );
    }

    @Override
    public boolean isSystemProxySettings() {
        return true;
    }

    private static IProxyService getProxyService() {
        return Activator.getDefault().getService( IProxyService.class );
    }

    /**
     * @return the system proxies for the server's host, those given credentials with them; null
     *         when there is no proxy service or no proxy
     */
    @Override
    public IProxyData[] getProxies() {
        IProxyService service = getProxyService();
        if (service == null) {
            return null;
        }
        IProxyData[] proxies = IProxyServiceCompatibility.getProxyDataForHost( service,
                getServerURI().getHost() );
        if (proxies == null || proxies.length == 0) {
            return null;
        }
        for (int i = 0; i < proxies.length; i++) {
            IProxyData withCredentials = proxiesWithCredentials
                    .get( new ProxyDataEqualityWrapper( proxies[i] ) );
            if (withCredentials != null) {
                proxies[i] = withCredentials;
            }
        }
        return proxies;
    }

    @Override
    public String[] getNonProxyHosts() {
        IProxyService service = getProxyService();
        return service == null ? null : service.getNonProxiedHosts();
    }

    /**
     * The proxy service makes new proxy data on every call, so the proxies are left out of the
     * hash; equal settings still hash the same.
     */
    @Override
    public int hashCode() {
        return getLibrary().hashCode() * 3 + Arrays.hashCode( getNonProxyHosts() ) * 7
                + getServerURI().hashCode() * 9;
    }

    /**
     * The clone shares the credentials given for the proxies. Timeouts and auth-requiring proxies
     * are copied over.
     */
    public Object clone() {
        SystemConnectionSettings clone = new SystemConnectionSettings( getLibrary(),
                getServerURI() );
        clone.proxiesWithCredentials = proxiesWithCredentials;
        clone.setReadTimeout( getReadTimeout() );
        clone.setConnectTimeout( getConnectTimeout() );
        clone.setProxiesRequiringAuth( getProxiesRequiringAuth() );
        return clone;
    }

    /**
     * The credentials go with that system proxy from then on, and are saved when asked.
     */
    public void updateProxyCredentials(IProxyData proxy, UIServices.AuthenticationInfo info) {
        IProxyData withCredentials = ProxyDataCompatibility.newProxyData( proxy.getType(),
                proxy.getHost(), proxy.getPort(), true, null );
        withCredentials.setUserid( info.getUserName() );
        withCredentials.setPassword( info.getPassword() );
        proxiesWithCredentials.put( new ProxyDataEqualityWrapper( proxy ), withCredentials );

        if (info.saveResult()) {
            ConnectionSettingsSerializer.saveCachedCredentials( withCredentials );
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        IProxyData[] proxies = getProxies();
        if (proxies != null) {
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
                + "] Non Proxied Hosts: " + Arrays.toString( getNonProxyHosts() )
                + " using extended timeouts: " + isUseExtendedTimeouts();
    }

}
