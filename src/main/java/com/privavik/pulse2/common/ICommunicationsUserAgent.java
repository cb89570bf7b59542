package com.privavik.pulse2.common;

/**
 * Supplies the User-Agent value of the client's requests; contributed through the
 * communicationsUserAgent extension point.
 */
public interface ICommunicationsUserAgent {
    public String getPulseUserAgentValue();
}
