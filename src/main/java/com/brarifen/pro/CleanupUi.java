/*
 * Builds and runs a modal dialog that lets the user pick groups of downloaded files to delete,
 * shows each group's size and removes them. The constructor builds every view and starts in
 * working mode. show() sizes the window and starts a background scan through
 * StorageCleanup.inspect on AssetLibrary.IO, and the snapshot is rendered on the UI thread.
 * Checkbox changes recompute the total from the shown snapshot. confirm() opens a second dialog,
 * and runCleanup deletes using the snapshot captured there, then rescans without reselecting. The
 * fields shown, cleaning, freed and partial together decide the status note, and dismissing after
 * a finished cleanup refreshes the parent.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Locale;

final class CleanupUi {
    private final Activity activity;
    private final AssetFilesUi parent;
    /**
     * One slot per Group, indexed by ordinal and filled by addRow. Every group needs an addRow
     * call in the constructor, because setWorking and render read every slot.
     */
    private final Row[] rows = new Row[StorageCleanup.Group.values().length];
    private final Dialog dialog;
    private final TextView amount;
    private final TextView note;
    private final TextView clean;
    private final TextView close;
    private final boolean arabic;
    private final boolean compact;
    private final NumberFormat number;
    /**
     * The last rendered snapshot. It is null until the first scan arrives and again after an
     * error, and null keeps the clean button and all checkboxes disabled.
     */
    private StorageCleanup.Snapshot shown;
    /**
     * True while a scan or deletion is pending. It blocks confirm, the checkboxes, the close
     * button and back-cancel.
     */
    private boolean cleaning;
    /**
     * Set after a cleanup when fewer bytes were freed than were selected.
     */
    private boolean partial;
    /**
     * A value of -1 means no cleanup has finished yet. Any value of zero or more switches the note
     * to the result text and makes dismissal refresh the parent.
     */
    private long freed = -1;

    private CleanupUi(Activity activity, AssetFilesUi parent) {
        this.activity = activity;
        this.parent = parent;
        // The language is found by asking tr which text it picks, so layout direction and number
        // locale follow the same choice as every label.
        arabic = "ar".equals(tr("ar", "en"));
        number = NumberFormat.getNumberInstance(arabic ? new Locale("ar", "SA") : Locale.US);
        number.setMaximumFractionDigits(1);
        Configuration configuration = activity.getResources().getConfiguration();
        // Compact mode is used when either the configured height is under 455dp or the physical
        // pixel height is under 455dp converted to pixels.
        compact = configuration.screenHeightDp < 455 ||
                activity.getResources().getDisplayMetrics().heightPixels < dp(455);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setContentDescription("download_cleanup_page");
        root.setBackground(SettingsStyle.surface(activity, true));
        padding(root, 17);
        add(root, label(tr("ملفات التطبيق", "App files"), 15,
                false, true), 0);
        add(root, label(tr("تنظيف التنزيلات",
                "Clean downloads"), 25, true, false), 4);
        add(root, label(tr("اختر ملفات MyCar التي تريد حذفها.",
                "Choose the MyCar files you want to remove."), 16,
                false, true), 4);

        LinearLayout list = column();
        add(list, label(tr("الملفات المتاحة للتنظيف",
                "Files available for cleanup"), 18, true, false), 0);
        addRow(list, StorageCleanup.Group.ASSETS,
                tr("الثيمات وحزم السيارات غير المستخدمة",
                        "Unused themes and vehicle packs"),
                tr("يمكن تنزيلها مجددًا عند الاختيار",
                        "Download them again when selected"));
        addRow(list, StorageCleanup.Group.INSTALLERS,
                tr("ملفات التثبيت القديمة", "Old installers"),
                tr("بقايا تحديثات MyCar ومساعد البلوتوث",
                        "MyCar update and Bluetooth companion copies"));
        addRow(list, StorageCleanup.Group.TEMPORARY,
                tr("الملفات المؤقتة", "Temporary files"),
                tr("بقايا التنزيلات المتوقفة",
                        "Leftover files from interrupted downloads"));

        LinearLayout action = column();
        action.setBackground(SettingsStyle.surface(activity, false));
        padding(action, 13);
        add(action, label(tr("المساحة التي ستُفرّغ",
                "Space to free"), 18, true, false), 0);
        amount = label("—", 28, true, false);
        amount.setTextColor(ReadyThemes.accent(activity));
        amount.setTag("download_cleanup_total");
        add(action, amount, 4);
        note = label("", 15, false, true);
        note.setTag("download_cleanup_result");
        add(action, note, 4);
        add(action, label(tr("تبقى محفوظة", "Kept on this unit"), 17,
                true, false), 12);
        add(action, label(tr("الثيم والسيارة النشطان، صورك وصوتياتك، بيانات الرحلات وتفعيل VIP.",
                "Active theme and vehicle, your images and audio, trip history and VIP activation."),
                15, false, true), 4);
        clean = button(tr("تنظيف المحدّد", "Clean selected"),
                "download_cleanup_clean", true, this::confirm);
        close = button(tr("إلغاء", "Cancel"), "download_cleanup_close",
                false, dialog::dismiss);
        // The button row is always built. In compact mode it is pinned under the scroll view
        // instead of sitting inside the action panel.
        LinearLayout actionRow = pair(clean, close, 1.34F);
        if (!compact) {
            add(action, actionRow, 12);
        }

        // The dialog width is the screen width minus 24dp, capped at 1120dp. For example, at
        // density 1 on a 1280px screen the width is min(1256, 1120) = 1120. That is at least 735,
        // so the list and action panel sit side by side unless font scale exceeds 1.25.
        int dialogWidth = Math.min(activity.getResources()
                .getDisplayMetrics().widthPixels - dp(24), dp(1120));
        if (dialogWidth >= dp(735) && configuration.fontScale <= 1.25F) {
            LinearLayout wide = pair(list, action, 1.58F);
            wide.setGravity(Gravity.TOP);
            add(root, wide, 16);
        } else {
            add(root, list, 15);
            add(root, action, 12);
        }

        ScrollView scroll = new ScrollView(activity);
        scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(root);
        if (compact) {
            // On short screens the action buttons stay pinned below the scrolling content.
            LinearLayout compactRoot = column();
            compactRoot.setBackground(SettingsStyle.surface(activity, true));
            root.setBackground(null);
            // A height of 0 with weight 1 lets the scroll view take only the space left, so the
            // pinned button row stays on screen.
            compactRoot.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            actionRow.setPaddingRelative(dp(17), dp(6), dp(17), dp(10));
            compactRoot.addView(actionRow, sized(-1, -2));
            dialog.setContentView(compactRoot);
        } else {
            dialog.setContentView(scroll);
        }
        // The parent is refreshed only when a cleanup actually produced a result and the activity
        // still exists.
        dialog.setOnDismissListener(ignored -> {
            if (freed >= 0 && !activity.isDestroyed()) {
                parent.refresh();
            }
        });
        // The dialog starts in working state: checkboxes and Cancel are disabled and the note
        // reads "calculating" until the first scan is rendered.
        setWorking(true);
    }

    static void open(Activity activity, AssetFilesUi parent) {
        new CleanupUi(activity, parent).show();
    }

    private void show() {
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // This uses the same width formula as the constructor, so the window matches the
            // layout chosen there.
            float width = Math.min(metrics.widthPixels - dp(24), dp(1120));
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (compact) {
                // In compact mode the height is the configured screen height converted to pixels,
                // capped by the physical height, minus 22dp. For example, 400dp at density 2 gives
                // 800px; capped at 720px and minus 44px, that is 676px.
                height = activity.getResources().getConfiguration().screenHeightDp;
                height = Math.min(metrics.heightPixels, dp(height)) - dp(22);
            }
            window.setLayout((int) width, height);
        }
        // The scan starts after show() so that visible() is already true when the result comes
        // back.
        scan(true);
    }

    /**
     * With selectAvailable true, every non-empty group is pre-checked. With false, the user's
     * checks are kept but any group that became empty is unchecked.
     */
    private void scan(boolean selectAvailable) {
        AssetLibrary.IO.execute(() -> {
            try {
                StorageCleanup.Snapshot snapshot = StorageCleanup.inspect(
                        activity.getApplicationContext());
                activity.runOnUiThread(() -> render(snapshot, selectAvailable));
            } catch (RuntimeException ignored) {
                activity.runOnUiThread(this::showError);
            }
        });
    }

    private void render(StorageCleanup.Snapshot snapshot, boolean selectAvailable) {
        // Results that arrive after the dialog was dismissed or the activity was destroyed are
        // dropped.
        if (!visible()) return;
        shown = snapshot;
        for (int index = 0; index < rows.length; index++) {
            Row row = rows[index];
            long bytes = snapshot.bytes[index];
            row.size.setText(format(bytes));
            // A group with 0 bytes always ends unchecked, whatever selectAvailable or the earlier
            // state was.
            row.check.setChecked(bytes > 0 &&
                    (selectAvailable || row.check.isChecked()));
        }
        // setWorking(false) re-enables checkboxes from the new snapshot's sizes and recomputes the
        // total and note.
        setWorking(false);
    }

    private void showError() {
        if (!visible()) return;
        shown = null;
        setWorking(false);
        note.setText(tr("تعذّر فحص الملفات. افتح التنظيف مرة أخرى للمحاولة.",
                "Could not check the files. Reopen cleanup to retry."));
    }

    /**
     * The selection is read live from the checkboxes and is not stored elsewhere.
     */
    private EnumSet<StorageCleanup.Group> selected() {
        EnumSet<StorageCleanup.Group> selected = EnumSet.noneOf(
                StorageCleanup.Group.class);
        for (StorageCleanup.Group group : StorageCleanup.Group.values()) {
            if (rows[group.ordinal()].check.isChecked()) selected.add(group);
        }
        return selected;
    }

    /**
     * The note follows a fixed priority: cleaning in progress, the last cleanup result, delayed
     * files, a prompt for a non-empty selection, nothing to clean, then a prompt to choose a
     * category.
     */
    private void updateTotal() {
        if (shown == null) {
            amount.setText("—");
            note.setText(tr("جارٍ حساب المساحة…", "Calculating space…"));
            clean.setEnabled(false);
            return;
        }
        long total = shown.total(selected());
        amount.setText(format(total));
        // Clean is enabled only when idle and the checked groups sum to more than zero bytes.
        clean.setEnabled(!cleaning && total > 0);
        if (cleaning) {
            note.setText(tr("جارٍ تنظيف الملفات المحددة…",
                    "Cleaning selected files…"));
        } else if (freed >= 0) {
            String result = tr("تم توفير ", "Freed ") + format(freed);
            if (partial) {
                result += "\n" + tr("بقيت بعض الملفات لأنها تغيّرت أو أصبحت قيد الاستخدام.",
                        "Some files changed or became busy and were kept.");
            }
            note.setText(result);
        } else if (shown.delayed) {
            note.setText(tr("تظهر بقية الملفات بعد انتهاء التنزيلات الجارية.",
                    "More files may be available after active downloads finish."));
        } else if (total > 0) {
            note.setText(tr("يُحذف المحدّد بعد التأكيد.",
                    "Selected files are removed after confirmation."));
        } else if (shown.total(EnumSet.allOf(StorageCleanup.Group.class)) == 0) {
            note.setText(tr("لا توجد تنزيلات متاحة للتنظيف.",
                    "No downloads to clean."));
        } else {
            note.setText(tr("اختر فئة لعرض مساحتها.",
                    "Choose a category to see its size."));
        }
    }

    private void confirm() {
        // This guard ignores taps during work or before the first snapshot.
        if (cleaning || shown == null) return;
        // The snapshot and groups are captured now, so deletion acts on exactly what the user
        // confirmed even if a later scan replaces shown.
        StorageCleanup.Snapshot plan = shown;
        EnumSet<StorageCleanup.Group> groups = selected();
        long selectedBytes = plan.total(groups);
        if (selectedBytes <= 0) return;
        Dialog confirmation = new Dialog(activity);
        confirmation.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setContentDescription("download_cleanup_confirm_dialog");
        root.setBackground(SettingsStyle.surface(activity, true));
        padding(root, 18);
        add(root, label(tr("تأكيد تنظيف التنزيلات",
                "Confirm download cleanup"), 21, true, false), 0);
        TextView detail = label(tr("المساحة المحددة للحذف ",
                "Space selected for removal ") + format(selectedBytes),
                17, false, true);
        detail.setTag("download_cleanup_confirm_size");
        add(root, detail, 9);
        TextView confirm = button(tr("حذف المحدّد", "Remove selected"),
                "download_cleanup_confirm", true, () -> {
                    confirmation.dismiss();
                    // The confirmation closes first; runCleanup then locks the main dialog.
                    runCleanup(plan, groups, selectedBytes);
                });
        TextView cancel = button(tr("إلغاء", "Cancel"),
                "download_cleanup_cancel_confirm", false, confirmation::dismiss);
        add(root, pair(confirm, cancel, 1.25F), 12);
        confirmation.setContentView(root);
        confirmation.show();
        Window window = confirmation.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels
                    - dp(28), dp(470));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void runCleanup(StorageCleanup.Snapshot plan,
                            EnumSet<StorageCleanup.Group> groups, long selectedBytes) {
        // The main dialog is locked during deletion: back-cancel, the checkboxes and Close are
        // disabled.
        setWorking(true);
        AssetLibrary.IO.execute(() -> {
            try {
                long result = StorageCleanup.clean(activity.getApplicationContext(),
                        plan, groups);
                activity.runOnUiThread(() -> {
                    if (!visible()) return;
                    // freed and partial are set before the rescan, so the updateTotal triggered by
                    // render shows the result note.
                    freed = result;
                    // Fewer bytes freed than selected means some files were kept.
                    partial = result < selectedBytes;
                    // The close button reads Done after a cleanup, since Cancel no longer fits.
                    close.setText(tr("تم", "Done"));
                    // The rescan passes false so the user's remaining checks are not re-selected.
                    scan(false);
                });
            } catch (RuntimeException ignored) {
                activity.runOnUiThread(this::showError);
            }
        });
    }

    private void setWorking(boolean value) {
        cleaning = value;
        // Back-cancel is allowed only when idle, and touching outside the dialog never dismisses
        // it.
        dialog.setCancelable(!value);
        dialog.setCanceledOnTouchOutside(false);
        for (int i = 0; i < rows.length; i++) {
            // A checkbox is usable only when idle, a snapshot exists and its group has bytes.
            rows[i].check.setEnabled(!value && shown != null && shown.bytes[i] > 0);
        }
        close.setEnabled(!value);
        updateTotal();
    }

    private boolean visible() {
        return !activity.isDestroyed() && dialog.isShowing();
    }

    private void addRow(LinearLayout parent, StorageCleanup.Group group,
                        String title, String subtitle) {
        LinearLayout row = new LinearLayout(activity);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(SettingsStyle.surface(activity, false));
        row.setMinimumHeight(dp(58));
        row.setPaddingRelative(dp(9), dp(7), dp(11), dp(7));

        CheckBox check = new CheckBox(activity);
        check.setTag("download_cleanup_" + group.name().toLowerCase(Locale.ROOT));
        check.setContentDescription(title);
        check.setPadding(0, 0, 0, 0);
        // The first matching state wins: disabled shows the muted color, checked shows the accent,
        // anything else falls back to the muted color.
        check.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{ThemeProfiles.sub(activity), ReadyThemes.accent(activity),
                        ThemeProfiles.sub(activity)}));
        row.addView(check, sized(dp(43), dp(46)));

        LinearLayout labels = column();
        add(labels, label(title, 17, true, false), 0);
        add(labels, label(subtitle, 14, false, true), 2);
        row.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView size = label("—", 16, true, false);
        size.setTag("download_cleanup_size_" + group.name().toLowerCase(Locale.ROOT));
        size.setTextColor(ReadyThemes.accent(activity));
        size.setPaddingRelative(dp(10), 0, 0, 0);
        row.addView(size, sized(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        rows[group.ordinal()] = new Row(check, size);
        // The checkbox stays disabled until a snapshot arrives and setWorking re-enables it.
        check.setEnabled(false);
        // Every change, including the programmatic ones in render, recomputes the total and note.
        check.setOnCheckedChangeListener((buttonView, checked) -> updateTotal());
        // Tapping anywhere on the row toggles the checkbox, but only when it is enabled.
        row.setOnClickListener(ignored -> {
            if (check.isEnabled()) check.toggle();
        });
        add(parent, row, 7);
    }

    /**
     * The two views share the width by weight. For example, 1.34 against 1 gives the first view
     * about 57 percent. The explicit direction puts the start margin between the two views on the
     * correct side for the language.
     */
    private LinearLayout pair(View first, View second, float firstWeight) {
        LinearLayout row = new LinearLayout(activity);
        row.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        row.setBaselineAligned(false);
        row.addView(first, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, firstWeight));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(dp(9));
        row.addView(second, params);
        return row;
    }

    private TextView button(String text, String tag, boolean primary, Runnable click) {
        TextView view = ServiceSettingsUi.button(activity, text, tag, primary, click);
        view.setTag(tag);
        view.setMinimumHeight(dp(48));
        return view;
    }

    private TextView label(String text, int sp, boolean bold, boolean muted) {
        TextView view = UnifiedSettings.text(activity, text, sp, bold);
        view.setTextColor(muted ? ThemeProfiles.sub(activity) : ThemeProfiles.ink(activity));
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextDirection(arabic ? View.TEXT_DIRECTION_RTL
                : View.TEXT_DIRECTION_LTR);
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = CarUi.column(activity);
        direction(layout);
        return layout;
    }

    private void direction(View view) {
        view.setLayoutDirection(arabic ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
    }

    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = sized(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private static LinearLayout.LayoutParams sized(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private void padding(View view, int dp) {
        int value = dp(dp);
        view.setPadding(value, value, value, value);
    }

    private int dp(int value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Sizes use 1024-based units with at most one fraction digit. For example, 1536 bytes gives
     * 1.5 KiB, and 3670016 bytes gives 3.5 MiB.
     */
    private String format(long amount) {
        String value;
        String suffix;
        if (amount < 1024) {
            value = number.format(amount);
            suffix = tr(" بايت", " B");
        } else if (amount < 1024 * 1024) {
            value = number.format(amount / 1024.0);
            suffix = tr(" ك.ب", " KiB");
        } else if (amount < 1024L * 1024 * 1024) {
            value = number.format(amount / (1024.0 * 1024));
            suffix = tr(" م.ب", " MiB");
        } else {
            value = number.format(amount / (1024.0 * 1024 * 1024));
            suffix = tr(" غ.ب", " GiB");
        }
        return value + suffix;
    }

    private String tr(String arabicText, String englishText) {
        return CarUi.tr(activity, arabicText, englishText);
    }

    /**
     * Pairs one group's checkbox with its size label; both are read by render and setWorking.
     */
    private static final class Row {
        final CheckBox check;
        final TextView size;

        Row(CheckBox check, TextView size) {
            this.check = check;
            this.size = size;
        }
    }
}
