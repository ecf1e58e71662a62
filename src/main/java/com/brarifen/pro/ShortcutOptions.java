/*
 * Builds the Icon size setting and turns its stored value into the drawing scale used by
 * ShortcutIcons. settings adds a title and a three-way choice group to the panel. Picking an
 * option saves the index under "shortcut_icon_size" and redraws the dashboard snapshot, and scale
 * maps that same index to a multiplier.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import java.util.function.IntConsumer;

final class ShortcutOptions {
  static void settings(Activity activity, LinearLayout panel) {
    View title = UnifiedSettings.text(activity,
        CarUi.tr(activity, "حجم الأيقونات", "Icon size"), 18, true);
    // The description marks this title view, so a search result can find it in the panel.
    title.setContentDescription("shortcut_icon_style_0");
    CarUi.add(panel, title);
    options(activity, panel, "shortcut_icon_size",
        new String[] {
            CarUi.tr(activity, "صغير", "Small"),
            CarUi.tr(activity, "متوسط", "Medium"),
            CarUi.tr(activity, "كبير", "Large")
        }, value(activity, "shortcut_icon_size", 1),
        size -> store(activity, "shortcut_icon_size", size, () -> {}));
  }

  private static LinearLayout options(Activity activity, LinearLayout panel, String key,
      String[] labels, int selected, IntConsumer select) {
    LinearLayout group = ServiceSettingsUi.choices(activity, key, labels, selected, select);
    quietGroup(group);
    CarUi.add(panel, group);
    return group;
  }

  /**
   * Turns off the focus highlight on every direct child of the group. Nested views are not
   * visited.
   */
  static void quietGroup(LinearLayout group) {
    for (int index = 0; index < group.getChildCount(); index++) quiet(group.getChildAt(index));
  }

  static void quiet(View view) {
    // setDefaultFocusHighlightEnabled exists only from API 26, so older devices keep their default
    // highlight.
    if (Build.VERSION.SDK_INT >= 26) view.setDefaultFocusHighlightEnabled(false);
  }

  /**
   * The write goes through ServiceSettingsUi.save. The redraw and refresh run right after that
   * call returns.
   */
  private static void store(Activity activity, String key, int value, Runnable refresh) {
    ServiceSettingsUi.save(activity,
        () -> UnifiedSettings.prefs(activity).edit().putInt(key, value).apply());
    SettingsDashboardSnapshot.redraw();
    refresh.run();
  }

  static float scale(Context context) {
    int size = value(context, "shortcut_icon_size", 1);
    // Index 0 (Small) maps to 0.8 and index 2 (Large) to 1.2. Medium, a missing value and any
    // other stored number all map to 1.
    return size == 0 ? .80f : size == 2 ? 1.20f : 1f;
  }

  static int value(Context context, String key, int fallback) {
    return UnifiedSettings.prefs(context).getInt(key, fallback);
  }
}
