/*
 * Draws the playback source strip. draw hands all of the work to PlayerStrip.sources and returns
 * its result. drawCell lays out one cell in the shared BOX: receiver and phone cells are drawn by
 * PlayerSourceChoice.option, and the others as labelled shortcuts. It then registers BOX with
 * AudioArt.hit under the cell's action code.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

final class PlaybackSourceButtons {
    private static final RectF BOX = new RectF();
    private static final int LIBRARY = 147;
    private static final int OPEN = 61;
    private static final int PHONE = 146;
    private static final int RECEIVER = 145;
    private static final int STATIONS = 148;

    private static void drawCell(View owner, Canvas canvas, float left, float top, float width, float bottom,
            int action, boolean backgroundVisible, int accent, int text, boolean dark) {
        BOX.set(left, top, left + width, bottom);
        if (action == RECEIVER || action == PHONE) {
            // The boolean marks the phone cell, so that one call draws both source options.
            PlayerSourceChoice.option(canvas, BOX, backgroundVisible, action == PHONE, accent, text, dark);
        } else {
            Context context = owner.getContext();
            // Any action other than STATIONS or LIBRARY, OPEN included, gets the Open app label.
            String label = action == STATIONS ? CarUi.tr(context, "\u0627\u0644\u0645\u062d\u0637\u0627\u062a", "Stations")
                : action == LIBRARY ? CarUi.tr(context, "\u0627\u0644\u0645\u0643\u062a\u0628\u0629", "Library")
                : CarUi.tr(context, "\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642", "Open app");
            // The font is 55% of the cell height, capped at 18 dp. A 40 px cell at density 1.5
            // gives min(22, 27) = 22.
            float fontSize = Math.min(BOX.height() * .55f, CarUi.dp(context, 18f));
            PlayerSourceChoice.shortcut(canvas, BOX, label, text, fontSize, dark);
        }
        AudioArt.hit(owner, BOX, action);
    }

    static boolean draw(View owner, Canvas canvas, RectF strip, boolean dark, int accent, int text) {
        return PlayerStrip.sources(owner, canvas, strip, dark, accent, text);
    }
}
