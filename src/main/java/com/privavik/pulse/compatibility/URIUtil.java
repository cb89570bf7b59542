package com.privavik.pulse.compatibility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI helpers with the contract of the platform's {@link org.eclipse.core.runtime.URIUtil}, to
 * which every call is handed on.
 */
public class URIUtil {

    /**
     * Makes a URI from a string that may hold characters a URI must encode, such as spaces.
     */
    public static URI fromString(String uriString) throws URISyntaxException {
        return org.eclipse.core.runtime.URIUtil.fromString(uriString);
    }

    public static URL toURL(URI uri) throws MalformedURLException {
        return org.eclipse.core.runtime.URIUtil.toURL(uri);
    }

    /**
     * The URI as a string with its escaped characters decoded, for showing to a user.
     */
    public static String toUnencodedString(URI uri) {
        return org.eclipse.core.runtime.URIUtil.toUnencodedString(uri);
    }
}
