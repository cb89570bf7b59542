/*
 * Checks a single remote URL for the ECF browse API and reports it as one remote file with its
 * last-modified time and content length. runRequest sets up proxies and authentication, opens the
 * connection through the subclass's openConnection, and maps HTTP status codes to
 * BrowseFileTransferException. It follows at most one 301 or 302 redirect. A failed TLS handshake
 * is retried once before it is reported, and for connections that are not HttpURLConnection the
 * status is parsed from the first header line.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse.compatibility.URIUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.provider.filetransfer.browse.URLFileSystemBrowser;
import org.eclipse.ecf.provider.filetransfer.browse.URLRemoteFile;
import org.eclipse.osgi.util.NLS;

public abstract class PulseFileSystemBrowser extends URLFileSystemBrowser {

	public PulseFileSystemBrowser(IFileID targetID, IRemoteFileSystemListener listener, URL remoteDirectoryURL, IConnectContext connectContext,
			Proxy proxy) {
		super(targetID, listener, remoteDirectoryURL, connectContext, proxy);
	}

	/**
	 * Entry point for the browse request; it allows one retry after an SSL handshake failure.
	 */
	protected void runRequest() throws Exception {
		runRequest(true);
	}

	private void runRequest(boolean allowRetry) throws Exception {
		int responseCode = -1;
		try {
			setupProxies();
			setupAuthentication();
			URLConnection connection = openConnection();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).setInstanceFollowRedirects(true);
				// setFollowRedirects is static, so it changes the default for every
				// HttpURLConnection created later in the JVM.
				HttpURLConnection.setFollowRedirects(true);
			}
			responseCode = getResponseCode(connection);
			// Only the headers are needed, so a 200 body is closed unread.
			if (responseCode == 200) {
				connection.getInputStream().close();
			}
			// URLs that are not http or https skip every status check and go straight to the
			// result with whatever code was read.
			if (isHTTP() && responseCode != 200) {
				if (responseCode == 404) {
					throw new BrowseFileTransferException(NLS.bind("File not found: {0}", directoryOrFile.toString()), responseCode);
				}
				if (responseCode == 401) {
					throw new BrowseFileTransferException("Unauthorized", responseCode);
				}
				if (responseCode == 403) {
					throw new BrowseFileTransferException("Forbidden", responseCode);
				}
				if (responseCode == 407) {
					throw new BrowseFileTransferException("Proxy auth required", responseCode);
				}
				if (responseCode == -1) {
					throw new BrowseFileTransferException("Could not connect to " + directoryOrFile.toString(), responseCode);
				}
				if (responseCode == 301 || responseCode == 302) { // check for redirect
					// Only one redirect is followed: directoryOrFile becomes the Location target,
					// proxies and authentication are not set up again, and any answer but 200
					// fails.
					directoryOrFile = URIUtil.fromString(connection.getHeaderField("Location")).toURL(); //$NON-NLS-1$
					connection = openConnection();
					responseCode = getResponseCode(connection);
					if (responseCode == 200) {
						connection.getInputStream().close();
					}
					if (isHTTP() && responseCode != 200) {
						throw new BrowseFileTransferException(NLS.bind("General connection error with response code={0}", new Integer(
								responseCode)), responseCode);
					}
				} else {
					throw new BrowseFileTransferException(NLS.bind("General connection error with response code={0}", new Integer(
							responseCode)), responseCode);
				}
			}
			remoteFiles = new IRemoteFile[] { new URLRemoteFile(connection.getLastModified(), connection.getContentLength(), fileID) };
		} catch (SSLHandshakeException ex) {
			// The retry passes false, so a second handshake failure becomes a
			// BrowseFileTransferException instead of another retry.
			if (!allowRetry) {
				throw new BrowseFileTransferException(NLS.bind("Could not connect to {0}", directoryOrFile), ex, responseCode);
			} else {
				runRequest(false);
			}
		} catch (Exception e) {
			// Browse exceptions pass through unchanged; anything else, such as a
			// NumberFormatException from status parsing, is wrapped with the last known response
			// code.
			throw (e instanceof BrowseFileTransferException) ? e : new BrowseFileTransferException(NLS.bind("Could not connect to {0}",
					directoryOrFile), e, responseCode);
		}

	}

	/**
	 * Supplies the connection for the current directoryOrFile and is called again after a
	 * redirect.
	 */
	protected abstract URLConnection openConnection() throws IOException;

	/**
	 * Hook for subclasses; setupProxies calls it only when a proxy was given.
	 */
	protected void setupProxy(Proxy proxy) {
		// no-op
	}

	protected void setupProxies() {
		if (this.proxy != null) {
			setupProxy(proxy);
		}
	}

	protected int getResponseCode(URLConnection connection) throws IOException {
		if (connection instanceof HttpURLConnection) {
			return ((HttpURLConnection) connection).getResponseCode();
		}

		final int noResponse = -1;
		// For HTTP/1.1 404 Not Found, codeStart is 9 and codeEnd is 12, which gives 404; a line
		// with no space makes indexOf return -1 and codeStart 0, which gives -1; a short tail is
		// cut at the end of the line.
		final String statusLine = connection.getHeaderField(0);
		if (statusLine == null) {
			return noResponse;
		}
		if (!statusLine.startsWith("HTTP/")) { //$NON-NLS-1$
			return noResponse;
		}
		String response = statusLine.trim();
		// Make sure HTTP response is valid
		int codeStart = response.indexOf(" "); //$NON-NLS-1$
		codeStart++;
		if (codeStart == 0) {
			return noResponse;
		}
		int codeEnd = codeStart + 3;
		if (codeEnd > response.length()) {
			codeEnd = response.length();
		}
		return Integer.parseInt(response.substring(codeStart, codeEnd));
	}

	protected boolean isHTTP() {
		final String protocol = directoryOrFile.getProtocol();
		// The protocol is compared case-insensitively and is read from the current
		// directoryOrFile, which changes after a redirect.
		if ((protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
			return true;
		}
		return false;
	}

}
