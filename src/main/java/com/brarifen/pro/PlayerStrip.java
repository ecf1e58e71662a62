/*
 * Paints the player strip: the backdrop panel, source cells, a track module with artwork, title,
 * source line and an optional seek rail, and the previous, play and next buttons. Touch areas go
 * to AudioArt.hit, and each view's source and rail rectangles are kept in weak maps, so controlAt
 * can later tell whether a point lands on a control. Which content the track shows follows
 * PlayerSourceChoice and ExternalAudio: phone audio, local files or radio. All drawing shares one
 * static Paint and BOX; fill resets the paint before each use. A built gradient and the last
 * track's USB flag are cached in static fields between frames.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.Objects;
import java.util.WeakHashMap;

final class PlayerStrip {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private static final RectF BOX = new RectF();

    /**
     * Weak keys keep these maps from holding on to views that are otherwise gone.
     */
    private static final WeakHashMap<View, RectF> SOURCE_TARGETS = new WeakHashMap<>();
    private static final WeakHashMap<View, RectF> RAIL_TARGETS = new WeakHashMap<>();

    /**
     * Same codes as in PlayerSourceChoice, so taps recorded here are understood by its handle.
     */
    private static final int RECEIVER = 145;
    private static final int PHONE = 146;
    private static final int LIBRARY = 147;
    private static final int STATIONS = 148;
    private static final int OPEN = 61;

    /**
     * Radius is the smaller of 25% of the height and 2.5% of the width; an 80 by 1000 bar gets
     * min(20, 25) = 20. The gradient is rebuilt only when day mode or the bar's top or bottom
     * changes. In ultra mode the plain fill is used instead.
     */
    static void backdrop(Canvas canvas, RectF bar, boolean ultra, boolean day) {
        float radius = Math.min(bar.height() * 0.25f, bar.width() * 0.025f);
        fill(day ? 0xFFE6F1EE : 0xFF162F3B);
        if (!ultra) {
            if (glass == null || glassDay != day || bar.top != glassTop || bar.bottom != glassBottom) {
                glassDay = day;
                glassTop = bar.top;
                glassBottom = bar.bottom;
                glass = new LinearGradient(0, glassTop, 0, glassBottom,
                        day ? 0xFFEEF5F2 : 0xFF1C3945,
                        day ? 0xFFDCEAE8 : 0xFF102631,
                        Shader.TileMode.CLAMP);
            }
            PAINT.setShader(glass);
        }
        canvas.drawRoundRect(bar, radius, radius, PAINT);
        fill(day ? 0xFF9EBBBD : 0xFF61818E);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(1f);
        // Insetting by half a pixel keeps the 1px border inside the bar instead of half outside
        // it.
        BOX.set(bar);
        BOX.inset(0.5f, 0.5f);
        canvas.drawRoundRect(BOX, radius, radius, PAINT);
    }

    /**
     * Unknown action codes get the open-app label and icon. A vertical cell stacks the icon above
     * centred text. A horizontal cell places the icon near the left and right-aligns the label
     * near the right edge.
     */
    private static void sourceCell(View view, Canvas canvas, float left, float top,
                                   float right, float bottom, int action,
                                   boolean selected, boolean vertical, boolean passive,
                                   int idleColor, int activeColor, int selectedFill) {
        BOX.set(left, top, right, bottom);
        Context context = view.getContext();
        String label;
        String icon;
        switch (action) {
            case RECEIVER:
                label = CarUi.tr(context, "المسجل", "Receiver");
                icon = "speaker";
                break;
            case PHONE:
                label = CarUi.tr(context, "البلوتوث", "Bluetooth");
                icon = "bluetooth";
                break;
            case LIBRARY:
                label = CarUi.tr(context, "المكتبة", "Library");
                icon = "library";
                break;
            case STATIONS:
                label = CarUi.tr(context, "المحطات", "Stations");
                icon = "radio";
                break;
            default:
                label = CarUi.tr(context, "فتح التطبيق", "Open app");
                icon = "apps";
        }
        int color = selected ? activeColor : idleColor;
        float tileHeight = bottom - top;
        float tileWidth = right - left;
        if (selected) {
            fill(selectedFill);
            float radius = tileHeight * 0.22f;
            canvas.drawRoundRect(BOX, radius, radius, PAINT);
        }
        // For a horizontal tile 60 high and 150 wide, the icon is min(60 * 0.54, 150 * 0.39) =
        // min(32.4, 58.5) = 32.4.
        float iconSize = Math.min(tileHeight * (vertical ? 0.38f : 0.54f),
                tileWidth * 0.39f);
        float labelSize = Math.min(tileHeight * (vertical ? 0.25f : 0.41f),
                CarUi.dp(context, vertical ? 14f : 19f));
        float iconX = vertical ? (left + right) * 0.5f : left + tileWidth * 0.18f;
        float iconY = top + tileHeight * (vertical ? 0.32f : 0.50f);
        float textX = vertical ? (left + right) * 0.5f : right - tileWidth * 0.11f;
        float textY = top + tileHeight * (vertical ? 0.73f : 0.50f);
        label(canvas, label, textX, textY, labelSize,
                tileWidth * (vertical ? 0.88f : 0.62f), color, vertical);
        // PlayerSymbols is tried first; UiSymbols draws the icon only when PlayerSymbols returns
        // false.
        if (!PlayerSymbols.draw(canvas, icon, iconX, iconY, iconSize, color)) {
            UiSymbols.draw(context, canvas, icon, iconX, iconY, iconSize, color);
        }
        // Passive cells are drawn but not touchable. Otherwise union grows one per-view rectangle
        // until it covers every cell.
        if (!passive) {
            target(SOURCE_TARGETS, view).union(BOX);
            AudioArt.hit(view, BOX, action);
        }
    }

    /** Artwork (or a fallback symbol), title, source line and, for local files, a seek rail. */
    static void track(PlayerDesigns.Frame frame, Canvas canvas, RectF module,
                      int mainColor, int subColor, boolean day) {
        Context context = frame.ctx;
        // Phone content is shown when the receiver is not chosen and either the phone is chosen or
        // audio already comes from the phone. local needs neither that nor frame.external, plus
        // the local_files source. Anything else is treated as radio.
        boolean external = !PlayerSourceChoice.useReceiver()
                && (PlayerSourceChoice.usePhone() || ExternalAudio.fromPhone());
        boolean local = !external && !frame.external
                && "local_files".equals(AudioCenter.source(context));
        boolean radio = !external && !frame.external && !local;

        float w = module.width();
        float h = module.height();
        // Artwork is the smaller of 62% of the height and 5.9% of the width, inset 2.1% of the
        // width from the right. A 100 by 1200 module gives min(62, 70.8) = 62.
        float art = Math.min(h * 0.62f, w * 0.059f);
        float right = module.right - w * 0.021f;
        float left = right - art;
        float iconCenter = right - art * 0.5f;
        BOX.set(left, module.centerY() - art * 0.5f,
                right, module.centerY() + art * 0.5f);
        int accent = accent(day);
        // CoverStudio gets the first chance. The fallback only runs when it draws nothing, and a
        // symbol replaces the cover when no usable bitmap exists or artwork is hidden.
        if (!CoverStudio.draw(frame, canvas, BOX)) {
            fill(0);
            canvas.drawRoundRect(BOX, art * 0.22f, art * 0.22f, PAINT);
            Bitmap cover = frame.external ? ExternalAudio.playerArtwork()
                    : local ? AudioCenter.cover : null;
            if (cover != null && !cover.isRecycled() && SmartPlayer.showArtwork(frame)) {
                frame.cover(canvas, BOX, false, false);
            } else {
                // The USB lookup is cached by path, so AudioCenter.usb runs only when the track
                // changes.
                if (local && !Objects.equals(AudioCenter.path, lastPath)) {
                    lastPath = AudioCenter.path;
                    usbTrack = lastPath != null && AudioCenter.usb(context, lastPath);
                }
                boolean usb = local && (usbTrack
                        || PlaybackSourceMode.mode(context) == 3);
                PlayerSymbols.draw(canvas, external ? "bluetooth" : radio ? "radio"
                        : usb ? "usb" : "music", iconCenter, module.centerY(),
                        art * 0.60f, accent);
            }
        }
        CoverMotion.draw(frame, canvas, BOX);

        String title = frame.external ? ExternalAudio.playerTitle(context)
                : AudioCenter.displayTitle(context);
        String source = frame.external ? ExternalAudio.playerSource(context)
                : AudioCenter.status(context);
        // When the phone is chosen but the frame is not external, the source line simply reads
        // Bluetooth.
        if (external && !frame.external) {
            source = CarUi.tr(context, "البلوتوث", "Bluetooth");
        }
        float textLeft = module.left + w * 0.668f;
        float textRight = left - w * 0.012f;
        // The rail needs a local track with a known duration and a module at least 54px tall; with
        // it, title and source move up to make room.
        boolean timeline = local && AudioCenter.duration > 0 && h >= 54f;
        frame.label(canvas, title != null ? title : "", textLeft, textRight,
                module.top + h * (timeline ? 0.29f : 0.39f),
                Math.min(h * 0.265f, w * 0.024f), true, mainColor, false);
        // Leave room for the playing dot after the radio source line.
        float sourceRight = radio && frame.playing ? textRight - 9f : textRight;
        float sourceY = module.top + h * (timeline ? 0.54f : 0.65f);
        frame.label(canvas, source != null ? source : "", textLeft, sourceRight,
                sourceY, Math.min(h * 0.17f, w * 0.018f), false, subColor, false);
        if (radio && frame.playing) {
            fill(accent);
            canvas.drawCircle(textRight - 2f, sourceY,
                    Math.max(2f, h * 0.025f), PAINT);
        }
        // Widening BOX to textLeft makes the open-app touch area span from the text to the
        // artwork. Radio registers only the artwork area.
        if (!external && frame.external
                && ExternalAudio.playerAction(OPEN)) {
            BOX.left = textLeft;
            AudioArt.hit(frame.view, BOX, OPEN);
        } else if (radio) {
            AudioArt.hit(frame.view, BOX, 45);
        }

        if (timeline) rail(frame, canvas, module, textLeft, textRight, accent, subColor);
    }

    /**
     * The touch band extends at least 8px above and below the line but never past the module
     * bottom. It is stored in frame.seek and mirrored into RAIL_TARGETS for controlAt.
     */
    private static void rail(PlayerDesigns.Frame frame, Canvas canvas, RectF module,
                             float left, float right, int accent, int subColor) {
        float height = module.height();
        float top = module.top + height * 0.81f;
        float stroke = Math.max(2.5f, height * 0.051f);
        float halfTouch = Math.max(8f, height * 0.105f);
        frame.seek.set(left, top - halfTouch, right, Math.min(module.bottom, top + halfTouch));
        target(RAIL_TARGETS, frame.view).set(frame.seek);

        // The clamp keeps the thumb on the rail. Position 30000 of 120000 gives 0.25, a quarter of
        // the way along. A zero duration is excluded by the caller's timeline check.
        float progress = Math.max(0f, Math.min(1f,
                AudioCenter.position / (float) AudioCenter.duration));
        float thumb = left + (right - left) * progress;
        // The unfilled track is subColor with its alpha replaced by 0x60.
        fill(0x60000000 | (subColor & 0xFFFFFF));
        PAINT.setStrokeWidth(stroke);
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(left, top, right, top, PAINT);
        PAINT.setColor(accent);
        if (progress > 0f) canvas.drawLine(left, top, thumb, top, PAINT);
        canvas.drawCircle(thumb, top, stroke * 0.88f, PAINT);
    }

    /** Previous, play/pause and next buttons; the middle one is larger. */
    static void transport(PlayerDesigns.Frame frame, Canvas canvas, RectF controls,
                          int idle, boolean day) {
        boolean light = ThemeProfiles.day(frame.ctx);
        float w = controls.width();
        float h = controls.height();
        // Buttons are spaced 7.3% of the width apart, around the centre.
        float pitch = w * 0.073f;
        float diameter = Math.min(h * 0.55f, pitch * 0.87f);
        float cy = controls.centerY();
        int accent = frame.control;
        for (int i = 0; i < 3; i++) {
            boolean primary = i == 1;
            // Actions run consecutively from a base, 62 for external players and 4 otherwise, in
            // the order previous, play/pause, next.
            int action = (frame.external ? 62 : 4) + i;
            boolean enabled = !frame.external || ExternalAudio.playerAction(action);
            float x = controls.centerX() + (i - 1) * pitch;
            float radius = diameter * (primary ? 0.50f : 0.445f);
            fill(primary && enabled ? accent : (light ? 0xFFE5EFEB : 0xFF193540));
            canvas.drawCircle(x, cy, radius, PAINT);
            if (light && !primary) {
                fill(0xFFB3CCC9);
                PAINT.setStrokeWidth(1f);
                PAINT.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(x, cy, radius, PAINT);
            }
            int ink = primary && enabled
                    ? (light ? 0xFFFCFFFE : 0xFF102A31) : idle;
            // A disabled button keeps its colour at reduced alpha and gets no touch area.
            if (!enabled) ink = (0x65000000) | (ink & 0x00FFFFFF);
            PlayerSymbols.draw(canvas, primary
                            ? (frame.playing ? "pause" : "play")
                            : (i == 0 ? "prev" : "next"), x, cy,
                    diameter * (primary ? 0.50f : 0.43f), ink);
            if (enabled) {
                // Half the touch width is capped at 48% of the pitch, so neighbouring areas always
                // stay apart. For example, with a pitch of 100 they stop at 48 either side of each
                // centre.
                float hitHalf = Math.min(pitch * 0.48f,
                        Math.max(radius, h * 0.37f));
                BOX.set(x - hitHalf, cy - h * 0.37f, x + hitHalf, cy + h * 0.37f);
                AudioArt.hit(frame.view, BOX, action);
            }
        }
    }

    private static int accent(boolean day) {
        return day ? 0xFF205A54 : 0xFFA1E6D8;
    }

    /** Whether the point falls on a source cell or the seek rail of this view. */
    static boolean controlAt(View view, float x, float y) {
        // When PlayerVip has controls for the view it decides. Otherwise the rectangles recorded
        // during the last draw are tested.
        if (PlayerVip.hasControls(view)) return PlayerVip.controlAt(view, x, y);
        RectF source = SOURCE_TARGETS.get(view);
        RectF rail = RAIL_TARGETS.get(view);
        return (source != null && source.contains(x, y)) || (rail != null && rail.contains(x, y));
    }

    /**
     * Creates the rectangle on first use and stores it, so callers can mutate the stored instance
     * in place.
     */
    private static RectF target(WeakHashMap<View, RectF> map, View view) {
        RectF value = map.get(view);
        if (value == null) {
            value = new RectF();
            map.put(view, value);
        }
        return value;
    }

    /**
     * Clearing the shader keeps the backdrop gradient from tinting later fills.
     */
    private static void fill(int color) {
        PAINT.setShader(null);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(color);
    }

    /**
     * When not centred, x is the right edge of the text. Text wider than maxWidth is scaled down
     * in proportion, as in sourceCell's layout.
     */
    private static void label(Canvas canvas, String text, float x, float baseline,
                              float size, float maxWidth, int color, boolean center) {
        fill(color);
        PAINT.setTypeface(Typeface.DEFAULT_BOLD);
        PAINT.setTextSize(size);
        float width = PAINT.measureText(text);
        if (width > maxWidth) PAINT.setTextSize(size * maxWidth / width);
        PAINT.setTextAlign(center ? Paint.Align.CENTER : Paint.Align.RIGHT);
        canvas.drawText(text, x, baseline - (PAINT.ascent() + PAINT.descent()) * 0.5f, PAINT);
    }

    /**
     * In dark mode the view's source rectangle is handed to PlayerModeIcons for hit recording, and
     * the rail rectangle is emptied so an old seek band no longer matches. In light mode no
     * rectangle is passed.
     */
    static boolean sources(View view, Canvas canvas, RectF box, boolean light,
                           int idle, int accent) {
        RectF hit = null;
        if (!light) {
            hit = target(SOURCE_TARGETS, view);
            target(RAIL_TARGETS, view).setEmpty();
        }
        return PlayerModeIcons.draw(view, canvas, box, light, idle, accent, hit);
    }

    /**
     * Cached backdrop gradient, with the day flag and vertical bounds it was built for.
     */
    private static LinearGradient glass;
    private static boolean glassDay;
    private static float glassTop;
    private static float glassBottom;
    /**
     * Path of the last local track checked and whether it was on USB.
     */
    private static String lastPath;
    private static boolean usbTrack;
}
