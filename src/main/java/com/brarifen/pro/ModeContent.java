/*
 * Static helpers for the focus and sport driving modes: they work out which mode is active, read
 * per-mode preferences whose keys start with that mode's name, and use them to decide card kinds,
 * card and car geometry, and the header phrase. When the cards are centered, center() and
 * reserve() share one vertical band between the header body and the dock, and roadBase() also
 * adapts to that mode. The last group of methods builds the settings panels that write those same
 * preference keys, so key names must match on both sides.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ModeContent {
    /**
     * Shared by every header() call; its typeface and text size are set again before each use.
     */
    private static final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Matches the argument order focusCar passes to the reflective "car" call: x, bottom and width
     * as floats, then the uptime as a long.
     */
    private static final Class<?>[] carSignature = {float.class, float.class, float.class, long.class};

    /**
     * Reads "<mode>_show_vehicle", which is on by default except in focus mode; with no mode
     * active the key is "_show_vehicle".
     */
    static boolean car(View view) {
        Context context = view.getContext();
        String mode = mode(context);
        return prefs(context).getBoolean(mode + "_show_vehicle", !"focus".equals(mode));
    }

    /**
     * Only the dhikr kinds are remapped, and only when the mode's dua position is nonzero:
     * "dhikr_next" becomes "next" and "dhikr" becomes "none".
     */
    static String cardKind(View view, String kind) {
        if (!"dhikr".equals(kind) && !"dhikr_next".equals(kind)) return kind;
        Context context = view.getContext();
        String mode = mode(context);
        if (mode.isEmpty() || prefs(context).getInt(mode + "_dua_position", 0) == 0) return kind;
        return "dhikr_next".equals(kind)
                ? "next" : "none";
    }

    /**
     * Writes into out only when cards are centered, and may return after setting just the
     * horizontal edges. Even slots sit right of center and odd slots left: for width 1000, gap is
     * 12 and card width 290, so slot 0 spans 506 to 796 and slot 1 spans 204 to 494.
     */
    static void center(View view, int slot, RectF out, String[] cardKinds) {
        if (!centered(view)) return;
        float width = view.getWidth();
        float gap = width * 0.012f;
        float cardWidth = width * (DashboardLayout.vertical(view) ? 0.468f : 0.29f);
        out.left = width * 0.5f + ((slot & 1) == 0 ? gap * 0.5f : -cardWidth - gap * 0.5f);
        out.right = out.left + cardWidth;
        boolean focus = FocusMode.active(view.getContext());
        float body = HeaderControls.bodyTop(view, focus);
        // The dock edge is the audio bar top or the ready dock in focus mode, and the dashboard
        // player top otherwise.
        float dock = focus
                ? (FocusSettings.player(view.getContext())
                ? ReadyLayout.audioRect(view).top
                : ReadyLayout.dockTop(view))
                : DashboardLayout.player(view).top;
        boolean dashframeCluster = focus
                ? !FocusSettings.speed(view.getContext()) : !sportGauge(view);
        if (dashframeCluster && !DashboardLayout.vertical(view)) {
            int count = 0;
            int left = 0;
            int first = -1;
            // Counts visible, non-empty cards, records how many come before this slot, and keeps
            // the index of the last visible sensors card.
            for (int item = 0; item < cardKinds.length; item++) {
                if ("none".equals(cardKinds[item])
                        || !ScreenBalance.cardVisible(view, item)) continue;
                if (item < slot) ++left;
                if ("sensors".equals(cardKinds[item])) {
                    first = item;
                }
                ++count;
            }
            // A shown car takes the lower 40% of the body-to-dock span, so the cluster ends at 60%
            // of it.
            float carBottom = car(view) ? body + (dock - body) * 0.60f : dock;
            float clusterTop = Math.max(body, view.getHeight() * 0.16f);
            if (count > 0 && carBottom > clusterTop + gap) {
                float columnWidth = width * 0.80f;
                float margin = (width - columnWidth) * 0.5f;
                // One or two cards share one row, and three or four use two rows; card height is
                // capped at 29% of the view height.
                int rows = count > 2 ? 2 : 1;
                float cardHeight = Math.min(view.getHeight() * 0.29f,
                        (carBottom - clusterTop - gap * (rows - 1)) / rows);
                // A single card, or the third card of three, spans the whole column.
                boolean oneColumn = count == 1 || (count == 3 && left == 2);
                float split = 0.50f;
                if (count == 2 && first >= 0) {
                    // Widen the column on the side where the sensors card sits.
                    int before = 0;
                    for (int item = 0; item < first; item++) {
                        if (!"none".equals(cardKinds[item])
                                && ScreenBalance.cardVisible(view, item)) before++;
                    }
                    // With width 1000, the column is 800 and the margin 100; split 0.70 puts
                    // middle at 340, so the first visible card gets 346 to 900 and the second gets
                    // 100 to 334.
                    split = before == 0 ? 0.70f : 0.30f;
                }
                float middle = columnWidth * (1.0f - split) + margin;
                // Even-ranked cards take the right part and odd-ranked cards the left part,
                // matching the even/odd rule above; each pair of ranks forms one row.
                boolean rowHasPartner = oneColumn || left % 2 == 1;
                boolean rowHasNext = oneColumn || left % 2 == 0;
                out.left = rowHasPartner ? margin : gap * 0.5f + middle;
                out.right = rowHasNext ? margin + columnWidth : middle - gap * 0.5f;
                out.top = clusterTop + (left / 2) * (gap + cardHeight);
                out.bottom = out.top + cardHeight;
                return;
            }
        }
        float top = reserve(view, body, dock);
        // Leave room below the body for the centered car.
        if (car(view)) dock -= (dock - body) * 0.28f;
        // When no band is reserved on a horizontal screen, out keeps its vertical edges.
        if (top <= body && !DashboardLayout.vertical(view)) return;
        float available = dock - top;
        if (available <= gap) return;
        // For top 100, dock 500 and gap 12, the height is min(232, 194) = 194 and middle is 294,
        // so slots 0 and 1 span 100 to 294 and slots 2 and 3 span 306 to 500.
        float height = Math.min(cardWidth * 0.80f, (available - gap) * 0.5f);
        float middle = (top + dock - gap) * 0.5f;
        out.top = middle - height + (slot < 2 ? 0.0f : height + gap);
        out.bottom = out.top + height;
    }

    /**
     * Returns false with no mode or while the map is shown. An alignment of 0 means auto, which
     * centers only when there is no car and no speed display for the mode; 2 forces centering and
     * any other value turns it off.
     */
    private static boolean centered(View view) {
        Context context = view.getContext();
        String mode = mode(context);
        if (mode.isEmpty() || CenterDisplay.map(context)) return false;
        int auto = prefs(context).getInt(mode + "_card_alignment", 0);
        return auto == 0 ? (!car(view)
                && (("sport".equals(mode)
                ? !sportGauge(view) : !FocusSettings.speed(context))))
                : auto == 2;
    }

    /**
     * Shrinks the car to at most 19% of the width or 31% of the height only for horizontal
     * centered layouts without a speed display.
     */
    static float centeredCarWidth(View view, float width) {
        return centered(view) && !DashboardLayout.vertical(view)
                && (FocusMode.active(view.getContext())
                ? !FocusSettings.speed(view.getContext()) : !sportGauge(view))
                ? Math.min(view.getWidth() * 0.19f, view.getHeight() * 0.31f)
                : width;
    }

    /**
     * The car is at most 23% of the width or 44% of the space above the ground, and its bottom is
     * lifted 2.5% of that space. Any failure in the reflective call is swallowed, so drawing goes
     * on without the car.
     */
    static void focusCar(View view, float body, float groundY) {
        if (!car(view) || CenterDisplay.map(view.getContext())) return;
        float available = groundY - body;
        if (available <= 0.0f) return;
        float carWidth = Math.min(view.getWidth() * 0.23f, available * 0.44f);
        float carBottom = groundY - available * 0.025f;
        if (centered(view) && !FocusSettings.speed(view.getContext())) {
            carBottom = Math.min(carBottom, view.getHeight() * 0.68f);
            carWidth = centeredCarWidth(view, carWidth);
        }
        try {
            DashboardLayout.invoke(view, "car", carSignature,
                    view.getWidth() * 0.5f, carBottom, carWidth, SystemClock.uptimeMillis());
        } catch (Exception ignored) { }
    }

    static boolean fullPrayerColumn(View view, String left, String right) {
        if (centered(view)) return false;
        return "full".equals(left) && "none".equals(right)
                || "none".equals(left) && "full".equals(right);
    }

    /**
     * Returns the middle half of the width, from the body down to the reserved band; returns null
     * when reserve adds no band.
     */
    static RectF gauge(View view, float body, float dock) {
        float bottom = reserve(view, body, dock);
        if (bottom <= body) return null;
        float width = view.getWidth();
        return new RectF(width * 0.25f, body, width * 0.75f, bottom);
    }

    static void gaugeHeading(Activity activity, LinearLayout panel) {
        heading(activity, panel, "العداد والسيارة", "Speed and vehicle");
    }

    /**
     * The text area starts at 22% to 78% of the width and is narrowed past buttons, the card
     * placement entry and, unless the clock is swapped, the weather. Nothing is drawn during an
     * alert, below an 8 px glyph, or with less room than two glyph widths. plan.buttons must hold
     * at least one rect.
     */
    static void header(View view, Canvas canvas, HeaderControls.Plan plan, String phraseKey) {
        float width = view.getWidth();
        float left = width * 0.22f;
        float right = width * 0.78f;
        for (RectF button : plan.buttons) {
            if (!button.isEmpty()) left = Math.max(left, button.right + 4.0f);
        }
        left = Math.max(left, CardPlacementEntry.right(view));
        if (plan.alert) return;
        if (!ClockWeatherUi.swapped(view.getContext()) && !plan.weather.isEmpty()) {
            left = Math.max(left, plan.weather.right + 4.0f);
        }
        if (!plan.tireLogo.isEmpty()) right = Math.min(right, plan.tireLogo.left - 4.0f);
        float glyph = Math.min(plan.size, plan.bottom) * 0.82f;
        float maxWidth = right - left;
        if (glyph < 8.0f || maxWidth < glyph * 2.0f) return;
        float centerX = (left + right) * 0.5f;
        float centerY = plan.buttons[0].isEmpty() ? glyph * 0.65f : plan.buttons[0].centerY();
        Context context = view.getContext();
        String text = ModePhrase.value(context, phraseKey);
        if (text.isEmpty()) return;
        ink.setTypeface(ModePhrase.face(context));
        ink.setTextSize(glyph * 0.55f * ModeDisplay.size(context, mode(context)) / 100.0f);
        ModePhrase.headerBlock(context, canvas, text,
                centerX, centerY, maxWidth, glyph, ink.getTextSize(),
                HeaderControls.bodyTop(view, FocusMode.active(context)));
    }

    static void heading(Activity activity, LinearLayout panel, String ar, String en) {
        TextView title = UnifiedSettings.text(activity, CarUi.tr(activity, ar, en), 18, true);
        title.setPadding(0, CarUi.dp(activity, 12.0f), 0, CarUi.dp(activity, 4.0f));
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        CarUi.add(panel, title);
    }

    /**
     * A non-null fallback wins. Otherwise the current placement is used when cards are hidden or
     * any mode override or centering applies, and null is returned in every other case.
     */
    static CardPlacement.Layout layout(View view, CardPlacement.Layout fallback) {
        if (fallback != null) return fallback;
        if (ModeDisplay.cardsHidden(view.getContext())) return CardPlacement.current(view.getContext());
        Context context = view.getContext();
        return (!mode(context).isEmpty()
                && prefs(context).getInt(mode(context) + "_card_alignment", 0) != 0)
                || centered(view) || (!mode(context).isEmpty()
                && prefs(context).getInt(mode(context) + "_dua_position", 0) != 0)
                ? CardPlacement.current(context) : fallback;
    }

    /**
     * Focus takes precedence over sport; an empty string means neither is active.
     */
    static String mode(Context context) {
        if (FocusMode.active(context)) return "focus";
        if (SportGauge.active(context)) return "sport";
        return "";
    }

    private static SharedPreferences prefs(Context context) {
        return UnifiedSettings.prefs(context);
    }

    /**
     * Returns top unchanged unless cards are centered and a car or speed display needs room; then
     * 38% of the band is reserved.
     */
    static float reserve(View view, float top, float dock) {
        Context context = view.getContext();
        // Centered cards leave a band for the car or the speed gauge.
        if (!centered(view) || !(car(view) || (FocusMode.active(context)
                ? FocusSettings.speed(context) : sportGauge(view)))) return top;
        return top + (dock - top) * 0.38f;
    }

    /**
     * When centered, the road ends just above the player, and on horizontal screens without a
     * speed display it is also capped at 68% of the height.
     */
    static float roadBase(View view, float dock) {
        if (!centered(view)) return dock;
        float roadBottom = DashboardLayout.player(view).top - view.getHeight() * 0.012f;
        boolean speedHeader = sportGauge(view);
        return speedHeader || DashboardLayout.vertical(view)
                ? roadBottom : Math.min(roadBottom, view.getHeight() * 0.68f);
    }

    /**
     * When the clock is swapped and the dua sits at position 1, the dua position is reset to 0.
     */
    static void selectHeaderClock(Context context, boolean swapped) {
        String mode = mode(context);
        if (!swapped || mode.isEmpty()
                || prefs(context).getInt(mode + "_dua_position", 0) != 1) return;
        prefs(context).edit().putInt(mode + "_dua_position", 0).apply();
    }

    static void setTextSize(SharedPreferences values, int size) {
        values.edit().putInt(textKey(values), size).apply();
    }

    /**
     * Sport mode adds the gauge toggles and the vehicle section first; both modes then get phrase
     * placement, display and prayer text settings.
     */
    static void settings(Activity activity, LinearLayout panel, boolean focus) {
        String mode = focus ? "focus" : "sport";
        if (!focus) gaugeHeading(activity, panel);
        if (!focus) UnifiedSettings.toggle(activity, panel,
                "sport_segment_bar_visible",
                CarUi.tr(activity, "إظهار رسم العداد", "Show gauge dial"),
                "gauge", "sport_segment_bar_visible", speedBar(activity));
        if (!focus) UnifiedSettings.toggle(activity, panel,
                "sport_speed_visible",
                CarUi.tr(activity, "رقم السرعة", "Speed number"),
                "gauge", "sport_speed_visible", speedNumber(activity));
        if (!focus) vehicleAndCards(activity, panel, false);
        ModePhrase.placement(activity, panel);
        ModeDisplay.settings(activity, panel, mode);
        heading(activity, panel, "الدعاء والنص العلوي", "Prayer and dashboard text");
        ModePhrase.settings(activity, panel, mode);
    }

    static boolean speedBar(Context context) {
        SharedPreferences values = prefs(context);
        return values.getBoolean("sport_segment_bar_visible", false);
    }

    /**
     * The newer key defaults to the two older sport keys, both of which default to true.
     */
    static boolean speedNumber(Context context) {
        SharedPreferences values = prefs(context);
        return values.getBoolean("sport_speed_visible",
                values.getBoolean("sport_show_gauge", true)
                        && values.getBoolean("sport_show_speed_number", true));
    }

    static boolean sportGauge(View view) {
        Context context = view.getContext();
        return speedNumber(context) || speedBar(context);
    }

    /**
     * The size key follows the stored "style" and falls back to the shared key.
     */
    private static String textKey(SharedPreferences values) {
        String style = values.getString("style", "");
        if ("focus".equals(style)) return "focus_card_content_size";
        if ("sport".equals(style)) return "sport_card_content_size";
        return "card_content_size";
    }

    static int textSize(SharedPreferences values, String key, int fallback) {
        // The per-style size wins, then the given key, then fallback.
        return values.getInt(textKey(values), values.getInt(key, fallback));
    }

    static void tires(View view, String[] cardKinds) {
        // Put TPMS into the last visible empty slot, or else the first visible slot,
        // unless it is already placed.
        if (mode(view.getContext()).isEmpty() || car(view)) return;
        if (!TpmsDashboard.showing(view.getContext(), 1)
                || CenterDisplay.map(view.getContext())
                ) return;
        int fallback = -1;
        // The fallback starts at the first visible slot and moves to each later visible empty
        // slot. An existing "tpms" ends the method with nothing changed, even when it comes after
        // the fallback.
        for (int item = 0; item < cardKinds.length; item++) {
            if ("tpms".equals(cardKinds[item])) return;
            if (ScreenBalance.cardVisible(view, item)
                    && (fallback < 0 || "none".equals(cardKinds[item]))) {
                fallback = item;
            }
        }
        if (fallback >= 0) cardKinds[fallback] = "tpms";
    }

    static boolean topDua(View view) {
        Context context = view.getContext();
        String mode = mode(context);
        // True only when the mode puts the dua at the top and a dua phrase exists.
        return !mode.isEmpty()
                && prefs(context).getInt(mode + "_dua_position", 0) == 1
                && !ModePhrase.value(context, "dua").isEmpty();
    }

    static void vehicleAndCards(Activity activity, LinearLayout panel, boolean focus) {
        String suffix = focus ? "focus" : "sport";
        String vehicle = suffix + "_show_vehicle";
        // The toggle defaults to on for sport and off for focus, the same as car().
        UnifiedSettings.toggle(activity, panel, vehicle,
                CarUi.tr(activity, "إظهار السيارة", "Show car"),
                "car", vehicle, !focus);
        heading(activity, panel, "البطاقات ومكانها", "Cards and placement");
    }
}
