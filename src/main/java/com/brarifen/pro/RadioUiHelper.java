/*
 * Exposes the internet and local-files source keys and opens the audio center from an activity.
 */
package com.brarifen.pro;

import android.app.Activity;

/** Opens the audio center. */
public final class RadioUiHelper {
    public static final String SRC_INTERNET = "internet";
    public static final String SRC_LOCAL = "local_files";

    public static void showRadioDialog(Activity a) {
        AudioCenter.show(a);
    }
}
