package apihost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the panel's API host (api-host.example), which can't be had here. JDK only; it
 * listens on 127.0.0.1 with the key in stubs/api-host.p12 (made by keytool for DNS name
 * api-host.example).
 *
 * <ul>
 *   <li>port 3498, POST /pyxis-rota/v1/login/publico: for a non-empty license-protec header,
 *       issues a three-part token ({"access_token": ...}).</li>
 *   <li>port 3580, GET or HEAD under /pyxis/v1: with a Bearer it issued, answers JSON built from
 *       the request (method, path, query, license); 401 otherwise.</li>
 * </ul>
 *
 * Start it from the project root with {@code java stubs/apihost/ApiHostStub.java}. The app finds it
 * through settings: the hosts file stubs/hosts ({@code -Djdk.net.hosts.file}) and the trust store
 * stubs/api-host-trust.p12 ({@code -Djavax.net.ssl.trustStore}).
 */
public final class ApiHostStub {
    private static final Map<String, String> licenseByToken = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static boolean started;

    private ApiHostStub() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("API host stand-in on https://api-host.example:3498 and :3580 (127.0.0.1)");
    }

    /** Starts both ports once. A port already bound is taken to be this stand-in running. */
    public static synchronized void start() throws Exception {
        if (started) return;
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream input = new FileInputStream(System.getProperty("apihost.keystore", "stubs/api-host.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "changeit".toCharArray());
        // The JDK's own TLS, even where another provider (Conscrypt under Robolectric) comes first.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        serve(tls, 3498, "/pyxis-rota/v1/login/publico", ApiHostStub::publicAccess);
        serve(tls, 3580, "/pyxis/v1", ApiHostStub::data);
        started = true;
    }

    private static void serve(SSLContext tls, int port, String path, HttpHandler handler) throws IOException {
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext(path, handler);
            server.start();
        } catch (BindException alreadyRunning) {
            System.out.println("API host stand-in: port " + port + " already in use");
        }
    }

    private static void publicAccess(HttpExchange exchange) throws IOException {
        String license = exchange.getRequestHeaders().getFirst("license-protec");
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"message\":\"Método não permitido\"}");
        } else if (license == null || license.trim().isEmpty()) {
            send(exchange, 400, "{\"message\":\"Licença ausente\"}");
        } else {
            byte[] signature = new byte[16];
            random.nextBytes(signature);
            String token = "pws." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(license.trim().getBytes(StandardCharsets.UTF_8))
                    + "." + HexFormat.of().formatHex(signature);
            licenseByToken.put(token, license.trim());
            send(exchange, 200, "{\"access_token\":" + quote(token) + "}");
        }
    }

    private static void data(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).trim() : "";
        String license = licenseByToken.get(token);
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            send(exchange, 405, "{\"message\":\"Método não permitido\"}");
        } else if (license == null) {
            send(exchange, 401, "{\"message\":\"Token inválido\"}");
        } else {
            String query = exchange.getRequestURI().getRawQuery();
            send(exchange, 200, "{\"method\":" + quote(method)
                    + ",\"path\":" + quote(exchange.getRequestURI().getPath())
                    + ",\"query\":" + quote(query == null ? "" : query)
                    + ",\"license\":" + quote(license) + "}");
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (!head) output.write(body);
        }
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char character : value.toCharArray()) {
            if (character == '"' || character == '\\') quoted.append('\\').append(character);
            else if (character < 0x20) quoted.append(String.format("\\u%04x", (int) character));
            else quoted.append(character);
        }
        return quoted.append('"').toString();
    }
}
