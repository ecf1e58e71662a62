/*
 * Draws a speed arc of up to 230 degrees on a gauge and provides the dialogs that configure it.
 * draw reads the "mycar_pro" preferences on every frame, turns speed into a sweep with sweep,
 * picks the stroke colour with color, and strokes the arc with one shared static Paint. settings
 * builds the option dialog, and pick writes a single preference and then reopens settings so the
 * row labels show the new value. All preference keys here must match those that draw reads.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

/** A current-speed line; zero or unknown speed draws nothing. */
public final class SpeedLine {
    /**
     * Shared by every draw call and changed there on each call, so drawing is expected to happen
     * on one thread.
     */
    final static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final static RectF oval = new RectF();
    /**
     * Sweep in degrees from the most recent draw call. It is 0 when nothing was drawn.
     */
    static float lastSweep;

    /**
     * Returns 0 unless the line is enabled, a speed is present and kph is finite and positive.
     * Otherwise the sweep is 230 times the fraction of the scale, capped at 1. For example, 130 on
     * a scale of 260 gives 115 degrees, and any speed at or above the scale gives 230.
     */
    static float sweep(float kph, float scale, boolean hasSpeed, boolean enabled) {
        return enabled && hasSpeed && Float.isFinite(kph) && kph > 0F
                ? 230F * Math.min(1F, kph / scale) : 0F;
    }

    static int color(Context context) {
        // A non-zero colour from FullColorSettings overrides the named choice.
        int full = FullColorSettings.line(context);
        if (full != 0) return full;
        String c = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("speed_line_color", "auto");
        // Any unrecognised name, including the default "auto", falls through to
        // ControlColors.line.
        return c.equals("coral") ? 0xFFFF684A
                : c.equals("blue") ? 0xFF4F9DFF
                : c.equals("mint") ? 0xFF67EBBC
                : c.equals("white") ? 0xFFF3F7F9
                : c.equals("amber") ? 0xFFFFBF5B
                : c.equals("cyan") ? 0xFF43E2ED
                : c.equals("theme") ? ReadyThemes.accent(context)
                : ControlColors.line(context);
    }

    static void draw(View view, Canvas canvas, float cx, float cy, float radius, float kph, boolean imperial) {
        SharedPreferences prefs = view.getContext().getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // An em dash from HereBridge.speedText is taken to mean there is no current reading, which
        // hides the arc even when kph is non-zero.
        boolean hasSpeed = !"\u2014".equals(HereBridge.speedText(view, 0));
        // In imperial mode the speed is converted to mph and the full scale drops to 160. For
        // example, 100 kph becomes about 62.1 mph, which gives a sweep of about 89 degrees.
        float displaySpeed = imperial ? kph * 0.621371F : kph;
        lastSweep = sweep(displaySpeed, imperial ? 160F : 260F, hasSpeed,
                prefs.getBoolean("speed_line", true));
        if (lastSweep <= 0F) return;
        // The arc sits just inside the gauge radius.
        float inset = radius * 0.984F;
        oval.set(cx - inset, cy - inset, cx + inset, cy + inset);
        int widthMode = prefs.getInt("speed_line_width", 0);
        // Width modes: 1 is prominent (0.019 of the radius), 2 is fine (0.008), and any other
        // value is balanced (0.012). The result is floored at 1.5 px so small gauges still show a
        // line.
        float lineWidth = radius * (widthMode == 1 ? 0.019F : widthMode == 2 ? 0.008F : 0.012F);
        lineWidth = Math.max(1.5F, lineWidth);
        int color = color(view.getContext());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (prefs.getBoolean("speed_line_glow", true)) {
            // Two wider passes go underneath the main stroke and keep only its RGB. The first has
            // a lower alpha and 3.2 times the width, and the second has a higher alpha and 1.8
            // times the width.
            int translucent = (color & 0x00FFFFFF) | 0x22000000;
            paint.setColor(translucent);
            paint.setStrokeWidth(lineWidth * 3.2F);
            // Every arc starts at 155 degrees, measured clockwise from the 3 o'clock direction, so
            // a full sweep ends at 385 degrees.
            canvas.drawArc(oval, 155F, lastSweep, false, paint);
            paint.setColor((color & 0x00FFFFFF) | 0x44000000);
            paint.setStrokeWidth(lineWidth * 1.8F);
            canvas.drawArc(oval, 155F, lastSweep, false, paint);
        }
        paint.setColor(color);
        paint.setStrokeWidth(lineWidth);
        canvas.drawArc(oval, 155F, lastSweep, false, paint);
        // Leaves the shared paint in fill style with butt caps after the round-capped strokes.
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
    }

    static void settings(Activity a) {
        android.widget.LinearLayout box = UnifiedSettings.column(a);
        // Holder array so the row callbacks can reach the dialog. The dialog is only created at
        // the end, and the callbacks read d[0] when tapped.
        final Dialog[] d = new Dialog[1];
        SharedPreferences p = a.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        UnifiedSettings.toggle(a, box, "speed_line",
                CarUi.tr(a, "إظهار خط السرعة", "Show speed line"),
                "gauge", "speed_line", true);
        String[] colors = {"auto", "coral", "blue", "mint", "white", "amber", "cyan", "theme"};
        String[] colorAr = {"متباين تلقائيًا", "مرجاني", "أزرق", "نعناعي", "أبيض",
                "كهرماني", "سماوي", "لون الثيم"};
        String[] colorEn = {"Automatic contrast", "Coral", "Blue", "Mint", "White",
                "Amber", "Cyan", "Match theme"};
        String currentColor = p.getString("speed_line_color", "auto");
        UnifiedSettings.action(a, box, "speed_line_color",
                CarUi.tr(a, "لون الخط", "Line color"), "palette",
                CardStyleSettings.label(a, colors, colorAr, colorEn, currentColor),
                () -> pick(a, d[0], "speed_line_color", false, colors, colorAr, colorEn));
        String[] widths = {"0", "1", "2"};
        String[] widthAr = {"متوازن", "واضح", "رفيع"};
        String[] widthEn = {"Balanced", "Prominent", "Fine"};
        // The stored width is clamped to 0..2 so that it is always a valid index into the label
        // arrays.
        int width = Math.max(0, Math.min(2, p.getInt("speed_line_width", 0)));
        UnifiedSettings.action(a, box, "speed_line_width",
                CarUi.tr(a, "سُمك الخط", "Line thickness"), "gauge",
                CarUi.tr(a, widthAr[width], widthEn[width]),
                () -> pick(a, d[0], "speed_line_width", true, widths, widthAr, widthEn));
        UnifiedSettings.toggle(a, box, "speed_line_glow",
                CarUi.tr(a, "توهج خفيف", "Soft glow"), "sun", "speed_line_glow", true);
        box.addView(UnifiedSettings.text(a, CarUi.tr(a,
                "خاص بالثيمات الجاهزة. يتبع السرعة الفعلية ويختفي عند غياب قراءة GPS الصالحة.",
                "For ready themes. Follows actual speed and hides when a valid GPS reading is unavailable."),
                13, false));
        String title = CarUi.tr(a, "العداد · خط السرعة", "Speedometer · Speed line");
        SettingsLanding.speedLineSettings(box);
        d[0] = CarUi.dialog(a, title, box);
    }

    /**
     * Lists the values as rows and marks the current one with a check. When number is true, the
     * value is stored as an int parsed from the string and the current int is compared as text.
     * Otherwise the value is stored as a string with "auto" as the default.
     */
    private static void pick(Activity a, Dialog parent, String key, boolean number,
                             String[] values, String[] labelsAr, String[] labelsEn) {
        android.widget.LinearLayout box = UnifiedSettings.column(a);
        Dialog[] d = new Dialog[1];
        SharedPreferences p = a.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        String current = number ? p.getInt(key, 0) + "" : p.getString(key, "auto");
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            UnifiedSettings.add(a, box, UnifiedSettings.row(a, "option_" + value,
                    CarUi.tr(a, labelsAr[i], labelsEn[i]), number ? "gauge" : "palette",
                    UnifiedSettings.value(a, value.equals(current) ? "✓" : ""), () -> {
                SharedPreferences.Editor e = number ? p.edit().putInt(key, Integer.parseInt(value))
                        : p.edit().putString(key, value);
                e.apply();
                // Closes both this picker and the parent settings dialog, then rebuilds settings
                // so its rows show the saved choice.
                d[0].dismiss();
                parent.dismiss();
                settings(a);
            }));
        }
        d[0] = CarUi.dialog(a, CarUi.tr(a, number ? "سُمك الخط" : "لون الخط",
                number ? "Line thickness" : "Line color"), box);
    }
}
