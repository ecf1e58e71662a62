/*
 * Shows a card with the device's free space as a dial, plus used and total figures and a button
 * that runs the supplied manageFiles action. The constructor builds the whole view tree once and
 * picks colours from the theme helpers. Attaching the card starts a run loop on the view's message
 * queue that re-reads StatFs every 1.5 s and refreshes the text only when the numbers change. The
 * inner Dial view draws from the same lastFree and lastTotal fields the loop writes, so run must
 * store them before it invalidates the dial.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Storage usage card: a free-space dial beside the used and total figures.
 * Capacity is re-read from StatFs every 1.5 s while the card is attached.
 */
final class StorageCard extends LinearLayout implements Runnable {
    private final Activity activity;
    private final boolean ios;
    /**
     * All four colours are fixed at construction, so a theme change only shows in a newly built
     * card.
     */
    private final int base, ink, sub, accent;
    private final TextView available, used, total;
    private final Dial dial;
    private final NumberFormat numbers;
    /**
     * Both start at -1 so the first run always sees a change and fills in the empty text views.
     * Dial reads them directly to draw.
     */
    private long lastFree=-1L, lastTotal=-1L;

    StorageCard(Activity activity, Runnable manageFiles) {
        super(activity);
        this.activity = activity;
        ios = AppStyle.enabled(activity);
        ink = ThemeProfiles.ink(activity);
        sub = ThemeProfiles.sub(activity);
        base = SettingsStyle.base(activity);
        // A dark base (luminance under 0.4) gets the light accent and a light base gets the dark
        // one, so the accent stays readable on the card's own background.
        accent = Color.luminance(base) < .4f ? 0xFF9EE8D2 : 0xFF116B5B;
        // localized returns its first argument only when the app is showing Arabic, so digits are
        // then formatted with an Arabic locale; otherwise the English locale is used.
        numbers = NumberFormat.getNumberInstance(
            localized("ع", "e").equals("ع") ? new Locale("ar") : Locale.ENGLISH);
        // Fixing both limits at 2 keeps every figure at two decimals, so 5 GB shows as "5.00"
        // rather than "5".
        numbers.setMinimumFractionDigits(2); numbers.setMaximumFractionDigits(2);
        setOrientation(VERTICAL); setPadding(dp(17), dp(10), dp(17), 0);
        GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TR_BL,
            new int[]{blend(ios ? .21f : .075f), blend(ios ? .065f : .075f)});
        shell.setCornerRadius(dp(ios ? 26 : 11)); shell.setStroke(dp(1), blend(ios ? .36f : .23f));
        setBackground(shell);
        LinearLayout head = line(); addView(head);
        TextView title = text(localized("تخزين المسجّل", "Device storage"), 18, true);
        // The icon's 26 by 25 dp size matches the grid Disk scales its drawing from, so its
        // strokes keep their proportions.
        head.addView(title, weight()); head.addView(new Disk(activity), new LayoutParams(dp(26), dp(25)));

        LinearLayout body = line(); body.setGravity(Gravity.CENTER); addView(body);
        FrameLayout dialHost = new FrameLayout(activity);
        body.addView(dialHost, new LayoutParams(0, dp(130), 1));
        dial = new Dial(activity); dialHost.addView(dial);
        LinearLayout center = new LinearLayout(activity); center.setOrientation(VERTICAL);
        center.setGravity(Gravity.CENTER);
        available = text("", 28, true); available.setGravity(Gravity.CENTER);
        available.setTextColor(accent); center.addView(available);
        TextView freeLabel = text(localized("غ.ب متاحة", "GB free"), 12, false);
        freeLabel.setGravity(Gravity.CENTER);
        center.addView(freeLabel);
        // The text column is stacked on top of the dial and fills the same frame, so the free
        // figure sits inside the ring.
        dialHost.addView(center, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout numbersBox = new LinearLayout(activity); numbersBox.setOrientation(VERTICAL);
        body.addView(numbersBox, new LayoutParams(0, -2, 1));
        used = stat(numbersBox, localized("المستخدم", "Used"));
        total = stat(numbersBox, localized("الإجمالي", "Total"));

        View line = new View(activity); line.setBackgroundColor(blend(.21f));
        addView(line, new LayoutParams(-1, dp(1)));
        LinearLayout action = line(); action.setMinimumHeight(dp(46));
        action.setContentDescription("manage_downloads"); action.setFocusable(true);
        action.setOnClickListener(v -> manageFiles.run()); PressMotion.bind(action);
        TextView actionLabel = text(localized("إدارة الملفات المحمّلة", "Manage downloaded files"), 16, true);
        actionLabel.setTextColor(accent); action.addView(actionLabel, weight());
        // When the layout is not right-to-left the arrow follows the app language; a right-to-left
        // layout always gets the left-pointing glyph.
        TextView arrow = text(getLayoutDirection() != LAYOUT_DIRECTION_RTL
            ? localized("‹", "›") : "‹", 23, false);
        arrow.setTextColor(accent);
        action.addView(arrow);
        addView(action);
    }

    private LinearLayout line() {
        LinearLayout line = new LinearLayout(activity); line.setGravity(Gravity.CENTER_VERTICAL); return line;
    }
    /**
     * Adds a row with the label on the left and an empty bold value on the right, and returns the
     * value view so run can fill it.
     */
    private TextView stat(LinearLayout parent, String label) {
        LinearLayout line = line(); line.setMinimumHeight(dp(36));
        line.addView(text(label, 13, false), weight());
        TextView value = text("", 15, true); line.addView(value);
        parent.addView(line); return value;
    }
    private TextView text(String value, int sp, boolean bold) {
        TextView text = UnifiedSettings.text(activity, value, sp, bold);
        text.setTextColor(bold ? ink : sub); return text;
    }
    private LayoutParams weight() { return new LayoutParams(0, -2, 1); }
    private int blend(float amount) { return UnifiedSettings.blend(base, ink, amount); }
    private int dp(int value) { return CarUi.dp(activity, value); }
    private String localized(String arabic, String english) { return CarUi.tr(activity, arabic, english); }
    /**
     * Uses decimal gigabytes (1e9 bytes), not binary ones: 64,000,000,000 bytes becomes "64.00".
     */
    private String format(long bytes) { return numbers.format(bytes / 1_000_000_000d); }

    /**
     * Starts the refresh loop; run then keeps itself scheduled for as long as the card stays
     * attached.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); post(this); }
    @Override protected void onDetachedFromWindow() {
        // Cancels the pending refresh so a detached card stops polling StatFs.
        removeCallbacks(this); super.onDetachedFromWindow();
    }
    @Override public void run() {
        // Dropping any queued copy first keeps only one pending refresh, even when run is called
        // again while one is already waiting.
        removeCallbacks(this);
        // Skips the disk query while the card is hidden, but the loop still reschedules below.
        if (isShown()) {
            // Measures the volume that holds the app's private files directory.
            StatFs storage = new StatFs(activity.getFilesDir().getPath());
            long free = storage.getAvailableBytes(), capacity = storage.getTotalBytes();
            // Text and dial are only touched when a value has changed, which avoids a relayout
            // every 1.5 s.
            if (free != lastFree || capacity != lastTotal) {
                lastFree = free; lastTotal = capacity;
                available.setText(format(free));
                String unit = localized(" غ.ب", " GB");
                // Used is derived as total minus available: 64 GB total and 16 GB free gives
                // "48.00 GB".
                used.setText(format(capacity - free) + unit);
                total.setText(format(capacity) + unit); dial.invalidate();
            }
        }
        // Rescheduling depends only on attachment, so a hidden but attached card keeps checking
        // about every 1.5 s and catches up once it is shown again.
        if (isAttachedToWindow()) postDelayed(this, 1500L);
    }

    /**
     * Draws the free fraction using the outer card's last values: a full ring with an arc in the
     * ios style, otherwise a row of ticks.
     */
    private final class Dial extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Dial(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) * .43f, x = getWidth() / 2f, y = getHeight() / 2f;
            // Before the first reading, or when total is 0, the fraction is 0, which draws an
            // empty arc or all ticks lit.
            float free = lastTotal > 0 ? (float) ((double) lastFree / lastTotal) : 0f;
            p.setStyle(Paint.Style.STROKE);
            if (ios) {
                p.setStrokeWidth(dp(6)); p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(blend(.20f)); canvas.drawCircle(x, y, r, p);
                p.setColor(accent);
                // The arc starts at twelve o'clock and sweeps clockwise by the free share: 25%
                // free sweeps 90 degrees.
                if (free > 0) canvas.drawArc(x - r, y - r, x + r, y + r, -90, 360 * free, false, p);
                return;
            }
            // Each tick is drawn as a horizontal line to the right of the centre, and the canvas
            // is rotated between ticks. The first rotation of 145 degrees puts the first tick at
            // the lower left.
            canvas.save(); canvas.rotate(145, x, y);
            // Lit ticks count used space: with 25% free, round(49 × 0.75) = 37 of 49 ticks take
            // the accent colour.
            int ticks = 49, lit = Math.round(ticks * (1 - free));
            for (int i = 0; i < ticks; i++) {
                p.setColor(i < lit ? accent : blend(.35f));
                // Every fourth tick is thicker and longer (8 dp instead of 5 dp), which gives
                // scale marks at ticks 0, 4, 8 and so on.
                p.setStrokeWidth(dp(i % 4 == 0 ? 2 : 1));
                canvas.drawLine(x + r - dp(i % 4 == 0 ? 8 : 5), y, x + r, y, p);
                // This step is 250/48 degrees, so the 48 gaps between 49 ticks cover 250 degrees
                // and end at the mirror image of the start.
                canvas.rotate(5.2083335f, x, y);
            }
            // Restores the canvas to its state before the 145-degree turn and the 49 steps, so
            // other drawing is unaffected.
            canvas.restore();
        }
    }

    /**
     * Draws the drive icon on a 26 by 25 unit grid that is scaled to whatever size the view is
     * given.
     */
    private final class Disk extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Disk(Context c) { super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            canvas.save(); canvas.scale(getWidth() / 26f, getHeight() / 25f);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.7f);
            p.setStrokeJoin(Paint.Join.ROUND); p.setColor(accent);
            // The outline is a trapezoid top over a box bottom. The line drawn across it at y = 15
            // splits it into lid and base, and the short line at y = 17.5 suggests an indicator.
            Path body = new Path(); body.moveTo(3,15); body.lineTo(6,5); body.lineTo(20,5);
            body.lineTo(23,15); body.lineTo(23,20); body.lineTo(3,20); body.close();
            canvas.drawPath(body, p); canvas.drawLine(3,15,23,15,p);
            canvas.drawLine(17,17.5f,20,17.5f,p); canvas.restore();
        }
    }
}
