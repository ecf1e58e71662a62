/*
 * Draws tire-pressure readings in one of two ways: as a card with a header and a two-by-two wheel
 * grid, or as two tiles beside the car image with one row per wheel. Each drawing also registers
 * tap areas. sample() caches the readings in static arrays and refreshes them at most every 500
 * ms, and both layouts read from those arrays. A frame using the wheel layout must call begin()
 * before wheels() and fallback(), and end() afterwards. wheels() records in useSide that its tiles
 * did not fit, and fallback() then hands the "tpms" card a slot instead.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

/** Tire pressure display drawn as a card or around the car image. */
final class TpmsDashboard {
  /**
   * Placement modes stored under "dashboard_placement". SIDE, LOGO, ICON and WHEELS also serve as
   * indices into the slot array handled by fallback().
   */
  static final int SIDE = 0;
  static final int WHEELS = 1;
  static final int LOGO = 2;
  static final int ICON = 3;
  static final int CARD = 162;
  // First of four tap targets, one per wheel.
  static final int FRONT_LEFT = 163;

  private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
  private static final RectF TILE = new RectF();
  /**
   * PRESSURE, DETAIL, LABELS, COLORS and DETAIL_COLORS are indexed by display slot 0 to 3.
   * sample() fills them and both layouts read them.
   */
  private static final String[] PRESSURE = new String[4];
  // Second line shown when there is a reading: "<pressure>  ·  <temperature>".
  // Without a reading it shows the same dash as PRESSURE, never a temperature
  // with no pressure attached to it.
  private static final String[] DETAIL = new String[4];
  private static final String[] LABELS = new String[4];
  private static final int[] COLORS = new int[4];
  private static final int[] DETAIL_COLORS = new int[4];
  /**
   * Indexed by the value TpmsUi.source returns, giving the Wheel whose reading is fetched.
   */
  private static final Tpms007Frames.Wheel[] POSITIONS = Tpms007Frames.Wheel.values();
  private static final int[] SIDE_ORDER = {LOGO, SIDE, ICON, WHEELS};
  /**
   * Time of the last sample() in elapsed-realtime milliseconds; zero forces the next call to
   * refresh.
   */
  private static long sampled;
  /**
   * Per-frame state. wheelView and wheelCanvas name the view and canvas that wheels() may draw on,
   * set by begin() or temporarily by sampleView(). useSide is set by wheels() when the tiles did
   * not fit.
   */
  private static View wheelView;
  private static Canvas wheelCanvas;
  private static boolean useSide;
  private TpmsDashboard() {}

  static int mode(Context c) {
    // Clamps the stored value to SIDE..ICON, so a stored 7 reads as ICON and -1 reads as SIDE.
    return Math.max(0, Math.min(ICON, TpmsMonitor.prefs(c).getInt("dashboard_placement", SIDE)));
  }

  static void select(Context c, int mode) {
    TpmsMonitor.prefs(c).edit().putInt("dashboard_placement", mode).apply();
    // Clearing the timestamp makes the next draw resample instead of reusing values up to 500 ms
    // old.
    sampled = 0;
    SettingsDashboardSnapshot.redraw();
  }

  static boolean showing(Context c, int mode) {
    return TpmsMonitor.enabled(c) && mode(c) == mode;
  }

  static CardPlacement.Layout layout(View host) {
    CardPlacement.Layout laid = ScreenBalance.cardLayout(host);
    // When no card layout is returned and the wheel placement is active without the map, the
    // current card placement is used instead.
    if (laid == null && showing(host.getContext(), WHEELS) && !CenterDisplay.map(host.getContext())) {
      return CardPlacement.current(host.getContext());
    }
    return laid;
  }

  static boolean hit(int code) {
    // Accepts the header code and every code from CARD up to the last wheel, FRONT_LEFT + 3.
    return code == TpmsHeader.HIT
        || (code >= CARD && code <= FRONT_LEFT + 3);
  }

  static void begin(View host, Canvas canvas) {
    // Reset every frame so a fallback from an earlier frame does not carry over. The view and
    // canvas are not recorded when the wheel placement is off or the map is shown.
    useSide = false;
    if (!showing(host.getContext(), WHEELS) || CenterDisplay.map(host.getContext())) return;
    wheelView = host;
    wheelCanvas = canvas;
  }

  static void end() {
    wheelView = null;
    wheelCanvas = null;
  }

  static void fallback(View host, String[] result) {
    // Acts only when wheels() gave up on the tiles for this same host in the current frame, that
    // is, before end() clears wheelView.
    if (!useSide || host != wheelView) return;
    int firstVisible = -1;
    // Visits LOGO, SIDE, ICON, WHEELS in that order. The first visible slot holding "none" gets
    // the card; otherwise the first visible slot is overwritten. Example: LOGO hidden, SIDE holds
    // another card, ICON holds "none", so ICON becomes "tpms". With no visible slot nothing
    // changes.
    for (int slot : SIDE_ORDER) {
      if (!ScreenBalance.cardVisible(host, slot)) continue;
      if (firstVisible < 0) firstVisible = slot;
      if ("none".equals(result[slot])) {
        result[slot] = "tpms";
        return;
      }
    }
    if (firstVisible >= 0) result[firstVisible] = "tpms";
  }

  static void card(View host, Canvas canvas, RectF bounds, boolean stacked) {
    // The token is ended in finally, so the style begun here is closed even if drawing throws.
    int token = CardStyle.begin(host, canvas, bounds, "tpms");
    try {
      cardOriginalStyle(host, canvas, bounds, stacked);
    } finally {
      CardStyle.end(token);
    }
  }

  static void cardOriginalStyle(View host, Canvas canvas, RectF bounds, boolean stacked) {
    Context c = host.getContext();
    // Height follows the width ratio but never exceeds the bounds. A stacked 300 by 400 area gives
    // min(400, 183) = 183.
    float h = Math.min(bounds.height(), bounds.width() * (stacked ? 0.61f : 0.63f));
    // Cards that are too small draw nothing and register no tap area.
    if (h < CarUi.dp(c, 60f) || bounds.width() < CarUi.dp(c, 95f)) return;
    float left = bounds.left, top = bounds.top;
    // Side-by-side cards are centered vertically; stacked ones stay at the top.
    if (!stacked) top += (bounds.height() - h) / 2f;
    float width = bounds.width();
    float right = left + width, bottom = top + h;
    sample(c);
    TILE.set(left, top, right, bottom);
    float radius = Math.min(width * 0.044f, h * 0.09f);
    CardSurfaces.draw(c, canvas, TILE, radius);
    float header = h * 0.28f;
    // Each of the two wheel rows takes 48% of the space under the header, so together they fill
    // 96% of it.
    float rows = (h - header) * 0.48f;
    PAINT.setColor((ThemeProfiles.ink(c) & 0x00FFFFFF) | 0x37000000); PAINT.setStyle(Paint.Style.FILL); PAINT.setStrokeWidth(1f);
    canvas.drawLine(left + width * 0.07f, top + header, left + width * 0.93f, top + header, PAINT);
    float scale = stacked ? 1f : CardQuickSwitch.scale(c);
    text(c, canvas, stacked ? CarUi.tr(c, "ضغط الكفرات", "Tire pressure") : CarUi.tr(c, "ضغط وحرارة الكفرات", "Tire pressure & temperature"),
        left + width * 0.47f, top + header * 0.68f, Math.min(header * 0.53f, width * 0.079f) * scale, width * 0.79f, ThemeProfiles.ink(c));
    AlertBannerSymbols.draw(canvas, "tire", left + width * 0.90f, top + header * 0.48f,
        header * 0.54f, ThemeProfiles.ink(c));
    // Slot i sits in row i / 2 and column i % 2: 0 is top left, 1 top right, 2 bottom left, 3
    // bottom right. Columns start at 2.5% and 51.5% of the width and are 46% wide.
    for (int i = 0; i < 4; i++) {
      float cellW = width * 0.46f;
      float y0 = top + header + (i / 2) * rows;
      float x0 = left + width * (0.025f + (i % 2) * 0.49f);
      text(c, canvas, LABELS[i], x0 + cellW * 0.5f, y0 + rows * 0.34f,
          Math.min(cellW * 0.145f, rows * 0.28f) * scale, cellW * 0.94f,
          ThemeProfiles.sub(c));
      // Stacked cards show pressure only; the wider card adds temperature.
      text(c, canvas, stacked ? PRESSURE[i] : DETAIL[i], x0 + cellW * 0.5f,
          y0 + rows * 0.73f, Math.min(cellW * 0.175f, rows * 0.36f) * scale,
          cellW * 0.91f, DETAIL_COLORS[i]);
    }
    // The shared rect is set again before it becomes the CARD tap area, since it was passed to
    // CardSurfaces.draw.
    TILE.set(left, top, right, bottom);
    AudioArt.hit(host, TILE, CARD);
  }

  static void sampleView(View host, Canvas canvas, Bitmap logo, RectF bounds) {
    if (!showing(host.getContext(), WHEELS)) return;
    Rect body = TaurusPlate.visibleLogo(logo);
    // Maps the visible body rect from bitmap pixels into bounds. A 400 px logo drawn 200 wide
    // gives scaleX 0.5, so body.left 40 lands at bounds.left + 20.
    float scaleX = bounds.width() / logo.getWidth(), scaleY = bounds.height() / logo.getHeight();
    RectF card = new RectF(0, 0, host.getWidth(), host.getHeight());
    // Installs this host and canvas as the frame state so wheels() draws here. The finally block
    // restores the previous state, so a frame already in progress keeps its own values.
    View oldView = wheelView; Canvas oldCanvas = wheelCanvas; boolean oldSide = useSide;
    try { wheelView = host; wheelCanvas = canvas;
      wheels(canvas, bounds.left + body.left * scaleX, bounds.left + body.right * scaleX,
          bounds.top + body.top * scaleY, bounds.top + body.bottom * scaleY, card);
      // If the tiles did not fit, a stacked card is drawn in the right 28% of the view, over the
      // top 65% of its height.
      if (useSide) { card.set(host.getWidth() * 0.72f, 0, host.getWidth(), host.getHeight() * 0.65f); card(host, canvas, card, true); }
    } finally { wheelView = oldView; wheelCanvas = oldCanvas; useSide = oldSide; }
  }

  static void wheels(Canvas canvas, float bodyLeft, float bodyRight, float bodyTop,
      float bodyBottom, RectF card) {
    // Draws only on the canvas recorded for this frame; calls with any other canvas are ignored.
    if (wheelView == null || canvas != wheelCanvas) return;
    View host = wheelView;
    Context c = host.getContext();
    float density = c.getResources().getDisplayMetrics().density;
    boolean wrapped = AppStyle.enabled(c);
    sample(c);
    int ink = ThemeProfiles.ink(c);
    float labelSize = 18f * density, padding = (wrapped ? 0 : 9) * density,
        rowHeight = 38f * density;
    float gap = 6f * density;
    float cardWidth = 90f * density;
    PAINT.setTypeface(Typeface.DEFAULT_BOLD); PAINT.setTextSize(labelSize);
    // Tiles are at least 90 dp wide and widen to fit the widest pressure text plus 27 dp.
    for (String value : PRESSURE) cardWidth = Math.max(cardWidth,
        PAINT.measureText(value) + 27f * density);
    float containerLeft = card == null ? 0 : card.left;
    float containerRight = card == null ? host.getWidth() : card.right;
    float reserve = (containerRight - containerLeft) * 0.135f;
    // Tiles must stay inside the container minus 13.5% on each side and inside the middle half of
    // the host. Example: host 1000 px with no card gives reserve 135, min = max(135, 250) = 250
    // and max = min(865, 750) = 750.
    float min = Math.max(containerLeft + reserve, host.getWidth() * 0.25f);
    float max = Math.min(containerRight - reserve, host.getWidth() - host.getWidth() * 0.25f);
    // The two rows are centered on the vertical middle of the body.
    float centerY = (bodyTop + bodyBottom) * 0.5f, top = centerY - rowHeight;
    float left = bodyLeft - gap - padding - cardWidth;
    float right = bodyRight + gap + padding;
    // If any edge falls outside those limits or outside the card height, nothing is drawn here and
    // fallback() or sampleView() shows the card instead.
    useSide = left < min || right + cardWidth > max
        || (card != null && (top < card.top || top + rowHeight * 2 > card.bottom));
    if (useSide) return;
    for (int side = 0; side < 2; side++) {
      float x0 = side == 0 ? left : right;
      TILE.set(x0, top, x0 + cardWidth, top + rowHeight * 2f);
      if (wrapped) {
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(ThemeProfiles.day(c) ? 0xCCE6F2EF : 0xC20D202C);
        canvas.drawRoundRect(TILE, 16f * density, 16f * density, PAINT);
        CardSurfaces.draw(c, canvas, TILE, 16f * density);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor((ink & 0x00FFFFFF) | 0x43000000); PAINT.setStrokeWidth(density);
        canvas.drawLine(x0 + 9f * density, centerY, x0 + cardWidth - 9f * density, centerY, PAINT);
      }
      float centerX = x0 + cardWidth * 0.5f
          + (side == 0 ? 5 : -5) * density;
      float iconX = side == 0 ? x0 + 8f * density
          : x0 + cardWidth - 8f * density;
      AlertBannerSymbols.draw(canvas, "tire", iconX, centerY, 14f * density,
          COLORS[side]);
      for (int end = 0; end < 2; end++) {
        // The left tile holds slots 0 and 2 and the right tile slots 1 and 3, front row above
        // rear, matching the card grid.
        int i = side + end * 2;
        float y = top + end * rowHeight;
        int outline = COLORS[i];
        if (!wrapped) {
          // Leader line from the tile towards the car body.
          float lineStart = side == 0 ? x0 + cardWidth : x0;
          float lineEnd = side == 0 ? bodyLeft - gap : bodyRight + gap;
          PAINT.setStyle(Paint.Style.FILL); PAINT.setColor(outline); PAINT.setStrokeWidth(1.5f * density);
          canvas.drawLine(lineStart, y + rowHeight * 0.55f, lineEnd, y + rowHeight * 0.55f, PAINT);
          canvas.drawCircle(lineEnd, y + rowHeight * 0.55f, 2f * density, PAINT);
          // Set only for plain tiles; the shadow covers this row's two texts and is cleared right
          // after them.
          PAINT.setShadowLayer(2f * density, 0, density, 0xFF101820);
        }
        text(c, canvas, end == 0 ? CarUi.tr(c, "أمامي", "Front") : CarUi.tr(c, "خلفي", "Rear"),
            centerX, y + 12f * density, 12f * density, cardWidth, outline);
        text(c, canvas, PRESSURE[i], centerX, y + rowHeight - 4f * density,
            labelSize, cardWidth, wrapped ? ink : 0xFFFFFFFF);
        PAINT.clearShadowLayer();
        TILE.set(x0, y, x0 + cardWidth, y + rowHeight);
        // Each row is its own tap area, FRONT_LEFT plus the slot.
        AudioArt.hit(host, TILE, FRONT_LEFT + i);
      }
    }
  }

  private static void sample(Context c) {
    long now = SystemClock.elapsedRealtime();
    // Refreshes at most once per 500 ms, unless sampled was cleared.
    if (sampled != 0 && now - sampled < 500) return;
    sampled = now;
    boolean day = ThemeProfiles.day(c);
    for (int i = 0; i < 4; i++) {
      // TpmsUi.source chooses which Wheel feeds display slot i.
      Tpms007Frames.Reading r = TpmsMonitor.reading(POSITIONS[TpmsUi.source(c, i)], now);
      LABELS[i] = TpmsUi.name(c, i);
      PRESSURE[i] = r == null ? "—" : TpmsUi.pressure(c, r.pressureKpa);
      // "<pressure>  ·  <temperature>" when we actually have a reading;
      // otherwise the same dash everything else shows for a pending wheel.
      DETAIL[i] = r == null ? "—"
          : PRESSURE[i] + "  ·  " + TpmsUi.temperature(c, r.degreesCelsius);
      boolean warning = r != null && !TpmsUi.warning(c, r).isEmpty();
      // A missing reading uses the secondary text color. Otherwise the warning or normal color
      // pair applies, each picked by the day or night theme.
      COLORS[i] = r == null ? ThemeProfiles.sub(c)
          : warning ? (day ? 0xFF975413 : 0xFFFFBC74)
          : (day ? 0xFF176852 : 0xFFA0E8CE);
      // Warnings keep their alert color; other values use the regular text colors.
      DETAIL_COLORS[i] = warning ? COLORS[i]
          : r == null ? ThemeProfiles.sub(c) : ThemeProfiles.ink(c);
    }
  }

  private static void panel(Context c, Canvas canvas, RectF r, int stroke) {
    float radius = Math.min(r.height() * 0.22f, CarUi.dp(c, AppStyle.enabled(c) ? 16f : 9f));
    PAINT.setStyle(Paint.Style.FILL);
    PAINT.setColor(ThemeProfiles.day(c) ? 0xF2EEF7F4 : 0xF2102F3A);
    canvas.drawRoundRect(r, radius, radius, PAINT);
    PAINT.setStyle(Paint.Style.STROKE); PAINT.setStrokeWidth(1f); PAINT.setColor(stroke);
    canvas.drawRoundRect(r, radius, radius, PAINT);
  }

  private static void text(Context c, Canvas canvas, String value, float x, float y,
      float size, float width, int color) {
    ReadyLayout.text(c, canvas, value, x, y, size, width, color, true);
  }
}
