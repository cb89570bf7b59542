/*
 * Produces a client object for a given set of connection settings.
 */
package com.privavik.pulse2.common.http;

public interface IMaynstallClientProvider {
    public Object getMaynstallClient(AbstractConnectionSettings settings);
}
