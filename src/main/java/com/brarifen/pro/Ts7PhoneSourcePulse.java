/*
 * While resumed, re-checks the TS7 phone connection every 3 s on the main thread. A non-null
 * context means the loop is running. pause clears the context and the pending run, so the loop
 * stops.
 */
package com.brarifen.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

final class Ts7PhoneSourcePulse implements Runnable {
    private static final Ts7PhoneSourcePulse PULSE = new Ts7PhoneSourcePulse();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Context context;

    private Ts7PhoneSourcePulse() { }

    static void resume(Context host) {
        if (!SideSwipeControls.usesTs7Panel()) return;
        // Pausing first ensures that a second resume does not start a second polling chain.
        pause();
        context = host.getApplicationContext();
        Ts7PhoneSource.refresh(context);
        schedule();
    }

    static void pause() {
        if (context != null) {
            context = null;
            MAIN.removeCallbacks(PULSE);
        }
    }

    private static void schedule() { MAIN.postDelayed(PULSE, 3_000L); }

    @Override public void run() {
        Context current = context;
        if (current != null) {
            // With media turned off, the check is skipped but the loop keeps rescheduling.
            if (MediaPreference.enabled(current)) Ts7PhoneSource.sample(current);
            schedule();
        }
    }
}
