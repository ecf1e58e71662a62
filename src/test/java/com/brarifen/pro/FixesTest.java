package com.brarifen.pro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FixesTest {
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void maintenanceSheetShowsLiveOdometerAndFollowsACorrection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit().putString("lang", "en").commit();
        String model = Maintenance258.vehicle(activity);
        Maintenance258Ui.Sheet sheet = new Maintenance258Ui.Sheet(activity, model);
        sheet.show();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(sheet.root, "Enter mileage to start"));

        Maintenance258.correct(activity, model, 125000);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The ticker sees the new reading, rebuilds the sheet and the new labels show it.
        assertNotNull(find(sheet.root, Maintenance258Ui.number(activity, 125000) + " km"));
        assertNotNull(find(sheet.root, "Background tracking inactive"));
    }
}
