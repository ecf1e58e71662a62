/*
 * Draws a fixed sample weather card to preview a weather display style: a sun disc with eight
 * rays, a temperature, a localized place line, and, for the "details" style, a humidity and wind
 * line. Every position and size is a fraction of the view's width or height, so the drawing scales
 * with the layout. The view is excluded from accessibility services.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public final class WeatherChoicePreview extends View {
    /**
     * A single Paint is reused for every shape; text() resets fill, alignment, size and typeface
     * on each call because onDraw changes the stroke settings.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final String style;

    WeatherChoicePreview(Context context, String style) {
        super(context);
        this.style = style;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * With center alignment, x is the horizontal middle of the string; the actual drawing is done
     * by CardStyle.text.
     */
    void text(Canvas canvas, String text, float x, float y, float size, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.DEFAULT);
        CardStyle.text(canvas, text, x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        int primary = CarUi.color("TEXT", 0xffeef6ff);
        int muted = CarUi.color("SUB", 0xff9eb4bf);
        float centerX = width * 0.22f, centerY = height * 0.39f;
        // The radius is limited by both dimensions; a 400×200 view gives min(38, 28) = 28.
        float radius = Math.min(width * 0.095f, height * 0.14f);
        paint.setColor(0xffffc857);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerX, centerY, radius, paint);
        // The stroke is at least 1 px. The rays keep the sun colour, because the paint colour is
        // not changed before they are drawn.
        paint.setStrokeWidth(Math.max(1f, radius * 0.15f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Eight rays at 45° steps run from 1.35 to 1.75 radii from the centre, leaving a gap
        // around the disc.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            canvas.drawLine(centerX + (float) Math.cos(angle) * radius * 1.35f,
                    centerY + (float) Math.sin(angle) * radius * 1.35f,
                    centerX + (float) Math.cos(angle) * radius * 1.75f,
                    centerY + (float) Math.sin(angle) * radius * 1.75f, paint);
        }
        text(canvas, "34\u00b0", width * 0.65f, height * 0.53f, height * 0.35f, primary);
        text(canvas, CarUi.tr(getContext(), "\u0627\u0644\u0631\u064a\u0627\u0636 \u00b7 \u0645\u0634\u0645\u0633",
                "Riyadh \u00b7 Sunny"), width / 2f, height * 0.78f, height * 0.12f, muted);
        // Only "details" adds the third line, near the bottom at 96% of the height; any other
        // style stops after the place line.
        if (style.equals("details")) {
            text(canvas, CarUi.tr(getContext(), "\u0631\u0637\u0648\u0628\u0629 \u0663\u0665\u066a \u00b7 \u0631\u064a\u0627\u062d \u0668", "Humidity 35% \u00b7 Wind 8"),
                    width / 2f, height * 0.96f, height * 0.10f, muted);
        }
    }
}
