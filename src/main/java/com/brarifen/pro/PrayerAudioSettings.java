/*
 * Builds a modal dialog for adhan and riding-supplication audio settings, editing a
 * `PrayerVoices.Options` draft that is written to storage only when Save is pressed. The static
 * `add` puts one action row into a settings list, and each tap on it builds a new instance with
 * its own dialog and draft. Both tab pages are built once and switched by visibility, and every
 * control writes into the draft through a lambda. Previews play through `PrayerSound`. Changing
 * tabs, voices or lengths, starting a volume drag, saving and dismissing all stop any running
 * preview first.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class PrayerAudioSettings {
    private final Activity activity;
    private final Dialog dialog;
    /**
     * Working copy of the settings. Back and Cancel only dismiss the dialog, so edits reach
     * storage only through `save`.
     */
    private final PrayerVoices.Options draft;
    /**
     * True when `tr` returns the Arabic text, so layout direction and number formatting follow the
     * app's language choice, not the system locale.
     */
    private final boolean rtl;
    /**
     * Wide means at least 740dp of width and a font scale of at most 1.22. For example, 800dp at
     * scale 1.0 puts all five prayer buttons in one row, while 700dp splits them three and two.
     */
    private final boolean wide;
    /**
     * The Listen button whose preview is playing, or null. A second tap on the same button stops
     * playback instead of restarting it.
     */
    private TextView playingButton;

    private PrayerAudioSettings(Activity activity) {
        this.activity = activity;
        draft = new PrayerVoices.Options(activity);
        rtl = tr("ar", "en").equals("ar");
        Configuration configuration = activity.getResources().getConfiguration();
        wide = configuration.screenWidthDp >= 740
                && configuration.fontScale <= 1.22f;
        dialog = new Dialog(activity);
        // The no-title feature has to be requested before content is set; `show(Dialog, ...)` sets
        // the content later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Each tap on the row builds a fresh instance, so the draft is reloaded from the activity
     * every time the dialog opens.
     */
    static void add(Activity activity, LinearLayout parent) {
        UnifiedSettings.action(activity, parent,
                "prayer_audio_settings",
                CarUi.tr(activity, "أصوات الصلاة ودعاء الركوب",
                        "Prayer and riding sounds"),
                "music", CarUi.tr(activity, "ضبط", "Settings"),
                () -> new PrayerAudioSettings(activity).show());
    }

    private void show() {
        LinearLayout panel = panel(14);
        panel.setTag("prayer_audio_page");
        LinearLayout header = row();
        weighted(header, title(tr("أصوات الصلاة ودعاء الركوب",
                "Prayer and riding sounds"), 23, true), 1, 0);
        header.addView(button("رجوع", "Back", "prayer_audio_back", false,
                dialog::dismiss));
        add(panel, header, 0);
        divider(panel, 8);

        LinearLayout content = column();
        LinearLayout adhanPage = adhanCard();
        LinearLayout duaPage = duaCard();
        add(content, adhanPage, 0);
        add(content, duaPage, 0);
        // The supplication page starts hidden to match the tab control's initial selection of
        // index 0.
        duaPage.setVisibility(View.GONE);
        ScrollView scroll = scroll(content);
        add(panel, ServiceSettingsUi.choices(activity,
                "prayer_audio_tab",
                new String[]{tr("الأذان", "Adhan"),
                        tr("دعاء الركوب", "Riding supplication")},
                0, selected -> {
                    // Stops playback on a tab switch so a sound started on the page being hidden
                    // does not keep playing.
                    PrayerSound.stopPreview();
                    adhanPage.setVisibility(selected == 0
                            ? View.VISIBLE : View.GONE);
                    duaPage.setVisibility(selected == 1
                            ? View.VISIBLE : View.GONE);
                    // Both pages share one ScrollView, so the offset is reset to show the new page
                    // from its top.
                    scroll.scrollTo(0, 0);
                }), 8);
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(9);
        panel.addView(scroll, scrollParams);

        LinearLayout actions = row();
        weighted(actions, button("حفظ", "Save", "prayer_audio_save",
                true, this::save), 2.5f, 0);
        weighted(actions, button("إلغاء", "Cancel",
                "prayer_audio_cancel", false, dialog::dismiss), 1, 8);
        add(panel, actions, 10);
        // Covers every way the dialog closes (Back, Cancel, Save or an outside tap), so no preview
        // outlives the dialog.
        dialog.setOnDismissListener(ignored -> PrayerSound.stopPreview());
        Configuration configuration = activity.getResources().getConfiguration();
        // Size in dp is the screen minus a 22dp margin, capped at 900 by 630. A 1024 by 600 screen
        // gives min(1002, 900) = 900 by min(578, 630) = 578.
        show(dialog, panel, Math.min(configuration.screenWidthDp - 22, 900),
                Math.min(configuration.screenHeightDp - 22, 630));
    }

    private LinearLayout adhanCard() {
        LinearLayout card = panel(12);
        toggle(card, "التشغيل عند دخول وقت الصلاة",
                "Play at prayer time", "prayer_audio_adhan_on",
                draft.adhanOn, value -> draft.adhanOn = value);
        selector(card, "صوت الأذان", "Adhan voice", "prayer_audio_adhan_voice",
                PrayerVoices.ADHANS, draft.adhan,
                value -> draft.adhan = value);
        selector(card, "أذان الفجر", "Fajr adhan", "prayer_audio_fajr_voice",
                PrayerVoices.FAJR, draft.fajr, value -> draft.fajr = value);
        length(card, "مدة الأذان", "Adhan length",
                "prayer_audio_adhan_length", draft.adhanFull,
                value -> draft.adhanFull = value);

        add(card, title(tr("الصلوات التي يشتغل لها الأذان",
                "Prayers with audio"), 16, true), 10);
        LinearLayout prayerRow = row();
        // Indexes 0 to 4 match both the name arrays and the bit positions in `draft.prayers`.
        for (int index = 0; index < 5; index++) {
            // On narrow screens the first row is closed after three buttons, and the last two go
            // into a second row.
            if (!wide && index == 3) {
                add(card, prayerRow, 5);
                prayerRow = row();
            }
            TextView prayer = ServiceSettingsUi.button(activity,
                    tr(PRAYER_AR[index], PRAYER_EN[index]),
                    "prayer_audio_prayer_" + index, false,
                    () -> {});
            prayer.setTag("prayer_audio_prayer_" + index);
            markPrayer(prayer, draft.includes(index));
            prayer.setPaddingRelative(dp(2), dp(4), dp(2), dp(4));
            int prayerIndex = index;
            prayer.setOnClickListener(ignored -> {
                // XOR flips one prayer's bit. For example, 0b11111 with Asr (index 2) tapped
                // becomes 0b11011, and a second tap restores it.
                draft.prayers ^= 1 << prayerIndex;
                markPrayer(prayer, draft.includes(prayerIndex));
            });
            // Gives a 4dp start gap only between buttons. The first button of each row, including
            // index 3 when it opens a narrow second row, gets 0.
            weighted(prayerRow, prayer, 1, index == 0 || prayerRow.getChildCount() == 0
                    ? 0 : 4);
        }
        add(card, prayerRow, 5);
        // A null preview tag leaves out a Listen button here, because adhan previews come from the
        // voice selector rows.
        volume(card, "مستوى صوت الأذان", "Adhan volume",
                "prayer_audio_adhan_volume", draft.adhanVolume,
                value -> draft.adhanVolume = value, null);
        return card;
    }

    private void markPrayer(TextView button, boolean selected) {
        button.setSelected(selected);
        button.setBackground(SettingsStyle.surface(activity, selected));
        button.setTextColor(selected ? ServiceSettingsUi.accent()
                : ThemeProfiles.ink(activity));
    }

    private LinearLayout duaCard() {
        LinearLayout card = panel(12);
        toggle(card, "تشغيل الدعاء تلقائيًا",
                "Play automatically", "prayer_audio_dua_on",
                draft.duaOn, value -> draft.duaOn = value);
        add(card, title(tr("متى يبدأ الدعاء؟",
                "When to play"), 16, true), 8);
        // Choice index 1 means true for `duaOnBluetooth`, and index 0 means false.
        add(card, ServiceSettingsUi.choices(activity, "prayer_audio_dua_trigger", new String[]{
                tr("عند تشغيل MyCar", "When MyCar starts"),
                tr("عند أول اتصال للجوال", "On first phone connection")
        }, draft.duaOnBluetooth ? 1 : 0,
                value -> draft.duaOnBluetooth = value == 1), 5);
        TextView trigger = title(tr("مرة مع كل إقلاع أو استيقاظ بعد السكون. "
                        + "ينتظر انتهاء المكالمة أو الأذان.",
                "Once per receiver startup or wake from sleep. "
                        + "Waits for a call or adhan to finish."),
                15, false);
        trigger.setTextColor(ThemeProfiles.sub(activity));
        add(card, trigger, 8);
        length(card, "مدة الدعاء", "Length", "prayer_audio_dua_length",
                draft.duaFull, value -> draft.duaFull = value);
        volume(card, "مستوى صوت الدعاء", "Supplication volume",
                "prayer_audio_dua_volume", draft.duaVolume,
                value -> draft.duaVolume = value,
                "prayer_audio_preview_dua");
        return card;
    }

    private void toggle(LinearLayout card, String arabic, String english,
                        String tag, boolean value, Consumer<Boolean> change) {
        LinearLayout line = row();
        weighted(line, title(tr(arabic, english), 16, true), 1, 0);
        Switch toggle = ServiceSettingsUi.toggle(activity, value, tag);
        toggle.setTag(tag);
        // Each checked change writes into the draft right away; nothing is stored until Save.
        toggle.setOnCheckedChangeListener((ignored, checked) ->
                change.accept(checked));
        line.addView(toggle);
        line.setMinimumHeight(dp(48));
        add(card, line, 5);
    }

    private void selector(LinearLayout card, String arabic, String english,
                          String tag, PrayerVoices.Voice[] voices,
                          PrayerVoices.Voice current,
                          Consumer<PrayerVoices.Voice> change) {
        String label = tr(arabic, english);
        LinearLayout line = row();
        line.setBackground(SettingsStyle.surface(activity, false));
        line.setPaddingRelative(dp(10), dp(4), dp(8), dp(4));
        line.setMinimumHeight(dp(49));
        line.setTag(tag);
        weighted(line, title(label, 16, true), 1, 0);
        TextView value = title(current.name(activity), 16, false);
        value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        value.setTextColor(ServiceSettingsUi.accent());
        weighted(line, value, 1.35f, 6);
        TextView chevron = title(rtl ? "‹" : "›", 23, false);
        chevron.setTextDirection(View.TEXT_DIRECTION_LTR);
        chevron.setGravity(Gravity.CENTER);
        line.addView(chevron, new LinearLayout.LayoutParams(dp(24), -2));
        line.setContentDescription(label + " · " + current.name(activity));
        // A one-element array lets the click lambda update the current voice, so a reopened picker
        // marks the latest pick, not the initial one.
        PrayerVoices.Voice[] selected = {current};
        line.setOnClickListener(ignored -> choose(label, tag, voices, selected[0],
                voice -> {
                    PrayerSound.stopPreview();
                    selected[0] = voice;
                    change.accept(voice);
                    value.setText(voice.name(activity));
                    line.setContentDescription(label + " · " + voice.name(activity));
                }));

        // Compares array identity with `PrayerVoices.FAJR`, which picks the preview tag and the
        // index passed to `draft.adhanAsset`: 0 for the Fajr list, 1 otherwise.
        boolean fajr = voices == PrayerVoices.FAJR;
        LinearLayout item = row();
        weighted(item, line, 1, 0);
        TextView listen = button("استمع", "Listen",
                fajr ? "prayer_audio_preview_fajr"
                        : "prayer_audio_preview_adhan", false, () -> {});
        listen.setContentDescription(tr(fajr ? "استمع للفجر"
                : "استمع للأذان", fajr ? "Listen to Fajr" : "Listen to adhan"));
        // Preview reads the draft when tapped, so it plays the voice, length and volume chosen so
        // far, even if unsaved.
        listen.setOnClickListener(ignored -> preview(listen, false,
                fajr ? 0 : 1));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-2, -2);
        params.setMarginStart(dp(6));
        item.addView(listen, params);
        add(card, item, 7);
    }

    private void length(LinearLayout card, String arabic, String english,
                        String tag, boolean full, Consumer<Boolean> change) {
        LinearLayout line = row();
        weighted(line, title(tr(arabic, english), 16, true), 1, 0);
        weighted(line, ServiceSettingsUi.choices(activity, tag,
                new String[]{tr("مختصر", "Short"), tr("كامل", "Full")},
                full ? 1 : 0, selected -> {
                    // Stops any running preview before the length changes, so the next preview
                    // uses the new length.
                    PrayerSound.stopPreview();
                    change.accept(selected == 1);
                }), 1.25f, 5);
        add(card, line, 6);
    }

    /**
     * Opens a second, smaller dialog over the settings dialog. A tap on a voice reports it through
     * `change` and then closes the picker.
     */
    private void choose(String title, String tag, PrayerVoices.Voice[] voices,
                        PrayerVoices.Voice current,
                        Consumer<PrayerVoices.Voice> change) {
        Dialog picker = new Dialog(activity);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = panel(12);
        add(root, title(title, 21, true), 0);
        LinearLayout list = column();
        for (PrayerVoices.Voice voice : voices) {
            TextView choice = ServiceSettingsUi.button(activity,
                    voice.name(activity), tag + "_" + voice.id,
                    voice == current, () -> {
                        change.accept(voice);
                        picker.dismiss();
                    });
            choice.setTag(tag + "_" + voice.id);
            choice.setSelected(voice == current);
            add(list, choice, 6);
        }
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(-1, 0, 1);
        scrollParams.topMargin = dp(4);
        root.addView(scroll(list), scrollParams);
        add(root, button("إلغاء", "Cancel", tag + "_cancel",
                false, picker::dismiss), 6);
        Configuration configuration = activity.getResources().getConfiguration();
        // Height grows with the number of voices: 118dp plus 59dp per voice, capped at the screen
        // minus 24dp. Four voices give 118 + 236 = 354dp.
        show(picker, root, Math.min(configuration.screenWidthDp - 24, 490),
                Math.min(configuration.screenHeightDp - 24,
                        118 + voices.length * 59));
    }

    private void volume(LinearLayout card, String arabic, String english,
                        String tag, int value, IntConsumer change,
                        String previewTag) {
        LinearLayout line = row();
        LinearLayout text = column();
        LinearLayout
                headline = row();
        weighted(headline, title(tr(arabic, english), 16, true), 1, 0);
        TextView number = title(percent(value), 15, true);
        number.setTextColor(ServiceSettingsUi.accent());
        headline.addView(number);
        add(text, headline, 0);
        SeekBar seek = new SeekBar(activity);
        seek.setTag(tag);
        seek.setContentDescription(tr(arabic, english));
        // The range 0 to 100 matches the draft's percentage volume. Progress is set before the
        // listener is attached, so setting the initial value writes nothing back.
        seek.setMax(100);
        seek.setProgress(value);
        int accent = ServiceSettingsUi.accent();
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
        seek.setMinimumHeight(dp(38));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser) {
                // Writes on every step of a drag, so the draft always holds the bar's current
                // value.
                change.accept(progress);
                number.setText(percent(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Stops playback when a drag begins. The new volume takes effect on the next
                // preview, because `preview` reads the volume only when playback starts.
                PrayerSound.stopPreview();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        add(text, seek, 0);
        weighted(line, text, 1, 0);
        if (previewTag != null) {
            TextView preview = button("استمع", "Listen", previewTag, false, () -> {});
            preview.setMinimumWidth(dp(90));
            preview.setOnClickListener(ignored -> preview(preview, true, 1));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMarginStart(dp(8));
            line.addView(preview, params);
        }
        add(card, line, 12);
    }

    private void preview(TextView button, boolean dua, int adhanIndex) {
        // Read before `stopPreview` so that a tap on the playing button ends playback instead of
        // starting it again.
        boolean active = playingButton == button;
        PrayerSound.stopPreview();
        if (active) {
            return;
        }
        String asset = dua ? draft.duaAsset() : draft.adhanAsset(adhanIndex);
        int volume = dua ? draft.duaVolume : draft.adhanVolume;
        // The original label is kept so the completion callback can restore it after the button
        // shows Stop.
        CharSequence label = button.getText();
        // Zero volume would play nothing audible, so the user is told to raise it instead.
        if (volume == 0) {
            notice("ارفع مستوى الصوت للاستماع",
                    "Raise the volume to listen");
            return;
        }
        // The callback restores the label and clears `playingButton` only if it still points at
        // this button, because another button may have taken over by then. A false result means
        // nothing started, so the label stays unchanged.
        if (!PrayerSound.preview(activity, asset, volume, () -> {
            button.setText(label);
            if (playingButton == button) {
                playingButton = null;
            }
        })) {
            notice("تعذّر تشغيل المعاينة الآن",
                    "Preview unavailable right now");
            return;
        }
        playingButton = button;
        button.setText(tr("إيقاف", "Stop"));
    }

    /**
     * Order matters: stop the preview, persist the draft, pass it to `PrayerSound` so running
     * audio settings follow it, then close.
     */
    private void save() {
        PrayerSound.stopPreview();
        draft.save(activity);
        PrayerSound.settingsChanged(draft);
        dialog.dismiss();
    }

    private void divider(LinearLayout parent, int topDp) {
        View divider = new View(activity);
        divider.setBackgroundColor(SettingsStyle.border(activity));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, dp(1));
        params.topMargin = dp(topDp);
        parent.addView(divider, params);
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content);
        return scroll;
    }

    private void show(Dialog dialog, LinearLayout panel, int width, int height) {
        // Content is set before `show`, and the window is read only afterwards to apply the
        // transparent background and size.
        dialog.setContentView(panel);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Converts dp to pixels, then keeps 24dp of width and 16dp of height free on the
            // display. At density 2, a 900dp width becomes 1800px, capped at widthPixels minus 48.
            window.setLayout(Math.min(Math.round(width * metrics.density),
                            metrics.widthPixels - Math.round(24 * metrics.density)),
                    Math.min(Math.round(height * metrics.density),
                            metrics.heightPixels - Math.round(16 * metrics.density)));
        }
    }

    private LinearLayout column() {
        LinearLayout view = CarUi.column(activity);
        // Every container gets an explicit direction so Arabic pages lay out right to left
        // whatever the system direction is.
        view.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        return view;
    }

    private LinearLayout row() {
        // A row is a column turned horizontal, so it keeps the same explicit layout direction.
        LinearLayout view = column();
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout panel(int paddingDp) {
        LinearLayout view = column();
        view.setBackground(SettingsStyle.surface(activity, false));
        view.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
        return view;
    }

    private TextView title(String text, int sp, boolean bold) {
        TextView view = UnifiedSettings.text(activity, text, sp, bold);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        return view;
    }

    private TextView button(String arabic, String english, String id,
                            boolean selected, Runnable action) {
        TextView view = ServiceSettingsUi.button(activity, tr(arabic, english),
                id, selected, action);
        // The tag repeats the id so the view can be found by that string, as with the other tagged
        // controls.
        view.setTag(id);
        return view;
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private void weighted(LinearLayout parent, View child, float weight,
                          int startDp) {
        // Zero width with a weight shares the row's free space by ratio. For example, Save at 2.5
        // and Cancel at 1 split it about 71% to 29%.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
        params.setMarginStart(dp(startDp));
        parent.addView(child, params);
    }

    private void notice(String arabic, String english) {
        Toast.makeText(activity, tr(arabic, english), Toast.LENGTH_SHORT).show();
    }

    private String percent(int value) {
        // Turns a whole percentage into a fraction for the percent formatter, so 75 becomes 0.75
        // and shows as "75%" in English or in the Arabic locale's form.
        return NumberFormat.getPercentInstance(rtl ? new Locale("ar")
                : Locale.ENGLISH).format(value / 100d);
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Order must match the prayer bit positions used by `draft.prayers` and `draft.includes`.
     */
    private static final String[] PRAYER_AR = {
            "الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
    private static final String[] PRAYER_EN = {
            "Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
}
