/*
 * Picks the one banner shown on the dashboard while driving and paints it, along with the amber
 * pulse shown when a chosen speed limit is crossed. frame runs on each drawing pass. It stores the
 * view weakly, updates the speed-preset, road-limit and road-entry state, and ranks the timed
 * vehicle notice, navigation, maintenance, tyre and personal reminders. The winner goes into the
 * shared static notice field. draw, readyArc and legacyArc then read that field and the pulse
 * timestamps, so frame must run before them in the same pass. Setters such as vehicle, roadEntered
 * and reloadLimits change this state from elsewhere and request a redraw through invalidate.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;

final class DriveAlerts {

    /**
     * Accent for speed and road-limit notices and for the pulse arc; dayAccent maps it to a darker
     * shade in the day theme.
     */
    private static final int AMBER = 0xFFFFBD60;
    /**
     * How long the pulse stays active after pulseAt, in milliseconds; the arc fades across this
     * span.
     */
    private static final long PULSE_MS = 1_100L;
    /**
     * Lifetime of a road-entry banner after roadEntered; it is also the redraw delay, so the
     * banner disappears when it expires.
     */
    private static final long ROAD_NOTICE_MS = 5_500L;
    /**
     * Lifetime of a vehicle notice, also used as its redraw delay so the next banner replaces it
     * on time.
     */
    private static final long VEHICLE_NOTICE_MS = 8_500L;

    /**
     * Banner content. Only kind and personalId can change after construction; callers reassign
     * them to steer delivery checks and drawing.
     */
    static final class Notice {
        final String title;
        final String detail;
        final String icon;
        final int color;
        /**
         * 0 draws no dismiss cell, and any other value reserves one. Values below 2 are hidden
         * when focus settings turn alerts off.
         */
        final int dismissKind;
        /** Set only for personal reminders, which draw their own snooze and dismiss controls. */
        String personalId;
        /**
         * Category name passed to AlertDelivery and to the layout bounds helpers; roadEntered,
         * speedNotice and vehicle overwrite the derived value.
         */
        String kind;

        Notice(String title, String detail, String icon, int color) {
            this(title, detail, icon, color, 0);
        }

        Notice(String title, String detail, String icon, int color, int dismissKind) {
            this.title = title;
            this.detail = detail;
            this.icon = icon;
            this.color = color;
            this.dismissKind = dismissKind;
            // The icon wins over dismissKind: "gauge" always gives "speed" and "navigation" gives
            // "navigation". Otherwise 1 gives "gps", 2 gives "oil", and every other value,
            // including 0 and 5, gives "fault".
            this.kind = "gauge".equals(icon) ? "speed"
                    : "navigation".equals(icon) ? "navigation"
                    : dismissKind == 1 ? "gps"
                    : dismissKind == 2 ? "oil" : "fault";
        }
    }

    /**
     * Shared by all drawing. draw leaves it in FILL style before calling drawPersonal, which
     * relies on that, and pulse and readyArc set FILL back after stroking.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused hit rectangles, refilled during draw and handed to AudioArt.hit; they hold only the
     * latest layout.
     */
    private static final RectF DISMISS = new RectF();
    private static final RectF ACTION = new RectF();
    /**
     * Weak, so a discarded dashboard can be collected. frame swaps it when a different view draws,
     * and color, invalidate and pulsing treat a cleared reference as having no dashboard.
     */
    private static WeakReference<View> dashboard = new WeakReference<>(null);

    /**
     * Four thresholds: 80, 100 and 120 when their preset bits are set (otherwise 0), plus the
     * custom value. It stays null until reloadLimits first runs.
     */
    private static int[] limits;
    /**
     * Speed-enabled state from the previous frame, so TRACKER is reset only on the switch from
     * enabled to disabled.
     */
    private static boolean limitsWereEnabled;
    /**
     * Highest limit the current speed exceeds, recomputed every frame. 0 means none, which also
     * suppresses the speed notice, the color accent and any pending crossing.
     */
    private static int selectedLimit;
    /**
     * Limit last reported by TRACKER; it stays set until monitoring stops or no limit is exceeded.
     */
    private static int crossed;
    private static long crossedAt;
    /**
     * Start of the pulse; 0 means a crossing is still waiting to start pulsing.
     */
    private static long pulseAt;
    /**
     * Banner from the last roadEntered. It qualifies only while entryLimit equals the frame's
     * roadLimit and the current time is before entryUntil.
     */
    private static Notice roadEntry;
    private static int entryLimit;
    private static long entryUntil;
    /**
     * Timed notice from vehicle(...); it outranks every other banner until vehicleUntil, provided
     * its kind is delivered visually.
     */
    private static Notice vehicle;
    private static long vehicleUntil;
    private static final SpeedThresholds TRACKER = new SpeedThresholds();
    /**
     * Banner chosen by the last frame and read by draw, dismissKind, displaying and personalId;
     * null means nothing is drawn.
     */
    static Notice notice;
    static Notice navigation;
    /**
     * wasNavigation matches a notification row against this key; navigation itself is the
     * lowest-ranked banner in frame.
     */
    static String navigationKey;
    /**
     * Cached reminder banner and the entry it was built from. frame rebuilds the banner only when
     * a different entry object is due, and refreshReminders clears the cache to force a rebuild.
     */
    private static Notice personalNotice;
    private static PersonalReminders.Entry shownReminder;

    private DriveAlerts() { }

    /**
     * Drops the vehicle notice at once and redraws so that frame picks the next banner.
     */
    static void clearVehicle() { vehicle = null; invalidate(0L); }

    /**
     * Flattens text into one banner line. Null becomes an empty string, the length is capped at
     * 180 chars, line breaks become spaces and both ends are trimmed.
     */
    static String clean(CharSequence text) {
        if (text == null) return "";
        int limit = Math.min(text.length(), 180);
        // The cut must not split a surrogate pair. If char 179 is a high surrogate, the limit
        // drops to 179 and that half pair is excluded.
        if (limit < text.length() && Character.isHighSurrogate(text.charAt(limit - 1))) limit--;
        return text.subSequence(0, limit).toString().replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * Returns amber (darkened in the day theme) while a selected limit is exceeded and speed
     * alerts are delivered visually; otherwise returns the caller's fallback.
     */
    static int color(int fallback) {
        View view = dashboard.get();
        if (selectedLimit == 0 || view == null || !AlertDelivery.visual(view.getContext(), "speed")) return fallback;
        return ThemeProfiles.day(view.getContext()) ? dayAccent(AMBER) : AMBER;
    }

    /**
     * Maps each listed night accent to a darker day colour; any colour not listed, including the
     * reminder colour, becomes 0xFF006B62.
     */
    private static int dayAccent(int color) {
        if (color == AMBER) return 0xFF8D4B00;
        if (color == 0xFFFF8B91) return 0xFFA51F3E;
        if (color == 0xFF8EBCFF) return 0xFF28569B;
        if (color == 0xFFFFA27C) return 0xFF993E19;
        return 0xFF006B62;
    }

    static int dismissKind() { return notice == null ? 0 : notice.dismissKind; }

    static boolean displaying() { return notice != null; }

    /**
     * Paints the banner chosen by frame. It returns early when there is no notice, when focus
     * settings hide low-kind alerts, or when the computed bounds are empty.
     */
    static void draw(View view, Canvas canvas) {
        if (notice == null) return;
        Context context = view.getContext();
        if (notice.dismissKind < 2 && !FocusSettings.showAlerts(context)) return;
        // Bounds start from the header plan's weather slot and are then adjusted by split
        // navigation and guidance according to notice kind.
        RectF weather = HeaderControls.plan(view, FocusMode.active(context), true).weather;
        RectF bounds = NavigationNotifications.guidanceBounds(view,
                SplitNavigation.alertBounds(view, weather, notice.kind), notice.kind);
        if (bounds.isEmpty()) return;
        // All geometry scales with the banner height; for example, the corner radius is 20% of it.
        float size = bounds.height();
        float radius = size * 0.20f;
        boolean day = ThemeProfiles.day(context);
        int color = notice.color;
        if (day) color = dayAccent(color);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(day ? 0xFFF2F8F6 : 0xFF071D23);
        canvas.drawRoundRect(bounds, radius, radius, PAINT);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(Math.max(1.5f, size * 0.027f));
        PAINT.setColor(color);
        canvas.drawRoundRect(bounds, radius, radius, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
        // Layout direction is decided by whether DistanceUnits returns its first argument for a
        // one-character probe. Icon, text and dismiss cell are then mirrored.
        boolean rightToLeft = "\u0623".equals(DistanceUnits.label(context, "\u0623", "e"));
        if (notice.personalId != null) {
            drawPersonal(view, canvas, bounds, rightToLeft, day, color);
            return;
        }
        // The icon is centred 0.53 heights in from the leading edge. AlertBannerSymbols tries
        // first, and UiSymbols draws when it returns false.
        float iconX = rightToLeft ? bounds.right - size * 0.53f : bounds.left + size * 0.53f;
        if (!AlertBannerSymbols.draw(canvas, notice.icon, iconX, bounds.centerY(), size * 0.64f, color))
            UiSymbols.draw(context, canvas, notice.icon, iconX, bounds.centerY(), size * 0.64f, color);
        // Text spans from 1.03 heights past the icon side to 0.18 heights short of the far edge. A
        // 100 px high, 600 px wide left-to-right banner gives text from x+103 to x+582.
        float textLeft = bounds.left + size * (rightToLeft ? 0.18f : 1.03f);
        float textRight = bounds.right - size * (rightToLeft ? 1.03f : 0.18f);
        // A dismissable notice gets a square, banner-high cell at the trailing edge with its hit
        // target registered, and the text area shrinks by 0.72 heights on that side.
        if (notice.dismissKind != 0) {
            float dismissLeft = rightToLeft ? bounds.left : bounds.right - size;
            DISMISS.set(dismissLeft, bounds.top, dismissLeft + size, bounds.bottom);
            ReadyLayout.text(context, canvas, "\u00D7", DISMISS.centerX(), bounds.centerY() + size * 0.13f,
                    size * 0.44f, size, color, true);
            AudioArt.hit(view, DISMISS, 65);
            if (rightToLeft) textLeft += size * 0.72f; else textRight -= size * 0.72f;
        }
        float centerX = (textLeft + textRight) * 0.5f;
        // Kept at 1 px or more so a very narrow banner still passes a positive width.
        float width = Math.max(1.0f, textRight - textLeft);
        int ink = ThemeProfiles.ink(context);
        // Without a detail line the title sits lower, at 0.64 heights; otherwise it sits at 0.43,
        // above the detail at 0.79.
        ReadyLayout.text(context, canvas, notice.title, centerX,
                bounds.top + size * (notice.detail.isEmpty() ? 0.64f : 0.43f),
                size * 0.37f, width, ink, true);
        if (!notice.detail.isEmpty())
            ReadyLayout.text(context, canvas, notice.detail, centerX,
                    bounds.top + size * 0.79f, size * 0.29f, width, ink, false);
    }

    /** Personal reminders draw a bell badge plus snooze and dismiss buttons. */
    private static void drawPersonal(View view, Canvas canvas, RectF bounds, boolean rightToLeft,
            boolean day, int color) {
        Context context = view.getContext();
        float size = bounds.height();
        // The bell badge is centred 0.48 heights from the leading edge and is 0.64 heights wide.
        float centre = rightToLeft ? bounds.right - size * 0.48f : bounds.left + size * 0.48f;
        float bellWidth = size * 0.32f;
        PAINT.setColor(day ? 0xFFD9EEE9 : 0xFF15383E);
        canvas.drawRoundRect(centre - bellWidth, bounds.top + size * 0.12f,
                centre + bellWidth, bounds.top + size * 0.76f, size * 0.13f, size * 0.13f, PAINT);
        UiSymbols.draw(context, canvas, "bell", centre, bounds.top + size * 0.44f, size * 0.47f, color);
        float left = bounds.left + size * (rightToLeft ? 0.13f : 0.93f);
        float right = bounds.right - size * (rightToLeft ? 0.93f : 0.13f);
        float width = right - left;
        float mid = (left + right) * 0.5f;
        int ink = ThemeProfiles.ink(context);
        PAINT.setTextSize(size * 0.245f);
        String title = notice.title;
        // The title is ellipsized here against PAINT at the title size; the detail line is drawn
        // as given.
        if (PAINT.measureText(title) > width)
            title = TextUtils.ellipsize(title, new TextPaint(PAINT), width, TextUtils.TruncateAt.END).toString();
        ReadyLayout.text(context, canvas, title, mid, bounds.top + size * 0.29f, size * 0.245f, width, ink, true);
        ReadyLayout.text(context, canvas, notice.detail, mid, bounds.top + size * 0.50f,
                size * 0.17f, width, ink, false);
        // The button row splits the text width 34% in from one edge or the other. Snooze always
        // gets about 66% of the width on the leading side and dismiss about 34%, with a gap of two
        // seams between them.
        float actionMid = left + width * 0.34f;
        float splitCenter = rightToLeft ? actionMid : right - width * 0.34f;
        float seam = size * 0.065f;
        // Buttons run from 0.54 heights down to 0.07 heights above the bottom edge.
        float actionTop = bounds.top + size * 0.54f;
        float actionBottom = bounds.bottom - size * 0.07f;
        ACTION.set(rightToLeft ? splitCenter + seam : left, actionTop,
                rightToLeft ? right : splitCenter - seam, actionBottom);
        // Hit ids 2065 and 2066 tell snooze from dismiss. Because ACTION is reused, it holds the
        // dismiss rectangle after this method returns.
        drawPersonalAction(view, canvas, ACTION,
                DistanceUnits.label(context, "\u062A\u0623\u062C\u064A\u0644", "Snooze"),
                day ? 0xFF006B62 : 0xFF8EDAC8, day ? 0xFFFFFFFF : 0xFF082A23, 2065);
        ACTION.set(rightToLeft ? left : splitCenter + seam, actionTop,
                rightToLeft ? splitCenter - seam : right, actionBottom);
        drawPersonalAction(view, canvas, ACTION,
                DistanceUnits.label(context, "\u0625\u063A\u0644\u0627\u0642", "Dismiss"),
                day ? 0xFFDFEEEA : 0xFF18373E, ink, 2066);
    }

    /**
     * Fills a rounded button, centres its label at 70% of the button height with a size of half
     * that height, and registers the rectangle under id.
     */
    private static void drawPersonalAction(View view, Canvas canvas, RectF bounds, String label,
            int background, int foreground, int id) {
        PAINT.setColor(background);
        float radius = bounds.height() * 0.24f;
        canvas.drawRoundRect(bounds, radius, radius, PAINT);
        ReadyLayout.text(view.getContext(), canvas, label, bounds.centerX(),
                bounds.top + bounds.height() * 0.70f, bounds.height() * 0.52f, bounds.width(),
                foreground, true);
        AudioArt.hit(view, bounds, id);
    }

    /**
     * Runs on every dashboard draw. It updates speed tracking and AlertDelivery keys, then picks
     * notice in this order: live vehicle notice, visual speed limit, maintenance when there is no
     * guidance, road over-limit, road entry, guidance, dashboard alerts, navigation. Tyre and stop
     * reminders only fill an empty slot, and a due personal reminder then overrides unless it is
     * blocked.
     */
    static void frame(View view, float gpsSpeed, float trigger,
            boolean fault, int roadLimit, int particles) {
        // The vehicle-reported speed is preferred; when it is not finite, the GPS target is used
        // instead.
        float vehicle = DrivingSpeed.vehicle(view.getContext());
        boolean fresh = Float.isFinite(vehicle);
        if (!fresh) vehicle = DrivingSpeed.gpsTarget(view.getContext(), gpsSpeed);
        // With a fresh vehicle speed, the over-limit flag is recomputed, so 63 against a limit of
        // 60 gives true; otherwise the caller's flag stands.
        fault = fresh ? roadLimit > 0 && vehicle > roadLimit : fault;
        if (dashboard.get() != view) dashboard = new WeakReference<>(view);
        Context context = view.getContext();
        // Loaded lazily on first use; later preference changes need an explicit reloadLimits.
        if (limits == null) reloadLimits(context);
        long now = SystemClock.elapsedRealtime();
        // The OR of the four limits is nonzero when any limit is set, so speed alerts also need at
        // least one limit configured.
        boolean speedEnabled = (limits[0] | limits[1] | limits[2] | limits[3]) != 0
                && AlertDelivery.enabled(context, "speed");
        // Clears tracker state when speed alerts are switched off, so a later re-enable starts
        // fresh.
        if (limitsWereEnabled && !speedEnabled) TRACKER.reset();
        limitsWereEnabled = speedEnabled;
        boolean road = fault && roadLimit > 0
                && AlertDelivery.enabled(context, "road");
        boolean entry = roadEntry != null && entryLimit == roadLimit && now < entryUntil;
        // Monitoring also needs a finite, non-negative speed and a speed text from HereBridge
        // other than the dash placeholder.
        boolean monitored = (speedEnabled || road || entry) && Float.isFinite(vehicle) && vehicle >= 0f
                && !"\u2014".equals(HereBridge.speedText(view, 0));
        selectedLimit = 0;
        if (monitored && speedEnabled) {
            // Takes the highest limit below the speed. With limits {80, 100, 0, 90} and speed 95,
            // selectedLimit ends at 90.
            for (int value : limits) if (value > selectedLimit && vehicle > value) selectedLimit = value;
            int over = TRACKER.update(limits, vehicle);
            // A new crossing restarts the timer and clears pulseAt, so the pulse waits for the
            // condition below.
            if (over != 0) { crossed = over; crossedAt = now; pulseAt = 0L; }
            if (crossed != 0 && pulseAt == 0L) {
                // The pulse starts once the rounded trigger reaches the crossed limit or one
                // second has passed; crossed 100 with trigger 99.6 starts it now. Until then,
                // animation frames keep rechecking.
                if (Math.round(trigger) >= crossed || now - crossedAt >= 1_000L) pulseAt = now;
                else view.postInvalidateOnAnimation();
            }
        } else {
            crossed = 0;
        }
        if (selectedLimit == 0) crossed = 0;
        // Each channel gets a string key while its alert holds, or null when it does not; the key
        // here is the crossed limit.
        AlertDelivery.active(context, "speed",
                crossed > 0 && selectedLimit >= crossed ? String.valueOf(crossed) : null);
        boolean vehicleShown = DriveAlerts.vehicle != null && now < vehicleUntil
                && AlertDelivery.visual(context, DriveAlerts.vehicle.kind);
        // The road key carries the limit for an over-limit alert and the expiry time for an entry
        // banner.
        AlertDelivery.active(context, "road",
                monitored && road && RoadLimitDisplay.liveForAlert(view) ? "over-" + roadLimit
                : monitored && entry && RoadLimitDisplay.liveForAlert(view) ? "entry-" + entryUntil : null);
        AlertDelivery.active(context, "navigation",
                navigation != null && AlertDelivery.enabled(context, "navigation")
                ? navigation.title + navigation.detail : null);
        if (vehicleShown) notice = DriveAlerts.vehicle;
        else if (selectedLimit != 0 && AlertDelivery.visual(context, "speed"))
            speedNotice(context, selectedLimit, false);
        else {
            Notice maintenance;
            // Maintenance outranks road alerts only when navigation guidance is absent.
            if (NavigationNotifications.guidance(context) == null
                    && (maintenance = DashboardAlerts.maintenance(context)) != null) notice = maintenance;
            else if (monitored && road && RoadLimitDisplay.liveForAlert(view)
                    && AlertDelivery.visual(context, "road"))
                speedNotice(context, roadLimit, true);
            else if (monitored && entry && RoadLimitDisplay.liveForAlert(view)
                    && AlertDelivery.visual(context, "road")) notice = roadEntry;
            else {
                Notice guidance = NavigationNotifications.guidance(context);
                if (guidance != null) notice = guidance;
                else {
                    notice = DashboardAlerts.notice(context);
                    if (notice == null && navigation != null && AlertDelivery.visual(context, "navigation"))
                        notice = navigation;
                }
            }
        }
        // Stopped means a real speed reading below 0.5; it is passed to the stop-time maintenance
        // reminder.
        boolean stopped = Float.isFinite(vehicle) && vehicle >= 0f && vehicle < 0.5f
                && !"\u2014".equals(HereBridge.speedText(view, 0));
        if (notice == null) notice = TpmsUi.notice(context);
        Notice stopReminder = MaintenanceAlerts.dashboard(context, stopped);
        if (notice == null && stopReminder != null) notice = stopReminder;
        PersonalReminders.Entry due = PersonalReminders.due(context);
        // A personal reminder yields only to a live vehicle notice or a visual speed or road
        // over-limit alert.
        boolean blocked = (selectedLimit != 0 && AlertDelivery.visual(context, "speed"))
                || (monitored && road && RoadLimitDisplay.liveForAlert(view)
                && AlertDelivery.visual(context, "road"));
        if (due != null && !vehicleShown && !blocked) {
            // The identity check keeps the same Notice across frames until a different entry is
            // due or refreshReminders resets the cache.
            if (shownReminder != due) {
                personalNotice = new Notice(due.text,
                        PersonalReminders.displayTime(context, due.when), "bell", 0xFF87DDCD, 5);
                personalNotice.personalId = due.id; shownReminder = due;
            }
            notice = personalNotice;
        }
    }

    /**
     * Redraws now and, for a positive delay, again 16 ms after the delay so an expiring timed
     * notice is removed; without a live dashboard nothing happens.
     */
    static void invalidate(long delay) {
        View view = dashboard.get(); if (view == null) return;
        view.postInvalidate(); if (delay > 0L) view.postInvalidateDelayed(delay + 16L);
    }

    /**
     * Pulse as a 270-degree arc starting at 135 degrees.
     */
    static void legacyArc(View view, Canvas canvas, float centerX, float centerY, float speedRadius) {
        pulse(view, canvas, centerX, centerY, speedRadius, 135, 270);
    }

    static void navigation(Context context, StatusBarNotification[] active, String packageName) {
        SplitNavigation.updateNotice(context, active, packageName);
    }

    static boolean personalDisplaying() { return personalId() != null; }
    static String personalId() { return notice == null ? null : notice.personalId; }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mycar_pro", 0);
    }

    /**
     * While pulsing, draws an amber arc whose alpha falls linearly from 255 to about 89 over
     * PULSE_MS, and keeps requesting animation frames until pulsing turns false.
     */
    private static void pulse(View view, Canvas canvas, float centerX, float centerY,
            float radius, int start, int sweep) {
        if (!pulsing()) return;
        float progress = (SystemClock.elapsedRealtime() - pulseAt) / (float) PULSE_MS;
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setColor(AMBER);
        PAINT.setAlpha((int) ((1f - progress * 0.65f) * 255f));
        PAINT.setStrokeWidth(Math.max(2f, radius * 0.016f));
        canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius,
                start, sweep, false, PAINT);
        PAINT.setStyle(Paint.Style.FILL);
        view.postInvalidateOnAnimation();
    }

    /**
     * Returns amber during a pulse and schedules the next frame so the colour reverts once the
     * pulse ends.
     */
    static int pulseColor(int fallback) {
        if (!pulsing()) return fallback;
        View view = dashboard.get();
        if (view != null) view.postInvalidateOnAnimation();
        return AMBER;
    }

    private static boolean pulsing() {
        View view = dashboard.get();
        return view != null && AlertDelivery.visual(view.getContext(), "speed")
                && crossed != 0 && pulseAt > 0L
                && SystemClock.elapsedRealtime() - pulseAt < PULSE_MS;
    }

    /**
     * Draws the speed line, then a 34-degree preview arc from 155 degrees if the preview is on,
     * the line drew nothing and speed_line is enabled, then the pulse sweeping 230 degrees from
     * 155.
     */
    static void readyArc(View view, Canvas canvas, float centerX, float centerY, float speedRadius,
            float trigger, boolean compact) {
        float last = SpeedLine.lastSweep; SpeedLine.draw(view, canvas, centerX, centerY,
                speedRadius, trigger, compact);
        if (FullColorSettings.previewSpeedLine() && SpeedLine.lastSweep == 0f && ThemeProfiles.prefs(view.getContext())
                .getBoolean("speed_line", true)) {
            PAINT.setColor(SpeedLine.color(view.getContext())); PAINT.setStyle(Paint.Style.STROKE);
            PAINT.setStrokeCap(Paint.Cap.ROUND); PAINT.setStrokeWidth(Math.max(1.5f, speedRadius * 0.012f));
            float strokeRadius = speedRadius * 0.984f;
            canvas.drawArc(centerX - strokeRadius, centerY - strokeRadius, centerX + strokeRadius,
                    centerY + strokeRadius, 155f, 34f, false, PAINT);
            PAINT.setStrokeCap(Paint.Cap.BUTT); PAINT.setStyle(Paint.Style.FILL);
        }
        // During a settings snapshot, the saved sweep is put back, so drawing for the capture
        // leaves SpeedLine.lastSweep unchanged.
        if (SettingsDashboardSnapshot.capturing) SpeedLine.lastSweep = last;
        pulse(view, canvas, centerX, centerY, speedRadius, 155, 230);
    }

    static void refreshReminders() { shownReminder = null; invalidate(0L); }

    /**
     * Bits 1, 2 and 4 of speed_alert_presets enable 80, 100 and 120, so presets 5 with custom 0
     * gives {80, 0, 120, 0}. Tracking, crossing and the selected limit are reset so no stale pulse
     * survives.
     */
    static void reloadLimits(Context context) {
        SharedPreferences state = prefs(context);
        int presets = state.getInt("speed_alert_presets", 0);
        limits = new int[] {(presets & 1) == 0 ? 0 : 80, (presets & 2) == 0 ? 0 : 100,
                (presets & 4) == 0 ? 0 : 120, state.getInt("speed_alert_custom", 0)};
        TRACKER.reset(); crossed = 0; selectedLimit = 0; invalidate(0L);
    }

    static void roadEntered(Context context, int limit, String road) {
        // Limits outside 5 to 180 are ignored; otherwise an amber road-entry banner is built with
        // the cleaned road name as detail and kept for ROAD_NOTICE_MS.
        if (limit < 5 || limit > 180) return;
        road = clean(road);
        String prefix = DistanceUnits.label(context, "\u062D\u062F \u0627\u0644\u0637\u0631\u064A\u0642 ",
                "Road limit ");
        int speed = DistanceUnits.speed(context, limit);
        String text = prefix + speed
                + DistanceUnits.label(context, " \u0643\u0645/\u0633", " km/h");
        roadEntry = new Notice(text, road, "gauge", AMBER); roadEntry.kind = "road";
        entryLimit = limit;
        entryUntil = SystemClock.elapsedRealtime() + ROAD_NOTICE_MS; invalidate(ROAD_NOTICE_MS);
    }

    /**
     * Builds speed or road over-limit text and replaces notice only when the title or detail
     * differs, so repeated frames keep the same object.
     */
    private static void speedNotice(Context context, int limit, boolean road) {
        String speed = DistanceUnits.speed(context, limit)
                + DistanceUnits.label(context, " \u0643\u0645/\u0633", " km/h");
        String title = DistanceUnits.label(context, road ? "\u062A\u062C\u0627\u0648\u0632 \u062D\u062F \u0627\u0644\u0637\u0631\u064A\u0642"
                : "\u062A\u062C\u0627\u0648\u0632 \u0627\u0644\u0633\u0631\u0639\u0629 \u0627\u0644\u0645\u062D\u062F\u062F\u0629",
                road ? "Road speed limit exceeded" : "Selected speed limit exceeded");
        String detail = DistanceUnits.label(context, "\u0627\u0644\u062D\u062F \u0627\u0644\u0645\u062D\u062F\u062F ", "Limit ") + speed;
        if (notice == null || !title.equals(notice.title) || !detail.equals(notice.detail)) {
            notice = new Notice(title, detail, "gauge", AMBER);
            notice.kind = road ? "road" : "speed";
        }
    }

    static void vehicle(String title, String detail) { vehicle("fault", title, detail); }
    /**
     * Replaces any current vehicle notice, chooses the icon by kind, and schedules a redraw for
     * when it expires.
     */
    static void vehicle(String kind, String title, String detail) {
        String icon = AlertBannerSymbols.forVehicleAlert(kind);
        vehicle = new Notice(title, detail, icon, 0xFFFF8B91); vehicle.kind = kind;
        vehicleUntil = SystemClock.elapsedRealtime() + VEHICLE_NOTICE_MS;
        invalidate(VEHICLE_NOTICE_MS);
    }

    static boolean wasNavigation(StatusBarNotification row) {
        // Calling equals on the row key means a null navigationKey simply gives false.
        return row.getKey().equals(navigationKey);
    }
}
