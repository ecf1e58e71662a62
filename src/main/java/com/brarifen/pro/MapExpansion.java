/*
 * Adds a button over the dashboard that switches its map between normal and expanded, plus a speed
 * badge shown only while expanded. attach receives the dashboard and its content frame, reuses an
 * existing Toggle child or creates one, repositions it and the badge, and keeps the toggle
 * topmost. Expansion state lives in a State looked up per dashboard view in a weak map and is
 * shared by the toggle, the badge and draw. draw is consulted while the dashboard paints: it
 * places the map over most of the dashboard and reports whether it took over drawing.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/** Toggle between the dashboard and an expanded map. */
public final class MapExpansion {
    /**
     * Weak keys let a discarded dashboard view and its State be collected, while a new Toggle
     * bound to the same view finds the same State.
     */
    private static final WeakHashMap<View, State> states = new WeakHashMap<>();
    private static final int SURFACE = 0xFF0B2027;

    private static final class State {
        boolean expanded;
        /**
         * Weak, so a badge removed from the frame is not kept alive; attachSpeed finds or
         * recreates it when the reference is empty or the badge has another parent.
         */
        WeakReference<SpeedBadge> badge = new WeakReference<>(null);
        final RectF mapBounds = new RectF();
    }

    public static void attach(View dashboard, FrameLayout content) {
        // Nothing is added while a settings snapshot is being captured, so the snapshot shows no
        // toggle or badge.
        if (SettingsDashboardSnapshot.capturing) return;
        for (int i = 0; i < content.getChildCount(); ++i)
            if (content.getChildAt(i) instanceof Toggle) {
                Toggle toggle = (Toggle) content.getChildAt(i);
                if (toggle.dashboard.get() != dashboard) toggle.bind(dashboard);
                // draw can collapse the state by itself, so the button text and selection are
                // resynced whenever they disagree with it.
                if (toggle.isSelected() != toggle.state.expanded) toggle.updateLabel();
                toggle.position(content);
                attachSpeed(content, toggle.state, dashboard);
                // Raised only when not already the last child, to avoid needless relayouts on
                // repeated attach calls.
                if (content.getChildAt(content.getChildCount() - 1) != toggle)
                    toggle.bringToFront();
                return;
            }
        Toggle toggle = new Toggle(dashboard);
        content.addView(toggle, new FrameLayout.LayoutParams(-2, -2));
        toggle.position(content);
        attachSpeed(content, toggle.state, dashboard);
        toggle.bringToFront();
    }

    private static void attachSpeed(FrameLayout content, State state, View dashboard) {
        SpeedBadge badge = state.badge.get();
        if (badge == null || badge.getParent() != content) {
            for (int i = 0; i < content.getChildCount(); ++i)
                if (content.getChildAt(i) instanceof SpeedBadge) {
                    badge = (SpeedBadge) content.getChildAt(i);
                    break;
                }
            if (badge == null || badge.getParent() != content) {
                badge = new SpeedBadge(dashboard.getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2,
                        Gravity.RIGHT | Gravity.BOTTOM);
                params.setMargins(0, 0, CarUi.dp(dashboard.getContext(), 12),
                        CarUi.dp(dashboard.getContext(), 14));
                content.addView(badge, params);
            }
            state.badge = new WeakReference<>(badge);
        }
        // While collapsed the badge stays hidden; while expanded, update refreshes its text and
        // makes it visible.
        if (state.expanded) badge.update(dashboard);
        else badge.setVisibility(View.GONE);
    }

    public static boolean draw(View dashboard, Canvas canvas) {
        State state = states.get(dashboard);
        // Returning false leaves normal dashboard drawing in charge.
        if (SettingsDashboardSnapshot.capturing || state == null || !state.expanded) return false;
        RectF player = DashboardLayout.player(dashboard);
        // The inset is the larger of 5dp and 2% of the width: a 1000 px dashboard at density 2
        // gives max(10, 20) = 20 px.
        float inset = Math.max(CarUi.dp(dashboard.getContext(), 5),
                dashboard.getWidth() * 0.02f);
        player.left = inset;
        player.right = dashboard.getWidth() - inset;
        // With media enabled the map stops at the player's top edge, otherwise it also covers the
        // player area; 2dp is kept free below it.
        float mapBottom = MediaPreference.enabled(dashboard) ? player.top : player.bottom;
        state.mapBounds.set(inset, CarUi.dp(dashboard.getContext(), 5),
                player.right, mapBottom - CarUi.dp(dashboard.getContext(), 2));
        // When HereBridge cannot place the map in these bounds, expansion is dropped and the badge
        // hidden, so later frames draw normally.
        if (!HereBridge.place(dashboard, state.mapBounds)) {
            state.expanded = false;
            SpeedBadge badge = state.badge.get();
            if (badge != null) badge.setVisibility(View.GONE);
            return false;
        }
        // Fills the map surface colour, then draws the album art in the player rectangle whose
        // left and right were widened to the inset.
        canvas.drawColor(SURFACE);
        AudioArt.draw(dashboard, canvas, player, true);
        return true;
    }

    /** Compact speed readout shown over the expanded map. */
    private static final class SpeedBadge extends LinearLayout {
        private final TextView speed;
        private final TextView unit;

        SpeedBadge(Context context) {
            super(context);
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            setGravity(Gravity.CENTER);
            setOrientation(HORIZONTAL);
            setMinimumHeight(CarUi.dp(context, 45));
            setPadding(CarUi.dp(context, 10), 0, CarUi.dp(context, 9), 0);
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(0xEB0B242C);
            surface.setCornerRadius(CarUi.dp(context,
                    AppStyle.radius(context, 10)));
            surface.setStroke(CarUi.dp(context, 1), 0xA26E9DA3);
            setBackground(surface);
            setContentDescription("expanded_map_speed");
            setVisibility(GONE);
            speed = new TextView(context);
            speed.setTextColor(0xFFF3FAFA);
            speed.setTextSize(23);
            speed.setTypeface(Typeface.DEFAULT_BOLD);
            speed.setGravity(Gravity.CENTER);
            speed.setMinimumWidth(CarUi.dp(context, 28));
            addView(speed);
            unit = new TextView(context);
            unit.setTextColor(0xFFC0D6D9);
            unit.setTextSize(11);
            unit.setPadding(CarUi.dp(context, 5), 0, 0, 0);
            addView(unit);
        }

        void update(View dashboard) {
            // The mph setting is read on every update, so a changed unit applies at the next
            // refresh.
            boolean miles = FocusSettings.prefs(getContext()).getBoolean("mph", false);
            String text = "—";
            try {
                // Speed comes through MapSupport.get lookups; any failure, a non-number or a
                // non-finite value leaves the dash. Miles use 0.621371, so 100 km/h shows 62.
                Object app = MapSupport.get(dashboard, "activity");
                float value = ((Number) MapSupport.get(app, "dispKmh")).floatValue();
                if (Float.isFinite(value))
                    text = HereBridge.speedText(dashboard,
                            Math.round(miles ? value * 0.621371f : value));
            } catch (Exception ignored) {
            }
            // Text is set only when it changed, avoiding a relayout on every refresh.
            if (!text.contentEquals(speed.getText())) speed.setText(text);
            String suffix = miles ? CarUi.tr(getContext(), "ميل/س", "mph")
                    : CarUi.tr(getContext(), "كم/س", "km/h");
            if (!suffix.contentEquals(unit.getText())) unit.setText(suffix);
            setVisibility(VISIBLE);
        }
    }

    private static final class Toggle extends Button {
        WeakReference<View> dashboard;
        State state;
        int densityDpi;
        boolean iphone;

        Toggle(View dashboard) {
            super(dashboard.getContext());
            setAllCaps(false);
            setSingleLine(true);
            setTextColor(0xFFF3FAFA);
            ActionInk.bind(this);
            // A click flips the shared State and invalidates the dashboard so draw runs with the
            // new value; it does nothing once the dashboard view has been collected.
            setOnClickListener(v -> {
                View current = this.dashboard.get();
                if (current == null) return;
                state.expanded = !state.expanded;
                updateLabel();
                SpeedBadge badge = state.badge.get();
                if (!state.expanded && badge != null) badge.setVisibility(View.GONE);
                current.invalidate();
            });
            bind(dashboard);
        }

        private int dp(float value) {
            return CarUi.dp(getContext(), value);
        }

        /**
         * Points the toggle at a dashboard and fetches or creates its State, so expansion carries
         * over when the same view is bound again.
         */
        void bind(View dashboard) {
            this.dashboard = new WeakReference<>(dashboard);
            state = states.get(dashboard);
            if (state == null) {
                state = new State();
                states.put(dashboard, state);
            }
            updateLabel();
        }

        void updateLabel() {
            setText(state.expanded
                    ? CarUi.tr(getContext(), "تصغير الخريطة", "Shrink map")
                    : CarUi.tr(getContext(), "تكبير الخريطة", "Expand map"));
            setSelected(state.expanded);
        }

        void position(FrameLayout content) {
            int density = getResources().getDisplayMetrics().densityDpi;
            boolean iphone = AppStyle.enabled(getContext());
            // Background and padding are rebuilt only when screen density or the AppStyle setting
            // changed; densityDpi starts at 0, so the first call always builds them.
            if (densityDpi != density || this.iphone != iphone) {
                this.iphone = iphone;
                densityDpi = density;
                setTextSize(14);
                setMinimumWidth(0);
                setPadding(dp(10), 0, dp(10), 0);
                GradientDrawable normal = new GradientDrawable();
                normal.setColor(0xEB0B242C);
                normal.setCornerRadius(dp(AppStyle.radius(getContext(), 10)));
                normal.setStroke(dp(1), 0xA26E9DA3);
                setBackground(new RippleDrawable(
                        ColorStateList.valueOf(0x4096F2E5), normal, null));
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // A frame narrower than 420dp, including a negative MATCH_PARENT or WRAP_CONTENT
            // width, puts the button bottom-left; otherwise it sits top-centre.
            boolean compact = content.getLayoutParams().width < dp(420);
            int height = dp(48), gravity = compact ? Gravity.LEFT | Gravity.BOTTOM : Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            int left = compact ? dp(6) : 0, top = compact ? 0 : dp(4), bottom = compact ? dp(26) : 0;
            // Layout params are reassigned only when a value differs, since setLayoutParams
            // requests a new layout.
            if (params.height != height || params.gravity != gravity || params.leftMargin != left
                    || params.topMargin != top || params.bottomMargin != bottom) {
                params.height = height;
                params.gravity = gravity;
                params.setMargins(left, top, 0, bottom);
                setLayoutParams(params);
            }
        }
    }
}
