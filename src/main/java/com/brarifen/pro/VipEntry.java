/*
 * Shows the OBD precheck help buttons only while VIP is locked. configure tags and hides them when
 * they are built, and update toggles the precheck on an existing page.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

final class VipEntry {
    /**
     * Other keys return untouched; the key becomes the view tag so update can find the button.
     */
    static void configure(Activity activity, String key, TextView button) {
        if (!key.equals("vehicle_obd_precheck") && !key.equals("card_obd_precheck")
                && !key.equals("vip_edition_obd_help") && !key.equals("vip_obd_help")) return;
        button.setTag(key);
        button.setVisibility(VipFeatureAccess.existingFeature(activity) ? View.GONE : View.VISIBLE);
    }

    /**
     * A null page does nothing, and only the view tagged "vehicle_obd_precheck" is toggled.
     */
    static void update(View page, boolean unlocked) {
        if (page == null) return;
        View precheck = page.findViewWithTag("vehicle_obd_precheck");
        if (precheck != null) precheck.setVisibility(unlocked ? View.GONE : View.VISIBLE);
    }
}
