/*
 * Shows a dialog for choosing either a full theme or a road background, with a two-column tile
 * grid, a large preview and an apply button. loadChoices builds the theme and road lists from
 * built-in tables, and appendRemote merges in the remote catalogue rows. render rebuilds the tabs
 * and grid, tile clicks change the selection and redraw only the preview, and apply makes sure the
 * needed asset is present before writing preferences and closing. Previews are built while the
 * PREVIEW_OVERRIDE thread-local holds a wallpaper name, and previewAsset reads it. Imported photos
 * are decoded and encoded on one background thread, and their results return to the UI thread
 * gated by photoTicket.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Runnable so the gallery itself can be handed to CityThemeSearch as a callback; run()
 * scrolls the grid back to the top and rebuilds it.
 */
public final class ThemeGallery implements Runnable {

    // Wallpaper key that the preview being built draws instead of its theme's own asset.
    private static final ThreadLocal<String> PREVIEW_OVERRIDE = new ThreadLocal<>();
    /**
     * Request code for the photo picker; photoResult claims any activity result carrying it.
     */
    private static final int PHOTO_REQUEST = 0x750;
    /**
     * Maps each host activity to its open gallery. show adds the entry, and the dismiss listener or
     * the detaching of the dialog window removes it only while it still points at that same
     * instance.
     */
    private static final WeakHashMap<Activity, ThemeGallery> OPEN = new WeakHashMap<>();
    /**
     * A single worker thread, so photo decodes and photo saves run off the UI thread and strictly
     * in the order they were queued.
     */
    private static final ExecutorService IMAGES = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Runnable changed;
    private final SharedPreferences prefs;
    /**
     * Preference key that a chosen road background is written to, fixed for the dialog's lifetime
     * when it is constructed.
     */
    private final String wallpaperKey;
    private final int previewHeight;
    private final Dialog dialog;
    private final LinearLayout tabs;
    private final LinearLayout content;
    private final ScrollView scroll;
    private final LinearLayout preview;
    private final TextView title;
    private final TextView detail;
    private final TextView apply;
    private final List<Choice> themes = new ArrayList<>();
    private final List<Choice> roads = new ArrayList<>();
    private final List<Choice> catalogueRoads = new ArrayList<>();
    /**
     * Links each choice shown in the current grid to its tile view. It is cleared on every render,
     * so mark only ever touches live tiles.
     */
    private final LinkedHashMap<Choice, View> tiles = new LinkedHashMap<>();
    private CityThemeSearch citySearch;
    private Choice selectedTheme;
    private Choice selectedRoad;
    private boolean themePicked;
    /**
     * The single imported photo that has not been saved yet; a new import replaces it in roads.
     */
    private Choice ownPhoto;
    private boolean showingRoads;
    private boolean loading;
    /**
     * Generation counter for photo imports. Each import and each dismissal increments it, so a
     * decode that finishes later sees a mismatch and throws its result away.
     */
    private int photoTicket;
    private boolean limitPreviewHeight;
    private boolean compactHeight;

    private ThemeGallery(Activity activity, boolean roads, Runnable changed) {
        this.activity = activity;
        this.changed = changed;
        prefs = UnifiedSettings.prefs(activity);
        showingRoads = roads;
        // Precedence: focus mode first, then ready themes, then the sport style, and otherwise the
        // plain wallpaper key.
        wallpaperKey = FocusMode.active(activity) ? "focus_wallpaper"
            : ReadyThemes.active(activity) ? "ready_wallpaper"
            : "sport".equals(prefs.getString("style", "classic"))
                ? "sport_wallpaper" : "wallpaper";
        final int height = activity.getResources().getConfiguration().screenHeightDp;
        final int width = activity.getResources().getConfiguration().screenWidthDp;
        limitPreviewHeight = height < 560;
        compactHeight = height < 380;
        final boolean wide;
        final int photo;
        // Sizing by screen dp. At 800x480 the layout is wide with a photo of min(284, 240) = 240.
        // At 500x400 it is wide with min(100, 133) = 100. At 360x640 it is stacked with min(172,
        // 160) = 160.
        if (width >= 690) {
            wide = true;
            photo = Math.min(284, height / 2);
        } else if (width >= 400 && width > height) {
            wide = true;
            photo = Math.min(width / 5, height / 3);
        } else {
            wide = false;
            photo = Math.min(172, height / 4);
        }
        previewHeight = photo;
        // Must run before render at the end of the constructor, because render and renderPreview
        // read selectedTheme and selectedRoad, which appendRemote always leaves set for roads.
        loadChoices();

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = CarUi.column(activity);
        root.setContentDescription("theme_gallery");
        root.setPadding(dp(15), dp(compactHeight ? 8 : 12), dp(15), dp(compactHeight ? 8 : 12));
        root.setBackground(SettingsStyle.surface(activity, false));
        LinearLayout top = row();
        top.addView(text(CarUi.tr(activity,
            "\u0627\u0644\u0646\u0645\u0637 \u0648\u0627\u0644\u062b\u064a\u0645", "Mode & theme"), 22, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(button(CarUi.tr(activity,
            "\u0631\u062c\u0648\u0639", "Back"), "theme_gallery_back",
            false, dialog::dismiss));
        root.addView(top);
        tabs = row();
        add(root, tabs, 8);

        LinearLayout body = row();
        body.setGravity(Gravity.TOP);
        if (!wide) body.setOrientation(LinearLayout.VERTICAL);
        content = CarUi.column(activity);
        content.setPadding(dp(5), dp(3), dp(5), dp(5));
        scroll = new ScrollView(activity);
        AppsUi.hideIndicator(scroll);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackground(SettingsStyle.surface(activity, false));
        scroll.addView(content);

        LinearLayout previewPanel = CarUi.column(activity);
        previewPanel.setPadding(dp(10), dp(8), dp(10), dp(8));
        previewPanel.setBackground(SettingsStyle.surface(activity, false));
        LinearLayout previewTop = row();
        previewTop.addView(text(CarUi.tr(activity,
            "\u0627\u0644\u0645\u0639\u0627\u064a\u0646\u0629", "Preview"), 18, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView zoom = button(CarUi.tr(activity,
            "\u062a\u0643\u0628\u064a\u0631", "Enlarge"),
            "theme_gallery_zoom", false, this::zoom);
        InterfaceSettingsTabs.iconLabel(activity, zoom, CarUi.tr(activity,
            "\u062a\u0643\u0628\u064a\u0631", "Enlarge"), "expand",
            ThemeProfiles.ink(activity));
        previewTop.addView(zoom);
        previewPanel.addView(previewTop);
        preview = CarUi.column(activity);
        preview.setContentDescription("theme_gallery_preview");
        // On wide, short screens the preview takes a weight share of the panel's height instead of
        // the fixed previewHeight, so the title and detail below it still fit.
        final LinearLayout.LayoutParams photoParams = wide && limitPreviewHeight
            ? new LinearLayout.LayoutParams(-1, 0, 1) : new LinearLayout.LayoutParams(-1, dp(previewHeight));
        photoParams.topMargin = dp(6);
        previewPanel.addView(preview, photoParams);
        title = text("", 19, true);
        add(previewPanel, title, 6);
        detail = text("", 14, false);
        detail.setTextColor(ThemeProfiles.sub(activity));
        if (limitPreviewHeight) {
            // On compact screens the description is cut to one line, and to two on other short
            // screens, with an ellipsis at the end.
            detail.setMaxLines(compactHeight ? 1 : 2);
            detail.setEllipsize(TextUtils.TruncateAt.END);
        }
        previewPanel.addView(detail);
        // Wide layouts give the preview panel a weight beside the grid: 0.80 below 690dp width and
        // 1.14 above it. Stacked layouts give it 0.65 of the body height.
        LinearLayout.LayoutParams previewParams = wide
            ? new LinearLayout.LayoutParams(0, limitPreviewHeight ? -1 : -2,
                activity.getResources().getConfiguration().screenWidthDp < 690 ? 0.80f : 1.14f)
            : new LinearLayout.LayoutParams(-1, 0, 0.65f);
        // Must come after the dialog exists, since it configures the dialog window. It creates
        // citySearch, which render and matchingThemes use without a null check.
        useSearchPane(wide, body, previewPanel, previewParams);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1);
        bodyParams.topMargin = dp(10);
        root.addView(body, bodyParams);

        apply = button("", "theme_gallery_apply", true, this::apply);
        LinearLayout bottom = row();
        bottom.addView(apply);
        ThemeDownloads.attach(bottom);
        add(root, bottom, 8);
        dialog.setContentView(root);
        // Incrementing the ticket makes any photo decode still in progress discard its bitmap. The
        // conditional removal keeps a newer gallery for the same activity registered.
        dialog.setOnDismissListener(ignored -> {
            photoTicket++;
            if (OPEN.get(activity) == this) OPEN.remove(activity);
        });
        CarUi.removeOnDetach(root, OPEN, activity, this);
        render();
    }

    /**
     * Starts a remote catalogue sync, then opens a new gallery unless one is already showing for
     * this activity. A registered gallery that is no longer showing is simply replaced when show
     * stores the new one.
     */
    static void open(Activity activity, boolean roads, Runnable changed) {
        RemoteLibrary.sync(activity, true, null);
        ThemeGallery current = OPEN.get(activity);
        if (current != null && current.dialog.isShowing()) return;
        ThemeGallery gallery = new ThemeGallery(activity, roads, changed);
        gallery.show();
    }

    /**
     * True while either the asset library is preparing or any theme pack download is in progress.
     */
    static boolean firstRunDownloading() {
        return AssetLibrary.preparing() || !ThemePacks.busy.isEmpty();
    }

    /**
     * Builds first-run artwork. Remote rows get a palette preview. Ready themes get a preview
     * whose override is the theme's own asset name without ".webp", and roads get an empty
     * override. The finally block clears the override so it never leaks into later previews built
     * on this thread.
     */
    static View firstRunArt(Activity activity, int index, JSONObject remote,
            boolean roads) {
        if (remote != null) return new RemotePreview(activity, remote);
        PREVIEW_OVERRIDE.set(roads ? ""
            : ReadyThemes.asset(index).replace(".webp", ""));
        try {
            return new ReadyThemePreview(activity, index,
                "driving");
        } finally {
            PREVIEW_OVERRIDE.remove();
        }
    }

    /**
     * Fetches the asset the chosen first-run theme needs, then applies it only if the caller still
     * wants it and setup has not been marked done in the meantime.
     */
    static void prepareFirstRun(Activity activity, int index, JSONObject remote,
            BooleanSupplier stillWanted, Runnable done) {
        // This check runs when the download callback fires, so a choice the user has already moved
        // away from is not applied late.
        final Runnable applyChoice = () -> {
            if (!stillWanted.getAsBoolean()
                    || UnifiedSettings.prefs(activity).getBoolean("setup_done", false)) return;
            if (remote == null) ThemeProfiles.apply(activity, "driving", index);
            else RemoteLibrary.applyTheme(activity, remote);
            done.run();
        };
        if (remote != null) AssetLibrary.tryEnsure(activity, remote.optString("asset"), applyChoice);
        else ThemePacks.ensure(activity, ReadyThemes.asset(index), applyChoice);
    }

    /**
     * Lookup order: the stored wallpaper named by the override, then the bundled thumbnail for
     * override + ".webp", then the thumbnail for key. ThemePacks.preview is tried last only when
     * an override is set at all. An empty override skips the first two steps but still allows that
     * last fallback, while no override returns whatever the key thumbnail gave, possibly null.
     */
    static Bitmap previewAsset(Context context, String key) {
        final String override = PREVIEW_OVERRIDE.get();
        if (override != null && !override.isEmpty()) {
            final Bitmap saved = WallpaperStore.bitmap(context, override);
            if (saved != null) return saved;
            final Bitmap thumb = RoadScenes.thumbnail(context,
                override + ".webp");
            if (thumb != null) return thumb;
        }
        Bitmap bitmap = RoadScenes.thumbnail(context, key);
        return bitmap != null || override == null
            ? bitmap : ThemePacks.preview(context, key);
    }

    /**
     * Returns true for this request code whether or not a photo was loaded, so callers stop
     * dispatching the result. A photo is loaded only when the result is OK, it carries a Uri, and
     * a gallery is registered.
     */
    public static boolean photoResult(Activity activity, int request, int result, Intent data) {
        if (request != PHOTO_REQUEST) return false;
        ThemeGallery gallery = OPEN.get(activity);
        if (gallery != null && result == Activity.RESULT_OK && data != null
                && data.getData() != null) gallery.loadPhoto(data.getData());
        return true;
    }

    /**
     * Rebuilds the lists and grid of a showing gallery when the catalogue changes. The first-run
     * screen is notified in every case.
     */
    static void remoteChanged(Activity activity) {
        final ThemeGallery gallery = OPEN.get(activity);
        if (gallery != null && gallery.dialog.isShowing()) {
            gallery.appendRemote();
            gallery.render();
        }
        FirstRunThemes.remoteChanged(activity);
    }

    /**
     * Rebuilds all remote-derived entries from scratch, so calling it repeatedly never duplicates
     * them. The selected keys are captured first, because the old Choice objects are discarded and
     * selection is matched by identity.
     */
    private void appendRemote() {
        // The stored theme seeds the selection until the user picks a theme tile; later rebuilds
        // keep that pick.
        final String selectedRemote = selectedTheme != null && selectedTheme.remote != null
            ? selectedTheme.key : themePicked ? "" : prefs.getString("ready_theme", "");
        final String selectedRoadKey = selectedRoad == null
            ? currentWallpaper() : selectedRoad.key;
        // Points a remote selection at the featured built-in theme first, so the selection stays
        // valid if the remote row has disappeared. If the row is still there, the loop below
        // switches back to it.
        if (selectedTheme != null && selectedTheme.remote != null) {
            final int featured = ReadyThemes.index(activity);
            for (Choice theme : themes) if (theme.index == featured) selectedTheme = theme;
        }
        themes.removeIf(choice -> choice.remote != null);
        roads.removeAll(catalogueRoads);
        catalogueRoads.clear();
        final JSONArray remoteThemes = RemoteLibrary.rows(activity, "themes");
        for (int i = 0; i < remoteThemes.length(); i++) {
            final JSONObject object = remoteThemes.optJSONObject(i);
            // Remote themes use the key "remote_" + id and index -2; catalogue roads below use
            // index -1.
            final String key = "remote_" + object.optString("id");
            Choice choice = new Choice(key, tr(object.optString("name_ar"),
                object.optString("name_en")), -2);
            choice.remote = object;
            themes.add(choice);
            if (key.equals(selectedRemote)) selectedTheme = choice;
        }
        // Seeded with every road already listed, compared by resolved key, so a catalogue asset
        // matching a built-in wallpaper or an entry from the other room is added only once.
        final HashSet<String> wallpapers = new HashSet<>();
        for (Choice choice : roads) wallpapers.add(RoadScenes.resolve(choice.key));
        for (String room : new String[] {"backgrounds", "themes"}) {
            final JSONArray rows = RemoteLibrary.rows(activity, room);
            for (int i = 0; i < rows.length(); i++) {
                final JSONObject object = rows.optJSONObject(i);
                final String asset = object.optString("asset");
                if (RoadScenes.retiredWallpaper(asset)) continue;
                // Strips the file decoration before resolving, so "wp_x.jpg" and "x.webp" both
                // become "x".
                final String key = RoadScenes.resolve(asset.replace(".webp", "")
                    .replace("wp_", "").replace(".jpg", ""));
                if (wallpapers.add(key)) {
                    Choice choice = new Choice(key, tr(object.optString("name_ar"),
                        object.optString("name_en")), -1);
                    catalogueRoads.add(choice);
                    roads.add(choice);
                }
            }
        }
        // Keeps the current road if that same object survived the rebuild.
        if (selectedRoad != null && roads.contains(selectedRoad)) return;
        selectedRoad = null;
        final String saved = RoadScenes.resolve(currentWallpaper());
        // An exact match with the previously selected key wins at once. Otherwise the last road
        // matching the saved wallpaper is kept as a fallback.
        for (Choice choice : roads) {
            final String key = RoadScenes.resolve(choice.key);
            if (key.equals(RoadScenes.resolve(selectedRoadKey))) {
                selectedRoad = choice;
                return;
            }
            if (key.equals(saved)) selectedRoad = choice;
        }
        // roads is never empty here, because loadChoices always adds "none" before calling this
        // method.
        if (selectedRoad == null) selectedRoad = roads.get(0);
    }

    /**
     * Registers the gallery before showing it so photoResult and remoteChanged can find it. The
     * window size is set after show. For example, at density 1 on a 1920x1080 screen it becomes
     * min(1180, 1824) = 1180 by 994 pixels.
     */
    private void show() {
        OPEN.put(activity, this);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            window.setLayout(Math.min(dp(1180),
                Math.round(metrics.widthPixels * 0.95f)),
                Math.round(metrics.heightPixels * 0.92f));
        }
    }

    @Override
    public void run() {
        scroll.scrollTo(0, 0);
        render();
    }

    /**
     * Rebuilds the tabs, the optional upload button and the whole grid on every call. Tiles are
     * recreated and re-registered in tiles, and the preview is redrawn last.
     */
    private void render() {
        tabs.removeAllViews();
        addTab(tr("\u0627\u0644\u062b\u064a\u0645\u0627\u062a \u0627\u0644\u0643\u0627\u0645\u0644\u0629", "Full themes"),
            "theme_gallery_themes", false);
        addTab(tr("\u062e\u0644\u0641\u064a\u0627\u062a \u0627\u0644\u0637\u0631\u0642", "Road backgrounds"),
            "theme_gallery_roads", true);
        content.removeAllViews();
        tiles.clear();
        // The upload button appears only on the road tab, and only when the host is
        // SettingsActivity, checked by class name.
        if (showingRoads && "com.brarifen.pro.SettingsActivity"
                .equals(activity.getClass().getName())) {
            TextView upload = button(CarUi.tr(activity,
                "\u0631\u0641\u0639 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u062c\u0647\u0627\u0632",
                "Choose photo from device"), "theme_gallery_upload", false, this::pickPhoto);
            InterfaceSettingsTabs.iconLabel(activity, upload, CarUi.tr(activity,
                "\u0631\u0641\u0639 \u0635\u0648\u0631\u0629 \u0645\u0646 \u0627\u0644\u062c\u0647\u0627\u0632",
                "Choose photo from device"), "cards",
                ThemeProfiles.ink(activity));
            add(content, upload, 4);
        }
        GridLayout grid = new GridLayout(activity);
        grid.setLayoutDirection(content.getLayoutDirection());
        grid.setColumnCount(2);
        add(content, grid, 5);
        // The list is narrowed by the active city search. With search inactive it is the same list
        // object, not a copy.
        final List<Choice> source = matchingThemes(showingRoads ? roads : themes);
        for (int index = 0; index < source.size(); index++) {
            Choice choice = source.get(index);
            LinearLayout tile = CarUi.column(activity);
            tile.setPadding(dp(4), dp(4), dp(4), dp(4));
            // Selection is compared by object identity, since Choice does not override equals.
            tile.setBackground(CarUi.selectable(activity, choice == selected()));
            tile.setSelected(choice == selected());
            tile.setContentDescription((showingRoads ? "gallery_road_" : "theme_driving_")
                + choice.key);
            tile.setFocusable(true);
            tile.addView(VisibleThemeTile.make(activity, this, choice, true),
                new LinearLayout.LayoutParams(-1, dp(compactHeight ? 46 : 100)));
            TextView label = text(choice.name
                + (isApplied(choice) ? "  ✓" : ""), 15, true);
            label.setGravity(Gravity.CENTER);
            label.setMinHeight(dp(compactHeight ? 30 : 40));
            label.setMaxLines(2);
            tile.addView(label, new LinearLayout.LayoutParams(-1, -2));
            // A click hides the keyboard and ignores a repeat click on the current choice.
            // Otherwise it updates only the old and new tiles and the preview, without rebuilding
            // the grid.
            View.OnClickListener pick = v -> {
                citySearch.dismissKeyboard();
                Choice previous = selected();
                if (previous == choice) return;
                if (showingRoads) selectedRoad = choice;
                else { selectedTheme = choice; themePicked = true; }
                mark(previous, false);
                mark(choice, true);
                renderPreview();
            };
            ActionInk.bind(tile);
            tile.setOnClickListener(pick);
            tiles.put(choice, tile);
            grid.addView(tile, ThemeExtras.cell(activity, index, 2));
        }
        renderPreview();
    }

    /**
     * While a photo is being decoded or saved, the apply button shows a preparing label and is
     * disabled, which blocks a second apply or save.
     */
    private void renderPreview() {
        final Choice choice = selected();
        preview.removeAllViews();
        preview.addView(art(choice, false), new LinearLayout.LayoutParams(-1, -1));
        title.setText(choice.name);
        detail.setText(showingRoads
            ? tr("\u062a\u063a\u064a\u0651\u0631 \u0635\u0648\u0631\u0629 \u0627\u0644\u0637\u0631\u064a\u0642 \u0645\u0639 \u0628\u0642\u0627\u0621 \u0627\u0644\u0646\u0645\u0637 \u0648\u0627\u0644\u0623\u0644\u0648\u0627\u0646.",
                "Changes the image while keeping the mode and colors.")
            : tr("\u064a\u0637\u0628\u0651\u0642 \u0627\u0644\u062e\u0644\u0641\u064a\u0629 \u0648\u0627\u0644\u0623\u0644\u0648\u0627\u0646 \u0648\u0634\u0643\u0644 \u0627\u0644\u0639\u0646\u0627\u0635\u0631.",
                "Applies the background, colors and layout."));
        // The loading label takes priority over the mode-specific apply label.
        apply.setText(loading
            ? tr("\u062c\u0627\u0631\u064d \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0635\u0648\u0631\u0629",
                "Preparing image")
            : showingRoads
                ? tr("\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u062e\u0644\u0641\u064a\u0629", "Apply background")
                : tr("\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u062b\u064a\u0645", "Apply theme"));
        apply.setEnabled(!loading);
    }

    /**
     * Builds preview art in one of three ways. Remote themes use a palette preview. Choices with a
     * negative index (roads, catalogue wallpapers, photos) use a bitmap. Ready themes use a theme
     * preview. Each theme preview is built while PREVIEW_OVERRIDE holds the wallpaper to show, and
     * the override is removed in a finally block.
     */
    private View art(Choice choice, boolean thumbnail) {
        if (choice.remote != null) {
            // Uses the background the user saved for this remote theme if there is one, and
            // otherwise the remote row's own asset name.
            PREVIEW_OVERRIDE.set(prefs.getString(overrideKey(choice.key),
                choice.remote.optString("asset").replace(".webp", "")));
            try {
                return new RemotePreview(activity, choice.remote);
            } finally {
                PREVIEW_OVERRIDE.remove();
            }
        }
        if (choice.index < 0) {
            // An imported draft photo carries its bitmap directly, so no lookup is needed.
            Bitmap bitmap = choice.image;
            if (bitmap == null) {
                final String key = RoadScenes.resolve(choice.key);
                // Thumbnails try the bundled thumbnail first and consult the wallpaper store only
                // for custom or gallery-photo keys. Full previews try the store first and fall
                // back to the thumbnail.
                if (thumbnail) bitmap = RoadScenes.thumbnail(activity, key + ".webp");
                if (bitmap == null && (!thumbnail || customPath(activity, key) != null
                        || key.endsWith("_custom") || "custom".equals(key)))
                    bitmap = WallpaperStore.bitmap(activity, key);
                if (bitmap == null && !thumbnail) {
                    bitmap = RoadScenes.thumbnail(activity, key + ".webp");
                }
            }
            if (bitmap == null) {
                // The "none" entry shows its own name as the placeholder; any other missing image
                // shows an unavailable message.
                TextView empty = text("none".equals(choice.key) ? choice.name
                    : tr("\u0645\u0639\u0627\u064a\u0646\u0629 \u063a\u064a\u0631 \u0645\u062a\u0648\u0641\u0631\u0629",
                        "Preview unavailable"), 15, false);
                empty.setGravity(Gravity.CENTER);
                empty.setBackground(SettingsStyle.surface(activity, false));
                return empty;
            }
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(SettingsStyle.surface(activity, false));
            image.setClipToOutline(true);
            image.setImageBitmap(bitmap);
            return image;
        }
        // Thumbnails get an empty override, so previewAsset skips the saved-wallpaper lookups.
        // Full previews use the per-theme saved background, defaulting to the theme's own asset.
        final String thumbOverride = thumbnail ? ""
            : ReadyThemes.asset(choice.index).replace(".webp", "");
        PREVIEW_OVERRIDE.set(thumbnail ? thumbOverride : prefs.getString(
            overrideKey(choice.key),
            thumbOverride));
        try {
            return new ReadyThemePreview(activity, choice.index,
                "driving");
        } finally {
            PREVIEW_OVERRIDE.remove();
        }
    }

    /**
     * Does nothing while loading. Every branch makes sure the needed asset is present and then
     * applies it in a callback. Those callbacks return early if the dialog has been dismissed, so
     * a closed gallery never applies anything late.
     */
    private void apply() {
        if (loading) return;
        final Choice choice = selected();
        if (choice.remote != null) {
            final Runnable finish = () -> {
                if (!dialog.isShowing()) return;
                RemoteLibrary.applyTheme(activity, choice.remote);
                finish();
            };
            final String saved = prefs.getString(overrideKey(choice.key), null);
            String asset = choice.remote.optString("asset");
            // With a saved per-theme background, an existing gallery photo file is applied at
            // once. Otherwise the download target becomes the catalogue asset for that background,
            // in ".webp" form or else "wp_...jpg" form, when the library knows it.
            if (saved != null) {
                final String key = RoadScenes.resolve(saved);
                final File custom = customPath(activity, key);
                if (custom != null && custom.isFile()) {
                    finish.run();
                    return;
                }
                if (AssetLibrary.knows(activity, key + ".webp"))
                    asset = key + ".webp";
                else if (AssetLibrary.knows(activity, "wp_" + key + ".jpg"))
                    asset = "wp_" + key + ".jpg";
            }
            AssetLibrary.tryEnsure(activity, asset, finish);
        } else if (choice.index >= 0) {
            // Downloads the saved per-theme background if the library knows it as ".webp", and
            // otherwise the theme's own asset.
            final String saved = RoadScenes.resolve(prefs.getString(
                overrideKey(choice.key), ReadyThemes.asset(choice.index)
                    .replace(".webp", "")));
            final String asset = AssetLibrary.knows(activity, saved + ".webp")
                ? saved + ".webp" : ReadyThemes.asset(choice.index);
            ThemePacks.ensure(activity, asset, () -> {
                if (!dialog.isShowing()) return;
                ThemeProfiles.apply(activity, "driving", choice.index);
                // Written after ThemeProfiles.apply, so on this path the saved override is the
                // last value stored for ready_wallpaper.
                final String override = prefs.getString(
                    overrideKey(choice.key), null);
                if (override != null) {
                    prefs.edit().putString("ready_wallpaper", override).apply();
                }
                finish();
            });
        } else if (choice == ownPhoto) savePhoto(choice.image);
        else {
            final Runnable done = () -> {
                if (!dialog.isShowing()) return;
                saveRoad(choice.key);
                finish();
            };
            // Tries the ".webp" form, then the "wp_...jpg" form. A true result from tryEnsure ends
            // the chain. Keys not starting with "theme_" are applied directly, and "theme_" keys
            // are fetched as a theme pack.
            if (AssetLibrary.tryEnsure(activity,
                    RoadScenes.resolve(choice.key) + ".webp", done)) return;
            if (AssetLibrary.tryEnsure(activity,
                    "wp_" + RoadScenes.resolve(choice.key) + ".jpg", done)) return;
            if (!choice.key.startsWith("theme_")) {
                done.run();
                return;
            }
            ThemePacks.ensure(activity, choice.key + ".webp", done);
        }
    }

    private void mark(Choice choice, boolean selected) {
        View tile = tiles.get(choice);
        if (tile == null) return;
        tile.setSelected(selected);
        tile.setBackground(CarUi.selectable(activity, selected));
    }

    /**
     * Stores the road under the active wallpaper key. In ready-theme mode it also records the road
     * as that theme's saved background, so applying the theme again restores it. commit writes
     * synchronously, so the value is stored before finish triggers a refresh.
     */
    private void saveRoad(String key) {
        SharedPreferences.Editor editor = prefs.edit()
            .putString(wallpaperKey, key);
        if (isReadyTheme()) {
            editor.putString(overrideKey(prefs.getString("ready_theme",
                ReadyThemes.KEYS[ReadyThemes.index(activity)])), key);
        }
        editor.commit();
        if (Customization.active(activity)) Customization.store(activity);
    }

    /**
     * The caller's callback replaces the default settings refresh; only one of them runs.
     */
    private void finish() {
        dialog.dismiss();
        if (changed != null) changed.run();
        else UnifiedSettings.refresh(activity);
    }

    /**
     * Built-in themes keep their table index, and the one matching the active index becomes
     * selected. The sort moves "world_" keys to the front. List.sort is stable, so the order is
     * otherwise kept.
     */
    private void loadChoices() {
        for (int i = 0; i < ReadyThemes.KEYS.length; i++) {
            Choice choice = new Choice(ReadyThemes.KEYS[i],
                tr(ReadyThemes.AR[i], ReadyThemes.EN[i]), i);
            themes.add(choice);
            if (i == ReadyThemes.index(activity)) selectedTheme = choice;
        }
        themes.sort((first, second) -> Boolean.compare(
            second.key.startsWith("world_"), first.key.startsWith("world_")));
        final String selected = currentWallpaper();
        final HashSet<String> seen = new HashSet<>();
        // The sport style lists its two track scenes first and marks them as seen so the catalogue
        // loop below does not repeat them.
        if ("sport_wallpaper".equals(wallpaperKey)) {
            for (String key : new String[] {"scene_sport_track", "scene_sport_dusk"}) {
                roads.add(new Choice(key, AppearanceCatalog.wallpaperName(activity, key), -1));
                seen.add(key);
            }
        }
        for (String[] wallpaper : AppearanceCatalog.EXTRA_WALLPAPERS) {
            // Deduplicated by resolved key, so aliases of the same wallpaper produce a single
            // tile.
            if (seen.add(RoadScenes.resolve(wallpaper[0])))
                roads.add(new Choice(wallpaper[0], tr(wallpaper[1], wallpaper[2]), -1));
        }
        // The current wallpaper gets a "Your image" entry at the front if it is a gallery photo
        // file or one of the literal custom keys. The two tests exclude each other, since the
        // photo pattern needs the gallery_photo_ prefix.
        if (selected != null && customPath(activity, selected) != null)
            roads.add(0, new Choice(selected, tr("\u0635\u0648\u0631\u062a\u0643",
                "Your image"), -1));
        if ("custom".equals(selected) || "ready_custom".equals(selected)
                || "focus_custom".equals(selected))
            roads.add(0, new Choice(selected, tr("\u0635\u0648\u0631\u062a\u0643",
                "Your image"), -1));
        // "none" is always added, so roads is never empty when appendRemote picks a fallback.
        roads.add(new Choice("none", tr("\u0628\u062f\u0648\u0646 \u062e\u0644\u0641\u064a\u0629",
            "No background"), -1));
        appendRemote();
    }

    /**
     * Ignored while loading. Opens the document picker for any image type, and shows a toast if no
     * picker activity exists.
     */
    private void pickPhoto() {
        if (loading) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, PHOTO_REQUEST);
        } catch (ActivityNotFoundException error) {
            message(tr("\u0645\u0646\u062a\u0642\u064a \u0627\u0644\u0635\u0648\u0631 \u063a\u064a\u0631 \u0645\u062a\u0627\u062d",
                "Image picker unavailable"));
        }
    }

    /**
     * Takes a new ticket, shows the loading state, and decodes in two passes on the worker thread.
     * The first pass reads only the bounds, and an image with no readable size counts as a
     * failure.
     */
    private void loadPhoto(Uri uri) {
        final int ticket = ++photoTicket;
        loading = true;
        render();
        IMAGES.execute(() -> {
            Bitmap bitmap = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, bounds);
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                    throw new IOException("Invalid image");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // Doubles the sample size until the longer side is at most 1600. For example,
                // 4000x3000 gives sample 4 and about 1000x750, because 4000/2 = 2000 is still too
                // large.
                while (Math.max(bounds.outWidth, bounds.outHeight)
                        / options.inSampleSize > 1600) options.inSampleSize *= 2;
                try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
            } catch (IOException | RuntimeException error) {
                Log.w("MyCarThemes", "Image import", error);
            }
            final Bitmap imported = bitmap;
            activity.runOnUiThread(() -> {
                // A stale ticket or a closed dialog means nobody will show this bitmap, so it is
                // recycled at once.
                if (ticket != photoTicket || !dialog.isShowing()) {
                    if (imported != null) imported.recycle();
                    return;
                }
                loading = false;
                if (imported == null) {
                    message(tr("\u062a\u0639\u0630\u0651\u0631 \u0641\u062a\u062d \u0627\u0644\u0635\u0648\u0631\u0629",
                        "Could not open image"));
                } else {
                    // Only one draft is kept: the previous draft is removed before the new one is
                    // inserted at the top and selected.
                    if (ownPhoto != null) roads.remove(ownPhoto);
                    ownPhoto = new Choice("photo_draft",
                        tr("\u0635\u0648\u0631\u062a\u0643 \u0627\u0644\u062c\u062f\u064a\u062f\u0629",
                        "Your new image"), -1);
                    ownPhoto.image = imported;
                    roads.add(0, ownPhoto);
                    selectedRoad = ownPhoto;
                }
                render();
            });
        });
    }

    private void savePhoto(Bitmap source) {
        loading = true;
        render();
        // Chooses the file name in this order: the remote photo suffix in ready-theme mode, then
        // the ready theme's key, then "custom" under customization, and otherwise the wallpaper
        // key. For example, "sport_wallpaper" becomes "gallery_photo_sport_wallpaper".
        String key = isReadyTheme() ? RemoteLibrary.photoSuffix(activity) : null;
        if (key == null) {
            key = isReadyTheme() ? ReadyThemes.KEYS[ReadyThemes.index(activity)]
                : Customization.active(activity) ? "custom" : wallpaperKey;
        }
        final String saved = key;
        final String room = "gallery_photo_" + saved;
        final AtomicFile file = new AtomicFile(customPath(activity, room));
        IMAGES.execute(() -> {
            FileOutputStream output = null;
            boolean ok;
            try {
                // AtomicFile writes to a temporary file and replaces the target only in
                // finishWrite. failWrite drops the partial data, so a failed encode leaves any
                // earlier photo intact.
                output = file.startWrite();
                if (!source.compress(Bitmap.CompressFormat.JPEG, 88, output))
                    throw new IOException("Image encode");
                file.finishWrite(output);
                ok = true;
            } catch (IOException | RuntimeException error) {
                if (output != null) file.failWrite(output);
                ok = false;
            }
            final boolean written = ok;
            activity.runOnUiThread(() -> {
                loading = false;
                if (written) {
                    // Evicts the cached bitmap for this name, so the newly written file is read
                    // instead of an older image.
                    WallpaperStore.cache.remove(room);
                    saveRoad(room);
                    // On success the road is saved even if the dialog was closed meanwhile, and
                    // finish runs whenever the activity is still alive.
                    if (!activity.isDestroyed()) finish();
                } else if (dialog.isShowing()) {
                    message(tr("\u062a\u0639\u0630\u0651\u0631 \u062d\u0641\u0638 \u0627\u0644\u0635\u0648\u0631\u0629",
                        "Could not save image"));
                    render();
                }
            });
        });
    }

    /**
     * Opens a second dialog holding a full-size preview of the current selection, sized to 92% by
     * 90% of the screen.
     */
    private void zoom() {
        Dialog enlarged = new Dialog(activity);
        enlarged.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = CarUi.column(activity);
        root.setBackground(SettingsStyle.surface(activity, false));
        root.setPadding(dp(10), dp(10), dp(10), dp(10));
        root.addView(art(selected(), false), new LinearLayout.LayoutParams(-1, 0, 1));
        add(root, button(CarUi.tr(activity,
            "\u0625\u063a\u0644\u0627\u0642", "Close"), "theme_gallery_zoom_close",
            false, enlarged::dismiss), 6);
        enlarged.setContentView(root);
        enlarged.show();
        Window window = enlarged.getWindow();
        if (window == null) return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(Math.round(metrics.widthPixels * 0.92f),
            Math.round(metrics.heightPixels * 0.90f));
    }

    private Choice selected() {
        return showingRoads ? selectedRoad : selectedTheme;
    }

    private boolean isReadyTheme() {
        return "ready_wallpaper".equals(wallpaperKey) && !Customization.active(activity);
    }

    /**
     * Remote themes count as applied when their key equals the stored ready theme. Built-in themes
     * need ready mode active without focus or customization, plus a matching index. Roads are
     * compared after both keys are resolved.
     */
    private boolean isApplied(Choice choice) {
        if (choice.remote != null) return choice.key.equals(prefs.getString("ready_theme", ""));
        if (choice.index >= 0) {
            return ReadyThemes.active(activity) && !FocusMode.active(activity)
                && !Customization.active(activity) && choice.index == ReadyThemes.index(activity);
        }
        return RoadScenes.resolve(choice.key).equals(RoadScenes.resolve(currentWallpaper()));
    }

    /**
     * Ready mode reads its wallpaper through ReadyThemes. Other modes read the preference,
     * defaulting to the dashboard key.
     */
    private String currentWallpaper() {
        return "ready_wallpaper".equals(wallpaperKey) ? ReadyThemes.wallpaper(activity)
            : prefs.getString(wallpaperKey, RoadScenes.dashboardKey(activity));
    }

    /**
     * The tab is drawn selected when its mode is the current one. Clicking the active tab does
     * nothing, and switching tabs re-renders and scrolls to the top.
     */
    private void addTab(String label, String icon, boolean roadMode) {
        final TextView tab = button(label, icon, showingRoads == roadMode, () -> {
            if (showingRoads == roadMode) return;
            showingRoads = roadMode;
            render();
            scroll.scrollTo(0, 0);
        });
        InterfaceSettingsTabs.iconLabel(activity, tab, label,
            roadMode ? "cards" : "palette", tab.getCurrentTextColor());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            0, -2, 1);
        parameters.setMarginEnd(dp(4));
        tabs.addView(tab, parameters);
    }

    private void add(LinearLayout root, View child, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
            -1, -2);
        parameters.topMargin = dp(topDp);
        root.addView(child, parameters);
    }

    /**
     * Built from a column flipped to horizontal. Baseline alignment is turned off so children of
     * different heights are centred instead of aligned on text baselines.
     */
    private LinearLayout row() {
        LinearLayout layout = CarUi.column(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBaselineAligned(false);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    private TextView button(String label, String name, boolean selected, Runnable action) {
        return ServiceSettingsUi.button(activity, label, name, selected, action);
    }
    private TextView text(String value, int sp, boolean bold) {
        return UnifiedSettings.text(activity, value, sp, bold);
    }
    private int dp(float value) { return CarUi.dp(activity, value); }
    private String tr(String ar, String en) { return CarUi.tr(activity, ar, en); }
    private void message(String value) { Toast.makeText(activity, value, Toast.LENGTH_SHORT).show(); }

    /**
     * Preference key holding the road background the user saved for one particular theme.
     */
    private static String overrideKey(String theme) {
        return "gallery_background_" + theme;
    }

    /**
     * Adjust-resize lets the keyboard shrink the dialog instead of covering it. The split layout
     * puts the grid beside the preview. The stacked layout puts a scrollable preview above the
     * grid.
     */
    private void useSearchPane(boolean split, LinearLayout body,
            View preview, LinearLayout.LayoutParams previewParams) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        citySearch = new CityThemeSearch(activity, this);
        final View grid = citySearch.wrap(scroll);
        if (split) {
            body.addView(grid, new LinearLayout.LayoutParams(0, -1, 1));
            previewParams.setMarginStart(dp(12));
            body.addView(preview, previewParams);
        } else {
            ScrollView previewPane = new ScrollView(activity);
            previewPane.setVerticalScrollBarEnabled(false);
            previewPane.addView(preview);
            body.addView(previewPane, previewParams);
            body.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        }
    }

    /**
     * Returns the source list unchanged when search is inactive. When nothing matches, an
     * empty-state message is placed into content before the empty list is returned.
     */
    private java.util.List<Choice> matchingThemes(
            java.util.List<Choice> source) {
        if (!citySearch.active()) return source;
        java.util.List<Choice> matches = new ArrayList<>();
        for (Choice choice : source) {
            if (citySearch.matches(choice.key, choice.name))
                matches.add(choice);
        }
        if (matches.isEmpty()) citySearch.empty(content);
        return matches;
    }

    /**
     * Only keys of the form gallery_photo_ plus 1 to 40 lowercase letters, digits or underscores
     * map to a file. For example, "gallery_photo_custom" gives files/gallery_photo_custom.jpg,
     * while "wallpaper" or null gives null.
     */
    static File customPath(Context context, String key) {
        return key != null && key.matches("gallery_photo_[a-z0-9_]{1,40}")
            ? new File(context.getFilesDir(), key + ".jpg") : null;
    }

    /**
     * index is the table position for built-in themes, -1 for roads, catalogue wallpapers and
     * photos, and -2 for remote themes. remote is set only on catalogue-derived themes, and image
     * only on an imported draft photo.
     */
    private static final class Choice {
        final String key;
        final String name;
        final int index;
        Bitmap image;
        JSONObject remote;
        Choice(String key, String name, int index) {
            this.key = key;
            this.name = name;
            this.index = index;
        }
    }

    /**
     * A theme preview built on index 0 that draws with the remote row's accent, buttons and line
     * colours instead of a built-in palette.
     */
    private static final class RemotePreview extends ReadyThemePreview {
        private final int[] palette;
        RemotePreview(Context context, JSONObject object) {
            super(context, 0, "driving");
            palette = new int[] { Color.parseColor(object.optString("accent")),
                Color.parseColor(object.optString("buttons")),
                Color.parseColor(object.optString("line")) };
        }
        /**
         * The palette is installed only for the duration of the draw. The previous value is
         * restored afterwards, so an outer preview being drawn on the same thread keeps its own
         * palette.
         */
        @Override protected void onDraw(Canvas canvas) {
            final int[] previous = RemoteLibrary.PREVIEW.get();
            RemoteLibrary.PREVIEW.set(palette);
            try {
                super.onDraw(canvas);
            } finally {
                if (previous == null) RemoteLibrary.PREVIEW.remove();
                else RemoteLibrary.PREVIEW.set(previous);
            }
        }
    }
}
