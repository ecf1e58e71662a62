/*
 * Builds and shows a themed modal dialog announcing an available update from a JSON manifest, with
 * every view made in code. The static entry point checks that the activity is still alive. A fresh
 * instance then picks day or night colours and a text direction once in its constructor, and every
 * view helper reuses them. open assembles a header with a drawn icon and the version, a scrolling
 * list of changes filled by addChanges and addChange, and a row of two buttons. It sizes the
 * window only after showing it. Only the download button forwards to the caller's listener, and it
 * dismisses the dialog first.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app release card showing a download icon, the new version and its list
 * of changes, with a download and a dismiss button.
 */
final class UpdateReleaseCard {

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final Activity activity;
    private final boolean rtl;
    /**
     * Theme colours are fixed at construction and read by every helper, so a theme change only
     * shows up in a newly built card.
     */
    private final int panel;
    private final int notes;
    private final int line;
    private final int text;
    private final int muted;
    private final int accent;
    private final int buttonInk;
    private final int iconFill;

    private UpdateReleaseCard(Activity activity) {
        this.activity = activity;
        // This is true only when tr returns its Arabic argument for this key. It then sets the
        // layout direction of root, the text direction of every label, and which JSON fields
        // addChanges reads.
        rtl = "الإصدار".equals(UpdateSettingsUi.tr(activity, "الإصدار", "Version"));
        boolean day = ThemeProfiles.day(activity);
        panel = day ? 0xFFEDF7F4 : 0xFF0D272E;
        notes = day ? 0xFFF9FCFB : 0xFF112E35;
        line = day ? 0xFF6A928B : 0xFF315258;
        text = day ? 0xFF15353B : 0xFFEFF8F8;
        muted = day ? 0xFF49656A : 0xFFB1C8CB;
        accent = day ? 0xFF205B50 : 0xFF9EE6D7;
        buttonInk = day ? 0xFFF9FCFB : 0xFF09262C;
        iconFill = day ? 0xFFD7EBE6 : 0xFF204644;
    }

    static void show(Activity activity, JSONObject manifest,
                     DialogInterface.OnClickListener download) {
        // Skips building the dialog entirely for an activity that is finishing or already
        // destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new UpdateReleaseCard(activity).open(manifest, download);
    }

    private void open(JSONObject manifest, DialogInterface.OnClickListener download) {
        View content = activity.findViewById(android.R.id.content);
        // The content view can report zero size before its first layout, so the next two lines
        // fall back to the full display size.
        int containerW = content.getWidth();
        int containerH = content.getHeight();
        if (containerW <= 0) containerW = activity.getResources().getDisplayMetrics().widthPixels;
        if (containerH <= 0) containerH = activity.getResources().getDisplayMetrics().heightPixels;
        // At density 2, dp(510) is 1020 px, so a 900 px tall container counts as compact, which
        // tightens the padding, row spacing and list margins.
        boolean compact = containerH < dp(510);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = column();
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setBackground(shape(panel, 18, line));
        int outer = dp(compact ? 13 : 20);
        root.setPadding(dp(20), outer, dp(20), outer);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        DownloadIcon icon = new DownloadIcon(activity, accent);
        icon.setBackground(shape(iconFill, 14, line));
        header.addView(icon, new LinearLayout.LayoutParams(dp(54), dp(54)));

        LinearLayout heading = column();
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(0, WRAP, 1f);
        headingLp.setMarginStart(dp(13));
        header.addView(heading, headingLp);
        heading.addView(label(tr("تحديث MyCar Pro", "MyCar Pro update"), 26, text, true));

        String version = manifest.optString("version");
        SpannableString versionText = new SpannableString(tr("الإصدار", "Version") + " " + version);
        // The spans cover only the trailing version text. For "Version 2.1" the length is 11 and
        // the version has 3 characters, so characters 8 to 11 turn accent-coloured and bold. A
        // missing version gives an empty string and a zero-length span.
        versionText.setSpan(new ForegroundColorSpan(accent), versionText.length() - version.length(),
                versionText.length(), 0);
        versionText.setSpan(new StyleSpan(Typeface.BOLD), versionText.length() - version.length(),
                versionText.length(), 0);
        heading.addView(label(versionText, 16, muted, false));
        root.addView(header, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView changesScroll = new ScrollView(activity);
        changesScroll.setBackground(shape(notes, 13, line));
        changesScroll.setVerticalScrollBarEnabled(true);
        LinearLayout changes = column();
        changes.setPadding(dp(14), dp(2), dp(14), dp(2));
        changesScroll.addView(changes, new FrameLayout.LayoutParams(MATCH, WRAP));
        addChanges(changes, manifest, dp(compact ? 6 : 8));
        // Weight 1 with a wrapped height lets the notes take whatever height is left, so the
        // header and buttons stay visible when root is capped at maxHeight.
        LinearLayout.LayoutParams notesLp = new LinearLayout.LayoutParams(MATCH, WRAP, 1f);
        notesLp.topMargin = dp(compact ? 10 : 16);
        notesLp.bottomMargin = dp(compact ? 10 : 16);
        root.addView(changesScroll, notesLp);

        LinearLayout actions = new LinearLayout(activity);
        TextView downloadButton = button(tr("تنزيل التحديث", "Download update"), true);
        // The listener receives the already dismissed dialog with BUTTON_POSITIVE, as if a
        // standard positive button had been pressed.
        downloadButton.setOnClickListener(v -> {
            dialog.dismiss();
            download.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        });
        // The weights 4 and 1.3 give the download button about 75 percent of the row (4 / 5.3),
        // before the margin is taken off.
        actions.addView(downloadButton, new LinearLayout.LayoutParams(0, MATCH, 4f));

        TextView laterButton = button(tr("لاحقًا", "Later"), false);
        laterButton.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(0, MATCH, 1.3f);
        laterLp.setMarginStart(dp(9));
        actions.addView(laterButton, laterLp);
        root.addView(actions, new LinearLayout.LayoutParams(MATCH, WRAP));

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded corners and border of root's panel show
        // through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.68f);
        dialog.show();

        // Width is capped at 620 dp but keeps 14 dp free on each side. At density 2 with a 1000 px
        // container this gives min(1240, 944) = 944 px. Measuring with AT_MOST makes the window as
        // tall as its content, but never taller than the container minus 24 dp.
        int width = Math.min(dp(620), containerW - dp(28));
        int maxHeight = containerH - dp(24);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        window.setLayout(width, Math.min(root.getMeasuredHeight(), maxHeight));
    }

    private void addChanges(LinearLayout changes, JSONObject manifest, int pad) {
        JSONArray highlights = manifest.optJSONArray("highlights");
        if (highlights != null && highlights.length() > 0) {
            // Reads at most eight highlights and skips entries that are not objects. In English
            // the En fields are preferred, and the Arabic fields are the fallback.
            for (int i = 0; i < Math.min(8, highlights.length()); i++) {
                JSONObject item = highlights.optJSONObject(i);
                if (item == null) continue;
                String title = rtl ? item.optString("title")
                        : item.optString("titleEn", item.optString("title"));
                String detail = rtl ? item.optString("detail")
                        : item.optString("detailEn", item.optString("detail"));
                addChange(changes, title, detail, pad);
            }
        }
        // Plain changes are used only when the highlights produced no rows, for example when the
        // array is missing or every entry is blank.
        if (changes.getChildCount() == 0) {
            JSONArray plainChanges = manifest.optJSONArray("changes");
            if (plainChanges != null) {
                for (int i = 0; i < Math.min(8, plainChanges.length()); i++) {
                    addChange(changes, "", plainChanges.optString(i), pad);
                }
            }
        }
        // The generic line guarantees the list is never empty.
        if (changes.getChildCount() == 0) {
            addChange(changes, "", tr("يتوفر إصدار أحدث", "A newer version is available"), pad);
        }
    }

    private void addChange(LinearLayout parent, String title, String detail, int pad) {
        // Rows with neither a title nor a detail are dropped before any divider is added, so blank
        // entries leave no stray lines.
        if (title.isEmpty() && detail.isEmpty()) return;
        // Dividers go only between rows, never above the first. Math.max keeps them at least one
        // pixel high on very low densities, where dp(1) would round to zero.
        if (parent.getChildCount() > 0) {
            View divider = new View(activity);
            divider.setBackgroundColor(line);
            parent.addView(divider, new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(1))));
        }
        LinearLayout row = column();
        row.setPadding(0, pad, 0, pad);
        if (!title.isEmpty()) row.addView(label(title, 18, text, true));
        if (!detail.isEmpty()) row.addView(label(detail, 15, muted, false));
        parent.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
    }

    private TextView button(String value, boolean primary) {
        // The primary button draws buttonInk text on an accent fill. The secondary button draws
        // accent text on the panel colour with a line-coloured border.
        TextView button = label(value, 16, primary ? buttonInk : accent, true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable drawable = shape(primary ? accent : panel, 12, primary ? accent : line);
        // The ripple wraps the rounded shape as its content, and with no mask the touch feedback
        // follows the drawable's bounds.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x2507272B : 0x229EE6D7), drawable, null));
        button.setFocusable(true);
        return button;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * The text size is in scaled pixels. START gravity follows the layout direction set on root,
     * so text aligns right in RTL.
     */
    private TextView label(CharSequence value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(radius));
        drawable.setColor(color);
        drawable.setStroke(Math.max(1, dp(1)), stroke);
        return drawable;
    }

    private String tr(String ar, String en) {
        return UpdateSettingsUi.tr(activity, ar, en);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounded to the nearest pixel.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a download glyph on a 54-unit grid centred in the view. At the 54 dp size used in the
     * header, one unit is one dp, and the stroke width scales along with it.
     */
    private static final class DownloadIcon extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

        DownloadIcon(Activity activity, int color) {
            super(activity);
            pen.setColor(color);
            pen.setStrokeCap(Paint.Cap.ROUND);
            pen.setStrokeJoin(Paint.Join.ROUND);
            pen.setStrokeWidth(1.9f);
            pen.setStyle(Paint.Style.STROKE);
            // The icon is decorative, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(getWidth() * 0.5f, getHeight() * 0.5f);
            canvas.scale(getWidth() / 54f, getHeight() / 54f);
            // The shaft runs from y -14 to 5. The next two lines form an arrowhead meeting at (0,
            // 5), and the last three draw an open tray from y 7 down to 13.
            canvas.drawLine(0, -14, 0, 5, pen);
            canvas.drawLine(-5, 0, 0, 5, pen);
            canvas.drawLine(0, 5, 5, 0, pen);
            canvas.drawLine(-11, 7, -11, 13, pen);
            canvas.drawLine(-11, 13, 11, 13, pen);
            canvas.drawLine(11, 13, 11, 7, pen);
            canvas.restore();
        }
    }
}
