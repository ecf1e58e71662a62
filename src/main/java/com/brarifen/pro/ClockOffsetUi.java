/*
 * Lets the user set a display offset for the clock of up to two hours either way, and applies the
 * saved offset to calendars. add places a settings row whose value text shows the current offset;
 * tapping the row opens an Editor dialog. The Editor holds an unsaved minute count and refreshes
 * its label, stepper buttons and live preview on every change. It writes the preference only on
 * Save. bound clamps every value that is read or chosen to ±LIMIT.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

final class ClockOffsetUi {
    /**
     * Measured in minutes, so the allowed range is -120..120.
     */
    static final int LIMIT = 120;
    private static final String OFFSET = "clock_display_offset_minutes";

    private ClockOffsetUi() {}

    /**
     * Clamps to ±LIMIT: 150 becomes 120, -500 becomes -120 and 45 is kept.
     */
    static int bound(int minutes) {
        return Math.max(-LIMIT, Math.min(LIMIT, minutes));
    }

    /**
     * If no offset is saved, the same calendar instance comes back.
     */
    static Calendar calendar(Context context, Calendar actual) {
        return ClockOffset.adjusted(actual, saved(context));
    }

    static void add(Activity activity, LinearLayout parent, Runnable dashboard) {
        String title = CarUi.tr(activity, "تقديم أو تأخير الساعة",
                "Adjust clock time");
        View value = UnifiedSettings.valueControl(activity, label(activity, saved(activity)));
        // Child 1 of the value control is used as its text view, which Save later updates so the
        // row shows the new offset without being rebuilt.
        TextView valueView = (TextView) ((LinearLayout) value).getChildAt(1);
        UnifiedSettings.add(activity, parent, UnifiedSettings.row(activity,
                "clock_display_offset", title, "clock", value,
                () -> new Editor(activity, title, valueView, dashboard).show()));
    }

    private static int saved(Context context) {
        // Clamped again on every read, so a stored value outside the range is still shown as at
        // most two hours.
        return bound(UnifiedSettings.prefs(context).getInt(OFFSET, 0));
    }

    private static String label(Context context, int minutes) {
        if (minutes == 0) return CarUi.tr(context, "٠ دقيقة", "0 min");
        // Tells whether the UI is Arabic by which of its two arguments tr returns.
        boolean arabic = "ar".equals(CarUi.tr(context, "ar", "en"));
        String amount = StyledCards.digits(String.valueOf(Math.abs(minutes)), arabic);
        // The Arabic text uses an advance or delay word. It takes the plural noun only for counts
        // 3 to 10 and the singular form otherwise. The English text shows a sign, so -15 becomes
        // "−15 min".
        return CarUi.tr(context, (minutes > 0 ? "تقديم " : "تأخير ") + amount
                + (Math.abs(minutes) >= 3 && Math.abs(minutes) <= 10 ? " دقائق" : " دقيقة"),
                (minutes > 0 ? "+" : "−") + amount + " min");
    }

    /**
     * minutes holds the pending offset, changed by the buttons and stored only by Save; Cancel or
     * any other dismiss discards it.
     */
    private static final class Editor {
        private final Activity activity;
        private final Dialog dialog;
        private final TextView amount;
        private final TextView decrease;
        private final TextView increase;
        private final TextView time;
        /**
         * updatePreview posts this again each time it runs, which forms a refresh loop that lasts
         * until the dialog is dismissed.
         */
        private final Runnable tick = this::updatePreview;
        private int minutes;

        Editor(Activity activity, String title, TextView value, Runnable dashboard) {
            this.activity = activity;
            minutes = saved(activity);
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout root = CarUi.column(activity);
            root.setBackground(CarUi.bg(activity, false));
            int pad = CarUi.dp(activity, 16);
            root.setPadding(pad, pad, pad, pad);
            root.addView(UnifiedSettings.text(activity, title, 18, true));

            ScrollView scroll = new ScrollView(activity);
            scroll.setVerticalScrollBarEnabled(false);
            LinearLayout content = CarUi.column(activity);
            scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
            // Weight 1 lets the scroll area take the leftover height, so the Save and Cancel row
            // stays visible when the content is tall.
            LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, -2, 1);
            scrollParams.topMargin = CarUi.dp(activity, 10);
            root.addView(scroll, scrollParams);

            LinearLayout preview = CarUi.column(activity);
            preview.setBackground(UnifiedSettings.surface(activity, false));
            int box = CarUi.dp(activity, 9);
            preview.setPadding(box, box, box, box);
            time = centered("", 31, true);
            time.setTag("clock_offset_preview");
            // Forced left-to-right so the hours, minutes and suffix keep their order in an Arabic
            // layout.
            time.setTextDirection(View.TEXT_DIRECTION_LTR);
            preview.addView(time);
            TextView caption = centered(tr("معاينة الساعة", "Clock preview"),
                    13, false);
            caption.setTextColor(ThemeProfiles.sub(activity));
            preview.addView(caption);
            CarUi.add(content, preview);

            LinearLayout stepper = new LinearLayout(activity);
            // Kept left-to-right so minus is always on the left and plus on the right, whatever
            // the layout direction.
            stepper.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            stepper.setGravity(Gravity.CENTER_VERTICAL);
            decrease = button("−", "clock_offset_minus",
                    false, () -> change(minutes - 1));
            increase = button("+", "clock_offset_plus",
                    false, () -> change(minutes + 1));
            amount = centered("", 17, true);
            amount.setTag("clock_offset_amount");
            stepper.addView(decrease, new LinearLayout.LayoutParams(0, -2, 1));
            // Weights of 1 : 2.6 : 1 give the amount label most of the row between the two
            // buttons.
            stepper.addView(amount, new LinearLayout.LayoutParams(0, -2, 2.6f));
            stepper.addView(increase, new LinearLayout.LayoutParams(0, -2, 1));
            CarUi.add(content, stepper);

            CarUi.add(content, button(tr("إعادة تعيين إلى صفر", "Reset to zero"),
                    "clock_offset_reset", false, () -> change(0)));

            LinearLayout actions = new LinearLayout(activity);
            actions.setLayoutDirection(root.getLayoutDirection());
            TextView apply = button(tr("حفظ", "Save"),
                    "clock_offset_save", true, () -> {
                        // The preference write is passed to ClockWeatherUi.save together with the
                        // dashboard callback instead of being applied here.
                        ClockWeatherUi.save(activity, () -> UnifiedSettings.prefs(activity)
                                .edit().putInt(OFFSET, minutes).apply(), dashboard);
                        value.setText(label(activity, minutes));
                        dialog.dismiss();
                    });
            TextView cancel = button(tr("إلغاء", "Cancel"),
                    "clock_offset_cancel", false, dialog::dismiss);
            actions.addView(apply, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1);
            gap.setMarginStart(CarUi.dp(activity, 8));
            actions.addView(cancel, gap);
            CarUi.add(root, actions);

            dialog.setContentView(root);
            // Removing the pending tick on any dismiss ends the preview loop, so it stops posting
            // once the dialog is closed.
            dialog.setOnDismissListener(dismissed -> time.removeCallbacks(tick));
        }

        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The decor width is 0 before layout, and in that case the display width is used
                // instead.
                int view = activity.getWindow().getDecorView().getWidth();
                int screen = view > 0 ? view
                        : activity.getResources().getDisplayMetrics().widthPixels;
                // The width is at most 540 dp, 24 dp narrower than the screen when that is
                // smaller, and never below 1 px.
                window.setLayout(Math.max(1, Math.min(CarUi.dp(activity, 540),
                        screen - CarUi.dp(activity, 24))), -2);
            }
            // This first change sets the label, the button states and the preview loop from the
            // saved offset.
            change(minutes);
        }

        private void change(int value) {
            minutes = bound(value);
            amount.setText(label(activity, minutes));
            // At ±120 the matching button is disabled and dimmed to 45% alpha, so stepping cannot
            // pass the limit.
            decrease.setEnabled(minutes > -LIMIT);
            increase.setEnabled(minutes < LIMIT);
            decrease.setAlpha(decrease.isEnabled() ? 1 : .45f);
            increase.setAlpha(increase.isEnabled() ? 1 : .45f);
            updatePreview();
        }

        private void updatePreview() {
            Calendar calendar = ClockOffset.adjusted(
                    MapSupport.selectedCalendar(activity), minutes);
            SharedPreferences prefs = UnifiedSettings.prefs(activity);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            boolean h24 = prefs.getBoolean("h24", false);
            String digits = prefs.getString("clock_digits", "auto");
            // Arabic digits are used when forced, or in auto mode when the card style is arabic or
            // analog_ar.
            boolean arabicDigits = "arabic".equals(digits) || ("auto".equals(digits) && (
                    "arabic".equals(StyledCards.style(activity))
                    || "analog_ar".equals(StyledCards.style(activity))));
            int shown = h24 ? hour : (hour + 11) % 12 + 1;
            String value = String.format(Locale.ROOT,
                    h24 ? "%02d:%02d" : "%d:%02d", shown,
                    calendar.get(Calendar.MINUTE));
            if (prefs.getBoolean("clock_seconds", false)) {
                value += String.format(Locale.ROOT, ":%02d",
                        calendar.get(Calendar.SECOND));
            }
            // Added after the digit conversion, so the suffix is never changed by it.
            String suffix = h24 ? "" : hour < 12 ? tr(" ص", " AM") : tr(" م", " PM");
            time.setText(StyledCards.digits(value, arabicDigits) + suffix);
            time.removeCallbacks(tick);
            // Refreshes every second only when seconds are shown and SystemHealth.light is false;
            // otherwise it refreshes once a minute.
            boolean second = prefs.getBoolean("clock_seconds", false)
                    && !SystemHealth.light(activity);
            long interval = second ? 1000L : 60000L;
            // Aligns the next tick to the boundary: 42,500 ms into a minute gives a delay of
            // 17,500 ms.
            time.postDelayed(tick, interval
                    - System.currentTimeMillis() % interval);
        }

        private TextView button(String label, String tag,
                boolean hero, Runnable run) {
            TextView view = ServiceSettingsUi.button(activity, label,
                    tag, hero, run);
            view.setMinimumHeight(CarUi.dp(activity, 48));
            return view;
        }

        private TextView centered(String label, int sp, boolean bold) {
            TextView view = UnifiedSettings.text(activity, label, sp, bold);
            view.setGravity(Gravity.CENTER);
            return view;
        }

        private String tr(String ar, String en) {
            return CarUi.tr(activity, ar, en);
        }
    }
}
