/*
 * Builds and runs a modal dialog for testing GPS reception and tuning a displayed-speed offset.
 * The static show() allows only one showing dialog per activity. open() then sizes the window,
 * registers lifecycle callbacks and starts a half-second loop that ticks the GpsTestSession and
 * redraws every field through refresh(). Button handlers start or stop the session, or write the
 * clamped offset, and each is followed by refresh(). Every dismissal, including one caused by the
 * host's destruction, goes to close(). close() stops the session, cancels pending posts,
 * unregisters the callbacks and drops the registry entry, and the closed flag makes that teardown
 * run once and halts the loop.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.WeakHashMap;

final class GpsTestUi {
    /**
     * Holds the live dialog for each activity, with weak keys, so a destroyed activity can be
     * collected even if close() never ran. show() reads this map, and close() removes only its own
     * entry.
     */
    static final WeakHashMap<Activity, GpsTestUi> OPEN = new WeakHashMap<>();
    final Activity activity;
    final Dialog dialog;
    final GpsTestSession session;
    /**
     * All refresh scheduling goes through this main-looper handler, so close() can cancel all of
     * it with one removeCallbacksAndMessages(null).
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set once by close(). The refresh loop and the resume hook both check it, so a dismissed
     * dialog never reschedules itself.
     */
    boolean closed;
    /**
     * Each run advances the session, redraws, and posts itself again 500 ms later. The loop ends
     * only when closed is set or its callbacks are removed.
     */
    final Runnable refreshTask = new Runnable() { public void run() {
        if (closed) return;
        session.tick(); refresh(); ui.postDelayed(this, 500);
    }};
    /**
     * Registered on the whole application, so each callback first checks for the host activity.
     * Pausing stops the test and freezes the loop. Resuming restarts the loop, removing it first
     * so two copies never run, but does not restart the test. Destruction dismisses the dialog,
     * which leads to close().
     */
    final Application.ActivityLifecycleCallbacks life = new Application.ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity a, Bundle s) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) { if (a == activity && !closed) { ui.removeCallbacks(refreshTask); ui.post(refreshTask); } }
        public void onActivityPaused(Activity a) { if (a == activity) { session.stop("stopped"); ui.removeCallbacks(refreshTask); refresh(); } }
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle s) {}
        public void onActivityDestroyed(Activity a) { if (a == activity) dialog.dismiss(); }
    };
    final TextView status, accuracy, satellites, age, first, raw, calibrated, offset, start, progress;
    /**
     * Builds the whole view tree but does not show it; open() must follow. The final refresh()
     * fills every field, so the first frame has no blank values.
     */
    GpsTestUi(Activity host) {
        activity = host;
        session = new GpsTestSession(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        LinearLayout content = CarUi.column(activity);
        content.setPadding(dp(16), dp(12), dp(16), dp(12));
        content.setBackground(SettingsStyle.surface(activity, false));
        content.setContentDescription("gps_test_screen");
        LinearLayout header = row();
        TextView title = UnifiedSettings.text(activity, tr("معايرة سرعة GPS", "GPS & speed calibration"), 22, true);
        // Reads the language preference directly, defaulting to "ar". The title is aligned
        // left-to-right only for "en" and right-to-left otherwise.
        boolean english = "en".equals(UnifiedSettings.prefs(activity).getString("lang", "ar"));
        title.setGravity((english ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        title.setTextDirection(english ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Draws an arrow: a horizontal stroke from 25% to 75% of the width at mid height, plus two
        // strokes from its left end to 48% width at 27% and 73% height. The ink colour is read on
        // every draw, so theme changes apply.
        View close=new View(activity){final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);@Override protected void onDraw(Canvas c){p.setColor(ThemeProfiles.ink(activity));p.setStrokeWidth(dp(1.7f));p.setStrokeCap(Paint.Cap.ROUND);float w=getWidth(),h=getHeight();c.drawLine(w*.25f,h*.5f,w*.75f,h*.5f,p);c.drawLine(w*.25f,h*.5f,w*.48f,h*.27f,p);c.drawLine(w*.25f,h*.5f,w*.48f,h*.73f,p);}};
        close.setContentDescription("gps_test_close"); close.setFocusable(true); View.OnClickListener closeTap=v->dialog.dismiss();ActionInk.bind(close);close.setOnClickListener(closeTap); header.addView(close,new LinearLayout.LayoutParams(dp(44),dp(44)));
        content.addView(header);
        ScrollView main = new ScrollView(activity); AppsUi.hideIndicator(main);
        main.setVerticalScrollBarEnabled(false); LinearLayout body = CarUi.column(activity); main.addView(body);
        content.addView(main, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout gps = ServiceSettingsUi.panel(activity, "اختبار GPS","GPS test","pin");
        // Relies on child 0 of the panel being its header row; the help button is attached there.
        EquipmentHelp.add(activity,(LinearLayout)gps.getChildAt(0),"gps_test_help",()->EquipmentHelp.gps(activity,false));
        status = UnifiedSettings.text(activity, "", 18, true);
        status.setContentDescription("gps_test_status");
        status.setGravity(Gravity.CENTER);
        gps.addView(status, new LinearLayout.LayoutParams(-1, dp(50)));
        accuracy = metric(gps, "gps_test_accuracy", "دقة الموقع", "Location accuracy");
        satellites = metric(gps, "gps_test_satellites", "الأقمار المستخدمة", "Satellites used");
        age = metric(gps, "gps_test_age", "آخر قراءة", "Last fix");
        first = metric(gps, "gps_test_first", "زمن أول استقبال", "First fix time");
        start = ServiceSettingsUi.button(activity, tr("بدء اختبار GPS", "Start GPS test"),
                "gps_test_start", true, () -> {
                    if (session.running) session.stop("stopped"); else session.start(); refresh();
                });
        CarUi.add(gps, start);
        progress = UnifiedSettings.text(activity, "", 14, false);
        progress.setGravity(Gravity.CENTER);
        progress.setContentDescription("gps_test_progress");
        gps.addView(progress, new LinearLayout.LayoutParams(-1, dp(34)));
        LinearLayout actions = row();
        actions.addView(ServiceSettingsUi.button(activity, tr("إعدادات الموقع", "Location settings"),
                "gps_test_system", false, () -> {
                    session.stop("stopped"); refresh(); GpsSystemLink.open(activity);
                }), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams rightAction = new LinearLayout.LayoutParams(0, -2, 1);
        rightAction.setMarginStart(dp(8)); actions.addView(ServiceSettingsUi.button(activity,
                tr("الصلاحيات", "Permissions"), "gps_test_permissions", false, () -> {
                    session.stop("stopped"); refresh();
                    // If no activity handles the app-details screen or the launch is refused, a
                    // toast asks the user to open permissions manually instead of letting the
                    // exception escape.
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    } catch (ActivityNotFoundException | SecurityException e) {
                        Toast.makeText(activity, tr("افتح أذونات MyCar من إعدادات الجهاز",
                                "Open MyCar permissions in device settings"), Toast.LENGTH_LONG).show();
                    }
                }), rightAction);
        CarUi.add(gps, actions);
        LinearLayout speed = ServiceSettingsUi.panel(activity, "معايرة السرعة", "Speed calibration", "gauge");
        raw = metric(speed, "gps_test_raw_speed", "سرعة GPS", "GPS speed");
        calibrated = metric(speed, "gps_test_calibrated_speed", "بعد المعايرة", "After calibration");
        TextView balanceHeader = UnifiedSettings.text(activity, tr("التصحيح", "Correction"), 18, true);
        balanceHeader.setPadding(0, dp(14), 0, dp(10));
        speed.addView(balanceHeader);
        // Forced left-to-right so minus stays on the left and plus on the right even under a
        // right-to-left layout.
        LinearLayout balance = row(); balance.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        balance.addView(ServiceSettingsUi.button(activity, "\u2212", "gps_balance_minus", false,
                () -> adjust(SpeedBalance.offset(activity) - 1)), new LinearLayout.LayoutParams(dp(54), -2));
        offset = UnifiedSettings.text(activity, "", 18, true); offset.setGravity(Gravity.CENTER);
        offset.setContentDescription("gps_balance_value");
        balance.addView(offset, new LinearLayout.LayoutParams(0, -2, 1));
        balance.addView(ServiceSettingsUi.button(activity, "+", "gps_balance_plus", false,
                () -> adjust(SpeedBalance.offset(activity) + 1)), new LinearLayout.LayoutParams(dp(54), -2));
        CarUi.add(speed, balance);
        CarUi.add(speed, ServiceSettingsUi.button(activity, tr("إعادة تعيين","Reset"),
                "gps_balance_reset", false, () -> adjust(0)));
        // This weighted empty Space pushes the note to the bottom of the speed panel.
        speed.addView(new Space(activity), new LinearLayout.LayoutParams(-1, 0, 1));
        ServiceSettingsUi.note(activity, speed, "المعايرة تغيّر عرض السرعة فقط، ولا تغيّر مسافة الرحلة.",
                "Calibration adjusts displayed speed only, not trip distance.");
        SystemHealth.tipPanel(activity,gps); ServiceSettingsUi.balancedColumns(activity,body,gps,speed);
        // Every dismissal path (the arrow, back, or host destruction) runs close().
        dialog.setContentView(content); dialog.setOnDismissListener(d -> close()); refresh();
    }
    /**
     * An existing entry whose dialog is showing makes this a no-op. An entry whose dialog is no
     * longer showing is replaced by a fresh instance.
     */
    static void show(Activity activity) {
        GpsTestUi current = OPEN.get(activity);
        if (current != null && current.dialog.isShowing()) return;
        current = new GpsTestUi(activity); OPEN.put(activity, current); current.open();
    }
    void open() {
        dialog.show(); Window w = dialog.getWindow();
        if (w != null) { w.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the smaller of 1180 dp and 96% of the screen width, and height the smaller
            // of 700 dp and 94% of the screen height. For example, a 1280 px wide screen at
            // density 1 gives min(1180, 1228) = 1180 px.
            w.setLayout(Math.min(dp(1180), (int)(activity.getResources().getDisplayMetrics().widthPixels * .96f)),
                    Math.min(dp(700), (int)(activity.getResources().getDisplayMetrics().heightPixels * .94f))); }
        activity.getApplication().registerActivityLifecycleCallbacks(life); ui.post(refreshTask);
    }
    /**
     * Stores the offset clamped to -15..15 through ServiceSettingsUi.save, so 20 becomes 15. It
     * then notifies HereBridge and the settings preview so other views pick up the change, and
     * redraws.
     */
    void adjust(int value) {
        ServiceSettingsUi.save(activity, () -> UnifiedSettings.prefs(activity).edit()
                .putInt("gps_speed_offset", Math.max(-15, Math.min(15, value))).apply());
        HereBridge.onStyleChanged(activity); SettingsLayout.requestPreview(activity); refresh();
    }
    /**
     * Runs only once; later calls return at once. The registry entry is removed only while it
     * still points at this instance, so a newer dialog for the same activity is kept.
     */
    void close() {
        if (closed) return; closed = true; session.stop("stopped");
        ui.removeCallbacksAndMessages(null);
        activity.getApplication().unregisterActivityLifecycleCallbacks(life);
        if (OPEN.get(activity) == this) OPEN.remove(activity);
    }
    /**
     * Rebuilds every label from session state on each call. An unrecognised state falls through to
     * the waiting message.
     */
    void refresh() {
        SystemHealth.tip(this);
        String state = session.state();
        status.setText(state.equals("weak") ? tr("إشارة GPS ضعيفة","Weak GPS signal")
                : state.equals("connected") ? tr("GPS متصل","GPS connected")
                : state.equals("permission") ? tr("يلزم إذن الموقع الدقيق","Precise location permission required")
                : state.equals("off") ? tr("GPS متوقف","GPS is off")
                : state.equals("unsupported") ? tr("GPS غير متوفر بالجهاز","GPS unavailable on this device")
                : tr("بانتظار إشارة GPS","Waiting for GPS signal"));
        // Weak and connected states get fixed colours chosen by the day or night theme; every
        // other state uses the theme ink.
        status.setTextColor(state.equals("weak") ? (ThemeProfiles.day(activity) ? 0xff8b4d13 : 0xffffc282)
                : state.equals("connected") ? (ThemeProfiles.day(activity) ? 0xff176b4b : 0xff65d4a5)
                : ThemeProfiles.ink(activity));
        Location location = session.current();
        boolean hasAccuracy=location != null && location.hasAccuracy()
                && Float.isFinite(location.getAccuracy());
        accuracy.setText(hasAccuracy ? "±" + Math.round(location.getAccuracy()) + tr(" م"," m") : "—");
        // Shows used / seen only while location is enabled, a count exists (satellites ≥ 0) and
        // the last satellite update is at most 6 s old, for example "5 / 11".
        satellites.setText(session.enabled() && session.satellites >= 0
                && SystemClock.elapsedRealtime() - session.satelliteAt <= 6_000
                ? session.used + " / " + session.satellites : "—");
        // Long.MAX_VALUE means there is no age. Otherwise the age is shown in seconds to one
        // decimal, so 2340 ms becomes "2.3".
        long ageMillis = LocationState.ageMillis(location);
        age.setText(ageMillis != Long.MAX_VALUE ? String.format(Locale.US, "%.1f", ageMillis / 1000f) + tr(" ثانية"," s") : "—");
        // A negative firstFix means no first fix has been recorded, so a dash is shown instead.
        first.setText(session.firstFix >= 0
                ? String.format(Locale.US, "%.1f", session.firstFix / 1000f) + tr(" ثانية"," s") : "—");
        float rawSpeed=session.rawSpeed();
        raw.setText(speed(rawSpeed));
        calibrated.setText(speed(session.calibratedSpeed()));
        // Converts the stored offset with DistanceUnits.speed and prints it with an explicit sign.
        // The value is wrapped in Unicode isolate marks so the sign stays with the digits in
        // right-to-left text; a stored 3 prints "+3".
        offset.setText("\u2066"+String.format(Locale.US,"%+d",DistanceUnits.speed(activity,SpeedBalance.offset(activity)))
                +"\u2069"+tr(" كم/س"," km/h"));
        start.setText(session.running ? tr("إيقاف الاختبار","Stop test")
                : tr("بدء اختبار GPS","Start GPS test"));
        // While running, elapsed seconds are capped at 30, so 42 s after start shows "30 / 30".
        // Otherwise the last outcome picks the message, and any unlisted outcome shows the
        // 30-second hint.
        progress.setText(session.running
                ? Math.min(30, (SystemClock.elapsedRealtime() - session.started) / 1000) + " / 30 " + tr("ثانية","s")
                : tr(session.outcome.equals("done") ? "انتهى الاختبار" : session.outcome.equals("no_fix")
                        ? "لم تصل قراءة GPS خلال الاختبار" : session.outcome.equals("stopped")
                        ? "الاختبار متوقف" : session.outcome.equals("unavailable")
                        ? "تعذر بدء الاختبار؛ راجع إعدادات الموقع" : "اختبار لمدة 30 ثانية",
                        session.outcome.equals("done") ? "Test complete" : session.outcome.equals("no_fix")
                        ? "No GPS fix received during the test" : session.outcome.equals("stopped")
                        ? "Test stopped" : session.outcome.equals("unavailable")
                        ? "Could not start; check location settings" : "30-second test"));
    }
    /**
     * Adds a labelled row to the panel and returns its value view, which starts as a dash. The id
     * is used as the content description and, with "_row" appended, as the row's id.
     */
    TextView metric(LinearLayout panel, String id, String ar, String en) {
        TextView value = ServiceSettingsUi.value(activity, "—"); value.setTextColor(ThemeProfiles.ink(activity));
        value.setContentDescription(id);
        value.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        ServiceSettingsUi.row(activity, panel, id + "_row", tr(ar, en), null, value, null); return value;
    }
    LinearLayout row() { LinearLayout r=CarUi.column(activity); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); return r; }
    /**
     * Non-finite values show a dash. Finite ones are converted to the display unit, given one
     * decimal and wrapped in isolate marks.
     */
    String speed(float value) { return Float.isFinite(value) ? "\u2066"+String.format(Locale.US,"%.1f",
            DistanceUnits.speedFloat(activity,value))+"\u2069"+tr(" كم/س"," km/h") : "—"; }
    int dp(float value) { return CarUi.dp(activity, value); }
    String tr(String ar, String en) { return DistanceUnits.label(activity, ar, en); }
}
