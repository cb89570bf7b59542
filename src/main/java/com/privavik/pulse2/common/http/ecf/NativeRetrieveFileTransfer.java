/*
 * Retrieves a remote file over a JDK URLConnection opened by NativeCommunicationsLibrary with the
 * transfer's proxy and connect context, then sets request headers. When an HTTP transfer has a
 * range specification, the range is checked and sent as a Range header, and every request gets
 * Cache-Control max-age=0. setRequestHeaderValues uses the urlConnection field, so connect must
 * run before it.
 */
package com.privavik.pulse2.common.http.ecf;

import java.io.IOException;

import org.eclipse.ecf.core.security.UnsupportedCallbackException;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;
import org.eclipse.ecf.filetransfer.InvalidFileRangeSpecificationException;
import org.eclipse.ecf.internal.provider.filetransfer.Messages;

/**
 * Implementation of PulseRetrieveFileTransfer using native URL connections.
 */
public class NativeRetrieveFileTransfer extends PulseRetrieveFileTransfer {

    @Override
    protected void connect() throws IOException {
        urlConnection = NativeCommunicationsLibrary.openConnection(getRemoteFileURL(), proxy, connectContext);
    }

    @Override
    protected void setupAuthentication() throws IOException, UnsupportedCallbackException {}

    @Override
    protected void setRequestHeaderValues() throws InvalidFileRangeSpecificationException {
        IFileRangeSpecification rangeSpec = getFileRangeSpecification();
        if (rangeSpec != null) {
            if (isHTTP()) {
                // A start of 100 with end -1 gives "bytes=100-", and 0 to 499 gives "bytes=0-499";
                // an end equal to the start, such as 5 to 5, is rejected.
                long startPos = rangeSpec.getStartPosition();
                long endPos = rangeSpec.getEndPosition();

                // Check that start position must be 0 or greater
                if (startPos < 0)
                    throw new InvalidFileRangeSpecificationException(
                            Messages.UrlConnectionRetrieveFileTransfer_RESUME_START_POSITION_LESS_THAN_ZERO,
                            rangeSpec);
                // Check that end position > start position or end position == -1 (unspecified)
                if (endPos != -1 && (endPos <= startPos))
                    throw new InvalidFileRangeSpecificationException(
                            Messages.UrlConnectionRetrieveFileTransfer_RESUME_ERROR_END_POSITION_LESS_THAN_START,
                            rangeSpec);

                // The Range header is only sent for HTTP; other schemes ignore the range
                // specification.
                urlConnection.setRequestProperty("Range",
                        "bytes=" + startPos + "-" + ((endPos == -1) ? "" : new Long(endPos).toString())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        // max-age=0 asks intermediate caches to revalidate instead of serving a stored copy.
        urlConnection.setRequestProperty("Cache-Control", "max-age=0"); //$NON-NLS-1$  //$NON-NLS-2$
    }
}
