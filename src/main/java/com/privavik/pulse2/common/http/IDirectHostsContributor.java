/*
 * Decides whether a given host should be reached without a proxy.
 */
package com.privavik.pulse2.common.http;

public interface IDirectHostsContributor {
    public boolean isDirectHost(String host);
}
