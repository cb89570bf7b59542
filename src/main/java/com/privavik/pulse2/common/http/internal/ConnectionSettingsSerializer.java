/*
 * Persists HTTP connection settings, last-known-good proxies and non-proxied hosts as flat string
 * properties, and proxy credentials in Equinox secure storage, then reads them back. Writes go
 * through PulseClientProperties.setProperty and clearProperty, followed by
 * PulseClientProperties.persist, while reads go through DelegatingPropertyService. Each proxy list
 * is stored as a count key plus indexed entries under a prefix. The same save and readProxies pair
 * therefore serves the active settings, the last-known-good set and the proxies requiring
 * authentication. Usernames and passwords are never written to the plain properties: saveAuth and
 * readProxy reach a secure node chosen by proxy type and host. The public save methods store
 * nothing until PulseClientPaths is initialized.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.http.SystemConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * All members are static and the class keeps no state of its own; everything it persists lives in
 * the client property store and in the secure storage file.
 */
public class ConnectionSettingsSerializer {

    /**
     * Shared logger for storage warnings; some public methods instead look up the same logger by
     * class name at each call.
     */
    private static final Logger LOGGER = Logger
            .getLogger(ConnectionSettingsSerializer.class.getName());

    /**
     * <code>true</code> if system proxy settings should be used if
     * available.
     */
    private static final String CONNECTION_SETTINGS_IS_SYSTEM_PROXY = "com.privavik.pulse2.common.http.internal.connection.settings.is.system.proxy"; //$NON-NLS-1$

    /**
     * True if the connection should use the fallback URI.
     */
    private static final String CONNECTION_SETTINGS_USE_FALLBACK_URI = "com.privavik.pulse2.common.http.internal.connection.settings.use.fallback.uri"; //$NON-NLS-1$

    /**
     * True if the connection uses extended timeouts.
     */
    private static final String CONNECTION_SETTINGS_USE_EXTENDED_TIMEOUTS = "com.privavik.pulse2.common.http.internal.connection.settings.use.extended.timeouts"; //$NON-NLS-1$

    /**
     * The ID of the library that should be used for this connection
     */
    private static final String CONNECTION_SETTINGS_LIBRARY = "com.privavik.pulse2.common.http.internal.connection.settings.library"; //$NON-NLS-1$

    /**
     * Base for keys of the active explicit proxy list and non-proxied hosts, e.g. the count is
     * stored under this prefix + ".proxy.count" and the first proxy's host under this prefix +
     * ".0.proxy.host".
     */
    private static final String PREFIX_CONNECTION_SETTINGS = "com.privavik.pulse2.common.http.internal.connection.settings"; //$NON-NLS-1$

    /**
     * Suffixes are appended either to a prefix (list-level keys) or to prefix + "." + index
     * (per-entry keys) to build each property key.
     */
    private static final String SUFFIX_PROXY_COUNT = ".proxy.count"; //$NON-NLS-1$

    private static final String SUFFIX_PROXY_TYPE = ".proxy.type"; //$NON-NLS-1$

    private static final String SUFFIX_PROXY_HOST = ".proxy.host"; //$NON-NLS-1$

    private static final String SUFFIX_PROXY_PORT = ".proxy.port"; //$NON-NLS-1$

    private static final String SUFFIX_PROXY_REQUIRES_AUTHENTICATION = ".proxy.requires.authentication"; //$NON-NLS-1$

    private static final String SUFFIX_NON_PROXY_HOSTS = ".non.proxy.hosts"; //$NON-NLS-1$

    /**
     * Used both to join and to split non-proxied host lists; a stored value "localhost,*.lan"
     * reads back as two hosts.
     */
    private static final String NON_PROXY_HOST_SEPARATOR = ","; //$NON-NLS-1$

    /**
     * Separate base for the last proxies and non-proxied hosts known to work, so they are kept
     * independently of the active settings keys.
     */
    private static final String PREFIX_LAST_KNOWN_GOOD = "com.privavik.pulse2.common.http.internal.last.known.good"; //$NON-NLS-1$

    /**
     * Prefix under which the proxies requiring authentication are stored,
     * separately from the other connection settings.
     */
    private static final String PROXIES_REQUIRING_AUTH_PREFIX = "com.privavik.pulse2.common.http.internal.proxies.requiring.auth."; //$NON-NLS-1$

    /**
     * Only tested settings are written; untested settings or an uninitialized client path return
     * silently without touching storage. An unsupported subclass throws before any property is
     * set, so nothing changes in that case.
     */
    public static void saveConnectionSettings(
            AbstractConnectionSettings settings, boolean permanent) {
        if (!PulseClientPaths.isInitialized()) {
            return;
        }
        if (!settings.hasBeenTested()) {
            return;
        }
        // The two concrete types differ in what they store: explicit settings keep their proxy
        // list and non-proxied hosts, while system settings clear both.
        if (settings instanceof ConnectionSettings) {
            save((ConnectionSettings) settings, permanent);
        } else if (settings instanceof SystemConnectionSettings) {
            save((SystemConnectionSettings) settings, permanent);
        } else {
            throw new IllegalArgumentException("Settings of type " //$NON-NLS-1$
                    + settings.getClass().getName() + " not supported"); //$NON-NLS-1$
        }
        // Called once after all keys are set, so the property store is persisted a single time per
        // save.
        PulseClientProperties.persist();
    }

    /**
     *
     * @param discovered
     *            the proxies to remember as last known good
     * @param permanent
     *            whether the credentials of the proxies should also be saved
     *            to secure storage
     *
     */
    public static void saveLastGoodKnownProxies(IProxyData[] discovered,
            boolean permanent) {
        if (!PulseClientPaths.isInitialized()) {
            return;
        }
        // The current value is read back with credentials from secure storage, so input identical
        // in every compared field causes no write and no persist.
        IProxyData[] current = getLastKnownGoodProxies();
        if (!equals(current, discovered)) {
            save(PREFIX_LAST_KNOWN_GOOD, discovered);
            // Credentials go to secure storage only when permanent; the plain property entries are
            // written either way.
            if (permanent) {
                saveAuth(discovered);
            }
            PulseClientProperties.persist();
        }
    }

    /**
     * Each proxy is saved on its own, so one failing secure-storage write is logged and the
     * remaining proxies are still saved. A null array does nothing.
     */
    private static void saveAuth(IProxyData[] proxies) {
        if (proxies == null) {
            return;
        }

        for (IProxyData proxy : proxies) {
            try {
                saveAuth(proxy);
            } catch (StorageException e) {
                LOGGER.log(Level.WARNING,
                        "Could not save proxy auth setings for " + proxy.getHost() + ":" + proxy.getPort(), e); //$NON-NLS-1$
            } catch (IOException e) {
                LOGGER.log(Level.WARNING,
                        "Could not save proxy auth setings for " + proxy.getHost() + ":" + proxy.getPort(), e); //$NON-NLS-1$
            } catch (URISyntaxException e) {
                LOGGER.log(Level.WARNING,
                        "Could not save proxy auth setings for " + proxy.getHost() + ":" + proxy.getPort(), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Order-sensitive, field-by-field comparison: host, port, type, authentication flag, user and
     * password must match at each index. Two null arrays are equal, but a null and an empty array
     * are not, e.g. stored null against discovered [] triggers a save.
     */
    private static boolean equals(IProxyData[] proxies, IProxyData[] discovered) {
        if (proxies == null) {
            return discovered == null;
        }
        if (discovered == null) {
            return false;
        }
        if (proxies.length != discovered.length) {
            return false;
        }
        for (int i = 0; i < discovered.length; i++) {
            IProxyData proxy = proxies[i];
            IProxyData newProxy = discovered[i];
            if (!equals(proxy.getHost(), newProxy.getHost())) {
                return false;
            }
            if (proxy.getPort() != newProxy.getPort()) {
                return false;
            }
            if (!equals(proxy.getType(), newProxy.getType())) {
                return false;
            }
            if (proxy.isRequiresAuthentication() != newProxy
                    .isRequiresAuthentication()) {
                return false;
            }
            if (!equals(proxy.getUserId(), newProxy.getUserId())) {
                return false;
            }
            if (!equals(proxy.getPassword(), newProxy.getPassword())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-tolerant string equality: two nulls match, and a null never matches a non-null value.
     */
    private static boolean equals(String s, String s2) {
        if (s == null) {
            return s2 == null;
        }
        if (s2 == null) {
            return false;
        }
        return s.equals(s2);
    }

    /**
     * Compares as sets, so order and duplicates are ignored and null equals an empty array: stored
     * ["a","b"] and new ["b","a","a"] cause no write. When the sets differ, the new array is
     * stored as given, in its own order.
     */
    public static void saveLastKnownGoodNonProxiedHosts(String[] hosts) {
        if (!PulseClientPaths.isInitialized()) {
            return;
        }
        String[] oldHosts = getLastKnownGoodNonProxiedHosts();
        Set<String> oldHostSet = oldHosts == null ? new HashSet<String>()
                : new HashSet<String>(Arrays.asList(oldHosts));
        Set<String> newHosts = hosts == null ? new HashSet<String>()
                : new HashSet<String>(Arrays.asList(hosts));
        if (!oldHostSet.equals(newHosts)) {
            save(PREFIX_LAST_KNOWN_GOOD, hosts);
            PulseClientProperties.persist();
        }
    }

    /**
     * The explicit proxy list and non-proxied hosts are cleared: a null proxy array sets the count
     * to 0, and a null host array removes the key. The casts pick the matching save overload for
     * each null literal.
     */
    private static void save(SystemConnectionSettings systemConnectionSettings,
            boolean permanent) {
        saveCommonProperties(systemConnectionSettings);
        save(PREFIX_CONNECTION_SETTINGS, (IProxyData[]) null);
        save(PREFIX_CONNECTION_SETTINGS, (String[]) null);
        // Proxies reported by the system settings still have their credentials kept when
        // permanent.
        if (permanent) {
            saveAuth(systemConnectionSettings.getProxies());
        }
    }

    /**
     * Writes the values shared by both settings types. getLibrary is dereferenced for its id, and
     * that id is the key whose absence makes getLastKnownGoodConnectionSettings return null.
     */
    private static void saveCommonProperties(
            AbstractConnectionSettings settings) {
        PulseClientProperties
                .setProperty(
                        CONNECTION_SETTINGS_IS_SYSTEM_PROXY,
                        String.valueOf(settings
                                .isSystemProxySettings()));

        // CommunicationsServices.getPreferredServerURI() is the default, by
        // setting the
        // fallback value to the opposite of the preferred do this save the
        // fallback setting
        // properly.
        PulseClientProperties
                .setProperty(
                        CONNECTION_SETTINGS_USE_FALLBACK_URI,
                        String.valueOf(!settings
                                .isServerURIPreferred()));

        PulseClientProperties.setProperty(
                CONNECTION_SETTINGS_USE_EXTENDED_TIMEOUTS, String
                        .valueOf(settings
                                .isUseExtendedTimeouts()));

        // The library id is the first value checked on load; without it nothing else is restored.
        PulseClientProperties.setProperty(CONNECTION_SETTINGS_LIBRARY,
                settings.getLibrary().getId());
        // Runs last, so a save of either type also refreshes the separately kept proxies requiring
        // authentication, provided at least one proxy needs it.
        saveProxiesRequiringAuth(settings);
    }

    /**
     * Restores the separately stored proxies requiring authentication into the given settings,
     * with credentials filled in from secure storage where a node exists. A missing or empty list
     * leaves the settings unchanged.
     */
    private static void readProxiesRequiringAuth(
            AbstractConnectionSettings settings) {
        if (settings == null) {
            return;
        }
        IProxyData[] proxies = readProxies(PROXIES_REQUIRING_AUTH_PREFIX);
        if (proxies == null || proxies.length == 0) {
            return;
        }
        for (IProxyData proxyData : proxies) {
            settings.addProxyRequiringAuth(proxyData);
        }
    }

    /**
     * Collects only proxies flagged as requiring authentication into a set ordered by type, then
     * host, then port. The TreeSet treats compare == 0 as a duplicate, so proxies sharing type,
     * host and port collapse to the first one added. Because the prefix ends in '.', keys carry a
     * double dot, e.g. "...proxies.requiring.auth..proxy.count".
     */
    private static void saveProxiesRequiringAuth(
            AbstractConnectionSettings settings) {
        SortedSet<IProxyData> set = new TreeSet<IProxyData>(
                new Comparator<IProxyData>() {
                    public int compare(IProxyData arg0, IProxyData arg1) {
                        int value = compareWithNull(arg0.getType(),
                                arg1.getType());
                        if (value != 0) {
                            return value;
                        }
                        value = compareWithNull(arg0.getHost(), arg1.getHost());
                        if (value != 0) {
                            return value;
                        }
                        // Port decides last, e.g. (HTTP, p1, 80) sorts before (HTTP, p1, 8080).
                        return arg0.getPort() - arg1.getPort();
                    }

                    // Nulls sort after any non-null string, and two nulls tie.
                    private int compareWithNull(String string, String string2) {
                        if (string == null) {
                            return string2 == null ? 0 : 1;
                        }
                        if (string2 == null) {
                            return -1;
                        }
                        return string.compareTo(string2);
                    }
                });

        IProxyData[] proxies = settings.getProxies();
        // When there are no proxies, or none requires authentication, nothing is written, so a
        // list saved earlier under this prefix stays as it was.
        if (proxies == null || proxies.length == 0) {
            return;
        }
        for (IProxyData proxyData : proxies) {
            if (proxyData.isRequiresAuthentication()) {
                set.add(proxyData);
            }
        }
        if (set.isEmpty()) {
            return;
        }
        save(PROXIES_REQUIRING_AUTH_PREFIX,
                set.toArray(new IProxyData[set.size()]));
    }

    /**
     * Explicit settings write the common values, then overwrite the stored proxy list and
     * non-proxied hosts with the current ones.
     */
    private static void save(ConnectionSettings connectionSettings,
            boolean permanent) {
        saveCommonProperties(connectionSettings);
        save(PREFIX_CONNECTION_SETTINGS, connectionSettings.getProxies());
        save(PREFIX_CONNECTION_SETTINGS,
                connectionSettings.getNonProxyHosts());
        if (permanent) {
            saveAuth(connectionSettings.getProxies());
        }
    }

    /**
     * Null or empty removes the key, so readNonProxiedHosts later returns null. Otherwise the
     * hosts are joined with commas, e.g. ["localhost","*.lan"] becomes "localhost,*.lan".
     */
    private static void save(String prefix, String[] hosts) {
        if (hosts == null || hosts.length == 0) {
            PulseClientProperties.clearProperty(prefix + SUFFIX_NON_PROXY_HOSTS);
        } else {
            PulseClientProperties
                    .setProperty(prefix + SUFFIX_NON_PROXY_HOSTS,
                            toString(hosts, NON_PROXY_HOST_SEPARATOR));
        }
    }

    /**
     * A separator is placed before every element except the first, so there is no leading or
     * trailing comma. A null element is appended as the text "null".
     */
    private static String toString(String[] hosts, String separator) {
        if (hosts == null) {
            throw new IllegalArgumentException("Strings cannot be null");
        }
        StringBuffer buffer = new StringBuffer();
        for (String host : hosts) {
            if (buffer.length() > 0) {
                buffer.append(separator);
            }
            buffer.append(host);
        }
        return buffer.toString();
    }

    /**
     * Rewrites a whole indexed list. Old entries are cleared first, up to the previously stored
     * count, so a shorter list leaves no stale indices: with an old count of 3 and a new length of
     * 1, entries .0 to .2 are cleared, the count is set to 1, and then .0 is written.
     */
    private static void save(String prefix, IProxyData[] proxies) {
        // clear the old ones first
        int oldCount = DelegatingPropertyService.getInstance()
                .getIntegerProperty(prefix + SUFFIX_PROXY_COUNT, 0);
        if (oldCount > 0) {
            for (int i = 0; i < oldCount; i++) {
                save(prefix + "." + i, (IProxyData) null); //$NON-NLS-1$
            }
        }

        // The count is written even when it is zero, so readers see an explicit empty list rather
        // than a missing key.
        PulseClientProperties.setProperty(prefix + SUFFIX_PROXY_COUNT, String
                .valueOf(proxies == null ? 0 : proxies.length));
        if (proxies == null) {
            return;
        }

        for (int i = 0; i < proxies.length; i++) {
            save(prefix + "." + i, proxies[i]); //$NON-NLS-1$
        }
    }

    /**
     * A null proxy removes the four entry keys. Only type, host, port and the authentication flag
     * go into plain properties; credentials are handled by saveAuth.
     */
    private static void save(String prefix, IProxyData proxy) {
        if (proxy == null) {
            PulseClientProperties.clearProperty(prefix + SUFFIX_PROXY_TYPE);
            PulseClientProperties.clearProperty(prefix + SUFFIX_PROXY_HOST);
            PulseClientProperties.clearProperty(prefix + SUFFIX_PROXY_PORT);
            PulseClientProperties
                    .clearProperty(prefix
                            + SUFFIX_PROXY_REQUIRES_AUTHENTICATION);
        } else {
            PulseClientProperties.setProperty(prefix + SUFFIX_PROXY_TYPE,
                    proxy.getType());
            PulseClientProperties.setProperty(prefix + SUFFIX_PROXY_HOST,
                    proxy.getHost());
            PulseClientProperties.setProperty(prefix + SUFFIX_PROXY_PORT,
                    String.valueOf(proxy.getPort()));
            PulseClientProperties
                    .setProperty(prefix
                            + SUFFIX_PROXY_REQUIRES_AUTHENTICATION, String
                            .valueOf(proxy.isRequiresAuthentication()));
        }
    }

    /**
     * Stores or removes the username and password under the proxy's secure node, creating the node
     * if needed. A null value removes the key so older credentials don't remain, and values are
     * put with encryption requested (third argument true). flush writes the node to the storage
     * file.
     */
    private static void saveAuth(IProxyData proxy)
            throws URISyntaxException, StorageException, IOException {
        ISecurePreferences node = getSecureProxyNode(proxy, true);
        if (node == null) {
            LOGGER.warning("Could not save credentials, secure storage node came back null."); //$NON-NLS-1$
            return;
        }

        if (proxy.getUserId() == null) {
            node.remove("username"); //$NON-NLS-1$
        } else {
            node.put("username", proxy.getUserId(), true); //$NON-NLS-1$
        }
        if (proxy.getPassword() == null) {
            node.remove("password"); //$NON-NLS-1$
        } else {
            node.put("password", proxy.getPassword(), true); //$NON-NLS-1$
        }
        node.flush();
    }

    /**
     * Returns null when client paths are not initialized, or when the node is missing and
     * createIfMissing is false; read paths pass false so lookups never create empty nodes. Secure
     * storage errors are rethrown unchecked, which hasCachedCredentials and saveCachedCredentials
     * catch as Exception.
     */
    private static ISecurePreferences getSecureProxyNode(IProxyData proxy,
            boolean createIfMissing) throws IOException {
        if (!PulseClientPaths.isInitialized()) {
            return null;
        }

        // Opens the storage file under the configuration directory, passing null for the options.
        ISecurePreferences preferences = SecurePreferencesFactory.open(
                getLocationForSecureStorage(), null);

        String pulseArea = getPulseStorageArea(proxy);
        try {
            if (preferences.nodeExists(pulseArea)) {
                return preferences.node(pulseArea);
            }

            if (createIfMissing) {
                return preferences.node(pulseArea);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(
                    "Could not create a secure node to save credentials", e);
        } catch (IllegalStateException e) {
            throw new RuntimeException(
                    "Secure storage has been tampered with", e);
        }
        return null;
    }

    /**
     * Resolves to <configuration directory>/com.privavik.pulse2.common.http/connection.storage.
     */
    private static URL getLocationForSecureStorage() throws IOException {
        return new File(
                PulseClientPaths.getInstance().getConfigurationDirectory(),
                "com.privavik.pulse2.common.http" + "/" + "connection.storage") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .toURL();
    }

    /**
     * Each proxy maps to one node path, shared by saveAuth, readProxy, updateWithCachedCredentials
     * and hasCachedCredentials.
     */
    private static String getPulseStorageArea(IProxyData proxy) {
        // slashes in the host would otherwise be read as node path separators
        String escapedHost = proxy.getHost().replace("/", "__s");
        // For an HTTP proxy on host "p1", the path is
        // "org.eclipse.equinox.p2.repository/com.privavik.pulse2.common.http/proxy/basic/p1". The
        // port is not part of the path, so proxies of the same scheme on one host share
        // credentials.
        return "org.eclipse.equinox.p2.repository" + "/"
                + "com.privavik.pulse2.common.http" + "/" + "proxy" + "/"
                + schemeName(proxy.getType()) + '/' + escapedHost;
    }

    /**
     * Only the exact string "SOCKS" maps to "socks"; HTTP, HTTPS and null all map to "basic". An
     * HTTP proxy and an HTTPS proxy on one host therefore use the same credentials node.
     */
    private static String schemeName(String type) {
        // Maps the proxy type to a storage scheme name; the type from the
        // proxy is not a URI scheme.
        if ("SOCKS".equals(type)) { //$NON-NLS-1$
            return "socks"; //$NON-NLS-1$
        }
        return "basic"; //$NON-NLS-1$
    }

    /**
     * Rebuilds settings from stored properties and returns null when no library id is stored or no
     * library with that id is available. After the settings object is built, the extended-timeout
     * flag and the proxies requiring authentication are applied to it.
     */
    public static AbstractConnectionSettings getLastKnownGoodConnectionSettings(
            URI pulseServerURI, URI localPulseServerURI) {
        DelegatingPropertyService propertyService = DelegatingPropertyService
                .getInstance();
        String libraryId = propertyService.getStringProperty(
                CONNECTION_SETTINGS_LIBRARY, null);
        if (libraryId == null) {
            return null;
        }

        CommunicationsLibrary library = CommunicationsServices
                .getLibrary(libraryId);
        if (library == null) {
            return null;
        }

        // The stored flag is the inverse of isServerURIPreferred: false or missing picks the
        // preferred URI, and true picks the fallback.
        URI serverURI = null;
        if (propertyService.getBooleanProperty(
                CONNECTION_SETTINGS_USE_FALLBACK_URI, false)) {
            serverURI = CommunicationsServices.getFallbackServerURI();
        } else {
            serverURI = CommunicationsServices.getPreferredServerURI();
        }

        AbstractConnectionSettings settings = null;
        // When the system flag is true, SystemConnectionSettings is built from the library and URI
        // only, and any stored explicit proxy list is not read.
        if (propertyService.getBooleanProperty(
                CONNECTION_SETTINGS_IS_SYSTEM_PROXY, false)) {
            settings = new SystemConnectionSettings(library, serverURI);
        } else {
            settings = readConnectionSettings(library, serverURI);
        }

        if (settings != null) {
            settings.setUseExtendedTimeouts(propertyService
                    .getBooleanProperty(CONNECTION_SETTINGS_USE_EXTENDED_TIMEOUTS,
                            false));
            readProxiesRequiringAuth(settings);
        }

        return settings;
    }

    /**
     * Either array may be null when nothing is stored: readProxies returns null for a count of 0,
     * and readNonProxiedHosts returns null for a missing or empty value.
     */
    private static ConnectionSettings readConnectionSettings(
            CommunicationsLibrary library, URI serverURI) {
        IProxyData[] proxies = readProxies(PREFIX_CONNECTION_SETTINGS);
        String[] nonProxyHosts = readNonProxiedHosts(PREFIX_CONNECTION_SETTINGS);
        return new ConnectionSettings(library, proxies, nonProxyHosts,
                serverURI);
    }

    /**
     * Splits the comma-joined value written by save(String, String[]); String.split drops trailing
     * empty pieces, e.g. "a,b," gives ["a","b"].
     */
    private static String[] readNonProxiedHosts(String prefix) {
        String hostString = DelegatingPropertyService.getInstance()
                .getStringProperty(prefix + SUFFIX_NON_PROXY_HOSTS, null);
        if (hostString == null || hostString.length() == 0) {
            return null;
        }
        return hostString.split(NON_PROXY_HOST_SEPARATOR);
    }

    /**
     * Reads entries at indices 0 to count - 1; a count of 0 or less returns null.
     */
    private static IProxyData[] readProxies(String prefix) {
        int proxyCount = DelegatingPropertyService.getInstance()
                .getIntegerProperty(prefix + SUFFIX_PROXY_COUNT, 0);
        if (proxyCount <= 0) {
            return null;
        }
        // Kept in the saved order. Incomplete or unreadable entries are skipped,
        // so the result can be shorter than the count, or even an empty array instead of null.
        Set<IProxyData> proxies = new LinkedHashSet<IProxyData>();
        for (int i = 0; i < proxyCount; i++) {
            try {
                IProxyData proxy = readProxy(prefix + "." + i); //$NON-NLS-1$
                if (proxy != null) {
                    proxies.add(proxy);
                }
            } catch (StorageException e) {
                LOGGER.log(Level.WARNING, "Could not read proxy " + prefix //$NON-NLS-1$
                        + "." + i, e);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Could not read proxy " + prefix //$NON-NLS-1$
                        + "." + i, e);
            } catch (URISyntaxException e) {
                LOGGER.log(Level.WARNING, "Could not read proxy " + prefix //$NON-NLS-1$
                        + "." + i, e);
            }
        }
        return proxies.toArray(new IProxyData[proxies.size()]);
    }

    /**
     * Rebuilds one proxy from its indexed keys and returns null when type or host is missing or
     * the port is not positive. Credentials come only from an existing secure node; if reading
     * that node fails, the node is cleared and the proxy is returned without credentials.
     */
    private static IProxyData readProxy(String prefix)
            throws StorageException, URISyntaxException, IOException {
        DelegatingPropertyService propertyService = DelegatingPropertyService
                .getInstance();
        String type = propertyService.getStringProperty(prefix
                + SUFFIX_PROXY_TYPE, null);
        String host = propertyService.getStringProperty(prefix
                + SUFFIX_PROXY_HOST, null);
        int port = propertyService.getIntegerProperty(prefix + SUFFIX_PROXY_PORT, 0);
        if (type == null || host == null || port <= 0) {
            return null;
        }

        IProxyData proxyData = ProxyDataCompatibility.newProxyData(type, host, port,
                DelegatingPropertyService.getInstance()
                        .getBooleanProperty(
                                prefix + SUFFIX_PROXY_REQUIRES_AUTHENTICATION,
                                false), null);

        // Passing false avoids creating a node just to read from it.
        ISecurePreferences node = getSecureProxyNode(proxyData, false);
        if (node != null) {
            try {
                String user = node.get("username", null); //$NON-NLS-1$
                String pass = node.get("password", null); //$NON-NLS-1$
                proxyData.setUserid(user);
                proxyData.setPassword(pass);
            } catch (StorageException e) {
                // Secure storage could not be read, so clear the node.
                node.clear();
            }
        }

        return proxyData;
    }

    /**
     *
     * @return The proxy info that we are using last in the install location or
     *         <code>null</code> if not known.
     */
    public static IProxyData[] getLastKnownGoodProxies() {
        // Can also return an empty array when entries are counted but none of them is readable.
        return readProxies(PREFIX_LAST_KNOWN_GOOD);
    }

    /**
     *
     * @return The non proxy hosts that we are using last in the install
     *         location or <code>null</code> if not known.
     */
    public static String[] getLastKnownGoodNonProxiedHosts() {
        // Null when the key is missing or its value is empty.
        return readNonProxiedHosts(PREFIX_LAST_KNOWN_GOOD);
    }

    /**
     * Replaces each {@link IProxyData} for which a username and password are
     * cached with a copy that uses those credentials. Returns the given array,
     * or <code>null</code> if it is <code>null</code>.
     */
    public static IProxyData[] updateWithCachedCredentials(
            IProxyData[] proxyData) {

        if (proxyData == null) {
            return null;
        }

        // The caller's array is changed in place; the returned reference is that same array.
        for (int i = 0; i < proxyData.length; i++) {
            ISecurePreferences proxyNode = null;
            try {
                // A lookup failure is logged, and that proxy is left unchanged.
                proxyNode = getSecureProxyNode(proxyData[i], false);
            } catch (Exception e) {
                Logger.getLogger(ConnectionSettingsSerializer.class.getName())
                        .log(Level.WARNING, "Unable to use secure storage", e); //$NON-NLS-1$
            }
            if (proxyNode == null) {
                continue;
            }

            try {
                String user = proxyNode.get("username", null); //$NON-NLS-1$
                String pass = proxyNode.get("password", null); //$NON-NLS-1$
                // The proxy is replaced only when both username and password are stored, by a new
                // one marked as requiring authentication; a lone username or password changes
                // nothing.
                if (user != null && pass != null) {
                    proxyData[i] = ProxyDataCompatibility
                            .newProxyData(proxyData[i].getType(), proxyData[i]
                                            .getHost(), proxyData[i].getPort(), true,
                                    null);
                    proxyData[i].setUserid(user);
                    proxyData[i].setPassword(pass);
                }
            } catch (StorageException e) {
                // Secure storage could not be read, so clear the node.
                proxyNode.clear();
            }
        }

        return proxyData;
    }

    /**
     * True if either a username or a password is stored. Any failure, including unchecked
     * secure-storage errors, is logged and reported as false.
     */
    public static boolean hasCachedCredentials(IProxyData proxyData) {
        if (proxyData == null) {
            return false;
        }

        try {
            ISecurePreferences proxyNode = getSecureProxyNode(proxyData, false);
            if (proxyNode == null) {
                return false;
            }

            try {
                if (proxyNode.get("username", null) != null) { //$NON-NLS-1$
                    return true;
                }

                if (proxyNode.get("password", null) != null) { //$NON-NLS-1$
                    return true;
                }
                return false;
            } catch (StorageException e) {
                // Secure storage could not be read, so clear the node.
                proxyNode.clear();
                return false;
            }
        } catch (Exception e) {
            Logger.getLogger(ConnectionSettingsSerializer.class.getName())
                    .log(Level.WARNING,
                            "Unable to retrieve cached credentials; they will be asked again", //$NON-NLS-1$
                            e);
            return false;
        }
    }

    /**
     * Writes only to secure storage, creating the proxy's node if needed; nothing goes to the
     * plain properties and no persist happens. Before client paths are initialized, saveAuth finds
     * no node, logs a warning and stores nothing.
     */
    public static void saveCachedCredentials(IProxyData proxyData) {
        try {
            saveAuth(proxyData);
        } catch (Exception e) {
            Logger.getLogger(ConnectionSettingsSerializer.class.getName())
                    .log(Level.WARNING,
                            "Unable to save cached credentials; they will be asked again", //$NON-NLS-1$
                            e);
        }
    }
}
