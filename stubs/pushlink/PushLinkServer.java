// Stand-in for the PushLink server (update push and crash reports for com.torveria.android).
// The real server cannot be reached here; this plain server speaks the library's protocol on
// loopback only: the TLS line protocol that TcpHandler reads and writes, /download as
// DownloadHandler fetches it and /exception as ExceptionHandler posts it.
package pushlink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A PushLink server on two loopback ports.
 * <p>
 * The TCP port speaks TLS lines: a client writes its subscribe message, one JSON line
 * ({"apiKey", "package", "hash", "plVersion", "pid", "metadata"}), and may later write empty
 * lines as keep-alives. Each subscribe message is answered with {"mt":"0","msg":"&lt;hash&gt;"},
 * the MD5 of the published APK; {@link #publish(Path)} pushes a new version's hash to every
 * connected client.
 * <p>
 * The HTTPS port serves GET /download (the published APK, read at request time, as
 * application/vnd.android.package-archive) and records each POST /exception form as an
 * {@link ExceptionReport}.
 * <p>
 * Both ports use the key pair of a PKCS12 key store made with the JDK's keytool (CN=localhost,
 * SAN dns:localhost and the loopback address). Trusting it is the caller's setting, see
 * {@link #getClientProperties()}.
 */
public class PushLinkServer {
    public static final String KEY_STORE_PASSWORD = "pushlink";
    public static final String APK_CONTENT_TYPE = "application/vnd.android.package-archive";

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final Path keyStore;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<String> subscriptions = new CopyOnWriteArrayList<String>();
    private final List<String> downloadRequests = new CopyOnWriteArrayList<String>();
    private final List<ExceptionReport> exceptionReports = new CopyOnWriteArrayList<ExceptionReport>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pushlink-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private SSLServerSocket lineServer;
    private HttpsServer httpsServer;
    private volatile Path apk;
    private volatile String hash;

    private PushLinkServer(Path keyStore) {
        this.keyStore = keyStore;
    }

    /** Starts on free loopback ports with a new key store in a temporary directory. */
    public static PushLinkServer start(Path apk) throws Exception {
        return start(apk, Files.createTempDirectory("pushlink").resolve("pushlink.p12"));
    }

    /**
     * Starts on free loopback ports with the given key store, made first when the file does not
     * exist. Runs that start several servers in one JVM pass the same file, since the JVM keeps
     * the trust store it read first.
     */
    public static PushLinkServer start(Path apk, Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            createKeyStore(keyStore);
        }
        PushLinkServer server = new PushLinkServer(keyStore);
        server.publish(apk);
        server.open();
        return server;
    }

    /** Publishes a new version: announces the MD5 of the file to every connected client. */
    public void publish(Path newApk) throws Exception {
        String newHash = md5(Files.readAllBytes(newApk));
        synchronized (this) {
            apk = newApk;
            hash = newHash;
        }
        for (Connection connection : connections) {
            connection.announce();
        }
    }

    public void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
        try {
            lineServer.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection connection : connections) {
            connection.close();
        }
        executor.shutdownNow();
    }

    public String getHost() {
        return loopback.getHostName();
    }

    public int getTcpPort() {
        return lineServer.getLocalPort();
    }

    public int getHttpsPort() {
        return httpsServer.getAddress().getPort();
    }

    public Path getKeyStore() {
        return keyStore;
    }

    /** The MD5 (lower-case hex) of the published APK, as the line protocol announces it. */
    public String getHash() {
        return hash;
    }

    public Path getApk() {
        return apk;
    }

    /** The subscribe messages received (raw JSON lines), oldest first. */
    public List<String> getSubscriptions() {
        return Collections.unmodifiableList(subscriptions);
    }

    /** The query strings of the /download requests received, oldest first. */
    public List<String> getDownloadRequests() {
        return Collections.unmodifiableList(downloadRequests);
    }

    /** The reports posted to /exception, oldest first. */
    public List<ExceptionReport> getExceptionReports() {
        return Collections.unmodifiableList(exceptionReports);
    }

    /**
     * The system properties a run sets to use this server: PushLink's host and ports, and the
     * trust store holding this server's certificate.
     */
    public Map<String, String> getClientProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("pushlink.host", getHost());
        properties.put("pushlink.tcpPort", String.valueOf(getTcpPort()));
        properties.put("pushlink.httpPort", String.valueOf(getHttpsPort()));
        properties.put("javax.net.ssl.trustStore", keyStore.toString());
        properties.put("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
        properties.put("javax.net.ssl.trustStoreType", "PKCS12");
        return properties;
    }

    private void open() throws Exception {
        SSLContext sslContext = createSslContext();

        lineServer = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, 50, loopback);
        executor.execute(this::acceptLoop);

        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        httpsServer.createContext("/download", this::handleDownload);
        httpsServer.createContext("/exception", this::handleException);
        httpsServer.setExecutor(executor);
        httpsServer.start();
    }

    private SSLContext createSslContext() throws Exception {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void createKeyStore(Path file) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String loopbackAddress = InetAddress.getLoopbackAddress().getHostAddress();
        Process process = new ProcessBuilder(keytool, "-genkeypair",
                "-alias", "pushlink",
                "-keyalg", "RSA",
                "-keysize", "2048",
                "-validity", "30",
                "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:" + loopbackAddress,
                "-storetype", "PKCS12",
                "-keystore", file.toString(),
                "-storepass", KEY_STORE_PASSWORD,
                "-keypass", KEY_STORE_PASSWORD)
                .redirectErrorStream(true)
                .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private void acceptLoop() {
        while (!lineServer.isClosed()) {
            try {
                Socket socket = lineServer.accept();
                Connection connection = new Connection(socket);
                connections.add(connection);
                executor.execute(connection);
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop condition decides
            }
        }
    }

    private void handleDownload(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "Method not allowed");
                return;
            }
            downloadRequests.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            Path file = apk;
            if (file == null || !Files.exists(file)) {
                sendText(exchange, 404, "No package published");
                return;
            }
            byte[] content = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", APK_CONTENT_TYPE);
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleException(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "Method not allowed");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exceptionReports.add(new ExceptionReport(parseForm(body)));
            // An empty body: the library logs any text it gets back as an error.
            exchange.sendResponseHeaders(200, -1);
        } finally {
            exchange.close();
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Form fields in the order sent; a name sent several times keeps all its values. */
    private static Map<String, List<String>> parseForm(String body) {
        Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            fields.computeIfAbsent(name, key -> new ArrayList<String>()).add(value);
        }
        return fields;
    }

    private static String md5(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** One client of the line protocol. */
    private final class Connection implements Runnable {
        private final Socket socket;
        private final Writer writer;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    // empty lines are the client's keep-alives
                    if (line.trim().isEmpty()) continue;
                    subscriptions.add(line);
                    announce();
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        synchronized void announce() {
            try {
                writer.write("{\"mt\":\"0\",\"msg\":\"" + hash + "\"}\n");
                writer.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** One POST /exception, as ExceptionHandler sends it. */
    public static final class ExceptionReport {
        private final Map<String, List<String>> fields;

        ExceptionReport(Map<String, List<String>> fields) {
            this.fields = fields;
        }

        public String getPackageName() {
            return first("package");
        }

        public String getApiKey() {
            return first("api_key");
        }

        public String getHash() {
            return first("hash");
        }

        /** The userInfoN[] pairs (key, then value) in the order sent. */
        public Map<String, String> getUserInfo() {
            Map<String, String> userInfo = new LinkedHashMap<String, String>();
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                List<String> pair = field.getValue();
                if (field.getKey().matches("userInfo\\d+\\[\\]") && pair.size() == 2) {
                    userInfo.put(pair.get(0), pair.get(1));
                }
            }
            return userInfo;
        }

        /** The st[] rows: the stack trace, one line each. */
        public List<String> getStackTrace() {
            return all("st[]");
        }

        /** The lc[] rows: the last lines of the device log. */
        public List<String> getLogCat() {
            return all("lc[]");
        }

        /** Every form field with its values, in the order sent. */
        public Map<String, List<String>> getFields() {
            return Collections.unmodifiableMap(fields);
        }

        private String first(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private List<String> all(String name) {
            List<String> values = fields.get(name);
            return values == null ? Collections.<String>emptyList() : Collections.unmodifiableList(values);
        }

        @Override
        public String toString() {
            return "ExceptionReport" + fields;
        }
    }

    /**
     * Runs the stand-in until the process ends: {@code PushLinkServer <apk> [key store]}. Prints
     * the ports, the announced hash and the -D settings for a client run.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: pushlink.PushLinkServer <apk> [key store .p12]");
            System.exit(2);
        }
        Path apk = Path.of(args[0]);
        final PushLinkServer server = args.length > 1 ? start(apk, Path.of(args[1])) : start(apk);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("PushLink stand-in on " + server.getHost() + ": line protocol (TLS) port "
                + server.getTcpPort() + ", HTTPS port " + server.getHttpsPort());
        System.out.println("announcing " + server.getHash() + " for " + apk);
        StringBuilder flags = new StringBuilder();
        for (Map.Entry<String, String> property : server.getClientProperties().entrySet()) {
            flags.append(" -D").append(property.getKey()).append('=').append(property.getValue());
        }
        System.out.println("client settings:" + flags);
        Thread.currentThread().join();
    }
}
