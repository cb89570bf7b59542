/*
 * Abstract view of network detection results, with a helper that narrows the viable settings down
 * to the best ones.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.util.List;
import java.util.Set;

public abstract class NetworkDetectionResults {

    public enum ConnectionStyle {
        DIRECT, AUTO_PROXY, SPECIFIED_PROXIES
    }

    abstract public Set<AbstractConnectionSettings> getViableSettings();

    /**
     * With onlyBest, ConnectionSettingsFilter keeps at most one settings per priority class. It
     * returns them sorted from direct connections to authenticated proxies.
     */
    public Set<AbstractConnectionSettings> getViableSettings(boolean onlyBest) {
        if (onlyBest) {
            return new ConnectionSettingsFilter( getViableSettings() )
                    .getFilteredSettings();
        } else {
            return getViableSettings();
        }
    }

    abstract public boolean isComplete(ConnectionStyle connectionStyle);

    abstract public boolean isComplete();

    /**
     * @return list of connection status, one for each bad connection setting
     */
    abstract public List<ConnectionStatus> getConnectionFailures();

    /**
     * Returns the connection status for the given settings
     * 
     * @param settings
     */
    abstract public ConnectionStatus getConnectionStatus(
                                                          AbstractConnectionSettings settings);

}
