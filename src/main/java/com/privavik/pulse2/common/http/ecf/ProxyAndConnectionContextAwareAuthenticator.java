package com.privavik.pulse2.common.http.ecf;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.security.Callback;
import org.eclipse.ecf.core.security.CallbackHandler;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.NameCallback;
import org.eclipse.ecf.core.security.ObjectCallback;

/**
 * Supports Authentication against a proxy or directly against a connection
 * using a IConnectContext to bind the prompter for the credentials. It defaults
 * to the proxy's credential if a proxy is associated with the Authenticator
 * and, if none, to one matching the connect context prompter. 
 * 
 * Note that failures are logged but ultimately "resolved" to null credentials
 * to report cases where a callbackhandler fails to resolve credentials.
 */
public class ProxyAndConnectionContextAwareAuthenticator extends Authenticator {

    private IProxyData proxy;
    private IConnectContext context;

    private static final Logger log = Logger.getLogger(ProxyAndConnectionContextAwareAuthenticator.class.getName());

    /**
     * Configure the Authenticator with whatever requires credentials.
     * 
     * @param proxy maybe null
     * @param context maybe null, can return null as nothing but we prefer if it obtains Name and Object callbacks for 
     * the name and password
     */
    public ProxyAndConnectionContextAwareAuthenticator(IProxyData proxy, IConnectContext context) {
        this.proxy = proxy;
        this.context = context;
    }

    /**
     * Obtain credentials from connection context's handler
     * 
     * @return null as there was no handler or they were canceled.
     */
    public PasswordAuthentication getCredential() {

        if (context == null)
            return null;

        CallbackHandler handler = context.getCallbackHandler();
        if (handler == null)
            return null;

        // Preset the callbacks in an attempt for a matching handler callback
        NameCallback nameCB = new NameCallback("User name:");
        ObjectCallback pwCB = new ObjectCallback();

        try {
            handler.handle(new Callback[] { nameCB, pwCB });
        } catch (Exception e) {
            log.log(Level.WARNING, "Unexpected error looking up credentials for " + getRequestingHost(), e);
            return null;
        }

        if (nameCB.getName() == null || pwCB.getObject() == null)
            return null;

        String uname = nameCB.getName();
        String pw = (String) pwCB.getObject();

        return new PasswordAuthentication(uname, pw.toCharArray());
    }


    /**
     * If proxy, use it if available. Then try the connection context
     * 
     * @return null as there were none configured or they were canceled
     */
    public PasswordAuthentication getProxyCredential() {
        if (proxy != null && proxy.getUserId() != null)
            return new PasswordAuthentication(proxy.getUserId(), proxy.getPassword().toCharArray());

        return getCredential();
    }

    /**
     * For proxy requests use the proxy credentials, otherwise the connection context's.
     * 
     * @return null as there were none configured or they were canceled
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == RequestorType.PROXY)
            return getProxyCredential();
        else
            return getCredential();
    }

}
