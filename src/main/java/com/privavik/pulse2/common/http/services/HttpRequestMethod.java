package com.privavik.pulse2.common.http.services;

/**
 * An enumeration of HTTP methods, from HTTP 1.1 specification.  Note that none of the extensions are supported - this is
 * standard HTTP/1.1
 */
public enum HttpRequestMethod {
    /**
     * Only these five methods exist. Any other method cannot be expressed.
     */
    GET, HEAD, POST, PUT, DELETE

}
