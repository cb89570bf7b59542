/*
 * Holds the outcome of a connection test in final fields, each set once by a constructor. On
 * success the failure details stay null or zero. toString gives "Connected" for a success;
 * otherwise it gives one line with the URI, summary, error code and proxy flag, followed by the
 * message on the next line.
 */
package com.privavik.pulse2.common.util;

import java.net.URI;

/**
 * The result of a test of the connection to the server: connected, or why not.
 */
public class ConnectionStatus {

    /**
     * The shared success value: no URI, texts or exception, and error code 0.
     */
    public static final ConnectionStatus OK_CONNECTION_STATUS = new ConnectionStatus(true, null,
            null, null, false, null);

    private final boolean connected;
    private final URI uri;
    private final String summary;
    private final String message;
    private final boolean proxyAuthRequired;
    private final Throwable exception;
    private final int errorCode;

    public ConnectionStatus(boolean connected, URI uri, String summary, String message,
            boolean proxyAuthRequired, Throwable exception) {
        // Statuses made without a code carry 0, which means no HTTP failure code.
        this(connected, uri, summary, message, proxyAuthRequired, exception, 0);
    }

    /**
     * @param errorCode the HTTP status code of the failure, 0 when there is none
     */
    public ConnectionStatus(boolean connected, URI uri, String summary, String message,
            boolean proxyAuthRequired, Throwable exception, int errorCode) {
        this.connected = connected;
        this.uri = uri;
        this.summary = summary;
        this.message = message;
        this.proxyAuthRequired = proxyAuthRequired;
        this.exception = exception;
        this.errorCode = errorCode;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean requiresProxyAuthorization() {
        return proxyAuthRequired;
    }

    public Throwable getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        if (connected) {
            return "Connected"; //$NON-NLS-1$
        }
        // Null parts print as "null". For example, a failure with code 407 and the proxy flag set
        // ends its first line with "(error code 407, proxy authentication required)" before the
        // message line.
        return "Not connected to " + uri + ": " + summary + " (error code " + errorCode //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + (proxyAuthRequired ? ", proxy authentication required" : "") + ")\n" + message; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
