/*
 * Builds the oil-change reminder panel with fields for the last-change odometer, the current
 * odometer, the interval and the notify-ahead distance. A live countdown is recomputed from the
 * first three fields on every edit. The current-odometer field is auto-filled from recorded
 * mileage until the user changes it, which it detects by comparing the field's text with its tag.
 * Save stores all four values, and "Oil changed" records a change at the current reading after the
 * user confirms.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.WeakHashMap;

final class UnitOilService {
    static void add(Activity activity, LinearLayout p) {
        LinearLayout panel = MaintenancePanel.create(activity, "تذكير الزيت", "Oil reminder", "oil");
        panel.setContentDescription("oil_service_panel");
        // The current reading is derived as last change plus recorded distance. For example, 40000
        // + 1200 gives 41200.
        long last = OilDistance.lastChange(activity), current = last + OilDistance.distanceKm(activity);
        EditText lastEdit = number(activity, panel, "العداد عند آخر تغيير", "Last change odometer", "oil_last", last);
        EditText nowEdit = number(activity, panel, "العداد الحالي", "Current odometer", "oil_current", current);
        // The tag holds the text written automatically. trackCurrentOdometer overwrites the field
        // only while its text still equals this tag.
        nowEdit.setTag(DistanceUnits.digits(activity, Long.valueOf(current)));
        trackCurrentOdometer(activity, nowEdit);
        // Falls back to 5000 when no positive interval is stored.
        EditText every = number(activity, panel, "فترة التغيير", "Change interval", "oil_interval", OilDistance.interval(activity) > 0 ? OilDistance.interval(activity) : 5000);
        LinearLayout presets = new LinearLayout(activity);
        panel.addView(presets);
        // Each preset button writes its distance into the interval field, and that edit triggers
        // the countdown refresh.
        for (int km : new int[] {5000, 10000}) {
            presets.addView(ServiceSettingsUi.button(activity, DistanceUnits.digits(activity, Integer.valueOf(km)) + " " + tr(activity, "كم", "km"),
                "oil_interval_" + km, false, () -> every.setText(DistanceUnits.edit(every, Integer.valueOf(km)))),
                new LinearLayout.LayoutParams(0, -2, 1));
        }
        TextView countdown = UnifiedSettings.text(activity, "", 24, true);
        countdown.setGravity(Gravity.CENTER);
        countdown.setPadding(0, CarUi.dp(activity, 10), 0, CarUi.dp(activity, 10));
        MaintenancePanel.prominent(activity, countdown, false);
        panel.addView(countdown);
        Runnable refresh = () -> {
            try {
                long prev = value(lastEdit), km = value(nowEdit), step = value(every);
                // The reading is invalid when current is below last, the interval is under 1, or
                // any field is negative (value() throws). Any of these shows "—".
                if (km < prev || step < 1) throw new IllegalArgumentException();
                // For example, last 40000, interval 5000 and current 43800 give 1200 remaining. A
                // current of 45500 gives -500, shown as "Overdue 500".
                long left = prev + step - km;
                countdown.setText((left >= 0 ? tr(activity, "المتبقي", "Remaining") : tr(activity, "تجاوز الموعد", "Overdue")) + "   " + DistanceUnits.digits(activity, Long.valueOf(Math.abs(left))) + tr(activity, " كم", " km"));
            } catch (IllegalArgumentException ignored) { countdown.setText("—"); }
        };
        for (EditText e : new EditText[] {lastEdit, nowEdit, every}) e.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { refresh.run(); }
        });
        // Renders the countdown once, because the watchers fire only on later edits.
        refresh.run();
        EditText notice = number(activity, panel, "نبّهني قبل", "Notify before", "oil_advance", OilDistance.lead(activity));
        panel.addView(ServiceSettingsUi.button(activity, tr(activity, "حفظ", "Save"), "oil_save", true, () -> {
            try {
                // Math.toIntExact throws ArithmeticException when interval or notice exceeds int
                // range. That exception and value()'s IllegalArgumentException are both caught
                // below.
                OilDistance.record(activity, value(lastEdit), value(nowEdit), Math.toIntExact(value(every)), Math.toIntExact(value(notice)));
                Toast.makeText(activity, tr(activity, "تم حفظ تذكير الزيت", "Oil reminder saved"), Toast.LENGTH_SHORT).show();
            } catch (RuntimeException ignored) {
                Toast.makeText(activity, tr(activity, "تحقق من الممشى والفترة ومسافة التنبيه", "Check the odometers, interval and advance distance"), Toast.LENGTH_LONG).show();
            }
        }));
        // Finds the save button by searching the panel for the content description "oil_save".
        MaintenancePanel.prominent(activity, (TextView) find(panel, "oil_save"), true);
        panel.addView(ServiceSettingsUi.button(activity, tr(activity, "تم تغيير الزيت", "Oil changed"), "oil_service_completed", false,
            () -> CarUi.confirm(activity, tr(activity, "تسجيل تغيير الزيت", "Record oil change"),
                tr(activity, "تسجيل تغيير الزيت عند الممشى الحالي؟", "Record an oil change at the current odometer?"),
                tr(activity, "تسجيل", "Record"), () -> { try { long km = value(nowEdit); OilDistance.record(activity, km, km, Math.toIntExact(value(every)), Math.toIntExact(value(notice))); lastEdit.setText(ReminderCalendar.digits(activity, Long.valueOf(km))); } catch (RuntimeException ignored) { nowEdit.setError(tr(activity, "تحقق من القيم", "Check values")); } })));
        p.addView(panel);
    }

    /**
     * Depth-first search that returns the first view whose content description equals id, or null
     * when none matches.
     */
    static View find(View root, String id) {
        if (id.equals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
    static EditText number(Activity activity, LinearLayout p, String ar, String en, String id, long value) {
        EditText e = InputBehavior.editor(activity); ReminderCalendar.numeric(e, 8);
        e.setTextColor(ThemeProfiles.ink(activity)); e.setMinWidth(CarUi.dp(activity, 110)); e.setGravity(Gravity.CENTER);
        e.setBackground(MaintenancePanel.shape(activity, ThemeProfiles.day(activity)?0xFFEFF7F3:0xFF0D2D32, 0xFF456567));
        // The content description is set to id so find() can locate the field. The row is
        // registered under id plus "_row".
        e.setText(DistanceUnits.edit(e, Long.valueOf(value))); e.setContentDescription(id);
        ServiceSettingsUi.row(activity, p, id + "_row", tr(activity, ar, en), null, e, null); return e;
    }
    static String tr(Context c,String ar,String en){return DistanceUnits.label(c,ar,en);}
    // Keeps the current-odometer field in step with recorded mileage until the user edits it.
    private static void trackCurrentOdometer(Activity activity, EditText current) {
        Runnable refresh = new Runnable() {
            @Override public void run() {
                // Skips the update while the field has focus or its text differs from the tag, so
                // user input is never overwritten.
                if (!current.hasFocus() && current.getText().toString().equals(current.getTag())) {
                    String value = DistanceUnits.edit(current, OilDistance.lastChange(activity) + OilDistance.distanceKm(activity));
                    if (!value.equals(current.getTag())) { current.setTag(value); current.setText(value); }
                }
                // Reposts every 700 ms no matter what; the detach listener is what stops the loop.
                current.postDelayed(this, 700);
            }
        };
        current.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { current.postDelayed(refresh, 700); }
            @Override public void onViewDetachedFromWindow(View v) { current.removeCallbacks(refresh); }
        });
    }
    /**
     * Turns a negative result from DistanceUnits.read into IllegalArgumentException, which every
     * caller in this class catches.
     */
    static long value(EditText e) { long v = DistanceUnits.read(e); if (v < 0) throw new IllegalArgumentException(); return v; }
    /**
     * Weak keys let an Activity be collected once nothing else refers to it.
     */
    static final WeakHashMap<Activity, Dialog> customDialogs = new WeakHashMap<>();
}
