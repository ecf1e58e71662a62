/*
 * Decides whether weather is shown in night style and draws a small weather glyph on a Canvas.
 * Night comes from the stored weather's day flag when present, otherwise from the selected
 * calendar hour. Codes 1 and below draw a sun or crescent moon, and higher codes draw a cloud
 * outline with an extra mark chosen by code range. Both drawing paths share one static Paint and
 * Path, and cloud puts the paint back to fill style with butt caps after stroking.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Calendar;

final class WeatherPhase {
  static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  static final Path path = new Path();

  static boolean night(Object app) {
    try {
      Object weather = MapSupport.get(app, "weather");
      // Any exception while reading the weather map, including a missing day value failing the
      // boolean cast, falls through to the clock rule.
      if (weather != null) return !(boolean) MapSupport.get(weather, "day");
    } catch (Exception ignored) {}
    int hour = MapSupport.selectedCalendar(app).get(Calendar.HOUR_OF_DAY);
    // Example: 05:59 and 18:00 count as night, while 06:00 and 17:59 count as day.
    return hour < 6 || hour >= 18;
  }

  static void icon(Context context, Canvas canvas, int code, boolean night, float cx, float cy, float size, int color) {
    // Any code above 1 draws a cloud, so night only changes the glyph for codes 1 and below.
    if (code > 1) { cloud(canvas, cx, cy, size, color, code); return; }
    if (!night) { UiSymbols.draw(context, canvas, "sun", cx, cy, size, 0xffffc94d); return; }
    path.reset();
    path.addCircle(cx, cy, size * .45f, Path.Direction.CW);
    // The crescent is the full disc minus a smaller disc shifted up and right; at size 40 that is
    // a radius 18 disc minus a radius 15.6 disc centred 8.8 right and 7.2 up.
    Path shadow = new Path();
    shadow.addCircle(cx + size * .22f, cy - size * .18f, size * .39f, Path.Direction.CW);
    path.op(shadow, Path.Op.DIFFERENCE);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffffd67b);
    canvas.drawPath(path, paint);
  }

  static void cloud(Canvas canvas, float cx, float cy, float size, int color, int code) {
    path.reset();
    path.moveTo(cx - size * .28f, cy + size * .18f);
    path.cubicTo(cx - size * .55f, cy + size * .18f, cx - size * .54f, cy - size * .17f, cx - size * .28f, cy - size * .18f);
    path.cubicTo(cx - size * .24f, cy - size * .51f, cx + size * .22f, cy - size * .50f, cx + size * .28f, cy - size * .16f);
    path.cubicTo(cx + size * .53f, cy - size * .17f, cx + size * .56f, cy + size * .18f, cx + size * .29f, cy + size * .18f);
    path.close();
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    // Stroke width scales with size but never drops below 1.4 px; size 20 gives 1.4 and size 40
    // gives 2.6.
    paint.setStrokeWidth(Math.max(1.4f, size * .065f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    canvas.drawPath(path, paint);
    // Ranges are tested from the top down, so 95 and above always get the lightning bolt before
    // the snow, rain and fog checks.
    if (code >= 95) {
      path.reset();
      path.moveTo(cx + size * .07f, cy + size * .22f);
      path.lineTo(cx - size * .09f, cy + size * .38f);
      path.lineTo(cx + size * .05f, cy + size * .38f);
      path.lineTo(cx - size * .06f, cy + size * .55f);
      canvas.drawPath(path, paint);
    } else if ((code >= 71 && code <= 77) || code == 85 || code == 86) {
      for (int i = -1; i <= 1; i++) {
        float x = cx + i * size * .23f, y = cy + size * .38f, arm = size * .035f;
        canvas.drawLine(x - arm, y, x + arm, y, paint);
        canvas.drawLine(x, y - arm, x, y + arm, paint);
      }
    } else if ((code >= 51 && code <= 67) || (code >= 80 && code <= 82)) {
      for (int i = -1; i <= 1; i++) {
        float x = cx + i * size * .23f;
        canvas.drawLine(x, cy + size * .28f, x - size * .06f, cy + size * .43f, paint);
      }
    } else if (code == 45 || code == 48) {
      canvas.drawLine(cx - size * .32f, cy + size * .32f, cx + size * .32f, cy + size * .32f, paint);
      canvas.drawLine(cx - size * .24f, cy + size * .44f, cx + size * .24f, cy + size * .44f, paint);
    }
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStyle(Paint.Style.FILL);
  }
}
