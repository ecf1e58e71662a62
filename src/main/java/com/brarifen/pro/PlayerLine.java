/*
 * Builds the settings row that picks one of four styles for the player's interactive line, stores
 * the choice in the audio preferences, and draws the line in that style for the player art. The
 * add method retitles or adds a heading, lays out four buttons either in one row or in a 2x2 grid,
 * gives each button a small glyph preview, and then moves the surface-mode block below them. Each
 * draw call reads the stored style through style, so a change shows on the next redraw that the
 * picker's callback requests. The shared static paint and path are reset on each draw call.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Style picker and renderer for the player's interactive line. */
final class PlayerLine {
    private static final String KEY = "player_line_style";
    /**
     * These are the stored preference values. ORDER sets the button order, so a button index maps
     * to a style through ORDER.
     */
    private static final int LINE = 0, WAVE = 1, BARS = 2, DOTS = 3;
    private static final int[] ORDER = {BARS, WAVE, LINE, DOTS};
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path path = new Path();

    static void add(final Activity activity, LinearLayout root) {
        addMotionHeader(activity, root);
        String[] labels = {
                CarUi.tr(activity, "الخط القديم", "Classic curve"),
                CarUi.tr(activity, "التموّج", "Wave"),
                CarUi.tr(activity, "الخط الناعم", "Soft line"),
                CarUi.tr(activity, "النقاط", "Dots")
        };
        int selected = 0;
        // Maps the stored style back to its button index. style only returns values present in
        // ORDER, and the default BARS sits at index 0.
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == style(activity)) selected = i;
        final TextView[] buttons = new TextView[ORDER.length];
        // The callback stores the ORDER value, not the position, so changing the button order
        // keeps saved choices valid. It resets every other button's background, then asks the
        // player surface and the whole window to redraw so the new style shows at once.
        LinearLayout choices = ServiceSettingsUi.choices(activity, KEY, labels, selected, position -> {
            AudioCenter.prefs(activity).edit().putInt(KEY, ORDER[position]).apply();
            for (int i = 0; i < buttons.length; i++) if (i != position) buttons[i].setBackground(SettingsStyle.surface(activity, false));
            PlayerSurface.refreshSettings(activity);
            activity.getWindow().getDecorView().invalidate();
        });
        for (int i = 0; i < ORDER.length; i++) {
            // Relies on choices holding one TextView child per label, in label order; buttons that
            // are not selected get the plain surface.
            TextView button = (TextView) choices.getChildAt(i);
            buttons[i] = button;
            button.setMinHeight(CarUi.dp(activity, 60));
            button.setMaxLines(2);
            if (i != selected) button.setBackground(SettingsStyle.surface(activity, false));
            // The glyph reads the button's current text color at draw time, so it follows the
            // button's state colors.
            Glyph glyph = new Glyph(button, ORDER[i]);
            glyph.setBounds(0, 0, CarUi.dp(activity, 42), CarUi.dp(activity, 14));
            button.setCompoundDrawables(null, glyph, null, null);
            button.setCompoundDrawablePadding(CarUi.dp(activity, 3));
        }
        Configuration configuration = activity.getResources().getConfiguration();
        // The single row is kept only on wide screens, and the threshold grows with font scale.
        // For example, a 1000dp screen at font scale 1.3 is compared against 1560, so it gets the
        // grid.
        if (configuration.screenWidthDp < 1200f * Math.max(1f, configuration.fontScale)) {
            // The buttons must be detached from choices before they join the grid rows, because a
            // view can have only one parent; the choices container itself is dropped.
            choices.removeAllViews();
            LinearLayout grid = CarUi.column(activity);
            for (int row = 0; row < 2; row++) {
                LinearLayout line = CarUi.column(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                for (int col = 0; col < 2; col++) {
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1);
                    int space = CarUi.dp(activity, 3);
                    p.setMargins(space, space, space, space);
                    // row * 2 + col walks the buttons in ORDER sequence: row 0 holds indices 0 and
                    // 1, and row 1 holds 2 and 3.
                    line.addView(buttons[row * 2 + col], p);
                }
                grid.addView(line, new LinearLayout.LayoutParams(-1, -2));
            }
            root.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        } else root.addView(choices);
        // Moves an existing surface-mode block, found anywhere under root, to the end so that it
        // follows the style picker.
        View surfaceModes = findByDescription(root, "player_surface_modes");
        if (surfaceModes != null) {
            ((ViewGroup) surfaceModes.getParent()).removeView(surfaceModes);
            root.addView(surfaceModes, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null.
     */
    private static View findByDescription(View view, String description) {
        CharSequence text = view.getContentDescription();
        if (text != null && description.contentEquals(text)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByDescription(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Retitles the playback-motion row, or adds a heading when the row is missing. */
    private static void addMotionHeader(Activity activity, LinearLayout root) {
        // Searches first by content description anywhere in the tree, then by tag among root's
        // direct children only.
        View motion = findByDescription(root, "audio_motion");
        if (motion == null) for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if ("audio_motion".equals(child.getTag())) { motion = child; break; }
        }
        String title = CarUi.tr(activity, "الخط التفاعلي", "Interactive line");
        // Without a motion row, the method only appends a heading and leaves all margins
        // untouched.
        if (motion == null) { root.addView(UnifiedSettings.text(activity, title, 16, true)); return; }
        // findLabel skips compound buttons, so a switch carrying the same text is not renamed.
        TextView oldTitle = findLabel(motion, CarUi.tr(activity,
                "حركة أثناء التشغيل", "Playback motion"));
        if (oldTitle != null) oldTitle.setText(title);
        // After this, a search for the old description no longer finds this row.
        motion.setContentDescription("player_line_motion_row");
        // Assumes the row's parent is a LinearLayout; the extra margins space the row away from
        // the picker.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) motion.getLayoutParams();
        p.topMargin += CarUi.dp(activity, 6);
        p.bottomMargin += CarUi.dp(activity, 4);
        motion.setLayoutParams(p);
    }

    private static TextView findLabel(View view, String text) {
        if (view instanceof TextView && !(view instanceof CompoundButton)
                && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findLabel(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void hideSingleStandard(Activity activity, View view) {
        // Hides the view unless the feature check returns true.
        if (!VipFeatureAccess.existingFeature(activity)) view.setVisibility(View.GONE);
    }

    /**
     * The inset is the smaller of 20% of width and 26% of height; a 300 by 50 box gives min(60,
     * 13) = 13.
     */
    static float trailInset(RectF bounds) { return Math.min(bounds.width() * .20f, bounds.height() * .26f); }

    /**
     * Returns true only for the BARS style, after the frame has drawn its own trail. Other styles
     * return false, so the caller draws through draw.
     */
    static boolean classic(PlayerDesigns.Frame frame, Canvas canvas, RectF bounds) {
        if (style(frame.ctx) != BARS) return false;
        frame.trail(canvas, bounds);
        return true;
    }

    private static int style(Context context) {
        // A missing value defaults to BARS, and any stored value outside LINE..DOTS also falls
        // back to BARS; for example, 7 becomes BARS.
        int s = AudioCenter.prefs(context).getInt(KEY, BARS);
        return s < 0 || s > DOTS ? BARS : s;
    }

    static void draw(PlayerDesigns.Frame frame, Canvas canvas, float startX, float endX, float centerY,
                     float amplitude, int cap, boolean topBars) {
        // Nothing is drawn for an empty or reversed span, a non-positive amplitude, or fewer than
        // two points. A cap of at least 2 keeps gaps above zero further down.
        if (endX <= startX || amplitude <= 0 || cap < 2) return;
        int style = style(frame.ctx);
        float width = endX - startX;
        // Phase stays 0 when motion is off, which gives a still line.
        float phase = frame.motion ? frame.phase * 3f : 0f;
        paint.setColor(frame.accent);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Stroke width is 21% of amplitude clamped to 1.3..3; amplitude 10 gives 2.1, and
        // amplitude 20 is capped at 3.
        paint.setStrokeWidth(Math.max(1.3f, Math.min(3f, amplitude * .21f)));
        if (style == LINE || style == WAVE) {
            // Shrinks the span by half a stroke on each side, at most an eighth of the width, so
            // the round caps stay inside startX..endX.
            float edge = Math.min(width * .125f, paint.getStrokeWidth() * .5f); startX += edge; width -= edge * 2;
            paint.setStyle(Paint.Style.STROKE); path.rewind(); int steps = 32;
            for (int i = 0; i <= steps; i++) {
                float p = i / (float) steps; float x = startX + p * width;
                // The sine envelope is 0 at both ends, so the path starts and ends on centerY.
                float envelope = (float) Math.sin(p * Math.PI); float y;
                if (style == WAVE) y = centerY - amplitude * .65f * envelope * (float) Math.sin(p * 18f - phase);
                else {
                    // The soft line is a narrow Gaussian bump whose centre sways between p = 0.26
                    // and 0.74 as sin(phase) moves.
                    float d = p - .5f - (float) Math.sin(phase) * .24f;
                    y = centerY - amplitude * .44f * envelope * (float) Math.exp(-85f * d * d);
                }
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, paint); return;
        }
        paint.setStyle(Paint.Style.FILL);
        // Bars and dots use at most 42 bars or 24 dots, and never more than cap.
        int count = Math.min(style == DOTS ? 24 : 42, cap), gaps = count - 1;
        // The radius is 28% of the spacing between centres, capped by 22% of amplitude (at least
        // 1). For example, a width of 200 with 42 bars gives 200 / 41 * .28 ≈ 1.37.
        float baseRadius = Math.min(width / gaps * .28f, Math.max(1f, amplitude * .22f));
        startX += baseRadius; width -= baseRadius * 2;
        for (int i = 0; i < count; i++) {
            float p = i / (float) gaps; float x = startX + p * width;
            float profile = (float) Math.sin(p * Math.PI);
            // Noise ranges from 0.18 to 1, so every bar keeps at least 18% of its profile height.
            float noise = .18f + (float) Math.abs(Math.sin(p * 18f - phase)) * .82f;
            float peak = amplitude * profile * noise;
            // Dots sit above centerY at 42% of the peak. Bars grow only upward when topBars is
            // set, otherwise half above and half below, and the extra 0.5 px keeps zero-height
            // bars visible.
            if (style == DOTS) canvas.drawCircle(x, centerY - peak * .42f, baseRadius, paint);
            else canvas.drawRoundRect(x - baseRadius, centerY - peak * (topBars ? 1f : .5f) - .5f,
                    x + baseRadius, centerY + (topBars ? 0f : peak * .5f) + .5f, baseRadius, baseRadius, paint);
        }
    }

    /**
     * Button icon that previews a style. DOTS shows eight evenly spaced dots; the other styles
     * show a 33-point curve. WAVE is a five-lobe sine under a sine envelope, BARS is a wide bump
     * (coefficient 25) and LINE is a narrow one (85).
     */
    private static final class Glyph extends Drawable {
        private final TextView label; private final int style; private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path line = new Path();
        Glyph(TextView label, int style) { this.label = label; this.style = style; ink.setStrokeCap(Paint.Cap.ROUND); }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds(); float width = b.width(), center = b.exactCenterY(), left = b.left;
            // Stroke width is 11% of the glyph height, at least 1.
            ink.setColor(label.getCurrentTextColor()); ink.setStrokeWidth(Math.max(1, b.height() * .11f));
            if (style == DOTS) {
                ink.setStyle(Paint.Style.FILL);
                for (int i = 1; i <= 8; i++) canvas.drawCircle(left + width * i / 9f, center, b.height() * .07f, ink);
                return;
            }
            ink.setStyle(Paint.Style.STROKE); line.rewind();
            for (int i = 0; i <= 32; i++) {
                float p = i / 32f, value = style == WAVE
                        ? (float) (Math.sin(p * Math.PI * 5) * Math.sin(p * Math.PI))
                        : (float) Math.exp(-(style == BARS ? 25 : 85) * (p - .5f) * (p - .5f));
                float y = center - b.height() * .27f * value;
                if (i == 0) line.moveTo(left, y); else line.lineTo(left + width * p, y);
            }
            canvas.drawPath(line, ink);
        }
        @Override public void setAlpha(int alpha) { ink.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { ink.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
