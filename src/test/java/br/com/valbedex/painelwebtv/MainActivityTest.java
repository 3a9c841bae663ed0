/*
 * Drives MainActivity under Robolectric. With a saved config, it should load the URL at once in a
 * JavaScript-enabled WebView and apply the saved orientation. Without one, it shows a form that
 * refuses empty or non-http URLs and saves nothing. A valid entry is saved and opened, so the next
 * launch goes straight to the panel. The static helpers find widgets by walking the view tree, and
 * ConfigStoreTest also uses store().
 */
package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built on the application context, so it reads and writes the same preferences the activity
     * uses.
     */
    static ConfigStore store() {
        return new ConfigStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Walks the tree depth-first and adds each parent before its children, so list order follows
     * layout order. The tests depend on this when they pick widgets by index, such as the first
     * EditText for the URL and the second for the delay.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                found.addAll(find(group.getChildAt(index), type));
            }
        }
        return found;
    }

    static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    static String loadedUrl(Activity activity) {
        // Runs pending main-looper tasks first, so any page load the activity posted has happened
        // before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the first WebView and throws IndexOutOfBoundsException if the panel was never
        // opened.
        return shadowOf(find(content(activity), WebView.class).get(0)).getLastLoadedUrl();
    }

    static Button button(Activity activity, int text) {
        for (Button button : find(content(activity), Button.class)) {
            // Matches on the displayed label against the string resource instead of a view id;
            // contentEquals compares the label's CharSequence without converting it to a String.
            if (activity.getString(text).contentEquals(button.getText())) return button;
        }
        throw new AssertionError("botão ausente");
    }

    @Test
    public void savedPanelOpensFullScreenInSavedOrientation() {
        // The test expects "vertical" to become portrait; autoStart and the 5-second delay do not
        // stop the panel from opening on launch.
        store().save(new ConfigStore.AppConfig("https://painel.example/tv?uid=7", "vertical", false, 5));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://painel.example/tv?uid=7", loadedUrl(activity));
        assertTrue(find(content(activity), WebView.class).get(0).getSettings().getJavaScriptEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void formRefusesEmptyOrInvalidUrlAndSavesNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText url = find(content(activity), EditText.class).get(0);

        // Both an empty URL and a non-http scheme must be refused in the same way.
        for (String invalid : new String[] {"", "ftp://painel.example"}) {
            url.setText(invalid);
            button(activity, R.string.save_and_open).performClick();

            // No WebView means the panel was not opened, and the read-back URL stays at the empty
            // default.
            assertTrue(find(content(activity), WebView.class).isEmpty());
            assertEquals("", store().read().url);
            boolean told = false;
            for (TextView text : find(content(activity), TextView.class)) {
                // The |= keeps told true once any TextView starts with the message, wherever it
                // sits in the tree.
                told |= text.getText().toString().startsWith("URL inválida");
            }
            assertTrue(told);
        }
    }

    @Test
    public void formSavesAndOpensPanelAndTheNextStartOpensItDirectly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Surrounding spaces and a missing scheme should be normalized into the https URL asserted
        // below.
        find(content(activity), EditText.class).get(0).setText("  painel.example/tv?uid=7 ");
        // The third radio button in tree order is the one the assertions expect to produce reverse
        // portrait.
        find(content(activity), RadioButton.class).get(2).performClick();
        find(content(activity), EditText.class).get(1).setText("30");

        button(activity, R.string.save_and_open).performClick();

        assertEquals("https://painel.example/tv?uid=7", loadedUrl(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        // A fresh activity gets no form input, so it must open the panel from the saved config
        // alone.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://painel.example/tv?uid=7", loadedUrl(next));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, next.getRequestedOrientation());
        assertEquals(30, store().read().startupDelaySeconds);
    }
}
