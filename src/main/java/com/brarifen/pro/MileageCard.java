/*
 * Builds a settings card that shows the stored odometer reading. It has a button that opens the
 * odometer sheet and a help button that opens a dialog of background-recording tips. The reading
 * is polled every two seconds only while the text view is attached: the attach listener starts the
 * loop and the detach listener removes it. Every label goes through CarUi.tr with Arabic and
 * English text.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The simple mileage entry point. It shows the odometer reading, opens the
 * odometer sheet and explains background recording.
 */
public final class MileageCard {
    /**
     * The card is added to parent with a 12 dp bottom margin.
     */
    @SuppressWarnings("deprecation")
    public static void add(Activity a, LinearLayout parent) {
        LinearLayout card = ServiceSettingsUi.panel(a, "ممشى سيارتي",
                "My odometer", "gauge");
        TextView current = UnifiedSettings.text(a, "", 28, true);
        card.addView(current);
        ReminderList.status(a, card);
        LinearLayout row = new LinearLayout(a);
        TextView adjust = ServiceSettingsUi.button(a, "", "mileage_adjust",
                false, () -> {
                    // Opens the sheet for the current vehicle, then calls odometer on it once
                    // shown.
                    MaintenanceUi.Sheet s = new MaintenanceUi.Sheet(
                            a, MaintenanceStore.vehicle(a)); s.show();
                    s.odometer();
                });
        // The adjust button takes all remaining width, and the help button keeps a fixed 56 dp.
        row.addView(adjust, new LinearLayout.LayoutParams(0, -2, 1));
        TextView help = ServiceSettingsUi.button(a, "؟", "mileage_help",
                false, () -> help(a));
        help.setContentDescription(tr(a, "مساعدة تسجيل الممشى في الخلفية",
                "Background mileage help"));
        row.addView(help, new LinearLayout.LayoutParams(CarUi.dp(a, 56), -2));
        card.addView(row);

        Runnable refresh = new Runnable() {
            // Starting at Long.MIN_VALUE makes the first pass set the labels.
            long shown = Long.MIN_VALUE;
            @Override public void run() {
                long km = MaintenanceStore.load(a).reading();
                // Text is rewritten only when the reading changes, not on every two-second poll.
                if (shown != km) {
                    shown = km;
                    // A negative reading means none is stored, so a prompt is shown. Otherwise the
                    // number is grouped for the chosen language, which defaults to Arabic; in
                    // English, 123456 becomes "123,456 km".
                    current.setText(km < 0
                            ? tr(a, "أدخل قراءة عداد السيارة للبدء",
                            "Enter your odometer to begin")
                            : NumberFormat.getIntegerInstance("en".equals(
                            UnifiedSettings.prefs(a).getString(
                                    "lang", "ar")) ? Locale.ENGLISH
                            : new Locale("ar")).format(km)
                            + tr(a, " كم", " km"));
                    // Shows "Enter mileage" without a reading and "Match odometer" once one
                    // exists.
                    adjust.setText(tr(a, km < 0 ? "إدخال الممشى"
                            : "مطابقة العداد",
                            km < 0 ? "Enter mileage" : "Match odometer"));
                }
                // Reposts only while attached, so a detached card stops polling; a later attach
                // restarts it through the listener.
                if (current.isAttachedToWindow())
                    current.postDelayed(this, 2000);
            }
        };
        current.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
            // Posting defers the first read to the next pass of the view's message loop.
            @Override public void onViewAttachedToWindow(View v) { v.post(refresh); }
            @Override public void onViewDetachedFromWindow(View v) {
                v.removeCallbacks(refresh);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = CarUi.dp(a, 12);
        parent.addView(card, lp);
    }

    private static void help(Activity a) {
        LinearLayout b = ServiceSettingsUi.panel(a,
                "تسجيل الممشى في الخلفية", "Background mileage", "gauge");
        String text = tr(a, "أندرويد ", "Android ") + Build.VERSION.RELEASE + "\n"
                + tr(a, "شغّل الموقع واسمح لـ MyCar باستخدامه أثناء التشغيل. افتح MyCar قبل القيادة ليبدأ تسجيل الرحلة.",
                "Enable location and allow MyCar to use it while running. Open MyCar before driving to start the trip.");
        // SDK 31 and above add the precise-location line. SDK 26 and above get the
        // background-activity advice, while older versions get the battery-optimization advice.
        if (Build.VERSION.SDK_INT >= 31)
            text += "\n" + tr(a, "في إذن الموقع فعّل «استخدام الموقع الدقيق».",
                    "Enable precise location in the location permission.");
        if (Build.VERSION.SDK_INT >= 26)
            text += "\n" + tr(a, "إذا توقف الحساب بعد فتح تطبيق آخر، افتح معلومات MyCar ثم البطارية واسمح بالنشاط في الخلفية أو اختر «غير مقيّد» إذا ظهر.",
                    "If recording stops when switching apps, open MyCar app info, then Battery, and allow background activity or select Unrestricted if available.");
        else
            text += "\n" + tr(a, "إذا توقف الحساب، راجع تحسين البطارية واختر MyCar ثم «عدم التحسين» إن توفر.",
                    "If recording stops, check battery optimization and choose Don’t optimize for MyCar if available.");
        text += "\n" + tr(a, "بعض المسجلات تغلق التطبيقات عند السكون. إذا فات جزء من الرحلة، استخدم «مطابقة العداد».",
                "Some head units close apps during sleep. Use Match odometer if part of a trip was missed.");
        b.addView(UnifiedSettings.text(a, text, 16, false));
        b.addView(ServiceSettingsUi.button(a, tr(a, "فتح إعدادات MyCar",
                "Open MyCar settings"), "mileage_permissions", false, () -> {
            // Opens this package's app details. If nothing handles that screen, it falls back to
            // the general settings screen.
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                a.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }));
        TextView credit = UnifiedSettings.text(a, "Uicons by Flaticon", 12, false);
        // Opens the icon source page in a browser; if nothing can handle the link, the tap does
        // nothing.
        credit.setOnClickListener(v -> {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.flaticon.com/uicons"))); }
            catch (ActivityNotFoundException ignored) {}
        });
        b.addView(credit);
        MaintenancePanel.dialog(a, b, 540);
    }

    private static String tr(Activity a, String ar, String en) {
        return CarUi.tr(a, ar, en);
    }
}
