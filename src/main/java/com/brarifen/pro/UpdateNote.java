/*
 * Builds a one-time "what's new" dialog entirely in code, using Arabic or English text and the
 * matching layout direction. showIfNeeded shows it only when the activity is alive and focused,
 * setup is finished, the note has not been dismissed, and no earlier instance is still showing.
 * Closing it with Done or with back stores a preference flag, so it never appears again. After
 * show, the window is measured against the activity's decor view and sized to fit its content,
 * within set limits.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** One-time "what's new" dialog, shown after setup until the user dismisses it. */
final class UpdateNote {
  /**
   * Preference key in UnifiedSettings.prefs; once set to true, the dialog is never built again.
   */
  private static final String DISMISSED = "dismissed_speed_sources_update";
  private static final int SURFACE = 0xFF0D272E;
  private static final int INK = 0xFFEEF6F5;
  private static final int MUTED = 0xFFC0D4D7;
  private static final int MINT = 0xFF8BDAC7;
  private static final int EDGE = 0xFF355860;
  /**
   * Held weakly so a dialog left over from a destroyed activity can be collected; it is only used
   * to avoid showing a second copy.
   */
  private static WeakReference<Dialog> current = new WeakReference<>(null);

  private UpdateNote() {}

  static void afterDashboardFocus(Activity activity) {
    // Starts FreezeDiagnostics for the given activity and offers the release's what's new.
    FreezeDiagnostics.start(activity);
    ReleaseWelcome.schedule(activity);
  }

  private static void showFromFocus(Activity activity) {
    showIfNeeded(activity);
  }

  private static void showIfNeeded(Activity activity) {
    Dialog existing = current.get();
    SharedPreferences p = UnifiedSettings.prefs(activity);
    if (activity.isFinishing()
        || activity.isDestroyed()
        || !activity.hasWindowFocus()
        || !p.getBoolean("setup_done", false)
        || p.getBoolean(DISMISSED, false)
        || (existing != null && existing.isShowing())) return;
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Tapping outside does nothing; the only ways to close the dialog are back, which cancels it,
    // or Done.
    dialog.setCanceledOnTouchOutside(false);

    LinearLayout content = column(activity);
    content.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 20));
    // Only an exact "en" gives left-to-right; a missing key (defaulting to "ar") or any other
    // value lays the content out right-to-left.
    content.setLayoutDirection(
        "en".equals(p.getString("lang", "ar")) ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);

    LinearLayout heading = new LinearLayout(activity);
    heading.setGravity(Gravity.CENTER_VERTICAL);
    TextView icon = label(activity, "↓", 24, MINT, true);
    icon.setGravity(Gravity.CENTER);
    // The arrow is decorative, so screen readers skip it and read the title next to it.
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    icon.setBackground(MaintenancePanel.shape(activity, SURFACE, EDGE));
    LinearLayout.LayoutParams iconLp =
        new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38));
    iconLp.setMarginEnd(dp(activity, 10));
    heading.addView(icon, iconLp);
    heading.addView(
        label(
            activity, tr(activity, "الجديد في MyCar Pro", "What’s new in MyCar Pro"), 23, INK, true));
    content.addView(heading);

    bullet(activity, content, "بدء أسرع لاستقبال GPS وإعادة المحاولة تلقائيًا عند تشغيله.", "Faster GPS acquisition with automatic recovery when GPS is enabled.");
    bullet(activity, content, "يقرأ العداد السرعة من قطعة OBD عند توفرها، ويعود إلى GPS تلقائيًا.", "The speedometer uses live OBD speed when available, then automatically falls back to GPS.");
    bullet(activity, content, "تعمل الساعة دون إنترنت، ويعرض الطقس توقعات مدينتك المحفوظة عند توفرها.", "The clock works offline, and weather shows your saved city forecast when available.");
    bullet(activity, content, "تنزيل صور السيارات والثيمات عند الطلب للاستخدام لاحقًا.", "Car and theme artwork downloads on demand for later use.");

    LinearLayout vip = column(activity);
    vip.setPadding(dp(activity, 14), dp(activity, 11), dp(activity, 14), dp(activity, 12));
    vip.setBackground(MaintenancePanel.shape(activity, 0xFF11333A, EDGE));
    vip.addView(label(activity, "MyCar VIP", 17, MINT, true));
    vip.addView(
        label(
            activity,
            tr(
                activity,
                "الميزات الأساسية في MyCar Pro مجانية. يمنحك VIP جميع المزايا الإضافية ويساهم في استمرار تطوير التطبيق. يمكنك طلب تحسينات خاصة مثل ضبط لون سيارتك أو تصحيح تفاصيل صورتها. وراء كل تحسين ساعات من العمل والاختبار حتى يظهر بالشكل الذي يليق بسيارتك.",
                "The core MyCar Pro experience is free. VIP unlocks all optional extras and supports ongoing development. You can request refinements such as adjusting your car’s paint or correcting its artwork. Each improvement takes hours of work and testing to get the details right."),
            15,
            MUTED,
            false));
    add(activity, content, vip, 14);

    Button done = new Button(activity);
    done.setAllCaps(false);
    done.setText(tr(activity, "تم، إغلاق", "Done"));
    done.setTextColor(0xFF103036);
    done.setTextSize(16);
    done.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    done.setMinHeight(dp(activity, 48));
    done.setBackground(MaintenancePanel.shape(activity, MINT, MINT));

    add(activity, content, done, 16);

    ScrollView scroll = new ScrollView(activity);
    AppsUi.hideIndicator(scroll);
    scroll.setBackground(MaintenancePanel.shape(activity, SURFACE, EDGE));
    scroll.addView(content);
    dialog.setContentView(scroll);
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    // dismiss() from the Done button does not fire this cancel listener, so both paths set the
    // flag themselves.
    dialog.setOnCancelListener(d -> p.edit().putBoolean(DISMISSED, true).apply());
    View.OnClickListener dismiss = v -> { p.edit().putBoolean(DISMISSED, true).apply(); dialog.dismiss(); };
    ActionInk.bind(done);
    done.setOnClickListener(dismiss);
    dialog.show();
    // Recorded only after show succeeds, so isShowing on a later call reflects this dialog.
    current = new WeakReference<>(dialog);
    View parent = activity.getWindow().getDecorView();
    // For example, a 1280 px-wide decor view at density 2 gives min(1400, 1280 − 48) = 1232 px.
    // Before layout the width is 0, so this goes negative, which Math.max(1, …) below guards
    // against.
    int width = Math.min(dp(activity, 700), parent.getWidth() - dp(activity, 24));
    int maxHeight = Math.max(dp(activity, 96), parent.getHeight() - dp(activity, 24));
    // AT_MOST lets a short note produce a short window; a long note is capped at the available
    // height and scrolls inside the ScrollView.
    scroll.measure(
        View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
    window.setLayout(Math.max(1, width), scroll.getMeasuredHeight());
  }

  private static void bullet(Activity activity, LinearLayout parent, String ar, String en) {
    LinearLayout row = new LinearLayout(activity);
    TextView mark = label(activity, "•", 16, MINT, true);
    // −2 is WRAP_CONTENT; the bullet column has a fixed width of 18 dp, and the text uses weight 1
    // with zero width to take the rest of the row.
    row.addView(mark, dp(activity, 18), -2);
    TextView text = label(activity, tr(activity, ar, en), 15, INK, false);
    row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    add(activity, parent, row, 8);
  }

  private static void add(Activity activity, LinearLayout parent, View view, int topDp) {
    // Full width (−1 is MATCH_PARENT) and wrapped height, with the gap above given in dp.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
    lp.topMargin = dp(activity, topDp);
    parent.addView(view, lp);
  }

  private static LinearLayout column(Activity activity) {
    LinearLayout result = new LinearLayout(activity);
    result.setOrientation(LinearLayout.VERTICAL);
    return result;
  }

  private static TextView label(
      Activity activity, String text, int sp, int color, boolean bold) {
    TextView result = new TextView(activity);
    result.setText(text);
    result.setTextSize(sp);
    result.setTextColor(color);
    result.setGravity(Gravity.START);
    // START alignment follows the layout direction set on the content, so the text aligns right in
    // Arabic and left in English.
    result.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return result;
  }

  private static int dp(Activity activity, int value) {
    return CarUi.dp(activity, value);
  }

  private static String tr(Activity activity, String ar, String en) {
    return CarUi.tr(activity, ar, en);
  }
}
