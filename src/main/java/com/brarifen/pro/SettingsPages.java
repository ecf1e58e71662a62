/*
 * Builds the shared chrome of the settings screen (a right-aligned title, a back button, a hidden
 * brand row and a centered search box) and stores each view per activity so later tab changes can
 * update it. header() must run first; update() then retitles the header and shows the search box
 * only on the home (tab -1). back() unwinds in three steps: landing state, then the current page,
 * then the activity itself. The same class also builds the "more" dialog and the vehicle page,
 * which regroups rows made by UnifiedSettings.vehicle into two panels.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class SettingsPages {
    /**
     * Parallel arrays indexed by the same tab number 0-5: names, subtitles and glyph key; other()
     * reads AR and EN for tabs 3, 1 and 5.
     */
    static final String[] AR = {"الواجهة والتخصيص", "الساعة والطقس والصلاة", "الصوت والاتصال", "الموقع والخرائط", "السيارة والفحص", "النظام والتحديث"};
    static final String[] EN = {"Interface & customization", "Clock, weather & prayer", "Audio & connection", "Location & maps", "Vehicle & diagnostics", "System & updates"};
    static final String[] SUB = {"الثيم · الألوان · الخلفية · البطاقات", "المدينة · الوقت · طريقة العرض", "الراديو · المكتبة · USB", "GPS · الملاحة · تنبيهات الطريق", "السيارة · الهاتف · البلوتوث · الاختصارات", "اللغة · الصلاحيات · التحديث"};
    static final String[] SUBEN = {"Themes · Colors · Wallpaper · Cards", "City · Time · Display", "Radio · Library · USB", "GPS · Navigation · Road alerts", "Vehicle · Phone · Bluetooth · Shortcuts", "Language · Permissions · Updates"};
    static final String[] ICON = {"frames", "clock", "music", "pin", "car", "gear"};
    static final int[] ORDER = {0, 4, 2, 3, 1, 5};
    /**
     * Keyed by Activity; entries of finishing or destroyed activities are dropped on the next
     * header() call, and each header() call replaces that activity's previous entry.
     */
    static final WeakHashMap<Activity, TextView> titles = new WeakHashMap<Activity, TextView>();
    static final WeakHashMap<Activity, EditText> searches = new WeakHashMap<Activity, EditText>();
    static final WeakHashMap<Activity, View> brands = new WeakHashMap<Activity, View>();
    static int dp(Activity a, float v) { return CarUi.dp(a, v); }
    static String tr(Activity a, String ar, String en) { return CarUi.tr(a, ar, en); }
    private static void prune(WeakHashMap<Activity, ?> map) {
        for (Iterator<Activity> it = map.keySet().iterator(); it.hasNext(); ) {
            Activity k = it.next();
            if (k != null && (k.isFinishing() || k.isDestroyed())) it.remove();
        }
    }
    /**
     * Clears root first, so calling again rebuilds the header instead of stacking duplicate views.
     */
    static void header(final Activity a, FrameLayout root) {
        prune(titles); prune(searches); prune(brands);
        root.removeAllViews();
        TextView title = UnifiedSettings.text(a, tr(a, "الضبط", "Settings"), 22, true);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -1, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tp.rightMargin = dp(a, 20);
        root.addView(title, tp);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // The title may use the screen width minus 120dp but never less than 110dp, so on a very
        // narrow screen it keeps a minimum width and ellipsizes.
        title.setMaxWidth(Math.max(dp(a, 110), a.getResources().getDisplayMetrics().widthPixels - dp(a, 120)));
        titles.put(a, title);
        Button back = CarUi.button(a, "←", new Runnable() { public void run() { back(a); } });
        back.setTextSize(18);
        back.setContentDescription("settings_back");
        FrameLayout.LayoutParams bb = new FrameLayout.LayoutParams(dp(a, 56), dp(a, 44), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bb.leftMargin = dp(a, 14);
        root.addView(back, bb);
        // Brand row ("MyCar Pro  |  ⚙ Settings"), hidden at first; its
        // visibility is handled per page by SettingsHomeNavigation.
        LinearLayout brand = new LinearLayout(a);
        brand.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        TextView pro = UnifiedSettings.text(a, "MyCar Pro", 15, true);
        pro.setTextColor(UnifiedSettings.accent());
        brand.addView(pro);
        TextView sep = UnifiedSettings.text(a, "  |  ", 14, false);
        sep.setTextColor(CarUi.color("SUB", 0xFF8FA8AD));
        brand.addView(sep);
        brand.addView(new UnifiedSettings.Glyph(a, "gear"), new LinearLayout.LayoutParams(dp(a, 16), dp(a, 16)));
        TextView setLabel = UnifiedSettings.text(a, tr(a, " الإعدادات", " Settings"), 14, false);
        setLabel.setTextColor(CarUi.color("SUB", 0xFFAAC1C5));
        brand.addView(setLabel);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-2, -1, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Offset past the back button, which takes 14dp margin plus 56dp width, leaving a 12dp
        // gap.
        blp.leftMargin = dp(a, 82);
        brand.setVisibility(android.view.View.GONE);
        root.addView(brand, blp);
        // Called after the brand row is in root and before it is stored, so per-page brand
        // handling starts from the GONE state.
        SettingsHomeNavigation.install(a, root);
        brands.put(a, brand);
        EditText search = new EditText(a);
        InputBehavior.configure(search);
        search.setSingleLine();
        search.setTextSize(15);
        search.setTextColor(UnifiedSettings.ink());
        search.setHintTextColor(0xFF9AB2B6);
        search.setHint(tr(a, "🔍  ابحث عن إعداد", "🔍  Search settings"));
        SettingsLanding.searchStyle(a, search);
        search.setContentDescription("settings_search");
        search.setPadding(dp(a, 16), 0, dp(a, 16), 0);
        search.setBackground(UnifiedSettings.surface(a, false));
        // Centered search box: at most 400dp, at least 110dp.
        int vw = a.getResources().getDisplayMetrics().widthPixels;
        // Width is screen width minus 230dp, clamped to 110..400dp: on a 600dp screen 370dp is
        // used, at 1000dp it is capped at 400dp, at 300dp the result of 70dp is raised to 110dp.
        int sw = Math.max(dp(a, 110), Math.min(dp(a, 400), vw - dp(a, 230)));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(sw, dp(a, 42), Gravity.CENTER);
        root.addView(search, sp);
        searches.put(a, search);
        // Fires on every edit, including programmatic ones; the query is only applied while the
        // home is shown, so text typed earlier stays but is ignored on pages.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int af) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {
                // Type-to-search belongs to the home; it never hijacks a page.
                if (UnifiedSettings.tab(a) < 0) home(a, s.toString());
            }
            public void afterTextChanged(Editable e) {}
        });
    }
    /**
     * Each view is looked up on its own and skipped if absent, so calling this before header() for
     * the activity changes nothing.
     */
    static void update(Activity a, int tab) {
        TextView title = titles.get(a);
        if (title != null) {
            title.setText(SettingsLanding.title(a, tab));
            SettingsHomeNavigation.fitTitle(a, title, tab);
        }
        // Search is visible only on the home (tab < 0) and removed from layout on every page.
        EditText search = searches.get(a); if (search != null) search.setVisibility(tab < 0 ? View.VISIBLE : View.GONE);
        View brand = brands.get(a);
        if (brand != null) SettingsHomeNavigation.update(a, brand, tab);
    }
    /**
     * SettingsLanding.back gets the first chance to consume the press; otherwise a page returns to
     * the home (-1), and only on the home does the activity finish.
     */
    public static void back(Activity a) {
        int tab = UnifiedSettings.tab(a);
        try { if (SettingsLanding.back(a, tab)) return; } catch (Exception ignored) { }
        if (tab >= 0) { UnifiedSettings.show(a, -1); return; }
        a.finish();
    }
    /**
     * Hides the soft keyboard, likely opened by the search box, before switching, so it does not
     * stay over the new page.
     */
    static void enter(Activity a, int tab) {
        ((InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
        UnifiedSettings.show(a, tab);
    }
    /**
     * The dialog sits in a one-element array so the button Runnables can reach it; it is assigned
     * after the buttons are built but before any of them can be clicked.
     */
    static void other(final Activity a) {
        LinearLayout out = CarUi.column(a);
        final Dialog[] dialog = new Dialog[1];
        for (final int tab : new int[] {3, 1, 5}) {
            Button b = CarUi.button(a, tr(a, AR[tab], EN[tab]), new Runnable() { public void run() { dialog[0].dismiss(); enter(a, tab); } });
            b.setContentDescription("settings_more_" + tab);
            CarUi.add(out, b);
        }
        String title = tr(a, "النظام والتحديثات", "System & updates");
        UpdateSupport.addUpdateChoice(a, out);
        dialog[0] = CarUi.dialog(a, title, out);
    }
    /**
     * Lets UnifiedSettings.vehicle build its rows into a scratch column, then regroups selected
     * ones into a Vehicle panel and a Head-unit apps panel.
     */
    static void vehicle(final Activity a, LinearLayout root) {
        LinearLayout tmp = CarUi.column(a);
        UnifiedSettings.vehicle(a, tmp);
        Map<String, View> byKey = new HashMap<String, View>();
        // Always removes index 0 until empty, detaching each child so it can be re-added
        // elsewhere; rows without a content description are dropped, and a repeated description
        // keeps the later row.
        while (tmp.getChildCount() > 0) {
            View child = tmp.getChildAt(0); tmp.removeViewAt(0);
            if (child.getContentDescription() != null) byKey.put(child.getContentDescription().toString(), child);
        }
        // Wide means at least 700dp: 1280px at density 1.5 gives about 853dp, so panels sit side
        // by side; 1024px at density 2 gives 512dp, so they stack.
        boolean wide = a.getResources().getDisplayMetrics().widthPixels / a.getResources().getDisplayMetrics().density >= 700f;
        LinearLayout grid = new LinearLayout(a); grid.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); root.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout vehicleColumn = CarUi.column(a), appColumn = CarUi.column(a);
        for (LinearLayout panel : new LinearLayout[] {vehicleColumn, appColumn}) {
            panel.setPadding(dp(a,12),dp(a,12),dp(a,12),dp(a,12)); panel.setBackground(UnifiedSettings.surface(a,false));
            // In wide mode zero width with weight 1 splits the row equally between the two panels.
            LinearLayout.LayoutParams pp = wide ? new LinearLayout.LayoutParams(0,-2,1) : new LinearLayout.LayoutParams(-1,-2);
            pp.setMargins(dp(a,5),dp(a,5),dp(a,5),dp(a,5)); grid.addView(panel, pp);
        }
        vehicleColumn.addView(UnifiedSettings.text(a, tr(a,"السيارة","Vehicle"), 21, true));
        ImageView logo = new ImageView(a); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageBitmap(HereBridge.decodeDashboardAsset(a, VehicleSupport.asset(a)));
        vehicleColumn.addView(logo, new LinearLayout.LayoutParams(-1, dp(a,110)));
        if (byKey.get("vehicle") != null) UnifiedSettings.add(a, vehicleColumn, byKey.get("vehicle"));
        TextView auto = UnifiedSettings.text(a, tr(a,"يتغير الشعار تلقائيًا مع السيارة","The logo follows your vehicle"), 14, false);
        auto.setGravity(Gravity.CENTER); auto.setTextColor(CarUi.color("SUB", 0xFFAAC1C5)); vehicleColumn.addView(auto, new LinearLayout.LayoutParams(-1,-2));
        appColumn.addView(UnifiedSettings.text(a,tr(a,"تطبيقات المسجل","Head-unit apps"), 21, true));
        // Only keys that were produced appear; a missing phone_app or bluetooth row is simply
        // skipped.
        for (String key : new String[] {"phone_app", "bluetooth"}) if (byKey.get(key) != null) UnifiedSettings.add(a, appColumn, byKey.get(key));
        UnifiedSettings.action(a, appColumn, "dock_shortcuts", tr(a,"اختصارات الشريط السفلي","Bottom bar shortcuts"), "grid", tr(a,"تعديل","Edit"), new Runnable() { public void run(){ DockPreview.show(a); } });
        // Each open builds a fresh set of vehicle rows and keeps only three keys; it walks
        // backward so removals don't shift children not yet checked, and String.valueOf turns a
        // null description into "null", so such rows are removed too.
        UnifiedSettings.action(a, vehicleColumn, "vehicle_more", tr(a,"خيارات السيارة الإضافية","More vehicle options"), "gear", tr(a,"فتح","Open"), new Runnable() { public void run(){
            LinearLayout dlg = CarUi.column(a); dlg.setTag("mycar_vehicle_options"); UnifiedSettings.vehicle(a, dlg);
            for (int i=dlg.getChildCount()-1; i>=0; i--) {
                String key = String.valueOf(dlg.getChildAt(i).getContentDescription());
                if (!key.equals("original_home") && !key.equals("original_home_open") && !key.equals("boot_logo_anim")) dlg.removeViewAt(i);
            }
            CarUi.dialog(a, tr(a,"خيارات السيارة","Vehicle options"), dlg);
        }});
        // Appended after the grid, so the landing's vehicle section always follows the two panels.
        SettingsLanding.vehicleSection(a, root);
    }
    /**
     * Passes the query through unchanged; the search watcher calls this on each edit made while
     * the home is shown.
     */
    static void home(final Activity a, String q) {
        try { SettingsLanding.home(a, q); } catch (Exception ignored) { }
    }
}
