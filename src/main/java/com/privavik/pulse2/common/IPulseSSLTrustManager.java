package com.privavik.pulse2.common;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager the client registers as an OSGi service; https connections use it when one
 * is registered.
 */
public interface IPulseSSLTrustManager extends X509TrustManager {
}
