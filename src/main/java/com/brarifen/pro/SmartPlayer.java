/*
 * Draws the four-source tab panel (Bluetooth, App, Library, Radio) and the matching player
 * backgrounds for the "capsule", "glow" and "timeline" player designs, and turns taps on those
 * tabs into source changes or app launches. sources() lays out the cells on each draw and stores
 * them with the animated highlight in a per-view Tabs record held in a weak map. touch() later
 * hit-tests against the cells stored by the last draw, so it only works after at least one draw
 * for that view. open() then acts on the tapped index using the active tab recorded by that same
 * draw.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.WeakHashMap;

final class SmartPlayer {
    /**
     * Indexed alongside englishTabNames and ICON, so entry i in all three arrays describes the
     * same tab, in the order 0 Bluetooth, 1 App, 2 Library, 3 Radio.
     */
    private static final String[] arabicTabNames = {"بلوتوث", "تطبيق", "المكتبة", "الراديو"};
    private static final String[] englishTabNames = {"Bluetooth", "App", "Library", "Radio"};
    private static final String[] ICON = {"bluetooth", "apps", "music", "radio"};
    /**
     * Weak keys let a detached view and its Tabs be collected without an explicit removal call.
     */
    private static final WeakHashMap<View, Tabs> layouts = new WeakHashMap<>();

    private static final class Tabs {
        /**
         * Rebuilt on every sources() call; touch() reads these rectangles, so hit areas match the
         * last drawn frame.
         */
        final RectF[] cells = {new RectF(), new RectF(), new RectF(), new RectF()};
        final RectF highlight = new RectF();
        final RectF origin = new RectF();
        /**
         * -1 means no tab has been drawn yet and no press is in progress; active is the tab that
         * the highlight is moving toward.
         */
        int active = -1;
        int pressed = -1;
        long start;
    }

    /**
     * Any other design name makes every entry point here do nothing, so the caller draws its own
     * version.
     */
    static boolean supported(String mode) {
        return "capsule".equals(mode) || "glow".equals(mode) || "timeline".equals(mode);
    }

    /**
     * Draws a small thumbnail of the design, centred in the art view at 82% of its height.
     * Example: a 100x50 view gives height 41, width min(82, 176.3) = 82, left 9 and top 4.5.
     * Returns false for unsupported modes.
     */
    static boolean mini(View art, Canvas canvas, String mode) {
        if (!supported(mode)) return false;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float height = art.getHeight() * 0.82f;
        float width = Math.min(art.getWidth() * 0.82f, height * 4.30f);
        float left = (art.getWidth() - width) / 2f;
        float top = (art.getHeight() - height) / 2f;
        float radius = height * ("capsule".equals(mode) ? 0.50f : 0.18f);
        int accent = InterfaceSettingsTabs.accent(art.getContext());
        paint.setColor("glow".equals(mode) ? 0xFF775469 : 0xFF20343B);
        canvas.drawRoundRect(left, top, left + width, top + height, radius, radius, paint);
        paint.setColor(accent);
        // A 2x2 grid of tab pills: i % 2 picks the column and i / 2 picks the row.
        for (int i = 0; i < 4; i++) {
            float x = left + height * 0.26f + (i % 2) * height * 0.52f;
            float y = top + height * 0.24f + (i / 2) * height * 0.30f;
            canvas.drawRoundRect(x, y, x + height * 0.42f, y + height * 0.19f,
                    height * 0.08f, height * 0.08f, paint);
        }
        canvas.drawCircle(left + width * 0.54f, top + height * 0.50f, height * 0.14f, paint);
        canvas.drawRoundRect(left + width - height * 0.92f, top + height * 0.19f,
                left + width - height * 0.29f, top + height * 0.81f,
                height * 0.12f, height * 0.12f, paint);
        if ("timeline".equals(mode)) {
            float line = top + height * 0.85f;
            canvas.drawLine(left + width * 0.34f, line, left + width * 0.68f, line, paint);
        }
        return true;
    }

    static boolean showArtwork(PlayerDesigns.Frame frame) {
        return AudioCenter.prefs(frame.ctx).getBoolean("audio_album_art", true);
    }

    static boolean sources(PlayerDesigns.Frame frame, Canvas canvas,
                           RectF button, String design) {
        // Dropping the stored layout here means touch() finds no Tabs and stops capturing taps
        // once the design changes.
        if (!supported(design)) {
            layouts.remove(frame.view);
            return false;
        }
        Tabs tabs = layouts.get(frame.view);
        if (tabs == null) {
            tabs = new Tabs();
            layouts.put(frame.view, tabs);
        }
        float height = button.height();
        float width = button.width();
        // The gap is at least 1 px. Example: a 400x100 button gives gap 3.3 and a tab area from x
        // 13 to x 116, so each cell is 51.5 px wide before the gaps are subtracted.
        float gap = Math.max(1f, height * 0.033f);
        float left = button.left + height * 0.13f;
        float right = button.left + width * 0.29f;
        boolean pro = AppStyle.enabled(frame.ctx);
        // External playback maps to Bluetooth (0) when it comes from the phone, and to App (1)
        // otherwise; internal playback maps to Library (2) for local files and to Radio (3) for
        // anything else.
        int target = frame.external
                ? (ExternalAudio.fromPhone() ? 0 : 1)
                : "local_files".equals(AudioCenter.source(frame.ctx)) ? 2 : 3;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            float cellLeft = left + (right - left) * (i % 2) / 2f;
            float cellTop = button.top + height * 0.08f + (i / 2) * height * 0.42f;
            RectF cell = tabs.cells[i];
            cell.set(cellLeft + gap, cellTop + gap,
                    cellLeft + (right - left) / 2f - gap,
                    cellTop + height * 0.42f - gap);
            frame.fill(frame.tint(frame.ink, pro ? 11 : 20));
            float radius = pro ? cell.height() * 0.45f : cell.height() * 0.17f;
            canvas.drawRoundRect(cell, radius, radius, frame.p);
        }
        // On the very first draw, origin is the target cell itself and start is 0, so the elapsed
        // time is already past 180 ms and the highlight appears in place. Later changes start the
        // slide from wherever the highlight currently is, so a retarget in mid-slide continues
        // smoothly.
        if (tabs.active != target) {
            tabs.origin.set(tabs.active < 0 ? tabs.cells[target] : tabs.highlight);
            tabs.start = tabs.active < 0 ? 0L : now;
            tabs.active = target;
        }
        boolean motion = AudioCenter.prefs(frame.ctx)
                .getBoolean("audio_visual_motion", true)
                && !UnifiedSettings.prefs(frame.ctx).getBoolean("reduce_motion", false);
        // Ease-out slide of the highlight over 180 ms
        float raw = motion ? Math.min(1f, (now - tabs.start) / 180f) : 1f;
        // Quadratic ease-out: at raw 0.5, eased = 1 - 0.25 = 0.75, so three quarters of the
        // distance is covered halfway through the time.
        float eased = 1f - (1f - raw) * (1f - raw);
        RectF to = tabs.cells[target];
        RectF from = tabs.origin;
        RectF highlight = tabs.highlight;
        highlight.set(from.left + (to.left - from.left) * eased,
                from.top + (to.top - from.top) * eased,
                from.right + (to.right - from.right) * eased,
                from.bottom + (to.bottom - from.bottom) * eased);
        frame.fill(frame.tint(frame.accent, pro ? 78 : 45));
        canvas.drawRoundRect(highlight, highlight.height() * (pro ? 0.45f : 0.17f),
                highlight.height() * (pro ? 0.45f : 0.17f), frame.p);
        if (!pro) {
            frame.stroke(frame.accent, Math.max(1f, height * 0.025f));
            canvas.drawLine(highlight.left + height * 0.08f, highlight.bottom,
                    highlight.right - height * 0.08f, highlight.bottom, frame.p);
        }
        for (int i = 0; i < 4; i++) {
            RectF cell = tabs.cells[i];
            // The icon is drawn only in cells more than twice as wide as they are tall. In the
            // 400x100 example a cell is 44.9 by 35.4, so no icons are drawn and the label uses the
            // full width.
            boolean selected = cell.width() > cell.height() * 2f;
            if (selected) {
                UiSymbols.draw(frame.ctx, canvas, ICON[i],
                        cell.right - cell.height() * 0.38f, cell.centerY(), cell.height() * 0.47f,
                        i == target ? frame.accent : frame.sub);
            }
            String label = CarUi.tr(frame.ctx, arabicTabNames[i], englishTabNames[i]);
            float padding = selected ? cell.height() * 0.70f : gap;
            frame.label(canvas, label, cell.left + gap, cell.right - padding, cell.centerY(),
                    Math.min(cell.height() * 0.52f, cell.width() * 0.21f), true,
                    frame.ink, true);
        }
        // Pulses a dot on the active tab while playing; in a static preview it is hidden unless
        // motion is on, and without motion its alpha is fixed at 0.65.
        if (frame.playing && (frame.motion || !frame.preview)) {
            float radius = Math.min(height * 0.035f, to.height() * 0.09f);
            float alpha = frame.motion ? (float) (0.65 + 0.35 * Math.sin(frame.phase * 3f)) : .65f;
            frame.fill(frame.tint(frame.accent, (int) (220 * alpha)));
            canvas.drawCircle(to.left + radius * 2.5f, to.centerY(), radius, frame.p);
        }
        // Keeps requesting frames only until the slide finishes, so an idle panel does not redraw
        // itself.
        if (raw < 1f) frame.view.postInvalidateOnAnimation();
        return true;
    }

    static void surface(PlayerDesigns.Frame frame, Canvas canvas, RectF rect,
                        String mode) {
        if (!supported(mode)) return;
        boolean day = ThemeProfiles.day(frame.ctx);
        float radius = rect.height() * ("capsule".equals(mode) ? 0.48f : 0.16f);
        if ("glow".equals(mode)) {
            // The artwork comes from the preview image, the external player or the local cover,
            // depending on what is playing; with no artwork the accent colour is used.
            Bitmap source = frame.preview ? PlayerDesigns.previewArtwork
                    : frame.external ? ExternalAudio.playerArtwork()
                    : AudioCenter.local ? AudioCenter.cover : null;
            int color = frame.accent;
            // The colour comes from the centre pixel only if artwork is enabled and the bitmap is
            // still usable. On API 26+, hardware bitmaps are skipped because their pixels cannot
            // be read with getPixel.
            if (showArtwork(frame) && source != null && !source.isRecycled()
                    && (Build.VERSION.SDK_INT < 26
                    || source.getConfig() != Bitmap.Config.HARDWARE)) {
                color = source.getPixel(source.getWidth() / 2,
                        source.getHeight() / 2);
            }
            frame.fill(frame.tint(color, day ? 58 : 93));
            // Gradient from fully transparent at the top-left to a stronger tint at the
            // bottom-right. The shader is cleared right after drawing because frame.p is shared,
            // and later fills would otherwise use it.
            frame.p.setShader(new LinearGradient(rect.left, rect.top, rect.right,
                    rect.bottom, 0, frame.tint(color, day ? 72 : 125),
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, frame.p);
            frame.p.setShader(null);
        } else if ("timeline".equals(mode)) {
            float y = rect.bottom - rect.height() * 0.09f;
            float left = rect.left + rect.width() * 0.32f;
            float right = rect.left + rect.width() * 0.64f;
            // Outside preview nothing is drawn here; the preview shows a track across 32%-64% of
            // the width with a fixed 35% position.
            if (frame.preview) {
                frame.stroke(frame.tint(frame.sub, 100), Math.max(1f, rect.height() * 0.025f));
                canvas.drawLine(left, y, right, y, frame.p);
                frame.p.setColor(frame.control);
                float position = left + (right - left) * 0.35f;
                canvas.drawLine(left, y, position, y, frame.p);
                frame.fill(frame.control);
                canvas.drawCircle(position, y, rect.height() * 0.038f, frame.p);
            }
        }
    }

    static boolean touch(View view, MotionEvent event) {
        Tabs tabs = layouts.get(view);
        // Returns false, so other handlers get the event, when no layout has been drawn for this
        // view, the design is unsupported or media input is disabled.
        if (tabs == null || !supported(PlayerDesigns.design(view.getContext()))
                || !MediaPreference.enabled(view)) return false;
        int hit = -1;
        for (int i = 0; i < 4; i++) {
            // If cells overlapped, the highest index would win, since later matches overwrite hit.
            if (tabs.cells[i].contains(event.getX(), event.getY())) hit = i;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            tabs.pressed = hit;
            // Claiming the gesture only on a cell hit lets touches elsewhere go to other handlers.
            return hit >= 0;
        }
        // Once a press is claimed, every later event including moves is consumed until up or
        // cancel clears it.
        if (tabs.pressed < 0) return false;
        if (action == MotionEvent.ACTION_UP) {
            int pressed = tabs.pressed;
            tabs.pressed = -1;
            // A tap counts only when it is released on the same cell where it started; sliding off
            // a cell cancels the action.
            if (pressed == hit && view.getContext() instanceof Activity) {
                open((Activity) view.getContext(), view, hit, tabs.active);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            tabs.pressed = -1;
        }
        return true;
    }

    private static void open(Activity activity, View art, int index, int active) {
        // Library and Radio: tapping the tab that is already active opens the choices screen, with
        // the flag true for Radio. Tapping an inactive one switches the internal source; action 63
        // is sent first if the external player is playing and reports support for it.
        if (index != 0 && index != 1) {
            if (active == index) {
                MediaChoices.open(activity, index == 3);
            } else {
                if (ExternalAudio.playerPlaying()
                        && ExternalAudio.playerAction(63)) {
                    ExternalAudio.handle(art, 63);
                }
                AudioCenter.source(activity, index == 3 ? "internet" : "local_files");
                AudioCenter.sample(activity);
            }
        } else if (index == 0 && !BluetoothAudio.launch(activity)) {
            Toast.makeText(activity, CarUi.tr(activity,
                            "اختر تطبيق البلوتوث من مصادر الصوت",
                            "Choose your Bluetooth app in Audio sources"),
                    Toast.LENGTH_SHORT).show();
        } else if (index == 1) {
            // App: when it is already active and action 61 is handled, the method returns before
            // the invalidate. Otherwise the system music-app selector is opened, with a toast if
            // none can start.
            if (active == 1 && ExternalAudio.handle(art, 61)) return;
            try {
                activity.startActivity(Intent.makeMainSelectorActivity(
                        Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
            } catch (ActivityNotFoundException | SecurityException ignored) {
                Toast.makeText(activity, CarUi.tr(activity,
                                "لا يوجد تطبيق صوت متاح",
                                "No audio app available"),
                        Toast.LENGTH_SHORT).show();
            }
        }
        art.invalidate();
    }
}
