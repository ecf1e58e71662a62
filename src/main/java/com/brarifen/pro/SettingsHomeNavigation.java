/*
 * Builds a Home control for the settings screen and rearranges the header's existing children
 * around it. install adds the button to the header's FrameLayout under a generated id. update
 * later finds that id, hides the passed header, sets the parent to 72dp tall, shows the back
 * button only when a tab is open, and narrows title fields so they clear both sides. fitTitle and
 * width share the compact rule (under 500dp wide), so titles leave room for the button's 48dp or
 * 120dp footprint. update stops early unless install already ran on the same parent.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SettingsHomeNavigation {
    /**
     * Generated once, when the class loads, so install and update agree on the id used to find the
     * button again.
     */
    private static final int BUTTON_ID = View.generateViewId();

    static boolean isSettings(Activity activity) {
        // Compares the runtime class name as a string, so a subclass with another name does not
        // match.
        return "com.brarifen.pro.SettingsActivity".equals(activity.getClass().getName());
    }


    /**
     * The icon is a 27dp square. The text label is added only on non-compact screens and is hidden
     * from accessibility, because the row's content description already carries it.
     */
    static View button(Activity activity, Runnable home) {
        String label = CarUi.tr(activity, "الرئيسية", "Home");
        LinearLayout button = CarUi.column(activity);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setContentDescription(label);
        button.setBackground(UnifiedSettings.clickable(activity, false));
        int icon = CarUi.dp(activity, 27);
        button.addView(new House(activity), new LinearLayout.LayoutParams(icon, icon));
        if (!compact(activity)) {
            TextView text = UnifiedSettings.text(activity, label, 15, true);
            text.setSingleLine();
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(CarUi.dp(activity, 6));
            button.addView(text, params);
        }
        ActionInk.bind(button);
        button.setOnClickListener(ignored -> home.run());
        return button;
    }

    static void install(Activity activity, FrameLayout root) {
        // Home finishes the activity, so pressing it closes settings and returns to whatever lies
        // beneath.
        View home = button(activity, activity::finish);
        home.setId(BUTTON_ID);
        home.setFocusableInTouchMode(false);
        home.setBackground(SettingsLayout.surface(activity, false, true));
        // The width comes from width(): 120dp on a 600dp-wide screen, 48dp below 500dp. update and
        // fitTitle reuse this value to offset the other header views.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width(activity),
                CarUi.dp(activity, 56), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        params.leftMargin = CarUi.dp(activity, 14);
        root.addView(home, params);
    }

    static void update(Activity activity, View header, int tab) {
        // The header must sit directly in a FrameLayout, the same container install added the Home
        // button to.
        if (!(header.getParent() instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) header.getParent();
        header.setVisibility(View.GONE);
        ViewGroup.LayoutParams rootParams = root.getLayoutParams();
        if (rootParams != null) {
            rootParams.height = CarUi.dp(activity, 72);
            root.setLayoutParams(rootParams);
        }
        View home = root.findViewById(BUTTON_ID);
        if (home == null) return;
        // A negative tab means no tab is open, so focus moves to Home and the back button is
        // hidden below.
        if (tab < 0) home.requestFocus();
        View back = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The back button is recognised by its content description; if several children match,
            // the last one wins.
            if ("settings_back".equals(child.getContentDescription())) back = child;
        }
        if (back instanceof Button) {
            Button backButton = (Button) back;
            backButton.setVisibility(tab >= 0 ? View.VISIBLE : View.GONE);
            backButton.setBackground(SettingsLayout.surface(activity, false, true));
            backButton.setText(CarUi.tr(activity,
                    !compact(activity) ? "رجوع  ‹" : "‹",
                    !compact(activity) ? "‹  Back" : "‹"));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) back.getLayoutParams();
            // This clears the Home button: its 14dp left margin plus its width, plus a 10dp gap.
            params.leftMargin = CarUi.dp(activity, 24) + width(activity);
            params.width = CarUi.dp(activity, compact(activity) ? 48 : 104);
            params.height = CarUi.dp(activity, 56);
            backButton.setTextSize(20);
            back.setLayoutParams(params);
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            if (!(root.getChildAt(i) instanceof EditText)) continue;
            EditText title = (EditText) root.getChildAt(i);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) title.getLayoutParams();
            // With density 1 on a 1080px, non-compact screen: sideSpace is 150, edge is 150, and
            // the width is min(370, 1080 − 300) = 370. On a compact 400dp screen: edge is max(94,
            // 78) = 94, and the width is 400 − 188 = 212.
            int screen = activity.getResources().getDisplayMetrics().widthPixels;
            int sideSpace = CarUi.dp(activity, 30) + width(activity);
            int edge = Math.max(CarUi.dp(activity, 94), sideSpace);
            params.width = Math.max(CarUi.dp(activity, 95),
                    Math.min(CarUi.dp(activity, 370), screen - edge * 2));
            params.height = CarUi.dp(activity, 56);
            title.setTextSize(20);
            title.setLayoutParams(params);
            title.setBackground(SettingsLayout.surface(activity, false, true));
        }
    }

    static void fitTitle(Activity activity, TextView title, int tab) {
        int screen = activity.getResources().getDisplayMetrics().widthPixels;
        // No trailing space is kept with no tab open, because the back button is hidden then;
        // otherwise the space matches the back button's slot.
        int trailing = tab < 0 ? 0 : (compact(activity) ? 48 : 94);
        int safeSide = CarUi.dp(activity, 48 + trailing) + width(activity);
        int minimum = CarUi.dp(activity, 80);
        // Tab 2, non-compact, density 1, 1280px wide: safeSide is 142 + 120 = 262, so the max
        // width is 1018. It never drops below 80dp.
        title.setMaxWidth(Math.max(minimum, screen - safeSide));
    }

    static int width(Activity activity) {
        return CarUi.dp(activity, compact(activity) ? 48 : 120);
    }

    private static boolean compact(Activity activity) {
        return activity.getResources().getConfiguration().screenWidthDp < 500;
    }

    /**
     * The path is defined in a 24×24 unit box, and onDraw scales it to the view's actual size.
     * Because of that, the 1.9 stroke width scales with the icon too.
     */
    private static final class House extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        House(Context context) {
            super(context);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
            path.moveTo(5, 9.5f); path.lineTo(5, 21); path.lineTo(19, 21);
            path.lineTo(19, 9.5f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.9f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Saving and restoring keeps the scale from leaking into drawing that happens after
            // this view.
            int state = canvas.save();
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // The colour is read on every draw, so the stroke follows whatever UnifiedSettings.ink
            // returns at draw time.
            paint.setColor(UnifiedSettings.ink());
            canvas.drawPath(path, paint);
            canvas.restoreToCount(state);
        }
    }
}
