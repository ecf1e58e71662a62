/*
 * Draws a small plus-shaped button onto a host dashboard view, just to the right of the rightmost
 * header button, and turns a tap on it into a full-screen dialog for picking one of four card
 * positions. State for each host view lives in a weak map keyed by that view: the hit bounds from
 * the last draw and the tracking for the current press. draw must therefore run before touch or
 * right can do anything; for a view that was never drawn, touch returns false and right returns 0.
 * Picking a slot dismisses the dialog and passes the slot index to CardTouchActions.chooseAt, with
 * the dashboard's invalidate as its callback.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class CardPlacementEntry {
    /**
     * One paint is shared by every host view. draw sets its color, stroke width and cap on every
     * call before drawing, so no view relies on settings left by an earlier call.
     */
    private static final Paint ICON = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Weak keys let an entry go away once its view is no longer referenced. The Entry values hold
     * no reference back to the view.
     */
    private static final WeakHashMap<View, Entry> ENTRIES = new WeakHashMap<View, Entry>();
    private CardPlacementEntry() {}

    /**
     * Works out the button bounds from the header plan and stores them in the view's entry for
     * touch and right. It then strokes a plus at that spot. Nothing is drawn or updated while a
     * snapshot is being captured.
     */
    static void draw(View view, Canvas canvas, HeaderControls.Plan plan) {
        if (SettingsDashboardSnapshot.capturing) return;
        Context context = view.getContext();
        Entry entry = ENTRIES.get(view);
        if (entry == null) { entry = new Entry(); ENTRIES.put(view, entry); }
        RectF source = null;
        // Picks the non-empty button rect whose right edge is furthest right. Empty rects are
        // ignored.
        for (RectF candidate : plan.buttons) {
            if (!candidate.isEmpty() && (source == null || candidate.right > source.right)) source = candidate;
        }
        float gap = CarUi.dp(context, 6f);
        // The hit size is never below 48dp, even when the plan's buttons are smaller.
        float size = Math.max(CarUi.dp(context, 48f), plan.size);
        // When no button qualifies, the entry starts one gap in from the left edge. This line
        // indexes buttons[0], so the plan must hold at least one rect.
        float left = source == null ? (plan.buttons[0].isEmpty() ? gap : plan.buttons[0].right + gap) : source.right + gap;
        // With no source button, the center sits at half of the smaller of plan.bottom and size.
        // For example, a bottom of 40 and a size of 48 give a center of 20.
        float centerY = source == null
                ? Math.min(plan.bottom, size) / 2f
                : source.centerY();
        // The right limit starts one gap in from the view's edge. It is then pulled left by the
        // weather or tire-logo rects when they would collide.
        float safeRight = view.getWidth() - gap;
        // Weather narrows the space only when it overlaps the size-tall band around centerY
        // vertically and also reaches right of left.
        if (!plan.weather.isEmpty()
                && plan.weather.top < centerY + size / 2f
                && plan.weather.bottom > centerY - size / 2f
                && plan.weather.right > left) {
            safeRight = Math.min(safeRight, plan.weather.left - gap);
        }
        // Unlike weather, the tire logo narrows the space whenever it reaches right of left,
        // whatever its vertical position.
        if (!plan.tireLogo.isEmpty() && plan.tireLogo.right > left) {
            safeRight = Math.min(safeRight, plan.tireLogo.left - gap);
        }
        float right = safeRight;
        float availableWidth = right - left;
        // When less than 32dp remains, the button drops to its own row below the header, one gap
        // from the left and full size wide. For example, left 300 and safeRight 320 leave 20,
        // which is under 32.
        if (availableWidth < CarUi.dp(context, 32f)) {
            left = gap;
            centerY = plan.bottom + size / 2f;
            availableWidth = size;
        }
        // Width is capped at size. Between 32dp and size it shrinks to fit, while the height stays
        // at size.
        float width = Math.min(size, availableWidth);
        // The top is clamped at 0, so a center near the top edge gives shorter bounds rather than
        // negative ones.
        entry.bounds.set(left, Math.max(0f, centerY - size / 2f),
                left + width, centerY + size / 2f);
        // Each arm reaches 5.5dp from the center. The vertical position uses centerY, which
        // differs from the bounds' center whenever the top was clamped.
        float mid = entry.bounds.centerX();
        float radius = CarUi.dp(context, 5.5f);
        ICON.setColor(ThemeProfiles.day(context) ? -13019555 : -4730155);
        ICON.setStrokeWidth(CarUi.dp(context, 1.5f));
        ICON.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(mid - radius, centerY, mid + radius, centerY, ICON);
        canvas.drawLine(mid, centerY - radius, mid, centerY + radius, ICON);
    }

    /**
     * When the layout is enabled and visible reports "none", this returns the stored card for that
     * slot instead. When the layout is disabled, the visible result is returned unchanged.
     */
    static String kindAt(Context context, CardPlacement.Layout layout, int index) {
        String kind = CardPlacement.visible(context, layout, index);
        return layout.enabled && "none".equals(kind)
                ? layout.cards[index] : kind;
    }

    /**
     * Returns the drawn right edge plus 4 pixels. It returns 0 when the view has no entry or a
     * snapshot is being captured.
     */
    static float right(View view) {
        Entry entry = ENTRIES.get(view);
        return !SettingsDashboardSnapshot.capturing && entry != null
                ? entry.bounds.right + 4f : 0f;
    }

    /**
     * Consumes a gesture only if it starts inside the last drawn bounds. The host's context must
     * be an Activity, because the picker dialog needs one.
     */
    static boolean touch(View view, MotionEvent event) {
        Entry entry = ENTRIES.get(view);
        if (entry == null || !(view.getContext() instanceof Activity)) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                entry.downX = event.getX(); entry.downY = event.getY(); entry.moved = false;
                // A DOWN outside the bounds returns false, which leaves the whole gesture to the
                // host.
                entry.pressed = entry.bounds.contains(entry.downX, entry.downY);
                return entry.pressed;
            case MotionEvent.ACTION_MOVE:
                if (!entry.pressed) return false;
                // Once movement passes the touch slop on either axis, moved stays true for the
                // rest of the gesture, so a drag never opens the picker.
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                entry.moved |= Math.abs(entry.downX - event.getX()) > slop
                        || Math.abs(entry.downY - event.getY()) > slop;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!entry.pressed) return false;
                // A second finger counts as movement, which turns the gesture into a non-tap.
                entry.moved = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (!entry.pressed) return false;
                entry.pressed = false;
                // The picker opens only for an unmoved release that is still inside the bounds.
                if (!entry.moved && entry.bounds.contains(event.getX(), event.getY())) {
                    showPositions((Activity) view.getContext(), view);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!entry.pressed) return false;
                entry.pressed = false;
                return true;
            default:
                // Any other action is consumed only while a press is active.
                return entry.pressed;
        }
    }

    /**
     * Does nothing while CardTouchActions reports busy. The dialog window is transparent, dims
     * what is behind it and copies the activity's system UI visibility. It is shown while not
     * focusable and made focusable right after, which is the usual way to keep those copied flags
     * from being reset when the window first takes focus. The window is stretched to full screen
     * only once it is showing.
     */
    private static void showPositions(Activity activity, View dash) {
        if (CardTouchActions.busy(activity)) return;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setDimAmount(0.52f);
        window.getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility());
        dialog.setContentView(new Positions(activity, dash, dialog));
        dialog.show();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        CardCustomize.bindDialog(activity, dialog);
    }

    /**
     * Full-screen picker made of a heading, a 2x2 grid of slot tiles and a cancel button. All of
     * them are positioned by hand with margins inside onMeasure.
     */
    private static final class Positions extends FrameLayout {
        private final View dash;
        private final int surface, line, accent, ink, muted;
        private final TextView heading;
        private final TextView cancel;
        private final LinearLayout[] slots = new LinearLayout[4];
        Positions(Activity activity, View dash, Dialog dialog) {
            super(activity);
            // Forced to LTR, so the x positions computed in onMeasure are never mirrored in
            // right-to-left locales.
            this.dash = dash; setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            setContentDescription("card_position_picker");
            boolean day = ThemeProfiles.day(activity);
            surface = day ? -1510673 : -15717068;
            line = day ? -11307654 : -13609893;
            accent = day ? -14915233 : -7677491;
            ink = day ? -15387331 : -1049862;
            muted = day ? -13281957 : -4730155;
            heading = label(activity, CarUi.tr(activity,
                    "اختر مكان البطاقة", "Choose a card position"), 21, ink, true);
            heading.setBackground(shape(surface, line, 14));
            // Added with 0x0 params. The real size and position are written by place during
            // onMeasure.
            addView(heading, new LayoutParams(0, 0));
            CardPlacement.Layout current = CardPlacement.current(activity);
            for (int index = 0; index < slots.length; index++) {
                int captured = index;
                String position = CardPlacement.position(activity, index);
                String kind = CardPlacementEntry.kindAt(activity, current, index);
                // A slot whose kind is "none" is treated as open and gets the add-card title and
                // the accent styling.
                boolean open = "none".equals(kind);
                String title = open ? CarUi.tr(activity, "＋  إضافة بطاقة", "＋  Add card")
                        : CardPlacement.label(activity, kind);
                LinearLayout slot = CarUi.column(activity);
                slot.setGravity(Gravity.CENTER); slot.setPadding(dp(6), 0, dp(6), 0);
                slot.setBackground(shape(open ? (day ? -2692380 : -585810622) : surface,
                        open ? accent : line, 16));
                slot.setTag("card_position_" + captured);
                slot.setContentDescription(position + "، " + title);
                slot.setFocusable(true);
                TextView top = label(activity, position, 20, ink, true);
                top.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                slot.addView(top, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView kindLine = label(activity, title, 16, open ? accent : muted, false);
                kindLine.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                kindLine.setPadding(0, dp(5), 0, 0);
                slot.addView(kindLine, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Dismisses the dialog first, then hands the captured index to chooseAt.
                slot.setOnClickListener(x -> {
                    dialog.dismiss();
                    CardTouchActions.chooseAt(activity, captured, dash::invalidate);
                });
                slots[index] = slot; addView(slot, new LayoutParams(0, 0));
            }
            cancel = label(activity, CarUi.tr(activity, "إلغاء", "Cancel"), 16, muted, false);
            cancel.setBackground(shape(surface, line, 12));
            cancel.setTag("cancel_card_position"); cancel.setFocusable(true);
            cancel.setOnClickListener(x -> dialog.dismiss());
            addView(cancel, new LayoutParams(0, 0));
        }

        /**
         * Writes every child's margins and size from the dialog size, then calls super.onMeasure,
         * which measures the children with those params.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            // Narrow or portrait screens stack the heading, grid and cancel button.
            boolean compact = width < height || width < dp(420);
            // The heading starts at 12% of the height, and the grid ends at 67.7% by default.
            int headingTop = v(height, .12f), gridBottom = v(height, .677f);
            // This runs only once the dashboard has been laid out. It reads the top of the player
            // card, using the focus-mode variant when focus mode is active. If that top lies in
            // the lower half of the dashboard, the grid may end 1.5% of the height above it. For
            // example, a dash height of 600, a card top of 420 and a dialog height of 800 give
            // 548, and the min keeps the default of 542.
            if (dash.getHeight() > 0) {
                Context context = dash.getContext();
                float cardTop = FocusMode.active(context)
                        ? (!FocusSettings.player(context)
                        ? ReadyLayout.dockTop(dash)
                        : ReadyLayout.audioRect(dash).top)
                        : DashboardLayout.player(dash).top;
                // Keep the grid above the player card when it sits in the lower half.
                if (cardTop > dash.getHeight() * .5f) {
                    gridBottom = Math.min(gridBottom,
                            Math.round((cardTop / dash.getHeight() - .015f) * height));
                }
            }
            int side = Math.max(dp(6), Math.round(width * .02f));
            int gap = Math.max(dp(5), Math.round(height * .01f));
            int headingH = Math.min(dp(45), Math.max(dp(32), height / 8));
            int cancelH = Math.min(dp(42), Math.max(dp(36), height / 8));
            int headingW = Math.min(dp(266), width - side * 2), cancelW = Math.min(dp(118), width - side * 2);
            // In compact mode, two cells share the width minus the side margins and one gap.
            // Otherwise each cell is 23.44% of the width, so a 1000-wide screen gives 234.
            int cellW = compact ? (width - side * 2 - gap) / 2 : v(width, .2344f);
            // In compact mode the grid sits between the heading and the cancel button. In the wide
            // layout both of them sit in the free middle column between the side cells instead.
            int top = compact ? headingTop + headingH + gap : headingTop;
            int bottom = compact ? gridBottom - cancelH - gap : gridBottom;
            // Kept at least 1, so a small or inverted band never yields a zero or negative cell
            // height.
            int cellH = Math.max(1, (bottom - top - gap) / 2);
            place(heading, (width - headingW) / 2,
                    compact ? headingTop : Math.max(side, headingTop - dp(13)),
                    headingW, headingH);
            place(cancel, (width - cancelW) / 2, gridBottom - cancelH, cancelW, cancelH);
            for (int i = 0; i < slots.length; i++) {
                // Even indices go in the right column and odd ones in the left. Slot 0 is
                // top-right, 1 top-left, 2 bottom-right and 3 bottom-left.
                int x = (i & 1) == 0 ? width - side - cellW : side;
                int y = top + (i < 2 ? 0 : cellH + gap);
                place(slots[i], x, y, cellW, cellH);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
        private int v(int total, float ratio) { return Math.round(total * ratio); }
        private TextView label(Activity activity, String text, int size, int color, boolean bold) {
            TextView value = UnifiedSettings.text(activity, text, size, bold);
            value.setGravity(Gravity.CENTER); value.setTextColor(color);
            value.setTextDirection(View.TEXT_DIRECTION_LOCALE); value.setMaxLines(2); return value;
        }
        private void place(View target, int x, int y, int width, int height) {
            // Assumes FrameLayout params, as every child in the constructor gets. It only stores
            // values, and super.onMeasure then applies them.
            LayoutParams params = (LayoutParams) target.getLayoutParams();
            params.leftMargin = x; params.topMargin = y; params.width = width; params.height = height;
        }
        private int dp(int value) { return CarUi.dp(getContext(), value); }
        private GradientDrawable shape(int fill, int stroke, int radius) {
            GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
            drawable.setStroke(dp(1), stroke); drawable.setCornerRadius(dp(radius)); return drawable;
        }
    }

    /**
     * The bounds come from the last draw. The other fields track the current press for touch.
     */
    private static final class Entry {
        final RectF bounds = new RectF(); boolean pressed; boolean moved; float downX, downY;
    }
}
