package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.CommunicationsServices;

import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;

/**
 * Implementation of retrieve file transfer factory that delegates to the active communications library.
 */
public class DelegatingRetrieveFileTransferFactory implements IRetrieveFileTransferFactory {

    /* (non-Javadoc)
     * @see org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory#newInstance()
     */
    public IRetrieveFileTransfer newInstance() {
        return CommunicationsServices.getActiveLibrary().getRetrieveFileTransferFactory().newInstance();
    }

}
