/*
 * Lets each dashboard card kind show or hide its background surface. The choice is a boolean per
 * kind in the dashboard_card_backgrounds preferences (the clock keeps clock_card_background in the
 * main preferences). begin pushes a frame saying whether the kind's background is hidden on this
 * canvas; CardSurfaces asks hiddenOn before painting, and a card's own CardStyle visibility still
 * wins over the stored flag. end pops the frame, so begin and end must nest like canvas saves.
 * pushMatch and restore do the same for the match card, which can also be drawn on its own, and
 * matchFrame paints that card's surface. layout hands the placement layout to dashboards that
 * would otherwise draw fixed cards, because only the placement path wraps every card in begin/end.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;

final class CardBackground {
    static final String STORE = "dashboard_card_backgrounds";
    /**
     * Frames beyond the fourth still count in depth, so end stays paired, but carry no choice.
     */
    private static final Canvas[] CANVASES = new Canvas[4];
    private static final String[] KINDS = new String[4];
    private static final boolean[] HIDDEN = new boolean[4];
    private static int depth;
    private static final RectF CARD = new RectF();

    private CardBackground() {
    }

    static void begin(View view, Canvas canvas, String kind) {
        if (depth < CANVASES.length) {
            CANVASES[depth] = canvas;
            KINDS[depth] = kind;
            HIDDEN[depth] = !shown(view.getContext(), kind);
        }
        depth++;
    }

    static void end() {
        if (depth == 0) return;
        depth--;
        if (depth < CANVASES.length) {
            CANVASES[depth] = null;
            KINDS[depth] = null;
        }
    }

    /**
     * Only the innermost frame counts, and only on its own canvas; a CardStyle visibility set for
     * the card overrides the stored flag either way.
     */
    static boolean hiddenOn(Canvas canvas) {
        int top = Math.min(depth, CANVASES.length) - 1;
        boolean hidden = top >= 0 && top == depth - 1 && CANVASES[top] == canvas && HIDDEN[top];
        return CardStyle.hidden(canvas, hidden);
    }

    /**
     * Returns null, pushing nothing, when the match card is already open on this canvas because
     * the card placement began it; restore ignores null.
     */
    static Canvas pushMatch(View view, Canvas canvas) {
        int top = depth - 1;
        if (top >= 0 && top < CANVASES.length && CANVASES[top] == canvas && "team".equals(KINDS[top])) return null;
        begin(view, canvas, "team");
        return canvas;
    }

    static void restore(Canvas target) {
        if (target != null) end();
    }

    /**
     * Same card shape as the other drawn cards: full width, at most 0.63 of the width high,
     * centred; a 400×300 slot gives a 400×252 card with corner radius 17.6.
     */
    static void matchFrame(Context context, Canvas canvas, RectF r) {
        if (r.width() <= 0 || r.height() <= 0) return;
        float h = Math.min(r.height(), r.width() * .63f);
        CARD.set(r.left, r.centerY() - h / 2f, r.right, r.centerY() + h / 2f);
        CardSurfaces.draw(context, canvas, CARD, Math.min(CARD.width() * .044f, CARD.height() * .09f));
    }

    static void saveVisibility(SharedPreferences backgrounds, String kind, boolean visible) {
        backgrounds.edit().putBoolean(key(kind), visible).apply();
    }

    /**
     * A non-null layout from the earlier stages wins. Otherwise the current placement is used when
     * some card other than the clock or driving data hides its background, since those two honour
     * the choice in their fixed positions too; otherwise null keeps the fixed layout.
     */
    static CardPlacement.Layout layout(View view, CardPlacement.Layout fallback) {
        if (fallback != null) return fallback;
        Context context = view.getContext();
        for (Map.Entry<String, ?> entry : store(context).getAll().entrySet()) {
            if (!"driving".equals(entry.getKey()) && Boolean.FALSE.equals(entry.getValue())) {
                return CardPlacement.current(context);
            }
        }
        return null;
    }

    static boolean shown(Context context, String kind) {
        if ("clock".equals(kind)) return UnifiedSettings.prefs(context).getBoolean(StyledCards.CLOCK_BACKGROUND, true);
        return store(context).getBoolean(key(kind), true);
    }

    /**
     * Prayer variants share one choice under "prayer".
     */
    private static String key(String kind) {
        return CardPlacement.family(kind);
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
