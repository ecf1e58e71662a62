/*
 * Builds the update part of a settings screen: a panel with the installed version and a check
 * button, a sizing panel placed beside it in balanced columns, a status line below them, and an
 * options panel with a notification switch and a link to the updates page. The status line is an
 * UpdateState view. It registers with ReleaseUpdates.observers while attached, so check results
 * repaint it. It holds the requested, downloading, failed, downloaded and percent state that both
 * the check button and its own tap handler change. refresh() turns that state into text using a
 * fixed priority order.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

final class UpdateSettingsUi {
    private UpdateSettingsUi() {}

    /**
     * Appends to content in order: the updates and size columns, then the status line, then the
     * options panel, and finally lets SystemUpdateOrder.combine work on content and options.
     * ReleaseUpdates.schedule runs only after every view has been added.
     */
    static void add(Activity activity, LinearLayout content) {
        LinearLayout updates = ServiceSettingsUi.panel(activity,
                "تحديث التطبيق", "App updates", "download");
        LinearLayout size = ServiceSettingsUi.panel(activity,
                "حجم الإعدادات", "Settings size", "text");
        // Created early because the check button's lambda captures it, but added to content only
        // after the balanced columns, so it shows beneath them.
        UpdateState state = new UpdateState(activity);
        View divider = new View(activity);
        divider.setBackgroundColor(SettingsStyle.border(activity));
        // A width of -1 means MATCH_PARENT, so this one-dp view draws a full-width rule above the
        // installed row.
        updates.addView(divider, new LinearLayout.LayoutParams(-1, ServiceSettingsUi.dp(activity, 1)));
        LinearLayout installed = CarUi.column(activity);
        installed.setContentDescription("updates_installed");
        // Side by side only on wide screens with a normal font scale
        boolean installedWide = activity.getResources().getConfiguration().screenWidthDp >= 400
                && activity.getResources().getConfiguration().fontScale < 1.3f;
        installed.setOrientation(installedWide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        installed.setGravity(Gravity.CENTER_VERTICAL);
        installed.setBaselineAligned(false);
        installed.setPadding(0, ServiceSettingsUi.dp(activity, 8), 0, 0);
        // In wide mode the label gets zero width with weight 1, so it takes the space the button
        // leaves. In narrow mode it spans the full width (-1 MATCH_PARENT, -2 WRAP_CONTENT) and
        // the button stacks below it.
        installed.addView(UnifiedSettings.text(activity,
                        tr(activity, "الإصدار المثبّت", "Installed version") + "  "
                                + ReleaseUpdates.installed(activity), 15, false),
                installedWide
                        ? new LinearLayout.LayoutParams(0, -2, 1f)
                        : new LinearLayout.LayoutParams(-1, -2));
        TextView checkUpdate = ServiceSettingsUi.button(activity,
                tr(activity, "التحقق من التحديث", "Check for update"),
                "updates_check_now", false, () -> {
                    // requested keeps the status line visible even when no newer release turns up.
                    // failed is cleared so an old error does not outrank the new result in
                    // refresh().
                    state.requested = true;
                    state.failed = false;
                    // During a download the progress text is kept, so the checking message does
                    // not replace the percentage.
                    if (!state.downloading) {
                        state.setVisibility(View.VISIBLE);
                        state.setText(tr(activity, "جارٍ فحص التحديثات…",
                                "Checking for updates…"));
                    }
                    // state::refresh is handed to the check so the status line repaints when the
                    // check reports back.
                    ReleaseUpdates.check(activity, true, state::refresh);
                });
        checkUpdate.setTextSize(14);
        checkUpdate.setMinHeight(ServiceSettingsUi.dp(activity, 44));
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(installedWide ? -2 : -1, -2);
        // Wide rows space the button from the label with a start margin, and narrow rows use a top
        // margin instead.
        if (installedWide) checkParams.setMarginStart(ServiceSettingsUi.dp(activity, 6));
        else checkParams.topMargin = ServiceSettingsUi.dp(activity, 6);
        installed.addView(checkUpdate, checkParams);
        updates.addView(installed, new LinearLayout.LayoutParams(-1, -2));
        AppearanceSettings.addMenus(activity, size);
        updates.setContentDescription("system_updates_panel");
        size.setContentDescription("system_sizing_panel");
        ServiceSettingsUi.balancedColumns(activity, content, updates, size);
        CarUi.add(content, state);
        LinearLayout options = ServiceSettingsUi.panel(activity,
                "خيارات التحديث", "Update options", "gear");
        Switch updateNotifications = ServiceSettingsUi.toggle(activity,
                ReleaseUpdates.enabled(activity),
                tr(activity, "إشعار عند توفر تحديث", "Notify about updates"));
        updateNotifications.setContentDescription("update_notifications");
        // Each change is queued under update_notifications through ServiceSettingsUi.save, and
        // ReleaseUpdates.changed is called afterwards.
        updateNotifications.setOnCheckedChangeListener((button, enabled) -> {
            ServiceSettingsUi.save(activity, () -> UnifiedSettings.prefs(activity).edit()
                    .putBoolean("update_notifications", enabled).apply());
            ReleaseUpdates.changed(activity);
        });
        // Tapping the row calls toggle on the switch, which flips it and fires the listener above,
        // so row taps and switch taps save the same way.
        ServiceSettingsUi.row(activity, options, "update_notification_row",
                tr(activity, "إشعار عند توفر تحديث", "Notify about updates"),
                tr(activity, "يفحص عند الفتح ودوريًا مع الإنترنت",
                        "Checks on opening and periodically online"),
                updateNotifications, updateNotifications::toggle);
        ServiceSettingsUi.row(activity, options, "updates_page",
                tr(activity, "صفحة التحديثات", "Updates page"), null,
                ServiceSettingsUi.value(activity, tr(activity, "فتح", "Open")),
                () -> UpdateSupport.openUpdates(activity));
        int gap = ServiceSettingsUi.dp(activity, 4);
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(-1, -2);
        optionParams.setMargins(gap, ServiceSettingsUi.dp(activity, 8), gap, gap);
        content.addView(options, optionParams);
        SystemUpdateOrder.combine(activity, content, options);
        ReleaseUpdates.schedule(activity);
    }

    private static void saveScale(Activity activity, int scale) {
        UnifiedSettings.prefs(activity).edit().putInt("settings_scale", scale).apply();
    }
    private static void selectScale(Activity activity, int scale) {
        SettingsScale.select(activity, scale);
    }

    static String tr(Context context, String ar, String en) {
        return CarUi.tr(context, ar, en);
    }

    /**
     * Tappable status line that holds this screen's download state. The fields live only as long
     * as the view.
     */
    private static final class UpdateState extends TextView {
        final Activity activity;
        /**
         * Kept in a field so the same Runnable instance is added and removed; a new method
         * reference would be a different object and the remove would miss it.
         */
        final Runnable observer = this::refresh;
        File downloaded;
        boolean downloading;
        boolean failed;
        boolean requested;
        int percent;
        UpdateState(Activity activity) {
            super(activity);
            this.activity = activity;
            setContentDescription("updates_state");
            setTextSize(17);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinHeight(ServiceSettingsUi.dp(activity, 60));
            setPadding(ServiceSettingsUi.dp(activity, 14),
                    ServiceSettingsUi.dp(activity, 12),
                    ServiceSettingsUi.dp(activity, 14),
                    ServiceSettingsUi.dp(activity, 12));
            setFocusable(true);
            View.OnClickListener click = view -> openUpdate();
            ActionInk.bind(this);
            setOnClickListener(click);
            // Sets the first visibility and text before the view is attached.
            refresh();
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            ReleaseUpdates.observers.add(observer);
            // State may have changed while the view was detached, so it repaints as soon as it
            // registers.
            refresh();
        }
        @Override protected void onDetachedFromWindow() {
            // Unregisters so the shared observer list no longer holds this view after it leaves
            // the window.
            ReleaseUpdates.observers.remove(observer);
            super.onDetachedFromWindow();
        }
        /**
         * Does nothing unless a newer release is known and no download is running. If a downloaded
         * file still exists it goes straight to install; otherwise it fetches release info and
         * shows a card whose button starts the download.
         */
        void openUpdate() {
            if (!ReleaseUpdates.newer(activity) || downloading) return;
            if (downloaded != null && downloaded.isFile()) {
                try {
                    // A false result keeps downloaded set, so after the user allows installs, the
                    // next tap tries the install again without downloading.
                    if (!UpdateDownload.install(activity, downloaded)) {
                        new AlertDialog.Builder(activity)
                                .setMessage(tr(activity,
                                        "بعد السماح بالتثبيت، ارجع واضغط «تثبيت التحديث» مرة أخرى.",
                                        "After allowing installs, return and tap Install update again."))
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
                catch (RuntimeException error) {
                    // Dropping the file sends the next tap back through the release card and a
                    // fresh download.
                    failed = true; downloaded = null; refresh();
                }
                // Stops the install branch from also opening the release card.
                return;
            }
            try {
                JSONObject info = UpdateDownload.release(activity);
                UpdateReleaseCard.show(activity, info, (dialog, which) -> {
                    failed = false;
                    percent = 0;
                    // downloading takes start's return value, so if start reports false the view
                    // never enters progress mode.
                    downloading = UpdateDownload.start(activity, info, new UpdateDownload.Result() {
                        @Override public void progress(int percent) {
                            // The parameter shadows the field, so the UpdateState.this qualifier
                            // is needed to store it.
                            UpdateState.this.percent = percent; UpdateState.this.refresh();
                        }
                        @Override public void done(File apk) {
                            UpdateState.this.downloading = false; UpdateState.this.downloaded = apk;
                            // A null apk marks failure and also leaves downloaded null, so no
                            // install prompt appears.
                            UpdateState.this.failed = apk == null;
                            UpdateState.this.refresh();
                        }
                    });
                    // Repaints at once so the text shows the download at 0% before any progress
                    // arrives.
                    refresh();
                });
            } catch (Exception error) {
                // A failure to load release info or show the card turns into the failure message.
                failed = true; refresh();
            }
        }
        void refresh() {
            // Callbacks can arrive after the activity is destroyed, so nothing is touched then.
            if (activity.isDestroyed()) return;
            boolean available = ReleaseUpdates.newer(activity);
            // Stays hidden only when there is no newer release, no manual check, no download and
            // no failure.
            setVisibility(available || requested || downloading || failed
                    ? VISIBLE : GONE);
            setBackground(ServiceSettingsUi.surface(activity, available));
            setTextColor(ThemeProfiles.ink(activity));
            String message;
            // Branches go in priority order: downloading, ready to install, failed, available,
            // offline, check error, checked before, never checked. For example, a failed download
            // while a release is still available shows the failure text, not the availability
            // notice.
            if (downloading) {
                message = tr(activity, "جارٍ تنزيل التحديث… ",
                        "Downloading update… ") + percent + "%";
            } else if (downloaded != null && downloaded.isFile()
                    && available) {
                message = tr(activity, "تثبيت التحديث",
                        "Install update");
            } else if (failed) {
                message = tr(activity,
                        "تعذر إكمال التحديث. أعد المحاولة أو افتح صفحة التحديثات.",
                        "Could not complete the update. Retry or open the updates page.");
            } else if (available) {
                message = tr(activity, "يتوفر تحديث جديد",
                        "New update available") + " · "
                        + ReleaseUpdates.state(activity).getString("latest", "")
                        + "\n" + tr(activity,
                        "اضغط لعرض التفاصيل", "Open update details");
            } else if (!WeatherNetwork.online(activity)) {
                message = tr(activity,
                        "لا يوجد اتصال بالإنترنت",
                        "No internet connection");
            } else if (ReleaseUpdates.state(activity).getBoolean("error", false)) {
                message = tr(activity,
                        "تعذر فحص التحديثات؛ حاول لاحقًا",
                        "Update check unavailable; try later");
            } else if (ReleaseUpdates.state(activity).getLong("checked", 0) > 0) {
                message = SystemUpdateOrder.currentMessage(activity);
            } else {
                message = tr(activity,
                        "اضغط فحص الآن للتحقق من الإصدار",
                        "Check now to look for an update");
            }
            setText(message);
        }
    }
}
