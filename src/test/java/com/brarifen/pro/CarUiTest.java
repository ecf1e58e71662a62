/*
 * Checks under Robolectric that the reminder date panel from ReminderCalendar.show follows the app
 * language. By default it shows Arabic labels, lays out right to left and writes numbers in
 * Arabic-Indic digits. After Views.english(false) it shows English labels and an English long
 * date, and lays out left to right.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.labelled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CarUiTest {
    private static Dialog openDatePanel(Activity activity, long day) {
        ReminderCalendar.show(activity, CarUi.tr(activity, "الفحص الدوري", "Periodic inspection"), day, picked -> { });
        // The show call only posts its work, so idle() runs the main looper until the dialog is up
        // before getLatestDialog reads it back.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void reminderDatePanelIsArabicByDefaultAndEnglishWithLangEn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar day = Calendar.getInstance();
        // clear() wipes the fields getInstance filled in, including seconds and milliseconds, so
        // the millis passed on are exactly noon on 26 November 2026 in the default zone.
        day.clear();
        day.set(2026, Calendar.NOVEMBER, 26, 12, 0);

        View arabic = openDatePanel(activity, day.getTimeInMillis()).getWindow().getDecorView();
        assertNotNull(labelled(arabic, "الفحص الدوري"));
        assertNotNull(labelled(arabic, "اعتماد التاريخ"));
        assertNull(labelled(arabic, "Apply date"));
        // Arabic pages run right to left, and their numbers take Arabic-Indic digits.
        assertEquals(View.LAYOUT_DIRECTION_RTL, CarUi.column(activity).getLayoutDirection());
        assertEquals("٢٠٢٦", ReminderCalendar.digits(activity, 2026));

        Views.english(false);
        // getLatestDialog returns the most recently opened panel, so the same activity can open a
        // second, English panel after the Arabic one.
        View english = openDatePanel(activity, day.getTimeInMillis()).getWindow().getDecorView();
        assertNotNull(labelled(english, "Periodic inspection"));
        assertNotNull(labelled(english, "Apply date"));
        // The English panel writes the picked day as a long date, built here from the same millis
        // as the Arabic panel.
        assertNotNull(labelled(english, "November 26, 2026"));
        assertNull(labelled(english, "اعتماد التاريخ"));
        assertEquals(View.LAYOUT_DIRECTION_LTR, CarUi.column(activity).getLayoutDirection());
    }
}
