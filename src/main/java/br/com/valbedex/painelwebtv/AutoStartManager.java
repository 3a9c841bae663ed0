/*
 * Manages the Android settings that let the TV open the panel with nobody present. apply turns the
 * boot receiver on or off and turns on at most one of the two HOME activity-aliases, chosen by
 * orientation; isDefaultHome and openHomeSettings check for and ask for the home role. A
 * SharedPreferences integer records whether the startup prompt of the current PROMPT_VERSION was
 * shown. The startup delay from ConfigStore is either scheduled as an exact alarm that starts
 * MainActivity with ACTION_DELAYED_BOOT, or shortened by the time already elapsed since boot.
 */
package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** Verificações e ajustes do Android para a TV iniciar o painel sozinha. */
final class AutoStartManager {
    static final String ACTION_DELAYED_BOOT =
            "br.com.valbedex.painelwebtv.DELAYED_BOOT";
    private static final String PREFS = "painel_web_tv_auto_start";
    /** Versão do aviso de inicialização que já foi exibido. */
    private static final int PROMPT_VERSION = 19;
    private static final String KEY_PROMPT_VERSION = "prompt_version";
    /** activity-aliases HOME da MainActivity, um por orientação. */
    static final String HOME_HORIZONTAL = "br.com.valbedex.painelwebtv.HomeHorizontal";
    static final String HOME_VERTICAL = "br.com.valbedex.painelwebtv.HomeVertical";

    private AutoStartManager() {
    }

    static void apply(final Context context, final boolean enabled, final String orientation) {
        // When disabled, all three components are turned off. When enabled, only the alias
        // matching ConfigStore.isVertical is turned on, so the two HOME aliases are never both
        // enabled.
        final boolean vertical = ConfigStore.isVertical(orientation);
        setComponentEnabled(context, BootReceiver.class.getName(), enabled);
        setComponentEnabled(context, HOME_HORIZONTAL, enabled && !vertical);
        setComponentEnabled(context, HOME_VERTICAL, enabled && vertical);
    }

    private static void setComponentEnabled(
            final Context context, final String className, final boolean enabled) {
        // DONT_KILL_APP keeps the running process alive while components are toggled.
        context.getPackageManager()
                .setComponentEnabledSetting(
                        new ComponentName(context, className),
                        enabled
                                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    static boolean isDefaultHome(final Context context) {
        // The checks run in order and any one that succeeds gives true: the home role is held on
        // API 29 and up, the default HOME activity belongs to this package, or this package has a
        // preferred activity recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null
                    && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                return true;
            }
        }
        final Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolved =
                context.getPackageManager().resolveActivity(query, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved != null
                && resolved.activityInfo != null
                && context.getPackageName().equals(resolved.activityInfo.packageName)) {
            return true;
        }
        final List<IntentFilter> unusedFilters =
                new ArrayList<>();
        final List<ComponentName> preferredActivities = new ArrayList<>();
        context.getPackageManager()
                .getPreferredActivities(
                        unusedFilters,
                        preferredActivities,
                        context.getPackageName());
        for (final ComponentName activity : preferredActivities) {
            if (context.getPackageName().equals(activity.getPackageName())) return true;
        }
        return false;
    }

    static void requestBatteryOptimizationBypassIfNeeded(final Activity activity) {
        try {
            final PowerManager power =
                    (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // The system dialog opens only when the app is not already exempt; any error opening
            // it is ignored.
            if (power == null
                    || power.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
            final Intent request =
                    new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(request);
        } catch (RuntimeException ignored) {
            // Falhas ao abrir a tela de isenção são ignoradas.
        }
    }

    static boolean shouldPrompt(final Context context) {
        // Any stored value other than PROMPT_VERSION, including the default 0 when nothing is
        // saved, means the prompt is shown; markPrompted then stores the current value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PROMPT_VERSION, 0) != PROMPT_VERSION;
    }

    static void markPrompted(final Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_PROMPT_VERSION, PROMPT_VERSION)
                .apply();
    }

    static void openHomeSettings(final Activity activity) {
        try {
            // The HOME settings screen is tried first. If it cannot be started, a role request is
            // made on API 29 and up when the role is not held, with the result sent to
            // onActivityResult under code 901. Otherwise a chooser of HOME apps is opened.
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (RuntimeException ignored) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                final RoleManager roleManager = activity.getSystemService(RoleManager.class);
                if (roleManager != null
                        && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                        && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    activity.startActivityForResult(
                            roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                            901);
                    return;
                }
            }
            activity.startActivity(
                    Intent.createChooser(
                            new Intent(Intent.ACTION_MAIN)
                                    .addCategory(Intent.CATEGORY_HOME)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            "Aplicativo inicial da TV"));
        }
    }

    /** Agenda a abertura da MainActivity após o atraso, pelo relógio monotônico. */
    static void scheduleDelayedLaunch(final Context context, final int seconds) {
        final AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        final Intent launch =
                new Intent(context, MainActivity.class)
                        .setAction(ACTION_DELAYED_BOOT)
                        .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code together with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so
        // scheduling again replaces the earlier alarm instead of adding another.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        902,
                        launch,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed realtime counts from boot, including sleep, so changes to the wall clock do not
        // move the launch; the WAKEUP type also fires while the device is idle.
        final long triggerAt = SystemClock.elapsedRealtime() + delayMillis(seconds);
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt,
                pendingIntent);
    }

    /** Tempo restante do atraso configurado, contado desde o boot. */
    static long remainingInitialBootDelay(final int seconds) {
        final long waitMs = delayMillis(seconds);
        final long elapsed = SystemClock.elapsedRealtime();
        // If the normalized delay is 60 s and 45 000 ms have passed since boot, the result is 15
        // 000; once the delay has passed, the result is 0.
        return elapsed >= waitMs ? 0L : waitMs - elapsed;
    }

    private static long delayMillis(final int seconds) {
        // Multiplying by a long keeps large second values from overflowing int arithmetic.
        return ConfigStore.normalizeStartupDelay(seconds) * 1000L;
    }
}
