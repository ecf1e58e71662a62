/*
 * Paints a media player strip onto a view's canvas and turns drags on its seek rail into seeks.
 * draw finds or creates a Frame for each view, kept in a weak map keyed by that view. Frame.paint
 * works out colours and playback state and lets optional renderers take over. Otherwise it lays
 * out artwork, title and status, source tiles, three transport buttons and a seek rail, and
 * registers tap targets as it goes. paint empties the seek rectangle on every frame and passes it
 * to PlaybackRail.draw only when the rail is shown, and touch tests that same rectangle.
 * Preferences pick the design and surface mode, and preview drawing uses a thumbnail that is
 * loaded once.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.WeakHashMap;

final class PlayerDesigns {
    private PlayerDesigns() {
    }

    /**
     * Design ids that can be stored in preferences; AR and EN hold the matching Arabic and English
     * labels at the same index, so the three arrays must stay the same length and order.
     */
    static final String[] IDS = {
            "wave"
    };

    static final String[] AR = {
            /* wave */ "القياسي"
    };

    static final String[] EN = {
            /* wave */ "Standard"
    };

    /**
     * One reusable Frame per view, so Paint, Path and Rect objects are not allocated on every
     * draw; weak keys let a detached view be collected along with its Frame.
     */
    static final WeakHashMap<View, Frame> frames = new WeakHashMap<>();

    /**
     * A premium choice, when present, always wins. Otherwise the saved id is accepted only if it
     * appears in IDS, and anything else falls back to IDS[0], so design names outside IDS can only
     * arrive through PlayerVip.choice.
     */
    static String design(Context context) {
        String premium = PlayerVip.choice(context);
        if (premium != null) return premium;
        String saved = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("player_design", "wave");
        for (String id : IDS) {
            if (id.equals(saved)) return id;
        }
        return IDS[0];
    }

    /**
     * Only "glass" and "clear" pass through unchanged; any other stored value becomes "compact". A
     * missing key yields "glass".
     */
    static String mode(Context context) {
        String mode = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("player_style", "glass");
        return mode.equals("glass") || mode.equals("clear") ? mode : "compact";
    }

    /**
     * The flag is set before loading, so a thumbnail that comes back null is not retried on later
     * calls.
     */
    static void preparePreview(Context context) {
        if (previewLoaded) return;
        previewLoaded = true;
        previewArtwork = RoadScenes.thumbnail(context, "scene_asir.webp");
    }

    /**
     * Always returns true, even when it skips painting because the view is null, the bounds are
     * empty or media is disabled for the view.
     */
    static boolean draw(View view, Canvas canvas, RectF bounds) {
        if (view == null || bounds.isEmpty()) return true;
        if (!MediaPreference.enabled(view)) return true;
        Frame frame = frames.get(view);
        if (frame == null) {
            frame = new Frame();
            frames.put(view, frame);
        }
        // Binding to external audio happens only while the view is attached, but drawing still
        // proceeds when it is detached.
        if (view.isAttachedToWindow()) {
            ExternalAudio.bindDashboard(view);
        }
        boolean external = ExternalAudio.active();
        // Local playback state is refreshed only when no external player is active, because paint
        // then reads AudioCenter fields.
        if (!external) AudioCenter.sample(view.getContext());
        try {
            frame.paint(view, canvas, bounds, design(view.getContext()),
                    mode(view.getContext()), false, external);
            SharedPreferences plate = view.getContext()
                    .getSharedPreferences("mycar_plate", Context.MODE_PRIVATE);
            int light = plate.getInt("light", 0);
            // The light band draws on top of the finished player and only when a light is set and
            // the VIP feature is available; playing comes from the state paint just computed.
            if (light != 0 && VipFeatureAccess.existingFeature(view.getContext())) {
                frame.light.draw(view, canvas, bounds, light,
                        plate.getInt("lightPalette", 0),
                        plate.getInt("lightBrightness", 100),
                        plate.getInt("lightSpeed", 1),
                        plate.getBoolean("lightOnlyPlaying", false),
                        frame.playing);
            }
        } finally {
            // The Frame is a value in a WeakHashMap keyed by this view, and a value that strongly
            // references its own key keeps that key alive. Clearing view and ctx in finally
            // prevents that, even when painting throws.
            frame.view = null;
            frame.ctx = null;
        }
        return true;
    }

    static boolean touch(View view, MotionEvent event) {
        // Claims the gesture only while the seek rail is being dragged.
        Frame frame = frames.get(view);
        // No Frame means this view has never been drawn, so there is no rail to hit.
        if (frame == null || !MediaPreference.enabled(view) || ExternalAudio.active()) {
            return false;
        }
        Context touchContext = view.getContext();
        // In focus mode the player is hidden when the focus settings turn it off. Otherwise it is
        // hidden only when a ready theme is active and its "ready_show_player" preference is
        // false.
        if (FocusMode.active(touchContext) ? !FocusSettings.player(touchContext)
                : ReadyThemes.active(touchContext)
                && !UnifiedSettings.prefs(touchContext)
                .getBoolean("ready_show_player", true)) {
            frame.seeking = false;
            return false; // not drawn → no gesture of its own; let the page handle it
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A drag can start only on ACTION_DOWN, only for local media with a known duration,
            // and only inside the rail rectangle of the last paint. That rectangle is emptied on
            // every frame, and an empty RectF contains no point.
            frame.seeking = AudioCenter.local && AudioCenter.duration > 0
                    && frame.seek.contains(event.getX(), event.getY());
        }
        // Once seeking is set, MOVE events are consumed as well, so the parent cannot take the
        // gesture mid-drag.
        if (!frame.seeking) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            frame.seeking = false;
            MediaPlayer player = AudioCenter.player(AudioCenter.radio(view.getContext()));
            if (player != null && AudioCenter.local && AudioCenter.duration > 0) {
                try {
                    // The seek target is the touch x along the rail, clamped to 0–1. With left
                    // 100, width 200 and x 250, the fraction is 0.75, so a 240000 ms track seeks
                    // to 180000. Math.max(1f, ...) avoids dividing by a zero-width rail.
                    float fraction = Math.max(0f, Math.min(1f, (event.getX() - frame.seek.left)
                            / Math.max(1f, frame.seek.width())));
                    player.seekTo((int) (fraction * AudioCenter.duration));
                    AudioCenter.sampledAt = 0L;
                } catch (IllegalStateException ignored) {}
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) frame.seeking = false;
        return true;
    }

    /**
     * Holds reusable drawing objects and the per-frame state that paint computes and its helper
     * methods read. view and ctx are valid only during a paint call.
     */
    static final class Frame {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();
        final Path clip = new Path();
        final RectF box = new RectF();
        final RectF seek = new RectF();
        final RectF art = new RectF();
        final Rect crop = new Rect();
        final Rect iconBounds = new Rect();
        final VipLight.Band light = new VipLight.Band();
        View view;
        Context ctx;
        boolean preview;
        boolean external;
        boolean playing;
        boolean motion;
        float phase;
        boolean seeking;
        boolean studioLibrary;
        boolean studioPlaying;
        String studioSource;
        String studioTitle;
        /**
         * ink, sub, accent and control are recomputed on every paint and are the colours every
         * helper draws with.
         */
        int ink;
        int sub;
        int accent;
        int control;

        /**
         * Order matters here: state and colours are set first, then PlayerColors and PlayerMotion
         * may adjust this Frame, and then PlayerBar or PlayerVip may draw the whole player and
         * return early. Only after that does the default layout run, clipped to a rounded
         * rectangle.
         */
        void paint(View view, Canvas canvas, RectF bounds, String design, String mode,
                   boolean preview, boolean external) {
            PlayerVip.begin(view);
            this.view = view;
            ctx = view.getContext();
            this.preview = preview;
            this.external = external;
            // Emptying the rail here means touch cannot seek on a frame where the rail is not
            // drawn.
            seek.setEmpty();
            // Studio preview requires both preview mode and a studio title. Its playing flag,
            // colours, title, source and artwork fallback replace the live values.
            boolean studio = preview && studioTitle != null;
            playing = preview || (external ? ExternalAudio.playerPlaying()
                    : AudioCenter.state == 2);
            if (studio) playing = studioPlaying;
            // Animation runs only for live playback with visual motion on, light system mode off
            // and reduce_motion off.
            motion = !preview && AudioCenter.prefs(ctx)
                    .getBoolean("audio_visual_motion", true)
                    && !SystemHealth.light(ctx)
                    && playing
                    && !UnifiedSettings.prefs(ctx).getBoolean("reduce_motion", false);
            // phase counts seconds in a repeating 12-second cycle: an uptime of 25300 ms gives
            // 1300 ms, which is 1.3. Without motion it stays at 0, so every animated shape is
            // drawn still.
            phase = motion ? (SystemClock.uptimeMillis() % 12000L) / 1000f : 0f;
            ThemeProfiles.day(ctx);
            ink = ThemeProfiles.ink(ctx);
            sub = ThemeProfiles.sub(ctx);
            accent = ReadyThemes.accent(ctx);
            control = DayContrast.accent(ctx, ControlColors.buttons(ctx));
            if (studio) {
                ink = 0xFFEDF8FA;
                sub = 0xFFAEC4C9;
                accent = 0xFFF3CE76;
                control = 0xFF549DFF;
            }
            // This runs after the studio override, so studio colours also go through iconInk.
            control = DayReadability.iconInk(control);
            AppStyle.enabled(ctx);
            PlayerColors.applyDesign(this, design);
            PlayerMotion.apply(this, bounds, design);
            // On either early return, everything below is skipped, including the clip and the
            // delayed repaint at the end. The save happens only after these returns, so nothing is
            // left unbalanced.
            if (PlayerBar.draw(this, canvas, bounds, design)) return;
            if (PlayerVip.draw(this, canvas, bounds, design, mode)) return;
            float width = bounds.width();
            float height = bounds.height();
            // Padding scales with height but never drops below 4 px; a height of 100 gives 8.
            float padding = Math.max(4f, height * .08f);
            float radius = DashboardGlass.radius(bounds);
            if ("capsule".equals(design)) radius = height * .48f;
            int shaded = canvas.save();
            clip.rewind();
            clip.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            PlayerSurface.preset(this, canvas, bounds, mode, radius);
            SmartPlayer.surface(this, canvas, bounds, design);

            // The artwork is a square at the right edge, capped by both height and width. A
            // 1000×100 strip gives min(78, 95) = 78.
            float artSize = Math.min(height * .78f, width * .095f);
            float artRight = bounds.right - padding;
            art.set(artRight - artSize, bounds.centerY() - artSize / 2f,
                    artRight, bounds.centerY() + artSize / 2f);
            Bitmap artwork = preview ? previewArtwork : (external
                    ? ExternalAudio.playerArtwork()
                    : (AudioCenter.local ? AudioCenter.cover : null));
            // hasArt only decides the ring, the disc record and the slanted bars cover. cover()
            // still draws its own fallback when there is no bitmap.
            boolean hasArt = SmartPlayer.showArtwork(this)
                    && artwork != null && !artwork.isRecycled();
            boolean ringDesign = design.equals("ring");
            if (!CoverStudio.draw(this, canvas, art)) {
                if (ringDesign) {
                    // The ring design shrinks the cover by 9% on each side so the spokes drawn
                    // around it stay inside the square.
                    art.inset(artSize * .09f, artSize * .09f);
                    cover(canvas, art, true, false);
                    if (hasArt) ring(canvas, art, artSize * .1f);
                } else if (design.equals("disc") && hasArt) {
                    // The disc design puts a record at 80% of the art size on the right. The cover
                    // is then moved 24% of the art size to the left and narrowed to 78%, so it
                    // overlaps the record.
                    float disc = artSize * .8f;
                    box.set(artRight - disc, bounds.centerY() - disc / 2f,
                            artRight, bounds.centerY() + disc / 2f);
                    record(canvas, box);
                    art.right -= artSize * .24f;
                    art.left = art.right - artSize * .78f;
                    cover(canvas, art, false, false);
                } else {
                    cover(canvas, art, false, hasArt && design.equals("bars"));
                }
            }
            CoverMotion.draw(this, canvas, art);
            // This tap target covers the whole artwork column from the cover's left padding to the
            // right edge; for external audio it is enabled only if the player reports that action.
            target(art.left - padding, bounds.top, bounds.right, bounds.bottom,
                    external ? 61 : 7,
                    !external || ExternalAudio.playerAction(61));

            // The text column runs from 65% of the width to just left of the artwork. label()
            // aligns non-centred text to the right edge of that column.
            float textLeft = bounds.left + width * .65f;
            float textRight = art.left - padding;
            String title = studio ? studioTitle : (preview
                    ? CarUi.tr(ctx, "المقطع الحالي", "Current track")
                    : (external ? ExternalAudio.playerTitle(ctx)
                    : AudioCenter.displayTitle(ctx)));
            // The title is replaced with the selected radio programme label only for live local
            // playback whose source is not "local_files".
            if (!studio && !preview && !external
                    && !"local_files".equals(AudioCenter.source(ctx))) {
                title = RadioProgramming.selectedLabel(ctx, title);
            }
            String status = studio ? studioSource : (preview
                    ? CarUi.tr(ctx, "اسم التطبيق", "App name")
                    : (external ? ExternalAudio.playerSource(ctx)
                    : AudioCenter.status(ctx)));
            label(canvas, title, textLeft, textRight, bounds.top + height * .38f,
                    Math.min(height * .225f, width * .023f), true, ink, false);
            label(canvas, status, textLeft, textRight, bounds.top + height * .68f,
                    Math.min(height * .15f, width * .016f), false, sub, false);
            source(canvas, bounds, design, padding);

            float centerY = bounds.centerY();
            // wave and bars move the transport row off-centre. With a rail visible,
            // PlaybackRail.transportY may move it again.
            if (design.equals("wave")) centerY = bounds.top + height * .72f;
            if (design.equals("bars")) centerY = bounds.top + height * .32f;
            if (!preview && !external && AudioCenter.local && AudioCenter.duration > 0) {
                centerY = PlaybackRail.transportY(bounds, centerY);
            }
            float trackLeft = bounds.centerX() - width * .14f;
            float trackRight = bounds.centerX() + width * .14f;
            if (design.equals("wave")) {
                // wave draws a 64-point line above the buttons, while bars uses 24 points below
                // them; both span ±14% of the width around the centre.
                wave(canvas, trackLeft, trackRight, bounds.top + height * .31f,
                        height * .20f, 64, false);
            }
            if (design.equals("bars")) {
                wave(canvas, trackLeft, trackRight, bounds.top + height * .82f,
                        height * .13f, 24, true);
            }
            // The trail appears exactly when the seek rail below does not, because its condition
            // is the negation of the rail condition, so the two never overlap.
            if (design.equals("trail") && (preview || external || !AudioCenter.local
                    || AudioCenter.duration <= 0
                    || height < CarUi.dp(ctx, 60f))) trail(canvas, bounds);

            // Spacing is 8.7% of the width but at least 48 dp, so buttons stay reachable on narrow
            // strips. At 1000 px wide with 48 dp equal to 96 px, spacing is 96. A wave button at
            // height 100 is then min(43, 82.56) = 43.
            float spacing = Math.max(width * .087f, CarUi.dp(ctx, 48f));
            float button = Math.min(height * (design.equals("wave")
                            || design.equals("bars") ? .43f : .68f),
                    spacing * .86f);
            if (design.equals("disc")) {
                float half = button * .5f;
                float discPadding = Math.max(2f, height * .035f);
                float half2 = half + spacing + discPadding;
                fill(tint(ink, 12));
                // The disc design draws one pill behind all three buttons, as tall as a button and
                // wide enough to reach one spacing plus a small pad past each side button.
                box.set(bounds.centerX() - half2, centerY - half,
                        bounds.centerX() + half2, centerY + half);
                canvas.drawRoundRect(box, half, half, p);
            }
            for (int index = 0; index < 3; index++) {
                // index 0, 1 and 2 sit one spacing left of centre, at centre and one spacing
                // right; index 1 is the play/pause button. External and local playback use
                // separate ranges of action ids.
                float cx = bounds.centerX() + (index - 1) * spacing;
                int action = external ? 62 + index : 4 + index;
                boolean enabled = preview || !external
                        || ExternalAudio.playerAction(action);
                transport(canvas, cx, centerY, button, index, enabled, design);
                // The hit circle is at least 22 dp or 55% of the button, but never wider than 46%
                // of the spacing, so neighbouring targets cannot overlap.
                float hitRadius = Math.min(spacing * .46f,
                        Math.max(CarUi.dp(ctx, 22f), button * .55f));
                // When the rail is shown, the bottom 14% is kept out of button targets so rail
                // touches are not taken as taps.
                float targetBottom = preview || external || !AudioCenter.local
                        || AudioCenter.duration <= 0
                        || height < CarUi.dp(ctx, 60f)
                        ? bounds.bottom : bounds.bottom - height * .14f;
                // The target's half-height is cut to fit the usable band, and its centre is
                // clamped so the box stays inside it. With top 0, targetBottom 86, half-height 30
                // and centerY 72, the centre becomes 56.
                float hitHalfHeight = Math.min(hitRadius, (targetBottom - bounds.top) / 2f);
                float targetCenter = Math.max(bounds.top + hitHalfHeight,
                        Math.min(targetBottom - hitHalfHeight, centerY));
                target(cx - hitRadius, targetCenter - hitHalfHeight,
                        cx + hitRadius, targetCenter + hitHalfHeight, action, enabled);
            }
            if (!preview && !external && AudioCenter.local && AudioCenter.duration > 0
                    && height >= CarUi.dp(ctx, 60f)) {
                // The rail sits near the bottom edge, at least 2 px up, and spans 27%–63% of the
                // width, between the source tiles and the text column.
                float seekY = bounds.bottom - Math.max(2f, height * .035f);
                float seekLeft = bounds.left + width * .27f;
                float seekRight = bounds.left + width * .63f;
                PlaybackRail.draw(canvas, bounds, seek, seekLeft, seekRight, seekY,
                        control, ink);
            }
            canvas.restoreToCount(shaded);
            // About 20 frames a second are requested only while animating and visible, and only
            // the player's bounds are invalidated, rounded outward so fractional edges are
            // covered.
            if (motion && view.isShown() && view.getWindowVisibility() == View.VISIBLE) {
                view.postInvalidateDelayed(50L, (int) bounds.left, (int) bounds.top,
                        (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
            }
        }

        /**
         * Draws a vinyl-style record filling the rect's height: a dark disc, four groove circles
         * at 52.5%, 63%, 73.5% and 84% of the radius, a label in the control colour, and a spindle
         * dot.
         */
        void record(Canvas canvas, RectF rect) {
            float cx = rect.centerX();
            float cy = rect.centerY();
            float radius = rect.height() / 2f;
            fill(0xFF171C20);
            canvas.drawCircle(cx, cy, radius, p);
            stroke(0xFF384247, 1f);
            for (int groove = 1; groove < 5; groove++) {
                canvas.drawCircle(cx, cy, radius * (.42f + groove * .105f), p);
            }
            fill(control);
            canvas.drawCircle(cx, cy, radius * .28f, p);
            fill(0xFF0B1D20);
            canvas.drawCircle(cx, cy, radius * .06f, p);
            stroke(0xFF798389, Math.max(1f, radius * .035f));
            // Six spokes are spaced π/3 apart and turn 1.15 radians per second of phase, so they
            // appear to spin only while motion is on.
            for (int tick = 0; tick < 6; tick++) {
                double angle = phase * 1.15 + tick * Math.PI / 3.0;
                canvas.drawLine(cx + (float) Math.cos(angle) * radius * .68f,
                        cy + (float) Math.sin(angle) * radius * .68f,
                        cx + (float) Math.cos(angle) * radius * .93f,
                        cy + (float) Math.sin(angle) * radius * .93f, p);
            }
        }

        /**
         * Draws 48 spokes around the cover, starting 0.6·radius beyond its edge. Each spoke is
         * 45%–100% of radius long and pulses with phase. The first 12, the quarter from the right
         * side clockwise to the bottom, use the control colour.
         */
        void ring(Canvas canvas, RectF rect, float radius) {
            float diameter = rect.width() / 2f + radius * .6f;
            stroke(accent, Math.max(1f, rect.width() * .015f));
            int count = 48;
            for (int i = 0; i < count; i++) {
                double angle = i / (float) count * Math.PI * 2.0;
                float length = radius * (.45f + .55f
                        * (float) Math.abs(Math.sin(i * .8f + phase * 2f)));
                p.setColor(i < 12 ? control : accent);
                canvas.drawLine(rect.centerX() + (float) Math.cos(angle) * diameter,
                        rect.centerY() + (float) Math.sin(angle) * diameter,
                        rect.centerX() + (float) Math.cos(angle) * (diameter + length),
                        rect.centerY() + (float) Math.sin(angle) * (diameter + length), p);
            }
        }

        /**
         * Clips to an oval, a parallelogram slanted by 15% of the width, or a rounded square with
         * 12% corners, then paints a faint sub-coloured backing so an empty cover still shows its
         * shape. It returns without drawing anything when artwork is turned off.
         */
        void cover(Canvas canvas, RectF rect, boolean disc, boolean slanted) {
            if (!SmartPlayer.showArtwork(this)) return;
            int saved = canvas.save();
            clip.rewind();
            if (disc) clip.addOval(rect, Path.Direction.CW);
            else if (slanted) {
                clip.moveTo(rect.left + rect.width() * .15f, rect.top);
                clip.lineTo(rect.right, rect.top);
                clip.lineTo(rect.right - rect.width() * .15f, rect.bottom);
                clip.lineTo(rect.left, rect.bottom);
                clip.close();
            } else clip.addRoundRect(rect, rect.width() * .12f,
                    rect.width() * .12f, Path.Direction.CW);
            canvas.clipPath(clip);
            fill(tint(sub, 20));
            canvas.drawRect(rect, p);
            boolean live = preview && studioTitle != null;
            Bitmap bitmap = preview ? (live ? null : previewArtwork) : (external
                    ? ExternalAudio.playerArtwork()
                    : (AudioCenter.local ? AudioCenter.cover : null));
            if (bitmap != null && !bitmap.isRecycled()) {
                // Center-crops the bitmap to a square: a 400×300 bitmap gives size 300 and crop
                // (50, 0, 350, 300), so the image is never stretched.
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                crop.set((bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                        (bitmap.getWidth() + size) / 2, (bitmap.getHeight() + size) / 2);
                fill(0xFFFFFFFF);
                canvas.drawBitmap(bitmap, crop, rect, p);
            } else if (live) {
                UiSymbols.draw(ctx, canvas, studioLibrary ? "music"
                        : "radio", rect.centerX(), rect.centerY(),
                        rect.width() * .60f, control);
            } else if (preview) {
                fill(0xFF234F54);
                canvas.drawRect(rect, p);
                fill(0xFFE1A96C);
                canvas.drawCircle(rect.left + rect.width() * .7f,
                        rect.top + rect.height() * .25f, rect.width() * .12f, p);
                fill(0xFF0B2829);
                path.rewind();
                path.moveTo(rect.left, rect.bottom);
                path.lineTo(rect.centerX(), rect.top + rect.height() * .38f);
                path.lineTo(rect.right, rect.bottom);
                path.close();
                canvas.drawPath(path, p);
                stroke(0xFFD0D4B8, Math.max(1f, rect.width() * .015f));
                canvas.drawLine(rect.centerX(), rect.centerY(), rect.left + rect.width() * .22f,
                        rect.bottom, p);
                canvas.drawLine(rect.centerX(), rect.centerY(), rect.right - rect.width() * .22f,
                        rect.bottom, p);
            } else {
                Drawable drawable = external ? ExternalAudio.playerIcon() : null;
                if (drawable != null) {
                    // Fit the icon's larger side inside the cover, keeping its
                    // aspect ratio, then restore its original bounds.
                    drawable.copyBounds(iconBounds);
                    // For a 100 px cover, padding is 14 and fitted is 72, so a 48×24 icon scales
                    // by 1.5 to 72×36. An icon with no intrinsic size fills the 72 px square.
                    float iconPadding = rect.width() * .14f;
                    float fitted = rect.width() - iconPadding * 2f;
                    float intrinsicWidth = drawable.getIntrinsicWidth();
                    float intrinsicHeight = drawable.getIntrinsicHeight();
                    float scale = intrinsicWidth > 0f && intrinsicHeight > 0f
                            ? fitted / Math.max(intrinsicWidth, intrinsicHeight) : 1f;
                    float drawnWidth = intrinsicWidth > 0f
                            ? intrinsicWidth * scale : fitted;
                    float drawnHeight = intrinsicHeight > 0f
                            ? intrinsicHeight * scale : fitted;
                    drawable.setBounds(Math.round(rect.centerX() - drawnWidth / 2f),
                            Math.round(rect.centerY() - drawnHeight / 2f),
                            Math.round(rect.centerX() + drawnWidth / 2f),
                            Math.round(rect.centerY() + drawnHeight / 2f));
                    drawable.draw(canvas);
                    drawable.setBounds(iconBounds);
                } else PlayerSurface.badge(this, canvas, rect);
            }
            canvas.restoreToCount(saved);
        }

        /**
         * Either delegate may take over the left area entirely. Otherwise, external audio gets a
         * single "open app" label and target, and local audio gets Radio and Library tiles.
         */
        void source(Canvas canvas, RectF bounds, String design, float padding) {
            if (PlayerSourceChoice.draw(view, canvas, bounds, preview, control, ink)) {
                return;
            }
            if (SmartPlayer.sources(this, canvas, bounds, design)) return;
            float left = bounds.left + padding;
            float widthLimit = bounds.width() * .24f;
            float right = bounds.left + widthLimit;
            if (external) {
                label(canvas, CarUi.tr(ctx, "فتح التطبيق ↗", "Open app ↗"),
                        left, right, bounds.centerY(), Math.min(bounds.height() * .2f,
                                bounds.width() * .018f), true, ink, true);
                target(left, bounds.top + padding, right, bounds.bottom - padding,
                        61, ExternalAudio.playerAction(61));
                return;
            }
            // Tiles are stacked only for the bars design with at least 88 dp of height; otherwise
            // they sit side by side within the left 24% of the width, separated by one padding.
            boolean vertical = design.equals("bars") && bounds.height() >= CarUi.dp(ctx, 88f);
            float size = (right - left - padding) / 2f;
            for (int index = 0; index < 2; index++) {
                boolean radio = index == 0;
                // Exactly one tile is active. Library is active when playback is local, or when
                // studioLibrary is set in studio preview, and Radio gets the opposite.
                boolean active = preview && studioTitle != null
                        ? studioLibrary : AudioCenter.local;
                if (radio) active = !active;
                float tileLeft = vertical ? left : left + index * (size + padding);
                float tileRight = vertical ? right : tileLeft + size;
                float tileTop = vertical ? bounds.top + padding + index * (bounds.height() / 2f)
                        : bounds.top + bounds.height() * .21f;
                float tileBottom = vertical ? tileTop + bounds.height() * .36f
                        : bounds.bottom - bounds.height() * .21f;
                box.set(tileLeft, tileTop, tileRight, tileBottom);
                if (active) {
                    fill(tint(control, 24));
                    canvas.drawRoundRect(box, Math.min(12f, box.height() * .3f),
                            Math.min(12f, box.height() * .3f), p);
                }
                float y = (tileTop + tileBottom) / 2f;
                String label = CarUi.tr(ctx, radio ? "الراديو" : "المكتبة",
                        radio ? "Radio" : "Library");
                label(canvas, label, tileLeft + 2, tileRight - 2, y,
                        Math.min(bounds.height() * .185f, (tileRight - tileLeft) * .22f),
                        true, active ? control : ink, true);
                if (active) {
                    stroke(control, Math.max(1.5f, bounds.height() * .025f));
                    float marker = (tileRight - tileLeft) * .25f;
                    canvas.drawLine(tileLeft + marker, tileBottom - 2,
                            tileRight - marker, tileBottom - 2, p);
                }
                // The tap area is larger than the drawn tile. It covers the tile's full half of
                // the height when stacked, or the full height minus padding when side by side.
                target(tileLeft, vertical ? bounds.top + index * bounds.height() / 2f
                                : bounds.top + padding, tileRight, vertical
                                ? bounds.top + (index + 1) * bounds.height() / 2f
                                : bounds.bottom - padding,
                        radio ? 45 : 44, true);
            }
        }

        /**
         * Draws a 49-point line along the bottom with a bell-shaped bump: impulse is
         * exp(-((r-0.5)·5)²), which is 1 at the centre, about 0.37 at r = 0.3 and near 0 at the
         * ends. The height rises from 6% to 20% of bounds, plus a ±1.5% ripple driven by phase.
         */
        void trail(Canvas canvas, RectF bounds) {
            float inset = PlayerLine.trailInset(bounds);
            float trailWidth = bounds.width() - inset - inset;
            float left = inset + bounds.left;
            int points = 48;
            path.rewind();
            for (int index = 0; index <= points; index++) {
                float ratio = index / (float) points;
                float impulse = (float) Math.exp(-Math.pow((ratio - .5f) * 5f, 2.0));
                float idle = (float) Math.sin(Math.abs(ratio - .5f) * 10f + phase * 2f);
                float x = left + ratio * trailWidth;
                float y = bounds.bottom - bounds.height() * (.06f + .14f * impulse)
                        + bounds.height() * .015f * idle;
                if (index == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            stroke(accent, Math.max(1.4f, bounds.height() * .023f));
            canvas.drawPath(path, p);
        }

        void wave(Canvas canvas, float left, float right, float centerY,
                  float amplitude, int points, boolean bars) {
            PlayerLine.draw(this, canvas, left, right, centerY, amplitude, points, bars);
        }

        /**
         * kind 0 draws a left-pointing triangle with a bar on its left, kind 2 mirrors it, and
         * kind 1 draws a triangle or two pause bars depending on playing. Only kind 1 gets a
         * design-specific ring, filled disc or underline.
         */
        void transport(Canvas canvas, float cx, float cy, float size, int kind,
                       boolean enabled, String design) {
            // Disabled buttons use ink at alpha 80 instead of hiding, so the row keeps its layout.
            int foreground = enabled ? ink : tint(ink, 80);
            float radius = size / 2f;
            if (kind == 1) {
                boolean glass = GlassThemes.active(ctx) && design.equals("trail");
                if (glass) {
                    stroke(foreground, Math.max(1.5f, size * .025f));
                    canvas.drawCircle(cx, cy, radius, p);
                } else {
                    if (design.equals("disc")) {
                        fill(control);
                        canvas.drawCircle(cx, cy, radius, p);
                        // On a filled disc the glyph switches to an ink chosen for contrast
                        // against the control colour.
                        foreground = ControlColors.buttonInk(control);
                    } else if (design.equals("ring")) {
                        stroke(foreground, Math.max(1.5f, size * .025f));
                        canvas.drawCircle(cx, cy, radius, p);
                    } else if (design.equals("trail")) {
                        stroke(control, Math.max(2f, size * .06f));
                        float line = size * .1f;
                        canvas.drawLine(cx - line, cy + radius + 2,
                                cx + line, cy + radius + 2, p);
                    }
                }
            }
            float mark = size * (kind == 1 ? .25f : .22f);
            fill(foreground);
            if (kind == 1 && playing) {
                canvas.drawRoundRect(cx - mark * .65f, cy - mark,
                        cx - mark * .16f, cy + mark, 1f, 1f, p);
                canvas.drawRoundRect(cx + mark * .16f, cy - mark,
                        cx + mark * .65f, cy + mark, 1f, 1f, p);
                return;
            }
            // sign flips the triangle and the bar: -1 points left with the bar on the left, and +1
            // mirrors both.
            int sign = kind == 0 ? -1 : 1;
            path.rewind();
            path.moveTo(cx - sign * mark * .6f, cy - mark);
            path.lineTo(cx + sign * mark * .8f, cy);
            path.lineTo(cx - sign * mark * .6f, cy + mark);
            path.close();
            canvas.drawPath(path, p);
            if (kind != 1) canvas.drawRect(cx + sign * mark * .92f - mark * .12f, cy - mark,
                    cx + sign * mark * .92f + mark * .12f, cy + mark, p);
        }

        /**
         * Nothing is registered in preview, when the action is disabled, or when the box has no
         * area; each call hands AudioArt.hit a new RectF.
         */
        void target(float left, float top, float right, float bottom, int action,
                    boolean enabled) {
            if (!preview && enabled && right > left && bottom > top) {
                AudioArt.hit(view, new RectF(left, top, right, bottom), action);
            }
        }

        void label(Canvas canvas, String value, float left, float right, float centerY,
                   float maximum, boolean bold, int color, boolean centered) {
            // Returns quietly when the column has no width or the text size is under 1 px.
            if (right <= left || maximum < 1) return;
            text.setTypeface(ReadyThemes.font(ctx, bold));
            text.setColor(DayReadability.panelInk(color));
            text.setTextSize(DayReadability.size(maximum));
            text.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.RIGHT);
            // Text longer than the column is cut with an ellipsis to fit the width exactly.
            CharSequence shown = TextUtils.ellipsize(value, text, right - left, TextUtils.TruncateAt.END);
            float x = centered ? (left + right) / 2f : right;
            // Centres the glyphs vertically on centerY: with ascent -20 and descent 5, the
            // baseline is centerY + 7.5.
            float baseline = centerY - (text.ascent() + text.descent()) / 2f;
            canvas.drawText(shown, 0, shown.length(), x, baseline, text);
        }

        /**
         * Keeps the RGB and replaces the alpha, so tint(0xFF123456, 20) gives 0x14123456; alpha is
         * expected to be 0–255.
         */
        int tint(int color, int alpha) {
            return (alpha << 24) | (color & 0x00FFFFFF);
        }

        /**
         * p is shared by every helper, so each drawing step must call fill or stroke first to
         * reset the style and colour left by the one before.
         */
        void fill(int color) {
            p.setStyle(Paint.Style.FILL);
            p.setColor(color);
            p.setStrokeCap(Paint.Cap.ROUND);
        }

        void stroke(int color, float width) {
            p.setStyle(Paint.Style.STROKE);
            p.setColor(color);
            p.setStrokeWidth(width);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    /**
     * Static preview cache filled by preparePreview. While it is null, cover() falls back to the
     * painted scene and hasArt stays false.
     */
    static boolean previewLoaded;
    static Bitmap previewArtwork;
}
