/*
 * Adds a projection-app row to a settings list and keeps its text in step with the saved choice.
 * attach builds the row and fills it. Tapping the row runs choose, which lists launcher apps from
 * installed with known projection apps first and stores the picked component under
 * projection_app_component. selection reads that key back and drops it if the component is no
 * longer launchable. refresh writes the resulting label into the row's secondary text.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ProjectionSettings {
    private static final String CHOICE = "projection_app_component";
    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Each is null until addRow installs it, which is why refresh checks before writing.
     */
    private TextView openName, selectedName, launchValue;

    private ProjectionSettings(Activity activity) {
        this.activity = activity;
        prefs = UnifiedSettings.prefs(activity);
    }

    static void add(Activity activity, LinearLayout list) {
        new ProjectionSettings(activity).attach(list);
    }

    /**
     * The row's value text is expected at child index 1; when it is there, it is wrapped in a
     * column with a second line below it for the app name.
     */
    private void addRow(LinearLayout list, String key, String ar, String en,
                        LinearLayout value, Runnable click, boolean selection) {
        LinearLayout row = UnifiedSettings.row(activity, key, ar, en, value, click);
        View oldValueView = row.getChildAt(1);
        // If child 1 is not a TextView, the row is added as built and no name label is captured.
        if (oldValueView instanceof TextView) {
            ViewGroup.LayoutParams valueParams = oldValueView.getLayoutParams();
            LinearLayout textColumn = CarUi.column(activity);
            // tr returns its first argument in Arabic, so comparing the result to "ar" detects the
            // Arabic interface and sets the column to RTL to match.
            boolean arabicValue = "ar".equals(tr("ar", "en"));
            textColumn.setLayoutDirection(arabicValue
                    ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            int side = CarUi.dp(activity, 12);
            textColumn.setPaddingRelative(side, CarUi.dp(activity, 8),
                    side, CarUi.dp(activity, 8));

            // The original view is removed before it is re-added inside the column, since a view
            // can have only one parent; the column takes its old layout params and position.
            row.removeViewAt(1);
            TextView primary = (TextView) oldValueView;
            primary.setPadding(0, 0, 0, 0);
            primary.setMaxLines(2);
            primary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            primary.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            primary.setTextDirection(arabicValue ? View.TEXT_DIRECTION_RTL
                    : View.TEXT_DIRECTION_LTR);
            textColumn.addView(primary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView secondary = UnifiedSettings.text(activity, "", 13, false);
            secondary.setTextColor(ThemeProfiles.sub(activity));
            secondary.setMaxLines(2);
            secondary.setEllipsize(TextUtils.TruncateAt.END);
            secondary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            secondary.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            textColumn.addView(secondary, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(textColumn, 1, valueParams);
            // attach passes true, so the app name goes to selectedName.
            if (selection) selectedName = secondary; else openName = secondary;
        }
        UnifiedSettings.add(activity, list, row);
        ViewGroup.LayoutParams params = row.getLayoutParams();
        // Height switches to wrap content so a two-line name can grow the row, while the minimum
        // keeps it no shorter than other settings rows.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        row.setLayoutParams(params);
        row.setMinimumHeight(CarUi.dp(activity, SettingsSizing.height(activity)));
    }

    private String appLabel(ComponentName component) {
        PackageManager manager = activity.getPackageManager();
        try {
            return manager.getApplicationLabel(manager.getApplicationInfo(
                    component.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException missing) {
            return component.getPackageName();
        }
    }

    private void attach(LinearLayout list) {
        addRow(list, "projection_select", "تطبيق الربط", "Projection app",
                value(), this::choose, true);
        refresh();
    }

    private void choose() {
        List<Choice> apps = installed();
        // With no candidates, a toast is shown instead of an empty dialog.
        if (apps.isEmpty()) {
            Toast.makeText(activity, tr("لا توجد تطبيقات ربط ظاهرة على المسجل.",
                    "No visible apps on the head unit."), Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) labels[i] = apps.get(i).label;
        new ContentDialog(activity)
                .setTitle(tr("اختر تطبيق الربط", "Choose projection app"))
                .setItems(labels, (dialog, which) -> {
                    ComponentName component = apps.get(which).component;
                    // The app may have been removed or disabled while the dialog was open; in that
                    // case nothing is saved and the row is just redrawn.
                    if (!ProjectionApps.isLaunchable(activity, component)) {
                        refresh();
                        return;
                    }
                    prefs.edit()
                            .putString(CHOICE, component.flattenToString()).apply();
                    refresh();
                })
                .setNegativeButton(tr("إلغاء", "Cancel"), null)
                .show();
    }

    private List<Choice> installed() {
        PackageManager manager = activity.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, Choice> result = new LinkedHashMap<>();
        // Known projection apps go in first and are keyed by package, so the later scan skips
        // their packages and each package appears at most once.
        for (ComponentName known : ProjectionApps.knownCarPlay(activity)) {
            result.put(known.getPackageName(), new Choice(
                    known, appLabel(known), true));
        }
        List<ResolveInfo> results = manager.queryIntentActivities(query, 0);
        for (ResolveInfo resolve : results) {
            ActivityInfo info = resolve.activityInfo;
            if (!ProjectionApps.usable(info)) continue;
            if (activity.getPackageName().equals(info.packageName)) continue;
            if (result.containsKey(info.packageName)) continue;
            Intent launch = manager.getLaunchIntentForPackage(info.packageName);
            // If the package's launch intent carries the LAUNCHER category, its component is used;
            // otherwise the activity found by the scan is used.
            ComponentName component = launch == null || !launch.hasCategory(
                    Intent.CATEGORY_LAUNCHER ) ?
                    new ComponentName(info.packageName, info.name) : launch.getComponent();
            // A launch intent that points into another package is skipped.
            if (component == null
                    || !info.packageName.equals(component.getPackageName())) continue;
            String label = appLabel(component);
            result.put(info.packageName, new Choice(
                    component, label, ProjectionApps.suggested(label)));
        }
        List<Choice> choices = new ArrayList<>(result.values());
        // Negating suggested sorts true before false, so suggested apps come first, and each group
        // is ordered by label with the locale's Collator.
        choices.sort(Comparator.comparing((Choice choice) -> !choice.suggested)
                .thenComparing(choice -> choice.label,
                        Collator.getInstance()));
        return choices;
    }

    private void open() {
        ComponentName component = selection();
        if (component != null && ProjectionApps.launchSelected(activity, component)) return;
        refresh();
        choose();
    }

    private void refresh() {
        ComponentName component = selection();
        String label = component == null ? tr("اختر تطبيق الربط", "Choose a projection app")
                : appLabel(component);
        if (openName != null) openName.setText(label);
        if (selectedName != null) selectedName.setText(label);
        if (launchValue != null) launchValue.setText(component == null
                ? tr("اختيار", "Choose") : tr("فتح", "Open"));
    }

    private ComponentName selection() {
        String saved = prefs.getString(CHOICE, "");
        // A saved choice that is no longer launchable yields null; the known apps are used only
        // when nothing has been saved.
        if (!saved.isEmpty()) {
            ComponentName choice = ComponentName.unflattenFromString(saved);
            return ProjectionApps.isLaunchable(activity, choice) ? choice : null;
        }
        List<ComponentName> known = ProjectionApps.knownCarPlay(activity);
        // Defaults to the first known app, ZLINK before AUTOKIT.
        return known.isEmpty() ? null : known.get(0);
    }

    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }

    private LinearLayout value() {
        return (LinearLayout) UnifiedSettings.valueControl(
                activity, tr("تغيير", "Change"));
    }

    private static final class Choice {
        final ComponentName component;
        final String label;
        final boolean suggested;

        Choice(ComponentName component, String label, boolean suggested) {
            this.component = component;
            this.label = label;
            this.suggested = suggested;
        }
    }
}
