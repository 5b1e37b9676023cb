package velverix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the SDK's backend, which can't be had here: an HTTPS server on 127.0.0.1:443 that
 * the code's fixed hosts (api.example, analytics.example, media.example) reach through the JVM's
 * hosts file. It keeps the query of every request to /i/V1/{endpoint} and answers
 * {"result":"success"}, or what the run set with answer() (getRules, getLibVersion); any other
 * path is a file of mediaDir(). Its key is the keystore named by javax.net.ssl.trustStore.
 */
public class BackendStandIn {
    private static BackendStandIn instance = null;

    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, Object[]> answers = new HashMap<>();
    private File mediaDir;

    public static synchronized BackendStandIn start() throws Exception {
        if (instance == null) {
            instance = new BackendStandIn();
        }
        return instance;
    }

    private BackendStandIn() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(command -> {
            Thread thread = new Thread(command);
            thread.setDaemon(true);
            thread.start();
        });
        server.start();
        reset();
    }

    /** Forgets what was received and answered, and starts an empty media folder. */
    public synchronized void reset() throws Exception {
        received.clear();
        answers.clear();
        mediaDir = Files.createTempDirectory("backend-media").toFile();
    }

    public synchronized File mediaDir() {
        return mediaDir;
    }

    /** From now on the endpoint answers with this status and body. */
    public synchronized void answer(String endpoint, int status, String body) {
        answers.put(endpoint, new Object[] { status, body });
    }

    /** The decoded query parameters of each request the endpoint received, oldest first. */
    public synchronized List<Map<String, String>> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, Collections.emptyList()));
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            synchronized (this) {
                if (path.startsWith("/i/V1/")) {
                    String endpoint = path.substring("/i/V1/".length());
                    received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(parse(exchange.getRequestURI().getRawQuery()));
                    Object[] answer = answers.getOrDefault(endpoint, new Object[] { 200, "{\"result\":\"success\"}" });
                    status = (Integer) answer[0];
                    body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                } else {
                    File file = new File(mediaDir, path.substring(1));
                    if (file.isFile()) {
                        body = Files.readAllBytes(file.toPath());
                    } else {
                        status = 404;
                        body = new byte[0];
                    }
                }
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            exchange.close();
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {
                    // left as sent
                }
                params.put(pair.substring(0, eq), value);
            }
        }
        return params;
    }
}
