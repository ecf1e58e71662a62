/*
 * The settings screen. UnifiedSettings builds it into root and keeps its state in the fields
 * below, which SettingsHub reads and writes by name: root is the content frame, main the page
 * panel, sidebar the tab list and tab the open section, -1 for the home grid of sections. The
 * intent's tab or settings_section extra, mapped by SettingsHub.prepare, picks the first page, and
 * mycar_updates opens the updates section. Rows and dialogs call showTab, chooseApp and
 * pickWallpaperFromDevice by name, and pickers started here report back through onActivityResult.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class SettingsActivity extends Activity {
    /**
     * Request code of the device image picker that pickWallpaperFromDevice starts.
     */
    private static final int WALLPAPER_REQUEST = 5207;
    private FrameLayout root;
    private FrameLayout main;
    private LinearLayout sidebar;
    private int tab = -1;

    /**
     * SettingsScale gives the screen its own density and font scale; recreate brings a new
     * choice in.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(SettingsScale.context(base));
    }

    /**
     * refresh applies the theme, builds the screen and shows the tab the intent asks for; restore
     * then reopens the section a scale or appearance change recreated the screen from.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.init(this);
        SettingsHub.prepare(this, getIntent());
        root = new FrameLayout(this);
        setContentView(root);
        tab = getIntent().getIntExtra("tab", -1);
        SettingsHub.refresh(this);
        SettingsHub.sidebar(this);
        SettingsScale.restore(this);
    }

    /**
     * A repeat open while settings is on top, such as a reminder notification, shows the tab of
     * the new intent.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        SettingsHub.prepare(this, intent);
        showTab(intent.getIntExtra("tab", -1));
    }

    /**
     * Leaves a subsection, then a section for the home grid, and only then the screen.
     */
    @Override public void onBackPressed() {
        SettingsPages.back(this);
    }

    void showTab(int index) {
        SettingsHub.show(this, index);
    }

    /**
     * Picks the app of bottom-bar shortcut slot; the page is redrawn once the picker closes.
     */
    void chooseApp(int slot) {
        DashboardGestures.pickDock(this, slot, () -> showTab(tab));
    }

    void pickWallpaperFromDevice() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), WALLPAPER_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, CarUi.tr(this, "لا يوجد منتقي صور", "No image picker available"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each picker's owner claims its own request code; the wallpaper picker's answer is the one
     * handled here.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        AudioCenter.result(this, request, result, data);
        if (ThemeGallery.photoResult(this, request, result, data)
                || ReadyThemes.photoResult(this, request, result, data)
                || FocusSettings.photoResult(this, request, result, data)
                || ScreenSleepSettings.photoResult(this, request, result, data)) return;
        if (request == WALLPAPER_REQUEST && result == RESULT_OK && data != null && data.getData() != null) {
            importWallpaper(data.getData());
        }
    }

    /**
     * Decodes off the UI thread, halving until the long side is at most 1600, and stores the image
     * as the custom wallpaper file. The wallpaper caches are cleared before the preference points
     * at "custom", so the rebuilt screen and dashboard read the new file.
     */
    private void importWallpaper(Uri uri) {
        new Thread(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(input, null, options);
                }
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / sample > 1600) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                Bitmap bitmap;
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null) throw new java.io.IOException("Unreadable image");
                try (FileOutputStream output = new FileOutputStream(Ui.customWallpaperFile(this))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output);
                }
                bitmap.recycle();
                runOnUiThread(() -> {
                    Ui.invalidateCustomWallpaper();
                    WallpaperStore.invalidateCustom();
                    UnifiedSettings.prefs(this).edit().putString("wallpaper", "custom").apply();
                    if (!isDestroyed()) SettingsHub.refresh(this);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, CarUi.tr(this, "تعذر قراءة الصورة",
                        "Could not read image"), Toast.LENGTH_SHORT).show());
            }
        }, "settings-wallpaper").start();
    }
}
