/*
 * The app drawer: a search bar over a grid of the launchable apps of other packages, one tile per
 * package, sorted by name and then by the order the user arranged, with hidden apps left out.
 * AppsOrder reads the fields all, shown and adapter by name and reorders the two lists in place:
 * all holds every listed app, shown the ones matching the search, and adapter draws shown.
 * AppsOrder and AppsUi add their Edit and View buttons before the search box and size the tiles.
 * Tapping a tile opens that app.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppsActivity extends Activity {
    /**
     * One launcher entry. AppsOrder and AppsUi read pkg by name, as the app's identity in the saved
     * order and the hidden set.
     */
    static final class App {
        final String pkg;
        final String activity;
        final String label;
        final Drawable icon;

        App(String pkg, String activity, String label, Drawable icon) {
            this.pkg = pkg;
            this.activity = activity;
            this.label = label;
            this.icon = icon;
        }
    }

    private final List<Object> all = new ArrayList<>();
    private final List<Object> shown = new ArrayList<>();
    private BaseAdapter adapter;
    private EditText search;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        LinearLayout page = CarUi.column(this);
        page.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                CarUi.color("BG_TOP", 0xff081e26), CarUi.color("BG_BOT", 0xff06151d)}));
        page.setPadding(dp(16), dp(12), dp(16), 0);
        LinearLayout bar = new LinearLayout(this);
        bar.setLayoutDirection(page.getLayoutDirection());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = CarUi.text(this, CarUi.tr(this, "التطبيقات", "Apps"), 24, true);
        title.setTextColor(AppsAppearance.ink(this));
        bar.addView(title, new LinearLayout.LayoutParams(-2, -2));
        search = new EditText(this);
        InputBehavior.configure(search);
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTextColor(AppsAppearance.ink(this));
        search.setHintTextColor(CarUi.color("SUB", 0xffaac1c5));
        search.setHint(CarUi.tr(this, "ابحث باسم التطبيق", "Search app names"));
        search.setContentDescription("apps_search");
        search.setPadding(dp(14), 0, dp(14), 0);
        search.setBackground(AppsAppearance.surface(this));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(0, dp(44), 1);
        searchParams.setMarginStart(dp(12));
        bar.addView(search, searchParams);
        page.addView(bar, new LinearLayout.LayoutParams(-1, dp(64)));
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setVerticalSpacing(dp(8));
        grid.setClipToPadding(false);
        grid.setPadding(0, dp(8), 0, dp(12));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int position) { return shown.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                return tile(reuse, (App) shown.get(position));
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            App app = (App) shown.get(position);
            LauncherTarget.openApp(this, app.pkg, app.activity);
        });
        page.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(page);
        load();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { filter(); }
            public void afterTextChanged(Editable s) {}
        });
        AppsOrder.install(this);
    }

    /**
     * Back from the uninstall page, the drawer is rebuilt if that app is gone.
     */
    @Override protected void onResume() {
        super.onResume();
        AppsUi.checkUninstall(this);
    }

    /**
     * Lists the first launcher activity of each other package, sorts by label in the locale's
     * order, and then applies the saved order, which also drops hidden apps.
     */
    private void load() {
        PackageManager pm = getPackageManager();
        Set<String> seen = new HashSet<>();
        all.clear();
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(getPackageName()) || !seen.add(pkg)) continue;
            all.add(new App(pkg, LauncherTarget.activityName(info), info.loadLabel(pm).toString(),
                    info.loadIcon(pm)));
        }
        Collator collator = Collator.getInstance();
        all.sort((first, second) -> collator.compare(((App) first).label, ((App) second).label));
        AppsOrder.order(this, all);
        filter();
    }

    /**
     * shown keeps the order of all; the query matches anywhere in the label, ignoring case.
     */
    private void filter() {
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Object app : all) {
            if (((App) app).label.toLowerCase(Locale.ROOT).contains(query)) shown.add(app);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The icon and the label carry ids 1 and 2, which AppsUi.tile looks up to size them for the
     * chosen density.
     */
    private View tile(View reuse, App app) {
        LinearLayout cell = (LinearLayout) reuse;
        if (cell == null) {
            cell = CarUi.column(this);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(4), dp(6), dp(4), dp(6));
            ImageView icon = new ImageView(this);
            icon.setId(1);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
            TextView label = CarUi.text(this, "", 16, false);
            label.setId(2);
            label.setTextColor(AppsAppearance.ink(this));
            label.setGravity(Gravity.CENTER);
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = dp(6);
            cell.addView(label, labelParams);
            cell.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        }
        ((ImageView) cell.findViewById(1)).setImageDrawable(app.icon);
        ((TextView) cell.findViewById(2)).setText(app.label);
        cell.setContentDescription(app.label);
        AppsUi.tile(cell);
        return cell;
    }

    private int dp(float value) {
        return CarUi.dp(this, value);
    }
}
