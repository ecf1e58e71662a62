/*
 * Adjusts only the audio settings section and returns early for any other section. orient fixes
 * the side-by-side order of preview and controls, and compact stacks them vertically on narrow
 * screens.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** Arranges the audio section's preview and controls. */
final class PlayerPreviewPlacement {
    private static final int AUDIO_SECTION = 2;

    /** Gives both children the root's direction, then lays the root out right to left. */
    static void orient(LinearLayout root, View preview, LinearLayout controls, int section) {
        if (section != AUDIO_SECTION) return;
        // Read before the root is forced to RTL, so the children keep the root's original
        // direction and their content follows the locale while the pair's order stays fixed.
        int direction = root.getLayoutDirection();
        preview.setLayoutDirection(direction);
        controls.setLayoutDirection(direction);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    }

    /** Stacks the section vertically on narrow screens. */
    static void compact(Activity activity, LinearLayout root, LinearLayout.LayoutParams controls,
                        int section) {
        if (section != AUDIO_SECTION) return;
        Configuration configuration = activity.getResources().getConfiguration();
        // Narrow means below 740dp scaled by any font scale above 1. A 700dp screen at scale 1
        // stacks, and so does a 1000dp screen at scale 1.4, whose threshold is 1036.
        if (configuration.screenWidthDp >= 740f * Math.max(1f, configuration.fontScale)) return;
        controls.weight = .58f;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.START | Gravity.TOP);
        // Assumes the preview is the root's first child. In the vertical layout it spans the full
        // width, and the controls' weight applies to height.
        View preview = root.getChildAt(0); LinearLayout.LayoutParams p =
                (LinearLayout.LayoutParams) preview.getLayoutParams();
        p.width = -1; p.weight = 0; preview.setLayoutParams(p);
    }
}
