/*
 * Builds the settings screen's split pane, placing the options scroll view beside or above a live
 * dashboard preview card, or alone when the tab has no preview. interfaceBody tags the options
 * container with a generated id, and attach and scrollView later look for that id.
 * DashboardPreview shows a captured snapshot when one exists and otherwise draws a scaled 600×300
 * sample dashboard from stored preferences. Preference changes are merged into one refresh through
 * requestFrame. Enlarge opens at most one zoom dialog per activity, and card, select and surface
 * give option rows their pressed and focused looks.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Owns interface settings shell, preview frame, and option-card geometry. */
final class SettingsLayout {
  /**
   * Generated once per process and set by interfaceBody; its presence inside a view tree is the
   * marker that attach and scrollView test for.
   */
  private static final int OPTIONS = View.generateViewId();
  /**
   * Keys are held weakly, so a finished activity can still be collected; the dismiss listener in
   * enlarge removes the entry as well.
   */
  private static final WeakHashMap<Activity, WeakReference<Dialog>> zoomDialogs = new WeakHashMap<>();

  /**
   * In both paths, scroll is added to content exactly once: directly at full size, or inside the
   * shell built below.
   */
  static void attach(Activity activity, FrameLayout content, ScrollView scroll, int tab) {
    // Only tabs 0, 13 and 2 get a preview, and only when interfaceBody has already tagged an
    // options container inside scroll; every other case falls back to the bare scroll view.
    if ((tab != 0 && tab != 13 && tab != 2)
        || scroll.findViewById(OPTIONS) == null) {
      content.addView(
          scroll, new FrameLayout.LayoutParams(-1, -1));
      return;
    }
    LinearLayout shell = CarUi.column(activity);
    shell.setPadding(
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 10),
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 10));
    shell.setBackground(surface(activity, false, false));
    // The width test feeds AppearanceModePanel.useSplit, and its result feeds
    // PlaybackSourceSettings.split, so the final orientation comes from split, not from wide()
    // directly.
    boolean geometryPreview =
        AppearanceModePanel.useSplit(activity, wide(activity), tab);
    boolean wide =
        PlaybackSourceSettings.split(activity, geometryPreview, tab);
    shell.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    // Turning off baseline alignment stops the horizontal shell from shifting children of
    // different heights to line up their text baselines.
    shell.setBaselineAligned(false);
    LinearLayout previewCard = CarUi.column(activity);
    previewCard.setPadding(
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 9));
    previewCard.setBackground(surface(activity, false, true));
    // These description strings act as tags; refreshFrame finds the summary by its exact
    // description, so renaming one breaks that lookup.
    previewCard.setContentDescription("settings_dashboard_preview");
    ScrollLayer.cachePreview(previewCard);
    DashboardPreview preview = new DashboardPreview(activity);
    preview.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout previewHeader = CarUi.column(activity);
    previewHeader.setOrientation(LinearLayout.HORIZONTAL);
    previewHeader.setGravity(Gravity.CENTER_VERTICAL);
    previewHeader.addView(
        UnifiedSettings.text(
            activity,
                CarUi.tr(
                    activity,
                    tab == 2
                        ? "\u0645\u0639\u0627\u064a\u0646\u0629 \u0627\u0644\u0645\u0634\u063a\u0651\u0644"
                        : "\u0645\u0639\u0627\u064a\u0646\u0629 \u0627\u0644\u0648\u0627\u062c\u0647\u0629",
                    tab == 2 ? "Player preview" : "Dashboard preview"),
            20,
            true),
        new LinearLayout.LayoutParams(0, -2, 1));
    // The lambda captures this preview, so enlarge can draw it into a bitmap when no snapshot can
    // be captured.
    TextView enlarge = ServiceSettingsUi.button(
                    activity,
                    CarUi.tr(
                        activity,
                        "\u062a\u0643\u0628\u064a\u0631",
                        "Enlarge"),
                    "settings_preview_enlarge",
                    false,
                    () -> enlarge(activity, preview));
    enlarge.setTextSize(15);
    enlarge.setMinHeight(CarUi.dp(activity, 44));
    InterfaceSettingsTabs.iconLabel(
        activity,
        enlarge,
        CarUi.tr(
            activity,
            "\u062a\u0643\u0628\u064a\u0631",
            "Enlarge"),
        "expand",
        ThemeProfiles.ink(activity));
    previewHeader.addView(
        enlarge,
        new LinearLayout.LayoutParams(-2, -2));
    previewCard.addView(
        previewHeader,
        new LinearLayout.LayoutParams(-1, -2));
    // The height is wrap content, so DashboardPreview.onMeasure decides the frame height from the
    // width it is given.
    LinearLayout.LayoutParams frameParams =
        new LinearLayout.LayoutParams(-1, -2);
    frameParams.topMargin = CarUi.dp(activity, 10);
    previewCard.addView(preview, frameParams);
    // The summary text is set once here and rewritten by refreshFrame after each new snapshot.
    TextView summary = UnifiedSettings.text(
            activity, InterfaceSettingsTabs.summary(activity), 15, false);
    summary.setContentDescription("settings_preview_summary");
    summary.setTextColor(ThemeProfiles.sub(activity));
    summary.setPadding(0, CarUi.dp(activity, 12), 0, CarUi.dp(activity, 3));
    previewCard.addView(
        summary,
        new LinearLayout.LayoutParams(-1, -2));
    // When wide, a width of 0 with weight 1 shares the row with the scroll; when stacked, the card
    // is full width with no weight.
    LinearLayout.LayoutParams previewParams =
        new LinearLayout.LayoutParams(
            wide ? 0 : -1, -2, wide ? 1 : 0);
    // Both placement helpers run before anything is added to the shell, so they can change
    // orientation and the preview params before the branch below uses them.
    PlayerPreviewPlacement.orient(shell, scroll, previewCard, tab);
    PlayerPreviewPlacement.compact(activity, previewHeader, previewParams, tab);
    if (wide) {
      // With the preview's default weight of 1, the options take 1.08/2.08, about 52% of the row,
      // and the preview about 48%.
      shell.addView(
          scroll,
          new LinearLayout.LayoutParams(0, -1, 1.08f));
      previewParams.setMarginStart(CarUi.dp(activity, 12));
      shell.addView(previewCard, previewParams);
    } else {
      // When either helper returns true, the shell does not add previewCard here and holds only
      // the scroll.
      boolean stacked =
          PlaybackSourceSettings.stack(scroll, previewCard, tab)
              || AppearanceModePanel.stackPreview(
                  scroll, previewCard, tab);
      if (!stacked) {
        previewParams.bottomMargin = CarUi.dp(activity, 10);
        shell.addView(previewCard, previewParams);
      }
      // A height of 0 with weight 1 gives the scroll all height left under the preview card.
      shell.addView(
          scroll,
          new LinearLayout.LayoutParams(-1, 0, 1));
    }
    FrameLayout.LayoutParams paneParams = new FrameLayout.LayoutParams(-1, -1);
    paneParams.setMargins(
        CarUi.dp(activity, 8),
        CarUi.dp(activity, 6),
        CarUi.dp(activity, 8),
        CarUi.dp(activity, 6));
    content.addView(shell, paneParams);
  }

  /**
   * Builds a focusable horizontal row: a 40dp icon, a title and status column that fills the
   * leftover width, and a 19dp chevron at the end. The minimum height comes from SettingsSizing in
   * dp.
   */
  static LinearLayout card(
      Activity activity,
      String label,
      String title,
      String status,
      String icon,
      boolean active) {
    LinearLayout card = CarUi.column(activity);
    card.setOrientation(LinearLayout.HORIZONTAL);
    card.setGravity(Gravity.CENTER_VERTICAL);
    card.setMinimumHeight(CarUi.dp(activity, SettingsSizing.height(activity)));
    card.setPaddingRelative(
        CarUi.dp(activity, 14),
        CarUi.dp(activity, 9),
        CarUi.dp(activity, 12),
        CarUi.dp(activity, 9));
    card.setFocusable(true);
    card.setContentDescription(label);
    // The state-list background from select is set before the children are added; the label
    // becomes the content description.
    select(activity, card, active);
    card.addView(
        SettingsStyle.iconView(activity, icon),
        new LinearLayout.LayoutParams(
            CarUi.dp(activity, 40), CarUi.dp(activity, 40)));
    LinearLayout text = CarUi.column(activity);
    text.setPaddingRelative(
        CarUi.dp(activity, 12),
        0,
        CarUi.dp(activity, 9),
        0);
    text.addView(UnifiedSettings.text(activity, title, 24, true));
    TextView description =
        UnifiedSettings.text(activity, status, 15, false);
    description.setTextColor(ThemeProfiles.sub(activity));
    description.setPadding(0, CarUi.dp(activity, 4), 0, 0);
    text.addView(description);
    // A width of 0 with weight 1 lets long titles wrap inside the text column while the chevron
    // keeps its place at the end.
    card.addView(
        text,
        new LinearLayout.LayoutParams(0, -2, 1));
    card.addView(
        new UnifiedSettings.Glyph(activity, "chevron"),
        new LinearLayout.LayoutParams(CarUi.dp(activity, 19), CarUi.dp(activity, 19)));
    return card;
  }

  /**
   * Tries a snapshot capture first. If that returns null, it draws the on-screen preview into a
   * bitmap of its current size. If neither works, for example when the view has not been laid out
   * yet, no dialog opens.
   */
  private static void enlarge(
      Activity activity, View previewView) {
    WeakReference<Dialog> held = zoomDialogs.get(activity);
    Dialog open = held == null ? null : held.get();
    // A repeated tap while the dialog is showing does nothing, so dialogs never stack.
    if (open != null && open.isShowing()) {
      return;
    }
    Bitmap actual =
        SettingsDashboardSnapshot.capture(activity, 1920);
    // The fallback needs a positive size, because Bitmap.createBitmap rejects zero width or
    // height.
    if (actual == null
        && previewView.getWidth() > 0
        && previewView.getHeight() > 0) {
      actual = Bitmap.createBitmap(
          previewView.getWidth(),
          previewView.getHeight(),
          Bitmap.Config.ARGB_8888);
      previewView.draw(new Canvas(actual));
    }
    if (actual == null) {
      return;
    }
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout root = CarUi.column(activity);
    root.setPadding(
        CarUi.dp(activity, 14),
        CarUi.dp(activity, 12),
        CarUi.dp(activity, 14),
        CarUi.dp(activity, 12));
    root.setBackground(surface(activity, false, true));
    root.setContentDescription("settings_preview_zoom");
    ImageView image = new ImageView(activity);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setImageBitmap(actual);
    root.addView(
        image,
        new LinearLayout.LayoutParams(-1, 0, 1));
    root.addView(
        ServiceSettingsUi.button(
            activity,
            CarUi.tr(
                activity,
                "\u0631\u062c\u0648\u0639",
                "Back"),
            "settings_preview_zoom_back",
            false,
            dialog::dismiss));
    dialog.setContentView(root);
    // An effectively final copy is needed for the lambda, since actual is reassigned above.
    Bitmap owned = actual;
    // The entry is removed, and the ImageView is cleared before the bitmap is recycled, so the
    // view never tries to draw a recycled bitmap.
    dialog.setOnDismissListener(ignored -> {
      zoomDialogs.remove(activity);
      image.setImageDrawable(null);
      owned.recycle();
    });
    dialog.show();
    // Stored after show(), so a later tap finds this dialog through isShowing().
    zoomDialogs.put(activity, new WeakReference<>(dialog));
    // Window size is set after show(), at 96% by 92% of the display; a 1920×1080 display gives
    // round(1843.2)=1843 by round(993.6)=994 pixels.
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background leaves only root's surface drawable visible around the
      // content.
      window.setBackgroundDrawableResource(android.R.color.transparent);
      DisplayMetrics metrics =
          activity.getResources().getDisplayMetrics();
      window.setLayout(
          Math.round(metrics.widthPixels * 0.96f),
          Math.round(metrics.heightPixels * 0.92f));
    }
  }

  /**
   * This must run before attach for a preview to appear, since attach checks scroll for this id.
   */
  static void interfaceBody(LinearLayout split, LinearLayout options) {
    options.setId(OPTIONS);
    split.addView(options, new LinearLayout.LayoutParams(-1, -2));
  }

  /** Asks every dashboard preview in the activity to refresh its frame. */
  static void requestPreview(Activity activity) {
    requestPreview(activity.getWindow().getDecorView());
  }

  /**
   * Depth-first walk from the decor view; each preview found merges the request through its own
   * requestFrame, so calling this often is cheap.
   */
  private static void requestPreview(View root) {
    if (root instanceof DashboardPreview) {
      ((DashboardPreview) root).requestFrame();
    } else if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int child = 0; child < group.getChildCount(); child++) {
        requestPreview(group.getChildAt(child));
      }
    }
  }

  /**
   * On the split path, returns the shell's first direct ScrollView child; if none is found, the
   * shell itself is returned. Otherwise it returns content's first child, which is null when
   * content is empty.
   */
  static View scrollView(FrameLayout content) {
    View first = content.getChildAt(0);
    if (first instanceof LinearLayout && first.findViewById(OPTIONS) != null) {
      LinearLayout split = (LinearLayout) first;
      for (int i = 0; i < split.getChildCount(); i++) {
        if (split.getChildAt(i) instanceof ScrollView) {
          return split.getChildAt(i);
        }
      }
    }
    return first;
  }

  /**
   * StateListDrawable uses the first state that matches, so pressed and focused must come before
   * the empty catch-all. Only that default state reflects active; a focused inactive card still
   * draws the active surface.
   */
  static void select(Activity activity, View card, boolean active) {
    StateListDrawable state = new StateListDrawable();
    state.addState(
        new int[] {android.R.attr.state_pressed},
        surface(activity, true, true));
    state.addState(
        new int[] {android.R.attr.state_focused},
        surface(activity, true, true));
    state.addState(
        new int[] {},
        surface(activity, active, true));
    card.setBackground(state);
    card.setSelected(active);
  }

  /**
   * The input flag is passed through by callers, but the result depends only on active.
   */
  static GradientDrawable surface(
      Context context, boolean active, boolean input) {
    return SettingsStyle.surface(context, active);
  }

  /**
   * True when the current configuration is at least 600dp wide.
   */
  static boolean wide(Activity activity) {
    return activity
            .getResources()
            .getConfiguration()
            .screenWidthDp
        >= 600;
  }

  /**
   * Draws a miniature control on a 115×39 design grid, stretched on each axis to the view. Audio
   * mode draws a slider track filled from 29 to 69, with a knob, a play mark and a speaker. The
   * other mode draws an upper-half arc with a 76° highlighted part, the text "80" and a car
   * symbol.
   */
  static final class Sample extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean audio;
    Sample(Context context, boolean audio) {
      super(context);
      this.audio = audio;
      setImportantForAccessibility(
          View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      setBackground(surface(context, false, false));
    }
    @Override protected void onDraw(Canvas canvas) {
      canvas.save();
      // Scaling is not uniform: a 230×78 view scales both axes by 2, but other aspect ratios
      // stretch the strokes and text.
      canvas.scale(getWidth() / 115f, getHeight() / 39f);
      int ink = ThemeProfiles.ink(getContext());
      int off = ThemeProfiles.day(getContext()) ? 0xFF19765F : 0xFF82EFC6;
      paint.setColor(ThemeProfiles.sub(getContext()));
      paint.setStrokeWidth(3);
      paint.setStrokeCap(Paint.Cap.ROUND);
      if (audio) {
        canvas.drawLine(29, 20, 87, 20, paint);
        paint.setColor(off);
        canvas.drawLine(29, 20, 69, 20, paint);
        paint.setColor(ink);
        canvas.drawCircle(70, 20, 3, paint);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(12);
        CardStyle.text(canvas, "\u25b6", 8, 24, paint);
        UiSymbols.draw(
            getContext(), canvas, "speaker", 102, 20, 13, ink);
      } else {
        paint.setStyle(Paint.Style.STROKE);
        // A start of 180 and a sweep of 180 trace the upper half of the oval; the highlight below
        // covers its first 76° from the left.
        canvas.drawArc(12, 6, 72, 64, 180, 180, false, paint);
        paint.setColor(off);
        canvas.drawArc(12, 6, 72, 64, 180, 76, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ink);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(13);
        CardStyle.text(canvas, "80", 34, 28, paint);
        UiSymbols.draw(
            getContext(), canvas, "car", 95, 20, 22, ink);
      }
      canvas.restore();
    }
  }

  /** Shows a captured dashboard snapshot, or a drawn sample until one is available. */
  static final class DashboardPreview extends View {
    /**
     * p and r are reused by every drawing helper to avoid allocating per frame. box, image and
     * drawSample overwrite r, so its value never carries across calls.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF r = new RectF();
    private final SharedPreferences prefs;
    /**
     * Read once in the constructor; a later change to the style preference is not seen by this
     * view.
     */
    private final boolean ready;
    private final boolean focus;
    /**
     * The latest snapshot, owned by this view; it is recycled when a newer one replaces it or when
     * the view detaches.
     */
    private Bitmap actual;
    /**
     * True from scheduling until refreshFrame starts, so repeated requestFrame calls in that
     * window are dropped.
     */
    private boolean framePending;
    /**
     * The flag is cleared first, so changes made during the capture can schedule another refresh.
     * A null capture keeps the previous bitmap, or the drawn sample if there was none. The layout
     * is requested only when the size changes, because onMeasure takes its ratio from the bitmap.
     * The old bitmap is recycled only after the swap.
     */
    private final Runnable refreshFrame = () -> {
      framePending = false;
      Bitmap next = SettingsDashboardSnapshot.capture(
          getContext(), SettingsDashboardSnapshot.fitWidth(this, 960));
      if (next != null) {
        Bitmap old = actual;
        actual = next;
        if (old == null ||
            old.getWidth() != next.getWidth()
            || old.getHeight() != next.getHeight()) {
          requestLayout();
        }
        if (old != null) {
          old.recycle();
        }
      }
      // The summary is a sibling in the same preview card, found by the description set in attach,
      // and its text is rebuilt here.
      if (getParent() instanceof ViewGroup && getContext() instanceof Activity) {
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
          View child = parent.getChildAt(i);
          if (child instanceof TextView &&
              "settings_preview_summary".equals(
                  child.getContentDescription())) {
            ((TextView) child).setText(InterfaceSettingsTabs.summary(
                (Activity) getContext()));
          }
        }
      }
      invalidate();
    };
    /**
     * Changes are ignored while SettingsDashboardSnapshot.capturing is set. A null key still
     * refreshes, and only keys that SettingsChanges.background accepts are skipped.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener colors =
        (preferences, key) -> {
          if (SettingsDashboardSnapshot.capturing) {
            return;
          }
          if (key == null || !SettingsChanges.background(key)) {
            requestFrame();
          }
        };
    /**
     * Loaded lazily, only once, by loadSample.
     */
    private Bitmap road, vehicle, badge;
    private PlayerDesigns.Frame samplePlayer;
    private boolean loaded;
    private int ink;
    /**
     * Focus mode and the ready style are fixed for the life of the view.
     */
    DashboardPreview(Activity activity) {
      super(activity);
      setContentDescription("settings_preview_frame");
      prefs = UnifiedSettings.prefs(activity);
      focus = FocusMode.active(activity);
      ready = "ready".equals(
          prefs.getString("style", "sport"));
    }

    /**
     * Does nothing when the box has zero or negative height. The label baseline sits at y1 +
     * min(24, 0.64×height); a 102-tall box puts it 24 below the top.
     */
    private void box(
        Canvas c,
        float x1,
        float y1,
        float x2,
        float y2,
        String label,
        int textSize) {
      if (y2 <= y1) {
        return;
      }
      r.set(x1, y1, x2, y2);
      CardSurfaces.draw(getContext(), c, r, 9f);
      label(c, label, r.centerX(), y1 + Math.min(24f, r.height() * 0.64f),
          textSize, ink);
    }

    /**
     * "sensor" and "sensors" share a title; any other value, including the "driving" default, gets
     * the driving data title.
     */
    private String cardTitle(String choice) {
      switch (choice) {
        case "prayer":
          return CarUi.tr(
              getContext(),
              "\u0623\u0648\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0627\u0629",
              "Prayer times");
        case "prayer_next":
          return CarUi.tr(
              getContext(),
              "\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u062f\u0645\u0629",
              "Next prayer");
        case "dhikr_next":
          return CarUi.tr(
              getContext(),
              "\u062f\u0639\u0627\u0621 \u0648\u0627\u0644\u0635\u0644\u0627\u0629 \u0627\u0644\u0642\u0627\u062f\u0645\u0629",
              "Dua & next prayer");
        case "dhikr":
          return CarUi.tr(
              getContext(),
              "\u0631\u0628\u0650\u0651 \u0632\u062f\u0646\u064a \u0639\u0644\u0645\u064b\u0627",
              "My Lord, increase me in knowledge");
        case "trip":
          return CarUi.tr(
              getContext(),
              "\u0645\u0644\u062e\u0635 \u0627\u0644\u0631\u062d\u0644\u0629",
              "Trip summary");
        case "team":
          return CarUi.tr(
              getContext(),
              "\u0627\u0644\u0645\u0628\u0627\u0631\u064a\u0627\u062a",
              "Matches");
        case "weather":
          return CarUi.tr(
              getContext(),
              "\u0627\u0644\u0637\u0642\u0633",
              "Weather");
        case "sensor":
        case "sensors":
          return CarUi.tr(
              getContext(),
              "\u0627\u0644\u062d\u0633\u0627\u0633\u0627\u062a",
              "Sensors");
        default:
          return CarUi.tr(
              getContext(),
              "\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0642\u064a\u0627\u062f\u0629",
              "Driving data");
      }
    }

    /**
     * Fits the bitmap inside the box, keeping its aspect ratio, and centers it. A 200×100 bitmap
     * in the 94×72 box at 253,141 scales by min(0.47, 0.72)=0.47, giving 94×47 from y 153.5 to
     * 200.5.
     */
    private void image(Canvas c, Bitmap b, float x1, float y1, float x2, float y2) {
      if (b == null || y2 <= y1) {
        return;
      }
      float s = Math.min((x2 - x1) / b.getWidth(), (y2 - y1) / b.getHeight());
      float cx = (x1 + x2) / 2, cy = (y1 + y2) / 2;
      float w = b.getWidth() * s / 2, h = b.getHeight() * s / 2;
      r.set(cx - w, cy - h, cx + w, cy + h);
      // Opaque white keeps the bitmap from picking up the alpha of an earlier paint color.
      p.setColor(0xffffffff);
      c.drawBitmap(b, null, r, p);
    }

    private void label(Canvas c, String text, float x, float y, int size, int color) {
      p.setColor(color);
      p.setTextAlign(Paint.Align.CENTER);
      p.setTextSize(size);
      p.setTypeface(ReadyThemes.font(getContext(), true));
      CardStyle.text(c, text, x, y, p);
    }

    /**
     * The loaded latch means the first call's live flag decides everything. A wallpaper thumbnail
     * fallback and a vehicle without a chosen brand happen only if that first draw was full.
     */
    private void loadSample(boolean live) {
      if (loaded) {
        return;
      }
      loaded = true;
      Context context = getContext();
      String key = focus
          ? FocusSettings.wallpaper(context)
          : RoadScenes.dashboardKey(context);
      Bitmap road = WallpaperStore.bitmap(context, key);
      this.road = live && road == null && RoadScenes.scene(key)
          ? RoadScenes.thumbnail(context, key + ".webp")
          : road;
      boolean options = prefs.getBoolean(
          "startup_brand_selected", false);
      vehicle = !focus && (options || live)
          ? HereBridge.decodeDashboardAsset(
              context, VehicleSupport.asset(context))
          : null;
      badge = options
          && prefs.getBoolean("header_show_brand", true)
          && (!focus || FocusSettings.extras(context))
          ? BrandArtwork.bitmap(
              context,
              prefs.getString(
                  "brand",
                  "mycar"))
          : null;
    }

    /**
     * Lays out a fixed 600×300 design space, scaled uniformly and centered. A 900×300 target gives
     * scale 1 and a 150 offset on each side. A zero-sized target returns before anything is
     * loaded.
     */
    void drawSample(Canvas canvas, int width, int height, boolean full) {
      float scale = Math.min(width / 600f, height / 300f);
      if (scale <= 0) {
        return;
      }
      loadSample(full);
      canvas.save();
      canvas.translate((width - 600 * scale) / 2,
          (height - 300 * scale) / 2);
      canvas.scale(scale, scale);
      canvas.clipRect(0, 0, 600, 300);
      boolean day = ThemeProfiles.day(getContext());
      // Stored in the field because box and label read it.
      ink = ThemeProfiles.ink(getContext());
      int accent = ready
          ? ReadyThemes.accent(getContext())
          : UnifiedSettings.accent();
      int drawingAccent = full
          ? DayContrast.accent(getContext(), accent)
          : accent;
      p.setColor(day ? 0xFFEAF3F0 : 0xFF041519);
      canvas.drawRect(0, 0, 600, 300, p);
      if (road != null) {
        // Scaling by the larger factor covers the whole 600×300 area; the clip above trims the
        // overflow.
        float s = Math.max(600f / road.getWidth(), 300f / road.getHeight());
        float w = road.getWidth() * s, h = road.getHeight() * s;
        r.set((600 - w) / 2, (300 - h) / 2, (600 + w) / 2, (300 + h) / 2);
        p.setColor(0xffffffff);
        canvas.drawBitmap(road, null, r, p);
        // A day theme in thumbnail mode, or when DayContrast.fixed holds, gets a light overlay.
        // Otherwise wp_dim values 1, 2 and anything else choose the overlay alpha.
        int dim = prefs.getInt("wp_dim", 0);
        p.setColor(day && (!full || DayContrast.fixed(getContext())) ? 0xDDEAF3F0
            : dim == 1 ? 0xB8041519 : dim == 2
                ? 0x55041519 : 0x88041519);
        canvas.drawRect(0, 0, 600, 300, p);
      }
      // The two arrays are parallel. Index 0 has an empty key and is always drawn, because the
      // visibility test applies only when i > 0.
      String[] symbols = {"gear", "wifi", "bluetooth", "pin", "map"};
      String[] keys = {"", "header_show_wifi", "header_show_bluetooth",
          "header_show_location", "center_switch_visible"};
      // header_size is clamped to 0..2, giving cells of 22, 26 or 30. Each icon advances by
      // cell+5, and drawing stops before any cell would pass x 245.
      float cell = Math.max(0, Math.min(2, prefs.getInt("header_size", 0))) * 4 + 22;
      float x = 10f;
      for (int i = 0; i < symbols.length; i++) {
        if (i > 0 && (focus && !FocusSettings.extras(getContext())
            || !prefs.getBoolean(keys[i], true))) {
          continue;
        }
        if (x + cell > 245f) {
          break;
        }
        r.set(x, 5, x + cell, cell + 5);
        int style = ShortcutIcons.style(getContext());
        if (style == 0) {
          CardSurfaces.drawDecor(getContext(), canvas, r, 5f);
        }
        ShortcutIcons.drawStyled(getContext(), canvas, symbols[i],
            r.centerX(), r.centerY(),
            (style == 0 ? 0.55f : 0.66f) * cell
                * ShortcutOptions.scale(getContext()),
            DeviceConnections.indicator(getContext(), i, ink), style);
        x += cell + 5;
      }
      image(canvas, badge, 546, 5, 590, 31);
      boolean statusesVisible = focus
          ? FocusSettings.weather(getContext())
          : prefs.getBoolean("show_weather", true);
      if (statusesVisible) {
          UiSymbols.draw(getContext(), canvas, "sun", 281, 17, 12, drawingAccent);
          label(canvas, "\u2014\u00b0", 312, 21, 13, ink);
      }
      boolean music = focus
          ? FocusSettings.player(getContext()) : MediaPreference.show(
          getContext(), !ready || prefs.getBoolean(
              "ready_show_player", true));
      boolean dock = !focus && (!ready || prefs.getBoolean(
          "ready_show_dock", true));
      // The dock takes the strip from 262 to 294, and the player takes 38 above the content
      // bottom. With both shown, the cards end at 222 and the player spans 226 to 256.
      float bottom = dock ? 260 : 294;
      float cardBottom = music ? bottom - 38 : bottom;
      // The sport gauge replaces the arc gauge only outside focus mode and the ready style; focus
      // mode shows the arc gauge only when FocusSettings.speed allows it.
      boolean sportPreference = !focus && !ready && SportGauge.active(getContext());
      if (sportPreference) {
        r.set(158, 39, 442, cardBottom);
        SportGauge.drawDisplay(this, canvas, r, 0, prefs.getBoolean(
            "mph", false), "0", false);
        image(canvas, vehicle, 253, 141, 347, Math.min(213f, cardBottom - 4));
      } else if (!focus || FocusSettings.speed(getContext())) {
        int token = 0;
        // openGauge runs only for full renders, and closeGauge in the finally block keeps the pair
        // balanced even if drawing throws.
        if (full) {
          token = DayContrast.openGauge(
              this, canvas, 209, 42, 391, Math.min(cardBottom, 224), road);
        }
        try {
          if (!focus || FocusSettings.arc(getContext())) {
            p.setColor(!full
                ? FullColorSettings.lineForView(this, drawingAccent)
                : drawingAccent);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2);
            // Starting at 144° and sweeping 252° ends at 36°, leaving a 108° gap centered at the
            // bottom, since Android angles run clockwise from the right.
            canvas.drawArc(209, 42, 391, 224, 144, 252, false, p);
            p.setStyle(Paint.Style.FILL);
          }
          int gauge = DayContrast.gaugeInk(ink);
          label(canvas, "0", 300, 113, 44, gauge);
          label(canvas, DistanceUnits.label(getContext(),
              "\u0643\u0645/\u0633", "km/h"), 300, 132, 14, gauge);
        } finally {
          if (full) {
            DayContrast.closeGauge(token);
          }
        }
        image(canvas, vehicle, 253, 141, 347, Math.min(213f, cardBottom - 4));
      }
      // In the ready style, the clock follows ready_show_clock; in the other style it always
      // shows, and focus mode never shows it.
      if (!focus && (!ready || prefs.getBoolean(
          "ready_show_clock", true))) {
        RectF clockRect = new RectF(10, 50, 158, 111);
        StyledCards.clockSurface(this, canvas, clockRect);
        StyledCards.drawClock(this, canvas, getContext(),
            clockRect, false, false);
      }
      // Focus mode shows at most one right-hand card, chosen by FocusSettings.card. Otherwise the
      // left and right cards follow the style's own choices, and "none" hides a side.
      if (focus || !DashboardChoices.cardsEnabled(getContext())) {
        if (focus && !"none".equals(FocusSettings.card(getContext()))) {
          box(canvas, 442, 68, 590, cardBottom,
              cardTitle(FocusSettings.card(getContext())), 14);
        }
      } else {
        String left = ready ? DashboardChoices.readyLeftChoice(getContext())
            : prefs.getString("center_left_sport", "weather");
        if (!"none".equals(left)) {
          box(canvas, 10, 120, 158, cardBottom, cardTitle(left), 14);
        }
        String right = ready ? DashboardChoices.readyRightChoice(getContext())
            : prefs.getString("side_card", "driving");
        if (!"none".equals(right)) {
          box(canvas, 442, 50, 590, cardBottom, cardTitle(right), 14);
        }
      }
      // Full renders paint the selected player design. Thumbnails draw a plain box with a music
      // symbol and text controls.
      if (music) {
        if (full) {
          if (samplePlayer == null) {
            samplePlayer = new PlayerDesigns.Frame();
          }
          r.set(10, cardBottom + 4, 590, cardBottom + 34);
          samplePlayer.paint(
              this, canvas, r, PlayerDesigns.design(getContext()),
              PlayerDesigns.mode(getContext()), true, false);
        } else {
          box(canvas, 10, cardBottom + 4, 590, cardBottom + 34, "", 14);
          UiSymbols.draw(getContext(), canvas, "music", 563, cardBottom + 19,
              17, ControlColors.buttons(getContext()));
          label(canvas, "\u25c0      \u25b6      \u25b6|", 300,
              cardBottom + 24, 17, ink);
        }
      }
      if (dock) {
        r.set(10, 262, 590, 294);
        AppDock.render(this, canvas, r, false);
      }
      canvas.restore();
    }

    /**
     * Registering here and unregistering on detach keeps the listener alive only while the view is
     * on screen; the first snapshot is requested right away.
     */
    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      prefs.registerOnSharedPreferenceChangeListener(colors);
      requestFrame();
    }

    /**
     * Pending work is cancelled and the snapshot is recycled, so a later reattach shows the sample
     * until a new capture arrives.
     */
    @Override protected void onDetachedFromWindow() {
      prefs.unregisterOnSharedPreferenceChangeListener(colors);
      removeCallbacks(refreshFrame);
      framePending = false;
      if (actual != null) {
        actual.recycle();
        actual = null;
      }
      super.onDetachedFromWindow();
    }

    /**
     * Fits the snapshot in the center of the view, then lets SlotPresentation mark its bounds.
     * With no snapshot, draws the sample in thumbnail mode.
     */
    @Override protected void onDraw(Canvas c) {
      if (actual != null) {
        float scale = Math.min(
            getWidth() / (float) actual.getWidth(),
            getHeight() / (float) actual.getHeight());
        float width = actual.getWidth() * scale;
        float height = actual.getHeight() * scale;
        r.set(
            (getWidth() - width) / 2,
            (getHeight() - height) / 2,
            (getWidth() + width) / 2,
            (getHeight() + height) / 2);
        p.setColor(0xffffffff);
        c.drawBitmap(actual, null, r, p);
        SlotPresentation.mark(this, c, r);
        return;
      }
      drawSample(c, getWidth(), getHeight(), false);
    }

    /**
     * Height is width divided by the aspect ratio, capped at 65% of screen height on screens 600dp
     * or wider and 30% otherwise. Without a snapshot, the ratio is never below 1. Example: a
     * 1000px width on a 960×600dp screen gives 625, capped at dp(390).
     */
    @Override protected void onMeasure(int wSpec, int hSpec) {
      int w = MeasureSpec.getSize(wSpec);
      Configuration config = getResources().getConfiguration();
      float ratio = actual != null
          ? actual.getWidth() / (float) actual.getHeight()
          : Math.max(1f, config.screenWidthDp
              / (float) Math.max(1, config.screenHeightDp));
      int h = Math.min(
          Math.round(w / ratio),
          CarUi.dp(getContext(), config.screenHeightDp
              * (config.screenWidthDp >= 600 ? 0.65f : 0.30f)));
      setMeasuredDimension(resolveSize(w, wSpec), resolveSize(h, hSpec));
    }

    /** Coalesces snapshot work when several settings change together. */
    void requestFrame() {
      // Detached views ignore the request; SystemHealth.preview is handed refreshFrame while the
      // flag blocks duplicates.
      if (!isAttachedToWindow() || framePending) {
        return;
      }
      framePending = true;
      SystemHealth.preview(this, refreshFrame);
    }

    /** Replaces any pending refresh with one on the next animation frame. */
    void requestPlayerFrame() {
      // Setting framePending also drops requestFrame calls until this posted refresh runs.
      if (isAttachedToWindow()) {
        removeCallbacks(refreshFrame);
        framePending = true;
        postOnAnimation(refreshFrame);
      }
    }

  }
}
