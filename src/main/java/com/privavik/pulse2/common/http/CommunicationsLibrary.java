/*
 * Provides the shared base for HTTP communication libraries that are created as Eclipse executable
 * extensions. setInitializationData reads the id, client id and weight, and compareTo orders
 * libraries by weight and then by id. checkPulseSiteAccessible and testConnectionToServer probe
 * the server. testConnectionToServer either validates an echoed random ping through isValid or
 * checks the body length of an alternate URL. autoDetectConnectionSettings builds
 * preferred/fallback setting pairs for the direct, system-proxy and specified-proxy styles, tests
 * each pair in up to two rounds through testPassed and recordSettings, and runs SOCKS pairs last,
 * after a barrier and while synchronized on the request. The user agent string is computed lazily
 * into a static cache.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.IProxyServiceCompatibility;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.common.ICommunicationsUserAgent;
import com.privavik.pulse2.common.http.NetworkDetectionResults.ConnectionStyle;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.common.util.ConnectionTestResponse;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.eclipse.ecf.filetransfer.service.IRemoteFileSystemBrowserFactory;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This abstract class represents a communication library that uses HTTP to
 * talk to the Pulse server.
 */
public abstract class CommunicationsLibrary implements Comparable<CommunicationsLibrary>, IExecutableExtension {
    
    /**
     * Attribute names read from the extension's configuration element by setInitializationData.
     */
    private static final String LIBRARY_ATT_WEIGHT = "weight";
    private static final String LIBRARY_ATT_ID = "id";
    private static final String LIBRARY_ATT_MAYNSTALL_CLIENT_ID = "maynstallClientID";
    
    /**
     * Extension point whose first contribution that loads may supply the user agent value instead
     * of the bundle-derived one.
     */
    private static final String USER_AGENT_EXTENSION_POINT = "com.privavik.pulse2.common.communicationsUserAgent";
    
    private final IRetrieveFileTransferFactory retrieveFileTransferFactory;
    private final IRemoteFileSystemBrowserFactory remoteFileSystemBrowserFactory;
    /**
     * weight, id and maynstallClientId are assigned only in setInitializationData, so they hold 0
     * or null until the extension registry calls it.
     */
    private int weight;
    private String id;
    private String maynstallClientId;
    /**
     * Static cache shared by every library instance; once it is non-null, getPulseUserAgentValue
     * returns it without recomputing.
     */
    private static String userAgentValue;
    /**
     * Provider loaded from USER_AGENT_EXTENSION_POINT; it stays null when no contribution could be
     * instantiated.
     */
    private static ICommunicationsUserAgent communicationsUserAgent;

    protected CommunicationsLibrary(
            IRetrieveFileTransferFactory retrieveFileTransferFactory,
            IRemoteFileSystemBrowserFactory remoteFileSystemBrowserFactory) {
        this.retrieveFileTransferFactory = retrieveFileTransferFactory;
        this.remoteFileSystemBrowserFactory = remoteFileSystemBrowserFactory;
    }
    
    public IRemoteFileSystemBrowserFactory getRemoteFileSystemBrowserFactory() {
        return remoteFileSystemBrowserFactory;
    }
    
    public IRetrieveFileTransferFactory getRetrieveFileTransferFactory() {
        return retrieveFileTransferFactory;
    }

    public int getWeight() {
        return weight;
    }
    
    public String getId() {
        return id;
    }
    
    public String getMaynstallClientId(){
    	return maynstallClientId;
    }
    
    /**
     * Compare this library with the specified library.  Libraries with a
     * greater weight sort first (i.e. the logical order is descending).
     */
    public int compareTo(CommunicationsLibrary library) {
    	if (this == library) {
    		return 0;
    	}
    	// Subtracting this weight from the other library's weight puts heavier libraries first:
    	// with this at 10 and the other at 5, 5 - 10 = -5, so this sorts earlier.
    	int weightComparison = library.getWeight() - getWeight();
    	if (weightComparison != 0) {
    		return weightComparison;
    	}
    	// Equal weights fall back to id order, so two distinct libraries with the same weight
    	// never compare as 0; the ids must be non-null here.
    	return getId().compareTo(library.getId());
    }
    
    public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
        id = config.getAttribute(LIBRARY_ATT_ID);
        maynstallClientId = config.getAttribute(LIBRARY_ATT_MAYNSTALL_CLIENT_ID);
        // The weight attribute may carry surrounding whitespace (" 50 " gives 50); a non-integer
        // value makes parseInt throw NumberFormatException rather than CoreException.
        weight = Integer.parseInt(config.getAttribute(LIBRARY_ATT_WEIGHT).trim());
    }
    
    /**
     * Called when the communications library is to be first activated.  
     */
    abstract public void activate();
    
    /**
     * Called when the communications library is being disposed.
     */
    abstract public void deactivate();

    abstract public void enableDebug(File file);

    /**
     * Return whether the Pulse site is accessible by requesting the file info
     * of the given URI, or of the alternate health check URL if one is
     * configured.  If the status is not OK, then the status message describes
     * the issue.
     * 
     * @param uri
     * the URI to check
     * @return
     * OK status if the site is accessible, otherwise a status representing the
     * problem.
     */
    public IStatus checkPulseSiteAccessible(URI uri) {
        // When the alternate URL property is set, it replaces the passed uri entirely; a
        // syntactically invalid value yields an error status rather than falling back to uri.
        String url = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.health.check.alternate.url", null);
        if (url != null) {
            try {
                uri = URIUtil.fromString(url);
            } catch (URISyntaxException e) {
                return new Status(IStatus.ERROR, "com.privavik.pulse2.common.http", "Invalid alternate connectivity check URL: " + url, e);
            }
        }
        try {
    		IRemoteFile[] files = CommunicationsServices.getFileInfo(uri, null, false, new NullProgressMonitor()); 
    		// Only the first returned entry matters; a null or empty array and a first entry with
    		// no positive length both produce the same "no response" error.
    		if (files == null || files.length == 0) {
				return new Status(IStatus.ERROR, "com.privavik.pulse2.common.http", "No response was given from the server.", null);
    		}
    		else {
    			// Any length that is not greater than zero, including 0 or a negative value,
    			// counts as no response.
    			if (files[0].getInfo().getLength() > 0) {
    				return Status.OK_STATUS;
    			} else {
    				return new Status(IStatus.ERROR, "com.privavik.pulse2.common.http", "No response was given from the server.", null);
    			}
    		}
		} catch (AuthenticationFailedException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.common.http", "Authentication required.", e);
		} catch (FileNotFoundException e) {
			return new Status(IStatus.ERROR, "com.privavik.pulse2.common.http", "The server was not configured to handle your request.", e);
		} catch (CoreException e) {
			// CoreExceptions other than the two specific subclasses above surface their own status
			// unchanged.
			return e.getStatus();
		}    	
    }
    
    /**
     * Determines if a connection can be made to the server using the given
     * settings.
     * 
     * @param settings
     * @param monitor
     * @return
     * the status of the connection attempt
     */
    public ConnectionStatus testConnectionToServer(AbstractConnectionSettings settings, IProgressMonitor monitor) {
        // Two modes: with no alternate URL, a random ping is sent and must come back intact; with
        // an alternate URL, only reachability and, if configured, the body length are checked.
        String url = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.health.check.alternate.url", null);
        if (url == null) {
            // Eight random lowercase letters make each probe unique, so a cached or substituted
            // response is unlikely to echo the same ping.
            String ping = getRandomChars(8);
            try {
                URI uri;
                url = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.health.check.full.url", null);
                if (url != null) {
                    uri = URIUtil.fromString(url + "?ping=" + ping);
                } else {
                    // Otherwise the probe URI is built by PulseURIUtil.replacePathAndQuery from
                    // the server URI, the healthCheck2 path and the ping query.
                    uri = PulseURIUtil.replacePathAndQuery(settings.getServerURI(), "/pulse/action/healthCheck2", "ping=" + ping);
                }
                
                InputStream in = CommunicationsServices.getContents(uri, settings, null, monitor);
                ConnectionTestResponse response = ConnectionTestResponse.read(in);
                // The returned status names the settings' server URI, not the health check URI
                // that was actually fetched.
                return isValid(response, settings.getServerURI(), ping);
            } catch (Exception e) {
                // Every failure, including one while parsing the response, is turned into an
                // explanatory status, so this method reports problems instead of throwing them.
                return CommunicationsServices.getExplanationForConnectivityException(settings.getServerURI(), e);
            }
        } else {
            // serverURI starts as the settings' URI, so an exception while parsing the alternate
            // URL is explained against the server; later failures are explained against the
            // alternate URL.
            URI serverURI = settings.getServerURI();
            try {
                serverURI = URIUtil.fromString(url);
                InputStream in = CommunicationsServices.getContents(serverURI, settings, null, monitor);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                
                // The whole body is buffered in memory only so that its byte count can be
                // compared.
                StreamServices.copy(in, bout);
                // The expected length is optional; when it is absent, any body succeeds, even an
                // empty one. For example, an expected 120 and an actual 98 give a failure whose
                // message shows Expected 120 and Received 98.
                Integer length = DelegatingPropertyService.getInstance().getIntegerProperty("com.privavik.pulse.server.health.check.alternate.expected.length", null);
                if (length != null) {
                    int actual = bout.toByteArray().length;
                    if (length.intValue() != actual) {
                        String summary = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.response.altered.summary", "Connection ping response was altered");
                        String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.response.altered", "Unable to connection to the Pulse server as the ping data of the expected HTTP response response was altered: Expected:\t{0}\nReceived:\t{1}\n\nConfirm that the correct proxy or network settings are being used.");
                        error = MessageFormat.format(error, length, actual);
                        return new ConnectionStatus(false, serverURI, summary, error, false, null); //$NON-NLS-1$
                    }
                }
                
                return ConnectionStatus.OK_CONNECTION_STATUS;
            } catch (Exception e) {
                return CommunicationsServices.getExplanationForConnectivityException(serverURI, e);
            }
        }
    }
    
    /**
     * Checks run in a fixed order (header, ping echo, then CRC), and the first mismatch decides
     * the returned status; sentPing must be non-null.
     */
    private ConnectionStatus isValid(ConnectionTestResponse response, URI serverURI, String sentPing) {
        if (sentPing == null) {
            throw new IllegalArgumentException(DelegatingPropertyService.getInstance().getStringProperty(
                    "com.privavik.pulse.client.commservice.error.sent.ping", "Sent ping must be specified."));
        }
        // The header must be exactly "PULSE"; a null header also fails this comparison.
        if (!"PULSE".equals(response.getHeader())) {
            String summary = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.header.changed.summary", "Connection ping header was altered");
            String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.header.changed", "Unable to connection to the Pulse server as the header of the expected HTTP response was not received.  Confirm that the correct proxy or network settings are being used.");
            return new ConnectionStatus(false, serverURI, summary, error, false, null); //$NON-NLS-1$
        }
        if (!sentPing.equals(response.getPing())) {
            String summary = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.response.altered.summary", "Connection ping response was altered");
            String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.ping.response.altered", "Unable to connection to the Pulse server as the ping data of the expected HTTP response response was altered: Expected:\t{0}\nReceived:\t{1}\n\nConfirm that the correct proxy or network settings are being used.");
            error = MessageFormat.format(error, sentPing, response.getPing());
            return new ConnectionStatus(false, serverURI, summary, error, false, null); //$NON-NLS-1$
        }
        // A data CRC of 0 is always rejected, even when the checksum is also 0; otherwise the
        // reported checksum must equal the data CRC.
        long crc = response.getDataCRC();
        if (crc == 0 || response.getChecksum() != crc) {
            String summary = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.connection.payload.altered.summary", "Connection ping payload was altered");
            String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.commservice.error.connection.payload.altered", "Unable to connection to the Pulse server as the ping payload of the expected HTTP response response was altered: Expected CRC:\t{0}\nReceived CRC:\t{1}");
            error = MessageFormat.format(error, response.getChecksum(), crc);
            return new ConnectionStatus(false, serverURI, summary, error, false, null); //$NON-NLS-1$
        }
        return ConnectionStatus.OK_CONNECTION_STATUS;
    }
    
    /**
     * Each character is 'a' plus nextInt(26), giving 'a' through 'z'; for example, a draw of 2
     * appends 'c'. A new Random is created on each call.
     */
    private String getRandomChars(int length) {
        StringBuffer sb = new StringBuffer();
        Random r = new Random();
        for (int i = 0; i < length; i++) {
            sb.append((char)('a' + r.nextInt(26)));
        }
        return sb.toString();
    }
    
    /**
     * Attempt to automatically detect all the connection settings that can be
     * used to connect to the given servers and populates the results as
     * appropriate.
     * 
     * @param request the request
     * @param results the results
     */
    public void autoDetectConnectionSettings(ConnectionSettingsDetectionRequest request, 
            ConnectionSettingsDetectionResults results, SubMonitor monitor) {
        // A cancellation before planning returns without marking any style complete.
        if (monitor.isCanceled()) {
            return;
        }
        
        // The flag is true only when no alternate URL is configured; only then are fallback-URI
        // settings added, giving two settings per style instead of one.
        boolean externalHealthCheck = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.server.health.check.alternate.url", null) == null;
        List<ConnectionSettingsPair> settings = new ArrayList<ConnectionSettingsPair>();
        int numTimesToTest = 0;
        // In limited mode, only the specified proxies are tested when any are given, otherwise
        // only a direct connection; the styles that are skipped are marked complete at once.
        if (request.isLimitTestToSpecifiedProxies()) {
            if (request.getProxies() != null && request.getProxies().length != 0) {
                numTimesToTest += addSpecifiedProxies(settings, request.getProxies(), request.getHosts(), results, externalHealthCheck);
                results.setComplete(ConnectionStyle.DIRECT, this);
                results.setComplete(ConnectionStyle.AUTO_PROXY, this);
            } else {
                numTimesToTest += addDirectSettings(settings, externalHealthCheck);
                results.setComplete(ConnectionStyle.AUTO_PROXY, this);
                results.setComplete(ConnectionStyle.SPECIFIED_PROXIES, this);
            }
        } else {
            numTimesToTest += addDirectSettings(settings, externalHealthCheck);
            numTimesToTest += addSystemSettings(settings, results, externalHealthCheck);
            numTimesToTest += addSpecifiedProxies(settings, request.getProxies(), request.getHosts(), results, externalHealthCheck);
        }

        // Two work units per setting cover a possible second, extended-timeout round for each
        // setting.
        monitor.beginTask("Automatically Detecting Connection Settings", numTimesToTest * 2);
        // attempted holds settings already tested; testPassed skips a setting found here and
        // charges one unit of work for it, so settings shared between pairs are tested only once.
        Set<AbstractConnectionSettings> attempted = new HashSet<AbstractConnectionSettings>();
        // SOCKS pairs are collected in a HashSet, so they run in hash order rather than list
        // order.
        Set<ConnectionSettingsPair> socksSettings = new HashSet<ConnectionSettingsPair>();
        try {
            for (ConnectionSettingsPair setting : settings) {
                // A pair using any SOCKS proxy is set aside and tested only after the barrier
                // below.
                if (setting.isSocksProxy()) {
                    socksSettings.add(setting);
                    continue;
                }
                
                int numAttempts = 0;
                // The loop ends either by break on a pass or after two rounds. The second round
                // runs with extended timeouts.
                while (numAttempts < 2) {
                    // A passing preferred setting means the fallback is never tested, so one unit
                    // of work is charged here in its place.
                    if (testPassed(setting.preferred, monitor, attempted, results)) {
                        if (setting.fallback != null) {
                            monitor.worked(1);
                        }
                        break;
                    }
                    // The fallback is tried only after the preferred setting failed; a null
                    // fallback returns false without testing.
                    if (testPassed(setting.fallback, monitor, attempted, results)) {
                        break;
                    }
                    // When both fail, extended timeouts are set, and removing both from attempted
                    // forces testPassed to run them again in the next round; after two failed
                    // rounds the loop ends with numAttempts at 2.
                    setting.setUseExtendedTimeouts(true);
                    // the second round tests the pair again, with the extended timeouts
                    attempted.remove(setting.preferred);
                    attempted.remove(setting.fallback);
                    monitor.worked(1);
                    ++numAttempts;
                }
                // Both settings go back into attempted so that later pairs holding equal settings
                // skip them; a pass in the first round charges one extra unit per setting for the
                // second round that was never run.
                if (setting.preferred != null) {
                    attempted.add(setting.preferred);
                    if (numAttempts == 0) {
                        monitor.worked(1);
                    }
                }
                if (setting.fallback != null) {
                    attempted.add(setting.fallback);
                    if (numAttempts == 0) {
                        monitor.worked(1);
                    }
                }
                // The style is marked complete whether its pair passed or failed.
                results.setComplete(setting.style, this);
            }
            
            // Every thread sharing this request finishes its non-SOCKS tests before any SOCKS test
            // starts. If the wait is interrupted or the barrier breaks, the SOCKS tests are
            // skipped and their styles are never marked complete here; an interrupt stays set.
            CyclicBarrier socksBarrier = request.getSequentialTestBarrier();
            if (socksBarrier != null) {
                try {
                    socksBarrier.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (BrokenBarrierException e) {
                    return;
                }
            }
            
            // Without SOCKS pairs there is nothing left, and the finally block still calls
            // monitor.done.
            if (socksSettings.isEmpty()) {
                return;
            }
            
            // Unlike the loop above, a failed round here charges no extra work unit; each attempt
            // holds the request's monitor so threads sharing the request test SOCKS settings one
            // at a time.
            for (ConnectionSettingsPair setting : socksSettings) {
                int numAttempts = 0;
                while (numAttempts < 2) {
                    synchronized (request) {
                        if (testPassed(setting.preferred, monitor, attempted, results)) {
                            if (setting.fallback != null) {
                                monitor.worked(1);
                            }
                            break;
                        }
                        if (testPassed(setting.fallback, monitor, attempted, results)) {
                            break;
                        }
                        setting.setUseExtendedTimeouts(true);
                        attempted.remove(setting.preferred);
                        attempted.remove(setting.fallback);
                        ++numAttempts;
                    }
                }
                if (setting.preferred != null) {
                    attempted.add(setting.preferred);
                    if (numAttempts == 0) {
                        monitor.worked(1);
                    }
                }
                if (setting.fallback != null) {
                    attempted.add(setting.fallback);
                    if (numAttempts == 0) {
                        monitor.worked(1);
                    }
                }
                results.setComplete(setting.style, this);
            }
        } finally {
            // Runs on every exit after beginTask, including the early returns after the barrier.
            monitor.done();
        }
    }
    
    /**
     * Returns how many settings were added: 2 with a fallback, 1 without; with no proxies, no pair
     * is added, the style is marked complete and 0 is returned.
     */
    private int addSpecifiedProxies(List<ConnectionSettingsPair> settings, IProxyData[] proxies, String[] hosts, ConnectionSettingsDetectionResults results, boolean externalHealthCheck) {
        if (proxies != null && proxies.length > 0) {
            ConnectionSettingsPair pair = new ConnectionSettingsPair(ConnectionStyle.SPECIFIED_PROXIES);
            pair.preferred = new ConnectionSettings(this, proxies, hosts, CommunicationsServices.getPreferredServerURI());
            if (externalHealthCheck) {
                pair.fallback = new ConnectionSettings(this, proxies, hosts, CommunicationsServices.getFallbackServerURI());
            }
            settings.add(pair);
            return externalHealthCheck ? 2 : 1;
        } else {
            results.setComplete(ConnectionStyle.SPECIFIED_PROXIES, this);
            return 0;
        }
    }
    
    /**
     * Each URI gets a setting only if the proxy service reports proxies for its host, and the
     * fallback is added only when fallback URIs are in use. For example, proxies found only for
     * the fallback host with the flag false add no pair, mark AUTO_PROXY complete and return 0.
     */
    private int addSystemSettings(List<ConnectionSettingsPair> settings, ConnectionSettingsDetectionResults results, boolean externalHealthCheck) {
        int result = 0;
        IProxyService service = Activator.getDefault().getService(IProxyService.class);
        if (service != null && IProxyServiceCompatibility.hasSystemProxies(service)) {
            ConnectionSettingsPair pair = new ConnectionSettingsPair(ConnectionStyle.AUTO_PROXY);
            
            URI uri = CommunicationsServices.getPreferredServerURI();
            IProxyData[] proxiesToUse = IProxyServiceCompatibility.getProxyDataForHost(service, uri.getHost());
            if (proxiesToUse != null && proxiesToUse.length > 0) {
                pair.preferred = new SystemConnectionSettings(this, uri);
                ++result;
            }
            uri = CommunicationsServices.getFallbackServerURI();
            proxiesToUse = IProxyServiceCompatibility.getProxyDataForHost(service, uri.getHost());
            if (proxiesToUse != null && proxiesToUse.length > 0) {
                if (externalHealthCheck) {
                    pair.fallback = new SystemConnectionSettings(this, uri);
                    ++result;
                }
            }
            if (pair.preferred != null || pair.fallback != null) {
                settings.add(pair);
            } else {
                results.setComplete(ConnectionStyle.AUTO_PROXY, this);
                return 0;
            }
        } else {
            results.setComplete(ConnectionStyle.AUTO_PROXY, this);
        }
        return result;
    }
    
    /**
     * The direct pair is always added, with a preferred setting and, when fallback URIs are in
     * use, a fallback setting.
     */
    private int addDirectSettings(List<ConnectionSettingsPair> settings, boolean externalHealthCheck) {
        ConnectionSettingsPair pair = new ConnectionSettingsPair(ConnectionStyle.DIRECT);
        pair.preferred = new ConnectionSettings(this, null, null, CommunicationsServices.getPreferredServerURI());
        if (externalHealthCheck) {
            pair.fallback = new ConnectionSettings(this, null, null, CommunicationsServices.getFallbackServerURI());
        }
        settings.add(pair);
        return externalHealthCheck ? 2 : 1;
    }
    
    /**
     * Returns false without testing when the monitor is cancelled, the settings are null or they
     * were already attempted; otherwise it runs one connection test on a one-unit child monitor
     * and records the outcome.
     */
    private boolean testPassed(AbstractConnectionSettings settings, SubMonitor monitor, Set<AbstractConnectionSettings> attempted, ConnectionSettingsDetectionResults results) {
        long start = System.currentTimeMillis();
        boolean valid = false;
        try {
            if (monitor.isCanceled()) {
                return valid;
            }
            if (settings == null) {
                return false;
            }
            if (attempted.contains(settings)) {
                monitor.worked(1);
                return valid;
            }
            // The setting is added before the test, so it counts as attempted even if the test
            // throws.
            attempted.add(settings);
            ConnectionStatus result = testConnectionToServer(settings, monitor.newChild(1));
            valid = recordSettings(result, settings, results);
            settings.setHasBeenTested(true);
            return valid;
        } finally {
            Logger logger = Logger.getLogger(CommunicationsLibrary.class.getName());
            // This is logged for skipped and null settings too; any result other than a pass is
            // logged as "Failed".
            logger.log(Level.INFO, "Test completed for " + settings + " in " + (System.currentTimeMillis() - start) + " ms." + (valid ? "Success" : "Failed"));
        }
    }
    
    /**
     * A connected status is viable as is. A status that needs proxy authorization is viable only
     * if results accept that: the clone gets each proxy flagged as needing authentication and is
     * added as viable. Anything else is recorded as a failure.
     */
    private boolean recordSettings(ConnectionStatus status, AbstractConnectionSettings initialSettings, ConnectionSettingsDetectionResults results) {
        if (status.isConnected()) {
            results.addViableSettings(initialSettings, status);
            return true;
        }
        if (results.proxyAuthNeededIsViable() && status.requiresProxyAuthorization()) {
    		AbstractConnectionSettings settings = (AbstractConnectionSettings) initialSettings.clone();
    		// A clone without proxies returns false without recording either a viable setting or a
    		// failure.
    		if (settings.getProxies() == null) {
    			return false;
    		}
    		for (IProxyData proxyData : settings.getProxies()) {
    			settings.addProxyRequiringAuth(proxyData);
    		}
    		results.addViableSettings(settings, status);
    		return true;
        } else {
            results.addConnectionFailure(initialSettings, status);
            return false;
        }
    }

    /**
     * Returns true if the URL has an http or https protocol.
     * 
     * @param url
     *            the URL.
     * @return true if the URL is an http URL, false if it is not.
     */
	protected boolean isHttpURL(URL url) {
		String protocol = url.getProtocol();
		// Any other protocol, for example ftp or file, gives false.
		if (!"http".equals(protocol) && !"https".equals(protocol)) //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		return true;
	}
    
    /**
     * @return a static value to use as the USER_AGENT
     */
    protected static String getPulseUserAgentValue() {
        // The override provider is consulted only on the first computation; if it yields null, the
        // bundle-derived value is built and cached instead.
        if (userAgentValue == null) {
            if (communicationsUserAgent == null) {
                getOverrideUserAgent();
                if (communicationsUserAgent != null) {
                    userAgentValue = communicationsUserAgent.getPulseUserAgentValue();
                }
            }
            if (userAgentValue == null) {
                // These defaults apply when the bundle is not found; an empty qualifier then
                // leaves the value ending in "Pulse/".
                String version = "3.2.0";
                String qualifier = "";
                Bundle bundle = Platform.getBundle("com.privavik.pulse2.common.http");
                if (bundle != null) {
                    Version v = bundle.getVersion();
                    // The parts are passed as Strings so MessageFormat does not apply locale
                    // number grouping, which would turn a component of 1000 into "1,000".
                    version = MessageFormat.format("{0}.{1}.{2}", new Object[] {
                            String.valueOf(v.getMajor()),
                            String.valueOf(v.getMinor()),
                            String.valueOf(v.getMicro())
                    });
                    qualifier = v.getQualifier();
                }
                // For a bundle version 3.2.1.qual on win32 with locale en_US, this yields
                // "Privavik/3.2.1 (win32; en_US) Pulse/qual".
                userAgentValue = MessageFormat.format("Privavik/{0} ({1}; {2}) Pulse/{3}",
                        new Object[] {
                                version,
                                Platform.getOS(),
                                Platform.getNL(),
                                qualifier
                        });
            }
        }
        return userAgentValue;
    }

    private static void getOverrideUserAgent() {
        // Contributions are tried in registry order: the first that instantiates wins, and
        // failures are logged before trying the next one.
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(USER_AGENT_EXTENSION_POINT)) {
            try {
                communicationsUserAgent = (ICommunicationsUserAgent)element.createExecutableExtension("class");
                return;
            } catch (Exception e) {
                Logger logger = Logger.getLogger(CommunicationsLibrary.class.getName());
                logger.log(Level.SEVERE, "Unable to load MaynstallClientProvider: " + element.getAttribute("class"), e);
            }
        }
    }
    
    /**
     * Groups the preferred and fallback settings for one connection style; either may be null, and
     * every pair built here has at least one of them. Equality is by identity.
     */
    private static class ConnectionSettingsPair {
        public final ConnectionStyle style;
        public AbstractConnectionSettings preferred;
        public AbstractConnectionSettings fallback;
        
        public ConnectionSettingsPair(ConnectionStyle style) {
            this.style = style;
        }
        
        /**
         * Applies the flag to whichever of the two settings exist.
         */
        public void setUseExtendedTimeouts(boolean useExtendedTimeouts) {
            if (preferred != null) {
                preferred.setUseExtendedTimeouts(useExtendedTimeouts);
            }
            if (fallback != null) {
                fallback.setUseExtendedTimeouts(useExtendedTimeouts);
            }
        }
        
        /**
         * Only the preferred settings' proxies are checked, or the fallback's when there are no
         * preferred settings. One SOCKS proxy is enough to defer the whole pair.
         */
        public boolean isSocksProxy() {
            // This dereference relies on the pair having at least one non-null setting, which
            // holds for every pair that is added to the settings list.
            IProxyData[] proxies = (preferred != null ? preferred : fallback).getProxies();
            if (proxies == null) {
                return false;
            }
            for (IProxyData data : proxies) {
                // The proxy type must equal "SOCKS" exactly; proxy data of any other type leaves
                // the pair among the normal tests.
                if ("SOCKS".equals(data.getType())) {
                    return true;
                }
            }
            return false;
        }
    }

}
