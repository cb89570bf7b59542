/*
 * Holds the connection settings for a server URI: the communications library, timeouts, proxy list
 * and proxy authentication state, with subclasses supplying the proxies, non-proxy hosts, cloning
 * and credential updates. selectProxy picks the proxy for a URI. determineProxyCredentials tests a
 * proxy by fetching file info through it, looks up and retries credentials while the proxy answers
 * 407, and caches the outcome per proxy in testedProxies. Timeouts start at fixed defaults and are
 * reset by setUseExtendedTimeouts, which also applies system property overrides. equals and
 * hashCode compare settings by library, proxies, non-proxy hosts and server URI.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.common.util.ConnectionStatus;
import com.privavik.pulse2.common.util.StringUtil;

import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.equinox.internal.p2.repository.Credentials;
import org.eclipse.equinox.p2.core.UIServices;

public abstract class AbstractConnectionSettings {
	
	/**
	 * Result of one proxy test: the proxy to use, carrying any credentials that were found, plus
	 * when the test may be repeated.
	 */
	public static class ProxyCredentials {
		private final IProxyData proxyData;
		private long timeToTestAgain;

		/**
		 * A SUCCESS result stores 0, meaning never retest; any other result schedules a retest
		 * 300000 ms (5 minutes) after construction.
		 */
		public ProxyCredentials(IProxyData proxyData, ProxyTestResult result) {
			this.proxyData = proxyData;
			if(result == ProxyTestResult.SUCCESS) {
				this.timeToTestAgain = 0;
			} else {
				this.timeToTestAgain = System.currentTimeMillis() + (5 * 60 * 1000);
			}
		}
		
		public IProxyData getProxyData() {
			return proxyData;
		}
		
		/**
		 * Returns false for a successful test; otherwise returns true only once the current time
		 * has passed the retest time set at construction.
		 */
		public boolean shouldTestAgain() {
			if(timeToTestAgain == 0) {
				return false;
			} else {
				if(System.currentTimeMillis() > timeToTestAgain) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Wraps a proxy so set membership depends only on port, type and host, ignoring user id and
	 * password, so a proxy matches again after credentials are added.
	 */
	protected static class ProxyDataEqualityWrapper {
		private final IProxyData proxy;
		public ProxyDataEqualityWrapper(IProxyData proxy) {
			this.proxy = proxy;
		}
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this)
				return true;
			if (!(obj instanceof ProxyDataEqualityWrapper))
				return false;
			ProxyDataEqualityWrapper rhs = (ProxyDataEqualityWrapper) obj;
			if (this.proxy.getPort() != rhs.proxy.getPort())
				return false;
			if (!StringUtil.equals(this.proxy.getType(), rhs.proxy.getType()))
				return false;
			if (!StringUtil.equals(this.proxy.getHost(), rhs.proxy.getHost()))
				return false;
			return true;
		}
		
		@Override
		public int hashCode() {
			return proxy.getPort() * 3 + 
			(this.proxy.getType()==null?0:this.proxy.getType().hashCode() * 7) + 
			(this.proxy.getHost()==null?0:this.proxy.getHost().hashCode() * 11);
		}
		
		@Override
		public String toString() {
			return proxy.toString();
		}
	}

	private static final int DEFAULT_READ_TIMEOUT = 60000;
	private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	/**
	 * Extended timeouts are four times the defaults: 240000 ms read and 120000 ms connect.
	 */
	private static final int LONG_READ_TIMEOUT = DEFAULT_READ_TIMEOUT * 4;
	private static final int LONG_CONNECT_TIMEOUT = DEFAULT_CONNECT_TIMEOUT * 4;
	
	private URI serverURI;
	private CommunicationsLibrary library;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private boolean useExtendedTimeouts = false;
	/**
	 * Proxies seen to need authentication, matched by type, host and port through the wrapper; the
	 * set is a plain HashSet and can be replaced by subclasses.
	 */
	private Set<ProxyDataEqualityWrapper> proxiesRequiringAuth;
	private boolean hasBeenTested = false;
	private boolean persistSettings = true;
	
 	/**
 	 * Cache of proxy test results keyed by the proxy originally passed to
 	 * determineProxyCredentials; wrapped in a synchronized map.
 	 */
 	protected Map<IProxyData, ProxyCredentials> testedProxies;

	public AbstractConnectionSettings(CommunicationsLibrary library, URI serverURI) {
		this.library = library;
		this.serverURI = serverURI;
		this.proxiesRequiringAuth = new HashSet<>();
		this.testedProxies = Collections.synchronizedMap(new HashMap<IProxyData, ProxyCredentials>());
	}

    /**
     * Delegates to the library with these settings; the uri argument is not passed on.
     */
    public ConnectionStatus testConnectionToServer(URI uri, IProgressMonitor monitor) {
		return getLibrary().testConnectionToServer(this, monitor);
    }

	public void activate() {
		getLibrary().activate();
	}
	
	public void deactivate() {
		getLibrary().deactivate();
	}
    
	public boolean isSystemProxySettings() {
		return false;
	}

    public abstract IProxyData[] getProxies();
    
    public abstract String[] getNonProxyHosts();
    
    public URI getServerURI() {
        return serverURI;
    }
    
    public void setServerURI(URI serverURI) {
		this.serverURI = serverURI;
    }
    
    public CommunicationsLibrary getLibrary() {
        return library;
    }
    
    public void setLibrary(CommunicationsLibrary library) {
		this.library = library;
    }
    
    abstract public Object clone();
    
    public boolean isServerURIPreferred() {
        return serverURI.equals(CommunicationsServices.getPreferredServerURI());
    }
    
    public IProxyData selectProxy() {
	    return selectProxy(serverURI);
    }
    
    public IProxyData selectProxy(URI uri) {
    	return selectProxy(uri, true);
    }

    /**
     * A null uri falls back to the server URI. Returns null for non-proxy hosts or when no proxies
     * are configured; a single proxy is returned regardless of scheme.
     */
    public IProxyData selectProxy(URI uri, boolean useDirectContributor) {
	    if (uri == null)
	        uri = serverURI;
	    if (CommunicationsServices.isNonProxyHost(uri, this, useDirectContributor))
	        return null;
	    
	    IProxyData[] proxies = getProxies();
	    if (proxies == null || proxies.length == 0)
	        return null;
	    if (proxies.length == 1)
	        return proxies[0];
	    
	    // With several proxies, an http or https scheme (any case) picks the first proxy of the
	    // matching type; for example proxies [HTTPS, HTTP] and an http URI give the second one. No
	    // scheme, another scheme or no match gives the first proxy.
	    String scheme = uri.getScheme();
	    if (scheme == null)
	        return proxies[0];
	    else if (scheme.equalsIgnoreCase("http")) { //$NON-NLS-1$
	        for (int i = 0; i < proxies.length; ++i) {
	            if (proxies[i].getType().equals(IProxyData.HTTP_PROXY_TYPE))
	                return proxies[i];
	        }
	    } else if (scheme.equalsIgnoreCase("https")) { //$NON-NLS-1$
	        for (int i = 0; i < proxies.length; ++i) {
	            if (proxies[i].getType().equals(IProxyData.HTTPS_PROXY_TYPE))
	                return proxies[i];
	        }
	    }
	    return proxies[0];
	}

	public int getReadTimeout() {
		return readTimeout;
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	protected void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	protected void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Resets both timeouts to the default or extended pair, then lets system properties override
	 * them; the properties are only read here, so the constructor leaves the plain defaults.
	 */
	public void setUseExtendedTimeouts(boolean useExtendedTimeouts) {
		this.useExtendedTimeouts = useExtendedTimeouts;
		
		if(useExtendedTimeouts) {
			setReadTimeout(LONG_READ_TIMEOUT);
			setConnectTimeout(LONG_CONNECT_TIMEOUT);
		} else {
			setReadTimeout(DEFAULT_READ_TIMEOUT);
			setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
		}
		
		setTimeoutsFromSettings();
	}
	
	//Allow users to override the timeouts through system properties
	private void setTimeoutsFromSettings() {
		setReadTimeout();
		setConnectTimeout();
	}

	/**
	 * A parsable value of 0 or more replaces the connect timeout, and 0 is logged as infinite. A
	 * negative value is logged and ignored, and an unparsable one throws inside the try, is
	 * logged, and leaves the current value.
	 */
	private void setConnectTimeout() {
		String timeoutVM = System.getProperty("secure.delivery.network.connect.timeout"); //$NON-NLS-1$
		if(timeoutVM == null)
			return;

		try {
			int timeout = Integer.parseInt(timeoutVM);
			if(timeout >= 0) {
				connectTimeout = timeout;
				Logger.getLogger(getClass().getName()).log(Level.INFO, "Setting network connect timeout to "+timeout+(timeout==0? " (infinite)":"")); //$NON-NLS-1$ //$NON-NLS-2$
			} else
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not set connect timeout to "+timeout, //$NON-NLS-1$
						new IllegalArgumentException("Timeout value must be positive or zero (which means no timeout)")); //$NON-NLS-1$
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not set connect timeout to "+connectTimeout, e); //$NON-NLS-1$
		}
	}

	/**
	 * Same rules as the connect timeout override, applied to the read timeout property.
	 */
	private void setReadTimeout() {
		String timeoutVM = System.getProperty("secure.delivery.network.read.timeout"); //$NON-NLS-1$
		if(timeoutVM == null)
			return;

		try {
			int timeout = Integer.parseInt(timeoutVM);
			if(timeout >= 0) {
				readTimeout = timeout;
				Logger.getLogger(getClass().getName()).log(Level.INFO, "Setting network read timeout to "+timeout+(timeout==0? " (infinite)":"")); //$NON-NLS-1$ //$NON-NLS-2$
			} else
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not set read timeout to "+timeout, //$NON-NLS-1$
						new IllegalArgumentException("Timeout value must be positive or zero (which means no timeout)")); //$NON-NLS-1$
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not set read timeout to "+readTimeout, e); //$NON-NLS-1$
		}
	}

	public boolean isUseExtendedTimeouts() {
		return useExtendedTimeouts;
	}
	
	@Override
    public int hashCode() {
        // Combines library, proxies, non-proxy hosts and server URI; getLibrary and getServerURI
        // must not be null here.
        return 
		getLibrary().hashCode() * 3 + 
		Arrays.hashCode(getProxies()) * 5 + 
		Arrays.hashCode(getNonProxyHosts()) * 7 + 
		getServerURI().hashCode() * 9;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (obj == this)
    		return true;
    	if (obj == null)
    		return false;
    	// Objects of different concrete classes are never equal, even if both are
    	// AbstractConnectionSettings.
    	if (!obj.getClass().equals(getClass()))
    		return false;
        if (!(obj instanceof AbstractConnectionSettings))
            return false;
        AbstractConnectionSettings settings = (AbstractConnectionSettings) obj;
        if (!getLibrary().equals(settings.getLibrary()))
            return false;
        // Proxies compare by type, host, port, user id and password in array order, so credential
        // changes make the settings unequal.
        if (!equals(getProxies(), settings.getProxies()))
            return false;
        if (!Arrays.equals(getNonProxyHosts(), settings.getNonProxyHosts()))
            return false;
        if (!getServerURI().equals(settings.getServerURI()))
            return false;
        // The system proxy flag is part of equality.
        if (isSystemProxySettings() != settings.isSystemProxySettings())
        	return false;
        return true;
    }
    
    /**
     * Two null arrays are equal; a null and a non-null array are not; otherwise the lengths and
     * every element must match pairwise.
     */
    private boolean equals(IProxyData[] proxies1, IProxyData[] proxies2) {
        if (proxies1 == null) {
            if (proxies2 == null)
                return true;
            return false;
        } else if (proxies2 == null)
            return false;
        
        if (proxies1.length != proxies2.length)
            return false;
        
        for (int i = 0; i < proxies1.length; ++i) {
            if (!equals(proxies1[i], proxies2[i]))
                return false;
        }
        
        return true;
    }
    
    /**
     * Null-safe field comparison; unlike ProxyDataEqualityWrapper, this also compares user id and
     * password.
     */
    private boolean equals(IProxyData proxy1, IProxyData proxy2) {
        if (proxy1 == null) {
            if (proxy2 == null)
                return true;
            return false;
        } else if (proxy2 == null)
            return false;
        
        if (!equals(proxy1.getType(), proxy2.getType()))
            return false;
        if (!equals(proxy1.getHost(), proxy2.getHost()))
            return false;
        if (proxy1.getPort() != proxy2.getPort())
            return false;
        if (!equals(proxy1.getUserId(), proxy2.getUserId()))
            return false;
        if (!equals(proxy1.getPassword(), proxy2.getPassword()))
            return false;
        
        return true;
    }
    
    private boolean equals(String option1, String option2) {
        if (option1 == null) {
            if (option2 == null)
                return true;
            return false;
        } else if (option2 == null)
            return false;
            
        return option1.equals(option2);
    }
    
	/**
	 * True when getProxies returns a non-null array with at least one entry.
	 */
	public boolean hasProxies()
	{
		IProxyData[] proxies = getProxies();
		if (null != proxies && proxies.length > 0) {
			return true;
		} else {
			return false;
		}
	}

	public abstract void updateProxyCredentials(IProxyData proxyData, UIServices.AuthenticationInfo info);
	
	/**
	 * A null proxy is ignored.
	 */
	public void addProxyRequiringAuth(IProxyData proxyData) {
		if(null == proxyData) {
			return;
		}
		proxiesRequiringAuth.add(new ProxyDataEqualityWrapper(proxyData));
	}

	protected Set<ProxyDataEqualityWrapper> getProxiesRequiringAuth() {
		return proxiesRequiringAuth;
	}

	protected void setProxiesRequiringAuth(Set<ProxyDataEqualityWrapper> proxiesRequiringAuth) {
		this.proxiesRequiringAuth = proxiesRequiringAuth;
	}
	
	/**
	 * A proxy counts as needing authentication if one with the same type, host and port was
	 * recorded, or if it already carries a user id or password.
	 */
	public boolean isProxyRequiringAuth(IProxyData proxyData) {
		if(null == proxyData) {
			return false;
		}
		
		if(proxiesRequiringAuth.contains(new ProxyDataEqualityWrapper(proxyData))) {
			return true;
		}
		
		if(proxyData.getUserId() != null || proxyData.getPassword() != null) {
			//credentials were already provided, so we must assume that this is an auth-required proxy
			return true;
		}
		return false;
	}

	public boolean hasBeenTested() {
		return hasBeenTested;
	}

	public void setHasBeenTested(boolean hasBeenTested) {
		this.hasBeenTested = hasBeenTested;
	}

	public boolean isPersistSettings() {
		return persistSettings;
	}

	public void setPersistSettings(boolean persistSettings) {
		this.persistSettings = persistSettings;
	}
	
	/**
	 * Synchronized so one proxy is tested and prompted for at a time per settings object. A cached
	 * entry is returned as is, whatever its retest time. The returned proxy may be a copy with
	 * credentials, while the cache key stays the original proxy.
	 */
	protected synchronized ProxyCredentials determineProxyCredentials(IProxyData proxyData, URI otherUri) {
		IProxyData original = proxyData;
		ProxyCredentials cachedCreds = testedProxies.get(proxyData);
		if(null != cachedCreds) {
			return cachedCreds;
		}
		
		// Any result other than SUCCESS, ERROR included, enters the credential lookup below.
		ProxyTestResult proxyTestResult = checkProxyAuthorization(otherUri, proxyData);
		UIServices.AuthenticationInfo authInfo = null;
		if(proxyTestResult != ProxyTestResult.SUCCESS) {
			//we have no credentials or we have wrong credentials
			URI proxyUri;
			try {
				proxyUri = new URI(proxyData.getType().toLowerCase() + "://" + proxyData.getHost() + ":" + proxyData.getPort() + "/"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (URISyntaxException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not create proxy auth location from proxy data", e); //$NON-NLS-1$
				return null;
			}
			//try once
			try {
				// First lookup passes false and no previous info; a cancel or CoreException leaves
				// authInfo null and the proxy is not retested here.
				authInfo = Credentials.forLocation(proxyUri, false, null);
			} catch (Credentials.LoginCanceledException e) {
				//skip
			} catch (CoreException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get credentials for "+proxyUri, e); //$NON-NLS-1$
			}
			
			if(null != authInfo) {
				//test again
				proxyData = cloneWithCredentials(proxyData, authInfo);
				proxyTestResult = checkProxyAuthorization(otherUri, proxyData);
			}
			
			//retry up to 5 times
			int tries = 5;
			// The condition is checked before the decrement, so with tries at 5 the loop runs at
			// most five times, and only while the proxy keeps answering NEEDS_AUTH; an ERROR
			// result ends it.
			while(proxyTestResult == ProxyTestResult.NEEDS_AUTH && tries-- > 0) {
				try {
					// Retries pass true and the last info. On a CoreException authInfo keeps its
					// previous value, so a non-null earlier value is tested again.
					authInfo = Credentials.forLocation(proxyUri, true, authInfo);
				} catch (Credentials.LoginCanceledException e) {
					// A cancel returns the original proxy as NEEDS_AUTH without caching it, so the
					// next call tests again.
					return new ProxyCredentials(original, ProxyTestResult.NEEDS_AUTH);
				} catch (CoreException e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not get credentials for "+proxyUri, e); //$NON-NLS-1$
				}
				
				if(null == authInfo) {
					break;
				}
				
				//test again
				proxyData = cloneWithCredentials(proxyData, authInfo);
				proxyTestResult = checkProxyAuthorization(otherUri, proxyData);
			}
		}

		// Caches the final result under the original proxy, including ERROR and NEEDS_AUTH after
		// all retries, which then report a retest after five minutes.
		ProxyCredentials creds = new ProxyCredentials(proxyData, proxyTestResult);
		testedProxies.put(original, creds);
		return creds;
	}

	/**
	 * Returns a new proxy with the same type, host and port plus the given user name and password;
	 * the passed proxy is not modified.
	 */
	protected IProxyData cloneWithCredentials(IProxyData proxyData, UIServices.AuthenticationInfo authInfo) {
		String source = null;
		try {
			// getSource is looked up by reflection because it is not on the IProxyData interface;
			// any failure is swallowed and the source stays null.
			Method method = proxyData.getClass().getMethod("getSource"); //$NON-NLS-1$
			source = (String)method.invoke(proxyData);
		} catch (Throwable t) {
		}
		IProxyData cloned = ProxyDataCompatibility.newProxyData(proxyData.getType(), proxyData.getHost(), proxyData.getPort(), true, source);
		cloned.setUserid(authInfo.getUserName());
		cloned.setPassword(authInfo.getPassword());
		return cloned;
	}

	/**
	 * Probes otherUri through the given proxy with a no-op monitor. Success means the request did
	 * not throw; only a 407 yields NEEDS_AUTH and only the network exceptions below yield ERROR,
	 * so any other exception still returns SUCCESS.
	 */
	protected ProxyTestResult checkProxyAuthorization(URI otherUri, IProxyData proxyData) {
		ProxyTestResult proxyTestResult = ProxyTestResult.SUCCESS;
		try {
			CommunicationsServices.getFileInfo(otherUri, null, proxyData, new NullProgressMonitor());
		} catch (Exception e) {
			if(wasProxyAuthFailure(e)) {
				proxyTestResult = ProxyTestResult.NEEDS_AUTH;
			} else if(wasNetworkError(e)){
				proxyTestResult = ProxyTestResult.ERROR;
			}
		}
		return proxyTestResult;
	}

	/**
	 * InterruptedIOException also covers socket timeouts, since SocketTimeoutException extends it.
	 */
	private boolean wasNetworkError(Exception e) {
		if((e instanceof SocketException) || (e instanceof InterruptedIOException) ||
				(e instanceof ClosedChannelException))  {
			return true;
		}
		return false;
	}

	private boolean wasProxyAuthFailure(Exception e) {
		//Handle Ecf
		if(e instanceof BrowseFileTransferException) {
			// 407 is the HTTP status for Proxy Authentication Required; any other error code, or
			// any other exception type, is not treated as an auth failure.
			if(407 == ((BrowseFileTransferException)e).getErrorCode()) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	public enum ProxyTestResult {
		ERROR, SUCCESS, NEEDS_AUTH
	};
}
