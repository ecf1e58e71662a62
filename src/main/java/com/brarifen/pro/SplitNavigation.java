/*
 * Opens Google Maps in an adjacent window and adjusts the launcher's drawing while it runs in
 * multi-window mode. launch and settings both depend on available, which requires the Maps package
 * and a device that is not low-RAM. In split mode, reserveStatusBar pads the content view so it
 * clears the status bar. alertBounds relocates the navigation banner, and drawSecondaryGuidance
 * draws the stored navigation notice by temporarily swapping the static DriveAlerts.notice.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Opens Google Maps beside the launcher and keeps navigation guidance
 *  visible while the launcher is in split-screen mode. */
final class SplitNavigation {
    private static final String PREF = "maps_split_screen";
    private static final String GOOGLE = "com.google.android.apps.maps";
    private static final String WAZE = "com.waze";
    private static final String NAVIGATION = "navigation";
    private static final int IMMERSIVE = 5894;

    /** Moves the navigation banner below the given bounds in split mode. */
    static RectF alertBounds(View view, RectF bounds, String kind) {
        Context context = view.getContext();
        if (NAVIGATION.equals(kind) && context instanceof Activity
                && inSplit((Activity) context)) {
            float width = view.getWidth();
            float height = view.getHeight();
            // Example for a 1000 by 600 view: the banner is at most 50.4 px tall and 680 px wide,
            // right-aligned at x 960. Its top is at least 69 px, or 7.2 px below the given bounds
            // if that is lower.
            float bannerHeight = Math.min(height * 0.084F, CarUi.dp(context, 53F));
            float right = width * 0.96F;
            float bannerWidth = Math.min(width * 0.68F, CarUi.dp(context, 440F));
            float top = Math.max(height * 0.115F, bounds.bottom + height * 0.012F);
            bounds = new RectF(right - bannerWidth, top, right, top + bannerHeight);
        }
        return bounds;
    }

    static boolean candidate(Context context,
                             StatusBarNotification notification) {
        return NavigationNotifications.candidate(context, notification);
    }

    static boolean inSplit(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    private static void reserveStatusBar(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        int top = 0;
        if (inSplit(activity)) {
            int[] origin = new int[2];
            content.getLocationOnScreen(origin);
            WindowInsets rootInsets = content.getRootWindowInsets();
            int stableTop = rootInsets == null
                    ? 0 : rootInsets.getStableInsetTop();
            int statusId = activity.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = statusId == 0
                    ? 0 : activity.getResources().getDimensionPixelSize(statusId);
            // Pads only the part of the status bar that overlaps this window. A window at the top
            // of the screen with a 48 px bar gets 48 px of padding, while a window starting below
            // the bar gets 0. The larger of the dimension resource and the stable inset is used.
            top = Math.max(0, Math.max(statusHeight, stableTop) - origin[1]);
        }
        // Skips setPadding when the value is unchanged, which avoids a layout request on every
        // sync.
        if (content.getPaddingTop() != top) {
            content.setPadding(content.getPaddingLeft(), top,
                    content.getPaddingRight(),
                    content.getPaddingBottom());
        }
    }

    /** Applies the system bar state, then pads the content below the status
     *  bar in split mode, again after layout. */
    static void syncSystemBars(Activity activity) {
        View root = activity.getWindow().getDecorView();
        SystemBars.apply(activity);
        reserveStatusBar(activity);
        // Runs a second time after layout because the window origin and insets read in
        // reserveStatusBar may not be final yet.
        root.post(() -> reserveStatusBar(activity));
    }

    private static String text(Bundle extras, String key) {
        return DriveAlerts.clean(extras.getCharSequence(key));
    }

    static void updateNotice(Context context,
                             StatusBarNotification[] active,
                             String reason) {
        NavigationNotifications.update(context, active, reason);
    }

    /** In split mode, draws the stored navigation notice when it is not the
     *  notice currently shown. */
    static void drawSecondaryGuidance(View view, Canvas canvas) {
        Context context = view.getContext();
        DriveAlerts.Notice stored = DriveAlerts.navigation;
        DriveAlerts.Notice primary = DriveAlerts.notice;
        // Skips drawing when the stored notice is already the one being shown, which would
        // otherwise draw it twice.
        if (stored == null || stored == primary
                || !(context instanceof Activity)
                || !inSplit((Activity) context)
                || !AlertDelivery.visual(context, NAVIGATION)) return;
        // DriveAlerts.draw renders whatever DriveAlerts.notice holds, so the stored notice is
        // swapped in, and the finally block restores the primary notice even if drawing throws.
        DriveAlerts.notice = stored;
        try { DriveAlerts.draw(view, canvas); }
        finally { DriveAlerts.notice = primary; }
    }

    private static boolean available(Context context) {
        android.app.ActivityManager manager = context
                .getSystemService(android.app.ActivityManager.class);
        return manager != null && !manager.isLowRamDevice()
                && context.getPackageManager()
                .getLaunchIntentForPackage(GOOGLE) != null;
    }

    /** Opens Google Maps in an adjacent window when the option is enabled. */
    static void launch(Activity activity, Intent intent) {
        // The target package comes from the explicit package, or failing that from the component.
        String target = intent.getPackage();
        if (target == null && intent.getComponent() != null) {
            target = intent.getComponent().getPackageName();
        }
        if (GOOGLE.equals(target) && UnifiedSettings.prefs(activity)
                .getBoolean(PREF, false) && available(activity)) {
            // On API 32 and later the adjacent-launch flag is always used. Below that, it is used
            // only when the launcher is already in multi-window mode.
            boolean split = inSplit(activity) || Build.VERSION.SDK_INT >= 32;
            // Clears the reset-task flag and adds NEW_TASK, which a launch into an adjacent window
            // requires.
            int oldFlags = intent.getFlags()
                    & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            if (split) oldFlags |= Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT;
            intent.setFlags(oldFlags | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            // Without an adjacent launch, Maps opens full-screen, so a toast tells the user how to
            // pair it with the launcher manually.
            if (!split) Toast.makeText(activity, UnifiedSettings.tr(activity,
                    "في الخرائط، اضغط مطولًا زر التطبيقات الأخيرة، ثم اختر MyCar.",
                    "In Maps, hold Recents, then choose MyCar."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(intent);
    }

    static void settings(Activity activity, LinearLayout box) {
        // The toggle is hidden entirely on devices where the split launch cannot be used.
        if (!available(activity)) return;
        UnifiedSettings.toggle(activity, box, PREF,
                UnifiedSettings.tr(activity,
                        "فتح خرائط Google بجانب MyCar",
                        "Open Google Maps beside MyCar"),
                "map", PREF, false);
    }
}
