/*
 * Hides or shows the status and navigation bars on activity and dialog windows. Bars are hidden
 * only when the stored preference allows it and the activity is not in multi-window mode. On API
 * 30 and above it uses the window's insets controller. It falls back to the older system-UI
 * visibility flags when that controller is absent or the API is older.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class SystemBars {
    static final String KEY = "screen_balance_hide_system_bars";
    /**
     * Together these legacy flags hide both bars, let a swipe reveal them temporarily, and lay
     * content out as if the bars were gone.
     */
    private static final int FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private SystemBars() {}

    static void apply(Activity activity) {
        // Multi-window mode always forces the bars visible, whatever the preference says.
        apply(activity.getWindow(), hidden(activity) && !activity.isInMultiWindowMode());
    }

    private static void apply(Window w, boolean h) {
        if (w == null) return;
        View d = w.getDecorView();
        if (!h) {
            // FLAG_FULLSCREEN is cleared only when showing, so a flag left on the window cannot
            // keep the status bar hidden.
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 30 && Modern.apply(w, h)) return;
        int old = d.getSystemUiVisibility();
        // Only the FLAGS bits change and any other bits in old are kept; hiding ORs all of FLAGS
        // in, while showing leaves just the other bits.
        int next = (old & ~FLAGS) | (h ? FLAGS : 0);
        if (old != next) d.setSystemUiVisibility(next);
    }

    static void applyDialog(Activity activity, Dialog dialog) {
        // A dialog has its own window, so it needs its own call to match the activity.
        apply(dialog.getWindow(), hidden(activity) && !activity.isInMultiWindowMode());
    }

    static boolean hidden(Context c) {
        // Defaults to true, so the bars are hidden until the preference is stored as false.
        return c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getBoolean(KEY, true);
    }

    private static final class Modern {
        static boolean apply(Window w, boolean h) {
            WindowInsetsController c = w.getInsetsController();
            // Returning false sends the caller to the legacy flag path.
            if (c == null) return false;
            int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (h) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(bars);
            } else {
                // Clear legacy immersive flags before restoring bars.
                View d = w.getDecorView();
                int old = d.getSystemUiVisibility();
                if ((old & FLAGS) != 0) d.setSystemUiVisibility(old & ~FLAGS);
                c.show(bars);
            }
            return true;
        }
    }
}
