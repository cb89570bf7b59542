/*
 * JUnit tests that run detection against real proxy processes and then use the resulting settings,
 * on top of the bundle, server and work folder from StartedBundle. detect blocks until the results
 * are complete, or fails the test after two minutes. The first test checks the best-first order of
 * viable settings and failure reporting for a working HTTP proxy, a closed port and a SOCKS proxy.
 * The second takes a proxy that needs Basic credentials from refusal to success, then shows that a
 * non-proxied host bypasses it.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.UIServices;
import org.junit.Test;

/**
 * Detection of the settings that reach the server, and proxies that ask for
 * credentials, with real proxies (tinyproxy, microsocks).
 */
public class ProxyTest extends StartedBundle {

    private static NetworkDetectionResults detect(IProxyData... proxies) throws Exception {
        NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
                new ConnectionSettingsDetectionRequest(proxies, null, false), false,
                new NullProgressMonitor());
        // The deadline is two minutes; the assertion fails the test instead of letting it wait
        // forever.
        long deadline = System.currentTimeMillis() + 120000;
        while (!results.isComplete()) {
            assertTrue("detection did not complete", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        return results;
    }

    private static IProxyData proxy(String type, int port) {
        return ProxyDataCompatibility.newProxyData(type, "127.0.0.1", port, false, null);
    }

    /** DIRECT and a working proxy are viable, best first; a dead one fails; SOCKS comes last. */
    @Test
    public void detectsTheSettingsThatReachTheServer() throws Exception {
        File dir = new File(work, "proxies");
        Proxies http = Proxies.tinyproxy(dir, null, null);
        NetworkDetectionResults results = detect(proxy(IProxyData.HTTP_PROXY_TYPE, http.port));
        // Best first, the direct settings, with no proxies, must come before the proxied ones, and
        // nothing else may be viable.
        Iterator<AbstractConnectionSettings> best = results.getViableSettings(true).iterator();
        AbstractConnectionSettings direct = best.next();
        AbstractConnectionSettings proxied = best.next();
        assertFalse(best.hasNext());
        assertNull(direct.getProxies());
        assertEquals(http.port, proxied.selectProxy().getPort());
        assertTrue(results.getConnectionStatus(proxied).isConnected());
        assertTrue(results.getConnectionFailures().isEmpty());
        // The detection test request must appear in the proxy log, so it reached the server
        // through the proxy.
        assertTrue(http.log(), http.log().contains("/pulse/action/healthCheck2?ping="));
        // a download through the selected proxy
        byte[] data = serve("proxied.bin", 4000);
        // The proxied settings are passed explicitly, so the download uses them rather than the
        // active ones; the proxy log shows the absolute-URI GET of a proxied request.
        assertArrayEquals(data, readAll(CommunicationsServices.getContents(uri("/proxied.bin"), proxied,
                null, new NullProgressMonitor())));
        assertTrue(http.log(), http.log().contains("GET http://127.0.0.1:" + server.getPort() + "/proxied.bin"));

        // With only a closed port offered, just the direct settings stay viable.
        results = detect(proxy(IProxyData.HTTP_PROXY_TYPE, closedPort()));
        assertEquals(1, results.getViableSettings(true).size());
        ConnectionStatus failure = results.getConnectionFailures().get(0);
        assertTrue(failure.toString(), failure.toString().contains("Unable to connect to server"));
        // the failing proxy is tested again, with the extended timeouts
        assertEquals(2, results.getConnectionFailures().size());

        // A synchronized list, since publish runs on whichever thread does the logging.
        final List<String> tested = Collections.synchronizedList(new ArrayList<String>());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Test completed for")) {
                    tested.add(record.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // The handler is attached only around the SOCKS detection, so tested holds just that run's
        // messages.
        Logger.getLogger(CommunicationsLibrary.class.getName()).addHandler(handler);
        Proxies socks = Proxies.microsocks(dir);
        results = detect(proxy(IProxyData.SOCKS_PROXY_TYPE, socks.port));
        Logger.getLogger(CommunicationsLibrary.class.getName()).removeHandler(handler);
        best = results.getViableSettings(true).iterator();
        assertNull(best.next().getProxies());
        assertEquals(socks.port, best.next().selectProxy().getPort());
        // The first message must be for settings with no proxies, and the last for the SOCKS port
        // ending in Success, so SOCKS was tested after direct.
        assertTrue(tested.toString(), tested.get(0).contains("Proxies: []")
                && tested.get(tested.size() - 1).contains(":" + socks.port + "]") && tested.get(tested.size() - 1).endsWith("Success"));
    }

    /** A proxy asking for Basic credentials is passed with the user's, saved and merged. */
    @Test
    public void passesAProxyWithTheUsersCredentials() throws Exception {
        // The proxy requires puser/ppass.
        Proxies auth = Proxies.tinyproxy(new File(work, "auth-proxy"), "puser", "ppass");
        CommunicationsLibrary library = CommunicationsServices.getActiveLibrary();
        NullProgressMonitor monitor = new NullProgressMonitor();
        IProxyData proxy = proxy(IProxyData.HTTP_PROXY_TYPE, auth.port);
        ConnectionSettings settings = new ConnectionSettings(library, new IProxyData[] { proxy },
                null, uri("/"));
        // Without credentials the test must fail and be classed as a proxy authentication failure.
        ConnectionStatus refused = library.testConnectionToServer(settings, monitor);
        assertFalse(refused.isConnected());
        assertTrue(refused.toString(), CommunicationsServices.isProxyAuthenticationFailure(refused));

        // Credentials are attached to this proxy of the settings, after which the same test must
        // connect.
        settings.updateProxyCredentials(proxy, new UIServices.AuthenticationInfo("puser", "ppass", true));
        assertTrue(library.testConnectionToServer(settings, monitor).isConnected());
        // settings that know the proxy without credentials get the saved ones
        assertTrue(library.testConnectionToServer(new ConnectionSettings(library,
                new IProxyData[] { proxy(IProxyData.HTTP_PROXY_TYPE, auth.port) }, null, uri("/")),
                monitor).isConnected());

        // a non-proxied host goes direct, past the proxy
        byte[] data = serve("bypass.bin", 100);
        ConnectionSettings bypass = new ConnectionSettings(library, new IProxyData[] { proxy },
                new String[] { "127.0.0.1" }, uri("/"));
        assertArrayEquals(data, readAll(CommunicationsServices.getContents(uri("/bypass.bin"), bypass,
                null, monitor)));
        assertFalse(auth.log().contains("bypass.bin"));
    }
}
