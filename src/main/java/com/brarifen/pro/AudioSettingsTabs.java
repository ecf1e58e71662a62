/*
 * Rebuilds the audio settings screen into three tabbed pages: player, sources and downloads. The
 * body's existing rows are parked in a holding column. Named rows go to the player page, and the
 * rest go to sources, except the phone and Bluetooth app rows, which are discarded. Other settings
 * classes then append their own rows. Each tab button runs a shared per-index action that shows
 * one page and restyles all buttons. The last chosen tab per activity is remembered, so rebuilding
 * restores it.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

final class AudioSettingsTabs {
    /**
     * Weak keys let a finished activity drop its entry; values are tab indexes, clamped to 0–2
     * when read.
     */
    private static final WeakHashMap<Activity, Integer> selected = new WeakHashMap<>();

    static void add(final Activity activity, final LinearLayout body) {
        final LinearLayout legacy = CarUi.column(activity);
        // Always taking index 0 keeps the loop correct while children shift down; a view must
        // leave its parent before joining another.
        while (body.getChildCount() > 0) {
            final View child = body.getChildAt(0);
            body.removeViewAt(0);
            legacy.addView(child);
        }
        final LinearLayout content = CarUi.column(activity);
        content.setContentDescription("audio_settings_tabs");
        final LinearLayout player = CarUi.column(activity);
        player.setContentDescription("audio_page_player");
        // These calls set the player page order: enable row, design settings, album art, motion,
        // then the player line.
        move(legacy, player, "mycar_player_enabled");
        PlayerDesignSettings.add(activity, player);
        move(legacy, player, "album_art");
        move(legacy, player, "audio_motion");
        PlayerLine.add(activity, player);
        PlayerVipSettings.moveAfterLine(player);
        final LinearLayout sources = CarUi.column(activity);
        sources.setContentDescription("audio_page_sources");
        while (legacy.getChildCount() > 0) {
            final View child = legacy.getChildAt(0);
            legacy.removeViewAt(0);
            // String.valueOf turns a missing description into "null", so unlabelled rows always
            // land on the sources page.
            if (!"phone_app".equals(String.valueOf(child.getContentDescription()))
                && !"bluetooth_audio_app".equals(String.valueOf(child.getContentDescription()))) {
                sources.addView(child);
            }
        }
        PlaybackSourceSettings.add(activity, sources);
        BluetoothSourcePanel.add(activity, sources);
        // Page order must match keys, labels and views, because all of them are addressed by the
        // same index.
        final LinearLayout[] pages = {player, sources, CarUi.column(activity)};
        pages[2].setContentDescription("audio_page_downloads");
        ContentUi.settings(activity, pages[2]);
        StorageManagerUi.attach(activity, pages[2]);
        final LinearLayout tabs = CarUi.column(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBaselineAligned(false);
        AppStyle.segmentBar(activity, tabs);
        final TextView[] views = new TextView[3];
        final String[] keys = {"player", "sources", "downloads"};
        final String[] labels = {
            CarUi.tr(activity, "\u0627\u0644\u0645\u0634\u063a\u0651\u0644", "Player"),
            CarUi.tr(activity, "\u0645\u0635\u0627\u062f\u0631 \u0627\u0644\u0635\u0648\u062a", "Audio sources"),
            CarUi.tr(activity, "\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u0645\u062d\u062a\u0648\u0649", "Downloads")
        };
        final Runnable[] actions = new Runnable[3];
        for (int i = 0; i < 3; i++) {
            final int index = i;
            // Each action stores its index, shows only its page, restyles every button for its
            // active state, and then lets PlaybackSourceSettings reposition the preview for the
            // new page.
            actions[i] = () -> {
                selected.put(activity, index);
                for (int page = 0; page < pages.length; page++) {
                    pages[page].setVisibility(page == index ? View.VISIBLE : View.GONE);
                    final boolean active = page == index;
                    final int accent = InterfaceSettingsTabs.accent(activity);
                    // Without AppStyle, the active tab gets a 14-radius shape whose fill is the
                    // base colour blended 16% toward the accent; inactive tabs use the plain
                    // surface.
                    views[page].setBackground(AppStyle.enabled(activity)
                        ? AppStyle.segment(activity, active, true)
                        : active ? SettingsStyle.shape(activity, 14,
                            UnifiedSettings.blend(SettingsStyle.base(activity), accent, .16f), true, accent)
                            : SettingsStyle.surface(activity, false));
                    views[page].setTextColor(active ? accent : ThemeProfiles.ink(activity));
                    views[page].setSelected(active);
                }
                PlaybackSourceSettings.movePreview(pages, index);
            };
            views[i] = ServiceSettingsUi.button(activity, labels[i], "audio_tab_" + keys[i], false,
                () -> actions[index].run());
            views[i].setTextSize(16f);
            views[i].setMaxLines(2);
            views[i].setPadding(CarUi.dp(activity, 3), CarUi.dp(activity, 10),
                CarUi.dp(activity, 3), CarUi.dp(activity, 10));
            // Zero width with weight 1 gives the three tabs equal widths.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(CarUi.dp(activity, 2), 0, CarUi.dp(activity, 2),
                CarUi.dp(activity, 8));
            tabs.addView(views[i], params);
        }
        content.addView(tabs);
        for (LinearLayout page : pages) content.addView(page, new LinearLayout.LayoutParams(-1, -2));
        // An activity with no stored tab starts on the player page (index 0).
        final int restored = selected.getOrDefault(activity, 0);
        actions[Math.max(0, Math.min(2, restored))].run();
        SettingsLayout.interfaceBody(body, content);
    }

    /**
     * Builds the phone application row, labelled with the saved phone_package; an empty string is
     * passed when nothing is saved.
     */
    static void addPhoneApp(final Activity activity, final LinearLayout body) {
        final String selected = UnifiedSettings.prefs(activity).getString("phone_package", "");
        UnifiedSettings.action(activity, body, "phone_app",
            CarUi.tr(activity, "\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0627\u062a\u0635\u0627\u0644", "Phone application"), "phone",
            UnifiedSettings.appLabel(activity, selected), () -> PhoneSupport.choose(activity));
    }

    /**
     * Depth-first preorder search that checks the view itself first and returns the first match,
     * or null.
     */
    private static View find(final View view, final String description) {
        if (description.equals(String.valueOf(view.getContentDescription()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    private static void showDock(final Activity activity) {
        DockPreview.show(activity);
    }

    /**
     * Does nothing when no match exists. The match is detached from its real parent, which may be
     * nested below source. The target's context must be an Activity, or the cast fails.
     */
    private static void move(final ViewGroup source, final LinearLayout target,
                             final String description) {
        final View view = find(source, description);
        if (view == null) return;
        ((ViewGroup) view.getParent()).removeView(view);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            -1, -2);
        params.topMargin = CarUi.dp((Activity) target.getContext(), 6);
        target.addView(view, params);
    }

}
