/*
 * Checks, through their visible results only, the rules the client's connection code keeps: the
 * explanation built for each kind of connectivity failure, proxy choice by scheme and host, the
 * order and pruning of candidate settings, read throttling, waking threads that wait for detection
 * results, cookie replacement, resuming a download with a checked overlap, and the lookup order of
 * properties. Each test builds its own inputs and judges by assertions. The direct-hosts
 * contributor, the throttling of the shared manager and the system properties set here are put
 * back in finally blocks.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.internal.download.MismatchedDataOnResumeException;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.http.services.Cookie;
import com.privavik.pulse2.common.http.services.CookieContainer;
import com.privavik.pulse2.common.http.throttle.ThrottlingInputStream;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.net.ssl.SSLHandshakeException;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.junit.Test;

/**
 * The rules the jobs rest on: failure explanations, proxy choice, the best settings, throttling,
 * cookies, resuming and property precedence.
 */
public class RulesTest {

    /**
     * The server every explanation and settings object is built for; its host is the one the proxy
     * tests ask about.
     */
    private static final URI SERVER = URI.create("http://pulse.example:8080/");

    /**
     * The status is turned into its text so that each case can be checked by a fragment of its
     * message.
     */
    private static String explain(Throwable e) {
        return CommunicationsServices.getExplanationForConnectivityException(SERVER, e).toString();
    }

    @Test
    public void explainsConnectivityFailures() {
        assertTrue(explain(new UnknownHostException("pulse.example")).contains("Unable to resolve IP address; DNS unavailable"));
        // The ConnectException sits inside the CoreException's status, so the message must come
        // from that cause and not from the wrapper.
        assertTrue(explain(new CoreException(new Status(IStatus.ERROR, "test", "wrapped",
                new ConnectException("refused")))).contains("Unable to connect to server"));
        assertTrue(explain(new SocketTimeoutException()).contains("Timeout occurred talking to server"));
        assertTrue(explain(new SSLHandshakeException("untrusted")).contains("SSL handshake error talking to server"));
        assertTrue(explain(new NoRouteToHostException()).contains("No route to host"));
        assertTrue(explain(new URISyntaxException("pulse example", "space")).contains("Server URL is invalid"));
        // A 503 has its own wording, while 418 falls to the general HTTP error text; both show the
        // code in parentheses.
        assertTrue(explain(new IncomingFileTransferException("unavailable", 503)).contains("Service unavailable (503)"));
        assertTrue(explain(new IncomingFileTransferException("teapot", 418)).contains("HTTP error occurred (418)"));
        assertTrue(explain(new IllegalStateException("boom")).contains("Unexpected failure: IllegalStateException"));
        // A plain IOException whose message carries the 407 reply of a proxy tunnel must mark the
        // status as needing proxy authorization, as a transfer exception with code 407 does.
        ConnectionStatus proxyAuth = CommunicationsServices.getExplanationForConnectivityException(SERVER,
                new IOException("Unable to tunnel through proxy. Proxy returns \"HTTP/1.1 407 Proxy Authentication Required\""));
        assertTrue(proxyAuth.requiresProxyAuthorization());
        assertTrue(CommunicationsServices.getExplanationForConnectivityException(SERVER,
                new IncomingFileTransferException("proxy", 407)).requiresProxyAuthorization());

        // A 407 is recognised either from the exception's code or from the status message alone
        // with no exception, while a 404 must not count.
        assertFalse(CommunicationsServices.isProxyAuthenticationFailure(ConnectionStatus.OK_CONNECTION_STATUS));
        assertTrue(CommunicationsServices.isProxyAuthenticationFailure(new ConnectionStatus(false, SERVER,
                "s", "m", false, new BrowseFileTransferException("Proxy auth required", 407))));
        assertTrue(CommunicationsServices.isProxyAuthenticationFailure(new ConnectionStatus(false, SERVER,
                "s", "HTTP/1.1 407 Proxy Authentication Required", false, null)));
        assertFalse(CommunicationsServices.isProxyAuthenticationFailure(new ConnectionStatus(false, SERVER,
                "s", "m", false, new IncomingFileTransferException("File not found", 404))));
    }

    /**
     * Every test proxy has port 3128 and is made without authentication; in the ordering test the
     * HTTP proxies differ only in host and in this user id.
     */
    private static IProxyData proxy(String type, String host, String user) {
        IProxyData proxy = ProxyDataCompatibility.newProxyData(type, host, 3128, false, null);
        proxy.setUserid(user);
        return proxy;
    }

    @Test
    public void selectsTheProxyByScheme() {
        CommunicationsLibrary library = new NativeCommunicationsLibrary();
        IProxyData http = proxy(IProxyData.HTTP_PROXY_TYPE, "http-proxy", null);
        IProxyData https = proxy(IProxyData.HTTPS_PROXY_TYPE, "https-proxy", null);
        // The HTTPS proxy is listed first, so getting the HTTP one for an http URI shows the
        // choice goes by scheme, not by array order.
        ConnectionSettings settings = new ConnectionSettings(library, new IProxyData[] { https, http },
                new String[] { "intranet.example" }, SERVER);
        assertSame(http, settings.selectProxy(URI.create("http://pulse.example/")));
        assertSame(https, settings.selectProxy(URI.create("https://pulse.example/")));
        // No proxy of ftp's type exists, and the HTTPS proxy is expected for it.
        assertSame(https, settings.selectProxy(URI.create("ftp://pulse.example/")));
        // A host in the non-proxy list gets no proxy at all.
        assertNull(settings.selectProxy(URI.create("http://intranet.example/")));
        // The contributor is shared state, set here for the next two calls and set back to null in
        // the finally block.
        CommunicationsServices.setDirectHostsContributor(host -> host.endsWith(".direct.example"));
        try {
            assertNull(settings.selectProxy(URI.create("http://build.direct.example/")));
            // With false as second argument the contributed host gets the HTTP proxy again.
            assertSame(http, settings.selectProxy(URI.create("http://build.direct.example/"), false));
        } finally {
            CommunicationsServices.setDirectHostsContributor(null);
        }
    }

    @Test
    public void keepsTheBestSettingsPerPriority() {
        CommunicationsLibrary library = new NativeCommunicationsLibrary();
        ConnectionSettings direct = new ConnectionSettings(library, null, null, SERVER);
        ConnectionSettings socks = new ConnectionSettings(library, new IProxyData[] {
                proxy(IProxyData.SOCKS_PROXY_TYPE, "socks", null) }, null, SERVER);
        ConnectionSettings httpAuth = new ConnectionSettings(library, new IProxyData[] {
                proxy(IProxyData.HTTP_PROXY_TYPE, "auth", "user") }, null, SERVER);
        ConnectionSettings http = new ConnectionSettings(library, new IProxyData[] {
                proxy(IProxyData.HTTP_PROXY_TYPE, "open", null) }, null, SERVER);
        ConnectionSettings http2 = new ConnectionSettings(library, new IProxyData[] {
                proxy(IProxyData.HTTP_PROXY_TYPE, "open2", null) }, null, SERVER);
        // The five settings go into a HashSet, so their given order carries no meaning; four come
        // out, so one of the two open HTTP proxies is dropped.
        Iterator<AbstractConnectionSettings> best = new ConnectionSettingsFilter(new HashSet<AbstractConnectionSettings>(
                Arrays.asList(httpAuth, socks, http, direct, http2))).getFilteredSettings().iterator();
        assertSame(direct, best.next());
        // Either open HTTP proxy may survive, so only its type is checked, not its identity.
        assertEquals(IProxyData.HTTP_PROXY_TYPE, best.next().getProxies()[0].getType());
        assertSame(socks, best.next());
        assertSame(httpAuth, best.next());
        assertFalse(best.hasNext());
    }

    @Test
    public void throttlesToTheRate() throws Exception {
        // The default manager is shared, so every rate set below is cleared in a finally block.
        final ThrottlingManager manager = ThrottlingManager.getDefault();
        manager.setMaximumBytesPerSecond(60000);
        try {
            assertTrue(manager.isEnabled());
            // At 60000 bytes per second the expected socket buffer is a quarter of the rate,
            // 15000, and a single read may give at most 3333 bytes.
            assertEquals(15000, manager.getSocketReadBufferSize());
            assertEquals(3333, manager.maximumBytesToRead());
            byte[] data = new byte[10000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            InputStream in = manager.wrapIfNecessary(new ByteArrayInputStream(data));
            assertTrue(in instanceof ThrottlingInputStream);
            byte[] buffer = new byte[data.length];
            // Asked for all 10000 bytes, the first read must still stop at the 3333 limit.
            int first = in.read(buffer);
            assertTrue(first + " bytes", first > 0 && first <= 3333);
            ByteArrayOutputStream rest = new ByteArrayOutputStream();
            rest.write(buffer, 0, first);
            for (int read; (read = in.read(buffer)) != -1;) {
                rest.write(buffer, 0, read);
            }
            // The loop drains the rest, and the bytes must arrive whole and in order: throttling
            // only delays them.
            assertArrayEquals(data, rest.toByteArray());
        } finally {
            manager.clearThrottling();
        }
        assertFalse(manager.isEnabled());

        // another reader takes most of the window while a read is under way, so part of it is held back
        manager.setMaximumBytesPerSecond(600);
        try {
            byte[] data = new byte[100];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            // Each read of the inner stream first claims 95 bytes, as another reader working at
            // the same moment would.
            InputStream in = manager.wrapIfNecessary(new FilterInputStream(new ByteArrayInputStream(data)) {
                public int read(byte[] b, int off, int len) throws IOException {
                    manager.throttleBytesToReturn(95);
                    return super.read(b, off, len);
                }
            });
            // what is left of this window is taken, so the read starts a new one
            manager.throttleBytesToReturn(1000);
            // Of the 20 bytes asked, the 95 claimed while the read was under way leave 5; skipping
            // 10 then moves from position 5 to 15, and since data[i] is i the next single byte
            // read is 15.
            assertEquals(5, in.read(new byte[20]));
            assertEquals(10, in.skip(10));
            assertEquals(15, in.read());
        } finally {
            manager.clearThrottling();
        }
        InputStream plain = new ByteArrayInputStream(new byte[1]);
        // With throttling cleared, the stream comes back as it is, not wrapped.
        assertSame(plain, manager.wrapIfNecessary(plain));
        // A rate of 0 leaves the manager disabled.
        manager.setMaximumBytesPerSecond(0);
        assertFalse(manager.isEnabled());
        manager.clearThrottling();
    }

    @Test
    public void wakesWhoWaitsForTheDetectionToComplete() throws Exception {
        CommunicationsLibrary library = new NativeCommunicationsLibrary();
        // Results for one library; the waiter thread below returns only once isComplete is true,
        // checked under the results' monitor after each wake.
        final ConnectionSettingsDetectionResults results = new ConnectionSettingsDetectionResults(
                new TreeSet<CommunicationsLibrary>(Arrays.asList(library)), false, new NullProgressMonitor());
        Thread waiter = new Thread(() -> {
            synchronized (results) {
                while (!results.isComplete()) {
                    try {
                        results.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        waiter.start();
        // Waiting until the thread is parked in wait() means completion comes while it sleeps, so
        // a completion that notified no one would leave it stuck.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Every connection style is marked complete for the one library.
        for (NetworkDetectionResults.ConnectionStyle style : NetworkDetectionResults.ConnectionStyle.values()) {
            results.setComplete(style, library);
        }
        // The join gives up after five seconds; a waiter still alive then was never woken.
        waiter.join(5000);
        assertFalse("the waiter was not woken", waiter.isAlive());
    }

    @Test
    public void replacesCookiesOfTheSameNameAndDomain() {
        // The second "id" cookie of example.com replaces the first, so two remain, with the later
        // value "2" kept.
        CookieContainer container = new CookieContainer();
        container.addCookie(new Cookie("id", "1", "example.com", null));
        container.addCookie(new Cookie("id", "2", "example.com", null));
        container.addCookie(new Cookie("id", "3", "example.org", null));
        List<Cookie> cookies = container.getCookies();
        assertEquals(2, cookies.size());
        // The list is expected in Cookie order, by domain and then name, so example.com comes
        // before example.org.
        assertEquals("2", cookies.get(0).getValue());
        assertEquals("example.org", cookies.get(1).getDomain());
        // Equality and hash ignore the value, and a different name in the same domain is a
        // different cookie.
        Cookie a = new Cookie("id", "x", "example.com", null);
        Cookie b = new Cookie("id", "y", "example.com", null);
        assertTrue(a.compareTo(b) == 0 && a.equals(b) && a.hashCode() == b.hashCode());
        assertFalse(a.equals(new Cookie("other", "x", "example.com", null)));
    }

    @Test
    public void resumesOnlyPastTheThresholdAndChecksTheOverlap() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream expects 100000 bytes in all; the third argument is null here.
        CancellableResumeStream out = new CancellableResumeStream(written, 100000, null);
        byte[] data = new byte[50000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        out.write(data, 0, 30000);
        // At 30000 bytes written no resume is offered, while at 50000 one is; the threshold the
        // test's name speaks of lies between.
        assertNull(out.prepareResume());
        out.write(data, 30000, 20000);
        IFileRangeSpecification range = out.prepareResume();
        // The range starts RESUME_OVERLAP bytes before the 50000 written and ends at 99999, the
        // last of the 100000 bytes.
        assertEquals(50000 - CancellableResumeStream.RESUME_OVERLAP, range.getStartPosition());
        assertEquals(99999, range.getEndPosition());
        // the overlap sent again is checked, not written twice
        out.write(data, 50000 - CancellableResumeStream.RESUME_OVERLAP, CancellableResumeStream.RESUME_OVERLAP);
        assertEquals(50000, written.size());
        out.prepareResume();
        try {
            // Zeros of overlap length differ from the bytes of data, built as i * 7, so this write
            // must throw.
            out.write(new byte[CancellableResumeStream.RESUME_OVERLAP], 0, CancellableResumeStream.RESUME_OVERLAP);
            fail();
        } catch (MismatchedDataOnResumeException e) {
            // other data than was written
        }
    }

    @Test
    public void readsPropertiesFromTheClientThenTheSystem() throws Exception {
        // Until the paths are initialized, PulseClientProperties hands out a new empty set on each
        // call, and the client values set below would be lost.
        PulseClientPaths.initialize(Files.createTempDirectory("properties").toFile());
        DelegatingPropertyService service = DelegatingPropertyService.getInstance();
        System.setProperty("test.key", "from system");
        System.setProperty("test.number", "12");
        try {
            assertEquals("from system", service.getStringProperty("test.key", "default"));
            // A client value for the same key hides the system value.
            PulseClientProperties.setProperty("test.key", "from client");
            assertEquals("from client", service.getStringProperty("test.key", "default"));
            assertEquals("default", service.getStringProperty("test.unset", "default"));
            assertEquals(Integer.valueOf(12), service.getIntegerProperty("test.number", 5));
            // "twelve" in the client properties hides the system's "12", so the client value is
            // taken although it does not parse, and the default 5 is returned.
            PulseClientProperties.setProperty("test.number", "twelve");
            assertEquals(Integer.valueOf(5), service.getIntegerProperty("test.number", 5));
            assertNull(service.getIntegerProperty("test.unset", null));
            PulseClientProperties.setProperty("test.flag", "yes");
            // "yes" is neither "true" nor "false", so the default true comes back; "FALSE" then
            // parses whatever its case.
            assertTrue(service.getBooleanProperty("test.flag", true));
            PulseClientProperties.setProperty("test.flag", "FALSE");
            assertFalse(service.getBooleanProperty("test.flag", true));
        } finally {
            // Only the system properties are cleared; the client values stay in memory, and
            // nothing is persisted.
            System.clearProperty("test.key");
            System.clearProperty("test.number");
        }
    }
}
