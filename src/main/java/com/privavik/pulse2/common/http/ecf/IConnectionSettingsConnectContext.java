package com.privavik.pulse2.common.http.ecf;

import com.privavik.pulse2.common.http.AbstractConnectionSettings;

/**
 * Designates a connect context that has connection settings that affect which proxy is applied.
 * 
 * @see NativeCommunicationsLibrary#openConnection(URL, Proxy, IConnectContext)
 */
public interface IConnectionSettingsConnectContext {

    public AbstractConnectionSettings getConnectionSettings();
    
}
