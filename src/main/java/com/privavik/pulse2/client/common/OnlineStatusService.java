package com.privavik.pulse2.client.common;

/**
 * Online state shared by the client.
 */
public class OnlineStatusService {

    /**
     * Whether the server was reached lately, with the settings now active.
     */
    private static volatile boolean wasRecentlyOnline;

    public static void setWasRecentlyOnline(boolean online) {
        wasRecentlyOnline = online;
    }
}
