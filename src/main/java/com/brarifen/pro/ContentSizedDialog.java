/*
 * Shows a plain, untitled-window dialog with a heading, the given content in a scroll view and one
 * dismiss button. When the content is a vehicle-options picker and the app style is on, its rows
 * are flattened onto one background with thin separators. The width is fixed after `show`, once
 * the window exists.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Scrollable dialog that wraps the given content, with a capped width. */
public final class ContentSizedDialog {
    private ContentSizedDialog() {}

    public static Dialog show(Activity activity, String title, View content) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = CarUi.dp(activity, 16f);
        int gap = CarUi.dp(activity, 12f);
        LinearLayout root = CarUi.column(activity);
        root.setPadding(pad, gap, pad, gap);
        root.setBackground(CarUi.bg(activity, false));
        root.addView(CarUi.text(activity, title, 18, true));
        // A picker is recognised by a descendant tagged with the vehicle-options tag.
        boolean picker = content instanceof LinearLayout
                && content.findViewWithTag("mycar_vehicle_options") != null;
        if (picker && AppStyle.enabled(activity)) {
            LinearLayout options = (LinearLayout) content;
            options.setBackground(CarUi.bg(activity, false));
            options.setClipToOutline(true);
            // Walking backwards lets a separator be inserted at i without shifting rows not yet
            // visited; three options become opt0, sep, opt1, sep, opt2, with none before the
            // first.
            for (int i = options.getChildCount() - 1; i >= 0; i--) {
                options.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                if (i > 0) {
                    View separator = new View(activity);
                    separator.setBackgroundColor(0x40689196);
                    options.addView(separator, i, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, CarUi.dp(activity, 1f)));
                }
            }
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // Weight 1 with wrapped height lets the scroll area take the space left over by the title
        // and button.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2, 1);
        scrollParams.topMargin = gap;
        root.addView(scroll, scrollParams);
        // A picker gets "Close", any other content gets "Cancel".
        CarUi.add(root, CarUi.button(activity, CarUi.tr(activity, picker ? "إغلاق" : "إلغاء",
                picker ? "Close" : "Cancel"), dialog::dismiss));
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int parentWidth = activity.getWindow().getDecorView().getWidth();
            // The parent decor can still have zero width before layout, so the display width is
            // used instead.
            if (parentWidth <= 0) parentWidth = activity.getResources().getDisplayMetrics().widthPixels;
            int maximum = Math.min(CarUi.dp(activity, 540f), parentWidth - gap * 2);
            // The width is at least 1 pixel even when the parent is narrower than the margins.
            window.setLayout(Math.max(1, maximum), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }
}
