/*
 * Opens java.net connections for the file transfer and file system browser factories that it hands
 * to CommunicationsLibrary, and can write their wire log to a gzipped file. The static
 * openConnection takes connection settings from the connect context or from the active settings,
 * and selects a proxy when none is given. It installs an authenticator both as the JVM default and
 * on the connection, then sets timeouts, headers, cookies and a TLS socket factory before passing
 * the connection to the throttling manager. activate decides whether debugging is on, enableDebug
 * routes the NATIVE_DEBUG logger to one gzipped handler, and deactivate removes that handler.
 */
package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.IPulseSSLTrustManager;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ProxyAsIProxyData;
import com.privavik.pulse2.common.http.ThrottlingManager;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.http.internal.IHttpURLConnectionFactory;
import com.privavik.pulse2.common.http.services.Cookie;
import com.privavik.pulse2.common.http.services.CookieContainer;
import com.privavik.pulse2.common.http.services.CookieManager;
import com.privavik.pulse2.common.util.GZippedFileHandler;
import com.privavik.pulse2.common.util.PulseURIUtil;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.core.util.ProxyAddress;
import org.eclipse.osgi.service.debug.DebugOptions;

/**
 * Implements a communications library using the native java services
 */
@SuppressWarnings("restriction")
public class NativeCommunicationsLibrary extends CommunicationsLibrary implements IHttpURLConnectionFactory {
	/**
	 * Logger name for all wire-level messages; while debugging is enabled, this logger's records
	 * go only to the gzipped file.
	 */
	public static final String NATIVE_DEBUG = "com.privavik.pulse2.common.http.ecf"; //$NON-NLS-1$

	/**
	 * Set only while debugging is enabled and null otherwise, which is how enableDebug and
	 * deactivate know whether a handler is installed.
	 */
	private GZippedFileHandler debugHandler;

	public NativeCommunicationsLibrary() {
		super(new NativeRetrieveFileTransferFactory(), new NativeFileSystemBrowserFactory());
	}

	@Override
	public void activate() {
		// The system property turns debugging on directly; the DebugOptions option is read only
		// when the property is not the string true.
		boolean debug = "true".equals(System.getProperty("com.privavik.pulse.client.wire.debug")); //$NON-NLS-1$ //$NON-NLS-2$
		if (!debug) {
			DebugOptions debugOptions = Activator.getDefault().getService(DebugOptions.class);
			if (debugOptions != null) {
				debug = debugOptions.getBooleanOption("com.privavik.pulse2.common.http/debug", false);
			}
		}

		if (debug) {
			File targetDirectory;
			try {
				// The client logs directory is preferred; an IllegalStateException from
				// PulseClientPaths sends the log to the temporary directory instead.
				targetDirectory = PulseClientPaths.getInstance().getLogsDirectory();
			} catch (IllegalStateException ise) {
				try {
					// fall back to temp storage
					File tempFile = File.createTempFile("oneinstall", "temp");
					// A throwaway temp file reveals the default temp directory and is deleted at
					// once; java.io.tmpdir is the last resort if the file cannot be created.
					targetDirectory = tempFile.getParentFile();
					tempFile.delete();
				} catch (IOException e) {
					targetDirectory = new File(System.getProperty("java.io.tmpdir"));
				}
			}
			enableDebug(new File(targetDirectory, "communications.log.gz"));
		}
	}

	@Override
	public void deactivate() {
		// Does nothing when debugging was never enabled, so a repeated deactivate has no effect.
		if (debugHandler != null) {
			Logger.getLogger(NATIVE_DEBUG).removeHandler(debugHandler);
			debugHandler.close();
			debugHandler = null;
		}
	}

	@Override
	public void enableDebug(File target) {
		// A call made while a handler exists is ignored, so the first target file stays in use
		// until deactivate.
		if (debugHandler == null) {
			try {
				debugHandler = new GZippedFileHandler(target);
				debugHandler.setLevel(Level.FINEST);

				Logger logger = Logger.getLogger(NATIVE_DEBUG);
				// Every existing handler is removed and parent propagation is stopped, so wire
				// records at all levels down to FINEST go only to the gzipped file.
				for (Handler h : logger.getHandlers()) {
					logger.removeHandler(h);
				}
				logger.setUseParentHandlers(false);
				logger.setLevel(Level.FINEST);
				logger.addHandler(debugHandler);
			} catch (IOException e) {
				// If the file cannot be opened, debugHandler stays null, so a later call can try
				// again.
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Could not enable debugging", e); //$NON-NLS-1$
			}
		}
	}

	public static URLConnection openConnection(URL url, Proxy proxy, IConnectContext connectContext) throws IOException {
		// Convenience overload that passes true as useDirectContributor to proxy selection.
		return openConnection(url, proxy, connectContext, true);
	}

	public static URLConnection openConnection(URL url, Proxy proxy, IConnectContext connectContext, boolean useDirectContributor)
			throws IOException {
		// Sets the JVM-wide JDK property that lists the authentication schemes disabled for
		// tunneling through a proxy, so it affects every later connection in the process.
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

		AbstractConnectionSettings connectionSettings;
		// A connect context that carries its own settings overrides the process-wide active
		// settings, which otherwise supply the timeouts and the proxy selection.
		if (connectContext instanceof IConnectionSettingsConnectContext) {
			connectionSettings = ((IConnectionSettingsConnectContext) connectContext).getConnectionSettings();
		} else {
			connectionSettings = CommunicationsServices.getActiveSettings();
		}

		IProxyData proxyData = null;
		// An explicit proxy is kept as given; otherwise the settings may choose one for the URI,
		// and a null choice leaves the connection direct.
		if (proxy == null && (proxyData = connectionSettings.selectProxy(PulseURIUtil.toPossiblyNullURI(url), useDirectContributor)) != null) {
			proxy = CommunicationsServices.createProxy(proxyData);
		}

		Authenticator authenticator = new ProxyAndConnectionContextAwareAuthenticator(ProxyAsIProxyData.wrap(proxy), connectContext);
		// the default answers SOCKS proxies, which java.net asks through it alone
		Authenticator.setDefault(authenticator);

		Logger.getLogger(NATIVE_DEBUG).log(Level.INFO, "Opening connection to {0}" //$NON-NLS-1$
				+ (proxy != null && !Proxy.Type.DIRECT.equals(proxy.getType()) ? " (with proxy)" : " (direct)"), //$NON-NLS-1$ //$NON-NLS-2$
				url);

		SocksHelper.setupProxy(proxy);
		// A null proxy becomes NO_PROXY, so the connection does not consult the JVM's default
		// proxy selector.
		URLConnection connection = url.openConnection(getJavaNetProxy(proxy));

		// set the Host header when connecting through IP instead of host name
		String hostNameForIP = IPHostnameLookup.getHostNameForIP(url.getHost());
		if (hostNameForIP != null) {
			int port = url.getPort();
			if (port == -1 || port == url.getDefaultPort()) {
				connection.setRequestProperty("Host", hostNameForIP); //$NON-NLS-1$
			} else {
				connection.setRequestProperty("Host", hostNameForIP + ":" + port); //$NON-NLS-1$//$NON-NLS-2$
			}
		}

		// Both timeouts come from the chosen settings, so a connect context with its own settings
		// also controls them.
		connection.setReadTimeout(connectionSettings.getReadTimeout());
		connection.setConnectTimeout(connectionSettings.getConnectTimeout());
		connection.setRequestProperty("Accept", "*/*"); //$NON-NLS-1$//$NON-NLS-2$
		connection.setRequestProperty("User-Agent", getPulseUserAgentValue()); //$NON-NLS-1$
		setupCookies(connection);

		// With caches off, a jar URL rereads the archive instead of reusing the JVM's shared
		// cached JarFile.
		if (connection.getURL().getProtocol().equalsIgnoreCase("jar")) { //$NON-NLS-1$
			connection.setUseCaches(false);
		}

		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).setInstanceFollowRedirects(true);
			// its own authenticator, so another connection opened meanwhile does not answer with other credentials
			((HttpURLConnection) connection).setAuthenticator(authenticator);
		}

		if (connection instanceof HttpsURLConnection) {
			// When the trust-manager service is present, each HTTPS connection gets a new TLS
			// context built with it; if that setup fails, the failure is logged and the connection
			// keeps the default socket factory.
			IPulseSSLTrustManager trustManager = Activator.getDefault().getService(IPulseSSLTrustManager.class);
			if (trustManager != null) {
				try {
					SSLContext sc = SSLContext.getInstance("TLS"); //$NON-NLS-1$
					sc.init(null, new TrustManager[] { trustManager }, new SecureRandom());
					((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
				} catch (Exception e) {
					Logger.getLogger(NativeCommunicationsLibrary.NATIVE_DEBUG).log(Level.SEVERE, "Can not setup client to trust all", e); //$NON-NLS-1$
				}
			}
		}

		// The caller gets whatever wrapIfNecessary returns, with all of the settings above already
		// applied.
		return ThrottlingManager.getDefault().wrapIfNecessary(connection);
	}

	private static void setupCookies(URLConnection connection) {
		// When there is no container or it holds no cookies, the request gets no Cookie header.
		CookieContainer container = CookieManager.getCookieContainer();
		if (container == null || !container.hasCookies()) {
			return;
		}

		List<Cookie> enabledCookies = container.getCookies();
		List<Cookie> whitelistedCookies = new ArrayList<Cookie>();

		for (Cookie cookie : enabledCookies) {
			String domain = cookie.getDomain();
			// the host is the domain or one of its subdomains, so "badexample.com" gets no cookie of "example.com"
			if (("." + connection.getURL().getHost()).endsWith(domain.startsWith(".") ? domain : "." + domain)) {
				whitelistedCookies.add(cookie);
			}
		}

		if (whitelistedCookies.isEmpty()) {
			return;
		}

		// Only cookies whose domain matches the host are sent, joined by serialize.
		connection.setRequestProperty("Cookie", serialize(whitelistedCookies)); //$NON-NLS-1$

		// log only the cookie names, never their values
		StringBuilder cookieNames = new StringBuilder();
		for (Cookie cookie : whitelistedCookies) {
			if (cookieNames.length() > 0) {
				cookieNames.append(";");
			}
			cookieNames.append(cookie.getName());
		}
		Logger.getLogger(NATIVE_DEBUG).log(Level.INFO, "Using cookie: {0}", //$NON-NLS-1$
				cookieNames.toString());
	}

	private static String serialize(List<Cookie> cookies) {
		StringBuffer buffer = new StringBuffer();
		// Joins name=value pairs with a bare semicolon, so sid=1 and lang=en give sid=1;lang=en;
		// values are written as stored, without quoting.
		for (Cookie cookie : cookies) {
			if (buffer.length() > 0) {
				buffer.append(";");
			}
			buffer.append(cookie.getName());
			buffer.append("=");
			buffer.append(cookie.getValue());
		}
		return buffer.toString();
	}

	private static java.net.Proxy getJavaNetProxy(Proxy proxy) {
		// No proxy maps to NO_PROXY; a proxy without an address is logged at SEVERE and yields
		// null.
		if (proxy == null) {
			return java.net.Proxy.NO_PROXY;
		}

		ProxyAddress address = proxy.getAddress();
		if (address == null) {
			Logger.getLogger(NativeCommunicationsLibrary.class.getName()).log(Level.SEVERE, "Proxy has no address."); //$NON-NLS-1$
			return null;
		}

		Logger.getLogger(NATIVE_DEBUG).log(Level.INFO, "Using proxy {0}:" + address.getPort(), address.getHostName()); //$NON-NLS-1$

		InetSocketAddress addr = new InetSocketAddress(address.getHostName(), address.getPort());
		java.net.Proxy.Type type;
		// Each ECF proxy type maps to the java.net type of the same name, and any other type is
		// rejected with IllegalArgumentException.
		if (Proxy.Type.DIRECT.equals(proxy.getType())) {
			type = java.net.Proxy.Type.DIRECT;
		} else if (Proxy.Type.HTTP.equals(proxy.getType())) {
			type = java.net.Proxy.Type.HTTP;
		} else if (Proxy.Type.SOCKS.equals(proxy.getType())) {
			type = java.net.Proxy.Type.SOCKS;
		} else {
			throw new IllegalArgumentException("Unrecognized proxy type " + proxy.getType()); //$NON-NLS-1$
		}
		return new java.net.Proxy(type, addr);
	}

	public HttpURLConnection newHttpURLConnection(URL url) throws IOException {
		// Only http and https URLs are accepted, since the result is cast to HttpURLConnection.
		if (!isHttpURL(url)) {
			throw new IllegalArgumentException("The url protocol must be http or https."); //$NON-NLS-1$
		}

		// Uses the one-argument selectProxy of the active settings; a type of SOCKS, compared
		// case-insensitively, stays SOCKS, any other type becomes HTTP, and the proxy credentials
		// are carried along.
		IProxyData proxyData = CommunicationsServices.getActiveSettings().selectProxy(PulseURIUtil.toPossiblyNullURI(url));
		Proxy proxy = null;
		if (proxyData != null) {
			proxy = new Proxy(proxyData.getType().equalsIgnoreCase("SOCKS") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
					new ProxyAddress(proxyData.getHost(), proxyData.getPort()), proxyData.getUserId(), proxyData.getPassword());
		}

		// With no connect context, openConnection reads the active settings again, and if no proxy
		// was found here it runs its own selection with useDirectContributor true.
		return (HttpURLConnection) openConnection(url, proxy, null);
	}

}
