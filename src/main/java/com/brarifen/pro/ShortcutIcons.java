/*
 * Draws the launcher's dock shortcut and header icons in one of several styles, or as the target
 * app's own launcher icon. drawDock resolves the slot's target package and any saved per-slot icon
 * choice from preferences, then either returns false so the caller keeps its default drawing, or
 * draws through drawOriginal or drawStyled. Icon choices are stored by select together with the
 * package they were made for, so choice discards them once the slot points at another app. App
 * icons are loaded through original and kept in a small time-limited cache; vector paths and the
 * two shared paints are static and are reset to a colour and stroke before each use.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;

final class ShortcutIcons {
  static final String STYLE = "shortcut_icon_style";
  static final String INHERIT = "inherit";
  static final String APP = "app";
  /**
   * Index-aligned with the dock slot number: drawDock reads GLYPHS[index], so slots must lie in
   * 0..7. AR and EN hold labels in the same order.
   */
  static final String[] GLYPHS = {"radio", "music", "grid", "phone", "pin", "map", "gauge", "gear"};
  static final String[] AR = {"الراديو", "الموسيقى", "التطبيقات", "الهاتف", "الموقع", "الخريطة", "العداد", "الضبط"};
  static final String[] EN = {"Radio", "Music", "Apps", "Phone", "Location", "Map", "Speed", "Settings"};
  private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Map<String, Path> PATHS = new HashMap<>();
  /**
   * Holds at most 12 packages; each entry also expires 30 seconds after it is loaded.
   */
  private static final LruCache<String, AppIcon> APPS = new LruCache<>(12);
  /**
   * Every static path here is laid out in a 24-unit box centred on the origin, which drawStyled
   * and roundedSymbol scale by size / 24.
   */
  private static final Path LOCATION_ARROW = new Path();
  private static final Paint LINE = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final Path BLUETOOTH_MARK = new Path();
  private static final Path FOLDED_MAP = new Path();

  static {
    LOCATION_ARROW.moveTo(10f, -10f);
    LOCATION_ARROW.lineTo(3f, 10f);
    LOCATION_ARROW.lineTo(-.3f, 1.1f);
    LOCATION_ARROW.lineTo(-10f, -2.2f);
    LOCATION_ARROW.close();
    LINE.setStrokeCap(Paint.Cap.ROUND);
    LINE.setStrokeJoin(Paint.Join.ROUND);
    LINE.setStyle(Paint.Style.STROKE);
    BLUETOOTH_MARK.moveTo(-5f, -5f);
    BLUETOOTH_MARK.lineTo(6f, 5f);
    BLUETOOTH_MARK.lineTo(0f, 10f);
    BLUETOOTH_MARK.lineTo(0f, -10f);
    BLUETOOTH_MARK.lineTo(6f, -5f);
    BLUETOOTH_MARK.lineTo(-5f, 5f);
    FOLDED_MAP.moveTo(-9f, -6f);
    FOLDED_MAP.lineTo(-3f, -9f);
    FOLDED_MAP.lineTo(3f, -6f);
    FOLDED_MAP.lineTo(9f, -9f);
    FOLDED_MAP.lineTo(9f, 6f);
    FOLDED_MAP.lineTo(3f, 9f);
    FOLDED_MAP.lineTo(-3f, 6f);
    FOLDED_MAP.lineTo(-9f, 9f);
    FOLDED_MAP.close();
    FOLDED_MAP.moveTo(-3f, -9f);
    FOLDED_MAP.lineTo(-3f, 6f);
    FOLDED_MAP.moveTo(3f, -6f);
    FOLDED_MAP.lineTo(3f, 9f);
  }

  private ShortcutIcons() {}

  /**
   * Yields only 0 or 1. Style 2 is reached only when a caller passes it straight to drawStyled.
   */
  static int style(Context context) {
    return AppStyle.enabled(context) ? 1 : 0;
  }

  static String target(Context context, int index) {
    String packageName = UnifiedSettings.prefs(context).getString("dock_" + index, "");
    return DockApps.packageFor(context, index, packageName);
  }

  /**
   * A stored icon counts only while its recorded owner equals the current target. Once the slot is
   * reassigned to another package the result is "", and the slot goes back to the default look.
   */
  static String choice(Context context, int index, String target) {
    SharedPreferences preferences = UnifiedSettings.prefs(context);
    return target.equals(preferences.getString("dock_icon_owner_" + index, "")) ? preferences.getString("dock_icon_" + index, "") : "";
  }

  /**
   * Returns false only when nothing differs from the caller's default icon: no choice, style 0 and
   * scale 1. The Large size, for example, gives scale 1.2, so a 48 px icon is drawn at 57.6 px and
   * this method handles it.
   */
  static boolean drawDock(Context context, Canvas canvas, int index, float x, float y,
      float size, int active) {
    String target = target(context, index);
    String choice = choice(context, index, target);
    int style = style(context);
    float scale = ShortcutOptions.scale(context);
    if (choice.isEmpty() && style == 0 && scale == 1f) return false;
    size *= scale;
    // With no choice and style 0, the app's own icon is used. If it cannot be loaded, drawing
    // falls through to the glyph.
    if (choice.isEmpty() && style == 0 && drawOriginal(context, canvas, target, x, y, size)) return true;
    if (APP.equals(choice) && drawOriginal(context, canvas, target, x, y, size)) return true;
    String fallback = DockApps.defaultSymbol(context, index, GLYPHS[index]);
    String symbol = fallback;
    // "variant:" is 8 characters long, so substring(8) is the glyph name. A name not found in
    // GLYPHS leaves the slot's default symbol in place.
    if (choice.startsWith("variant:")) {
      for (String glyph : GLYPHS)
        if (choice.substring(8).equals(glyph)) {
          symbol = glyph;
          break;
        }
    }
    drawStyled(context, canvas, symbol, x, y, size, active, style);
    return true;
  }

  static void drawHeader(Context context, Canvas canvas, String symbol, float x, float y,
      float size, int color) {
    drawStyled(context, canvas, symbol, x, y, size, color, style(context));
  }

  /**
   * The drawable may be the instance cached in APPS, so its bounds are changed only for this draw
   * and restored in finally, even if masking throws. Example: x = 100 and size = 48 give bounds
   * 76..124.
   */
  static boolean drawOriginal(Context context, Canvas canvas, String packageName,
      float x, float y, float size) {
    boolean expressive = AppStyle.enabled(context);
    Drawable drawable = original(context, packageName);
    if (drawable == null) return false;
    Rect old = new Rect(drawable.getBounds());
    float half = size * .5f;
    drawable.setBounds(Math.round(x - half), Math.round(y - half),
        Math.round(x + half), Math.round(y + half));
    try {
      AppIconMask.draw(drawable, canvas, expressive);
    } finally {
      drawable.setBounds(old);
    }
    return true;
  }

  static void drawStyled(Context context, Canvas canvas, String symbol, float x, float y,
      float size, int color, int style) {
    // The pin is drawn as the filled arrow path. Gear, map, Bluetooth and Wi-Fi are hand-drawn
    // outlines. Other non-header symbols sit on a rounded tile.
    if (style == 1) {
      if ("pin".equals(symbol)) {
        int save = canvas.save();
        canvas.translate(x, y);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        PAINT.setColor(color);
        canvas.drawPath(LOCATION_ARROW, PAINT);
        canvas.restoreToCount(save);
        return;
      }
      if (roundedSymbol(canvas, symbol, x, y, size, color)) return;
      if (!isHeaderGlyph(symbol)) {
        // The tile spans 1.02 × size with corner radius 0.26 × size, and the symbol inside shrinks
        // to 0.73 × size so it keeps a margin.
        float box = size * .51f;
        // Keeps the RGB of color and forces alpha to 0x32, giving a faint tile in the icon's own
        // hue.
        PAINT.setColor(color & 0x00ffffff | 0x32000000);
        float radius = size * .26f;
        canvas.drawRoundRect(x - box, y - box, x + box, y + box,
            radius, radius, PAINT);
        UiSymbols.draw(context, canvas, symbol, x, y, size * .73f, color);
      } else {
        UiSymbols.draw(context, canvas, symbol, x, y, size, color);
      }
      return;
    }
    Path path = null;
    if (style == 2) {
      path = PATHS.get(symbol);
      // Only non-null paths are cached, so a symbol without a material path calls create again on
      // every draw before falling back to UiSymbols.
      if (path == null) {
        path = MaterialShortcutPaths.create(symbol);
        if (path != null) PATHS.put(symbol, path);
      }
    }
    if (path != null) {
      int save = canvas.save();
      // The origin moves to the bottom-left corner of the icon box, and 960 path units are scaled
      // to size. For example, size 48 gives scale 0.05.
      canvas.translate(x - size / 2f, y + size / 2f);
      float scale = size / 960f;
      canvas.scale(scale, scale);
      PAINT.setColor(color);
      canvas.drawPath(path, PAINT);
      canvas.restoreToCount(save);
    } else {
      UiSymbols.draw(context, canvas, symbol, x, y, size, color);
    }
  }

  private static boolean isHeaderGlyph(String symbol) {
    return "gear".equals(symbol) || "wifi".equals(symbol) || "bluetooth".equals(symbol)
        || "map".equals(symbol) || "gauge".equals(symbol);
  }

  private static boolean roundedSymbol(Canvas canvas, String symbol, float x, float y,
      float size, int color) {
    // Returns false for gauge and for every non-header symbol, so drawStyled draws those itself.
    // For the four symbols handled here it always returns true.
    if (!isHeaderGlyph(symbol) || "gauge".equals(symbol)) return false;
    int save = canvas.save();
    canvas.translate(x, y);
    float scale = size / 24f;
    canvas.scale(scale, scale);
    LINE.setColor(color);
    LINE.setStrokeWidth(1.8f);
    switch (symbol) {
      case "gear":
        canvas.drawCircle(0f, 0f, 7.7f, LINE);
        canvas.drawCircle(0f, 0f, 3.6f, LINE);
        LINE.setStrokeWidth(2.2f);
        // Draws ten teeth, each a short radial stroke just outside the 7.7 ring, rotating 36°
        // between them to cover the full circle.
        for (int index = 0; index < 10; index++) {
          canvas.drawLine(0f, -7.6f, 0f, -9.8f, LINE);
          canvas.rotate(36f);
        }
        break;
      case "map":
        canvas.drawPath(FOLDED_MAP, LINE);
        break;
      case "bluetooth":
        canvas.drawPath(BLUETOOTH_MARK, LINE);
        break;
      case "wifi":
        LINE.setStrokeWidth(2.6f);
        // Draws three concentric arcs with radii 6, 10 and 14, all centred on (0, 7). Each sweeps
        // 88° from 226°, so together they fan upward above the dot drawn at that centre.
        for (int radius = 6; radius <= 14; radius += 4)
          canvas.drawArc(-radius, 7 - radius, radius, radius + 7, 226f, 88f, false, LINE);
        PAINT.setColor(color);
        canvas.drawCircle(0f, 7f, 1.5f, PAINT);
        break;
      default:
        break;
    }
    canvas.restoreToCount(save);
    return true;
  }

  /**
   * Failed lookups are cached too, as an AppIcon holding null, so a missing package is not queried
   * again for 30 seconds. An empty name returns null without touching the cache.
   */
  static Drawable original(Context context, String packageName) {
    if (packageName.isEmpty()) return null;
    AppIcon cached = APPS.get(packageName);
    if (cached != null && cached.expires > SystemClock.uptimeMillis()) return cached.image;
    Drawable drawable = null;
    String iconPackage = OriginalHome.iconPackage(packageName);
    try {
      PackageManager manager = context.getPackageManager();
      ApplicationInfo application = manager.getApplicationInfo(iconPackage, 0);
      if (application.icon != 0) {
        try {
          Resources resources = manager.getResourcesForApplication(application);
          // The icon is first requested at density 640 so it stays sharp when scaled up. If the
          // resource is missing, or the app has no icon id, getApplicationIcon supplies a
          // fallback.
          drawable = resources.getDrawableForDensity(application.icon, 640, null);
        } catch (Resources.NotFoundException ignored) {
        }
      }
      if (drawable == null) drawable = manager.getApplicationIcon(application);
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
    }
    APPS.put(packageName, new AppIcon(drawable));
    return drawable;
  }

  private static final class AppIcon {
    final Drawable image;
    final long expires = SystemClock.uptimeMillis() + 30_000L;

    AppIcon(Drawable image) {
      this.image = image;
    }
  }

  /**
   * The owner package is stored next to the symbol so that choice can drop this icon when the slot
   * is given to another app.
   */
  static void select(Context context, int index, String target, String symbol) {
    UnifiedSettings.prefs(context).edit().putString("dock_icon_owner_" + index, target)
        .putString("dock_icon_" + index, symbol).apply();
    SettingsDashboardSnapshot.redraw();
  }
}
