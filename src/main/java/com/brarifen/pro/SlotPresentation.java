/*
 * Builds the card-layout settings controls: label columns, a chevron that follows layout
 * direction, choice tiles, option icons and the placement halo on a dashboard preview. Placement
 * state is static and shared across calls. edit stores the view and slot being edited and asks for
 * a preview. While a dashboard snapshot is capturing, record stores each card's bounds as
 * fractions of its host. mark draws the halo from those fractions, or from fixed fallbacks when
 * none were stored, and resetAreas clears them. Glyph draws a small icon for a card family on a
 * 24-unit grid scaled to its size.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Focused card-choice controls, previews, and sensor labels. */
public final class SlotPresentation {
    /**
     * A weak reference keeps this static field from holding a view, and with it an activity,
     * alive. An editing value of -1 means no slot is being placed.
     */
    private static WeakReference<View> editor = new WeakReference<>(null);
    private static int editing = -1;
    /**
     * One box per slot (0 to 3), holding fractions of the host width and height. An empty box
     * means the slot has not been recorded.
     */
    private static final RectF[] areas = {
            new RectF(), new RectF(), new RectF(), new RectF()};
    /**
     * The halo and pen are reused on every draw, so mark allocates nothing.
     */
    private static final RectF halo = new RectF();
    private static final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The chevron points left in right-to-left layouts. It is hidden from accessibility because
     * the row's labels carry the meaning.
     */
    static void arrow(Activity activity, LinearLayout row) {
        TextView value = UnifiedSettings.text(activity,
                row.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? "‹" : "›", 22, false);
        value.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        value.setTextColor(ThemeProfiles.sub(activity));
        row.addView(value);
    }

    static int dp(View view, int value) {
        return CarUi.dp(view.getContext(), value);
    }

    /** Activates the live placement halo for a card slot. */
    public static void edit(View host, int slot) {
        // Replaces any previous target. The host's context must be an Activity, and a preview is
        // requested only once the host is attached.
        editor = new WeakReference<>(host);
        editing = slot;
        if (host.isAttachedToWindow()) {
            SettingsLayout.requestPreview((Activity) host.getContext());
        }
    }

    static LinearLayout labels(Activity activity, String title,
                               String description) {
        LinearLayout column = CarUi.column(activity);
        column.addView(UnifiedSettings.text(activity, title, 17, true));
        TextView detail = UnifiedSettings.text(activity, description,
                13, false);
        detail.setTextColor(ThemeProfiles.sub(activity));
        column.addView(detail);
        return column;
    }

    /** Draws the accented halo for the card being repositioned. */
    public static void mark(View host, Canvas canvas,
                            RectF card) {
        View active = editor.get();
        // Draws nothing when no slot is active, when the edited view is gone or hidden, or when it
        // belongs to a different context than the host.
        if (editing < 0 || active == null || !active.isShown()
                || active.getContext() != host.getContext()) {
            return;
        }
        RectF area = areas[editing];
        // The fallback puts even slots on the right and odd slots at the left edge, with slots 2
        // and 3 lower down. For example, slot 3 in landscape covers 0.02–0.25 across and 0.40–0.64
        // down.
        if (area.isEmpty()) {
            boolean first = editing % 2 == 0;
            boolean bottom = editing >= 2;
            boolean portrait = card.height() > card.width();
            float x = first ? (portrait ? .51f : .748f) : .02f;
            float y = portrait ? (bottom ? .64f : .48f)
                    : (bottom ? .40f : .12f);
            halo.set(x, y, x + (portrait ? .47f : .23f),
                    y + (portrait ? .14f : .24f));
        } else {
            halo.set(area);
        }
        // Converts fractions to pixels. For a 1000×500 card at the origin, the slot 3 example
        // becomes 20,200 to 250,320.
        halo.set(card.left + halo.left * card.width(),
                card.top + halo.top * card.height(),
                card.left + halo.right * card.width(),
                card.top + halo.bottom * card.height());
        float stroke = CarUi.dp(host.getContext(), 3f);
        // The corner radius is a quarter of the halo height, capped at 10dp.
        float radius = Math.min(halo.height() / 4f,
                CarUi.dp(host.getContext(), 10f));
        // Insetting by half the stroke keeps the outline inside the slot box.
        halo.inset(stroke / 2, stroke / 2);
        int accent = InterfaceSettingsTabs.accent(host.getContext());
        pen.setStyle(Paint.Style.FILL);
        // The fill keeps the accent RGB and sets alpha to 0x30, about 19%, before the opaque
        // accent outline is drawn.
        pen.setColor(0x30000000 | (accent & 0xffffff));
        canvas.drawRoundRect(halo, radius, radius, pen);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(stroke);
        pen.setColor(accent);
        canvas.drawRoundRect(halo, radius, radius, pen);
    }

    public static void option(Activity activity,
                              android.widget.TextView option) {
        // The position is the content description with the "card_layout_option_" prefix removed,
        // so the description must be present and carry that prefix.
        String position = option.getContentDescription().toString().substring(
                "card_layout_option_".length());
        Glyph glyph = new Glyph(activity, position);
        int size = dp(option, 20);
        // The glyph is never attached to a window, so it is laid out by hand at the icon size
        // before the drawable paints it.
        glyph.layout(0, 0, size, size);
        Drawable icon = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                int saved = canvas.save();
                // Moves the canvas to the drawable's bounds, because the glyph draws from its own
                // origin.
                canvas.translate(getBounds().left, getBounds().top);
                glyph.draw(canvas);
                canvas.restoreToCount(saved);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter filter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
        icon.setBounds(0, 0, size, size);
        option.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /** Records a card's live location for placement feedback. */
    public static void record(View host, int slot,
                              RectF area) {
        // Records only during a snapshot capture. A zero-sized host is skipped because dividing by
        // it would give infinite or NaN fractions.
        if (!SettingsDashboardSnapshot.capturing
                || host.getWidth() == 0 || host.getHeight() == 0) {
            return;
        }
        // For example, a card spanning 600–900 px in a 1200 px wide host is stored as 0.5–0.75.
        areas[slot].set(area.left / host.getWidth(), area.top / host.getHeight(),
                area.right / host.getWidth(), area.bottom / host.getHeight());
    }

    public static void resetAreas() {
        for (RectF area : areas) {
            area.setEmpty();
        }
    }

    public static void sensor(Activity activity,
                              LinearLayout row) {
        // Acts only on rows with at least three children whose second child is a TextView. That
        // child is replaced by a title and description column that takes the spare width, and a
        // chevron is appended.
        if (row.getChildCount() < 3
                || !(row.getChildAt(1) instanceof TextView)) {
            return;
        }
        row.removeViewAt(1);
        row.addView(labels(activity, CarUi.tr(activity, "حساسات OBD",
                        "OBD sensors"), CarUi.tr(activity,
                        "عند اتصال القطعة", "When the adapter connects")),
                1, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        arrow(activity, row);
    }

    public static String swap(Activity activity, int slot,
                              String key) {
        // Reads "current card ↔ candidate" for the slot, using the card now placed there.
        return CardPlacement.label(activity, CardPlacement.current(activity).cards[slot])
                + "  ↔  " + CardPlacement.label(activity, key);
    }

    public static void tile(Activity activity,
                            LinearLayout tile, String key,
                            int position, int current) {
        // The tile whose position matches current is both styled and flagged as selected.
        boolean selected = position == current;
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setMinimumHeight(dp(tile, 73));
        tile.setPadding(dp(tile, 9), dp(tile, 5), dp(tile, 9), dp(tile, 5));
        // Uses the app-wide segment style when AppStyle is enabled and the settings surface
        // otherwise.
        tile.setBackground(AppStyle.enabled(activity)
                ? AppStyle.segment(activity, selected, true)
                : SettingsStyle.surface(activity, selected));
        tile.setSelected(selected);
        Glyph glyph = new Glyph(activity, key);
        LinearLayout.LayoutParams icon = new LinearLayout.LayoutParams(
                dp(tile, 27), dp(tile, 27));
        icon.setMarginEnd(dp(tile, 8));
        tile.addView(glyph, icon);
        tile.addView(labels(activity, CardPlacement.label(activity, key),
                CardPlacement.position(activity, position)),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        arrow(activity, tile);
    }

    private static final class Glyph extends View {
        final String kind;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();

        Glyph(Activity activity, String key) {
            super(activity);
            // Different keys in the same family share one icon.
            kind = CardPlacement.family(key);
            setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int saved = canvas.save();
            // Scaling lets every shape below be written in 24×24 units whatever the view's size.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            int color = InterfaceSettingsTabs.accent(getContext());
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.65f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // The path is reused across draws, so it must be emptied before each shape is built.
            path.rewind();
            switch (kind) {
                case "weather" -> {
                    path.moveTo(6, 19);
                    // Three curves form a cloud outline closed along its flat base.
                    path.cubicTo(-1, 19, 0, 10, 6, 10);
                    path.cubicTo(7, 1, 18, 2, 18, 10);
                    path.cubicTo(24, 9, 25, 19, 18, 19);
                    path.close();
                    canvas.drawPath(path, p);
                }
                case "prayer" -> {
                    // Traces a base with an arched doorway, then adds a dome and a spire above it.
                    path.moveTo(3, 21);
                    path.lineTo(3, 15);
                    path.lineTo(21, 15);
                    path.lineTo(21, 21);
                    path.lineTo(14, 21);
                    path.lineTo(14, 18);
                    path.quadTo(12, 15, 10, 18);
                    path.lineTo(10, 21);
                    path.close();
                    path.moveTo(5, 15);
                    path.cubicTo(4, 11, 9, 9, 12, 6);
                    path.cubicTo(15, 9, 20, 11, 19, 15);
                    path.moveTo(12, 6);
                    path.lineTo(12, 3);
                    canvas.drawPath(path, p);
                }
                case "driving" -> {
                    // Three 4-unit bars start at x 3, 10 and 17 and rise to tops at 13, 9 and 5,
                    // all ending at 21.
                    for (int index = 0; index < 3; index++) {
                        float left = 3 + index * 7f;
                        canvas.drawRoundRect(left, 13 - index * 4f,
                                left + 4, 21, 1, 1, p);
                    }
                }
                case "trip" -> AlertBannerSymbols.draw(canvas, "pin",
                        12, 12, 23, color);
                case "tpms" -> AlertBannerSymbols.draw(canvas, "tire",
                        12, 12, 23, color);
                case "clock" -> {
                    canvas.drawCircle(12, 12, 9, p);
                    canvas.drawLine(12, 12, 12, 6, p);
                    canvas.drawLine(12, 12, 16, 15, p);
                }
                case "team" -> {
                    canvas.drawCircle(12, 12, 9, p);
                    for (int index = 0; index < 5; index++) {
                        // Five points start at the top (−90°) and step 72°. Each is joined into a
                        // pentagon of radius 4 and gets a spoke out to radius 8; point 0 runs from
                        // (12,8) to (12,4).
                        double lineAngle = Math.PI * 2 * index / 5d
                                - Math.PI / 2;
                        float x = 12 + (float) Math.cos(lineAngle) * 4;
                        float y = 12 + (float) Math.sin(lineAngle) * 4;
                        if (index == 0) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                        canvas.drawLine(x, y,
                                12 + (float) Math.cos(lineAngle) * 8,
                                12 + (float) Math.sin(lineAngle) * 8, p);
                    }
                    path.close();
                    canvas.drawPath(path, p);
                }
                default -> {
                    // Any unrecognised family gets a rounded rectangle with a centre dash.
                    canvas.drawRoundRect(3, 5, 21, 19, 3, 3, p);
                    canvas.drawLine(9, 12, 15, 12, p);
                }
            }
            canvas.restoreToCount(saved);
        }
    }
}
