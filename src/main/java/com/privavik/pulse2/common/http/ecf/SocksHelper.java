/*
 * Mirrors an ECF proxy into the JVM-wide socksProxyHost and socksProxyPort system properties,
 * which standard Java sockets read, and removes both properties when the proxy is null or not of
 * SOCKS type.
 */
package com.privavik.pulse2.common.http.ecf;

import java.util.Properties;

import org.eclipse.ecf.core.util.Proxy;

/**
 * 
 * Helper to configure the socks proxies system properties 
 *
 */
public class SocksHelper {
	private static final String SOCKS_PROXY_PORT_SYSTEM_PROPERTY = "socksProxyPort";
	private static final String SOCKS_PROXY_HOST_SYSTEM_PROPERTY = "socksProxyHost";

	public static void setupProxy(Proxy proxy) {
		if (proxy != null && proxy.getType() == Proxy.Type.SOCKS) {
			Properties systemProperties = System.getProperties();
			
			systemProperties
					.setProperty(SOCKS_PROXY_HOST_SYSTEM_PROPERTY, proxy
							.getAddress().getHostName());
			int port = proxy.getAddress().getPort();
			// A port of -1 leaves the port property untouched by this call.
			if (port != -1) {
				systemProperties.setProperty(
						SOCKS_PROXY_PORT_SYSTEM_PROPERTY, 
						String.valueOf(port));
			}
		} else {
			System.getProperties().remove(SOCKS_PROXY_HOST_SYSTEM_PROPERTY);
			System.getProperties().remove(SOCKS_PROXY_PORT_SYSTEM_PROPERTY);
		}
	}
}
