/*
 * Static helpers that launch another app's activity from an Activity. When a launch fails, a short
 * toast shows text that CarUi.tr picks from two given strings. Every launch goes through open: it
 * looks up the component, checks isAccessible and starts a new-task main intent. openShortcut
 * tries the first accessible launcher activity of a package, and openVehicleRadio reads a
 * flattened component name from preferences.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

final class LauncherTarget {
    private LauncherTarget() {}

    static String activityName(ResolveInfo info) { return info.activityInfo.name; }

    /**
     * Accessible means exported, enabled, in an enabled application, and either needing no
     * permission or needing one this app holds.
     */
    private static boolean isAccessible(Activity activity, ActivityInfo info) {
        return info.exported && info.enabled && info.applicationInfo.enabled &&
            (info.permission == null || activity.checkSelfPermission(info.permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns false instead of throwing when the component is missing, inaccessible or refused, so
     * each caller decides whether to show the toast.
     */
    private static boolean open(Activity activity, ComponentName target) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(target, 0);
            if (!isAccessible(activity, info)) return false;
            activity.startActivity(Intent.makeMainActivity(target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | PackageManager.NameNotFoundException | SecurityException ignored) { return false; }
    }

    static void openApp(Activity activity, String packageName, String className) {
        if (!open(activity, new ComponentName(packageName, className))) unavailable(activity);
    }

    static void openShortcut(Activity activity, String shortcutPackage) {
        Intent request = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(shortcutPackage);
        for (ResolveInfo resolved : activity.getPackageManager().queryIntentActivities(request, 0)) {
            ActivityInfo info = resolved.activityInfo;
            // Results without activityInfo are skipped; the first accessible match wins, and
            // openApp looks it up again by component name.
            if (info != null && isAccessible(activity, info)) {
                openApp(activity, info.packageName, info.name); return;
            }
        }
        unavailable(activity);
    }

    static boolean openVehicleRadio(Activity activity, String key) {
        String value = UnifiedSettings.prefs(activity).getString(key, "");
        ComponentName target = ComponentName.unflattenFromString(value);
        // An empty or malformed preference value, or a component in this app's own package,
        // returns false without a toast.
        return target != null && !activity.getPackageName().equals(target.getPackageName()) && open(activity, target);
    }

    private static void unavailable(Activity activity) {
        Toast.makeText(activity, CarUi.tr(activity, "التطبيق غير متاح", "App unavailable"), Toast.LENGTH_SHORT).show();
    }
}
