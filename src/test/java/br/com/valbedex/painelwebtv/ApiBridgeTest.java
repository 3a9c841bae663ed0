/*
 * Checks how the panel's API calls are bridged, against ApiHostStub, which is started once for the
 * class. The WebViewClient path gets a response object back. The NativeApiBridge path answers
 * through evaluated window callbacks, and the interceptor's rules are also tested on a bare
 * instance. PANEL carries uid=LIC-7, which is the license the interceptor accepts. PUBLIC is the
 * login call that yields a bearer, and DATA is a call that needs it. The helpers build requests,
 * read bodies, open MainActivity on the saved panel and gather the evaluated scripts.
 */
package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import apihost.ApiHostStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Conscrypt stays out of the JDK's provider list, where it breaks the stand-in's JDK TLS server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ApiBridgeTest {
    static final String PUBLIC = "https://api-host.example:3498/pyxis-rota/v1/login/publico";
    /**
     * The __painelWebTv=1 marker is expected to be stripped before forwarding: the echoed query is
     * only "setor=2".
     */
    static final String DATA = "https://api-host.example:3580/pyxis/v1/paineis?setor=2&__painelWebTv=1";
    static final String PANEL = "https://painel.example/tv?uid=LIC-7";

    @BeforeClass
    public static void startApiHost() throws Exception {
        ApiHostStub.start();
    }

    /**
     * Origin defaults to the panel's origin. The varargs are name and value pairs, so their count
     * must be even, and a pair named Origin overrides the default.
     */
    static WebResourceRequest request(String method, String url, String... headers) {
        Map<String, String> map = new HashMap<>();
        map.put("Origin", "https://painel.example");
        for (int index = 0; index < headers.length; index += 2) map.put(headers[index], headers[index + 1]);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Reports a subresource, not a main-frame navigation.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    static String body(WebResourceResponse response) throws IOException {
        // Reads the whole response stream as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static WebView panel() {
        // autoStart is false and the delay is 0, so no prompt or wait gets in the way and the
        // default launch shows the panel at once.
        MainActivityTest.store().save(new ConfigStore.AppConfig(PANEL, "horizontal", false, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return MainActivityTest.find(MainActivityTest.content(activity), WebView.class).get(0);
    }

    /** Runs the main looper until the WebView has evaluated count scripts, and returns them. */
    static List<String> scripts(WebView webView, int count) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        for (int wait = 0; wait < 200 && seen.size() < count; wait++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(25);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && (seen.isEmpty() || !script.equals(seen.get(seen.size() - 1)))) seen.add(script);
        }
        return seen;
    }

    @Test
    public void webViewClientBridgesPublicAccessThenDataWithTheRememberedBearer() throws Exception {
        WebView webView = panel();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse access = client.shouldInterceptRequest(webView,
                request("POST", PUBLIC, "license-protec", "LIC-7"));
        assertEquals(200, access.getStatusCode());
        assertTrue(body(access).startsWith("{\"access_token\":\"pws."));
        // The Origin of the request is echoed back as the CORS allow-origin.
        assertEquals("https://painel.example", access.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // No Authorization header is sent; the echoed license shows that the interceptor attached
        // the bearer remembered from the login.
        WebResourceResponse data = client.shouldInterceptRequest(webView, request("GET", DATA));
        assertEquals(200, data.getStatusCode());
        assertEquals("application/json", data.getMimeType());
        assertEquals("{\"method\":\"GET\",\"path\":\"/pyxis/v1/paineis\",\"query\":\"setor=2\",\"license\":\"LIC-7\"}",
                body(data));
    }

    @Test
    public void javascriptRequestGetsBeginChunkAndEnd() throws Exception {
        WebView webView = panel();
        NativeApiBridge bridge = (NativeApiBridge) shadowOf(webView).getJavascriptInterface("PainelNativeApi");

        // r-1 runs first so the bridge holds a bearer. Its second script, the chunk, carries the
        // token.
        bridge.requestPublicAccess("r-1", PUBLIC, "LIC-7");
        assertTrue(scripts(webView, 3).get(1).contains("pws."));
        bridge.request("r-2", DATA, "");
        List<String> scripts = scripts(webView, 3);

        // The begin callback gets the id, status, reason and content type, quoted JSON-style, so
        // "/" appears as "\/".
        assertEquals("window.__painelNativeBegin&&window.__painelNativeBegin(\"r-2\",200,\"OK\",\"application\\/json; charset=utf-8\");",
                scripts.get(0));
        assertTrue(scripts.get(1).startsWith("window.__painelNativeChunk&&window.__painelNativeChunk(\"r-2\",\"{\\\"method\\\":\\\"GET\\\""));
        assertTrue(scripts.get(1).contains("LIC-7"));
        assertEquals("window.__painelNativeEnd&&window.__painelNativeEnd(\"r-2\");", scripts.get(2));
    }

    @Test
    public void invalidRequestIdIsDroppedAndFailuresGetTheErrorCallback() throws Exception {
        WebView webView = panel();
        NativeApiBridge bridge = (NativeApiBridge) shadowOf(webView).getJavascriptInterface("PainelNativeApi");

        // The malformed id produces no callback at all. The unknown host gets the error callback,
        // so only one script is expected.
        bridge.request("not valid!", DATA, "");
        bridge.request("r-3", "https://elsewhere.example/pyxis/v1", "");
        List<String> scripts = scripts(webView, 1);

        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).startsWith("window.__painelNativeError&&window.__painelNativeError(\"r-3\",\"Falha na conexão nativa: "));
    }

    private static ApiRequestInterceptor interceptor() {
        // Built without a WebView, and new for each test, so it starts with no remembered bearer.
        return new ApiRequestInterceptor(RuntimeEnvironment.getApplication(), PANEL);
    }

    @Test
    public void preflightForeignOriginAndUnsupportedMethods() throws Exception {
        ApiRequestInterceptor interceptor = interceptor();

        // The preflight is answered locally with 204 and the allowed methods.
        WebResourceResponse preflight = interceptor.intercept(request("OPTIONS", PUBLIC));
        assertEquals(204, preflight.getStatusCode());
        assertEquals("https://painel.example", preflight.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("GET, HEAD, POST, OPTIONS", preflight.getResponseHeaders().get("Access-Control-Allow-Methods"));
        // The login endpoint takes only POST, and DELETE is refused on any API path.
        assertEquals(405, interceptor.intercept(request("GET", PUBLIC)).getStatusCode());
        assertEquals(405, interceptor.intercept(request("DELETE", DATA)).getStatusCode());
        // A foreign origin and the panel's own asset both return null, leaving the WebView to load
        // them normally.
        assertNull(interceptor.intercept(request("GET", DATA, "Origin", "https://foreign.example")));
        assertNull(interceptor.intercept(request("GET", "https://painel.example/app.js")));
    }

    @Test
    public void licenseOtherThanTheUrlUidGives502AndAForgedBearerIsRefusedUpstream() throws Exception {
        ApiRequestInterceptor interceptor = interceptor();

        // A license other than uid LIC-7 is answered with 502 and a JSON body that repeats the
        // status.
        WebResourceResponse refused = interceptor.intercept(request("POST", PUBLIC, "license-protec", "LIC-8"));
        assertEquals(502, refused.getStatusCode());
        assertTrue(body(refused).contains("\"status\":502"));
        // A bearer the interceptor did not obtain gets the 401 from the API host passed back.
        assertEquals(401, interceptor.intercept(request("GET", DATA, "Authorization", "Bearer a.b.c")).getStatusCode());
    }

    @Test
    public void bearerIsKeptOnlyFromA2xxJsonWithAThreePartToken() throws Exception {
        ApiRequestInterceptor interceptor = interceptor();
        Method remember = ApiRequestInterceptor.class.getDeclaredMethod(
                "rememberResolvedAccessToken", ApiRequestInterceptor.NativePayload.class);
        remember.setAccessible(true);
        Field token = ApiRequestInterceptor.class.getDeclaredField("resolvedAccessToken");
        token.setAccessible(true);
        // The rows run in order over one interceptor, and each expected value is the token after
        // that row. Row one takes "a.b.c" from a nested data.token and drops "Bearer ". A 500
        // status, a two-part token and a non-JSON body each keep "a.b.c". A 201 with key "Token"
        // and an empty third part, "g.h.", replaces it.
        String[][] cases = {
                {"200", "{\"data\":{\"token\":\"Bearer a.b.c\"}}", "a.b.c"},
                {"500", "{\"access_token\":\"d.e.f\"}", "a.b.c"},
                {"200", "{\"access_token\":\"d.e\"}", "a.b.c"},
                {"200", "não é JSON", "a.b.c"},
                {"201", "{\"Token\":\"g.h.\"}", "g.h."},
        };
        for (String[] item : cases) {
            // The arguments are status, reason, MIME type, charset, headers and body bytes.
            remember.invoke(interceptor, new ApiRequestInterceptor.NativePayload(Integer.parseInt(item[0]), "",
                    "application/json", "UTF-8", new HashMap<>(), item[1].getBytes(StandardCharsets.UTF_8)));
            assertEquals(item[2], token.get(interceptor));
        }
    }
}
