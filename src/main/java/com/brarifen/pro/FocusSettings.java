/*
 * Holds the focus-mode preference keys and getters that FocusDashboard reads each frame, builds
 * the focus settings page, and runs the custom wallpaper flow. That flow is ordered: the wallpaper
 * dialog starts the system document picker with PHOTO_REQUEST, the host activity must pass its
 * result to photoResult, importPhoto decodes and stores the image on the single PHOTO_IO thread,
 * and the UI thread then clears the wallpaper cache and records PHOTO as the wallpaper. Every
 * write goes through the shared preferences from UnifiedSettings.prefs, and page changes call
 * UnifiedSettings.refresh to rebuild the settings view.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AtomicFile;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FocusSettings {
    private static final String WEATHER = "focus_show_weather";
    private static final String EXTRAS = "focus_show_header";
    private static final String SPEED = "focus_show_speed";
    private static final String ARC = "focus_arc";
    private static final String CARD = "focus_card";
    private static final String PLAYER = "focus_show_player";
    private static final String ALERTS = "focus_show_alerts";
    static final String WALLPAPER = "focus_wallpaper";
    /**
     * CARDS, CARD_AR and CARD_EN are parallel arrays, so an entry at one index must line up in all
     * three.
     */
    private static final String[] CARDS = {"none","dhikr","prayer","driving","trip","weather","team","dhikr_next"};
    private static final String[] CARD_AR = {"إخفاء","أدعية وأذكار","أوقات الصلاة","بيانات القيادة","ملخص الرحلة","الطقس","المباريات","دعاء والصلاة القادمة"};
    private static final String[] CARD_EN = {"Hide","Duas & remembrance","Prayer times","Driving data","Trip summary","Weather","Matches","Dua & next prayer"};

    private static void toggle(Activity a, LinearLayout root, String key, String ar, String en, String icon, boolean d) {
        // The preference key is passed twice, as the stored key and as the row's final argument.
        UnifiedSettings.toggle(a, root, key, tr(a, ar, en), icon, key, d);
    }
    private static String tr(Activity a, String ar, String en) { return CarUi.tr(a, ar, en); }
    static final String PHOTO = "focus_custom";
    static final String PHOTO_FILE = "focus_custom_wallpaper.jpg";
    private static final int PHOTO_REQUEST = 842;
    private static final ExecutorService PHOTO_IO = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context c) { return UnifiedSettings.prefs(c); }
    static boolean weather(Context c){ return prefs(c).getBoolean(WEATHER,false); }
    static boolean extras(Context c){ return prefs(c).getBoolean(EXTRAS,true); }
    /**
     * The speed setting comes from DashboardReadability, not from the SPEED key.
     */
    static boolean speed(Context c){ return DashboardReadability.showFocusGauge(c); }
    static boolean arc(Context c){ return prefs(c).getBoolean(ARC,true); }
    static String card(Context c){ return prefs(c).getString(CARD,"none"); }
    static boolean alerts(Context c){ return prefs(c).getBoolean(ALERTS,true); }
    /**
     * Outside focus mode alerts always show; inside it they follow the ALERTS switch.
     */
    static boolean showAlerts(Context c) { return !FocusMode.active(c) || alerts(c); }
    /**
     * Needs the shared brand preference; in Focus mode the badge also
     * follows the top-buttons switch.
     */
    static boolean showBrand(Context c) {
        if (!ModeDisplay.brand(c)) return false;
        return !FocusMode.active(c) || extras(c);
    }
    /**
     * The stored player switch, default on, is passed through MediaPreference.show, which decides
     * the final answer.
     */
    static boolean player(Context c){ return MediaPreference.show(c, prefs(c).getBoolean(PLAYER,true)); }

    static void add(Activity a, LinearLayout root) {
        String wallpaper = wallpaper(a);
        String wallpaperValue = AppearanceCatalog.wallpaperName(a, wallpaper);
        // When the catalog has no name for the stored value, the row shows "Device image" for the
        // custom photo and a "Choose" prompt for anything else.
        if (wallpaperValue == null) {
            wallpaperValue = PHOTO.equals(wallpaper)
                    ? tr(a, "صورة الجهاز", "Device image") : tr(a, "اختيار", "Choose");
        }
        UnifiedSettings.action(a, root, WALLPAPER, tr(a, "خلفية التركيز", "Focus wallpaper"),
                "image", wallpaperValue, () -> wallpapers(a));
        ModeContent.gaugeHeading(a, root);
        DashboardReadability.focusSettings(a, root);
        ModeContent.vehicleAndCards(a, root, true);
        toggle(a, root, PLAYER, "مشغّل الصوت", "Audio player", "music", true);
        toggle(a, root, EXTRAS, "الأزرار العلوية والشعار", "Top buttons and badge", "car", true);
        // Turns off card placement and writes the hiding values for focus elements in one apply,
        // including SPEED, ARC, WEATHER, PLAYER, EXTRAS and ALERTS, then refreshes the page.
        Button densityOnly = CarUi.button(a,
                tr(a, "الضبط فقط", "Settings only"),
                () -> {
                    CardPlacement.setEnabled(a, false);
                    SharedPreferences.Editor e = prefs(a).edit();
                    e.putInt("focus_hidden_elements", 32574);
                    e.putBoolean("focus_show_vehicle", false);
                    e.putInt("focus_dua_position", 2);
                    e.putString(CARD, "none").putBoolean(SPEED, false)
                            .putBoolean(ARC, false).putBoolean(WEATHER, false)
                            .putBoolean(PLAYER, false).putBoolean(EXTRAS, false)
                            .putBoolean(ALERTS, false).apply();
                    UnifiedSettings.refresh(a);
                });
        densityOnly.setContentDescription("focus_settings_only");
        CarUi.add(root, densityOnly);
        CarUi.add(root, UnifiedSettings.text(a, tr(a,
                "يمكن استعادة زر الضبط من عناصر الشاشة", "Restore the settings button in Screen elements"), 14, false));
        ModeContent.settings(a, root, true);
    }

    private static void wallpapers(Activity a) {
        LinearLayout content = CarUi.column(a);
        // The dialog is created after the rows whose actions dismiss it, so the lambdas reach it
        // through this one-slot array, filled before any row can be tapped.
        Dialog[] holder = new Dialog[1];
        UnifiedSettings.action(a, content, WALLPAPER + "_device",
                tr(a, "صورة من الجهاز", "Device image"), "image", tr(a, "اختيار", "Choose"), () -> {
                    holder[0].dismiss();
                    try {
                        // The request code lets photoResult recognise the picker's answer; with no
                        // picker installed, a toast explains instead.
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PHOTO_REQUEST);
                    } catch (ActivityNotFoundException ignored) {
                        message(a, "اختيار الصور غير متاح على هذا الجهاز", "No image picker is available");
                    }
                });
        UnifiedSettings.action(a, content, WALLPAPER + "_none", tr(a, "بدون صورة", "No image"), "image", tr(a, "اختيار", "Choose"), () -> {
            // Stores "none", which wallpaper() also returns when nothing is saved, so both cases
            // draw the backdrop without an image.
            prefs(a).edit().putString(WALLPAPER, "none").apply(); holder[0].dismiss(); UnifiedSettings.refresh(a);
        });
        AppearanceCatalog.wallpapers(a, content, holder, WALLPAPER, "none");
        holder[0] = UnifiedSettings.dialog(a, tr(a, "خلفية التركيز", "Focus wallpaper"), content);
    }

    static String wallpaper(Context c) { return prefs(c).getString(WALLPAPER, "none"); }

    public static boolean photoResult(Activity a, int request, int result, Intent data) {
        // Returns false for other request codes so the caller can handle them, and true for this
        // one even when the pick was cancelled.
        if (request != PHOTO_REQUEST) return false;
        Uri uri = result == Activity.RESULT_OK && data != null ? data.getData() : null;
        // The single-thread executor keeps file reads and writes off the UI thread and runs
        // back-to-back imports one at a time.
        if (uri != null) PHOTO_IO.execute(() -> importPhoto(a, uri));
        return true;
    }

    /** Decodes a sampled copy so large gallery files cannot exhaust memory. */
    private static void importPhoto(Activity a, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A first pass reads only the dimensions; the stream is opened again for the real
            // decode because the first one was consumed.
            try (InputStream probe = a.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(probe, null, bounds);
            }
            int source = Math.max(bounds.outWidth, bounds.outHeight);
            // An unreadable image leaves the size unset, so it is reported through the failure
            // toast.
            if (source <= 0) throw new IOException("Invalid image");
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (source / decode.inSampleSize > 1920) decode.inSampleSize *= 2;
            Bitmap bitmap;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            }
            if (bitmap == null) throw new IOException("Could not decode image");
            // AtomicFile keeps the previous wallpaper until finishWrite succeeds; failWrite
            // discards a partial file so a failed save never replaces it.
            AtomicFile store = new AtomicFile(new File(a.getFilesDir(), PHOTO_FILE));
            FileOutputStream out = null;
            try {
                out = store.startWrite();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out))
                    throw new IOException("Could not save image");
                store.finishWrite(out);
            } catch (IOException | RuntimeException e) {
                if (out != null) store.failWrite(out);
                throw e;
            } finally { bitmap.recycle(); }
            a.runOnUiThread(() -> {
                // The cache is cleared before the preference changes so the next draw loads the
                // new file rather than an older cached bitmap.
                WallpaperStore.invalidateFocus();
                prefs(a).edit().putString(WALLPAPER, PHOTO).apply();
                // The page is rebuilt only when the activity is still open and on the first tab in
                // focus mode.
                if (!a.isDestroyed() && !a.isFinishing()
                        && UnifiedSettings.tab(a) == 0 && FocusMode.active(a))
                    UnifiedSettings.refresh(a);
            });
        } catch (IOException | RuntimeException e) {
            // Decode, I/O and runtime failures all end in one toast on the UI thread.
            a.runOnUiThread(() -> message(a, "تعذّر قراءة الصورة", "Could not read image"));
        }
    }

    private static void message(Activity a, String ar, String en) {
        // The toast is skipped once the activity is finishing or destroyed, since the background
        // import can outlive it.
        if (!a.isDestroyed() && !a.isFinishing())
            Toast.makeText(a, tr(a, ar, en), Toast.LENGTH_SHORT).show();
    }

}
