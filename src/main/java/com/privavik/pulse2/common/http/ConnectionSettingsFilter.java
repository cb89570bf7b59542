package com.privavik.pulse2.common.http;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Used to limit the number of connection settings to only the "best"
 */
public class ConnectionSettingsFilter {

    /**
     * Order of priority for connections... lower number is better
     */
    public enum ConnectionSettingPriority {
        /**
         * Declaration order is the priority. compareTo and TreeMap ordering rely on it, so
         * reordering constants changes which settings win.
         */
        DIRECT, HTTP_NO_AUTH, HTTPS_NO_AUTH, SOCKS_NO_AUTH,
        /*
         * These settings work, but require Authentication if used.
         */
        HTTP_AUTH, HTTPS_AUTH, SOCKS_AUTH;

        /**
         * Determines the priority from the type of the first proxy and whether
         * it requires authentication.
         * 
         * @param settings settings to classify
         */
        public static ConnectionSettingPriority fromSettings(AbstractConnectionSettings settings) {
            // Only the first proxy is classified. Any type other than exactly "SOCKS" or "HTTPS",
            // including null, counts as HTTP, and the match is case-sensitive.
            IProxyData[] proxies = settings.getProxies();
            if (proxies != null && proxies.length != 0) {
                IProxyData proxy = proxies[0];
                if ("SOCKS".equals( proxy.getType() )) {
                    if (settings.isProxyRequiringAuth( proxy )) {
                        return SOCKS_AUTH;
                    }
                    return SOCKS_NO_AUTH;
                }
                if ("HTTPS".equals( proxy.getType() )) {
                    if (settings.isProxyRequiringAuth( proxy )) {
                        return HTTPS_AUTH;
                    }
                    return HTTPS_NO_AUTH;
                }
                if (settings.isProxyRequiringAuth( proxy )) {
                    return HTTP_AUTH;
                }
                return HTTP_NO_AUTH;
            }
            return DIRECT;
        }
    }

    private SortedSet<AbstractConnectionSettings> toReturn;

    /**
     * Constructor which filters a set of Settings for the "best" performing
     * ones.
     * 
     * @param viableSettings set of settings to reduce
     */
    public ConnectionSettingsFilter(Set<AbstractConnectionSettings> viableSettings) {
        filterResults( viableSettings );
    }

    public SortedSet<AbstractConnectionSettings> getFilteredSettings() {
        return toReturn;
    }

    /**
     * Return only those settings that meet our desired
     * ConnectionSettingPrioritys rules.
     * 
     * @param viableSettings
     */
    private void filterResults(Set<AbstractConnectionSettings> viableSettings) {
        SortedMap<ConnectionSettingPriority, AbstractConnectionSettings> toReturnMap = new TreeMap<ConnectionSettingPriority, AbstractConnectionSettings>();
        // for each setting in viable setting, pick the one that picks the lowest
        // value in ConnectionSettingPriority
        for (AbstractConnectionSettings candidate : viableSettings) {
            ConnectionSettingPriority candidatePriority = ConnectionSettingPriority
                    .fromSettings( candidate );
            AbstractConnectionSettings mapValue = toReturnMap.get( candidatePriority );
            if (mapValue == null) {
                toReturnMap.put( candidatePriority, candidate );
            } else {
                // within the same priority, prefer the library that sorts first
                if (candidate.getLibrary().compareTo( mapValue.getLibrary() ) < 0) {
                    toReturnMap.put( candidatePriority, candidate );
                }
            }
        }
        // now sort those and return them
        toReturn = new TreeSet<AbstractConnectionSettings>(
                new AbstractConnectionSettingsComparator() );
        // The comparator compares by priority only, so equal-priority entries would collapse. The
        // map above keeps each priority to one entry.
        toReturn.addAll( toReturnMap.values() );
    }

    /**
     * Comparator for Connection Settings.
     */
    private static class AbstractConnectionSettingsComparator implements
                                                             Comparator<AbstractConnectionSettings> {

        /**
         * Nulls sort after all settings.
         */
        public int compare(AbstractConnectionSettings o1, AbstractConnectionSettings o2) {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return 1;
            }
            if (o2 == null) {
                return -1;
            }
            ConnectionSettingPriority p1 = ConnectionSettingPriority.fromSettings( o1 );
            ConnectionSettingPriority p2 = ConnectionSettingPriority.fromSettings( o2 );
            return p1.compareTo( p2 );
        }

    }

}
