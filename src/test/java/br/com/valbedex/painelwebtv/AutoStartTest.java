/*
 * Covers auto-start end to end: boot alarm scheduling, the delayed launch it triggers, component
 * toggling on save, the one-time setup prompt and the HOME start delay. bootAlarm saves a
 * configuration, broadcasts BOOT_COMPLETED to this package, and idles the main looper so
 * BootReceiver runs. It then returns the next scheduled alarm, or null.
 */
package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ShadowAlarmManager.ScheduledAlarm bootAlarm(ConfigStore.AppConfig config) {
        MainActivityTest.store().save(config);
        // Limiting the broadcast to this package delivers it to the app's own BootReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void bootSchedulesTheDelayedLaunchThatOpensThePanel() {
        // Read before the broadcast, so a 45 s delay must trigger at now + 45 000 ms, exact and
        // allowed while idle.
        long now = SystemClock.elapsedRealtime();
        ShadowAlarmManager.ScheduledAlarm alarm =
                bootAlarm(new ConfigStore.AppConfig("https://painel.example/tv", "horizontal", true, 45));

        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(now + 45_000, alarm.getTriggerAtMs());
        assertEquals(0, alarm.getWindowLengthMs());
        assertTrue(alarm.isAllowWhileIdle());
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AutoStartManager.ACTION_DELAYED_BOOT, launch.getAction());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Starting on the form through the alias proves it is onNewIntent with the alarm intent
        // that switches to the panel.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().setComponent(new ComponentName(app, MainActivity.CONFIG_SHORTCUT))).setup();
        controller.newIntent(launch);
        assertEquals("https://painel.example/tv", MainActivityTest.loadedUrl(controller.get()));
    }

    @Test
    public void noAlarmWithoutAutoStartOrUrl() {
        // Without autoStart, and with an empty URL that is not configured, BootReceiver schedules
        // nothing.
        assertNull(bootAlarm(new ConfigStore.AppConfig("https://painel.example/tv", "horizontal", false, 45)));
        assertNull(bootAlarm(new ConfigStore.AppConfig("", "horizontal", true, 45)));
    }

    private int state(String className) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, className));
    }

    @Test
    public void savingEnablesTheBootReceiverAndTheHomeEntryForTheOrientation() {
        int on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        int off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // Rows are the choices and columns are BootReceiver, HOME_HORIZONTAL and HOME_VERTICAL.
        // Choices 0 to 2 pick radio choice % 3 with autoStart on, so both vertical options enable
        // HOME_VERTICAL. Choice 3 repeats horizontal with autoStart off, and everything is
        // disabled.
        int[][] expected = {{on, on, off}, {on, off, on}, {on, off, on}, {off, off, off}};
        for (int choice = 0; choice < 4; choice++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent().setComponent(new ComponentName(app, MainActivity.CONFIG_SHORTCUT))).setup();
            MainActivity activity = controller.get();
            // A bare host, which the form must accept for the save to change any state.
            MainActivityTest.find(MainActivityTest.content(activity), EditText.class).get(0).setText("painel.example");
            MainActivityTest.find(MainActivityTest.content(activity), RadioButton.class).get(choice % 3).performClick();
            MainActivityTest.find(MainActivityTest.content(activity), CheckBox.class).get(0).setChecked(choice < 3);

            MainActivityTest.button(activity, R.string.save_and_open).performClick();

            assertEquals(expected[choice][0], state(BootReceiver.class.getName()));
            assertEquals(expected[choice][1], state(AutoStartManager.HOME_HORIZONTAL));
            assertEquals(expected[choice][2], state(AutoStartManager.HOME_VERTICAL));
            // Destroying the activity stops its setup server before the next round builds another.
            controller.destroy();
        }
    }

    @Test
    public void promptShowsOnceAndOpensTheSettingsScreens() {
        // The TV's own launcher comes first.
        ResolveInfo launcher = new ResolveInfo();
        // A higher-priority launcher keeps this app from being the default home, so Configurar
        // must also open the home settings.
        launcher.priority = 1000;
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.tv.launcher";
        launcher.activityInfo.name = "com.tv.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        MainActivityTest.store().save(new ConfigStore.AppConfig("https://painel.example/tv", "horizontal", true, 45));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Most recent first.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // A second launch shows no new dialog because the first click marked the prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openedAsHomeThePanelWaitsForTheStartupDelay() {
        // autoStart is off so no prompt appears; only the 30 s HOME delay is exercised.
        MainActivityTest.store().save(new ConfigStore.AppConfig("https://painel.example/tv", "horizontal", false, 30));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(app, AutoStartManager.HOME_HORIZONTAL));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // The clock stays still until idled, so this matches the wait showPanel scheduled. After
        // remaining - 1 ms nothing has loaded, and one more millisecond loads the URL.
        long remaining = AutoStartManager.remainingInitialBootDelay(30);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(remaining - 1));
        assertNull(shadowOf(MainActivityTest.find(MainActivityTest.content(activity), android.webkit.WebView.class).get(0)).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("https://painel.example/tv", MainActivityTest.loadedUrl(activity));
    }
}
