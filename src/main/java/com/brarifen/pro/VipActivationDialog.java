/*
 * Builds and immediately shows a scrolling dialog for activating or buying a VIP key. It has a
 * header, an activation column with a key field, submit button and status line, a purchase column
 * with OBD help and a QR image, and a footer with a Back link. All text goes through tr, and the
 * layout reads right to left unless the saved language is "en". The constructor does the whole
 * build. The small helpers below supply columns, labels, dividers, rounded shapes and dp sizes,
 * and depend on owner being set first.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The VIP activation and purchase sheet. */
final class VipActivationDialog {
    /**
     * Context for every view the helpers create; it is assigned first in the constructor because
     * dp, label and column all read it.
     */
    final Activity owner;
    final Dialog dialog;
    /**
     * input, submit and status are package-visible fields; nothing in this class reads them after
     * construction, and submit gets no click handler here.
     */
    final EditText input;
    final Button submit;
    final TextView status;
    /**
     * Opaque ARGB colors: mint is the accent for the submit fill and the Back text, ink the main
     * text, muted the secondary text and hints, and edge the strokes and dividers.
     */
    final int mint = 0xff91dec6;

    final int ink = 0xfff2f9f6;

    final int muted = 0xffc4d7d3;

    final int edge = 0xff345256;

    VipActivationDialog(Activity context) {
        owner = context; dialog = new Dialog(context); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(context); AppsUi.hideIndicator(scroll);
        scroll.setBackground(shape(0xff102a2e, 18, edge));
        LinearLayout content = column(); content.setPadding(dp(18), dp(12), dp(18), dp(10));
        // A missing "lang" setting counts as "ar", so any value other than "en" gives the
        // right-to-left layout.
        boolean rtl = !"en".equals(UnifiedSettings.prefs(context).getString("lang", "ar"));
        content.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Lets the content column itself hold focus.
        content.setFocusableInTouchMode(true);
        scroll.addView(content);

        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header);
        header.addView(label(tr("تفعيل MyCar VIP", "Activate MyCar VIP"), 22, ink, true), weight());
        header.addView(label(tr("شراء لمرة واحدة", "One-time purchase"), 14, mint, true));
        content.addView(label(tr(
                "مفتاح مدى الحياة لهذا المسجل يشمل جميع مميزات VIP الحالية والمستقبلية.",
                "A lifetime key for this head unit includes current and future VIP features."),
                15, muted, false));
        content.addView(label(tr(
                "ما تراه الآن معاينة. بعد شراء VIP وتفعيل المفتاح، يمكنك حفظ تخصيصك وطلب تعديلات أدق لسيارتك.",
                "This is a preview. Activate VIP to save customizations and request refinements for your car."),
                15, ink, false));
        rule(content);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        // Wide screens place the two columns side by side with weights of 1.5 to 1, which gives
        // activation three fifths of the row; narrower screens stack activation above purchase.
        boolean wide = width >= dp(590);
        LinearLayout columns = new LinearLayout(context); columns.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.addView(columns);
        LinearLayout activation = column(); LinearLayout purchase = column();
        if (wide) {
            columns.addView(activation, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
            columns.addView(purchase, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // The padding is on the physical left in both layout directions, so it separates the
            // columns only when activation sits on the right.
            activation.setPadding(dp(12), 0, 0, 0);
        } else { columns.addView(activation); columns.addView(purchase); }

        activation.addView(label(tr("لديك مفتاح؟", "Already have a key?"), 17, ink, true));
        // The key always reads left to right, even inside the right-to-left layout.
        input = InputBehavior.editor(context); input.setSingleLine(); input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); input.setTextSize(16); input.setTextColor(ink); input.setHintTextColor(muted);
        input.setHint(tr("أدخل مفتاح التفعيل", "Enter activation key"));
        input.setPadding(dp(12), 0, dp(12), 0); input.setBackground(shape(0xff0b2024, 9, edge));
        // A width of -1 is MATCH_PARENT; the field fills the column at a fixed 46 dp height, the
        // same as the button below.
        activation.addView(input, -1, dp(46));
        submit = new Button(context); submit.setText(tr("تفعيل على هذا المسجل", "Activate on this head unit"));
        submit.setTextColor(0xff092a25); submit.setBackground(shape(mint, 9, mint));
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(-1, dp(46)); submitParams.topMargin = dp(8);
        activation.addView(submit, submitParams);
        status = label(tr(
                "يتحقق موقع التفعيل من المفتاح، وعند الموافقة يسجّل مسجلك ويفتح مميزات VIP عليه.",
                "The activation service verifies the key and unlocks VIP on this head unit."),
                15, muted, false);
        // A polite live region makes accessibility services announce later changes to the status
        // text without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activation.addView(status);

        purchase.setGravity(Gravity.CENTER_HORIZONTAL);
        purchase.addView(label(tr("شراء مفتاح VIP", "Buy a VIP key"), 17, ink, true));
        // OBD compatibility help sits above the purchase QR code.
        LinearLayout obdRow = new LinearLayout(context); obdRow.setGravity(Gravity.CENTER_VERTICAL);
        obdRow.addView(label(tr("توافق قطعة الفحص OBD", "OBD adapter compatibility"), 15, ink, true), weight());
        EquipmentHelp.add(context, obdRow, "vip_obd_help", () -> ObdPrecheck.show(context));
        // A full-width row, so the weighted label takes all the space left over by whatever
        // EquipmentHelp.add appended.
        purchase.addView(obdRow, new LinearLayout.LayoutParams(-1, -2));
        ImageView qr = new ImageView(context); qr.setImageBitmap(TaurusPlate.picture(context, "vip-store-qr.png"));
        qr.setContentDescription(
                tr("رمز شراء مفتاح VIP من سوق الأرز", "QR code to buy a VIP key from Cedar Market"));
        purchase.addView(qr, dp(116), dp(116));
        purchase.addView(label(
                tr("امسح الرمز بجوالك لفتح صفحة طلب MyCar VIP", "Scan with your phone to open the VIP order page"),
                14, muted, false));

        rule(content);
        LinearLayout footer = new LinearLayout(context); footer.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(footer);
        footer.addView(label(tr(
                "بشرائك المفتاح تساهم في تطوير MyCar وإضافة مميزات جديدة.",
                "Your purchase supports MyCar development and new features."),
                14, muted, false), weight());
        TextView back = label(tr("رجوع", "Back"), 16, mint, true);
        back.setGravity(Gravity.CENTER); footer.addView(back, dp(56), dp(48));
        // Back only dismisses the dialog; this class keeps nothing that was typed.
        View.OnClickListener close = ignored -> dialog.dismiss();
        ActionInk.bind(back); back.setOnClickListener(close);

        dialog.setContentView(scroll); Window window = dialog.getWindow();
        // The transparent window background lets the scroll view's rounded shape show its corners.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keyboard stays hidden on open; the window resizes when it is shown.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The window is the screen width less 24 dp, capped at 780 dp; its height wraps the
        // content.
        window.setLayout(Math.min(width - dp(24), dp(780)), WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show(); }

    LinearLayout column() { LinearLayout layout = new LinearLayout(owner); layout.setOrientation(LinearLayout.VERTICAL); return layout; }

    int dp(int value) { return CarUi.dp(owner, value); }

    /**
     * Labels get 4 dp of vertical padding; size uses the TextView default unit of scaled pixels.
     */
    TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(owner); view.setText(value); view.setTextColor(color); view.setTextSize(size);
        view.setPadding(0, dp(4), 0, dp(4)); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    /**
     * A 1 dp full-width divider in the edge color, with 8 dp above and below.
     */
    void rule(LinearLayout parent) {
        View view = new View(owner); view.setBackgroundColor(edge);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.setMargins(0, dp(8), 0, dp(8)); parent.addView(view, params);
    }

    /**
     * The radius is in dp. Every shape gets a 1 dp stroke, which is why submit passes mint as both
     * fill and stroke.
     */
    GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(dp(radius));
        shape.setStroke(dp(1), stroke); return shape;
    }

    /**
     * Chooses between the Arabic and English texts through CarUi.tr.
     */
    String tr(String ar, String en) { return CarUi.tr(owner, ar, en); }

    /**
     * Zero width with weight 1 makes the view take whatever row width its siblings leave.
     */
    LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); }

    /**
     * Same Arabic text as the submit button's label.
     */
    static final String ACTION = "تفعيل على هذا المسجل";

}
