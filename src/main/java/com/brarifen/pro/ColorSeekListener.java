/*
 * Turns a seek bar's progress into one HSV component, recomputes the colour into chosen[0] and
 * paints the swatch with it. Several listeners can share the same hsv and chosen arrays.
 */
package com.brarifen.pro;

import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;

class ColorSeekListener implements SeekBar.OnSeekBarChangeListener {

    final float[] hsv;
    final int index;
    final int[] chosen;
    final View swatch;

    ColorSeekListener(float[] hsv, int index, int[] chosen, View swatch) {
        this.hsv = hsv;
        this.index = index;
        this.chosen = chosen;
        this.swatch = swatch;
    }

    @Override public void onProgressChanged(SeekBar s, int v, boolean u) {
        // Index 0 is the hue in degrees, used as is; the other components map progress 0..100 to
        // 0..1.
        hsv[index] = v / (index == 0 ? 1f : 100f);
        chosen[0] = Color.HSVToColor(hsv);
        swatch.setBackgroundColor(chosen[0]);
    }

    @Override public void onStartTrackingTouch(SeekBar s) {}
    @Override public void onStopTrackingTouch(SeekBar s) {}
}
