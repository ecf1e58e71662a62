/*
 * Draws a compact tire status badge in the header and registers it as the HIT tap area. status()
 * reduces the wheel readings and any TpmsUi notice to one state. draw() takes the badge's outline,
 * dot and tire-symbol color from that state.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

final class TpmsHeader {
  static final int HIT = 161;
  static final String VISIBLE = "header_show_tpms";
  enum Status { WAITING, LIVE, ALERT }
  private static final Paint INK = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Status looks only at the first four Wheel values.
   */
  private static final Tpms007Frames.Wheel[] WHEELS = {Tpms007Frames.Wheel.values()[0],
      Tpms007Frames.Wheel.values()[1], Tpms007Frames.Wheel.values()[2], Tpms007Frames.Wheel.values()[3]};
  private TpmsHeader() {}

  static Status status(Context c, long now) {
    // A notice wins over missing readings. One wheel without a reading is enough for WAITING; LIVE
    // needs all four.
    if (TpmsUi.notice(c) != null) return Status.ALERT;
    for (Tpms007Frames.Wheel wheel : WHEELS) if (TpmsMonitor.reading(wheel, now) == null) return Status.WAITING;
    return Status.LIVE;
  }

  static void draw(View host, Canvas canvas, RectF bounds) {
    Context c = host.getContext();
    Status status = status(c, SystemClock.elapsedRealtime());
    boolean day = ThemeProfiles.day(c);
    int color = status == Status.ALERT ? (day ? 0xFF965209 : 0xFFFFBC74)
        : status == Status.LIVE ? (day ? 0xFF1D745C : 0xFFA0E8CE) : ThemeProfiles.sub(c);
    // Geometry uses an 86-unit grid across the width, so the badge scales with its bounds. The dot
    // sits at unit 11, the label at unit 36 and the symbol at unit 68.
    float unit = bounds.width() / 86f;
    float radius = AppStyle.enabled(c) ? bounds.height() * 0.43f : unit * 13f;
    float left = bounds.left;
    float centerY = bounds.centerY();
    INK.setStyle(Paint.Style.FILL); INK.setColor(day ? 0xEEF0F7F4 : 0xED10313C); canvas.drawRoundRect(bounds, radius, radius, INK);
    INK.setStyle(Paint.Style.STROKE); INK.setStrokeWidth(unit); INK.setColor(color); canvas.drawRoundRect(bounds, radius, radius, INK);
    INK.setStyle(Paint.Style.FILL); canvas.drawCircle(left + unit * 11f, centerY, unit * 3.2f, INK);
    AlertBannerSymbols.draw(canvas, "tire", left + unit * 68f, centerY, unit * 21f, color);
    ReadyLayout.text(c, canvas, CarUi.tr(c, "الكفرات", "Tires"), left + unit * 36f,
        centerY + unit * 4.5f, unit * 13f, unit * 43f, ThemeProfiles.ink(c), true);
    AudioArt.hit(host, bounds, HIT);
  }
}
