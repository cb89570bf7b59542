/*
 * A single JUnit test of settings supplied through a CommunicationsInitializationContext, here the
 * native library and one HTTP proxy, set before initialize. The test checks that the active
 * settings carry them and that a download goes through that proxy. It also checks that detection
 * returns one complete, viable result with the OK status, and that the server never receives a
 * healthCheck2 request. The framework, server files, proxy and client folder all live under one
 * temporary folder.
 */
package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.http.services.CommunicationsInitializationContext;
import com.privavik.pulse2.common.http.services.CommunicationsInitializationContext.ProxyType;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

import stubs.PulseServer;

/**
 * Settings mandated by the initialization context are used, and detection returns them
 * without testing.
 */
public class MandatedTest {

    @Test
    public void usesTheMandatedSettingsWithoutTesting() throws Exception {
        File work = Files.createTempDirectory("mandated").toFile();
        Equinox.start(new File(work, "equinox"));
        File www = new File(work, "www");
        www.mkdirs();
        byte[] data = "mandated".getBytes("UTF-8");
        Files.write(new File(www, "mandated.txt").toPath(), data);
        PulseServer server = new PulseServer(0, www, null, null, null, 0);
        // The proxy asks for no credentials; its log later proves the download went through it.
        Proxies proxy = Proxies.tinyproxy(new File(work, "proxy"), null, null);
        PulseClientPaths.initialize(new File(work, "client"));

        CommunicationsInitializationContext context = new CommunicationsInitializationContext();
        context.setCommunicationsLibrary(CommunicationsInitializationContext.LIBRARY_NATIVE);
        context.addProxyData(ProxyType.HTTP, "127.0.0.1", proxy.port);
        // The context is set before initialize, the call this test expects to take the library and
        // proxy from it.
        CommunicationsServices.setInitializationContext(context);
        URI serverURI = URI.create("http://127.0.0.1:" + server.getPort() + "/");
        CommunicationsServices.initialize(serverURI, serverURI, false);

        AbstractConnectionSettings active = CommunicationsServices.getActiveSettings();
        assertTrue(active.getLibrary() instanceof NativeCommunicationsLibrary);
        assertEquals(proxy.port, active.selectProxy().getPort());
        // The downloaded bytes must equal the file written above, and the proxy log must name its
        // path.
        assertArrayEquals(data, StartedBundle.readAll(CommunicationsServices.getContents(
                serverURI.resolve("/mandated.txt"), new NullProgressMonitor())));
        assertTrue(proxy.log(), proxy.log().contains("/mandated.txt"));

        NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
                new ConnectionSettingsDetectionRequest(null, null, false), false, new NullProgressMonitor());
        assertTrue(results instanceof MandatedNetworkSettingsResults);
        assertTrue(results.isComplete());
        Set<AbstractConnectionSettings> viable = results.getViableSettings();
        assertEquals(1, viable.size());
        assertEquals(proxy.port, viable.iterator().next().selectProxy().getPort());
        assertSame(ConnectionStatus.OK_CONNECTION_STATUS, results.getConnectionStatus(viable.iterator().next()));
        // No recorded request mentions healthCheck2, the path that ProxyTest sees detection tests
        // use, so the mandated settings were returned without a connection test.
        assertTrue(server.getRequests().toString(), server.getRequests().toString().indexOf("healthCheck2") < 0);
        server.stop();
    }
}
