/*
 * Chooses the dashboard wallpaper key from preferences or the active ready theme, maps legacy keys
 * to current scene keys, and places the wallpaper bitmap in the view. Calibrated keys carry a
 * horizontal and vertical anchor for the road's vanishing point. frame scales and shifts the
 * bitmap so that point lands at a target column and stays within layout limits. drawGuides uses
 * the placed image horizon either to hand guide drawing to RoadPlacement or to draw its own
 * dashes. Uncalibrated keys and missing bitmaps are passed to DashboardTuning's fallback.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class RoadScenes {
    static final String SPORT_BACKGROUND = "scene_sport_track";
    static final String SPORT_MOUNTAIN = "scene_sport_dusk";
    /**
     * Base asset names indexed by preset number. presetAsset appends the extension.
     */
    private static final String[] PRESETS = {
            "scene_oasis", "scene_bridge", "scene_valley", "scene_asir",
            "scene_tunnel", "scene_valley", "scene_valley", "scene_winter"
    };
    /**
     * Both objects are shared across calls. FRAME is overwritten on every drawGuides call, so
     * callers must not hold on to it.
     */
    private static final Paint MARK = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final RectF FRAME = new RectF();

    /**
     * A key is calibrated when anchor has road-specific data for it or, for other scene_ keys, the
     * default anchor is accepted. Null is never calibrated.
     */
    static boolean calibrated(String key) {
        return scene(key)
                || (key != null && key.startsWith("theme_scenic_"))
                || "ready_forest".equals(key)
                || "theme_road_night".equals(key)
                || "theme_road_mountain".equals(key);
    }

    /**
     * With a ready theme active, its wallpaper wins. Otherwise the sport style reads
     * sport_wallpaper, defaulting to the sport track, and other styles read wallpaper, defaulting
     * to "none". The result always passes through resolve, so legacy stored keys map to current
     * scenes.
     */
    static String dashboardKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "mycar_pro", Context.MODE_PRIVATE);
        String key;
        if (ReadyThemes.active(context)) {
            key = ReadyThemes.wallpaper(context);
        } else {
            boolean sport = "sport".equals(preferences.getString("style", "classic"));
            key = preferences.getString(
                    sport ? "sport_wallpaper" : "wallpaper",
                    sport ? SPORT_BACKGROUND : "none");
        }
        return resolve(key);
    }

    /**
     * Returns true when guides were drawn, handed off or intentionally omitted, and otherwise
     * returns whatever the fallback returns.
     */
    static boolean drawGuides(View view, Canvas canvas, RectF clip, float horizonX,
                              float horizonY, float width, float distance) {
        Context context = view.getContext();
        String key = dashboardKey(context);
        if (!calibrated(key)) {
            return DashboardTuning.fallbackGuides(
                    view, canvas, clip, horizonX, horizonY, width, distance);
        }
        Bitmap bitmap = WallpaperStore.bitmap(context, key);
        if (bitmap == null) {
            return DashboardTuning.fallbackGuides(
                    view, canvas, clip, horizonX, horizonY, width, distance);
        }
        frame(view, bitmap, FRAME);
        float imageY = FRAME.top + FRAME.height() * anchor(key, false);
        // If the caller's horizon is at or within 12 px below the image horizon, there is no road
        // depth to draw into, so true is returned with nothing drawn.
        if (horizonY <= imageY + 12f) return true;
        // On success, drawing is deferred: RoadPlacement now holds the image horizon, and a later
        // RoadPlacement.guides call on this canvas does the drawing.
        if (RoadPlacement.prepare(view, canvas, clip, horizonX, imageY, distance)) {
            return true;
        }
        boolean fallback = DashboardTuning.fallbackGuides(
                view, canvas, clip, horizonX, horizonY, width, distance);
        if (fallback) return fallback;
        // The road ends 3 px or 3% of the clip height below the caller's horizon, whichever is
        // larger, but never past the clip.
        float roadBottom = Math.min(clip.bottom,
                horizonY + Math.max(3f, clip.height() * 0.03f));
        float depth = horizonY - imageY;
        float phase = distance / 12f;
        boolean day = ThemeProfiles.day(context);
        int save = canvas.save();
        canvas.clipRect(clip);
        MARK.setStrokeCap(Paint.Cap.ROUND);
        MARK.setColor(day ? 0xB43E5353 : 0xCCE1E9E7);
        for (int side = -1; side <= 1; side += 2) {
            // depth is more than 12 here, so the slope is finite. Example: image horizon 200,
            // caller horizon 300 and width 80 give slope 0.8, so each line sits 80 px from
            // horizonX at the caller's horizon.
            float slope = side * width / depth;
            for (int i = 1; i < 7; i++) {
                float t = (i + phase) / 7f;
                float near = Math.min(1f, 0.076f + t);
                near *= near;
                float y0 = imageY + t * t * (roadBottom - imageY);
                float y1 = imageY + (roadBottom - imageY) * near;
                MARK.setStrokeWidth(Math.max(0.6f, clip.width() * 0.012f * near));
                canvas.drawLine(horizonX + (y0 - imageY) * slope, y0,
                        horizonX + (y1 - imageY) * slope, y1, MARK);
            }
        }
        canvas.restoreToCount(save);
        return true;
    }

    /**
     * Uses the current dashboard key, so framing matches what drawGuides anchors against.
     */
    static void frame(View view, Bitmap bitmap, RectF target) {
        frame(view, bitmap, target, dashboardKey(view.getContext()));
    }

    /**
     * The bitmap is scaled to cover the view, with its focus column landing at targetX. Example: a
     * 1000x500 view, targetX 360 and focus 0.5 need drawn widths of 720 and 1280 for the two
     * sides. A 1600x900 bitmap therefore scales by max(0.8, 0.556) = 0.8, giving left -280 and
     * right 1000.
     */
    static void frame(View view, Bitmap bitmap, RectF target, String key) {
        float width = view.getWidth();
        float height = view.getHeight();
        // The classic layout with cards moves the focus point left of center.
        boolean wide = !ReadyThemes.active(view.getContext())
                && "classic".equals(view.getContext().getSharedPreferences(
                        "mycar_pro", Context.MODE_PRIVATE)
                        .getString("style", "classic"))
                && !DashboardLayout.vertical(view)
                && !DashboardLayout.panoramic(view)
                && ScreenBalance.cardLayout(view) == null
                && DashboardChoices.cardsEnabled(view.getContext());
        float targetX = width * (wide ? 0.36f : 0.5f);
        float focusX = calibrated(key) ? anchor(key, true) : 0.5f;
        float leftScale = targetX / focusX;
        float rightScale = (width - targetX) / (1f - focusX);
        float scale = Math.max(Math.max(leftScale, rightScale) / bitmap.getWidth(),
                height / bitmap.getHeight());
        float horizonY = calibrated(key) ? anchor(key, false) : 0.5f;
        float portraitHorizon = calibrated(key)
                ? DashboardLayout.portraitRoadCeiling(view) : Float.NaN;
        // When a portrait road ceiling exists, the scale grows until the part of the image below
        // its horizon spans at least the distance from the ceiling to the view bottom.
        if (Float.isFinite(portraitHorizon)) {
            scale = Math.max(scale,
                    (height - portraitHorizon) / (bitmap.getHeight() * (1f - horizonY)));
        }
        int horizon = ScreenBalance.horizon(view);
        // The extra zoom is the larger of the crop percentage and 1 + |horizon|/1000. This leaves
        // vertical slack for the horizon shift below.
        scale *= Math.max(ScreenBalance.crop(view) / 100f,
                1f + Math.abs(horizon) / 1000f);
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        float left = targetX - focusX * drawWidth;
        float top = (height - drawHeight) / 2f;
        target.set(left, top, left + drawWidth, top + drawHeight);
        // Keep the road anchor of world scenes no lower than 52% of the view height.
        if (key != null && key.startsWith("scene_world_")
                && drawHeight > height + 1f) {
            float roadY = target.top + drawHeight * anchor(key, false);
            float roadCeiling = height * 0.52f;
            if (roadY > roadCeiling) {
                // The image moves up only as far as the road needs, and its bottom is never lifted
                // above the view bottom.
                float requiredTop = Math.max(height - drawHeight, target.top - (roadY - roadCeiling));
                target.offset(0f, requiredTop - target.top);
            }
        }
        if (horizon != 0) {
            // The shift is horizon/200 of the vertical overflow, clamped so the image still covers
            // the view. From the centered position, 100 aligns the image top with the view top and
            // -100 aligns the bottoms.
            float requiredTop = Math.min(0f, target.top + (drawHeight - height) * horizon / 200f);
            requiredTop = Math.max(height - drawHeight, requiredTop);
            target.offset(0f, requiredTop - target.top);
        }
        // This adjustment runs last, so it overrides both the world-scene and horizon offsets.
        if (Float.isFinite(portraitHorizon)) {
            // Keep the image horizon at or above the portrait road ceiling.
            float cardTop = Math.max(height - drawHeight, Math.min(target.top,
                    portraitHorizon - drawHeight * horizonY));
            target.offset(0f, cardTop - target.top);
        }
    }

    static String presetAsset(int index) {
        // A non-null ThemeExtras asset takes precedence. An out-of-range index falls back to
        // preset 0.
        String legacy = ThemeExtras.asset(index);
        if (legacy != null) return legacy;
        int safe = index >= 0 && index < PRESETS.length ? index : 0;
        return PRESETS[safe] + ".webp";
    }

    public static void readyPhotoFrame(View view, Bitmap bitmap, RectF target) {
        // For uncalibrated keys, target is left exactly as the caller passed it.
        if (!calibrated(dashboardKey(view.getContext()))) return;
        frame(view, bitmap, target);
    }

    /**
     * Sources are tried in order: generated catalog art, the asset library, then a bundled asset
     * named thumb_ plus the key. If the asset cannot be opened, null is returned.
     */
    static Bitmap thumbnail(Context context, String key) {
        Bitmap generated = CatalogArt.wallpaperThumb(context, key);
        if (generated != null) return generated;
        Bitmap library = AssetLibrary.bitmap(context, "thumb_" + key);
        if (library != null) return library;
        try (InputStream source = context.getAssets().open("thumb_" + key)) {
            return BitmapFactory.decodeStream(source);
        } catch (IOException ignored) {
        }
        return null;
    }

    static boolean scene(String key) {
        return key != null && key.startsWith("scene_");
    }

    /**
     * theme_world_ keys map to their scene_world_ counterparts. Shibam, in both forms, and the
     * retired setup road keys become scene_oasis. Older theme and color names are grouped onto
     * presets. Any other key, including an already-current scene key, is returned unchanged.
     */
    static String resolve(String key) {
        if ("theme_world_neighbor_nizwa".equals(key)) return "scene_world_neighbor_nizwa";
        if ("theme_world_neighbor_salalah".equals(key)) return "scene_world_neighbor_salalah";
        if ("theme_world_neighbor_manama".equals(key)) return "scene_world_neighbor_manama";
        if ("theme_world_neighbor_muharraq".equals(key)) return "scene_world_neighbor_muharraq";
        if ("theme_world_neighbor_doha".equals(key)) return "scene_world_neighbor_doha";
        if ("theme_world_neighbor_kuwait".equals(key)) return "scene_world_neighbor_kuwait";
        if ("theme_world_neighbor_abu_dhabi".equals(key)) return "scene_world_neighbor_abu_dhabi";
        if ("theme_world_neighbor_aqaba".equals(key)) return "scene_world_neighbor_aqaba";
        if ("theme_world_neighbor_basra".equals(key)) return "scene_world_neighbor_basra";
        if ("theme_world_neighbor_shibam".equals(key)
                || "scene_world_neighbor_shibam".equals(key)) return "scene_oasis";
        if ("theme_world_sand_road".equals(key)) return "scene_world_sand_road";
        if ("theme_world_dune_dusk".equals(key)) return "scene_world_dune_dusk";
        if ("theme_world_riyadh".equals(key)) return "scene_world_riyadh";
        if ("theme_world_jeddah".equals(key)) return "scene_world_jeddah";
        if ("theme_world_alula".equals(key)) return "scene_world_alula";
        if ("theme_world_abha".equals(key)) return "scene_world_abha";
        if ("theme_world_hada".equals(key)) return "scene_world_hada";
        if ("theme_world_hisma".equals(key)) return "scene_world_hisma";
        if ("theme_world_dubai".equals(key)) return "scene_world_dubai";
        if ("theme_world_muscat".equals(key)) return "scene_world_muscat";
        if ("theme_world_istanbul".equals(key)) return "scene_world_istanbul";
        if ("theme_world_cape_town".equals(key)) return "scene_world_cape_town";
        // The null check has to come before the switch, because switching on a null String throws
        // NullPointerException.
        if (key == null) return null;
        if (retiredWallpaper(key)) return "scene_oasis";
        switch (key) {
            case "theme_world_fuji": return "scene_world_fuji";
            case "theme_world_fjord": return "scene_world_fjord";
            case "theme_world_utah": return "scene_world_utah";
            case "theme_world_alps": return "scene_world_alps";
            case "theme_glass_forest": return "ready_forest";
            case "theme_glass_silver": return "scene_sport_dusk";
            case "theme_glass_copper": return "theme_scenic_dawn";
            case "theme_glass_coast": return "theme_scenic_coast";
            case "theme_nature_autumn": case "theme_road_autumn":
            case "theme_amber": case "bronze":
                return "scene_valley";
            case "theme_nature_alpine":
                return "scene_winter";
            case "theme_nature_coast": case "coast": case "theme_road_coast":
            case "theme_nature_rain": case "theme_ocean":
            case "horizon": case "neon":
                return "scene_bridge";
            case "theme_nature_twilight": case "theme_violet":
            case "violet":
                return "scene_asir";
            case "theme_emerald":
                return "scene_oasis";
            case "theme_graphite": case "titanium": case "graphite":
            case "carbon": case "midnight":
                return "scene_tunnel";
            case "theme_nature_emerald": case "theme_road_forest":
            case "evergreen":
                return "ready_forest";
            default: return key;
        }
    }

    /**
     * Every listed form of the setup road name is treated as retired.
     */
    static boolean retiredWallpaper(String key) {
        return "setup_road".equals(key)
                || "setup_road.webp".equals(key)
                || "wp_setup_road.jpg".equals(key);
    }

    /**
     * Returns the vanishing point as a fraction of the bitmap width when horizontal is true, or of
     * its height otherwise. Keys without specific data get 0.5 and 0.45. Callers pass only
     * calibrated keys, which are non-null, so the switch never sees null.
     */
    private static float anchor(String key, boolean horizontal) {
        if ("scene_world_neighbor_nizwa".equals(key)) return horizontal ? 0.500f : 0.510f;
        if ("scene_world_neighbor_salalah".equals(key)) return horizontal ? 0.500f : 0.478f;
        if ("scene_world_neighbor_manama".equals(key)) return horizontal ? 0.500f : 0.554f;
        if ("scene_world_neighbor_muharraq".equals(key)) return horizontal ? 0.500f : 0.500f;
        if ("scene_world_neighbor_doha".equals(key)) return horizontal ? 0.500f : 0.552f;
        if ("scene_world_neighbor_kuwait".equals(key)) return horizontal ? 0.500f : 0.566f;
        if ("scene_world_neighbor_abu_dhabi".equals(key)) return horizontal ? 0.500f : 0.548f;
        if ("scene_world_neighbor_aqaba".equals(key)) return horizontal ? 0.500f : 0.575f;
        if ("scene_world_neighbor_basra".equals(key)) return horizontal ? 0.500f : 0.532f;
        if ("scene_world_neighbor_shibam".equals(key)) return horizontal ? 0.500f : 0.496f;
        if ("scene_world_sand_road".equals(key)) return horizontal ? 0.500f : 0.476f;
        if ("scene_world_dune_dusk".equals(key)) return horizontal ? 0.500f : 0.551f;
        if ("scene_world_riyadh".equals(key)) return horizontal ? 0.500f : 0.535f;
        if ("scene_world_jeddah".equals(key)) return horizontal ? 0.500f : 0.535f;
        if ("scene_world_alula".equals(key)) return horizontal ? 0.500f : 0.510f;
        if ("scene_world_abha".equals(key)) return horizontal ? 0.500f : 0.554f;
        if ("scene_world_hada".equals(key)) return horizontal ? 0.500f : 0.510f;
        if ("scene_world_hisma".equals(key)) return horizontal ? 0.500f : 0.480f;
        if ("scene_world_dubai".equals(key)) return horizontal ? 0.500f : 0.584f;
        if ("scene_world_muscat".equals(key)) return horizontal ? 0.500f : 0.521f;
        if ("scene_world_istanbul".equals(key)) return horizontal ? 0.500f : 0.561f;
        if ("scene_world_cape_town".equals(key)) return horizontal ? 0.500f : 0.495f;
        switch (key) {
            case "scene_bridge": return horizontal ? 0.500f : 0.419f;
            case "scene_asir": return horizontal ? 0.503f : 0.437f;
            case "scene_valley": return horizontal ? 0.502f : 0.445f;
            case "scene_tunnel": return horizontal ? 0.501f : 0.439f;
            case "scene_winter": return horizontal ? 0.499f : 0.459f;
            case "scene_oasis": return horizontal ? 0.4875f : 0.464f;
            case "scene_sport_track": return horizontal ? 0.500f : 0.500f;
            case "scene_sport_dusk": return horizontal ? 0.500f : 0.491f;
            case "ready_forest": return horizontal ? 0.498f : 0.515f;
            case "scene_world_utah": return horizontal ? 0.501f : 0.560f;
            case "scene_world_fjord": return horizontal ? 0.499f : 0.596f;
            case "scene_world_fuji": return horizontal ? 0.504f : 0.608f;
            case "scene_world_alps": return horizontal ? 0.501f : 0.562f;
            case "theme_scenic_palms": return horizontal ? 0.503f : 0.471f;
            case "theme_scenic_dawn": return horizontal ? 0.500f : 0.492f;
            case "theme_scenic_rain": return horizontal ? 0.502f : 0.499f;
            case "theme_scenic_coast": return horizontal ? 0.504f : 0.490f;
            case "theme_scenic_snow": return horizontal ? 0.500f : 0.468f;
            case "theme_scenic_violet": return horizontal ? 0.495f : 0.469f;
            case "theme_road_night": return horizontal ? 0.505f : 0.498f;
            case "theme_road_mountain": return horizontal ? 0.502f : 0.489f;
            default: return horizontal ? 0.500f : 0.450f;
        }
    }
}
