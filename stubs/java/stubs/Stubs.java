/*
 * Stand-ins for the servers that the library names, started in-process by the tests and the
 * example: the ad server (plain stand-in) on port 80 and, for the ad requests, over https on port
 * 443, the conversion tracker (plain stand-in) on port 80, and the two geolocation services (small
 * working replacements) over https on port 443. stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file, points the servers' names at 127.0.0.1; the https key is made by the build
 * and is the JVM's trust store.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {

    private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

    private static boolean started;

    private Stubs() {
    }

    /** Starts the stand-ins once for this JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        // The JDK sets up its TLS tables on first use, and that fails on the EC parameters of
        // Conscrypt, which Robolectric puts first among the security providers: set them up without.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            tls.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        AdServer.register(http);
        http.createContext("/handleConversion", ConversionTracker::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        AdServer.register(https);
        GeoServer.register(https);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        started = true;
    }

    /** Every request the stand-ins received, as host and request URI, oldest first. */
    public static List<String> received() {
        synchronized (RECEIVED) {
            return new ArrayList<String>(RECEIVED);
        }
    }

    static void record(HttpExchange exchange) {
        RECEIVED.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, String type, String body) throws IOException {
        answer(exchange, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
