/*
 * Declares a factory that opens an HttpURLConnection for a URL, throwing IOException on failure.
 */
package com.privavik.pulse2.common.http.internal;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface IHttpURLConnectionFactory {
    HttpURLConnection newHttpURLConnection(URL url) throws IOException;
}
