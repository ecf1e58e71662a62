/*
 * Handles a tap on a bottom-bar slot and names each slot's default. open tries the app DockApps
 * assigns to the slot, then a map app with that package, then, for app slots, the shortcut
 * settings; otherwise it runs the slot's built-in radio, library, apps, phone or maps action.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public final class DockSupport {

    public static String defaultLabel(Context c, int slot) {
        if (DockApps.offersApp(c, slot)) return DockApps.automaticLabel(c);
        // The index is clamped to 0..4, so slot -3 gets the Radio label and slot 7 the Maps label.
        return CarUi.tr(c, new String[]{"الراديو", "المكتبة", "التطبيقات", "الهاتف", "الخرائط"}
                [Math.max(0, Math.min(4, slot))], new String[]{"Radio", "Library", "Apps", "Phone", "Maps"}
                [Math.max(0, Math.min(4, slot))]);
    }

    public static boolean open(Activity activity, int slot) {
        if (slot < 0 || slot > 4) return false;
        SharedPreferences p = activity.getSharedPreferences("mycar_pro", 0);
        String pkg = DockApps.packageFor(activity, slot, p.getString("dock_" + slot, ""));
        if (!pkg.isEmpty()) {
            try {
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null && launch.getComponent() != null) {
                    ActivityInfo info = activity.getPackageManager().getActivityInfo(launch.getComponent(), 0);
                    // Repeats the DockApps candidate filter on the resolved activity, so a
                    // disabled, unexported or permission-guarded one is not started.
                    if (info.exported && info.enabled && info.applicationInfo.enabled
                            && (info.permission == null || activity.checkSelfPermission(info.permission)
                            == PackageManager.PERMISSION_GRANTED)) {
                        activity.startActivity(launch);
                        return true;
                    }
                }
            } catch (ActivityNotFoundException | SecurityException ignored) {
            } catch (PackageManager.NameNotFoundException ignored) {}
            // Launch failures end up here; a package MapAppSupport lists as installed is opened
            // through it.
            for (MapAppSupport.App app : MapAppSupport.installed(activity)) {
                if (app.pkg.equals(pkg)) {
                    MapAppSupport.openPackage(activity, pkg);
                    return true;
                }
            }
            // After the toast, control continues below, so the slot's default action still runs.
            Toast.makeText(activity, CarUi.tr(activity, "الاختصار غير متاح؛ يمكنك تغييره من الضبط", "Shortcut unavailable; choose another in Settings"), Toast.LENGTH_SHORT).show();
        }
        if (DockApps.offersApp(activity, slot)) {
            DockApps.shortcutSettings(activity);
            return true;
        }
        // Slots 0 and 1 both start AudioCenter and differ only in the flag passed.
        if (slot == 0) AudioCenter.startSource(activity, true);
        else if (slot == 1) AudioCenter.startSource(activity, false);
        else if (slot == 2) activity.startActivity(new Intent().setClassName(activity.getPackageName(), "com.brarifen.pro.AppsActivity"));
        else if (slot == 3) PhoneSupport.open(activity);
        else MapAppSupport.open(activity);
        return true;
    }
}
