/*
 * Builds the "support development" settings panel and appends it to the given parent, so it must
 * run on the UI thread with a live activity. The panel's first header child is swapped for the app
 * icon. Below the header, a row holds an info column with a headline, a description, an open
 * button, a link text and a QR toggle. A QR column beside or under it stays hidden until toggled.
 * The button, the link text and the QR image all call open, which views URL in a browser or shows
 * a toast if none exists.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

final class SupportSettingsUi {
    /**
     * URL is the single target of every open path, but the link text shown further down is a
     * separate literal, so the two must be changed together.
     */
    static final String URL = "https://support.example/developer";

    private SupportSettingsUi() {}

    static void add(Activity activity, LinearLayout parent) {
        LinearLayout panel = ServiceSettingsUi.panel(activity, "دعم تطوير التطبيق", "Support development", "car");
        panel.setContentDescription("support_development_panel");
        // Assumes the panel's child 0 is a LinearLayout header whose child 0 is the title; any
        // other layout from panel would fail here with a cast or null error.
        LinearLayout header = (LinearLayout) panel.getChildAt(0);
        View title = header.getChildAt(0);
        ImageView appIcon = new ImageView(activity);
        appIcon.setImageDrawable(activity.getApplicationInfo().loadIcon(activity.getPackageManager()));
        appIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 7dp of padding on every side insets the icon inside its styled background.
        int pad = CarUi.dp(activity, 7);
        appIcon.setPadding(pad, pad, pad, pad);
        appIcon.setBackground(SettingsStyle.icon(activity));
        appIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        appIcon.setContentDescription("support_app_icon");
        // The app icon takes the place of the panel's first header child, reusing its layout params.
        ViewGroup.LayoutParams iconParams = title.getLayoutParams();
        // The title's params are read before removal so the icon inherits the same size and
        // weights at index 0.
        header.removeViewAt(0);
        header.addView(appIcon, 0, iconParams);
        LinearLayout row = CarUi.column(activity);
        // At 700dp or wider the row is horizontal: at 800dp, info takes the leftover width by
        // weight 1 and the QR column takes 260dp. At 600dp they stack, both full width, and the QR
        // column gets a 16dp top margin.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        row.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Turning off baseline alignment keeps the two columns from being shifted vertically to
        // line up their text baselines.
        row.setBaselineAligned(false);
        row.setPadding(0, CarUi.dp(activity, 16), 0, 0);
        LinearLayout info = CarUi.column(activity);
        CarUi.add(info, UnifiedSettings.text(activity, CarUi.tr(activity,"بدعمك يستمر التطوير","Your support keeps development going"), 24, true));
        TextView description = UnifiedSettings.text(activity, CarUi.tr(activity,"ساهم في تطوير MyCar Pro وتحسينه.","Help develop and improve MyCar Pro."), 18, false);
        description.setTextColor(ThemeProfiles.sub(activity));
        CarUi.add(info, description);
        CarUi.add(info, ServiceSettingsUi.button(activity, CarUi.tr(activity,"ادعم تطوير التطبيق ↗","Support development ↗"),
                "support_development_open", true, () -> open(activity)));
        TextView urlText = ServiceSettingsUi.value(activity, "support.example/developer");
        // Lifts any width cap so the link text can span the whole column.
        urlText.setMaxWidth(Integer.MAX_VALUE);
        // Forces left-to-right order so the address reads correctly inside a right-to-left layout.
        urlText.setTextDirection(View.TEXT_DIRECTION_LTR);
        urlText.setGravity(Gravity.CENTER);
        urlText.setContentDescription("support_development_link");
        View.OnClickListener openLink = view -> open(activity);
        ActionInk.bind(urlText);
        urlText.setOnClickListener(openLink);
        CarUi.add(info, urlText);
        // Here -2 is WRAP_CONTENT and -1 is MATCH_PARENT; width 0 with weight 1 lets info fill
        // whatever the QR column leaves.
        row.addView(info, wide ? new LinearLayout.LayoutParams(0, -2, 1.0f)
                : new LinearLayout.LayoutParams(-1, -2));

        LinearLayout qr = CarUi.column(activity);
        qr.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(activity);
        image.setContentDescription(CarUi.tr(activity,"رمز دعم تطوير التطبيق؛ امسحه من جوالك","Development support QR; scan with your phone"));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The stream is closed automatically; if the asset fails to open, the image stays empty
        // but still opens URL on click, and the panel is still built.
        try (InputStream in = activity.getAssets().open("support_development_qr.png")) {
            Bitmap source = BitmapFactory.decodeStream(in);
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), source);
            // Turning off filtering keeps the QR module edges hard when the bitmap is scaled to
            // 210dp, so a phone can still scan it.
            drawable.setFilterBitmap(false);
            image.setImageDrawable(drawable);
        } catch (IOException e) {
            Log.w("MyCarSupport", "QR asset unavailable", e);
        }
        View.OnClickListener openFromQr = view -> open(activity);
        ActionInk.bind(image);
        image.setOnClickListener(openFromQr);
        int qrSize = CarUi.dp(activity, 210);
        qr.addView(image, new LinearLayout.LayoutParams(qrSize, qrSize));
        TextView qrText = UnifiedSettings.text(activity, CarUi.tr(activity,"امسح الرمز من جوالك","Scan with your phone"), 16, true);
        qrText.setGravity(Gravity.CENTER);
        CarUi.add(qr, qrText);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(
                wide ? CarUi.dp(activity, 260) : -1, -2);
        if (!wide) qrParams.topMargin = CarUi.dp(activity, 16);
        row.addView(qr, qrParams);
        qr.setContentDescription("support_development_qr");
        // GONE rather than INVISIBLE, so the hidden column takes no space in the row.
        qr.setVisibility(View.GONE);
        // The empty action means the toggle's behavior comes only from the listener attached
        // below.
        TextView qrToggle = ServiceSettingsUi.button(activity, CarUi.tr(activity,"إظهار الباركود","Show QR code"),
                "support_development_qr_toggle", false, () -> {});
        View.OnClickListener toggleQr = view -> {
            // Each click flips the current state: the first click shows the QR column, changes the
            // label to the hide text and marks the button selected.
            boolean show = qr.getVisibility() != View.VISIBLE;
            qr.setVisibility(show ? View.VISIBLE : View.GONE);
            qrToggle.setText(CarUi.tr(activity,show ? "إخفاء الباركود" : "إظهار الباركود",
                    show ? "Hide QR code" : "Show QR code"));
            qrToggle.setSelected(show);
        };
        ActionInk.bind(qrToggle);
        qrToggle.setOnClickListener(toggleQr);
        CarUi.add(info, qrToggle);
        // The panel is attached to the parent only after every child is in place.
        CarUi.add(panel, row); CarUi.add(parent, panel);
    }

    static void open(Activity activity) {
        // If no activity can handle the view intent, a short toast is shown instead of letting the
        // exception escape.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(URL))); }
        catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, CarUi.tr(activity,"لا يوجد متصفح لفتح الرابط","No browser available"),
                    Toast.LENGTH_SHORT).show(); }
    }
}
