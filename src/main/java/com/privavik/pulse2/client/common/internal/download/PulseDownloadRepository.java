package com.privavik.pulse2.client.common.internal.download;

/**
 * Download state shared by the client.
 */
public class PulseDownloadRepository {

    /**
     * Whether the active connection settings go through a proxy.
     */
    private static volatile boolean proxyInUse;

    public static void setProxyInUse(boolean inUse) {
        proxyInUse = inUse;
    }
}
