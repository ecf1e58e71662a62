/*
 * Turns a card the caller has built, holding a value input, a confirm view and a remove view, into
 * the custom speed-limit dialog and shows it. The constructor fixes the styling inputs once (style
 * flag, ink, accent, edge), and every helper reads them. open rebuilds the card around the same
 * three view objects, so anything the caller attached to them stays, and wires stepper buttons
 * that change the input through StepperMotion. Nothing is stored here: confirm and remove run the
 * caller's handlers, and cancel only dismisses.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The scrollable custom speed-limit dialog body: a stepper around the value
 * input, followed by the confirm, cancel and (for an existing limit) remove
 * actions.
 */
final class LimitCard {
    final Activity activity;
    /**
     * Picks between two styling variants throughout: when set, larger radii and a filled confirm
     * button; otherwise smaller radii and a tinted, outlined confirm button.
     */
    final boolean ios;
    final ServiceOverview overview;
    final int ink;
    final int accent;
    final int edge;

    LimitCard(Activity owner) {
        activity = owner;
        ios = AppStyle.enabled(activity);
        overview = new ServiceOverview(activity);
        ink = ThemeProfiles.ink(activity);
        // The accent is one of four fixed colours, chosen by the style flag and by
        // ThemeProfiles.day.
        accent = ios ? ThemeProfiles.day(activity) ? 0xFF186455 : 0xFFA2E7D4
                : ThemeProfiles.day(activity) ? 0xFF166294 : 0xFF9CDBFF;
        edge = overview.mix(ink, 0.26f);
    }

    static void show(Activity owner, Dialog dialog, LinearLayout card) {
        new LimitCard(owner).open(dialog, card);
    }

    /**
     * Rebuilds a speed-limit card in place: the card already carries the
     * consumer's input (its current value), confirm and remove controls.
     */
    void open(Dialog dialog, LinearLayout card) {
        // Precondition: children 0, 1 and 2 are the input, confirm and remove views. They are
        // captured before removeAllViews detaches them, then re-added below into new rows.
        EditText input = (EditText) card.getChildAt(0);
        TextView confirm = (TextView) card.getChildAt(1);
        TextView remove = (TextView) card.getChildAt(2);
        // Decided before any default is filled in. Text already present means an existing limit is
        // being edited, which keeps the value and adds the remove action.
        boolean existing = input.length() > 0;
        card.removeAllViews();
        // tr returns its Arabic argument when Arabic text is in use, so matching "ar" detects the
        // right-to-left case.
        boolean rtl = tr("ar", "en").equals("ar");
        card.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(15), dp(18), dp(14));
        card.setBackground(overview.surface(overview.mix(ink, ios ? 0.14f : 0.065f),
                overview.mix(ink, ios ? 0.075f : 0.065f), edge, ios ? 28 : 12));
        card.setFocusableInTouchMode(true);
        LinearLayout header = row();
        // An anonymous view draws the gauge symbol centred in its 32 by 36 dp box, at 26 dp in the
        // accent colour.
        header.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                AlertBannerSymbols.draw(canvas, "gauge", getWidth() / 2f, getHeight() / 2f, dp(26), accent);
            }
        }, dp(32), dp(36));
        TextView title = label(tr("حدّ السرعة المخصّص", "Custom speed limit"), 22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setPadding(dp(7), 0, dp(7), 0);
        header.addView(title);
        card.addView(header);
        LinearLayout controls = row();
        // Forced left-to-right so minus stays on the left and plus on the right in both languages.
        // The value row inside follows the language direction instead.
        controls.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
        controls.setPadding(dp(7), dp(7), dp(7), dp(7));
        controls.setBackground(overview.surface(overview.mix(ink, 0.035f), overview.mix(ink, 0.035f), edge, ios ? 36 : 12));
        LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(-1, -2);
        controlsParams.topMargin = dp(12);
        controlsParams.bottomMargin = dp(12);
        card.addView(controls, controlsParams);
        step(controls, input, -5);
        LinearLayout valueRow = row();
        valueRow.setGravity(Gravity.CENTER);
        valueRow.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // A new limit starts at 110, formatted by DistanceUnits.digits.
        if (!existing) input.setText(DistanceUnits.digits(activity, 110));
        input.setSingleLine();
        input.setSelectAllOnFocus(true);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(35);
        input.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's done action triggers confirm's click handler, so submitting from the
        // keyboard behaves like tapping confirm.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirm.performClick();
                return true;
            }
            return false;
        });
        input.setHint("");
        // The input has a fixed 74 by 54 dp size. The row around it takes the weight-1 space
        // between the two 48 dp steppers.
        valueRow.addView(input, dp(74), dp(54));
        TextView unit = label(DistanceUnits.label(activity, "كم/س", "km/h"), 16);
        unit.setPadding(dp(5), 0, dp(5), 0);
        unit.setSingleLine();
        valueRow.addView(unit, -2, -2);
        controls.addView(valueRow, new LinearLayout.LayoutParams(0, -2, 1));
        step(controls, input, 5);
        View separator = new View(activity);
        separator.setBackgroundColor(edge);
        card.addView(separator, -1, dp(1));
        LinearLayout actions = row();
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
        actionsParams.topMargin = dp(10);
        card.addView(actions, actionsParams);
        action(confirm, ios ? accent : overview.mix(accent, 0.18f), ios ? ControlColors.buttonInk(accent) : accent, ios ? 0 : accent, ios ? 24 : 8);
        actions.addView(confirm, -2, dp(48));
        TextView cancel = label(tr("إلغاء", "Cancel"), 17);
        action(cancel, overview.mix(ink, 0.05f), ink, edge, ios ? 24 : 8);
        cancel.setContentDescription("speed_custom_cancel");
        cancel.setOnClickListener(view -> dialog.dismiss());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-2, dp(48));
        cancelParams.setMarginStart(dp(8));
        actions.addView(cancel, cancelParams);
        // The weight-1 spacer pushes remove to the far end of the actions row.
        if (existing) {
            View spacer = new View(activity);
            actions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            remove.setText(tr("إزالة الحد", "Remove limit"));
            action(remove, Color.TRANSPARENT, ThemeProfiles.day(activity) ? 0xFF903C3C : 0xFFEFAAAA, 0, 8);
            actions.addView(remove, -2, dp(48));
        }

        // Must run before setContentView, because window features can't be requested once content
        // is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The scroller lets the card scroll when the window resizes for the keyboard.
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(card);
        dialog.setContentView(scroller);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The keyboard stays hidden when the dialog opens. Together with card.requestFocus below,
        // this leaves the input unfocused until it is tapped.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Width is 480 dp or the screen width minus 24 dp, whichever is smaller; a 360 dp-wide
        // screen gives 336 dp. Height wraps the content.
        window.setLayout(Math.min(dp(480), activity.getResources().getDisplayMetrics().widthPixels - dp(24)), -2);
        card.requestFocus();
        dialog.show();
    }

    /**
     * Styles a text view as a button. Zeroed minimum sizes let layout params and padding decide
     * its size, and the ripple draws over a surface built from fill, stroke and radius.
     */
    void action(TextView button, int fill, int text, int stroke, int radius) {
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(text);
        button.setTextSize(17);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(10), 0, dp(10), 0);
        GradientDrawable surface = overview.surface(fill, fill, stroke, radius);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(overview.mix(accent, 0.30f)), surface, null));
    }

    int dp(int value) {
        return overview.d(value);
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView label(String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(ink);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Adds one stepper button and hands StepperMotion a handler. The handler returns false when
     * the value would not change, and true after starting the roll animation.
     */
    void step(LinearLayout row, EditText input, int change) {
        TextView button = label(change > 0 ? "+" : "\u2212", 27);
        action(button, overview.mix(accent, 0.12f), accent, 0, ios ? 28 : 8);
        button.setTextSize(27);
        button.setContentDescription(change > 0 ? "speed_custom_plus" : "speed_custom_minus");
        StepperMotion.bind(button, input, activateStepper -> {
            int current;
            try {
                // Empty or non-numeric text falls back to 110 converted by DistanceUnits.speed.
                current = Integer.parseInt(input.getText().toString());
            } catch (NumberFormatException ignored) {
                current = DistanceUnits.speed(activity, 110);
            }
            // The value is clamped between the converted 5 and 260, and the sum is taken as long
            // so a huge typed number can't overflow. If the converted bounds are 5 and 260, then
            // 258 plus 5 gives 260, and a further press leaves 260 with no roll.
            int next = (int) Math.max(DistanceUnits.speed(activity, 5),
                    Math.min(DistanceUnits.speed(activity, 260), (long) current + change));
            if (current == next) return false;
            StepperMotion.roll(input, ReminderCalendar.digits(activity, next), change > 0, activateStepper);
            return true;
        });
        row.addView(button, dp(48), dp(48));
    }

    String tr(String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }
}
