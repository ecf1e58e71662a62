/*
 * Makes pro forward clicks to stock, or makes it neither clickable nor focusable when stock is
 * null.
 */
package com.brarifen.pro;

import android.view.View;

final class VipSettingsLink {
    private VipSettingsLink() {}

    static void bind(View pro, View stock) {
        pro.setOnClickListener(stock == null ? null : v -> stock.performClick());
        pro.setClickable(stock != null);
        pro.setFocusable(stock != null);
    }
}
