/*
 * Gives a view a press effect. While enabled and pressed, it shrinks to 97.5% scale over 75 ms. In
 * any other state it returns to full size over 130 ms. Nothing is installed when the reduce_motion
 * preference is on, so any existing state animator stays in place.
 */
package com.brarifen.pro;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.view.View;

final class PressMotion {
    static void bind(View view) {
        if (UnifiedSettings.prefs(view.getContext()).getBoolean("reduce_motion", false)) return;
        StateListAnimator animator = new StateListAnimator();
        animator.addState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                scale(view, 0.975f, 75));
        animator.addState(new int[0], scale(view, 1f, 130));
        view.setStateListAnimator(animator);
    }

    private static ObjectAnimator scale(View view, float value, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, value),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, value));
        animator.setDuration(duration);
        return animator;
    }
}
