/*
 * JUnit tests of CommunicationsServices initialization, both in this JVM and in child JVMs
 * launched through ChildJvm. The class setup boots the framework once, attaches a handler that
 * gathers CommunicationsServices log messages into a shared buffer, and initializes with a library
 * id that names no library. The tests then reuse that state and the work folder.
 * keepsTheLastKnownGoodSettings saves settings under the client folder and a NewStart child reads
 * them back from it. followsTheSystemProxies runs SystemProxyStart and FallbackProxyStart children
 * with http_proxy in their environment. Each child prints fixed lines that the parent searches its
 * output for.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.http.internal.Activator;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.core.UIServices;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.launch.Framework;

import stubs.PulseServer;

/**
 * Initialization, the system proxy settings, and the last known good settings read back by a new
 * start of the client.
 */
public class InitializeTest {

    /**
     * System property these tests set to choose the library: only around the first initialize call
     * here, and by -D for one child JVM.
     */
    private static final String LIBRARY_ID = "com.privavik.pulse.client.http.library.id";
    /**
     * Port 1 on the loopback address; nothing in these tests listens there.
     */
    private static final URI SERVER = URI.create("http://127.0.0.1:1/");
    private static File work;
    /**
     * Gathers every message logged to the CommunicationsServices logger, one per line, for the
     * lifetime of the test class.
     */
    private static final StringBuilder log = new StringBuilder();
    /**
     * Captured right after the first initialize, before any test changes the active settings.
     */
    private static AbstractConnectionSettings initialSettings;

    @BeforeClass
    public static void initializeWithAnUnknownLibrary() throws Exception {
        work = Files.createTempDirectory("initialize").toFile();
        Equinox.start(new File(work, "equinox"));
        PulseClientPaths.initialize(new File(work, "client"));
        // The handler is added before initialize so the messages about the library choice and the
        // first settings change are caught.
        Logger.getLogger(CommunicationsServices.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // The property is cleared right after the first initialize, so later calls in this JVM see
        // no override.
        System.setProperty(LIBRARY_ID, "no.such.library");
        CommunicationsServices.initialize(SERVER, SERVER, true);
        initialSettings = CommunicationsServices.getActiveSettings();
        System.clearProperty(LIBRARY_ID);
    }

    /** The settings saved by the first start, credentials included. */
    static ConnectionSettings savedSettings(CommunicationsLibrary library, URI server) {
        // The parent and NewStart build these settings the same way, so a read-back can be
        // compared with equals against a fresh instance. The first proxy carries a user id and
        // password, so the check also covers saved credentials.
        IProxyData withCredentials = ProxyDataCompatibility.newProxyData(IProxyData.HTTP_PROXY_TYPE,
                "proxy-a.example", 3128, true, null);
        withCredentials.setUserid("alice");
        withCredentials.setPassword("s3cret");
        IProxyData plain = ProxyDataCompatibility.newProxyData(IProxyData.HTTPS_PROXY_TYPE,
                "proxy-b.example", 8443, false, null);
        return new ConnectionSettings(library, new IProxyData[] { withCredentials, plain },
                new String[] { "intranet.example", "build.example" }, server);
    }

    /** An unknown library id is logged and the best library used; a second call changes nothing. */
    @Test
    public void initializesOnceWithTheBestLibrary() throws Exception {
        // The log must name the missing library, and the active settings must be system settings
        // on the native library.
        assertTrue(log.toString(), log.toString().contains("Specified library not available: no.such.library"));
        assertTrue(initialSettings instanceof SystemConnectionSettings);
        assertTrue(initialSettings.getLibrary() instanceof NativeCommunicationsLibrary);
        assertTrue(log.toString(), log.toString().contains("Active connection settings changed to SystemConnectionSettings"));

        // A second initialize with another URI and false as the flag must leave both the active
        // settings object and the preferred server URI as they were.
        AbstractConnectionSettings active = CommunicationsServices.getActiveSettings();
        URI other = URI.create("http://127.0.0.1:2/");
        CommunicationsServices.initialize(other, other, false);
        assertSame(active, CommunicationsServices.getActiveSettings());
        assertEquals(SERVER, CommunicationsServices.getPreferredServerURI());
    }

    /** Tested settings are saved; a new start reads them back equal, and uses the library asked for. */
    @Test
    public void keepsTheLastKnownGoodSettings() throws Exception {
        // The settings are built on this JVM's active library and marked tested before they are
        // activated, after which the test expects the properties file under client/configuration.
        ConnectionSettings settings = savedSettings(CommunicationsServices.getActiveLibrary(), SERVER);
        settings.setHasBeenTested(true);
        CommunicationsServices.setActiveConnectionSettings(settings);
        assertTrue(new File(work, "client/configuration/pulse.client.properties").isFile());

        // The child gets the native library id as a system property and the parent's client folder
        // as its only argument. Its output must show both equalities true and the message that
        // only the native library is used.
        String output = ChildJvm.run(Collections.<String, String> emptyMap(),
                Arrays.asList("-D" + LIBRARY_ID + "=com.privavik.pulse2.common.http.native"),
                NewStart.class, new File(work, "client").getPath());
        assertTrue(output, output.contains("last known good equal: true"));
        assertTrue(output, output.contains("active equal: true"));
        assertTrue(output, output.contains("Using only the com.privavik.pulse2.common.http.native library."));
    }

    /** A new start of the client on the same folder. */
    public static class NewStart {
        public static void main(String[] args) throws Exception {
            // A new equinox folder but the parent's client folder, so only the client files carry
            // over from the parent.
            Framework framework = Equinox.start(Files.createTempDirectory("newstart").toFile());
            PulseClientPaths.initialize(new File(args[0]));
            CommunicationsServices.initialize(SERVER, SERVER, true);
            // each read makes a new instance of the saved library
            AbstractConnectionSettings readBack = CommunicationsServices.getLastKnownGoodConnectionSettings();
            // The expected settings are built on the read-back's own library, so both sides of
            // equals share one library instance.
            System.out.println("last known good equal: "
                    + readBack.equals(savedSettings(readBack.getLibrary(), SERVER)));
            System.out.println("active equal: " + CommunicationsServices.getActiveSettings()
                    .equals(savedSettings(CommunicationsServices.getActiveLibrary(), SERVER)));
            framework.stop();
            // Exit code 0 is what ChildJvm asserts; an uncaught exception instead ends the JVM
            // with a non-zero code and fails the parent test.
            System.exit(0);
        }
    }

    /**
     * The system proxies (http_proxy) are the default settings, passed with the credentials given
     * for them, detected and saved.
     */
    @Test
    public void followsTheSystemProxies() throws Exception {
        // The server serves a 777-byte file from www; it is created with port 0 and its actual
        // port is read back through getPort.
        File www = new File(work, "www");
        www.mkdirs();
        Files.write(new File(www, "system.bin").toPath(), new byte[777]);
        PulseServer server = new PulseServer(0, www, null, null, null, 0);
        // The proxy requires puser/ppass, so the child's first connection test, made without
        // credentials, is expected to be refused.
        Proxies proxy = Proxies.tinyproxy(new File(work, "proxy"), "puser", "ppass");
        try {
            // http_proxy points the child at the proxy; the child gets its own client folder and
            // the server port as arguments.
            String output = ChildJvm.run(Collections.singletonMap("http_proxy", "http://127.0.0.1:" + proxy.port),
                    Collections.<String> emptyList(), SystemProxyStart.class,
                    new File(work, "system-client").getPath(), String.valueOf(server.getPort()));
            // The child must report active system settings whose selected proxy has the http_proxy
            // port, a refused first test, and all 777 bytes fetched once credentials were given.
            // The proxy log must also show the request for system.bin.
            assertTrue(output, output.contains("active: SystemConnectionSettings through " + proxy.port));
            assertTrue(output, output.contains("proxy authentication failure: true"));
            assertTrue(output, output.contains("fetched: 777"));
            assertTrue(proxy.log(), proxy.log().contains("/system.bin"));
            assertTrue(output, output.contains("auto proxy viable: true"));
            assertTrue(output, output.contains("read back: SystemConnectionSettings equal true"));

            Map<String, String> fallbackOnly = new HashMap<String, String>();
            fallbackOnly.put("http_proxy", "http://127.0.0.1:" + proxy.port);
            fallbackOnly.put("no_proxy", "localhost");
            output = ChildJvm.run(fallbackOnly, Collections.<String> emptyList(), FallbackProxyStart.class,
                    String.valueOf(server.getPort()));
            assertTrue(output, output.contains("detection complete: true"));
        } finally {
            // The proxy process is not stopped here; the shutdown hook that Proxies registers
            // destroys it when the JVM ends.
            server.stop();
        }
    }

    /** A start of the client with http_proxy in its environment. */
    public static class SystemProxyStart {
        public static void main(String[] args) throws Exception {
            Framework framework = Equinox.start(Files.createTempDirectory("systemstart").toFile());
            PulseClientPaths.initialize(new File(args[0]));
            // the platform leaves localhost and 127.0.0.1 unproxied by default; the stand-in is there
            Activator.getDefault().getService(IProxyService.class).setNonProxiedHosts(new String[0]);
            URI server = URI.create("http://127.0.0.1:" + args[1] + "/");
            CommunicationsServices.initialize(server, server, false);
            AbstractConnectionSettings active = CommunicationsServices.getActiveSettings();
            System.out.println("active: " + active.getClass().getSimpleName() + " through "
                    + active.selectProxy().getPort());
            // No credentials are attached yet, so this first test must be classed as a proxy
            // authentication failure.
            System.out.println("proxy authentication failure: " + CommunicationsServices.isProxyAuthenticationFailure(
                    active.getLibrary().testConnectionToServer(active, new NullProgressMonitor())));
            // Credentials go onto the selected proxy before the fetch, which then passes the
            // proxy's Basic authentication.
            active.updateProxyCredentials(active.selectProxy(), new UIServices.AuthenticationInfo("puser", "ppass", true));
            try (InputStream in = CommunicationsServices.getContents(server.resolve("/system.bin"),
                    new NullProgressMonitor())) {
                System.out.println("fetched: " + in.readAllBytes().length);
            }
            // Detection runs with no explicit proxies; the loop ORs over all viable settings
            // whether any is system-proxy settings that select a proxy.
            NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
                    new ConnectionSettingsDetectionRequest(null, null, false), false, new NullProgressMonitor());
            while (!results.isComplete()) {
                Thread.sleep(100);
            }
            boolean autoProxy = false;
            for (AbstractConnectionSettings settings : results.getViableSettings()) {
                autoProxy |= settings.isSystemProxySettings() && settings.selectProxy() != null;
            }
            System.out.println("auto proxy viable: " + autoProxy);
            // The active settings are marked tested and activated again, then read back as last
            // known good and compared with fresh SystemConnectionSettings for the same library and
            // server.
            active.setHasBeenTested(true);
            CommunicationsServices.setActiveConnectionSettings(active);
            AbstractConnectionSettings readBack = CommunicationsServices.getLastKnownGoodConnectionSettings();
            System.out.println("read back: " + readBack.getClass().getSimpleName() + " equal "
                    + readBack.equals(new SystemConnectionSettings(readBack.getLibrary(), server)));
            framework.stop();
            System.exit(0);
        }
    }

    /** A start whose system proxy serves the fallback server only (no_proxy=localhost). */
    public static class FallbackProxyStart {
        public static void main(String[] args) throws Exception {
            Framework framework = Equinox.start(Files.createTempDirectory("fallbackstart").toFile());
            PulseClientPaths.initialize(Files.createTempDirectory("fallbackclient").toFile());
            CommunicationsServices.initialize(URI.create("http://localhost:" + args[0] + "/"),
                    URI.create("http://127.0.0.1:" + args[0] + "/"), false);
            NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
                    new ConnectionSettingsDetectionRequest(null, null, false), false, new NullProgressMonitor());
            // Polling stops after 60 s, so a detection that never completes prints false instead
            // of blocking the parent.
            long deadline = System.currentTimeMillis() + 60000;
            while (!results.isComplete() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            System.out.println("detection complete: " + results.isComplete());
            framework.stop();
            System.exit(0);
        }
    }
}
