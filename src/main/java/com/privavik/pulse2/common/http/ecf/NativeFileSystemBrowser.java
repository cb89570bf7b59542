package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ThrottlingManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.identity.IFileID;

/**
 * Implementation of a PulseFileSystemBrowser using the built-in VM facilities.
 */
public class NativeFileSystemBrowser extends PulseFileSystemBrowser {
    public NativeFileSystemBrowser(IFileID remoteFileID, IRemoteFileSystemListener rfsl, URL url, IConnectContext connectContext, Proxy proxy) {
        super(remoteFileID, rfsl, url, connectContext, proxy);
    }

    /**
     * Opens through NativeCommunicationsLibrary, which takes the proxy and connect context, then
     * for HTTP switches to HEAD when the communications services enable it.
     */
    @Override
    protected URLConnection openConnection() throws IOException {
        URLConnection uc = NativeCommunicationsLibrary.openConnection(directoryOrFile, proxy, connectContext);
        
        // HEAD asks only for headers, so browsing a large file does not pull its body.
        if(uc instanceof HttpURLConnection && CommunicationsServices.isHttpHEADEnabled())
            ((HttpURLConnection) uc).setRequestMethod("HEAD"); //$NON-NLS-1$  
        
        // Callers get whatever the throttling manager returns for this connection, not necessarily
        // the raw one.
        return ThrottlingManager.getDefault().wrapIfNecessary(uc);
    }   

    /**
     * Left empty; the connect context is handed to openConnection instead.
     */
    @Override
    protected void setupAuthentication() throws IOException, UnsupportedCallbackException {}

}
