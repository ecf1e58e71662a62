/*
 * Finds installed apps that can show map locations and sends navigation or plain opening to one of
 * them, asking with a dialog when no stored choice applies. installed builds the candidate list
 * and preferred reads the stored package from the mycar_pro preferences. navigate and open try the
 * preferred app first, then a sole installed app, then choose. choose either saves a preference or
 * launches an app, and launch builds a package-specific intent, using openingIntent when no
 * coordinates are given. Failures to start an activity end in a short toast rather than an
 * exception.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class MapAppSupport {
    /**
     * Pairs a resolved activity with its package and a label that is loaded once at construction;
     * info is kept so the chooser can load the icon.
     */
    public static final class App {
        public final String pkg;
        public final String label;
        final ResolveInfo info;

        App(Context context, ResolveInfo info) {
            pkg = info.activityInfo.packageName;
            label = info.loadLabel(context.getPackageManager()).toString();
            this.info = info;
        }
    }

    public static List<App> installed(Context context) {
        // Keyed by package, so an app matching several probes appears once, and the entry from the
        // last matching probe wins.
        Map<String, App> seen = new TreeMap<>();
        Intent[] probes = {
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:24.7136,46.6753?q=Riyadh")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=24.7136,46.6753")),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MAPS),
        };
        for (Intent probe : probes) {
            // VIEW probes use MATCH_DEFAULT_ONLY to match what an implicit start would reach; the
            // maps-category MAIN probe uses no flags, so activities without the default category
            // are still listed.
            int flags = Intent.ACTION_MAIN.equals(probe.getAction())
                    ? 0 : PackageManager.MATCH_DEFAULT_ONLY;
            // Keeps only exported, enabled activities of enabled apps whose permission, if any,
            // this app holds, and excludes this app itself.
            for (ResolveInfo rule : context.getPackageManager().queryIntentActivities(probe, flags))
                if (rule.activityInfo != null && rule.activityInfo.exported
                        && rule.activityInfo.enabled && rule.activityInfo.applicationInfo.enabled
                        && (rule.activityInfo.permission == null
                        || context.checkSelfPermission(rule.activityInfo.permission)
                        == PackageManager.PERMISSION_GRANTED)
                        && !rule.activityInfo.packageName.equals(context.getPackageName()))
                    seen.put(rule.activityInfo.packageName, new App(context, rule));
        }
        List<App> apps = new ArrayList<>(seen.values());
        // Re-sorted by label with a locale-aware Collator, so the order follows display names
        // rather than the package keys.
        apps.sort((left, right) -> Collator.getInstance().compare(left.label, right.label));
        return apps;
    }

    /**
     * An empty maps_package falls back to maps_app, where gmaps and waze map to fixed packages;
     * anything else, including the default auto, gives "", meaning ask each time.
     */
    public static String preferred(Context context) {
        String selected = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("maps_package", "");
        if (!selected.isEmpty()) return selected;
        String legacy = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("maps_app", "auto");
        if ("gmaps".equals(legacy)) return "com.google.android.apps.maps";
        if ("waze".equals(legacy)) return "com.waze";
        return "";
    }

    public static String preferredLabel(Context context) {
        String selected = preferred(context);
        // A stored package that is no longer installed, or an empty preference, shows the
        // ask-on-open label.
        for (App app : installed(context))
            if (app.pkg.equals(selected)) return app.label;
        return CarUi.tr(context, "اختيار عند الفتح", "Choose when opening");
    }

    public static void preferences(Activity activity) {
        choose(activity, Double.NaN, Double.NaN, "", false);
    }

    public static void destination(Activity activity, double lat, double lng, String label) {
        choose(activity, lat, lng, label, true);
    }

    public static void navigate(Activity activity, double lat, double lng, String label) {
        List<App> apps = installed(activity);
        String selected = preferred(activity);
        // Order: the stored app if still installed, then the only installed app without asking,
        // then the chooser, which only shows a message when no app exists.
        for (App app : apps) if (app.pkg.equals(selected)) {
            launch(activity, app.pkg, lat, lng, label);
            return;
        }
        if (apps.size() == 1) {
            launch(activity, apps.get(0).pkg, lat, lng, label);
            return;
        }
        choose(activity, lat, lng, label, true);
    }

    public static void open(Activity activity) {
        List<App> apps = installed(activity);
        String selected = preferred(activity);
        for (App app : apps) if (app.pkg.equals(selected)) {
            openPackage(activity, app.pkg);
            return;
        }
        if (apps.size() == 1) {
            openPackage(activity, apps.get(0).pkg);
            return;
        }
        // NaN coordinates make launch open the app rather than start navigation.
        choose(activity, Double.NaN, Double.NaN, "", true);
    }

    static void openPackage(Activity activity, String pkg) {
        launch(activity, pkg, Double.NaN, Double.NaN, "");
    }

    /**
     * Throws ActivityNotFoundException when pkg is not among the installed map apps; otherwise the
     * package's launcher intent is preferred.
     */
    static Intent openingIntent(Activity activity, String pkg) {
        App selected = null;
        for (App app : installed(activity))
            if (app.pkg.equals(pkg)) {
                selected = app;
                break;
            }
        if (selected == null) throw new ActivityNotFoundException();
        Intent main = activity.getPackageManager().getLaunchIntentForPackage(pkg);
        if (main != null) return main;
        // Without a launcher intent, a geo point comes from HereBridge's weather coordinates or,
        // failing that, MapSupport's weather point; exceptions from the latter are ignored, and a
        // missing or non-finite point throws.
        double[] point = HereBridge.weatherCoordinates(activity);
        if (point == null) try {
            point = MapSupport.weatherPoint(activity);
        } catch (Exception ignored) {
        }
        if (point == null || !Double.isFinite(point[0]) || !Double.isFinite(point[1]))
            throw new ActivityNotFoundException();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                java.lang.String.format(Locale.US, "geo:%.7f,%.7f", point[0], point[1])));
        intent.setPackage(pkg);
        // The package-scoped geo intent must resolve with default-category matching before it is
        // returned.
        if (activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
            throw new ActivityNotFoundException();
        return intent;
    }

    private static void choose(Activity activity, double lat, double lng, String label, boolean open) {
        LinearLayout panel = CarUi.column(activity);
        List<App> apps = installed(activity);
        // Single-element holder so the click lambdas can reach the dialog, which is only created
        // after all rows are built; clicks can only arrive once it is shown.
        Dialog[] dialog = new Dialog[1];
        if (apps.isEmpty())
            CarUi.add(panel, CarUi.text(activity, CarUi.tr(activity,
                    "لا يوجد تطبيق خرائط يدعم فتح المواقع", "No installed app handles map locations"),
                    14, false));
        // Only preference mode offers Ask each time, which blanks maps_package and resets maps_app
        // to auto so preferred returns "".
        if (!open)
            CarUi.add(panel, CarUi.button(activity, CarUi.tr(activity,
                    "اختيار عند كل فتح", "Ask each time"), () -> {
                activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE).edit()
                        .putString("maps_package", "")
                        .putString("maps_app", "auto").apply();
                dialog[0].dismiss();
            }));
        for (App app : apps) {
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(CarUi.dp(activity, 12), CarUi.dp(activity, 10),
                    CarUi.dp(activity, 12), CarUi.dp(activity, 10));
            // Highlights the row of the current preference; preferred is read again for each row.
            row.setBackground(CarUi.selectable(activity, app.pkg.equals(preferred(activity))));
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(app.info.loadIcon(activity.getPackageManager()));
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(
                    CarUi.dp(activity, 38), CarUi.dp(activity, 38)));
            TextView title = CarUi.text(activity, app.label, 15, true);
            title.setPadding(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 12), 0);
            row.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setFocusable(true);
            row.setContentDescription(app.label);
            // Preference mode stores the package and closes; open mode closes first, then launches
            // with the coordinates captured from the call.
            View.OnClickListener action = view -> {
                if (!open) {
                    activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE).edit()
                            .putString("maps_package", app.pkg).apply();
                    dialog[0].dismiss();
                } else {
                    dialog[0].dismiss();
                    launch(activity, app.pkg, lat, lng, label);
                }
            };
            ActionInk.bind(row);
            row.setOnClickListener(action);
            CarUi.add(panel, row);
        }
        dialog[0] = CarUi.dialog(activity, CarUi.tr(activity,
                        open ? "فتح في تطبيق خرائط" : "تطبيق الخرائط المفضل",
                        open ? "Open in a maps app" : "Preferred maps app"),
                panel);
    }

    private static void launch(Activity activity, String pkg, double lat, double lng, String label) {
        try {
            RoadMonitorService.ensure(activity);
            // When OfflineNavigation handles the request, no intent is built.
            if (OfflineNavigation.open(activity, pkg, lat, lng, label)) return;
            Intent intent;
            // Either coordinate being NaN or infinite means plain opening through openingIntent.
            if (!Double.isFinite(lat) || !Double.isFinite(lng)) {
                SplitNavigation.launch(activity, openingIntent(activity, pkg));
                return;
            }
            // Locale.US keeps a dot as the decimal separator with seven decimals, so lat 1.5
            // becomes 1.5000000.
            String point = java.lang.String.format(Locale.US, "%.7f,%.7f", lat, lng);
            if ("com.google.android.apps.maps".equals(pkg)) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + point + "&mode=d"));
            } else if ("com.waze".equals(pkg)) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://waze.com/ul?ll=" + point + "&navigate=yes"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + point));
                intent.setPackage(pkg);
                // Other apps get a google.navigation intent only if they resolve it; otherwise a
                // geo URI repeats the point as a query with the encoded label in parentheses,
                // treating a null label as empty.
                if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "geo:" + point + "?q=" + point + "(" + Uri.encode(
                                    label == null ? "" : label) + ")"));
            }
            // Re-applied because the two fixed-package intents and the geo fallback were created
            // without a package.
            intent.setPackage(pkg);
            SplitNavigation.launch(activity, intent);
        } catch (android.content.ActivityNotFoundException | SecurityException e) {
            // Only ActivityNotFoundException and SecurityException become this toast; other
            // exceptions from the steps above propagate.
            Toast.makeText(activity, CarUi.tr(activity,
                    "تعذر فتح هذا التطبيق", "Could not open this app"), Toast.LENGTH_SHORT).show();
        }
    }

    public static void addSettings(Activity activity, LinearLayout dashboard) {
        // The label is computed once when the button is added, so it shows the preference as it
        // was at that moment.
        CarUi.add(dashboard, CarUi.button(activity, CarUi.tr(activity,
                "تطبيق الخرائط: ", "Maps app: ") + preferredLabel(activity),
                () -> preferences(activity)));
    }
}
