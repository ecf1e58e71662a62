/*
 * Chooses and launches the app used for phone calls. Preferences "mycar_pro" hold phone_package
 * and phone_system_default. launchers lists usable dial handlers other than this app. choose shows
 * one button each for the system default, the vehicle Bluetooth component when one is configured,
 * and each launcher; every button rewrites both keys and removes dock_3. open reads the same keys
 * in priority order: an explicit package, then the vehicle component unless the system default is
 * preferred, then the system's dial resolution. Each failure path ends in the unavailable toast.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public final class PhoneSupport {
    static List<ResolveInfo> launchers(Activity activity) {
        // An empty "tel:" URI matches dialers without supplying a number.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        List<ResolveInfo> apps = new ArrayList<>(activity.getPackageManager()
                .queryIntentActivities(dial, PackageManager.MATCH_DEFAULT_ONLY));
        // Drops handlers another app cannot start: not exported, disabled activity or app, or
        // guarded by a permission this app lacks. It also drops this app's own activity.
        apps.removeIf(app -> app.activityInfo == null || !app.activityInfo.exported ||
                !app.activityInfo.enabled || !app.activityInfo.applicationInfo.enabled ||
                (app.activityInfo.permission != null &&
                        activity.checkSelfPermission(app.activityInfo.permission) !=
                                android.content.pm.PackageManager.PERMISSION_GRANTED) ||
                app.activityInfo.packageName.equals(activity.getPackageName()));
        // Sorted by visible label, ignoring case; labels are loaded again on each comparison.
        apps.sort((a, b) -> a.loadLabel(activity.getPackageManager()).toString()
                .compareToIgnoreCase(b.loadLabel(activity.getPackageManager()).toString()));
        return apps;
    }

    public static void choose(Activity activity) {
        LinearLayout content = CarUi.column(activity);
        // One-element array so the button lambdas can reach the dialog, which is created only at
        // the end. Buttons can only be tapped once it is shown, so dialog[0] is set by then.
        final Dialog[] dialog = new Dialog[1];
        CarUi.add(content, CarUi.button(activity, CarUi.tr(activity,
                        "تطبيق الاتصال الافتراضي للنظام",
                        "System default dialer"),
                () -> {
                    // Clearing phone_package and setting the flag to true makes open skip the
                    // vehicle component and use the system dialer.
                    activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                            .edit()
                            .remove("phone_package")
                            .remove("dock_3")
                            .putBoolean("phone_system_default", true)
                            .apply();
                    dialog[0].dismiss();
                }));
        if (SetupLinks.component(activity, "vehicle_bluetooth_component") != null) {
            CarUi.add(content, CarUi.button(activity, CarUi.tr(activity,
                            "اتصال المسجل عبر البلوتوث",
                            "Vehicle Bluetooth phone"),
                    () -> {
                        // With the flag false and no package, open falls through to the vehicle
                        // Bluetooth component.
                        activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                                .edit()
                                .remove("phone_package")
                                .remove("dock_3")
                                .putBoolean("phone_system_default", false)
                                .apply();
                        dialog[0].dismiss();
                    }));
        }
        for (ResolveInfo app : launchers(activity)) {
            String packageName = app.activityInfo.packageName;
            CarUi.add(content, CarUi.button(activity, app.loadLabel(activity.getPackageManager())
                            .toString(),
                    () -> {
                        // packageName is captured per iteration, so each button stores its own
                        // app.
                        activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                                .edit()
                                .putString("phone_package", packageName)
                                .remove("dock_3")
                                .putBoolean("phone_system_default", false)
                                .apply();
                        dialog[0].dismiss();
                    }));
        }
        CarUi.add(content, CarUi.text(activity, CarUi.tr(activity,
                "اختر تطبيق الاتصال أو بلوتوث المسجل المتوفر على جهازك.",
                "Choose the phone or vehicle Bluetooth app available on your device."),
                13, false));
        dialog[0] = CarUi.dialog(activity,
                CarUi.tr(activity,
                        "تطبيق الاتصال في المسجل",
                        "Vehicle phone application"),
                content);
    }

    public static void unavailable(Activity activity) {
        android.widget.Toast.makeText(activity, CarUi.tr(activity,
                "لا يوجد تطبيق اتصال متاح. اختر التطبيق من الضبط ← الاتصال والبلوتوث ← تطبيق الاتصال.",
                "No phone app available. Choose one in Settings > Vehicle & apps > Phone application."),
                android.widget.Toast.LENGTH_LONG).show();
    }

    public static void open(Activity activity) {
        String selected = activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE)
                .getString("phone_package", "");
        // A stored package wins. It is launched only while it still passes the launchers filter.
        if (!selected.isEmpty()) {
            for (ResolveInfo app : launchers(activity)) {
                if (selected.equals(app.activityInfo.packageName)) {
                    try {
                        // The explicit component bypasses any chooser or other default for the
                        // dial intent.
                        activity.startActivity(new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:"))
                                .setComponent(new android.content.ComponentName(
                                        app.activityInfo.packageName, app.activityInfo.name)));
                        return;
                    } catch (android.content.ActivityNotFoundException
                             | SecurityException ignored) { break; }
                }
            }
            android.content.ComponentName selectedHead = SetupLinks.component(activity,
                    "vehicle_bluetooth_component");
            // A stored package equal to the vehicle component's package opens it through
            // SetupLinks.bluetooth.
            if (selectedHead != null && selected.equals(selectedHead.getPackageName())) {
                SetupLinks.bluetooth(activity); return;
            }
            // A stored package that cannot be opened shows the toast and does not fall back to the
            // system dialer.
            unavailable(activity); return;
        }
        boolean systemDefault = activity.getSharedPreferences("mycar_pro",
                Activity.MODE_PRIVATE).getBoolean("phone_system_default", false);
        if (!systemDefault &&
                SetupLinks.component(activity, "vehicle_bluetooth_component") != null) {
            // After the vehicle app opens, the radio is sent stop when its state reads 1 or 2, and
            // media controls are updated with 0.
            if (SetupLinks.open(activity, "vehicle_bluetooth_component")) {
                Object radio = AudioCenter.radio(activity);
                if (AudioCenter.number(radio, "state") == 1 ||
                        AudioCenter.number(radio, "state") == 2) AudioCenter.command(radio, "stop");
                MediaControls.update(0);
            }
            else unavailable(activity);
            return;
        }
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        try {
            List<ResolveInfo> candidates = activity.getPackageManager()
                    .queryIntentActivities(dial, PackageManager.MATCH_DEFAULT_ONLY);
            // Same filter as launchers, except that this app's own dialer is kept.
            candidates.removeIf(app -> app.activityInfo == null || !app.activityInfo.exported ||
                    !app.activityInfo.enabled || !app.activityInfo.applicationInfo.enabled ||
                    (app.activityInfo.permission != null &&
                            activity.checkSelfPermission(app.activityInfo.permission) !=
                                    android.content.pm.PackageManager.PERMISSION_GRANTED));
            // resolveActivity gives the system's choice for the dial intent. Below it is only used
            // if it matches an allowed candidate exactly by package and class.
            ResolveInfo resolved = activity.getPackageManager()
                    .resolveActivity(dial, PackageManager.MATCH_DEFAULT_ONLY);
            android.content.pm.ActivityInfo target = null;
            // A single candidate is used directly. With two or more, the system's choice must
            // match one of them; otherwise target stays null and the toast is shown.
            if (candidates.size() == 1) target = candidates.get(0).activityInfo;
            else if (resolved != null && resolved.activityInfo != null) {
                for (ResolveInfo app : candidates) {
                    if (app.activityInfo.packageName.equals(resolved.activityInfo.packageName) &&
                            app.activityInfo.name.equals(resolved.activityInfo.name)) {
                        target = app.activityInfo; break;
                    }
                }
            }
            if (target != null) {
                dial.setComponent(new android.content.ComponentName(
                        target.packageName, target.name));
                activity.startActivity(dial);
                return;
            }
        } catch (android.content.ActivityNotFoundException | SecurityException ignored) {}
        unavailable(activity);
    }

}
