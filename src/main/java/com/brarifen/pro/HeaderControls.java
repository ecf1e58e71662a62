/*
 * Lays out and paints the header strip: up to five shortcut buttons, a tire rectangle, a weather
 * or clock slot and a tire logo card. plan computes every rectangle from the view size, density
 * and settings, and caches the result per view. It reuses the same RectF objects on each relayout.
 * draw and bodyTop both go through plan, so the painted header and the space reported to the body
 * below always agree. draw fills the button rectangles with plates and icons, then hands the
 * weather and logo rectangles to the card painters.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.WeakHashMap;

public final class HeaderControls {
    /**
     * Shortcut ids for the five header slots, indexed in step with ICONS and Plan.buttons; slot 4
     * has no ICONS entry because its icon is chosen at draw time.
     */
    final static int[] IDS = {1, 30, 31, 57, 60};
    final static String[] ICONS = {"gear", "wifi", "bluetooth", "pin"};
    /**
     * Keyed weakly on the view, so a cached plan is dropped once its view is no longer strongly
     * referenced.
     */
    final static WeakHashMap<View, Plan> plans =
            new WeakHashMap<>();
    /**
     * One Paint shared by every header draw, so each use sets its own style, width and colour
     * first.
     */
    final static Paint paint =
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Cached layout for one view: the rectangles are rewritten in place on each relayout, and the
     * scalar fields record the inputs they were built from, which plan() compares to decide on
     * reuse.
     */
    static final class Plan {
        final RectF[] buttons = {
                new RectF(), new RectF(), new RectF(), new RectF(), new RectF()
        };
        final RectF weather = new RectF();
        final RectF tires = new RectF();
        final RectF tireLogo = new RectF();
        float size;
        float bottom;
        int buttonScale;
        int spacing;
        int w;
        int h;
        int option;
        int mask;
        boolean focus;
        boolean forecast;
        boolean alert;
        boolean personal;
    }

    /**
     * Paints the header without the planned clock, then draws the compact header weather on top
     * when it is chosen and the swap is off; exceptions there are swallowed so the buttons still
     * show.
     */
    static void draw(View view, Canvas canvas, boolean focus) {
        draw(view, canvas, focus, false);
        Context c = view.getContext();
        if (!ClockWeatherUi.headerChosen(c) || ClockWeatherUi.swapped(c)) return;
        try { CompactWeather.drawHeader(view, canvas, MapSupport.get(view, "activity")); }
        catch (Exception ignored) { }
    }

    static void draw(View view, Canvas canvas, boolean focus, boolean drawWeather) {
        Plan plan = plan(view, focus, drawWeather);
        Context c = view.getContext();
        SharedPreferences p = UnifiedSettings.prefs(c);
        for (int i = 0; i < IDS.length; i++) {
            // Slot 0 is skipped at draw time when ModeDisplay.gear is false, even though plan()
            // may still have reserved its space.
            if (i == 0 && !ModeDisplay.gear(c)) continue;
            RectF r = plan.buttons[i];
            if (r.isEmpty()) continue;
            int iconStyle = ShortcutIcons.style(c);
            // A background plate is painted when the icon style is 0 or AppStyle is off; otherwise
            // the icon is drawn bare and larger.
            boolean paintButton = iconStyle == 0
                    || !AppStyle.enabled(c);
            if (paintButton) {
                float radius = AppStyle.enabled(c) ? r.height() * 0.42f : 12f;
                paint.setStyle(Paint.Style.FILL);
                boolean dark = !ThemeProfiles.day(c);
                int buttonFill = dark ? 0x70071f25 : 0xaaf0f7f4;
                DayReadability.surface(r, buttonFill);
                paint.setColor(buttonFill);
                canvas.drawRoundRect(r, radius, radius, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1f);
                paint.setColor(ControlColors.buttons(c));
                canvas.drawRoundRect(r, radius, radius, paint);
                // Restores FILL so the shared paint is not left in STROKE for its next user.
                paint.setStyle(Paint.Style.FILL);
            }
            String icon = i == 4 ? (CenterDisplay.map(c) ? "gauge" : "map")
                    : ICONS[i];
            float cx = r.centerX(), cy = r.centerY();
            // The icon is 52% of the button with a plate and 66% without; 72px buttons give 37.4px
            // or 47.5px before ShortcutOptions.scale.
            float stableSize = plan.size * (paintButton ? .52f : .66f);
            ShortcutIcons.drawStyled(c, canvas, icon, cx, cy,
                    ShortcutOptions.scale(c) * stableSize, DayReadability.iconAt(
                    DeviceConnections.indicator(c, i, ThemeProfiles.ink(c))
                            , cx, cy), iconStyle);
            AudioArt.hit(view, r, IDS[i]);
        }
        if (!plan.tireLogo.isEmpty())
            TpmsDashboard.card(view, canvas, plan.tireLogo, true);
        boolean allowForecast = !ModeContent.topDua(view);
        // The clock goes into the weather rectangle only with the swap on, outside top dua mode
        // and with no alert using that space. It also needs either the header widget chosen, or
        // (outside focus or with drawWeather) the ready theme off or allowing the clock.
        if (allowForecast && ClockWeatherUi.swapped(c) && (ClockWeatherUi.headerChosen(c)
                || ((!focus || drawWeather) && (!ReadyThemes.active(c)
                || p.getBoolean("ready_show_clock", true)))) && !plan.alert
                && !plan.weather.isEmpty())
            try { StyledCards.drawClock(view, canvas, MapSupport.get(view, "activity"),
                    plan.weather, true, true); }
            catch (Exception ignored) { }
        CardPlacementEntry.draw(view, canvas, plan);
        if (ModeContent.topDua(view))
            DashboardCardArt.headerDua(view, canvas, plan);
    }

    static int locationColor(Context c) {
        return DeviceConnections.indicator(c, 3, ThemeProfiles.ink(c));
    }

    static float bodyTop(View view, boolean drawWeather) {
        Plan p = plan(view, false, drawWeather);
        // The body starts at least 12% down the view, lower if the header reaches further; focus
        // is always taken as false here.
        return Math.max(view.getHeight() * .12f, p.bottom);
    }

    static Plan plan(View view, boolean focus, boolean drawWeather) {
        Context c = view.getContext();
        SharedPreferences p = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        boolean focusAllows = !focus || FocusSettings.extras(view.getContext());
        // Because && binds tighter than ||, this reads as (drawWeather and weather not owned by
        // CardPlacement) or (outside focus, swap on, and ready theme off or showing the clock).
        boolean forecastAllowed = drawWeather
                && !CardPlacement.ownsWeather(view.getContext())
                || (!focus && ClockWeatherUi.swapped(view.getContext())
                && (!ReadyThemes.active(view.getContext())
                || p.getBoolean("ready_show_clock", true)));
        // In focus mode without FocusSettings.extras the draft mask is only the gear bit.
        boolean widgetVisible = ClockWeatherUi.headerChosen(view.getContext())
                || forecastAllowed;
        // Mask bits: 1 gear, 2 wifi, 4 bluetooth, 8 location, 16 brand,
        // 32 map button, 0x40 tires, 0x80 tire logo.
        int draft = focusAllows ? (p.getBoolean("header_show_brand", true)
                ? 16 : 0)
                | (p.getBoolean("header_show_wifi", true) ? 2 : 0)
                | (p.getBoolean("header_show_bluetooth", true) ? 4 : 0)
                | (p.getBoolean("header_show_location", true) ? 8 : 0)
                | (!focus && CenterDisplay.button(view.getContext())
                ? 32 : 0)
                | 1 : 1;
        int mask = ModeDisplay.mask(view, draft);
        boolean forecast = ModeDisplay.widget(view, widgetVisible);
        // The tire logo bit joins only if the brand bit survived ModeDisplay.mask and
        // TpmsDashboard reports showing for 2.
        if ((mask & 16) != 0
                && TpmsDashboard.showing(view.getContext(), 2))
            mask |= 0x80;
        int option = Math.max(0, Math.min(2, p.getInt("header_size", 0)));
        int buttonScale = ScreenBalance.headerSize(view);
        int spacing = ScreenBalance.headerGap(view);
        boolean personal = DriveAlerts.personalDisplaying();
        // Personal alerts always reserve the alert slot; other alerts do so only outside focus or
        // when focus allows alerts.
        boolean alertSpace = personal
                ? true
                : ((!focus || FocusSettings.alerts(view.getContext()))
                && DriveAlerts.displaying());
        // Every geometry input is compared, so any change, including a resize, forces a full
        // relayout.
        Plan plan = plans.get(view);
        if (plan != null && plan.w == view.getWidth()
                && plan.h == view.getHeight() && plan.option == option
                && plan.buttonScale == buttonScale && plan.spacing == spacing
                && plan.mask == mask && plan.focus == focus
                && plan.forecast == forecast && plan.alert == alertSpace
                && plan.personal == personal) return plan;
        if (plan == null) {
            plan = new Plan();
            plans.put(view, plan);
        }
        plan.w = view.getWidth();
        plan.h = view.getHeight();
        plan.option = option;
        plan.buttonScale = buttonScale;
        plan.spacing = spacing;
        plan.mask = mask;
        plan.focus = focus;
        plan.forecast = forecast;
        plan.alert = alertSpace;
        plan.personal = personal;
        float density = view.getResources().getDisplayMetrics().density;
        // Example: 1280x720 at density 2 gives scale 720/480 = 1.5 and r = 1.5. That yields margin
        // 15, gap 12 at spacing 100, and size 72 at header_size 0 with buttonScale 100.
        float scale = Math.max(1f, Math.min(plan.w, plan.h) / 480f);
        float r = Math.min(density, scale);
        float margin = Math.max(8f, 10f * r), gap = 8f * r * spacing / 100f;
        float base = option == 2 ? 64f : option == 1 ? 56f : 48f;
        float size = base * r * buttonScale / 100f;
        plan.size = size;
        // With the brand bit set, 15% of the width on the right stays free, 192px at 1280 wide.
        float alertInset = (mask & 16) != 0
                ? plan.w * .15f : 0f;
        float usableRight = plan.w - margin - alertInset;
        // Adding one gap counts n buttons and n-1 gaps, with at least one per row; the example
        // gives (1280-30-192+12)/84 = 12.
        int requestedPerRow = Math.max(1, (int) ((plan.w - margin * 2f
                - alertInset + gap) / (size + gap)));
        float y0 = margin;
        float right = margin, bottom = margin;
        int visible = 0;
        for (int i = 0; i < IDS.length; i++) {
            RectF rect = plan.buttons[i];
            rect.setEmpty();
            // Slots 0-3 use bits 1, 2, 4, 8; slot 4 uses 32 because 16 is the brand, not a button.
            int bit = i == 4 ? 32 : (1 << i);
            if ((mask & bit) == 0) continue;
            // Visible buttons are packed left to right and wrap by row, so hidden slots leave no
            // hole.
            int column = visible % requestedPerRow, row = visible / requestedPerRow;
            float left = margin + column * (size + gap), top = y0 + row * (size + gap);
            rect.set(left, top, left + size, top + size);
            right = Math.max(right, rect.right);
            bottom = Math.max(bottom, rect.bottom);
            visible++;
        }
        plan.tires.setEmpty();
        if ((mask & 0x40) != 0) {
            float tireWidth = Math.min(86f * r, plan.w - margin * 2f - alertInset);
            float tireHeight = Math.min(42f * r, size);
            RectF last = plan.buttons[0];
            // The tire rectangle follows the last visible button, centred on its height, and wraps
            // to the left margin below everything if it would cross usableRight.
            for (RectF button : plan.buttons) if (!button.isEmpty()) last = button;
            float tireLeft = last.right + gap, tireTop = last.centerY() - tireHeight / 2f;
            if (tireLeft + tireWidth > usableRight) {
                tireLeft = margin;
                tireTop = bottom + gap;
            }
            plan.tires.set(tireLeft, tireTop, tireLeft + tireWidth, tireTop + tireHeight);
            right = Math.max(right, plan.tires.right);
            bottom = Math.max(bottom, plan.tires.bottom);
        }
        plan.weather.setEmpty();
        if (forecast || alertSpace) {
            // Height tiers are 88r or 12.5% of the height for personal alerts, 64r or 9.2% for
            // other alerts, and 44r or 8.5% otherwise. At 720 high with r 1.5, plain weather gets
            // min(66, 61.2) = 61.2.
            float weatherMax = personal ? 88f * r
                    : alertSpace ? 64f * r : 44f * r;
            float weatherHeight = Math.min(weatherMax,
                    plan.h * (personal ? .125f
                    : alertSpace ? .092f : .085f));
            float clockInset = (mask & 16) != 0
                    ? plan.w * .15f : 0f;
            float rightLimit = plan.w - margin - clockInset;
            float idealWidth = alertSpace
                    ? Math.min(350f * r, plan.w * .54f) : 104f * r;
            // Alert width is capped at 5.45 heights, and shrinks to the space right of the buttons
            // only when that space is at least 3.8 heights.
            float requestedWidth = alertSpace
                    ? Math.min(idealWidth,
                    5.45f * weatherHeight) : idealWidth;
            float available = rightLimit - right - gap;
            float maxWidth = alertSpace && available >= weatherHeight * 3.8f
                    ? Math.min(requestedWidth, available)
                    : requestedWidth;
            // Plain weather is centred on the view but kept right of the buttons. In the example,
            // four buttons end at 339 and (1280-156)/2 = 562 wins, ending at 718 within the 1073
            // limit.
            float centered = alertSpace
                    ? Math.max(right + gap, Math.min((plan.w - maxWidth)
                    * .5f, rightLimit - maxWidth))
                    : Math.max((plan.w - maxWidth) / 2f, right + gap);
            float top = y0 + Math.max(0f, (size - weatherHeight) / 2f);
            // It stays inline only if it fits before rightLimit, with a small float tolerance, and
            // all buttons fit one row. Otherwise it is centred on a new row below everything.
            if (centered + maxWidth <= rightLimit + .01f
                    && visible <= requestedPerRow) {
                plan.weather.set(centered, top, centered + maxWidth, top + weatherHeight);
            } else {
                float compactLeft = (plan.w - maxWidth) / 2f;
                float compactTop = bottom + gap;
                plan.weather.set(compactLeft, compactTop, (plan.w + maxWidth) / 2f,
                        compactTop + weatherHeight);
            }
            bottom = Math.max(bottom, plan.weather.bottom);
        }
        plan.tireLogo.setEmpty();
        if ((mask & 0x80) != 0
                && plan.h >= 420f * r) {
            float logoWidth = Math.min(plan.w * .24f, 173f * r);
            float logoHeight = Math.min(logoWidth * .61f, plan.h * .13f);
            float logoRight = plan.w - margin;
            // The logo is right-aligned below the first button row or the weather, whichever ends
            // lower; an empty weather rectangle has bottom 0.
            float logoTop = Math.max(y0 + size + gap, plan.weather.bottom + gap);
            // Dropped unless at least 95r by 60r and ending in the top third: in the example 259.5
            // by 93.6 at top 99 ends at 192.6, under 237.6.
            if (logoWidth >= 95f * r && logoHeight >= 60f * r
                    && logoTop + logoHeight <= plan.h * .33f) {
                plan.tireLogo.set(logoRight - logoWidth, logoTop,
                        logoRight, logoTop + logoHeight);
                bottom = Math.max(bottom, plan.tireLogo.bottom);
            }
        }
        // One more margin below the lowest element gives the header height bodyTop uses.
        plan.bottom = bottom + margin;
        return plan;
    }
}
