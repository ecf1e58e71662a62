/*
 * Builds a settings card that shows the recorded odometer reading and keeps it current while the
 * card is on screen. A self-rescheduling runnable polls the stored reading every two seconds and
 * rewrites the labels only when the value changes. An attach listener starts this loop when the
 * view is attached and stops it when it is detached. A button opens the maintenance sheet at the
 * odometer entry, and a help button opens a dialog of background-recording tips chosen by Android
 * version.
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

public final class UnitMileageCard {
    /**
     * Appends the card to parent with a 12dp bottom margin; the polling loop starts only once the
     * reading label is attached to a window.
     */
    public static void add(Activity activity, LinearLayout parent) {
        LinearLayout card = ServiceSettingsUi.panel(activity, "ممشى سيارتي", "My odometer", "gauge");
        TextView km = UnifiedSettings.text(activity, "", 28, true);
        card.addView(km);
        LinearLayout row = new LinearLayout(activity);
        // show() runs before odometer(), so the sheet is displayed before it moves to odometer
        // entry for the current vehicle.
        TextView ad = ServiceSettingsUi.button(activity, "", "mileage_adjust", false, () -> { MaintenanceUi.Sheet s = new MaintenanceUi.Sheet(activity, MaintenanceStore.vehicle(activity)); s.show(); s.odometer(); });
        row.addView(ad, new LinearLayout.LayoutParams(0, -2, 1));
        TextView help = ServiceSettingsUi.button(activity, "؟", "mileage_help", false, () -> help(activity));
        help.setContentDescription(tr(activity, "مساعدة تسجيل الممشى في الخلفية", "Background mileage help"));
        row.addView(help, new LinearLayout.LayoutParams(CarUi.dp(activity, 56), -2));
        // The value is held in an array so the lambda can change it. Long.MIN_VALUE stands for
        // "nothing shown yet", so the first tick always differs from the stored reading and fills
        // the labels.
        card.addView(row); final long[] last = {Long.MIN_VALUE};
        // The one-element holder lets the runnable refer to itself when it reschedules.
        final Runnable[] tick = new Runnable[1];
        // Polls the stored reading every 2 seconds while the card is on screen and refreshes the labels when it changes.
        tick[0] = () -> {
            long reading = MaintenanceStore.load(activity).reading();
            // A negative reading means no odometer has been entered, so the label shows a prompt
            // and the button reads "Enter mileage". Otherwise the value is converted by
            // DistanceUnits.display and formatted with the English locale only when the "lang"
            // preference is "en", with Arabic as the default.
            if (last[0] != reading) { last[0] = reading; km.setText(reading < 0 ? tr(activity, "أدخل قراءة عداد السيارة للبدء", "Enter your odometer to begin") : NumberFormat.getIntegerInstance("en".equals(UnifiedSettings.prefs(activity).getString("lang", "ar")) ? Locale.ENGLISH : new Locale("ar")).format(DistanceUnits.display(activity, reading)) + DistanceUnits.label(activity, " كم", " km")); ad.setText(tr(activity, reading < 0 ? "إدخال الممشى" : "مطابقة العداد", reading < 0 ? "Enter mileage" : "Match odometer")); }
            // The repost happens only while the label is attached, so the loop ends by itself once
            // the card leaves the window.
            if (km.isAttachedToWindow()) km.postDelayed(tick[0], 2000);
        };
        // Detaching removes any pending tick, so re-attaching posts a fresh one instead of running
        // two loops.
        km.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) { v.post(tick[0]); } public void onViewDetachedFromWindow(View v) { v.removeCallbacks(tick[0]); } });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = CarUi.dp(activity, 12); parent.addView(card, lp);
    }

    /**
     * The text always starts with the Android release. SDK 31 and above adds the precise-location
     * line. SDK 26 and above gets the background-activity battery tip, and older versions get the
     * battery-optimization tip instead.
     */
    private static void help(Activity activity) {
        LinearLayout p = ServiceSettingsUi.panel(activity, "تسجيل الممشى في الخلفية", "Background mileage", "gauge");
        StringBuilder text = new StringBuilder().append(tr(activity, "أندرويد ", "Android ")).append(Build.VERSION.RELEASE).append("\n")
                .append(tr(activity, "شغّل الموقع واسمح لـ MyCar باستخدامه أثناء التشغيل. افتح MyCar قبل القيادة ليبدأ تسجيل الرحلة.", "Enable location and allow MyCar to use it while running. Open MyCar before driving to start the trip."));
        if (Build.VERSION.SDK_INT >= 31) text.append("\n").append(tr(activity, "في إذن الموقع فعّل «استخدام الموقع الدقيق».", "Enable precise location in the location permission."));
        if (Build.VERSION.SDK_INT >= 26) text.append("\n").append(tr(activity, "إذا توقف الحساب بعد فتح تطبيق آخر، افتح معلومات MyCar ثم البطارية واسمح بالنشاط في الخلفية أو اختر «غير مقيّد» إذا ظهر.", "If recording stops when switching apps, open MyCar app info, then Battery, and allow background activity or select Unrestricted if available."));
        else text.append("\n").append(tr(activity, "إذا توقف الحساب، راجع تحسين البطارية واختر MyCar ثم «عدم التحسين» إن توفر.", "If recording stops, check battery optimization and choose Don’t optimize for MyCar if available."));
        text.append("\n").append(tr(activity, "بعض المسجلات تغلق التطبيقات عند السكون. إذا فات جزء من الرحلة، استخدم «مطابقة العداد».", "Some head units close apps during sleep. Use Match odometer if part of a trip was missed."));
        p.addView(UnifiedSettings.text(activity, text.toString(), 16, false));
        // If no activity handles the app-details settings screen, the button opens the general
        // settings screen.
        p.addView(ServiceSettingsUi.button(activity, tr(activity, "فتح إعدادات MyCar", "Open MyCar settings"), "mileage_permissions", false,
            () -> { try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); } catch (ActivityNotFoundException ignored) { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); } }));
        TextView credit = UnifiedSettings.text(activity, "Uicons by Flaticon", 12, false);
        // The link does nothing when no app can handle ACTION_VIEW.
        credit.setOnClickListener(v -> { try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flaticon.com/uicons"))); } catch (ActivityNotFoundException ignored) {} });
        p.addView(credit);
        MaintenancePanel.dialog(activity, p, 540);
    }
    private static String tr(Activity activity,String ar,String en){return CarUi.tr(activity,ar,en);}
}
