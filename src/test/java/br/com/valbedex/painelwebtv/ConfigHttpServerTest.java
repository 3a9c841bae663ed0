package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigHttpServerTest {
    /**
     * Filled by the listener on the server's thread. Tests read it only after the whole response
     * has been read.
     */
    private final List<ConfigStore.AppConfig> received = new ArrayList<>();
    private ConfigHttpServer server;

    @After
    public void stop() {
        // Closes the socket so the next test starts a new server.
        if (server != null) server.stop();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so it reaches private fields such as
        // port and sessionToken declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Sends raw bytes to the server on 127.0.0.1 and returns the whole response. */
    private static String send(ConfigHttpServer server, String request) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", (int) field(server, "port"))) {
            OutputStream output = socket.getOutputStream();
            output.write(request.getBytes(StandardCharsets.UTF_8));
            output.flush();
            InputStream input = socket.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // Reads until the server closes the connection, so each call carries exactly one
            // request and one response.
            input.transferTo(response);
            return response.toString(StandardCharsets.UTF_8);
        }
    }

    private static String post(ConfigHttpServer server, String form) throws Exception {
        // Content-Length counts UTF-8 bytes, not characters, so non-ASCII form values still match.
        return send(server, "POST / HTTP/1.1\r\nHost: tv\r\nContent-Length: "
                + form.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + form);
    }

    private ConfigHttpServer started(ConfigStore.AppConfig current) throws Exception {
        server = new ConfigHttpServer(current, received::add);
        server.start();
        return server;
    }

    @Test
    public void phonePostSavesTheConfigurationAndOpensThePanel() throws Exception {
        // No configuration is saved, so the activity opens the form, and the test takes over that
        // form's server.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        server = (ConfigHttpServer) field(activity, "server");
        String token = (String) field(server, "sessionToken");

        String response = post(server, "token=" + token
                + "&url=https%3A%2F%2Fpainel.example%2Ftv%3Fuid%3D7&orientation=vertical&autoStart=on&startupDelaySeconds=15");

        assertTrue(response.startsWith("HTTP/1.1 200 OK"));
        // Waits up to 50 rounds of 100 ms. Each round idles the main looper so the posted
        // saveAndOpen can run.
        for (int wait = 0; wait < 50 && store().read().url.isEmpty(); wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://painel.example/tv?uid=7", MainActivityTest.loadedUrl(activity));
        // The orientation value vertical maps to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ConfigStore.AppConfig saved = store().read();
        assertTrue(saved.autoStart);
        assertEquals(15, saved.startupDelaySeconds);
        // Opening the panel stopped the server and cleared the field.
        assertEquals(null, field(activity, "server"));
    }

    private static ConfigStore store() {
        return MainActivityTest.store();
    }

    @Test
    public void configShortcutOpensTheFormPrefilledWhenAPanelIsSaved() {
        store().save(new ConfigStore.AppConfig("https://painel.example/tv", "horizontal", true, 60));
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.CONFIG_SHORTCUT));

        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shortcut).setup();

        MainActivity activity = controller.get();
        assertEquals("https://painel.example/tv",
                MainActivityTest.find(MainActivityTest.content(activity), EditText.class).get(0).getText().toString());
        boolean phoneSetup = false;
        for (TextView text : MainActivityTest.find(MainActivityTest.content(activity), TextView.class)) {
            String shown = text.getText().toString();
            // Either text proves the phone setup part was built, whether or not the server found a
            // setup URL here.
            phoneSetup |= shown.equals(activity.getString(R.string.local_configuration_unavailable))
                    || shown.startsWith(activity.getString(R.string.connect_same_network));
        }
        assertTrue(phoneSetup);
        controller.destroy();
    }

    @Test
    public void requestsWithoutTheSessionTokenAreRefused() throws Exception {
        started(new ConfigStore.AppConfig("", "horizontal", true, 60));

        // A GET with no token and a POST with the wrong one both get 403, and the listener is
        // never called.
        assertTrue(send(server, "GET / HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 403 Forbidden"));
        assertTrue(post(server, "token=WRONG&url=https%3A%2F%2Fpainel.example").startsWith("HTTP/1.1 403 Forbidden"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void badRequestsGetTheirStatus() throws Exception {
        started(new ConfigStore.AppConfig("", "horizontal", true, 60));
        String token = (String) field(server, "sessionToken");

        // An ftp URL is refused with 422. PUT is refused with 405 even with a valid token, and a
        // malformed request line gets 400.
        assertTrue(post(server, "token=" + token + "&url=ftp%3A%2F%2Fpainel.example").startsWith("HTTP/1.1 422 "));
        assertTrue(send(server, "PUT /?token=" + token + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 405 "));
        assertTrue(send(server, "GARBAGE\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void uncheckedAutoStartAndNonNumericDelayFallBack() throws Exception {
        started(new ConfigStore.AppConfig("", "horizontal", true, 60));
        String token = (String) field(server, "sessionToken");

        post(server, "token=" + token + "&url=painel.example&orientation=sideways&startupDelaySeconds=abc");

        ConfigStore.AppConfig config = received.get(0);
        assertEquals("https://painel.example", config.url);
        assertEquals("horizontal", config.orientation);
        assertFalse(config.autoStart);
        assertEquals(60, config.startupDelaySeconds);
    }

    @Test
    public void formIsPrefilledWithEscapedValues() throws Exception {
        // The URL contains & and quotes, so the test can check that the form escapes both.
        started(new ConfigStore.AppConfig("https://painel.example/?a=1&b=\"x\"", "vertical_left", false, 42));
        String token = (String) field(server, "sessionToken");

        String page = send(server, "GET /?token=" + token + " HTTP/1.1\r\n\r\n");

        // & becomes &amp; and " becomes &quot; inside the value attribute.
        assertTrue(page.contains("value=\"https://painel.example/?a=1&amp;b=&quot;x&quot;\""));
        assertTrue(page.contains("value=\"vertical_left\" checked"));
        assertFalse(page.contains("name=\"autoStart\" checked"));
        assertTrue(page.contains("value=\"42\""));
        // The token travels in the form, so the later POST passes the token check.
        assertTrue(page.contains("name=\"token\" value=\"" + token + "\""));
    }
}
