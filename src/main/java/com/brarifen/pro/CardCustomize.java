/*
 * Builds the card customization dialog and the smaller card menus that open it. A CardCustomize
 * instance holds an editable copy of one card kind's style in draft. Each render() fills the
 * options column with one of three pages: appearance controls, a color picker, or management
 * content. Meanwhile the Preview view captures a dashboard snapshot with the draft applied and
 * crops it to the card's area. Static helpers turn a location string into a card kind or slot,
 * open the quick menu, swap placements, and register each dialog in CardQuickSwitch.dialogs.
 * Nothing is stored until save(); refresh() then runs the caller's callback and redraws the
 * settings previews.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Each instance serves one dialog. show() must run exactly once after construction, because it
 * builds the layout and triggers the first render and capture.
 */
final class CardCustomize {
    /**
     * Card kinds listed by showCatalogue, in display order. Each one opens the editor through a
     * "card_style:" location, so resolve() returns it unchanged.
     */
    private static final String[] CARDS = {
            "clock", "weather", "trip", "driving", "full", "next", "dhikr", "dhikr_next",
            "team", "qibla", "sensors", "tpms"};

    private final Activity activity;
    private final Dialog dialog;
    private final String location;
    private final String kind;
    private final Runnable changed;
    /**
     * Set only through openTripContent. It leaves out the preview column, the breadcrumb, the tabs
     * and the reset button, and it makes save() skip CardStyle.save so that only trip options are
     * written.
     */
    private final boolean contentsOnly;
    private final LinearLayout sample;
    private final LinearLayout previewTabs;
    private final LinearLayout tabs;
    private final LinearLayout options;
    private final ScrollView scroll;
    private final Preview preview;
    /**
     * Non-null only for the trip and driving kinds. It supplies the management page, and every
     * snapshot capture is bracketed by its beginPreview and endPreview calls.
     */
    private final CardTripOptions trip;
    /**
     * Working copy of the style. Restore appearance replaces it wholesale, and it is written back
     * only by save().
     */
    private CardStyle.Profile draft;
    /**
     * Selects the second tab. It can only start true when hasDetails accepts the kind, so a qibla
     * card always opens on appearance.
     */
    private boolean management;
    private boolean expanded;
    private boolean wide;
    /**
     * True for windows that are wide but short. In that case the background switch and the
     * transparency slider share one row instead of stacking.
     */
    private boolean compactAppearance;
    private boolean showCard = true;
    /**
     * 0 shows the normal page, 1 the text color editor and 2 the background color editor. Any
     * non-zero value hides the tabs and makes Back close the picker instead of the dialog.
     */
    private int picker;
    /**
     * Percentage applied on top of the fit scale in Preview.onDraw. The zoom slider keeps it
     * between 100 and 160.
     */
    private int zoom = 100;
    /**
     * Points at the switch from the latest appearance render. Other pages leave it null.
     */
    private Switch backgroundToggle;

    /**
     * Builds the long-lived views once. render() later swaps only the children of options, so
     * sample, tabs and scroll keep their places in the layout. The manage flag is dropped for
     * kinds without details.
     */
    private CardCustomize(Activity activity, String location, String kind,
                          Runnable changed, boolean manage, boolean contentsOnly) {
        this.activity = activity;
        this.location = location;
        this.kind = kind;
        this.changed = changed;
        this.contentsOnly = contentsOnly;
        management = manage && hasDetails(kind);
        dialog = new Dialog(activity);
        draft = CardStyle.read(activity, kind);
        // The trip options get two callbacks. updateTrip handles changes that also affect the
        // dashboard; previewChanged handles changes that only need a new snapshot.
        trip = trip(kind) ? new CardTripOptions(activity, kind.equals("driving"), this::updateTrip,
                this::previewChanged) : null;
        sample = panel();
        previewTabs = CarUi.column(activity);
        tabs = CarUi.column(activity);
        options = panel();
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        // Options sit inside the scroll view, so a long page scrolls while the tabs above it stay
        // put.
        scroll.addView(options);
        preview = new Preview();
    }

    /**
     * Entry point from a dashboard location. Kinds that CardStyle does not support go to the
     * CardQuickSwitch details screen instead of this editor.
     */
    static void open(Activity activity, String location, Runnable changed, boolean manage) {
        String kind = CardCustomize.resolve(activity, location);
        if (CardStyle.supported(kind)) {
            new CardCustomize(activity, location, kind, changed, manage, false).show();
        } else {
            CardQuickSwitch.details(activity, location, changed);
        }
    }

    /**
     * Opens with manage and contentsOnly both true. For trip kinds this starts on the trip
     * management page with no preview.
     */
    static void openTripContent(Activity activity, String location, String kind, Runnable changed) {
        new CardCustomize(activity, location, kind, changed, true, true).show();
    }

    private void show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Width is capped at 1320dp and height at 720dp, or less when CompactDialogLayout reports
        // less room. For example, 900dp by 560dp of room gives wide true (900 ≥ 470) and
        // compactAppearance true (900 ≥ 715 and 560 < 610).
        int requestedWidth = Math.min(dp(1320), CompactDialogLayout.available(activity, true));
        int requestedHeight = Math.min(dp(720), CompactDialogLayout.available(activity, false));
        wide = requestedWidth >= dp(470);
        compactAppearance = requestedWidth >= dp(715) && requestedHeight < dp(610);
        LinearLayout root = panel();
        root.setContentDescription("unified_card_editor");
        // tr returns one of its two arguments, so comparing the result with "ar" shows which
        // language CarUi.tr picked.
        boolean rightToLeft = "ar".equals(tr("ar", "en"));
        root.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        LinearLayout header = CompactDialogLayout.horizontal(activity);
        header.addView(label(contentsOnly ? CardPlacement.label(activity, kind)
                        : tr("تخصيص ", "Customize ") + CardPlacement.label(activity, kind),
                22, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView breadcrumb = label(tr("الإعدادات  ‹  البطاقات", "Settings  ›  Cards"), 14, false);
        // The breadcrumb is shown only in the full editor and only when the window is at least
        // 620dp wide.
        if (!contentsOnly && requestedWidth >= dp(620)) {
            breadcrumb.setTextColor(CarUi.color("SUB", 0xffadcbcc));
            header.addView(breadcrumb);
        }
        CarUi.add(root, header);
        LinearLayout content = CarUi.column(activity);
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // The content row is forced left-to-right, so in the side-by-side layout the preview is
        // always the left column. Sample and rightColumn set their own direction from the
        // language.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        content.setBaselineAligned(false);
        sample.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        if (!contentsOnly) {
            LinearLayout previewHeader = CompactDialogLayout.horizontal(activity);
            previewHeader.addView(label(tr("المعاينة الحية", "Live preview"), 19, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            previewHeader.addView(button("ملء المعاينة", "Expand preview",
                    "unified_card_expand", false, this::expand), new LinearLayout.LayoutParams(-2, -2));
            sample.addView(previewHeader);
            sample.addView(previewTabs);
            updatePreviewTabs();
            // A height of 0 with weight 1 lets the preview take whatever height is left after the
            // header, the tabs and the zoom slider.
            sample.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
            // refreshPreview is false here because zoom only changes how the current frame is
            // drawn. invalidate() is enough, and no new snapshot is requested.
            slider(sample, "تكبير المعاينة", "Preview zoom", "unified_card_zoom", 100, 160,
                    zoom, value -> {
                        zoom = value;
                        preview.invalidate();
                    }, false);
            // Weight 0.94 against the right column's 1 splits the space roughly evenly. Width is
            // split when wide; height is split when stacked.
            LinearLayout.LayoutParams sampleParams = new LinearLayout.LayoutParams(
                    wide ? 0 : -1, wide ? -1 : 0, 0.94f);
            if (wide) {
                sampleParams.rightMargin = dp(8);
            }
            content.addView(sample, sampleParams);
        }
        LinearLayout rightColumn = CarUi.column(activity);
        rightColumn.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        rightColumn.addView(tabs);
        rightColumn.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content.addView(rightColumn, new LinearLayout.LayoutParams(
                wide ? 0 : -1, wide ? -1 : 0, 1));
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout footer = CompactDialogLayout.horizontal(activity);
        TextView save = button("حفظ", "Save", "unified_card_save", true, this::save);
        TextView cancel = button("إلغاء", "Cancel", "unified_card_cancel", false, dialog::dismiss);
        // Resets only the style draft and returns to the appearance page. Trip options are
        // untouched, and nothing is stored until Save.
        TextView reset = button("استعادة الشكل", "Restore appearance", "unified_card_reset", false, () -> {
            draft = new CardStyle.Profile();
            picker = 0;
            management = false;
            updateTabs();
            render();
        });
        CompactDialogLayout.action(save, activity);
        CompactDialogLayout.action(cancel, activity);
        CompactDialogLayout.action(reset, activity);
        // The weights are 2 for Save, 1 for Restore and 0.75 for Cancel. With all three present,
        // Save gets about 2/3.75 of the row, before the 7dp start margins.
        footer.addView(save, new LinearLayout.LayoutParams(0, -2, 2));
        if (!contentsOnly) {
            addColumn(footer, reset, 1);
        }
        addColumn(footer, cancel, 0.75f);
        CarUi.add(root, footer);
        updateTabs();
        render();
        dialog.setContentView(root);
        // While a picker is open, Back is consumed on both key down and key up but acts only on
        // key up, so one press closes the picker once. Returning false when picker is 0 lets the
        // dialog handle Back normally.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || picker == 0) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                closePicker();
            }
            return true;
        });
        dialog.show();
        // Registered after show(), so this dialog becomes the activity's current one in
        // CardQuickSwitch.dialogs, and quick() will not stack a menu on top of it.
        CardCustomize.bindDialog(activity, dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(requestedWidth, requestedHeight);
        }
        // The preview exists only in the full editor, so the first capture is requested only
        // there.
        if (!contentsOnly) {
            preview.refresh.request();
        }
    }

    /**
     * Rebuilds the whole options page. The order of checks is: picker first, then management, then
     * appearance. The scroll offset is saved first and restored in a posted task, which runs after
     * the new children have been laid out.
     */
    private void render() {
        int savedScroll = scroll.getScrollY();
        options.removeAllViews();
        backgroundToggle = null;
        if (picker != 0) {
            // picker 2 opens the background editor; picker 1 opens the text color editor.
            colorPicker(picker == 2);
        } else if (management) {
            if (trip != null) {
                trip.add(options);
            } else {
                CarUi.add(options, button("إعدادات البطاقة", "Card settings",
                        "unified_card_original_details", false,
                        () -> CardQuickSwitch.details(activity, location, () ->
                                CardCustomize.refresh(activity, changed))));
            }
        } else {
            // Card size runs from 75 to 100 percent; text size runs from 75 to 125 percent. Both
            // write straight into draft and refresh the preview.
            LinearLayout sizePanel = section("الحجم والخط", "Size and font");
            slider(sizePanel, "حجم البطاقة", "Card size", "unified_card_size",
                    75, 100, draft.size, value -> draft.size = value, true);
            slider(sizePanel, "حجم الكتابة والأرقام", "Text and number size",
                    "unified_card_text_size", 75, 125, draft.textSize,
                    value -> draft.textSize = value, true);
            // The index into this array is draft.font, so draft.font must be 0, 1 or 2 here.
            String[] fonts = {tr("خط التطبيق", "App font"), tr("تجوال", "Tajawal"), tr("أميري", "Amiri")};
            menuRow(activity, sizePanel, "unified_card_font", tr("نوع الخط", "Font"), "",
                    fonts[draft.font], null, () -> chooseFont(fonts));
            LinearLayout colorPanel = section("الألوان والخلفية", "Colors and background");
            LinearLayout colorRow = CompactDialogLayout.horizontal(activity);
            colorRow.addView(colorButton(false), new LinearLayout.LayoutParams(0, -2, 1));
            addColumn(colorRow, colorButton(true), 1);
            colorPanel.addView(colorRow);
            String backgroundTitle = tr("إظهار خلفية البطاقة", "Show card background");
            // The initial state comes from CardStyle.backgroundShown, which receives the kind as
            // well as the draft. It is therefore not simply draft.visibility.
            backgroundToggle = ServiceSettingsUi.toggle(activity,
                    CardStyle.backgroundShown(activity, kind, draft), backgroundTitle);
            // backgroundToggle must be assigned before this call, because both layouts in
            // addBackgroundControls place that switch.
            SeekBar background = addBackgroundControls(colorPanel, backgroundTitle);
            background.setEnabled(backgroundToggle.isChecked());
            // The switch writes visibility as 1 or 0 and enables the transparency slider to match,
            // so the slider cannot be changed while the background is hidden.
            backgroundToggle.setOnCheckedChangeListener((button, checked) -> {
                draft.visibility = checked ? 1 : 0;
                background.setEnabled(checked);
                preview.refresh.request();
            });
        }
        scroll.post(() -> scroll.scrollTo(0, savedScroll));
        preview.refresh.request();
    }

    /**
     * Rows are built before UnifiedSettings.dialog returns. The holder array lets their click
     * handlers reach the dialog, which is stored in holder[0] before any click can happen.
     */
    private void chooseFont(String[] fonts) {
        LinearLayout menu = CarUi.column(activity);
        Dialog[] holder = new Dialog[1];
        for (int index = 0; index < fonts.length; index++) {
            boolean selected = index == draft.font;
            TextView check = label(selected ? "✓" : "", 18, true);
            check.setGravity(Gravity.CENTER);
            String tag = "unified_card_font_" + index;
            // The loop index is copied because the lambda needs an effectively final value.
            int selectedIndex = index;
            menuRow(activity, menu, tag, fonts[index], "", "", check, () -> {
                draft.font = selectedIndex;
                holder[0].dismiss();
                render();
            });
            // menuRow tags the row it adds, so it can be found again here to mark the current font
            // as selected.
            View choice = menu.findViewWithTag(tag);
            choice.setSelected(selected);
            choice.setBackground(SettingsStyle.surface(activity, selected));
        }
        holder[0] = UnifiedSettings.dialog(activity, tr("نوع الخط", "Font"), menu);
    }

    /**
     * Mode 1 is the text color and mode 2 the background color. Tapping sets picker, which hides
     * the tabs through updateTabs, and the scroll is reset before render so render saves and
     * restores offset 0.
     */
    private View colorButton(boolean background) {
        int mode = background ? 2 : 1;
        View swatch = new View(activity);
        swatch.setMinimumWidth(dp(17));
        swatch.setMinimumHeight(dp(17));
        swatch.setBackground(SettingsStyle.shape(activity, 22, color(background),
                true, SettingsStyle.border(activity)));
        LinearLayout wrapper = CarUi.column(activity);
        menuRow(activity, wrapper, "unified_card_color_" + mode, colorTitle(background),
                "", "", swatch, () -> {
                    picker = mode;
                    updateTabs();
                    scroll.scrollTo(0, 0);
                    render();
                });
        return wrapper;
    }

    private void colorPicker(boolean background) {
        LinearLayout header = CompactDialogLayout.horizontal(activity);
        header.addView(label(colorTitle(background), 20, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(button("رجوع", "Back", "unified_card_color_back", false,
                this::closePicker));
        CarUi.add(options, header);
        options.addView(new ColorEditor(activity, color(background), false, value -> {
            if (background) {
                // If the draft's transparency is still negative, the current effective value is
                // copied in before the background color changes. From then on the draft carries
                // the value the slider was showing.
                if (draft.transparency < 0) {
                    draft.transparency = CardStyle.transparency(activity, draft);
                }
                // Background colors are stored fully opaque, so any see-through effect comes only
                // from draft.transparency. Text colors are stored exactly as the editor returns
                // them.
                draft.backgroundColor = 0xff000000 | value;
            } else {
                draft.textColor = value;
            }
            preview.refresh.request();
        }));
        if (background) {
            SeekBar transparency = transparencySlider(options);
            // The slider is disabled while the background is hidden, matching what the appearance
            // page does with its switch.
            transparency.setEnabled(CardStyle.backgroundShown(activity, kind, draft));
        }
        LinearLayout actions = CompactDialogLayout.horizontal(activity);
        actions.addView(button("تم", "Done", "unified_card_color_done", true,
                this::closePicker), new LinearLayout.LayoutParams(0, -2, 1.3f));
        // Storing 0 means "use the theme color", as color() shows. render() rebuilds the picker so
        // the editor starts from that default.
        addColumn(actions, button("من الثيم", "From theme",
                "unified_card_color_default_" + (background ? 2 : 1), false, () -> {
                    if (background) {
                        draft.backgroundColor = 0;
                    } else {
                        draft.textColor = 0;
                    }
                    render();
                }), 1);
        CarUi.add(options, actions);
    }

    /**
     * Returns to the appearance or management page at the top, restores the tabs, and asks for a
     * final capture that reflects the picked color.
     */
    private void closePicker() {
        picker = 0;
        updateTabs();
        scroll.scrollTo(0, 0);
        render();
        preview.refresh.finishGesture();
    }

    /**
     * 0 counts as unset and falls back to the theme color. The result is always forced opaque; for
     * example, 0x00336699 becomes 0xff336699.
     */
    private int color(boolean background) {
        int color;
        if (background) {
            color = draft.backgroundColor != 0 ? draft.backgroundColor
                    : CardStyle.defaultBackground(activity);
        } else {
            color = draft.textColor != 0 ? draft.textColor : ThemeProfiles.ink(activity);
        }
        return 0xff000000 | color;
    }

    private String colorTitle(boolean background) {
        return background
                ? tr("لون الخلفية", "Background color")
                : tr("لون الكتابة والأرقام", "Text and number color");
    }

    /**
     * Runs from 0 to 100. Its starting value comes from CardStyle.transparency, so a draft with no
     * stored value still shows the effective one.
     */
    private SeekBar transparencySlider(LinearLayout parent) {
        return slider(parent, "شفافية الخلفية", "Background transparency",
                "unified_card_transparency", 0, 100,
                CardStyle.transparency(activity, draft),
                value -> draft.transparency = value, true);
    }

    /**
     * The non-compact layout gives the switch its own row with the slider below it. The compact
     * layout puts both in one two-column row. Either way the slider is returned so the caller can
     * enable or disable it.
     */
    private SeekBar addBackgroundControls(LinearLayout panel, String title) {
        if (!compactAppearance) {
            ServiceSettingsUi.row(activity, panel, "unified_card_background", title, "",
                    backgroundToggle, backgroundToggle::toggle);
            return transparencySlider(panel);
        }
        LinearLayout combined = CompactDialogLayout.horizontal(activity);
        LinearLayout switchRow = CompactDialogLayout.horizontal(activity);
        switchRow.setContentDescription("unified_card_background");
        switchRow.setMinimumHeight(dp(48));
        TextView labelView = label(title, 16, false);
        labelView.setMaxLines(2);
        switchRow.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1));
        switchRow.addView(backgroundToggle);
        switchRow.setOnClickListener(ignored -> backgroundToggle.toggle());
        combined.addView(switchRow, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout sliderColumn = CarUi.column(activity);
        SeekBar transparency = transparencySlider(sliderColumn);
        addColumn(combined, sliderColumn, 1);
        CarUi.add(panel, combined);
        return transparency;
    }

    /**
     * Zero width plus a weight shares the row by weight. The 7dp start margin separates the column
     * from the previous one and flips side in right-to-left layouts.
     */
    private void addColumn(LinearLayout row, View view, float weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
        params.setMarginStart(dp(7));
        row.addView(view, params);
    }

    /**
     * Index 1 shows the cropped card and index 0 the whole dashboard. Switching it calls
     * finishGesture instead of only request.
     */
    private void updatePreviewTabs() {
        previewTabs.removeAllViews();
        previewTabs.addView(ServiceSettingsUi.choices(activity, "unified_card_preview_target",
                new String[]{tr("الرئيسية", "Dashboard"), tr("البطاقة", "Card")},
                showCard ? 1 : 0, value -> {
                    showCard = value == 1;
                    preview.refresh.finishGesture();
                }));
    }

    /**
     * There are no tabs in contents-only mode, for kinds without details, or while a color picker
     * is open. Choosing a tab always leaves any picker.
     */
    private void updateTabs() {
        tabs.removeAllViews();
        if (contentsOnly || !hasDetails(kind) || picker != 0) {
            return;
        }
        tabs.addView(ServiceSettingsUi.choices(activity, "unified_card_tabs",
                new String[]{tr("شكل البطاقة", "Card appearance"),
                        tr(trip != null ? "إدارة الرحلة" : "خيارات البطاقة",
                                trip != null ? "Trip management" : "Card options")},
                management ? 1 : 0, value -> {
                    management = value == 1;
                    picker = 0;
                    render();
                    scroll.scrollTo(0, 0);
                }));
    }

    /**
     * Trip callbacks that arrive after the dialog has closed are ignored. While the dialog is
     * open, the management page is rebuilt so it shows the new trip state, and the dashboard is
     * refreshed at once, even before Save.
     */
    private void updateTrip() {
        if (!dialog.isShowing()) {
            return;
        }
        if (management) {
            render();
        }
        CardCustomize.refresh(activity, changed);
        preview.refresh.finishGesture();
    }

    private void previewChanged() {
        preview.refresh.request();
    }

    /**
     * The scroll's parent is rightColumn, so hiding it gives the preview the whole content row.
     * The button is found by the tag that button() set on it.
     */
    private void expand() {
        expanded = !expanded;
        ((View) scroll.getParent()).setVisibility(expanded ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sample.getLayoutParams();
        if (wide) {
            params.rightMargin = expanded ? 0 : dp(8);
        }
        sample.setLayoutParams(params);
        View content = dialog.findViewById(android.R.id.content);
        TextView button = content.findViewWithTag("unified_card_expand");
        if (button != null) {
            button.setText(tr(expanded ? "تصغير" : "ملء المعاينة",
                    expanded ? "Collapse" : "Expand preview"));
        }
        preview.refresh.request();
    }

    /**
     * In contents-only mode the style draft is discarded and only trip options are saved. refresh
     * runs after dismiss, so the caller sees the stored state.
     */
    private void save() {
        if (!contentsOnly) {
            CardStyle.save(activity, kind, draft);
        }
        if (trip != null) {
            trip.save();
        }
        dialog.dismiss();
        CardCustomize.refresh(activity, changed);
    }

    private LinearLayout panel() {
        LinearLayout panel = CarUi.column(activity);
        int padding = dp(8);
        panel.setPadding(padding, padding, padding, padding);
        panel.setBackground(SettingsStyle.surface(activity, false));
        return panel;
    }

    /**
     * The section is added to options immediately, so the order of section() calls sets the order
     * on the page.
     */
    private LinearLayout section(String arabic, String english) {
        LinearLayout panel = panel();
        TextView title = label(tr(arabic, english), 18, true);
        title.setTextColor(CarUi.color("BLUE_LIGHT", 0xffa0dfd4));
        CarUi.add(panel, title);
        CarUi.add(options, panel);
        return panel;
    }

    /**
     * SeekBar progress always starts at 0, so the range is shifted by minimum. For example, 75 to
     * 125 with value 100 gives max 50 and progress 25; progress 10 later reads back as 85%.
     */
    private SeekBar slider(LinearLayout parent, String arabic, String english, String tag,
                           int minimum, int maximum, int value, IntConsumer changes,
                           boolean refreshPreview) {
        LinearLayout row = CompactDialogLayout.horizontal(activity);
        row.addView(label(tr(arabic, english), 16, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView readout = label(value + "%", 15, true);
        readout.setTextDirection(View.TEXT_DIRECTION_LTR);
        row.addView(readout);
        parent.addView(row);
        SeekBar bar = AppStyle.slider(activity);
        bar.setTag(tag);
        bar.setContentDescription(tr(arabic, english));
        bar.setMax(maximum - minimum);
        bar.setProgress(value - minimum);
        parent.addView(bar, new LinearLayout.LayoutParams(-1, dp(30)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the enclosing ScrollView from taking over the touch while the thumb is
                // dragged.
                seekBar.getParent().requestDisallowInterceptTouchEvent(true);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.getParent().requestDisallowInterceptTouchEvent(false);
                if (refreshPreview) {
                    preview.refresh.finishGesture();
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Changes made by code, such as setProgress during setup, are ignored so they
                // never write into the draft.
                if (!fromUser) {
                    return;
                }
                int visualValue = minimum + progress;
                readout.setText(visualValue + "%");
                changes.accept(visualValue);
                // Each step asks for a new capture, and releasing the thumb calls finishGesture
                // once at the end.
                if (refreshPreview) {
                    preview.refresh.request();
                }
            }
        });
        return bar;
    }

    private TextView button(String arabic, String english, String tag, boolean dark,
                            Runnable action) {
        TextView button = ServiceSettingsUi.button(activity, tr(arabic, english), tag, dark, action);
        // The tag is set here again so that findViewWithTag in expand() works whatever
        // ServiceSettingsUi.button does with its tag argument.
        button.setTag(tag);
        return button;
    }

    private TextView label(String text, int size, boolean bold) {
        return UnifiedSettings.text(activity, text, size, bold);
    }

    /**
     * Shared by the editor and the static menus. An empty icon or value leaves that part out, and
     * a non-null end view, sized 22dp, replaces the chevron. The row carries the tag so callers
     * can find it again.
     */
    static void menuRow(Activity activity, LinearLayout parent, String tag, String title,
                        String icon, String value, View end, Runnable action) {
        LinearLayout row = CompactDialogLayout.horizontal(activity);
        row.setTag(tag);
        row.setMinimumHeight(CarUi.dp(activity, 48.0f));
        row.setPaddingRelative(CarUi.dp(activity, 10.0f), 0, CarUi.dp(activity, 10.0f), 0);
        row.setBackground(SettingsStyle.surface(activity, false));
        if (!icon.isEmpty()) {
            int icon_size = CarUi.dp(activity, 28.0f);
            row.addView(new ServiceSettingsUi.Symbol(activity, icon),
                    new LinearLayout.LayoutParams(icon_size, icon_size));
        }
        TextView titleView = UnifiedSettings.text(activity, title, 16, true);
        titleView.setPaddingRelative(CarUi.dp(activity, 6.0f), 0, CarUi.dp(activity, 6.0f), 0);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(titleView, new LinearLayout.LayoutParams(0, -2, 1));
        if (!value.isEmpty()) {
            TextView valueView = UnifiedSettings.text(activity, value, 14, false);
            valueView.setTextColor(ThemeProfiles.sub(activity));
            row.addView(valueView);
        }
        if (end != null) {
            int visualSize = CarUi.dp(activity, 22.0f);
            row.addView(end, new LinearLayout.LayoutParams(visualSize, visualSize));
        } else {
            TextView chevron = UnifiedSettings.text(activity, "‹", 18, false);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(-2, -2);
            chevronParams.setMarginStart(CarUi.dp(activity, 8.0f));
            row.addView(chevron, chevronParams);
        }
        row.setFocusable(true);
        row.setOnClickListener(ignored -> action.run());
        CarUi.add(parent, row);
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Qibla is the only kind without a card options page.
     */
    private static boolean hasDetails(String kind) {
        return !"qibla".equals(kind);
    }

    static boolean trip(String kind) {
        return "trip".equals(kind) || "driving".equals(kind);
    }

    /**
     * Checks run in order: the explicit "card_style:" prefix, a bare supported kind, then a
     * placement slot. For example, "card_style:weather" gives "weather", and "placement_2" gives
     * the card visible in slot 2 if the layout has at least three cards. Everything else goes to
     * CardQuickSwitch.choice.
     */
    static String resolve(Activity activity, String location) {
        if (location.startsWith("card_style:")) {
            return location.substring("card_style:".length());
        }
        if (CardStyle.supported(location)) {
            return location;
        }
        int slot = slotNumber(location);
        if (slot >= 0) {
            CardPlacement.Layout layout = CardPlacement.current(activity);
            if (slot < layout.cards.length) {
                return CardPlacement.visible(activity, layout, slot);
            }
        }
        return CardQuickSwitch.choice(activity, location);
    }

    /**
     * A placement location gives its own slot. Otherwise the first slot whose visible card equals
     * kind is used, and -1 means the card is not placed.
     */
    static int owner(Activity activity, String location, String kind) {
        int slot = slotNumber(location);
        if (slot >= 0) {
            return slot;
        }
        CardPlacement.Layout layout = CardPlacement.current(activity);
        for (int index = 0; index < layout.cards.length; index++) {
            if (kind.equals(CardPlacement.visible(activity, layout, index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Opens the editor with a "card_style:" location, so resolve() returns the kind directly, and
     * with no change callback.
     */
    static void placementEntry(Activity activity, LinearLayout parent, String kind) {
        if (CardStyle.supported(kind)) {
            quickRow(activity, parent, "unified_card_customize_from_settings",
                    "تخصيص البطاقة", "Customize card", "palette",
                    CardPlacement.label(activity, kind),
                    () -> open(activity, "card_style:" + kind, null, false));
        }
    }

    static void catalogueEntry(Activity activity, LinearLayout parent) {
        UnifiedSettings.action(activity, parent, "unified_cards_catalogue",
                CarUi.tr(activity, "تخصيص البطاقات", "Customize cards"), "palette",
                CarUi.tr(activity, "ضبط", "Edit"), () -> showCatalogue(activity));
    }

    static void catalogueVisibility(Activity activity, LinearLayout parent,
                                    String title, Switch toggle) {
        UnifiedSettings.add(activity, parent, UnifiedSettings.row(activity,
                "card_layout_visibility", title, "grid", toggle, toggle::toggle));
    }

    /**
     * Each row dismisses the catalogue before opening the editor. bindDialog registers the
     * catalogue so quick() will not open over it.
     */
    private static void showCatalogue(Activity activity) {
        LinearLayout list = CarUi.column(activity);
        Dialog[] holder = new Dialog[1];
        for (String card : CARDS) {
            menuRow(activity, list, "unified_edit_" + card, CardPlacement.label(activity, card),
                    "palette", "", null, () -> {
                        holder[0].dismiss();
                        open(activity, "card_style:" + card, null, false);
                    });
        }
        holder[0] = UnifiedSettings.dialog(activity,
                CarUi.tr(activity, "تخصيص البطاقات", "Customize cards"), list);
        CardCustomize.bindDialog(activity, holder[0]);
    }

    private static void placement(Activity activity, int slot, Runnable changed) {
        LinearLayout list = CarUi.column(activity);
        Dialog[] holder = new Dialog[1];
        CardPlacement.Layout current = CardPlacement.current(activity);
        String separate = ModeContent.mode(activity);
        // The alignment choice appears only when a separate mode is active and the center display
        // is not showing the map. It is stored under "<mode>_card_alignment".
        if (!separate.isEmpty() && !CenterDisplay.map(activity)) {
            String key = separate + "_card_alignment";
            int value = UnifiedSettings.prefs(activity).getInt(key, 0);
            list.addView(ServiceSettingsUi.choices(activity, "unified_card_alignment",
                    new String[]{CarUi.tr(activity, "تلقائي", "Automatic"),
                            CarUi.tr(activity, "جانبي", "Sides"),
                            CarUi.tr(activity, "المنتصف", "Center")}, value, selected -> {
                                UnifiedSettings.prefs(activity).edit().putInt(key, selected).apply();
                                CardCustomize.refresh(activity, changed);
                                holder[0].dismiss();
                            }));
        }
        for (int index = 0; index < current.cards.length; index++) {
            final int target = index;
            String resident = CardPlacement.position(activity, index);
            String tag = "unified_card_place_" + index;
            String state = index == slot ? CarUi.tr(activity, "الحالي", "Current") : "";
            // The layout read when this dialog was built; every row swaps against that snapshot.
            CardPlacement.Layout selectedLayout = current;
            Runnable action = () -> {
                // Swaps the two slots. For example, slot 0 to target 2 turns [A, B, C, D] into [C,
                // B, A, D]. Choosing the current slot only closes the dialog.
                if (target != slot) {
                    String[] cards = selectedLayout.cards.clone();
                    String transferred = cards[target];
                    cards[target] = cards[slot];
                    cards[slot] = transferred;
                    // The sensors slot follows the card that moves with the swap.
                    int sensors = selectedLayout.sensors == slot ? target
                            : selectedLayout.sensors == target ? slot : selectedLayout.sensors;
                    CardPlacement.write(activity, new CardPlacement.Layout(true, cards, sensors,
                            selectedLayout.autoTpms));
                    CardCustomize.refresh(activity, changed);
                }
                holder[0].dismiss();
            };
            UnifiedSettings.action(activity, list, tag, resident, "pin", state, action);
        }
        holder[0] = UnifiedSettings.dialog(activity,
                CarUi.tr(activity, "مكان البطاقة", "Card position"), list);
    }

    /**
     * A placed card opens the placement settings for its slot. Otherwise any location other than
     * "left" is treated as "right".
     */
    static void replace(Activity activity, String location, Runnable changed) {
        String kind = resolve(activity, location);
        int owner = owner(activity, location, kind);
        if (owner >= 0) {
            CardPlacementSettings.show(activity, owner, changed);
        } else {
            CardQuickSwitch.showFor(activity, "left".equals(location) ? location : "right", changed);
        }
    }

    static void quick(Activity activity, String location, Runnable changed) {
        // If a tracked dialog is already showing for this activity, nothing happens, so repeated
        // taps do not stack menus.
        Dialog open = CardQuickSwitch.dialogs.get(activity);
        if (open != null && open.isShowing()) {
            return;
        }
        String kind = resolve(activity, location);
        if (!CardStyle.supported(kind)) {
            CardQuickSwitch.showFor(activity, location, changed);
            return;
        }
        LinearLayout menu = CarUi.column(activity);
        Dialog[] holder = new Dialog[1];
        quickRow(activity, menu, "unified_card_customize", "تخصيص البطاقة",
                "Customize card", "palette", "", () -> {
                    holder[0].dismiss();
                    open(activity, location, changed, false);
                });
        quickRow(activity, menu, "unified_card_replace", "تغيير البطاقة", "Change card",
                "grid", "", () -> {
                    holder[0].dismiss();
                    replace(activity, location, changed);
                });
        // The position row appears only when the card occupies a slot, and its value shows that
        // slot's position name.
        int owner = owner(activity, location, kind);
        if (owner >= 0) {
            quickRow(activity, menu, "unified_card_place", "مكان البطاقة", "Card position",
                    "pin", CardPlacement.position(activity, owner), () -> {
                        holder[0].dismiss();
                        placement(activity, owner, changed);
                    });
        }
        if (hasDetails(kind)) {
            quickRow(activity, menu, "unified_card_manage",
                    trip(kind) ? "إدارة الرحلة" : "خيارات البطاقة",
                    trip(kind) ? "Trip management" : "Card options", "gauge", "", () -> {
                        holder[0].dismiss();
                        open(activity, location, changed, true);
                    });
        }
        holder[0] = new Dialog(activity);
        Dialog sheet = holder[0];
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = CarUi.column(activity);
        CompactDialogLayout.body(root, activity);
        root.setBackground(SettingsStyle.surface(activity, false));
        root.setContentDescription("unified_card_quick");
        root.addView(UnifiedSettings.text(activity, CardPlacement.label(activity, kind), 21, true));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(menu);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView close = ServiceSettingsUi.button(activity,
                CarUi.tr(activity, "إغلاق", "Close"), "unified_card_quick_close", false, sheet::dismiss);
        CompactDialogLayout.action(close, activity);
        CarUi.add(root, close);
        sheet.setContentView(root);
        sheet.show();
        CardCustomize.bindDialog(activity, sheet);
        if (sheet.getWindow() != null) {
            sheet.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        // The height grows with the rows: 100 plus 61 per row, so four rows ask for 344 and two
        // rows for 222.
        CompactDialogLayout.fit(activity, sheet.getWindow(), 580, 100 + menu.getChildCount() * 61);
    }

    private static void quickRow(Activity activity, LinearLayout parent, String tag,
                                 String arabic, String english, String icon, String value,
                                 Runnable action) {
        menuRow(activity, parent, tag, CarUi.tr(activity, arabic, english), icon, value,
                null, action);
    }

    static void bindDialog(Activity activity, Dialog sheet) {
        bindDialog(activity, sheet, null);
    }

    /**
     * Registers the dialog as the activity's current one, replacing any earlier entry. The dismiss
     * handler clears the entry only while it still points to this dialog, so closing an older
     * dialog never unregisters a newer one. closed runs only while the activity is alive.
     */
    static void bindDialog(Activity activity, Dialog sheet, Runnable closed) {
        CardQuickSwitch.dialogs.put(activity, sheet);
        sheet.setOnDismissListener(ignored -> {
            if (CardQuickSwitch.dialogs.get(activity) != sheet) {
                return;
            }
            CardQuickSwitch.dialogs.remove(activity);
            if (closed != null && !activity.isFinishing() && !activity.isDestroyed()) {
                closed.run();
            }
        });
    }

    /**
     * Runs the caller's callback first, then asks both settings previews to redraw. A null
     * callback is skipped.
     */
    static void refresh(Activity activity, Runnable changed) {
        if (changed != null) {
            changed.run();
        }
        SettingsLayout.requestPreview(activity);
        SettingsDashboardSnapshot.redraw();
    }

    /**
     * Accepts only "placement_" followed by a single digit from 0 to 3. The prefix is 10
     * characters, hence length 11. "placement_3" gives 3, while "placement_7" and "placement_12"
     * give -1.
     */
    private static int slotNumber(String location) {
        if (location.startsWith("placement_") && location.length() == 11) {
            int value = location.charAt(10) - '0';
            if (value >= 0 && value < 4) {
                return value;
            }
        }
        return -1;
    }

    /**
     * Returns the area under the point, preferring any placement area, then the first
     * "card_style:" area, then the first other area. Ties follow the map's iteration order, and
     * null means nothing was hit.
     */
    static String target(float x, float y, Map<String, RectF> areas) {
        String card = null;
        String dashboard = null;
        for (Map.Entry<String, RectF> entry : areas.entrySet()) {
            if (!entry.getValue().contains(x, y)) {
                continue;
            }
            String key = entry.getKey();
            if (key.startsWith("placement_")) {
                return key;
            }
            if (key.startsWith("card_style:")) {
                if (card == null) {
                    card = key;
                }
            } else if (dashboard == null) {
                dashboard = key;
            }
        }
        return card != null ? card : dashboard;
    }

    private final class Preview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Path clip = new Path();
        private final Rect crop = new Rect();
        private final RectF area = new RectF();
        private final RectF frameBounds = new RectF();
        private Bitmap frame;
        /**
         * Captures are scheduled through PreviewRefresh, which calls capture() as its work.
         */
        final PreviewRefresh refresh = new PreviewRefresh(this, this::capture);

        Preview() {
            super(CardCustomize.this.activity);
            setContentDescription("unified_card_preview");
        }

        /**
         * Skips hidden or zero-sized views. Light mode captures at a long side of 780 instead of
         * 1100.
         */
        private void capture() {
            if (!isShown() || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            int long_side = SystemHealth.light(activity) ? 780 : 1100;
            // Receives area to fill; onDraw multiplies it by the bitmap size, so it holds
            // fractions of the snapshot.
            CardStyle.preview(kind, draft, area, showCard);
            Bitmap captured;
            try {
                if (trip != null) {
                    trip.beginPreview();
                }
                captured = SettingsDashboardSnapshot.capture(activity, long_side);
            } finally {
                if (trip != null) {
                    trip.endPreview();
                }
                CardStyle.finishPreview();
            }
            if (captured == null) {
                return;
            }
            // The old frame is recycled only after a new one exists, so a failed capture keeps the
            // last image on screen.
            if (frame != null) {
                frame.recycle();
            }
            frame = captured;
            invalidate();
        }

        @Override
        protected void onSizeChanged(int width, int height, int old_width, int old_height) {
            super.onSizeChanged(width, height, old_width, old_height);
            refresh.request();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Pending captures are cancelled and the bitmap freed. The frame is nulled so a later
            // onDraw draws nothing.
            refresh.cancel();
            if (frame != null) {
                frame.recycle();
            }
            frame = null;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (frame == null) {
                return;
            }
            int bitmap_width = frame.getWidth();
            int bitmap_height = frame.getHeight();
            crop.set(0, 0, bitmap_width, bitmap_height);
            if (showCard && !area.isEmpty()) {
                // For example, a 1100 by 620 frame with area 0.5, 0.1, 0.9, 0.5 gives 550, 62,
                // 990, 310. Widening by 35.2 and 29.76 and rounding out gives the crop 514, 32,
                // 1026, 340.
                frameBounds.set(area.left * bitmap_width, area.top * bitmap_height,
                        area.right * bitmap_width, area.bottom * bitmap_height);
                frameBounds.inset(-frameBounds.width() * 0.08f,
                        -frameBounds.height() * 0.12f);
                if (frameBounds.intersect(0, 0, bitmap_width, bitmap_height)) {
                    frameBounds.roundOut(crop);
                }
            }
            // The crop is fitted inside the view and then multiplied by zoom. In card mode the
            // scale is capped at 2.7 times zoom/100, so a small card is not blown up too far.
            float scale = Math.min((float) getWidth() / crop.width(),
                    (float) getHeight() / crop.height()) * zoom / 100f;
            if (showCard && !area.isEmpty()) {
                scale = Math.min(scale, 2.7f * zoom / 100f);
            }
            float width = crop.width() * scale;
            float height = crop.height() * scale;
            float left = (getWidth() - width) * 0.5f;
            float top = (getHeight() - height) * 0.5f;
            // The scaled image is centered, and frameBounds is reused here as the destination
            // rectangle.
            frameBounds.set(left, top, left + width, top + height);
            int saved = canvas.save();
            clip.rewind();
            // A 9dp rounded clip gives the drawn frame rounded corners. The canvas state is
            // restored afterwards so the clip does not affect later drawing.
            clip.addRoundRect(frameBounds, dp(9), dp(9), Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawBitmap(frame, crop, frameBounds, paint);
            canvas.restoreToCount(saved);
        }
    }
}
