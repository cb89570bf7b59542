package com.privavik.pulse2.common.http.ecf;

import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;

/**
 * Implementation of a retrieve file transfer factory using a NativeRetrieveFileTransfer instance.
 */
public class NativeRetrieveFileTransferFactory implements
        IRetrieveFileTransferFactory {

    @Override
    public IRetrieveFileTransfer newInstance() {
        return new NativeRetrieveFileTransfer();
    }

}
