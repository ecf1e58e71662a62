/*
 * Renders a full-screen sleep face as a View. It paints an optional cover-scaled photo under a
 * dimming overlay, then an 800 by 450 layout letterboxed into the view: a clock on the left, and
 * on the right a title over either a wrapped text block (a note or a supplication) or a
 * five-column prayer table. refresh() must run first, because it loads images and computes the
 * alpha, clock, date and text from config; onDraw() only paints that cached state. Images arrive
 * asynchronously and are kept only if the selection they were fetched for is still current.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

final class SleepFace extends View {
    private static final int BACK = 0xFF0B1518, TEXT = 0xFFEEF9F7, SUB = 0xFFB8CECC,
            ACCENT = 0xFFBCE6DA, GOLD = 0xFFEAC17B;
    private final Activity host;
    private final ScreenSleep.Config config;
    private final boolean preview, arabic;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF imageRect = new RectF();
    private final TextPaint blockPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final SleepClock clockFace = new SleepClock();
    private Bitmap background;
    /**
     * requested holds the background selection last acted on, and -1 forces the next refresh to
     * reconsider it; alpha is the shared text alpha derived from brightness.
     */
    private int requested = -1, minute, alpha;
    private final String[] prayerNames = new String[5], times = new String[5];
    private String clock = "", period = "", date = "", title = "", body = "",
            place = "", next = "", nextTime = "";
    private String requestedBrand;
    private Bitmap brandLogo;
    private Bitmap draftPhoto;
    private StaticLayout block;

    SleepFace(Activity host, ScreenSleep.Config config, boolean preview) {
        super(host);
        this.host = host;
        this.config = config;
        this.preview = preview;
        // The language is detected by asking tr for a marker string, so arabic follows whatever tr
        // picks.
        arabic = "ar".equals(tr("ar", "en"));
        for (int i = 0; i < prayerNames.length; i++)
            prayerNames[i] = tr(PrayerCard.AR[i], PrayerCard.KEYS[i]);
        setBackgroundColor(BACK);
        setImportantForAccessibility(preview
                ? IMPORTANT_FOR_ACCESSIBILITY_NO
                : IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawBackground(c);
        // This fits the design box and centres it: a 1024 by 600 view gets scale 1.28 and a
        // 12-pixel band above and below. A zero-sized view stops after the background.
        float scale = Math.min(getWidth() / 800f, getHeight() / 450f);
        if (scale <= 0) return;
        int save = c.save();
        c.translate((getWidth() - 800f * scale) / 2f,
                (getHeight() - 450f * scale) / 2f);
        c.scale(scale, scale);

        if (config.clock) {
            // clockSize is a percentage of 281 design units; at 100 the date sits at max(306, 224
            // + 112.4) = 336.4, or 369.9 for style 4.
            float face = config.clockSize * 281f / 100f;
            // The tint is recomputed every frame from the current config and theme.
            clockFace.setTint(SleepClock.tint(host, config.clockTint));
            clockFace.draw(c, config.clockStyle, minute, alpha, arabic, clock,
                    period, brandLogo, 188f, 211f, face);
            float dateY = config.clockStyle == 4
                    ? 235f + face * .48f
                    : 224f + face * .40f;
            if (config.showDate) label(c, date, 188f, Math.max(306f, dateY),
                        19f, ink(SUB), false, Paint.Align.CENTER, 297f);
        }

        Paint.Align align = arabic ? Paint.Align.RIGHT : Paint.Align.LEFT;
        // For Arabic the column mirrors: the title anchors right-aligned at 736, and the place
        // moves to the left edge.
        float x = arabic ? 736f : 376f;
        label(c, title, x, 155f, 25f, ink(TEXT), true, align, 240f);
        if (!place.isEmpty()) label(c, place,
                arabic ? 376f : 736f, 154f, 18f, ink(SUB), false,
                arabic ? Paint.Align.LEFT : Paint.Align.RIGHT, 118f);

        if (block != null) {
            paint.setColor(ink(GOLD));
            // A short gold bar marks the start side of the block; the layout is 362 wide, so it
            // spans 375 to 737.
            c.drawRoundRect(arabic ? 701f : 376f, 170f, arabic ? 736f : 411f,
                    172f, 1f, 1f, paint);
            c.save();
            c.translate(375f, 188f);
            block.draw(c);
            c.restore();
        } else drawPrayers(c);
        c.restoreToCount(save);
    }

    private void drawPrayers(Canvas c) {
        if (!next.isEmpty()) {
            label(c, next, arabic ? 736f : 376f, 203f, 26f, ink(ACCENT),
                    true, arabic ? Paint.Align.RIGHT : Paint.Align.LEFT, 220f);
            label(c, nextTime, arabic ? 376f : 736f, 203f, 26f, ink(GOLD),
                    true, arabic ? Paint.Align.LEFT : Paint.Align.RIGHT, 106f);
        }
        // The divider keeps its own fixed translucent colour instead of going through ink().
        paint.setColor(0x5388ADAD);
        paint.setStrokeWidth(1f);
        c.drawLine(376f, 225f, 736f, 225f, paint);
        for (int i = 0; i < times.length; i++) {
            // Columns sit 72 units apart, from 412 to 700; Arabic reverses the slot so the first
            // prayer sits at the right.
            int slot = arabic ? times.length - 1 - i : i;
            float x = 412f + slot * 72f;
            label(c, prayerNames[i], x, 252f, 17f, ink(SUB), false,
                    Paint.Align.CENTER, 67f);
            // Times stay null until prayers have been resolved once, so only the names show before
            // that.
            if (times[i] != null) label(c, times[i], x, 278f, 19f, ink(TEXT),
                    true, Paint.Align.CENTER, 67f);
        }
    }

    private void drawBackground(Canvas c) {
        if (background == null || background.isRecycled()) return;
        // The larger ratio makes the photo cover the whole view, cropping the overflow equally on
        // both sides.
        float scale = Math.max(getWidth() / (float) background.getWidth(),
                getHeight() / (float) background.getHeight());
        float width = background.getWidth() * scale, height = background.getHeight() * scale;
        imageRect.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        // An opaque colour keeps the bitmap from inheriting a lower alpha left on the shared paint
        // by an earlier label.
        paint.setColor(0xFF000000);
        c.drawBitmap(background, null, imageRect, paint);
        // dim is a percentage turned into overlay alpha: 40 gives 102, which draws 0x66070D10 over
        // the photo.
        int overlay = Math.round(255 * config.dim / 100f);
        c.drawColor((overlay << 24) | 0x070D10);
    }

    private String formattedTime(String iso) {
        return StyledCards.digits(PrayerCard.display(host, iso), arabic);
    }

    private int ink(int color) {
        // The colour's own alpha is replaced by the brightness alpha, so all text fades together.
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    private void label(Canvas c, String s, float x, float y, float size,
            int color, boolean bold, Paint.Align align, float maxWidth) {
        paint.setColor(color);
        // The shadow is added only over a photo, and it is cleared after drawing so later shapes
        // on the shared paint get none.
        if (background != null) paint.setShadowLayer(3f, 0f, 1f, 0xA0000000);
        else paint.clearShadowLayer();
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextAlign(align);
        paint.setTextSize(size);
        float measured = paint.measureText(s);
        if (measured > maxWidth) paint.setTextSize(size * maxWidth / measured);
        c.drawText(s, x, y, paint);
        paint.clearShadowLayer();
    }

    private void refreshBackground() {
        // Nothing happens while the selection is unchanged; otherwise selection 2 uses the draft
        // photo if there is one, and 0 shows no image.
        if (requested == config.background) return;
        requested = config.background;
        background = requested == 2 ? draftPhoto : null;
        if (requested != 0 && background == null) {
            int wanted = requested;
            SleepImages.fetch(host, wanted, loaded -> {
                // The load finishes later, so its result is applied only if the cached and
                // configured selections both still match and, for 2, no draft photo has arrived
                // since.
                if (this.requested == wanted
                        && config.background == wanted
                        && (wanted != 2 || draftPhoto == null)) {
                    background = loaded;
                    invalidate();
                }
            });
        }
    }

    private void refreshBrand() {
        // The key is null when the brand is hidden or not allowed, which clears the logo; empty
        // and "none" keys also load nothing.
        String logoKey = config.showBrand && config.canShowBrand()
                ? Prefs.s(host, "brand", "ford")
                : null;
        if (Objects.equals(requestedBrand, logoKey)) return;
        requestedBrand = logoKey;
        brandLogo = null;
        if (logoKey != null && !logoKey.isEmpty()
                && !"none".equals(logoKey)) {
            String wanted = logoKey;
            SleepImages.fetchBrand(host, wanted, loaded -> {
                // A logo that finishes after the brand has changed is dropped.
                if (wanted.equals(requestedBrand)) {
                    brandLogo = loaded;
                    invalidate();
                }
            });
        }
    }

    private void resolveClock() {
        if (!config.clock) return;
        SharedPreferences ui = UnifiedSettings.prefs(host);
        boolean twentyFour = ui.getBoolean("h24", false);
        Calendar now = ClockOffsetUi.calendar(host, Calendar.getInstance());
        // The minute of the day, 0 to 1439, drives both hands and the formatted time.
        minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        clock = StyledCards.digits(ClockFormat.dashboardTime(minute, twentyFour), arabic);
        // The period is empty in 24-hour mode or when its setting is off; hours before 12 get the
        // morning label.
        period = twentyFour || !ui.getBoolean("clock_show_period", true) ? ""
                : tr(now.get(Calendar.HOUR_OF_DAY) < 12 ? "ص" : "م",
                now.get(Calendar.HOUR_OF_DAY) < 12 ? "AM" : "PM");
        if (config.showDate) {
            SimpleDateFormat fmt = new SimpleDateFormat(
                    arabic ? "EEEE، d MMMM" : "EEEE, MMM d",
                    arabic ? new Locale("ar", "SA") : Locale.US);
            // The date uses the offset calendar's time zone so it agrees with the clock.
            fmt.setTimeZone(now.getTimeZone());
            date = fmt.format(now.getTime());
        }
    }

    boolean refresh() {
        refreshBackground();
        refreshBrand();
        // Brightness maps to alpha in a straight line with integer division: 8 gives 184, 20 gives
        // 212 and 35 gives 249.
        alpha = (config.brightness - 8) * 65 / 27 + 184;
        resolveClock();

        boolean error = false;
        // These are cleared on every refresh so a face change leaves no stale prayer or place
        // text.
        next = nextTime = place = body = "";
        switch (config.face) {
            case 1:
                title = tr("ملاحظة", "Note");
                body = config.note.trim();
                if (body.isEmpty()) body = tr("أضف ملاحظة من ضبط السبات", "Add a note from sleep settings");
                break;
            case 0:
                title = tr("دعاء", "Supplication");
                // floorMod keeps the index within the array even when duaIndex is negative or too
                // large.
                body = DashboardCardArt.DUAS[(int) Math.floorMod(
                        DashboardCardArt.duaIndex(host,
                                SystemClock.elapsedRealtime()),
                        (long) DashboardCardArt.DUAS.length)];
                break;
            default:
                title = tr("مواقيت الصلاة", "Prayer times");
                // When the times can't be read, refresh returns true and body shows a waiting
                // message, so the block takes the place of the table.
                error = !resolvePrayers();
                if (error) body = tr("بانتظار تحميل المواقيت", "Waiting for prayer times");
        }
        if (!body.isEmpty()) {
            blockPaint.setColor(ink(TEXT));
            blockPaint.setTypeface(Typeface.DEFAULT_BOLD);
            blockPaint.setTextSize(30f);
        }
        // The block holds at most three lines, 362 wide, and ends in an ellipsis; its direction
        // comes from the first strong character, with the language's direction as the fallback.
        block = body.isEmpty() ? null : StaticLayout.Builder
                .obtain(body, 0, body.length(), blockPaint, 362)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(arabic ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                        : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setIncludePad(false).setMaxLines(3)
                .setEllipsize(TextUtils.TruncateAt.END).build();
        // The spoken description reads the clock, the title, and either the block text or the next
        // prayer.
        if (!preview) setContentDescription((config.clock ? clock + " " + period + ". " : "")
                + title + ". " + (body.isEmpty() ? next + " " + nextTime : body));
        invalidate();
        return error;
    }

    void usePhoto(Bitmap photo) {
        draftPhoto = photo;
        // Setting requested to -1 defeats the unchanged check, so the new photo is picked up.
        requested = -1;
        refresh();
    }

    private boolean resolvePrayers() {
        // A preview uses a fixed place and sample times and always reports success.
        if (preview) {
            place = tr("الرياض", "Riyadh");
            String[] sample = {"05:04", "11:48", "14:47", "17:02", "18:32"};
            for (int i = 0; i < times.length; i++) times[i] = formattedTime(sample[i]);
            next = tr("القادمة · الفجر", "Next · Fajr");
            nextTime = times[0];
            return true;
        }
        try {
            PrayerCard.Model model = PrayerCard.model(host);
            if (model == null) return false;
            place = model.place == null ? "" : model.place;
            JSONObject timings = model.today == null ? null : model.today.optJSONObject("timings");
            if (timings == null) return false;
            for (int i = 0; i < times.length; i++) {
                String time = timings.optString(PrayerCard.KEYS[i]);
                // A prayer missing from the timings shows a dash instead of failing the whole
                // table.
                times[i] = time.isEmpty() ? "—" : formattedTime(time);
            }
            // The next-prayer line is set only when its index falls within the five names.
            if (model.next != null && model.next.index >= 0
                    && model.next.index < prayerNames.length) {
                next = tr("القادمة · ", "Next · ") + prayerNames[model.next.index];
                nextTime = formattedTime(model.next.time);
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private String tr(String ar, String en) {
        return CarUi.tr(host, ar, en);
    }
}
