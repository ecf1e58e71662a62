/*
 * Decides from the stored "style" preference whether focus mode is on, and sends drawing straight
 * to FocusDashboard.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

final class FocusMode {
    static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    static boolean active(Context c) {
        // A missing style reads as empty, which counts as not active.
        return "focus".equals(c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("style", ""));
    }

    static void draw(View view, Canvas canvas, Object state) {
        FocusDashboard.draw(view, canvas, state);
    }
}
