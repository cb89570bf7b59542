package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.privavik.pulse2.common.IPulseSSLTrustManager;
import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.http.services.Cookie;
import com.privavik.pulse2.common.http.services.CookieContainer;
import com.privavik.pulse2.common.http.services.CookieManager;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ecf.core.security.ConnectContextFactory;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemBrowserContainerAdapter;
import org.eclipse.ecf.filetransfer.IRetrieveFileTransferContainerAdapter;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.events.IRemoteFileSystemBrowseEvent;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.ecf.provider.filetransfer.browse.MultiProtocolFileSystemBrowserAdapter;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The jobs that transfer files, through the started bundle.
 */
public class TransferTest extends StartedBundle {

    /**
     * A file's bytes, with the bundle's user agent; a missing file, a refused connection
     * and a cancelled monitor.
     */
    @Test
    public void downloadsAFile() throws Exception {
        byte[] data = serve("small.bin", 5000);
        assertArrayEquals(data, fetch(uri("/small.bin")));
        assertTrue(requestsFor("/small.bin"), requestsFor("/small.bin").matches(
                "(?s)GET /small.bin Range=null User-Agent=Privavik/3\\.2\\.0 \\(linux; [^)]+\\) Pulse/\\n"));

        serve("cut.bin", 50000);
        try {
            fetch(uri("/cut.bin"));
            fail();
        } catch (IOException e) {
            // the server cut the transfer: the reader gets no end of file
        }
        try {
            fetch(uri("/missing.bin"));
            fail();
        } catch (IncomingFileTransferException e) {
            assertEquals(404, e.getErrorCode());
        }
        try {
            fetch(URI.create("http://127.0.0.1:" + closedPort() + "/small.bin"));
            fail();
        } catch (ConnectException e) {
            // refused
        }
        NullProgressMonitor cancelled = new NullProgressMonitor();
        cancelled.setCanceled(true);
        try {
            CommunicationsServices.getContents(uri("/small.bin"), cancelled);
            fail();
        } catch (OperationCanceledException e) {
            // cancelled before the transfer
        }
    }

    /** A download over https: the registered trust manager reaches the first connection already. */
    @Test
    public void downloadsOverHttpsWithTheRegisteredTrustManager() throws Exception {
        File keys = new File(work, "keys.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance(keys, "secret".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/hello.txt", exchange -> {
            byte[] answer = "hello over https".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        https.start();
        ServiceRegistration<IPulseSSLTrustManager> trusted = framework.getBundleContext().registerService(
                IPulseSSLTrustManager.class, new IPulseSSLTrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }, null);
        SSLSocketFactory jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            assertEquals("hello over https", new String(fetch(URI.create("https://127.0.0.1:"
                    + https.getAddress().getPort() + "/hello.txt")), "US-ASCII"));
            // the trust manager reaches the bundle's connections only, not the JVM's default
            assertSame(jvmDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
        } finally {
            trusted.unregister();
            https.stop(0);
        }
    }

    /**
     * A transfer cut past 32 KiB is resumed with a ranged request, every byte once, and the
     * retry is over once the resumed transfer runs; once cancelled, the retries give up.
     */
    @Test
    public void resumesABrokenDownload() throws Exception {
        byte[] data = serve("large.bin", 100000);
        final AtomicInteger polls = new AtomicInteger();
        NullProgressMonitor monitor = new NullProgressMonitor() {
            public boolean isCanceled() {
                polls.incrementAndGet();
                return super.isCanceled();
            }
        };
        InputStream in = CommunicationsServices.getContentsWithResume(uri("/large.bin"), monitor);
        assertArrayEquals(data, readAll(in));
        assertTrue(requestsFor("/large.bin"), requestsFor("/large.bin").contains(
                "GET /large.bin Range=bytes="));
        Thread.sleep(1000);
        int afterTransfer = polls.get();
        Thread.sleep(1000);
        assertEquals("nothing waits on the monitor after the transfer", afterTransfer, polls.get());

        serve("cancelled.bin", 100000);
        CommunicationsServices.getContentsWithResume(uri("/cancelled.bin"), monitor).close();
        monitor.setCanceled(true);
        // each retry asks the monitor once, 10 s apart, until they give up
        long deadline = System.currentTimeMillis() + 150000;
        int before;
        do {
            before = polls.get();
            Thread.sleep(12000);
            assertTrue("the retries go on", System.currentTimeMillis() < deadline);
        } while (polls.get() != before);
    }

    /** Length and last-modified through HEAD; 404 and a missing site are errors. */
    @Test(timeout = 60000)
    public void givesRemoteFileInfo() throws Exception {
        serve("info.bin", 1234);
        File file = new File(www, "info.bin");
        file.setLastModified(1700000000000L);
        IRemoteFile[] info = CommunicationsServices.getFileInfo(uri("/info.bin"), null,
                new NullProgressMonitor());
        assertEquals(1234, info[0].getInfo().getLength());
        assertEquals(1700000000000L, info[0].getInfo().getLastModified());
        assertTrue(requestsFor("/info.bin").startsWith("HEAD /info.bin "));
        try {
            CommunicationsServices.getFileInfo(uri("/missing.bin"), null, new NullProgressMonitor());
            fail();
        } catch (FileNotFoundException e) {
            // 404
        }
        try {
            // no browse request can be made of it, so no answer is waited for
            CommunicationsServices.getFileInfo(URI.create("nosuch://127.0.0.1/info.bin"), null,
                    new NullProgressMonitor());
            fail();
        } catch (CoreException e) {
            // the request was not sent
        }
        CommunicationsLibrary library = CommunicationsServices.getActiveLibrary();
        assertTrue(library.checkPulseSiteAccessible(uri("/info.bin")).isOK());
        assertFalse(library.checkPulseSiteAccessible(uri("/missing.bin")).isOK());
    }

    /** The connect context answers the server's challenge (and getFileInfo maps a 401). */
    @Test
    public void answersTheServersChallenge() throws Exception {
        byte[] data = serve("secure/file.bin", 2000);
        try {
            CommunicationsServices.getFileInfo(uri("/secure/file.bin"), null, new NullProgressMonitor());
            fail();
        } catch (AuthenticationFailedException e) {
            // 401 without credentials
        }
        try {
            readAll(CommunicationsServices.getContents(uri("/secure/file.bin"),
                    ConnectContextFactory.createUsernamePasswordConnectContext("user", "wrong"),
                    new NullProgressMonitor()));
            fail();
        } catch (IncomingFileTransferException e) {
            assertEquals(401, e.getErrorCode());
        }
        // each connection answers with its own context, whatever was opened after it
        URLConnection first = NativeCommunicationsLibrary.openConnection(uri("/secure/file.bin").toURL(), null,
                ConnectContextFactory.createUsernamePasswordConnectContext("user", "secret"));
        NativeCommunicationsLibrary.openConnection(uri("/secure/file.bin").toURL(), null,
                ConnectContextFactory.createUsernamePasswordConnectContext("user", "wrong"));
        assertArrayEquals(data, readAll(first.getInputStream()));
        assertArrayEquals(data, readAll(CommunicationsServices.getContents(uri("/secure/file.bin"),
                ConnectContextFactory.createUsernamePasswordConnectContext("user", "secret"),
                new NullProgressMonitor())));
    }

    /** Downloads run at about the set rate, until the throttling is cleared. */
    @Test
    public void throttlesDownloads() throws Exception {
        byte[] data = serve("throttled.bin", 30000);
        fetch(uri("/throttled.bin"));
        long start = System.currentTimeMillis();
        fetch(uri("/throttled.bin"));
        long unthrottled = System.currentTimeMillis() - start;

        ThrottlingManager.getDefault().setMaximumBytesPerSecond(20000);
        try {
            start = System.currentTimeMillis();
            assertArrayEquals(data, fetch(uri("/throttled.bin")));
            long throttled = System.currentTimeMillis() - start;
            assertTrue(throttled + " ms", throttled >= 1000 && throttled < 4000);
            assertTrue(unthrottled + " ms", unthrottled * 2 < throttled);
            HttpURLConnection connection = ((NativeCommunicationsLibrary) CommunicationsServices
                    .getActiveLibrary()).newHttpURLConnection(uri("/throttled.bin").toURL());
            assertEquals(200, connection.getResponseCode());
            connection.getInputStream().close();
        } finally {
            ThrottlingManager.getDefault().clearThrottling();
        }
        start = System.currentTimeMillis();
        fetch(uri("/throttled.bin"));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    /** Requests to a host in a cookie's domain carry the unexpired cookies. */
    @Test
    public void sendsCookies() throws Exception {
        CookieContainer container = new CookieContainer();
        container.addCookie(new Cookie("session", "abc", "0.0.1", null));
        container.addCookie(new Cookie("old", "x", "0.0.1", new Date(System.currentTimeMillis() - 1000)));
        container.addCookie(new Cookie("other", "y", "example.com", null));
        container.addCookie(new Cookie("near", "z", "27.0.0.1", null));
        container.setExpireCookies(true);
        CookieManager.setCookieContainer(container);
        try {
            HttpURLConnection connection = ((NativeCommunicationsLibrary) CommunicationsServices
                    .getActiveLibrary()).newHttpURLConnection(uri("/").toURL());
            assertEquals("session=abc", connection.getRequestProperty("Cookie"));
        } finally {
            CookieManager.setCookieContainer(null);
        }
    }

    /** Connection records go gzip-compressed into the debug file. */
    @Test
    public void writesTheWireDebugLog() throws Exception {
        File log = new File(work, "wire.log.gz");
        CommunicationsServices.enableDebug(log);
        serve("debug.bin", 100);
        fetch(uri("/debug.bin"));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new FileInputStream(log))) {
            int b;
            while ((b = in.read()) != -1) {
                text.write(b);
            }
        } catch (EOFException e) {
            // the gzip stream is still open; what was flushed has been read
        }
        assertTrue(text.toString("UTF-8"), text.toString("UTF-8")
                .contains("Opening connection to " + uri("/debug.bin") + " (direct)"));
    }

    /** ECF's own retrieval and browse of an http URL go through the active library. */
    @Test
    public void delegatesEcfRetrievals() throws Exception {
        byte[] data = serve("ecf.bin", 3000);
        IRetrieveFileTransferFactory factory = Activator.getDefault().getRetrieveFileTransferFactory();
        IRetrieveFileTransferContainerAdapter adapter = factory.newInstance();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
        adapter.sendRetrieveRequest(FileIDFactory.getDefault().createFileID(
                adapter.getRetrieveNamespace(), uri("/ecf.bin").toString()), event -> {
                    try {
                        if (event instanceof IIncomingFileTransferReceiveStartEvent) {
                            ((IIncomingFileTransferReceiveStartEvent) event).receive(out);
                        } else if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
                            done.countDown();
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }, null);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertArrayEquals(data, out.toByteArray());
        assertTrue(requestsFor("/ecf.bin"), requestsFor("/ecf.bin").contains("GET /ecf.bin Range=null User-Agent=Privavik/3.2.0"));

        final IRemoteFile[][] browsed = new IRemoteFile[1][];
        final CountDownLatch answered = new CountDownLatch(1);
        IRemoteFileSystemBrowserContainerAdapter browser = new MultiProtocolFileSystemBrowserAdapter();
        browser.sendBrowseRequest(FileIDFactory.getDefault().createFileID(browser.getBrowseNamespace(),
                uri("/ecf.bin").toString()), event -> {
                    browsed[0] = ((IRemoteFileSystemBrowseEvent) event).getRemoteFiles();
                    answered.countDown();
                });
        assertTrue(answered.await(30, TimeUnit.SECONDS));
        assertEquals(3000, browsed[0][0].getInfo().getLength());
        assertTrue(requestsFor("/ecf.bin"), requestsFor("/ecf.bin").contains("HEAD /ecf.bin Range=null User-Agent=Privavik/3.2.0"));
    }

    /** A configured HttpURLConnection for http; other protocols are refused. */
    @Test
    public void makesHttpURLConnections() throws Exception {
        serve("plain.txt", 10);
        NativeCommunicationsLibrary library = (NativeCommunicationsLibrary) CommunicationsServices
                .getActiveLibrary();
        HttpURLConnection connection = library.newHttpURLConnection(uri("/plain.txt").toURL());
        assertTrue(connection.getRequestProperty("User-Agent").startsWith("Privavik/3.2.0"));
        assertEquals(200, connection.getResponseCode());
        assertEquals(10, readAll(connection.getInputStream()).length);
        try {
            library.newHttpURLConnection(new URL("ftp://127.0.0.1/plain.txt"));
            fail();
        } catch (IllegalArgumentException e) {
            // only http and https
        }
    }

    /** The health check's header, ping and payload are checked; a closed port is explained. */
    @Test
    public void testsTheConnectionToTheServer() throws Exception {
        CommunicationsLibrary library = CommunicationsServices.getActiveLibrary();
        AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
        NullProgressMonitor monitor = new NullProgressMonitor();
        assertTrue(library.testConnectionToServer(settings, monitor).isConnected());

        HttpServer badPayload = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badPayload.createContext("/", exchange -> {
            byte[] answer = ("PULSE\n" + exchange.getRequestURI().getQuery().substring(5) + "\n1\npayload")
                    .getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        badPayload.start();
        Files.write(new File(www, "header.txt").toPath(), "NOTPULSE\nabcdefgh\n1\nx".getBytes("US-ASCII"));
        Files.write(new File(www, "ping.txt").toPath(), "PULSE\nwrongping\n1\nx".getBytes("US-ASCII"));
        String full = "com.privavik.pulse.server.health.check.full.url";
        try {
            System.setProperty(full, uri("/header.txt").toString());
            assertTrue(library.testConnectionToServer(settings, monitor).getMessage()
                    .contains("the header of the expected HTTP response was not received"));
            System.setProperty(full, uri("/ping.txt").toString());
            String message = library.testConnectionToServer(settings, monitor).getMessage();
            assertTrue(message, message.contains("ping data") && message.contains("Received:\twrongping")
                    && !message.contains("Expected:\twrongping"));
            System.setProperty(full, "http://127.0.0.1:" + badPayload.getAddress().getPort() + "/check");
            assertTrue(library.testConnectionToServer(settings, monitor).getMessage()
                    .contains("ping payload of the expected HTTP response response was altered"));
        } finally {
            System.clearProperty(full);
            badPayload.stop(0);
        }

        String alternate = "com.privavik.pulse.server.health.check.alternate.url";
        String expectedLength = "com.privavik.pulse.server.health.check.alternate.expected.length";
        try {
            System.setProperty(alternate, uri("/ping.txt").toString());
            System.setProperty(expectedLength, "19");
            assertTrue(library.testConnectionToServer(settings, monitor).isConnected());
            System.setProperty(expectedLength, "20");
            assertFalse(library.testConnectionToServer(settings, monitor).isConnected());
        } finally {
            System.clearProperty(alternate);
            System.clearProperty(expectedLength);
        }

        ConnectionStatus closed = library.testConnectionToServer(new ConnectionSettings(library, null,
                null, URI.create("http://127.0.0.1:" + closedPort() + "/")), monitor);
        assertFalse(closed.isConnected());
        assertTrue(closed.toString(), closed.toString().contains("Unable to connect to server"));
    }
}
