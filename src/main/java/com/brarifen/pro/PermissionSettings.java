/*
 * Builds the permission section of a settings page: one row per permission kind, each with a
 * title, a detail line, a help toggle and a status button, followed by a single help pane that all
 * rows share. Tapping a status button calls change, which either shows Android's runtime
 * permission prompt or opens the app's details screen in Android settings. Shared preferences
 * record that a prompt was already shown for each kind. allowed decides what counts as granted for
 * each kind, and each Status label reads it again whenever its window regains focus. Inside the
 * onboarding activity, help opens in a dialog instead of the shared pane.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PermissionSettings {
    /**
     * Kind codes used as row types, as preference key suffixes ("requested_" + type), as request
     * code offsets and as content description suffixes; for example AUDIO = 2 gives the key
     * "requested_2" and request code 822.
     */
    private static final int LOCATION = 0, BLUETOOTH = 1, AUDIO = 2, ALERTS = 3, ACCESS = 4;

    /**
     * The help pane is created first so every row can toggle it, but it is added to the page last,
     * so it always sits below the rows.
     */
    static void add(Activity activity, LinearLayout page) {
        TextView guidance = UnifiedSettings.text(activity, "", 15, false);
        guidance.setSingleLine(false);
        guidance.setMaxLines(6);
        guidance.setBackground(UnifiedSettings.surface(activity, false));
        guidance.setPadding(dp(activity,14), dp(activity,12), dp(activity,14), dp(activity,12));
        // One shared help pane, placed below all permission rows.
        guidance.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Starts hidden; an info tap in any row fills it and shows it.
        guidance.setVisibility(View.GONE);
        addRow(activity, page, guidance, LOCATION, "pin", "الموقع", "Location",
                "العداد والخرائط والطقس حسب موقعك", "Speedometer, maps and local weather",
                "يستخدم العداد الموقع الدقيق لحساب السرعة. يمكنك تغيير الإذن من أندرويد.",
                "The speedometer uses precise location for speed. You can change access in Android.");
        // On versions below S no Bluetooth row exists, so BLUETOOTH_CONNECT is never requested
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addRow(activity, page, guidance, BLUETOOTH,
                "bluetooth", "الأجهزة القريبة", "Nearby devices", "اتصال البلوتوث وقطعة الفحص",
                "Bluetooth audio and the vehicle adapter",
                "يُستخدم للتواصل مع أجهزة البلوتوث، مثل هاتفك وقطعة فحص السيارة.",
                "Allows communication with Bluetooth devices, including your phone and vehicle adapter.");
        addRow(activity, page, guidance, AUDIO, "music", "الملفات الصوتية", "Audio files",
                "البحث في المكتبة المحلية", "Find audio in your local library",
                "يتيح البحث عن الصوتيات في مساحة التخزين المشتركة. تقدر تختار ملفات بنفسك من المكتبة.",
                "Allows finding audio in shared storage. You can also choose files yourself in the library.");
        addRow(activity, page, guidance, ALERTS, "bell", "إشعارات MyCar",
                "MyCar notifications", "تنبيهات الفحص في الخلفية", "Vehicle alerts in the background",
                "يتيح لأندرويد عرض إشعارات MyCar عند وصول تنبيه من فحص السيارة.",
                "Allows Android to display MyCar notifications when vehicle diagnostics report an alert.");
        addRow(activity, page, guidance, ACCESS, "screen", "الوصول للإشعارات",
                "Notification access", "توجيه الملاحة وعنوان المقطع", "Navigation guidance and media title",
                "يتيح عرض توجيه الملاحة واسم المقطع عندما يتيحه التطبيق الآخر. يمكنك إدارة الوصول من أندرويد.",
                "Shows navigation guidance and media titles when the other app provides them. Manage access in Android.");

        LinearLayout.LayoutParams trailingBox = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        trailingBox.setMargins(dp(activity,8), dp(activity,5), dp(activity,8), dp(activity,5));
        // Margins differ from the row surfaces that UnifiedSettings.add places, so the pane is set
        // apart from the list.
        page.addView(guidance, trailingBox);
    }

    /**
     * A row holds, in order, a badge, a text column that takes the spare width, a 42x48 dp info
     * box and a 94x48 dp status button. The layout direction is copied from a fresh CarUi column
     * so that each row mirrors the way the page's columns do.
     */
    private static void addRow(Activity activity, LinearLayout page, TextView guidance, int type, String icon,
                               String arTitle, String enTitle, String arDetail, String enDetail,
                               String arHelp, String enHelp) {
        String title = tr(activity, arTitle, enTitle);
        Status status = new Status(activity, type);
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutDirection(CarUi.column(activity).getLayoutDirection());
        row.setPaddingRelative(dp(activity,9), dp(activity,5), dp(activity,9), dp(activity,5));
        row.setMinimumHeight(dp(activity,62));
        row.setBackground(UnifiedSettings.surface(activity, false));
        SettingsLanding.addBadge(activity, row, icon);

        LinearLayout text = CarUi.column(activity);
        text.setPaddingRelative(dp(activity,8), 0, dp(activity,4), 0);
        text.addView(UnifiedSettings.text(activity, title, 17, true));
        text.addView(UnifiedSettings.text(activity, tr(activity, arDetail, enDetail), 13, false));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout infoBox = new FrameLayout(activity);
        TextView infoMark = UnifiedSettings.text(activity, tr(activity, "؟", "?"), 15, true);
        infoMark.setGravity(Gravity.CENTER);
        infoMark.setTextColor(UnifiedSettings.accent());
        infoMark.setBackground(UnifiedSettings.surface(activity, true));
        // The labelled info box is the single focus target for a row.
        infoMark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        infoBox.addView(infoMark, new FrameLayout.LayoutParams(dp(activity,24), dp(activity,24),
                Gravity.CENTER));
        // The type suffix keeps each row's info box distinct, e.g. "permission_help_3" for alerts.
        infoBox.setContentDescription("permission_help_" + type);
        infoBox.setFocusable(true);
        View.OnClickListener openInfo = clicked -> {
            // The onboarding screen is recognised by class name suffix only. There the help text
            // and setup steps appear in a dialog rather than the inline pane. ACCESS gets the
            // Manage access wording because change sends it to listener settings rather than a
            // runtime prompt.
            boolean inSetupWizard = activity.getClass().getName().endsWith(".OnboardingActivity");
            if (inSetupWizard) {
                String setupGuide = tr(activity, arHelp, enHelp) + "\n\n" + tr(activity,
                        type == ACCESS ? "افتح إدارة الوصول، ثم فعّل الوصول لإشعارات MyCar من إعدادات أندرويد."
                                : "اضغط زر الصلاحية، ثم اسمح بها من نافذة أندرويد. إذا سبق رفضها، فعّلها من أذونات التطبيق في إعدادات الجهاز.",
                        type == ACCESS
                                ? "Open Manage access, then enable MyCar notification access in Android settings."
                                : "Tap the permission button, then allow it in Android. If previously denied, enable it in the app permissions in device settings.");
                showHelp(activity, title, setupGuide);
                return;
            }
            // Each help text starts with its own title, so matching the pane's current text tells
            // whether this row's help is showing. A second tap on the same row hides the pane. A
            // tap on another row swaps in that row's text.
            String help = title + "\n" + tr(activity, arHelp, enHelp);
            if (guidance.getVisibility() == View.VISIBLE && help.contentEquals(guidance.getText())) {
                guidance.setVisibility(View.GONE);
            } else {
                guidance.setText(help);
                guidance.setVisibility(View.VISIBLE);
                // Posted so the pane has been laid out and has a real width and height before the
                // parent is asked to scroll it into view.
                guidance.post(() -> guidance.requestRectangleOnScreen(new Rect(0, 0,
                        guidance.getWidth(), guidance.getHeight())));
            }
        };
        ActionInk.bind(infoBox);
        infoBox.setOnClickListener(openInfo);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(dp(activity,42),
                dp(activity,48));
        row.addView(infoBox, infoParams);

        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(dp(activity,94),
                dp(activity,48));
        row.addView(status, statusParams);
        UnifiedSettings.add(activity, page, row);
    }

    /**
     * Only ALERTS and ACCESS read NotificationManager; every other kind checks the first entry of
     * its permissions list.
     */
    static boolean allowed(Activity activity, int type) {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        if (type == ALERTS) return nm != null && nm.areNotificationsEnabled();
        if (type == ACCESS) {
            ComponentName listener = new ComponentName(activity, ExternalAudio.class);
            // From O_MR1 the listener check uses the platform API; older versions parse the secure
            // setting instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) return nm != null
                    && nm.isNotificationListenerAccessGranted(listener);
            String enabled = Settings.Secure.getString(activity.getContentResolver(),
                    "enabled_notification_listeners");
            // A missing setting means no listener is enabled, which counts as not granted.
            if (enabled == null) return false;
            // Compare whole component names from the colon-separated list.
            for (String value : enabled.split(":"))
                if (listener.equals(ComponentName.unflattenFromString(value))) return true;
            return false;
        }
        // For LOCATION this checks fine location only, so a coarse-only grant reports false and
        // the status reads Approximate.
        return has(activity, permissions(type)[0]);
    }

    /**
     * The return helper is armed with the type before either path can leave this screen.
     */
    private static void change(Activity activity, int type) {
        SetupPermissionReturn.arm(activity, type);
        if (type == ACCESS) { ExternalAudio.openAccess(activity); return; }
        String[] permissions = permissions(type);
        SharedPreferences preferences = activity.getSharedPreferences("mycar_permissions", Activity.MODE_PRIVATE);
        String asked = "requested_" + type;
        // With only approximate location granted, ask for the fine permission again.
        boolean coarseOnly = type == LOCATION && !allowed(activity, type)
                && has(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A prompt is shown only if the kind is not granted, and for ALERTS only on TIRAMISU and
        // later. It also needs one of three things: no earlier request, a coarse-only location
        // grant, or a true rationale flag. Example: on the first Allow tap for audio the key is
        // unset, so the prompt appears. After later denials the key is set and the rationale flag
        // is false, so the tap falls through to the settings screen. A granted kind always falls
        // through as well.
        if (!allowed(activity, type) && (type != ALERTS || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                && (!preferences.getBoolean(asked, false) || coarseOnly
                || activity.shouldShowRequestPermissionRationale(permissions[0]))) {
            // Marked before the request, so the flag holds even if the prompt is dismissed.
            preferences.edit().putBoolean(asked, true).apply();
            activity.requestPermissions(permissions, type + 820);
            return;
        }
        // If no activity handles the details intent, the tap silently does nothing.
        try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null))); }
        catch (ActivityNotFoundException ignored) { }
    }

    private static int dp(Activity activity, float value) {
        return CarUi.dp(activity, value);
    }

    private static boolean has(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Index 0 is the permission that allowed and the rationale check use. ACCESS also reaches the
     * final return here, but change leaves before calling this for ACCESS.
     */
    private static String[] permissions(int type) {
        if (type == LOCATION) return new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION };
        if (type == BLUETOOTH) return new String[] { Manifest.permission.BLUETOOTH_CONNECT };
        // Audio access moved to READ_MEDIA_AUDIO from TIRAMISU onward, so the permission depends
        // on the running version.
        if (type == AUDIO) return new String[] { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE };
        return new String[] { Manifest.permission.POST_NOTIFICATIONS };
    }

    /**
     * Uses the same "requested_2" key that change writes for AUDIO, so this automatic request
     * happens at most once. Renumbering AUDIO would break that link.
     */
    static void requestAudioOnFirstLibraryUse(Activity activity) {
        // Ask only if audio is ungranted and has not been requested yet.
        if (allowed(activity, AUDIO)) return;
        SharedPreferences preferences = activity.getSharedPreferences("mycar_permissions",
                Activity.MODE_PRIVATE);
        // An earlier request through the row's button also counts, so the library never asks after
        // a denial made there.
        if (preferences.getBoolean("requested_2", false)) return;
        change(activity, AUDIO);
    }

    /**
     * A clickable label that shows one permission kind's state; taps go to change for that kind.
     */
    private static final class Status extends TextView {
        final Activity activity;
        final int type;

        Status(Activity activity, int type) {
            super(activity);
            this.activity = activity;
            this.type = type;
            setTextSize(14);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setContentDescription("permission_status_" + type);
            View.OnClickListener openPermission = clicked -> change(activity, type);
            ActionInk.bind(this);
            setOnClickListener(openPermission);
            refresh();
        }

        private void refresh() {
            boolean enabled = allowed(activity, type);
            // Approximate is checked first, because a coarse-only location grant also counts as
            // not enabled. The other states are Allowed, then Manage access for ACCESS, then
            // Allow.
            setText(type == LOCATION && !enabled
                            && has(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                    ? tr(activity, "تقريبي", "Approximate")
                    : enabled ? tr(activity, "مسموح", "Allowed")
                    : type == ACCESS ? tr(activity, "إدارة الوصول", "Manage access")
                    : tr(activity, "سماح", "Allow"));
            setTextColor(ThemeProfiles.ink(activity));
            // The background reflects the grant state computed above, so it is recomputed on every
            // refresh.
            setBackground(UnifiedSettings.clickable(activity, enabled));
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Permission changes happen in Android's screens; refresh when focus returns.
            if (hasFocus) refresh();
        }
    }

    /**
     * A dialog without a title bar: a title, a scrolling body so long setup text fits, and a Got
     * it button that dismisses it.
     */
    static void showHelp(Activity activity, String title, String message) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = CarUi.column(activity);
        int inset = dp(activity, 20);
        page.setPadding(inset, inset, inset, inset);
        page.setBackground(SettingsStyle.surface(activity, false));
        page.addView(UnifiedSettings.text(activity, title, 22, true));
        ScrollView scroll = new ScrollView(activity);
        AppsUi.hideIndicator(scroll);
        TextView body = UnifiedSettings.text(activity, message, 17, false);
        body.setPadding(0, dp(activity, 12), 0, dp(activity, 18));
        scroll.addView(body);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the body and button span the dialog's
        // width.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        page.addView(ServiceSettingsUi.button(activity, tr(activity, "فهمت", "Got it"), "setup_help_close",
                true, dialog::dismiss), new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(page);
        dialog.show();
        // The transparent window background leaves only the page surface visible. The width is
        // capped at the smaller of 620 dp and 92% of the display width. For example, on a 1000 px
        // display at density 2, 620 dp is 1240 px, so 920 px is used.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            int width = Math.min(dp(activity, 620),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * All bilingual strings in this class go through CarUi.tr, which picks between the Arabic and
     * English variants.
     */
    private static String tr(Activity activity, String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
