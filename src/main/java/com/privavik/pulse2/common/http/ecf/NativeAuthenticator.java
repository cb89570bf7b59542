/*
 * Supplies credentials to the JDK's Authenticator callbacks, either from a fixed user name and
 * password given to the constructor or, with the no-argument constructor, from the proxy settings
 * the platform proxy service holds for the requesting host and protocol.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.internal.Activator;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;

public class NativeAuthenticator extends Authenticator {

    private final boolean hasAuth;
    private final String username;
    private final String password;

    public NativeAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
        // hasAuth records which constructor was used and so picks the credential source; the fixed
        // password is later turned into a char array, so it must not be null.
        hasAuth = true;
    }

    public NativeAuthenticator() {
        hasAuth = false;
        this.username = this.password = null;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        if (hasAuth) {
            return new PasswordAuthentication(username, password
                    .toCharArray());
        } else {
            // Delegate to proxy auth
            IProxyData proxyData = getMatchingProxyData();

            // Without a proxy service or a matching proxy entry, null tells the JDK no credentials
            // are available.
            if (proxyData == null)
                return null;
            String username = proxyData.getUserId();
            String password = proxyData.getPassword();
            // An empty proxy user id is passed on as null.
            return new PasswordAuthentication(username == null
                    || username.length() == 0 ? null : username,
                    password == null ? null : password.toCharArray());
        }
    }

    private IProxyData getMatchingProxyData() {
        IProxyService service = Activator.getDefault().getService(IProxyService.class);
        if (service == null)
            return null;

        return service.getProxyDataForHost(getRequestingHost(),
                getRequestingProtocol());
    }
}
