/*
 * Builds the player-design section of the settings screen and draws the small pictures used in it.
 * add lays out one selectable card per entry of PlayerDesigns.IDS, three to a row, then appends
 * the color row, cover settings, VIP settings and the surface-mode choices. paint recolors every
 * card from the stored design whenever a selection changes. DesignIcon draws the line icon inside
 * each card and takes its color from whether its card is selected, so paint must invalidate it.
 * Preview renders a rounded, clipped sample of a design through a PlayerDesigns.Frame, drawn over
 * the artwork when the surface mode is glass.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

final class PlayerDesignSettings {
    private PlayerDesignSettings() {}

    static void add(Activity context, LinearLayout parent) {
        LinearLayout block = CarUi.column(context);
        block.setContentDescription("player_design_settings");
        TextView label = UnifiedSettings.text(context,
                CarUi.tr(context, "شكل المشغّل", "Player design"), 18, true);
        label.setPadding(0, CarUi.dp(context, 12), 0, CarUi.dp(context, 6));
        PlayerLine.hideSingleStandard(context, label);
        block.addView(label);
        // Arrays indexed like PlayerDesigns.IDS, so click handlers and paint can reach every card
        // and its title. They are also handed to PlayerVipSettings.
        final View[] cards = new View[PlayerDesigns.IDS.length];
        final TextView[] names = new TextView[PlayerDesigns.IDS.length];
        // Builds rows of three. With seven designs the rows would start at 0, 3 and 6, and the
        // last row would hold one card.
        for (int start = 0; start < cards.length; start += 3) {
            LinearLayout row = CarUi.column(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            for (int i = start; i < Math.min(cards.length, start + 3); i++) {
                LinearLayout card = CarUi.column(context);
                card.setContentDescription("player_design_" + PlayerDesigns.IDS[i]);
                card.setPadding(CarUi.dp(context, 4), CarUi.dp(context, 8),
                        CarUi.dp(context, 4), CarUi.dp(context, 8));
                card.setGravity(Gravity.CENTER);
                card.setFocusable(true);
                card.addView(new DesignIcon(context, PlayerDesigns.IDS[i]),
                        new LinearLayout.LayoutParams(-1, CarUi.dp(context, 22)));
                TextView title = UnifiedSettings.text(context,
                        CarUi.tr(context, PlayerDesigns.AR[i], PlayerDesigns.EN[i]), 15, true);
                title.setGravity(Gravity.CENTER);
                title.setMaxLines(2);
                title.setMinimumHeight(CarUi.dp(context, 38));
                card.addView(title, new LinearLayout.LayoutParams(-1, -2));
                cards[i] = card;
                names[i] = title;
                final int selected = i;
                // Selecting a design stores its id under player_design and removes
                // vip_player_design, so the plain choice replaces any VIP one. The cards then
                // repaint and the player refreshes.
                View.OnClickListener select = v -> {
                    ServiceSettingsUi.save(context, () -> UnifiedSettings.prefs(context)
                            .edit().remove("vip_player_design")
                            .putString("player_design", PlayerDesigns.IDS[selected]).apply());
                    paint(context, cards, names);
                    PlayerSurface.refreshSettings(context);
                };
                ActionInk.bind(card);
                card.setOnClickListener(select);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, -2, 1);
                params.setMargins(CarUi.dp(context, 3), CarUi.dp(context, 3),
                        CarUi.dp(context, 3), CarUi.dp(context, 3));
                row.addView(card, params);
            }
            // Weighted empty spacers fill a short last row so its cards keep the same one-third
            // width as cards in full rows.
            while (row.getChildCount() < 3) {
                row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            PlayerLine.hideSingleStandard(context, row);
            block.addView(row, rowParams);
        }
        // The color row, cover studio and VIP settings go into the same block, after the grid.
        PlayerColors.add(context, block);
        CoverStudio.add(context, block);
        PlayerVipSettings.add(context, block, cards, names);
        // The first paint runs after PlayerVipSettings.add has received the arrays, so both the
        // cards and PlayerVipSettings.refreshChoices start from the stored settings.
        paint(context, cards, names);
        // A choice index maps to these stored player_style values in order.
        final String[] surfaces = {"clear", "compact", "glass"};
        LinearLayout choices = ServiceSettingsUi.choices(context, "player_surface",
                new String[]{CarUi.tr(context, "شفاف", "Transparent"),
                        CarUi.tr(context, "عادي", "Normal"),
                        CarUi.tr(context, "زجاجي", "Glass")},
                Math.max(0, Arrays.asList(surfaces).indexOf(
                        PlayerDesigns.mode(context))), value -> {
                    // PlayerSurface.reset runs inside the save action before the new style is
                    // written. refreshSettings follows after the save call returns.
                    ServiceSettingsUi.save(context, () -> {
                        PlayerSurface.reset();
                        UnifiedSettings.prefs(context).edit().putString("player_style",
                                surfaces[value]).apply();
                    });
                    PlayerSurface.refreshSettings(context);
                });
        // Tags each choice child with its style key, relying on the children appearing in the same
        // order as surfaces.
        for (int i = 0; i < choices.getChildCount(); i++) {
            choices.getChildAt(i).setContentDescription("player_style_" + surfaces[i]);
        }
        ServiceSettingsUi.row(context, block, "player_surface_modes",
                CarUi.tr(context, "طريقة العرض", "Surface mode"),
                null, choices, null);
        parent.addView(block, new LinearLayout.LayoutParams(-1, -2));
    }

   /**
    * Compares each card's id with PlayerDesigns.design. The match gets the selected surface and
    * the accent text color; the other cards get the plain surface and the ink color.
    */
   static void paint(Activity context, View[] cards, TextView[] names) {
        for (int i = 0; i < cards.length; i++) {
            // Skips slots that hold no card.
            if (cards[i] == null) continue;
            boolean selected = PlayerDesigns.IDS[i].equals(PlayerDesigns.design(context));
            cards[i].setSelected(selected);
            cards[i].setBackground(SettingsStyle.surface(context, selected));
            names[i].setTextColor(selected ? InterfaceSettingsTabs.accent(context) : ThemeProfiles.ink(context));
            ((ViewGroup) cards[i]).getChildAt(0).invalidate();
            cards[i].invalidate();
        }
        PlayerVipSettings.refreshChoices(context);
    }

    /**
     * Line icon drawn on a 48 by 22 grid and scaled to fit the view.
     */
    private static final class DesignIcon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        final String kind;

        DesignIcon(Context context, String kind) {
            super(context);
            this.kind = kind;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // When SmartPlayer.mini reports that it drew this kind, the fallback drawing below is
            // skipped.
            if (SmartPlayer.mini(this, canvas, kind)) return;
            int save = canvas.save();
            // A uniform scale fits the grid, and the translate centers it. A 96×22 view gives
            // scale 1 and shifts x by 24.
            float scale = Math.min(getWidth() / 48f, getHeight() / 22f);
            canvas.translate((getWidth() - 48f * scale) / 2f,
                    (getHeight() - 22f * scale) / 2f);
            canvas.scale(scale, scale);
            // The stroke color follows the enclosing card's selected flag, which paint sets before
            // invalidating.
            paint.setColor(getParent() instanceof View && ((View) getParent()).isSelected()
                    ? InterfaceSettingsTabs.accent(getContext()) : ThemeProfiles.ink(getContext()));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Clears the reused path from the previous draw.
            path.rewind();
            switch (kind) {
                case "wave":
                    path.moveTo(2, 11); path.lineTo(10, 11);
                    path.lineTo(14, 5); path.lineTo(18, 18);
                    path.lineTo(24, 3); path.lineTo(29, 17);
                    path.lineTo(33, 11); path.lineTo(46, 11);
                    canvas.drawPath(path, paint); break;
                case "bars":
                    for (int i = 0; i < 5; i++) {
                        // Heights 3, 6, 9, 6, 3 around the middle line y = 11 give a symmetric
                        // group of bars at x 10 to 38.
                        float height = 3 + (2 - Math.abs(2 - i)) * 3;
                        canvas.drawLine(10 + i * 7, 11 - height,
                                10 + i * 7, 11 + height, paint);
                    }
                    break;
                case "ring":
                    canvas.drawCircle(24, 11, 8, paint);
                    path.moveTo(22, 8); path.lineTo(27, 11); path.lineTo(22, 14);
                    path.close(); canvas.drawPath(path, paint); break;
                case "disc":
                    canvas.drawCircle(24, 11, 8, paint);
                    canvas.drawCircle(24, 11, 2, paint); break;
                // Every other kind gets this generic line drawing.
                default:
                    path.moveTo(3, 15); path.lineTo(25, 15);
                    path.lineTo(32, 7); path.lineTo(45, 7);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(11, 8, 20, 8, paint); break;
            }
            // Undoes the translate and scale so the canvas is left as it was received.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Sample view of a design family, or of the currently stored design when family is null.
     */
    static final class Preview extends View {
        final PlayerDesigns.Frame painter = new PlayerDesigns.Frame();
        final String family;
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF r = new RectF();
        final Rect crop = new Rect();
        final Path outline = new Path();

        Preview(Context context, String family) {
            super(context);
            this.family = family;
            // Calls PlayerDesigns.preparePreview once per view, before any draw.
            PlayerDesigns.preparePreview(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float inset = CarUi.dp(getContext(), 3);
            r.set(inset, inset, getWidth() - inset, getHeight() - inset);
            int save = canvas.save();
            outline.rewind();
            // The corner radius is 22% of the height, capped at 18 px; a 60 px tall rectangle gets
            // 13.2.
            float radius = Math.min(18f, r.height() * 0.22f);
            outline.addRoundRect(r, radius, radius, Path.Direction.CW);
            canvas.clipPath(outline);
            // Only glass mode draws a backdrop; in the other modes the frame paints over whatever
            // lies beneath the view.
            if (PlayerDesigns.mode(getContext()).equals("glass")) {
                if (PlayerDesigns.previewArtwork != null) {
                    ink.setColor(0xFFFFFFFF);
                    Bitmap art = PlayerDesigns.previewArtwork;
                    // Center crop: the larger ratio makes the image cover r, and the crop is r's
                    // size in bitmap pixels. A 400×400 image drawn into 200×100 gives scale 0.5
                    // and a 400×200 crop from y 100 to 300.
                    float scale = Math.max(r.width() / art.getWidth(), r.height() / art.getHeight());
                    int width = Math.min(art.getWidth(), Math.round(r.width() / scale));
                    int height = Math.min(art.getHeight(), Math.round(r.height() / scale));
                    crop.set((art.getWidth() - width) / 2, (art.getHeight() - height) / 2,
                            (art.getWidth() + width) / 2, (art.getHeight() + height) / 2);
                    canvas.drawBitmap(art, crop, r, ink);
                } else {
                    // Without artwork, a solid color fills the area instead.
                    ink.setColor(0xFF173B3D);
                    canvas.drawRect(r, ink);
                }
            }
            // The frame draws inside r under the rounded clip.
            painter.paint(this, canvas, r, family == null
                            ? PlayerDesigns.design(getContext()) : family,
                    PlayerDesigns.mode(getContext()), true, false);
            // Removes the rounded clip.
            canvas.restoreToCount(save);
        }
    }
 }
