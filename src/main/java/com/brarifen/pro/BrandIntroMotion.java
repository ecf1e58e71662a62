/*
 * Draws a brand intro: a radial glow in the brand's accent colour, a thin horizontal beam that
 * widens below the centre, and the badge or a text mark that fades in while scaling from 95% to
 * full size. onSizeChanged works out the badge bounds, the text size and both shaders, and frame
 * draws nothing until they exist. onDraw measures scaled time from the first draw and requests
 * frames through SystemHealth.animate until DURATION is reached. The constructor fixes the badge,
 * fallback text, accent and whether the silver filter applies.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

/** Short brand intro: the badge (or a text mark) fades and scales in over an accent glow. */
final class BrandIntroMotion extends View {
    /**
     * DURATION is in the scaled time that onDraw computes. Real milliseconds are multiplied by 6,
     * so the intro ends about 200 ms after the first draw.
     */
    static final long DURATION = 1200L;
    static final int BACKGROUND = 0xff04090f;
    private final Bitmap badge; private final String text;
    private final int accent; private final boolean silver;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF badgeBounds = new RectF(); private Shader glow, beam;
    /**
     * A start of -1 marks that no frame has been drawn yet.
     */
    private long start = -1L; private final boolean reduced;
    /**
     * Each output channel is a weighted sum of the input RGB plus a large offset. Black maps to
     * (163,180,194), so the whole badge falls into a narrow light grey-blue range.
     */
    private static final ColorMatrixColorFilter SILVER = new ColorMatrixColorFilter(new float[] {
            .068f, .229f, .023f, 0, 163, .060f, .195f, .020f, 0, 180,
            .049f, .159f, .016f, 0, 194, 0, 0, 0, 1, 0 });

    BrandIntroMotion(Context ctx, String brand) {
        super(ctx);
        // "hummer" never loads artwork, so it always shows the text "HUMMER". Other brands fall
        // back to the "mycar" badge, and "MyCar Pro" text appears only when that is null too.
        Bitmap mark = "hummer".equals(brand) ? null : BrandArtwork.bitmap(ctx, brand);
        // Brands without artwork fall back to the launcher's own badge.
        badge = mark == null && !"hummer".equals(brand) ? BrandArtwork.bitmap(ctx, "mycar") : mark;
        text = "hummer".equals(brand) ? "HUMMER" : "MyCar Pro";
        accent = accent(brand);
        silver = silver(brand);
        // With the system animator scale at zero, every frame draws the final state at once.
        reduced = Settings.Global.getFloat(ctx.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        setContentDescription(badge == null ? text : brand);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private static int accent(String b) {
        switch (b) {
        case "mercedes": return 0xffd6e6f2;
        case "nissan": return 0xffe6c1a8; case "toyota": return 0xfff49b92;
        case "bmw": return 0xff7bb6ed; case "hyundai": return 0xff76cfff;
        case "ford": return 0xff79baff; case "kia": return 0xffef938a;
        case "chevrolet": return 0xffe4b675; case "porsche": return 0xffe2af6a;
        case "lexus": return 0xffa6bdec; case "ferrari": return 0xfff1a34d;
        case "hummer": return 0xffd6ba85;
        default: return 0xffb4c6d6;
        }
    }

    private static boolean silver(String b) {
        switch (b) {
        case "nissan": case "tank": case "toyota": case "jaguar":
        case "lincoln": case "jetour": case "maserati": return true;
        default: return false;
        }
    }

    /**
     * Smoothstep, which clamps to [0,1] and returns 3v² − 2v³. For example, 0.5 gives 0.5 and 0.25
     * gives 0.15625.
     */
    private static float ease(float v) { v = Math.max(0, Math.min(1, v)); return v * v * (3 - 2 * v); }

    private void frame(Canvas c, long elapsed) {
        if (glow == null) return;
        // The glow and badge reach full strength at 520 scaled ms and the beam at 440. At elapsed
        // 260, a = ease(0.5) = 0.5.
        float a = ease(elapsed / 520f), r = ease(elapsed / 440f);
        float cx = getWidth() * .5f, cy = getHeight() * .49f;
        p.setShader(glow); p.setAlpha(Math.round(255 * a));
        c.drawRect(0, 0, getWidth(), getHeight(), p);
        // The beam sits 24% of the height below the centre, capped at 135 dp. Its half-width grows
        // to 22% of the width and its alpha to at most 105.
        float beamHalf = getWidth() * .22f * r, y = cy + Math.min(getHeight() * .24f, CarUi.dp(getContext(), 135));
        p.setShader(beam); p.setAlpha(Math.round(r * 105f));
        c.drawRect(cx - beamHalf, y, cx + beamHalf, y + 1, p); p.setShader(null);
        // Scaling around the centre is undone by restoreToCount, so it never carries into the next
        // frame.
        int save = c.save(); float scale = .95f + .05f * a; c.scale(scale, scale, cx, cy);
        if (badge != null) {
            p.setAlpha(Math.round(255 * a));
            if (silver)
                p.setColorFilter(SILVER);
            // The filter is removed after drawing because the same Paint draws the glow and beam
            // on the next frame.
            c.drawBitmap(badge, null, badgeBounds, p); p.setColorFilter(null);
        } else {
            p.setColor(0xfff0e5d0); p.setAlpha(Math.round(a * 255));
            // ascent is negative, so subtracting half of ascent plus descent centres the glyph box
            // on cy.
            CardStyle.text(c, text, cx, cy - (p.ascent() + p.descent()) / 2f, p);
        }
        c.restoreToCount(save);
    }

    @Override protected void onDraw(Canvas c) {
        if (start < 0) start = SystemClock.uptimeMillis();
        // Light mode from SystemHealth also jumps straight to the final frame.
        long elapsed = reduced || SystemHealth.light(getContext()) ? DURATION :
                (SystemClock.uptimeMillis() - start) * 6;
        frame(c, elapsed);
        // A new frame is requested only while unfinished, so redrawing stops once DURATION is
        // reached.
        if (elapsed < DURATION) SystemHealth.animate(this);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // On a zero size the shaders stay null, so frame draws nothing.
        if (w == 0 || h == 0) return;
        float maxW = Math.min(w * .55f, CarUi.dp(getContext(), 360)), maxH = Math.min(h * .36f, CarUi.dp(getContext(), 180));
        float cx = w * .5f, cy = h * .49f;
        if (badge != null) {
            float aspect = badge.getWidth() / (float) badge.getHeight();
            // Fits the badge into a box of 55% of the width (at most 360 dp) by 36% of the height
            // (at most 180 dp). With maxW 300, maxH 100 and aspect 2, drawW = min(300, 200) = 200
            // and drawH = 100.
            float drawW = Math.min(maxW, maxH * aspect), drawH = drawW / aspect;
            badgeBounds.set(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f);
        } else {
            p.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(Math.min(CarUi.dp(getContext(), 62), maxH * .72f));
            // Text wider than maxW is scaled down in proportion. A width of 400 with maxW 300
            // multiplies the size by 0.75.
            float width = p.measureText(text); if (width > maxW) p.setTextSize(p.getTextSize() * maxW / width);
        }
        // The glow starts at alpha 41 in the accent colour and fades to transparent at min(40%
        // width, 75% height).
        glow = new RadialGradient(cx, cy, Math.min(w * .40f, h * .75f),
                (accent & 0x00ffffff) | (41 << 24), 0, Shader.TileMode.CLAMP);
        // The beam is transparent at 28% and 72% of the width and full accent at the midpoint.
        beam = new LinearGradient(w * .28f, 0, w * .72f, 0, new int[] { 0, accent, 0 },
                null, Shader.TileMode.CLAMP);
    }
}
