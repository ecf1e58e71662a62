/*
 * Customizes the launcher's app drawer and its dock shortcut picker, keeping their options in the
 * preferences from UnifiedSettings. setup adds a View button beside the drawer search box. That
 * button's dialog changes tile density and restores hidden apps, and tile and applyDensity then
 * size each grid cell from the density. actions offers hide and uninstall for one app, saving the
 * drawer order through a reflected save call before the activity is recreated. An activity that
 * opened the uninstall page should later call checkUninstall so it rebuilds if the package is
 * gone. shortcutGrid turns a list of shortcut rows into a searchable grid with several columns.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;

final class AppsUi {
    /**
     * Preference keys: an int density of 0, 1 or 2 (1 when unset), and a string set of hidden
     * package names.
     */
    private static final String DENSITY = "apps_drawer_density", HIDDEN = "apps_drawer_hidden";
    /**
     * Remembers which package each activity sent to the uninstall page; the weak keys keep a
     * finished activity from being held here.
     */
    private static final Map<Activity, String> uninstallChecks = new WeakHashMap<>();
    /**
     * Rounded square whose corner radius is 23% of the width, so a 60 px icon gets a radius of
     * about 13.8 px.
     */
    private static final ViewOutlineProvider ICON_OUTLINE = new ViewOutlineProvider() {
        public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getWidth() * .23f); }
    };

    static void hideIndicator(View view) { view.setVerticalScrollBarEnabled(false); }

    /**
     * When the search box is not inside a LinearLayout, only the density is applied and no button
     * is added. Otherwise the button goes just before the search box, 44 dp high with 6 dp margins
     * on each side.
     */
    static void setup(final Activity activity, final GridView grid, EditText search) {
        hideIndicator(grid); applyDensity(activity, grid);
        if (!(search.getParent() instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) search.getParent();
        TextView view = control(activity, "العرض", "View");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, CarUi.dp(activity, 44));
        lp.setMarginStart(CarUi.dp(activity, 6)); lp.setMarginEnd(CarUi.dp(activity, 6));
        row.addView(view, row.indexOfChild(search), lp);
        view.setOnClickListener(v -> drawerSettings(activity, grid));
    }

    /**
     * Maps density 0, 1 and 2 to column widths of 102, 128 and 152 dp; any other stored value
     * falls to 128. invalidateViews makes existing cells rebind at the new width.
     */
    private static void applyDensity(Activity activity, GridView grid){
        int d=UnifiedSettings.prefs(activity).getInt(DENSITY,1);
        grid.setColumnWidth(CarUi.dp(activity,d==0?102:d==2?152:128));grid.invalidateViews();
    }
    static boolean hidden(Context c,String p){return UnifiedSettings.prefs(c).getStringSet(HIDDEN,Collections.emptySet()).contains(p);}    
    /**
     * Drops every item whose reflected pkg field names a hidden package, so the list must allow
     * removal.
     */
    static void filterHidden(Context c,List<?> a){a.removeIf(o->hidden(c,packageName(o)));}
    /**
     * Appends to order, in the stored drawer order, each saved package that is currently hidden,
     * so hidden apps keep their place in the order being written. A malformed stored array leaves
     * order unchanged.
     */
    static void reapplyOrder(JSONArray order,SharedPreferences p){Set<String>h=p.getStringSet(HIDDEN,Collections.emptySet());try{JSONArray a=new JSONArray(p.getString("apps_drawer_order","[]"));for(int i=0;i<a.length();i++){String s=a.optString(i);if(h.contains(s))order.put(s);}}catch(JSONException ignored){}}

    /**
     * Builds the dialog for one app. If the package is no longer installed, the activity is
     * recreated instead, so the drawer drops the stale tile.
     */
    static void actions(Activity activity,Object app,Object manager){String p=packageName(app);if(p.isEmpty())return;PackageManager pm=activity.getPackageManager();ApplicationInfo i;try{i=pm.getApplicationInfo(p,0);}catch(PackageManager.NameNotFoundException e){activity.recreate();return;}
        // The dialog is created last, after its rows, so the click handlers reach it through this
        // one-slot array; they only run once d[0] is set.
        LinearLayout l=CarUi.column(activity);Dialog[] d=new Dialog[1];
        // Saves the drawer order first, then adds the package to a copy of the hidden set, because
        // the set returned by getStringSet must not be changed in place.
        ServiceSettingsUi.row(activity,l,"apps_hide",tr(activity,"إخفاء من القائمة","Hide from drawer"),"",null,()->{save(manager);SharedPreferences s=UnifiedSettings.prefs(activity);Set<String>h=new HashSet<>(s.getStringSet(HIDDEN,Collections.emptySet()));h.add(p);s.edit().putStringSet(HIDDEN,h).apply();d[0].dismiss();activity.recreate();});
        // Uninstall is offered only for non-system apps. The package is recorded for
        // checkUninstall only when the settings page actually opened; otherwise a toast is shown
        // and the dialog stays open.
        if((i.flags&ApplicationInfo.FLAG_SYSTEM)==0)ServiceSettingsUi.row(activity,l,"apps_uninstall",tr(activity,"إلغاء التثبيت من إعدادات أندرويد","Uninstall in Android settings"),"",null,()->{save(manager);Intent n=new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package",p,null));try{activity.startActivity(n);uninstallChecks.put(activity,p);d[0].dismiss();}catch(ActivityNotFoundException|SecurityException e){Toast.makeText(activity,tr(activity,"إعدادات التطبيق غير متاحة","App settings unavailable"),Toast.LENGTH_SHORT).show();}});
        d[0]=UnifiedSettings.dialog(activity,pm.getApplicationLabel(i).toString(),l);
    }
    /**
     * remove makes each recorded check run once. The activity is recreated only when the package
     * can no longer be found, for example after it was uninstalled from settings.
     */
    static void checkUninstall(Activity activity){String p=uninstallChecks.remove(activity);if(p==null)return;try{activity.getPackageManager().getApplicationInfo(p,0);}catch(PackageManager.NameNotFoundException e){activity.recreate();}}
    /**
     * getDeclaredMethod finds only a save method declared on the exact class of m. Failure is
     * logged, and the hide or uninstall still goes ahead.
     */
    private static void save(Object m){try{Method x=m.getClass().getDeclaredMethod("save");x.setAccessible(true);x.invoke(m);}catch(ReflectiveOperationException e){Log.w("MyCarApps","Could not save drawer order",e);}}
    /**
     * Reads the pkg field of a drawer item; any reflective failure yields an empty string, which
     * actions treats as nothing to act on.
     */
    private static String packageName(Object o){try{Field f=o.getClass().getDeclaredField("pkg");f.setAccessible(true);return(String)f.get(o);}catch(ReflectiveOperationException e){return"";}}

    private static void drawerSettings(Activity activity, GridView grid) {
        LinearLayout layout = CarUi.column(activity); Dialog[] dialog = new Dialog[1];
        String[] labels_ar={"صغير","متوازن","كبير"},labels_en={"Small","Balanced","Large"};
        SharedPreferences p=UnifiedSettings.prefs(activity);int cur=p.getInt(DENSITY,1);
        // One row per density, with a check mark on the current one. Choosing a row applies the
        // new width at once, without recreating the activity.
        for(int i=0;i<3;i++){int v=i;ServiceSettingsUi.row(activity,layout,"apps_density_"+i,tr(activity,labels_ar[i],labels_en[i]),i==cur?"✓":"",null,()->{p.edit().putInt(DENSITY,v).apply();applyDensity(activity,grid);dialog[0].dismiss();});}
        // Lists hidden packages in sorted order and shows the raw package name when the app is no
        // longer installed. Show removes the package from a copy of the set and recreates the
        // activity so its tile returns.
        Set<String>hidden=p.getStringSet(HIDDEN,Collections.emptySet());for(String pkg:new TreeSet<>(hidden)){PackageManager pm=activity.getPackageManager();String name;try{name=pm.getApplicationLabel(pm.getApplicationInfo(pkg,0)).toString();}catch(PackageManager.NameNotFoundException e){name=pkg;}ServiceSettingsUi.row(activity,layout,"restore_"+pkg,name,tr(activity,"إظهار","Show"),null,()->{Set<String>h=new HashSet<>(p.getStringSet(HIDDEN,Collections.emptySet()));h.remove(pkg);p.edit().putStringSet(HIDDEN,h).apply();dialog[0].dismiss();activity.recreate();});}        
        dialog[0] = UnifiedSettings.dialog(activity, tr(activity,"حجم التطبيقات والمخفية","App size and hidden apps"), layout);
    }

    /**
     * Sizes one drawer cell by density: icon 43, 60 or 70 dp, label 13 or 16 sp, cell height 100,
     * 132 or 158 dp. The icon and label are found by view ids 1 and 2, and the icon != item check
     * keeps the cell itself from being resized as an icon.
     */
    static void tile(View item) {
        Context context = item.getContext(); int dnow=UnifiedSettings.prefs(context).getInt(DENSITY,1); if (!(item instanceof ViewGroup)) return;
        View icon = item.findViewById(1); if (icon != null && icon != item) {
            int size = CarUi.dp(context, dnow==0?43:dnow==2?70:60); ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.height = size; params.width = size;
            icon.setLayoutParams(params);
            roundIcon(icon);
        }
        View label = item.findViewById(2); if (label instanceof TextView) { ((TextView)label).setTextSize(dnow==0?13:16);
        } ViewGroup.LayoutParams params = item.getLayoutParams(); if (params != null) { int hgt=dnow==0?100:dnow==2?158:132;params.height=CarUi.dp(context,hgt);
        item.setLayoutParams(params); }
    }

    /**
     * The outline is always installed, but clipping follows AppStyle.enabled, so turning the style
     * off shows square icons again.
     */
    private static void roundIcon(View icon) {
        boolean round = AppStyle.enabled(icon.getContext());
            icon.setOutlineProvider(ICON_OUTLINE);
                       icon.setClipToOutline(round);
    }

    /**
     * Sorts children by content description: shortcut_app_default is the add entry, and other
     * shortcut_app_ rows are app tiles. Children without a description, or that are not
     * LinearLayouts, are left in place.
     */
    static void shortcutGrid(Activity activity, LinearLayout source, int dock) {
        if (source.getParent() instanceof View) hideIndicator((View)source.getParent());
        List<View> apps = new ArrayList<>(); View add = null;
        for (int index = 0; index < source.getChildCount(); index++) { View child = source.getChildAt(index);
            CharSequence type = child.getContentDescription(); if (!(child instanceof LinearLayout) || type == null) continue;
            if ("shortcut_app_default".contentEquals(type)) add = child;
            else if (type.toString().startsWith("shortcut_app_")) apps.add(child);
        } String assigned = UnifiedSettings.prefs(activity).getString("dock_"+dock,"");
        // The default entry is removed when the dock index is negative or nothing is assigned to
        // that dock. Otherwise it is kept, and its first label is changed to a remove-shortcut
        // text.
        if (add != null && (dock<0 || assigned.isEmpty())) source.removeView(add);
        if (add instanceof LinearLayout && dock>=0 && !assigned.isEmpty()) { View bodyView = ((LinearLayout)add).getChildAt(1); if(bodyView instanceof LinearLayout){LinearLayout body=(LinearLayout)bodyView;if(body.getChildAt(0) instanceof TextView)((TextView)body.getChildAt(0)).setText(tr(activity,"إزالة الاختصار","Remove shortcut"));}}
        for (View tile : apps) {
            // Each app row is detached and turned into a vertical, centered tile at least 104 dp
            // high.
            source.removeView(tile); LinearLayout row = (LinearLayout)tile;
            row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER); row.setMinimumHeight(CarUi.dp(activity, 104));
            // Extra text from the third child onward is hidden, except a check mark, so the
            // current choice stays marked.
            for (int index = 2; index < row.getChildCount(); index++) { View child = row.getChildAt(index);
                if (child instanceof TextView && !"✓".contentEquals(((TextView)child).getText())) child.setVisibility(View.GONE);
            } View box = row.getChildAt(0); if (box instanceof FrameLayout) {
                // The icon box and the icon are both set to 42 dp squares.
                View icon=((FrameLayout)box).getChildAt(0); if(icon!= null){ int size = CarUi.dp(activity, 42);
                box.setLayoutParams(new LinearLayout.LayoutParams(size, size)); ViewGroup.LayoutParams params = icon.getLayoutParams();
                params.height = size; params.width = size;
                icon.setLayoutParams(params);
                roundIcon(icon);
             }
            } View body = row.getChildAt(1); if (body instanceof LinearLayout) { body.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
             LinearLayout layout=(LinearLayout)body;layout.setGravity(Gravity.CENTER);
                View label = layout.getChildAt(0);
                if (label instanceof TextView) { TextView labelText = (TextView) label; labelText.setGravity(Gravity.CENTER); labelText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER); labelText.setMaxLines(2); labelText.setTextSize(13);
                } 
            }
        } EditText search = new EditText(activity); search.setSingleLine(true);
         search.setTextColor(AppsAppearance.ink(activity)); search.setHintTextColor(AppsAppearance.ink(activity));
        search.setHint(tr(activity,"ابحث باسم التطبيق","Search app names"));
        search.setPadding(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 12), 0);
        search.setBackground(SettingsStyle.control(activity, false));
        source.addView(search, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CarUi.dp(activity, 48)));
        // The column count follows screen width: 700 dp or more gives 5, 470 to 699 gives 4, and
        // narrower gives 3; for example, 520 dp gives 4.
        LinearLayout results = CarUi.column(activity); source.addView(results); int columns = activity.getResources().getConfiguration().screenWidthDp >= 700 ? 5 : activity.getResources().getConfiguration().screenWidthDp >= 470 ? 4 : 3;
        // Rebuilds the results on every text change and once at setup.
        Runnable render = () -> {
            // Tiles are detached from the old rows before the rows are cleared, because each tile
            // is added again below and a view can have only one parent.
            for (int index = 0; index < results.getChildCount(); index++) { View old = results.getChildAt(index); if (old instanceof LinearLayout) ((LinearLayout)old).removeAllViews(); } results.removeAllViews();
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT); LinearLayout row = null; int count = 0;
            // Matches the query case-insensitively against the tile's label, the first child of
            // its body.
            for (View child : apps) { if (!((TextView)((LinearLayout)((LinearLayout)child).getChildAt(1)).getChildAt(0)).getText().toString().toLowerCase(Locale.ROOT).contains(query)) continue;
                // A new right-to-left row starts after every `columns` matches. With 4 columns,
                // matches 0 and 4 each open a row, and each tile takes one equal weight share with
                // 4 dp margins.
                if (count++ % columns == 0) { row = new LinearLayout(activity); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL); row.setWeightSum(columns); results.addView(row, new LinearLayout.LayoutParams(-1, -2)); } LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); int margin = CarUi.dp(activity, 4); params.setMargins(margin, margin, margin, margin); row.addView(child, params);
            } if (count == 0) results.addView(UnifiedSettings.text(activity, tr(activity, "ما فيه تطبيق مطابق", "No matching apps"), 14, false));
        }; search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { render.run(); } public void afterTextChanged(Editable s) {} }); render.run();
    }

    /**
     * Builds the centered, padded button used beside the search box and binds ActionInk to it.
     */
    private static TextView control(Activity activity, String ar, String en) {
        TextView view = UnifiedSettings.text(activity, tr(activity, ar, en), 14, true); view.setGravity(Gravity.CENTER); view.setPadding(CarUi.dp(activity, 12), 0, CarUi.dp(activity, 12), 0); view.setBackground(SettingsStyle.control(activity, false)); ActionInk.bind(view); return view;
    }

    /**
     * Every user-facing string in this class goes through here, with both its Arabic and English
     * text.
     */
    private static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }
}
