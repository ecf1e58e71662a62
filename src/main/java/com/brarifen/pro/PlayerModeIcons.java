/*
 * Draws up to four square source tiles in the left third of the given bounds, highlights the
 * active one, and registers a tap region for each tile when not in auto mode. A forced playback
 * source mode shows only its own tile, in the first slot; otherwise activeSource picks the
 * highlighted tile from player and audio state. Inks that lack contrast with the day or night
 * theme are swapped for fixed colors.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Draws the playback source rail. */
final class PlayerModeIcons {
    private static final int RECEIVER = 145, PHONE = 146;
    private static final int LIBRARY = 147, STATIONS = 148;
    private static final int[] ACTIONS = {RECEIVER, PHONE, LIBRARY, STATIONS};
    private static final String[] ICONS = {"speaker", "bluetooth", "library", "radio"};
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF TILE = new RectF();

    /** Returns true when the rail was drawn, false for empty bounds. */
    static boolean draw(View view, Canvas canvas, RectF bounds, boolean auto, int activeInk, int idleInk,
                        RectF hitBounds) {
        // Cleared first, so callers see an empty area when nothing is drawn or in auto mode.
        if (hitBounds != null) hitBounds.setEmpty();
        if (bounds.isEmpty()) return false;
        Context context = view.getContext();
        int source = PlaybackSourceMode.mode(context);
        // Source modes 1, 2 and 3 force PHONE, STATIONS and LIBRARY; any other value leaves the
        // choice to activeSource.
        int forced = source == 1 ? PHONE : source == 2 ? STATIONS : source == 3 ? LIBRARY : 0;
        int active = forced != 0 ? forced : activeSource(context, auto);
        boolean light = ThemeProfiles.day(context);
        if (light && Color.luminance(idleInk) > .40f) idleInk = 0xff15343e;
        if (!light && Color.luminance(idleInk) < .34f) idleInk = 0xffedf6f8;
        // An active ink that fails the same contrast test falls back to the already corrected idle
        // ink.
        if (light && Color.luminance(activeInk) > .44f) activeInk = idleInk;
        if (!light && Color.luminance(activeInk) < .27f) activeInk = idleInk;

        float width = bounds.width(), height = bounds.height();
        float startX = bounds.left + width * .016f, railWidth = width * .322f;
        // Four equal square tiles fitted into the rail width.
        float spacing = Math.min(CarUi.dp(context, 5), railWidth * .035f);
        float side = Math.min(CarUi.dp(context, 52), height * .84f);
        // The tile side is the smallest of 52dp, 84% of height, and a quarter of the rail after
        // three gaps. For example, bounds of 1000 by 60 at density 1 give a rail of 322, spacing
        // of 5, and side = min(52, 50.4, 76.75) = 50.4.
        side = Math.min(side, (railWidth - spacing * 3f) / 4f);
        float top = bounds.centerY() - side * .5f;
        int slot = 0;
        for (int i = 0; i < ACTIONS.length; i++) {
            int action = ACTIONS[i];
            // With a forced source every other tile is skipped, and slot advances only for tiles
            // that are drawn.
            if (forced != 0 && forced != action) continue;
            float left = startX + slot++ * (side + spacing);
            TILE.set(left, top, left + side, top + side);
            boolean selected = action == active;
            float rounding = side * .22f;
            PAINT.setStyle(Paint.Style.FILL);
            PAINT.setColor(selected ? light ? 0xffbee3db : 0xff294f55 : light ? 0x90eaf5f3 : 0x88304450);
            canvas.drawRoundRect(TILE, rounding, rounding, PAINT);
            PAINT.setStyle(Paint.Style.STROKE);
            PAINT.setStrokeWidth(Math.max(.65f, side * .027f));
            PAINT.setColor(selected ? activeInk : light ? 0xff9db9ba : 0xff507078);
            canvas.drawRoundRect(TILE, rounding, rounding, PAINT);
            PlayerSymbols.draw(canvas, ICONS[i], TILE.centerX(), TILE.centerY(), side * .55f,
                    selected ? activeInk : idleInk);
            if (!auto) {
                // TILE is stretched only after drawing, so the tap region spans the bounds' height
                // minus 8% top and bottom while the drawn tile stays square.
                TILE.top = bounds.top + height * .08f;
                TILE.bottom = bounds.bottom - height * .08f;
                if (hitBounds != null) {
                    hitBounds.union(TILE);
                }
                AudioArt.hit(view, TILE, action);
            }
        }
        return true;
    }

    private static int activeSource(Context context, boolean auto) {
        // Order matters. In non-auto mode, an explicit phone choice or phone-sourced external
        // audio wins unless the receiver is chosen; after that, active external audio selects the
        // receiver. Auto mode skips both checks and uses the stored audio source, defaulting to
        // RECEIVER.
        if (!auto && !PlayerSourceChoice.useReceiver() &&
                (PlayerSourceChoice.usePhone() || ExternalAudio.fromPhone())) {
            return PHONE;
        }
        if (!auto && ExternalAudio.active()) return RECEIVER;
        String source = AudioCenter.source(context);
        if ("local_files".equals(source)) return LIBRARY;
        if ("internet".equals(source)) return STATIONS;
        return RECEIVER;
    }
}
