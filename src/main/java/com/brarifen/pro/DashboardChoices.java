/*
 * Builds the dashboard card rows of the settings screen and answers the drawing and layout
 * questions the dashboard asks about its left and right cards. Both sides read and write the same
 * "mycar_pro" preferences, so a choice saved here changes what the draw and layout helpers return
 * on the next frame. Which keys apply depends on the active mode: focus mode uses focus_card,
 * ready themes use center_left_ready and ready_side_card, the default style uses center_left_sport
 * and side_card, and customization lays custom_left_card and custom_right_card over the
 * ready-theme values. Every write is followed by SensorCard.updateSession, and settings writes
 * also by UnifiedSettings.refresh, so the sensor session and the visible rows match the new state.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

final class DashboardChoices {
    private static final String CUSTOM_LEFT = "custom_left_card";
    private static final String CUSTOM_RIGHT = "custom_right_card";
    private static final String CARDS_ENABLED = "dashboard_cards_enabled";
    /**
     * Shared by every sportWallpaper call together with IMAGE, so nothing is allocated per frame;
     * its color is set again before each draw, so no call relies on a color left over from a
     * previous one.
     */
    private static final Paint WALLPAPER =
            new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final RectF IMAGE = new RectF();

    static void add(Activity activity, LinearLayout root) {
        boolean ready = ReadyThemes.active(activity);
        SharedPreferences prefs = prefs(activity);
        String selectedTheme = prefs.getString(ReadyThemes.wallpaperKey(activity), "none");
        UnifiedSettings.action(activity, root, "active_wallpaper",
                tr(activity, "الخلفية", "Wallpaper"), "image",
                tr(activity, "none".equals(selectedTheme) ? "اختيار" : "تغيير الصورة",
                        "none".equals(selectedTheme) ? "Choose" : "Change image"),
                () -> ThemeGallery.open(activity, true, null));
        UnifiedSettings.toggle(activity, root, "center_switch_visible",
                tr(activity, "زر العداد والخريطة", "Gauge and map switch"), "map",
                "center_switch_visible", true);
        // In focus mode the settings end after the wallpaper and center-switch rows, so no card
        // rows are added.
        if (FocusMode.active(activity)) return;
        // Ready themes without customization store the choice under ready_cards_enabled, and every
        // other case under dashboard_cards_enabled. These are the same keys cardsEnabled reads for
        // those cases, unless a saved CardPlacement layout overrides both.
        String cardKey = ready && !Customization.active(activity) ? "ready_cards_enabled"
                : CARDS_ENABLED;
        // Captured once while the rows are built; the refresh after a choice rebuilds the rows, so
        // the next dialog starts from the new value.
        String current = cardsEnabled(activity) ? "on" : "off";
        UnifiedSettings.action(activity, root, "dashboard_cards_display",
                tr(activity, "عرض البطاقات", "Show cards"), "grid", tr(activity,
                        cardsEnabled(activity) ? "ببطاقات" : "بدون بطاقات",
                        cardsEnabled(activity) ? "With cards" : "Without cards"), () -> {
                            UnifiedSettings.choose(activity, tr(activity, "عرض البطاقات",
                                    "Show cards"), new String[]{"on", "off"},
                                    new String[]{"ببطاقات", "بدون بطاقات"},
                                    new String[]{"With cards", "Without cards"},
                                    current, value -> {
                                        prefs.edit().putBoolean(cardKey, "on".equals(value)).apply();
                                        SensorCard.updateSession(activity);
                                        UnifiedSettings.refresh(activity);
                                    });
                        });
        // In ready mode the label comes from readyLeftChoice, so it already reflects the
        // customization overlay and the ready_show_trip flag.
        String left = ready ? readyLeftChoice(activity)
                : prefs.getString("center_left_sport", "weather");
        UnifiedSettings.action(activity, root, "center_left_card",
                tr(activity, "البطاقة اليسرى", "Left card"), "grid", leftLabel(activity, left),
                () -> chooseLeft(activity, ready, left));
        String right = ready ? readyRightChoice(activity)
                : prefs.getString("side_card", "driving");
        UnifiedSettings.action(activity, root, "center_right_card",
                tr(activity, "البطاقة اليمنى", "Right card"), "grid",
                rightLabel(activity, right), () -> chooseRight(activity, ready, right));
        // The team picker row only appears while at least one side shows the "team" card.
        if ("team".equals(left) || "team".equals(right)) {
            UnifiedSettings.action(activity, root, "favorite_team",
                    tr(activity, "اختيار الفرق", "Choose teams"), "clock",
                    TeamSchedule.label(activity), () -> TeamSchedule.choose(activity));
        }
        UnifiedSettings.toggle(activity, root, "sensor_auto_card",
                tr(activity, "عرض الحساسات عند اتصال قطعة OBD", "Show sensors when connected"),
                "health", prefs, "obd_sensor_card", true, () -> {
                    // Clears the flag that selectQuickLeft sets when the sensor card is on the
                    // left, so the toggle's value takes effect again.
                    prefs.edit().putBoolean("obd_sensor_manual_override", false).apply();
                    SensorCard.updateSession(activity);
                });
        String sensorSide = prefs.getString("obd_sensor_side", "right");
        UnifiedSettings.action(activity, root, "sensor_card_side",
                tr(activity, "مكان بطاقة الحساسات", "Sensor card position"), "grid",
                tr(activity, "left".equals(sensorSide) ? "يسار" : "يمين",
                        "left".equals(sensorSide) ? "Left" : "Right"), () ->
                        UnifiedSettings.choose(activity,
                                tr(activity, "مكان بطاقة الحساسات", "Sensor card position"),
                                new String[]{"right", "left"}, new String[]{"يمين", "يسار"},
                                new String[]{"Right", "Left"}, sensorSide, value -> {
                                    prefs.edit().putString("obd_sensor_side", value).apply();
                                    UnifiedSettings.refresh(activity);
                                }));
    }
    /**
     * Resolution order: a saved CardPlacement layout wins, then the ready style without
     * customization reads ready_cards_enabled, then customization or the classic style reads
     * dashboard_cards_enabled. Any other style is always on; for example, style "sport" without
     * customization returns true.
     */
    static boolean cardsEnabled(Context context) {
        CardPlacement.Layout custom = CardPlacement.saved(context);
        if (custom != null) return custom.enabled;
        SharedPreferences prefs = prefs(context);
        if (!Customization.active(context) && "ready".equals(
                prefs.getString("style", "classic")))
            return prefs.getBoolean("ready_cards_enabled", true);
        if (Customization.active(context) || "classic".equals(
                prefs.getString("style", "classic")))
            return prefs.getBoolean(CARDS_ENABLED, true);
        return true;
    }

    /**
     * Only the horizontal extent is changed; top and bottom keep the caller's values, and portrait
     * layouts are left untouched. With a width of 1000 and both cards shown, the ratio is .215, so
     * the radius is 215 and the gauge spans 285 to 715.
     */
    static void centerGauge(View canvas, RectF gauge) {
        if (ReadyLayout.portrait(canvas)) return;
        float width = canvas.getWidth();
        boolean left = readyLeft(canvas), right = readyRight(canvas);
        float ratio = left && right ? .215f : left || right ? .218f : .26f;
        float radius = width * ratio, center = width * .5f;
        gauge.left = center - radius;
        gauge.right = center + radius;

    }
    /**
     * With customization the value goes into the custom overlay. Otherwise it is saved under the
     * ready or sport key, and in ready mode ready_show_trip is set to false for "none", so
     * readyLeftChoice returns "none" regardless of the stored card.
     */
    private static void chooseLeft(Activity activity, boolean ready, String current) {
        String[] values = {"trip", "weather", "team", "none"};
        String[] ar = {"ملخص الرحلة", "الطقس", "المباريات", "إخفاء"};
        String[] en = {"Trip summary", "Weather", "Matches", "Hide"};
        UnifiedSettings.choose(activity, tr(activity, "البطاقة اليسرى", "Left card"), values, ar,
                en, current, value -> {
                    if (Customization.active(activity))
                        selectCustom(activity, CUSTOM_LEFT, value);
                    else {
                        SharedPreferences.Editor edit = prefs(activity).edit().putString(
                                ready ? "center_left_ready" : "center_left_sport", value);
                        if (ready) edit.putBoolean("ready_show_trip", !"none".equals(value));
                        edit.apply();
                    }
                    UnifiedSettings.refresh(activity);
                });
    }

    /**
     * Delegates to the quick switcher and passes it a settings refresh as the callback.
     */
    private static void chooseRight(Activity activity, boolean ready, String current) {
        CardQuickSwitch.show(activity, () -> UnifiedSettings.refresh(activity));
    }

    /**
     * Shrinks the clock only in landscape when neither side card is shown. On a 1000 by 600 view,
     * the right edge is capped at 220 and the height at 192 above the top.
     */
    static void compactClock(View canvas, RectF clock) {
        if (ReadyLayout.portrait(canvas) || readyLeft(canvas) || readyRight(canvas)) return;
        clock.right = Math.min(clock.right, canvas.getWidth() * .22f);
        clock.bottom = Math.min(clock.bottom, clock.top + canvas.getHeight() * .32f);
    }

    /**
     * Returns false when cards are off or the chosen value is unknown, so the caller can use the
     * slot. A sensor card on the right takes precedence over the chosen card. The card comes from
     * focus settings, then the ready-theme choice, then side_card, which defaults to an empty
     * string that matches nothing.
     */
    static boolean drawRight(View canvas, Canvas drawing, RectF bounds) {
        Context context = canvas.getContext();
        if (!cardsEnabled(context)) return false;
        // Runs before any early return below, so the quick switcher receives these bounds even
        // when the sensor card fills the slot.
        CardQuickSwitch.hit(canvas, bounds);
        if (sensorOn(canvas, "right") && SensorCard.draw(canvas, drawing, bounds))
            return true;
        String card = FocusMode.active(context) ? FocusSettings.card(context)
                : ReadyThemes.active(context) ? readyRightChoice(context)
                : prefs(context).getString("side_card", "");
        try {
            if ("dhikr".equals(card))
                DashboardCardArt.dhikr(canvas, drawing, bounds);
            else if ("dhikr_next".equals(card))
                DashboardCardArt.dhikrNext(canvas, drawing, bounds);
            else if ("team".equals(card))
                TeamSchedule.draw(canvas, drawing, bounds);
            else if ("trip".equals(card)) {
                // The card surface is painted first, and the trip session is initialised before
                // the trip summary reads it.
                CardSurfaces.draw(canvas, drawing, bounds);
                TripSession.init(context);
                ReadyLayout.trip(canvas, drawing, bounds);
            } else if ("weather".equals(card)) {
                CompactWeather.draw(canvas, drawing, MapSupport.get(canvas, "activity"), bounds, false);
            } else return false;
            return true;
        } catch (Exception error) {
            Log.w("MyCarCards", "Card data is unavailable", error);
            // A failed card still reports the slot as used, so the caller draws nothing else over
            // it; the failure is only logged.
            return true;
        }
    }

    /**
     * Unlike drawRight, this ignores cardsEnabled and focus mode, and it lets exceptions from the
     * card drawers reach the caller. Values such as "none" draw nothing.
     */
    static void left(View canvas, Canvas drawing, RectF bounds) throws Exception {
        CardQuickSwitch.hit(canvas, bounds, "left");
        Context context = canvas.getContext();
        String card = ReadyThemes.active(context) ? readyLeftChoice(context)
                : prefs(context).getString("center_left_sport", "weather");
        if (sensorOn(canvas, "left") && SensorCard.draw(canvas, drawing, bounds)) return;
        if ("team".equals(card)) TeamSchedule.draw(canvas, drawing, bounds);
        else if ("weather".equals(card))
            CompactWeather.draw(canvas, drawing, MapSupport.get(canvas, "activity"), bounds, false);
        else if ("trip".equals(card)) {
            CardSurfaces.draw(canvas, drawing, bounds);
            TripSession.init(context);
            ReadyLayout.trip(canvas, drawing, bounds);
        }
    }

    /**
     * Any value other than the three known cards, including "none", is labelled as hidden.
     */
    private static String leftLabel(Context context, String value) {
        return tr(context, "team".equals(value) ? "المباريات" : "trip".equals(value)
                ? "ملخص الرحلة" : "weather".equals(value) ? "الطقس" : "مخفية",
                "team".equals(value) ? "Matches" : "trip".equals(value) ? "Trip summary" :
                        "weather".equals(value) ? "Weather" : "Hidden");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    static boolean readyDriving(Context context) {
        return "driving".equals(readyRightChoice(context));
    }

    /**
     * True when cards are enabled and either a left card other than "none" is chosen or the sensor
     * card occupies the left slot.
     */
    static boolean readyLeft(View canvas) {
        if (!cardsEnabled(canvas.getContext())) return false;
        return !"none".equals(readyLeftChoice(canvas.getContext()))
                || sensorOn(canvas, "left");
    }

    /**
     * If ready_show_trip is false, the theme value is "none" whatever center_left_ready holds.
     * Under customization, custom_left_card wins when it is present and falls back to that theme
     * value otherwise.
     */
    static String readyLeftChoice(Context context) {
        SharedPreferences prefs = prefs(context);
        String theme = prefs.getBoolean("ready_show_trip", true)
                ? prefs.getString("center_left_ready", "trip") : "none";
        return Customization.active(context)
                ? prefs.getString(CUSTOM_LEFT, theme) : theme;
    }

    static boolean readyRight(View canvas) {
        if (!cardsEnabled(canvas.getContext())) return false;
        return sensorOn(canvas, "right")
                || !"none".equals(readyRightChoice(canvas.getContext()));
    }

    /**
     * Mirrors readyLeftChoice with ready_show_prayer and ready_side_card, whose default is
     * "prayer".
     */
    static String readyRightChoice(Context context) {
        SharedPreferences prefs = prefs(context);
        String theme = prefs.getBoolean("ready_show_prayer", true)
                ? prefs.getString("ready_side_card", "prayer") : "none";
        return Customization.active(context)
                ? prefs.getString(CUSTOM_RIGHT, theme) : theme;
    }

    static boolean readySeparators(View canvas) {
        return readyLeft(canvas) || readyRight(canvas);
    }

    /**
     * The prayer label depends on prayer_card_view: "next" gives the next-prayer label, and
     * anything else, including the "full" default, gives the full prayer-times label.
     */
    private static String rightLabel(Context context, String value) {
        if ("prayer".equals(value)) return tr(context,
                "next".equals(prefs(context).getString("prayer_card_view", "full"))
                        ? "الصلاة القادمة" : "أوقات الصلاة",
                "next".equals(prefs(context).getString("prayer_card_view", "full"))
                        ? "Next prayer" : "Prayer times");
        return tr(context, "driving".equals(value) ? "بيانات القيادة"
                : "trip".equals(value) ? "ملخص الرحلة" : "weather".equals(value) ? "الطقس"
                : "team".equals(value) ? "المباريات"
                : "dhikr_next".equals(value) ? "دعاء والصلاة القادمة"
                : "dhikr".equals(value) ? "أدعية وأذكار" : "مخفية",
                "driving".equals(value) ? "Driving data" : "trip".equals(value) ? "Trip summary"
                : "weather".equals(value) ? "Weather" : "team".equals(value) ? "Matches"
                : "dhikr_next".equals(value) ? "Dua & next prayer"
                : "dhikr".equals(value) ? "Duas & remembrance" : "Hidden");
    }

    /**
     * Both custom keys are seeded from the current ready choices before one is overwritten. This
     * fixes the other side at its present card, so later theme changes no longer move it.
     */
    private static void selectCustom(Activity activity, String key, String value) {
        SharedPreferences prefs = prefs(activity);
        SharedPreferences.Editor edit = prefs.edit();
        if (!prefs.contains(CUSTOM_LEFT)) edit.putString(CUSTOM_LEFT, readyLeftChoice(activity));
        if (!prefs.contains(CUSTOM_RIGHT)) edit.putString(CUSTOM_RIGHT, readyRightChoice(activity));
        edit.putString(key, value);
        // Choosing a visible card turns cards back on; choosing "none" leaves the enabled flag as
        // it was.
        if (!"none".equals(value)) edit.putBoolean(CARDS_ENABLED, true);
        edit.apply();
        SensorCard.updateSession(activity);
    }

    static void selectQuickLeft(Activity activity, String value) {
        SharedPreferences prefs = prefs(activity);
        // When the sensor card is configured for the left side, a quick choice marks the manual
        // override; the sensor toggle in add clears it.
        if ("left".equals(prefs.getString("obd_sensor_side", "right")))
            prefs.edit().putBoolean("obd_sensor_manual_override", true).apply();
        // Without the customization overlay, ready_show_trip is written even in sport mode, and it
        // mirrors whether the value is "none".
        if (ReadyThemes.active(activity) && Customization.active(activity))
            selectCustom(activity, CUSTOM_LEFT, value);
        else prefs.edit().putString(ReadyThemes.active(activity)
                ? "center_left_ready" : "center_left_sport", value)
                .putBoolean("ready_show_trip", !"none".equals(value)).apply();
        SensorCard.updateSession(activity);
    }

    /**
     * Focus mode writes only focus_card. Customized ready themes write to the overlay. The sport
     * path also sets show_driving, and the ready path sets ready_show_prayer next to
     * ready_side_card.
     */
    static void selectQuickRight(Activity activity, String value) {
        SharedPreferences prefs = prefs(activity);
        if (FocusMode.active(activity)) prefs.edit().putString("focus_card", value).apply();
        else if (ReadyThemes.active(activity) && Customization.active(activity))
            selectCustom(activity, CUSTOM_RIGHT, value);
        else (!ReadyThemes.active(activity)
                ? prefs.edit().putString("side_card", value)
                .putBoolean("show_driving", "driving".equals(value))
                : prefs.edit().putBoolean("ready_show_prayer", !"none".equals(value))
                .putString("ready_side_card", value)).apply();
        // Any visible choice turns on both the custom and ready card flags, so the card appears
        // whichever key cardsEnabled ends up reading.
        if (!"none".equals(value))
            prefs.edit().putBoolean(CARDS_ENABLED, true)
                    .putBoolean("ready_cards_enabled", true).apply();
        SensorCard.updateSession(activity);
    }

    private static boolean sensorOn(View canvas, String slot) {
        return SensorCard.showing(canvas.getContext(), slot);
    }
    /**
     * A saved side_card decides the answer; only when none was ever saved does the caller's
     * visible flag apply.
     */
    static boolean sportDriving(Context context, boolean visible) {
        String saved = prefs(context).getString("side_card", null);
        return saved != null ? "driving".equals(saved) : visible;
    }

    /**
     * Weather counts as a left card only when marquee is true, while team, trip or the sensor card
     * count on their own.
     */
    static boolean sportLeft(View canvas, boolean marquee) {
        if (!cardsEnabled(canvas.getContext())) return false;
        String left = prefs(canvas.getContext()).getString("center_left_sport", "weather");
        return sensorOn(canvas, "left") || "team".equals(left) || "trip".equals(left)
                || "weather".equals(left) && marquee;
    }

    /**
     * The right slot is in use when cards are enabled and the caller reports driving or marquee,
     * the sensor card is on the right, or side_card names one of the five drawable cards.
     */
    static boolean sportRight(View canvas, boolean driving, boolean marquee) {
        Context context = canvas.getContext();
        return cardsEnabled(context)
                && (driving || marquee || sensorOn(canvas, "right")
                || "dhikr".equals(prefs(context).getString("side_card", ""))
                || "dhikr_next".equals(prefs(context).getString("side_card", ""))
                || "trip".equals(prefs(context).getString("side_card", ""))
                || "weather".equals(prefs(context).getString("side_card", ""))
                || "team".equals(prefs(context).getString("side_card", "")));
    }

    static boolean sportWallpaper(View canvas, Canvas drawing) {
        String key = RoadScenes.dashboardKey(canvas.getContext());
        if (key == null) return false;
        // Keys other than "theme_" packs and gallery photos are drawn only when RoadScenes has
        // calibration for them.
        if (!key.startsWith("theme_") && !key.startsWith("gallery_photo_") && !RoadScenes.calibrated(key)) return false;
        Bitmap image = WallpaperStore.bitmap(canvas.getContext(), key);
        if (image == null) return false;
        float width = canvas.getWidth(), height = canvas.getHeight();
        // Calibrated scenes get their frame from RoadScenes. Other images are scaled to cover the
        // view and centered. For a 1000 by 600 view and a 500 by 500 image, the scale is max(2,
        // 1.2) = 2, so IMAGE becomes (0, -200, 1000, 800) and the overflow is cropped.
        if (RoadScenes.calibrated(key)) RoadScenes.frame(canvas, image, IMAGE);
        else {
            float scale = Math.max(width / image.getWidth(),
                    height / image.getHeight());
            float wide = image.getWidth() * scale, tall = image.getHeight() * scale;
            IMAGE.set((width - wide) / 2f, (height - tall) / 2f,
                    (width + wide) / 2f, (height + tall) / 2f);
        }
        // Resets the opaque color because the tint below leaves a translucent one on the shared
        // paint, and drawBitmap uses the paint's alpha.
        WALLPAPER.setColor(Color.WHITE);
        drawing.drawBitmap(image, null, IMAGE, WALLPAPER);
        // Tint over the wallpaper; the sport scenes get a lighter one.
        boolean light = "scene_sport_track".equals(key) || "scene_sport_dusk".equals(key);
        WALLPAPER.setColor(light ? 0x2805171B : 0x9905171B);
        drawing.drawRect(0, 0, width, height, WALLPAPER);
        return true;
    }
    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
