package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarUiTest {
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog openDatePanel(Activity activity, long day) {
        ReminderCalendar.show(activity, CarUi.tr(activity, "الفحص الدوري", "Periodic inspection"), day, picked -> { });
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void reminderDatePanelIsArabicByDefaultAndEnglishWithLangEn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2026, Calendar.NOVEMBER, 26, 12, 0);

        View arabic = openDatePanel(activity, day.getTimeInMillis()).getWindow().getDecorView();
        assertNotNull(find(arabic, "الفحص الدوري"));
        assertNotNull(find(arabic, "اعتماد التاريخ"));
        assertNull(find(arabic, "Apply date"));
        // Arabic pages run right to left, and their numbers take Arabic-Indic digits.
        assertEquals(View.LAYOUT_DIRECTION_RTL, CarUi.column(activity).getLayoutDirection());
        assertEquals("٢٠٢٦", ReminderCalendar.digits(activity, 2026));

        activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit().putString("lang", "en").commit();
        View english = openDatePanel(activity, day.getTimeInMillis()).getWindow().getDecorView();
        assertNotNull(find(english, "Periodic inspection"));
        assertNotNull(find(english, "Apply date"));
        assertNotNull(find(english, "November 26, 2026"));
        assertNull(find(english, "اعتماد التاريخ"));
        assertEquals(View.LAYOUT_DIRECTION_LTR, CarUi.column(activity).getLayoutDirection());
    }
}
