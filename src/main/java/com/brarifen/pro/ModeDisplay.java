/*
 * Keeps, for each display mode, a bit mask of hidden screen elements in the shared preferences and
 * answers layout questions from it. hidden() reads the mask for the current mode, and the
 * predicates, mask() and filter() turn it into decisions. settings() and item() build toggle
 * buttons that flip single bits and redraw the dashboard snapshot. sizeControl() and size() keep a
 * separate header text size per mode. touch() and the open runnable share static gesture state, so
 * that a long press on the hidden gear button's spot still opens settings; only one pending press
 * is tracked at a time.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;

final class ModeDisplay {
    /**
     * Bits 0 to 5 follow the label order in settings(), which builds them as 1 << index. No
     * constant uses bits 6 and 7. The four card bits CARD << 0..3 together make 0x7800.
     */
    static final int GEAR = 1;
    static final int WIFI = 1 << 1;
    static final int BT = 1 << 2;
    static final int LOCATION = 1 << 3;
    static final int BRAND = 1 << 4;
    static final int MAP = 1 << 5;
    static final int WIDGET = 1 << 8;
    static final int PLAYER = 1 << 9;
    static final int DOCK = 1 << 10;
    static final int CARD = 1 << 11;
    /**
     * This is the view whose long press is pending, with its down point below. It is cleared when
     * the press fires or on up or cancel.
     */
    static private View held;
    static private float downX;
    static private float downY;
    /**
     * Nulling held before starting the activity makes the press fire only once. NEW_TASK is added
     * because the context comes from a view and need not be an activity.
     */
    static final private Runnable open = () -> {
        if (held == null || !held.isShown()) return;
        View view = held;
        held = null;
        Context context = view.getContext();
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        context.startActivity(new Intent().setClassName(
                context, "com.brarifen.pro.SettingsActivity"
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    };

    static boolean brand(Context context) {
        return (hidden(context) & BRAND) == 0;
    }

    static boolean cardsHidden(Context context) {
        // 0x7800 is 2048+4096+8192+16384, so this is true when any of the four card slots is
        // hidden.
        return (hidden(context) & 0x7800) != 0;
    }

    static boolean dock(View view) {
        return (hidden(view.getContext()) & DOCK) == 0;
    }

    /**
     * Rewrites slots in place. Each hidden card slot becomes "none". If one of them held "tpms"
     * while TpmsDashboard reports it showing, the tpms card is moved to another slot.
     */
    static void filter(View view, String[] slots) {
        int hidden = hidden(view.getContext());
        if ((hidden & 0x7800) == 0) return;
        boolean displaced = false;
        for (int slot = 0; slot < slots.length; slot++) {
            if ((hidden & (CARD << slot)) == 0) continue;
            displaced |= "tpms".equals(slots[slot]);
            slots[slot] = "none";
        }
        // Moving stops if no tpms card was displaced.
        if (!displaced || !TpmsDashboard.showing(view.getContext(), 1)) return;
        int replacement = -1;
        for (int slot = 0; slot < slots.length; slot++) {
            // A visible slot already showing tpms means nothing needs moving. Hidden slots were
            // set to "none" above, so they never match here.
            if ("tpms".equals(slots[slot])) return;
            if ((hidden & (CARD << slot)) != 0) continue;
            if (!ScreenBalance.cardVisible(view, slot)) continue;
            // The first eligible slot is taken, and any later empty eligible slot overrides it.
            // For example, with [tpms, music, none, map] and card 0 hidden, the choice goes to 1
            // and then to 2, so slot 2 becomes tpms.
            if (replacement < 0 || "none".equals(slots[slot])) replacement = slot;
        }
        if (replacement >= 0) slots[replacement] = "tpms";
    }

    static boolean gear(Context context) {
        return (hidden(context) & GEAR) == 0;
    }

    static int hidden(Context context) {
        String mode = ModeContent.mode(context);
        // An empty mode hides nothing. Any mode other than "focus" shares the sport key.
        return mode.isEmpty() ? 0 : UnifiedSettings.prefs(context).getInt(key(mode), 0);
    }

    static private void item(
            Activity activity, LinearLayout parent, String mode, int bit, String arabic, String english
    ) {
        SharedPreferences preferences = UnifiedSettings.prefs(activity);
        String key = key(mode);
        String label = CarUi.tr(activity, arabic, english);
        // The one-element array lets the update lambda refer to the button before it is created.
        TextView[] buttons = new TextView[1];
        Runnable update = () -> {
            boolean visible = (preferences.getInt(key, 0) & bit) == 0;
            buttons[0].setText(label + "   " + (visible ? "✓" : "—"));
            buttons[0].setSelected(visible);
            buttons[0].setBackground(CarUi.selectable(activity, visible));
        };
        buttons[0] = ServiceSettingsUi.button(
                activity, label, mode + "_element_" + bit, false, () -> {}
        );
        update.run();
        buttons[0].setOnClickListener(view -> {
            // XOR flips only this element's bit and leaves the other hidden flags as they are. A
            // second tap restores the element.
            ServiceSettingsUi.save(activity, () -> preferences.edit()
                    .putInt(key, preferences.getInt(key, 0) ^ bit)
                    .apply());
            update.run();
            SettingsDashboardSnapshot.redraw();
        });
        CarUi.add(parent, buttons[0]);
        // Only the gear toggle gets the hint, because touch() gives its hidden position a
        // long-press path into settings.
        if (bit != GEAR) return;
        CarUi.add(parent, UnifiedSettings.text(activity, CarUi.tr(
                activity,
                "عند إخفائه، اضغط مطولًا مكان زر الضبط لفتحه.",
                "When hidden, hold the settings button’s position to open settings."
        ), 13, false));
    }

    static private String key(String mode) {
        return "focus".equals(mode)
                ? "focus_hidden_elements"
                : "sport_hidden_elements";
    }

    static int mask(View view, int ignore) {
        int hidden = hidden(view.getContext());
        // Only the five status bits can be removed from ignore. For example, ignore = WIFI|BT (6)
        // with WIFI hidden (2) gives 6 & ~2 = 4.
        return ignore & ~(hidden & (WIFI | BT | LOCATION | BRAND | MAP));
    }

    static boolean player(Context context) {
        return (hidden(context) & PLAYER) == 0;
    }

    static void settings(
            Activity activity, LinearLayout parent, String mode
    ) {
        LinearLayout content = CarUi.column(activity);
        // The element list starts collapsed, and the header button toggles it between GONE and
        // VISIBLE.
        content.setVisibility(View.GONE);
        CarUi.add(parent, ServiceSettingsUi.button(
                activity, CarUi.tr(activity, "عناصر الشاشة", "Screen elements"),
                mode + "_elements", false,
                () -> content.setVisibility(
                        content.getVisibility() == View.VISIBLE
                                ? View.GONE : View.VISIBLE
                )
        ));
        CarUi.add(parent, content);
        String[][] labels = {
                {"الضبط", "Settings"}, {"واي فاي", "Wi-Fi"}, {"بلوتوث", "Bluetooth"},
                {"الموقع", "Location"}, {"شعار السيارة", "Vehicle logo"},
                {"زر الخريطة", "Map button"}
        };
        for (int index = 0; index < labels.length; index++) {
            item(activity, content, mode, 1 << index, labels[index][0], labels[index][1]);
        }
        item(
                activity, content, mode, WIDGET,
                "الساعة أو الطقس بالأعلى", "Header clock or weather"
        );
        // The player toggle appears only in sport mode, but a stored PLAYER bit is read for any
        // mode.
        if (mode.equals("sport")) {
            item(activity, content, mode, PLAYER, "المشغّل", "Player");
        }
        item(activity, content, mode, DOCK, "شريط التطبيقات", "App dock");
        String[] arabic = {"أعلى اليمين", "أعلى اليسار", "أسفل اليمين", "أسفل اليسار"};
        String[] english = {"Top right", "Top left", "Bottom right", "Bottom left"};
        for (int index = 0; index < arabic.length; index++) {
            item(
                    activity, content, mode, CARD << index,
                    "بطاقة " + arabic[index], english[index] + " card"
            );
        }
    }

    static int size(Context context, String mode) {
        int size = UnifiedSettings.prefs(context)
                .getInt(mode + "_header_text_size", 100);
        // The default is 100, and stored values outside 75 to 150 are clamped on read.
        return Math.max(75, Math.min(150, size));
    }

    static LinearLayout sizeControl(Activity activity, String mode) {
        LinearLayout controls = CarUi.column(activity);
        if (AppStyle.enabled(activity)) {
            controls.setBackground(SettingsStyle.surface(activity, false));
        }
        int padding = CarUi.dp(activity, 8);
        controls.setPadding(padding, padding / 2, padding, 0);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        controls.addView(row);
        String label = CarUi.tr(activity, "حجم النص العلوي", "Upper text size");
        row.addView(
                UnifiedSettings.text(activity, label, 16, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        TextView value = UnifiedSettings.text(activity, "", 16, true);
        row.addView(value);
        NumberFormat format = NumberFormat.getPercentInstance(
                activity.getResources().getConfiguration().getLocales().get(0)
        );
        SeekBar bar = AppStyle.slider(activity);
        bar.setContentDescription(label);
        bar.setTag(mode + "_header_text_size");
        // The progress is an offset from 75, so a max of 75 covers sizes 75 to 150. For example,
        // size 120 sets progress 45 and shows "120%" in the first locale's percent format.
        bar.setMax(75);
        bar.setMinimumHeight(CarUi.dp(activity, 44));
        bar.setProgressTintList(ColorStateList.valueOf(
                InterfaceSettingsTabs.accent(activity)
        ));
        int initial = size(activity, mode);
        bar.setProgress(initial - 75);
        value.setText(format.format(initial / 100.0));
        controls.addView(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                    SeekBar seekBar, int progress, boolean user
            ) {
                // Only user drags are saved. The setProgress call above does not save or redraw.
                if (!user) return;
                int size = 75 + progress;
                value.setText(format.format(size / 100.0));
                ServiceSettingsUi.save(activity, () -> UnifiedSettings.prefs(activity)
                        .edit()
                        .putInt(mode + "_header_text_size", size)
                        .apply());
                SettingsDashboardSnapshot.redraw();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the parent must not take the touch for its own scrolling, or the
                // slider would stop following the finger.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.getParent().requestDisallowInterceptTouchEvent(false);
            }
        });
        return controls;
    }

    static boolean touch(View view, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new down cancels any press still pending on another view before tracking restarts.
            if (held != null) held.removeCallbacks(open);
            held = null;
            // The gesture is claimed only when the gear is hidden and the touch falls inside the
            // rectangle where the first header button would be drawn.
            if (gear(view.getContext())
                    || !HeaderControls.plan(view, FocusMode.active(view.getContext()), false)
                            .buttons[0].contains(event.getX(), event.getY())) {
                return false;
            }
            held = view;
            downX = event.getX();
            downY = event.getY();
            view.postDelayed(open, ViewConfiguration.getLongPressTimeout());
            return true;
        }
        // Returning true for the rest of the gesture consumes every event of a claimed press.
        if (held != view) return false;
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // Moving past the touch slop cancels the long press. held stays set, so the events are
        // still consumed until up or cancel.
        if (Math.abs(event.getX() - downX) > slop
                || Math.abs(event.getY() - downY) > slop) {
            view.removeCallbacks(open);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            view.removeCallbacks(open);
            held = null;
        }
        return true;
    }

    static boolean widget(View view, boolean active) {
        // The header widget shows only when the caller says it is active and this mode has not
        // hidden it.
        return active && (hidden(view.getContext()) & WIDGET) == 0;
    }
}
