/*
 * Renders small vector symbols into bitmaps on demand and keeps them in an LRU cache keyed by the
 * symbol string. ITEMS pairs each selectable key with an Arabic string, and image also draws
 * symbol:rosette, which ITEMS omits. Each symbol is drawn once into a 144x104 ARGB bitmap, and
 * later hits return that same instance until it is evicted.
 */
package com.brarifen.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.LruCache;

/** Draws and caches the VIP decoration symbols. */
final class VipDecorations {
  static final String[][] ITEMS = {
      {"symbol:mountains", "الجبال"}, {"symbol:dunes", "الكثبان"},
      {"symbol:compass", "البوصلة"}, {"symbol:road", "الطريق"},
      {"symbol:bolt", "البرق"}, {"symbol:star", "النجمة"},
      {"symbol:waves", "الأمواج"}, {"symbol:checkered", "السباق"},
      {"symbol:moon", "الهلال المضيء"}};
  /**
   * The LruCache counts entries, so it holds nine bitmaps; with ten drawable keys, the least
   * recently used one is redrawn when requested again.
   */
  private static final LruCache<String, Bitmap> CACHE = new LruCache<>(ITEMS.length);

  private VipDecorations() {}

  /**
   * Returns a shared cached bitmap, so recycling or drawing on it affects every later hit; unknown
   * keys return null and are never cached.
   */
  static Bitmap image(String key) {
    Bitmap cached = CACHE.get(key);
    if (cached != null) return cached;
    // 96 + 48 = 144 wide: after the 20 px shift the 104-unit design space, centred on (52,52), has
    // 20 px of margin each side.
    Bitmap bitmap = Bitmap.createBitmap(96 + 48, 104, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.translate(20, 0);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xff83e0ca);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeWidth(5f);
    Path path = new Path();
    switch (key) {
      case "symbol:rosette":
        paint.setColor(0xffccaa67);
        paint.setStrokeWidth(3f);
        for (int i = 0; i < 8; i++) {
          // Eight vertices at 22.5 + 45k degrees on radius 43 form an octagon. The two squares,
          // one turned 45 degrees, make an eight-point star, and save/restore keeps that rotation
          // off the centre dot.
          double angle = Math.PI * (i + .5d) / 4d;
          float x = 52 + 43 * (float) Math.cos(angle);
          float y = 52 + 43 * (float) Math.sin(angle);
          if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawRect(30, 30, 74, 74, paint);
        canvas.save();
        canvas.rotate(45, 52, 52);
        canvas.drawRect(30, 30, 74, 74, paint);
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(52, 52, 4, paint);
        break;
      case "symbol:mountains":
        path.moveTo(11, 82); path.lineTo(42, 34); path.lineTo(68, 82);
        path.moveTo(55, 58); path.lineTo(71, 42); path.lineTo(94, 82);
        path.moveTo(11, 82); path.lineTo(94, 82); canvas.drawPath(path, paint);
        // The colour changes after the path is stroked, so only the sun circle uses it.
        paint.setColor(0xfff7cf78); canvas.drawCircle(75, 23, 9, paint); break;
      case "symbol:dunes":
        paint.setColor(0xffe9be80); path.moveTo(10, 76);
        path.cubicTo(33, 74, 45, 28, 84, 49); path.cubicTo(72, 52, 67, 69, 95, 76);
        canvas.drawPath(path, paint); canvas.drawLine(10, 88, 94, 88, paint);
        canvas.drawCircle(70, 21, 9, paint); break;
      case "symbol:compass":
        canvas.drawCircle(52, 52, 35, paint); path.moveTo(64, 38); path.lineTo(57, 58);
        path.lineTo(39, 67); path.lineTo(47, 47); path.close();
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xffefcd78);
        canvas.drawPath(path, paint); break;
      case "symbol:road":
        path.moveTo(18, 85); path.lineTo(40, 25); path.moveTo(86, 85); path.lineTo(64, 25);
        canvas.drawPath(path, paint); paint.setColor(0xffffffff);
        // Dashes start at y 29, 44, 59 and 74, each 7 long.
        for (int y = 29; y <= 74; y += 15) canvas.drawLine(52, y, 52, y + 7, paint); break;
      case "symbol:bolt":
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xfff6c76b);
        path.moveTo(61, 12); path.lineTo(28, 58); path.lineTo(49, 58); path.lineTo(42, 94);
        path.lineTo(78, 46); path.lineTo(55, 46); path.close(); canvas.drawPath(path, paint); break;
      case "symbol:star":
        paint.setColor(0xffffd780);
        // Ten vertices 36 degrees apart, starting straight up, alternate radius 40 and 18 to form
        // a five-point star centred at (52,54).
        for (int i = 0; i < 10; i++) {
          double angle = -Math.PI / 2 + i * Math.PI / 5;
          float radius = i % 2 == 0 ? 40 : 18;
          float x = 52 + radius * (float) Math.cos(angle);
          float y = 54 + radius * (float) Math.sin(angle);
          if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close(); canvas.drawPath(path, paint); break;
      case "symbol:waves":
        paint.setColor(0xff74c5f4);
        for (int y = 32; y <= 76; y += 22) {
          path.moveTo(10, y); path.cubicTo(24, y - 15, 38, y - 15, 52, y);
          path.cubicTo(66, y + 15, 80, y + 15, 94, y);
        }
        canvas.drawPath(path, paint); break;
      case "symbol:checkered":
        paint.setColor(0xffa4eadd); canvas.drawLine(22, 83, 22, 22, paint);
        canvas.drawRect(22, 22, 84, 60, paint); paint.setStyle(Paint.Style.FILL);
        // Cells are 15.5 x 19, so four columns span 62 (22..84) and two rows span 38 (22..60);
        // cells where x + y is even are filled.
        for (int y = 0; y < 2; y++) for (int x = 0; x < 4; x++)
          if ((x + y) % 2 == 0) canvas.drawRect(22 + x * 15.5f, 22 + y * 19,
              22 + (x + 1) * 15.5f, 22 + (y + 1) * 19, paint);
        break;
      case "symbol:moon":
        paint.setColor(0xffeee9a0); paint.setStyle(Paint.Style.FILL);
        path.moveTo(64, 17); path.cubicTo(36, 25, 38, 70, 76, 69);
        path.cubicTo(64, 98, 19, 86, 19, 52); path.cubicTo(19, 29, 39, 14, 64, 17);
        path.close(); canvas.drawPath(path, paint); canvas.drawCircle(77, 40, 5, paint); break;
      default:
        // Recycled because an unknown key's blank bitmap is neither cached nor returned.
        bitmap.recycle();
        return null;
    }
    CACHE.put(key, bitmap);
    return bitmap;
  }
}
