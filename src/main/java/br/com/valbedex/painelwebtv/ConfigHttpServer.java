/*
 * Serves a small HTTP/1.1 settings page on the local network so that a browser can set the TV
 * app's panel URL, orientation and auto-start options. start binds the first free port from 8787
 * to 8797 and runs acceptLoop on a background thread. That thread serves one connection at a time
 * through handle, which reads the request line, the headers and an optional form body, then checks
 * the session token. It serves the form on GET, or builds an AppConfig on POST and passes it to
 * the Listener. getSetupUrl joins the LAN IPv4 address, the bound port and the token into the link
 * to open, and stop clears the running flag and closes the socket, which ends the loop.
 */
package br.com.valbedex.painelwebtv;

import br.com.valbedex.painelwebtv.ConfigStore.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ConfigHttpServer {
    /**
     * Called on the tv-config-http thread, after the success page has already been written and
     * flushed.
     */
    interface Listener {
        void onConfigurationReceived(AppConfig config);
    }

    /**
     * Inclusive range of 11 ports, tried in ascending order; the first one that binds is used.
     */
    private static final int START_PORT = 8787;
    private static final int END_PORT = 8797;

    /**
     * Used only to prefill the GET form. It is not replaced when a POST arrives, so a later GET
     * still shows these values.
     */
    private final AppConfig current;
    private final Listener listener;
    /**
     * Ten random characters fixed for the lifetime of this instance; every request must carry it,
     * and a new server gets a new token.
     */
    private final String sessionToken;
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Volatile because stop runs on a different thread from acceptLoop, which polls this flag.
     */
    private volatile boolean running;
    /**
     * Stays 0 until a bind succeeds, and getSetupUrl returns "" while it is 0.
     */
    private int port;

    ConfigHttpServer(AppConfig current, Listener listener) {
        this.current = current;
        this.listener = listener;
        this.sessionToken = createToken();
    }

    void start() throws IOException {
        // A second call while running returns early, so no second socket or thread is created.
        if (running) return;
        IOException lastError = null;
        for (int candidate = START_PORT; candidate <= END_PORT; candidate++) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(candidate));
                // accept waits at most 1.5 s, so acceptLoop rechecks running at least that often
                // even when no clients connect.
                socket.setSoTimeout(1500);
                serverSocket = socket;
                port = candidate;
                // Clears any error from an earlier port so that a later successful bind is not
                // followed by a throw.
                lastError = null;
                break;
            } catch (IOException error) {
                // Closes a socket whose bind failed before the next candidate port is tried.
                if (socket != null) {
                    try { socket.close(); } catch (IOException ignored) {}
                }
                lastError = error;
            }
        }
        if (serverSocket == null) {
            // If every port fails, lastError holds the failure for port 8797 and is rethrown.
            throw lastError == null ? new IOException("Nenhuma porta disponível") : lastError;
        }
        // Set before the thread starts, so the first loop check in acceptLoop passes.
        running = true;
        serverThread = new Thread(this::acceptLoop, "tv-config-http");
        serverThread.start();
    }

    void stop() {
        // Closing the socket makes a blocked accept throw. Because running is cleared first,
        // acceptLoop skips printing that error and leaves the loop.
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        serverSocket = null;
        serverThread = null;
    }

    String getSetupUrl() {
        String ip = findLocalIpv4();
        // Returns "" when no site-local address is found or before start has bound a port.
        if (ip.isEmpty() || port == 0) return "";
        return String.format(Locale.US, "http://%s:%d/?token=%s", ip, port, sessionToken);
    }

    /**
     * Clients are served one after another on this thread, so a slow client delays the next by up
     * to 5 s on each of its reads.
     */
    private void acceptLoop() {
        while (running && serverSocket != null) {
            try {
                Socket client = serverSocket.accept();
                // A read that stalls for 5 s throws SocketTimeoutException inside handle, which
                // catches it as an IOException and closes the connection.
                client.setSoTimeout(5000);
                handle(client);
            } catch (SocketTimeoutException ignored) {
            } catch (IOException error) {
                if (running) error.printStackTrace();
            }
        }
    }

    private void handle(Socket socket) {
        // try-with-resources closes the streams and the socket on every exit path, which matches
        // the Connection: close header that send writes.
        try (Socket client = socket;
             BufferedInputStream input = new BufferedInputStream(client.getInputStream());
             BufferedOutputStream output = new BufferedOutputStream(client.getOutputStream())) {
            String requestLine = readLine(input);
            // An empty request line, or a connection closed at once, gets no response.
            if (requestLine == null || requestLine.isEmpty()) return;
            // A line such as "GET /?token=K7P2 HTTP/1.1" splits into method, target and version,
            // and only the first two are used.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                send(output, 400, "text/plain; charset=utf-8", "Requisição inválida");
                return;
            }
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];

            int contentLength = 0;
            String line;
            // Headers end at the first empty line. Only Content-Length is read; every other header
            // is skipped.
            while ((line = readLine(input)) != null && !line.isEmpty()) {
                int separator = line.indexOf(':');
                if (separator > 0 && "content-length".equalsIgnoreCase(line.substring(0, separator).trim())) {
                    // Reset first so that an unparsable value leaves 0 and no body is read; when
                    // the header repeats, the last one wins.
                    contentLength = 0;
                    try { contentLength = Integer.parseInt(line.substring(separator + 1).trim()); }
                    catch (NumberFormatException ignored) {}
                }
            }

            String body = "";
            // A negative length also skips the body, and readBytes caps the read at 64 KiB.
            if (contentLength > 0) {
                byte[] bodyBytes = readBytes(input, contentLength);
                body = new String(bodyBytes, StandardCharsets.UTF_8);
            }
            // For a target of "/?token=K7P2&x=1", the text "token=K7P2&x=1" is parsed; a target
            // without '?' gives an empty map.
            Map<String, String> query = parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
            Map<String, String> form = parseForm(body);
            // The token from the form body takes precedence over the one in the query string.
            String acceptedToken = mapValue(form, "token", "");
            if (acceptedToken.isEmpty()) acceptedToken = mapValue(query, "token", "");
            // The match is exact and case-sensitive. A missing token compares as "" and is
            // rejected, because the session token is never empty.
            if (!sessionToken.equals(acceptedToken)) {
                send(output, 403, "text/html; charset=utf-8", page(
                        "Acesso não autorizado",
                        "Escaneie novamente o QR Code exibido na TV."));
                return;
            }
            if ("GET".equals(method)) {
                send(output, 200, "text/html; charset=utf-8", configurationPage());
            } else if ("POST".equals(method)) {
                String url = ConfigStore.normalizeUrl(mapValue(form, "url", ""));
                if (!ConfigStore.isValidUrl(url)) {
                    send(output, 422, "text/html; charset=utf-8", page(
                            "URL inválida",
                            "Informe um endereço iniciado por http:// ou https:// e tente novamente."));
                    return;
                }
                // The AppConfig constructor normalizes again: an unknown orientation becomes
                // horizontal and the delay is clamped to 0..600, so such form values are adjusted
                // rather than rejected.
                AppConfig newConfig = new AppConfig(url,
                        mapValue(form, "orientation", ConfigStore.ORIENTATION_HORIZONTAL),
                        "on".equals(form.get("autoStart")),
                        parseInteger(mapValue(form, "startupDelaySeconds", ""), ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS));
                // The reply is written and flushed before the listener runs, so the browser gets
                // its page before any work the listener does.
                send(output, 200, "text/html; charset=utf-8", page(
                        "Configuração salva",
                        "A TV já está abrindo o painel. Você pode fechar esta página."));
                listener.onConfigurationReceived(newConfig);
            } else {
                send(output, 405, "text/plain; charset=utf-8", "Método não permitido");
            }
        } catch (IOException ignored) {
        }
    }

    private String configurationPage() {
        // AppConfig always normalizes orientation, so exactly one of these three flags is true and
        // exactly one radio button is pre-checked.
        boolean horizontal = ConfigStore.ORIENTATION_HORIZONTAL.equals(current.orientation);
        boolean vertical = ConfigStore.ORIENTATION_VERTICAL.equals(current.orientation);
        boolean verticalLeft = ConfigStore.ORIENTATION_VERTICAL_LEFT.equals(current.orientation);
        return "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<title>Configurar Painel Web TV</title><style>" + css() + "</style></head><body>" +
                "<main><span class=\"brand\">PAINEL WEB TV</span><h1>Configurar esta TV</h1>" +
                "<p class=\"intro\">Salve aqui o link do painel desta TV. Endereços com ?uid= ou #token= são aceitos e preservados.</p>" +
                "<form method=\"post\"><input type=\"hidden\" name=\"token\" value=\"" + escape(sessionToken) + "\">" +
                "<label>URL do painel<input name=\"url\" type=\"url\" required inputmode=\"url\" " +
                "placeholder=\"https://exemplo.com/painel\" value=\"" + escape(current.url) + "\"></label>" +
                "<fieldset><legend>Orientação</legend><div class=\"orientation-grid\">" +
                "<label class=\"choice\"><input type=\"radio\" name=\"orientation\" value=\"horizontal\"" + (horizontal ? " checked" : "") + "> Horizontal</label>" +
                "<label class=\"choice\"><input type=\"radio\" name=\"orientation\" value=\"vertical\"" + (vertical ? " checked" : "") + "> Vertical</label>" +
                "<label class=\"choice full\"><input type=\"radio\" name=\"orientation\" value=\"vertical_left\"" + (verticalLeft ? " checked" : "") + "> Vertical invertida</label>" +
                "</div></fieldset>" +
                "<fieldset><legend>Inicialização automática</legend>" +
                "<label class=\"check-line\"><input type=\"checkbox\" name=\"autoStart\"" + (current.autoStart ? " checked" : "") + "> Iniciar o app quando a TV ligar</label>" +
                "<label class=\"delay\">Aguardar segundos antes de iniciar<input name=\"startupDelaySeconds\" type=\"number\" min=\"0\" max=\"" + ConfigStore.MAX_STARTUP_DELAY_SECONDS + "\" inputmode=\"numeric\" value=\"" + current.startupDelaySeconds + "\"></label>" +
                "<p class=\"hint\">Use alguns segundos de espera para a TV terminar de conectar na rede.</p></fieldset>" +
                "<button type=\"submit\">Salvar no app da TV</button></form>" +
                "<p class=\"security\">Este acesso é temporário e deixa de funcionar ao sair da configuração na TV.</p>" +
                "</main></body></html>";
    }

    /**
     * Builds the short status pages; title and message are escaped like every other value placed
     * in the HTML.
     */
    private static String page(String title, String message) {
        return "<!doctype html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
                "<title>" + escape(title) + "</title><style>" + css() + "</style></head><body><main>" +
                "<span class=\"brand\">PAINEL WEB TV</span><h1>" + escape(title) + "</h1>" +
                "<p class=\"intro\">" + escape(message) + "</p></main></body></html>";
    }

    /**
     * The same stylesheet is inlined into every page, so each response is self-contained.
     */
    private static String css() {
        return "*{box-sizing:border-box}body{margin:0;min-height:100vh;display:grid;place-items:center;background:#f1f5f9;color:#111827;font-family:system-ui,-apple-system,sans-serif;padding:20px}" +
                "main{width:min(100%,560px);background:#fff;border:1px solid #e2e8f0;border-radius:20px;padding:26px;box-shadow:0 18px 55px #0f172a20}" +
                ".brand{font-size:12px;letter-spacing:.2em;color:#177ddc;font-weight:800}h1{font-size:30px;margin:10px 0 8px}.intro{color:#4b5563;line-height:1.5;margin:0 0 22px}" +
                "label,legend{font-weight:750;font-size:14px}input[type=url],input[type=number]{width:100%;margin-top:8px;padding:14px;border:1px solid #cbd5e1;border-radius:11px;background:#fff;color:#111827;font-size:16px;outline:none}" +
                "input:focus{border-color:#2087df;box-shadow:0 0 0 3px #2087df22}fieldset{border:0;padding:0;margin:22px 0 14px}.orientation-grid{display:grid;grid-template-columns:1fr 1fr;gap:10px;margin-top:9px}" +
                ".choice{display:flex;align-items:center;gap:9px;border:1px solid #d8dee8;padding:13px;border-radius:11px;font-weight:700}.choice.full{grid-column:1/-1}.choice input,.check-line input{accent-color:#2087df;width:20px;height:20px}" +
                ".check-line{display:flex;align-items:center;gap:9px;margin:12px 0 17px}.delay{display:block}.delay input{max-width:180px}.hint{font-size:13px;color:#667085;line-height:1.45;margin:10px 0 0}" +
                "button{width:100%;border:0;border-radius:11px;padding:15px;background:#2087df;color:#fff;font-size:16px;font-weight:900;cursor:pointer}.security{font-size:12px;color:#7c8798;text-align:center;margin:18px 0 0;line-height:1.5}";
    }

    /**
     * Empty, non-numeric or overflowing text returns fallback; for example "abc" gives a 60-second
     * startup delay.
     */
    private static int parseInteger(String value, int fallback) {
        try { return Integer.parseInt(value.trim()); }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String createToken() {
        // A 32-symbol alphabet drawn 10 times gives 32^10 = 2^50, about 1.1 × 10^15, possible
        // tokens.
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int index = 0; index < 10; index++) {
            token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    /**
     * Returns the first IPv4 site-local address (10/8, 172.16/12 or 192.168/16) on an interface
     * that is up and not loopback. Interface order decides the result when there are several, and
     * any exception yields "".
     */
    private static String findLocalIpv4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return "";
            for (NetworkInterface network : Collections.list(interfaces)) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Ends a line only at CRLF; a bare LF is kept as data. A CR followed by another byte is kept,
     * so "\r\r\n" yields "\r". More than 16384 bytes throws, and the request gets no response.
     */
    private static String readLine(BufferedInputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int current;
        boolean carriageReturn = false;
        while ((current = input.read()) != -1) {
            if (carriageReturn && current == '\n') break;
            if (carriageReturn) {
                buffer.write('\r');
                carriageReturn = false;
            }
            if (current == '\r') carriageReturn = true;
            else buffer.write(current);
            if (buffer.size() > 16384) throw new IOException("Cabeçalho muito grande");
        }
        // null only when the stream ends before any byte is read; a partial last line is still
        // returned.
        if (current == -1 && buffer.size() == 0) return null;
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(BufferedInputStream input, int length) throws IOException {
        // The length is clamped to 0..65536, so a larger body is cut at 64 KiB and the rest stays
        // unread.
        byte[] bytes = new byte[Math.max(0, Math.min(length, 65536))];
        int offset = 0;
        while (offset < bytes.length) {
            int read = input.read(bytes, offset, bytes.length - offset);
            // If the stream ends early, only the bytes that arrived are returned, copied into a
            // shorter array.
            if (read < 0) break;
            offset += read;
        }
        if (offset == bytes.length) return bytes;
        byte[] cropped = new byte[offset];
        System.arraycopy(bytes, 0, cropped, 0, offset);
        return cropped;
    }

    /**
     * Splits on '&' and then on the first '=', so "a=b=c" maps a to "b=c" and "flag" maps flag to
     * "". URLDecoder turns '+' into a space. A pair that fails to decode, such as one with a bad
     * percent escape, is dropped, and a duplicate key keeps its last value.
     */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        String[] pairs = raw.split("&");
        for (String pair : pairs) {
            String[] parts = pair.split("=", 2);
            try {
                String key = URLDecoder.decode(parts[0], "UTF-8");
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                values.put(key, value);
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    private static String mapValue(Map<String, String> map, String key, String fallback) {
        String value = map.get(key);
        return value == null ? fallback : value;
    }

    private static void send(BufferedOutputStream output, int code, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // Any code other than 200, 403, 405 or 422 is labelled Bad Request; handle sends only 400
        // through that branch.
        String status = code == 200 ? "OK" : code == 403 ? "Forbidden" : code == 405 ? "Method Not Allowed" : code == 422 ? "Unprocessable Entity" : "Bad Request";
        String headers = "HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + contentType +
                "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        output.write(headers.getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
    }

    /**
     * Replaces the five characters that could end an attribute value or open markup; null becomes
     * "".
     */
    private static String escape(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
