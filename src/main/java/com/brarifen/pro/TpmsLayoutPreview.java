/*
 * Opens a dialog for choosing one of four tire placements, with a captured snapshot of the
 * dashboard showing the result. Each button saves its placement through TpmsDashboard.select and
 * re-runs render. render highlights the active choice and swaps in a fresh snapshot. Closing the
 * dialog frees the last snapshot and asks for a dashboard redraw.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TpmsLayoutPreview {
  /**
   * Labels are indexed by placement value, so entries 0 to 3 match SIDE, WHEELS, LOGO and ICON.
   */
  private static final String[] AR = {"بطاقة جانبية", "حول الكفرات", "تحت الشعار", "مؤشر فقط"};
  private static final String[] EN = {"Side card", "Around tires", "Below logo", "Indicator only"};

  private TpmsLayoutPreview() {}

  static void show(Activity host) {
    LinearLayout root = CarUi.column(host);
    root.setPadding(CarUi.dp(host, 16f), CarUi.dp(host, 12f), CarUi.dp(host, 16f), CarUi.dp(host, 14f));
    root.setBackground(SettingsStyle.surface(host, false));
    root.setContentDescription("tpms_layout_editor");
    LinearLayout controls = ServiceSettingsUi.panel(
        host, "عرض الكفرات", "Tire display", "tire");
    LinearLayout previewPanel = ServiceSettingsUi.panel(
        host, "معاينة الواجهة", "Dashboard preview", "screen");
    ImageView preview = new ImageView(host); preview.setAdjustViewBounds(true);
    preview.setMaxHeight(CarUi.dp(host, 420f)); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    previewPanel.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    // One-element arrays let the lambdas keep and replace the latest bitmap and the dialog created
    // later.
    Bitmap[] previous = new Bitmap[1];
    TextView[] choices = new TextView[AR.length];
    Runnable render = () -> {
      int mode = TpmsDashboard.mode(host);
      preview.setContentDescription(CarUi.tr(host, AR[mode], EN[mode]));
      for (int i = 0; i < choices.length; i++) ServiceSettingsUi.paintChoice(host, choices[i], i == mode);
      Bitmap frame = SettingsDashboardSnapshot.capture(host, 960);
      preview.setImageBitmap(frame);
      // The old bitmap is recycled only after the view has switched to the new frame.
      if (previous[0] != null) previous[0].recycle();
      previous[0] = frame;
    };
    // Builds two rows of two buttons; button j selects placement j.
    for (int i = 0; i < AR.length; i += 2) {
      LinearLayout row = CarUi.column(host); row.setOrientation(LinearLayout.HORIZONTAL);
      row.setBaselineAligned(false);
      for (int j = i; j < i + 2; j++) {
        int mode = j; TextView choice = ServiceSettingsUi.button(
            host, CarUi.tr(host, AR[j], EN[j]), "tpms_preview_choice_" + j, false, () -> {
              // Without TpmsPaidAccess approval the tap changes nothing.
              if (!TpmsPaidAccess.allowed(host)) return;
              TpmsDashboard.select(host, mode);
              render.run();
            });
        choice.setMaxLines(2); choice.setPadding(CarUi.dp(host, 7f), CarUi.dp(host, 8f), CarUi.dp(host, 7f), CarUi.dp(host, 8f));
        choices[j] = choice;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1f);
        params.setMargins(CarUi.dp(host, 3f), CarUi.dp(host, 4f), CarUi.dp(host, 3f), CarUi.dp(host, 4f));
        row.addView(choice, params);
      }
      controls.addView(row);
    }
    render.run(); ServiceSettingsUi.columns(host, root, previewPanel, controls);
    Dialog[] handle = new Dialog[1];
    root.addView(ServiceSettingsUi.button(host, CarUi.tr(host, "رجوع", "Back"), "tpms_preview_close",
        false, () -> handle[0].dismiss()));
    handle[0] = MaintenancePanel.dialog(host, root, 1_050);
    handle[0].setOnDismissListener(value -> {
      // The image is detached from the view before the last bitmap is recycled.
      preview.setImageDrawable(null);
      if (previous[0] != null) previous[0].recycle();
      SettingsDashboardSnapshot.redraw();
    });
  }
}
