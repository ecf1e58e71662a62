/*
 * Static builders shared by the service settings screens. They make bordered panels with an icon
 * header, buttons, and segmented choice rows that stack vertically when their labels do not fit.
 * They also lay out one or two columns depending on screen width, and build labelled rows
 * separated by dividers. Toggle is a Switch that draws its own pill track and knob and animates a
 * 0–1 progress value between states. Symbol draws a named icon. Colours, sizes and translations
 * all come through delegates to the app's shared style classes, so these screens follow the active
 * theme.
 */
package com.brarifen.pro;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class ServiceSettingsUi {
    private ServiceSettingsUi() {}

    /**
     * Thin delegates that keep the builders below short and route every colour, size and string
     * through the same shared helpers.
     */
    static String tr(Context context, String arabic, String english) {
        return CarUi.tr(context, arabic, english);
    }

    static int accent() { return UnifiedSettings.accent(); }

    static int dp(Context context, float value) { return CarUi.dp(context, value); }

    static GradientDrawable surface(Context context, boolean selected) {
        return SettingsStyle.surface(context, selected);
    }

    static int ink(Context context) {
        return ThemeProfiles.ink(context);
    }

    /**
     * A selected choice gets the AppStyle accent when AppStyle is enabled, and otherwise the
     * button ink paired with the global accent. setSelected keeps the view's selected state in
     * step for state-aware drawables.
     */
    static void paintChoice(Activity activity, TextView view, boolean selected) {
        view.setBackground(SettingsStyle.control(activity, selected));
        view.setTextColor(selected
                ? AppStyle.enabled(activity) ? AppStyle.accent(activity)
                : ControlColors.buttonInk(accent()) : ink(activity));
        view.setSelected(selected);
    }

    static LinearLayout panel(Activity activity, String arabic, String english, String icon) {
        LinearLayout panel = CarUi.column(activity);
        panel.setPadding(dp(activity, 16), dp(activity, 16),
                dp(activity, 16), dp(activity, 16));
        panel.setBackground(surface(activity, false));
        LinearLayout head = new LinearLayout(activity);
        head.setLayoutDirection(panel.getLayoutDirection());
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Only "oil" and "calendar" use ReminderIcon; every other icon name goes to
        // SettingsStyle.iconView.
        View iconView = "oil".equals(icon) || "calendar".equals(icon)
                ? new ReminderIcon(activity, icon)
                : SettingsStyle.iconView(activity, icon);
        head.addView(iconView, new LinearLayout.LayoutParams(
                dp(activity, 40), dp(activity, 40)));
        TextView titleText = UnifiedSettings.text(activity, tr(activity, arabic, english),
                21, true);
        titleText.setPaddingRelative(dp(activity, 10), 0, 0, 0);
        head.addView(titleText, new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1));
        // The header has a fixed height of 52 dp, so a title too long for one line is clipped
        // rather than making the header taller.
        panel.addView(head, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(activity, 52)));
        return panel;
    }

    static TextView button(Activity activity, String title, String identity,
                           boolean selected, Runnable action) {
        TextView button = UnifiedSettings.text(activity, title, 17, true);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        button.setMinHeight(dp(activity, 50));
        button.setContentDescription(identity);
        button.setFocusable(true);
        // Unselected buttons take the icon background and keep the default text colour from
        // UnifiedSettings.text; only selected ones are recoloured. action must be non-null,
        // because it runs on every click.
        button.setBackground(selected
                ? SettingsStyle.control(activity, true) : SettingsStyle.icon(activity));
        if (selected) button.setTextColor(AppStyle.enabled(activity)
                ? AppStyle.accent(activity) : ControlColors.buttonInk(accent()));
        PressMotion.bind(button);
        ActionInk.bind(button);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Each option's content description is identity plus its index, for example "unit_2". A
     * selected index outside labels starts with no option highlighted.
     */
    static LinearLayout choices(Activity activity, String identity,
                                String[] labels, int selected,
                                IntConsumer action) {
        LinearLayout row = new ChoiceRow(activity);
        // The layout direction is copied from a fresh column so the segments read in the same
        // direction as the screen's other columns.
        row.setLayoutDirection(CarUi.column(activity).getLayoutDirection());
        row.setPadding(dp(activity, 3), dp(activity, 3),
                dp(activity, 3), dp(activity, 3));
        row.setBackground(surface(activity, false));
        AppStyle.segmentBar(activity, row);
        row.setBaselineAligned(false);
        final TextView[] options = new TextView[labels.length];
        for (int index = 0; index < labels.length; index++) {
            TextView option = UnifiedSettings.text(activity, labels[index], 15, true);
            option.setGravity(Gravity.CENTER);
            option.setIncludeFontPadding(true);
            option.setMinHeight(dp(activity, 48));
            option.setPadding(dp(activity, 12), dp(activity, 7),
                    dp(activity, 12), dp(activity, 7));
            option.setMaxLines(2);
            option.setContentDescription(identity + "_" + index);
            option.setFocusable(true);
            PressMotion.bind(option);
            paintChoice(activity, option, index == selected);
            options[index] = option;
            // A per-iteration copy of the index, because the lambda cannot capture the changing
            // loop variable.
            int choice = index;
            ActionInk.bind(option);
            // On click, every option is repainted so that exactly the clicked one is selected, and
            // only then is the new index passed to action. The options array is shared by all
            // these listeners.
            option.setOnClickListener(ignored -> {
                for (int painted = 0; painted < options.length; painted++) {
                    paintChoice(activity, options[painted], painted == choice);
                }
                action.accept(choice);
            });
            row.addView(option, new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1));
        }
        return row;
    }

    /** Stacks its choices vertically when they do not fit side by side. */
    static final class ChoiceRow extends LinearLayout {
        ChoiceRow(Context context) { super(context); }

        /**
         * The row stacks when the widest label times the number of options exceeds the inner
         * width. For example, three options whose widest needs 180 px stack in 500 px, because 540
         * > 500. Every child must be a TextView.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec)
                    - getPaddingLeft() - getPaddingRight();
            float widest = 0f;
            for (int index = 0; index < getChildCount(); index++) {
                TextView child = (TextView) getChildAt(index);
                widest = Math.max(widest, child.getPaint()
                        .measureText(child.getText().toString())
                        + child.getCompoundPaddingLeft()
                        + child.getCompoundPaddingRight() + dp(getContext(), 4));
            }
            // An UNSPECIFIED width carries no usable size, so the row never stacks in that case.
            boolean stack = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
                    && widest * getChildCount() > available;
            setOrientation(stack ? VERTICAL : HORIZONTAL);
            // Child params are rewritten before super.onMeasure so that this same pass measures
            // with the new orientation: full width when stacked, equal weighted shares when side
            // by side.
            for (int index = 0; index < getChildCount(); index++) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) getChildAt(index).getLayoutParams();
                params.width = stack ? MATCH_PARENT : 0;
                params.height = WRAP_CONTENT;
                params.weight = stack ? 0 : 1;
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    static void columns(Activity activity, LinearLayout parent,
                        LinearLayout left, LinearLayout right) {
        // Two side-by-side columns need a screen width of at least 850 dp; anything narrower
        // stacks left above right.
        boolean split = activity.getResources().getConfiguration().screenWidthDp >= 850;
        LinearLayout columns = CarUi.column(activity);
        columns.setOrientation(split ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        columns.setBaselineAligned(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                split ? 0 : MATCH_PARENT, WRAP_CONTENT, split ? 1 : 0);
        params.setMargins(dp(activity, 5), dp(activity, 8),
                dp(activity, 5), dp(activity, 8));
        columns.addView(left, params);
        // right gets its own LayoutParams instance with the same values, so the two views never
        // share one params object.
        columns.addView(right, new LinearLayout.LayoutParams(params));
        parent.addView(columns, new LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Lays out the two columns and, when they sit side by side, stretches
     * both to the full height of their row.
     */
    static void balancedColumns(Activity activity, LinearLayout parent,
                                LinearLayout left, LinearLayout right) {
        columns(activity, parent, left, right);
        // This relies on columns() having just appended its container as the last child of parent.
        LinearLayout columns = (LinearLayout) parent.getChildAt(parent.getChildCount() - 1);
        if (columns.getOrientation() != LinearLayout.HORIZONTAL) return;
        for (int pane = 0; pane < columns.getChildCount(); pane++) {
            // MATCH_PARENT height inside the horizontal container makes the shorter pane stretch
            // to match the taller one.
            columns.getChildAt(pane).getLayoutParams().height = MATCH_PARENT;
        }
    }

    static void note(Activity activity, LinearLayout parent,
                     String arabic, String english) {
        TextView text = UnifiedSettings.text(activity,
                tr(activity, arabic, english), 13, false);
        text.setTextColor(ThemeProfiles.sub(activity));
        text.setPadding(0, dp(activity, 16), 0, 0);
        parent.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * A LinearLayout value, such as a choices row, switches the row to vertical: the labels span
     * the width and the value sits 8 dp below. Any other value sits at the end, 10 dp after labels
     * that take the leftover width. A null or empty subtitle is left out.
     */
    static void row(Activity activity, LinearLayout parent, String identity,
                    String title, String subtitle, View view, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutDirection(parent.getLayoutDirection());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(activity, SettingsSizing.height(activity)));
        row.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        row.setContentDescription(identity);
        LinearLayout labels = CarUi.column(activity);
        TextView titleText = UnifiedSettings.text(activity, title, 18, true);
        titleText.setMaxLines(2);
        labels.addView(titleText);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subtitleText = UnifiedSettings.text(activity, subtitle, 13, false);
            subtitleText.setTextColor(ThemeProfiles.sub(activity));
            subtitleText.setPadding(0, dp(activity, 5), 0, 0);
            labels.addView(subtitleText);
        }
        boolean stacked = view instanceof LinearLayout;
        if (stacked) row.setOrientation(LinearLayout.VERTICAL);
        row.addView(labels, stacked
                ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (view != null) {
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
                    stacked ? MATCH_PARENT : WRAP_CONTENT, WRAP_CONTENT);
            if (stacked) valueParams.topMargin = dp(activity, 8);
            else valueParams.setMarginStart(dp(activity, 10));
            row.addView(view, valueParams);
        }
        // The 1 dp divider is added before the row, so every row, including the first, has a line
        // above it.
        View divider = new View(activity);
        divider.setBackgroundColor(ThemeProfiles.day(activity)
                ? 0xFFBFD2CD : 0xFF29494F);
        parent.addView(divider, new LinearLayout.LayoutParams(
                MATCH_PARENT, dp(activity, 1)));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Without an action the row is neither focusable nor clickable.
        if (action != null) {
            PressMotion.bind(row);
            row.setFocusable(true);
            ActionInk.bind(row);
            row.setOnClickListener(ignored -> action.run());
        }
    }

    static TextView value(Activity activity, String value) {
        TextView text = UnifiedSettings.text(activity, value, 16, true);
        text.setTextColor(AppStyle.accent(activity));
        text.setMaxWidth(dp(activity, 210));
        text.setMaxLines(3);
        return text;
    }

    static Switch toggle(Activity activity, boolean checked, String identity) {
        Switch toggle = new Toggle(activity, checked, identity);
        return toggle;
    }

    static void save(Activity activity, Runnable update) {
        SettingsChanges.locally(activity, update);
    }

    /**
     * progress runs from 0 (off) to 1 (on) and drives everything onDraw paints; Switch's own
     * thumb, track and text are never used.
     */
    static final class Toggle extends Switch {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path track = new Path();
        private ValueAnimator motion;
        private float progress;

        Toggle(Activity activity, boolean checked, String identity) {
            super(activity);
            setShowText(false);
            setText("");
            setBackground(null);
            setContentDescription(identity);
            setFocusable(true);
            // The layout is forced LTR so that off is always on the left and on on the right,
            // whatever the screen's direction.
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            // super.setChecked skips this class's override, so the initial state is set without
            // animating and progress matches it straight away.
            super.setChecked(checked);
            progress = checked ? 1f : 0f;
        }

        @Override protected void onDetachedFromWindow() {
            // Cancelling and snapping progress to the checked state stops a reattached switch from
            // resuming an old animation midway.
            if (motion != null) motion.cancel();
            progress = isChecked() ? 1f : 0f;
            super.onDetachedFromWindow();
        }

        /**
         * Space only sets the pressed state here; the click happens on release in onKeyUp. Both
         * handlers consume Space even when the switch is disabled, and every other key goes to
         * Switch.
         */
        @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_SPACE) {
                return super.onKeyDown(keyCode, event);
            }
            if (isEnabled()) setPressed(true);
            return true;
        }

        @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_SPACE) {
                return super.onKeyUp(keyCode, event);
            }
            // A release counts as a click only if the switch is still enabled and pressed, and the
            // key was not cancelled.
            boolean click = isEnabled() && isPressed() && !event.isCanceled();
            setPressed(false);
            if (click) performClick();
            return true;
        }

        @Override public void onMeasure(int widthSpec, int heightSpec) {
            // The size is always 66 × 34 dp, whatever the parent offers.
            setMeasuredDimension(dp(getContext(), 66), dp(getContext(), 34));
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            track.reset();
            // The track is a full pill, with corner radius half the height. It is used both to
            // fill the off colour and to clip the on colour and knob.
            track.addRoundRect(0, 0, width, height, height / 2f, height / 2f, Path.Direction.CW);
        }

        @Override public void setChecked(boolean checked) {
            // An unchanged state returns early, so repeated calls never restart or jerk a running
            // animation.
            if (checked == isChecked()) return;
            super.setChecked(checked);
            if (motion != null) motion.cancel();
            float target = checked ? 1f : 0f;
            boolean reduced = UnifiedSettings.prefs(getContext()).getBoolean("reduce_motion", false)
                    || Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) <= 0f;
            // Jump straight to the new state when the switch is not on screen
            // or animations are turned off.
            if (!isShown() || !isAttachedToWindow() || reduced) {
                progress = target;
                invalidate();
                return;
            }
            // The animation starts from the current progress, so a reversal midway continues
            // smoothly. Its duration scales with the remaining distance: checking from 0.5 takes
            // 520 × 0.5 = 260 ms, and the minimum is 1 ms.
            motion = ValueAnimator.ofFloat(progress, target);
            motion.setDuration(Math.max(1, Math.round((checked ? 520 : 460)
                    * Math.abs(target - progress))));
            motion.setInterpolator(new PathInterpolator(0.20f, 0.75f, 0.25f, 1.0f));
            motion.addUpdateListener(animator -> {
                progress = (float) animator.getAnimatedValue();
                invalidate();
            });
            motion.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            float radius = height / 2f;
            Context context = getContext();
            boolean day = ThemeProfiles.day(context);
            int on = isEnabled() ? AppStyle.accent(context) : day ? 0xFF91ACA4 : 0xFF3F6463;
            int off = day ? 0xFFCCDCD9 : 0xFF29464C;
            int shadow = day ? 0xFF788D89 : 0xFF789395;
            int knob = UnifiedSettings.blend(shadow, isEnabled() ? 0xFFFFFFFF : 0xFFAFC8C3, progress);

            paint.setColor(off);
            canvas.drawPath(track, paint);
            // The knob centre travels from radius to width − radius; at 66 × 34 dp that is from 17
            // dp to 49 dp.
            float knobX = radius + (width - height) * progress;
            canvas.save();
            canvas.clipPath(track);
            paint.setColor(on);
            // The on colour is a circle centred on the knob, with radius width × progress, clipped
            // to the track. It grows from nothing at 0 to covering the whole track at 1.
            canvas.drawCircle(knobX, radius, width * progress, paint);
            // The knob stretches and squashes while it travels.
            float pulse = (float) (0.19 * Math.sin(progress * Math.PI * 2) * Math.sin(progress * Math.PI));
            float knobRadius = height * 0.39f * (1f + pulse);
            float knobHeight = height * 0.39f / (1f + pulse);
            paint.setColor(knob);
            canvas.drawOval(knobX - knobRadius, radius - knobHeight,
                    knobX + knobRadius, radius + knobHeight, paint);
            canvas.restore();
            // The focus ring appears only for key navigation, not in touch mode. The style is
            // reset to FILL afterwards because the same Paint fills the next frame.
            if (isFocused() && !isInTouchMode()) {
                float stroke = dp(context, 2);
                paint.setColor(ThemeProfiles.ink(context));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(stroke);
                canvas.drawRoundRect(stroke, stroke, width - stroke, height - stroke,
                        radius, radius, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws the named icon centred, at 60% of the view's shorter side, in the theme ink, and is
     * hidden from accessibility.
     */
    static final class Symbol extends View {
        final String name;
        Symbol(Context context, String name) {
            super(context);
            this.name = name;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        @Override public void onDraw(Canvas canvas) {
            float x = getWidth() / 2f, y = getHeight() / 2f;
            float size = Math.min(getWidth(), getHeight()) * 0.6f;
            int tint = ink(getContext());
            // For "tire" the alert banner drawing is tried first; UiSymbols draws it only when
            // that returns false.
            if ("tire".equals(name) && AlertBannerSymbols.draw(canvas, name, x, y, size, tint)) return;
            UiSymbols.draw(getContext(), canvas, name, x, y, size, tint);
        }
    }
}
