/*
 * Lets the user pick another installed home-screen activity and later launch it, storing the
 * choice as the "@home:" prefix followed by the flattened component name. candidates filters the
 * HOME activities, choose narrows them and reports the chosen string, and open re-runs the same
 * filter and launches the entry whose string matches.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

final class OriginalHome {
    static final String PREFIX = "@home:";
    private OriginalHome() {}

    private static Intent home() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    /**
     * Skips this app, the framework resolver, setup and provisioning activities, fallback homes,
     * disabled or unexported entries, and ones needing a permission this app lacks; keying by
     * component drops duplicate resolutions while keeping query order.
     */
    private static List<ResolveInfo> candidates(Activity a) {
        PackageManager pm = a.getPackageManager();
        LinkedHashMap<ComponentName, ResolveInfo> links = new LinkedHashMap<>();
        for (ResolveInfo r : pm.queryIntentActivities(home(), PackageManager.MATCH_DEFAULT_ONLY)) {
            ActivityInfo i = r.activityInfo;
            if (i == null || !i.exported || !i.enabled || !i.applicationInfo.enabled
                    || a.getPackageName().equals(i.packageName)
                    || "android".equals(i.packageName)
                    || "com.android.provision".equals(i.packageName)
                    || "com.google.android.setupwizard".equals(i.packageName)
                    || i.name.endsWith(".FallbackHome")
                    || i.permission != null && a.checkSelfPermission(i.permission) != PackageManager.PERMISSION_GRANTED) continue;
            links.put(new ComponentName(i.packageName, i.name), r);
        }
        return new ArrayList<>(links.values());
    }

    static void choose(Activity a, Consumer<String> selected) {
        List<ResolveInfo> all = candidates(a);
        List<ResolveInfo> system = new ArrayList<>();
        for (ResolveInfo r : all) if ((r.activityInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) system.add(r);
        // System-flagged launchers take priority; third-party ones are offered only when no system
        // one exists.
        if (!system.isEmpty()) all = system;
        if (all.isEmpty()) {
            Toast.makeText(a, CarUi.tr(a, "هذا المسجل لا يتيح فتح واجهته الأصلية من التطبيق", "This device does not expose a launcher MyCar can open"), Toast.LENGTH_LONG).show();
            return;
        }
        // A single system launcher is chosen without a picker, but a single non-system one still
        // goes through the picker.
        if (all.size() == 1 && !system.isEmpty()) { selected.accept(target(all.get(0))); return; }
        ObdPickerUi picker = new ObdPickerUi(a, label(a), CarUi.tr(a, "اختر واجهة المسجل", "Choose the head-unit launcher"));
        for (ResolveInfo r : all) {
            // Each option closes the picker before reporting the choice.
            picker.option("home_" + r.activityInfo.name, "grid", r.loadLabel(a.getPackageManager()).toString(), r.activityInfo.packageName, null, () -> { picker.dismiss(); selected.accept(target(r)); });
        }
        picker.show();
    }

    static boolean is(String st) { return st.startsWith(PREFIX); }

    static String iconPackage(String st) {
        // Strings without the prefix are returned unchanged; a prefixed string that does not parse
        // gives an empty package name.
        if (!is(st)) return st;
        ComponentName c = ComponentName.unflattenFromString(st.substring(PREFIX.length()));
        return c == null ? "" : c.getPackageName();
    }

    static String label(Context c) {
        return CarUi.tr(c, "شاشة المسجل الأصلية", "Original head-unit screen");
    }

    static void open(Activity a, String s) {
        // Because candidates is filtered again, a saved launcher that was removed, disabled or
        // lost its permission finds no match and ends in the toast; a launch failure breaks out to
        // the same toast.
        for (ResolveInfo r : candidates(a)) if (s.equals(target(r))) {
            try {
                a.startActivity(home()
                        .setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) { break; }
        }
        Toast.makeText(a, CarUi.tr(a, "تعذّر فتح الواجهة المحفوظة. اخترها مجددًا من تعديل الاختصار.", "Could not open the saved launcher. Choose it again in shortcut settings."), Toast.LENGTH_LONG).show();
    }

    private static String target(ResolveInfo r) {
        return PREFIX + new ComponentName(r.activityInfo.packageName, r.activityInfo.name).flattenToString();
    }
}
