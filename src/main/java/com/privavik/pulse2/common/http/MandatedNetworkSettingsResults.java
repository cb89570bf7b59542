/*
 * Supplies detection results without probing anything. It holds one settings object built straight
 * from the initialization context's library, proxies and non-proxied hosts. Both completion checks
 * always report true, no failures are listed, and any settings report an OK status.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.http.services.CommunicationsInitializationContext;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides the single settings mandated by the initialization context.
 */
public class MandatedNetworkSettingsResults extends NetworkDetectionResults {
    private final CommunicationsInitializationContext context;
    private HashSet<AbstractConnectionSettings> viableSettings;

    public MandatedNetworkSettingsResults(CommunicationsInitializationContext context,
                                          URI serverURI) {
        this.context = context;
        initialize( serverURI );
    }

    private void initialize(URI serverURI) {
        // Built once in the constructor; getViableSettings hands out this live set rather than a
        // copy.
        viableSettings = new HashSet<AbstractConnectionSettings>();
        CommunicationsLibrary library = CommunicationsServices.getLibrary( context
                .getCommunicationsLibrary() );
        ConnectionSettings settings = new ConnectionSettings( library, context
                .getProxyData(), context.getNonProxiedHosts(), serverURI );
        viableSettings.add( settings );
    }

    public Set<AbstractConnectionSettings> getViableSettings() {
        return viableSettings;
    }

    public boolean isComplete(ConnectionStyle connectionStyle) {
        return true;
    }

    public boolean isComplete() {
        return true;
    }

    @Override
    public List<ConnectionStatus> getConnectionFailures() {
        return Collections.emptyList();
    }

    @Override
    public ConnectionStatus getConnectionStatus(AbstractConnectionSettings settings) {
        // Reports OK even for settings that are not in the viable set.
        return ConnectionStatus.OK_CONNECTION_STATUS;
    }
}
