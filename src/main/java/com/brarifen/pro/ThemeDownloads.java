/*
 * Builds a dialog that lists downloaded theme and background files, grouped into selectable
 * entries, and deletes the files of the entries the user picks. show() builds the window and calls
 * load, which scans on a background thread and posts the resulting Data back to the UI thread.
 * render then rebuilds the whole view tree from three fields: data, selected and confirming. Each
 * tap changes those fields and calls render again instead of patching views. Deletion goes through
 * a confirm screen, then load(true) rescans, removes only files no kept or locked entry still
 * uses, and scans once more.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThemeDownloads {
    /**
     * One shared single thread, so scans and deletions from any open dialog run one after another
     * and never overlap.
     */
    static final java.util.concurrent.ExecutorService IO = java.util.concurrent.Executors.newSingleThreadExecutor();
    final Activity activity;
    final ServiceOverview ui;
    final boolean ios;
    final int ink;
    final int tint;
    /**
     * Keys of ticked entries, in the order they were ticked; cleared after every successful load,
     * so a selection never survives a rescan.
     */
    final Set<String> selected = new LinkedHashSet<>();

    Dialog dialog;
    LinearLayout root;
    Data data;
    /**
     * When true, render shows the confirmation screen instead of the list.
     */
    boolean confirming;

    ThemeDownloads(Activity activity) {
        this.activity = activity;
        ui = new ServiceOverview(activity);
        ios = AppStyle.enabled(activity);
        ink = ThemeProfiles.ink(activity);
        // Accent colour chosen from four fixed values by style flag and day mode; used for
        // actions, unlocked check boxes and the Protected label.
        tint = ios ? (ThemeProfiles.day(activity) ? -15178667 : -6101036) :
                (ThemeProfiles.day(activity) ? -15310188 : -6497281);
    }

    /**
     * The layout's context must be an Activity or the cast throws. The instance built here only
     * makes the button; each tap opens a fresh ThemeDownloads.
     */
    static void attach(LinearLayout adjustments) {
        Activity context = (Activity) adjustments.getContext();
        ThemeDownloads drawer = new ThemeDownloads(context);
        TextView view = drawer.action(drawer.tr("تنزيلات الثيمات", "Theme downloads"),
                "theme_downloads", () -> new ThemeDownloads(context).show());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setMarginStart(drawer.ui.d(8));
        adjustments.addView(view, layout);
    }

    void show() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // tr returns its first argument in Arabic mode, so translating a probe pair tells which
        // layout direction to use.
        root.setLayoutDirection(tr("ar", "en").equals("ar") ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(ui.d(18), ui.d(14), ui.d(18), ui.d(14));
        root.setBackground(ui.surface(ui.mix(ink, ios ? 0.12F : 0.06F), ui.mix(ink, 0.06F),
                ui.mix(ink, 0.22F), ios ? 25 : 12));
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is capped at 530 dp but leaves 12 dp on each side of narrow screens.
        window.setLayout(Math.min(ui.d(530), activity.getResources().getDisplayMetrics().widthPixels - ui.d(24)),
                WindowManager.LayoutParams.WRAP_CONTENT);
        load(false);
    }

    void load(boolean delete) {
        // Snapshot of the selection taken before the background work, because the UI-thread
        // callback clears selected while the task may still need the keys.
        java.util.Set<String> keep = new HashSet<>(selected);
        root.removeAllViews();
        root.addView(text(tr("تنزيلات الثيمات", "Theme downloads"), 22));
        // Busy indicator that stays until the background task replaces the content.
        root.addView(new TideRing(activity));
        root.setEnabled(false);
        IO.execute(() -> {
            try {
                Data scanned = scan();
                if (delete) {
                    // Refuses to delete while the asset library is preparing or any pack is busy;
                    // the IOException lands in the catch, nothing is deleted, and the unavailable
                    // message is shown.
                    if (AssetLibrary.preparing() || !ThemePacks.busy.isEmpty()) throw new IOException();
                    // Judges the fresh scan with the snapshot keys, so protection reflects the
                    // current state. A file already gone is skipped; a failed delete stops the
                    // loop, and files deleted before it stay deleted.
                    for (File file : scanned.deletable(keep))
                        if (file.exists() && !file.delete()) throw new IOException();
                    // Rescan so the dialog shows what actually remains on disk.
                    scanned = scan();
                }
                Data result = scanned;
                activity.runOnUiThread(() -> {
                    // The dialog may have been dismissed while the task ran; the result is then
                    // dropped.
                    if (!dialog.isShowing()) return;
                    root.setEnabled(true);
                    data = result;
                    selected.clear();
                    confirming = false;
                    render();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing()) return;
                    root.setEnabled(true);
                    root.removeAllViews();
                    root.addView(text(tr("تعذرت إدارة التنزيلات الآن", "Downloads are currently unavailable"), 18));
                    root.addView(action(tr("تحديث", "Refresh"), "theme_downloads_refresh", () -> load(false)));
                });
            }
        });
    }

    void render() {
        root.removeAllViews();
        root.addView(text(tr("تنزيلات الثيمات", "Theme downloads"), 22));
        // Bytes that would really be freed, counting only files not shared with kept or locked
        // entries. For example, a 2 MB file shared with an unselected entry adds nothing.
        long picked = bytes(data.deletable(selected));
        if (!confirming) {
            // A set, so a file that belongs to several entries is counted once in the total.
            Set<File> all = new HashSet<>();
            // Only unlocked keys, so Select all never ticks a protected entry.
            Set<String> liberal = new LinkedHashSet<>();
            for (Item item : data.items.values()) {
                all.addAll(item.files);
                if (!item.locked) liberal.add(item.key);
            }
            root.addView(text(tr("حجم التنزيلات", "Downloaded files") + "  " + size(bytes(all)), 16));
            // If every unlocked key is already selected, this clears the whole selection;
            // otherwise it adds all unlocked keys.
            if (!liberal.isEmpty()) root.addView(action(selected.containsAll(liberal) ? tr("إلغاء تحديد الكل", "Clear selection") : tr("تحديد الكل", "Select all"), "theme_downloads_all", () -> {
                if (selected.containsAll(liberal)) selected.clear();
                else selected.addAll(liberal);
                render();
            }));
            ScrollView scroll = new ScrollView(activity);
            scroll.setTag("downloads_scroll");
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(list);
            if (data.items.isEmpty()) list.addView(text(tr("لا توجد ثيمات محمّلة", "No downloaded themes"), 17));
            for (Item item : data.items.values()) {
                CheckBox check = new CheckBox(activity);
                check.setTextColor(ink);
                check.setTextSize(16);
                check.setMinHeight(ui.d(48));
                check.setContentDescription("theme_download_item_" + item.key);
                check.setText(item.name);
                check.setChecked(selected.contains(item.key));
                check.setEnabled(!item.locked);
                check.setButtonTintList(android.content.res.ColorStateList.valueOf(item.locked ? ThemeProfiles.sub(activity) : tint));
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.addView(check, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView state = text(item.locked ? tr("محمي", "Protected") : size(bytes(item.files)), 14);
                state.setTextColor(item.locked ? tint : ThemeProfiles.sub(activity));
                row.addView(state);
                list.addView(row);
                View divider = new View(activity);
                divider.setBackgroundColor(ui.mix(ink, .16F));
                list.addView(divider, -1, ui.d(1));
                // The listener rebuilds everything, which throws away the current scroll view, so
                // its offset is read before render.
                check.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) selected.add(item.key);
                    else selected.remove(item.key);
                    int position = scroll.getScrollY();
                    render();
                    // Restore the list position in the freshly rendered scroll view.
                    ScrollView next = root.findViewWithTag("downloads_scroll");
                    // The new view has not been laid out yet when render returns, so the scroll is
                    // posted rather than applied at once.
                    if (next != null) next.post(() -> next.scrollTo(0, position));
                });
            }
            // One 52 dp row per entry, at least one row, at most a third of the screen height. For
            // example, 3 entries give 156 dp unless the screen is under 468 dp tall.
            int height = Math.min(Math.max(ui.d(52), data.items.size() * ui.d(52)), activity.getResources().getDisplayMetrics().heightPixels / 3);
            root.addView(scroll, -1, height);
            TextView delete = action(tr("مسح المحدد", "Remove selected") + "  ·  " + size(picked),
                    "theme_downloads_remove", () -> {
                        confirming = true;
                        render();
                    });
            root.addView(delete);
            // Disabled and dimmed whenever the selection would free nothing, which includes the
            // case where every selected file is shared with a kept entry.
            delete.setEnabled(picked > 0);
            delete.setAlpha(picked > 0 ? 1F : .5F);
            root.addView(action(tr("رجوع", "Back"), "theme_downloads_back", () -> dialog.dismiss()));
            return;
        }
        root.addView(text(tr("تأكيد مسح الملفات المحددة؟", "Remove the selected downloads?") + "  " + size(picked), 18));
        // load(true) snapshots selected, and that snapshot decides what is deleted.
        root.addView(action(tr("تأكيد المسح", "Confirm removal"), "theme_downloads_confirm", () -> load(true)));
        root.addView(action(tr("إلغاء", "Cancel"), "theme_downloads_cancel", () -> {
            confirming = false;
            render();
        }));
    }

    /**
     * Builds display names from the ready themes and then the remote themes and backgrounds rows,
     * with later rows overriding earlier ones. Protection comes from the library's protected
     * assets plus the members of the active ready theme and the active remote theme. Each asset in
     * the index then yields its files, and they are either attached to an item or placed in keep.
     */
    Data scan() throws Exception {
        Data result = new Data();
        JSONObject library = AssetLibrary.index(activity);
        JSONObject assets = library.getJSONObject("assets"), groups = library.getJSONObject("groups");
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < ReadyThemes.KEYS.length; i++)
            names.put(ReadyThemes.asset(i), tr(ReadyThemes.AR[i], ReadyThemes.EN[i]));
        String[] remoteSections = {"themes", "backgrounds"};
        for (String section : remoteSections) {
            JSONArray rows = RemoteLibrary.rows(activity, section);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                names.put(row.optString("asset"), tr(row.optString("name_ar"), row.optString("name_en")));
            }
        }
        Set<String> protectedAssets = new HashSet<>(AssetLibrary.protectedAssets(activity));
        if (ReadyThemes.active(activity)) protectedAssets.addAll(AssetLibrary.members(activity, ReadyThemes.asset(ReadyThemes.index(activity))));
        // A leading remote_ prefix is removed from the stored value before lookup; when theme
        // returns null, protection is left unchanged.
        JSONObject active = RemoteLibrary.theme(activity, UnifiedSettings.prefs(activity).getString("ready_theme", "").replaceFirst("^remote_", ""));
        if (active != null) protectedAssets.addAll(AssetLibrary.members(activity, active.optString("asset")));
        Map<String, Set<File>> assetFiles = new HashMap<>();
        File libraryDirectory = new File(activity.getFilesDir(), "asset-library-v1").getCanonicalFile();
        Iterator<String> iterator = assets.keys();
        while (iterator.hasNext()) {
            String asset = iterator.next();
            JSONObject metadata = assets.getJSONObject(asset);
            String digest = metadata.optString("sha256");
            // Assets without a 64-character hex sha256 are skipped completely and contribute
            // neither files nor an item.
            if (!digest.matches("[0-9a-fA-F]{64}")) continue;
            Set<File> files = new LinkedHashSet<>();
            File encrypted = new File(libraryDirectory, digest + ".image");
            // The encrypted image counts only if its canonical path lies directly in the library
            // directory, so a link resolving elsewhere is ignored.
            if (encrypted.isFile() && libraryDirectory.equals(encrypted.getCanonicalFile().getParentFile())) files.add(encrypted);
            // Only backgrounds and named assets become list entries, and only these get their pack
            // file looked up.
            boolean visible = metadata.optString("kind").equals("background") || names.containsKey(asset);
            // The name pattern has no path separators, so the asset name cannot leave the pack
            // directory when used as a file name.
            if (visible && asset.matches("[a-zA-Z0-9_.-]+")) {
                JSONObject pack = ThemePacks.pack(activity, asset);
                if (pack != null) {
                    File packFile = new File(ThemePacks.directory(activity, pack), asset).getCanonicalFile();
                    File packRoot = new File(activity.getFilesDir(), "theme-packs").getCanonicalFile();
                    // Only accept pack files that resolve inside the theme-packs directory.
                    if (packFile.getPath().startsWith(packRoot.getPath() + File.separator) && packFile.isFile())
                        files.add(packFile);
                }
            }
            if (!files.isEmpty()) assetFiles.put(asset, files);
            // Files of hidden or protected assets go into keep, so deletable never returns them
            // even when a selected entry also lists them.
            if (!visible || protectedAssets.contains(asset)) result.keep.addAll(files);
            if (!visible) continue;
            // Entries are keyed by the asset's group, or by the asset itself if it has none, so
            // assets of one group merge into one row. That row is locked if any of its assets is
            // protected.
            String key = metadata.optString("group", asset);
            String name = names.get(asset);
            // The fallback name drops a leading wp_ and the last extension, so wp_sea.jpg is
            // looked up as sea.
            if (name == null) name = AppearanceCatalog.wallpaperName(activity, asset.replaceFirst("^wp_", "").replaceFirst("\\.[^.]+$", ""));
            Item item = result.items.get(key);
            if (item == null) result.items.put(key, item = new Item(key, name));
            item.files.addAll(files);
            item.locked |= protectedAssets.contains(asset);
        }
        // Group members add their files to the group's entry. If no visible asset created that
        // entry, the members' files go to keep instead, so they are never deleted.
        iterator = groups.keys();
        while (iterator.hasNext()) {
            String group = iterator.next();
            Item item = result.items.get(group);
            JSONArray members = groups.getJSONArray(group);
            for (int i = 0; i < members.length(); i++) {
                Set<File> files = assetFiles.get(members.optString(i));
                if (files != null) (item == null ? result.keep : item.files).addAll(files);
            }
        }
        // Entries with no files on disk are dropped, so an empty list means nothing is downloaded.
        result.items.values().removeIf(item -> item.files.isEmpty());
        return result;
    }

    TextView action(String label, String description, Runnable run) {
        TextView view = text(label, 16);
        view.setContentDescription(description);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(ui.d(48));
        view.setTextColor(tint);
        view.setPadding(ui.d(12), 0, ui.d(12), 0);
        view.setBackground(ui.surface(ui.mix(tint, .1F), ui.mix(tint, .1F), ui.mix(tint, .45F), ios ? 26 : 10));
        // The click listener only runs the callback; enabling or dimming is left to the caller.
        view.setOnClickListener(button -> run.run());
        return view;
    }

    TextView text(String value, int sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(ink);
        return view;
    }

    String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
    String size(long bytes) { return Formatter.formatShortFileSize(activity, bytes); }
    /**
     * File.length returns 0 for a missing file, so a vanished file adds nothing to the total.
     */
    long bytes(Collection<File> files) { long total = 0; for (File file : files) total += file.length(); return total; }

    static final class Data {
        final Map<String, Item> items = new LinkedHashMap<>();
        final Set<File> keep = new HashSet<>();

        /**
         * Collects the files of selected, unlocked entries, then removes any file that is in keep
         * or also belongs to a locked or unselected entry. Example: A has f1 and f2 and is
         * selected, B has f2 and is not; the result is {f1}.
         */
        Set<File> deletable(Set<String> selected) {
            Set<File> result = new LinkedHashSet<>(), keepNow = new HashSet<>(keep);
            for (Item item : items.values())
                if (item.locked || !selected.contains(item.key)) keepNow.addAll(item.files);
                else result.addAll(item.files);
            result.removeAll(keepNow);
            return result;
        }
    }

    static final class Item {
        final String key, name;
        final Set<File> files = new LinkedHashSet<>();
        /**
         * Set in scan when any asset of the entry is protected; a locked entry's check box is
         * disabled and its files are never deletable.
         */
        boolean locked;
        Item(String key, String name) { this.key = key; this.name = name; }
    }
}
