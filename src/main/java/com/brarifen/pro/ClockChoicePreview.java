/*
 * Draws a non-interactive preview of a clock face style at one fixed sample time, so every style
 * choice shows the same moment. Date text follows the saved lang preference, which defaults to
 * Arabic.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.Calendar;

public final class ClockChoicePreview extends View {
    private final String style;
    private final Calendar sample = Calendar.getInstance();
    private final ClockDates dates;
    private final RectF bounds = new RectF();

    ClockChoicePreview(Context context, String style) {
        super(context);
        this.style = style;
        // clear() first resets fields not set below, such as milliseconds, so nothing from the
        // current time remains.
        sample.clear();
        sample.set(2026, Calendar.NOVEMBER, 26, 10, 24, 36);
        boolean english = "en".equals(UnifiedSettings.prefs(context)
                .getString("lang", "ar"));
        dates = new ClockDates(sample, english);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 4dp inset keeps the face off the view edges, and bounds is reused on each draw.
        float inset = CarUi.dp(getContext(), 4.0F);
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        StyledCards.drawFace(getContext(), canvas, bounds, style, sample,
                dates, false);
    }
}
