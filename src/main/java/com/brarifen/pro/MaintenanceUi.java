/*
 * Builds the vehicle reminder screens in code: a compact summary panel for a settings page and a
 * full-screen dialog sheet with Driving, Maintenance and Documents tabs. Sheet owns the dialog and
 * switches views by clearing and refilling its content and footer containers. Every write follows
 * the same order: load the profile from MaintenanceStore, change it there, call
 * MaintenanceAlerts.refresh, then rebuild with home(). Editor keeps the form state (kind index,
 * trigger mode, chosen date) and rebuilds its fields whenever the mode or date changes. Static
 * helpers turn an entry and an odometer reading into remaining-distance and days-left text and
 * build the clickable entry rows.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class MaintenanceUi {
    /**
     * AR, EN and SYMBOLS are indexed by a kind's position in MaintenanceStore.KINDS, as returned by
     * index(kind), so they must list kinds in the same order and have at least KINDS.length
     * entries.
     */
    private static final String[] AR = { "زيت المحرك وفلتر الزيت", "فلتر الهواء", "فلتر المكيّف", "الإطارات",
            "فحص الفرامل", "الفحص الدوري", "التأمين", "استمارة السيارة", "مخصص" };
    private static final String[] EN = { "Engine oil and filter", "Air filter", "Cabin filter", "Tires",
            "Brake inspection", "Periodic inspection", "Insurance", "Registration", "Custom" };
    private static final String[] SYMBOLS = { "oil", "filter", "filter", "tire", "brakes", "calendar", "shield",
            "calendar", "bell" };

    private static TextView text(Activity a, String value, int sp, boolean strong) {
        return UnifiedSettings.text(a, value, sp, strong);
    }

    /**
     * Baseline alignment is off so children with different text sizes are centred vertically
     * rather than lined up on their text baselines.
     */
    private static LinearLayout row(Activity a) {
        LinearLayout layout = CarUi.column(a);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBaselineAligned(false);
        return layout;
    }

    /**
     * Adds the mileage card, then a panel that lists at most three upcoming reminders. The list is
     * rebuilt when the full sheet opened from its button is dismissed, so changes made there
     * appear without reopening the page.
     */
    static void summary(Activity a, LinearLayout content) {
        UnitMileageCard.add(a, content);
        LinearLayout panel = ServiceSettingsUi.panel(a, "تنبيهات السيارة", "Vehicle alerts", "calendar");
        panel.setContentDescription("maintenance_summary");
        LinearLayout items = CarUi.column(a);
        panel.addView(items);

        // The lambda reloads the profile on every run, so each re-render reflects whatever was
        // saved since the last one.
        Runnable render = () -> {
            items.removeAllViews();
            MaintenanceStore.Profile profile = MaintenanceStore.load(a);
            List<MaintenanceStore.Entry> upcoming = MaintenanceStore.upcoming(profile, System.currentTimeMillis());
            if (upcoming.isEmpty()) {
                items.addView(label(a, tr(a, "أضف مواعيد الزيت والفلاتر والإطارات والفحص والتأمين",
                        "Add oil, filters, tires, inspection and insurance reminders"), false));
            } else {
                // Only the first three upcoming entries are shown, and the null open action leaves
                // these summary rows non-clickable.
                for (int index = 0; index < Math.min(3, upcoming.size()); index++)
                    entryRow(a, items, profile, upcoming.get(index), null);
            }
        };
        render.run();
        // The Dialog returned by VehicleMaintenanceEntry.open gets a dismiss listener that reruns
        // render to refresh this panel.
        button(a, panel, tr(a, "فتح تنبيهات السيارة", "Open vehicle alerts"), "maintenance_open", false,
                () -> VehicleMaintenanceEntry.open(a).setOnDismissListener(d -> render.run()));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; this file uses them as raw numbers
        // throughout.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(a, 14);
        content.addView(panel, lp);
    }

    /**
     * One fixed model id gets a fixed display name. Any other model uses the vehicle_title
     * preference from the "mycar_pro" store, or, when that is empty, the model id with underscores
     * turned into spaces, so "some_car" becomes "some car".
     */
    static String vehicleName(Context c, String model) {
        if ("taurus_2015".equals(model)) return tr(c, "فورد تورس ٢٠١٥", "Ford Taurus 2015");
        SharedPreferences sp = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        String custom = sp.getString("vehicle_title", "");
        return custom.isEmpty() ? model.replace('_', ' ') : custom;
    }

    /**
     * Wide layout needs landscape, at least 660 dp of width, and a font scale below 1.35. For
     * example, 1280×720 px at density 1.5 is about 853 dp and counts as wide; at density 2.0 it is
     * 640 dp and does not.
     */
    private static boolean wide(Activity a) { android.util.DisplayMetrics m = a.getResources().getDisplayMetrics();
        return m.widthPixels > m.heightPixels && m.widthPixels / m.density >= 660f
                && a.getResources().getConfiguration().fontScale < 1.35f; }

    /**
     * Sheet holds the open dialog and its fixed frame: a header with title and back arrow, a
     * scrolling content column and a fixed footer row. home, detail, more and Editor all draw into
     * content and footer after clearing them.
     */
    final static class Sheet {
        final Dialog dialog;
        final Activity activity;
        final LinearLayout root;
        final LinearLayout content;
        final LinearLayout footer;
        final TextView title;
        final TextView back;
        final String model;
        /**
         * 0 is Driving and sensors, 1 is Maintenance, 2 is Documents. The sheet opens on
         * Maintenance, and Editor reads this value to pick the default kind and trigger mode.
         */
        int tab = 1;

        Sheet(Activity a, String model) {
            this.activity = a; this.model = model; dialog = new Dialog(a);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            root = CarUi.column(a);
            root.setBackground(ServiceSettingsUi.surface(a, false));
            root.setPadding(dp(a, wide(a) ? 28 : 16), dp(a, 16), dp(a, wide(a) ? 28 : 16), dp(a, 14));
            root.setBackgroundColor(0xFF041D20);

            LinearLayout head = row(a);
            LinearLayout titles = CarUi.column(a);
            title = text(a, DistanceUnits.label(a, "تنبيهات السيارة", "Vehicle alerts"), wide(a) ? 50 : 30, true);
            title.setTextColor(0xFFF6FAF7);
            title.setContentDescription("maintenance_title");
            titles.addView(title);
            TextView model2 = text(a, vehicleName(a, model), wide(a) ? 28 : 20, false);
            model2.setTextColor(0xFFD5E4E0); titles.addView(model2);
            // The titles column gets weight 1 so it takes all width left over by the fixed 52 dp
            // back arrow.
            head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
            back = text(a, "←", 32, false);
            back.setGravity(Gravity.CENTER); back.setTextColor(0xFFF2FFF9);
            back.setContentDescription("maintenance_close");
            // The back arrow closes the sheet on the home page and returns home from any sub-page.
            ActionInk.bind(back); back.setOnClickListener(v -> {
                // The home page is recognised only by the title text, because every sub-page
                // overwrites the title. A sub-page that set this same title would make the arrow
                // close the dialog.
                if (title.getText().toString().equals(DistanceUnits.label(a,
                        "تنبيهات السيارة", "Vehicle alerts"))) dialog.dismiss();
                else home();
            });
            head.addView(back, new LinearLayout.LayoutParams(dp(a, 52), dp(a, 52)));
            root.addView(head);

            ScrollView scroll = new ScrollView(a); AppsUi.hideIndicator(scroll); scroll.setFillViewport(false);
            content = CarUi.column(a); scroll.addView(content);
            // Zero height with weight 1 makes the scroll area fill the space between header and
            // footer, so the footer stays visible at the bottom.
            root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            footer = row(a); root.addView(footer);
            dialog.setContentView(root);
        }

        void show() {
            // Content is built before the dialog is shown. Window settings are applied only after
            // show, and are skipped if the dialog has no window.
            home(); dialog.show(); Window w = dialog.getWindow(); if (w == null) return;
            activity.getResources().getDisplayMetrics();
            w.setBackgroundDrawableResource(android.R.color.transparent);
            // ADJUST_RESIZE shrinks the window above the soft keyboard so the footer stays
            // reachable; ALWAYS_HIDDEN keeps the keyboard closed when the sheet opens.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            SystemBars.applyDialog(activity, dialog);
            // Window size is set to match parent in both directions, which makes the sheet full
            // screen.
            SettingsRefinement.sheetAppearance(this); w.setLayout(-1, -1); }

        /**
         * Rebuilds the whole home view from a fresh profile load: the tab bar, then either the
         * driving settings or a reminder card for the current tab. Every save, back and tab change
         * returns here.
         */
        void home() {
            title.setText(DistanceUnits.label(activity, "تنبيهات السيارة", "Vehicle alerts"));
            // The close description is restored because sub-pages relabel the back arrow.
            back.setContentDescription("maintenance_close");
            content.removeAllViews(); footer.removeAllViews();
            MaintenanceStore.Profile profile = MaintenanceStore.load(activity, model);

            String[] names = { "القيادة والحساسات", "الصيانة", "الوثائق" },
                     english = { "Driving and sensors", "Maintenance", "Documents" };
            LinearLayout tabs = row(activity); AppStyle.segmentBar(activity, tabs);
            for (int index = 0; index < names.length; index++) {
                String label = DistanceUnits.label(activity, names[index], english[index]);
                TextView view = text(activity, label, 16, true); view.setGravity(Gravity.CENTER);
                view.setSelected(index == tab);
                // With flat style on, unselected tabs get segment backgrounds and no icons;
                // otherwise they get surface backgrounds plus icon labels.
                boolean flat = AppStyle.enabled(activity);
                view.setBackground(index == tab ? InterfaceSettingsTabs.selectedSurface(activity)
                    : (flat ? AppStyle.segment(activity, false, false)
                        : SettingsStyle.surface(activity, false)));
                int ink = index == tab ? InterfaceSettingsTabs.accent(activity) : ThemeProfiles.ink(activity);
                view.setTextColor(ink);
                if (!flat) InterfaceSettingsTabs.iconLabel(activity, view, label, index == 0 ? "gauge"
                    : index == 1 ? "calendar" : "shield", ink);
                view.setContentDescription("maintenance_tab_" + index);
                // The loop index is copied to a final local so each click lambda keeps its own tab
                // number.
                int selected = index;
                ActionInk.bind(view); view.setOnClickListener(v -> {
                    // The scroll is reset after the rebuild so a newly chosen tab starts at the
                    // top instead of keeping the old scroll offset.
                    tab = selected; home(); SettingsRefinement.resetScroll(content);
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(activity, 50), 1);
                lp.setMargins(dp(activity, 2), 0, dp(activity, 2), 0);
                tabs.addView(view, lp);
            }
            LinearLayout.LayoutParams tabsLp = new LinearLayout.LayoutParams(-1, -2);
            tabsLp.setMargins(0, dp(activity, 14), 0, dp(activity, 18));
            content.addView(tabs, tabsLp);
            ServiceOverview.chrome(activity, back, title, tabs, tab);
            SettingsRefinement.sheetTabs(activity, tabs);

            // The driving tab hands the content area to AlertSettingsUi and returns, so it has no
            // reminder card or add button.
            if (tab == 0) { AlertSettingsUi.driving(activity, content); return; }
            // The live odometer and tracking labels fill in and refresh while they are on screen.
            // The listener comes first, so a rebuild into the open sheet starts the refresh too.
            TextView odometer = text(activity, "", wide(activity) ? 28 : 20, true), status = text(activity, "", 15, false);
            odometer.addOnAttachStateChangeListener(new RunWhileAttached(this,
                    new OdometerTicker(this, odometer, status)));
            content.addView(odometer); content.addView(status);

            LinearLayout card = card(tab == 1
                    ? DistanceUnits.label(activity, "الصيانة القادمة", "Upcoming service")
                    : DistanceUnits.label(activity, "الوثائق القادمة", "Upcoming renewals"));
            boolean rendered = false;
            for (MaintenanceStore.Entry entry : MaintenanceStore.upcoming(profile, System.currentTimeMillis())) {
                // The Documents tab shows only document kinds and the Maintenance tab shows only
                // the others; an entry is skipped when isDocument differs from tab == 2.
                if (MaintenanceStore.isDocument(entry.kind) != (tab == 2)) continue;
                // Rows here open the detail view, unlike the non-clickable rows in the summary and
                // history.
                entryRow(activity, card, profile, entry, () -> detail(entry)); rendered = true;
            }
            // The placeholder appears only if no upcoming entry matched the current tab.
            if (!rendered) card.addView(label(activity,
                    DistanceUnits.label(activity, "لا توجد تذكيرات مضافة", "No reminders yet"), false));
            TextView add = ServiceSettingsUi.button(activity, DistanceUnits.label(activity,
                    "إضافة تذكير  +", "Add reminder  +"), "maintenance_add", true, () -> editor(null));
            MaintenancePanel.prominent(activity, add, true); add.setTextSize(wide(activity) ? 28 : 20);
            card.addView(add);
            ServiceOverview.style(activity, card, add);
            ReminderList.mount(this, card);
            SettingsRefinement.maintenanceHome(this);
        }

        /**
         * Returns a rounded, outlined panel whose first child is the heading. Editor.modeHelp
         * depends on that order when it moves the heading into a row.
         */
        LinearLayout card(String heading) {
            LinearLayout panel = CarUi.column(activity);
            panel.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 14));
            android.graphics.drawable.GradientDrawable c = new android.graphics.drawable.GradientDrawable();
            c.setColor(0xFF102E31); c.setCornerRadius(dp(activity, 16));
            c.setStroke(dp(activity, 1), 0xFF416064); panel.setBackground(c);
            TextView h = text(activity, heading, wide(activity) ? 35 : 23, true); h.setTextColor(0xFFEDF7F4);
            panel.addView(h); ReminderFormStyle.panel(activity, panel); return panel;
        }

        /**
         * Replaces the content with one entry's status text and its Edit and Remind-later buttons.
         * The footer gets Completed/Renewed (wording by document kind) and Back.
         */
        void detail(MaintenanceStore.Entry entry) {
            content.removeAllViews(); footer.removeAllViews();
            title.setText(title(activity, entry));
            LinearLayout card = ServiceSettingsUi.panel(activity, title(activity, entry), title(activity, entry), "calendar");
            // The status is built from a fresh odometer reading, not the reading held when the
            // list was drawn.
            card.addView(label(activity, MaintenanceUi.detail(activity, entry,
                    MaintenanceStore.load(activity, model).reading()), false));
            button(activity, card, DistanceUnits.label(activity, "تعديل الموعد", "Edit reminder"),
                    "maintenance_edit", false, () -> editor(entry));
            button(activity, card, DistanceUnits.label(activity, "ذكّرني لاحقًا", "Remind me later"),
                    "maintenance_snooze", false, () -> complete(entry, false));
            content.addView(card);
            addButton(activity, footer, DistanceUnits.label(activity,
                    MaintenanceStore.isDocument(entry.kind) ? "تم التجديد" : "تمت الصيانة",
                    MaintenanceStore.isDocument(entry.kind) ? "Renewed" : "Service completed"),
                    "maintenance_complete", true, () -> complete(entry, true));
            addButton(activity, footer, DistanceUnits.label(activity, "رجوع", "Back"),
                    "maintenance_detail_back", false, this::home); ReminderFormStyle.form(activity, root);
        }

        /**
         * done=true records completion; done=false is used by the Remind-later button. If resolve
         * throws, only a toast is shown and the current view stays, because home() is never
         * reached.
         */
        void complete(MaintenanceStore.Entry entry, boolean done) {
            try { MaintenanceStore.resolve(activity, model, entry.id, done);
                MaintenanceAlerts.refresh(activity); home();
            } catch (RuntimeException e) { message(activity, "تعذّر حفظ التغيير", "Unable to save changes"); }
        }

        /**
         * A new reminder starts at the kind picker; an existing one goes straight to the form with
         * its saved values.
         */
        void editor(final MaintenanceStore.Entry original) { final Editor editor = new Editor(this, original);
            if (original == null) editor.choose(); else editor.render(); }

        /**
         * Shows completed entries (done > 0) as plain rows, a button that opens the older reminder
         * list in its own dialog, and the backup state with export and restore actions that return
         * to home when finished.
         */
        void more() {
            content.removeAllViews(); footer.removeAllViews();
            title.setText(DistanceUnits.label(activity, "السجل والنسخ الاحتياطي", "History and backups"));
            MaintenanceStore.Profile profile = MaintenanceStore.load(activity, model);
            LinearLayout card = card(DistanceUnits.label(activity, "السجل والنسخ الاحتياطي", "History and backups"));
            for (MaintenanceStore.Entry entry : profile.entries)
                if (entry.done > 0L) entryRow(activity, card, profile, entry, null);
            button(activity, card, DistanceUnits.label(activity,
                    "التذكيرات السابقة والخاصة", "Earlier and personal reminders"),
                "maintenance_legacy", false, () -> { final LinearLayout rows = CarUi.column(activity);
                    // The legacy dialog is created after its rows are filled, and its Back button
                    // is added afterwards so it can refer to legacy::dismiss.
                    VehicleReminders.add(activity, rows); final Dialog legacy = MaintenancePanel.dialog(activity, rows, 620);
                    button(activity, rows, DistanceUnits.label(activity, "رجوع", "Back"),
                            "maintenance_legacy_back", false, legacy::dismiss);
                    MaintenancePanel.fit(activity, legacy, rows, 620); });
            card.addView(label(activity, DistanceUnits.label(activity,
                    "حفظ المعلومات", "Data backup"), true));
            // A lastBackup of 0 means no export has been recorded, so the on-device message
            // replaces the date.
            card.addView(label(activity, profile.lastBackup == 0L
                    ? DistanceUnits.label(activity, "محفوظ تلقائيًا على المسجل", "Saved on this device")
                    : DistanceUnits.label(activity, "آخر نسخة · ", "Latest backup · ")
                        + ReminderCalendar.displayDate(activity, profile.lastBackup), false));
            LinearLayout actions = row(activity);
            addButton(activity, actions, DistanceUnits.label(activity, "حفظ نسخة", "Export backup"),
                    "maintenance_export", false, () -> MaintenanceBackup.pick(activity, model, true, this::home));
            addButton(activity, actions, DistanceUnits.label(activity, "استعادة نسخة", "Restore backup"),
                    "maintenance_import", false, () -> MaintenanceBackup.pick(activity, model, false, this::home));
            card.addView(actions); content.addView(card);
            addButton(activity, footer, DistanceUnits.label(activity, "رجوع", "Back"),
                    "maintenance_more_back", false, this::home);
        }

        /**
         * Opens a small dialog for entering the current odometer reading. It also links to the
         * history view, closing this dialog before switching the sheet to more().
         */
        void odometer() {
            LinearLayout card = MaintenancePanel.create(activity, "قراءة عداد السيارة",
                    "Vehicle odometer", "gauge");
            final EditText input = input(activity, "maintenance_mileage_input", true);
            long current = MaintenanceStore.load(activity, model).reading();
            // The field is prefilled only when a reading exists; a negative reading means none has
            // been entered.
            if (current >= 0L) input.setText(DistanceUnits.odometer(input, current));
            card.addView(label(activity, DistanceUnits.label(activity,
                    "قراءة العداد الحالية بالكيلومتر", "Current odometer in km"), false));
            card.addView(input);
            // A one-slot array lets the button lambdas reach the dialog, which is created only
            // after the buttons are added.
            final Dialog[] dialogs = new Dialog[1];
            button(activity, card, DistanceUnits.label(activity, "حفظ", "Save"),
                    "maintenance_mileage_save", true, () -> {
                        long value = DistanceUnits.read(input);
                        // DistanceUnits.read gives a negative value for input it cannot use, so
                        // the dialog stays open with a field error.
                        if (value < 0L) {
                            input.setError(DistanceUnits.label(activity, "أدخل قراءة صحيحة", "Enter a valid reading"));
                            return;
                        }
                        try {
                            // The reading is written only when the user changed the prefilled
                            // text, so pressing Save on an unchanged value stores nothing but
                            // still refreshes alerts and closes.
                            if (!DistanceUnits.unedited(input)) MaintenanceStore.correct(activity, model, value);
                            MaintenanceAlerts.refresh(activity);
                            dialogs[0].dismiss(); home();
                        } catch (RuntimeException e) {
                            message(activity, "تعذّر حفظ القراءة", "Unable to save odometer");
                        }
                    });
            button(activity, card, DistanceUnits.label(activity, "السجل والنسخ الاحتياطي",
                    "History and backups"), "maintenance_more", false, () -> { dialogs[0].dismiss(); more(); });
            dialogs[0] = MaintenancePanel.dialog(activity, card, 540);
            // The same keyboard rules as the sheet: resize above the keyboard and keep it closed
            // when the dialog opens.
            dialogs[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Holds one reminder form. type is an index into MaintenanceStore.KINDS; mode is 0 for odometer,
     * 1 for date and 2 for whichever comes first; date is the chosen day in epoch milliseconds,
     * with 0 meaning none chosen. The EditTexts are created once and moved between rebuilt
     * layouts, so typed text survives mode changes.
     */
    private final static class Editor {
        private final Sheet sheet;
        final Activity activity;
        private final MaintenanceStore.Entry original;
        final EditText target;
        final EditText advanceKm;
        private final EditText advanceDays;
        private final EditText repeatKm;
        private final EditText repeatMonths;
        private final EditText name;
        private final LinearLayout fields;
        final LinearLayout types;
        private final LinearLayout modes;
        final TextView preview;
        private int type;
        private int mode;
        private long date;

        Editor(Sheet sheet, MaintenanceStore.Entry original) {
            this.sheet = sheet; activity = sheet.activity; this.original = original;
            name = input(activity, "maintenance_custom_name", false);
            target = input(activity, "maintenance_target", true);
            advanceKm = input(activity, "maintenance_lead_km", true);
            advanceDays = input(activity, "maintenance_lead_days", true);
            repeatKm = input(activity, "maintenance_repeat_km", true);
            repeatMonths = input(activity, "maintenance_repeat_months", true);
            // New reminders default to kind index 5 on the Documents tab and 0 otherwise; existing
            // ones use the index of their stored kind.
            type = original == null ? (sheet.tab == 2 ? 5 : 0) : MaintenanceUi.index(original.kind);
            // For existing entries the mode comes from the saved fields: a target with a date
            // gives 2, a target alone gives 0, and no target (negative) gives 1. For example,
            // target 125000 with date 0 gives mode 0.
            mode = original == null ? (sheet.tab == 2 ? 1 : 0) : original.target >= 0L
                    ? (original.date > 0L ? 2 : 0) : 1;
            if (original != null && original.target >= 0L) target.setText(DistanceUnits.edit(target, original.target));
            if (original != null) name.setText(original.name);
            // New reminders are prefilled with 500 km and 7 days of notice.
            advanceKm.setText(DistanceUnits.edit(advanceKm,
                    original == null ? 500 : original.leadKm));
            advanceDays.setText(ReminderCalendar.digits(activity,
                    original == null ? 7 : original.leadDays));
            // Repeat fields stay empty when the stored interval is 0, so the Optional hint shows
            // and save() reads them as 0.
            if (original != null && original.repeatKm > 0)
                repeatKm.setText(DistanceUnits.edit(repeatKm, original.repeatKm));
            if (original != null && original.repeatMonths > 0)
                repeatMonths.setText(ReminderCalendar.digits(activity, original.repeatMonths));
            date = original == null ? 0L : original.date;
            fields = CarUi.column(activity);
            types = CarUi.column(activity);
            modes = row(activity);
            preview = text(activity, "", wide(activity) ? 25 : 20, true);
            preview.setPadding(0, dp(activity, 12), 0, dp(activity, 14));
            preview.setGravity(Gravity.CENTER); preview.setTextColor(0xFFD0F7E7);
            // Only the target and both notice fields update the preview as the user types. Date
            // changes go through refresh(), which also calls updatePreview, and the repeat fields
            // do not affect the preview.
            TextWatcher watcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c){}
                @Override public void afterTextChanged(android.text.Editable s){}
                @Override public void onTextChanged(CharSequence s,int a,int b,int c){updatePreview();}
            };
            target.addTextChangedListener(watcher); advanceKm.addTextChangedListener(watcher);
            advanceDays.addTextChangedListener(watcher);
        }

        /**
         * Shows the kind picker as a grid of buttons filtered to the current tab's group. Choosing
         * a kind opens the form.
         */
        void choose() {
            sheet.content.removeAllViews(); sheet.footer.removeAllViews(); types.removeAllViews();
            sheet.title.setText(DistanceUnits.label(activity,
                    "أي تذكير تبي تضيف؟", "Choose a reminder"));
            sheet.content.addView(types);
            // Wide screens fit three kind buttons per row, others two.
            LinearLayout line = null; int perRow = wide(activity) ? 3 : 2;
            for (int index = 0; index < MaintenanceStore.KINDS.length; index++) {
                if (MaintenanceStore.isDocument(MaintenanceStore.KINDS[index]) != (sheet.tab == 2)) continue;
                // A new row starts when the current one is full; for example, five kinds at two
                // per row give rows of 2, 2 and 1.
                if (line == null || line.getChildCount() == perRow) {
                    line = row(activity); types.addView(line); }
                final int selected = index;
                addButton(activity, line, kindTitle(activity, index),
                        "maintenance_kind_" + MaintenanceStore.KINDS[index], type == index,
                        () -> { type = selected; if (MaintenanceStore.isDocument(MaintenanceStore.KINDS[type]))
                            mode = 1; render(); });
            }
            addButton(activity, sheet.footer, DistanceUnits.label(activity, "رجوع", "Back"),
                    "maintenance_cancel", false, sheet::home);
            ReminderFormStyle.form(activity, sheet.root);
        }

        /**
         * Builds the form card around the reused modes and fields containers, adds the Save
         * button, then lets refresh() fill in the inputs for the current mode.
         */
        void render() {
            sheet.content.removeAllViews(); sheet.footer.removeAllViews();
            sheet.title.setText(DistanceUnits.label(activity, "تذكير ", "Reminder · ") + subject());
            sheet.back.setContentDescription("maintenance_cancel");
            LinearLayout card = sheet.card(DistanceUnits.label(activity,
                    "متى أذكّرك؟", "When should we remind you?"));
            AlertGuide.help(activity, modeHelp(card), "maintenance_mode_help",
                    DistanceUnits.label(activity, "متى أذكّرك؟", "Reminder trigger"),
                    DistanceUnits.label(activity, "اختر الممشى أو التاريخ. «أيهما أول»"
                        + " ينبّهك عند وصول أول واحد منهما.",
                        "Choose mileage, date, or whichever is reached first."));
            // modes and fields may still belong to the card from an earlier render, and Android
            // throws when a view that already has a parent is added again, so they are detached
            // first.
            if (modes.getParent() != null) ((ViewGroup) modes.getParent()).removeView(modes);
            if (fields.getParent() != null) ((ViewGroup) fields.getParent()).removeView(fields);
            card.addView(modes); card.addView(fields);
            sheet.content.addView(card);
            TextView save = ServiceSettingsUi.button(activity,
                    DistanceUnits.label(activity, "حفظ التذكير", "Save reminder"),
                    "maintenance_save", true, this::save);
            MaintenancePanel.prominent(activity, save, true); save.setTextSize(wide(activity) ? 27 : 21);
            card.addView(save, new LinearLayout.LayoutParams(-1,
                    dp(activity, wide(activity) ? 68 : 58)));
            // Focus goes to the card so that no EditText takes focus and opens the keyboard when
            // the form appears.
            card.setFocusableInTouchMode(true); card.requestFocus();
            SettingsRefinement.editorHeader(activity, card, save, sheet.footer, sheet.back);
            refresh();
        }

        /**
         * Rebuilds the mode buttons and input fields for the current type and mode. It runs again
         * on every mode change and date pick.
         */
        void refresh() {
            // The persistent inputs and preview are detached from the layouts built last time
            // before field() re-adds them to new ones.
            View[] moving = { target, advanceKm, advanceDays, repeatKm, repeatMonths, name, preview };
            for (View view : moving) if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            fields.removeAllViews(); modes.removeAllViews();
            boolean document = MaintenanceStore.isDocument(MaintenanceStore.KINDS[type]);
            // Document kinds are always date-based, so only the Date button is offered for them.
            if (document) mode = 1;
            String[] names = { "حسب الممشى", "حسب التاريخ", "أيهما أول" },
                    english = { "Odometer", "Date", "Whichever comes first" };

            for (int index = 0; index < names.length; index++) {
                if (document && index != 1) continue;

                final int selected = index;

                addButton(activity, modes, DistanceUnits.label(activity, names[index], english[index]),
                        "maintenance_mode_" + index, mode == index, () -> { mode = selected; refresh(); });
                // The button just added is the last child of modes, and it gets the choice
                // styling.
                AlertGuide.choice(activity, (TextView) modes.getChildAt(modes.getChildCount() - 1),
                        DistanceUnits.label(activity, names[index], english[index]), mode == index);
            }

            // The last kind in KINDS is the custom one, the only kind that asks for a name.
            if (type == MaintenanceStore.KINDS.length - 1) {
                fields.addView(label(activity, DistanceUnits.label(activity, "اسم التذكير", "Reminder name"), false));
                fields.addView(name);
            }
            // The distance and date columns sit side by side only in whichever-first mode on a
            // wide screen; otherwise they stack.
            boolean side = mode == 2 && wide(activity);
            LinearLayout reminder = side ? row(activity) : CarUi.column(activity);
            reminder.setGravity(Gravity.TOP); fields.addView(reminder);
            LinearLayout metricColumn = CarUi.column(activity), dateColumn = CarUi.column(activity);
            for (LinearLayout part : new LinearLayout[] { metricColumn, dateColumn }) {
                // Date mode drops the distance column and odometer mode drops the date column;
                // both stay for mode 2.
                if (part == metricColumn && mode == 1 || part == dateColumn && mode == 0) continue;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        side ? 0 : -1, -2, side ? 1 : 0);
                lp.setMargins(dp(activity, 5), 0, dp(activity, 5), 0);
                reminder.addView(part, lp);
            }
            // Modes 0 and 2 need a distance target, notice distance and optional repeat distance.
            if (mode != 1) {
                String distanceQuestion = type == 0
                        ? DistanceUnits.label(activity, "على أي ممشى تغيّر الزيت؟",
                            "At what mileage is the oil change?")
                        : DistanceUnits.label(activity, "على أي ممشى يحين الموعد؟",
                            "At what mileage is service due?");

                field(metricColumn, distanceQuestion,
                        DistanceUnits.label(activity, "أدخل الرقم الذي سيظهر على عداد السيارة وقت الصيانة، مثل ١٢٥٬٠٠٠ كم.",
                            "Enter the odometer reading at service, for example 125,000 km."),
                        target, DistanceUnits.label(activity, "كم", "km"));
                field(metricColumn, DistanceUnits.label(activity, "نبّهني قبلها بمسافة",
                            "Remind me this far ahead"),
                        DistanceUnits.label(activity, "إذا كان الموعد عند ١٢٥٬٠٠٠ كم واخترت ٥٠٠ كم، يصلك أول تذكير عند ١٢٤٬٥٠٠ كم.",
                            "A 125,000 km target with 500 km notice first alerts at 124,500 km."),
                        advanceKm, DistanceUnits.label(activity, "كم", "km"));

                repeatKm.setHint(DistanceUnits.label(activity, "اختياري", "Optional"));
                field(metricColumn, DistanceUnits.label(activity, "كرّر التذكير بعد الصيانة",
                            "Repeat after service"), DistanceUnits.label(activity, "بعد تسجيل إتمام الصيانة، تُضاف هذه المسافة إلى الممشى الجديد لحساب الموعد التالي.",
                            "After completing the service, this interval is added to the current mileage for the next reminder."),
                        repeatKm, DistanceUnits.label(activity, "كم", "km"));
            }
            // Modes 1 and 2 need a date, days of notice and an optional repeat in months.
            if (mode != 0) {
                String title = type == 6
                        ? DistanceUnits.label(activity, "متى ينتهي التأمين؟", "When does insurance expire?")
                        : type == 7 ? DistanceUnits.label(activity, "متى تنتهي الاستمارة؟", "When does registration expire?")
                        : DistanceUnits.label(activity, "متى يحين الموعد؟", "When is it due?");
                TextView chooser = ServiceSettingsUi.button(activity, date == 0L
                        ? DistanceUnits.label(activity, "اختر التاريخ", "Choose date")
                        : ReminderCalendar.displayDate(activity, date), "maintenance_date", false,
                        () -> ReminderCalendar.show(activity, title, date == 0L ? System.currentTimeMillis() : date,
                        value -> { date = VehicleReminders.day(value).getTimeInMillis(); refresh(); }));
                field(dateColumn, title,
                        DistanceUnits.label(activity,
                                "اختر التاريخ الهجري أو الميلادي من التقويم.",
                                "Select a Hijri or Gregorian date from the calendar."),
                        chooser, "");
                field(dateColumn, DistanceUnits.label(activity, "قبل الموعد بكم يوم؟",
                        "How many days ahead?"),
                        DistanceUnits.label(activity, "اختر ٧ للتنبيه قبل أسبوع، أو صفر للتنبيه يوم الموعد.",
                            "Enter 7 for one week ahead, or 0 for the due date."),
                        advanceDays, DistanceUnits.label(activity, "يوم", "days"));
                repeatMonths.setHint(DistanceUnits.label(activity, "اختياري", "Optional"));
                field(dateColumn, document ? DistanceUnits.label(activity, "كرّر بعد التجديد", "Repeat after renewal")
                        : DistanceUnits.label(activity, "كرّر بعد الصيانة", "Repeat after service"),
                        DistanceUnits.label(activity, "بعد تسجيل الإتمام، تحدّد هذه المدة موعد التذكير التالي. اتركها فارغة لتذكير مرة واحدة.",
                            "After completion, schedule the next reminder this many months later. Leave blank for a one-time reminder."),
                        repeatMonths, DistanceUnits.label(activity, "شهر", "months"));
            }
            // The preview is added last so it sits below all inputs whatever the mode.
            fields.addView(preview);
            preview.setContentDescription("maintenance_first_alert");
            updatePreview(); ReminderFormStyle.form(activity, sheet.root);
            SettingsRefinement.editorFooter(activity, sheet.root); SettingsRefinement.editorFields(activity, fields,
                    modes, preview);
        }

        /**
         * Adds a divider and one labelled input row to parent. On wide screens the label and input
         * sit on one line, except in mode 2, where each column is already half width. The help key
         * comes from the input's content description plus "_help".
         */
        void field(LinearLayout parent, String name, String description, View input, String unit) {
            LinearLayout line = CarUi.column(activity); line.setPadding(dp(activity, 6),
                    dp(activity, wide(activity) ? 12 : 6), dp(activity, 6),
                    dp(activity, wide(activity) ? 12 : 6));
            View divider = new View(activity); divider.setBackgroundColor(0xFF386462);
            parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(activity, 1)));
            boolean horizontal = wide(activity) && mode != 2; if (horizontal) line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL); parent.addView(line);
            LinearLayout labelRow = row(activity); TextView nameView = text(activity, name,
                    wide(activity) ? 27 : 20, true); nameView.setTextColor(0xFFEFFAF5); labelRow.addView(nameView);
            AlertGuide.help(activity, labelRow, input.getContentDescription() + "_help", name, description);
            line.addView(labelRow, new LinearLayout.LayoutParams(
                    horizontal ? 0 : -1, -2, horizontal ? 1 : 0));
            LinearLayout inputLine = row(activity); inputLine.setGravity(Gravity.CENTER);
            inputLine.setBackground(MaintenancePanel.shape(activity, 0xFF0A292C, 0xFF539A94));
            if (input instanceof EditText) { input.setBackgroundColor(Color.TRANSPARENT);
                ((EditText) input).setGravity(Gravity.CENTER); ((EditText) input).setTextColor(0xFFFFFFFF);
                ((EditText) input).setTextSize(wide(activity) ? 24 : 21);
                ((EditText) input).setMinHeight(dp(activity, 55)); }
            inputLine.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
            // The unit label is optional; the date chooser passes an empty unit.
            if (!unit.isEmpty()) { TextView u = text(activity, unit, 17, false); u.setTextColor(0xFFB8DFD5);
                u.setPadding(dp(activity, 8), 0, dp(activity, 8), 0); inputLine.addView(u); }
            // In horizontal layout the input box has a fixed 245 dp width so inputs line up across
            // rows.
            line.addView(inputLine, new LinearLayout.LayoutParams(horizontal
                    ? dp(activity, 245) : -1, -2));
        }

        /**
         * Takes the card's first child, which card() made its heading, wraps it in a row and
         * returns that row so a help button can sit beside the heading.
         */
        LinearLayout modeHelp(LinearLayout card) { View heading = card.getChildAt(0);
            card.removeView(heading); LinearLayout row = row(activity);
            row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.addView(heading, new LinearLayout.LayoutParams(-2, -2));
            card.addView(row); return row; }

        /**
         * Reads the fields that apply to the current mode and zeroes the rest. The target is -1 in
         * date mode, which marks "no distance". Values are then range-checked, and on success the
         * reminder is stored, alerts are refreshed and the sheet returns home.
         */
        void save() {
            long value = mode == 1 ? -1L : DistanceUnits.read(target);
            long lead = mode == 1 ? 0L : DistanceUnits.read(advanceKm);
            long days = mode == 0 ? 0L : parse(advanceDays);
            long repeatDistance = mode == 1 || repeatKm.length() == 0 ? 0L : DistanceUnits.read(repeatKm);
            long repeatMonthCount = mode == 0 || repeatMonths.length() == 0 ? 0L : parse(repeatMonths);
            String kind = MaintenanceStore.KINDS[type];
            String entryName = name.getText().toString().trim();
            // Limits are notice distance 0–100000, notice days 0–365, repeat distance 0–100000 and
            // repeat months 0–120; date modes also need a chosen date. Because && binds tighter
            // than ||, the custom-name check is its own clause: a custom kind with a blank name
            // fails in any mode.
            if ((mode != 1 && (value < 0L || lead < 0L || lead > 100000L))
                    || (mode != 0 && (date == 0L || days < 0L || days > 365L))
                    || repeatDistance < 0L || repeatDistance > 100000L
                    || repeatMonthCount < 0L || repeatMonthCount > 120L || "custom".equals(kind)
                    && entryName.isEmpty()) {
                message(activity, "أكمل بيانات التذكير وتأكد من الحدود",
                        "Complete reminder fields and check the limits"); return; }
            // The int casts follow the range checks, so the narrowed values are no larger than
            // 100000. A null id stores a new entry, and the date is stored as 0 in odometer mode.
            try { MaintenanceStore.put(activity, sheet.model, original == null ? null : original.id,
                    kind, entryName, value, mode == 0 ? 0L : date, (int) lead, (int) days,
                    (int) repeatDistance, (int) repeatMonthCount);
                MaintenanceAlerts.refresh(activity); sheet.home();
            } catch (Exception e) { message(activity, "تعذّر حفظ التذكير", "Unable to save reminder"); }
        }

        String subject() { return type == 0 ? DistanceUnits.label(activity, "تغيير الزيت", "oil change")
                : kindTitle(activity, type); }

        /**
         * Shows when the first alert will fire. The distance part is target minus notice, floored
         * at 0: target 125000 with notice 500 gives "at 124,500 km". The date part is
         * MaintenanceStore.dateLead of the chosen date and notice days. When both exist, the text
         * joins them with "whichever comes first".
         */
        void updatePreview() {
            String byKm = mode == 1 || parse(target) < 0L || parse(advanceKm) < 0L ? ""
                    : DistanceUnits.label(activity, "عند ", "at ") + number(activity,
                        Math.max(0L, parse(target) - parse(advanceKm)))
                    + DistanceUnits.label(activity, " كم", " km");
            // The date part is left out when no date is chosen or the notice days are empty or
            // above 365.
            String byDate = mode == 0 || date <= 0L || parse(advanceDays) < 0L
                    || parse(advanceDays) > 365L ? ""
                    : ReminderCalendar.displayDate(activity, MaintenanceStore.dateLead(date,
                        (int) parse(advanceDays)));
            String joined = byKm.isEmpty() ? byDate : byDate.isEmpty() ? byKm
                    : byKm + DistanceUnits.label(activity, " أو ", " or ") + byDate
                    + DistanceUnits.label(activity, "، أيهما أول", ", whichever comes first");
            // When neither part can be computed the preview is cleared instead of showing a bare
            // prefix.
            preview.setText(joined.isEmpty() ? "" : DistanceUnits.label(activity,
                    "أول تذكير ", "First reminder ") + joined);
        }

    }

    private static String kindTitle(Context c, int index) { return tr(c, AR[index], EN[index]); }
    /**
     * Returns -1 for a kind that is not in KINDS.
     */
    private static int index(String kind) { return java.util.Arrays.asList(MaintenanceStore.KINDS).indexOf(kind); }
    /**
     * Custom reminders show their user-entered name; every other kind shows its fixed title.
     */
    static String title(Context c, MaintenanceStore.Entry e) { return "custom".equals(e.kind) ? e.name : kindTitle(c, index(e.kind)); }

    private static EditText input(Activity a, String description, boolean number) {
        EditText e = new EditText(a); e.setContentDescription(description); e.setSingleLine(true);
        e.setTextColor(ThemeProfiles.ink(a)); e.setTextSize(17); e.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        e.setMinHeight(dp(a, 49)); e.setBackground(ServiceSettingsUi.surface(a, false));
        // Numeric fields accept at most 7 characters and text fields 80. Numeric fields also turn
        // off the landscape full-screen keyboard, which would hide the form.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(number ? 7 : 80)});
        e.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (number) e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI); return e; }

    /** Parses plain decimal digits; returns -1 for empty or non-digit input. */
    private static long parse(EditText input) {
        // Character.digit takes any Unicode decimal digit, so Arabic-Indic digits parse as well as
        // ASCII: "١٢٣" gives 123, "0450" gives 450, and "12a" gives -1. The 7-character field
        // limit keeps typed values far below the long range.
        String text = input.getText().toString().trim(); if (text.isEmpty()) return -1L; long value = 0L;
        for (int i = 0; i < text.length(); i++) { int digit = Character.digit(text.charAt(i), 10);
            if (digit < 0) return -1L; value = value * 10L + digit; } return value; }

    static String number(Context c, long value) {
        // Groups thousands with commas (124500 becomes "124,500"), runs the result through
        // ReminderCalendar.digits, and wraps it in Unicode left-to-right isolate marks (U+2066 …
        // U+2069) so the number is not reordered inside Arabic text.
        return '\u2066' + ReminderCalendar.digits(c, String.format(Locale.US, "%,d", value)) + '\u2069'; }

    static long daysLeft(long due, long now) {
        Calendar target = Calendar.getInstance(), current = Calendar.getInstance();
        target.setTimeInMillis(due); current.setTimeInMillis(now);
        // Both moments are moved to noon so the difference rounds to whole calendar days.
        for (Calendar value : new Calendar[]{target, current}) {
            value.set(Calendar.HOUR_OF_DAY, 12); value.set(Calendar.MINUTE, 0);
            value.set(Calendar.SECOND, 0); value.set(Calendar.MILLISECOND, 0);
        }
        // Rounding the noon-to-noon difference absorbs 23- or 25-hour days at daylight-saving
        // changes. For example, due tomorrow at 08:00 with now at 22:00 today gives 1; a due date
        // yesterday gives -1.
        return Math.round((target.getTimeInMillis() - current.getTimeInMillis()) / 86400000D); }

    static String detail(Context c, MaintenanceStore.Entry e, long reading) {
        return status(c, e, reading, System.currentTimeMillis()); }

    /**
     * Builds the distance text and date text separately, then chooses what to show. If mileage has
     * reached the target, only the distance text shows. If the date is today or past, only the
     * date text shows. Otherwise both are joined with " · ".
     */
    static String status(Context c, MaintenanceStore.Entry e, long reading, long now) {
        String name = e.kind.equals("oil")
                ? DistanceUnits.label(c, "تغيير الزيت", "oil change") : title(c, e);
        long days = e.date > 0L ? daysLeft(e.date, now) : 0L;
        // Distance cases: no target gives nothing; no reading asks for mileage; below target shows
        // the remaining distance; equal to target shows Due now; above target shows how far past.
        // For example, target 125000 with reading 124200 gives 800 remaining, before
        // DistanceUnits.display converts it.
        String km = e.target < 0L ? "" : reading < 0L
                ? DistanceUnits.label(c, "أدخل ممشى السيارة", "Enter vehicle mileage")
                : reading < e.target ? DistanceUnits.label(c, "باقي ", "Remaining: ")
                + number(c, DistanceUnits.display(c, e.target - reading)) + DistanceUnits.label(c, " كم على ", " km · ") + name
                : reading - e.target <= 0L ? DistanceUnits.label(c, "حان وقت ", "Due now · ") + name
                : DistanceUnits.label(c, "تجاوزت موعد ", "Past due · ") + name
                    + DistanceUnits.label(c, " بـ ", " · ")
                    + number(c, DistanceUnits.display(c, reading - e.target))
                    + DistanceUnits.label(c, " كم", " km");
        String byDate = e.date <= 0L ? "" : days < 0L ? DistanceUnits.label(c, "تجاوزت الموعد بـ ", "Overdue by ") + number(c, -days) + DistanceUnits.label(c, " يوم", " days")
                : days == 0L ? DistanceUnits.label(c, "الموعد اليوم", "Due today")
                : DistanceUnits.label(c, "باقي ", "In ") + number(c, days) + DistanceUnits.label(c, " يوم على الموعد", " days");
        if (km.isEmpty()) return byDate;
        if (byDate.isEmpty()) return km;
        // With a negative reading this test is false against any non-negative target, so an
        // unknown reading still falls through to the date-based choice.
        if (reading >= e.target) return km;
        return days <= 0 ? byDate : km + " · " + byDate;
    }

    /**
     * Adds a divider and one row to parent: kind icon, title, and either the completion date (done
     * entries) or status() text. The row is clickable only when open is non-null.
     */
    private static void entryRow(Activity a, LinearLayout parent, final MaintenanceStore.Profile profile,
        final MaintenanceStore.Entry e, Runnable open) {
        int state = e.state(profile.reading(), System.currentTimeMillis());
        String[] badges = { "مستحق", "قريب", "قادم", "يحتاج ضبط", "تم" },
                english = { "Due", "Soon", "Upcoming", "Setup needed", "Done" };
        // Entry.state picks the icon colour from a day or night pair; states 2 and above use one
        // colour of the pair and lower states the other.
        int ink = ThemeProfiles.day(a) ? (state >= 2 ? 0xFF006B62 : 0xFF8B4900)
            : (state >= 2 ? 0xFF9BDACB : 0xFFFFBC76);
        LinearLayout row = row(a); row.setContentDescription("maintenance_entry_" + e.kind);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dp(a, wide(a) ? 96 : 70));
        View icon = new View(a) {
            @Override
            protected void onDraw(Canvas canvas) {
                String asset = SYMBOLS[index(e.kind)];
                float size = Math.min(getWidth(), getHeight()) * .83f;
                // Icon drawing falls back in order: ServiceIconArt by kind, then
                // AlertBannerSymbols by symbol name, then UiSymbols. Each of the first two returns
                // false when it has no art, so the next is tried.
                if (!ServiceIconArt.draw(canvas, e.kind, getWidth() / 2f, getHeight() / 2f, size)
                        && !AlertBannerSymbols.draw(canvas, asset, getWidth() / 2f,
                            getHeight() / 2f, size, ink))
                    UiSymbols.draw(a, canvas, asset, getWidth() / 2f, getHeight() / 2f, size, ink);
            }
        };
        // The icon is kept out of accessibility because the title text next to it already names
        // the entry.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(a, wide(a) ? 48 : 40),
                dp(a, wide(a) ? 48 : 40)));
        TextView titleView = text(a, e.kind.equals("oil")
                        ? tr(a, "زيت المحرك", "Engine oil") : title(a, e),
                wide(a) ? 29 : 19, true); titleView.setTextColor(0xFFF1F6F3);
        titleView.setPaddingRelative(dp(a, 12), 0, dp(a, 8), 0);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        final String detail = e.done > 0L ? ReminderCalendar.displayDate(a, e.done)
            : detail(a, e, profile.reading());
        // An entry counts as overdue only while not done and when the reading is past its target
        // or its date is past. Overdue entries get a third status colour beyond the two state
        // colours.
        boolean overdue = e.done == 0L && ((e.target >= 0L && profile.reading() > e.target)
            || (e.date > 0L && daysLeft(e.date, System.currentTimeMillis()) < 0L));
        TextView statusView = text(a, detail, wide(a) ? 22 : 16, false);
        statusView.setTextColor(overdue ? 0xFFFF9995 : state >= 2 ? 0xFFA7EFCF : 0xFFFFBE67);
        // Status text is capped at a quarter of the screen width on wide screens and half
        // otherwise, so the weighted title keeps room.
        statusView.setMaxWidth(a.getResources().getDisplayMetrics().widthPixels / (wide(a) ? 4 : 2));
        row.addView(statusView, new LinearLayout.LayoutParams(-2, -2));
        if (open != null) {
        row.setFocusable(true);
            View.OnClickListener click = v -> open.run(); ActionInk.bind(row);
            row.setOnClickListener(click);
        }
        View divider = new View(a); divider.setBackgroundColor(ThemeProfiles.day(a)
                ? 0xFFBDD1CF : 0xFF2B494C);
        parent.addView(divider, new LinearLayout.LayoutParams(-1, dp(a, 1)));
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }


    private static void message(Activity a, String ar, String en) {
        Toast.makeText(a, tr(a, ar, en), Toast.LENGTH_SHORT).show(); }
    private static TextView label(Activity a, String value, boolean strong) {
        TextView t = text(a, value, strong ? 19 : 15, strong); t.setPaddingRelative(0, dp(a, 6), 0, dp(a, 6));
        return t; }
    /**
     * Full-width button stacked under earlier content with an 8 dp top gap.
     */
    private static void button(Activity a, LinearLayout parent, String ar, String description,
                               boolean primary, Runnable action) { TextView b = ServiceSettingsUi.button(a, ar,
                                       description, primary, action); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                                       lp.topMargin = dp(a, 8); parent.addView(b, lp); }
    /**
     * Equal-weight button for side-by-side rows such as the footer; labels may wrap to two lines.
     */
    private static void addButton(Activity a, LinearLayout parent, String ar, String description,
                                  boolean primary, Runnable action) {
                                      TextView b = ServiceSettingsUi.button(a, ar, description, primary, action);
                                      b.setMaxLines(2); b.setPadding(dp(a, 8), dp(a, 8), dp(a, 8), dp(a, 8));
                                      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                                      lp.setMargins(dp(a, 4), dp(a, 5), dp(a, 4), dp(a, 5)); parent.addView(b, lp); }
    private static String tr(Context c, String ar, String en) { return CarUi.tr(c, ar, en); }
    private static int dp(Context c, int v) { return CarUi.dp(c, v); }
}
