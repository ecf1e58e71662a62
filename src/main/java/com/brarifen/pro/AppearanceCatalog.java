/*
 * Builds the two appearance pickers: a vehicle-badge grid shown in its own dialog, and a wallpaper
 * grid added into a layout the caller supplies. Both read the current choice from shared
 * preferences to highlight one tile. On a tap, they write the chosen key back, dismiss the dialog
 * and reopen a settings page, or notify onboarding. Brand choices are merged from settings data,
 * the extra-brand table and the vehicle catalog, then filtered to those with badge art. Wallpaper
 * tiles come from the preset table, plus a sport-track tile for one preference key.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppearanceCatalog {
    // Preset wallpapers: key, Arabic name, English name.
    static final String[][] EXTRA_WALLPAPERS = {
        {"scene_oasis","واحة النخيل","Palm oasis"}, {"scene_asir","ممر عسير","Asir pass"},
        {"scene_valley","وادٍ صخري","Sandstone valley"}, {"scene_tunnel","نفق جرافيت","Graphite tunnel"},
        {"scene_bridge","جسر الفجر","Dawn bridge"}, {"scene_winter","غابة ثلجية","Winter forest"},
        {"theme_road_mountain","طريق جبلي","Mountain road"}, {"theme_road_night","طريق ليلي","Night road"},
        {"theme_scenic_rain","طريق المطر","Rain road"}, {"theme_scenic_dawn","فجر الجبال","Mountain dawn"},
        {"theme_scenic_coast","الساحل الأزرق","Blue coast"}, {"theme_scenic_palms","طريق النخيل","Palm road"},
        {"theme_scenic_snow","جبال الثلج","Snow mountains"}, {"theme_scenic_violet","ليل بنفسجي","Violet night"},
        {"ready_forest","غابة ليلية","Night forest"}, {"scene_world_fuji","ربيع فوجي","Fuji spring"},
        {"scene_world_fjord","شفق المضائق","Fjord aurora"}, {"scene_world_utah","صخور يوتا","Utah red rock"},
        {"scene_world_alps","فجر الألب","Alpine dawn"}, {"scene_world_sand_road","طريق الرمال","Sand road"},
        {"scene_world_dune_dusk","غروب الكثبان","Dune dusk"},
        {"scene_world_riyadh","الرياض · أفق المدينة","Riyadh · City skyline"},
        {"scene_world_jeddah","جدة · الكورنيش","Jeddah · Corniche"},
        {"scene_world_alula","العلا · جبل الفيل","AlUla · Elephant Rock"},
        {"scene_world_abha","أبها · جبال عسير","Abha · Asir mountains"},
        {"scene_world_hada","الطائف · الهدا","Taif · Al Hada"},
        {"scene_world_hisma","تبوك · حِسمى","Tabuk · Hisma"},
        {"scene_world_dubai","دبي · وسط المدينة","Dubai · Downtown"},
        {"scene_world_muscat","مسقط · مطرح","Muscat · Muttrah"},
        {"scene_world_istanbul","إسطنبول · البوسفور","Istanbul · Bosphorus"},
        {"scene_world_cape_town","كيب تاون · جبل الطاولة","Cape Town · Table Mountain"},
        {"scene_world_neighbor_nizwa","نزوى · قلعة نزوى","Nizwa · Nizwa Fort"},
        {"scene_world_neighbor_salalah","صلالة · خريف ظفار","Salalah · Dhofar Khareef"},
        {"scene_world_neighbor_manama","المنامة · واجهة البحر","Manama · Waterfront"},
        {"scene_world_neighbor_muharraq","المحرق · ساحل بو ماهر","Muharraq · Bu Maher Coast"},
        {"scene_world_neighbor_doha","الدوحة · الكورنيش","Doha · Corniche"},
        {"scene_world_neighbor_kuwait","مدينة الكويت · أبراج الكويت","Kuwait City · Kuwait Towers"},
        {"scene_world_neighbor_abu_dhabi","أبوظبي · الكورنيش","Abu Dhabi · Corniche"},
        {"scene_world_neighbor_aqaba","العقبة · خليج العقبة","Aqaba · Gulf of Aqaba"},
        {"scene_world_neighbor_basra","البصرة · شط العرب","Basra · Shatt al-Arab"}};

    /**
     * Loads the brand bitmap and passes it through PickerBadgeContrast.adjust; a null result makes
     * brands skip that tile unless the key is "none".
     */
    static Bitmap badge(Context context, String key) {
        return PickerBadgeContrast.adjust(context, key, BrandArtwork.bitmap(context, key));
    }

    /**
     * Any exception while gathering data or building views is logged under the "brand catalog"
     * message, and no dialog is then shown.
     */
    public static void brands(Activity activity) {
        try {
            List<String[]> choices = new ArrayList<>();
            // The two arrays are read as parallel, so names must be at least as long as keys; a
            // shorter names array throws, and the catch below handles it.
            String[] keys = (String[]) UnifiedSettings.data("BRAND_KEYS");
            String[] names = (String[]) UnifiedSettings.data("BRAND_NAMES");
            for (int index = 0; index < keys.length; index++)
                choices.add(new String[]{keys[index], names[index]});
            for (String[] brand : EXTRA_BRANDS)
                choices.add(new String[]{brand[0], CarUi.tr(activity, brand[1], brand[2])});
            // Add every vehicle-catalog brand not listed yet; brands without a badge
            // image are skipped when the tiles are built.
            Set<String> seen = new HashSet<>();
            // Seeding the set with the keys already listed makes the Set.add check below reject
            // catalog brands whose key is already present, keeping the first entry and its label.
            for (String[] item : choices) seen.add(item[0]);
            for (String[] item : VehicleCatalog.brands(activity)) {
                if (seen.add(item[0])) choices.add(new String[]{item[0],
                        CarUi.tr(activity, item[1], item[2])});
            }

            LinearLayout root = CarUi.column(activity);
            GridLayout grid = new GridLayout(activity);
            // The screen width in dp decides the column count, for example 1280 px at density 1.5
            // gives about 853 dp and three columns, while 1080 px at density 2.625 gives about 411
            // dp and two.
            int columns = activity.getResources().getDisplayMetrics().widthPixels
                    / activity.getResources().getDisplayMetrics().density >= 650 ? 3 : 2;
            grid.setColumnCount(columns);
            root.addView(grid, new LinearLayout.LayoutParams(-1, -2));
            // A one-element array lets the tile listeners reach the dialog, which is only created
            // after the loop; a tap can therefore only follow that assignment.
            Dialog[] dialog = {null};
            // Counts only the tiles actually added, so brands skipped for missing art leave no
            // gaps in the grid.
            int cell = 0;
            for (String[] item : choices) {
                final String key = item[0];
                Bitmap bitmap = badge(activity, key);
                // The "none" entry is kept even without a bitmap, and its tile then shows just the
                // label over an empty image.
                if (bitmap == null && !"none".equals(key)) continue;
                final String selectedKey = key;
                LinearLayout tile = CarUi.column(activity);
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(CarUi.dp(activity, 10), CarUi.dp(activity, 10),
                        CarUi.dp(activity, 10), CarUi.dp(activity, 10));
                // The tile is highlighted when its key equals the saved "brand" value; with
                // nothing saved, the default "" matches no real key.
                tile.setBackground(UnifiedSettings.clickable(activity,
                        key.equals(UnifiedSettings.prefs(activity).getString("brand", ""))));
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(bitmap);
                tile.addView(image, new LinearLayout.LayoutParams(CarUi.dp(activity, 108),
                        CarUi.dp(activity, 56)));
                TextView label = UnifiedSettings.text(activity, item[1], 16, true);
                label.setGravity(Gravity.CENTER);
                tile.addView(label);
                tile.setContentDescription("brand_" + key);
                tile.setFocusable(true);
                // Saves the brand together with the startup_brand_selected flag, then closes the
                // picker and reopens settings page 4.
                View.OnClickListener select = v -> {
                    UnifiedSettings.prefs(activity).edit().putString("brand", selectedKey)
                            .putBoolean("startup_brand_selected", true).apply();
                    dialog[0].dismiss();
                    UnifiedSettings.show(activity, 4);
                };
                ActionInk.bind(tile);
                tile.setOnClickListener(select);
                // The row is cell / columns and the column is cell % columns with weight 1; with
                // zero width, the weights split the width evenly. For example, cell 4 in three
                // columns lands at row 1, column 1.
                GridLayout.LayoutParams tileParams = new GridLayout.LayoutParams(
                        GridLayout.spec(cell / columns), GridLayout.spec(cell % columns, 1.0F));
                tileParams.width = 0;
                tileParams.setMargins(CarUi.dp(activity, 4), CarUi.dp(activity, 4),
                        CarUi.dp(activity, 4), CarUi.dp(activity, 4));
                grid.addView(tile, tileParams);
                cell++;
            }
            // This assignment fills the reference that every tile listener dereferences when
            // tapped.
            dialog[0] = UnifiedSettings.dialog(activity,
                    CarUi.tr(activity, "شعار السيارة", "Vehicle badge"), root);
        } catch (Exception e) {
            Log.e("MyCarSettings", "brand catalog", e);
        }
    }

    /**
     * Both the stored key and the table keys are compared after RoadScenes.resolve; the two sport
     * scenes are named here because the table lacks them, and unknown keys return null.
     */
    static String wallpaperName(Context context, String key) {
        String current = RoadScenes.resolve(key);
        if ("scene_sport_track".equals(current))
            return CarUi.tr(context, "حلبة الغروب", "Twilight track");
        if ("scene_sport_dusk".equals(current))
            return CarUi.tr(context, "طريق جبلي وقت الغسق", "Mountain road at dusk");
        for (String[] scene : EXTRA_WALLPAPERS) {
            if (current.equals(scene[0])) return CarUi.tr(context, scene[1], scene[2]);
        }
        return null;
    }

    static void wallpapers(Activity activity, LinearLayout root, Dialog[] dialogReference) {
        // When no ready theme is active, the fallback is "none", which matches no tile, so nothing
        // is highlighted until a wallpaper is saved.
        wallpapers(activity, root, dialogReference, ReadyThemes.wallpaperKey(activity),
                ReadyThemes.active(activity) ? ReadyThemes.wallpaper(activity) : "none");
    }
    /**
     * Adds a fixed two-column grid to root; dialogReference may still hold null when a tile is
     * tapped, which the commit step allows for.
     */
    static void wallpapers(Activity activity, LinearLayout root, Dialog[] dialogReference,
                                  String preferenceKey, String fallback) {
        List<String[]> scenes = new ArrayList<>();
        // The sport-track tile is offered only for the "sport_wallpaper" preference, and it comes
        // first, at cell 0.
        if ("sport_wallpaper".equals(preferenceKey))
            scenes.add(new String[]{"scene_sport_track",
                    wallpaperName(activity, "scene_sport_track")});
        for (String[] scene : EXTRA_WALLPAPERS) {
            scenes.add(new String[]{scene[0], CarUi.tr(activity, scene[1], scene[2])});
        }
        // The current selection is read from the preference key the picker was opened for.
        String current = RoadScenes.resolve(UnifiedSettings.prefs(activity).getString(preferenceKey, fallback));
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(2);
        root.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        int cell = 0;
        for (String[] scene : scenes) {
            String key = scene[0];
            LinearLayout tile = CarUi.column(activity);
            tile.setPadding(CarUi.dp(activity, 7), CarUi.dp(activity, 7),
                    CarUi.dp(activity, 7), CarUi.dp(activity, 7));
            tile.setBackground(UnifiedSettings.clickable(activity, key.equals(current)));
            ImageView thumbnail = new ImageView(activity);
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Scene and theme_ keys get their .webp thumbnail from RoadScenes; every other key is
            // decoded from the asset wp_<key>.jpg.
            if (RoadScenes.scene(key) || key.startsWith("theme_")) {
                thumbnail.setImageBitmap(RoadScenes.thumbnail(activity, key + ".webp"));
            } else {
                // A missing or unreadable asset leaves the thumbnail empty.
                try(InputStream input = activity.getAssets().open("wp_" + key + ".jpg")){
                    BitmapFactory.Options sample=new BitmapFactory.Options();
                    // A sample size of 4 decodes a quarter of the width and height, so a 1920×1080
                    // image becomes 480×270, a sixteenth of the pixels, which is enough for a 96
                    // dp tile.
                    sample.inSampleSize = 4;
                    thumbnail.setImageBitmap(BitmapFactory.decodeStream(input, null, sample));
                } catch (Exception ignored) {}
            }
            // Clipping to the outline keeps the cropped image inside the shape of the surface
            // background set on the next line.
            thumbnail.setClipToOutline(true);
            thumbnail.setBackground(UnifiedSettings.surface(activity, false));
            tile.addView(thumbnail, new LinearLayout.LayoutParams(-1,CarUi.dp(activity,96)));
            TextView label=UnifiedSettings.text(activity,scene[1],15,true);
            label.setGravity(Gravity.CENTER);label.setMaxLines(2);
            tile.addView(label, new LinearLayout.LayoutParams(-1,CarUi.dp(activity,42)));
            tile.setFocusable(true);tile.setContentDescription("wallpaper_"+key);
            final String selectedKey=key;
            View.OnClickListener select=v->{
                // Writes the chosen key under the picker's own preference key, closes any dialog,
                // then notifies onboarding or reopens settings page 0.
                Runnable commit=()->{
                    UnifiedSettings.prefs(activity).edit().putString(preferenceKey,selectedKey)
                            .apply();
                    if(dialogReference[0]!=null) dialogReference[0].dismiss();
                    if(activity instanceof OnboardingActivity)
                        ((OnboardingActivity)activity).appearanceChanged();
                    else UnifiedSettings.show(activity,0);
                };
                // For theme_ keys, the preference is written only when ThemePacks.ensure runs the
                // commit callback; other keys are saved at once.
                if(selectedKey.startsWith("theme_")) ThemePacks.ensure(activity,selectedKey+".webp",commit);
                else commit.run();
            };
            ActionInk.bind(tile);
            tile.setOnClickListener(select);
            // This uses the same cell math as the badge grid, but with two columns: cell 5 goes to
            // row 2, column 1.
            GridLayout.LayoutParams tileParams=new GridLayout.LayoutParams(GridLayout.spec(cell/2),GridLayout.spec(cell%2,1.0F));
            tileParams.width=0;tileParams.setMargins(CarUi.dp(activity,4),CarUi.dp(activity,4),CarUi.dp(activity,4),CarUi.dp(activity,4));
            grid.addView(tile,tileParams);cell++;
        }
    }

    /**
     * These brands are appended after the settings list; a key with no BrandArtwork bitmap is
     * still dropped when the tiles are built.
     */
    static final String[][] EXTRA_BRANDS = {{"audi", "أودي", "Audi"}, {"honda", "هوندا", "Honda"},
        {"mazda", "مازدا", "Mazda"}, {"suzuki", "سوزوكي", "Suzuki"},
        {"volkswagen", "فولكس واجن", "Volkswagen"}, {"jeep", "جيب", "Jeep"},
        {"peugeot", "بيجو", "Peugeot"}, {"mg", "إم جي", "MG"}};

}
