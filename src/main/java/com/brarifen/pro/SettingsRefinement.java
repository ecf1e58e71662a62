/*
 * Rebuilds already-built settings views in place: it finds views by their content description,
 * moves them between parents, wraps them in toggles or help rows, and restyles them for the screen
 * size and font scale. The public entry points each take a finished view tree and change it. They
 * share the private find, panel, detach and styling helpers, and hold no state of their own. The
 * only state kept between calls is the editor's tag, which remembers whether the advanced
 * maintenance fields were open. Help is added once per row, since rowHelp first checks for an
 * existing help view.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Layout refinements for the settings spaces. */
final class SettingsRefinement {
    private SettingsRefinement() {}

    /** Adds help to the alert panels, puts secondary panels behind toggles, and replaces the raw sample. */
    static void alerts(Activity activity, LinearLayout left, LinearLayout right) {
        // panel returns null when the description is missing or the match is not a LinearLayout,
        // so each block below only runs on the shape it expects.
        LinearLayout driving = panel(left, "alerts_speed");
        if (driving != null) {
            headerHelp(activity, driving, "alert_road_help", "القيادة والطريق", "Driving and road",
                    "تجاوز السرعة يستخدم الحد الذي اخترته. تنبيه حدود الطريق يستخدم الحد المؤكد للطريق الحالي عند توفره.",
                    "Selected speed uses your threshold. Road alerts use the confirmed limit for the current road when available.");
            View speed = find(driving, "alert_delivery_speed");
            View road = find(driving, "alert_delivery_road");
            View custom = find(driving, "speed_limit_custom");
            // The custom limit text shrinks to 14sp only on compact displays; for example, a
            // screen 600dp wide at font scale 1.1 gives a threshold of 627, so the text is
            // reduced.
            if (custom instanceof TextView && compact(activity)) ((TextView) custom).setTextSize(14);
            describe(activity, speed, "حدود السرعة التي حددتها", "Your selected speed thresholds");
            describe(activity, road, "عند توفر حد مؤكد للطريق", "When a confirmed road limit is available");
        }

        // The first child of the health panel is dropped and replaced by a toggle, and everything
        // else starts hidden below it.
        collapse(activity, panel(right, "alerts_health"), "alerts_health_expand",
                "تنبيهات السيارة والحساسات", "Vehicle and sensor alerts");

        LinearLayout sounds = panel(right, "alerts_sounds");
        collapse(activity, sounds, "alerts_sounds_expand",
                "الأصوات وتكرار التنبيه", "Sounds and alert repeats");
        // This runs after collapse, so the panel's first child is now the toggle. headerHelp
        // therefore puts the help button on the same row as the toggle, and swapping these two
        // calls would hide the help inside the collapsed body instead.
        headerHelp(activity, sounds, "alert_repeat_help", "الأصوات وتكرار التنبيه",
                "Sounds and alert repeats",
                "تكرار التنبيه يحدد متى يمكن أن تسمعه مرة أخرى إذا استمر السبب. وطريقة التنبيه تُضبط لكل تنبيه على حدة.",
                "The repeat interval controls when an alert may play again if its condition continues. Delivery is set separately for each alert.");

        // If the preview panel is absent, find returns null for both lookups, so the null check on
        // sample skips the whole block.
        LinearLayout preview = panel(right, "alerts_preview");
        View sample = find(preview, "alert_preview_sample");
        View play = find(preview, "alert_preview_reset");
        if (sample != null && play instanceof TextView) {
            TextView button = (TextView) play;
            button.setText(tr(activity, "معاينة التنبيه", "Preview alert"));
            primary(activity, button);
            button.setMinHeight(dp(activity, 48));
            // The preview panel's first child and the sample view are hidden, which leaves the
            // restyled play button as the only visible control.
            View text = preview.getChildAt(0);
            if (text != null) text.setVisibility(View.GONE);
            sample.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }
    }

    /** Adds a help button with an explanation to the screen balance row. */
    static void balanceHelp(Activity activity, LinearLayout page) {
        rowHelp(activity, page, "screen_balance_open", "screen_balance_help",
                "موازنة الشاشة", "Screen balance",
                "اضبط مساحة الواجهة ومواضع الأشرطة والبطاقات لتناسب شاشتك. تُظهر المعاينة النتيجة قبل الحفظ.",
                "Set the dashboard area and the positions of bars and cards to fit your display. The preview shows your changes before saving.");
    }

    /** Replaces a panel's first child with a toggle that shows or hides the rest of its content. */
    private static void collapse(Activity activity, LinearLayout parent, String key,
            String arabic, String english) {
        // An empty or missing panel has no header to replace, so it is left as it is.
        if (parent == null || parent.getChildCount() == 0) return;
        // The old first child is thrown away, not reused; the toggle text takes its place.
        parent.removeViewAt(0);
        LinearLayout body = CarUi.column(activity);
        // Children are always taken from index 0 while the panel is non-empty, so their order is
        // kept. Each child's own layout params move with it into the new column.
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            parent.removeViewAt(0);
            body.addView(child, params);
        }
        // The body starts collapsed on every call, whatever state an earlier build had.
        body.setVisibility(View.GONE);
        String title = tr(activity, arabic, english);
        TextView toggle = ServiceSettingsUi.button(activity, title + "  ⌄", key, false, () -> {});
        // The no-op action given to button is replaced by this listener. Its state is read from
        // the body's visibility each time, so the arrow and the selected state always match what
        // is shown.
        toggle.setOnClickListener(view -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            toggle.setSelected(open);
            toggle.setText(title + (open ? "  ⌃" : "  ⌄"));
        });
        toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The toggle and then the body are appended to the now-empty panel, both at full width and
        // wrap height (-1 and -2).
        parent.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        parent.addView(body, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Compact means the width in dp is below 570 scaled up by font scale, never scaled down. At
     * font scale 1.3 the limit becomes 741dp, while at 0.9 it stays at 570dp.
     */
    private static boolean compact(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        return config.screenWidthDp < 570f * Math.max(1f, config.fontScale);
    }

    /**
     * Appends a small secondary-colour note to the row's first LinearLayout child only. Rows that
     * are null or not groups, or that have no such child, are left unchanged.
     */
    private static void describe(Activity activity, View row, String arabic, String english) {
        if (!(row instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (!(group.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout text = (LinearLayout) group.getChildAt(i);
            TextView note = UnifiedSettings.text(activity, tr(activity, arabic, english), 12, false);
            note.setTextColor(ThemeProfiles.sub(activity));
            text.addView(note);
            break;
        }
    }

    /** Puts the early notice and repeat fields behind a toggle button placed before the rules. */
    static void editorFields(Activity activity, LinearLayout editor,
            LinearLayout rules, TextView save) {
        // Slots match the keys by index, and a slot stays null when its input is missing or not
        // nested two LinearLayouts deep; showAdvanced skips null slots.
        ViewGroup[] rows = new ViewGroup[4];
        String[] keys = {"maintenance_lead_km", "maintenance_repeat_km",
                "maintenance_lead_days", "maintenance_repeat_months"};
        for (int i = 0; i < keys.length; i++) {
            View input = find(editor, keys[i]);
            // The row is taken to be the input's grandparent, which is the group whose visibility
            // is switched.
            if (input != null && input.getParent() instanceof LinearLayout && input.getParent().getParent() instanceof LinearLayout) {
                rows[i] = (ViewGroup) input.getParent().getParent();
            }
        }
        // The open state is kept in the editor's tag, so when this is called again on the same
        // editor it reopens in the state the user left it.
        boolean expanded = Boolean.TRUE.equals(editor.getTag());
        View existing = find(editor, "maintenance_advanced");
        // Any toggle from an earlier call is removed first, so repeated calls never stack
        // duplicate toggles.
        if (existing != null) detach(existing);
        TextView toggle = ServiceSettingsUi.button(activity, "", "maintenance_advanced", false, () -> {});
        toggle.setTextSize(16);
        toggle.setMinHeight(dp(activity, 48));
        // Opening asks the screen to bring the toggle into view, so the newly shown fields below
        // it are reachable. Closing does not scroll.
        toggle.setOnClickListener(view -> {
            boolean open = !Boolean.TRUE.equals(editor.getTag());
            editor.setTag(open);
            showAdvanced(activity, toggle, rows, open);
            if (open) toggle.requestRectangleOnScreen(new Rect(0, 0, toggle.getWidth(), toggle.getHeight()));
        });
        // Inserting at the index of rules puts the toggle directly above the rules list; rules
        // must already be a child of editor.
        editor.addView(toggle, editor.indexOfChild(rules), new LinearLayout.LayoutParams(-1, -2));
        showAdvanced(activity, toggle, rows, expanded);
        // Every child of rules is cast to TextView, so a child of any other type would throw here.
        for (int i = 0; i < rules.getChildCount(); i++) {
            TextView rule = (TextView) rules.getChildAt(i);
            rule.setTextSize(14);
            rule.setMaxLines(2);
            rule.setMinHeight(dp(activity, 48));
        }
        save.setTextSize(16);
    }

    private static void showAdvanced(Activity activity, TextView toggle, ViewGroup[] rows,
            boolean open) {
        // The rows, the dividers before them, the selected state and the arrow glyph are all set
        // from the one open flag, so they never get out of step.
        toggle.setSelected(open);
        toggle.setText(tr(activity, "التنبيه المبكر والتكرار", "Early notice and repeats")
                + (open ? "  ⌃" : "  ⌄"));
        for (ViewGroup row : rows) {
            if (row != null && row.getParent() instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) row.getParent();
                int index = parent.indexOfChild(row);
                // A plain View just before the row is its divider and follows the row's visibility.
                if (index > 0 && parent.getChildAt(index - 1).getClass() == View.class) {
                    parent.getChildAt(index - 1).setVisibility(open ? View.VISIBLE : View.GONE);
                }
                row.setVisibility(open ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static void detach(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * A depth-first, pre-order search that checks the root itself first and returns the first
     * match. A null root returns null, so calls on missing panels can be chained safely.
     */
    private static View find(View root, String contentDescription) {
        if (root == null) return null;
        if (contentDescription.equals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // An earlier sibling's subtree is searched completely before later siblings, so
                // with duplicate descriptions the one nearest the top of the tree wins.
                View found = find(group.getChildAt(i), contentDescription);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Styles the save button in the editor footer. */
    static void editorFooter(Activity activity, View footer) {
        View save = find(footer, "maintenance_save");
        if (save != null) formatSave(activity, save);
    }

    /** Moves the save button into the action row next to a new cancel button. */
    static void editorHeader(Activity activity, LinearLayout page, View title,
            LinearLayout actions, View onCancel) {
        // The given view is taken out of its current parent and placed in the action row after the
        // new cancel button. It must already have a parent, because detach casts that parent.
        detach(title);
        TextView cancel = ServiceSettingsUi.button(activity, tr(activity, "إلغاء", "Cancel"),
                "maintenance_editor_cancel", false, onCancel::performClick);
        // Cancel wraps its content width at a fixed 50dp height, and forwards its click to the
        // given view through performClick.
        actions.addView(cancel, new LinearLayout.LayoutParams(-2, dp(activity, 50)));
        actions.addView(title);
        // formatSave makes the moved view fill the space left in the row (width 0, weight 1) with
        // an 8dp gap after cancel.
        formatSave(activity, title);
        resetScroll(page);
    }

    /**
     * The params are LinearLayout ones, so the view must sit in a LinearLayout for the weight to
     * apply.
     */
    private static void formatSave(Activity activity, View save) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity, 50), 1f);
        params.setMarginStart(dp(activity, 8));
        save.setLayoutParams(params);
        if (save instanceof TextView) {
            TextView button = (TextView) save;
            button.setTextSize(17);
            primary(activity, button);
        }
    }

    /**
     * Fills the button with the accent colour and chooses text colour for contrast with that
     * accent.
     */
    private static void primary(Activity activity, TextView button) {
        int accent = InterfaceSettingsTabs.accent(activity);
        button.setBackground(MaintenancePanel.shape(activity, accent, accent));
        button.setTextColor(ControlColors.buttonInk(accent));
    }

    /**
     * Walks up through the ancestors to the nearest ScrollView and scrolls it to the top. If there
     * is no ScrollView ancestor, nothing happens.
     */
    static void resetScroll(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View child = (View) parent;
            if (child instanceof ScrollView) {
                child.scrollTo(0, 0);
                return;
            }
            parent = child.getParent();
        }
    }

    /** Adds a help button with an explanation to the background road alerts row. */
    static void roadHelp(Activity activity, LinearLayout forms) {
        rowHelp(activity, forms, "road_background", "road_background_help",
                "تنبيهات الطريق في الخلفية", "Background road alerts",
                "يسمح هذا الخيار بتنبيهات الطريق أثناء استخدام تطبيق آخر عند توفر إذن الموقع وحد سرعة مؤكد.",
                "This allows road alerts while you use another app, when location permission and a confirmed limit are available.");
    }

    /** Adds an essential explanation to an existing setting row rather than text to every control. */
    private static void rowHelp(Activity activity, LinearLayout parent, String rowKey, String helpKey,
            String arabicTitle, String englishTitle, String arabicBody, String englishBody) {
        // Adds help to one row found by description. This is the shared step behind balanceHelp
        // and roadHelp.
        View row = find(parent, rowKey);
        // Rows that are missing or not LinearLayouts are skipped, and so are rows that already
        // hold the help key, which keeps repeated calls from adding a second button.
        if (!(row instanceof LinearLayout) || find(row, helpKey) != null) return;
        LinearLayout rowView = (LinearLayout) row;
        AlertGuide.help(activity, rowView, helpKey, tr(activity, arabicTitle, englishTitle),
                tr(activity, arabicBody, englishBody));
        // Whatever child is last in the row after the help call is set to a 48dp square.
        View save = rowView.getChildAt(rowView.getChildCount() - 1);
        if (save != null) {
            ViewGroup.LayoutParams params = save.getLayoutParams();
            params.width = params.height = dp(activity, 48);
            save.setLayoutParams(params);
        }
    }

    /** Moves the add button into the footer and adds a panel with odometer and history rows. */
    static void maintenanceHome(MaintenanceUi.Sheet sheet) {
        // Reads the sheet's activity, content and footer directly, so the sheet must already be
        // built.
        Activity activity = sheet.activity;
        View add = find(sheet.content, "maintenance_add");
        // The add button is moved into the footer with weight 1 and restyled as primary. Views
        // that are missing or not TextViews stay where they are.
        if (add instanceof TextView) {
            detach(add);
            sheet.footer.addView(add, new LinearLayout.LayoutParams(0, dp(activity, 50), 1f));
            primary(activity, (TextView) add);
        }
        LinearLayout panel = ServiceSettingsUi.panel(activity, "بيانات الصيانة",
                "Service details", "calendar");
        // A negative reading means no odometer value exists, and the row then asks for one instead
        // of showing a distance.
        long mileage = MaintenanceStore.load(activity, sheet.model).reading();
        // Otherwise the stored reading is converted for display, formatted as digits, and given a
        // unit label marked as estimated.
        String value = mileage < 0 ? tr(activity, "أدخل قراءة عداد السيارة", "Enter the vehicle odometer")
                : DistanceUnits.digits(activity, DistanceUnits.display(activity, mileage))
                + DistanceUnits.label(activity, " كم · تقديري", " km · estimated");
        ServiceSettingsUi.row(activity, panel, "maintenance_quick_mileage",
                tr(activity, "قراءة العداد", "Odometer"), value,
                ServiceSettingsUi.value(activity, tr(activity, "تصحيح", "Correct")), sheet::odometer);
        // Called after the odometer row is added, yet it still wraps child 0, the panel's own
        // header, so the help sits next to the panel title and not next to the row.
        headerHelp(activity, panel, "maintenance_mileage_help", "قراءة العداد", "Odometer",
                "أدخل الرقم الظاهر على عداد سيارتك. بعد ذلك يضيف MyCar المسافة التي يسجلها، لذلك تقدر تصحّح القراءة عند الحاجة.",
                "Enter the reading on your vehicle. MyCar adds the distance it records, and you can correct the reading whenever needed.");
        ServiceSettingsUi.row(activity, panel, "maintenance_quick_history",
                tr(activity, "السجل والنسخ الاحتياطي", "History and backup"), null,
                ServiceSettingsUi.value(activity, tr(activity, "‹", "›")), sheet::more);
        // The new panel is appended last in the content with a 12dp gap above it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(activity, 12);
        sheet.content.addView(panel, params);
    }

    /**
     * Narrows find to LinearLayout matches so callers can add children without casting.
     */
    private static LinearLayout panel(LinearLayout page, String description) {
        View found = find(page, description);
        return found instanceof LinearLayout ? (LinearLayout) found : null;
    }

    /** Puts a panel's first child in a row together with a help button. */
    private static void headerHelp(Activity activity, LinearLayout panel, String helpKey,
            String arabicTitle, String englishTitle, String arabicHelp, String englishHelp) {
        // Missing or empty panels are skipped. Unlike rowHelp there is no check for existing help,
        // so calling this twice nests the header again.
        if (panel == null || panel.getChildCount() == 0) return;
        View legacyTag = panel.getChildAt(0);
        panel.removeViewAt(0);
        LinearLayout title = CarUi.column(activity);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // The header takes the leftover width (width 0, weight 1), which pushes the help control
        // to the end of the row.
        title.addView(legacyTag, new LinearLayout.LayoutParams(0, -2, 1f));
        AlertGuide.help(activity, title, helpKey, tr(activity, arabicTitle, englishTitle),
                tr(activity, arabicHelp, englishHelp));
        // The new row goes back in at index 0, so the header keeps its place above the rest of the
        // panel.
        panel.addView(title, 0, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Uses two columns only where there is enough landscape width to read them comfortably. */
    static void layoutAlerts(Activity activity, LinearLayout page, LinearLayout left,
            LinearLayout right) {
        // Stacks the columns when the width is below 850dp or the font scale is 1.35 or more. For
        // example, 900dp at scale 1.4 still stacks, while 900dp at scale 1.0 gets two columns.
        if (activity.getResources().getConfiguration().screenWidthDp < 850
                || activity.getResources().getConfiguration().fontScale >= 1.35f) {
            page.addView(left, new LinearLayout.LayoutParams(-1, -2));
            page.addView(right, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        LinearLayout columns = CarUi.column(activity);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        columns.setGravity(Gravity.TOP);
        // Baseline alignment is turned off so each column is aligned by its top, not by the first
        // line of text in its children.
        columns.setBaselineAligned(false);
        // Both columns have width 0 and weight 1, so they split the width equally apart from the
        // 12dp gap before the right column.
        columns.addView(left, new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -2, 1f);
        rightParams.setMarginStart(dp(activity, 12));
        columns.addView(right, rightParams);
        page.addView(columns, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Styles the sheet and pads its bottom by the part hidden below the visible window frame. */
    static void sheetAppearance(MaintenanceUi.Sheet sheet) {
        // Reads the sheet's root and title, so it must run after the sheet is built.
        Activity activity = sheet.activity;
        LinearLayout root = sheet.root;
        root.setBackgroundColor(SettingsStyle.base(activity));
        // The subtitle is taken to be the second child of the title's parent, and it is only
        // restyled when that child is a TextView.
        if (sheet.title.getParent() instanceof ViewGroup) {
            View subtitle = ((ViewGroup) sheet.title.getParent()).getChildAt(1);
            if (subtitle instanceof TextView) {
                TextView text = (TextView) subtitle;
                text.setTextColor(ThemeProfiles.sub(activity));
                text.setTextSize(14);
            }
        }
        // The starting bottom padding is kept so the extra padding is added to it rather than
        // built up over repeated layouts.
        int basePadding = root.getPaddingBottom();
        Rect visible = new Rect();
        int[] location = new int[2];
        // This runs on every global layout for as long as the root's tree observer lives, so the
        // padding follows window changes such as an on-screen keyboard.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            root.getWindowVisibleDisplayFrame(visible);
            root.getLocationOnScreen(location);
            // Overlap is how far the root's bottom edge on screen goes past the visible frame. For
            // example, a top of 100 and a height of 700 against a frame bottom of 760 give 40.
            int overlap = location[1] + root.getHeight() - visible.bottom;
            int padding = basePadding + Math.min(dp(activity, 64), Math.max(0, overlap));
            // Padding is set only when it changes, because setting it starts another layout that
            // would run this listener again.
            if (root.getPaddingBottom() != padding) {
                root.setPadding(root.getPaddingLeft(), root.getPaddingTop(),
                        root.getPaddingRight(), padding);
            }
        });
    }

    /** Uses shorter, icon-free single-line tab labels on compact displays. */
    static void sheetTabs(Activity activity, LinearLayout tabs) {
        // Does nothing outside compact displays, using the same width and font-scale rule as
        // compact.
        if (!compact(activity)) return;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Every tab must be a TextView. Only the first tab is renamed, but all of them lose
            // their icons and truncate at the end to one line.
            TextView tab = (TextView) tabs.getChildAt(i);
            if (i == 0) tab.setText(tr(activity, "القيادة", "Driving"));
            tab.setCompoundDrawablesRelative(null, null, null, null);
            tab.setTextSize(15);
            tab.setSingleLine(true);
            tab.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /** On narrow screens or large fonts, stacks the delivery choices vertically with 16sp text. */
    static void deliveryChoices(Activity activity, LinearLayout group) {
        // Leaves the horizontal layout only when the width is at least 520dp and the font scale is
        // no more than 1.2. A 500dp screen, or a 600dp screen at scale 1.3, is stacked.
        if (activity.getResources().getConfiguration().screenWidthDp >= 520
                && activity.getResources().getConfiguration().fontScale <= 1.2f) return;
        group.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Each choice becomes a full-width, 48dp-tall wrapped row; children must be TextViews.
            TextView choice = (TextView) group.getChildAt(i);
            choice.setSingleLine(false);
            choice.setTextSize(16);
            choice.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(activity, 48)));
        }
    }

    /** Styles a delivery label as a centered, width-limited chip. */
    static void deliveryLabel(Activity activity, TextView view) {
        // The chip's two colours mix the base colour with the ink colour at weights 0.06 and 0.25.
        int ink = ThemeProfiles.ink(activity);
        int base = SettingsStyle.base(activity);
        view.setBackground(MaintenancePanel.shape(activity, UnifiedSettings.blend(base, ink, 0.06f),
                UnifiedSettings.blend(base, ink, 0.25f)));
        view.setGravity(Gravity.CENTER);
        view.setTextColor(InterfaceSettingsTabs.accent(activity));
        view.setTextSize(14);
        // Below 420dp the chip is limited to 112dp wide, and otherwise to 142dp.
        boolean narrow = activity.getResources().getConfiguration().screenWidthDp < 420;
        view.setMaxWidth(dp(activity, narrow ? 112 : 142));
        view.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
    }

    /**
     * Thin wrappers so every dp conversion and language choice here goes through CarUi.
     */
    private static int dp(Activity activity, int value) { return CarUi.dp(activity, value); }
    private static String tr(Activity activity, String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
