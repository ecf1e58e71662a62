/*
 * Picks one navigation notification from the status-bar set and turns it into the dashboard's
 * guidance notice and a short-lived posted speed limit. update scans the active notifications
 * through candidate, keeps the newest one that yields text or a limit, stores the limit in the
 * volatile Limit, and publishes the notice through DriveAlerts. limit, guidance and overspeed read
 * that state back. markSign, guidanceBounds and draw share the roadSign rectangle so that guidance
 * can be pushed below the drawn sign, or projected into the host FrameLayout's overlay.
 */
package com.brarifen.pro;

import android.app.Notification;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NavigationNotifications {
    private static final String GOOGLE = "com.google.android.apps.maps", WAZE = "com.waze", NAV = "navigation";
    /**
     * A parsed limit is only trusted while the notification is younger than this, measured from
     * its post time.
     */
    private static final long LIMIT_FRESHNESS_MS = 60_000L;
    /**
     * Case-insensitive and multiline: a line that begins with a limit label, then an optional
     * separator, one to three decimal digits in group 1 and a unit in group 2, followed by
     * whitespace, listed punctuation or the end of the line.
     */
    private static final Pattern POSTED_LIMIT = Pattern.compile("(?im)^\\s*(?:posted speed limit|speed limit|\u062d\u062f\\s+\u0627\u0644\u0633\u0631\u0639\u0629|\u0627\u0644\u062d\u062f\\s+\u0627\u0644\u0623\u0642\u0635\u0649\\s+\u0644\u0644\u0633\u0631\u0639\u0629)\\s*[:\uff1a\u2013-]?\\s*([\\p{Nd}]{1,3})\\s*(km/h|kmh|kph|mph|\u0643\u0645\\s*/\\s*\u0633(?:\u0627\u0639\u0629)?|\u0645\u064a\u0644\\s*/\\s*\u0633(?:\u0627\u0639\u0629)?)(?=\\s|[\u060c,;\u061b.)]|$)");
    /**
     * Shared by every dashboard view, but it only counts for the view held in signOwner.
     */
    private static final RectF roadSign = new RectF();
    private static volatile Limit limit;
    private static WeakReference<View> signOwner = new WeakReference<>(null);
    /**
     * Weak keys let a detached dashboard and its overlay be collected without an explicit removal.
     */
    private static final WeakHashMap<View, GuidanceOverlay> overlays = new WeakHashMap<>();

    /**
     * Accepts only ongoing or foreground-service notifications that are not group summaries and
     * come from an accepted provider, matched by the navigation category or by a known channel id.
     */
    static boolean candidate(Context c, StatusBarNotification sbn) {
        if (sbn == null) return false;
        Notification n = sbn.getNotification();
        if (n == null || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                || (!sbn.isOngoing() && (n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0)) return false;
        String pkg = sbn.getPackageName();
        if (!acceptedProvider(c, pkg)) return false;
        if (NAV.equals(n.category)) return true;
        // Channel ids exist only from API 26, so older devices rely on the category alone.
        if (Build.VERSION.SDK_INT < 26) return false;
        String channel = n.getChannelId();
        return NAV.equalsIgnoreCase(channel)
                || "navigation_service".equalsIgnoreCase(channel)
                || ("navigation_status".equalsIgnoreCase(channel) && GOOGLE.equals(pkg));
    }

    /**
     * A map app chosen by the user overrides the two default packages; an empty choice allows
     * either default.
     */
    private static boolean acceptedProvider(Context c, String pkg) {
        String selected = MapAppSupport.preferred(c);
        if (!selected.isEmpty()) return selected.equals(pkg);
        return GOOGLE.equals(pkg) || WAZE.equals(pkg);
    }

    /**
     * removedKey excludes a notification that is being removed but may still appear in active.
     */
    static void update(Context c, StatusBarNotification[] active, String removedKey) {
        String title = "", detail = "";
        int kmh = -1;
        StatusBarNotification accepted = null;
        if (active != null) for (StatusBarNotification sbn : active) {
            if (!candidate(c, sbn) || sbn.getKey().equals(removedKey)
                    || accepted != null && sbn.getPostTime() < accepted.getPostTime()) continue;
            Bundle e = sbn.getNotification().extras;
            if (e == null) continue;
            Set<String> lines = new LinkedHashSet<>();
            add(lines, e.getCharSequence(Notification.EXTRA_TITLE));
            add(lines, e.getCharSequence(Notification.EXTRA_TITLE_BIG));
            add(lines, e.getCharSequence(Notification.EXTRA_TEXT));
            add(lines, e.getCharSequence(Notification.EXTRA_BIG_TEXT));
            CharSequence[] arr = e.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (arr != null) for (CharSequence s : arr) add(lines, s);
            add(lines, e.getCharSequence(Notification.EXTRA_SUB_TEXT));
            String t = "", d = "";
            boolean primary = false;
            for (String line : lines) {
                // Lines that state a posted limit are left out of title and detail, so the first
                // other line becomes the title and the second becomes the detail.
                if (POSTED_LIMIT.matcher(line).find()) continue;
                if (!primary) {
                    t = line;
                    primary = true;
                } else {
                    d = line;
                    break;
                }
            }
            int postedLimit = postedLimit(e, lines);
            // A notification with neither text nor a valid limit cannot replace an earlier match.
            if (!primary && postedLimit <= 0) continue;
            title = t;
            detail = d;
            kmh = postedLimit;
            accepted = sbn;
        }
        Limit oldLimit = limit;
        // For example, a post 20 s old gives an expiry 40 s ahead on the elapsed-realtime clock,
        // which keeps ticking through wall-clock changes; a post 60 s old or older gives no limit.
        long age = accepted == null ? Long.MAX_VALUE
                : Math.max(0, System.currentTimeMillis() - accepted.getPostTime());
        limit = accepted != null && kmh > 0 && age < LIMIT_FRESHNESS_MS
                ? new Limit(accepted.getPackageName(), kmh,
                SystemClock.elapsedRealtime() + LIMIT_FRESHNESS_MS - age) : null;
        DriveAlerts.navigationKey = accepted == null ? null : accepted.getKey();
        DriveAlerts.Notice old = DriveAlerts.navigation;
        DriveAlerts.Notice neu = title.isEmpty() ? null
                : new DriveAlerts.Notice(title, detail, NAV, 0xFF60DECE);
        int oldKmh = oldLimit == null ? -1 : oldLimit.kmh;
        // Invalidates only when the text, the limit value or the limit's presence changes, which
        // avoids a redraw on every notification event.
        if (!same(old, neu) || oldKmh != kmh || (oldLimit == null) != (limit == null)) {
            DriveAlerts.navigation = neu;
            DriveAlerts.invalidate(0);
        }
    }

    /**
     * Returns -1 once the limit has expired or its provider is no longer accepted, even if update
     * has not run again.
     */
    static int limit(Context c) {
        Limit v = limit;
        return v == null || v.expiresAt <= SystemClock.elapsedRealtime()
                || !acceptedProvider(c, v.provider) ? -1 : v.kmh;
    }
    static DriveAlerts.Notice guidance(Context c) {
        return AlertDelivery.visual(c, NAV) ? DriveAlerts.navigation : null;
    }

    static void clearSign(View dash) {
        if (signOwner.get() == dash) roadSign.setEmpty();
    }

    /**
     * Pads the sign's radius by 3 on each side; a radius of 20 at (50, 50) yields the rectangle
     * 27–73 on both axes.
     */
    static void markSign(View dash, float x, float y, float radius) {
        if (!dash.isAttachedToWindow()) return;
        if (signOwner.get() != dash) signOwner = new WeakReference<>(dash);
        float pad = radius + 3f;
        roadSign.set(x - pad, y - pad, x + pad, y + pad);
    }

    /**
     * Shifts navigation guidance so its top sits 4 below the sign; a top of 100 with the sign's
     * bottom at 130 moves it down by 34.
     */
    static RectF guidanceBounds(View dash, RectF guidance, String kind) {
        if (!NAV.equals(kind) || signOwner.get() != dash || !RectF.intersects(guidance, roadSign)) return guidance;
        RectF moved = new RectF(guidance);
        moved.offset(0, roadSign.bottom - guidance.top + 4f);
        return moved;
    }

    /**
     * When the activity's own dashboard shows navigation guidance, it is drawn through an overlay
     * on the parent FrameLayout instead of on this canvas.
     */
    static void draw(View dash, Canvas c, boolean backgroundOccluded) {
        DriveAlerts.Notice n = DriveAlerts.notice;
        boolean projectedGuidance = n != null && NAV.equals(n.kind);
        Context ctx = dash.getContext();
        if (projectedGuidance && ctx instanceof MainActivity && ((MainActivity) ctx).dash == dash
                && dash.getParent() instanceof FrameLayout) {
            FrameLayout host = (FrameLayout) dash.getParent();
            GuidanceOverlay projection = overlays.get(dash);
            if (projection == null) {
                projection = new GuidanceOverlay(dash);
                overlays.put(dash, projection);
                host.getOverlay().add(projection);
            }
            projection.update(host, n);
            return;
        }
        // Any overlay left from earlier guidance is detached before normal drawing resumes.
        GuidanceOverlay stale = overlays.remove(dash);
        if (stale != null && dash.getParent() instanceof FrameLayout)
            ((FrameLayout) dash.getParent()).getOverlay().remove(stale);
        if (!backgroundOccluded) DriveAlerts.draw(dash, c);
    }

    /**
     * Its own speed check runs only when the caller's limit equals the live notification limit;
     * otherwise fallbackOver is returned unchanged. Vehicle speed is preferred, and the
     * GPS-derived target is used only when that is not finite.
     */
    static boolean overspeed(MainActivity a, float gps, int fallbackLimit, boolean fallbackOver) {
        if (fallbackLimit <= 0 || limit(a) != fallbackLimit) return fallbackOver;
        float speed = DrivingSpeed.vehicle(a);
        if (!Float.isFinite(speed)) speed = DrivingSpeed.gpsTarget(a, gps);
        return Float.isFinite(speed) && speed > fallbackLimit + a.computeToleranceKmh(fallbackLimit);
    }

    private static final class Limit {
        final String provider;
        final int kmh;
        final long expiresAt;
        Limit(String provider, int kmh, long expiresAt) {
            this.provider = provider;
            this.kmh = kmh;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Draws the dashboard's alerts in the host's overlay, shifted by the dashboard's position
     * within the host.
     */
    private static final class GuidanceOverlay extends Drawable {
        private final WeakReference<View> dashboard;
        private DriveAlerts.Notice notice;
        private final RectF previousSign = new RectF();

        GuidanceOverlay(View dashboard) { this.dashboard = new WeakReference<>(dashboard); }

        void update(FrameLayout host, DriveAlerts.Notice n) {
            setBounds(0, 0, host.getWidth(), host.getHeight());
            // A moved sign must redraw the overlay even when the notice is unchanged.
            boolean signChanged = !previousSign.equals(roadSign);
            if (signChanged) previousSign.set(roadSign);
            if (notice != n || signChanged) {
                notice = n;
                invalidateSelf();
            }
        }

        @Override public void draw(Canvas canvas) {
            View d = dashboard.get();
            // Skips drawing once the published notice has replaced the one this overlay was
            // updated with.
            if (d == null || notice != DriveAlerts.notice) return;
            int checkpoint = canvas.save();
            canvas.translate(d.getX(), d.getY());
            DriveAlerts.draw(d, canvas);
            canvas.restoreToCount(checkpoint);
        }

        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Collects at most 14 distinct cleaned lines, splitting each value into at most 8 parts; the
     * set keeps first-seen order and drops repeats.
     */
    private static void add(Set<String> out, CharSequence value) {
        if (value == null || out.size() >= 14) return;
        for (String part : value.toString().split("\\r?\\n", 8)) {
            String s = DriveAlerts.clean(part);
            if (!s.isEmpty()) out.add(s);
            if (out.size() >= 14) return;
        }
    }

    /**
     * Numeric extras take precedence over text. For text, every matching line must give the same
     * valid value; one invalid line or one disagreement returns -1.
     */
    private static int postedLimit(Bundle e, Set<String> lines) {
        Object kmh = e.get("speed_limit_kmh"), mph = e.get("speed_limit_mph");
        if (kmh instanceof Number) return valid(Math.round(((Number) kmh).floatValue()));
        // For example, 65 mph × 1.609344 = 104.6, which rounds to 105.
        if (mph instanceof Number) return valid(Math.round(((Number) mph).floatValue() * 1.609344f));
        int result = -1;
        for (String line : lines) {
            Matcher m = POSTED_LIMIT.matcher(line);
            if (!m.find()) continue;
            String number = m.group(1);
            int value = 0;
            // Character.digit also reads the non-ASCII decimal digits that \p{Nd} admits.
            for (int i = 0; i < number.length(); i++) value = value * 10 + Character.digit(number.charAt(i), 10);
            String unit = m.group(2).toLowerCase(Locale.ROOT);
            if (unit.equals("mph") || unit.startsWith("ميل")) value = Math.round(value * 1.609344f);
            value = valid(value);
            if (value < 0) return -1;
            if (result > 0 && result != value) return -1;
            result = value;
        }
        return result;
    }

    /**
     * Values outside 5–180 are treated as no limit.
     */
    private static int valid(int kmh) { return kmh < 5 || kmh > 180 ? -1 : kmh; }

    /**
     * Compares only title and detail; two nulls count as the same.
     */
    private static boolean same(DriveAlerts.Notice a, DriveAlerts.Notice b) {
        return a == null || b == null ? a == b : a.title.equals(b.title) && a.detail.equals(b.detail);
    }

}
