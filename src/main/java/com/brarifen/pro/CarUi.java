/*
 * The launcher's basic view builders, shared by almost every screen. tr picks the Arabic or the
 * English text from the "lang" preference, Arabic unless it is "en", and column sets the matching
 * layout direction, so pages built from columns mirror with the language. color reads a palette
 * entry of Ui by its field name, the values that Ui.applyTheme fills, and falls back to the given
 * colour for a name Ui does not have. text, button, bg and selectable style views in those palette
 * colours; dialog and confirm show a themed panel whose content scrolls.
 */
package com.brarifen.pro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

/** Shared builders: language, sizes, palette colours, text, buttons and dialogs */
final class CarUi {
    /**
     * Only static members; the class is never instantiated.
     */
    private CarUi() {}

    /**
     * Any value except "en", including a missing key, gives the Arabic text. The preference is read
     * on every call, so a language change shows on the next build.
     */
    static String tr(Context context, String arabic, String english) {
        String lang = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("lang", "ar");
        return "en".equals(lang) ? english : arabic;
    }

    /**
     * Converts dp to whole pixels with rounding; at density 2, 14 dp becomes 28 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the static int field of Ui with this name, such as "BLUE", "SUB" or "CARD_TOP". A name
     * Ui does not have, or any other failure, returns the fallback.
     */
    static int color(String name, int fallback) {
        try {
            Field field = Class.forName("com.brarifen.pro.Ui").getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A vertical LinearLayout laid out right to left for Arabic and left to right for English.
     * Other builders copy its direction to follow the language.
     */
    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setLayoutDirection("en".equals(tr(context, "ar", "en"))
                ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        return column;
    }

    /**
     * Appends child at full width and its own height, 8 dp below the previous child.
     */
    static void add(LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), 8);
        parent.addView(child, params);
    }

    /**
     * Text in the palette's TEXT colour, size in sp; bold uses the bold face, otherwise the normal
     * one. Alignment follows the gravity the caller sets, starting at the column's direction.
     */
    static TextView text(Context context, CharSequence value, float size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color("TEXT", 0xFFFFFFFF));
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        view.setLineSpacing(0f, 1.1f);
        return view;
    }

    /**
     * A card-coloured button with the label as given (no capitals forced), at least 48 dp tall.
     * Each click runs action.
     */
    static Button button(Context context, CharSequence label, Runnable action) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        button.setTextColor(color("TEXT", 0xFFFFFFFF));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        button.setBackground(selectable(context, false));
        button.setStateListAnimator(null);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Card surface: a 14 dp rounded fill with a 1 dp border. Selected takes the selection fill and
     * an accent border. A new drawable each call, so callers may recolour it.
     */
    static GradientDrawable bg(Context context, boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected ? color("SEL_TOP", 0xFF14304A) : color("CARD_TOP", 0xFF10252E));
        drawable.setCornerRadius(dp(context, 14));
        drawable.setStroke(Math.max(1, dp(context, selected ? 2 : 1)),
                selected ? color("BLUE", 0xFF2F7BFF) : color("CARD_BORDER", 0xFF1D3944));
        return drawable;
    }

    /**
     * The card surface of bg for a tappable view: pressed and focused show the selected surface,
     * otherwise selected decides.
     */
    static StateListDrawable selectable(Context context, boolean selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, bg(context, true));
        drawable.addState(new int[]{android.R.attr.state_focused}, bg(context, true));
        drawable.addState(new int[]{}, bg(context, selected));
        return drawable;
    }

    /**
     * Removes key from map once view leaves its window, if the key still maps to value. A dialog's
     * entry in a map of open dialogs goes this way too when its activity is destroyed with the
     * dialog open and the dismiss listener never runs.
     */
    static <K, V> void removeOnDetach(View view, Map<K, V> map, K key, V value) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                if (map.get(key) == value) map.remove(key);
            }
        });
    }

    /**
     * Shows a panel with the title over content, which scrolls inside a ScrollView that sits in
     * the panel's LinearLayout (DockPreview relies on that nesting), and a close button at the
     * end. The panel is at most 640 dp wide and 86% of the screen high; content must have no
     * parent yet. Returns the shown dialog.
     */
    static Dialog dialog(Activity activity, String title, View content) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column(activity);
        int pad = dp(activity, 18);
        panel.setPadding(pad, dp(activity, 14), pad, dp(activity, 14));
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                color("BG_TOP", 0xFF0A1D26), color("BG_BOT", 0xFF040C11)});
        surface.setCornerRadius(dp(activity, 18));
        surface.setStroke(Math.max(1, dp(activity, 1)), color("CARD_BORDER", 0xFF1D3944));
        panel.setBackground(surface);
        TextView heading = text(activity, title, 20, true);
        heading.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        panel.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View line = new View(activity);
        line.setBackgroundColor(color("CARD_BORDER", 0xFF1D3944));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(activity, 1)));
        lineParams.topMargin = dp(activity, 10);
        lineParams.bottomMargin = dp(activity, 4);
        panel.addView(line, lineParams);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(content, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Weight 1 with a wrap height lets the list shrink to leave the close button on screen
        // when the panel reaches its height limit.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        add(panel, button(activity, tr(activity, "إغلاق", "Close"), dialog::dismiss));
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        FrameLayout holder = new FrameLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // The panel wraps its content up to the limit, then its scroll view takes the rest.
                int limit = Math.round(MeasureSpec.getSize(heightSpec) * 0.86f);
                panel.getLayoutParams().height = WRAP_CONTENT;
                super.onMeasure(widthSpec, heightSpec);
                if (panel.getMeasuredHeight() > limit) {
                    panel.getLayoutParams().height = limit;
                    super.onMeasure(widthSpec, heightSpec);
                }
            }
        };
        holder.addView(panel, new FrameLayout.LayoutParams(Math.min(dp(activity, 640), Math.round(width * 0.92f)),
                WRAP_CONTENT, Gravity.CENTER));
        holder.setOnClickListener(ignored -> dialog.dismiss());
        panel.setClickable(true);
        dialog.setContentView(holder);
        dialog.setOwnerActivity(activity);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(width, height);
            window.setDimAmount(0.7f);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Asks before an action: the message under the title, then the action button, highlighted,
     * above the dialog's Close button. The action closes the dialog first and then runs; Close
     * only closes it.
     */
    static void confirm(Activity activity, String title, String message, String actionLabel, Runnable action) {
        LinearLayout content = column(activity);
        TextView body = text(activity, message, 16, false);
        body.setTextColor(color("SUB", 0xFF9FB2BB));
        content.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        Dialog[] dialog = {null};
        Button go = button(activity, actionLabel, () -> {
            dialog[0].dismiss();
            action.run();
        });
        go.setBackground(bg(activity, true));
        add(content, go);
        dialog[0] = dialog(activity, title, content);
    }
}
