/*
 * Rebuilds the general settings page into titled sections by pulling existing rows out of the
 * parent column by tag or content description and re-adding them under new section columns, next
 * to newly built action rows and collapsible panels. Each section is appended to the parent as
 * soon as it is created, so sections appear in the order arrange builds them, below any rows that
 * were never moved. Rows that are not found are skipped, except that a Wi-Fi row is created when
 * none exists. Collapsible panels start hidden and build their content the first time they open.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/** Groups the general settings rows and panels into titled sections. */
final class SystemSections {
  private final Activity activity;
  /**
   * Both the source of the existing rows that take removes and the destination of every new
   * section.
   */
  private final LinearLayout parent;

  private SystemSections(Activity activity, LinearLayout parent) {
    this.activity = activity;
    this.parent = parent;
  }

  /**
   * Uses a one-shot instance so the helpers share the activity and parent without passing them
   * around.
   */
  static void arrange(Activity activity, LinearLayout parent) {
    new SystemSections(activity, parent).arrange();
  }

  /**
   * Order matters here: each section call appends at the end of parent, and each move takes the
   * row out of parent before placing it in a section.
   */
  private void arrange() {
    LinearLayout network = section("الاتصال والصلاحيات", "Connections & permissions");
    action(network, "system_bluetooth", "البلوتوث", "Bluetooth", "bluetooth", "ضبط", "Settings",
        () -> SettingsLanding.activate(activity, 2, "bluetooth"));
    ProjectionSettings.add(activity, network);
    // move returns false only when no row with that id exists, so the fallback row is built only
    // then and never duplicates an existing one.
    if (!move("wifi_settings", network)) {
      action(network, "wifi_settings", "إعدادات Wi\u2011Fi", "Wi-Fi settings", "wifi", "فتح", "Open",
          () -> UnifiedSettings.open(activity, new Intent(Settings.ACTION_WIFI_SETTINGS)));
    }
    move("settings_group_permissions", network);

    LinearLayout observed = section("العرض والتشغيل", "Display & startup");
    // mainColumn gathers the performance row and the moved rows so that addTiles can repack them
    // into tiles, while systemSwitches receives the performance options panel so it opens below
    // the tiles rather than inside one.
    LinearLayout mainColumn = CarUi.column(activity);
    LinearLayout systemSwitches = CarUi.column(activity);
    performance(mainColumn, systemSwitches);
    move("language", mainColumn);
    move("default_home", mainColumn);
    move("restore_home", mainColumn);
    // addTiles empties mainColumn, which is why mainColumn itself is never added to a section.
    addTiles(observed, mainColumn);
    move("system_sizing_panel", observed);
    CarUi.add(observed, systemSwitches);
    moveSwitch("keep_on", observed);
    moveSwitch("boot", observed);
    moveSwitch("auto_wifi", observed);

    LinearLayout diagnostics = section("الفحص والدعم", "Tests & support");
    action(diagnostics, "receiver_gps", "اختبار إشارة GPS", "Test GPS signal", "pin", "اختبار", "Test",
        () -> GpsTestUi.show(activity));
    // Group and parent are the same column, so the hidden panel sits directly below the
    // troubleshooting row.
    expand(diagnostics, diagnostics, "system_troubleshooting", "حلول المشاكل", "Troubleshooting", "phone",
        target -> SystemHealth.helpContents(activity, target));
    action(diagnostics, "crash_report", "إرسال تقرير تعطّل", "Send crash report", "bell", "فتح", "Open",
        () -> CrashReport.open(activity));

    LinearLayout app = section("ملفات التطبيق", "App files");
    move("asset_files", app);
    move("about", app);
    // Added to parent rather than to a section, so it follows the last section.
    action(parent, "system_development", "دعم تطوير التطبيق", "Support development", "car", "عرض", "View",
        this::showDevelopmentQr);
  }

  /**
   * Builds the column, adds its title first, and attaches it to parent before returning it so that
   * callers only fill it.
   */
  private LinearLayout section(String arabic, String english) {
    LinearLayout layout = CarUi.column(activity);
    TextView title = UnifiedSettings.text(activity, tr(arabic, english), 19, true);
    title.setPaddingRelative(CarUi.dp(activity, 8), CarUi.dp(activity, 12), CarUi.dp(activity, 8), CarUi.dp(activity, 5));
    layout.addView(title);
    CarUi.add(parent, layout);
    return layout;
  }

  private void performance(LinearLayout parent, LinearLayout switches) {
    String[] labels = {tr("تلقائي", "Auto"), tr("عادي", "Normal"), tr("خفيف", "Light")};
    SharedPreferences preferences = UnifiedSettings.prefs(activity);
    // A missing or out-of-range stored value falls back to 0, the first label; for example, a
    // stored 5 is shown as the first option.
    int mode = preferences.getInt("receiver_performance_mode", 0);
    if (mode < 0 || mode >= labels.length) mode = 0;
    LinearLayout value = (LinearLayout) UnifiedSettings.valueControl(activity, labels[mode]);
    // Relies on the value control's second child being its text, which is updated on each choice
    // so the row summary follows the saved mode without rebuilding.
    TextView label = (TextView) value.getChildAt(1);
    // An effectively final copy of mode, because mode may be reassigned above and the lambda needs
    // a fixed value.
    int selected = mode;
    LinearLayout panel = expandable(parent, switches, "system_performance",
        "أداء الواجهة", "Interface performance", value, target -> {
          target.addView(ServiceSettingsUi.choices(activity, "receiver_perf", labels, selected, chosen -> {
            ServiceSettingsUi.save(activity, () -> UnifiedSettings.prefs(activity).edit()
                .putInt("receiver_performance_mode", chosen).apply());
            label.setText(labels[chosen]);
          }));
          ServiceSettingsUi.note(activity, target,
              "يخفف الوضع التلقائي الحركة والمعاينة عند ضغط الذاكرة أو ارتفاع الحرارة.",
              "Auto reduces motion and preview work under memory or thermal pressure.");
        });
    panel.setContentDescription("system_performance_options");
  }

  private void action(LinearLayout target, String id, String arabic, String english, String icon,
      String actionArabic, String actionEnglish, Runnable select) {
    UnifiedSettings.action(activity, target, id, tr(arabic, english), icon,
        tr(actionArabic, actionEnglish), select);
  }

  /**
   * The row goes into group and the hidden panel into parent, which lets the panel be placed away
   * from its row; the returned panel can then be tagged by the caller.
   */
  private LinearLayout expandable(
      LinearLayout group,
      LinearLayout parent,
      String id,
      String arabic,
      String english,
      View value,
      Consumer<LinearLayout> builder
  ) {
    LinearLayout panel = CarUi.column(activity);
    panel.setVisibility(View.GONE);
    UnifiedSettings.add(activity, group, UnifiedSettings.row(activity, id, tr(arabic, english), "gauge",
        value, () -> toggle(panel, builder)));
    CarUi.add(parent, panel);
    return panel;
  }

  private void expand(LinearLayout group, LinearLayout parent, String id, String arabic, String english,
      String icon, Consumer<LinearLayout> builder) {
    LinearLayout panel = CarUi.column(activity);
    panel.setVisibility(View.GONE);
    action(group, id, arabic, english, icon, "عرض", "Show", () -> toggle(panel, builder));
    CarUi.add(parent, panel);
  }

  /**
   * Hides a visible panel; otherwise it builds the panel if it is empty, shows it, and then asks
   * its ancestors to scroll it into view.
   */
  private static void toggle(LinearLayout panel, Consumer<LinearLayout> builder) {
    if (panel.getVisibility() == View.VISIBLE) {
      panel.setVisibility(View.GONE);
      return;
    }
    // Panel contents are built lazily on first expansion.
    if (panel.getChildCount() == 0) builder.accept(panel);
    panel.setVisibility(View.VISIBLE);
    // Posted so that it runs after layout, when width and height are real; the height is capped at
    // 160dp so only the top of a tall panel is requested and its row stays in view.
    panel.post(() -> panel.requestRectangleOnScreen(new Rect(0, 0, panel.getWidth(),
        Math.min(panel.getHeight(), CarUi.dp(panel.getContext(), 160))), false));
  }

  private boolean move(String id, LinearLayout target) {
    View view = take(id);
    if (view == null) return false;
    // Keeps the layout params from the old parent so that sizing set there carries over.
    target.addView(view, view.getLayoutParams());
    return true;
  }

  private void moveSwitch(String id, LinearLayout target) {
    View row = take(id);
    if (row == null) return;
    row.setMinimumHeight(CarUi.dp(activity, 55));
    ViewGroup.LayoutParams params = row.getLayoutParams();
    // Forces wrap_content so a fixed height from the old layout cannot clip the row; the same
    // params object is changed in place.
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    target.addView(row, params);
  }

  private void addTiles(LinearLayout target, LinearLayout source) {
    Configuration configuration = activity.getResources().getConfiguration();
    // Two tiles per line only when the screen is at least 720dp wide and the font scale is below
    // 1.3.
    boolean large = configuration.screenWidthDp >= 720 && configuration.fontScale < 1.3f;
    while (source.getChildCount() > 0) {
      LinearLayout line = CarUi.column(activity);
      line.setOrientation(LinearLayout.HORIZONTAL);
      line.setBaselineAligned(false);
      // With a weight sum of 2, a lone tile of weight 1 takes half the width instead of stretching
      // across the line.
      if (large) line.setWeightSum(2f);
      int count = Math.min(large ? 2 : 1, source.getChildCount());
      for (int index = 0; index < count; index++) {
        // Always takes index 0 because removeViewAt shifts the remaining children forward; each
        // pass removes at least one child, so the loop ends.
        View row = source.getChildAt(0);
        source.removeViewAt(0);
        row.setMinimumHeight(CarUi.dp(activity, 84));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // The second tile gets an 8dp gutter. A lone last tile on a large screen gets the same 8dp
        // at its end so its width matches the tiles above: both get (line width − 8dp) / 2.
        if (index > 0) params.setMarginStart(CarUi.dp(activity, 8));
        else if (large && count == 1) params.setMarginEnd(CarUi.dp(activity, 8));
        line.addView(row, params);
      }
      CarUi.add(target, line);
    }
  }

  private void showDevelopmentQr() {
    LinearLayout content = CarUi.column(activity);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    Bitmap image = null;
    try (InputStream input = activity.getAssets().open("support_development_qr.png")) {
      // decodeStream can also return null for data it cannot decode, so image stays null and the
      // fallback caption is shown as it is for a read error.
      image = BitmapFactory.decodeStream(input);
    } catch (IOException exception) {
      Log.w("MyCarSupport", "Support QR unavailable", exception);
    }
    String label = tr("امسح الرمز من جوالك", "Scan with your phone");
    if (image != null) {
      ImageView qr = new ImageView(activity);
      BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), image);
      // Keeps the QR modules sharp when the image is enlarged.
      drawable.setFilterBitmap(false);
      qr.setImageDrawable(drawable);
      qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
      qr.setContentDescription(label);
      Configuration configuration = activity.getResources().getConfiguration();
      // The side is the smaller of width − 64 and height − 136 dp, bounded to 96–224. For example,
      // 800×480 gives min(736, 344) = 344, capped to 224; 400×200 gives 64, raised to 96.
      int size = CarUi.dp(activity, Math.max(96, Math.min(224,
          Math.min(configuration.screenWidthDp - 64, configuration.screenHeightDp - 136))));
      content.addView(qr, new LinearLayout.LayoutParams(size, size));
    }
    TextView caption = UnifiedSettings.text(activity,
        image == null ? tr("تعذّر عرض الباركود", "QR code unavailable") : label, 14, false);
    caption.setGravity(Gravity.CENTER);
    CarUi.add(content, caption);
    CarUi.add(content, ServiceSettingsUi.button(activity, tr("فتح رابط الدعم", "Open support link"),
        "support_development_open", false, () -> SupportSettingsUi.open(activity)));
    CarUi.dialog(activity, tr("دعم تطوير التطبيق", "Support development"), content);
  }

  /**
   * Returns the direct child of parent that contains the view matching id, removing it from
   * parent, or null.
   */
  private View take(String id) {
    View row = SystemUpdateOrder.find(parent, id);
    if (row == null) return null;
    // Climb to the direct child of the parent that contains the found view.
    while (row.getParent() instanceof ViewGroup && row.getParent() != parent) row = (View) row.getParent();
    // When the match is parent itself, the climb passes above parent, so this check returns null
    // instead of removing the wrong view.
    if (row.getParent() != parent) return null;
    parent.removeView(row);
    return row;
  }

  private String tr(String arabic, String english) {
    return CarUi.tr(activity, arabic, english);
  }
}
