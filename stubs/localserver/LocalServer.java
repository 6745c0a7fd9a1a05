/*
 * Stand-in for the servers the app talks to (its config server, the stations' link, feed, program and
 * image servers, the weather and clip services): they can't be had here. A small HTTP server on
 * 127.0.0.1 that serves the project's sample data files from stubs/server/ as they are. A request
 * for http://HOST/PATH (a proxied request for a fixed host in the code) is answered from
 * stubs/server/HOST/PATH when that file exists, else from stubs/server/PATH.
 * The port is the one that the string streamingapp_appConfigReleaseUrl names. Tests may have
 * /appconfig.json answered from another sample file (or a missing one) with the system property
 * localserver.appconfig.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalServer {

    public static final int PORT = 8089;

    private static HttpServer sServer;

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (sServer != null) { return; }
        final Path root = Paths.get(System.getProperty("localserver.root", "stubs/server")).toAbsolutePath().normalize();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        sServer = server;
    }

    private static void serve(final Path root, final HttpExchange exchange) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/appconfig.json")) { path = "/" + System.getProperty("localserver.appconfig", "appconfig.json"); }
        Path file = null;
        if (host != null && !host.startsWith("127.0.0.1")) {
            file = resolve(root, host.replaceAll(":.*", "") + path);
        }
        if (file == null) {
            file = resolve(root, path);
        }
        try {
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static Path resolve(final Path root, final String relative) {
        final Path file = root.resolve(relative.replaceFirst("^/+", "")).normalize();
        return file.startsWith(root) && Files.isRegularFile(file) ? file : null;
    }

    private static String contentType(final String name) {
        if (name.endsWith(".json")) { return "application/json"; }
        if (name.endsWith(".xml") || name.endsWith(".rss")) { return "text/xml; charset=utf-8"; }
        if (name.endsWith(".png")) { return "image/png"; }
        if (name.endsWith(".jpg")) { return "image/jpeg"; }
        if (name.endsWith(".mp3")) { return "audio/mpeg"; }
        return "text/html; charset=utf-8";
    }

    public static void main(final String[] args) throws Exception {
        start();
        System.out.println("Serving stubs/server on http://127.0.0.1:" + PORT + "/");
    }
}
