/*
 * Supplies the onboarding wizard's step rules and two of its pages. allowNext() and resumeStep()
 * read and write the setup_progress preferences. There, location_passed or location_skipped
 * unlocks every step after step 1, and five_steps marks the current step numbering. permissions()
 * builds the location page, whose Skip button sets location_skipped and advances the host
 * activity, and theme() builds the ready-theme page. previewStep() maps internal steps to preview
 * indexes for the older layout.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public final class FirstRunSetup {
    /**
     * Indexed by the clamped internal step for the older layout: internal 1 shows preview 4 and
     * internal 3 shows preview 1.
     */
    private static final int[] LEGACY_PREVIEWS = {0, 4, 3, 1, 2};

    private FirstRunSetup() {
    }

    public static boolean allowNext(Activity activity, int step, boolean skip) {
        // From step 4 on, FirstRunThemes must approve finishing unless the user skips; this check
        // runs before the location check.
        if (!skip && step >= 4 && !FirstRunThemes.allowFinish(activity, false)) {
            return false;
        }
        SharedPreferences pr = activity.getSharedPreferences("setup_progress", Activity.MODE_PRIVATE);
        // Past step 0, moving on needs location to have been passed or skipped earlier, or to be
        // ready now. Once it is ready, location_passed is stored so later steps stop rechecking
        // it.
        if (!skip && step >= 1 && !pr.getBoolean("location_skipped", false)
                && !pr.getBoolean("location_passed", false)) {
            if (locationReady(activity)) {
                pr.edit().putBoolean("location_passed", true).apply();
                return true;
            }
            Toast.makeText(activity, CarUi.tr(activity, "فعّل الموقع الدقيق وGPS، أو اختر تخطي للمتابعة بدونهما", "Enable precise location and GPS, or choose Skip to continue without them"), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static String cityLabel(Activity activity) {
        // The stored city defaults to auto, which means the current position rather than a saved
        // city name.
        if ("auto".equals(activity.getSharedPreferences("mycar_pro", Activity.MODE_PRIVATE).getString("city", "auto"))) {
            return CarUi.tr(activity, "موقعي الحالي", "My location");
        }
        return CityOfflineSync.cityName(activity);
    }
    static boolean gpsEnabled(Activity activity) {
        return DeviceConnections.locationEnabled(activity);
    }

    static boolean locationReady(Activity activity) {
        // Needs both the fine location permission and system location turned on; either one alone
        // is not ready.
        return activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && gpsEnabled(activity);
    }

    public static void permissions(Activity activity, LinearLayout side) {
        side.addView(UnifiedSettings.text(activity, CarUi.tr(activity, "تفعيل الصلاحيات", "Enable permissions"), 22, true));
        TextView note = UnifiedSettings.text(activity, CarUi.tr(activity,
                "ليعمل التطبيق معك بسلاسة، فعّل الصلاحيات وخدمة الموقع GPS. يمكنك التخطي، لكن بدون تفعيل GPS والسماح بالموقع لن تعمل الخرائط أو قراءة عداد السرعة.",
                "For a smooth experience, enable permissions and GPS. You can skip, but maps and the speedometer reading will not work without GPS and location permission."), 16, false);
        note.setPadding(0, CarUi.dp(activity, 8f), 0, CarUi.dp(activity, 12f));
        side.addView(note);
        CarUi.add(side, ServiceSettingsUi.button(activity, CarUi.tr(activity, "تخطي", "Skip"), "setup_skip_location",
                false, () -> {
                    activity.getSharedPreferences("setup_progress", Activity.MODE_PRIVATE)
                            .edit().putBoolean("location_skipped", true).apply();
                    // The hosting activity advances through its own private next() method.
                    try {
                        // getDeclaredMethod looks only at the activity's own class, so the next
                        // method must be declared there and take no arguments.
                        Method next = activity.getClass().getDeclaredMethod("next");
                        next.setAccessible(true);
                        next.invoke(activity);
                    } catch (ReflectiveOperationException ne) {
                        // If the lookup or the call fails, the flag is removed so a skip is never
                        // recorded without the wizard moving on. An exception thrown inside next()
                        // arrives here too, wrapped as InvocationTargetException.
                        activity.getSharedPreferences("setup_progress", Activity.MODE_PRIVATE)
                                .edit().remove("location_skipped").apply();
                    }
                }));
        PermissionSettings.add(activity, side);
        // The GPS status tile and its help button share one row; the tile takes all the width the
        // help button leaves.
        GpsStatus hardware = new GpsStatus(activity);
        LinearLayout hardwareRow = CarUi.column(activity);
        hardwareRow.setOrientation(LinearLayout.HORIZONTAL);
        hardwareRow.setGravity(Gravity.CENTER_VERTICAL);
        hardwareRow.addView(hardware,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        EquipmentHelp.add(activity, hardwareRow, "setup_gps_help",
                () -> EquipmentHelp.gps(activity, true));
        CarUi.add(side, hardwareRow);
    }

    public static int previewStep(int internalStep, boolean fiveStep) {
        // Only the older layout clamps to 0..4 before the lookup, so -1 becomes preview 0 and 7
        // becomes preview 2; the five-step layout returns the step unchanged.
        return !fiveStep ? LEGACY_PREVIEWS[Math.max(0, Math.min(4, internalStep))] : internalStep;
    }

    public static int resumeStep(Activity activity, int fallback) {
        SharedPreferences pr = activity.getSharedPreferences("setup_progress", Activity.MODE_PRIVATE);
        // Progress saved before five_steps existed is discarded: the flag is set, the step resets
        // to 0 and the wizard restarts.
        if (!pr.getBoolean("five_steps", false)) {
            pr.edit().putBoolean("five_steps", true).putInt("step", 0).apply();
            return 0;
        }
        // A stored step is clamped to 0..4, and fallback is used when none is saved.
        int step = Math.max(0, Math.min(4, pr.getInt("step", fallback)));
        // Steps past 1 need location to be ready, skipped or passed, or resume lands on 1. For
        // example, a saved step 3 with location off and never skipped resumes at 1.
        return step <= 1 || locationReady(activity) || pr.getBoolean("location_skipped", false)
                || pr.getBoolean("location_passed", false) ? step : 1;
    }

    public static void theme(Activity activity, LinearLayout side) {
        side.addView(UnifiedSettings.text(activity,CarUi.tr(activity,"ثيم جاهز","Ready theme"),22,true));
        boolean active=ReadyThemes.active(activity);
        // The button shows the active theme's name in each language, or a generic prompt when no
        // ready theme is active.
        String ar=active?ReadyThemes.AR[ReadyThemes.index(activity)]:"اختيار ثيم";
        // The activity must be an OnboardingActivity; the cast lets the picker tell it that the
        // appearance changed.
        String en=active?ReadyThemes.EN[ReadyThemes.index(activity)]:"Choose a theme";CarUi.add(side,ServiceSettingsUi.button(activity,CarUi.tr(activity,ar,en),"setup_ready_theme",true,()->ThemePicker.show(activity,()->((OnboardingActivity)activity).appearanceChanged())));
    }

    private static final class GpsStatus extends TextView {
        final Activity host;

        GpsStatus(Activity activity) {
            super(activity);
            host = activity;
            setContentDescription("setup_gps_status");
            setTextSize(16);
            setGravity(Gravity.CENTER);
            setMinHeight(CarUi.dp(activity, 50f));
            setFocusable(true);
            setPadding(12, 8, 12, 8);
            ActionInk.bind(this);
            setOnClickListener(v -> {
                // SetupPermissionReturn is armed before the system location screen opens.
                SetupPermissionReturn.arm(host, -1);
                GpsSystemLink.open(host);
            });
            refresh();
        }

        /**
         * Refreshing when focus returns updates the tile after the user comes back from location
         * settings, since nothing else here watches the GPS state.
         */
        @Override
        public void onWindowFocusChanged(boolean focus) {
            super.onWindowFocusChanged(focus);
            if (focus) {
                refresh();
            }
        }

        void refresh() {
            boolean on = gpsEnabled(host);
            setText(CarUi.tr(host, on ? "GPS مفعّل · إعدادات الموقع"
                    : "تفعيل GPS · إعدادات الموقع",
                    on ? "GPS enabled · Location settings"
                            : "Enable GPS · Location settings"));
            // Text colour and background follow the same on or off state as the label.
            setTextColor(ThemeProfiles.ink(host));
            setBackground(SettingsStyle.control(host, on));
        }
    }
}
