/*
 * Decides VIP access by asking CarLicense.active, and runs either the requested action or the
 * activation flow depending on the answer. existingFeature and unlocked always agree.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;

final class VipFeatureAccess {
    private VipFeatureAccess() {}

    static boolean existingFeature(Context context) {
        return unlocked(context);
    }

    /** Runs the action when VIP is unlocked, otherwise the activation flow. */
    static void open(Activity activity, Runnable action, Runnable showActivation) {
        if (unlocked(activity)) action.run();
        else showActivation.run();
    }

    static boolean unlocked(Context context) {
        return CarLicense.active(context);
    }
}
