/*
 * STAND-IN for the Pulse server, which cannot be had here. It is not the real server: it answers
 * the health check and serves the files of one folder, enough for the bundle's jobs to run.
 *
 *   java stubs/PulseServer.java <port> <folder> [--auth user:password:/path/prefix] [--cut bytes]
 *
 * Bound to 127.0.0.1 only. /pulse/action/healthCheck2?ping=<p> answers "PULSE\n<p>\n<crc32>\n"
 * and a random payload whose CRC32 that is. Every other path is a file of the folder: GET and
 * HEAD with Content-Length and Last-Modified, "Range: bytes=a-b" answered with 206, 404 when
 * missing. With --auth the paths under the prefix ask for those credentials (Basic); with --cut
 * the first full response of each file longer than that is cut after that many bytes. One line
 * is printed per request: method, path, Range, User-Agent.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class PulseServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final File root;
    private final String expectedAuthorization;
    private final String protectedPrefix;
    private final long cutAfter;
    private final Set<String> cutPaths = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param user null for no protected path
     * @param cutAfter bytes after which a first full response is cut; 0 for none
     */
    public PulseServer(int port, File root, String user, String password, String protectedPrefix,
            long cutAfter) throws IOException {
        this.root = root;
        this.expectedAuthorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.protectedPrefix = protectedPrefix;
        this.cutAfter = cutAfter;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The request lines printed so far. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        String line = method + " " + path + " Range=" + range + " User-Agent="
                + exchange.getRequestHeaders().getFirst("User-Agent");
        requests.add(line);
        System.out.println(line);
        try {
            if (expectedAuthorization != null && path.startsWith(protectedPrefix)
                    && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"pulse\"");
                exchange.sendResponseHeaders(401, -1);
            } else if (path.equals("/pulse/action/healthCheck2")) {
                healthCheck(exchange);
            } else {
                serveFile(exchange, path, range);
            }
        } finally {
            exchange.close();
        }
    }

    private void healthCheck(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String ping = query != null && query.startsWith("ping=") ? query.substring(5) : "";
        Random random = new Random();
        byte[] payload = new byte[256 + random.nextInt(768)];
        random.nextBytes(payload);
        CRC32 crc = new CRC32();
        crc.update(payload);
        byte[] head = ("PULSE\n" + ping + "\n" + crc.getValue() + "\n").getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, head.length + payload.length);
        OutputStream out = exchange.getResponseBody();
        out.write(head);
        out.write(payload);
    }

    private void serveFile(HttpExchange exchange, String path, String range) throws IOException {
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
            exchange.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        // a first full response of a long file is cut: the connection closes short of its length
        long toSend = count;
        if (!partial && cutAfter > 0 && length > cutAfter && cutPaths.add(path)) {
            toSend = cutAfter;
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, count);
        OutputStream out = exchange.getResponseBody();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (toSend > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, toSend));
                out.write(buffer, 0, read);
                toSend -= read;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PulseServer <port> <folder> [--auth user:password:/path/prefix] [--cut bytes]");
            System.exit(2);
        }
        String[] auth = null;
        long cut = 0;
        for (int i = 2; i + 1 < args.length; i += 2) {
            if (args[i].equals("--auth")) {
                auth = args[i + 1].split(":", 3);
            } else if (args[i].equals("--cut")) {
                cut = Long.parseLong(args[i + 1]);
            }
        }
        PulseServer server = new PulseServer(Integer.parseInt(args[0]), new File(args[1]),
                auth == null ? null : auth[0], auth == null ? null : auth[1],
                auth == null ? null : auth[2], cut);
        System.out.println("Pulse stand-in server on http://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
    }
}
