/*
 * Gives stepper buttons single-tap and press-and-hold repeat behaviour, and animates a field's
 * value change as characters rolling vertically. bind() wires a button to a Change callback that
 * applies one step. roll() replaces the EditText contents and, unless motion is reduced, draws an
 * overlay that slides the old characters out and the new ones in while the real text is
 * transparent. At most one roll animation per field is tracked at a time.
 */
package com.brarifen.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

final class StepperMotion {
    interface Change {
        /**
         * Receives the current repeat interval. Returning false means no step was made, which
         * stops any repeat.
         */
        boolean apply(int interval);
    }

    /**
     * Weak keys let the map entry go away with the field. A new roll cancels the field's previous
     * animator.
     */
    private static final WeakHashMap<EditText, ValueAnimator> active = new WeakHashMap<>();

    static void bind(TextView button, EditText input, Change change) {
        final class Hold implements Runnable {
            int interval;

            void stop() {
                button.removeCallbacks(this);
            }

            /**
             * On a refused step, repeating stops and, unless motion is reduced, the field squashes
             * briefly to 93% height and springs back over 140 ms.
             */
            boolean step() {
                if (change.apply(interval)) return true;
                stop();
                if (!ActionInk.reduced(input.getContext())) {
                    input.animate().cancel();
                    input.setScaleY(.93f);
                    input.animate().scaleY(1).setDuration(140).start();
                }
                return false;
            }

            @Override
            public void run() {
                // Repeating ends silently once the press ends, window focus is lost or the button
                // is detached.
                if (!button.isPressed() || !button.hasWindowFocus()
                        || !button.isAttachedToWindow()) return;
                if (step()) {
                    // Each repeat cuts the delay by 15%, with a floor of 65 ms. Starting from 170
                    // the delays run 144, 122, 103, 87, 73, then 65 from then on.
                    interval = Math.max(65, interval * 85 / 100);
                    button.postDelayed(this, interval);
                }
            }
        }
        Hold hold = new Hold();
        button.setOnClickListener(ignored -> {
            // A tap steps once, passing 200 as the interval.
            hold.interval = 200;
            hold.step();
        });
        button.setOnLongClickListener(ignored -> {
            hold.stop();
            hold.interval = 170;
            // A long press steps at once and repeats after 170 ms. Returning true consumes the
            // long press, so no click follows it.
            if (hold.step()) button.postDelayed(hold, hold.interval);
            return true;
        });
        button.setOnTouchListener((ignored, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Down, up and cancel all stop any repeat, then fall through to return false
                    // so the button keeps its normal press, click and long-click handling.
                    hold.stop();
                default:
                    return false;
            }
        });
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View ignored) {
            }

            @Override
            public void onViewDetachedFromWindow(View ignored) {
                hold.stop();
            }
        });
    }

    static void roll(EditText input, String next, boolean up, int duration) {
        ValueAnimator old = active.remove(input);
        if (old != null) old.cancel();
        String previous = input.getText().toString();
        input.setError(null);
        input.setText(next);
        input.setSelection(input.length());
        // The text is already replaced by this point. The animation runs only when motion isn't
        // reduced, the field has been laid out and there was previous text.
        if (ActionInk.reduced(input.getContext()) || input.getWidth() == 0
                || previous.isEmpty()) return;
        int color = input.getCurrentTextColor();
        Paint paint = new Paint(input.getPaint());
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        // Characters are paired from the right. For 9 to 10, the 9 is paired with 0 and an empty
        // slot is paired with 1.
        int count = Math.max(previous.length(), next.length());
        // A cell is the wider of a zero and the average character width of next, capped so that
        // count cells fit the field.
        float cell = Math.min(input.getWidth() / (float) count,
                Math.max(paint.measureText("0"), paint.measureText(next) / next.length()));
        float baseline = input.getBaseline();
        ValueAnimator slide = ValueAnimator.ofFloat(0, 1);
        Drawable overlay = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                float progress = (float) slide.getAnimatedValue();
                float height = (paint.descent() - paint.ascent()) * (up ? 1 : -1);
                // The row width moves from the old length to the new one, keeping the characters
                // centred as the number grows or shrinks. For 9 to 10 it goes from 1 to 2 cells.
                float width = previous.length()
                        + (next.length() - previous.length()) * progress;
                for (int i = 0; i < count; i++) {
                    int fromIndex = previous.length() - 1 - i;
                    int toIndex = next.length() - 1 - i;
                    String from = fromIndex < 0 ? "" : previous.substring(
                            fromIndex, fromIndex + 1);
                    String to = toIndex < 0 ? "" : next.substring(
                            toIndex, toIndex + 1);
                    // Character i from the right is centred at the field middle plus (width/2 - i
                    // - 0.5) cells. With width 2, i=0 sits half a cell right of centre and i=1
                    // half a cell left.
                    float x = input.getWidth() / 2f + (width / 2f - i - .5f) * cell;
                    int cut = canvas.save();
                    // Clipping to the text line keeps the sliding glyphs from showing above or
                    // below it.
                    canvas.clipRect(0, baseline + paint.ascent(), input.getWidth(),
                            baseline + paint.descent());
                    // Changed characters move by one line height. With up true the old one rises
                    // out and the new one comes in from below, the reverse when false. Unchanged
                    // characters stay still.
                    if (!from.equals(to)) {
                        CardStyle.text(canvas, from, x, baseline - height * progress, paint);
                        CardStyle.text(canvas, to, x,
                                baseline + height * (1 - progress), paint);
                    } else CardStyle.text(canvas, to, x, baseline, paint);
                    canvas.restoreToCount(cut);
                }
            }

            @Override
            public void setAlpha(int value) {
            }

            @Override
            public void setColorFilter(ColorFilter value) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        overlay.setBounds(0, 0, input.getWidth(), input.getHeight());
        input.getOverlay().add(overlay);
        // The real text stays hidden while the overlay draws it. The end listener removes the
        // overlay and restores the saved colour, and cancel() also ends the animator, so a
        // superseded roll cleans up too.
        input.setTextColor(Color.TRANSPARENT);
        active.put(input, slide);
        // The duration is capped at 180 ms and kept 10 ms under the caller's value, so 150 gives
        // 140.
        slide.setDuration(Math.min(180, duration - 10));
        slide.setInterpolator(new DecelerateInterpolator());
        slide.addUpdateListener(value -> overlay.invalidateSelf());
        slide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator end) {
                input.getOverlay().remove(overlay);
                input.setTextColor(color);
                active.remove(input);
            }
        });
        slide.start();
    }
}
