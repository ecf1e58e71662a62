/*
 * Finds and launches phone-projection apps on the head unit. Every check goes through the package
 * manager's launcher-activity query filtered by usable, so a component counts only if it is an
 * exported, enabled launcher entry of an enabled app. knownCarPlay resolves two fixed packages
 * through knownApp. launchSelected checks again with isLaunchable just before starting the
 * activity.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ProjectionApps {
    static final String ZLINK = "com.zjinnova.zlink";
    private static final String AUTOKIT = "cn.manstep.phonemirrorBox";
    private static final String ZLINK_COMBINED =
            "com.zjinnova.android.zlink.features.launcher.CarPlayAutoActivity";
    private static final String ZLINK_CARPLAY =
            "com.zjinnova.android.zlink.features.launcher.CarPlayActivity";

    private ProjectionApps() {}

    static boolean isLaunchable(Context context, ComponentName component) {
        // This app's own package is never accepted, so it cannot be chosen to open itself.
        if (component == null || context.getPackageName().equals(component.getPackageName())) return false;
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(component.getPackageName());
        // The component must match one of the package's current launcher activities exactly, so a
        // renamed or disabled entry fails.
        for (ResolveInfo resolve : context.getPackageManager().queryIntentActivities(query, 0)) {
            ActivityInfo activity = resolve.activityInfo;
            if (usable(activity) && component.equals(new ComponentName(
                    activity.packageName, activity.name))) return true;
        }
        return false;
    }

    /**
     * Returns the first preferred class that is launchable, otherwise the package's default launch
     * component, otherwise the single launchable activity. It returns null when there are none, or
     * several with no way to choose.
     */
    private static ComponentName knownApp(Context context, String packageName,
                                          String... preferredClasses) {
        PackageManager manager = context.getPackageManager();
        Set<ComponentName> launchable = new LinkedHashSet<>();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        for (ResolveInfo resolve : manager.queryIntentActivities(query, 0)) {
            ActivityInfo activity = resolve.activityInfo;
            // Activities whose class name contains "Unavailable" are never candidates.
            if (usable(activity) && packageName.equals(activity.packageName)
                    && !activity.name.contains("Unavailable")) {
                launchable.add(new ComponentName(activity.packageName, activity.name));
            }
        }
        // Preferences are tried in the order given, so for ZLINK the CarPlay-only activity wins
        // over the combined one when both exist.
        for (String preferredClass : preferredClasses) {
            ComponentName candidate = new ComponentName(packageName, preferredClass);
            if (launchable.contains(candidate)) return candidate;
        }
        Intent launch = manager.getLaunchIntentForPackage(packageName);
        if (launch != null && launchable.contains(launch.getComponent())) return launch.getComponent();
        return launchable.size() == 1 ? launchable.iterator().next() : null;
    }

    static List<ComponentName> knownCarPlay(Context context) {
        List<ComponentName> result = new ArrayList<>();
        ComponentName zlink = knownApp(context, ZLINK, ZLINK_CARPLAY, ZLINK_COMBINED);
        ComponentName autokit = knownApp(context, AUTOKIT);
        // The order is fixed: the ZLINK entry, if found, comes before the AUTOKIT one, and callers
        // take index 0 as the default.
        if (zlink != null) result.add(zlink);
        if (autokit != null) result.add(autokit);
        return result;
    }

    static boolean launchSelected(Activity activity, ComponentName component) {
        if (!isLaunchable(activity, component)) return false;
        try {
            // makeMainActivity sets the MAIN action and LAUNCHER category, and NEW_TASK starts the
            // app in its own task.
            activity.startActivity(Intent.makeMainActivity(component)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            return false;
        }
    }

    static boolean suggested(String label) {
        // Matching ignores case and surrounding spaces, so " AutoKit Pro " matches while
        // "Autokit-Pro" does not.
        String normalized = label.toLowerCase(Locale.ROOT).trim();
        switch (normalized) {
            case "zlink": case "zlink 5": case "zlink5":
            case "autokit": case "autokit pro":
            case "carplay": case "speedplay": case "carbitlink":
            case "tlink": case "tlink 5": case "tlink5": return true;
            default: return false;
        }
    }

    static boolean usable(ActivityInfo activity) {
        return activity != null && activity.exported && activity.enabled
                && activity.applicationInfo != null && activity.applicationInfo.enabled;
    }
}
