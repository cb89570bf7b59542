package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.CommunicationsServices;

import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowser;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory;

/**
 * Implementation of a file system browser factory that delegates to the active communications library.
 */
public class DelegatingRemoteFileSystemBrowserFactory implements IRemoteFileSystemBrowserFactory {

    /* (non-Javadoc)
     * @see org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory#newInstance()
     */
    public IRemoteFileSystemBrowser newInstance() {
        return CommunicationsServices.getActiveLibrary().getRemoteFileSystemBrowserFactory().newInstance();
    }

}
