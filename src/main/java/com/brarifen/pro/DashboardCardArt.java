/*
 * Draws dashboard cards onto a Canvas: a rotating dua card, a dua card with the next prayer, a
 * header dua line, a two-team match card and a sensor grid. Each card starts with frame, which
 * fits a card rectangle into the given bounds, stores it in the shared static CARD and paints the
 * surface. The caller then places text and symbols as fractions of CARD. Dua choice comes from
 * duaIndex, which combines elapsed time with an offset in the "mycar_pro" preferences that nextDua
 * advances. The dua cards schedule their own redraws and record the last scheduled key per View in
 * pendingDhikr.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.WeakHashMap;

final class DashboardCardArt {
    /**
     * Shared by every logo call, so logo resets its filter and alpha before each draw instead of
     * relying on earlier state.
     */
    private static final Paint SURFACE = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Written by frame and read by callers right after it returns, so CARD is valid only until the
     * next frame call.
     */
    private static final RectF CARD = new RectF();
    private static final RectF LOGO = new RectF();
    /**
     * Maps each View to the last key a redraw was posted for, so repeated draws in the same window
     * post only one delayed invalidate. Weak keys let detached views be collected. dhikr stores a
     * 90-second window number here and dhikrNext stores a 30-second period number, so the two
     * meanings share this one map.
     */
    private static final WeakHashMap<View, Long> pendingDhikr = new WeakHashMap<>();
    static final String[] DUAS = new String[]{
            "\u0627\u0644\u0644\u0647\u0645 \u0627\u0647\u062f\u0646\u064a \u0648\u0633\u062f\u0651\u062f\u0646\u064a",
            "\u0631\u064e\u0628\u0650\u0651 \u0632\u0650\u062f\u0652\u0646\u0650\u064a \u0639\u0650\u0644\u0652\u0645\u064b\u0627",
            "\u0631\u064e\u0628\u0650\u0651 \u0627\u063a\u0652\u0641\u0650\u0631\u0652 \u0648\u064e\u0627\u0631\u0652\u062d\u064e\u0645\u0652 \u0648\u064e\u0623\u064e\u0646\u0652\u062a\u064e \u062e\u064e\u064a\u0652\u0631\u064f \u0627\u0644\u0631\u064e\u0651\u0627\u062d\u0650\u0645\u0650\u064a\u0646\u064e",
            "\u0631\u064e\u0628\u0650\u0651 \u0625\u0650\u0646\u0650\u0651\u064a \u0644\u0650\u0645\u064e\u0627 \u0623\u064e\u0646\u0652\u0632\u064e\u0644\u0652\u062a\u064e \u0625\u0650\u0644\u064e\u064a\u064e\u0651 \u0645\u0650\u0646\u0652 \u062e\u064e\u064a\u0652\u0631\u064d \u0641\u064e\u0642\u0650\u064a\u0631\u064c",
            "\u0631\u064e\u0628\u0650\u0651 \u0627\u0631\u0652\u062d\u064e\u0645\u0652\u0647\u064f\u0645\u064e\u0627 \u0643\u064e\u0645\u064e\u0627 \u0631\u064e\u0628\u064e\u0651\u064a\u064e\u0627\u0646\u0650\u064a \u0635\u064e\u063a\u0650\u064a\u0631\u064b\u0627",
            "\u0644\u064e\u0627 \u0625\u0650\u0644\u064e\u0670\u0647\u064e \u0625\u0650\u0644\u064e\u0651\u0627 \u0623\u064e\u0646\u0652\u062a\u064e \u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e\u0643\u064e \u0625\u0650\u0646\u0650\u0651\u064a \u0643\u064f\u0646\u0652\u062a\u064f \u0645\u0650\u0646\u064e \u0627\u0644\u0638\u064e\u0651\u0627\u0644\u0650\u0645\u0650\u064a\u0646\u064e",
            "\u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0622\u062a\u0650\u0646\u064e\u0627 \u0641\u0650\u064a \u0627\u0644\u062f\u064f\u0651\u0646\u0652\u064a\u064e\u0627 \u062d\u064e\u0633\u064e\u0646\u064e\u0629\u064b \u0648\u064e\u0641\u0650\u064a \u0627\u0644\u0652\u0622\u062e\u0650\u0631\u064e\u0629\u0650 \u062d\u064e\u0633\u064e\u0646\u064e\u0629\u064b \u0648\u064e\u0642\u0650\u0646\u064e\u0627 \u0639\u064e\u0630\u064e\u0627\u0628\u064e \u0627\u0644\u0646\u064e\u0651\u0627\u0631\u0650",
            "\u0631\u064e\u0628\u0650\u0651 \u0627\u0634\u0652\u0631\u064e\u062d\u0652 \u0644\u0650\u064a \u0635\u064e\u062f\u0652\u0631\u0650\u064a \u0648\u064e\u064a\u064e\u0633\u0650\u0651\u0631\u0652 \u0644\u0650\u064a \u0623\u064e\u0645\u0652\u0631\u0650\u064a \u0648\u064e\u0627\u062d\u0652\u0644\u064f\u0644\u0652 \u0639\u064f\u0642\u0652\u062f\u064e\u0629\u064b \u0645\u0650\u0646\u0652 \u0644\u0650\u0633\u064e\u0627\u0646\u0650\u064a \u064a\u064e\u0641\u0652\u0642\u064e\u0647\u064f\u0648\u0627 \u0642\u064e\u0648\u0652\u0644\u0650\u064a",
            "\u0631\u064e\u0628\u064e\u0651\u0646\u064e\u0627 \u0627\u063a\u0652\u0641\u0650\u0631\u0652 \u0644\u0650\u064a \u0648\u064e\u0644\u0650\u0648\u064e\u0627\u0644\u0650\u062f\u064e\u064a\u064e\u0651 \u0648\u064e\u0644\u0650\u0644\u0652\u0645\u064f\u0624\u0652\u0645\u0650\u0646\u0650\u064a\u0646\u064e \u064a\u064e\u0648\u0652\u0645\u064e \u064a\u064e\u0642\u064f\u0648\u0645\u064f \u0627\u0644\u0652\u062d\u0650\u0633\u064e\u0627\u0628\u064f"
    };
    /**
     * Length of one automatic rotation window; duaIndex divides elapsed time by it, and
     * dhikrOriginalStyle schedules redraws at its boundaries.
     */
    private static final long ROTATE_MS = 90_000L;

    /**
     * The try/finally makes sure CardStyle.end receives the token from begin even if the drawing
     * throws.
     */
    static void dhikr(View v, Canvas c, RectF r) {
        int restore = CardStyle.begin(v, c, r, "dhikr");
        try {
            dhikrOriginalStyle(v, c, r);
        } finally {
            CardStyle.end(restore);
        }
    }

    static void dhikrNext(View v, Canvas c, RectF r) {
        int restore = CardStyle.begin(v, c, r, "dhikr_next");
        try {
            dhikrNextOriginalStyle(v, c, r);
        } finally {
            CardStyle.end(restore);
        }
    }

    static void dhikrNextOriginalStyle(View v, Canvas c, RectF r) {
        Context context = v.getContext();
        // The hit area is registered before frame, so it is recorded even when frame rejects an
        // empty rectangle.
        CardQuickSwitch.hit(v, r);
        if (!frame(context, c, r)) return;
        // A private copy keeps box fixed for the rest of this method even if CARD is set again.
        RectF box = new RectF(CARD);
        int save = c.save();
        c.clipRect(box);
        float prayer = Math.min(box.width() * 0.105f, box.height() * 0.19f) * CardQuickSwitch.scale(context);
        float dua = Math.min(box.width() * 0.077f, box.height() * 0.115f) * CardQuickSwitch.scale(context);
        // Because duaIndex already returns a value in 0..DUAS.length-1, the cast can index DUAS
        // directly.
        long slot = duaIndex(context, SystemClock.elapsedRealtime());
        ModePhrase.cardText(context, c, DUAS[(int) slot], box.centerX(), box.top + box.height() * 0.25f,
                dua, box.width() * 0.90f, ThemeProfiles.ink(context), true);
        PrayerCard.Model nextPrayer = null;
        // If the context is not an Activity, or building the model throws, nextPrayer stays null
        // and is still passed to drawPair.
        try {
            if (context instanceof Activity)
                nextPrayer = PrayerCard.model((Activity) context);
        } catch (Exception ignored) {
        }
        PrayerCard.drawPair(v, c, box, nextPrayer, 0.34f, 0.97f, prayer,
                ReadyThemes.active(context) ? ReadyThemes.accent(context) : CarUi.color("BLUE",
                        0xFF12BC9C));
        c.restoreToCount(save);
        // Redraw at the next 30-second boundary so the prayer countdown stays current.
        long now = SystemClock.elapsedRealtime();
        long period = 30_000L;
        // This is the number of the current 30-second period. For example, at now = 65_000 it is
        // 2, and the delay below is 30_000 - 5_000 = 25_000 ms, which lands on the 90_000
        // boundary.
        long next = now / period;
        Long old = pendingDhikr.get(v);
        if (old == null || old != next) {
            pendingDhikr.put(v, next);
            v.postInvalidateDelayed(period - now % period);
        }
    }

    static void dhikrOriginalStyle(View v, Canvas c, RectF r) {
        long now = SystemClock.elapsedRealtime();
        long slot = duaIndex(v.getContext(), now);
        Long old = pendingDhikr.get(v);
        // Redraws are scheduled only while automatic rotation is on, and only once per rotation
        // window. For example, at now = 200_000 the window remainder is 20_000, so the invalidate is
        // posted 70_000 ms later, at the 270_000 boundary. A changed offset is shown by the redraw
        // already posted for the current window.
        long window = now / ROTATE_MS;
        if (v.getContext().getSharedPreferences("mycar_pro", 0).getBoolean("dua_auto", true)
                && (old == null || old != window)) {
            pendingDhikr.put(v, window);
            v.postInvalidateDelayed(ROTATE_MS - now % ROTATE_MS);
        }
        Context context = v.getContext();
        if (!frame(context, c, r)) return;
        CardQuickSwitch.hit(v, r);
        // Text is baselined slightly below the card centre by 0.27 of its size so that it looks
        // vertically centred.
        float dua = Math.min(CARD.width() * 0.11f, CARD.height() * 0.27f) * CardQuickSwitch.scale(context);
        ModePhrase.cardText(context, c, DUAS[(int) (slot % DUAS.length)], CARD.centerX(),
                CARD.centerY() + dua * 0.27f, dua, CARD.width() * 0.90f, ThemeProfiles.ink(context), true);
    }

    /**
     * Uses the rotation window number when "dua_auto" is true, or 0 otherwise, adds "dua_offset",
     * and wraps the sum with floorMod so that negative offsets still land in range. For example,
     * with now = 200_000 and offset 8, the result is (2 + 8) floorMod 9 = 1. With auto off and
     * offset -1, it is 8.
     */
    static long duaIndex(Context context, long now) {
        SharedPreferences prefs = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        long auto = prefs.getBoolean("dua_auto", true) ? now / ROTATE_MS : 0;
        return Math.floorMod(auto + prefs.getInt("dua_offset", 0), (long) DUAS.length);
    }

    private static boolean frame(Context context, Canvas c, RectF r) {
        // Returning false for empty bounds tells callers to skip drawing, because CARD has not
        // been updated.
        if (r.width() <= 0 || r.height() <= 0) return false;
        // The card spans the full width, with height capped at 0.63 of the width and centred
        // vertically. For example, bounds of 400×300 give h = min(300, 252) = 252 and a corner
        // radius of min(17.6, 22.68) = 17.6.
        float h = Math.min(r.height(), r.width() * 0.63f);
        CARD.set(r.left, r.centerY() - h * 0.5f, r.right, r.centerY() + h * 0.5f);
        float radius = Math.min(CARD.width() * 0.044f, CARD.height() * 0.09f);
        CardSurfaces.draw(context, c, CARD, radius);
        return true;
    }

    /**
     * Uses the same index as the dua cards, so the header and the cards show the same dua at the
     * same moment.
     */
    static void headerDua(View v, Canvas c, HeaderControls.Plan plan) {
        int index = (int) duaIndex(v.getContext(), SystemClock.elapsedRealtime());
        ModeContent.header(v, c, plan, DUAS[index]);
    }

    private static void logo(Canvas c, Bitmap b, float cx, float cy, float maxSize) {
        // Scales so that the longer bitmap side equals maxSize while keeping the aspect ratio. For
        // example, a 200×100 bitmap with maxSize 50 becomes 50×25, centred on (cx, cy).
        float scale = maxSize / Math.max(b.getWidth(), b.getHeight());
        float w = b.getWidth() * scale, h = b.getHeight() * scale;
        LOGO.set(cx - w * 0.5f, cy - h * 0.5f, cx + w * 0.5f, cy + h * 0.5f);
        SURFACE.setFilterBitmap(true);
        SURFACE.setAlpha(255);
        c.drawBitmap(b, null, LOGO, SURFACE);
    }

    static void match(Context context, Canvas c, RectF r, Bitmap home, Bitmap away, String homeName, String awayName) {
        match(context, c, r, home, away, homeName, awayName, 1f);
    }

    static void match(Context context, Canvas c, RectF r, Bitmap home, Bitmap away, String homeName, String awayName, float scale) {
        if (!frame(context, c, r)) return;
        float cx = CARD.centerX(), size = Math.min(CARD.width() * 0.105f, CARD.height() * 0.22f) * scale,
                y = CARD.top + CARD.height() * 0.40f;
        // If either logo is missing, homeName is written in the logo row instead. awayName is
        // always drawn in the lower line with the secondary ink.
        if (home == null || away == null) {
            ReadyLayout.text(context, c, homeName, cx, y + size * 0.30f, size, CARD.width() * 0.90f,
                    ThemeProfiles.ink(context), true);
        } else {
            // In English the home logo goes left of centre and the away logo right; for any other
            // language the sides are swapped to follow right-to-left order.
            boolean en = "en".equals(UnifiedSettings.prefs(context).getString("lang", "ar"));
            float gap = CARD.width() * 0.19f, logoSize = Math.min(CARD.height() * 0.36f, CARD.width() * 0.23f) * scale;
            logo(c, home, cx + (en ? -gap : gap), y, logoSize);
            logo(c, away, cx + (en ? gap : -gap), y, logoSize);
            ReadyLayout.text(context, c, "×", cx, y + size * 0.30f, size, CARD.width() * 0.90f,
                    ThemeProfiles.ink(context), true);
        }
        ReadyLayout.text(context, c, awayName, cx, CARD.top + CARD.height() * 0.81f, size * 0.67f,
                CARD.width() * 0.90f, ThemeProfiles.sub(context), false);
    }

    static void nextDua(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // The stored offset stays within 0..DUAS.length-1, so it wraps from 8 back to 0. No redraw
        // is posted here; the new dua appears the next time a card or header is drawn.
        prefs.edit().putInt("dua_offset", Math.floorMod(prefs.getInt("dua_offset", 0) + 1, DUAS.length))
                .apply();
    }

    static void sensors(Context context, Canvas canvas, RectF bounds, ObdSession session, int[] requested,
                        ObdSession.Reading[] readings, int count) {
        // requested and readings must each hold at least count entries, because entry i of both is
        // read for every cell.
        if (count <= 0) return;
        RectF card;
        // More than three sensors use a taller two-row card, with height up to 0.98 of the width.
        // Up to three use frame's shorter card in a single row.
        if (count > 3) {
            float size = Math.min(bounds.height(), bounds.width() * 0.98f);
            card = new RectF(bounds.left, bounds.centerY() - size / 2f, bounds.right,
                    bounds.centerY() + size / 2f);
            float corner = Math.min(card.width() * 0.044f, card.height() * 0.09f);
            CardSurfaces.draw(context, canvas, card, corner);
        } else {
            if (!frame(context, canvas, bounds)) return;
            card = new RectF(CARD);
        }
        // For example, count = 5 gives 3 columns and 2 rows. Cell 4 is at column 1, row 1, and
        // cell 3 is at column 0, row 1.
        int rows = count > 3 ? 2 : 1, columns = Math.min(3, count);
        float cell = card.width() * 0.92f / columns;
        float rowHeight = card.height() / rows;
        float base = Math.min(rowHeight * 0.15f, cell * 0.32f) * CardQuickSwitch.scale(context);
        boolean en = "en".equals(UnifiedSettings.prefs(context).getString("lang", "ar"));
        int save = canvas.save();
        canvas.clipRect(card);
        for (int i = 0; i < count; i++) {
            int pid = requested[i];
            int col = i % columns;
            int row = i / columns;
            // Columns are mirrored for non-English languages: with 3 columns, column 0 is drawn in
            // the third slot, so cell 3 sits leftmost in English and rightmost otherwise. The 0.04
            // width term matches the margin left by using 0.92 of the width for cells.
            float cx = card.left + card.width() * 0.04f + cell * ((en ? col : columns - col - 1) + 0.5f);
            float top = card.top + rowHeight * row;
            String label = SensorCard.label(context, pid, session);
            // These three ids have fixed bilingual labels, Coolant, Voltage and Fuel, that
            // override SensorCard.label. The next line picks their matching symbols.
            if (pid == 0x05) label = CarUi.tr(context, "التبريد", "Coolant");
            if (pid == 0x42) label = CarUi.tr(context, "الجهد", "Voltage");
            if (pid == 0x2F) label = CarUi.tr(context, "الوقود", "Fuel");
            String icon = pid == 0x05 ? "sensor_temp" : pid == 0x2F ? "sensor_fuel" : pid == 0x42 ? "sensor_battery" : "gauge";
            UiSymbols.draw(context, canvas, icon, cx, top + rowHeight * 0.28f, base,
                    ReadyThemes.accent(context));
            ReadyLayout.text(context, canvas, label, cx, top + rowHeight * 0.55f,
                    ModePhrase.sensorLabel(base * 0.66f, rowHeight), cell * 0.88f, ThemeProfiles.ink(context), false);
            ObdSession.Reading reading = readings[i];
            int color;
            String value;
            // A missing reading shows a dash in the normal ink colour. Otherwise
            // SensorReadingStyle picks the colour and DistanceUnits formats the number.
            if (reading == null) {
                color = ThemeProfiles.ink(context);
                value = "—";
            } else {
                double amount = reading.value;
                color = SensorReadingStyle.color(context, session, pid, amount);
                value = DistanceUnits.sensor(context, pid, amount);
            }
            ReadyLayout.text(context, canvas, value, cx, top + rowHeight * 0.80f,
                    ModePhrase.sensorValue(base * 0.84f, rowHeight), cell * 0.91f, color, true);
        }
        canvas.restoreToCount(save);
    }
}
