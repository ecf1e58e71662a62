/*
 * Keeps VIP player-cover settings (finish, motion speed, shine and a motion switch) as ints under
 * separate day and night keys. Renderers call finish, light, motion and phase per frame, and each
 * falls back to the plain default when the VIP feature is unavailable. add builds the editor
 * section. While that section stays attached, the dashboard preview and snapshot captures follow
 * the tab picked there instead of the current theme.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.lang.ref.WeakReference;
import java.util.function.IntConsumer;

final class VipCoverOptions {
  private static final String PREFIX = "vip_cover_";
  private static final float[] SPEEDS = {0.60f, 1.0f, 1.5f};
  private static final int[] LEVELS = {95, 165, 255};
  /**
   * Held weakly, so this static does not keep a closed screen's layout alive; a cleared or
   * detached reference means no editor is shown.
   */
  private static WeakReference<LinearLayout> editing = new WeakReference<>(null);

  private static boolean editDay;

  /**
   * The ternary binds after the whole && chain, so editDay applies only when the editor is
   * attached and the frame is the preview or a snapshot is capturing.
   */
  private static boolean day(PlayerDesigns.Frame frame) {
    View view = editing.get();
    return view != null && view.isAttachedToWindow()
        && (frame.view instanceof SettingsLayout.DashboardPreview || SettingsDashboardSnapshot.capturing)
        ? editDay : ThemeProfiles.day(frame.ctx);
  }

  static int finish(PlayerDesigns.Frame frame, int fallback) {
    if (!VipFeatureAccess.existingFeature(frame.ctx)) return fallback;
    // A missing key reads -1, meaning General, and returns fallback; a stored 7 clamps to 3.
    int value = value(UnifiedSettings.prefs(frame.ctx), day(frame), "finish", -1, -1, 3);
    return value >= 0 ? value : fallback;
  }
  private static String key(boolean day, String name) {
    return PREFIX + (day ? "day_" : "night_") + name;
  }
  static int light(PlayerDesigns.Frame frame) {
    if (!VipFeatureAccess.existingFeature(frame.ctx)) return 255;
    // Unset profiles use index 2, the full level 255.
    return LEVELS[value(UnifiedSettings.prefs(frame.ctx), day(frame), "light", 2, 0, 2)];
  }
  static boolean motion(PlayerDesigns.Frame frame) {
    return frame.motion && (!VipFeatureAccess.existingFeature(frame.ctx)
        || value(UnifiedSettings.prefs(frame.ctx), day(frame), "motion", 1, 0, 1) == 1);
  }
  static float phase(PlayerDesigns.Frame frame) {
    if (!VipFeatureAccess.existingFeature(frame.ctx)) return frame.phase;
    int mode = value(UnifiedSettings.prefs(frame.ctx), day(frame), "speed", 1, 0, 2);
    // Seconds within a two-minute window times speed: uptime 125000 ms gives cycle 5000, so Fast
    // returns 7.5; the value drops back to 0 every 120 s.
    long cycle = SystemClock.uptimeMillis() % 120_000L;
    return cycle * 0.001f * SPEEDS[mode];
  }
  private static int value(SharedPreferences prefs, boolean day, String name, int fallback,
      int min, int max) {
    // The fallback covers only a missing key and is clamped too, so the result is always within
    // min..max.
    return Math.min(max, Math.max(min, prefs.getInt(key(day, name), fallback)));
  }
  private static String tr(Context context, String ar, String en) {
    return CarUi.tr(context, ar, en);
  }
  static void add(Activity activity, LinearLayout parent, String[] themeNames) {
    if (!VipFeatureAccess.existingFeature(activity)) return;
    LinearLayout section = CarUi.column(activity);
    section.addView(UnifiedSettings.text(activity, tr(activity,
        "تخصيص غلاف المشغّل VIP", "VIP cover customization"), 18, true));
    LinearLayout body = CarUi.column(activity);
    boolean initiallyDay = ThemeProfiles.day(activity);
    // Choice 0 is day, choice 1 is night.
    section.addView(ServiceSettingsUi.choices(activity, "vip_cover_mode", new String[] {
        tr(activity, "نهاري", "Day"), tr(activity, "ليلي", "Night")},
        initiallyDay ? 0 : 1, index -> {
          editDay = index == 0;
          options(activity, body, themeNames, editDay);
          PlayerSurface.refreshSettings(activity);
        }));
    section.addView(body);
    parent.addView(section);
    // Set before the first options call so day() already sees the editor.
    editing = new WeakReference<>(section);
    editDay = initiallyDay;
    options(activity, body, themeNames, initiallyDay);
  }
  private static void options(Activity activity, LinearLayout body, String[] themeNames, boolean day) {
    body.removeAllViews();
    SharedPreferences prefs = UnifiedSettings.prefs(activity);
    // General sits at index 0 and theme i at i + 1, so the shown selection is stored finish + 1
    // and a pick i saves i - 1; the first theme saves 0.
    String[] options = new String[themeNames.length + 1];
    options[0] = tr(activity, "عام", "General");
    System.arraycopy(themeNames, 0, options, 1, themeNames.length);
    row(activity, body, "finish", tr(activity, "شكل الغلاف", "Cover style"), options,
        value(prefs, day, "finish", -1, -1, 3) + 1, i -> save(activity, day, "finish", i - 1));
    row(activity, body, "speed", tr(activity, "سرعة الحركة", "Motion speed"),
        new String[] {tr(activity, "هادئة", "Slow"),
            tr(activity, "متوسطة", "Medium"), tr(activity, "سريعة", "Fast")},
        value(prefs, day, "speed", 1, 0, 2), i -> save(activity, day, "speed", i));
    row(activity, body, "light", tr(activity, "شدة اللمعة", "Shine intensity"),
        new String[] {tr(activity, "خفيفة", "Soft"),
            tr(activity, "متوسطة", "Medium"), tr(activity, "واضحة", "Bright")},
        value(prefs, day, "light", 2, 0, 2), i -> save(activity, day, "light", i));
    Switch motion = ServiceSettingsUi.toggle(activity,
        value(prefs, day, "motion", 1, 0, 1) == 1, "vip_cover_motion");
    // Listeners capture day when the body is built, and a tab switch rebuilds the body, so writes
    // always target the profile on screen.
    motion.setOnCheckedChangeListener((button, checked) -> save(activity, day, "motion", checked ? 1 : 0));
    ServiceSettingsUi.row(activity, body, "vip_cover_motion_row",
        tr(activity, "حركة الغلاف", "Cover motion"), null, motion, null);
  }
  private static void row(Activity activity, LinearLayout body, String key, String label,
      String[] values, int selected, IntConsumer onChange) {
    LinearLayout choices = ServiceSettingsUi.choices(activity, "vip_cover_" + key,
        values, selected, onChange);
    body.addView(UnifiedSettings.text(activity, label, 16, true));
    body.addView(choices);
  }
  private static void save(Activity activity, boolean day, String name, int value) {
    // Checked again at write time, so nothing is stored once the feature is unavailable.
    if (!VipFeatureAccess.existingFeature(activity)) return;
    ServiceSettingsUi.save(activity, () -> UnifiedSettings.prefs(activity).edit()
        .putInt(key(day, name), value).apply());
    PlayerSurface.refreshSettings(activity);
  }
}
