/*
 * Drives the pinned-sensors dashboard card. The user's pin list is parsed from preferences into a
 * cache. A card placement layout, the card switches and the live OBD session together decide
 * whether the card has content. draw paints up to six fresh readings, and a tap opens a picker
 * whose choice is saved and pushed to the session. DEFINITIONS, built once from the library's live
 * PIDs plus TransmissionTemperature, is the catalog that every pin id must belong to.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.prirato.core.PidDefinition;
import com.prirato.core.PidsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class SensorCard {

    /**
     * Preference keys in the "mycar_pro" file: the comma-separated pin list and the card's on/off
     * flag.
     */
    private static final String PINS = "obd_sensor_pins";
    private static final String ENABLED = "obd_sensor_card";
    /** Hit code for a tap on the card body, which opens the sensor picker. */
    private static final int HIT = 59;
    /** Maximum simultaneously pinned sensors. */
    private static final int MAX_PINS = 6;

    /** Every live-data definition, keyed by PID id — the pin picker's catalog. */
    static final Map<Integer, PidDefinition> DEFINITIONS = new LinkedHashMap<>();
    static {
        // Entries are keyed by id, so an id that appears twice keeps its first position and the
        // later definition replaces it.
        for (PidDefinition definition : PidsKt.getLivePids()) {
            DEFINITIONS.put(definition.getId(), definition);
        }
        TransmissionTemperature.register(DEFINITIONS);
    }

    /**
     * Open the sensor picker for this host, reusing a showing instance so a
     * repeated summon can never stack dialogs.
     */
    private static final WeakHashMap<Activity, Dialog> dialogs = new WeakHashMap<>();

    /**
     * Keyed by activity, so each host gets at most one showing picker. The entry is removed on
     * dismiss or when the picker window detaches, so the next summon builds a fresh picker that
     * starts from the current pins.
     */
    static void settings(Activity host) {
        Dialog open = dialogs.get(host);
        if (open != null && open.isShowing()) return;
        Dialog dialog = new SensorCardPicker(
                host, pins(host), DEFINITIONS.keySet(),
                chosen -> savePins(host, chosen)).show();
        dialogs.put(host, dialog);
        dialog.setOnDismissListener(ignored -> dialogs.remove(host));
        CarUi.removeOnDetach(dialog.getWindow().getDecorView(), dialogs, host, dialog);
    }

    static boolean showing(Context context, String side) {
        // A saved placement layout takes over, so this side-based check then always reports false.
        if (CardPlacement.saved(context) != null) return false;
        SharedPreferences prefs = prefs(context);
        return side.equals(prefs.getString("obd_sensor_side", "right"))
                && !prefs.getBoolean("obd_sensor_manual_override", false)
                && available(context);
    }

    /** The user's pin choice, or none while the card is turned off. */
    static Set<Integer> activePins(Context context) {
        SharedPreferences prefs = prefs(context);
        // A saved layout decides on its own: pins only if it is enabled and its sensors value is
        // non-negative. Without a layout, both the global cards switch and this card's flag must
        // be on.
        CardPlacement.Layout layout = CardPlacement.saved(context);
        if (layout != null) {
            return layout.enabled && layout.sensors >= 0
                    ? pins(context)
                    : Collections.emptySet();
        }
        if (!DashboardChoices.cardsEnabled(context)
                || !prefs.getBoolean(ENABLED, true)) {
            return Collections.emptySet();
        }
        return pins(context);
    }

    /** Live answer to "should the side placeholder exist right now?". */
    static boolean available(Context context) {
        // True only with a connected session and at least one active pin whose reading is present
        // and fresh.
        ObdSession session = ObdMonitorService.session();
        if (session == null || !session.connected) return false;
        for (int id : activePins(context)) {
            if (visible(session, id)) return true;
        }
        return false;
    }

    static boolean available(View view) {
        return available(view.getContext());
    }

    static String label(Context context, int id, ObdSession session) {
        // Id 66's label depends on the session's voltageSource, and a null session gives the ECU
        // wording. Ids with no definition give an empty label.
        if (id == 66) {
            return "adapter".equals(session != null ? session.voltageSource : null)
                    ? CarUi.tr(context, "جهد القطعة", "Adapter voltage")
                    : CarUi.tr(context, "جهد وحدة التحكم", "ECU voltage");
        }
        if (id == 5) {
            return CarUi.tr(context, "حرارة التبريد", "Coolant temperature");
        }
        PidDefinition definition = DEFINITIONS.get(id);
        return definition == null
                ? ""
                : CarUi.tr(context, definition.getAr(), definition.getEn());
    }

    /**
     * A pinned value keeps its PID's own precision: module voltage shows one
     * decimal digit, whole values none, and everything else two.
     */
    static String display(int pid, double value) {
        // Examples: pid 66 with 13.96 gives "14.0"; any other pid with 12.0 gives "12" and with
        // 12.345 gives "12.35".
        if (pid == 66) {
            return String.format(Locale.US, "%.1f", value);
        }
        return Math.rint(value) == value
                ? Long.toString(Math.round(value))
                : String.format(Locale.US, "%.2f", value);
    }

    static String unit(int pid) {
        PidDefinition definition = DEFINITIONS.get(pid);
        return definition == null ? "" : definition.getUnit();
    }

    static void updateSession(Context context) {
        ObdSession session = ObdMonitorService.session();
        if (session != null) session.setPinnedReadings(activePins(context));
    }

    /**
     * Parsing reruns only when the stored text changes. Unknown or non-numeric tokens are dropped,
     * duplicates collapse, order is kept and the result stops at six. For example, "5,x,5,66"
     * gives {5, 66}. The returned set is shared and cannot be modified.
     */
    static Set<Integer> pins(Context context) {
        String raw = prefs(context).getString(PINS, "5,47,66");
        if (raw.equals(cachedPinText)) return cachedPins;
        LinkedHashSet<Integer> parsed = new LinkedHashSet<>();
        for (String token : raw.split(",")) {
            try {
                int id = Integer.parseInt(token);
                if (DEFINITIONS.containsKey(id)) {
                    parsed.add(id);
                }
            } catch (NumberFormatException ignored) {
                // Keep valid entries from a partially corrupted user preference.
            }
            if (parsed.size() == MAX_PINS) break;
        }
        cachedPinText = raw;
        cachedPins = Collections.unmodifiableSet(parsed);
        return cachedPins;
    }

    private static String cachedPinText;
    private static Set<Integer> cachedPins = Collections.emptySet();

    /**
     * Writes the ids as given, with no cap, since pins applies the limit of six when reading. It
     * then pushes the new active pins to a live session.
     */
    static void savePins(Context context, Set<Integer> ids) {
        ArrayList<String> values = new ArrayList<>();
        for (int id : ids) values.add(Integer.toString(id));
        prefs(context).edit().putString(PINS, String.join(",", values)).apply();
        updateSession(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }

    private static boolean visible(ObdSession session, int id) {
        ObdSession.Reading reading = session.values.get(id);
        return reading != null && reading.fresh();
    }

    /**
     * Handles only the card-body hit code, and only when the host's context is an Activity.
     */
    static boolean open(View host, int id) {
        if (id != HIT || !(host.getContext() instanceof Activity)) return false;
        settings((Activity) host.getContext());
        return true;
    }

    static boolean draw(View host, Canvas canvas, RectF rect) {
        int alpha = CardStyle.begin(host, canvas, rect, "sensors");
        // The finally block ensures CardStyle.end restores the alpha from begin even if drawing
        // throws. When there are no fresh readings, the waiting panel is drawn instead.
        try {
            return drawOriginalStyle(host, canvas, rect) || ObdCardPanel.drawWaiting(host, canvas, rect);
        } finally {
            CardStyle.end(alpha);
        }
    }

    static boolean drawOriginalStyle(View host, Canvas canvas, RectF rect) {
        ObdSession session = ObdMonitorService.session();
        if (session == null || !session.connected) return false;
        Context context = host.getContext();
        Set<Integer> pins = activePins(context);
        // Sized at MAX_PINS, which is safe because pins never returns more than six ids.
        int[] ids = new int[MAX_PINS];
        ObdSession.Reading[] live = new ObdSession.Reading[MAX_PINS];
        int count = 0;
        for (int id : pins) {
            ObdSession.Reading reading = session.values.get(id);
            if (reading == null || !reading.fresh()) continue;
            ids[count] = id;
            live[count] = reading;
            count++;
        }
        if (count == 0) return false;
        DashboardCardArt.sensors(context, canvas, rect, session, ids, live,
                ModePhrase.sensorPage(context, rect, ids, live, count));
        // Registers the quick-switch region for the configured side, the same regions Taps checks
        // in ScreenSleep.
        CardQuickSwitch.hit(host, rect, prefs(context).getString("obd_sensor_side", "right"));
        return true;
    }

}
