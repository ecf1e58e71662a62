/*
 * Draws a live preview of VIP dashboard lighting over a center-cropped road scene or wallpaper: a
 * gauge arc with ticks, a sample speed arc and speed, a sample clock and the vehicle image.
 * modes[1] drives the gauge arc, modes[2] the speed arc and value, and modes[3] the clock, while
 * light supplies speed and brightness. Callers set car, vehicleSize, arcSize and arcShape before
 * drawing. paint and dest are reused across every drawing step.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class VipDashboardSample extends View {
  private static final float GAUGE_START = 155f;
  private static final float GAUGE_END = 385f;

  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final RectF dest = new RectF();
  private final Rect speedInk = new Rect();
  final int[] modes;
  final VipLight light;
  final Bitmap backdrop;
  Bitmap car;
  int vehicleSize = 100;
  int arcSize = 100;
  int arcShape;

  VipDashboardSample(Context context, int[] modes, VipLight light) {
    super(context);
    this.modes = modes;
    this.light = light;
    String key = RoadScenes.dashboardKey(context);
    Bitmap selected = RoadScenes.scene(key)
        ? RoadScenes.thumbnail(context, key + ".webp")
        : WallpaperStore.bitmap(context, key);
    // A null pick falls back to the oasis thumbnail; backdrop may still be null, which onDraw
    // checks.
    backdrop = selected == null ? RoadScenes.thumbnail(context, "scene_oasis.webp") : selected;
    setContentDescription("معاينة إضاءات العداد والسرعة والساعة");
  }

  @Override protected void onDraw(Canvas canvas) {
    float width = getWidth();
    float height = getHeight();
    if (width < 1 || height < 1) return;
    if (backdrop != null) {
      // The larger ratio makes the bitmap cover the view: an 800x400 view over a 400x400 bitmap
      // gives scale 2, an 800x800 rect with 200 px cut off top and bottom.
      float scale = Math.max(width / backdrop.getWidth(), height / backdrop.getHeight());
      float half = backdrop.getWidth() * scale / 2f;
      float vertical = backdrop.getHeight() * scale / 2f;
      dest.set(width / 2f - half, height / 2f - vertical, width / 2f + half, height / 2f + vertical);
      paint.setColor(Color.WHITE);
      canvas.drawBitmap(backdrop, null, dest, paint);
      canvas.drawColor(0x7203161D);
    }

    float phase = VipInstruments.phase(getContext(), light.speed);
    float gaugeSize = Math.min(width * .44f, height * .58f);
    float cx = width * .50f;
    float cy = height * .62f;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, gaugeSize * .023f));
    paint.setColor(0xff71dbc8);
    dest.set(cx - gaugeSize, cy - gaugeSize, cx + gaugeSize, cy + gaugeSize);
    // gaugeSize is the radius; the arc sweeps 230 degrees clockwise from 155 (lower left) over the
    // top to 385, that is 25 (lower right).
    VipInstruments.gaugeArc(canvas, dest.left, dest.top, dest.right, dest.bottom,
        GAUGE_START, GAUGE_END - GAUGE_START, false, paint,
        modes[1], phase, light.brightness, arcSize, arcShape);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffdee9e8);
    paint.setStrokeWidth(Math.max(1f, gaugeSize * .008f));
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(gaugeSize * .105f);
    int every = height >= CarUi.dp(getContext(), 180f) ? 2 : 4;
    // There are 26 steps of about 8.85 degrees each, and even ticks are longer. Labels 0..260 show
    // on every second tick on views at least 180 dp tall, else every fourth, with 260 always
    // shown.
    for (int i = 0; i <= 26; i++) {
      double angle = Math.toRadians(GAUGE_START + (GAUGE_END - GAUGE_START) * i / 26f);
      float cos = (float) Math.cos(angle);
      float sin = (float) Math.sin(angle);
      canvas.drawLine(cx + gaugeSize * .96f * cos, cy + gaugeSize * .96f * sin,
          cx + gaugeSize * (i % 2 == 0 ? .89f : .93f) * cos,
          cy + gaugeSize * (i % 2 == 0 ? .89f : .93f) * sin, paint);
      if (i % every == 0 || i == 26) CardStyle.text(canvas, String.valueOf(i * 10),
          cx + cos * (gaugeSize * .79f), cy + (gaugeSize * .79f) * sin + gaugeSize * .035f, paint);
    }

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, gaugeSize * .025f));
    dest.inset(gaugeSize * .065f, gaugeSize * .065f);
    // Mode 0 is off, 1 is a steady tint, 2 follows the animated phase.
    if (modes[2] != 0) {
      paint.setColor(VipInstruments.tint(modes[2] == 1
          ? 0f : phase, light.brightness));
      // 70.76923 is 230 x 8 / 26, so the arc ends at the 80 tick, matching the 80 speed value.
      canvas.drawArc(dest, GAUGE_START, 70.76923f, false, paint);
    }

    float carBottom = height * .96f;
    float speedY = cy - gaugeSize * .30f;
    String maxSpeed = modes[2] == 0 ? "0" : "80";
    paint.setStyle(Paint.Style.FILL);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(gaugeSize * .49f);
    paint.setColor(Color.WHITE);
    paint.getTextBounds(maxSpeed, 0, maxSpeed.length(), speedInk);
    float carScale = car == null ? 0f : Math.min(width * .33f / car.getWidth(),
        height * .34f / car.getHeight()) * VehicleSizing.clamp(vehicleSize) / 100f;
    if (car != null) {
      Rect logo = TaurusPlate.visibleLogo(car);
      float hiddenPart = car.getHeight() - logo.top;
      // The car is shrunk so its span from the logo top to its base fits between the speed ink
      // plus 4 dp and carBottom: allowed 120 px over a 200 px span caps carScale at 0.6.
      float allowed = carBottom - speedY - Math.max(0, speedInk.bottom)
          - CarUi.dp(getContext(), 4f);
      if (hiddenPart > 0 && allowed > 0) carScale = Math.min(carScale, allowed / hiddenPart);
    }
    // This is the car rect's top edge; its base stays at 96% of the height.
    float speedBottom = car == null ? carBottom : carBottom - car.getHeight() * carScale;
    CardStyle.text(canvas, maxSpeed, cx, speedY, paint);
    if (modes[3] != 0) {
      paint.setColor(VipInstruments.tint(modes[3] == 1
          ? 0f : phase, light.brightness));
      paint.setTextSize(Math.min(width * .06f, height * .09f));
      CardStyle.text(canvas, "9:40", width * .13f, height * .19f, paint);
    }

    if (car != null) {
      float half = car.getWidth() * carScale / 2f;
      dest.set(cx - half, speedBottom, cx + half, carBottom);
      paint.setColor(Color.WHITE);
      canvas.drawBitmap(car, null, dest, paint);
      PlateClarity.drawPreview(canvas, car, dest);
      TpmsDashboard.sampleView(this, canvas, car, dest);
    }
    // Steady speed or clock modes need no redraw, but any nonzero gauge mode does; reduce_motion
    // stops the 50 ms loop.
    boolean wanted = modes[1] > 0
        || modes[2] == 2
        || modes[3] == 2;
    if (wanted && !UnifiedSettings.prefs(getContext()).getBoolean("reduce_motion", false)) {
      postInvalidateDelayed(50);
    }
  }
}
