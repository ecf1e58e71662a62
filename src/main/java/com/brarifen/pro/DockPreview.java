/*
 * Shows the bottom-bar shortcut settings in a dialog with a live mock-up of the five-slot bar
 * beneath them. show moves the dock_0 to dock_4 rows out of the vehicle settings that
 * UnifiedSettings.vehicle builds, puts them in the dialog, and adds the preview after the dialog's
 * scroll view. A preference listener rebuilds both parts whenever a dock_ key changes while the
 * dialog is showing, and dismissal removes it. Each cell resolves its slot through DockApps, so
 * automatically chosen apps appear as on the real bar.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class DockPreview {
    /**
     * Glyph names by slot index 0 to 4; their order must follow the dock_ key numbering.
     */
    private static final String[] SYMBOLS = {"radio", "music", "grid", "phone", "pin"};

    static void show(Activity activity) {
        LinearLayout root = CarUi.column(activity);
        LinearLayout preview = CarUi.column(activity);
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        populateRows(activity, root);
        populatePreview(activity, preview, prefs);
        Dialog dialog = CarUi.dialog(activity, CarUi.tr(activity,
                "اختصارات الشريط السفلي", "Bottom bar shortcuts"), root);
        // Assumes CarUi.dialog wraps root in a ScrollView inside a LinearLayout panel; the casts
        // throw if that nesting differs.
        ScrollView scroll = (ScrollView) root.getParent();
        LinearLayout panel = (LinearLayout) scroll.getParent();
        // Placed after the scroll view so the preview stays fixed while the rows scroll.
        panel.addView(preview, panel.indexOfChild(scroll) + 1,
                new LinearLayout.LayoutParams(-1, -2));
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (changed, key) -> {
                    // Keys outside dock_ and changes after the dialog closes are ignored; a null
                    // key is skipped.
                    if (key != null && key.startsWith("dock_") && dialog.isShowing()) {
                        // Rebuilding empties the rows, so the offset is saved first and restored
                        // by a post after the next layout, when the content is tall enough again.
                        int position = scroll.getScrollY();
                        populateRows(activity, root);
                        populatePreview(activity, preview, changed);
                        scroll.post(() -> scroll.scrollTo(0, position));
                    }
                };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Without this, the listener, which holds the activity and views, would stay registered
        // after the dialog closes.
        dialog.setOnDismissListener(ignored ->
                prefs.unregisterOnSharedPreferenceChangeListener(listener));
    }

    private static void populatePreview(Activity activity, LinearLayout preview,
                                        SharedPreferences prefs) {
        preview.removeAllViews();
        TextView header = UnifiedSettings.text(activity,
                CarUi.tr(activity, "معاينة الشريط", "Bar preview"), 15, true);
        header.setTextColor(CarUi.color("SUB", 0xffaac1c5));
        header.setPadding(0, dp(activity, 5), 0, dp(activity, 6));
        preview.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout dock = new LinearLayout(activity);
        // Forced left-to-right so slot 0 stays leftmost even under a right-to-left language.
        dock.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        dock.setGravity(Gravity.CENTER_VERTICAL);
        dock.setPadding(dp(activity, 7), 0, dp(activity, 7), 0);
        GradientDrawable background = UnifiedSettings.surface(activity, false);
        background.setCornerRadius(dp(activity, 28));
        dock.setBackground(background);
        dock.setContentDescription("dock_preview");
        preview.addView(dock, new LinearLayout.LayoutParams(-1, dp(activity, 62)));
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (i != 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(CarUi.color("CARD_BORDER", 0xff33575c));
                dock.addView(divider, new LinearLayout.LayoutParams(
                        dp(activity, 1), dp(activity, 27)));
            }
            // Zero width with weight 1 splits the width left after the 1 dp dividers equally among
            // the five cells.
            dock.addView(cell(activity, prefs, i),
                    new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    /**
     * Rows are found by content description dock_0 to dock_4 and moved in slot order; a row that
     * is not found is skipped.
     */
    private static void populateRows(Activity activity, LinearLayout parent) {
        parent.removeAllViews();
        LinearLayout source = CarUi.column(activity);
        UnifiedSettings.vehicle(activity, source);
        for (int i = 0; i < SYMBOLS.length; i++) {
            for (int j = 0; j < source.getChildCount(); j++) {
                View row = source.getChildAt(j);
                if (("dock_" + i).equals(row.getContentDescription())) {
                    // A view can have only one parent, so it is detached from source before being
                    // added.
                    source.removeViewAt(j);
                    parent.addView(row, row.getLayoutParams());
                    break;
                }
            }
        }
    }

    private static View cell(Activity activity, SharedPreferences prefs, int slot) {
        LinearLayout cell = CarUi.column(activity);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(activity, 3), 0, dp(activity, 3), 0);
        FrameLayout holder = new FrameLayout(activity);
        int icon = dp(activity, 23);
        cell.addView(holder, new LinearLayout.LayoutParams(icon, icon));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                icon, icon, Gravity.CENTER);
        // Starts from the slot defaults; a package that resolves below replaces them with the
        // app's own icon and label.
        String label = DockSupport.defaultLabel(activity, slot);
        String symbol = DockApps.defaultSymbol(activity, slot, SYMBOLS[slot]);
        String packageName = DockApps.packageFor(activity, slot, prefs.getString(
                "dock_" + slot, ""));
        boolean drawable = false;
        if (packageName != null && !packageName.isEmpty()) {
            PackageManager packages = activity.getPackageManager();
            try {
                ApplicationInfo info = packages.getApplicationInfo(packageName, 0);
                ImageView app = new ImageView(activity);
                app.setImageDrawable(packages.getApplicationIcon(info));
                app.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.addView(app, params);
                label = packages.getApplicationLabel(info).toString();
                drawable = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Reached when no package is set or getApplicationInfo threw NameNotFoundException, so the
        // slot shows its glyph.
        if (!drawable) holder.addView(new UnifiedSettings.Glyph(activity, symbol), params);
        TextView text = UnifiedSettings.text(activity, label, 13, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(-1, -2);
        textParams.topMargin = dp(activity, 3);
        cell.addView(text, textParams);
        return cell;
    }

    private static int dp(Context context, float value) {
        return CarUi.dp(context, value);
    }
}
