/*
 * Checks ConfigStore under Robolectric: the defaults it reads when nothing is saved, how AppConfig
 * and the static helpers normalize the URL, orientation and delay, and that a URL written to
 * credential-protected preferences can be read through both the normal context and the
 * device-protected one.
 */
package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    @Test
    public void missingKeysGiveTheDefaults() {
        // Robolectric gives each test a fresh application, so nothing is saved yet and read() has
        // to fill every field from its defaults.
        ConfigStore.AppConfig config = MainActivityTest.store().read();

        assertEquals("", config.url);
        assertEquals(ConfigStore.ORIENTATION_HORIZONTAL, config.orientation);
        assertTrue(config.autoStart);
        assertEquals(60, config.startupDelaySeconds);
        assertFalse(config.isConfigured());
    }

    @Test
    public void valuesAreNormalized() {
        ConfigStore.AppConfig config = new ConfigStore.AppConfig(" painel.example ", "diagonal", true, 900);

        assertEquals("https://painel.example", config.url);
        assertEquals(ConfigStore.ORIENTATION_HORIZONTAL, config.orientation);
        assertEquals(600, config.startupDelaySeconds);
        // The other end of the delay range: negative values are floored at 0.
        assertEquals(0, ConfigStore.normalizeStartupDelay(-5));
        assertEquals("vertical_left", ConfigStore.normalizeOrientation("vertical_left"));
        // The scheme check ignores case and accepts HTTP, while ftp is refused.
        assertTrue(ConfigStore.isValidUrl("HTTP://painel.example/tv"));
        assertFalse(ConfigStore.isValidUrl("ftp://painel.example"));
    }

    @Test
    public void preferencesLeftInCredentialStorageMoveToDeviceProtectedStorage() {
        Context context = RuntimeEnvironment.getApplication();
        // Writes directly to the "painel_web_tv" file in credential storage, bypassing
        // ConfigStore; commit() is synchronous, so the value is on disk before ConfigStore opens
        // it.
        context.getSharedPreferences("painel_web_tv", Context.MODE_PRIVATE)
                .edit().putString("url", "https://painel.example").commit();

        assertEquals("https://painel.example", new ConfigStore(context).read().url);
        // A store built on the device-protected context must also see the URL, so the value is
        // expected to be readable from that storage.
        assertEquals("https://painel.example", new ConfigStore(context.createDeviceProtectedStorageContext()).read().url);
    }
}
