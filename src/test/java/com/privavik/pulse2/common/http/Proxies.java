/*
 * Launches an external HTTP or SOCKS proxy process for tests and waits until it accepts
 * connections on its loopback port. Each factory picks a free port, writes its config or log under
 * the given folder and hands the process to the constructor. The constructor registers a shutdown
 * hook that destroys the process, then polls the port until a connection succeeds. Callers use
 * port, and log() returns the log text so far.
 */
package com.privavik.pulse2.common.http;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Starts Debian's tinyproxy (an HTTP proxy, with Basic credentials when given) and microsocks (a
 * SOCKS5 proxy) on free ports of 127.0.0.1, stopped when the JVM ends.
 */
public class Proxies {

    public final int port;
    public final File log;
    private final Process process;

    private Proxies(int port, File log, Process process) throws Exception {
        this.port = port;
        this.log = log;
        this.process = process;
        // The hook is added before the wait, so the process is destroyed at JVM exit even when
        // startup times out.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Up to 100 connection attempts 100 ms apart, about 10 s in all, before an IOException is
        // thrown.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the proxy did not start on port " + port);
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the proxy binds
     * that port itself.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * @param user null for a proxy that asks for no credentials
     */
    public static Proxies tinyproxy(File dir, String user, String password) throws Exception {
        dir.mkdirs();
        int port = freePort();
        File log = new File(dir, "tinyproxy-" + port + ".log");
        File conf = new File(dir, "tinyproxy-" + port + ".conf");
        Files.write(conf.toPath(), ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nLogFile \""
                + log.getAbsolutePath() + "\"\nLogLevel Info\nMaxClients 20\nAllow 127.0.0.1\n"
                + (user == null ? "" : "BasicAuth " + user + " " + password + "\n")).getBytes("UTF-8"));
        // -d keeps the proxy in the foreground, so the Process handle is the proxy itself; console
        // output goes to a .out file, and the log to the LogFile path.
        return new Proxies(port, log, new ProcessBuilder("tinyproxy", "-d", "-c", conf.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "tinyproxy-" + port + ".out")).start());
    }

    public static Proxies microsocks(File dir) throws Exception {
        dir.mkdirs();
        int port = freePort();
        File log = new File(dir, "microsocks-" + port + ".log");
        // This proxy has no log file of its own; its console output is redirected into the file
        // that log() reads.
        return new Proxies(port, log, new ProcessBuilder("microsocks", "-i", "127.0.0.1", "-p",
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start());
    }

    /**
     * @return what the proxy logged so far
     */
    public String log() throws IOException {
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
}
