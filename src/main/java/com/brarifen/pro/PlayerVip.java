/*
 * Draws the four VIP player designs into a wide strip of a shared canvas, picking a colour skin, a
 * cover style, a title and detail line, three transport buttons and a seek rail from the player
 * frame and stored preferences. `draw` is the single entry point; it calls the private painters,
 * and they all share the static `BOX`, `INK`, `TEXT`, `CROP` and `ART_CLIP` objects, so each
 * painter sets these again before it uses them. Touch areas are kept per View in a weak map.
 * `begin` marks them stale before a pass, `draw` refreshes them, and `controlAt`/`hasControls`
 * read them afterwards. Tinted skins and their shaders are cached statically and rebuilt only when
 * the accent, bounds or artwork change.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.WeakHashMap;

final class PlayerVip {
    static final String IDS[] = {"vip_night_glass", "vip_gold_disc", "vip_studio", "vip_cinema"};
    static final String[] AR = {"زجاج مضيء", "قرص معدني", "استوديو", "غلاف سينمائي"};
    static final String[] EN = {"Luminous glass", "Metal record", "Studio", "Cinematic cover"};
    static final String DESIGN = "vip_player_design", MOTION = "vip_player_motion";
    static final String COLOR = "vip_player_progress_color", THICKNESS = "vip_player_progress_thickness";
    static final int RGB = 1;
    /**
     * Stored colour choices: 0 and `RGB` (1) are not colours but select the skin accent and the
     * spectrum gradient; `color` turns every other value fully opaque.
     */
    static final int COLORS[] = {0, -6891020, -470121, -5837874, -1787909, -854280, 1};
    private static final int WHITE = -854280, MUTED = -4667439, OPEN = 61, STATIONS = 148;
    private static final Skin SKINS[] = {
            new Skin(-13807269, -15389126, -10975097, -14664890, -7609127, -15719891),
            new Skin(-12963800, -14410212, -8625341, -13226714, -1391228, -15067884),
            new Skin(-14272682, -15524040, -11969145, -14075047, -6637057, -15721683),
            new Skin(-13293510, -14607831, -9284767, -12439484, -21350, -14345173)
    };
    /**
     * One cached tinted skin per design, shared by the night and day paths and replaced whenever
     * the wanted accent changes.
     */
    private static final Skin TINTED[] = new Skin[SKINS.length];
    /**
     * Scratch rectangle reused by every painter; a helper's call overwrites whatever rectangle the
     * caller had set in it.
     */
    private static final RectF BOX = new RectF();
    private static final RectF SOURCE_PANEL = new RectF();
    private static final Rect CROP = new Rect();

    /**
     * Returns the stored design id only when it is one of `IDS` and
     * `VipFeatureAccess.existingFeature` allows it; otherwise null, including when nothing is
     * stored.
     */
    static String choice(Context context) {
        String id = prefs(context).getString(DESIGN, "");
        return index(id) >= 0 && VipFeatureAccess.existingFeature(context) ? id : null;
    }

    static SharedPreferences prefs(Context context) {
        return UnifiedSettings.prefs(context);
    }

    static int index(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return -1;
    }

    /**
     * Clamps the stored thickness level to 0..2, with 1 when unset; `seek` turns the level into a
     * rail height.
     */
    static int thickness(Context context) {
        return Math.max(0, Math.min(2, prefs(context).getInt(THICKNESS, 1)));
    }

    /**
     * Both the default 0 and the spectrum flag 1 fall back to the skin accent, so the spectrum
     * mode still has a plain fill colour under its gradient.
     */
    static int color(Context context, int design) {
        int value = prefs(context).getInt(COLOR, 0);
        return value == 0 || value == 1 ? skin(context, design).accent : 0xff000000 | value;
    }

    /**
     * Day mode goes to `daySkin`. At night the base skin is returned as is when the player accent
     * matches it; otherwise a tinted copy is built around the dark-adjusted accent and cached in
     * `TINTED` until the accent changes again or a day skin takes the slot.
     */
    private static Skin skin(Context context, int design) {
        Skin base = SKINS[design];
        if (ThemeProfiles.day(context)) return daySkin(context, design, base);
        int accent = PlayerColors.accent(context, base.accent);
        if (accent == base.accent) return base;
        accent = PlayerColors.onDark(accent);
        Skin adaptive = TINTED[design];
        if (adaptive == null || adaptive.accent != accent || adaptive.rail != base.rail) {
            adaptive = new Skin(PlayerColors.tint(base.top, accent, 14),
                    PlayerColors.tint(base.bottom, accent, 6),
                    blend(base.border, accent, .38f), blend(base.soft, accent, .20f),
                    accent, base.rail);
            // The tinted copy takes over for this design, so the base skin's cached backdrop
            // shader is dropped to release its artwork bitmap.
            base.clearBackdrop();
            TINTED[design] = adaptive;
        }
        return adaptive;
    }

    /**
     * Touch areas from each View's last non-preview draw; weak keys let a detached View and its
     * areas be collected.
     */
    private static final WeakHashMap<View, Areas> TOUCHES = new WeakHashMap<>();

    /**
     * Hit-tests the source icons, transport row, seek rail and cover from the last draw, and only
     * while `begin` has not since marked them stale.
     */
    static boolean controlAt(View view, float x, float y) {
        Areas areas = TOUCHES.get(view);
        return areas != null && areas.active && (areas.sources.contains(x, y)
                || areas.transport.contains(x, y) || areas.seek.contains(x, y)
                || areas.cover.contains(x, y));
    }

    static boolean hasControls(View view) {
        Areas areas = TOUCHES.get(view);
        return areas != null && areas.active;
    }

    /**
     * Call before a frame is drawn: areas stay inactive unless `draw` refreshes them, so a frame
     * that no longer uses a VIP design stops claiming touches. While a dashboard snapshot is being
     * captured they are left as they were.
     */
    static void begin(View view) {
        if (SettingsDashboardSnapshot.capturing) return;
        Areas areas = TOUCHES.get(view);
        if (areas != null) areas.active = false;
    }

    /**
     * Returns false, drawing nothing, for an unknown design or a strip that is too small or not
     * wide enough, so the caller can fall back to another layout.
     */
    static boolean draw(PlayerDesigns.Frame frame, Canvas canvas, RectF area,
                        String skinMode, String backgroundMode) {
        int design = index(skinMode);
        // Besides the minimum 280 by 40, the strip must be at least 3.4 times as wide as it is
        // tall; a 100-high strip needs a width of at least 340.
        if (design < 0 || area.width() < 280f || area.height() < 40f
                || area.width() < area.height() * 3.4f) return false;
        Context context = frame.ctx;
        View view = frame.view;
        // Previews, snapshot captures and detached views draw sample content and register no touch
        // areas.
        boolean preview = frame.preview
                || SettingsDashboardSnapshot.capturing || !view.isAttachedToWindow();
        boolean animate = frame.playing && frame.motion
                && prefs(context).getBoolean(MOTION, true);
        boolean spectrum = prefs(context).getInt(COLOR, 0) == RGB;
        float left = area.left, top = area.top, width = area.width(), height = area.height();
        float phase = animate ? frame.phase : 0f;
        Skin skin = skin(context, design);
        int accent = color(context, design);
        PlayerSurface.preset(frame, canvas, area, backgroundMode, .25f);
        boolean clear = "clear".equals(PlayerSurface.effective(backgroundMode, preview));
        Areas areas = preview ? null : areas(view);
        // Source priority: a chosen or detected phone link wins, then an external session, then
        // local files, with radio as the remaining case.
        boolean bluetooth = !preview && !PlayerSourceChoice.useReceiver()
                && (PlayerSourceChoice.usePhone() || ExternalAudio.fromPhone());
        boolean localFiles = !bluetooth && !frame.external
                && "local_files".equals(AudioCenter.source(context));
        boolean radio = !bluetooth && !frame.external && !localFiles;
        boolean showArtwork = SmartPlayer.showArtwork(frame);
        if (preview && showArtwork) PlayerDesigns.preparePreview(context);
        Bitmap art = !showArtwork ? null
                : preview ? PlayerDesigns.previewArtwork
                : frame.external ? ExternalAudio.playerArtwork()
                : radio ? null : AudioCenter.cover;
        // Recycled artwork cannot be drawn, so it is treated as missing.
        if (art != null && art.isRecycled()) art = null;
        String symbol = bluetooth ? "bluetooth"
                : radio ? "radio" : "music";
        // Only the cinema design (3) uses the artwork backdrop. Any other design frees both cinema
        // backdrop caches, and the cinema design frees its own cache when there is no art or the
        // background is clear.
        if (design != 3) {
            SKINS[3].clearBackdrop();
            if (TINTED[3] != null) TINTED[3].clearBackdrop();
        } else if (art == null || clear) skin.clearBackdrop();
        else backdrop(canvas, area, skin, art);

        float contentY = top + height * .365f;
        SOURCE_PANEL.set(area.left, area.top + height * .035f, area.right,
                area.top + height * .690f);
        PlayerModeIcons.draw(view, canvas, SOURCE_PANEL, preview, skin.accent,
                WHITE, areas == null ? null : areas.sources);
        // The cover keeps the base height; the cinema design only widens it.
        float size = Math.min(height * .590f, width * .145f);
        // With a 1000 by 100 strip, `size` is min(59, 145) = 59, and the cinema cover becomes
        // min(69.6, 155) = 69.6 wide.
        float cover = Math.min(size * (design == 3 ? 1.18f : 1f), width * .155f);
        float coverRight = area.right - Math.max(6f, width * .015f);
        float coverLeft = coverRight - cover;
        // The text column runs from 64.5% of the width up to just before the cover, or up to the
        // cover's right edge when artwork is hidden.
        float copyRight = (showArtwork ? coverLeft : coverRight) - width * .014f;
        float copyLeft = left + width * .645f;
        if (showArtwork) {
            float coverTop = contentY - size / 2f, coverBottom = contentY + size / 2f;
            BOX.set(coverLeft, coverTop, coverRight, coverBottom);
            // The record design draws a disc of diameter `size` centred in the cover box; the
            // other designs try `CoverStudio` first and paint the plain rounded cover only when it
            // returns false.
            if (design == 1) record(canvas, BOX.centerX(), contentY, size / 2f,
                    skin, phase, art, symbol);
            else if (!CoverStudio.draw(frame, canvas, BOX, art, symbol, skin.accent)) {
                artwork(canvas, skin, art, symbol);
                if (animate) CoverMotion.draw(frame, canvas, BOX, skin.accent);
            }
            // The cover becomes a tap target only for radio, which gets the `STATIONS` action, or
            // for an external player that reports the `OPEN` action.
            if (areas != null && (radio || (frame.external
                    && ExternalAudio.playerAction(OPEN)))) {
                areas.cover.set(coverLeft, coverTop, coverRight, coverBottom);
                frame.target(coverLeft, coverTop, coverRight, coverBottom,
                        radio ? STATIONS : OPEN, true);
            }
        }

        String title = preview ? tr(context, "سورة الإسراء", "Al-Isra")
                : frame.external ? ExternalAudio.playerTitle(context)
                : AudioCenter.displayTitle(context);
        String detail = preview ? tr(context, "محمد أيوب", "Muhammad Ayyub")
                : frame.external ? ExternalAudio.playerSource(context)
                : AudioCenter.status(context);
        // Over a phone link that is not an external session, the status line is replaced by a
        // Bluetooth label.
        if (bluetooth && !frame.external) detail = tr(context, "البلوتوث", "Bluetooth");
        label(frame, canvas, text(title), copyLeft, copyRight, contentY - height * .104f,
                Math.min(height * .227f, width * .026f), true, WHITE, false);
        label(frame, canvas, text(detail), copyLeft, copyRight, contentY + height * .120f,
                Math.min(height * .154f, width * .019f), false, MUTED, false);

        float transportLeft = left + width * .485f;
        transport(frame, canvas, area, skin, areas, transportLeft, contentY);
        if (design == 2) wave(canvas, area, skin, phase, spectrum);
        // Preview shows a fixed 392 s track at 162 s; radio and phone audio have no known
        // duration, so the rail draws empty and without time labels.
        int duration = preview ? 392000
                : localFiles ? AudioCenter.duration : 0;
        long position = preview ? 162000L
                : localFiles ? AudioCenter.position : 0L;
        if (!preview && frame.external) {
            MediaController controller = ExternalAudio.currentController();
            MediaMetadata metadata = controller == null ? null : controller.getMetadata();
            PlaybackState state = controller == null ? null : controller.getPlaybackState();
            // External progress needs both metadata and a state with a known (non-negative)
            // position. While playing, the time since the session last reported is added at the
            // session's playback speed, so the rail moves between updates.
            if (metadata != null && state != null && state.getPosition() >= 0) {
                // The long duration is capped at `Integer.MAX_VALUE` before the narrowing cast so
                // long values do not wrap negative.
                duration = (int) Math.min(Integer.MAX_VALUE,
                        metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
                position = state.getPosition();
                if (frame.playing && state.getLastPositionUpdateTime() > 0)
                    position += (long) ((SystemClock.elapsedRealtime()
                            - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
            }
        }
        // Leave room for the time labels beside the rail when a duration is known.
        float trackInset = Math.max(6f, width * .018f)
                + (duration > 0 ? Math.min(width * .100f, height * .580f) : 0f);
        float trackLeft = left + trackInset;
        float trackRight = area.right - trackInset;
        // Only local files get a seek touch area, and the position is clamped to [0, duration], so
        // a zero duration draws the rail at 0.
        seek(frame, canvas, area, skin, localFiles ? areas : null, accent, trackLeft,
                trackRight, top + height * .874f, (int) Math.max(0, Math.min(position, duration)),
                duration, spectrum);
        // When the motion loop is not redrawing, a playing track repaints just this strip every
        // 650 ms so the time and rail keep advancing.
        if (!preview && frame.playing && !animate && duration > 0 && view.isShown())
            view.postInvalidateDelayed(650L, (int) area.left, (int) area.top,
                    (int) Math.ceil(area.right), (int) Math.ceil(area.bottom));
        return true;
    }

    /**
     * Clips to the strip's rounded outline and fills its right 42% with the skin's cached
     * faded-art shader; `fill(WHITE)` gives an opaque paint so only the shader's own alpha fades
     * the art.
     */
    private static void backdrop(Canvas canvas, RectF area, Skin skin, Bitmap art) {
        float left = area.left + area.width() * .580f;
        float radius = Math.min(area.height() * .210f, area.width() * .023f);
        ART_CLIP.rewind();
        ART_CLIP.addRoundRect(area, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(ART_CLIP);
        BOX.set(left, area.top + 1f, area.right - 1f, area.bottom - 1f);
        fill(WHITE);
        INK.setFilterBitmap(true);
        INK.setShader(skin.backdrop(art, BOX));
        canvas.drawRect(BOX, INK);
        canvas.restoreToCount(save);
    }

    /**
     * Draws previous, play/pause and next centred on `center`, with the gap `spacing` between
     * centres. Actions are 4..6 for the built-in player and 62..64 for an external one.
     */
    private static void transport(PlayerDesigns.Frame frame, Canvas canvas, RectF screen,
                                  Skin skin, Areas areas, float center, float y) {
        float height = screen.height();
        float spacing = Math.min(height * .720f, screen.width() * .085f);
        float button = Math.min(height * .260f, spacing * .47f);
        // For a 1000 by 100 strip: spacing 72, button 26, slop max(26, min(34, 35.5)) = 34. Each
        // target is then 68 wide, leaving a 4 px gap, because slop is capped at just under half
        // the spacing unless the button itself is larger.
        float slop = Math.max(button, Math.min(height * .340f, (spacing - 1f) * .5f));
        float ty = Math.max(screen.top, y - slop), by = Math.min(screen.bottom, y + slop);
        if (areas != null) areas.transport.set(center - spacing - slop, ty,
                center + spacing + slop, by);
        for (int j = 0; j < 3; j++) {
            int action = (frame.external ? 62 : 4) + j;
            // External actions the session does not report stay drawn but greyed, and are
            // registered as unavailable targets.
            boolean available = !frame.external || ExternalAudio.playerAction(action);
            boolean primary = j == 1;
            float x = center + (j - 1) * spacing, radius = primary ? button : button * .80f;
            fill(primary && available ? skin.accent : skin.soft);
            canvas.drawCircle(x, y, radius, INK);
            if (!primary) {
                stroke(skin.border, .85f);
                canvas.drawCircle(x, y, radius, INK);
            }
            String symbol = primary ? (frame.playing ? "pause" : "play")
                    : j == 0 ? "prev" : "next";
            PlayerSymbols.draw(canvas, symbol, x, y, radius * 1.05f,
                    !available ? -8284257 : primary
                            ? (ThemeProfiles.day(frame.ctx) ? -196610 : skin.rail)
                            : themeInk(frame.ctx, WHITE));
            if (areas != null) frame.target(x - slop, ty, x + slop, by, action, available);
        }
    }

    /**
     * The fallback symbol is drawn only when there is no usable art; the border stroke comes last
     * so it sits over the cropped image.
     */
    private static void artwork(Canvas canvas, Skin skin, Bitmap art, String fallback) {
        float radius = BOX.width() * .150f;
        fill(skin.soft);
        canvas.drawRoundRect(BOX, radius, radius, INK);
        if (art != null && !art.isRecycled()) bitmap(canvas, art, radius, false);
        else PlayerSymbols.draw(canvas, fallback, BOX.centerX(), BOX.centerY(), BOX.width() * .550f, skin.accent);
        stroke(skin.border, 1f);
        canvas.drawRoundRect(BOX, radius, radius, INK);
    }

    /**
     * Grooves are four rings at 87%, 75%, 63% and 51% of the radius in two alternating shades,
     * just outside the label, which covers 50%.
     */
    private static void record(Canvas canvas, float x, float y, float radius, Skin skin,
                               float phase, Bitmap art, String fallback) {
        fill(-15330279);
        canvas.drawCircle(x, y, radius, INK);
        stroke(skin.border, Math.max(1f, radius * .026f));
        canvas.drawCircle(x, y, radius, INK);
        for (int i = 0; i < 4; i++) {
            stroke(i % 2 == 0 ? -9676737 : -11713736, 1f);
            canvas.drawCircle(x, y, radius * (.87f - i * .12f), INK);
        }
        float label = radius * .50f;
        BOX.set(x - label, y - label, x + label, y + label);
        if (art != null && !art.isRecycled()) {
            int save = canvas.save();
            // The label art turns 30 degrees per phase unit; the orbit dot below uses π/6 per
            // unit, the same 30 degrees, so dot and art stay in step. With phase 0 the dot is not
            // drawn.
            canvas.rotate(phase * 30f, x, y);
            bitmap(canvas, art, 0f, true);
            canvas.restoreToCount(save);
        } else {
            fill(skin.soft);
            canvas.drawCircle(x, y, label, INK);
            PlayerSymbols.draw(canvas, fallback, x, y, label * 1.10f, skin.accent);
        }
        if (phase != 0f) {
            fill(skin.accent);
            float angle = (float) Math.PI / 6f * phase;
            float orbit = radius * .64f;
            canvas.drawCircle(x + (float) Math.cos(angle) * orbit,
                    y + (float) Math.sin(angle) * orbit,
                    Math.max(1f, radius * .036f), INK);
        }
        fill(skin.accent);
        canvas.drawCircle(x, y, Math.max(1.3f, radius * .075f), INK);
    }

    /**
     * Draws the centred square crop of the art into `BOX`, clipped to a circle or a rounded
     * rectangle; a 300x200 image gives edge 200, left 50 and top 0.
     */
    private static void bitmap(Canvas canvas, Bitmap art, float radius, boolean circle) {
        int edge = Math.min(art.getWidth(), art.getHeight()),
                left = (art.getWidth() - edge) / 2, top = (art.getHeight() - edge) / 2;
        CROP.set(left, top, left + edge, top + edge);
        int save = canvas.save();
        ART_CLIP.rewind();
        if (circle) ART_CLIP.addOval(BOX, Path.Direction.CW);
        else ART_CLIP.addRoundRect(BOX, radius, radius, Path.Direction.CW);
        canvas.clipPath(ART_CLIP);
        fill(WHITE);
        canvas.drawBitmap(art, CROP, BOX, INK);
        canvas.restoreToCount(save);
    }

    /**
     * Draws the studio design's bars around 72.2% of the strip's height. For a 1000 by 100 strip
     * the width is min(210, 220) = 210, the sample count is clamped to 9..25 (25 here) and the
     * step is 8.75.
     */
    private static void wave(Canvas canvas, RectF screen, Skin skin, float phase, boolean spectrum) {
        float waveWidth = Math.min(screen.width() * .210f, screen.height() * 2.200f);
        float left = screen.left + screen.width() * .355f - waveWidth / 2f;
        float middle = screen.top + screen.height() * .722f;
        int samples = Math.min(25, Math.max(9, (int) (waveWidth / 4f)));
        float step = waveWidth / (samples - 1);
        stroke(blend(skin.rail, skin.accent, .73f), Math.max(1f, step * .34f));
        // The shader is set after `stroke`, because `stroke` resets it through `fill`.
        if (spectrum) INK.setShader(skin.spectrum(left, left + waveWidth, true));
        for (int i = 0; i < samples; i++) {
            // The sine envelope tapers the bars towards both ends, and every bar keeps at least 1%
            // of the height, so the wave still shows when the phase is 0.
            double envelope = Math.sin(Math.PI * i / (samples - 1));
            float amplitude = screen.height() * (.010f + .061f * (float) (envelope * Math.abs(
                    Math.sin(i * 1.61 + phase * Math.PI))));
            float x = left + i * step;
            canvas.drawLine(x, middle - amplitude, x, middle + amplitude, INK);
        }
    }

    private static void seek(PlayerDesigns.Frame frame, Canvas canvas, RectF screen,
                             Skin skin, Areas areas, int active, float left, float right,
                             float y, int position, int duration, boolean spectrum) {
        float height = screen.height();
        // At level 1 and height 100 the rail is 100 × (0.035 + 0.019) = 5.4 px thick, and never
        // under 2.
        float thick = Math.max(2f, height * (.035f + thickness(frame.ctx) * .019f));
        BOX.set(left, y - thick / 2f, right, y + thick / 2f);
        fill(blend(skin.soft, skin.accent, .20f));
        canvas.drawRoundRect(BOX, thick / 2f, thick / 2f, INK);
        // Without a duration only the empty track is drawn: no fill, no time labels, and no seek
        // area, which `areas()` left empty.
        if (duration <= 0) return;
        // The filled part grows with the fraction played; at 162 s of 392 s it covers about 41% of
        // the track.
        float x = left + (right - left) * (position / (float) duration);
        if (x > left) {
            BOX.right = x;
            fill(active);
            if (spectrum) INK.setShader(skin.spectrum(left, right, false));
            canvas.drawRoundRect(BOX, thick / 2f, thick / 2f, INK);
        }
        float size = Math.min(height * .145f, screen.width() * .020f);
        label(frame, canvas, time(position), screen.left + 3f, left - 3f, y, size, true, WHITE, true);
        label(frame, canvas, time(duration), right + 3f, screen.right - 3f, y, size, false, MUTED, true);
        if (areas != null) {
            // The seek target is taller than the rail but kept below 79% of the strip's height and
            // inside its bottom edge, so it does not overlap the transport row.
            frame.seek.set(left, Math.max(screen.top + height * .790f, y - height * .105f),
                    right, Math.min(screen.bottom - 1f, y + height * .115f));
            areas.seek.set(frame.seek);
        }
    }

    /**
     * Formats as at least two-digit minutes and two-digit seconds without hours: 392000 becomes
     * "06:32" and an hour becomes "60:00"; negative input shows "00:00".
     */
    private static String time(int milliseconds) {
        int seconds = Math.max(0, milliseconds / 1000);
        return (seconds / 60 < 10 ? "0" : "") + seconds / 60
                + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }

    /**
     * Reactivates this View's areas and empties seek and cover, because those two are set only
     * when this frame offers them; sources and transport are overwritten on every draw.
     */
    private static Areas areas(View view) {
        Areas areas = TOUCHES.get(view);
        if (areas == null) TOUCHES.put(view, areas = new Areas());
        areas.active = true;
        areas.seek.setEmpty();
        areas.cover.setEmpty();
        return areas;
    }

    /**
     * Mixes each RGB channel linearly and forces the result opaque, ignoring both alphas; black
     * and white at 0.5 give 0xff808080.
     */
    private static int blend(int a, int b, float amount) {
        float keep = 1f - amount;
        int red = Math.round(((a >> 16) & 255) * keep + ((b >> 16) & 255) * amount);
        int green = Math.round(((a >> 8) & 255) * keep + ((b >> 8) & 255) * amount);
        int blue = Math.round((a & 255) * keep + (b & 255) * amount);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    static String tr(Context context, String arabic, String english) {
        return CarUi.tr(context, arabic, english);
    }

    private static void label(PlayerDesigns.Frame frame, Canvas canvas, String value,
                              float left, float right, float baseline, float size,
                              boolean bold, int color, boolean center) {
        // Skips empty or inverted boxes and sub-pixel sizes, so negative widths never reach
        // `ellipsize`.
        if (right <= left || size < 1f) return;
        TEXT.setTypeface(ReadyThemes.font(frame.ctx, bold));
        TEXT.setColor(themeInk(frame.ctx, color));
        TEXT.setTextSize(size);
        TEXT.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.RIGHT);
        CharSequence clipped = TextUtils.ellipsize(value, TEXT, right - left,
                TextUtils.TruncateAt.END);
        float x = center ? (left + right) / 2f : right;
        // Subtracting half of ascent plus descent centres the glyphs on `baseline`, so callers
        // pass the vertical middle of the line rather than a true baseline.
        float y = baseline - (TEXT.ascent() + TEXT.descent()) / 2f;
        canvas.drawText(clipped, 0, clipped.length(), x, y, TEXT);
    }

    /**
     * One shared paint for all shapes; `fill` and `stroke` reset its shader, style and colour
     * before each use.
     */
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final TextPaint TEXT =
            new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    private static void fill(int color) {
        INK.setShader(null);
        INK.setStyle(Paint.Style.FILL);
        INK.setColor(color);
    }

    private static void stroke(int color, float width) {
        fill(color);
        INK.setStyle(Paint.Style.STROKE);
        INK.setStrokeWidth(width);
        INK.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Day skins share the `TINTED` slot with night tints and are recognised by the day rail colour
     * that this method writes. A cached skin is reused only when both accent and rail match;
     * otherwise its backdrop is released and a new skin is built.
     */
    private static Skin daySkin(Context context, int design, Skin base) {
        int accent = PlayerColors.readable(context,
                PlayerColors.accent(context, base.accent));
        Skin cached = TINTED[design];
        if (cached != null && cached.accent == accent && cached.rail == -5257526)
            return cached;
        if (cached != null) cached.clearBackdrop();
        cached = new Skin(-1116685, -2299159, -6374467,
                PlayerColors.tint(-1708053, accent, 8), accent, -5257526);
        TINTED[design] = cached;
        return cached;
    }

    /**
     * In day mode the muted grey and every other ink are swapped for two fixed dark inks.
     */
    private static int themeInk(Context context, int value) {
        return !ThemeProfiles.day(context) ? value
                : value == MUTED ? -12493466 : -15387589;
    }

    private static final Path ART_CLIP = new Path();

    private static final class Skin {
        final int top, bottom, border, soft, accent, rail;
        LinearGradient gradient;
        Shader artworkFade;
        Bitmap backdropArt;
        final RectF backdropBounds = new RectF();
        float start, end;
        boolean brighter;
        LinearGradient waveSpectrum;
        float waveLeft, waveRight;
        LinearGradient railSpectrum;
        float railLeft, railRight;

        Skin(int top, int bottom, int border, int soft, int accent, int rail) {
            this.top = top;
            this.bottom = bottom;
            this.border = border;
            this.soft = soft;
            this.accent = accent;
            this.rail = rail;
        }

        /**
         * Keeps separate cached gradients for the wave and the rail, rebuilt only when that use's
         * horizontal bounds change; each stop is blended about 30% towards the accent.
         */
        LinearGradient spectrum(float left, float right, boolean wave) {
            LinearGradient cached = wave ? waveSpectrum : railSpectrum;
            float oldLeft = wave ? waveLeft : railLeft;
            float oldRight = wave ? waveRight : railRight;
            if (cached != null && oldLeft == left && oldRight == right) return cached;
            cached = new LinearGradient(left, 0, right, 0, new int[]{
                    PlayerVip.blend(-8790327, accent, .30f),
                    PlayerVip.blend(-7162629, accent, .28f),
                    PlayerVip.blend(-3236382, accent, .30f),
                    PlayerVip.blend(-18027, accent, .33f)
            }, null, Shader.TileMode.CLAMP);
            if (wave) { waveLeft = left; waveRight = right; waveSpectrum = cached; }
            else { railLeft = left; railRight = right; railSpectrum = cached; }
            return cached;
        }

        // Scales the art to cover the area and fades it in from the left edge.
        Shader backdrop(Bitmap art, RectF area) {
            // Rebuilt only when the bitmap instance or the target bounds change; `clearBackdrop`
            // forces a rebuild on the next call.
            if (art != backdropArt || !backdropBounds.equals(area)) {
                backdropArt = art;
                backdropBounds.set(area);
                // The larger of the two scale factors makes the image cover the area, cropping the
                // overflow symmetrically.
                float scale = Math.max(area.width() / art.getWidth(), area.height() / art.getHeight());
                BitmapShader artwork = new BitmapShader(art,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate(area.centerX() - art.getWidth() * scale / 2f,
                        area.centerY() - art.getHeight() * scale / 2f);
                artwork.setLocalMatrix(matrix);
                LinearGradient fade = new LinearGradient(area.left, 0f, area.right, 0f,
                        new int[]{0x00ffffff, 0x41ffffff, 0x7effffff}, new float[]{0f, .54f, 1f},
                        Shader.TileMode.CLAMP);
                // `DST_IN` keeps the art only where the fade has alpha: fully transparent at the
                // left edge and still partly transparent at the right.
                artworkFade = new ComposeShader(artwork, fade, PorterDuff.Mode.DST_IN);
            }
            return artworkFade;
        }

        void clearBackdrop() {
            backdropArt = null;
            artworkFade = null;
        }

        /**
         * Paints the skin's rounded panel: a flat bottom colour when `vivid`, otherwise a cached
         * top-to-bottom gradient whose top is brightened towards the accent when `detail` is set.
         */
        void draw(Canvas canvas, RectF area, boolean local, boolean vivid,
                  boolean detail) {
            float radius = Math.min(area.height() * .210f, area.width() * .023f);
            fill(bottom);
            if (!vivid) {
                if (gradient == null || start != area.top || end != area.bottom
                        || brighter != detail) {
                    start = area.top;
                    end = area.bottom;
                    brighter = detail;
                    gradient = new LinearGradient(0, start, 0, end,
                            detail ? PlayerVip.blend(this.top, accent, .23f) : this.top,
                            this.bottom, Shader.TileMode.CLAMP);
                }
                INK.setShader(gradient);
            }
            canvas.drawRoundRect(area, radius, radius, INK);
            stroke(border, 1f);
            PlayerVip.BOX.set(area);
            // Insetting by 0.65 keeps the 1 px border stroke inside the panel bounds.
            PlayerVip.BOX.inset(.65f, .65f);
            canvas.drawRoundRect(PlayerVip.BOX, radius, radius, INK);
            if (local && !vivid) {
                stroke(PlayerVip.blend(this.top, accent, .50f), 1f);
                canvas.drawLine(area.left + radius, area.top + 2f,
                        area.right - radius, area.top + 2f, INK);
            }
        }
    }

    /**
     * Touch rectangles from one View's latest draw; `active` is cleared by `begin` and set again
     * by `areas()`.
     */
    private static final class Areas {
        final RectF sources = new RectF();
        final RectF transport = new RectF();
        final RectF seek = new RectF();
        final RectF cover = new RectF();
        boolean active;
    }
}
