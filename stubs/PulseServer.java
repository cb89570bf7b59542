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
 * the first full response of each file longer than that is cut after that many bytes, the
 * connection reset as a broken one is. One line
 * is printed per request: method, path, Range, User-Agent.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class PulseServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final ServerSocket serverSocket;
    private final File root;
    private final String expectedAuthorization;
    private final String protectedPrefix;
    private final long cutAfter;
    private final Set<String> cutPaths = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * @param port 0 for any free port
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
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(this::accept, "PulseServer").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The request lines printed so far. */
    public List<String> getRequests() {
        return new ArrayList<String>(requests);
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "PulseServer request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One request a connection, answered with Connection: close. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String method = requestLine[0];
            URI target = URI.create(requestLine[1]);
            String path = target.getPath();
            String line = method + " " + path + " Range=" + headers.get("range") + " User-Agent="
                    + headers.get("user-agent");
            requests.add(line);
            System.out.println(line);
            OutputStream out = s.getOutputStream();
            if (expectedAuthorization != null && path.startsWith(protectedPrefix)
                    && !expectedAuthorization.equals(headers.get("authorization"))) {
                respond(out, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"pulse\"\r\nContent-Length: 0\r\n");
            } else if (path.equals("/pulse/action/healthCheck2")) {
                healthCheck(out, target.getQuery());
            } else {
                serveFile(s, method, path, headers.get("range"));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent no HTTP
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                throw new IOException("end of request");
            }
            line.write(b);
        }
        return line.toString("ISO-8859-1").trim();
    }

    private static void respond(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }

    private void healthCheck(OutputStream out, String query) throws IOException {
        String ping = query != null && query.startsWith("ping=") ? query.substring(5) : "";
        Random random = new Random();
        byte[] payload = new byte[256 + random.nextInt(768)];
        random.nextBytes(payload);
        CRC32 crc = new CRC32();
        crc.update(payload);
        byte[] head = ("PULSE\n" + ping + "\n" + crc.getValue() + "\n").getBytes(StandardCharsets.US_ASCII);
        respond(out, "200 OK", "Content-Length: " + (head.length + payload.length) + "\r\n");
        out.write(head);
        out.write(payload);
    }

    private void serveFile(Socket socket, String method, String path, String range) throws IOException {
        OutputStream out = socket.getOutputStream();
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            respond(out, "404 Not Found", "Content-Length: 0\r\n");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        String headers = "Last-Modified: " + DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)) + "\r\n";
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (partial) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                respond(out, "416 Range Not Satisfiable", "Content-Length: 0\r\n");
                return;
            }
            headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
        }
        long count = end - start + 1;
        respond(out, partial ? "206 Partial Content" : "200 OK", headers + "Content-Length: " + count + "\r\n");
        if (method.equals("HEAD")) {
            return;
        }
        // a first full response of a long file is cut: the connection is reset short of its length
        boolean cut = !partial && cutAfter > 0 && length > cutAfter && cutPaths.add(path);
        long toSend = cut ? cutAfter : count;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (toSend > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, toSend));
                out.write(buffer, 0, read);
                toSend -= read;
            }
        }
        out.flush();
        if (cut) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // reset now
            }
            socket.setSoLinger(true, 0);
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
