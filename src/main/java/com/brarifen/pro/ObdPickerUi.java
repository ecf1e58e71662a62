/*
 * Builds a themed dialog for choosing and setting up an OBD connection: a title, an optional hint,
 * a scrolling list and an end-aligned row of action buttons. The constructor adds Cancel first;
 * callers then fill the list with option, field, message or shortcutGrid, add more actions and
 * call show. Text alignment and row direction follow the root's layout direction, so root must
 * exist before any helper runs. Method lists the connection kinds, each with an icon name and
 * Arabic and English label and hint picked through CarUi.tr.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ObdPickerUi {
    private final Activity activity;
    private final Dialog dialog;
    private final LinearLayout list, root, actions;

    private int dp(float value) { return CarUi.dp(activity, value); }
    /**
     * "usb" is drawn inline; every other name, including "chevron", is handed to
     * UnifiedSettings.Glyph.
     */
    private View glyph(String name) {
        if ("usb".equals(name)) return new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) {
                canvas.save();
                // Maps a 24-unit grid onto the view, so at 22 dp each unit is about 0.92 dp and
                // the drawing scales with the view.
                canvas.scale(getWidth() / 24f, getHeight() / 24f);
                paint.setColor(ThemeProfiles.ink(activity)); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.7f); paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawLine(12, 20, 12, 3, paint); canvas.drawLine(12, 3, 9, 6, paint);
                canvas.drawLine(12, 3, 15, 6, paint); canvas.drawLine(12, 16, 6, 11, paint);
                canvas.drawCircle(6, 9, 2f, paint); canvas.drawLine(12, 13, 18, 9, paint);
                canvas.drawRect(16, 5, 20, 9, paint); canvas.restore();
            }
        };
        return new UnifiedSettings.Glyph(activity, name);
    }
    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Copies the root's direction so rows mirror in RTL; the constructor assigns root before
        // any call to this.
        layout.setLayoutDirection(root.getLayoutDirection());
        return layout;
    }

    private TextView text(String value, int size, boolean strong) {
        TextView view = UnifiedSettings.text(activity, value, size, strong);
        view.setTypeface(ReadyThemes.font(activity, strong));
        view.setTextColor(strong ? ThemeProfiles.ink(activity) : ThemeProfiles.sub(activity));
        // Chooses an absolute side from the root's direction: RTL gives RIGHT, otherwise LEFT.
        view.setGravity((root.getLayoutDirection() == android.util.LayoutDirection.RTL ? Gravity.RIGHT : Gravity.LEFT)
                | Gravity.CENTER_VERTICAL);
        return view;
    }

    ObdPickerUi(Activity owner, String title, String hint) {
        activity = owner;
        dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = CarUi.column(owner);
        int pad = dp(16);
        root.setPadding(pad, pad, pad, pad);
        root.setBackground(UnifiedSettings.surface(owner, false));
        root.setFocusableInTouchMode(true);
        root.addView(text(title, 23, true));
        if (hint != null) CarUi.add(root, text(hint, 15, false));
        // Caps the list height at max(72 dp, screen height − 190 dp), or at the parent's size if
        // that is smaller. Example at density 1 on an 800 px screen: cap 610; a parent offering
        // 500 gives 500, UNSPECIFIED gives 610. AT_MOST lets a short list stay short.
        ScrollView scroll = new ScrollView(activity) {
            { AppsUi.hideIndicator(this); }
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int window = activity.getResources().getDisplayMetrics().heightPixels;
                int minimum = Math.max(dp(72), window - dp(190));
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int measured = mode == MeasureSpec.UNSPECIFIED ? minimum
                        : Math.min(minimum, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(measured, MeasureSpec.AT_MOST));
            }
        };
        // Keeps a short list at its own height instead of stretching it to the viewport.
        scroll.setFillViewport(false);
        list = CarUi.column(owner);
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        CarUi.add(root, scroll);
        actions = horizontal();
        actions.setGravity(Gravity.END);
        CarUi.add(root, actions);
        // Added here first, so every caller's action appears after Cancel in the row.
        action("obd_picker_cancel", CarUi.tr(activity, "إلغاء", "Cancel"),
                false, this::dismiss);
        dialog.setContentView(root);
    }

    /**
     * Appends a button to the actions row with an 8 dp start margin; description becomes the
     * content description, and a click runs run without dismissing the dialog.
     */
    void action(String description, String label, boolean primary, Runnable run) {
        TextView button = text(label, 16, true);
        button.setGravity(Gravity.CENTER); button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setMinimumHeight(dp(46)); button.setBackground(UnifiedSettings.clickable(activity, primary));
        button.setContentDescription(description); button.setFocusable(true);
        View.OnClickListener click = view -> run.run();
        ActionInk.bind(button); button.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(8)); actions.addView(button, params);
    }
    void dismiss() { dialog.dismiss(); }

    /**
     * Adds a bold label and then the editor to the list and returns the editor so the caller can
     * read it later. The input is forced LTR and left-aligned even in an RTL dialog.
     */
    EditText field(String description, String label, String value, int inputType) {
        CarUi.add(list, text(label, 16, true));
        EditText input = InputBehavior.editor(activity);
        input.setContentDescription(description);
        input.setHint(label); input.setSingleLine(true); input.setInputType(inputType);
        input.setTypeface(ReadyThemes.font(activity, false)); input.setText(value);
        input.setTextColor(ThemeProfiles.ink(activity)); input.setHintTextColor(ThemeProfiles.sub(activity));
        input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        input.setMinHeight(dp(48)); input.setPadding(dp(12), dp(6), dp(12), dp(6));
        input.setBackground(UnifiedSettings.surface(activity, false));
        CarUi.add(list, input); return input;
    }
    boolean isShowing() { return dialog.isShowing(); }
    void message(String value) { CarUi.add(list, text(value, 16, false)); }
    /**
     * Replaces any earlier dismiss listener; it fires on every dismissal, including Cancel.
     */
    void onDismiss(Runnable close) { dialog.setOnDismissListener(value -> close.run()); }
    void option(String description, String icon, String title, String subtitle,
                String action, Runnable run) { option(description, icon, title, subtitle, action, null, run); }

    /**
     * Builds one clickable row: an icon box, a title with optional subtitle, then a chevron or an
     * action label. Accessibility sees the row as a single Button whose text is title or "title ·
     * subtitle", and the icon box is hidden from it. A logo replaces the glyph and is drawn
     * larger, 34 dp against 22 dp.
     */
    void option(String description, String icon, String title, String subtitle,
                String action, Drawable logo, Runnable run) {
        LinearLayout row = horizontal();
        row.setPadding(dp(10), dp(8), dp(10), dp(8)); row.setMinimumHeight(dp(58));
        row.setBackground(UnifiedSettings.clickable(activity, false));
        row.setContentDescription(description); row.setFocusable(true);
        View.OnClickListener click = view -> run.run();
        ActionInk.bind(row); row.setOnClickListener(click);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
                info.setText(subtitle == null ? title : title + " · " + subtitle);
            }
        });
        FrameLayout icons = new FrameLayout(activity);
        icons.setBackground(UnifiedSettings.surface(activity, true));
        icons.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        View glyph;
        FrameLayout.LayoutParams glyphParams;
        if (logo == null) {
            glyph = glyph(icon);
            glyphParams = new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER);
        } else {
            ImageView image = new ImageView(activity);
            glyph = image;
            image.setImageDrawable(logo);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            glyphParams = new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER);
        }
        icons.addView(glyph, glyphParams);
        row.addView(icons, new LinearLayout.LayoutParams(dp(38), dp(38)));
        LinearLayout texts = CarUi.column(activity);
        TextView heading = text(title, 18, true); heading.setMaxLines(2);
        heading.setEllipsize(TextUtils.TruncateAt.END); texts.addView(heading);
        if (subtitle != null) texts.addView(text(subtitle, 14, false));
        // Zero width with weight 1 lets the texts take the remaining space, so the trailing
        // chevron or label keeps its size.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(10)); textParams.setMarginEnd(dp(10)); row.addView(texts, textParams);
        // The action label has no listener of its own; a click anywhere on the row runs run.
        if (action == null) row.addView(glyph("chevron"), new LinearLayout.LayoutParams(dp(18), dp(18)));
        else {
            TextView button = text(action, 16, true); button.setGravity(Gravity.CENTER);
            button.setPadding(dp(13), dp(8), dp(13), dp(8));
            button.setBackground(UnifiedSettings.surface(activity, true)); row.addView(button);
        }
        CarUi.add(list, row);
    }

    void shortcutGrid(int mode) { AppsUi.shortcutGrid(activity, list, mode); }
    /**
     * Window settings are applied after show(). Width is min(screen width − 24 dp, 760 dp); at
     * density 2 on a 1280 px screen that is min(1232, 1520) = 1232 px. The keyboard starts hidden
     * and the window resizes when it opens.
     */
    void show() {
        dialog.show(); Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.46f);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(24), dp(760)),
                    -2);
        }
        // The root is focusable in touch mode, so focusing it keeps any EditText from taking focus
        // when the dialog opens.
        root.requestFocus();
    }

    /**
     * The icon string goes to glyph(): CLASSIC and LE share "bluetooth", and "usb" selects the
     * inline drawing.
     */
    enum Method {
        CLASSIC("bluetooth", "بلوتوث عادي", "Bluetooth Classic",
                "اختيار قطعة مقترنة بالمسجل", "Choose a paired adapter"),
        LE("bluetooth", "بلوتوث منخفض الطاقة", "Bluetooth LE",
                "اختيار قطعة مقترنة تدعم BLE", "Choose a paired BLE adapter"),
        WIFI("wifi", "واي فاي", "Wi-Fi", "اتصل بشبكة القطعة ثم أدخل عنوانها",
                "Join the adapter network, then enter its address"),
        USB("usb", "USB", "USB", "اختيار القطعة الموصولة بالمسجل",
                "Choose a connected serial adapter");

        final String ar, en, hintAr, hintEn, icon;

        Method(String icon, String ar, String en, String hintAr, String hintEn) {
            this.icon = icon; this.ar = ar; this.en = en; this.hintAr = hintAr; this.hintEn = hintEn;
        }

        String hint(Activity activity) { return CarUi.tr(activity, hintAr, hintEn); }
        String label(Activity activity) { return CarUi.tr(activity, ar, en); }
    }
}
