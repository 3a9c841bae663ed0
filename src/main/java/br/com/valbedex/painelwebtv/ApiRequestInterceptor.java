/*
 * Lets a WebView's calls to one HTTPS API host be answered natively. intercept checks each request
 * against two allowed routes (a data API prefix on one port and a single public-access login path
 * on another) and against its Origin or Referer, and answers OPTIONS itself with a CORS preflight.
 * Allowed WebView calls and the two JavaScript entry points all go through execute, which opens an
 * HttpsURLConnection using a lazily built socket factory that accepts a chain trusted by either
 * the platform CAs or a bundled issuer certificate. A successful public-access POST stores the
 * Bearer token it returns, and later data requests without their own Authorization header reuse
 * it. Failures become JSON error responses that carry the same CORS headers.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

/** Encaminha somente a API autorizada usando a conexão TLS criada pelo aplicativo nativo. */
final class ApiRequestInterceptor {
    private static final String API_HOST = "api-host.example";
    private static final int DATA_API_PORT = 3580;
    private static final String DATA_API_PATH = "/pyxis/v1";
    private static final int PUBLIC_ACCESS_PORT = 3498;
    private static final String PUBLIC_ACCESS_PATH = "/pyxis-rota/v1/login/publico";
    private static final String PUBLIC_LICENSE_HEADER = "license-protec";
    private static final String NATIVE_TV_MARKER = "__painelWebTv";
    private static final String DEFAULT_APP_ORIGIN = "https://app-host.example";

    private final Context context;
    /**
     * The trimmed uid query parameter of the configured panel URL, or empty; public-access calls
     * must present exactly this value.
     */
    private final String license;
    private final String panelOrigin;
    /**
     * Null until the first execute call builds it in pinnedSocketFactory(); it is reused after
     * that.
     */
    private volatile SSLSocketFactory pinnedSocketFactory;

    /** Bearer obtido na rota pública de acesso. */
    private volatile String resolvedAccessToken = "";

    ApiRequestInterceptor(final Context context, final String configuredPanelUrl) {
        // Holding the application context keeps the interceptor from retaining an Activity; it is
        // only used later to open the raw certificate resource.
        this.context = context.getApplicationContext();
        this.license = readUid(configuredPanelUrl);
        this.panelOrigin = originFromReferer(configuredPanelUrl);
    }

    /**
     * Returning null hands the request back to the WebView's normal loading. That happens for a
     * null request, a URI outside the two allowed routes, or a rejected origin.
     */
    WebResourceResponse intercept(final WebResourceRequest request) {
        final Uri uri = request == null ? null : request.getUrl();
        if (!isAllowedNativeUri(uri)) return null;
        if (!isAllowedOrigin(request)) return null;
        // A missing method counts as GET, and upper-casing with Locale.ROOT lets "get" or "post"
        // match the checks below.
        final String method =
                request.getMethod() == null ? "GET" : request.getMethod().toUpperCase(Locale.ROOT);
        if ("OPTIONS".equals(method)) return corsPreflight(request);
        // The login path accepts only POST and the data prefix only GET or HEAD. For example, a
        // POST to /pyxis/v1/items or a GET to the login path gets the 405 below.
        final boolean publicAccess = isPublicAccessUri(uri) && "POST".equals(method);
        final boolean dataAccess =
                isDataApiUri(uri) && ("GET".equals(method) || "HEAD".equals(method));
        if (!publicAccess && !dataAccess) {
            return jsonError(405, "Método não suportado pela ponte nativa da TV", request);
        }
        try {
            if (publicAccess) {
                // The license header is checked before any network call. A mismatch throws
                // SecurityException, which the catch below turns into a 502.
                validatePublicLicense(
                        headerValue(request.getRequestHeaders(), PUBLIC_LICENSE_HEADER));
            }
            // The stored Bearer is attached only to data requests, so the login call itself never
            // carries a previous token.
            final NativePayload payload =
                    execute(uri, method, request.getRequestHeaders(), !publicAccess);
            if (publicAccess) rememberResolvedAccessToken(payload);
            // The payload's header map is copied so that adding CORS headers leaves
            // payload.headers unchanged.
            final Map<String, String> headers = new HashMap<>(payload.headers);
            addCorsHeaders(headers, request);
            return new WebResourceResponse(
                    payload.mimeType,
                    payload.encoding,
                    payload.status,
                    payload.reason,
                    headers,
                    new ByteArrayInputStream(payload.body));
        } catch (Exception error) {
            // Every failure lands here and becomes the same 502 JSON body, including a rejected
            // license, a TLS or trust failure, a timeout and a missing trust manager.
            Log.e("PainelWebTV", "Falha na consulta nativa da API", error);
            return jsonError(
                    502,
                    "A TV não conseguiu estabelecer uma conexão HTTPS válida com a API",
                    request);
        }
    }

    /**
     * Only data API URIs are allowed. Apart from the fixed headers set in execute, the request
     * carries only Accept and the optional Authorization, so nothing else from the page is
     * forwarded.
     */
    NativePayload fetchForJavascript(
            final String requestUrl,
            final String authorization)
            throws Exception {
        final Uri uri = Uri.parse(requestUrl);
        if (!isDataApiUri(uri)) {
            throw new SecurityException("Endereço da API de dados não autorizado");
        }
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        // A blank or null authorization adds no header here, and execute then attaches the stored
        // Bearer if one exists.
        if (authorization != null && !authorization.trim().isEmpty()) {
            headers.put("Authorization", authorization.trim());
        }
        return execute(uri, "GET", headers, true);
    }

    /** Consulta a rota pública de acesso e guarda o Bearer retornado. */
    NativePayload fetchPublicAccessForJavascript(
            final String requestUrl,
            final String publicLicense)
            throws Exception {
        final Uri uri = Uri.parse(requestUrl);
        if (!isPublicAccessUri(uri)) {
            throw new SecurityException("Recurso público de acesso não autorizado");
        }
        // validatePublicLicense rejects null or blank values, so publicLicense is non-null by the
        // time it is trimmed below.
        validatePublicLicense(publicLicense);
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put(PUBLIC_LICENSE_HEADER, publicLicense.trim());
        final NativePayload payload = execute(uri, "POST", headers, false);
        // The token is stored only when the response is 2xx and a three-part token is found;
        // otherwise the previous one stays.
        rememberResolvedAccessToken(payload);
        return payload;
    }

    private NativePayload execute(
            final Uri uri,
            final String method,
            final Map<String, String> requestHeaders,
            final boolean attachResolvedToken)
            throws Exception {
        // The allowlist is checked again here so that every entry point is held to the same two
        // routes.
        if (!isAllowedNativeUri(uri)) {
            throw new SecurityException("Endereço de API não autorizado");
        }
        HttpsURLConnection connection = null;
        try {
            // upstreamUri drops the fragment and the NATIVE_TV_MARKER query parameter before the
            // URL is opened.
            connection =
                    (HttpsURLConnection) new URL(upstreamUri(uri).toString()).openConnection();
            connection.setSSLSocketFactory(pinnedSocketFactory());
            // The platform's default hostname verifier is set explicitly, so the server
            // certificate must also match the host, not only chain to an accepted issuer.
            connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(55_000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            // Asking for an uncompressed body means the bytes passed to the WebView are the
            // payload as sent, with no decoding step.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("User-Agent", "PainelWebTV-Native/1.7.2");
            boolean explicitAuthorization = false;
            if (requestHeaders != null) {
                for (final Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    final String name = header.getKey();
                    final String value = header.getValue();
                    // Headers in isManagedHeader are skipped so callers cannot override the
                    // connection-level values set above. Entries with a null name or value are
                    // also dropped.
                    if (name == null || value == null || isManagedHeader(name)) continue;
                    if ("Authorization".equalsIgnoreCase(name)) explicitAuthorization = true;
                    connection.setRequestProperty(name, value);
                }
            }
            // The stored token is used only when the caller sent no Authorization of its own,
            // attaching is allowed, and a token has been captured.
            if (!explicitAuthorization
                    && attachResolvedToken
                    && !resolvedAccessToken.isEmpty()) {
                connection.setRequestProperty(
                        "Authorization", "Bearer " + resolvedAccessToken);
            }
            // getResponseCode sends the request. Later getters read from the same completed
            // response.
            final int status = connection.getResponseCode();
            final String reason = connection.getResponseMessage();
            // For status 400 and above getInputStream would throw, so the error stream is read
            // instead. It can be null, which gives an empty body.
            final InputStream stream =
                    status >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
            final byte[] bytes =
                    "HEAD".equals(method) || stream == null ? new byte[0] : readAll(stream);
            final String contentType = connection.getContentType();
            return new NativePayload(
                    status,
                    reason == null || reason.trim().isEmpty() ? "HTTP " + status : reason,
                    mimeType(contentType),
                    charset(contentType),
                    flattenHeaders(connection.getHeaderFields()),
                    bytes);
        } finally {
            // The connection is closed in every case; by then the body has been read fully into
            // memory.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Building the factory is synchronized so concurrent first requests make a single factory. If
     * any step throws, nothing is cached and the next call tries again.
     */
    private synchronized SSLSocketFactory pinnedSocketFactory() throws Exception {
        if (pinnedSocketFactory != null) return pinnedSocketFactory;
        final CertificateFactory certificateFactory =
                CertificateFactory.getInstance("X.509");
        final Certificate zeroSslIssuer;
        try (InputStream input =
                context.getResources()
                        .openRawResource(R.raw.zerossl_rsa_dv_ssl_ca_2)) {
            zeroSslIssuer = certificateFactory.generateCertificate(input);
        }
        final KeyStore trustedIssuers = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initializes an empty in-memory key store, which must happen before an
        // entry can be added.
        trustedIssuers.load(null, null);
        trustedIssuers.setCertificateEntry("zerossl-rsa-dv-ssl-ca-2", zeroSslIssuer);
        final TrustManagerFactory bundled =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        bundled.init(trustedIssuers);
        final X509TrustManager bundledTrust = findTrustManager(bundled.getTrustManagers());
        final TrustManagerFactory platform =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes this factory use the system's default trusted CAs.
        platform.init((KeyStore) null);
        final X509TrustManager platformTrust = findTrustManager(platform.getTrustManagers());
        // The TLS context comes from the Conscrypt provider rather than the platform default
        // provider.
        final SSLContext sslContext = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        sslContext.init(
                null,
                new TrustManager[] {
                    new CompositeTrustManager(platformTrust, bundledTrust)
                },
                null);
        pinnedSocketFactory = sslContext.getSocketFactory();
        return pinnedSocketFactory;
    }

    /**
     * Returns the first X509TrustManager. If none exists it throws IllegalStateException, and
     * intercept reports that as a 502.
     */
    private static X509TrustManager findTrustManager(final TrustManager[] managers) {
        for (final TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new IllegalStateException("Gerenciador de certificados X509 indisponível");
    }

    private static boolean isVortexHttpsUri(final Uri uri) {
        // The scheme and host are compared without regard to case; ports and paths are checked by
        // the callers.
        return uri != null
                && "https".equalsIgnoreCase(uri.getScheme())
                && API_HOST.equalsIgnoreCase(uri.getHost());
    }

    private static boolean isDataApiUri(final Uri uri) {
        // Uri.getPort() returns -1 when no port is written, so a data URL must name port 3580
        // explicitly to match.
        if (!isVortexHttpsUri(uri) || uri.getPort() != DATA_API_PORT) return false;
        final String path = normalizedPath(uri);
        // Requiring the "/" after the prefix stops /pyxis/v10 from matching, while /pyxis/v1 and
        // /pyxis/v1/x match. The path is already lower-cased, so /PYXIS/V1 matches too.
        return DATA_API_PATH.equals(path) || path.startsWith(DATA_API_PATH + "/");
    }

    private static boolean isPublicAccessUri(final Uri uri) {
        // The whole normalized path must equal the login path, so only a trailing slash or a case
        // difference is tolerated.
        return isVortexHttpsUri(uri)
                && uri.getPort() == PUBLIC_ACCESS_PORT
                && PUBLIC_ACCESS_PATH.equals(normalizedPath(uri));
    }

    private static boolean isAllowedNativeUri(final Uri uri) {
        return isDataApiUri(uri) || isPublicAccessUri(uri);
    }

    private boolean isAllowedOrigin(final WebResourceRequest request) {
        String origin = headerValue(request.getRequestHeaders(), "Origin");
        if (origin == null || origin.isEmpty()) {
            origin = originFromReferer(headerValue(request.getRequestHeaders(), "Referer"));
        }
        // A request with neither Origin nor a usable Referer is allowed. Otherwise the origin must
        // equal the app origin or the panel origin, ignoring case; a null panelOrigin never
        // matches.
        if (origin == null || origin.isEmpty()) return true;
        return DEFAULT_APP_ORIGIN.equalsIgnoreCase(origin) || origin.equalsIgnoreCase(panelOrigin);
    }

    private static String normalizedPath(final Uri uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) path = "/";
        while (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        return path.toLowerCase(Locale.ROOT);
    }

    /**
     * Answers a preflight with 204, an empty body and the CORS headers, without contacting the
     * API.
     */
    private static WebResourceResponse corsPreflight(final WebResourceRequest request) {
        final Map<String, String> headers = new HashMap<>();
        addCorsHeaders(headers, request);
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(
                "text/plain", "UTF-8", 204, "No Content", headers, new ByteArrayInputStream(new byte[0]));
    }

    private static WebResourceResponse jsonError(
            final int status,
            final String message,
            final WebResourceRequest request) {
        // Only backslashes and double quotes are escaped, which is enough for the fixed messages
        // passed in here to form valid JSON.
        final String safeMessage = message.replace("\\", "\\\\").replace("\"", "\\\"");
        final byte[] bytes =
                ("{\"message\":\"" + safeMessage + "\",\"status\":" + status + "}")
                        .getBytes(StandardCharsets.UTF_8);
        final Map<String, String> headers = new HashMap<>();
        addCorsHeaders(headers, request);
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Type", "application/json; charset=UTF-8");
        return new WebResourceResponse(
                "application/json",
                "UTF-8",
                status,
                "Native API Error",
                headers,
                new ByteArrayInputStream(bytes));
    }

    /** Devolve nos cabeçalhos CORS a origem da requisição (ou a derivada do Referer). */
    private static void addCorsHeaders(
            final Map<String, String> headers,
            final WebResourceRequest request) {
        // The allowed origin is the request's own Origin or the one derived from its Referer,
        // falling back to DEFAULT_APP_ORIGIN. A specific origin is needed here because credentials
        // are allowed.
        String origin = headerValue(request.getRequestHeaders(), "Origin");
        if (origin == null || origin.isEmpty()) {
            origin = originFromReferer(headerValue(request.getRequestHeaders(), "Referer"));
        }
        headers.put(
                "Access-Control-Allow-Origin",
                origin == null || origin.isEmpty()
                        ? DEFAULT_APP_ORIGIN
                        : origin);
        headers.put("Access-Control-Allow-Credentials", "true");
        headers.put(
                "Access-Control-Allow-Headers",
                "Authorization, Accept, Content-Type, Cache-Control, Pragma, " + PUBLIC_LICENSE_HEADER);
        headers.put("Access-Control-Allow-Methods", "GET, HEAD, POST, OPTIONS");
        headers.put("Access-Control-Expose-Headers", "Content-Type, Content-Length");
        // Vary: Origin is set because Access-Control-Allow-Origin changes with each requesting
        // origin.
        headers.put("Vary", "Origin");
    }

    private static String originFromReferer(final String referer) {
        if (referer == null || referer.trim().isEmpty()) return null;
        try {
            final Uri uri = Uri.parse(referer);
            final String scheme = uri.getScheme();
            final String host = uri.getHost();
            if (scheme == null || host == null) return null;
            final StringBuilder origin = new StringBuilder(scheme).append("://").append(host);
            final int port = uri.getPort();
            if (port >= 0) origin.append(':').append(port);
            return origin.toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Entries with a null key are skipped, which drops the status line that HttpURLConnection
     * reports under null. Repeated values are joined, so two Set-Cookie values become "a, b".
     */
    private static Map<String, String> flattenHeaders(final Map<String, List<String>> source) {
        final Map<String, String> result = new HashMap<>();
        if (source == null) return result;
        for (final Map.Entry<String, List<String>> entry : source.entrySet()) {
            if (entry.getKey() == null
                    || entry.getValue() == null
                    || entry.getValue().isEmpty()) continue;
            final StringBuilder value = new StringBuilder();
            for (final String item : entry.getValue()) {
                if (item == null) continue;
                if (value.length() > 0) value.append(", ");
                value.append(item);
            }
            result.put(entry.getKey(), value.toString());
        }
        return result;
    }

    /**
     * Returns the value of the first key equal to expected, ignoring case, or null if there is
     * none or the map is null.
     */
    private static String headerValue(final Map<String, String> headers, final String expected) {
        if (headers == null) return null;
        for (final Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && expected.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Closes the stream it is given and copies it in 16 KiB chunks until the end of the stream.
     */
    private static byte[] readAll(final InputStream input) throws IOException {
        try (InputStream stream = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String readUid(final String panelUrl) {
        try {
            // For "...?uid= abc " this gives "abc". A missing parameter or a parse failure gives
            // "", and with an empty license every public-access request is rejected.
            final String value = Uri.parse(panelUrl).getQueryParameter("uid");
            return value == null ? "" : value.trim();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private void validatePublicLicense(final String requestedLicense) {
        final String normalized = requestedLicense == null ? "" : requestedLicense.trim();
        // The comparison is exact and case-sensitive after trimming both sides.
        if (normalized.isEmpty()
                || license.isEmpty()
                || !license.equals(normalized)) {
            throw new SecurityException("Licença pública diferente da URL configurada");
        }
    }

    private void rememberResolvedAccessToken(final NativePayload payload) {
        // Only 2xx responses are inspected, so a failed login leaves the stored token unchanged.
        if (payload == null
                || payload.status < 200
                || payload.status >= 300
                || payload.body == null) {
            return;
        }
        try {
            final JSONObject root = new JSONObject(new String(payload.body, StandardCharsets.UTF_8));
            String token = firstJsonToken(root);
            // A "Bearer " prefix is removed whatever its case; it is 7 characters, so "bearer
            // a.b.c" becomes "a.b.c".
            if (token.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
                token = token.substring(7).trim();
            }
            // The token is kept only if it splits into exactly three dot-separated parts. "a.b.c"
            // passes, while "a.b" or "a.b.c.d" leaves the old token. The -1 limit keeps empty
            // parts, so "a.b." also counts as three.
            if (token.split("\\.", -1).length == 3) resolvedAccessToken = token;
        } catch (final Exception ignored) {
            // Resposta sem JSON válido: o token anterior é mantido.
        }
    }

    /**
     * Top-level keys are tried in the listed order, then the search recurses into data, Data,
     * result and Result. For example, {"data":{"token":"x.y.z"}} gives "x.y.z". The result is ""
     * when nothing is found.
     */
    private static String firstJsonToken(final JSONObject payload) {
        for (final String key :
                new String[] {"access_token", "accessToken", "AccessToken", "token", "Token"}) {
            final String value = payload.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        for (final String nestedKey : new String[] {"data", "Data", "result", "Result"}) {
            final JSONObject nested = payload.optJSONObject(nestedKey);
            if (nested == null) continue;
            final String value = firstJsonToken(nested);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    private static Uri upstreamUri(final Uri source) {
        // The query is rebuilt so that only the marker parameter disappears. Other names keep all
        // their values in order, so ?a=1&__painelWebTv=1&a=2 becomes ?a=1&a=2.
        final Uri.Builder builder = source.buildUpon().clearQuery().fragment(null);
        for (final String name : source.getQueryParameterNames()) {
            if (NATIVE_TV_MARKER.equals(name)) continue;
            for (final String value : source.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build();
    }

    /**
     * These headers are left to the connection or fixed in execute, so a page's Origin, Host,
     * encoding and length never reach the API.
     */
    private static boolean isManagedHeader(final String name) {
        return "Host".equalsIgnoreCase(name)
                || "Connection".equalsIgnoreCase(name)
                || "Content-Length".equalsIgnoreCase(name)
                || "Accept-Encoding".equalsIgnoreCase(name)
                || "Origin".equalsIgnoreCase(name);
    }

    private static String mimeType(final String contentType) {
        // "application/json; charset=utf-8" gives "application/json". A missing or blank
        // Content-Type is assumed to be JSON.
        if (contentType == null || contentType.trim().isEmpty()) return "application/json";
        final int separator = contentType.indexOf(';');
        final String value = separator < 0 ? contentType : contentType.substring(0, separator);
        return value.trim();
    }

    /**
     * "text/html; charset=ISO-8859-1" gives "ISO-8859-1" and the charset key is matched without
     * regard to case; if no charset is present, UTF-8 is used.
     */
    private static String charset(final String contentType) {
        if (contentType == null) return "UTF-8";
        for (final String part : contentType.split(";")) {
            final String value = part.trim();
            if (value.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                return value.substring("charset=".length()).trim();
            }
        }
        return "UTF-8";
    }

    /**
     * Holds one finished upstream response, used both to build the WebView's WebResourceResponse
     * and as the result returned to JavaScript callers.
     */
    static final class NativePayload {
        final int status;
        final String reason;
        final String mimeType;
        final String encoding;
        final Map<String, String> headers;
        final byte[] body;

        NativePayload(
                final int status,
                final String reason,
                final String mimeType,
                final String encoding,
                final Map<String, String> headers,
                final byte[] body) {
            this.status = status;
            this.reason = reason;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Aceita a cadeia quando a plataforma ou o CA empacotado a validam. */
    private static final class CompositeTrustManager implements X509TrustManager {
        private final X509TrustManager platform;
        private final X509TrustManager bundledIssuer;

        CompositeTrustManager(
                final X509TrustManager platform,
                final X509TrustManager bundledIssuer) {
            this.platform = platform;
            this.bundledIssuer = bundledIssuer;
        }

        @Override
        public void checkClientTrusted(
                final X509Certificate[] chain, final String authType)
                throws java.security.cert.CertificateException {
            // Client certificates are checked only against the platform manager.
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(
                final X509Certificate[] chain, final String authType)
                throws java.security.cert.CertificateException {
            // The platform CAs are tried first. If they reject the chain, the bundled issuer is
            // tried. If both reject it, the bundled error is thrown with the platform error
            // attached as suppressed, so both causes appear in the log.
            try {
                platform.checkServerTrusted(chain, authType);
            } catch (final java.security.cert.CertificateException platformError) {
                try {
                    bundledIssuer.checkServerTrusted(chain, authType);
                } catch (final java.security.cert.CertificateException bundledError) {
                    bundledError.addSuppressed(platformError);
                    throw bundledError;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the union of both managers' issuers, platform ones first.
            final X509Certificate[] platformIssuers = platform.getAcceptedIssuers();
            final X509Certificate[] bundledIssuers = bundledIssuer.getAcceptedIssuers();
            final ArrayList<X509Certificate> issuers =
                    new ArrayList<>(platformIssuers.length + bundledIssuers.length);
            Collections.addAll(issuers, platformIssuers);
            Collections.addAll(issuers, bundledIssuers);
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
