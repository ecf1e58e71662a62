/*
 * Builds and navigates the launcher's settings screen: a searchable home grid of section cards,
 * the rearranged content of individual sections, and jumps from a search result to one control.
 * Views are found and moved by content description. Other builders often render a section into a
 * detached column first. Then find, move, moveChoices and moveGroup pull keyed controls into new
 * pages, and whatever is left behind is dropped with the column. Per-Activity state kept in weak
 * maps (home scroll offset, last section, open group, open custom group) outlives the rebuilds
 * done by UnifiedSettings.show and refresh. For that reason target must run before a section is
 * shown, and group and customGroup read the maps each time they rebuild. Search text is normalized
 * the same way on both sides before substring matching.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * All members are static, and all mutable state is held in the weak maps below, keyed by Activity.
 */
final class SettingsLanding {
    /**
     * Each row holds an Arabic title, an English title, an Arabic subtitle, an English subtitle
     * and an icon key. The row index is the section number used by show, target, organize, back
     * and title. Rows 8 and up are subsections reached from inside other pages, and some of them
     * have no subtitles.
     */
    private static final String[][] SECTIONS = {
            {"الواجهة والثيمات", "Interface & themes", "مظهر الواجهة، بطاقات الشاشة، وحجم الأزرار", "Appearance, dashboard cards, and button size", "screen"},
            {"الساعة والطقس", "Clock & weather", "الوقت · طريقة العرض", "Time · Display", "clock"},
            {"الصوت", "Audio", "المشغّل، البلوتوث، ومصادر الصوت", "Player, Bluetooth, and audio sources", "speaker"},
            {"الموقع والوقت", "Location & time", "الموقع ومواقيت الصلاة", "Location and prayer times", "pin"},
            {"السيارة والفحص", "Vehicle & diagnostics", "معلومات السيارة، حالة الفحص، والصيانة", "Vehicle information, diagnostics, and service", "car"},
            {"النظام والصلاحيات", "System & permissions", "إعدادات النظام، التحديثات، وإدارة الصلاحيات", "System settings, updates, and permissions", "check"},
            {"التطبيقات والاختصارات", "Apps & shortcuts", "الشريط السفلي · تطبيق الهاتف", "App bar · Phone app", "grid"},
            {"التنبيهات", "Alerts", "تنبيهات القيادة، حالة السيارة، والتذكيرات", "Driving alerts, vehicle status, and reminders", "bell"},
            {"النمط والثيم", "Mode & theme", "", "", "frames"},
            {"الخلفية والألوان", "Wallpaper & colors", "", "", "palette"},
            {"البطاقات", "Cards", "", "", "grid"},
            {"الأزرار والنص والعداد", "Buttons, text & speedometer", "", "", "text"},
            {"الصلاحيات", "Permissions", "الموقع · البلوتوث · الإشعارات", "Location · Bluetooth · Notifications", "check"},
            {"تخصيص الألوان", "Customize colors", "", "", "palette"}
    };
    /**
     * Sections shown as cards on the home page, in display order. 1 and 6 are absent because
     * target folds them into 3 and 2, and the subsections from 8 up are absent too.
     */
    private static final int[] ORDER = {0, 2, 3, 4, 7, 5};
    /**
     * Requested section 8 is turned into MODES by target, and back treats every index from here to
     * the end of SECTIONS as a subsection.
     */
    private static final int LEGACY_MODES = 8;
    static final int MODES = 0;
    /**
     * Scroll offset of the home list. target saves it when leaving the list for a section, and
     * home restores it only for an unfiltered list. Weak keys let an entry disappear once its
     * Activity is no longer referenced.
     */
    private static final WeakHashMap<Activity, Integer> homeScroll = new WeakHashMap<>();
    /**
     * Last top-level section (0–7) opened through target; its home card is drawn selected.
     */
    private static final WeakHashMap<Activity, Integer> lastSection = new WeakHashMap<>();
    /**
     * Key of the single expanded group per Activity. group reads it to decide the initial state,
     * and activate and target preset it so a section opens with that group expanded.
     */
    private static final WeakHashMap<Activity, String> openGroups = new WeakHashMap<>();
    /**
     * Key of the single visible customGroup panel per Activity, read again whenever the panels are
     * rebuilt.
     */
    private static final WeakHashMap<Activity, String> openCustomGroups = new WeakHashMap<>();

    /**
     * Opens a search result. Group keys are stored before UnifiedSettings.show rebuilds the
     * section, so the wanted group comes up expanded. Then the new view tree is searched: a host
     * tab is clicked when the control lives on a secondary tab, and the target is scrolled into
     * view. Any failure, such as main not being a FrameLayout, is only logged.
     */
    static void activate(Activity activity, int section, String target) {
        if ("settings_mode_cards".equals(target)) openGroups.put(activity, "modes");
        if ("app_control_style".equals(target)) InterfaceSettingsTabs.reset(activity);
        if ("player_design_settings".equals(target)) openGroups.put(activity, "player");
        UnifiedSettings.show(activity, section);
        try {
            FrameLayout main = (FrameLayout) SettingsHub.get(activity, "main");
            String host = null;
            // For targets on a secondary tab the tab is clicked first, so its content is showing
            // when the target is looked up below.
            if ("player_design_settings".equals(target)) host = "audio_tab_player";
            else if ("bluetooth".equals(target)) host = "audio_tab_sources";
            else if ("phone_app".equals(target) || "dock_shortcuts".equals(target)) host = null;
            else if ("shortcut_icon_style_0".equals(target)) host = "interface_tab_buttons";
            if (host != null) {
                View tab = find(main, host);
                if (tab != null) tab.performClick();
            }
            View found = find(main, target);
            View view = found != null || section != 7 ? found : alertRow(activity, target);
            // Scrolling is posted so it runs after layout; before that getWidth and getHeight can
            // still be zero, which would give an empty rectangle.
            if (view != null) view.post(() -> view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true));
        } catch (Exception e) {
            Log.w("MyCarSettings", "Search result: " + target, e);
        }
    }

    /**
     * The Alerts page shows the vehicle alerts summary, so the rows a search result names there
     * are reached through the alerts sheet: the driving rows on its first tab, and the oil and
     * personal reminders on its earlier reminders list, which opens over it.
     */
    private static View alertRow(Activity activity, String target) {
        MaintenanceUi.Sheet sheet = new MaintenanceUi.Sheet(activity, MaintenanceStore.vehicle(activity));
        boolean reminders = "oil_reminder".equals(target) || "personal_reminders_settings".equals(target);
        if (!reminders) sheet.tab = 0;
        sheet.show();
        if (!reminders) return find(sheet.content, target);
        sheet.more();
        find(sheet.content, "maintenance_legacy").performClick();
        return null;
    }

    /**
     * fill gives full width. Otherwise width is zero with weight 1, so cards added to one row
     * split its width equally. Every view gets 4dp margins on all sides.
     */
    private static void add(Activity activity, LinearLayout parent, View view, boolean fill) {
        LinearLayout.LayoutParams lp = fill ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(activity, 4), dp(activity, 4), dp(activity, 4), dp(activity, 4));
        parent.addView(view, lp);
    }

    /**
     * Draws a 40dp square icon background with the symbol centred in it, scaled by
     * AppearanceProfile.
     */
    static void addBadge(Activity activity, LinearLayout parent, String icon) {
        FrameLayout badge = new FrameLayout(activity);
        int size = dp(activity, 40);
        badge.setBackground(SettingsStyle.icon(activity));
        ServiceSettingsUi.Symbol symbol = new ServiceSettingsUi.Symbol(activity, icon);
        AppearanceProfile.scaleIcon(symbol);
        FrameLayout.LayoutParams symbolParams = new FrameLayout.LayoutParams(
                dp(activity, 40), dp(activity, 40), Gravity.CENTER);
        badge.addView(symbol, symbolParams);
        parent.addView(badge, new LinearLayout.LayoutParams(size, size));
    }

    static void addConnectionRows(Activity activity, LinearLayout root) {
        // The whole vehicle page is rendered into this unattached column only so the bluetooth
        // control can be lifted out of it; everything else in it is thrown away.
        LinearLayout hidden = CarUi.column(activity);
        try {
            UnifiedSettings.vehicle(activity, hidden);
            for (String key : new String[]{"bluetooth"}) {
                View control = find(hidden, key);
                if (control != null) {
                    ((ViewGroup) control.getParent()).removeView(control);
                    UnifiedSettings.add(activity, root, control);
                }
            }
        } catch (Exception e) {
            Log.w("MyCarSettings", "Connection controls", e);
        }
    }

    private static void audioSection(Activity activity, LinearLayout out) throws Exception {
        AudioSettingsTabs.add(activity, out);
        // Section 6 opens here as the "shortcuts" group that target names: the phone app and the
        // bottom bar shortcuts.
        group(activity, out, "shortcuts", SECTIONS[6][0], SECTIONS[6][1], SECTIONS[6][2], SECTIONS[6][3], SECTIONS[6][4],
                content -> {
                    AudioSettingsTabs.addPhoneApp(activity, content);
                    UnifiedSettings.action(activity, content, "dock_shortcuts", tr(activity, "اختصارات الشريط السفلي", "Bottom bar shortcuts"),
                            "grid", tr(activity, "تعديل", "Edit"), () -> DockPreview.show(activity));
                });
    }

    /**
     * Only for subsections 8–13: resets the hub tab to 0, then shows section 0, or -1 when leaving
     * the permissions subsection (12). Returns false without doing anything for every other value,
     * including negatives.
     */
    static boolean back(Activity activity, int section) throws Exception {
        if (section < LEGACY_MODES || section >= SECTIONS.length) return false;
        SettingsHub.set(activity, "tab", 0);
        UnifiedSettings.show(activity, section == 12 ? -1 : 0);
        return true;
    }

    /**
     * Returns true below API 29 or for a system app; otherwise only when the app is device or
     * profile owner. Section 5 uses the result to keep the auto_wifi control or replace it with a
     * link to the system Wi-Fi settings.
     */
    private static boolean canSwitchWifi(Activity activity) {
        if (Build.VERSION.SDK_INT < 29
                || (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }
        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        return policy != null && (policy.isDeviceOwnerApp(activity.getPackageName())
                || policy.isProfileOwnerApp(activity.getPackageName()));
    }

    /**
     * True if the view or any descendant has a content description starting with one of the
     * prefixes. This lets one call match a family of keyed choices that share a prefix.
     */
    private static boolean containsPrefix(View view, String... prefixes) {
        CharSequence description = view.getContentDescription();
        if (description != null) {
            String text = description.toString();
            for (String prefix : prefixes) if (text.startsWith(prefix)) return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsPrefix(group.getChildAt(i), prefixes)) return true;
            }
        }
        return false;
    }

    /**
     * Fills the custom-mode panels by taking controls out of mode, the detached source column.
     * Colors and wallpaper get a link to section 13 plus the wallpaper and opacity controls. The
     * header size choices are moved into a throwaway column so they disappear. The visibility
     * panel receives the header group, the centre switch and two ready_show_ toggles taken from a
     * freshly built display panel.
     */
    private static void custom(Activity activity, LinearLayout mode, LinearLayout content) throws Exception {
        LinearLayout appearance = customGroup(activity, content, "look",
                "الألوان والخلفية", "Colors & wallpaper", "palette");
        sectionLink(activity, appearance, 13, tr(activity, "اختيار", "Choose"));
        move(activity, mode, appearance, "active_wallpaper");
        moveChoices(mode, appearance, "opacity_");
        LinearLayout buttons = customGroup(activity, content, "buttons",
                "الأزرار والنص", "Buttons & text", "text");
        View header = find(mode, "settings_group_header");
        if (header instanceof LinearLayout) {
            // The target column is never attached, so these choices are simply removed from the
            // page.
            moveChoices((LinearLayout) header, CarUi.column(activity), "header_size_");
        }
        moveChoices(mode, buttons, "text_size_");

        LinearLayout visibility = customGroup(activity, content, "visibility",
                "إظهار وإخفاء العناصر", "Show or hide items", "screen");
        moveGroup(mode, visibility, "settings_group_header");
        move(activity, mode, visibility, "center_switch_visible");
        LinearLayout display = CarUi.column(activity);
        displayControls(activity, display);
        for (String key : new String[]{"ready_show_player", "ready_show_dock"}) {
            move(activity, display, visibility, key);
        }
    }

    /**
     * Adds an action row and, under it, a panel that starts hidden unless openCustomGroups already
     * names this key, so the open panel survives rebuilds. At most one panel is open per Activity.
     * Clicking the open panel's row closes it; clicking another row hides the old panel, looked up
     * by description within mode, and shows this one.
     */
    private static LinearLayout customGroup(Activity activity, LinearLayout mode,
            String key, String arabic, String english, String icon) {
        LinearLayout panel = CarUi.column(activity);
        panel.setContentDescription("mode_custom_group_" + key);
        panel.setVisibility(key.equals(openCustomGroups.get(activity)) ? View.VISIBLE : View.GONE);
        UnifiedSettings.action(activity, mode, "mode_custom_" + key,
                tr(activity, arabic, english), icon,
                tr(activity, "عرض", "Open"), () -> {
            String previous = openCustomGroups.remove(activity);
            if (previous != null) {
                View old = find(mode, "mode_custom_group_" + previous);
                if (old != null) old.setVisibility(View.GONE);
            }
            // When previous equals key the click was on the open panel, so after removing it above
            // the panel stays closed.
            if (!key.equals(previous)) {
                openCustomGroups.put(activity, key);
                panel.setVisibility(View.VISIBLE);
            }
        });
        mode.addView(panel, new LinearLayout.LayoutParams(-1, -2));
        return panel;
    }

    /**
     * Each row is Arabic title, English title, keywords, section index and target description. A
     * row matches when its titles and keywords, normalized together, contain the query; the caller
     * must pass an already normalized query, as home does. Example: "Oil" becomes "oil", the oil
     * reminder row contains it, and its tile opens section 7 and scrolls to oil_reminder. Returns
     * how many tiles were added.
     */
    private static int directResults(Activity activity, LinearLayout out, String query) throws Exception {
        String[][] actions = {
                {"اختبار قطعة OBD", "Test OBD adapter", "توافق فحص قبل تفعيل compatibility", "4", "vehicle_obd_precheck"},
                {"حجم الأيقونات", "Icon size", "icons size", "0", "shortcut_icon_style_0"},
                {"صحة السيارة والأعطال", "Vehicle health & fault codes", "obd فحص كود", "4", "vehicle_health_open"},
                {"المدينة والمواقيت", "City & prayer times", "الموقع الحالي الطقس الصلاة الحساب", "3", "location_source"},
                {"اختيار تطبيق الملاحة", "Navigation application", "الخريطة الخرائط maps gps", "3", "map_app"},
                {"الصلاحيات", "Permissions", "إذن الاذونات", "12", "settings_group_permissions"},
                {"شكل المشغّل", "Player appearance", "المشغل بسيط زجاجي", "2", "player_design_settings"},
                {"البلوتوث", "Bluetooth", "صوت الجوال bt", "2", "bluetooth"},
                {"نمط الواجهة", "Interface mode", "الألوان البطاقات الحساسات تخصيص theme RGB", "0", "settings_mode_cards"},
                {"شكل التطبيق", "App style", "آيفون ايفون كلاسيكي MyCar iPhone classic", "0", "app_control_style"},
                {"حدود تنبيه السرعة", "Speed alert thresholds", "تنبيه سرعة 80 100 120 الحد", "7", "speed_alert_limits"},
                {"التذكيرات الخاصة", "Personal reminders", "موعد تذكير نص التاريخ الوقت", "7", "personal_reminders_settings"},
                {"تذكير الزيت", "Oil reminder", "زيت الصيانة ممشى العداد oil maintenance", "7", "oil_reminder"},
                {"حدود الحساسات", "Sensor thresholds", "حرارة وقود جهد obd sensors", "4", "sensor_alerts"},
                {"حد سرعة الطريق", "Road speed limit", "حد السرعة الشارع speed limit", "3", "road_alerts"},
                {"عرض توجيهات الملاحة", "Show navigation guidance", "الخرائط الإشعارات navigation", "7", "alert_delivery_navigation"},
                {"تحديث التطبيق", "Update app", "التحديث النسخة الإصدار version", "5", "updates_check_now"}
        };
        int count = 0;
        for (int i = 0; i < actions.length; i++) {
            final String[] action = actions[i];
            if (normalized(action[0] + " " + action[1] + " " + action[2]).contains(query)) {
                TextView row = tile(activity, tr(activity, action[0], action[1]),
                        "settings_result_" + action[4]);
                row.setMinimumHeight(dp(activity, 48));
                ActionInk.bind(row);
                // run hides the keyboard before activate rebuilds the page; the section index is
                // parsed from the row's fourth field.
                row.setOnClickListener(unused -> run(activity, () ->
                        activate(activity, Integer.parseInt(action[3]), action[4])));
                add(activity, out, row, true);
                count++;
            }
        }
        return count;
    }

    /**
     * Removes only the first match found for each key; missing keys are skipped.
     */
    private static void discard(LinearLayout parent, String... keys) {
        for (String key : keys) {
            View view = find(parent, key);
            if (view != null) ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The panel gets a fixed description so later lookups can find it. Three toggles are removed
     * right away, and callers then pull single toggles out of what remains.
     */
    static void displayControls(Activity activity, LinearLayout out) {
        LinearLayout panel = CarUi.column(activity);
        panel.setContentDescription("settings_group_display");
        InlineSettings.displayOptions(activity, panel);
        discard(panel, "show_weather", "ready_show_trip", "ready_show_prayer");
        out.addView(panel);
    }

    private static int dp(Activity activity, float value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Depth-first and pre-order: a view is checked before its children, and the first match wins,
     * so a duplicate description later in the tree is never returned. A match needs the content
     * description to be a String with the same characters, because String.equals rejects other
     * CharSequence types.
     */
    private static View find(View root, String key) {
        if (key.equals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Without a builder the caller fills the returned column at once, and clicking the header only
     * changes its visibility.
     */
    private static LinearLayout group(Activity activity, LinearLayout parent, String key,
            String arabic, String english, String arabicSubtitle, String englishSubtitle, String icon) {
        return group(activity, parent, key, arabic, english, arabicSubtitle, englishSubtitle, icon, null);
    }

    /**
     * Adds a selectable header card and a content column below it. With a builder the content is
     * built only while the group is open: at creation if openGroups names it, again on each open,
     * and it is cleared on close, so closed groups hold no child views. Only one group per
     * Activity stays open; opening one closes the group recorded before it.
     */
    private static LinearLayout group(Activity activity, LinearLayout parent, String key,
                                      String arabic, String english, String arabicSubtitle, String englishSubtitle, String icon,
                                      Consumer<LinearLayout> builder) {
        boolean open = key.equals(openGroups.get(activity));
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("settings_group_" + key + "_content");
        content.setVisibility(open ? View.VISIBLE : View.GONE);
        if (open && builder != null) builder.accept(content);
        LinearLayout header = SettingsLayout.card(activity, "settings_group_" + key,
                tr(activity, arabic, english), tr(activity, arabicSubtitle, englishSubtitle), icon, open);
        View.OnClickListener toggle = ignored -> {
            View stable = parent;
            boolean willOpen = content.getVisibility() != View.VISIBLE;
            // Climb to the child of the enclosing ScrollView so sibling groups can be found.
            while (stable.getParent() instanceof View && !(stable.getParent() instanceof ScrollView)) {
                stable = (View) stable.getParent();
            }
            // The previous key is always removed, so closing the open group leaves no entry and a
            // later rebuild shows every group closed.
            String previous = openGroups.remove(activity);
            if (previous != null && !key.equals(previous)) {
                // The old group may sit under a different parent from this one, so it is searched
                // from the ScrollView's child, which holds the whole page.
                View old = find(stable, "settings_group_" + previous + "_content");
                if (old != null) {
                    old.setVisibility(View.GONE);
                    // The player group's content is emptied when another group opens, even if it
                    // was built without a builder.
                    if ("player".equals(previous)) ((ViewGroup) old).removeAllViews();
                }
                View oldHeader = find(stable, "settings_group_" + previous);
                if (oldHeader != null) SettingsLayout.select(activity, oldHeader, false);
            }
            if (willOpen) {
                openGroups.put(activity, key);
                if (builder != null) builder.accept(content);
            } else if (builder != null) {
                content.removeAllViews();
            }
            content.setVisibility(willOpen ? View.VISIBLE : View.GONE);
            SettingsLayout.select(activity, header, willOpen);
        };
        ActionInk.bind(header);
        header.setOnClickListener(toggle);
        LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(-1, -2);
        card.bottomMargin = dp(activity, 8);
        parent.addView(header, card);
        parent.addView(content, new LinearLayout.LayoutParams(-1, -2));
        return content;
    }

    /**
     * Wraps the header options in a panel described as settings_group_header; interfaceSection and
     * custom look that panel up later to move it or strip its size choices.
     */
    static void headerControls(Activity activity, LinearLayout out) {
        LinearLayout panel = CarUi.column(activity);
        panel.setContentDescription("settings_group_header");
        InlineSettings.headerOptions(activity, panel);
        out.addView(panel);
    }

    /**
     * Section subheading at 18 with the interface accent color and extra vertical padding.
     */
    private static void heading(Activity activity, LinearLayout parent, String arabic, String english) {
        TextView title = UnifiedSettings.text(activity, tr(activity, arabic, english), 18, true);
        title.setTextColor(InterfaceSettingsTabs.accent(activity));
        title.setPadding(0, dp(activity, 8), 0, dp(activity, 6));
        parent.addView(title, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Rebuilds the main frame from scratch on every call. With an empty query only section cards
     * appear. With a query, direct result tiles come first, then matching cards, then the vehicle
     * health entry, and "No results" appears only when all three counts are zero. Cards fill rows
     * of one column, or two on wide layouts, and a new row starts every columns cards. For
     * example, five matches in two columns give rows of 2, 2 and 1.
     */
    static void home(Activity activity, String query) throws Exception {
        FrameLayout main = (FrameLayout) SettingsHub.get(activity, "main");
        main.removeAllViews();
        ScrollView scroll = new SettingsScroll(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout page = CarUi.column(activity);
        page.setPadding(dp(activity, 9), dp(activity, 9), dp(activity, 9), dp(activity, 9));
        page.setBackground(SettingsLayout.surface(activity, false, false));
        String search = normalized(query);
        int columns = SettingsLayout.wide(activity) ? 2 : 1;
        int count = 0;
        LinearLayout row = null;
        int accepted = search.isEmpty() ? 0 : directResults(activity, page, search);
        for (int index : ORDER) {
            String[] section = SECTIONS[index];
            // A section matches on all five fields joined and normalized, including subtitles and
            // the icon key.
            if (!search.isEmpty() && !normalized(String.join(" ", section)).contains(search)) continue;
            if (count % columns == 0) row = line(activity, page);
            add(activity, row, sectionCard(activity, index), false);
            count++;
        }
        // An empty filler takes the second weighted slot, so a lone last card keeps half the width
        // instead of stretching across the row.
        if (columns == 2 && count % columns != 0) add(activity, row, new View(activity), false);
        int hits = count + accepted;
        hits += VehicleHealthDashboard.settingsEntry(activity, page, search);
        if (hits == 0) {
            page.addView(UnifiedSettings.text(activity,
                    tr(activity, "لا توجد نتائج", "No results"), 17, false));
        }
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, -2);
        pp.setMargins(dp(activity, 8), dp(activity, 8), dp(activity, 8), dp(activity, 8));
        scroll.addView(page, pp);
        main.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // The offset is restored only for the unfiltered list, which is the layout target saved it
        // from.
        if (search.isEmpty()) SettingsChanges.restoreScroll(scroll, homeScroll.getOrDefault(activity, 0));
        SettingsHub.dump(activity);
    }

    /**
     * Uses the same settings_group_<key>_content naming as group content, so lookups by that
     * description also reach these tab pages.
     */
    private static LinearLayout interfacePage(Activity activity, String description) {
        LinearLayout page = CarUi.column(activity);
        page.setContentDescription("settings_group_" + description + "_content");
        return page;
    }

    /**
     * Builds every appearance control into the detached source column, then shares the pieces
     * among three tab pages. The modes tab is filled by modes. Header group, text size choices and
     * centre switch go to the buttons tab only when no custom mode owns them: the header group and
     * centre switch also need ReadyThemes inactive. Extra settings are appended to the tabs after
     * InterfaceSettingsTabs.arrange.
     */
    private static void interfaceSection(Activity activity, LinearLayout out) throws Exception {
        UnifiedSettings.applyTheme(activity);
        LinearLayout source = CarUi.column(activity);
        source.setTag("interface_settings_sources");
        InlineSettings.appearance(activity, source);
        LinearLayout content = CarUi.column(activity);
        LinearLayout modeTab = interfacePage(activity, "modes");
        LinearLayout cardTab = interfacePage(activity, "cards");
        LinearLayout buttonTab = interfacePage(activity, "buttons");

        modes(activity, source, modeTab);
        View buttons = find(source, "settings_group_header");
        if (buttons instanceof LinearLayout && !Customization.active(activity)) {
            // Header size choices go into a throwaway column and vanish from the page whenever
            // Customization is inactive.
            moveChoices((LinearLayout) buttons, CarUi.column(activity), "header_size_");
            if (!Customization.active(activity) && !ReadyThemes.active(activity)) {
                moveGroup(source, buttonTab, "settings_group_header");
            }
        }
        if (!Customization.active(activity)) moveChoices(source, buttonTab, "text_size_");
        if (!Customization.active(activity) && !ReadyThemes.active(activity)) {
            move(activity, source, buttonTab, "center_switch_visible");
        }
        InterfaceSettingsTabs.arrange(activity, content, modeTab, cardTab, buttonTab);
        ScreenSleepSettings.add(activity, modeTab);
        CardPlacementSettings.add(activity, cardTab);
        CardAppearanceSettings.add(activity, cardTab);
        SettingsLayout.interfaceBody(out, content);
    }

    /**
     * A horizontal row for section cards, built on a column helper with its orientation switched.
     */
    private static LinearLayout line(Activity activity, LinearLayout parent) {
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    /**
     * Puts the app style selector first. In classic style the appearance settings go inside a
     * padded surface card, otherwise straight into out. Next come the interface mode heading, the
     * mode cards group and the theme picker. Finally a details panel gets exactly one branch:
     * custom, focus, ready (the style preference equals "ready", default "sport") or sport. Each
     * branch sets its own mode_panel_ description.
     */
    private static void modes(Activity activity, LinearLayout source, LinearLayout out) throws Exception {
        LinearLayout appearanceHost = out;
        AppStyle.addSelector(activity, out);
        boolean classicStyle = AppStyle.enabled(activity);
        if (classicStyle) {
            appearanceHost = CarUi.column(activity);
            appearanceHost.setBackground(SettingsStyle.surface(activity, false));
            int pad = dp(activity, 10);
            appearanceHost.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams shell = new LinearLayout.LayoutParams(-1, -2);
            shell.topMargin = dp(activity, 10);
            out.addView(appearanceHost, shell);
        }
        AppearanceSettings.add(activity, appearanceHost);
        if (appearanceHost != out) AppStyle.inlineAction(appearanceHost);

        heading(activity, out, "نمط الواجهة", "Interface mode");
        moveGroup(source, out, "settings_mode_cards");
        out.addView(ThemePicker.inline(activity, () -> {
            // presetSelected runs before refresh so openCustomGroups already names "preset" when
            // the rebuild creates that panel, and the panel comes up open.
            presetSelected(activity);
            UnifiedSettings.refresh(activity);
        }), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout details = CarUi.column(activity);
        out.addView(details, new LinearLayout.LayoutParams(-1, -2));
        if (Customization.active(activity)) {
            details.setContentDescription("mode_panel_custom");
            heading(activity, details, "التخصيص الحر", "Free customization");
            custom(activity, source, details);
        } else if (FocusMode.active(activity)) {
            details.setContentDescription("mode_panel_focus");
            heading(activity, details, "تخصيص التركيز", "Customize focus");
            FocusSettings.add(activity, details);
        } else if ("ready".equals(UnifiedSettings.prefs(activity).getString("style", "sport"))) {
            details.setContentDescription("mode_panel_ready");
            heading(activity, details, "الثيمات الجاهزة", "Ready themes");
            LinearLayout appearance = customGroup(activity, details, "preset",
                    "تعديلات الثيم", "Theme adjustments", "image");
            move(activity, source, appearance, "active_wallpaper");
            LinearLayout display = CarUi.column(activity);
            displayControls(activity, display);
            for (String key : new String[]{"ready_show_player", "ready_show_dock"}) {
                move(activity, display, appearance, key);
            }
        } else {
            details.setContentDescription("mode_panel_sport");
            heading(activity, details, "تخصيص الرياضي", "Customize sport");
            sport(activity, source, details);
        }
    }

    /**
     * Moves the first match through UnifiedSettings.add, which sets the new placement; moveGroup,
     * by contrast, keeps the existing layout params.
     */
    private static void move(Activity activity, LinearLayout source, LinearLayout target, String key) {
        View view = find(source, key);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            UnifiedSettings.add(activity, target, view);
        }
    }

    /**
     * Looks only at the direct children of source, and a child qualifies if anything in its
     * subtree has the prefix. Only the first qualifying child is moved, and then the method
     * returns.
     */
    private static void moveChoices(LinearLayout source, LinearLayout target, String prefix) {
        for (int i = 0; i < source.getChildCount(); i++) {
            View child = source.getChildAt(i);
            if (containsPrefix(child, prefix)) {
                // Called while the child is still inside source, before any view is removed.
                DayReadability.hideLegacySize(source, child, prefix);
                // A choice grid carries its title label along with it.
                if (child instanceof GridLayout && i > 0
                        && source.getChildAt(i - 1) instanceof TextView) {
                    View title = source.getChildAt(i - 1);
                    source.removeViewAt(i - 1);
                    target.addView(title, title.getLayoutParams());
                    // After the title is removed the grid moves down to i - 1, so i is decremented
                    // to point at it again. Example: title at 3, grid at 4 → the title is moved,
                    // the grid shifts to 3, and removeViewAt(3) moves the grid, keeping
                    // title-then-grid order in target.
                    i--;
                }
                source.removeViewAt(i);
                target.addView(child, child.getLayoutParams());
                return;
            }
        }
    }

    /**
     * Does nothing when the key is absent; otherwise keeps the view's current layout params.
     */
    private static void moveGroup(LinearLayout source, LinearLayout target, String key) {
        View view = find(source, key);
        if (view == null) return;
        ((ViewGroup) view.getParent()).removeView(view);
        target.addView(view, view.getLayoutParams());
    }

    /**
     * Trims and lowercases with Locale.ROOT so casing does not depend on the device locale. Strips
     * Arabic diacritics, superscript alef and tatweel, then folds alef variants to plain alef and
     * alef maqsura to ya. For example, "إذن" and "اذن" both become "اذن".
     */
    private static String normalized(String value) {
        return value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[\\u064B-\\u065F\\u0670\\u0640]", "")
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي');
    }

    /**
     * Reworks content the caller has already placed in out. Sections 3, 4 and 5 depend on those
     * existing children, while 0, 2, 7 and 13 add new content. Any other section value leaves out
     * unchanged.
     */
    static void organize(Activity activity, LinearLayout out, int section) throws Exception {
        if (section == 0) {
            interfaceSection(activity, out);
        } else if (section == 2) {
            audioSection(activity, out);
        } else if (section == 3) {
            // All current children are parked in an unattached column. Only the four keyed
            // controls come back, after the new location UI; the rest are dropped along with the
            // column.
            LinearLayout legacy = CarUi.column(activity);
            while (out.getChildCount() > 0) {
                View child = out.getChildAt(0);
                out.removeViewAt(0);
                legacy.addView(child);
            }
            LocationSettingsUi.add(activity, out);
            // Section 1 opens here as the "clock" group that target names.
            group(activity, out, "clock", SECTIONS[1][0], SECTIONS[1][1], SECTIONS[1][2], SECTIONS[1][3], SECTIONS[1][4],
                    content -> UnifiedSettings.clockWeather(activity, content));
            heading(activity, out, "الملاحة وتسجيل الرحلة", "Navigation & trip recording");
            if (PersonalMapbox.available(activity)) PersonalMapbox.add(activity, out);
            move(activity, legacy, out, "map_app");
            move(activity, legacy, out, "map_scheme");
            move(activity, legacy, out, "road_alerts");
            move(activity, legacy, out, "trip_background_tracking");
        } else if (section == 4) {
            // The vehicle_more view is passed as found, which means null when it is absent.
            VehicleSettingsPage.arrange(activity, out, find(out, "vehicle_more"));
        } else if (section == 5) {
            // After the discards, the remaining children are parked so the update and asset UI
            // land first; the parked children are then put back in their original order.
            discard(out, "setup", "updates", "settings_more_updates", "updates_primary");
            LinearLayout legacy = CarUi.column(activity);
            while (out.getChildCount() > 0) {
                View child = out.getChildAt(0);
                out.removeViewAt(0);
                legacy.addView(child);
            }
            UpdateSettingsUi.add(activity, out);
            AssetFilesUi.add(activity, out);
            while (legacy.getChildCount() > 0) {
                View child = legacy.getChildAt(0);
                legacy.removeViewAt(0);
                out.addView(child);
            }
            if (!canSwitchWifi(activity)) {
                // The position is taken before the discard. When auto_wifi is missing or not a
                // direct child, indexOfChild gives -1 and the new action stays last.
                int position = out.indexOfChild(find(out, "auto_wifi"));
                discard(out, "auto_wifi");
                UnifiedSettings.action(activity, out, "wifi_settings",
                        tr(activity, "إعدادات Wi\u2011Fi", "Wi-Fi settings"), "wifi",
                        tr(activity, "فتح", "Open"), () -> {
                            try {
                                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            } catch (ActivityNotFoundException ignored) {
                            }
                        });
                if (position >= 0) {
                    // UnifiedSettings.action appended the Wi-Fi link last; it is moved to the
                    // index the removed toggle had.
                    View moved = out.getChildAt(out.getChildCount() - 1);
                    out.removeView(moved);
                    out.addView(moved, position);
                }
            }
            // Already the home app: the default_home control is removed. Otherwise it is moved to
            // the top, but only when it is a direct child of out.
            if (HomeSupport.isHome(activity)) discard(out, "default_home");
            else {
                View home = find(out, "default_home");
                if (home != null && home.getParent() == out) {
                    out.removeView(home);
                    out.addView(home, 0);
                }
            }
            SystemHealth.add(activity, out);
            VipEdition.addSettings(activity, out);
            // Uses the builder-less group, so the permission controls are built immediately. They
            // show expanded only when openGroups names "permissions", which target sets for a
            // request of section 12.
            PermissionSettings.add(activity,
                    group(activity, out, "permissions", "الصلاحيات",
                            "Permissions", "الموقع والبلوتوث والإشعارات",
                            "Location, Bluetooth, and notifications", "check"));
            SystemUpdateOrder.finish(activity, out);
            SystemSections.arrange(activity, out);
        } else if (section == 7) {
            AlertSettingsUi.add(activity, out);
        } else if (section == 13) {
            LinearLayout fullColor = CarUi.column(activity);
            FullColorSettings.add(activity, fullColor);
            SettingsLayout.interfaceBody(out, fullColor);
        }
    }

    /**
     * Records the preset panel as open for the next rebuild. Then a delayed task finds its row
     * anywhere in the window and scrolls the enclosing ScrollView to it. The delay makes the
     * lookup run after the caller's synchronous refresh has rebuilt the views; if the row is
     * missing, nothing happens.
     */
    static void presetSelected(Activity activity) {
        openCustomGroups.put(activity, "preset");
        activity.getWindow().getDecorView().postDelayed(() -> {
            View target = find(activity.getWindow().getDecorView(), "mode_custom_preset");
            if (target == null) return;
            int top = 0;
            View cursor = target;
            // Adds getTop for each view up to, but not including, the ScrollView's direct child,
            // which gives an offset in scroll content coordinates. Example: a row at 40 inside a
            // panel at 300 gives 340; Math.max keeps the value from going negative.
            while (cursor.getParent() instanceof View && !(cursor.getParent() instanceof ScrollView)) {
                top += cursor.getTop();
                cursor = (View) cursor.getParent();
            }
            if (cursor.getParent() instanceof ScrollView) {
                ((ScrollView) cursor.getParent()).smoothScrollTo(0, Math.max(0, top));
            }
        }, 180);
    }

    /**
     * Removes the weather location controls and any help text starting with either fixed phrase.
     * Iterating from the end keeps removals from shifting children not yet visited.
     */
    private static void removeWeatherSource(LinearLayout out) {
        discard(out, "weather_location", "weather_city");
        for (int i = out.getChildCount() - 1; i >= 0; i--) {
            View child = out.getChildAt(i);
            if (child instanceof TextView) {
                String text = ((TextView) child).getText().toString();
                if (text.startsWith("يمكن اختيار مدينة") || text.startsWith("Choose a city manually")) {
                    out.removeViewAt(i);
                }
            }
        }
    }

    /**
     * Drops three road controls and adds a background alerts toggle, stored under
     * "road_background" with default false, whose callback calls RoadMonitorService.ensure.
     */
    static void roadSettings(Activity activity, LinearLayout out) {
        discard(out, "road_permissions", "entry_alert", "over_mode");
        UnifiedSettings.toggle(activity, out, "road_background",
                tr(activity, "تنبيهات الطريق في الخلفية", "Background road alerts"), "bell",
                UnifiedSettings.prefs(activity), "road_background", false,
                () -> RoadMonitorService.ensure(activity));
        SettingsRefinement.roadHelp(activity, out);
    }

    /**
     * Hides the soft keyboard using the decor view's window token before running the action; if
     * there is no input service, the action still runs.
     */
    private static void run(Activity activity, Runnable action) {
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
        action.run();
    }

    /**
     * The window keeps the keyboard hidden when it opens and resizes for it when it shows. The
     * field takes the layout direction of a fresh column so it follows the app's direction. A
     * search icon is loaded from assets and tinted; if it cannot be read, the error is logged and
     * the field has no icon. try-with-resources closes the stream either way.
     */
    static void searchStyle(Activity activity, EditText search) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        search.setLayoutDirection(CarUi.column(activity).getLayoutDirection());
        search.setHint(tr(activity, "ابحث عن إعداد", "Search settings"));
        search.setHintTextColor(CarUi.color("SUB", 0xFFAAC1C5));
        try (InputStream input = activity.getAssets().open("settings_icon_search.png")) {
            Drawable icon = Drawable.createFromStream(input, null);
            if (icon != null) {
                icon.setBounds(0, 0, dp(activity, 18), dp(activity, 18));
                icon.setTint(CarUi.color("SUB", 0xFFAAC1C5));
                search.setCompoundDrawablePadding(dp(activity, 8));
                search.setCompoundDrawablesRelative(icon, null, null, null);
            }
        } catch (IOException e) {
            Log.w("MyCarSettings", "Search icon", e);
        }
    }

    /**
     * Card description settings_tab_<n>; the card is drawn selected when n is the last section
     * opened, defaulting to 0.
     */
    private static View sectionCard(Activity activity, int section) {
        String[] content = SECTIONS[section];
        LinearLayout card = SettingsLayout.card(activity, "settings_tab_" + section,
                title(activity, section), tr(activity, content[2], content[3]),
                content[4], section == lastSection.getOrDefault(activity, 0));
        int height = activity.getResources().getConfiguration().screenHeightDp;
        // Minimum height is the larger of SettingsSizing.height and one fifth of screen height
        // clamped to 108–160 dp. Example: 600 dp gives 120, and 1000 dp gives 200, clamped to 160.
        card.setMinimumHeight(dp(activity, Math.max(
                SettingsSizing.height(activity), Math.min(160, Math.max(108, height / 5)))));
        // On screens at least 900 dp wide, the audio (2) and vehicle (4) cards get a sample
        // preview inserted before the card's last child.
        if (activity.getResources().getConfiguration().screenWidthDp >= 900
                && (section == 2 || section == 4)) {
            SettingsLayout.Sample sample = new SettingsLayout.Sample(activity, section == 2);
            card.addView(sample, card.getChildCount() - 1, new LinearLayout.LayoutParams(
                    dp(activity, 115), dp(activity, 39)));
        }
        View.OnClickListener open = ignored -> run(activity, () -> UnifiedSettings.show(activity, section));
        ActionInk.bind(card);
        card.setOnClickListener(open);
        return card;
    }

    /**
     * Action row opening another section, titled and iconed from SECTIONS; it shares the
     * settings_tab_ description with home cards.
     */
    private static void sectionLink(Activity activity, LinearLayout parent, int section, String button) {
        UnifiedSettings.action(activity, parent, "settings_tab_" + section,
                title(activity, section), SECTIONS[section][4], button,
                () -> UnifiedSettings.show(activity, section));
    }

    static void speedLineSettings(LinearLayout out) {
        discard(out, "speed_line_color");
    }

    /**
     * Shows the current sport wallpaper's display name, or a generic "Change image" label when
     * AppearanceCatalog returns null.
     */
    private static void sport(Activity activity, LinearLayout source, LinearLayout out) throws Exception {
        String selectedWallpaper = AppearanceCatalog.wallpaperName(activity,
                UnifiedSettings.prefs(activity).getString("sport_wallpaper", "scene_sport_track"));
        UnifiedSettings.action(activity, out, "sport_wallpaper",
                tr(activity, "خلفية الرياضي", "Sport wallpaper"), "image",
                selectedWallpaper == null ? tr(activity, "تغيير الصورة", "Change image")
                        : selectedWallpaper,
                () -> ThemeGallery.open(activity, true, null));
        SportGauge.settings(activity, out);
    }

    /**
     * Call before showing a section. It returns the section to show and updates shared state.
     * Leaving the home list (tab < 0) for a section saves the scroll offset, and the body
     * background is cleared. A one-shot intent flag forces section 5. Merged sections become their
     * host with a group preset to open. 8 becomes MODES. Destinations 0–7 are recorded for the
     * home card highlight.
     */
    static int target(Activity activity, int requested) {
        int tab = UnifiedSettings.tab(activity);
        try {
            FrameLayout body = (FrameLayout) SettingsHub.get(activity, "main");
            if (body != null) {
                body.setBackground(null);
                // Saved only when the home list is showing and a real section is requested, so
                // reopening the list does not overwrite the offset.
                if (tab < 0 && requested >= 0 && body.getChildAt(0) instanceof ScrollView) {
                    homeScroll.put(activity, body.getChildAt(0).getScrollY());
                }
            }
        } catch (Exception e) {
            Log.w("MyCarSettings", "Prepare settings panel", e);
        }
        if (activity.getIntent().getBooleanExtra("mycar_updates", false)) {
            // The extra is removed so later calls with the same intent do not keep forcing section
            // 5.
            activity.getIntent().removeExtra("mycar_updates"); requested = 5;
        }
        // Sections merged into others open their group inside the host section.
        if (requested == 1 || requested == 6 || requested == 12) {
            // Example: requested 6 opens section 2 with the "shortcuts" group expanded; 12 opens
            // section 5 with "permissions" expanded.
            openGroups.put(activity, requested == 1 ? "clock" : requested == 6 ? "shortcuts" : "permissions");
            requested = requested == 1 ? 3 : requested == 6 ? 2 : 5;
        }
        int destination = requested == LEGACY_MODES ? MODES : requested;
        if (destination >= 0 && destination <= 7) {
            lastSection.put(activity, destination);
        }
        // A request for MODES while a subsection 9–13 is showing keeps that subsection. Example:
        // tab 11 and requested 8 → destination 0 → returns 11.
        return destination == MODES && tab > LEGACY_MODES && tab < SECTIONS.length ? tab : destination;
    }

    /**
     * Centred, focusable tile with a clickable background; the description lets find locate it.
     */
    private static TextView tile(Activity activity, String text, String description) {
        TextView view = UnifiedSettings.text(activity, text, 15, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), dp(activity, 4));
        view.setBackground(UnifiedSettings.clickable(activity, false));
        view.setContentDescription(description);
        view.setFocusable(true);
        return view;
    }

    /**
     * Any index outside SECTIONS, negatives included, falls back to the generic settings title.
     */
    static String title(Activity activity, int section) {
        return section >= 0 && section < SECTIONS.length
                ? tr(activity, SECTIONS[section][0], SECTIONS[section][1])
                : tr(activity, "الضبط", "Settings");
    }

    /**
     * All text goes through CarUi.tr with both Arabic and English strings.
     */
    private static String tr(Activity activity, String ar, String en) {
        return CarUi.tr(activity, ar, en);
    }

    /**
     * Removes the phone app and bluetooth controls from the vehicle page, then adds the
     * diagnostics entry.
     */
    static void vehicleSection(Activity activity, LinearLayout out) {
        for (String key : new String[]{"phone_app", "bluetooth"}) {
            View control = find(out, key);
            if (control != null) ((ViewGroup) control.getParent()).removeView(control);
        }
        VehicleHealthDashboard.diagnosticsEntry(activity, out);
    }

    static void weatherSection(Activity activity, LinearLayout out) {
    }

}
