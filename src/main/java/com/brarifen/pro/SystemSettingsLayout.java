/*
 * Collects every direct child tagged as a unified setting row, removes them, and reinserts them as
 * one grid where the first such row stood. Screens at least 850dp wide get two cards per line, and
 * narrower screens get one.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Arranges the general settings rows into a grid, with two columns on wide screens. */
final class SystemSettingsLayout {
  /**
   * Applied on all four sides of each card, so neighbouring cards are 8dp apart.
   */
  static final int CARD_MARGIN_DP = 4;

  private SystemSettingsLayout() {}

  static void arrange(Activity activity, LinearLayout container) {
    List<View> rows = new ArrayList<>();
    // Stays -1 until the first tagged row, whose index marks where the grid goes.
    int insertionIndex = -1;
    for (int index = 0; index < container.getChildCount(); index++) {
      View child = container.getChildAt(index);
      if (!"unified_setting_row".equals(child.getTag())) continue;
      if (insertionIndex < 0) insertionIndex = index;
      rows.add(child);
    }
    if (rows.isEmpty()) return;
    // Rows are removed after the scan so that indices stay valid while scanning.
    for (View row : rows) container.removeView(row);

    LinearLayout grid = CarUi.column(activity);
    grid.setContentDescription("system_general_grid");
    boolean columns = activity.getResources().getConfiguration().screenWidthDp >= 850;
    for (int index = 0; index < rows.size();) {
      LinearLayout line = CarUi.column(activity);
      line.setOrientation(LinearLayout.HORIZONTAL);
      line.setBaselineAligned(false);
      line.setContentDescription("system_general_line");
      // For example, five rows on a wide screen give lines of 2, 2 and 1; with no weight sum set,
      // the last card fills the whole line.
      int lineColumns = columns ? Math.min(2, rows.size() - index) : 1;
      for (int column = 0; column < lineColumns; column++, index++) {
        View row = rows.get(index);
        row.setMinimumHeight(CarUi.dp(activity, SettingsSizing.height(activity)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        int margin = CarUi.dp(activity, CARD_MARGIN_DP);
        params.setMargins(margin, margin, margin, margin);
        line.addView(row, params);
      }
      grid.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    // Only later rows were removed, so insertionIndex still points at the first row's slot; the
    // min clamps it to the child count.
    container.addView(grid, Math.min(insertionIndex, container.getChildCount()),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }
}
