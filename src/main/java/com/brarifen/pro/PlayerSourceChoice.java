/*
 * Keeps the user's choice between the receiver and a connected phone as audio source in static
 * state, acts on taps of the source cells, and draws the rounded option tiles with their speaker
 * and Bluetooth icons. usePhone and useReceiver read that choice, but PlaybackSourceMode locks
 * override it. handle routes audio through FactoryBluetooth, pauses the side being left and
 * remembers a native player it paused, so a later switch back to the receiver can resume that
 * player once. claimForUser and releaseClaim take and drop a receiver claim outside handle, and
 * clear resets everything. All drawing shares one static Paint and Path, so draw calls must not
 * interleave.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.view.View;

final class PlayerSourceChoice {
    /**
     * The same action codes are declared in PlayerStrip; handle compares incoming actions against
     * them.
     */
    private static final int RECEIVER = 145;
    private static final int PHONE = 146;
    private static final int LIBRARY = 147;
    private static final int STATIONS = 148;
    private static final int OPEN = 61;
    /**
     * 0 means no choice; otherwise only RECEIVER or PHONE is ever stored here.
     */
    private static int selected;
    /**
     * Native controller that handle paused when switching to the phone; it is consumed on the next
     * switch to the receiver.
     */
    private static MediaController suspendedNative;
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF LEFT = new RectF();
    private static final RectF RIGHT = new RectF();
    private static final Path ICON = new Path();

    /**
     * A lock decides before the stored choice; with no lock this is true only after PHONE was
     * picked.
     */
    static boolean usePhone() {
        if (PlaybackSourceMode.phoneLocked()) return true;
        if (PlaybackSourceMode.localLocked()) return false;
        return selected == PHONE;
    }

    static boolean useReceiver() {
        if (PlaybackSourceMode.localLocked()) return true;
        if (PlaybackSourceMode.phoneLocked()) return false;
        return selected == RECEIVER;
    }

    static void clear() {
        selected = 0;
        suspendedNative = null;
    }

    /**
     * Returns true when the action was consumed and false for codes this class does not own, so
     * the caller can handle those itself.
     */
    static boolean handle(View view, int action) {
        // The mode may swallow any action, including library and stations, before anything else
        // runs.
        if (PlaybackSourceMode.suppressManualSwitch(view, action)) return true;
        Context context = view.getContext();
        if (action == LIBRARY || action == STATIONS) {
            MediaChoices.open(context, action == STATIONS);
            return true;
        }
        if (action != RECEIVER && action != PHONE) return false;
        // With no phone connected, PHONE opens pairing and RECEIVER is consumed without changing
        // anything.
        if (!ExternalAudio.audioPhoneConnected()) {
            if (action == PHONE) openBluetoothSettings(context);
            return true;
        }
        // The receiver counts as reached whenever audio is not coming from the phone. A repeat tap
        // on the current choice is a no-op only if audio is really there; if it drifted, the whole
        // switch runs again.
        boolean alreadyOnTarget = action == PHONE
                ? ExternalAudio.fromPhone()
                : !ExternalAudio.fromPhone();
        if (selected == action && alreadyOnTarget) return true;

        selected = action;
        if (action == RECEIVER) {
            FactoryBluetooth.routeTs7(context, false);
        } else {
            FactoryBluetooth.routeTs7(context, true);
        }
        MediaController nativeController = ExternalAudio.currentController();
        MediaController phoneController = ExternalAudio.phoneController();
        if (action == RECEIVER) {
            // fromPhone also triggers the pause, which covers phone audio that isPlaying does not
            // report.
            if (ExternalAudio.isPlaying(phoneController) || ExternalAudio.fromPhone()) {
                command(phoneController, false);
            }
            ExternalAudio.refreshPhoneSource(context);
            // The remembered player is taken and cleared first, so it resumes at most once. It is
            // resumed only if it is still paused, so a player that was restarted or stopped
            // meanwhile is left alone.
            MediaController resume = suspendedNative;
            suspendedNative = null;
            if (resume != null && state(resume) == PlaybackState.STATE_PAUSED) {
                command(resume, true);
            }
        } else {
            // The native player is remembered only when a pause was actually sent, so switching
            // back never resumes a player this code did not pause.
            if (ReceiverSessions.nativePlaying(nativeController)
                    && command(nativeController, false)) {
                suspendedNative = nativeController;
            }
            Ts7PhoneSource.refresh(context);
            ExternalAudio.refreshPhoneSource(context);
            BluetoothHandoff.open(context);
            // Re-read because the refreshes and handoff above may only now have produced a phone
            // session.
            if (phoneController == null) phoneController = ExternalAudio.phoneController();
            if (!ExternalAudio.isPlaying(phoneController)) {
                command(phoneController, true);
            }
        }
        // Redraw so the tiles show the new selection.
        view.invalidate();
        return true;
    }

    /**
     * A missing playback state is reported as STATE_NONE, so callers never handle null.
     */
    private static int state(MediaController controller) {
        PlaybackState playback = controller.getPlaybackState();
        return playback == null ? PlaybackState.STATE_NONE : playback.getState();
    }

    /**
     * Prefers the explicit play or pause transport action. If only ACTION_PLAY_PAUSE is
     * advertised, it sends a media-button down and up pair, but only when toggling moves toward
     * the requested state, and reports whether the down event was accepted. Returns false for a
     * null controller, a null state, no usable action, or a RuntimeException from the session.
     */
    private static boolean command(MediaController controller, boolean play) {
        if (controller == null) return false;
        PlaybackState playback = controller.getPlaybackState();
        if (playback == null) return false;
        long actions = play ? PlaybackState.ACTION_PLAY : PlaybackState.ACTION_PAUSE;
        try {
            if ((playback.getActions() & actions) != 0) {
                if (play) controller.getTransportControls().play();
                else controller.getTransportControls().pause();
                return true;
            }
            if ((playback.getActions() & PlaybackState.ACTION_PLAY_PAUSE) != 0
                    && play != ExternalAudio.isPlaying(controller)) {
                int key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                boolean sent = controller.dispatchMediaButtonEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, key));
                controller.dispatchMediaButtonEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, key));
                return sent;
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    /**
     * Ink on a selected tile follows the fill's luminance: above 0.34 it is dark, otherwise light.
     * The icon size is the smaller of 25% of the height and 16% of the width; for a 100 by 200 box
     * that is min(25, 32) = 25.
     */
    static void option(Canvas canvas, RectF box, boolean on, boolean bluetooth,
                       int accent, int fallbackIcon, boolean light) {
        int fill = on ? accent : light ? 0xFFDBE8ED : 0xFF19313E;
        int stroke = !on ? (light ? 0xFF9AAFB8 : 0xFF5D7887) : accent;
        surface(canvas, box, fill, stroke);
        int ink = on
                ? (Color.luminance(fill) > 0.34
                ? 0xFF10282C
                : 0xFFF2FBFC)
                : fallbackIcon;
        float size = Math.min(box.height() * 0.25f, box.width() * 0.16f);
        if (bluetooth) bluetooth(canvas, box.centerX(), box.centerY(), size, ink);
        else speaker(canvas, box.centerX(), box.centerY(), size, ink);
    }

    static void shortcut(Canvas canvas, RectF box, String label, int textColor,
                         float textSize, boolean active) {
        surface(canvas, box, active ? 0xFFE5EFF1 : 0xFF1A343F,
                active ? 0xFF9AAFB8 : 0xFF466370);
        label(canvas, box, label, textColor, textSize);
    }

    /**
     * Corner radius is 23% of the height. The fill is drawn first and then a 1px outline over the
     * same rectangle. The style is reset to FILL so later users of PAINT start from a fill.
     */
    private static void surface(Canvas canvas, RectF box, int fill, int stroke) {
        float radius = box.height() * 0.23f;
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(fill);
        canvas.drawRoundRect(box, radius, radius, PAINT);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(1f);
        PAINT.setColor(stroke);
        canvas.drawRoundRect(box, radius, radius, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
    }

    /**
     * Text that exceeds 89% of the box width is scaled down proportionally. For a 100 wide box,
     * text measuring 120 at size 20 becomes 20 * 89 / 120, about 14.8. Offsetting by half of
     * ascent plus descent centres the glyphs vertically.
     */
    private static void label(Canvas canvas, RectF box, String label, int color,
                              float textSize) {
        PAINT.setTypeface(Typeface.DEFAULT_BOLD);
        PAINT.setColor(color);
        PAINT.setTextAlign(Paint.Align.CENTER);
        PAINT.setTextSize(textSize);
        float maximum = box.width() * 0.89f;
        float width = PAINT.measureText(label);
        if (width > maximum) PAINT.setTextSize(textSize * maximum / width);
        canvas.drawText(label, box.centerX(),
                box.centerY() - (PAINT.ascent() + PAINT.descent()) * 0.5f, PAINT);
    }

    /**
     * Traces the rune as one open stroke within plus or minus size around the centre; rewind lets
     * the shared ICON path be reused without reallocating.
     */
    static void bluetooth(Canvas canvas, float cx, float cy, float size, int color) {
        ICON.rewind();
        ICON.moveTo(cx - size * 0.60f, cy - size * 0.60f);
        ICON.lineTo(cx + size * 0.53f, cy + size * 0.52f);
        ICON.lineTo(cx, cy + size);
        ICON.lineTo(cx, cy - size);
        ICON.lineTo(cx + size * 0.53f, cy - size * 0.52f);
        ICON.lineTo(cx - size * 0.60f, cy + size * 0.60f);
        icon(canvas, size, color);
    }

    /**
     * Draws a closed speaker body, then two open quadratic arcs as sound waves; the outer arc
     * reaches 1.24 times size to the right.
     */
    private static void speaker(Canvas canvas, float cx, float cy, float size, int color) {
        ICON.rewind();
        ICON.moveTo(cx - size, cy - size * 0.32f);
        ICON.lineTo(cx - size * 0.55f, cy - size * 0.32f);
        ICON.lineTo(cx, cy - size * 0.80f);
        ICON.lineTo(cx, cy + size * 0.80f);
        ICON.lineTo(cx - size * 0.55f, cy + size * 0.32f);
        ICON.lineTo(cx - size, cy + size * 0.32f);
        ICON.close();
        ICON.moveTo(cx + size * 0.38f, cy - size * 0.46f);
        ICON.quadTo(cx + size * 0.75f, cy, cx + size * 0.38f, cy + size * 0.46f);
        ICON.moveTo(cx + size * 0.68f, cy - size * 0.76f);
        ICON.quadTo(cx + size * 1.24f, cy, cx + size * 0.68f, cy + size * 0.76f);
        icon(canvas, size, color);
    }

    /**
     * Stroke width is 15% of size but never below 1.3px. The style is restored to FILL afterwards.
     */
    private static void icon(Canvas canvas, float size, int color) {
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(Math.max(1.3f, size * 0.15f));
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        PAINT.setStrokeJoin(Paint.Join.ROUND);
        PAINT.setColor(color);
        canvas.drawPath(ICON, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
    }

    /**
     * Forces the receiver choice without the phone-connection check or the no-op test in handle.
     * It discards any remembered native player so nothing resumes later, and pauses both the phone
     * and a playing native player.
     */
    static void claimForUser(Context context) {
        selected = RECEIVER;
        suspendedNative = null;
        FactoryBluetooth.routeTs7(context, false);
        MediaController phone = ExternalAudio.phoneController();
        if (ExternalAudio.isPlaying(phone) || ExternalAudio.fromPhone()) {
            command(phone, false);
        }
        MediaController nativePlayer = ExternalAudio.currentController();
        if (ReceiverSessions.nativePlaying(nativePlayer)) {
            command(nativePlayer, false);
        }
    }

    static boolean draw(View view, Canvas canvas, RectF box, boolean ready,
                        int text, int subtitle) {
        return PlaybackSourceButtons.draw(view, canvas, box, ready, text, subtitle);
    }

    private static void openBluetoothSettings(Context context) {
        FactoryBluetooth.openForPairing(context);
    }

    /**
     * Undoes only a receiver choice and restores the phone routing; a PHONE choice is kept.
     */
    static void releaseClaim(Context context) {
        if (selected != RECEIVER) return;
        selected = 0;
        FactoryBluetooth.routeTs7(context, true);
    }
}
