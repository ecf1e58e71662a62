/*
 * Builds a settings panel with four playback source tiles (automatic, Bluetooth, radio, USB) and a
 * line of explanatory text, and helps place that panel and a dashboard preview among settings
 * pages. add puts the panel at the top of a root column. It wires an Options grid to the detail
 * TextView, so each tap stores the mode through PlaybackSourceMode, recolors every tile and
 * rewrites the detail text. Views are located by content description rather than by id, through
 * the recursive find search that stack and movePreview share. The grid picks two or four columns
 * while measuring and re-adds its tiles whenever that count changes.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PlaybackSourceSettings {
    /**
     * Content-description suffixes for the tiles, indexed by the mode value PlaybackSourceMode
     * stores: 0 auto, 1 bluetooth, 2 radio, 3 usb. The same index picks the tile name, the icon
     * kind and the detail text.
     */
    private static final String[] IDS = {"auto", "bluetooth", "radio", "usb"};

    /**
     * Builds the panel, with title, tile grid and detail line in that order, and inserts it into
     * root.
     */
    static void add(Activity activity, LinearLayout root) {
        LinearLayout panel = CarUi.column(activity);
        panel.setContentDescription("playback_source_panel");
        panel.setBackground(SettingsStyle.surface(activity, false));
        int padding = dp(activity, 12);
        panel.setPadding(padding, dp(activity, 8), padding, dp(activity, 8));
        TextView title = UnifiedSettings.text(activity, CarUi.tr(activity,
                "مصدر التشغيل", "Playback source"), 19, true);
        // Starts empty; Options.refresh fills it with the text for the stored mode.
        TextView detail = UnifiedSettings.text(activity, "", 14, false);
        detail.setTextColor(ThemeProfiles.sub(activity));
        panel.addView(title);
        Options options = new Options(activity, detail);
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        optionParams.topMargin = dp(activity, 4);
        panel.addView(options, optionParams);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(activity, 5);
        panel.addView(detail, detailParams);
        // Called once here so the stored mode shows before any tap; without it no tile would be
        // marked and the detail line would stay blank.
        options.refresh();
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.bottomMargin = dp(activity, 8);
        // Index 0 puts the panel before any children root already holds.
        root.addView(panel, 0, panelParams);
    }

    /**
     * Returns true whenever preference is 2, otherwise passes current through unchanged.
     */
    static boolean split(Activity activity, boolean current, int preference) {
        return preference == 2 || current;
    }

    /**
     * With preference 2, places panel into the first visible LinearLayout among the player,
     * sources and downloads pages, tried in that order. In the sources page it goes near the top,
     * elsewhere at the end. Returns false when preference is not 2 or no candidate is visible,
     * leaving panel unattached.
     */
    static boolean stack(ScrollView scroll, View panel, int preference) {
        if (preference != 2) return false;
        for (String id : new String[]{"audio_page_player",
                "audio_page_sources", "audio_page_downloads"}) {
            View child = find(scroll, id);
            if (child instanceof LinearLayout && child.getVisibility() == View.VISIBLE) {
                insert((LinearLayout) child, panel,
                        "audio_page_sources".equals(id));
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the view described as settings_dashboard_preview into pages[preference] from whichever
     * other page holds it, stopping after the first move. On page 1 it goes near the top, on other
     * pages at the end. If the preview is absent or already on the target page, nothing changes.
     * preference must index into pages once a preview is found.
     */
    static void movePreview(LinearLayout[] pages, int preference) {
        for (LinearLayout page : pages) {
            View preview = find(page, "settings_dashboard_preview");
            if (preview != null && page != pages[preference]) {
                ((ViewGroup) preview.getParent()).removeView(preview);
                insert(pages[preference], preview, preference == 1);
                return;
            }
        }
    }

    /**
     * Adds the view with 8dp top and bottom margins. It goes at the end of target, or at index 1
     * when first is true, so it follows the first existing child. Math.min keeps the index valid:
     * 0 children gives index 0, 3 children gives index 1.
     */
    private static void insert(LinearLayout target, View panel, boolean first) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(target.getContext(), 8);
        params.bottomMargin = dp(target.getContext(), 8);
        target.addView(panel, first ? Math.min(1, target.getChildCount())
                : target.getChildCount(), params);
    }

    /**
     * Depth-first search returning the first view, root included, whose content description equals
     * id, or null. Children are visited in order, so with duplicates the earliest in the tree
     * wins; id must be non-null because equals is called on it.
     */
    private static View find(View root, String id) {
        if (id.equals(root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                View nested = find(group.getChildAt(index), id);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Delegates dp-to-pixel conversion to CarUi.
     */
    static int dp(Context context, int value) {
        return CarUi.dp(context, value);
    }

    /**
     * Grid of the four tiles. It holds the tiles, their labels and their icons in parallel arrays
     * indexed by mode, and writes the explanation for the current mode into the detail view it was
     * given.
     */
    private static final class Options extends GridLayout {
        private final Activity activity;
        private final TextView detail;
        private final Tile[] tiles = new Tile[4];
        private final TextView[] labels = new TextView[4];
        private final SourceIcon[] icons = new SourceIcon[4];
        /**
         * Column count last applied in onMeasure; it starts at 0, so the first measure always
         * assigns grid positions.
         */
        private int columns;

        Options(Activity context, TextView description) {
            super(context);
            activity = context;
            detail = description;
            setAlignmentMode(ALIGN_BOUNDS);
            // Localized names in IDS order.
            String[] names = {CarUi.tr(context, "تلقائي", "Automatic"),
                    CarUi.tr(context, "البلوتوث", "Bluetooth"),
                    CarUi.tr(context, "الراديو", "Radio"),
                    CarUi.tr(context, "الفلاشة", "USB")};
            for (int index = 0; index < tiles.length; index++) {
                Tile tile = new Tile(context);
                tile.setGravity(Gravity.CENTER);
                tile.setFocusable(true);
                tile.setMinimumHeight(dp(context, 64));
                tile.setPadding(dp(context, 5), dp(context, 6),
                        dp(context, 5), dp(context, 6));
                tile.setContentDescription("playback_source_" + IDS[index]);
                SourceIcon icon = new SourceIcon(context, index);
                // A 25dp square icon stacked above the label in the vertical tile.
                tile.addView(icon, dp(context, 25), dp(context, 25));
                TextView label = UnifiedSettings.text(context, names[index], 16, true);
                label.setGravity(Gravity.CENTER);
                tile.addView(label, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Copy of index for the click lambda, which cannot capture the changing loop
                // variable.
                int chosen = index;
                // A tap persists the mode first, so refresh reads the value just set and redraws
                // every tile and the text; only then is a preview update requested from
                // SettingsLayout.
                tile.setOnClickListener(value -> {
                    PlaybackSourceMode.set(context, chosen);
                    refresh();
                    SettingsLayout.requestPreview(context);
                });
                tiles[index] = tile;
                labels[index] = label;
                icons[index] = icon;
                // Added with default params here; onMeasure removes them and re-adds them with
                // grid positions on its first pass.
                addView(tile);
            }
        }

        /**
         * Reads the stored mode and restyles all four tiles. The selected one gets the accent ink,
         * the selected surface and, through setSelected, the check mark; the others get the theme
         * ink and plain surface. A mode outside 0 to 3 marks no tile and shows the automatic text.
         */
        void refresh() {
            int current = PlaybackSourceMode.mode(activity);
            for (int index = 0; index < tiles.length; index++) {
                boolean selected = index == current;
                int ink = selected ? InterfaceSettingsTabs.accent(activity)
                        : ThemeProfiles.ink(activity);
                tiles[index].setSelected(selected);
                tiles[index].setBackground(selected
                        ? InterfaceSettingsTabs.selectedSurface(activity)
                        : SettingsStyle.surface(activity, false));
                // Tile and icon paint with their own ink field rather than view state, so each
                // needs invalidate to repaint in the new color.
                tiles[index].ink = ink;
                tiles[index].invalidate();
                labels[index].setTextColor(ink);
                icons[index].ink = ink;
                icons[index].invalidate();
            }
            String text;
            String english;
            // Cases follow IDS order; default covers 0 and any unexpected value.
            switch (current) {
                case 1:
                    text = "يبقى المشغّل على البلوتوث وينتظر اتصال الهاتف عند فصله.";
                    english = "Keep Bluetooth selected while waiting for the phone.";
                    break;
                case 2:
                    text = "يبقى المشغّل على الراديو حتى تغيّر المصدر.";
                    english = "Keep radio selected until you change the source.";
                    break;
                case 3:
                    text = "يبقى المشغّل على الفلاشة وينتظرها عند فصلها.";
                    english = "Keep USB selected while the drive is disconnected.";
                    break;
                default:
                    text = "يستمر المصدر الحالي حتى يبدأ صوت من مصدر آخر.";
                    english = "Keep the current source until another source starts playing.";
                    break;
            }
            detail.setText(CarUi.tr(activity, text, english));
        }

        /**
         * Uses four columns only when the offered width reaches 408dp times the font scale (never
         * below 1) and the screen is at least 840dp wide; otherwise two. Example: font scale 1.3
         * needs about 530dp of width, 408 × 1.3. Rows are 4 divided by columns, giving 1 or 2.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Configuration configuration = getResources().getConfiguration();
            float fontScale = Math.max(1.0f, configuration.fontScale);
            int desired = MeasureSpec.getSize(widthMeasureSpec) >= dp(activity, 408) * fontScale
                    && configuration.screenWidthDp >= 840 ? 4 : 2;
            if (desired != columns) {
                // The same tile objects are reused, and a view cannot be added while it still has
                // a parent, so all are removed before re-adding.
                removeAllViews();
                columns = desired;
                setColumnCount(columns);
                setRowCount(tiles.length / columns);
                int gap = dp(activity, 4);
                for (int index = 0; index < tiles.length; index++) {
                    LayoutParams params = new LayoutParams(
                            GridLayout.spec(index / columns),
                            GridLayout.spec(index % columns, GridLayout.FILL, 1f));
                    // Zero width plus the column weight of 1 makes the columns share the width
                    // evenly instead of sizing to content.
                    params.width = 0;
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.setMargins(gap, gap, gap, gap);
                    addView(tiles[index], params);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws one of four line icons on a 24-unit grid scaled to the view, in the ink set by
     * Options.refresh. Kind 1 delegates to PlayerSourceChoice.bluetooth, 2 draws a radio, 3 a USB
     * plug, and anything else a clock face. Accessibility skips it, since the neighbouring label
     * carries the name.
     */
    static final class SourceIcon extends View {
        private final int kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Defaults to 0, a fully transparent color, until the owner sets it.
         */
        int ink;

        SourceIcon(Context context, int kind) {
            super(context);
            this.kind = kind;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Scaling lets all coordinates below assume a 24×24 box; a 50px view, which is 25dp at
            // density 2, uses a factor of about 2.08.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            paint.setColor(ink);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            // Reset so the clock hands are not appended to the path from an earlier draw.
            path.rewind();
            if (kind == 1) {
                // Centered at (12, 12) with size 8, and it takes the ink directly instead of this
                // paint.
                PlayerSourceChoice.bluetooth(canvas, 12f, 12f, 8f, ink);
            } else if (kind == 2) {
                canvas.drawRoundRect(3f, 7f, 21f, 20f, 2f, 2f, paint);
                canvas.drawLine(5f, 7f, 17f, 3f, paint);
                canvas.drawCircle(8f, 13.5f, 2f, paint);
                canvas.drawLine(13f, 12f, 18f, 12f, paint);
                canvas.drawLine(13f, 15f, 18f, 15f, paint);
            } else if (kind == 3) {
                canvas.drawRoundRect(6f, 8f, 18f, 21f, 2f, 2f, paint);
                canvas.drawRect(8.5f, 3.5f, 15.5f, 8f, paint);
                canvas.drawPoint(10.5f, 5.5f, paint);
                canvas.drawPoint(13.5f, 5.5f, paint);
            } else {
                canvas.drawCircle(12f, 12f, 9f, paint);
                path.moveTo(12f, 7f);
                path.lineTo(12f, 12f);
                path.lineTo(17f, 12f);
                canvas.drawPath(path, paint);
            }
            canvas.restore();
        }
    }

    /**
     * Vertical container for icon and label that paints a check mark over its children while
     * selected, using the ink refresh assigns.
     */
    private static final class Tile extends LinearLayout {
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        int ink;

        Tile(Context context) {
            super(context);
            setOrientation(VERTICAL);
            marker.setStrokeWidth(dp(context, 2));
            marker.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // Children are drawn first so the mark lands on top of them.
            super.dispatchDraw(canvas);
            if (!isSelected()) return;
            marker.setColor(ink);
            // The mark sits 11dp from the end edge, mirrored in right-to-left layouts to stay on
            // the end side, and 13dp from the top.
            float right = dp(getContext(), 11);
            float y = dp(getContext(), 13);
            float x = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? right : getWidth() - right;
            // One dp unit sets the tick's proportions: it spans 9dp across, from x − 4 to x + 5,
            // and 6dp in height.
            float stroke = dp(getContext(), 1);
            // Check mark drawn in the tile corner while selected.
            canvas.drawLine(x - 4f * stroke, y, x - stroke, y + 3f * stroke, marker);
            canvas.drawLine(x - stroke, y + 3f * stroke, x + 5f * stroke, y - 3f * stroke,
                    marker);
        }
    }
}
