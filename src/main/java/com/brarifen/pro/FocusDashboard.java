/*
 * Paints the focus-mode dashboard onto a view's canvas in one pass: a backdrop (a stored wallpaper
 * under a tint, or a flat daylight fill), the header, then either the placed card layout or a
 * fixed split of speed gauge, weather and a right-hand card, and finally the audio player.
 * Settings come from FocusSettings and other preference helpers on every call, so changes show on
 * the next redraw. The static PAINT and BOUNDS are scratch objects shared by every step and by
 * badge and drawGauge, so each step sets BOUNDS before using it and drawing must stay on one
 * thread.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class FocusDashboard {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final RectF BOUNDS = new RectF();

    public static void draw(View view, Canvas canvas, Object state) {
        Context context = view.getContext();
        float width = view.getWidth();
        float height = view.getHeight();
        boolean day = ThemeProfiles.day(context);

        // Clears the canvas first, so nothing from the previous frame shows through a wallpaper
        // that does not fill the view.
        canvas.drawColor(day ? 0xffedf4f0 : 0xff061b22);

        String wallpaper = FocusSettings.wallpaper(context);
        Bitmap image = WallpaperStore.bitmap(context, wallpaper);
        if (image != null) {
            // RoadScenes.frame writes the target rectangle into BOUNDS before drawBitmap scales
            // the image into it; the tint drawn afterwards keeps header and gauge readable over
            // the photo.
            RoadScenes.frame(view, image, BOUNDS, RoadScenes.resolve(wallpaper));
            PAINT.setColor(Color.WHITE);
            canvas.drawBitmap(image, null, BOUNDS, PAINT);
            canvas.drawColor(day ? DaylightBackdrop.color(context, 0xa8edf4f0)
                    : 0x60061920);
        } else {
            DaylightBackdrop.drawFlatDaylight(context, canvas);
        }

        CardPlacement.Layout cards = CardBackground.layout(view,
                ModeContent.layout(view, ScreenBalance.cardLayout(view)));
        // When a header choice exists, weather shows unless it is swapped; otherwise it needs the
        // weather setting and no card layout.
        boolean weather = ClockWeatherUi.headerChosen(context)
                ? !ClockWeatherUi.swapped(context)
                : (cards == null && FocusSettings.weather(context));
        boolean alerts = FocusSettings.alerts(context);
        HeaderControls.Plan header = HeaderControls.plan(view, true, weather);
        HeaderControls.draw(view, canvas, true, weather);
        // The badge is drawn only when the header plan's mask has the bit with value 16 set.
        if ((header.mask & 16) != 0) badge(view, canvas, header);
        // The compact weather goes into the header slot only when not swapped, and gives way while
        // a drive alert is displaying if alerts are on; any exception from it is swallowed so the
        // rest of the frame still draws.
        if (weather && !ClockWeatherUi.swapped(context)
                && (!alerts || !DriveAlerts.displaying())) try {
            CompactWeather.draw(view, canvas, state, header.weather, true);
        } catch (Exception e) {
        }

        boolean vertical = DashboardLayout.vertical(view);
        boolean wide = DashboardLayout.panoramic(view);
        RectF audio = ReadyLayout.audioRect(view);
        // With the player on, the body ends at the top of the audio rectangle; otherwise it ends
        // at the dock.
        float bodyBottom = FocusSettings.player(context)
                ? audio.top : ReadyLayout.dockTop(view);
        float bodyTop = header.bottom;
        ModeContent.focusCar(view, bodyTop, bodyBottom);

        // A card layout replaces all of the fixed geometry below, so this path draws the player
        // itself and returns early.
        if (cards != null) {
            if (FocusSettings.speed(context))
                gauge(view, canvas, state, ScreenBalance.element(view, 0,
                        CardPlacement.gaugeArea(view, cards, bodyTop, bodyBottom)));
            CardPlacement.drawCards(view, canvas, state, cards, bodyTop, bodyBottom);
            if (FocusSettings.player(context)) ThemePlayer.draw(view, canvas, audio);
            return;
        }

        float bodyHeightForWeather = Math.max(0f, bodyBottom - bodyTop);
        // Swapped weather moves into the body: a strip over the top 18% when vertical, a
        // full-height left column when panoramic, otherwise a box over the middle 40% of the
        // height.
        if (weather && ClockWeatherUi.swapped(context))
            try {
                RectF weatherRect;
                if (vertical) {
                    weatherRect = new RectF(width * 0.04f, bodyTop,
                            width * 0.96f,
                            bodyTop + bodyHeightForWeather * 0.18f);
                } else if (wide) {
                    weatherRect = new RectF(width * 0.02f, bodyTop, width * 0.235f,
                            bodyBottom);
                } else {
                    weatherRect = new RectF(width * 0.02f, height * 0.30f,
                            width * 0.25f, height * 0.70f);
                }
                CompactWeather.draw(view, canvas, state, weatherRect, false);
                // In vertical layouts the gauge and card stack below the weather strip, so the
                // body top moves down to its bottom edge.
                if (vertical) bodyTop = weatherRect.bottom;
            } catch (Exception e) {
            }

        String card = FocusSettings.card(context);
        // The right-hand slot is used when a card is chosen or a sensor card is available, even if
        // the card setting is "none".
        boolean rightCard = !"none".equals(card) || SensorCard.available(view);
        boolean swappedWeather = !vertical && weather
                && ClockWeatherUi.swapped(context);
        boolean speed = FocusSettings.speed(context);
        if (speed) {
            RectF gaugeRect;
            // With nothing beside it, the gauge spans 96% of the width; otherwise it takes the top
            // 54% (vertical), the middle band (panoramic), or the span between the swapped weather
            // and the card.
            if (!rightCard && !swappedWeather) {
                gaugeRect = new RectF(width * 0.02f, bodyTop, width * 0.98f,
                        bodyBottom);
            } else if (vertical) {
                gaugeRect = new RectF(width * 0.04f, bodyTop,
                        width * 0.96f,
                        bodyTop + (bodyBottom - bodyTop) * 0.54f);
            } else if (wide) {
                gaugeRect = new RectF(width * 0.26f, bodyTop, width * 0.74f,
                        bodyBottom);
            } else {
                float left = swappedWeather ? width * 0.26f : 0f;
                float right = rightCard ? width * 0.68f : width;
                gaugeRect = new RectF(left, bodyTop, right, bodyBottom);
            }
            gauge(view, canvas, state, ScreenBalance.element(view, 0, gaugeRect));
        }

        if (rightCard) {
            // The card rectangles mirror the gauge split: the lower part of the body when
            // vertical, the right column when panoramic, otherwise the middle 40% of the height on
            // the right.
            if (vertical)
                BOUNDS.set(width * 0.04f, bodyTop + (bodyBottom - bodyTop) * 0.56f, width * 0.96f, bodyBottom);
            else if (wide) BOUNDS.set(width * 0.765f, bodyTop, width * 0.98f, bodyBottom);
            else BOUNDS.set(width * 0.68f, height * 0.30f, width * 0.98f, height * 0.70f);
            BOUNDS.set(ScreenBalance.element(view, 1, BOUNDS));
            // The switch runs only when DashboardChoices.drawRight returns false; card values
            // without a case here draw nothing.
            if (!DashboardChoices.drawRight(view, canvas, BOUNDS))
                switch (card) {
                case "dhikr":
                    // The dhikr art is squeezed by 24% of the box height from top and bottom.
                    BOUNDS.inset(0, BOUNDS.height() * 0.24f);
                    DashboardCardArt.dhikr(view, canvas, BOUNDS);
                    break;
                case "prayer":
                    PrayerCard.draw(view, canvas, BOUNDS);
                    AudioArt.hit(view, BOUNDS, 58);
                    break;
                case "driving":
                    try {
                        DrivingCard.dashboard(view, canvas, BOUNDS);
                    } catch (Exception e) {
                    }
                    break;
            }
        }

        if (FocusSettings.player(context)) ThemePlayer.draw(view, canvas, audio);
    }

    private static void badge(View view, Canvas canvas, HeaderControls.Plan header) {
        Context context = view.getContext();
        SharedPreferences prefs = FocusSettings.prefs(context);
        String brand = prefs.getBoolean("startup_brand_selected", false)
                ? prefs.getString("brand", "mycar") : "mycar";
        Bitmap bitmap = BrandArtwork.bitmap(context, brand);
        if (bitmap == null) return;

        // The badge is sized against the first header button: at most 12.5% of the view width and
        // 80% of that button's height, aspect ratio kept.
        RectF settings = header.buttons[0];
        float scale = Math.min(view.getWidth() * 0.125f / bitmap.getWidth(),
                settings.height() * 0.80f / bitmap.getHeight());
        // The badge's right edge sits as far from the view's right edge as the button's left edge
        // is from the left, vertically centred on the button.
        float right = view.getWidth() - settings.left;
        float half = bitmap.getHeight() * scale / 2f;
        BOUNDS.set(right - bitmap.getWidth() * scale,
                settings.centerY() - half, right, settings.centerY() + half);
        PAINT.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, null, BOUNDS, PAINT);
    }

    private static void gauge(View view, Canvas canvas, Object state, RectF area) {
        // The backdrop token is closed in finally, so DayContrast.closeGauge runs even when
        // drawGauge throws.
        int backdrop = DashboardReadability.gaugeBackdrop(view, canvas, area);
        try {
            drawGauge(view, canvas, state, area);
        } finally {
            DayContrast.closeGauge(backdrop);
        }
    }

    private static void drawGauge(View view, Canvas canvas, Object state, RectF area) {
        Context context = view.getContext();
        boolean mph = FocusSettings.prefs(context).getBoolean("mph", false);
        float kmh;
        try {
            // Any failure reading "dispKmh" (missing, null or not a Number) shows as 0.
            kmh = ((Number) MapSupport.get(state, "dispKmh")).floatValue();
        } catch (Exception e) {
            kmh = 0;
        }
        // Miles per hour use the km factor 0.621371; e.g. 100 km/h becomes 62.1371 and is rounded
        // to 62 for the text.
        float metric = mph ? kmh * 0.621371f : kmh;
        String text = HereBridge.speedText(view, Math.round(metric));
        float height = area.height();
        float width = area.width();
        float centerX = area.centerX();

        if (DashboardReadability.showFocusArc(context)) {
            // The arc radius is the smaller of 27% of the width and 32% of the height, centred at
            // mid-height, with a stroke of at least 2 px.
            float radius = Math.min(width * 0.27f, height * 0.32f);
            float centerY = area.top + height * 0.50f;
            BOUNDS.set(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            PAINT.setStyle(Paint.Style.STROKE);
            PAINT.setStrokeWidth(Math.max(2f, radius * 0.013f));
            int accent = ReadyThemes.accent(context);
            // The track keeps the accent's RGB but replaces its alpha, so it reads as a faint
            // version of the accent.
            PAINT.setColor((accent & 0x00ffffff) | 0x45000000);
            VipInstruments.nativeArc(view, canvas, BOUNDS, 200f, 140f, false, PAINT);
            // The filled sweep is proportional to speed up to the full 140 degrees; e.g. 130 km/h
            // against a 260 maximum gives 130 * 140 / 260 = 70 degrees, and anything above the
            // maximum is clamped.
            if (!"—".equals(text) && metric > 0f) {
                int speedAccent = FullColorSettings.lineForView(view, accent);
                PAINT.setColor(DriveAlerts.pulseColor(speedAccent));
                float max = mph ? 160 : 260;
                canvas.drawArc(BOUNDS, 200f,
                        Math.min(140f, metric * 140f / max), false, PAINT);
            }
            // The style goes back to FILL because PAINT is shared with the bitmap draws.
            PAINT.setStyle(Paint.Style.FILL);
        }

        if (!DashboardReadability.showFocusNumber(context))
            return;
        int ink = DayContrast.gaugeInk(ThemeProfiles.ink(context));
        float size = Math.min(width * 0.18f, height * 0.37f);
        // The number is placed slightly below the arc centre and limited to a third of the area
        // width.
        ReadyLayout.text(context, canvas, text, centerX, area.top + height * 0.54f,
                size, width * 0.33f, DriveAlerts.color(ink), true);
    }
}
