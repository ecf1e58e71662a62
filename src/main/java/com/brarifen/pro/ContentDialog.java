/*
 * Builds AlertDialogs in the app's theme: `create` forces the dialog's views to exist, then
 * `style` recolours the window, title, message, buttons and list. List rows made later by the
 * adapter get styled through a hierarchy listener and a global-layout listener, both of which call
 * `row`. The tag set in `row` stops a view from being styled twice.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

final class ContentDialog extends AlertDialog.Builder {
    private final Activity activity;

    ContentDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    private void row(View view, boolean ios, int ink, int accent) {
        // The true tag marks a row as already styled, so repeated layout passes and recycled rows
        // skip it; views that are not TextViews are left alone.
        if (Boolean.TRUE.equals(view.getTag()) || !(view instanceof TextView)) return;
        view.setTag(true);
        TextView row = (TextView) view;
        row.setTextColor(ink);
        row.setTextSize(16);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        row.setPaddingRelative(dp(15), dp(5), dp(15), dp(5));
        row.setMinHeight(dp(48));
        row.setBackground(ios
                ? ServiceSettingsUi.surface(activity, false)
                : SettingsStyle.control(activity, false));
        if (row instanceof CheckedTextView) {
            ((CheckedTextView) row).setCheckMarkTintList(ColorStateList.valueOf(accent));
        }
    }

    private void style(AlertDialog alert) {
        Window window = alert.getWindow();
        // Without a window nothing is styled.
        if (window == null) return;
        int surface = SettingsStyle.base(activity);
        int ink = ThemeProfiles.ink(activity);
        int accent = InterfaceSettingsTabs.accent(activity);
        boolean ios = AppStyle.enabled(activity);

        GradientDrawable background = new GradientDrawable();
        background.setColor(UnifiedSettings.blend(surface, ink, .055f));
        background.setCornerRadius(dp(ios ? 25 : 11));
        background.setStroke(dp(1), UnifiedSettings.blend(surface, ink, .24f));
        window.setBackgroundDrawable(background);
        window.getDecorView().setClipToOutline(true);
        // Arabic switches the whole dialog to right-to-left layout.
        window.getDecorView().setLayoutDirection(
                CarUi.tr(activity, "ar", "en").equals("ar")
                        ? View.LAYOUT_DIRECTION_RTL
                        : View.LAYOUT_DIRECTION_LTR);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is 520dp at most but leaves 14dp on each side on narrow screens.
        window.setLayout(Math.min(dp(520), width - dp(28)),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // The title has no public id, so it is looked up by the platform's resource name and
        // skipped when not found.
        TextView title = alert.findViewById(activity.getResources().getIdentifier(
                "alertTitle", "id", "android"));
        if (title != null) {
            title.setTextColor(ink);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            title.setTextSize(20);
        }
        TextView message = alert.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(ink);

        // The loop runs from the neutral to the positive constant, which covers all three standard
        // buttons; hidden ones are skipped.
        for (int button = DialogInterface.BUTTON_NEUTRAL;
                button <= DialogInterface.BUTTON_POSITIVE; button++) {
            Button action = alert.getButton(button);
            if (action == null || action.getVisibility() != View.VISIBLE) continue;
            action.setBackground(SettingsStyle.control(activity, false));
            // Disabled buttons use the secondary colour and all other states use the accent.
            action.setTextColor(new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled}, new int[0]
            }, new int[]{ThemeProfiles.sub(activity), accent}));
            action.setAllCaps(false);
            action.setMinHeight(dp(44));
            action.setMinimumHeight(dp(44));
        }

        ListView list = alert.getListView();
        if (list == null) return;
        list.setPadding(dp(12), dp(5), dp(12), dp(5));
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(ios ? 2 : 5));
        // Rows are created by the adapter after styling, so new children are caught as they are
        // added.
        list.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                row(child, ios, ink, accent);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // Each layout pass also covers rows that were attached without a hierarchy callback;
        // tagged rows return at once.
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                row(list.getChildAt(i), ios, ink, accent);
            }
        });
    }

    @Override
    public AlertDialog create() {
        AlertDialog alert = super.create();
        // Creating the dialog now builds its views, so `findViewById`, `getButton` and
        // `getListView` can return views before it is shown.
        alert.create();
        style(alert);
        return alert;
    }
}
