/*
 * Builds the small "؟" help buttons and the help dialogs they open, one for GPS setup and one for
 * tire-monitoring hardware. add and button make the button, and gps and tires fill a panel card
 * with notes before calling finish. finish appends the close button and creates the dialog. The
 * dialog is kept in a one-element array so that button lambdas built before it exists can dismiss
 * it later. For that reason finish must run last, after every other child is on the card.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EquipmentHelp {
  private EquipmentHelp() {}

  /**
   * Puts the button in a fixed 44 by 44 dp slot with an 8 dp start margin. VipEntry.configure gets
   * the button under the same key before it is appended to the row.
   */
  static void add(Activity activity, LinearLayout row, String key, Runnable action) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        CarUi.dp(activity, 44), CarUi.dp(activity, 44));
    params.setMarginStart(CarUi.dp(activity, 8));
    TextView button = button(activity, key, action);
    VipEntry.configure(activity, key, button);
    row.addView(button, params);
  }

  static TextView button(Activity activity, String key, Runnable action) {
    TextView button = ServiceSettingsUi.button(activity, "؟", key, false, action);
    // Clearing padding and minimum height lets the single glyph sit centred in the 44 dp square
    // that add gives it.
    button.setPadding(0, 0, 0, 0);
    button.setMinHeight(0);
    button.setGravity(Gravity.CENTER);
    button.setTextColor(AppStyle.accent(activity));
    button.setBackground(SettingsStyle.fixedShape(activity,
        24, SettingsStyle.base(activity), true, SettingsStyle.border(activity)));
    return button;
  }

  /**
   * holder[0] stays null until the dialog is assigned below. The close lambda reads it only when
   * tapped, so building the button before the dialog is fine.
   */
  private static void finish(Activity activity, LinearLayout card,
      Dialog[] holder, boolean defaultAction) {
    CarUi.add(card, ServiceSettingsUi.button(activity,
        CarUi.tr(activity, "فهمت", "Got it"), "equipment_help_close",
        defaultAction, () -> holder[0].dismiss()));
    holder[0] = MaintenancePanel.dialog(activity, card, 620);
  }

  static void gps(Activity activity, boolean testOption) {
    // The wording for S and later also asks for precise location, a choice the location permission
    // offers from that platform level on.
    String primary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? "فعّل الموقع من إعدادات المسجل، ثم اسمح لتطبيق MyCar بالموقع أثناء الاستخدام واختر «الموقع الدقيق»."
        : "فعّل خدمة الموقع من إعدادات المسجل واسمح لتطبيق MyCar بالوصول إلى الموقع.";
    String englishPrimary = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? "Enable Location in your head-unit settings. Allow MyCar location while in use and select Precise location."
        : "Enable Location in your head-unit settings and allow MyCar to access it.";
    String message = CarUi.tr(activity, primary, englishPrimary);
    String troubleshooting = CarUi.tr(activity,
        "إذا كانت الإشارة ضعيفة أو انقطعت، أوقف السيارة بمكان مفتوح وجرّب مرة ثانية. إذا استمرت المشكلة، افحص توصيل هوائي GPS ومستقبل المسجل.",
        "If reception is weak or lost, park in an open area and try again. If it persists, check the GPS antenna connection and the head unit’s receiver.");
    LinearLayout card = ServiceSettingsUi.panel(activity,
        "مساعدة GPS", "GPS help", "pin");
    card.setContentDescription("gps_help_dialog");
    // The same combined message goes to both text arguments.
    ServiceSettingsUi.note(activity, card,
        message + "\n\n" + troubleshooting,
        message + "\n\n" + troubleshooting);
    // Created before the test button so its lambda can reach the dialog that finish creates
    // afterwards.
    Dialog[] holder = new Dialog[1];
    // With the test option, the test button is passed true and the close button gets !testOption
    // (false). Without it, the close button becomes the default action.
    if (testOption) {
      ServiceSettingsUi.note(activity, card,
          "اختبار الإشارة اختياري. تقدر تكمل الإعداد قبل وصول قراءة GPS.",
          "The reception test is optional. You can finish setup before a GPS fix arrives.");
      CarUi.add(card, ServiceSettingsUi.button(activity,
          CarUi.tr(activity, "فتح اختبار GPS", "Open GPS test"),
          "setup_gps_open_test", true, () -> {
            // Dismisses the help dialog first so the GPS test opens on its own.
            holder[0].dismiss();
            GpsTestUi.show(activity);
          }));
    }
    finish(activity, card, holder, !testOption);
  }

  static void tires(Activity activity) {
    LinearLayout card = ServiceSettingsUi.panel(activity,
        "قطع مراقبة الكفرات", "Tire monitoring hardware", "tire");
    card.setContentDescription("tpms_help_dialog");
    ServiceSettingsUi.note(activity, card,
        "تحتاج هذه الميزة إلى مستقبل USB متوافق وحساسات ضغط وحرارة للكفرات. تُشترى القطع منفصلة عن تفعيل VIP.",
        "This feature requires a compatible USB receiver and tire pressure and temperature sensors. Hardware is sold separately from VIP activation.");
    // Only the close button needs the dialog here, so a fresh holder is enough.
    finish(activity, card, new Dialog[1], true);
  }
}
