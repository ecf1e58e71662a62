/*
 * The music library as the user opens it: AudioCenter's player dialog (device, USB and internet
 * tabs) opened on a file tab. One dialog at a time; AudioCenter.session points at it while it
 * shows.
 */
package com.brarifen.pro;

import android.app.Activity;

import java.lang.ref.WeakReference;

final class UsbLibraryUi {
    private UsbLibraryUi() {
    }

    /** Opens on the file tab last used (USB when audio_tab is 1, device otherwise). */
    static void open(Activity activity) {
        close();
        AudioCenter.Session session = new AudioCenter.Session(activity);
        session.tab = AudioCenter.prefs(activity).getInt("audio_tab", 0) == 1 ? 1 : 0;
        AudioCenter.session = new WeakReference<>(session);
        session.show();
    }

    static void close() {
        AudioCenter.Session open = AudioCenter.session.get();
        if (open != null) open.dialog.dismiss();
    }

    /** Rebuilds the open dialog's rows from the changed library. */
    static void changed() {
        AudioCenter.Session open = AudioCenter.session.get();
        if (open != null && open.dialog.isShowing()) open.list();
    }
}
