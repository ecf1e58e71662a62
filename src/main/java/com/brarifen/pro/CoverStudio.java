/*
 * Draws a styled album cover (a metal plate, a spinning record or a glass tile) instead of the
 * plain artwork when a finish is chosen, and adds the settings row that picks the finish. The
 * settings row stores the chosen index under KEY and asks the player to refresh. Drawing reads the
 * choice back through selected and VipCoverOptions.finish, then picks an artwork bitmap and a
 * fallback symbol kind from the current audio source. It maps the box to a 100-unit square and
 * hands off to record or square. All shapes share one static Paint and static path, rect and
 * matrix objects, so drawing calls must not overlap, and each step resets the paint through fill
 * or stroke.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.widget.LinearLayout;

import java.util.Objects;

final class CoverStudio {
    static final String KEY = "player_cover_finish";
    /**
     * Style codes as stored in preferences; 0 means the original artwork is kept.
     */
    private static final int METAL = 1, DISC = 2, GLASS = 3;
    /**
     * Shared by every shape, so each step first resets shader, colour and style, because the
     * previous shape leaves them set.
     */
    private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Path CLIP = new Path();
    private static final Rect CROP = new Rect();
    private static final RectF FACE = new RectF();
    private static final Matrix ANGLE = new Matrix();
    private static final RectF DISC_LIGHT = new RectF(7, 7, 93, 93);
    /**
     * Gradient coordinates are in the 0..100 space that draw sets up, so they scale with the
     * cover.
     */
    private static final Shader METAL_BODY = new LinearGradient(6, 4, 88, 104, new int[]{
            0xFFFFE0AC, 0xFFB49170, 0xFF5A442F, 0xFF987957, 0xFF4C3D34, 0xFFEBC9A2
    }, new float[]{0, .21f, .41f, .55f, .77f, 1}, Shader.TileMode.CLAMP);
    private static final Shader DISC_BODY = new LinearGradient(0, 0, 100, 100, new int[]{
            0xFF515C60, 0xFF171E23, 0xFF2B3439, 0xFF10161A, 0xFF526164
    }, new float[]{0, .35f, .5f, .65f, 1}, Shader.TileMode.CLAMP);
    /**
     * Transparent except for one bright band from .74 to 1 of the turn; rotating it by the phase
     * moves that band around the rim.
     */
    private static final Shader RIM_LIGHT = new SweepGradient(50, 50, new int[]{
            0x00FFF4D7, 0x00FFF4D7, 0xC6FFF4D7, 0x00FFF4D7
    }, new float[]{0, .74f, .88f, 1});
    private static final Shader GLASS_LIGHT = new LinearGradient(0, 12, 42, 35, new int[]{
            0x00EBFFF9, 0x19EBFFF9, 0x62EBFFF9, 0x00EBFFF9
    }, new float[]{0, .24f, .56f, 1}, Shader.TileMode.CLAMP);
    /**
     * Glass gradient cache keyed by the control colour, rebuilt only when that colour changes.
     */
    private static int glassTone;
    private static Shader glassBody;
    /**
     * Last seen path and its USB result, so AudioCenter.usb runs only when the path changes.
     */
    private static String previousPath;
    private static boolean usbPath;

    static void add(Activity activity, LinearLayout host) {
        String[] labels = {
                CarUi.tr(activity, "الأصلي", "Original"), CarUi.tr(activity, "معدني", "Metal"),
                CarUi.tr(activity, "قرص", "Record"), CarUi.tr(activity, "زجاج", "Glass")
        };
        LinearLayout options = CarUi.column(activity);
        options.setPadding(0, CarUi.dp(activity, 7), 0, CarUi.dp(activity, 7));
        options.addView(UnifiedSettings.text(activity,
                CarUi.tr(activity, "شكل الغلاف", "Cover style"), 16, true));
        int selected = selected(activity);
        // The choice index is the style code itself (0 original, 1 metal, 2 record, 3 glass),
        // matching the label order.
        LinearLayout grid = ServiceSettingsUi.choices(activity, KEY, labels, selected, value -> {
            ServiceSettingsUi.save(activity, () -> prefs(activity).edit().putInt(KEY, value).apply());
            PlayerSurface.refreshSettings(activity);
        });
        // Assumes the grid has one child per label, in the same order.
        for (int index = 0; index < labels.length; ++index)
            grid.getChildAt(index).setContentDescription(labels[index]);
        options.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        host.addView(options, new LinearLayout.LayoutParams(-1, -2));
        VipCoverOptions.add(activity, host, labels);
    }

    /**
     * Returns false when the caller should draw its own artwork.
     */
    static boolean draw(PlayerDesigns.Frame frame, Canvas canvas, RectF box) {
        if (!replaces(frame, box)) return false;
        Context context = frame.ctx;
        boolean direct = !PlayerSourceChoice.useReceiver()
                && (PlayerSourceChoice.usePhone() || ExternalAudio.fromPhone());
        boolean local = AudioCenter.local && "local_files".equals(AudioCenter.source(context));
        // No bitmap when artwork is hidden. A preview without a studio title uses previewArtwork,
        // and a live external frame uses ExternalAudio.playerArtwork. Otherwise AudioCenter.cover
        // is used only for a live, local, non-direct frame; any other case gets null, and a symbol
        // is drawn.
        Bitmap raw = SmartPlayer.showArtwork(frame)
                ? frame.preview && frame.studioTitle == null
                ? PlayerDesigns.previewArtwork : frame.preview || !frame.external
                ? !frame.preview && local && !direct ? AudioCenter.cover : null : ExternalAudio.playerArtwork() : null;
        // Chooses the fallback symbol: direct gives bluetooth, external or preview gives music,
        // non-local gives radio, and local files give usb or music.
        String kind = direct ? "bluetooth" : frame.external || frame.preview ? "music"
                : !local ? "radio" : isUsb(context) ? "usb" : "music";
        return draw(frame, canvas, box, raw, kind, frame.control);
    }

    static boolean replaces(PlayerDesigns.Frame frame, RectF box) {
        // Uses the same 20-pixel minimum and style check as draw, so both agree on when the cover
        // is replaced.
        return Math.min(box.width(), box.height()) >= 20
                && VipCoverOptions.finish(frame, selected(frame.ctx)) != 0;
    }

    static boolean draw(PlayerDesigns.Frame frame, Canvas canvas, RectF box,
            Bitmap raw, String kind, int control) {
        // For a 300x200 box, size is 200, the origin moves 50 right to centre the square, and the
        // scale is 2, so 100 units span 200 px.
        float size = Math.min(box.width(), box.height());
        int style = VipCoverOptions.finish(frame, selected(frame.ctx));
        if (size < 20 || style == 0) return false;
        // Saving and restoring undoes the translate and scale for the caller.
        int save = canvas.save();
        canvas.translate(box.centerX() - size / 2f, box.centerY() - size / 2f);
        canvas.scale(size / 100f, size / 100f);
        boolean motion = VipCoverOptions.motion(frame);
        float phase = motion ? VipCoverOptions.phase(frame) : 0;
        // Without motion the phase is 0 and the highlight alpha is full.
        int strength = motion ? VipCoverOptions.light(frame) : 255;
        if (style == DISC) record(canvas, raw, kind, control, phase, motion, strength);
        else square(canvas, raw, kind, control, phase, style == METAL,
                motion, strength);
        canvas.restoreToCount(save);
        return true;
    }

    /**
     * A dark disc with six groove rings, the artwork in a circle of radius 32 turned by phase
     * times 30 degrees, then an optional moving highlight arc.
     */
    private static void record(Canvas canvas, Bitmap raw, String kind, int control, float phase,
            boolean motion, int strength) {
        fill(0xFFFFFFFF);
        INK.setShader(DISC_BODY);
        canvas.drawCircle(50, 50, 50, INK);
        for (int index = 0; index < 6; ++index) {
            stroke(index % 2 == 0 ? 0x80A3B6BC : 0x443B5E68,
                    index == 0 ? 1.6f : 1f);
            // Radii step from 48 down to 35.5 by 2.5, and even rings use the lighter colour.
            canvas.drawCircle(50, 50, 48 - index * 2.5f, INK);
        }
        FACE.set(18, 18, 82, 82);
        picture(canvas, raw, kind, PlayerColors.onDark(control), 0, true, phase * 30);
        if (!motion) return;
        stroke(PlayerColors.onDark(control), 2);
        // The highlight is halved over real artwork, so a strength of 200 becomes 100; a symbol
        // gets the full strength.
        INK.setAlpha(raw != null && !raw.isRecycled() ? strength / 2 : strength);
        // The 52-degree arc starts at 90 times the phase, so it circles as the phase grows.
        canvas.drawArc(DISC_LIGHT, 90 * phase, 52, false, INK);
    }

    private static void square(Canvas canvas, Bitmap raw, String kind, int control, float phase,
            boolean metal, boolean motion, int strength) {
        fill(0xFFFFFFFF);
        // Only glass needs this per-colour gradient; metal uses the fixed METAL_BODY.
        if (!metal && (glassBody == null || glassTone != control)) {
            glassTone = control;
            glassBody = new LinearGradient(0, 0, 100, 100, new int[]{
                    PlayerColors.onDark(control), PlayerColors.tint(0xFF1D3235, control, 24),
                    0xFF142427, PlayerColors.tint(0xFF263F42, control, 46)
            }, new float[]{0, .33f, .58f, 1}, Shader.TileMode.CLAMP);
        }
        INK.setShader(metal ? METAL_BODY : glassBody);
        canvas.drawRoundRect(0, 0, 100, 100, 20, 20, INK);
        stroke(metal ? 0x90FFE2AF : 0x70DCFFF5, 1.4f);
        canvas.drawRoundRect(1, 1, 99, 99, 19, 19, INK);
        // Metal leaves a 9-unit frame around the art, and glass only 4.
        float inset = metal ? 9 : 4;
        FACE.set(inset, inset, 100 - inset, 100 - inset);
        picture(canvas, raw, kind, metal ? 0xFFFFDA9C : PlayerColors.onDark(control),
                15, false, 0);
        if (!motion) return;
        if (metal) {
            stroke(0xFFFFFFFF, 2.3f);
            ANGLE.setRotate(90 * phase, 50, 50);
            RIM_LIGHT.setLocalMatrix(ANGLE);
            INK.setShader(RIM_LIGHT);
            INK.setAlpha(strength);
            canvas.drawRoundRect(3, 3, 97, 97, 18, 18, INK);
        } else {
            // The phase is taken modulo 6 and scaled to 0..1. The sweep shows only for the first
            // 63% of each cycle and then pauses. At run .5 the offset is -55 + .5*175/.63, about
            // 83.9, and at run .63 it reaches 120.
            float run = (phase % 6f) / 6f;
            if (run > .63f) return;
            fill(0xFFFFFFFF);
            ANGLE.setTranslate(-55f + run * 175f / .63f, 0);
            GLASS_LIGHT.setLocalMatrix(ANGLE);
            INK.setShader(GLASS_LIGHT);
            INK.setAlpha(strength);
            canvas.drawRoundRect(FACE, 15, 15, INK);
        }
    }

    /**
     * Clips to FACE as a circle or rounded rectangle and paints a dark base. It then draws either
     * the kind symbol or a centred square crop of the bitmap, rotated by turn around the centre.
     */
    private static void picture(Canvas canvas, Bitmap raw, String kind, int tint, float corner,
            boolean round, float turn) {
        int save = canvas.save();
        CLIP.rewind();
        if (round) CLIP.addOval(FACE, Path.Direction.CW);
        else CLIP.addRoundRect(FACE, corner, corner, Path.Direction.CW);
        canvas.clipPath(CLIP);
        fill(0xFF1D2A2C);
        canvas.drawRect(FACE, INK);
        // The symbol is size 36 on the disc face and 48 on the square face.
        if (raw == null || raw.isRecycled()) PlayerSymbols.draw(canvas, kind, 50, 50,
                round ? 36 : 48, tint);
        else {
            // A 640x480 bitmap gives side 480, left 80 and top 0, so the middle square is used.
            int side = Math.min(raw.getWidth(), raw.getHeight());
            int left = (raw.getWidth() - side) / 2;
            int top = (raw.getHeight() - side) / 2;
            CROP.set(left, top, left + side, top + side);
            canvas.rotate(turn, 50, 50);
            // Opaque white with no shader, so the bitmap draws at full opacity.
            fill(0xFFFFFFFF);
            canvas.drawBitmap(raw, CROP, FACE, INK);
        }
        canvas.restoreToCount(save);
    }

    private static int selected(Context context) {
        int value = prefs(context).getInt(KEY, 0);
        // Any stored value outside 1..3 falls back to 0.
        return value >= METAL && value <= GLASS ? value : 0;
    }

    private static boolean isUsb(Context context) {
        if (!Objects.equals(previousPath, AudioCenter.path)) {
            previousPath = AudioCenter.path;
            usbPath = previousPath != null && AudioCenter.usb(context, previousPath);
        }
        // Also counts as USB when PlaybackSourceMode.mode returns 3, whatever the path is.
        return usbPath || PlaybackSourceMode.mode(context) == 3;
    }

    /**
     * Clears the shader so none carries over from the previous shape; alpha comes from the colour.
     */
    private static void fill(int color) {
        INK.setShader(null);
        INK.setColor(color);
        INK.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets STROKE last, because fill has just set FILL.
     */
    private static void stroke(int color, float width) {
        fill(color);
        INK.setStrokeWidth(width);
        INK.setStrokeCap(Paint.Cap.ROUND);
        INK.setStyle(Paint.Style.STROKE);
    }

    private static SharedPreferences prefs(Context context) {
        return UnifiedSettings.prefs(context);
    }
}
