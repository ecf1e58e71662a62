package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Draws the animated startup logo, reading launcher state from the activity reflectively. */
public final class MotionSupport {
    /**
     * Most sections call reset() first so shader, style and color from the previous section don't
     * carry over; the outer arc, the ticks and the pill instead build on the stroke settings
     * already in place.
     */
    private static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF scratchRect = new RectF();
    private static final RectF ringRect = new RectF();

    private MotionSupport() {}

    /**
     * Returns false only when there is no view, no canvas or no Activity context; every other path
     * returns true, including the finished and zero-size cases where nothing is drawn.
     */
    public static boolean drawLogoMotion(View view, Canvas canvas, long now) {
        if (view == null || canvas == null) return false;
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
        if (activity == null) return false;
        // If the field can't be read, start falls back to now and progress is 0.
        long start = getLongField(activity, "logoAnimStart", now);
        // Elapsed milliseconds over 2000, clamped to 0..1; for example 1000 ms after start gives
        // 0.5.
        float progress = Math.min(1f, Math.max(0f, (float) (now - start) / 2000f));
        if (progress >= 1f) {
            setBooleanField(activity, "logoAnimActive", false);
            return true;
        }
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        if (width <= 0 || height <= 0) return true;
        // The layout is set out for 1280x720 and scaled uniformly by the tighter axis: 1920x1080
        // gives 1.5, and 1024x600 gives min(0.8, 0.833) = 0.8.
        float scale = Math.min(width / 1280f, height / 720f);
        float cx = width * 0.50f;
        float cy = height * 0.44f;
        // Full opacity until 78% of the run, then a linear fade over the last 22%: at progress
        // 0.89, backAlpha is 1 - 0.11/0.22 = 0.5, so alpha is 128.
        float backAlpha = progress < 0.78f ? 1f : Math.max(0f, 1f - ((progress - 0.78f) / 0.22f));
        int alpha = Math.round(255f * backAlpha);

        // Paired with the restore at the end; the early returns above come before this save, so
        // the canvas stack stays balanced.
        canvas.save();
        Paint p = sharedPaint;
        p.reset();
        // Alpha is shifted into the top byte of an RGB value to form ARGB, the same pattern every
        // color below uses.
        LinearGradient sky = new LinearGradient(0, 0, 0, height, (alpha << 24) | 0x0003060A, (alpha << 24) | 0x000B1420, Shader.TileMode.CLAMP);
        p.setShader(sky);
        canvas.drawRect(0, 0, width, height, p);
        p.setShader(null);

        int glowMaxAlpha = Math.round(90f * backAlpha);
        int glowMidAlpha = Math.round(30f * backAlpha);
        RadialGradient glow = new RadialGradient(cx, cy, 210f * scale,
                new int[]{(glowMaxAlpha << 24) | 0x00E5FF, (glowMidAlpha << 24) | 0x0077B6, 0x00000000},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
        p.reset();
        p.setAntiAlias(true);
        p.setShader(glow);
        canvas.drawCircle(cx, cy, 210f * scale, p);
        p.setShader(null);

        float ringR = 110f * scale;
        RectF ring = scratchRect;
        ring.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(3.5f * scale);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setColor((Math.round(200f * backAlpha) << 24) | 0x00E5FF);
        // The start angle makes a full clockwise turn from the top over the run while the sweep
        // grows from 60 toward 270 degrees; at progress 0.5 it starts at 90 and spans 60 + 105 =
        // 165 degrees.
        canvas.drawArc(ring, -90f + progress * 360f, Math.min(270f, 60f + progress * 210f), false, p);

        float reverseR = 124f * scale;
        RectF reverse = ringRect;
        reverse.set(cx - reverseR, cy - reverseR, cx + reverseR, cy + reverseR);
        p.setStrokeWidth(1.8f * scale);
        p.setColor((Math.round(110f * backAlpha) << 24) | 0x0048CAE4);
        // The outer arc keeps a fixed 140-degree sweep and moves the other way, 260 degrees over
        // the run.
        canvas.drawArc(reverse, 120f - progress * 260f, 140f, false, p);

        p.setStrokeWidth(1.5f * scale);
        p.setColor((Math.round(80f * backAlpha) << 24) | 0x0090E0EF);
        canvas.save();
        // The tick ring turns half a revolution over the run; each of the 12 ticks advances
        // another 30 degrees, making a full circle, and the restore undoes all of it. sharedPaint
        // here is the same object as p.
        canvas.rotate(progress * 180f, cx, cy);
        for (int i = 0; i < 12; i++) {
            canvas.drawLine(cx, cy - reverseR - 4f * scale, cx, cy - reverseR - 10f * scale, sharedPaint);
            canvas.rotate(30f, cx, cy);
        }
        canvas.restore();

        // Cubic ease-out that reaches 1 at 70% of the run and then holds: at progress 0.35 it is 1
        // - 0.5^3 = 0.875, so bounce is 0.85 + 0.13 ≈ 0.98, and the logo grows from 85% to full
        // size.
        float shellProgress = 1f - (float) Math.pow(1f - Math.min(1f, progress / 0.70f), 3.0);
        float bounce = 0.85f + shellProgress * 0.15f;
        // Falls back to "ford" when the field is missing or null.
        String brand = getStringField(activity, "brand", "ford");
        Bitmap logo = getBrandBitmap(activity, brand);
        if (logo != null) {
            float lw = logo.getWidth();
            float lh = logo.getHeight();
            // Fits the bitmap inside a 160 by 95 box, times scale and bounce, keeping its aspect
            // ratio; a 200x100 image at scale 1 and bounce 1 gets min(0.8, 0.95) = 0.8 and is
            // drawn at 160x80. The max with 1 guards against a zero dimension.
            float fit = Math.min((160f * scale * bounce) / Math.max(1f, lw), (95f * scale * bounce) / Math.max(1f, lh));
            RectF dst = scratchRect;
            dst.set(cx - lw * fit * 0.5f, cy - lh * fit * 0.5f, cx + lw * fit * 0.5f, cy + lh * fit * 0.5f);
            p.reset();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setAlpha(Math.round(255f * backAlpha));
            canvas.drawBitmap(logo, null, dst, p);
        } else {
            p.reset();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setColor((Math.round(220f * backAlpha) << 24) | 0x003478);
            RectF badge = scratchRect;
            badge.set(cx - 75f * scale * bounce, cy - 45f * scale * bounce, cx + 75f * scale * bounce, cy + 45f * scale * bounce);
            canvas.drawOval(badge, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(3f * scale);
            p.setColor((Math.round(240f * backAlpha) << 24) | 0xE0E0E0);
            canvas.drawOval(badge, p);
        }

        String label = brand.toUpperCase();
        if (("FORD").equals(label)) label = "FORD";
        p.reset();
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(26f * scale);
        p.setColor((alpha << 24) | 0x00FFFFFF);
        CardStyle.text(canvas, label, cx, cy + 155f * scale, p);

        // The pill sits 28 scaled pixels under the brand label; its text keeps the centre
        // alignment and bold typeface set for the label.
        float pillTop = cy + 155f * scale + 28f * scale;
        float pillW = 140f * scale;
        float pillH = 24f * scale;
        RectF pill = scratchRect;
        pill.set(cx - pillW * 0.5f, pillTop - pillH * 0.5f, cx + pillW * 0.5f, pillTop + pillH * 0.5f);
        p.setStyle(Paint.Style.FILL);
        p.setColor((Math.round(40f * backAlpha) << 24) | 0x00E5FF);
        canvas.drawRoundRect(pill, 12f * scale, 12f * scale, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.2f * scale);
        p.setColor((Math.round(180f * backAlpha) << 24) | 0x00E5FF);
        canvas.drawRoundRect(pill, 12f * scale, 12f * scale, p);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(12.5f * scale);
        p.setColor((Math.round(250f * backAlpha) << 24) | 0x00E5FF);
        CardStyle.text(canvas, "MYCAR PRO", cx, pillTop + 4.5f * scale, p);

        p.setTextSize(13f * scale);
        p.setColor((Math.round(180f * backAlpha) << 24) | 0x0090A4AE);
        CardStyle.text(canvas, "نظام الملاحة والقيادة الذكية  •  AUTOMOTIVE COCKPIT", cx, pillTop + 34f * scale, p);

        canvas.restore();
        return true;
    }

    /**
     * Null, empty or "none" brands give null. The static Ui.brandBitmap is tried first by
     * reflection; any exception there makes the code decode the asset badge_<brand>.webp instead,
     * and a failure there also yields null. A null returned by brandBitmap itself is passed
     * through with no asset attempt.
     */
    private static Bitmap getBrandBitmap(Context context, String brand) {
        if (brand == null || brand.isEmpty() || "none".equals(brand)) return null;
        try {
            Method method = Class.forName("com.brarifen.pro.Ui").getDeclaredMethod("brandBitmap", Context.class, String.class);
            method.setAccessible(true);
            return (Bitmap) method.invoke(null, context, brand);
        } catch (Exception first) {
            try {
                InputStream input = context.getAssets().open("badge_" + brand + ".webp");
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return bitmap;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * getDeclaredField sees only fields declared on the runtime class itself, not inherited ones;
     * any lookup or access failure returns fallback.
     */
    private static long getLongField(Object target, String name, long fallback) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getLong(target);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A field holding null also yields fallback; any other value is turned into a string with
     * toString().
     */
    private static String getStringField(Object target, String name, String fallback) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(target);
            return value == null ? fallback : value.toString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Failures are ignored, so the field keeps its old value.
     */
    private static void setBooleanField(Object target, String name, boolean value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(target, value);
        } catch (Exception ignored) {}
    }
}
