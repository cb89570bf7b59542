/*
 * Wraps an ECF connect context so that the connection settings in use travel along with it.
 * Callback handler requests pass through to the wrapped context.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse2.common.http.ecf.IConnectionSettingsConnectContext;

import org.eclipse.ecf.core.security.CallbackHandler;
import org.eclipse.ecf.core.security.IConnectContext;

public class SettingsAwareConnectContext implements IConnectContext,
                                        IConnectionSettingsConnectContext {
    private final AbstractConnectionSettings settings;
    private final IConnectContext delegate;

    public SettingsAwareConnectContext(AbstractConnectionSettings settings,
                                       IConnectContext delegate) {
        this.settings = settings;
        this.delegate = delegate;
    }

    public CallbackHandler getCallbackHandler() {
        // A null delegate is allowed and yields no callback handler.
        return delegate == null ? null : delegate.getCallbackHandler();
    }

    public AbstractConnectionSettings getConnectionSettings() {
        return settings;
    }
}
