/*
 * A personal Mapbox access token for satellite imagery. The free tile server has street tiles
 * only, so with a saved token the satellite tile layer asks Mapbox's raster satellite tiles first
 * and falls back to the street tiles. The settings row shows while the satellite map look is
 * chosen, or while a token is saved so it can be changed or removed. The token is kept in the map
 * preferences.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

final class PersonalMapbox {
    static final String TOKEN = "mapbox_token";

    private PersonalMapbox() {
    }

    static boolean available(Activity activity) {
        return "satellite".equals(MapSettingsSupport.getMapScheme(activity)) || !token(activity).isEmpty();
    }

    static void add(Activity activity, LinearLayout out) {
        UnifiedSettings.action(activity, out, "personal_mapbox",
                CarUi.tr(activity, "مفتاح Mapbox الشخصي", "Personal Mapbox key"), "map",
                token(activity).isEmpty() ? CarUi.tr(activity, "إضافة", "Add") : CarUi.tr(activity, "محفوظ", "Saved"),
                () -> edit(activity));
    }

    /**
     * Saving an empty field removes the token.
     */
    private static void edit(Activity activity) {
        LinearLayout content = CarUi.column(activity);
        content.setContentDescription("personal_mapbox_editor");
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        input.setHint("pk.…");
        input.setText(token(activity));
        input.setContentDescription("personal_mapbox_token");
        CarUi.add(content, input);
        Dialog[] dialog = new Dialog[1];
        CarUi.add(content, ServiceSettingsUi.button(activity, CarUi.tr(activity, "حفظ", "Save"),
                "personal_mapbox_save", true, () -> {
                    String value = input.getText().toString().trim();
                    ServiceSettingsUi.save(activity, () -> MapSettingsSupport.prefs(activity).edit()
                            .putString(TOKEN, value).apply());
                    dialog[0].dismiss();
                }));
        dialog[0] = UnifiedSettings.dialog(activity, CarUi.tr(activity, "مفتاح Mapbox الشخصي", "Personal Mapbox key"), content);
    }

    /**
     * Street layers, and satellite without a token, use MapSupport's tiles alone.
     */
    static String[] urls(Context context, int z, int x, int y, boolean satellite) {
        String[] streets = MapSupport.tileUrls(z, x, y, satellite);
        String token = token(context);
        if (!satellite || token.isEmpty()) return streets;
        String[] urls = new String[streets.length + 1];
        urls[0] = String.format(Locale.US, "https://api.mapbox.com/v4/mapbox.satellite/%d/%d/%d.jpg90?access_token=%s",
                z, x, y, token);
        System.arraycopy(streets, 0, urls, 1, streets.length);
        return urls;
    }

    private static String token(Context context) {
        return MapSettingsSupport.prefs(context).getString(TOKEN, "");
    }
}
