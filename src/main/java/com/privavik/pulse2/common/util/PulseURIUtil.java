package com.privavik.pulse2.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI helpers.
 */
public class PulseURIUtil {

    /**
     * @return the URI with the given path and query, keeping scheme, user info, host and port
     */
    public static URI replacePathAndQuery(URI uri, String path, String query)
            throws URISyntaxException {
        return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), path,
                query, null);
    }

    /**
     * @return the URL as a URI; null when the URL is null or no valid URI
     */
    public static URI toPossiblyNullURI(URL url) {
        if (url == null) {
            return null;
        }
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
