/*
 * Lets page JavaScript ask the native side to fetch a URL, then streams the response back into the
 * same WebView as script calls. Each request runs through the interceptor on a three-thread pool.
 * The body is decoded to text and announced with a begin call carrying status, reason and content
 * type. It is then sent in chunks and closed with an end call; if anything throws, an error call
 * follows. Every script call is posted to the WebView's thread, with all strings JSON-quoted, and
 * the page matches callbacks by the caller's id.
 */
package br.com.valbedex.painelwebtv;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeApiBridge {
    /**
     * Counted in UTF-16 chars, so a 100,000-char body goes out as 40,000, 40,000 and 20,000.
     */
    private static final int CHUNK_SIZE = 40_000;
    private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9_-]{1,80}");

    private final WebView webView;
    private final ApiRequestInterceptor interceptor;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    NativeApiBridge(WebView webView, ApiRequestInterceptor interceptor) {
        this.webView = webView;
        this.interceptor = interceptor;
    }

    @JavascriptInterface
    public void request(String requestId, String url, String authorization) {
        enqueue(requestId,
                () -> interceptor.fetchForJavascript(url, authorization));
    }

    @JavascriptInterface
    public void requestPublicAccess(String requestId, String url, String license) {
        enqueue(requestId,
                () -> interceptor.fetchPublicAccessForJavascript(url, license));
    }

    private void enqueue(String requestId, PayloadRequest request) {
        // An invalid or null id is dropped with no callback at all, since there is no id to report
        // an error under.
        if (!isValidRequestId(requestId)) return;
        executor.execute(() -> {
            try {
                ApiRequestInterceptor.NativePayload payload = request.execute();
                Charset charset;
                // Charset.forName throws on a null or unknown name, so those fall back to UTF-8,
                // while the begin call still reports the original encoding.
                try {
                    charset = Charset.forName(payload.encoding);
                } catch (Exception ignored) {
                    charset = StandardCharsets.UTF_8;
                }
                String body = new String(payload.body, charset);

                dispatch("window.__painelNativeBegin&&window.__painelNativeBegin("
                        + quoted(requestId) + "," + payload.status + "," + quoted(payload.reason)
                        + "," + quoted(payload.mimeType + "; charset=" + payload.encoding) + ");");
                // An empty body sends no chunk, only begin and end.
                for (int index = 0; index < body.length(); ) {
                    int end = Math.min(body.length(), index + CHUNK_SIZE);
                    // Evita dividir um par substituto entre dois blocos.
                    if (end < body.length()
                            && end > index
                            && Character.isHighSurrogate(body.charAt(end - 1))) {
                        end--;
                    }
                    String chunk = body.substring(index, end);
                    dispatch("window.__painelNativeChunk&&window.__painelNativeChunk("
                            + quoted(requestId) + "," + quoted(chunk) + ");");
                    index = end;
                }
                dispatch("window.__painelNativeEnd&&window.__painelNativeEnd("
                        + quoted(requestId) + ");");
            } catch (Exception error) {
                Log.e("PainelWebTV", "Falha na ponte JavaScript da API", error);
                dispatch("window.__painelNativeError&&window.__painelNativeError("
                        + quoted(requestId) + "," + quoted("Falha na conexão nativa: " + safeMessage(error)) + ");");
            }
        });
    }

    /**
     * Interrupts running fetches; the executor refuses later requests.
     */
    void shutdown() {
        executor.shutdownNow();
    }

    private void dispatch(String javascript) {
        // Moves evaluateJavascript onto the WebView's thread and keeps callbacks in dispatch
        // order; runtime failures there are ignored.
        webView.post(() -> {
            try {
                webView.evaluateJavascript(javascript, null);
            } catch (RuntimeException ignored) {
            }
        });
    }

    private static boolean isValidRequestId(String value) {
        return value != null && REQUEST_ID.matcher(value).matches();
    }

    private static String quoted(String value) {
        // Null becomes an empty string literal, so the page always receives a string.
        return JSONObject.quote(value == null ? "" : value);
    }

    private static String safeMessage(Throwable error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "erro de comunicação com a API"
                : message.trim();
    }

    private interface PayloadRequest {
        ApiRequestInterceptor.NativePayload execute() throws Exception;
    }
}
