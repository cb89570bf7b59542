/*
 * Makes ECF remote file system browsers. Each browser keeps the connect context and proxy set on
 * it, and answers every browse request with a new NativeFileSystemBrowser built from the file ID's
 * URL. A browser reads its fields when a request is sent, so the setters must run before
 * sendBrowseRequest for their values to be used.
 */
package com.privavik.pulse2.common.http.ecf;

import java.net.MalformedURLException;

import org.eclipse.ecf.core.identity.IDFactory;
import org.eclipse.ecf.core.identity.Namespace;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemRequest;
import org.eclipse.ecf.filetransfer.RemoteFileSystemException;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowser;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory;
import org.eclipse.ecf.provider.filetransfer.identity.FileTransferNamespace;

/**
 * Implementation of a file system browser factory whose browsers answer each request with a
 * NativeFileSystemBrowser.
 */
public class NativeFileSystemBrowserFactory implements IRemoteFileSystemBrowserFactory {

    @Override
    public IRemoteFileSystemBrowser newInstance() {
        // Every call gives a fresh anonymous browser, so a context or proxy set on one browser
        // never reaches the others this factory makes.
        return new IRemoteFileSystemBrowser() {
            private IConnectContext connectContext;
            private Proxy proxy;

            public Namespace getBrowseNamespace() {
                return IDFactory.getDefault().getNamespaceByName(FileTransferNamespace.PROTOCOL);
            }

            public IRemoteFileSystemRequest sendBrowseRequest(IFileID directoryOrFileID,
                    IRemoteFileSystemListener listener) throws RemoteFileSystemException {
                try {
                    // The browser is built and its request sent in one step, and its request
                    // object is returned. A URL the ID cannot form raises MalformedURLException,
                    // which is wrapped as the RemoteFileSystemException this method declares.
                    return new NativeFileSystemBrowser(directoryOrFileID, listener,
                            directoryOrFileID.getURL(), connectContext, proxy).sendBrowseRequest();
                } catch (MalformedURLException e) {
                    throw new RemoteFileSystemException(e);
                }
            }

            public void setConnectContextForAuthentication(IConnectContext connectContext) {
                this.connectContext = connectContext;
            }

            public void setProxy(Proxy proxy) {
                this.proxy = proxy;
            }

            // No adapters are offered, and every lookup gives null.
            public <T> T getAdapter(Class<T> adapter) {
                return null;
            }
        };
    }

}
