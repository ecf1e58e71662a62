/*
 * Handles taps on dashboard cards by opening the menu that fits the card's resolved content. It
 * also builds pickers that put a different card into a slot or change how the prayer card is
 * shown. Every entry point first checks busy, so a closing activity or an open card dialog blocks
 * new menus. Rows in each picker run a placement change, refresh the dashboard only on success,
 * and always dismiss the dialog. Two static flags are raised only while certain menus are being
 * built, and a tag on the widget menu's content lets helpers hide rows inside it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

// Card taps and the replace-card picker.
final class CardTouchActions {
    private CardTouchActions() {
    }

    /**
     * Gives the two combined prayer kinds their own bilingual labels; every other kind uses the
     * standard card label.
     */
    private static String prayerLabel(Activity activity, String kind) {
        if ("next".equals(kind)) {
            return CarUi.tr(activity, "الصلاة السابقة والقادمة",
                    "Previous and next prayer");
        }
        return "dhikr_next".equals(kind)
                ? CarUi.tr(activity, "الدعاء والصلاة القادمة",
                "Supplication and next prayer")
                : CardPlacement.label(activity, kind);
    }

    /**
     * The displayed kind may resolve to different content. Any content in the prayer family opens
     * the prayer display choices for the slot that owns it, and unknown content does nothing.
     */
    static void tap(Activity activity, String kind, Runnable refresh) {
        if (busy(activity)) return;
        String content = CardCustomize.resolve(activity, kind);
        if ("prayer".equals(CardPlacement.family(content))) {
            showPrayerChoices(activity, CardCustomize.owner(
                    activity, kind, content), content, refresh);
            return;
        }
        switch (content) {
            case "driving":
                CardCustomize.openTripContent(activity, kind, content, refresh);
                break;
            case "trip":
                TripQuickMenu.open(activity, refresh);
                break;
            case "clock":
            case "weather":
                widget(activity, content, refresh);
                break;
            case "qibla":
                QiblaCard.options(activity, refresh);
                break;
            case "team":
                // Raised only for the duration of the synchronous details call and lowered in
                // finally, so it stays false even if that call throws.
                teamContent = true;
                try { CardQuickSwitch.details(activity, kind, refresh); }
                finally { teamContent = false; }
                break;
            case "tpms":
                // The TPMS screen opens only through the paid-access callback, and the tire flag
                // covers just the show call.
                TpmsPaidAccess.open(activity, () -> {
                    tireContent = true;
                    try { TpmsUi.show(activity); }
                    finally { tireContent = false; }
                });
                break;
            case "sensors":
                ObdCardPanel.show(activity, refresh, false);
                break;
            default:
                break;
        }
    }

    /**
     * Static flags that code can read through the getters below while the matching menu is being
     * built.
     */
    private static boolean tireContent, teamContent;
    static boolean tireContent() { return tireContent; }
    static boolean teamContent() { return teamContent; }

    // True while the activity is closing or a card dialog is already showing.
    static boolean busy(Activity activity) {
        // Looks up the dialog stored for this activity, so a second tap while one is showing opens
        // nothing.
        Dialog open = CardQuickSwitch.dialogs.get(activity);
        return activity.isFinishing() || activity.isDestroyed()
                || (open != null && open.isShowing());
    }

    static void chooseAt(Activity activity, int position, Runnable refresh) {
        if (busy(activity)) return;
        CardPlacement.Layout layout = CardPlacement.current(activity);
        // Passes true so the picker title can offer "Add card" when the slot is empty.
        picker(activity, position, CardPlacementEntry.kindAt(activity, layout, position), true, refresh);
    }

    private static void addChoice(Activity activity, LinearLayout content, Dialog[] dialog,
                                  CardPlacement.Layout layout, int position, String kind,
                                  Runnable refresh) {
        // Sensors track their slot separately from the card array. A kind already placed in a
        // different slot becomes a swap, and its row gets a detail text saying so.
        int owner = "sensors".equals(kind) ? layout.sensors : layout.owner(kind);
        boolean exchange = owner >= 0 && owner != position;
        String label = CardPlacement.label(activity, kind);
        String detail = exchange
                ? CarUi.tr(activity, "تبديل المكان", "Swap positions") : "";
        String tag = "card_choice_" + kind;
        // The row's action reads dialog[0] when clicked. That slot is filled only after all rows
        // are built, which is why a one-element array is shared instead of a local.
        CardCustomize.menuRow(activity, content, tag, label, "", detail, null,
                () -> {
                    if (choose(activity, position, kind)) {
                        CardCustomize.refresh(activity, refresh);
                    }
                    dialog[0].dismiss();
                });
        LinearLayout row = (LinearLayout) content.findViewWithTag(tag);
        // Drops the trailing child view that menuRow added last, so the row ends with its text.
        row.removeViewAt(row.getChildCount() - 1);
        if (exchange) row.setContentDescription(label + " · " + detail);
    }

    // Places the chosen card at the position, swapping with its current slot if needed.
    private static boolean choose(Activity activity, int position, String replacement) {
        // Sensors live in a separate index. When they sit in another slot, the two card entries
        // trade places in a copy of the array. For example, with sensors at 2 and position 0,
        // cards[2] takes the old cards[0] and cards[0] takes the old cards[2].
        CardPlacement.Layout layout = CardPlacement.current(activity);
        if ("sensors".equals(replacement)) {
            if (layout.sensors >= 0 && layout.sensors != position) {
                String[] cards = layout.cards.clone();
                cards[layout.sensors] = cards[position];
                cards[position] = layout.cards[layout.sensors];
                CardPlacement.write(activity, new CardPlacement.Layout(
                        true, cards, position, layout.autoTpms));
            } else {
                // Sensors are absent or already here, so only the sensors index moves to this
                // position.
                CardPlacement.write(activity, new CardPlacement.Layout(
                        true, layout.cards, position, layout.autoTpms));
            }
            SensorCard.updateSession(activity);
            return true;
        }
        int owner = layout.owner(replacement);
        // Choosing the prayer family keeps the prayer variant already used in its slot, or "full"
        // when no prayer card is placed.
        String subject = "prayer".equals(replacement)
                ? (owner >= 0 ? layout.cards[owner] : "full") : replacement;
        // Read before select, because select changes what this slot shows.
        boolean removesSensors = "sensors".equals(CardPlacement.visible(activity, layout, position));
        if (!CardPlacement.select(activity, position, subject, true)) return false;
        if (removesSensors) {
            // Sensors move to the slot the replacement card left, or are cleared (-1) when the
            // card was already at this position.
            CardPlacement.configureSensors(activity, owner == position ? -1 : owner);
        }
        return true;
    }

    static void hideClockFaceForQuickMenu(LinearLayout content, View face) {
        if (CardTouchActions.CONTENT_WIDGET.equals(content.getTag())) {
            face.setVisibility(View.GONE);
        }
    }

    private static void picker(Activity activity, int position, String current, boolean fromSlot,
                               Runnable refresh) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("card_replacement");
        final Dialog[] dialog = new Dialog[1];
        CardPlacement.Layout layout = CardPlacement.current(activity);
        String family = CardPlacement.family(current);
        // Skips the current card's family, so a card is never offered as its own replacement.
        for (String kind : CardPlacement.KINDS) {
            // TPMS is offered only when paid access allows it.
            if (!kind.equals(family)
                    && (!"tpms".equals(kind) || TpmsPaidAccess.allowed(activity))) {
                addChoice(activity, content, dialog, layout, position, kind, refresh);
            }
        }
        // Sensors are not in KINDS, so they are added on their own unless they are the current
        // card.
        if (!"sensors".equals(current)) addChoice(activity, content, dialog, layout, position, "sensors", refresh);

        String title = fromSlot && "none".equals(current)
                ? CarUi.tr(activity, "إضافة بطاقة", "Add card")
                : CarUi.tr(activity, "استبدال البطاقة", "Replace card");
        // Created after every row exists, so dialog[0] is set before any row can be clicked.
        dialog[0] = UnifiedSettings.dialog(activity, title, content);
        CardCustomize.bindDialog(activity, dialog[0]);
    }

    static void replace(Activity activity, String displayed, Runnable refresh) {
        if (busy(activity)) return;
        replace(activity, displayed, CardCustomize.resolve(activity, displayed), refresh);
    }

    private static void replace(Activity activity, String displayed, String content, Runnable refresh) {
        // Cards without a slot fall back to the quick switch.
        int owner = CardCustomize.owner(activity, displayed, content);
        // Cards with no owning slot cannot be swapped in place.
        if (owner < 0) {
            CardQuickSwitch.showFor(activity, displayed, refresh);
            return;
        }
        // Passes false, so the title always reads "Replace card".
        picker(activity, owner, content, false, refresh);
    }

    private static void showPrayerChoices(Activity activity, int position, String current,
                                          Runnable refresh) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("card_display_choice");
        final Dialog[] dialog = new Dialog[1];
        // Plain "prayer" content counts as the "full" variant when choosing the highlighted row.
        String selected = "prayer".equals(current) ? "full" : current;
        for (String kind : CardPlacement.PRAYERS) {
            boolean active = kind.equals(selected);
            String tag = "card_choice_" + kind;
            String label = prayerLabel(activity, kind);
            CardCustomize.menuRow(activity, content, tag, label, "", "", null, () -> {
                if (!active) {
                    // A negative position means the prayer card has no slot, so the choice goes
                    // through the quick switch and always refreshes. Slot-based selection
                    // refreshes only if it succeeds.
                    if (position < 0) {
                        CardQuickSwitch.select(activity, kind);
                        CardCustomize.refresh(activity, refresh);
                    } else if (CardPlacement.select(
                            activity, position, kind, false)) {
                        CardCustomize.refresh(activity, refresh);
                    }
                }
                dialog[0].dismiss();
            });
            LinearLayout row = (LinearLayout) content.findViewWithTag(tag);
            row.removeViewAt(row.getChildCount() - 1);
            // The current variant gets a selected surface and a check mark in place of the removed
            // trailing view. Clicking it only closes the dialog.
            if (active) {
                row.setSelected(true);
                row.setContentDescription(label);
                row.setBackground(SettingsStyle.surface(activity, true));
                row.addView(UnifiedSettings.text(activity, "✓", 18, true));
            }
        }
        dialog[0] = UnifiedSettings.dialog(activity, CarUi.tr(activity, "عرض بطاقة الصلاة", "Prayer card display"), content);
        CardCustomize.bindDialog(activity, dialog[0]);
    }

    private static void widget(Activity activity, String kind, Runnable refresh) {
        LinearLayout content = CarUi.column(activity);
        // The tag marks this content so hideClockFaceForQuickMenu and widgetRowHidden can tell the
        // widget menu apart from other menus.
        content.setTag(CardTouchActions.CONTENT_WIDGET);
        content.setContentDescription("card_content_" + kind);
        Runnable done = () -> CardCustomize.refresh(activity, refresh);
        LinearLayout options = CarUi.column(activity);
        ClockWeatherUi.headerChoice(activity, options, done);
        content.addView(options);
        if ("clock".equals(kind)) ClockWeatherUi.clock(activity, content, done);
        else ClockWeatherUi.weather(activity, content, done);
        Dialog dialog = UnifiedSettings.dialog(activity, CardPlacement.label(activity, kind), content);
        // No scroll indicator on this menu.
        ViewParent menuParent = content.getParent();
        if (menuParent instanceof ScrollView) ((ScrollView) menuParent).setVerticalScrollBarEnabled(false);
        CardCustomize.bindDialog(activity, dialog);
    }

    // Rows hidden inside the clock/weather content menu.
    private static final String CONTENT_WIDGET = "dashboard_widget_content";
    /**
     * Returns true only for the listed keys, and only inside content tagged as the widget menu;
     * every other container shows all rows.
     */
    static boolean widgetRowHidden(LinearLayout content, String key) {
        if (!CardTouchActions.CONTENT_WIDGET.equals(content.getTag())) return false;
        switch (key) {
            case "clock_color":
            case "clock_scale":
            case "card_content_size":
            case "header_clock_weather":
            case "clock_card_background":
                return true;
            default:
                return false;
        }
    }
}
