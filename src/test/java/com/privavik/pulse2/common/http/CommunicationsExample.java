/*
 * Command-line example that boots an OSGi framework in this JVM, points the communications
 * services at one server URI, runs connection-settings detection over the proxies named on the
 * command line, prints the viable settings and the failures, activates the first viable one and
 * downloads one file with it. Equinox.start and PulseClientPaths.initialize run before
 * CommunicationsServices.initialize, which gets the same URI as both of its URI arguments. The
 * framework is stopped and the JVM exits once the file has been printed.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.ProxyDataCompatibility;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.osgi.framework.launch.Framework;

/**
 * Starts Equinox with the bundle, detects the connection settings that reach a Pulse server, makes
 * the best one active and fetches a file with it.
 *
 * <pre>
 * CommunicationsExample &lt;server URI&gt; &lt;path&gt; [proxy host:port ...] [--client folder]
 * </pre>
 */
public class CommunicationsExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: CommunicationsExample <server URI> <path> [proxy host:port ...] [--client folder]");
            System.exit(2);
        }
        URI server = URI.create(args[0]);
        File client = null;
        List<IProxyData> proxies = new ArrayList<IProxyData>();
        // Options start at index 2 because the first two arguments are the server and the path;
        // for --client the index is advanced once more, so the folder after it is not also read as
        // a proxy.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--client")) {
                client = new File(args[++i]);
            } else {
                // The part before the first colon is the host and the next part the port, so
                // proxyhost:3128 becomes an HTTP proxy on port 3128.
                String[] hostPort = args[i].split(":");
                proxies.add(ProxyDataCompatibility.newProxyData(IProxyData.HTTP_PROXY_TYPE, hostPort[0],
                        Integer.parseInt(hostPort[1]), false, null));
            }
        }
        Framework framework = Equinox.start(Files.createTempDirectory("equinox").toFile());
        // Without --client a new empty temporary folder is used, so each such run starts with no
        // client files.
        PulseClientPaths.initialize(client != null ? client : Files.createTempDirectory("pulse-client").toFile());
        CommunicationsServices.initialize(server, server, true);

        NetworkDetectionResults results = CommunicationsServices.autoDetectConnectionSettings(
                new ConnectionSettingsDetectionRequest(proxies.toArray(new IProxyData[proxies.size()]), null, false),
                false, new NullProgressMonitor());
        // Results are polled every 100 ms with no time limit, and nothing is read from them until
        // detection reports completion.
        while (!results.isComplete()) {
            Thread.sleep(100);
        }
        System.out.println("Viable settings, best first:");
        AbstractConnectionSettings best = null;
        for (AbstractConnectionSettings settings : results.getViableSettings(true)) {
            System.out.println("  " + settings);
            // best keeps only the first element of the best-first iteration; when nothing is
            // viable it stays null and the active settings are not changed.
            best = best == null ? settings : best;
        }
        System.out.println("Failures:");
        for (ConnectionStatus failure : new ArrayList<ConnectionStatus>(results.getConnectionFailures())) {
            System.out.println("  " + failure);
        }
        if (best != null) {
            CommunicationsServices.setActiveConnectionSettings(best);
        }

        // The path is resolved against the server URI, so a server ending in /pulse/ with path
        // a.txt gives .../pulse/a.txt, while a path starting with / replaces the server's whole
        // path.
        URI file = server.resolve(args[1]);
        NullProgressMonitor monitor = new NullProgressMonitor();
        // Only the first entry of the returned array is read, so the example expects at least one
        // entry for the file.
        IRemoteFile[] info = CommunicationsServices.getFileInfo(file, null, monitor);
        System.out.println(file + ": length " + info[0].getInfo().getLength() + ", last modified "
                + new Date(info[0].getInfo().getLastModified()));
        try (InputStream in = CommunicationsServices.getContents(file, monitor)) {
            byte[] contents = in.readAllBytes();
            System.out.println("Fetched " + contents.length + " bytes:");
            System.out.write(contents);
            System.out.println();
        }
        // System.exit ends the JVM whatever threads the framework or libraries left running, after
        // the framework has been stopped.
        framework.stop();
        System.exit(0);
    }
}
