/*
 * Paints the player card background onto a canvas in one of three looks (clear, compact or glass),
 * adds a thin rounded border for every look except clear, and draws a small source badge. normal
 * and preset pick the design and day flag and pass them to render. render first runs the design
 * through effective, which can swap it while the shared temporary flag is set. All drawing shares
 * one static Paint, one static border rect and a cached gradient, so INK's style and shader carry
 * over from one call to the next. refreshSettings walks a window's views and asks each dashboard
 * preview to redraw its player frame.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

final class PlayerSurface {

    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF BORDER = new RectF();
    /**
     * Cache key for the gradient is the day flag, the tint and the rect's top and bottom. x is
     * left out because the gradient runs straight down (x0 = x1 = 0).
     */
    private static LinearGradient gradient;
    private static boolean gradientDay;
    private static int gradientTint;
    private static float gradientTop, gradientBottom;
    /**
     * usbTrack holds the AudioCenter.usb result for checkedPath, so the lookup runs again only
     * when AudioCenter.path changes.
     */
    private static boolean usbTrack;
    private static String checkedPath;
    /**
     * While this is set, effective swaps the design for live, attached views. reset clears it and
     * toggle flips it.
     */
    private static boolean temporary;

    static final String SIMPLE = "clear";
    static final String MEDIUM = "compact";
    static final String GLASS = "glass";

    static void normal(PlayerDesigns.Frame f, Canvas canvas, RectF r, boolean day) {
        // Example: a 200x60 rect gives min(15, 5) = 5.
        float padding = Math.min(r.height() * 0.25F, r.width() * 0.025F);
        render(f, canvas, r, PlayerDesigns.mode(f.ctx), day, padding);
        // Stops here if classic handled the frame, or if the rect is under 40 px tall and too
        // short for the wave.
        if (PlayerLine.classic(f, canvas, r) || r.height() < 40) return;
        boolean light = SystemHealth.light(f.ctx);
        // The wave spans 36% to 64% of the width and sits 84% of the way down. Its int argument is
        // 32 in light mode and 60 otherwise.
        f.wave(canvas, r.left + r.width() * 0.36F, r.left + r.width() * 0.64F, r.top + r.height() * 0.84F,
               r.height() * 0.065F, light ? 32 : 60, true);
    }

    static void preset(PlayerDesigns.Frame f, Canvas canvas, RectF r, String design, float padding) {
        render(f, canvas, r, design, ThemeProfiles.day(f.ctx), padding);
    }

    static void render(PlayerDesigns.Frame f, Canvas canvas, RectF r, String design, boolean day, float padding) {
        float radius = corner(f.ctx, r);
        // Previews, frames with no view and detached views always get the design unchanged, so
        // toggle only affects live on-screen cards.
        String shown = effective(design, f.preview || f.view == null || !f.view.isAttachedToWindow());
        int tint = f.accent;
        INK.setStyle(Paint.Style.FILL);
        INK.setShader(null);
        if (GLASS.equals(shown)) {
            // A new LinearGradient is built only when one of the cached key values differs from
            // the current call.
            if (gradient == null || gradientDay != day || gradientTint != tint
                    || gradientTop != r.top || gradientBottom != r.bottom) {
                gradientDay = day;
                gradientTint = tint;
                gradientTop = r.top;
                gradientBottom = r.bottom;
                int[] glass = day
                    ? new int[] {-100663297, -236523533, -439886357}
                    : new int[] {-313692802, -500611496, -452190935};
                // Each stop is blended toward the accent with PlayerColors.tint: amount 7 by day,
                // 15 at night.
                for (int i = 0; i < glass.length; i++)
                    glass[i] = PlayerColors.tint(glass[i], tint, day ? 7 : 15);
                gradient = new LinearGradient(0, gradientTop, 0, gradientBottom, glass,
                        new float[] {0, 0.34F, 1}, Shader.TileMode.CLAMP);
            }
            INK.setAlpha(255);
            INK.setShader(gradient);
        } else if (MEDIUM.equals(shown)) {
            INK.setColor(PlayerColors.tint(day ? -85397003 : -98816456, tint, day ? 7 : 13));
        } else {
            INK.setColor(PlayerColors.tint(day ? -1259341832 : -1576332004, tint, 6));
        }
        canvas.drawRoundRect(r, radius, radius, INK);
        // Clears the shader so the border stroke, and later users of INK, draw in a flat colour.
        INK.setShader(null);
        if (SIMPLE.equals(shown)) return;
        INK.setStyle(Paint.Style.STROKE);
        INK.setStrokeWidth(1);
        int edge = GLASS.equals(shown)
                ? (day ? -8147020 : -6565408)
                : (day ? -5849926 : -10322552);
        INK.setColor(PlayerColors.tint(edge, tint, 46));
        BORDER.set(r);
        // Insetting by .65 keeps the 1 px stroke inside the filled shape instead of half outside
        // r.
        BORDER.inset(.65F, .65F);
        canvas.drawRoundRect(BORDER, radius, radius, INK);
        // Leaves INK in fill style, which the next render assumes only in part, since it sets the
        // style again anyway.
        INK.setStyle(Paint.Style.FILL);
    }

    private static float corner(Context ctx, RectF r) {
        float multiplier = AppStyle.enabled(ctx) ? .32F : .19F;
        // Example: a 60x400 rect with AppStyle enabled gives min(19.2, 20) = 19.2.
        return Math.min(r.height() * multiplier, r.width() * .05F);
    }

    static String effective(String design, boolean fallback) {
        // With temporary set and fallback false, "clear" becomes "glass" and any other design
        // becomes "clear".
        return fallback || !temporary ? design : SIMPLE.equals(design) ? GLASS : SIMPLE;
    }

    static void reset() {
        temporary = false;
    }

    static void toggle() {
        temporary = !temporary;
    }

    static void refreshSettings(Activity activity) {
        refreshView(activity.getWindow().getDecorView());
    }

    private static void refreshView(View view) {
        // Depth-first search. It stops descending at a preview, so previews nested inside a
        // preview are not visited.
        if (view instanceof SettingsLayout.DashboardPreview) {
            ((SettingsLayout.DashboardPreview) view).requestPlayerFrame();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                refreshView(group.getChildAt(i));
        }
    }

    static void badge(PlayerDesigns.Frame frame, Canvas canvas, RectF r) {
        Context ctx = frame.ctx;
        String icon;
        // Checks run in priority order: phone audio wins, then an external frame, then any source
        // other than local files shows radio.
        if (ExternalAudio.fromPhone() || PlayerSourceChoice.usePhone()) icon = "bluetooth";
        else if (frame.external) icon = "music";
        else if (!"local_files".equals(AudioCenter.source(ctx))) icon = "radio";
        else {
            // Objects.equals allows null on either side. A null path caches usbTrack as false
            // without calling usb.
            if (!Objects.equals(checkedPath, AudioCenter.path)) {
                checkedPath = AudioCenter.path;
                usbTrack = checkedPath != null && AudioCenter.usb(ctx, checkedPath);
            }
            // PlaybackSourceMode.mode returning 3 also selects the usb icon, even for a track that
            // is not on USB.
            icon = usbTrack || PlaybackSourceMode.mode(ctx) == 3
                    ? "usb" : "music";
        }
        // The icon is drawn at 60% of the badge rect's shorter side, in the frame's control
        // colour.
        PlayerSymbols.draw(canvas, icon, r.centerX(), r.centerY(), Math.min(r.width(), r.height()) * .6F, frame.control);
    }

    static void legacyBadge(Canvas canvas, RectF r, boolean radio, int icon) {
        PlayerSymbols.draw(canvas, radio ? "radio" : "music", r.centerX(), r.centerY(),
                Math.min(r.width(), r.height()) * .6F, icon);
    }
}
