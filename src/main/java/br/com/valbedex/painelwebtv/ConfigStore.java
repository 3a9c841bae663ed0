/*
 * Stores the TV app's settings in SharedPreferences and defines the normalization rules that every
 * AppConfig passes through. On API 24 and later, the constructor moves the preferences file into
 * device-protected storage, which Android can read before the user first unlocks the device. read
 * fills defaults for missing keys. save and the AppConfig constructor both apply normalizeUrl,
 * normalizeOrientation and normalizeStartupDelay, so stored and in-memory values follow the same
 * rules.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

final class ConfigStore {
    static final String ORIENTATION_HORIZONTAL = "horizontal";
    static final String ORIENTATION_VERTICAL = "vertical";
    static final String ORIENTATION_VERTICAL_LEFT = "vertical_left";
    static final int DEFAULT_STARTUP_DELAY_SECONDS = 60;
    static final int MAX_STARTUP_DELAY_SECONDS = 600;

    private static final String PREFS = "painel_web_tv";
    private static final String KEY_URL = "url";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_STARTUP_DELAY_SECONDS = "startup_delay_seconds";
    private final SharedPreferences preferences;

    ConfigStore(Context context) {
        Context storageContext = context;
        // Moves any existing file out of credential-encrypted storage, then always reads from the
        // device-protected context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context protectedContext = context.createDeviceProtectedStorageContext();
            if (!context.isDeviceProtectedStorage()) {
                protectedContext.moveSharedPreferencesFrom(context, PREFS);
            }
            storageContext = protectedContext;
        }
        preferences = storageContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    AppConfig read() {
        // With no stored values, the URL is "" (not configured), orientation is horizontal,
        // auto-start is on, and the delay is 60 s.
        return new AppConfig(
                preferences.getString(KEY_URL, ""),
                preferences.getString(KEY_ORIENTATION, ORIENTATION_HORIZONTAL),
                preferences.getBoolean(KEY_AUTO_START, true),
                preferences.getInt(KEY_STARTUP_DELAY_SECONDS, DEFAULT_STARTUP_DELAY_SECONDS));
    }

    boolean save(AppConfig config) {
        return preferences.edit()
                .putString(KEY_URL, normalizeUrl(config.url))
                .putString(KEY_ORIENTATION, normalizeOrientation(config.orientation))
                .putBoolean(KEY_AUTO_START, config.autoStart)
                .putInt(KEY_STARTUP_DELAY_SECONDS, normalizeStartupDelay(config.startupDelaySeconds))
                .commit();
    }

    static String normalizeUrl(String url) {
        if (url == null) return "";
        String cleaned = url.trim();
        if (!cleaned.contains("://") && !cleaned.isEmpty()) cleaned = "https://" + cleaned;
        return cleaned;
    }

    static boolean isValidUrl(String url) {
        try {
            Uri uri = Uri.parse(normalizeUrl(url));
            String scheme = uri.getScheme();
            return uri.getHost() != null &&
                    ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static String normalizeOrientation(String orientation) {
        if (ORIENTATION_VERTICAL.equals(orientation) || ORIENTATION_VERTICAL_LEFT.equals(orientation)) {
            return orientation;
        }
        return ORIENTATION_HORIZONTAL;
    }

    static boolean isVertical(String orientation) {
        return ORIENTATION_VERTICAL.equals(orientation) || ORIENTATION_VERTICAL_LEFT.equals(orientation);
    }

    static int normalizeStartupDelay(int seconds) {
        // Clamps to 0..600, so -5 becomes 0 and 900 becomes 600.
        return Math.max(0, Math.min(MAX_STARTUP_DELAY_SECONDS, seconds));
    }

    /**
     * Immutable settings value. The constructor normalizes every input, so each instance already
     * holds a normalized URL, a known orientation and a clamped delay.
     */
    static final class AppConfig {
        final String url;
        final String orientation;
        final boolean autoStart;
        final int startupDelaySeconds;

        AppConfig(String url, String orientation, boolean autoStart, int startupDelaySeconds) {
            this.url = normalizeUrl(url);
            this.orientation = normalizeOrientation(orientation);
            this.autoStart = autoStart;
            this.startupDelaySeconds = normalizeStartupDelay(startupDelaySeconds);
        }

        /**
         * False for the default empty URL, so an instance built from a fresh install's defaults
         * reports that it is not configured.
         */
        boolean isConfigured() {
            return isValidUrl(url);
        }
    }
}
