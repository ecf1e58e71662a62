/*
 * Shows a modal dialog where the user picks a country motif from a searchable, category-filtered
 * grid, with a live preview. The private constructor works out all sizing from the screen
 * configuration and picks the first selection; then open builds the views and shows the dialog.
 * Typing in the search box and tapping a category chip both run rebuild, which refills the shared
 * matches list that TileAdapter draws. Tapping a tile changes selected, repaints the tiles and the
 * preview. Confirming dismisses the dialog and passes the selected entry's key to the caller's
 * callback.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class VipMotifPicker {
    /**
     * Chip index doubles as the region filter value: index 0 matches every entry, and any other
     * index i matches entries whose region equals i.
     */
    private static final String[] CATEGORIES = {
            "الكل", "الجزيرة العربية", "المشرق",
            "شمال أفريقيا وموريتانيا", "جيبوتي والصومال وجزر القمر"
    };
    private static final int INK = 0xffedf8fa, SUB = 0xffb7cfd0;
    private static final int BORDER = 0xff34565c, ACCENT = 0xff8eddca;

    private final Activity activity;
    private final Dialog dialog;
    private final List<CountryMotifs.Entry> catalogue;
    /**
     * Entries that pass the current search and region filter, in catalogue order; rebuild rewrites
     * it and TileAdapter and the grid click handler index into it by position.
     */
    private final List<CountryMotifs.Entry> matches = new ArrayList<>();
    private final Button[] categoryChips = new Button[CATEGORIES.length];
    private final TileAdapter tiles = new TileAdapter();
    /**
     * All sizes here are in dp and are fixed for the dialog's lifetime; rotation or resizing after
     * construction is not reflected.
     */
    private final int width, columns, tileSize, rows;
    private final boolean wide, shortScreen;

    private EditText search;
    private GridView grid;
    private TextView empty, previewCountry, previewMotif;
    private ImageView glass, plate;
    private CountryMotifs.Entry selected;
    /**
     * Index into CATEGORIES of the active chip; it starts at 0 so every region is shown first.
     */
    private int region;

    private VipMotifPicker(Activity activity, String initialKey) {
        this.activity = activity;
        dialog = new Dialog(activity);
        Configuration c = activity.getResources().getConfiguration();
        // Dialog width leaves an 18 dp margin and is capped at 1000, e.g. screenWidthDp 700 gives
        // 682, which is wide (at least 640) and gets 3 columns.
        width = Math.min(1000, c.screenWidthDp - 18);
        wide = width >= 640;
        shortScreen = c.screenHeightDp < 425;
        columns = width < 330 ? 2 : 3;
        tileSize = shortScreen ? 67 : 84;
        int headerAndPreview = wide ? 154 : 249;
        // Grid rows that fit under the header and preview, clamped to 1..3; e.g. height 400 dp is
        // short, so tileSize 67 and with the wide layout (400 - 154) / 72 = 3 rows, while height
        // 360 gives 206 / 72 = 2.
        rows = Math.max(1, Math.min(3, (c.screenHeightDp - headerAndPreview)
                / (tileSize + 5)));
        catalogue = CountryMotifs.all(activity);
        // The "palm" and "black" keys preselect the Saudi motif.
        if ("palm".equals(initialKey) || "black".equals(initialKey))
            initialKey = "country:SA";
        selected = CountryMotifs.find(activity, initialKey);
        // Falls back to the first catalogue entry when the key is unknown, so the confirm button
        // starts enabled whenever the catalogue has entries.
        if (selected == null && !catalogue.isEmpty()) selected = catalogue.get(0);
    }

    /**
     * Entry point; each call builds a fresh picker and dialog, and onSelected gets the chosen key
     * only when the user confirms.
     */
    static void show(Activity activity, String initialKey,
            Consumer<String> onSelected) {
        new VipMotifPicker(activity, initialKey).open(onSelected);
    }

    private void open(Consumer<String> onSelected) {
        // Must be requested before setContentView, which is why it runs first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        root.setBackground(panel(0xff10292e, BORDER, 14));
        root.setPadding(dp(10), dp(8), dp(10), dp(8));
        // Focusable-in-touch root lets the show listener take focus away from the search box, so
        // the keyboard does not open on show.
        root.setFocusableInTouchMode(true);

        TextView title = text("نقوش الدول العربية", 19, true);
        root.addView(title, -1, dp(33));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setBaselineAligned(false);
        root.addView(content, -1, -2);

        LinearLayout left = column();
        // Wide screens put chooser and preview side by side, splitting width 1.46 to 0.84; narrow
        // screens stack them at full width.
        content.addView(left, new LinearLayout.LayoutParams(wide ? 0 : -1, -2,
                wide ? 1.46f : 0f));
        addChooser(left);

        LinearLayout right = makePreview();
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(wide ? 0 : -1,
                -2, wide ? 0.84f : 0f);
        if (wide) rp.setMarginStart(dp(8)); else rp.topMargin = dp(8);
        content.addView(right, rp);

        LinearLayout actions = new LinearLayout(activity);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, dp(40));
        ap.topMargin = dp(8);
        root.addView(actions, ap);
        Button use = button("اختيار النقش");
        use.setTextColor(0xff142f2a);
        use.setBackground(panel(ACCENT, ACCENT, 8));
        // Set once here, as selected is only ever replaced by a non-null grid entry later.
        use.setEnabled(selected != null);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(0, -1, 1f);
        up.setMarginEnd(dp(7));
        actions.addView(use, up);
        ActionInk.bind(use);
        use.setOnClickListener(v -> {
            if (selected == null) return;
            // Dismisses before the callback so the dialog is gone even if the callback opens other
            // UI or throws.
            dialog.dismiss();
            onSelected.accept(selected.key());
        });
        Button cancel = button("رجوع");
        actions.addView(cancel, dp(57), -1);
        ActionInk.bind(cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(root);
        // Window size, background and keyboard mode are applied on show; the transparent
        // background lets the rounded root panel be the visible frame.
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(dp(width), -2);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
            root.requestFocus();
        });
        // rebuild needs search, grid, empty and the chips, so it can only run after addChooser has
        // created them.
        rebuild();
        updatePreview();
        dialog.show();
    }

    private void addChooser(LinearLayout left) {
        search = InputBehavior.editor(activity);
        search.setSingleLine();
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        search.setTextColor(INK);
        search.setHintTextColor(SUB);
        search.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        search.setHint(CarUi.tr(search.getContext(), "ابحث باسم الدولة أو الرمز",
                "Search by country or symbol"));
        search.setBackground(panel(0xff132f35, BORDER, 8));
        search.setPaddingRelative(dp(9), 0, dp(9), 0);
        left.addView(search, -1, dp(shortScreen ? 34 : 38));

        HorizontalScrollView categories = new HorizontalScrollView(activity);
        // Each chip selects its region and refilters; the search text is kept.
        AppsUi.hideIndicator(categories);
        categories.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dp(35));
        cp.topMargin = dp(5);
        cp.bottomMargin = dp(5);
        left.addView(categories, cp);
        LinearLayout chipRow = new LinearLayout(activity);
        categories.addView(chipRow, -2, -1);
        for (int i = 0; i < CATEGORIES.length; i++) {
            Button b = button(CATEGORIES[i]);
            categoryChips[i] = b;
            b.setTextSize(12);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -1);
            lp.setMarginEnd(dp(4));
            chipRow.addView(b, lp);
            int index = i;
            ActionInk.bind(b);
            b.setOnClickListener(v -> {
                region = index;
                rebuild();
            });
        }

        grid = new GridView(activity);
        AppsUi.hideIndicator(grid);
        grid.setNumColumns(columns);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(5));
        grid.setVerticalSpacing(dp(5));
        grid.setAdapter(tiles);
        ActionInk.list(grid);
        // The selection can later be filtered out of view; it stays selected and confirmable, it
        // just has no highlighted tile.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            selected = matches.get(position);
            // Repaints every visible tile so the old selection loses its highlight and the new one
            // gains it.
            tiles.notifyDataSetChanged();
            updatePreview();
        });
        // Height 0 is a placeholder; rebuild sets the real height from the number of matches.
        left.addView(grid, -1, 0);
        empty = text("لا توجد نتائج", 14, false);
        left.addView(empty, -1, dp(28));

        // Attached last, after empty and grid exist, because every text change runs rebuild, which
        // touches both.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start,
                    int count, int after) {}
            public void onTextChanged(CharSequence value, int start,
                    int before, int count) {
                rebuild();
            }
            public void afterTextChanged(Editable editable) {}
        });
    }

    private LinearLayout makePreview() {
        LinearLayout right = column();
        right.setPadding(dp(7), dp(5), dp(7), dp(7));
        right.setBackground(panel(0xff0b2227, BORDER, 10));
        LinearLayout meta = new LinearLayout(activity);
        right.addView(meta, -1, dp(29));
        previewCountry = text("", 14, true);
        previewCountry.setTextColor(ACCENT);
        meta.addView(previewCountry, new LinearLayout.LayoutParams(0, -1, 1f));
        previewMotif = text("", 12, false);
        previewMotif.setTextColor(SUB);
        previewMotif.setMaxLines(1);
        previewMotif.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(previewMotif, -2, -1);

        LinearLayout preview = new LinearLayout(activity);
        // Wide layout stacks glass above a fixed 150 dp plate; narrow layout puts them side by
        // side with equal weight.
        preview.setOrientation(wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        preview.setGravity(Gravity.CENTER);
        right.addView(preview, -1, -2);
        glass = previewImage("معاينة النقش على الزجاج", 0xff152f3d);
        plate = previewImage("معاينة النقش على اللوحة", 0xfff2ede1);
        int glassHeight = shortScreen ? 75 : wide ? 116 : 65;
        int plateHeight = shortScreen ? 45 : wide ? 58 : 47;
        preview.addView(glass, new LinearLayout.LayoutParams(wide ? -1 : 0,
                dp(glassHeight), wide ? 0 : 1f));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(wide ? dp(150) : 0,
                dp(plateHeight), wide ? 0 : 1f);
        if (wide) pl.topMargin = dp(7); else pl.setMarginStart(dp(7));
        preview.addView(plate, pl);
        return right;
    }

    private void rebuild() {
        // The query is normalised by CountryMotifs.normalize and matched as a substring of each
        // entry's searchable text, with both filters applied together.
        String query = CountryMotifs.normalize(search.getText().toString());
        matches.clear();
        for (CountryMotifs.Entry entry : catalogue) {
            if ((region == 0 || region == entry.region)
                    && entry.searchable.contains(query))
                matches.add(entry);
        }
        // Chip state is redrawn on every rebuild, including after text changes, so only the chip
        // at region looks selected.
        for (int i = 0; i < categoryChips.length; i++) {
            boolean on = i == region;
            categoryChips[i].setSelected(on);
            categoryChips[i].setBackground(choice(on));
        }
        boolean emptyList = matches.isEmpty();
        empty.setVisibility(emptyList ? View.VISIBLE : View.GONE);
        grid.setVisibility(emptyList ? View.GONE : View.VISIBLE);
        // Ceiling division gives the rows the matches need, capped at rows; e.g. 7 matches in 3
        // columns need (7 + 2) / 3 = 3 rows.
        int visibleRows = Math.min(rows, (matches.size() + columns - 1) / columns);
        // Each row is tileSize plus 5 dp spacing, minus the trailing gap, e.g. 3 rows of 67 give
        // 211 dp; zero matches give -5, clamped to 0.
        grid.getLayoutParams().height = dp(Math.max(0, visibleRows
                * (tileSize + 5) - 5));
        grid.requestLayout();
        tiles.notifyDataSetChanged();
        // Scrolls back to the top so a narrower result set never opens part-way down.
        grid.setSelection(0);
    }

    private void updatePreview() {
        // With an empty catalogue nothing is ever selected and the preview stays blank.
        if (selected == null) return;
        previewCountry.setText(selected.country);
        previewMotif.setText(selected.motif);
        // The same key is rendered twice, with false for the glass view and true for the plate
        // view.
        glass.setImageBitmap(CountryMotifs.image(activity, selected.key(), false));
        plate.setImageBitmap(CountryMotifs.image(activity, selected.key(), true));
    }

    private Button button(String label) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        // View and TextView minimums are both cleared so chips and action buttons shrink to their
        // text and padding.
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setMinimumHeight(0);
        b.setMinHeight(0);
        b.setPadding(dp(7), 0, dp(7), 0);
        b.setTextColor(INK);
        b.setTextSize(14);
        // Clearing the tint keeps the theme from recolouring the custom rounded background.
        b.setBackgroundTintList(null);
        b.setBackground(choice(false));
        return b;
    }

    private TextView text(String label, int sp, boolean bold) {
        TextView t = new TextView(activity);
        t.setText(label);
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setTextColor(INK);
        t.setTextSize(sp);
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /**
     * Radius and the 1 dp stroke are converted to pixels, so callers pass dp values.
     */
    private GradientDrawable panel(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radius));
        d.setStroke(dp(1), stroke);
        return d;
    }

    /**
     * Shared look for chips, buttons and tiles; only the fill and border colour change with the
     * selected state.
     */
    private GradientDrawable choice(boolean selected) {
        return panel(selected ? 0xff20443f : 0xff132f35,
                selected ? ACCENT : BORDER, 8);
    }

    private ImageView previewImage(String description, int fill) {
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(description);
        image.setPadding(dp(10), dp(6), dp(10), dp(6));
        image.setBackground(panel(fill, BORDER, 8));
        return image;
    }

    /**
     * Every size literal in this class goes through this conversion before reaching a view.
     */
    private int dp(int value) { return CarUi.dp(activity, value); }

    private final class TileAdapter extends BaseAdapter {
        public int getCount() { return matches.size(); }
        public Object getItem(int position) { return matches.get(position); }
        public long getItemId(int position) { return position; }

        /**
         * Recycled tiles keep their children, so the image, country and motif views are found by
         * child index 0, 1 and 2; adding or reordering children here must keep that order.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout tile = (LinearLayout) convertView;
            if (tile == null) {
                tile = column();
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dp(3), dp(3), dp(3), dp(3));
                // Tile height equals tileSize, which the rows and grid height arithmetic assume.
                tile.setLayoutParams(new AbsListView.LayoutParams(-1, dp(tileSize)));
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                tile.addView(image, dp(55), dp(shortScreen ? 29 : 39));
                TextView country = text("", 13, true);
                country.setGravity(Gravity.CENTER);
                tile.addView(country, -1, dp(17));
                TextView motif = text("", 11, false);
                motif.setTextColor(SUB);
                motif.setGravity(Gravity.CENTER);
                motif.setSingleLine();
                motif.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(motif, -1, dp(16));
            }
            CountryMotifs.Entry entry = matches.get(position);
            // Compared by reference, so the highlight follows the exact entry object chosen from
            // matches.
            tile.setBackground(choice(entry == selected));
            tile.setContentDescription(entry.country + " · " + entry.motif);
            ((ImageView) tile.getChildAt(0)).setImageBitmap(
                    CountryMotifs.image(activity, entry.key(), false));
            ((TextView) tile.getChildAt(1)).setText(entry.country);
            ((TextView) tile.getChildAt(2)).setText(entry.motif);
            return tile;
        }
    }
}
