/*
 * Replaces a container's contents with the map settings panel; its change callback fetches
 * HereBridge each time and skips the refresh when none is available.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.widget.LinearLayout;

public final class SettingsBridge {

    /** Fills the target with the map settings panel; changes re-apply the map scheme. */
    public static void buildMapSettings(Activity activity, LinearLayout target) {
        if (activity == null || target == null) return;
        // Clearing first lets repeated calls rebuild rather than stack panels.
        target.removeAllViews();
        android.view.View panel = MapSettingsSupport.buildMapSettingsPanel(activity, () -> {
            HereBridge bridge = HereBridge.getInstance(activity);
            if (bridge != null) bridge.applyMapScheme();
        });
        target.addView(panel, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
