/*
 * Adds a short guidance line at the top of some settings tabs. apply() picks an escaped-text and
 * English pair for tabs 1, 3 and 4 and hands it to hint(); any other tab adds nothing.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SettingsGuidance {
    /**
     * The order of appends decides where the hint sits, so call this before the tab's other rows
     * are added to the container.
     */
    static void apply(Activity activity, LinearLayout container, int activeTab) {
        if (activeTab == 1) {
            hint(activity, container,
                    "\u0627\u062e\u062a\u0631 \u0634\u0643\u0644 \u0627\u0644\u0639\u0631\u0636 \u0623\u0648\u0644\u064b\u0627. \u0645\u0635\u062f\u0631 \u0627\u0644\u0645\u0648\u0642\u0639 \u0648\u0627\u0644\u0645\u062f\u064a\u0646\u0629 \u0628\u0627\u0644\u0623\u0633\u0641\u0644 \u064a\u062d\u062f\u062f\u0627\u0646 \u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0637\u0642\u0633 \u0648\u0627\u0644\u0635\u0644\u0627\u0629.",
                    "Choose the display style first. Location source and city below determine weather and prayer data.");
        } else if (activeTab == 3) {
            hint(activity, container,
                    "\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u0644\u0627\u062d\u0629 \u064a\u062d\u062f\u062f \u0623\u064a\u0646 \u062a\u0641\u062a\u062d \u0627\u0644\u0648\u062c\u0647\u0629. \u062e\u064a\u0627\u0631\u0627\u062a \u0627\u0644\u062a\u0646\u0628\u064a\u0647 \u062a\u062e\u0635 \u062d\u062f \u0627\u0644\u0637\u0631\u064a\u0642 \u0639\u0646\u062f \u062a\u0648\u0641\u0631 \u0628\u064a\u0627\u0646\u0627\u062a\u0647.",
                    "Navigation app controls where destinations open. Road alerts use available posted-limit data.");
        } else if (activeTab == 4) {
            hint(activity, container,
                    "\u0627\u062e\u062a\u064a\u0627\u0631 \u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0648\u0627\u0644\u0628\u0644\u0648\u062a\u0648\u062b \u0645\u062d\u0641\u0648\u0638 \u0647\u0646\u0627. \u0632\u0631 \u0627\u0644\u0647\u0627\u062a\u0641 \u0641\u064a \u0627\u0644\u0648\u0627\u062c\u0647\u0629 \u064a\u0641\u062a\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0627\u0644\u0645\u062d\u062f\u062f \u0645\u0628\u0627\u0634\u0631\u0629.",
                    "Phone and Bluetooth choices are saved here. The dashboard phone button opens the selected app directly.");
        }
    }

    /**
     * Both strings go to CarUi.tr, and the returned text is styled at size 14 in the SUB colour.
     */
    static void hint(Activity activity, LinearLayout content, String arabic,
            String english) {
        TextView text = UnifiedSettings.text(activity,
                CarUi.tr(activity, arabic, english), 14, false);
        text.setTextColor(CarUi.color("SUB", 0xffa9bec4));
        // 4dp above and 12dp below separate the hint from the rows that follow.
        text.setPadding(0, CarUi.dp(activity, 4.0F), 0, CarUi.dp(activity, 12.0F));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the hint spans the container and wraps
        // to its line count.
        content.addView(text, new LinearLayout.LayoutParams(-1, -2));
    }
}
