/*
 * Stand-in for the servers the app talks to (its config server, the stations' link, feed, program and
 * image servers, the weather and clip services): they can't be had here. A small HTTP server on
 * 127.0.0.1 that serves the project's sample data files from stubs/server/ as they are. A request
 * for https://HOST/PATH (a fixed host in the code) is answered from stubs/server/HOST/PATH when
 * that file exists, else from stubs/server/PATH.
 * The port is the one that the string streamingapp_appConfigReleaseUrl names. Tests may have
 * /appconfig.json answered from another sample file (or a missing one) with the system property
 * localserver.appconfig.
 * Fixed https hosts in the code (the weather and clip services) reach it through the JVM's settings: the hosts
 * file named by jdk.net.hosts.file (stubs/localserver/hosts) maps them to 127.0.0.1, where an HTTPS
 * listener on port 443 answers them the same way. Its certificate, for every name in that file, is
 * made with the JDK's keytool into the trust store that javax.net.ssl.trustStore names, when that
 * file is missing or older than the hosts file, so the JVM trusts it.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {

    public static final int PORT = 8089;

    public static final int HTTPS_PORT = 443;

    private static HttpServer sServer;

    /**
     * Starts the server once per JVM; later calls do nothing (a system property marks it, since
     * each Robolectric sandbox loads this class again).
     */
    public static synchronized void start() throws IOException {
        if (sServer != null || Boolean.getBoolean("localserver.started")) { return; }
        final Path root = Paths.get(System.getProperty("localserver.root", "stubs/server")).toAbsolutePath().normalize();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> serve(root, exchange));
        server.start();
        sServer = server;
        System.setProperty("localserver.started", "true");
        startHttps(root);
    }

    /** The HTTPS listener for the names of the hosts file, if the JVM has both settings. */
    private static void startHttps(final Path root) throws IOException {
        final String hostsFile = System.getProperty("jdk.net.hosts.file");
        final String storeFile = System.getProperty("javax.net.ssl.trustStore");
        final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        if (hostsFile == null || storeFile == null) { return; }
        try {
            final Path store = Paths.get(storeFile);
            if (!Files.isRegularFile(store)
                    || Files.getLastModifiedTime(Paths.get(hostsFile)).compareTo(Files.getLastModifiedTime(store)) > 0) {
                Files.deleteIfExists(store);
                makeKeyStore(hostsFile, storeFile, new String(password));
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(storeFile)) {
                keyStore.load(in, password);
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            server.createContext("/", exchange -> serve(root, exchange));
            server.start();
        } catch (IOException | java.security.GeneralSecurityException | InterruptedException e) {
            // Only the https hosts are then out of reach (port 443 needs root on most machines).
            System.err.println("LocalServer: no HTTPS on port " + HTTPS_PORT + ": " + e);
        }
    }

    private static void makeKeyStore(final String hostsFile, final String storeFile, final String password)
            throws IOException, InterruptedException {
        final List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(hostsFile))) {
            final String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                names.add("dns:" + fields[i]);
            }
        }
        final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "localserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localserver", "-ext", "SAN=" + String.join(",", names),
                "-storetype", "PKCS12", "-keystore", storeFile, "-storepass", password).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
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
        if (name.endsWith(".xml")) { return "text/xml; charset=utf-8"; }
        if (name.endsWith(".png")) { return "image/png"; }
        return "text/html; charset=utf-8";
    }
}
