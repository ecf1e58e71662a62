/*
 * Exercises the dashboard cards under Robolectric with native graphics. The tests check which card
 * kind each placement slot shows once a header widget takes the clock or the weather, and how
 * hidden card backgrounds change layout and drawing. They also cover the bundled football
 * fixtures, what the sensor card's draw returns with and without its setting, and that settings
 * rows and pickers save the user's taps. Preferences come from UnifiedSettings.prefs for an
 * activity that each test instance builds anew.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = UnifiedSettings.prefs(activity);

    @Test
    public void headerWidgetTakesItsKindOutOfTheCards() {
        // The sport placement string lists the slots in order, and the reads below show slot 0
        // holding clock and slot 1 holding weather.
        prefs.edit().putString("style", "sport").putString("card_placement_sport", "on,clock,weather,team,driving,9").commit();
        CardPlacement.Layout layout = CardPlacement.current(activity);
        assertFalse(ClockWeatherUi.headerChosen(activity));
        assertEquals("clock", CardPlacement.visible(activity, layout, 0));

        // Choosing clock for the header makes swapped() true and empties slot 0 to NONE, while
        // slot 1 still shows weather.
        prefs.edit().putString(ClockWeatherUi.headerKey(activity), "clock").commit();
        assertTrue(ClockWeatherUi.swapped(activity));
        assertEquals(CardPlacement.NONE, CardPlacement.visible(activity, layout, 0));
        assertEquals("weather", CardPlacement.visible(activity, layout, 1));
        // With the weather in the header the weather card is the one that steps aside.
        prefs.edit().putString(ClockWeatherUi.headerKey(activity), "weather").commit();
        assertFalse(ClockWeatherUi.swapped(activity));
        assertEquals(CardPlacement.NONE, CardPlacement.visible(activity, layout, 1));
    }

    @Test
    public void hiddenBackgroundLeavesTheCardBareAndNeedsThePlacement() {
        View view = new View(activity);
        SharedPreferences store = activity.getSharedPreferences(CardBackground.STORE, Context.MODE_PRIVATE);
        // Hiding only the driving background leaves layout returning null. Once dhikr is hidden as
        // well, shown for "full" turns false and layout returns a value.
        CardBackground.saveVisibility(store, "driving", false);
        assertNull(CardBackground.layout(view, null));
        CardBackground.saveVisibility(store, "dhikr", false);
        assertFalse(CardBackground.shown(activity, "full"));
        assertNotNull(CardBackground.layout(view, null));

        // After these saves, the next card's surface leaves the centre pixel fully transparent,
        // while the weather card's surface paints it.
        assertEquals(0, Color.alpha(surface(view, "next")));
        assertTrue(Color.alpha(surface(view, "weather")) > 0);
    }

    /**
     * Draws one kind's card surface into a 120×80 bitmap and returns the centre pixel (60, 40).
     * end() sits in finally, so every begin is paired even if draw throws.
     */
    private static int surface(View view, String kind) {
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        CardBackground.begin(view, canvas, kind);
        try { CardSurfaces.draw(view, canvas, new RectF(0, 0, 120, 80)); } finally { CardBackground.end(); }
        return bitmap.getPixel(60, 40);
    }

    @Test
    public void matchCardReadsEveryBundledFixture() {
        // 13 is the number of bundled fixtures, so any change to the bundled data changes this
        // count.
        assertEquals(13, FootballClubs.fixtures(activity).size());
        assertTrue(FootballClubs.leagueKeys(activity, null).contains("Al Hilal"));
    }

    @Test
    public void sensorCardWaitsWithoutAnAdapterAndStepsAsideWhenOff() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        RectF rect = new RectF(0, 0, 300, 200);
        assertFalse(ObdCardPanel.connected());
        // With no adapter connected, draw still returns true and the card keeps its place. Setting
        // obd_sensor_card to false makes draw return false.
        assertTrue(SensorCard.draw(new View(activity), canvas, rect));
        prefs.edit().putBoolean("obd_sensor_card", false).commit();
        assertFalse(SensorCard.draw(new View(activity), canvas, rect));
    }

    @Test
    public void settingsRowsSave() {
        ClockWeatherUi.show(activity, true);
        tap("clock_seconds", 0);
        tap("header_clock_weather", 0);
        assertTrue(prefs.getBoolean("clock_seconds", false));
        assertTrue(prefs.getBoolean(ClockWeatherUi.SWAPPED, false));

        LinearLayout cards = CarUi.column(activity);
        CardAppearanceSettings.add(activity, cards);
        find(cards, CardSurfaces.OPACITY + "_2").performClick();
        assertEquals("dark", prefs.getString(CardSurfaces.OPACITY, ""));

        // A one-element array lets the lambda hand back the picker's result, because a captured
        // local must be effectively final.
        Set<Integer>[] saved = new Set[1];
        new SensorCardPicker(activity, new LinkedHashSet<>(Arrays.asList(5)), SensorCard.DEFINITIONS.keySet(),
                chosen -> saved[0] = chosen).show();
        tap("sensor_pin_47", 0);
        tap("sensor_pins_save", 0);
        // The comparison uses iteration order, so the preselected pin 5 must stay ahead of the
        // newly tapped 47.
        assertEquals(Arrays.asList(5, 47), Arrays.asList(saved[0].toArray()));

        TeamCardEditor.show(activity, null);
        // Mode tab 1 is TeamSchedule.MULTIPLE, and the saved selection holds the tapped club
        // together with one already selected, two in all.
        tap("team_mode_1", 0);
        tap("team_club_Al Nassr", 0);
        tap("team_card_save", 0);
        assertEquals(TeamSchedule.MULTIPLE, TeamSchedule.mode(activity));
        assertEquals(new HashSet<>(Arrays.asList("Al Hilal", "Al Nassr")), TeamSchedule.selected(activity));
    }
}
