/*
 * Decides which app a bottom-bar slot launches when media shortcuts are turned off. Slots 0 and 1
 * then take a package stored under their dock_ key, or else packageFor picks the next launchable
 * package that no dock_ key already claims. The pool comes from candidates and is held in static
 * fields for thirty seconds of uptime, so repeated previews and taps reuse one PackageManager
 * scan. The default helpers swap the media icon, label and symbol for app-picker ones under the
 * same offersApp test.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class DockApps {
    static final String TRIGGER = "grid";

    /**
     * Keys of all five slots; a package stored under any of them counts as taken when an automatic
     * choice is made.
     */
    private static final String[] SLOTS = {
            "dock_0", "dock_1", "dock_2", "dock_3", "dock_4"
    };

    private static final long CACHE_MS = 30_000;
    private static List<String> candidates;
    private static long expiresAt;

    /**
     * True only for slots 0 and 1, and only while MediaPreference reports disabled; the other
     * slots keep their fixed actions.
     */
    static boolean offersApp(Context context, int slot) {
        return slot >= 0 && slot < 2 && !MediaPreference.enabled(context);
    }

    static String packageFor(Context context, int slot, String stored) {
        // A non-empty stored choice wins as is, and a slot without app mode gets its stored value
        // back unchanged, even null or empty.
        if (stored != null && !stored.isEmpty() || !offersApp(context, slot)) return stored;
        SharedPreferences preferences = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // The second slot skips the first free candidate when the first slot is also automatic.
        boolean first = slot == 1 && preferences.getString(SLOTS[0], "").isEmpty();
        // Example: candidates [a, b, c] with dock_2 = a and dock_0 empty gives slot 0 the value b,
        // while slot 1 passes over a and b and gets c.
        for (String candidate : candidates(context)) {
            boolean reserved = false;
            for (String key : SLOTS) {
                if (candidate.equals(preferences.getString(key, ""))) {
                    reserved = true;
                    break;
                }
            }
            if (!reserved) {
                if (!first) return candidate;
                first = false;
            }
        }
        // Empty when every candidate is taken; callers treat this as no app.
        return "";
    }

    static int defaultIcon(Context context, int slot, int media) {
        return offersApp(context, slot) ? 9 : media;
    }

    static String defaultLabel(Context context, int slot, String frequency) {
        return offersApp(context, slot)
                ? CarUi.tr(context, "اختر تطبيقًا", "Choose app") : frequency;
    }

    static String defaultSymbol(Context context, int slot, String frequency) {
        return offersApp(context, slot) ? TRIGGER : frequency;
    }

    static String automaticLabel(Context context) {
        return CarUi.tr(context, "تلقائي", "Automatic");
    }

    static void shortcutSettings(Activity activity) {
        activity.startActivity(new Intent().setClassName(
                activity, "com.brarifen.pro.SettingsActivity").putExtra(
                "settings_section", 4));
    }

    private static List<String> candidates(Context context) {
        // Uptime does not jump with wall-clock changes; installs and removals show only after the
        // window expires.
        long now = SystemClock.uptimeMillis();
        if (candidates != null && now < expiresAt) return candidates;
        PackageManager packages = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Packages answering the home intent, plus this app, are never offered.
        Set<String> excluded = new HashSet<>();
        for (ResolveInfo info : packages.queryIntentActivities(home, 0)) {
            if (info.activityInfo != null) excluded.add(info.activityInfo.packageName);
        }
        excluded.add(context.getPackageName());
        List<ActivityInfo> listed = new ArrayList<>();
        for (ResolveInfo info : packages.queryIntentActivities(launcher, 0)) {
            ActivityInfo activity = info.activityInfo;
            // Keeps only activities this app can start: enabled, exported, in an enabled app, and
            // unprotected or guarded by a held permission.
            if (activity != null && activity.enabled && activity.exported
                    && activity.applicationInfo.enabled && !excluded.contains(activity.packageName)
                    && (activity.permission == null || context.checkSelfPermission(
                    activity.permission) == PackageManager.PERMISSION_GRANTED)) {
                listed.add(activity);
            }
        }
        // User apps sort before system apps, because false orders before true, then by package
        // name.
        listed.sort(Comparator
                .comparing((ActivityInfo a) ->
                        (a.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                .thenComparing(a -> a.packageName));
        Set<String> ordered = new LinkedHashSet<>();
        // The default https handler goes first, but only if it passed the filter above.
        ResolveInfo browser = packages.resolveActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://example.com")), PackageManager.MATCH_DEFAULT_ONLY);
        if (browser != null && browser.activityInfo != null) {
            String packageName = browser.activityInfo.packageName;
            for (ActivityInfo activity : listed) {
                if (packageName.equals(activity.packageName)) {
                    ordered.add(packageName);
                    break;
                }
            }
        }
        // LinkedHashSet keeps insertion order and drops repeats, so a package with several
        // launcher activities appears once.
        for (ActivityInfo activity : listed) ordered.add(activity.packageName);
        candidates = new ArrayList<>(ordered);
        expiresAt = now + CACHE_MS;
        return candidates;
    }
}
