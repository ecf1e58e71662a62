/*
 * Extends a base theme catalogue with extra stock scenes and accent colors, and installs a bundled
 * review pack. asset, strings and colors each append KEYS.length entries after the base arrays, so
 * a stock index past ORIGINAL_PRESETS lands on the added scenes in KEYS order. addColors builds a
 * grid of extra color tiles whose clicks write the choice into shared preferences and then call
 * back for a redraw. installReview copies a zipped pack from assets, checks its size and SHA-256,
 * unpacks it into a staging folder and renames that folder into place.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ThemeExtras {
    /**
     * Number of base presets before the added scenes; asset subtracts it, so stock index 8 maps to
     * KEYS[0].
     */
    static final int ORIGINAL_PRESETS = 8;
    /**
     * Offset for the stored custom_color_index, so extra color i is saved as 12 + i after the base
     * colors.
     */
    private static final int ORIGINAL_COLORS = 12;

    /**
     * KEYS has 35 entries; AR and EN must keep the same length and order, because strings reads
     * all three with the same index.
     */
    private static final String[] KEYS = {
            "scenic_rain", "scenic_dawn", "scenic_coast", "scenic_palms",
            "scenic_snow", "scenic_violet", "glass_forest", "glass_silver",
            "glass_copper", "glass_coast", "world_fuji", "world_fjord",
            "world_utah", "world_alps", "world_sand_road", "world_dune_dusk",
            "world_riyadh", "world_jeddah", "world_alula", "world_abha",
            "world_hada", "world_hisma", "world_dubai", "world_muscat",
            "world_istanbul", "world_cape_town", "world_neighbor_nizwa",
            "world_neighbor_salalah", "world_neighbor_manama",
            "world_neighbor_muharraq", "world_neighbor_doha",
            "world_neighbor_kuwait", "world_neighbor_abu_dhabi",
            "world_neighbor_aqaba", "world_neighbor_basra"
    };

    private static final String[] AR = {
            "طريق المطر", "فجر الجبال", "الساحل الأزرق", "طريق النخيل",
            "جبال الثلج", "ليل بنفسجي", "غابة زجاجية", "ليل فضي",
            "غروب نحاسي", "ساحل هادئ", "ربيع فوجي", "شفق المضائق",
            "صخور يوتا", "فجر الألب", "طريق الرمال", "غروب الكثبان",
            "الرياض · أفق المدينة", "جدة · الكورنيش", "العلا · جبل الفيل",
            "أبها · جبال عسير", "الطائف · الهدا", "تبوك · حِسمى",
            "دبي · وسط المدينة", "مسقط · مطرح",
            "إسطنبول · البوسفور", "كيب تاون · جبل الطاولة", "نزوى · قلعة نزوى",
            "صلالة · خريف ظفار", "المنامة · واجهة البحر",
            "المحرق · ساحل بو ماهر", "الدوحة · الكورنيش",
            "مدينة الكويت · أبراج الكويت", "أبوظبي · الكورنيش",
            "العقبة · خليج العقبة", "البصرة · شط العرب"
    };

    private static final String[] EN = {
            "Rain road", "Mountain dawn", "Blue coast", "Palm road",
            "Snow mountains", "Violet night", "Glass forest", "Silver night",
            "Copper sunset", "Quiet coast", "Fuji spring", "Fjord aurora",
            "Utah red rock", "Alpine dawn", "Sand road", "Dune dusk",
            "Riyadh · City skyline", "Jeddah · Corniche", "AlUla · Elephant Rock",
            "Abha · Asir mountains", "Taif · Al Hada",
            "Tabuk · Hisma", "Dubai · Downtown",
            "Muscat · Muttrah", "Istanbul · Bosphorus",
            "Cape Town · Table Mountain", "Nizwa · Nizwa Fort",
            "Salalah · Dhofar Khareef", "Manama · Waterfront",
            "Muharraq · Bu Maher Coast", "Doha · Corniche",
            "Kuwait City · Kuwait Towers", "Abu Dhabi · Corniche",
            "Aqaba · Gulf of Aqaba", "Basra · Shatt al-Arab"
    };

    /**
     * Parallel to COLOR_AR and COLOR_EN by index in addColors; colors() copies only ten of these
     * twelve.
     */
    private static final int[] COLORS = {
            -9390596, -15239, -9380629, -6038618, -3351061,
            -4281601, -1207177, -10229039, -6500675, -2694163,
            -1525863, -7350305
    };

    private static final String[] COLOR_AR = {
            "أزرق مطري", "كهرماني", "سماوي", "أخضر نخلي", "فضي جليدي",
            "بنفسجي", "نحاسي", "نعناعي", "غابة", "فضي", "غروب", "ساحل"
    };

    private static final String[] COLOR_EN = {
            "Rain blue", "Amber", "Cyan", "Palm green", "Ice silver",
            "Violet", "Copper", "Mint", "Forest", "Silver", "Sunset", "Coast"
    };

    /**
     * Example: stockIndex 20 gives r = 12 and "scene_world_utah.webp"; 15 gives r = 7 and
     * "scene_sport_dusk.webp"; 8 gives r = 0 and "theme_scenic_rain.webp". Indexes below 8 or from
     * 43 up return null.
     */
    static String asset(int stockIndex) {
        int r = stockIndex - ORIGINAL_PRESETS;
        if (r >= 10 && r < KEYS.length) {
            return "scene_" + KEYS[r] + ".webp";
        }
        // Entries 6 to 9 use fixed file names instead of names built from KEYS.
        if (r >= 6 && r < 10) {
            return new String[] {"theme_road_forest.webp",
                    "scene_sport_dusk.webp", "theme_scenic_dawn.webp",
                    "theme_scenic_coast.webp"}[r - 6];
        }
        return r >= 0 && r < KEYS.length
                ? "theme_" + KEYS[r] + ".webp" : null;
    }

    /**
     * The result is a copy of base with 35 entries appended. Mode 1 appends AR, 2 appends EN, 3
     * appends each key with "theme_" in front, and any other mode appends the bare keys.
     */
    static String[] strings(String[] base, int mode) {
        String[] r = Arrays.copyOf(base, base.length + KEYS.length);
        String[] s = mode == 1 ? AR : mode == 2 ? EN : KEYS;
        for (int i = 0; i < KEYS.length; i++) {
            r[base.length + i] = mode == 3 ? "theme_" + s[i] : s[i];
        }
        return r;
    }

    /**
     * The appended block must line up with KEYS: slots 0–5 come from COLORS[0..5], slots 6–9 from
     * COLORS[8..11], then 4 from n and 21 set by hand. 10 + 4 + 21 = 35 fills every added slot.
     */
    static int[] colors(int[] base) {
        int[] r = Arrays.copyOf(base, base.length + KEYS.length);
        System.arraycopy(COLORS, 0, r, base.length, 6);
        System.arraycopy(COLORS, 8, r, base.length + 6, 4);
        int[] n = {-1070647, -9182029, -1203843, -1060227};
        int p = base.length + 10;
        System.arraycopy(n, 0, r, p, 4);
        r[p + 4] = -13700;
        r[p + 5] = -1071987;
        r[p + 6] = -7414582;
        r[p + 7] = -8332813;
        r[p + 8] = -1001846;
        r[p + 9] = -5974091;
        r[p + 10] = -1918032;
        r[p + 11] = -1009023;
        r[p + 12] = -7028225;
        r[p + 13] = -8006197;
        r[p + 14] = -1393746;
        r[p + 15] = -2767620;
        r[p + 16] = -669043;
        r[p + 17] = -6628424;
        r[p + 18] = -8004909;
        r[p + 19] = -6561556;
        r[p + 20] = -6043905;
        r[p + 21] = -5715201;
        r[p + 22] = -7284518;
        r[p + 23] = -8332324;
        r[p + 24] = -1392501;
        return r;
    }

    /**
     * Adds a heading, a subtitle and a grid to root, with one tile per entry in COLORS; refresh
     * runs after every selection.
     */
    static void addColors(final Activity a, LinearLayout root,
                          final Runnable refresh) {
        CarUi.add(root, UnifiedSettings.text(a, CarUi.tr(a,
                "ألوان إضافية للتخصيص", "More customization colors"), 19, true));
        CarUi.add(root, UnifiedSettings.text(a, CarUi.tr(a,
                "اختر لونًا مستقلًا عند تخصيص ثيمك", "Choose an independent color for your custom theme"), 14, false));
        GridLayout g = new GridLayout(a);
        Configuration c = a.getResources().getConfiguration();
        // The width in dp sets the column count: 960 or more gives 8, 500–959 gives 4, otherwise
        // 2. At 8 columns the 12 tiles fill one row and half of a second.
        int cols = c.screenWidthDp >= 960 ? 8 : c.screenWidthDp >= 500 ? 4 : 2;
        g.setColumnCount(cols);
        CarUi.add(root, g);
        final SharedPreferences p = ThemeProfiles.prefs(a);
        for (int i = 0; i < COLORS.length; i++) {
            LinearLayout b = CarUi.column(a);
            b.setGravity(17);
            b.setMinimumHeight(CarUi.dp(a, 63));
            b.setPadding(CarUi.dp(a, 3), CarUi.dp(a, 6), CarUi.dp(a, 3), CarUi.dp(a, 6));
            // A tile is highlighted only while customization is active and the saved index equals
            // i + 12.
            b.setBackground(CarUi.selectable(a,
                    Customization.active(a) && p.getInt("custom_color_index", -1) == i + ORIGINAL_COLORS));
            b.addView(swatch(a, COLORS[i], 20));
            TextView t = UnifiedSettings.text(a, CarUi.tr(a, COLOR_AR[i], COLOR_EN[i]), 13, false);
            t.setGravity(17);
            b.addView(t);
            b.setContentDescription("custom_extra_color_" + i);
            b.setFocusable(true);
            final int index = i;
            View.OnClickListener select = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current dashboard scene is read first and saved as ready_wallpaper. The
                    // color index and the raw accent value go in the same apply.
                    // Customization.store runs after apply, which updates the in-memory
                    // preferences at once, so it sees the new values.
                    String scene = RoadScenes.dashboardKey(a);
                    Customization.enter(a);
                    p.edit().putString("ready_wallpaper", scene)
                            .putInt("custom_color_index", ORIGINAL_COLORS + index)
                            .putInt("custom_accent", COLORS[index]).apply();
                    Customization.store(a);
                    refresh.run();
                }
            };
            ActionInk.bind(b);
            b.setOnClickListener(select);
            g.addView(b, cell(a, i, cols));
        }
    }

    /**
     * Builds a circle of the given color, dp wide and tall, sized with LinearLayout params.
     */
    static View swatch(Context c, int color, int dp) {
        View v = new View(c);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        v.setBackground(d);
        v.setLayoutParams(new LinearLayout.LayoutParams(
                CarUi.dp(c, dp), CarUi.dp(c, dp)));
        return v;
    }

    /**
     * Places item i at row i / cols and column i % cols. Example: i = 5, cols = 4 gives row 1,
     * column 1. Width 0 with weight 1 makes the columns share the width equally.
     */
    static GridLayout.LayoutParams cell(Context c, int i, int cols) {
        GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                GridLayout.spec(i / cols), GridLayout.spec(i % cols, 1f));
        p.width = 0;
        int m = CarUi.dp(c, 4);
        p.setMargins(m, m, m, m);
        return p;
    }

    /**
     * Returns false when the id does not match or no asset exists. Returns true when the pack is
     * already installed or was installed now. Throws on bad bounds, size, checksum, failed
     * directory steps or cancellation.
     */
    static boolean installReview(Context c,JSONObject p,AtomicBoolean cancelled)
            throws Exception {
        String id=p.getString("id");
        // Allows only "scenic_" plus 1 to 12 lowercase letters, since the id becomes part of the
        // asset file name.
        if(!id.matches("scenic_[a-z]{1,12}"))return false;
        InputStream in;
        try{in=c.getAssets().open("reviewpack_"+id+".zip");}
        catch(FileNotFoundException ignored){return false;}
        // z and s stay null until they are created, so the finally block deletes the temp zip and
        // removes a leftover staging folder only when they exist.
        File z=null,s=null;
        try(InputStream input=in){
            long expected=p.getLong("bytes");
            // The declared size must be 1 to 1048576 bytes, whatever the asset actually holds.
            if(expected<=0||expected>1048576L)throw new IOException("review pack bounds");
            File out=ThemePacks.directory(c,p);
            // An existing target directory counts as installed, and nothing in it is checked
            // again.
            if(out.isDirectory())return true;File parent=out.getParentFile();
            if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("pack directory");
            // The temp zip and the staging folder share the target's parent, so the final rename
            // stays within that folder.
            z=File.createTempFile("review-",".zip",parent);
            s=new File(parent,z.getName()+".stage");if(!s.mkdir())throw new IOException("pack staging");
            MessageDigest digest=MessageDigest.getInstance("SHA-256");byte[] b=new byte[8192];
            // Cancellation is checked after each 8 KB read. A running total above the declared
            // size aborts before that chunk is hashed or written.
            long total=0;try(FileOutputStream output=new FileOutputStream(z)){int read;
                while((read=input.read(b))!=-1){total+=read;if(cancelled.get())throw new InterruptedIOException("cancelled");
                    if(total>expected)throw new IOException("review pack size");digest.update(b,0,read);output.write(b,0,read);}}
            // Both the exact length and the lowercase-or-not hex string must match the pack's
            // fields, since the digest text is compared with equals.
            if(total!=expected||!ThemePacks.hex(digest.digest()).equals(p.getString("sha256")))throw new IOException("review pack checksum");
            ThemePacks.unpack(z,s,p,cancelled);if(cancelled.get())throw new InterruptedIOException("cancelled");
            // A failed rename still succeeds when out already exists as a directory.
            if(!s.renameTo(out)&&!out.isDirectory())throw new IOException("pack install");
            return true;
        }finally{if(z!=null)z.delete();if(s!=null&&s.exists())ThemePacks.remove(s);}
    }
}
