/*
 * Builds the styled panels and dialogs used by the maintenance screens. create() wraps a settings
 * panel in a rounded, theme-dependent background with an accent line; dialog() places that panel
 * in a scroll view, shows it and then sizes the window with fit(). fit() measures the panel at the
 * chosen width so short content gets a short dialog and long content scrolls inside the height
 * cap.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class MaintenancePanel {
    static LinearLayout create(
            Activity activity, String ar, String en, String icon) {
        LinearLayout root = ServiceSettingsUi.panel(activity, ar, en, icon);
        // The fill follows the day or night theme while the stroke colour stays the same.
        root.setBackground(shape(activity,
                ThemeProfiles.day(activity) ? 0xFFEFF8F5 : 0xFF08252A,
                0xFF73DBC7));
        View accent = new View(activity);
        accent.setBackgroundColor(0xFF75DFCF);
        LinearLayout.LayoutParams line =
                new LinearLayout.LayoutParams(-1, dp(activity, 2));
        line.bottomMargin = dp(activity, 10);
        root.addView(accent, line);
        return root;
    }

    static Dialog dialog(Activity activity, LinearLayout root) {
        return dialog(activity, root, 480);
    }

    static Dialog dialog(Activity activity, LinearLayout root, int maxDp) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroller = new ScrollView(activity);
        AppsUi.hideIndicator(scroller);
        scroller.addView(root);
        dialog.setContentView(scroller);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Sizing happens after show() so it applies to the window the dialog has just displayed.
        fit(activity, dialog, root, maxDp);
        return dialog;
    }

    static int dp(Activity activity, int value) {
        return CarUi.dp(activity, value);
    }

    static void fit(
            Activity activity, Dialog dialog, LinearLayout root, int maxDp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is maxDp converted to pixels, but never closer than 24 dp to the screen width, so
        // on a narrow screen the margin limit wins.
        int width = Math.min(dp(activity, maxDp), metrics.widthPixels - dp(activity, 24));
        // Height is the panel's natural height at that width, capped 58 dp below the screen
        // height; beyond the cap the scroll view takes over.
        int height = Math.min(panelHeight(root, width), metrics.heightPixels - dp(activity, 58));
        dialog.getWindow().setLayout(width, height);
    }

    private static int panelHeight(View view, int width) {
        int mWidth = View.MeasureSpec.makeMeasureSpec(
                width, View.MeasureSpec.EXACTLY);
        // Exact width with unspecified height makes the panel report the full height its content
        // needs.
        view.measure(mWidth, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    static void prominent(Activity activity, TextView button, boolean primary) {
        // Primary buttons get a light fill with dark text, secondary ones a dark fill with light
        // text; both share the stroke colour and a 54 dp minimum height.
        button.setTextColor(primary ? 0xFF06372E : 0xFF88EFD0);
        button.setBackground(shape(activity,
                primary ? 0xFF85EFBA : 0xFF103B3D, 0xFF78D9C3));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(activity, 54));
    }

    static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, AppStyle.radius(activity, 12)));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }
}
