/*
 * Builds the three-tab interface settings screen from three prebuilt panels (mode, cards, home).
 * arrange first moves setting rows between the panels based on the active mode and restyles the
 * mode tiles. It then adds a tab bar, a speed-unit row with appearance controls, a divider and all
 * three panels, and finally shows one panel through select. Views are located by content
 * description with a recursive search, so every move depends on those tags. The chosen tab index
 * is kept per Activity in a weak map, so a rebuild restores it, and reset points it back to the
 * first tab.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class InterfaceSettingsTabs {
    /**
     * Maps each activity to its last chosen tab index (0 to 2); weak keys let a finished
     * activity's entry be collected without explicit cleanup.
     */
    private static final WeakHashMap<Activity, Integer> selected = new WeakHashMap<>();

    /**
     * Adjusts the app accent for contrast. Relative luminance uses the Rec. 709 weights scaled to
     * 0..1; for example pure blue (0,0,255) gives 0.0722, so at night it is blended with the ink
     * color at weight .70.
     */
    static int accent(Context context) {
        int accent = AppStyle.accent(context);
        double luminance = (0.2126 * Color.red(accent)
                + 0.7152 * Color.green(accent)
                + 0.0722 * Color.blue(accent)) / 255;
        // A dark accent on the night theme is blended with ink.
        if (!ThemeProfiles.day(context) && luminance < .28) {
            return UnifiedSettings.blend(accent, ThemeProfiles.ink(context), .70f);
        }
        // A very bright accent on the day theme is blended with ink at weight .60; mid-range
        // accents are returned unchanged.
        if (ThemeProfiles.day(context) && luminance > .68) {
            return UnifiedSettings.blend(accent, ThemeProfiles.ink(context), .60f);
        }
        return accent;
    }

    /**
     * Expects mode, cards and home not yet attached to root, because they are appended further
     * down. Rows are moved before the styling helpers run, so those helpers see each panel's final
     * contents.
     */
    static void arrange(Activity activity, LinearLayout root,
            LinearLayout mode, LinearLayout cards, LinearLayout home) {
        // In custom mode the cards and home panels are rebuilt from the custom groups held in the
        // mode panel, and the leading text child of mode_panel_custom is dropped.
        if (Customization.active(activity)) {
            cards.removeAllViews();
            home.removeAllViews();
            transferGroup(mode, cards, "cards");
            transferGroup(mode, home, "buttons");
            transferGroup(mode, home, "visibility");
            View custom = find(mode, "mode_panel_custom");
            if (custom instanceof ViewGroup
                    && ((ViewGroup) custom).getChildCount() > 0
                    && ((ViewGroup) custom).getChildAt(0) instanceof TextView)
                ((ViewGroup) custom).removeViewAt(0);
        } else if (FocusMode.active(activity)) {
            // Focus keeps its player and header toggles on the buttons tab.
            cards.removeAllViews();
            // move ignores missing keys, so these calls do nothing when the rows are absent.
            move(mode, home, "focus_show_player");
            move(mode, home, "focus_show_header");
        } else if (ReadyThemes.active(activity)) {
            for (String key : new String[] {"ready_show_player", "ready_show_dock"})
                move(mode, home, key);
        }
        // These helpers run after the moves, so they act on rows already in their final panel.
        DashboardReadability.themeSettings(activity, mode);
        ShortcutEditor.styleSetting(activity, home);
        DashboardTuning.dockSettings(activity, home);
        DashboardTuning.roadSettings(activity, home);
        SideSwipeControls.settings(activity, home);
        polishModeTiles(activity, mode);
        // Only the subtree tagged mode_custom_look is searched; a null result is ignored by
        // hideOpenValue.
        hideOpenValue(activity, find(mode, "mode_custom_look"));
        root.setContentDescription("interface_settings_tabs");

        LinearLayout tabs = CarUi.column(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBaselineAligned(false);
        AppStyle.segmentBar(activity, tabs);
        // buttons, panels and keys share one index: 0 is modes, 1 is cards, 2 is buttons.
        TextView[] buttons = new TextView[3];
        LinearLayout[] panels = {mode, cards, home};
        String[] keys = {"modes", "cards", "buttons"};
        String[] labels = {
                CarUi.tr(activity, "النمط والثيم", "Mode & theme"),
                CarUi.tr(activity, "البطاقات", "Cards"),
                CarUi.tr(activity, "الأزرار والنص", "Buttons & text")
        };
        for (int i = 0; i < labels.length; i++) {
            // The loop variable is copied because the click lambda needs an effectively final
            // index.
            int index = i;
            buttons[i] = ServiceSettingsUi.button(activity, labels[i],
                    "interface_tab_" + keys[i], false, () -> select(activity,
                            panels, buttons, index, false));
            // The plain label is kept as the tag, because select later rebuilds the text with an
            // icon and reads the label back from here.
            buttons[i].setTag(labels[i]);
            // Reserve two text lines so long labels stay readable.
            buttons[i].setTextSize(16f);
            buttons[i].setMinHeight(CarUi.dp(activity, 50));
            buttons[i].setMaxLines(2);
            buttons[i].setPadding(CarUi.dp(activity, 5), CarUi.dp(activity, 8),
                    CarUi.dp(activity, 5), CarUi.dp(activity, 8));
            // Zero width with weight 1 splits the bar into three equal tabs.
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            tabParams.setMargins(CarUi.dp(activity, 2), 0,
                    CarUi.dp(activity, 2), 0);
            tabs.addView(buttons[i], tabParams);
        }
        root.addView(tabs, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                -1, -2);
        topParams.topMargin = CarUi.dp(activity, 10);
        // With the unified style the speed row and appearance controls share one surface shell;
        // otherwise each is added straight to root.
        if (AppStyle.enabled(activity)) {
            LinearLayout shell = CarUi.column(activity);
            shell.setBackground(SettingsStyle.surface(activity, false));
            shell.addView(speedUnitRow(activity));
            AppearanceModePanel.add(activity, shell);
            AppStyle.divider(shell);
            ScreenBalance.add(activity, shell);
            SettingsRefinement.balanceHelp(activity, shell);
            AppStyle.inlineAction(shell); root.addView(shell, topParams);
        } else {
            root.addView(speedUnitRow(activity), topParams);
            AppearanceModePanel.add(activity, root);
            ScreenBalance.add(activity, root);
            SettingsRefinement.balanceHelp(activity, root);
        }

        View line = new View(activity);
        line.setBackgroundColor(SettingsStyle.border(activity));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                -1, CarUi.dp(activity, 1));
        lineParams.topMargin = CarUi.dp(activity, 12);
        lineParams.bottomMargin = CarUi.dp(activity, 6);
        root.addView(line, lineParams);
        // All panels are attached, and select then hides every panel except the active one.
        for (LinearLayout panel : panels)
            root.addView(panel, new LinearLayout.LayoutParams(
                    -1, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The stored index is clamped to 0..2, and force=true styles every button on this first
        // pass even if its selected flag already matches.
        select(activity, panels, buttons, Math.max(0, Math.min(2,
                selected.getOrDefault(activity, 0))), true);
    }

    /**
     * Depth-first search that returns the first view, root included, whose content description
     * equals target, or null when nothing matches.
     */
    private static View find(View root, String target) {
        if (target.equals(String.valueOf(root.getContentDescription())))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), target);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Hides every TextView in the subtree whose text equals the localized "Open" label, and keeps
     * descending through all children.
     */
    private static void hideOpenValue(Activity activity, View root) {
        if (root == null) return;
        if (root instanceof TextView && CarUi.tr(activity, "عرض", "Open")
                .contentEquals(((TextView) root).getText()))
            root.setVisibility(View.GONE);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                hideOpenValue(activity, ((ViewGroup) root).getChildAt(i));
    }

    /**
     * U+FFFC at index 0 is replaced by the icon span, and two spaces separate the icon from the
     * label. The icon is a 19 dp square drawn in the given color.
     */
    static void iconLabel(Activity activity, TextView button,
            String text, String icon, int color) {
        SpannableString value = new SpannableString("\ufffc  " + text);
        TabIcon drawable = new TabIcon(icon, color);
        int size = CarUi.dp(activity, 19);
        drawable.setBounds(0, 0, size, size);
        value.setSpan(new ImageSpan(drawable,
                ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(value);
    }

    /**
     * Detaches the found view and appends it at the end of target with its existing layout params.
     * It must leave its old parent first, because a view can only have one parent.
     */
    private static void move(View root, LinearLayout target, String key) {
        View found = find(root, key);
        if (found != null) {
            remove(found);
            target.addView(found, found.getLayoutParams());
        }
    }

    /**
     * Rebuilds the mode grid as 2x2 tiles. The original mode views are fetched before
     * removeAllViews and stay referenced, so each new tile forwards its click to the original's
     * handler.
     */
    private static void polishModeTiles(Activity activity, View root) {
        View found = find(root, "settings_mode_cards");
        if (!(found instanceof GridLayout)) return;
        GridLayout grid = (GridLayout) found;
        String[] keys = {"sport", "focus", "ready", "custom"};
        View[] originals = new View[4];
        for (int i = 0; i < originals.length; i++)
            originals[i] = find(grid, "mode_" + keys[i]);
        grid.removeAllViews();
        grid.setColumnCount(2);
        grid.setRowCount(2);
        ModeTiles.grid(grid);
        // Customization overrides the stored "style" preference, which defaults to "sport".
        String selectedMode = Customization.active(activity) ? "custom"
                : UnifiedSettings.prefs(activity).getString("style", "sport");
        String[] titles = {
                CarUi.tr(activity, "الرياضي", "Sport"),
                CarUi.tr(activity, "التركيز", "Focus"),
                CarUi.tr(activity, "ثيمات جاهزة", "Ready themes"),
                CarUi.tr(activity, "تخصيص حر", "Customize")
        };
        // Tiles fill a two-by-two grid.
        final boolean horizontal = false;
        for (int i = 0; i < keys.length; i++) {
            // When an original is missing, its tile is skipped and the grid cell stays empty.
            if (originals[i] == null) continue;
            int index = i;
            boolean active = keys[i].equals(selectedMode);
            LinearLayout label = CarUi.column(activity);
            label.setOrientation(LinearLayout.HORIZONTAL);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(CarUi.dp(activity, 10), CarUi.dp(activity, 10),
                    CarUi.dp(activity, 10), CarUi.dp(activity, 10));
            label.setContentDescription("mode_" + keys[i]);
            label.setFocusable(true);
            SettingsLayout.select(activity, label, active);
            label.addView(new ModeGlyph(activity, keys[i], active),
                    new LinearLayout.LayoutParams(CarUi.dp(activity, 26),
                            CarUi.dp(activity, 26)));
            TextView value = UnifiedSettings.text(activity, "" + titles[i],
                    17, active);
            value.setPaddingRelative(CarUi.dp(activity, 10), 0, 0, 0);
            value.setMaxLines(2);
            value.setTextColor(active ? accent(activity)
                    : ThemeProfiles.ink(activity));
            label.setSelected(active);
            label.addView(value, new LinearLayout.LayoutParams(
                    0, -2, 1));
            ModeTiles.finish(label);
            // The remembered tab goes back to 0 before the original click runs, so the next
            // arrange opens on the first tab.
            View.OnClickListener open = view -> {
                reset(activity);
                originals[index].performClick();
            };
            ActionInk.bind(label);
            label.setOnClickListener(open);
            // With horizontal false, the row is index / 2 and the column is index % 2 with weight
            // 1: 0 goes to (0,0), 1 to (0,1), 2 to (1,0) and 3 to (1,1). Zero width lets the two
            // weighted columns share the space equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(horizontal ? index : index / 2),
                    GridLayout.spec(horizontal ? 0 : index % 2, 1f));
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(CarUi.dp(activity, 4), CarUi.dp(activity, 4),
                    CarUi.dp(activity, 4), CarUi.dp(activity, 4));
            grid.addView(label, params);
        }
    }

    /**
     * Does nothing for a null view or one without a ViewGroup parent.
     */
    private static void remove(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Called before a mode switch so the next arrange starts on the first tab.
     */
    static void reset(Activity activity) {
        selected.put(activity, 0);
    }

    /**
     * Records the index, then updates only the buttons whose selected state changes, unless force
     * is set. Visibility, background, color and selected flag change together, so isSelected stays
     * a reliable check for the next call.
     */
    private static void select(Activity activity, LinearLayout[] panels,
            TextView[] buttons, int index, boolean force) {
        selected.put(activity, index);
        boolean unified = AppStyle.enabled(activity);
        int activeColor = accent(activity), idleColor = ThemeProfiles.ink(activity);
        // Icon kinds follow panel order; "palette" is not a TabIcon branch and so draws through
        // its final palette case.
        String[] icons = {"palette", "cards", "text"};
        for (int i = 0; i < panels.length; i++) {
            boolean active = i == index;
            if (!force && buttons[i].isSelected() == active) continue;
            panels[i].setVisibility(active ? View.VISIBLE : View.GONE);
            buttons[i].setBackground(active ? selectedSurface(activity)
                    : unified ? AppStyle.segment(activity, false, false)
                    : SettingsStyle.surface(activity, false));
            buttons[i].setTextColor(active ? activeColor : idleColor);
            buttons[i].setSelected(active);
            // Icon labels are used only outside the unified style, drawn in the button's newly set
            // text color.
            if (!unified) iconLabel(activity, buttons[i],
                    String.valueOf(buttons[i].getTag()), icons[i],
                    buttons[i].getCurrentTextColor());
        }
    }

    /**
     * The unified style uses AppStyle's segment drawable. Otherwise it builds a 14-radius shape
     * filled with the base color blended with the accent at .16 and outlined in the accent.
     */
    static GradientDrawable selectedSurface(Context context) {
        if (AppStyle.enabled(context))
            return AppStyle.segment(context, true, true);
        int color = accent(context);
        return SettingsStyle.shape(context, 14, UnifiedSettings.blend(
                SettingsStyle.base(context), color, .16f), true, color);
    }

    /**
     * Builds the km/h or mph chooser. It stacks vertically when the screen is narrower than 360 dp
     * or the font scale is at least 1.4, for example 320 dp wide or font scale 1.5.
     */
    private static LinearLayout speedUnitRow(Activity activity) {
        Configuration configuration = activity.getResources().getConfiguration();
        boolean stack = configuration.screenWidthDp < 360
                || configuration.fontScale >= 1.4f;
        LinearLayout row = CarUi.column(activity);
        row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.setContentDescription("speed_display_unit");
        if (!AppStyle.enabled(activity))
            row.setBackground(SettingsStyle.surface(activity, false));
        int pad = CarUi.dp(activity, 10);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout copy = CarUi.column(activity);
        copy.setOrientation(LinearLayout.HORIZONTAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        int iconSize = CarUi.dp(activity, 38);
        copy.addView(SettingsStyle.iconView(activity, "gauge"),
                iconSize, iconSize);
        TextView title = UnifiedSettings.text(activity,
                CarUi.tr(activity, "وحدة السرعة", "Speed unit"), 17, true);
        title.setPaddingRelative(CarUi.dp(activity, 8), 0, 0, 0);
        copy.addView(title, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Side by side, the title and the choices each get weight 1 and so split the row in half;
        // stacked, each fills the width.
        row.addView(copy, new LinearLayout.LayoutParams(stack ? -1 : 0, -2,
                stack ? 0f : 1f));
        SharedPreferences prefs = UnifiedSettings.prefs(activity);
        // Choice 1 means mph: the "mph" boolean is read for the initial selection and written
        // through ServiceSettingsUi.save when the choice changes.
        LinearLayout units = ServiceSettingsUi.choices(activity,
                "speed_display_unit", new String[] {
                        CarUi.tr(activity, "كم/س", "km/h"),
                        CarUi.tr(activity, "ميل/س", "mph")
                }, prefs.getBoolean("mph", false) ? 1 : 0,
                index -> ServiceSettingsUi.save(activity, () -> prefs.edit()
                        .putBoolean("mph", index == 1).apply()));
        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(
                stack ? -1 : 0, -2, stack ? 0f : 1f);
        if (stack) unitParams.topMargin = CarUi.dp(activity, 6);
        else unitParams.setMarginStart(CarUi.dp(activity, 8));
        row.addView(units, unitParams);
        return row;
    }

    /**
     * Draws the small mode icon shown in each tile, using the accent when active and ink
     * otherwise; it is hidden from accessibility because the tile text carries the meaning.
     */
    static final class ModeGlyph extends android.view.View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF box = new RectF();
        private final String mode; private final boolean active;
        private final int color;

        ModeGlyph(Context context, String mode, boolean active) {
            super(context); this.mode = mode; this.active = active;
            color = active ? accent(context) : ThemeProfiles.ink(context);
            setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Shapes are drawn on a 24-unit grid centered in the view and scaled to 70% of the smaller
         * side. For example, a 52 px view gives unit 36.4 and scale about 1.52.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            float unit = Math.min(getWidth(), getHeight()) * .70f;
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = unit / 24f;
            canvas.scale(scale, scale); canvas.translate(-12f, -12f);
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND); path.rewind();
            if ("sport".equals(mode)) {
                // Sport is a gauge: a 240-degree arc from 150 degrees, five ticks 60 degrees apart
                // between radius 7.5 and 9, a needle to (16,8) and a filled hub.
                box.set(3, 3, 21, 21); canvas.drawArc(box, 150, 240, false, paint);
                for (int start : new int[] {150, 210, 270, 330, 390}) {
                    double rad = Math.toRadians(start);
                    canvas.drawLine(12 + (float) Math.cos(rad) * 7.5f,
                            12 + (float) Math.sin(rad) * 7.5f,
                            12 + (float) Math.cos(rad) * 9,
                            12 + (float) Math.sin(rad) * 9, paint);
                }
                canvas.drawLine(12, 12, 16, 8, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 12, 1.1f, paint);
            } else if ("focus".equals(mode)) {
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(16f);
                // Focus draws the bold localized number centered at x 12 with its baseline at y
                // 17.5.
                CardStyle.text(canvas, CarUi.tr(getContext(), "٨٠", "80"),
                        12f, 17.5f, paint);
            } else if ("ready".equals(mode)) {
                // Ready draws four 7-unit rounded squares at x and y positions 3 and 14.
                for (int y : new int[] {3, 14}) for (int x : new int[] {3, 14}) {
                    box.set(x, y, x + 7, y + 7);
                    canvas.drawRoundRect(box, 1.4f, 1.4f, paint);
                }
            } else {
                // Every other mode key, custom included, draws the palette outline with three
                // filled dots.
                path.moveTo(12, 3); path.cubicTo(0, 3, 0, 21, 12, 21);
                path.lineTo(14, 21); path.cubicTo(20, 21, 18, 15, 14, 15);
                path.cubicTo(10, 15, 11, 11, 15, 11); path.lineTo(18, 11);
                path.cubicTo(26, 11, 21, 3, 12, 3); canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(7, 11, 1, paint); canvas.drawCircle(9, 7, 1, paint);
                canvas.drawCircle(14, 6, 1, paint);
            }
            // The canvas goes back to its saved state so the translate and scale do not leak into
            // later drawing.
            canvas.restoreToCount(save);
        }
    }

    /**
     * Builds "mode · look" text. Any unknown style shows Sport, and any look other than day or
     * auto shows Night.
     */
    static String summary(Activity activity) {
        String mode=Customization.active(activity)?"custom":UnifiedSettings.prefs(activity).getString("style","sport");
        String modeText="focus".equals(mode)?CarUi.tr(activity,"التركيز","Focus"):"ready".equals(mode)?CarUi.tr(activity,"ثيمات جاهزة","Ready themes"):"custom".equals(mode)?CarUi.tr(activity,"تخصيص حر","Customize"):CarUi.tr(activity,"الرياضي","Sport");
        String look=AppAppearance.choice(activity);
        return modeText+" · "+("day".equals(look)?CarUi.tr(activity,"نهاري","Day"):"auto".equals(look)?CarUi.tr(activity,"تلقائي","Automatic"):CarUi.tr(activity,"ليلي","Night"));
    }

    /**
     * Moves a custom group's children into target, always taking index 0 so their order is kept.
     * It then removes the emptied group and the view tagged mode_custom_ plus key; missing views
     * are skipped because remove ignores null.
     */
    private static void transferGroup(View root, LinearLayout target, String key) {
        View group = find(root, "mode_custom_group_" + key);
        if (group instanceof ViewGroup) {
            ViewGroup source = (ViewGroup) group;
            while (source.getChildCount() > 0) {
                View child = source.getChildAt(0);
                source.removeViewAt(0);
                target.addView(child, child.getLayoutParams());
            }
        }
        remove(group);
        remove(find(root, "mode_custom_" + key));
    }

    /**
     * Draws a tab icon on a 24-unit grid stretched to its bounds, with rounded 1.6-unit strokes in
     * the color given at construction.
     */
    private static final class TabIcon extends Drawable {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path=new Path();
        final android.graphics.RectF box=new android.graphics.RectF();
        final String kind;
        TabIcon(String kind,int color){this.kind=kind;paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.6f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);}
        @Override public void draw(Canvas c){int save=c.save();c.translate(getBounds().left,getBounds().top);c.scale(getBounds().width()/24f,getBounds().height()/24f);
            // When AlertBannerSymbols reports that it drew this kind, the canvas is restored and
            // the local shapes are skipped.
            if(AlertBannerSymbols.draw(c,kind,12,12,22,paint.getColor())){c.restoreToCount(save);return;}
            path.rewind();
            // Cards is a rounded square plus an offset corner line; expand is four corner
            // brackets; text is a letter A beside a small rounded box; anything else draws the
            // palette.
            if("cards".equals(kind)){box.set(3,3,17,17);c.drawRoundRect(box,2,2,paint);path.moveTo(8,21);path.lineTo(21,21);path.lineTo(21,8);}
            else if("expand".equals(kind)){for(int x:new int[]{3,21})for(int y:new int[]{3,21}){path.moveTo(x,y+(y==3?5:-5));path.lineTo(x,y);path.lineTo(x+(x==3?5:-5),y);}}
            else if("text".equals(kind)){path.moveTo(2,20);path.lineTo(8,4);path.lineTo(14,20);path.moveTo(4,14);path.lineTo(12,14);box.set(16,11,22,20);c.drawRoundRect(box,3,3,paint);path.moveTo(22,11);path.lineTo(22,20);}
            else{path.moveTo(12,3);path.cubicTo(0,3,0,21,12,21);path.lineTo(14,21);path.cubicTo(20,21,18,15,14,15);path.cubicTo(10,15,11,11,15,11);path.lineTo(18,11);path.cubicTo(26,11,21,3,12,3);c.drawPath(path,paint);c.drawCircle(7,11,.6f,paint);c.drawCircle(9,7,.6f,paint);c.drawCircle(14,6,.6f,paint);path.rewind();}
            // The shared path is drawn last; the palette case rewinds it after drawing, so this
            // final call adds nothing there.
            c.drawPath(path,paint);c.restoreToCount(save);}
        /**
         * Reported as translucent because the strokes cover only part of the bounds.
         */
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(ColorFilter f){paint.setColorFilter(f);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
}
