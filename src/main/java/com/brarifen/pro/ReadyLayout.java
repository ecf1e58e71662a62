/*
 * Paints the launcher's ready dashboard for one View: a base fill, a cover-scaled wallpaper with
 * dim, tint and day overlays, then a body built from clock, left card, centre gauge or map and
 * right card, with the header and audio player on top, and a separate dock strip along the bottom.
 * Every position comes from the view size, the "mycar_pro" preferences and two shared helpers,
 * dockTop and audioRect, so the body, player and dock stack without overlapping. Per-view data
 * such as the decoded car bitmap lives in a weakly keyed map reached through state(). All methods
 * draw with one static Paint, Path and RectF, unsynchronized, so each step resets the style,
 * colour and alpha it needs.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class ReadyLayout {
  /**
   * Shared by every drawing method; callers set style, colour and alpha each time, and line()
   * switches back to FILL after stroking so later fills are not drawn as outlines.
   */
  static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Scratch objects reused across frames; audio() and dock() overwrite box freely, so its contents
   * never survive from one call to the next.
   */
  static final Path path = new Path();
  static final RectF box = new RectF();
  /**
   * Weak keys let a detached View, and the state tied to it, be garbage collected.
   */
  static final Map<View, ReadyLayout> instances = new WeakHashMap<>();
  static final String[] GLYPHS = {"gear", "wifi", "bluetooth", "pin"};
  static final int[] HEADER_HITS = {1, 30, 31, 57};
  /**
   * car is the bitmap decoded from the asset named in carKey; calmBase and gaugeBase decode again
   * only when the current asset name differs from carKey.
   */
  Bitmap car;
  String carKey = "";
  String[] dockKeys = new String[5], dockNames = new String[5];
  Drawable[] dockImages = new Drawable[5];
  AudioArt audio = new AudioArt();
  /**
   * Creates the state on first use and stores it, so repeated calls for the same View return the
   * same instance.
   */
  static ReadyLayout state(View v) {
    ReadyLayout s = instances.get(v);
    if (s == null) instances.put(v, s = new ReadyLayout());
    return s;
  }

  /**
   * setAlpha(255) after setColor makes the stroke fully opaque whatever alpha the given colour
   * carries.
   */
  static void line(Canvas c, float x1, float y1, float x2, float y2, int color, float width) {
    Paint p = sharedPaint;
    p.setStyle(Style.STROKE);
    p.setStrokeWidth(width);
    p.setColor(color);
    p.setAlpha(255);
    c.drawLine(x1, y1, x2, y2, p);
    p.setStyle(Style.FILL);
  }

  /**
   * Draws text centred on x at baseline y. The size is scaled by the text_size preference (1 gives
   * ×1.12, 2 gives ×0.90, anything else ×1), then shrunk 1 px at a time until it fits maxWidth;
   * for example size 40 with preference 1 starts at 44.8 and steps to 43.8, 42.8 and so on.
   */
  static void text(Context ctx, Canvas c, String value, float x, float y, float size,
      float maxWidth, int color, boolean bold) {
    Paint p = sharedPaint;
    p.setStyle(Style.FILL);
    // White and the muted gray stand for the theme's ink and secondary colors.
    if (color == 0xffffffff) color = ThemeProfiles.ink(ctx);
    else if (color == 0xffb4c9c9) color = ThemeProfiles.sub(ctx);
    p.setColor(color);
    p.setAlpha(255);
    p.setTextAlign(Align.CENTER);
    p.setTypeface(ReadyThemes.font(ctx, bold));
    p.setTextSize(size * (ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getInt("text_size", 0) == 1 ? 1.12f
            : ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getInt("text_size", 0) == 2
                    ? 0.90f
                    : 1f));
    // Stops at 8 px, so a very long string can still be wider than maxWidth.
    while (p.measureText(value) > maxWidth && p.getTextSize() > 8f)
      p.setTextSize(p.getTextSize() - 1f);
    DashboardReadability.drawText(c, value, x, y, p);
  }

  /**
   * Base size is 48, 56 or 64 dp for button_size 0, 1 or 2, converted with the display density and
   * capped at 20% of the view height. With density 2 and setting 1, 112 px is capped to 96 px on a
   * 480 px tall view.
   */
  static float touchSize(View v) {
    int b = v.getContext().getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getInt("button_size", 0);
    float mm = b == 2 ? 64f : b == 1 ? 56f : 48f;
    return Math.min(v.getHeight() * 0.20f,
        mm * v.getResources().getDisplayMetrics().density);
  }

  static boolean smallPortrait(View v) {
    return portrait(v) && v.getWidth() < 720;
  }

  /**
   * The height must exceed the width by more than 5%, so a 1000×1040 view still counts as
   * landscape.
   */
  static boolean portrait(View v) {
    return v.getHeight() > v.getWidth() * 1.05f;
  }

  /**
   * With the dock shown, its top sits at 97.5% of the height minus the larger of 14% of the height
   * and touchSize; for h=800 and touchSize 96 that gives 780 − 112 = 668. Otherwise it sits at
   * 98%.
   */
  static float dockTop(View v) {
    boolean visible = !FocusMode.active(v.getContext())
        && v.getContext()
        .getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("ready_show_dock", true);
    return visible
        ? v.getHeight() * 0.975f
            - Math.max(v.getHeight() * 0.14f, touchSize(v))
        : v.getHeight() * 0.98f;
  }

  /**
   * The player strip ends 2% of the height above the dock. Its height is the larger of 9%
   * (portrait) or 13% (landscape) of the view height and touchSize times 2 in portrait or narrow
   * views (width under 8 touch sizes), times 1.2 otherwise. For landscape 1280×800 with touchSize
   * 96: 1280 ≥ 768, so the height is max(104, 115.2) = 115.2. When the player is hidden, top
   * equals bottom and the rect has zero height.
   */
  public static RectF audioRect(View v) {
    float w = v.getWidth(), h = v.getHeight(), bottom = dockTop(v) - h * .02f;
    float member = Math.max(h * (portrait(v) ? .09f : .13f),
        touchSize(v) * ((portrait(v) || w < touchSize(v) * 8f) ? 2f : 1.2f));
    float x = w * .02f, top = MediaPreference.show(v,
        v.getContext().getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean(FocusMode.active(v.getContext())
            ? "focus_show_player"
            : "ready_show_player",
        true)) ? bottom - member : bottom;
    return DashboardLayout.readyPlayer(v, new RectF(x, top, w * .98f, bottom));
  }
  /**
   * Layers are painted back to front: background, body, then header and player, so the last two
   * always cover the body. Focus mode draws the whole screen itself and returns before any of
   * them.
   */
  public static void draw(View v, Canvas c, long now) throws Exception {
    state(v);
    Context ctx = v.getContext();
    TripSession.init(ctx);
    Object data = MapSupport.get(v, "activity");
    if (FocusMode.active(ctx)) {
      FocusMode.draw(v, c, data);
      return;
    }
    float w = v.getWidth(), h = v.getHeight();
    int accent = ReadyThemes.accent(ctx);
    Paint p = sharedPaint;
    p.setStyle(Style.FILL);
    p.setColor(0xff041519);
    p.setAlpha(255);
    // The opaque base fill covers the canvas even when no wallpaper is loaded or the wallpaper has
    // transparent areas.
    c.drawRect(0, 0, w, h, p);
    Bitmap wallpaper = WallpaperStore.bitmap(ctx, ReadyThemes.wallpaper(ctx));
    if (wallpaper != null) {
      // Scales the wallpaper to cover the view and centres it, letting the canvas crop the
      // overflow; a 1000×1000 image on 1280×720 gets f=1.28 and is drawn 1280×1280 starting at
      // y=−280.
      float f = Math.max(w / wallpaper.getWidth(), h / wallpaper.getHeight());
      float ww = wallpaper.getWidth() * f, hh = wallpaper.getHeight() * f;
      p.setColor(0xffffffff);
      // The shared paint may still carry a colour filter from earlier drawing.
      p.setColorFilter(null);
      p.setAlpha(255);
      RectF wdst = new RectF((w - ww) / 2, (h - hh) / 2, (w + ww) / 2, (h + hh) / 2);
      RoadScenes.readyPhotoFrame(v, wallpaper, wdst);
      c.drawBitmap(wallpaper, null, wdst, p);
    }
    int wov = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getInt("wp_dim", 0);
    // Judging by the alpha bytes, wp_dim 1 gives the heaviest overlay, 2 the lightest, and any
    // other value the middle one.
    p.setColor(wov == 1 ? 0xb8041519 : wov == 2 ? 0x55041519 : 0x88041519);
    c.drawRect(0, 0, w, h, p);
    if (ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("adaptive_wallpaper", true)) {
      // Only the RGB of the accent is kept, under a fixed very low alpha, so the tint stays faint.
      p.setColor(0x09000000 | (accent & 0x00ffffff));
      c.drawRect(0, 0, w, h, p);
    }
    if (ThemeProfiles.day(ctx)) {
      p.setColor(DaylightBackdrop.color(ctx, 0xe8edf6f1));
      c.drawRect(0, 0, w, h, p);
    }
    boolean clock = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("ready_show_clock", true);
    boolean portrait = portrait(v);
    boolean left = DashboardChoices.readyLeft(v);
    boolean right = DashboardChoices.readyRight(v);
    // The body runs from the bottom of the header to 2.2% of the height above the player strip.
    float top = HeaderControls.bodyTop(v,
        (Boolean) MapSupport.get(data, "showWeather"));
    RectF player = audioRect(v);
    float bottom = player.top - h * 0.022f, split = top;
    // The layout below runs only when CardPlacement.readyBody did not draw the body itself; in
    // that case split stays equal to top.
    if (!CardPlacement.readyBody(v, c, data, now, top, bottom)) {
      String family = ThemeProfiles.family(ctx);
      // In portrait the clock and side cards sit above split and the centre below it, so split
      // lands at 52% of the body whenever any of them is shown.
      split = clock || left || right
          ? top + (bottom - top) * 0.52f
          : top;
      // In landscape the centre starts at 28.5% with a left column and ends at 71.5% with a right
      // column; in portrait, or without side columns, it spans 2% to 98%.
      float clockLeft = portrait || !(clock || left)
          ? w * 0.02f
          : w * 0.285f;
      float clockRight = portrait || !(right)
          ? w * 0.98f
          : w * 0.715f;
      if (portrait) {
        if (clock) {
          // Portrait clock: full width, or up to 55% when a right card shares the row; with a left
          // card it takes the upper 45% of the region and the card starts at 49%, leaving a small
          // gap.
          RectF calm = new RectF(w * 0.02f, top, right ? w * 0.550f : w * 0.98f,
              left ? top + (split - top) * .45f : split);
          DashboardChoices.compactClock(v, calm);
          clock(v, c, data, calm);
        }
        if (left)
          DashboardChoices.left(v, c, new RectF(w * .02f,
              clock ? top + (split - top) * .49f : top,
              right ? w * .55f : w * .98f, split));
      } else {
        if (clock) {
          // Landscape clock column runs from 2% to 26.5% of the width; this local box hides the
          // static field.
          RectF box = new RectF(w * .02f, top, w * .265f,
              left ? top + (bottom - top) * .45f : bottom);
          DashboardChoices.compactClock(v, box);
          clock(v, c, data, box);
        }
        if (left)
          DashboardChoices.left(v, c, new RectF(w * .02f,
              clock
                  ? top + (bottom - top) * .49f
                  : top, w * .265f, bottom));
      }
      // In portrait the centre starts 1.2% of the height below split.
      RectF center = new RectF(clockLeft, portrait ? split + h * .012f : top,
          clockRight, bottom);
      // The map method is called by name through DashboardLayout.invoke, so the Class array must
      // match its RectF and long parameters.
      if (CenterDisplay.map(ctx))
        DashboardLayout.invoke(v, "drawMap",
            new Class[] {
                RectF.class, long.class
            }, center, now);
      else if (family.equals("calm")) {
        DashboardChoices.centerGauge(v, center);
        ScreenBalance.adjustGauge(v, center);
        calm(v, c, data, center);
      } else {
        DashboardChoices.centerGauge(v, center);
        ScreenBalance.adjustGauge(v, center);
        gauge(v, c, data, center, now);
      }
      // The right card spans 58–98% above split in portrait, or 73.5–98% over the full body height
      // in landscape.
      if (right)
        side(v, c, new RectF(w * (portrait ? .58f : .735f), top, w * .98f,
            portrait ? split : bottom));
      // Landscape separators fall at 27.7% and 72.3%, in the gaps between the side columns and the
      // centre bounds.
      if (DashboardChoices.readySeparators(v) && !portrait(v)) {
        if (clock || left) {
          float sx = w * .277f;
          line(c, sx, top, sx, bottom, accent, .8f);
        }
        if (right) {
          float sx = w * .723f;
          line(c, sx, top, sx, bottom, accent, .8f);
        }
      }
    }
    // The player check reads only ready_show_player, because focus mode has already returned by
    // this point.
    header(v, c, data);
    if (ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("ready_show_player", true))
      ThemePlayer.draw(v, c, audioRect(v));
  }

  /**
   * The speed is rounded after conversion, so 100 km/h with mph on shows 62. The number is drawn
   * 41% of the way down r, sized to the smaller of 38% of the width and 35% of the height, and
   * limited to 86% of the width.
   */
  private static void calmBase(View v, Canvas c, Object data, RectF r) throws Exception {
    ReadyRoad.draw(v, c, data, r);
    Context ctx = v.getContext();
    boolean mph = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("mph", false);
    int speedInt = Math.round(((Number) MapSupport.get(data, "dispKmh")).floatValue()
        * (mph ? 0.621371f : 1f));
    text(ctx, c, HereBridge.speedText(v, speedInt), r.centerX(), r.top + r.height() * .41f,
        Math.min(r.width() * .38f, r.height() * .35f), r.width() * .86f,
        DriveAlerts.color(0xffffffff), true);
    ReadyLayout s = state(v);
    String carAsset = VehicleSupport.asset(ctx);
    // Decoding happens only when the asset name changes; otherwise the cached bitmap is reused
    // every frame.
    if (!carAsset.equals(s.carKey)) {
      s.carKey = carAsset;
      s.car = HereBridge.decodeDashboardAsset(ctx, carAsset);
    }
    if (s.car != null) {
      // Fits a box of 512:411 proportions into 43% of the width and 32% of the height, anchored at
      // the bottom centre of r; for r 600×400 the scale is min(0.504, 0.311), giving about
      // 159×128.
      float carScale = Math.min(r.width() * .430f / 512f, r.height() * .32f / 411f),
          carW = 512f * carScale, carH = 411f * carScale;
      sharedPaint.setColor(0xffffffff);
      sharedPaint.setColorFilter(null);
      RectF cdst = new RectF(r.centerX() - carW / 2f, r.bottom - carH,
          r.centerX() + carW / 2f, r.bottom);
      ScreenBalance.adjustVehicle(v, cdst);
      VehicleGround.drawReady(c, s.car, r, cdst, sharedPaint);
    }
    // Registers the whole calm area with AudioArt as touch region 24.
    AudioArt.hit(v, r, 24);
  }

  /**
   * DashboardChoices.drawRight gets the first chance; if it drew something, nothing else is drawn
   * here.
   */
  static void side(View v, Canvas c, RectF r) throws Exception {
    if (DashboardChoices.drawRight(v, c, r))
      return;
    Context ctx = v.getContext();
    String side = DashboardChoices.readyRightChoice(ctx);
    if ("prayer".equals(side)) {
      if (portrait(v)) {
        int save = c.save();
        c.clipRect(r);
        // In portrait the prayer card is drawn 1/0.6 times taller than r and clipped, so only its
        // upper 60% shows; for r 300 px tall the card is 500 px.
        PrayerCard.draw(v, c, new RectF(r.left, r.top, r.right, r.top + r.height() / .6f));
        c.restoreToCount(save);
      } else
        PrayerCard.draw(v, c, r);
      AudioArt.hit(v, r, 58);
      return;
    }
    if (DashboardChoices.readyDriving(v.getContext()))
      DashboardLayout.card(v, "drivingCard", r);
  }

  /**
   * Logo and weather are placed on the vertical centre of the first header button, so they line up
   * with the header controls. The brand falls back to "mycar" unless a startup brand was selected.
   */
  static void header(View v, Canvas c, Object data) throws Exception {
    Context ctx = v.getContext();
    float w = v.getWidth(), h = v.getHeight();
    int accent = ReadyThemes.accent(ctx);
    HeaderControls.draw(v, c, false,
        (Boolean) MapSupport.get(data, "showWeather"));
    float cy = HeaderControls.plan(v,
        false, (Boolean) MapSupport.get(data, "showWeather")).buttons[0].centerY();
    SharedPreferences sp = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    String brand = sp.getBoolean("startup_brand_selected", false) ? sp.getString("brand", "mycar") : "mycar";
    Bitmap logo = sp.getBoolean("header_show_brand", true) ? BrandArtwork.bitmap(ctx, brand) : null;
    if (logo != null) {
      // Scales the logo to fit within 12.5% of the width and 8% of the height, right-aligned at
      // 98% of the width.
      float f = Math.min(w * .125f / logo.getWidth(), h * .08f / logo.getHeight());
      float lw = logo.getWidth() * f, lh = logo.getHeight() * f;
      // Day themes get a rounded plate behind the logo, padded by 5 px on the left and 3 px on the
      // other sides.
      if (ThemeProfiles.day(ctx)) {
        sharedPaint.setColor(0xff173335);
        float lx = w * .98f;
        c.drawRoundRect(lx - lw - 5, cy - lh / 2 - 3, lx + 3, cy + lh / 2 + 3, 6, 6, sharedPaint);
      }
      sharedPaint.setColor(0xffffffff);
      sharedPaint.setAlpha(255);
      sharedPaint.setColorFilter(null);
      float lx = w * .98f;
      c.drawBitmap(logo, null, new RectF(lx - lw, cy - lh / 2, lx, cy + lh / 2), sharedPaint);
    }
    boolean weather = (Boolean) MapSupport.get(data, "showWeather");
    if (!weather) {
      return;
    }
    CompactWeather.drawHeader(v, c, data);
  }

  private static void gaugeBase(View v, Canvas c, Object data, RectF r, long now) throws Exception {
    Context ctx = v.getContext();
    // The radius is the smaller of 49% of the width and 69% of the height, and the centre sits one
    // radius below r.top, so the top of the circle touches the top of the area.
    float maxR = Math.min(r.width() * .490f, r.height() * .690f);
    float cx = r.centerX(), cy = r.top + maxR;
    int accent = ReadyThemes.accent(ctx);
    ReadyRoad.draw(v, c, data, r);
    Paint p = sharedPaint;
    p.setColor(accent);
    p.setStyle(Style.STROKE);
    // The stroke is 1.4% of the radius but never thinner than 2 px.
    float stroke = Math.max(2, maxR * .014f);
    p.setStrokeWidth(stroke);
    float left = cx - maxR, top = cy - maxR, end = cx + maxR, hi = cy + maxR;
    // The theme arc, the tick marks and the alert arc are all drawn only when showThemeArc allows
    // it.
    boolean showGauge = DashboardReadability.showThemeArc(ctx);
    if (showGauge) {
      GlassThemes.gaugeArc(p, ctx);
      VipInstruments.readyArc(ctx, c, left, top, end, hi, 155f, 230f, false, p);
    }
    p.setStyle(Style.FILL);
    boolean mph = ctx.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
        .getBoolean("mph", false);
    if (showGauge)
      StaticGaugeTicks.draw(v, c, cx, cy, maxR, mph, ThemeProfiles.ink(ctx));
    float displayKmh = ((Number) MapSupport.get(data, "dispKmh")).floatValue();
    if (showGauge)
      DriveAlerts.readyArc(v, c, cx, cy, maxR, displayKmh, mph);
    if (DashboardReadability.showThemeNumber(ctx)) {
      text(ctx, c, HereBridge.speedText(v,
              Math.round(((Number) MapSupport.get(data, "dispKmh")).floatValue()
              * (mph ? 0.621371f : 1f))), cx, r.top + r.height() * .45f,
          Math.min(r.width() * .25f, r.height() * .28f), r.width() * .60f,
          DriveAlerts.color(0xffffffff), true);
    }
    // Same 512:411 fit as the calm layout, within 32.3% of the width and 36.5% of the height,
    // bottom-centred under the gauge centre.
    float carScale = Math.min(r.width() * .323f / 512f, r.height() * .365f / 411f);
    float carW = 512f * carScale, carH = 411f * carScale;
    ReadyLayout gaugeLayout = state(v);
    String carAsset = VehicleSupport.asset(ctx);
    if (!carAsset.equals(gaugeLayout.carKey)) {
      gaugeLayout.carKey = carAsset;
      gaugeLayout.car = HereBridge.decodeDashboardAsset(ctx, carAsset);
    }
    if (gaugeLayout.car != null) {
      p.setColor(0xffffffff);
      p.setAlpha(255);
      p.setColorFilter(null);
      RectF cdst = new RectF(cx - carW / 2f, r.bottom - carH, cx + carW / 2f, r.bottom);
      ScreenBalance.adjustVehicle(v, cdst);
      VehicleGround.drawReady(c, gaugeLayout.car, r, cdst, p);
    }
    // The limit sign is drawn only when limitKmh is positive: 34% of the width right of centre, 8%
    // of the height above the bottom, its size capped at 26 px. It is called by name, so the Class
    // array must match the target's parameters.
    if (((Number) MapSupport.get(data, "limitKmh")).intValue() > 0)
      DashboardLayout.invoke(v, "limitSignAt",
          new Class[] {
              float.class, float.class, float.class, long.class
          },
          cx + r.width() * .34f, r.bottom - (r.height() * .08f),
          Math.min(26, r.height() * .065f), now);
    AudioArt.hit(v, r, 24);
  }

  /**
   * Instance method using this state's AudioArt. A square cover of 73% of the strip height sits at
   * the right edge, the title and status fill the space from 66% of the width to 10 px left of the
   * cover, two tabs sit at the left, and three transport buttons sit at the centre.
   */
  void audio(View v, Canvas c, RectF r) {
    Context ctx = v.getContext();
    AudioCenter.sample(ctx);
    float w = r.width(), h = r.height();
    float cy = r.centerY();
    int accent = ReadyThemes.accent(ctx);
    line(c, r.left, r.top, r.right, r.top, accent, 1f);
    float b = h * .73f;
    box.set(r.right - b, r.centerY() - b / 2, r.right, r.centerY() + b / 2);
    if (AudioCenter.local && AudioCenter.cover != null)
      audio.cover(c, box, false, false);
    else
      UiSymbols.draw(ctx, c, AudioCenter.local ? "music" : "radio", box.centerX(),
          box.centerY(), b * .6f, accent);
    // The cover's touch region is widened to at least touchSize so small strips stay tappable.
    AudioArt.hit(v, new RectF(r.right - Math.max(b, touchSize(v)), r.top,
        r.right, r.bottom), 7);
    float x = r.left + w * .66f, x2 = r.right - b - 10;
    audio.typeface = ReadyThemes.font(ctx, true);
    audio.title(c, AudioCenter.displayTitle(ctx), x, r.top + h * .18f, Math.max(1, x2 - x), h * .27f,
        true);
    text(ctx, c, AudioCenter.status(ctx), (x + x2) / 2,
        r.bottom - h * .12f, h * .16f,
        Math.max(1, x2 - x), 0xffb4c9c9, false);
    // Two tabs, each 14% of the width and spaced 15.5% apart, register as touch regions 45 and 44.
    for (int i = 0; i < 2; i++) {
      float seg = w * .14f, sx = r.left + i * w * .155f, hh = h * .28f;
      box.set(sx, cy - hh, sx + seg, cy + hh);
      Paint p = sharedPaint;
      p.setColor(accent);
      p.setStyle(Style.STROKE);
      p.setStrokeWidth(1);
      c.drawRoundRect(box, 14, 14, p);
      p.setStyle(Style.FILL);
      text(ctx, c,
          CarUi.tr(ctx, i == 0 ? "الراديو" : "المكتبة",
              i == 0 ? "Radio" : "Library"),
          box.centerX(), cy + h * .075f, h * .24f, seg * .86f, 0xffffffff,
          true);
      AudioArt.hit(v, new RectF(sx, r.top, sx + seg, r.bottom), i == 0 ? 45 : 44);
    }
    // The gap is at least touchSize, and each hit half-width is at most half the gap (0.43 of it,
    // or half a touchSize ≤ half the gap), so neighbouring button regions never overlap.
    float rad = Math.min(h * .28f, w * .035f), gap = Math.max(w * .09f, touchSize(v));
    for (int i = 0; i < 3; i++) {
      float cx = r.centerX() + (i - 1) * gap;
      int button = i + 4;
      if (button == 5) {
        Paint p = sharedPaint;
        p.setColor(accent);
        p.setStyle(Style.STROKE);
        p.setStrokeWidth(2);
        c.drawCircle(cx, cy, rad, p);
        p.setStyle(Style.FILL);
      }
      Paint p = sharedPaint;
      p.setColor(0xffffffff);
      float s = .42f * rad;
      // The middle button shows two bars when AudioCenter.state is 2 and a triangle otherwise;
      // buttons 4 and 6 are triangles mirrored by dir, each with a bar on its outer side.
      if (button == 5 && AudioCenter.state == 2) {
        c.drawRect(cx - s * .7f, cy - s, cx - .15f * s, cy + s, p);
        c.drawRect(cx + .15f * s, cy - s, cx + .7f * s, cy + s, p);
      } else {
        path.reset();
        float dir = button == 4 ? -1 : 1;
        path.moveTo(cx - .65f * s * dir, cy - s);
        path.lineTo(cx + .8f * s * dir, cy);
        path.lineTo(cx - .65f * s * dir, cy + s);
        path.close();
        c.drawPath(path, p);
        if (button != 5)
          c.drawRect(cx - .12f * s + (button == 4 ? -.95f * s : .95f * s), cy - s,
              cx + .12f * s + (button == 4 ? -.95f * s : .95f * s), cy + s, p);
      }
      float hitWidth = Math.max(.43f * gap, touchSize(v) * .5f);
      box.set(cx - hitWidth, r.top, cx + hitWidth, r.bottom);
      AudioArt.hit(v, box, button);
    }
  }

  /**
   * GlassThemes.dock runs before the visibility check, so it is drawn even when the dock itself is
   * hidden.
   */
  public static void dock(View v, Canvas c) {
    GlassThemes.dock(v, c);
    if (FocusMode.active(v.getContext())
        || !v.getContext()
            .getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
            .getBoolean("ready_show_dock", true))
      return;
    state(v);
    Context ctx = v.getContext();
    float w = v.getWidth(), h = v.getHeight();
    float top = dockTop(v);
    int accent = ReadyThemes.accent(ctx);
    // Spans from dockTop to 97.5% of the height, the same figures dockTop uses, so the dock meets
    // the space reserved above it.
    box.set(w * .01f, top, w * .99f, h * .975f);
    ScreenBalance.adjustDock(v, box);
    AppDock.draw(v, c, box);
  }

  /**
   * The backdrop's save count is closed in finally even if drawing throws; any throwable is then
   * rethrown unchecked, so callers need not declare it.
   */
  static void calm(View v, Canvas c, Object data, RectF r) {
    try {
      int save = DayContrast.readyBackground(v, c, r);
      try {
        calmBase(v, c, data, r);
      } finally {
        DayContrast.closeGauge(save);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  static void clock(View v, Canvas c, Object data, RectF r) {
    // begin and end bracket the clock slot, and end runs even if drawing fails.
    int save = CardStyle.begin(v, c, r, "clock");
    try {
      clockOriginalStyle(v, c, data, r);
    } finally {
      CardStyle.end(save);
    }
  }

  static void clockOriginalStyle(View v, Canvas c, Object data, RectF r) {
    StyledCards.clockSlot(v, c, data, r);
  }

  static void gauge(View v, Canvas c, Object data, RectF r, long now) {
    try {
      // Same pattern as calm, but the backdrop comes from DashboardReadability while DayContrast
      // still closes it.
      int save = DashboardReadability.gaugeBackdrop(v, c, r);
      try {
        gaugeBase(v, c, data, r, now);
      } finally {
        DayContrast.closeGauge(save);
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  static void trip(View v, Canvas c, RectF r) {
    TripCardUi.draw(v, c, r);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked at runtime because of erasure, so the throwable leaves unchanged; the
    // declared return type lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }
}
