/*
 * Styles the selectable chip TextViews in settings rows and draws a few small vector icons. choice
 * rebuilds a chip's background, colours, selection flag and text on every call, and puts a Mark
 * drawable at the start of the text: an animated check when selected, a plus for an empty custom
 * slot. delivery and group add layout tweaks that depend on AppStyle, and icon puts a symbol view
 * at the front of an alert delivery row. coolant strokes a fixed path built once in the static
 * initializer with a shared Paint whose colour is reset on each call.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SpeedControls {

    /**
     * Width 0 with weight 1 makes every chip in a row split the width equally, at a fixed 48dp
     * height with 3dp on each side.
     */
    public static void add(LinearLayout row, TextView option) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                dp(option, 48), 1f);
        params.setMarginStart(dp(option, 3));
        params.setMarginEnd(dp(option, 3));
        row.addView(option, params);
    }

    /**
     * value must be the bare label, because the mark character and a space are put in front of it;
     * passing text from an earlier choice call would add a second mark.
     */
    public static void choice(Activity activity, TextView option, CharSequence value,
                              boolean selected) {
        // Animates only when a chip turns selected while visible and reduced motion is off, so
        // repainting an already-selected chip does not replay the check.
        boolean animate = selected && !option.isSelected() && option.isShown()
                && !ActionInk.reduced(activity);
        boolean style = AppStyle.enabled(activity);
        boolean day = ThemeProfiles.day(activity);
        int accent = style ? (day ? 0xFF186455 : 0xFFA2E7D4) : (day ? 0xFF166294 : 0xFF9CDBFF);
        int color = selected ? accent : ThemeProfiles.ink(activity);
        int base = SettingsStyle.base(activity);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(option, style ? 19 : 10));
        shape.setColor(UnifiedSettings.blend(base, color, selected ? 0.19f
                : (style ? 0.055f : 0.015f)));
        shape.setStroke(dp(option, 1), selected ? accent
                : UnifiedSettings.blend(base, color, style ? 0.13f : 0.34f));
        option.setBackground(shape);
        option.setGravity(Gravity.CENTER);
        option.setPadding(dp(option, 2), 0, dp(option, 2), 0);
        option.setSelected(selected);
        option.setTextColor(color);
        // The custom chip is recognised only by the "speed_limit_custom" content description that
        // SpeedAlertSettings sets; another description means no plus mark.
        boolean customSlot = "speed_limit_custom".contentEquals(option.getContentDescription());
        Drawable mark = new Mark(option, color, selected, !selected && customSlot, animate);
        // The leading object character is replaced by the check or plus mark.
        SpannableString text = new SpannableString("\uFFFC " + value);
        // The span covers just the first character, the object placeholder, leaving the space and
        // value as plain text.
        text.setSpan(new ImageSpan(mark, ImageSpan.ALIGN_BASELINE), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        option.setText(text);
    }

    /**
     * The path sits around its own origin, so left and top place that origin rather than a corner,
     * and width / 42 maps 42 path units onto width; save and restoreToCount undo the translate and
     * scale.
     */
    public static void coolant(Canvas canvas, String text, float left, float top,
                               float width, int color) {
        int save = canvas.save();
        canvas.translate(left, top);
        float scale = width / 42f;
        canvas.scale(scale, scale);
        paint.setColor(color);
        canvas.drawPath(coolant, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Applies choice, then tightens side margins to 1dp under AppStyle; if the chip has no layout
     * params yet, the margins are left alone.
     */
    public static void delivery(Activity activity, TextView option, CharSequence value,
                                boolean selected) {
        choice(activity, option, value, selected);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) option.getLayoutParams();
        if (params != null) {
            int margin = AppStyle.enabled(activity) ? 1 : 3;
            params.setMarginStart(dp(option, margin));
            params.setMarginEnd(dp(option, margin));
            option.setLayoutParams(params);
        }
    }

    static int dp(View view, int value) {
        return CarUi.dp(view.getContext(), value);
    }

    /**
     * Baseline alignment is always turned off; the rounded backdrop and padding appear only when
     * AppStyle is enabled.
     */
    public static void group(Activity activity, LinearLayout group) {
        group.setBaselineAligned(false);
        if (!AppStyle.enabled(activity)) return;
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(group, 26));
        shape.setColor(UnifiedSettings.blend(SettingsStyle.base(activity),
                ThemeProfiles.ink(activity), 0.055f));
        group.setBackground(shape);
        group.setPadding(dp(group, 3), dp(group, 2), dp(group, 3), dp(group, 2));
    }

    /**
     * Maps a delivery option to a symbol name after removing the "alert_delivery_" prefix, e.g.
     * "alert_delivery_gps" becomes "gps" and then "pin"; unlisted tokens go to
     * AlertBannerSymbols.forVehicleAlert.
     */
    public static void icon(LinearLayout switcher, String option) {
        String token = option.replace("alert_delivery_", "");
        String mark = "speed".equals(token) || "road".equals(token) ? "gauge"
                : "gps".equals(token) ? "pin"
                : "navigation".equals(token) ? "navigation"
                : "alerts_tires".equals(token) ? "tire" : AlertBannerSymbols.forVehicleAlert(token);
        // Works on the switcher's last child, which must be a LinearLayout, so call this right
        // after adding that option's row.
        LinearLayout row = (LinearLayout) switcher.getChildAt(switcher.getChildCount() - 1);
        // The symbol is drawn centred at 88% of the shorter side, and its colour is looked up on
        // every draw so a theme change shows on the next redraw.
        View drawn = new View(row.getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                AlertBannerSymbols.draw(canvas, mark, getWidth() / 2f, getHeight() / 2f,
                        Math.min(getWidth(), getHeight()) * .88f, symbolColor(this, mark));
            }
        };
        // The icon is decorative and hidden from accessibility services.
        drawn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(row, 29), dp(row, 29));
        params.setMarginEnd(dp(row, 8));
        // Index 0 places the 29dp icon before the row's existing children.
        row.addView(drawn, 0, params);
    }

    /**
     * Five symbols have fixed day and night colours; any other symbol uses the interface accent.
     */
    private static int symbolColor(View view, String identifier) {
        boolean day = ThemeProfiles.day(view.getContext());
        switch (identifier) {
            case "thermometer": return day ? 0xFF94415E : 0xFFF1A9BC;
            case "battery": return day ? 0xFF21665A : 0xFF90DBBF;
            case "fuel": return day ? 0xFF855719 : 0xFFEFBD78;
            case "engine": return day ? 0xFF945526 : 0xFFEDA97C;
            case "tire": return day ? 0xFF37678A : 0xFF9ACFF4;
            default: return InterfaceSettingsTabs.accent(view.getContext());
        }
    }

    /**
     * Shared by every coolant call; style, width, cap and join are set once below, and only the
     * colour changes per call.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path coolant = new Path();

    static {
        coolant.moveTo(-1f, 3f);
        coolant.lineTo(-1f, -14f);
        coolant.moveTo(0f, -13f);
        coolant.lineTo(6f, -13f);
        coolant.moveTo(0f, -8f);
        coolant.lineTo(5f, -8f);
        coolant.moveTo(0f, -3f);
        coolant.lineTo(5f, -3f);
        coolant.addCircle(-1f, 4f, 3.5f, Path.Direction.CW);
        // Two wavy lines under the thermometer.
        for (int y : new int[]{11, 16}) {
            coolant.moveTo(-17f, y);
            for (int x = -17; x < 15; x += 8) {
                coolant.rQuadTo(2f, -3f, 4f, 0f);
                coolant.rQuadTo(2f, 3f, 4f, 0f);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Check mark for selected options, or a plus for the empty custom option. */
    private static final class Mark extends Drawable {
        private final TextView view;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path stroke = new Path();
        private final boolean checked;
        private final boolean add;
        /**
         * Zero means no animation, and the check is drawn complete at once.
         */
        private final long started;

        Mark(TextView view, int color, boolean checked, boolean add, boolean animate) {
            this.view = view;
            this.checked = checked;
            this.add = add;
            started = animate ? SystemClock.uptimeMillis() : 0L;
            // ImageSpan sizes the mark from these bounds, giving a 16dp square.
            int size = dp(view, 16);
            setBounds(0, 0, size, size);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(2f);
        }

        @Override public void draw(Canvas canvas) {
            // A mark that is neither checked nor a plus draws nothing but still takes its space,
            // so labels line up across chips.
            if (!checked && !add) return;
            int save = canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Scales the canvas so drawing uses a 16 by 16 unit grid whatever the bounds.
            canvas.scale(getBounds().width() / 16f, getBounds().height() / 16f);
            if (add) {
                canvas.drawLine(3f, 8f, 13f, 8f, paint);
                canvas.drawLine(8f, 3f, 8f, 13f, paint);
            } else {
                // The check is drawn in over 160 ms: short arm first, then the long one.
                float raw = started == 0L ? 1f : Math.min(1f,
                        (SystemClock.uptimeMillis() - started) / 160f);
                // The short arm fills during the first 35% of the time and the long arm over the
                // rest: at 56 ms raw is 0.35, so the short arm is full and the long one has not
                // begun; at 108 ms the long arm is half drawn.
                float shortArm = Math.min(1f, raw / .35f);
                float longArm = Math.max(0f, (raw - .35f) / .65f);
                stroke.rewind();
                stroke.moveTo(1.8f, 8f);
                stroke.lineTo(1.8f + 4f * shortArm, 8f + 4f * shortArm);
                // At longArm 1 the long arm ends at (13.8, 3).
                if (longArm > 0f) stroke.lineTo(5.8f + 8f * longArm, 12f - 9f * longArm);
                canvas.drawPath(stroke, paint);
                // Requests another frame until the check is done; since started is set in the
                // constructor, timing runs from the choice call.
                if (raw < 1f) view.postInvalidateOnAnimation();
            }
            canvas.restoreToCount(save);
        }

        @Override public void setAlpha(int value) { paint.setAlpha(value); }
        @Override public void setColorFilter(ColorFilter value) {
            paint.setColorFilter(value);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
