/*
 * Shows a one-time "what's new" dialog after an app update, once per installed version. schedule
 * defers to the next message on the activity's decor view and checks that the activity is alive
 * and focused, that setup is finished, that the version is not yet acknowledged and that no dialog
 * is already open. show builds the whole layout in code and sizes the window to the content. Only
 * the Done button stores the version, so closing the dialog any other way lets a later schedule
 * call show it again.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class ReleaseWelcome {
    /**
     * Preference key holding the last version the user confirmed with Done, compared by exact
     * string equality.
     */
    private static final String SEEN = "whats_new_acknowledged_version";
    /**
     * Tracks the most recent dialog across instances so schedule never stacks a second one; being
     * weak, it does not keep a dismissed dialog or its activity alive.
     */
    private static WeakReference<Dialog> open = new WeakReference<>(null);
    private final int mint = -6821166;
    private final int gold = -10868;
    private final Activity activity;
    /**
     * True when the "app_control_style" preference is "iphone"; it selects the alternate colours,
     * rounder corners and per-row backgrounds used throughout.
     */
    private final boolean glass;

    private ReleaseWelcome(Activity activity, SharedPreferences p) {
        this.activity = activity;
        glass = "iphone".equals(p.getString("app_control_style", "classic"));
    }

    /**
     * Posting instead of running at once lets the activity finish its current work and gain window
     * focus first; every check runs again inside the posted task, so a finishing activity is
     * simply skipped.
     */
    static void schedule(Activity activity) {
        activity.getWindow().getDecorView().post(() -> {
            SharedPreferences p = UnifiedSettings.prefs(activity);
            if (activity.isFinishing()
                    || activity.isDestroyed()
                    || !activity.hasWindowFocus()
                    || !p.getBoolean("setup_done", false)) {
                return;
            }
            String version = ReleaseUpdates.installed(activity);
            if (version.equals(p.getString(SEEN, ""))) {
                return;
            }
            // A dialog that was dismissed, or already collected, counts as not open.
            Dialog current = open.get();
            if (current != null && current.isShowing()) {
                return;
            }
            new ReleaseWelcome(activity, p).show(p, version);
        });
    }

    /**
     * prefs and version are captured by the Done listener, so the stored value is exactly the
     * version schedule compared against.
     */
    void show(SharedPreferences prefs, String version) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setPadding(dp(16), dp(12), dp(16), dp(12));
        root.setBackground(bg(glass ? -15259086 : -16045779,
                glass ? -9927798 : mint, glass ? 24 : 10));

        TextView title = label(
                pick("الجديد في MyCar", "What’s new in MyCar"), 24, -1, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = column();
        scroll.addView(body);
        feature(body, "settings",
                pick("تفاصيل المسجل", "Receiver details"),
                pick("البلوتوث والواي فاي والرام والتخزين",
                        "Bluetooth, Wi-Fi, RAM and storage"));
        feature(body, "cards",
                pick("الرياضي والتركيز", "Sport and Focus"),
                pick("رتّب البطاقات وخصّص الدعاء والنص العلوي",
                        "Arrange cards and customize prayers and header text"));
        feature(body, "gauge",
                pick("الوضع الخفيف", "Light mode"),
                pick("حركة أخف للمسجلات الأبطأ",
                        "Lighter animations for slower receivers"));

        LinearLayout pack = column();
        pack.setPadding(dp(12), dp(7), dp(12), dp(7));
        pack.setBackground(bg(-14666442, gold, glass ? 18 : 9));
        TextView vip = label("♛  MyCar VIP", 19, gold, true);
        vip.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        pack.addView(vip);
        pack.addView(label(pick(
                "ميزات MyCar الأساسية مجانية. عاين ميزات VIP واختبر توافق قطعتك قبل "
                        + "التفعيل. إذا كان مسجلك مفعّلًا، يبقى تفعيلك محفوظًا بعد "
                        + "التحديث. تتاح مراقبة ضغط الكفرات وحرارتها مع مستقبل متوافق. "
                        + "دعمك يساعدنا على مواصلة تطوير التطبيق.",
                "Core features are free. Preview VIP features and test your adapter "
                        + "before activation. Your receiver keeps its activation after "
                        + "updating. A compatible receiver enables tire pressure and "
                        + "temperature monitoring. Your support helps us keep improving "
                        + "MyCar."), 16, -1, false));
        LinearLayout.LayoutParams packParams = new LinearLayout.LayoutParams(
                -1, -2);
        packParams.topMargin = dp(8);
        body.addView(pack, packParams);
        // Weight 1 on the scroll view lets it shrink when the window height is capped below the
        // content height, keeping the Done button visible.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));

        Button ok = new Button(activity);
        ok.setText(pick("تم", "Done"));
        ok.setTextSize(20);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        ok.setTextColor(-15717077);
        ok.setBackground(bg(mint, mint, glass ? 25 : 8));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                -1, dp(48));
        buttonParams.topMargin = dp(8);
        root.addView(ok, buttonParams);
        // Writing SEEN before dismissing means the next schedule call sees the match and returns
        // early.
        ok.setOnClickListener(v -> {
            prefs.edit().putString(SEEN, version).apply();
            dialog.dismiss();
        });
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // A transparent window background leaves only the rounded drawable of root visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        View screen = activity.getWindow().getDecorView();
        // The width is capped at 650 dp and keeps 12 dp per side; at density 1 on a 1000 px wide
        // screen that gives min(650, 976) = 650, on a 600 px screen min(650, 576) = 576.
        int width = Math.min(dp(650), screen.getWidth() - dp(24));
        // Measuring at the fixed width with no height limit yields the content's natural height,
        // which is then clipped to the screen less 32 dp; for content of 700 px on a 600 px screen
        // the window gets 568 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.UNSPECIFIED);
        int maximumHeight = screen.getHeight() - dp(32);
        window.setLayout(width, Math.min(root.getMeasuredHeight(), maximumHeight));
        // The reference is set before show so a schedule task posted meanwhile already finds this
        // dialog.
        open = new WeakReference<>(dialog);
        dialog.show();
    }

    LinearLayout column() {
        return CarUi.column(activity);
    }

    /**
     * The icon is fixed at 36 dp and the text column takes the remaining width through weight 1
     * with zero width; classic style separates rows with a 1 dp line, glass style frames each row
     * instead.
     */
    void feature(LinearLayout parent, String icon, String title, String detail) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        pad(row, 10, 5);
        if (glass) {
            row.setBackground(bg(-14534593, -12823205, 15));
        }
        row.addView(SettingsStyle.iconView(activity, icon), new LinearLayout.LayoutParams(
                dp(36), dp(36)));
        LinearLayout text = column();
        pad(text, 10, 0);
        text.addView(label(title, 18, -1, true));
        text.addView(label(detail, 15, -2759452, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        parent.addView(row, params);
        if (!glass) {
            View line = new View(activity);
            line.setBackgroundColor(-13281960);
            parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        }
    }

    /**
     * Labels wrap without a line limit so long translations are never cut off.
     */
    TextView label(String value, int size, int color, boolean bold) {
        TextView view = UnifiedSettings.text(activity, value, size, bold);
        view.setTextColor(color);
        view.setSingleLine(false);
        view.setMaxLines(Integer.MAX_VALUE);
        return view;
    }

    String pick(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    void pad(View view, int horizontal, int vertical) {
        view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical));
    }

    /**
     * Radius is given in dp and converted here; the stroke is always 1 dp in the edge colour.
     */
    GradientDrawable bg(int fill, int edge, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), edge);
        return drawable;
    }

    int dp(int value) {
        return CarUi.dp(activity, value);
    }
}
