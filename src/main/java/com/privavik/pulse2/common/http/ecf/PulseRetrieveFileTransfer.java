/*
 * Retrieves a remote file over a URL connection for ECF and decompresses a gzip-encoded body
 * unless targetHasGzSuffix reports the remote name. openStreams authenticates, connects and sends
 * headers, then accepts 200 and 206 and starts the receive. It maps other HTTP codes to exceptions
 * and follows one 301 or 302 redirect. A ConnectException ends the transfer with a done event
 * instead of being thrown, and any other failure closes the streams and is thrown.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse.compatibility.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.zip.GZIPInputStream;

import javax.print.attribute.standard.Compression;

import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.provider.filetransfer.retrieve.UrlConnectionRetrieveFileTransfer;
import org.eclipse.osgi.util.NLS;

public class PulseRetrieveFileTransfer extends UrlConnectionRetrieveFileTransfer {

	private static final String CONTENT_ENCODING_GZIP = "gzip"; //$NON-NLS-1$

	@Override
	protected void openStreams() throws IncomingFileTransferException {
		int responseCode = -1;
		try {
			setupAuthentication();
			connect();
			// Headers must be set before urlConnection.connect(), because java.net rejects request
			// properties on a URLConnection that is already connected.
			setRequestHeaderValues();
			// connects here, so that a refused connection ends in its ConnectException
			urlConnection.connect();
			responseCode = getResponseCode();
			// 206 is the partial-content answer to a range request and is handled exactly like
			// 200.
			if (responseCode == 206 || responseCode == 200) {
				setInputStream(getDecompressedStream());
			}
			if (isHTTP()) {
				if (responseCode == 206 || responseCode == 200) {
					fireReceiveStartEvent();
				} else {
					if (responseCode == 404) {
						throw new IncomingFileTransferException(NLS.bind("File not found: {0}", getRemoteFileURL().toString()), responseCode);
					}
					if (responseCode == 401) {
						throw new IncomingFileTransferException("Unauthorized", responseCode);
					}
					if (responseCode == 403) {
						throw new IncomingFileTransferException("Forbidden", responseCode);
					}
					if (responseCode == 407) {
						throw new IncomingFileTransferException("Proxy authentication required", responseCode);
					}
					if (responseCode == -1) {
						throw new BrowseFileTransferException("Could not connect to " + getRemoteFileURL().toString(), responseCode);
					}
					if (responseCode == 301 || responseCode == 302) { // check for redirect
						// Only one redirect is followed: the Location target replaces
						// remoteFileURL, and the second response must be 200 or 206 or the
						// transfer fails.
						remoteFileURL = URIUtil.fromString(urlConnection.getHeaderField("Location")).toURL(); //$NON-NLS-1$
						responseCode = -1;
						connect();

						setRequestHeaderValues();

						responseCode = getResponseCode();
						if (responseCode == 206 || responseCode == 200) {
							setInputStream(getDecompressedStream());
						}
						if (isHTTP()) {
							if (responseCode == 206 || responseCode == 200) {
								fireReceiveStartEvent();
							} else {
								throw new BrowseFileTransferException(NLS.bind("General connection error with response code={0}",
										new Integer(responseCode)), responseCode);
							}
						}

					} else {
						throw new BrowseFileTransferException(NLS.bind("General connection error with response code={0}", new Integer(
								responseCode)), responseCode);
					}
				}
			} else { // is not HTTP but another kind of protocol...
				// Protocols other than http and https start receiving without any status check.
				fireReceiveStartEvent();
			}
		} catch (Exception e) {
			// A ConnectException is reported through the done event instead of being thrown, so
			// listeners see the failure as a finished transfer.
			if (e instanceof ConnectException) {
				setDoneException(e);
				fireTransferReceiveDoneEvent();
				return;
			}
			// Any failure that is not already an IncomingFileTransferException is wrapped with the
			// last response code, and the streams are closed before it is thrown.
			final IncomingFileTransferException exceptionToThrow = (e instanceof IncomingFileTransferException) ? (IncomingFileTransferException) e
					: new IncomingFileTransferException("Could not connect to " + getRemoteFileURL().toString(), e, responseCode);
			// close streams
			hardClose();
			throw exceptionToThrow;
		}
	}

	private InputStream getDecompressedStream() throws IOException {
		InputStream inputStream = urlConnection.getInputStream();
		// Response headers are read after the input stream opens, so the content encoding is known
		// before the decoder is chosen.
		getResponseHeaderValues();

		Compression type = getCompressionResponseHeader();
		if (Compression.GZIP == type) {
			return new GZIPInputStream(inputStream);
		}
		return inputStream;
	}

	/**
	 * Uses the javax.print Compression values only as markers: GZIP when Content-Encoding is gzip,
	 * compared case-insensitively, and targetHasGzSuffix is false for the remote name; NONE
	 * otherwise, including when there is no encoding header.
	 */
	private Compression getCompressionResponseHeader() {
		String encoding = urlConnection.getContentEncoding();
		if (encoding == null) {
			return Compression.NONE;
		}

		if (encoding.equalsIgnoreCase(CONTENT_ENCODING_GZIP) && !targetHasGzSuffix(getRemoteFileName())) {
			return Compression.GZIP;
		}
		return Compression.NONE;
	}

	protected boolean isHTTP() {
		// Reads the current remote URL, so after a redirect the check applies to the Location
		// target.
		final String protocol = getRemoteFileURL().getProtocol();
		if ((protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
			return true;
		}
		return false;
	}

	/**
	 * Hook for subclasses; setupProxies calls it only when a proxy is set.
	 */
	protected void setupProxy(Proxy proxy) {
		// no-op
	}

	protected void setupProxies() {
		if (this.proxy != null) {
			setupProxy(proxy);
		}
	}
}
