/*
 * Stand-in for the app's two HTTPS hosts, for tests that cannot reach the real ones:
 *  - the update host (files.example/updates/, beta.example/updates_test/,
 *    updates.example/fiber_test/jetlogger_bt/) read by VersionChecker (latest_version.json), and
 *  - the video host (files.nordvik.example/logger_bt/Videos/) read by VideoSyncManager
 *    (list_videos.php, then GET of each video).
 * One HTTPS server on 127.0.0.1 serves one folder for all these host names: GET /a/b/c returns
 * root/a/b/c as it is, and GET .../list_videos.php returns the JSON listing of that folder,
 * computed when asked. The certificate is self-signed (JDK keytool); the app's JVM reaches this
 * server via -Djdk.net.hosts.file=stubs/host/hosts -Djavax.net.ssl.trustStore=<certDir>/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Java 17 standard library only. Usage:
 *   java stubs/host/HostStandIn.java --certificate <certDir>
 *   java stubs/host/HostStandIn.java <root> <certDir> [port, default 443]
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostStandIn {
    static final String PASSWORD = "changeit";
    static final String SAN = "SAN=dns:files.example,dns:beta.example,dns:updates.example,dns:files.nordvik.example";
    private static HttpsServer server;
    private static String serving;

    /** Makes dir/keystore.p12 (key "host") and dir/truststore.p12 unless both exist; throws if keytool fails. */
    public static void makeCertificate(Path dir) {
        Path keystore = dir.resolve("keystore.p12"), truststore = dir.resolve("truststore.p12"), cer = dir.resolve("host.cer");
        if (Files.exists(keystore) && Files.exists(truststore)) return;
        try {
            Files.createDirectories(dir);
            for (Path p : List.of(keystore, truststore, cer)) Files.deleteIfExists(p); // remove a half-made pair
            keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=files.example", "-ext", SAN, "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "host", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                    "-file", cer.toString());
            keytool("-importcert", "-noprompt", "-alias", "host", "-file", cer.toString(), "-storetype", "PKCS12",
                    "-keystore", truststore.toString(), "-storepass", PASSWORD);
            Files.delete(cer);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot make the stand-in certificate in " + dir + ": " + e.getMessage(), e);
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) throw new IOException("keytool " + args[0] + " failed (exit " + rc + "): " + output);
    }

    /** Starts the server once per JVM; later calls with the same arguments do nothing. */
    public static synchronized void serve(Path root, Path certDir, int port) {
        try {
            start(root, certDir, port);
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("cannot serve " + root + " on port " + port + ": " + e, e);
        }
    }

    private static void start(Path root, Path certDir, int port)
            throws IOException, GeneralSecurityException, InterruptedException {
        Path base = root.toAbsolutePath().normalize();
        String key = base + "|" + certDir.toAbsolutePath().normalize() + "|" + port;
        if (server != null) {
            if (!key.equals(serving)) throw new IllegalStateException("already serving " + serving);
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certDir.resolve("keystore.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, base);
            } catch (IOException | RuntimeException e) {
                System.err.println("HostStandIn: " + exchange.getRequestURI() + ": " + e);
            }
        });
        s.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "HostStandIn");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(s::start); // started from a daemon thread, the server's dispatcher
        starter.setDaemon(true);                // thread is a daemon too: it won't keep a test JVM alive
        starter.start();
        starter.join();
        server = s;
        serving = key;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "GET only\n".getBytes(StandardCharsets.UTF_8));
        } else if (!file.startsWith(root)) {
            send(exchange, 403, "text/plain", "outside root\n".getBytes(StandardCharsets.UTF_8));
        } else if (file.getFileName() != null && file.getFileName().toString().equals("list_videos.php")
                && Files.isDirectory(file.getParent())) {
            send(exchange, 200, "application/json", listing(file.getParent()).getBytes(StandardCharsets.UTF_8));
        } else if (Files.isRegularFile(file)) {
            long size = Files.size(file);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            Files.copy(file, exchange.getResponseBody());
        } else {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {"videos":[{"name","size_bytes","last_modified"(epoch ms)}]} for the regular files of dir. */
    static String listing(Path dir) {
        File[] files = dir.toFile().listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("{\"videos\":[");
        for (File f : files) {
            if (!f.isFile() || f.getName().equals("list_videos.php")) continue;
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"name\":\"").append(escape(f.getName())).append("\",\"size_bytes\":").append(f.length())
                .append(",\"last_modified\":").append(f.lastModified()).append('}');
        }
        return json.append("]}").toString();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--certificate")) {
            makeCertificate(Paths.get(args[1]));
            return;
        }
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: HostStandIn --certificate <certDir> | HostStandIn <root> <certDir> [port]");
            System.exit(2);
        }
        Path root = Paths.get(args[0]), certDir = Paths.get(args[1]);
        int port = args.length == 3 ? Integer.parseInt(args[2]) : 443;
        makeCertificate(certDir);
        serve(root, certDir, port);
        System.out.println("HostStandIn serving " + root.toAbsolutePath() + " on https://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
