/*
 * Opens the maintenance sheet on a bare activity and checks its first-run prompt. It then stores
 * an odometer correction and waits for the sheet's own ticker to rebuild it with the new reading
 * and tracking state.
 */
package com.brarifen.pro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceSheetTest {
    /** The text view whose text starts with text. */
    private static View find(View view, String text) {
        // Walks the view tree through Views.first for a TextView whose text begins with the given
        // prefix.
        return Views.first(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    @Test
    public void maintenanceSheetShowsLiveOdometerAndFollowsACorrection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Views.english(false);
        String model = MaintenanceStore.vehicle(activity);
        MaintenanceUi.Sheet sheet = new MaintenanceUi.Sheet(activity, model);
        sheet.show();
        Views.idle();
        assertNotNull(find(sheet.root, "Enter mileage to start"));

        MaintenanceStore.correct(activity, model, 125000);
        // Two 1600-long idles give the sheet's periodic check time to notice the correction and
        // rebuild.
        Views.idle(1600);
        Views.idle(1600);
        // The ticker sees the new reading, rebuilds the sheet and the new labels show it.
        assertNotNull(find(sheet.root, MaintenanceUi.number(activity, 125000) + " km"));
        assertNotNull(find(sheet.root, "Background tracking inactive"));
    }
}
