/*
 * Starts ApiHostStub's HTTPS servers and then runs MainActivity for start.seconds seconds (120 by
 * default), recording every distinct screen. On each 200 ms pass, the code advances the main
 * looper and builds a text description of the visible views, adding any dialog that is showing.
 * Only when that text differs from the previous pass does it draw the decor view into a numbered
 * PNG and print the text, so the description is what decides a screen has changed.
 */
package br.com.valbedex.painelwebtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import apihost.ApiHostStub;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric as a TV for start.seconds (default 120) and, each time
 * the screen changes, prints what it shows and writes it to target/start/screen-N.png. Not part of
 * the normal test run (the README gives the command). The stand-in API host (stubs/) runs beside it;
 * Conscrypt stays out of the JDK's provider list, where it breaks the stand-in's JDK TLS server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class StartApp {
    @Test
    public void start() throws Exception {
        // start() is synchronized and returns at once if already started; a port already bound is
        // only reported, so an ApiHostStub already running in another process does not stop this
        // run.
        ApiHostStub.start();
        // A wall-clock deadline in milliseconds; for example, -Dstart.seconds=30 gives 30 000 ms
        // from now.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 120) * 1000;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = new File("target/start");
        folder.mkdirs();
        String shown = "";
        // The Thread.sleep update runs after every pass, including passes skipped by continue,
        // while screen is only incremented when a PNG is written, so file numbers run 1, 2, 3 with
        // no gaps.
        for (int screen = 1; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // Moves Robolectric's clock forward 200 ms so delayed main-thread tasks fire; the real
            // sleep gives background threads, such as network calls, wall-clock time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            StringBuilder text = new StringBuilder();
            describe(activity.getWindow().getDecorView(), text);
            // The latest dialog may already be dismissed, hence the isShowing check before it is
            // described.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) describe(dialog.getWindow().getDecorView(), text.append("[diálogo]\n"));
            // A change that alters only pixels and not the description produces no new screenshot.
            if (text.toString().equals(shown)) continue;
            shown = text.toString();
            File png = new File(folder, "screen-" + screen++ + ".png");
            View root = activity.getWindow().getDecorView();
            // Uses the decor view's laid-out size; createBitmap throws if that width or height is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream output = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("== tela (" + png + ")\n" + shown);
        }
    }

    private static void describe(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            text.append("WebView: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && (((TextView) view).length() > 0 || ((TextView) view).getHint() != null)) {
            TextView textView = (TextView) view;
            text.append(view.getClass().getSimpleName()).append(": ")
                    .append(textView.length() > 0 ? textView.getText() : "(vazio) " + textView.getHint());
            // Check boxes and radio buttons also show whether they are checked.
            if (view instanceof CompoundButton) text.append(((CompoundButton) view).isChecked() ? " [x]" : " [ ]");
            text.append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            text.append("ImageView: imagem ").append(view.getWidth()).append('x').append(view.getHeight()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) describe(group.getChildAt(index), text);
        }
    }
}
