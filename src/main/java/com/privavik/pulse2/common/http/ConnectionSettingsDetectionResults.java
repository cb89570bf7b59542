/*
 * Collects the outcome of a connection detection run that may be fed by several threads: the
 * settings that worked, the failures with their status, and which libraries have finished each
 * connection style. Every add or completion call calls notifyAll on this object, waking any thread
 * waiting on it. A run counts as complete once every library has finished all three styles, or as
 * soon as the progress monitor is cancelled.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.util.ConnectionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConnectionSettingsDetectionResults extends NetworkDetectionResults {

    /**
     * These are synchronized wrappers, but iterating them still has to hold the wrapper's own
     * lock, as getViableSettings and toString do.
     */
    private Set<AbstractConnectionSettings> viableSettings;
    /**
     * Maps each connection style to the libraries that have reported completion for it; the inner
     * sets are created lazily in setComplete.
     */
    private Map<ConnectionStyle, Set<CommunicationsLibrary>> complete;
    private final SortedSet<CommunicationsLibrary> allLibraries;
    private final IProgressMonitor monitor;
    private boolean proxyAuthNeededIsViable;
    private List<ConnectionStatus> connectionFailures;
    private Map<AbstractConnectionSettings, ConnectionStatus> connectionStatusBySettings;

    public ConnectionSettingsDetectionResults(
                                               SortedSet<CommunicationsLibrary> allLibraries,
                                               boolean proxyAuthNeededIsViable,
                                               IProgressMonitor monitor) {
        this.allLibraries = allLibraries;
        this.monitor = monitor;
        this.proxyAuthNeededIsViable = proxyAuthNeededIsViable;
        viableSettings = Collections.synchronizedSet( new HashSet<AbstractConnectionSettings>() );
        complete = Collections
                .synchronizedMap( new HashMap<ConnectionStyle, Set<CommunicationsLibrary>>() );
        connectionFailures = Collections
                .synchronizedList( new ArrayList<ConnectionStatus>() );
        connectionStatusBySettings = Collections.synchronizedMap( new HashMap<AbstractConnectionSettings, ConnectionStatus>() );
    }

    public void addViableSettings(AbstractConnectionSettings settings, ConnectionStatus status) {
        // The lock on this groups the two updates, and holding it is required for notifyAll.
        synchronized (this) {
            viableSettings.add( settings );
            connectionStatusBySettings.put( settings, status );
            notifyAll();
        }
    }

    public Set<AbstractConnectionSettings> getViableSettings() {
        synchronized (viableSettings) {
            // Returns a copy taken under the set's lock, so callers can iterate it without racing
            // concurrent adds.
            return new HashSet<AbstractConnectionSettings>( viableSettings );
        }
    }

    public boolean isComplete(ConnectionStyle connectionStyle) {
        Set<CommunicationsLibrary> forSettingType = complete.get( connectionStyle );
        if (forSettingType == null) {
            return false;
        }
        // Set equality ignores order. With allLibraries {A, B}, completing A leaves DIRECT
        // incomplete, and completing B as well makes it complete. A library outside allLibraries
        // keeps the style incomplete.
        return allLibraries.equals( forSettingType );
    }

    public boolean isComplete() {
        if (monitor.isCanceled()) {
            return true;
        }
        if (isComplete( ConnectionStyle.DIRECT ) && isComplete( ConnectionStyle.AUTO_PROXY )
                && isComplete( ConnectionStyle.SPECIFIED_PROXIES )) {
            return true;
        }
        return false;
    }

    public void setComplete(ConnectionStyle connectionStyle, CommunicationsLibrary library) {
        Set<CommunicationsLibrary> forSettingType;
        // Get-or-create happens under the map lock, so two threads finishing the same style cannot
        // each install a separate set and lose an entry.
        synchronized (complete) {
            forSettingType = complete.get( connectionStyle );
            if (forSettingType == null) {
                forSettingType = Collections
                        .synchronizedSet( new HashSet<CommunicationsLibrary>() );
                complete.put( connectionStyle, forSettingType );
            }
        }
        forSettingType.add( library );
        synchronized (this) {
            // Notifies on the same monitor that the add methods use.
            notifyAll();
        }
    }

    public boolean proxyAuthNeededIsViable() {
        return proxyAuthNeededIsViable;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append( getClass().getSimpleName() );
        buf.append( "\nTesting " );
        buf.append( allLibraries.size() );
        buf.append( " libraries." );
        if (!viableSettings.isEmpty()) {
            synchronized (viableSettings) {
                for (AbstractConnectionSettings settings : viableSettings) {
                    buf.append( "\n" );
                    buf.append( settings );
                }
            }
        } else {
            buf.append( "\nNo viable settings found" );
        }
        return buf.toString();
    }

    public void addConnectionFailure(AbstractConnectionSettings settings, ConnectionStatus status) {
        synchronized (this) {
            connectionFailures.add( status );
            connectionStatusBySettings.put( settings, status );
            notifyAll();
        }
    }

    public List<ConnectionStatus> getConnectionFailures() {
        // Returns the live synchronized list, not a copy, so iterating it needs a lock on the list
        // itself.
        return connectionFailures;
    }

    public ConnectionStatus getConnectionStatus(AbstractConnectionSettings settings) {
        // Returns null for settings that have neither succeeded nor failed yet.
        return connectionStatusBySettings.get( settings );
    }
}
