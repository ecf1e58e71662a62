/*
 * Checks the app's decision code with small inputs: road matching by position and heading,
 * posted-limit parsing and the overspeed gate, version comparison, update records, the prayer
 * audio dialog's draft and save, and a personal reminder going from alarm to notification to
 * snooze. Each test builds its own objects. The update and reminder tests rely on stored state in
 * the application context, in the order of their calls.
 */
package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogicTest {
    /** Two directions of one road with different posted limits, as the road parser builds them. */
    private static List<RoadMatchPolicy.Segment> road(String forward, String backward) {
        // Both segments use the same two points in opposite orders, so only the heading tells them
        // apart. posted gets true for the forward way and false for the backward one, each reading
        // its own maxspeed tag.
        return Arrays.asList(
                new RoadMatchPolicy.Segment(24.7000, 46.6700, 24.7100, 46.6700,
                        OsmLimits.posted(Collections.singletonMap("maxspeed", forward), true), "A"),
                new RoadMatchPolicy.Segment(24.7100, 46.6700, 24.7000, 46.6700,
                        OsmLimits.posted(Collections.singletonMap("maxspeed", backward), false), "A"));
    }

    @Test
    public void roadMatchYieldsTheLimitOfTheDirectionDriven() {
        RoadMatchPolicy matcher = new RoadMatchPolicy();
        List<RoadMatchPolicy.Segment> segments = road("120", "50 mph");
        // 5 m east of the road, heading north at 90 km/h: the northbound segment's 120.
        RoadMatchPolicy.Segment north = matcher.match(segments, 24.7050, 46.67005, 8, 0, 1, 2f, 90);
        assertEquals(120, north.limit);
        assertEquals("A", north.road);
        // Southbound, a fresh matcher gives the other direction, in km/h.
        assertEquals(80, new RoadMatchPolicy().match(segments, 24.7050, 46.67005, 8, 0, 1, 181f, 90).limit);
        // 300 m off the road nothing matches.
        assertNull(matcher.match(segments, 24.7050, 46.6730, 8, 0, 2, 2f, 90));
    }

    @Test
    public void aNewRoadReplacesTheMatchedOneOnlyWhenSeenTwice() {
        RoadMatchPolicy matcher = new RoadMatchPolicy();
        // B lies 0.00009° east of A, about 9 m, so a fix on B is still within reach of A.
        RoadMatchPolicy.Segment a = new RoadMatchPolicy.Segment(24.70, 46.67, 24.71, 46.67, 80, "A");
        RoadMatchPolicy.Segment b = new RoadMatchPolicy.Segment(24.70, 46.67009, 24.71, 46.67009, 60, "B");
        List<RoadMatchPolicy.Segment> both = Arrays.asList(a, b);
        // The first fix sits on A; the timestamp argument rises by 1,000,000,000 per call.
        assertSame(a, matcher.match(both, 24.705, 46.67, 5, 0, 1_000_000_000L, 0f, 60));
        // Closer to B now, but A is still within reach: kept once, switched on the second fix.
        assertSame(a, matcher.match(both, 24.705, 46.67009, 5, 0, 2_000_000_000L, 0f, 60));
        // A second fix in a row nearer B makes the switch.
        assertSame(b, matcher.match(both, 24.705, 46.67009, 5, 0, 3_000_000_000L, 0f, 60));
    }

    @Test
    public void postedLimitsAndOverspeedGate() {
        // limit gives -1 where no number is posted, as for the word none or a zone tag like
        // SA:urban. Of several values split by ';', the first, 80, is taken.
        assertEquals(-1, RoadAlertPolicy.limit("none"));
        assertEquals(-1, RoadAlertPolicy.limit("SA:urban"));
        assertEquals(80, RoadAlertPolicy.limit("80;100"));
        // A conditional limit next to maxspeed makes posted give -1 rather than the plain 100.
        assertEquals(-1, OsmLimits.posted(java.util.Map.of("maxspeed", "100",
                "maxspeed:conditional", "80 @ (wet)"), true));
        assertEquals(4.5f, RoadAlertPolicy.tolerance(4, 90), 0.001f);
        // The gate keeps its state between calls; the fifth argument is a rising time in ms.
        RoadAlertPolicy.Gate gate = new RoadAlertPolicy.Gate();
        float tolerance = RoadAlertPolicy.tolerance(1, 90);
        // 95 against 90 plus tolerance is over the limit; the calls at 0 and 1000 only start the
        // timing.
        assertFalse(gate.update(95, 90, tolerance, 0, 0, true));
        assertFalse(gate.update(95, 90, tolerance, 0, 1000, true));
        // Confirmed after 1.8 s of excess: one beep, then quiet until the repeat interval.
        assertTrue(gate.update(95, 90, tolerance, 0, 1800, true));
        assertTrue(gate.active);
        // There is no beep at 3000; the next one comes by 5600, 3.8 s after the first.
        assertFalse(gate.update(95, 90, tolerance, 0, 3000, true));
        assertTrue(gate.update(95, 90, tolerance, 0, 5600, true));
        // Visual-only mode never beeps; within tolerance ends the overspeed.
        assertFalse(gate.update(92, 90, tolerance, 1, 9000, true));
        assertFalse(gate.active);
    }

    @Test
    public void releaseVersionsCompareByNumber() {
        // Parts compare as numbers: 10 > 9, where a text compare would put 2.10 below 2.9. A
        // missing part equals 0, an empty string ranks lowest, and v1.2-beta still ranks above
        // 1.1.9.
        assertTrue(ReleaseVersion.compare("2.10", "2.9") > 0);
        assertEquals(0, ReleaseVersion.compare("2.1", "2.1.0"));
        assertTrue(ReleaseVersion.compare("", "1.0") < 0);
        assertTrue(ReleaseVersion.compare("v1.2-beta", "1.1.9") > 0);
    }

    /**
     * Builds a release list with one entry whose version is also latest, with a download path,
     * size 1024 and the given hash.
     */
    private static JSONObject releases(String latest, String sha256) throws JSONException {
        return new JSONObject().put("latest", latest).put("releases", new JSONArray().put(
                new JSONObject().put("version", latest).put("url", "/downloads/MyCar-" + latest + ".apk")
                        .put("bytes", 1024).put("sha256", sha256)));
    }

    @Test
    public void updateCheckRecordsThePublishedReleaseAndComparesItWithTheInstalledOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 64 hex characters, the length of a SHA-256 digest written in hex.
        String hash = "ab".repeat(32);
        // 1.0.0 is what installed reports in the test build.
        assertEquals("1.0.0", ReleaseUpdates.installed(context));
        ReleaseUpdates.record(context, releases("1.10", hash));
        // 1.10 ranks above 1.0.0, and record also stamps a nonzero checked time.
        assertTrue(ReleaseUpdates.newer(context));
        assertTrue(ReleaseUpdates.state(context).getLong("checked", 0) > 0);
        // The download reads the recorded release back.
        assertEquals("1.10", UpdateDownload.release(context).getString("version"));
        // A list whose release has no valid hash is refused and leaves the state as it was.
        try {
            ReleaseUpdates.record(context, releases("2.0", "xyz"));
            throw new AssertionError("accepted a release without a hash");
        } catch (JSONException expected) {
            assertEquals("1.10", ReleaseUpdates.state(context).getString("latest", ""));
        }
        // An older published release is not offered.
        ReleaseUpdates.record(context, releases("0.9.5", hash));
        assertFalse(ReleaseUpdates.newer(context));
        try {
            UpdateDownload.release(context);
            throw new AssertionError("offered an older release");
        } catch (java.io.IOException expected) { }
    }

    @Test
    public void prayerAudioDialogOpensAndSavesItsDraft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The page is a plain column on a bare activity; PrayerSound.settings adds the row whose
        // tag opens the dialog.
        LinearLayout page = CarUi.column(activity);
        PrayerSound.settings(activity, page);
        SystemUpdateOrder.find(page, "prayer_audio_settings").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        ((Switch) root.findViewWithTag("prayer_audio_adhan_on")).setChecked(true);
        // Clicking prayer 2 drops it from the draft; after Save the options exclude index 2 and
        // keep index 0.
        root.findViewWithTag("prayer_audio_prayer_2").performClick();
        // Nothing is stored before Save.
        assertFalse(new PrayerVoices.Options(activity).adhanOn);
        root.findViewWithTag("prayer_audio_save").performClick();
        assertFalse(dialog.isShowing());
        PrayerVoices.Options saved = new PrayerVoices.Options(activity);
        assertTrue(saved.adhanOn);
        assertFalse(saved.includes(2));
        assertTrue(saved.includes(0));
        // Prayer 0's adhan resolves to this asset path.
        assertEquals("prayer-audio/makkah_fajr_short.wav", saved.adhanAsset(0));
    }

    @Test
    public void personalReminderIsScheduledAndComesDue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 1200 ms ahead, so the real sleep below passes it by 100 ms.
        long when = System.currentTimeMillis() + 1200;
        // The text has surrounding spaces, and the due check below expects it trimmed.
        PersonalReminders.Entry entry = PersonalReminders.add(context, " Renew licence ", when);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        assertEquals(when, alarms.getNextScheduledAlarm().getTriggerAtMs());
        // Not due until its time has passed.
        assertNull(PersonalReminders.due(context));
        Thread.sleep(1300);
        // The alarm's broadcast reaches the receiver, which posts the reminder.
        new VehicleReminders().onReceive(context, new Intent(PersonalReminders.ACTION));
        assertEquals("Renew licence", PersonalReminders.due(context).text);
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
        // Snoozed, it leaves the banner for an hour and its notification goes.
        PersonalReminders.resolve(context, entry.id, true);
        assertNull(PersonalReminders.due(context));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        assertTrue(PersonalReminders.entries(context).get(0).when > System.currentTimeMillis() + 59 * 60_000L);
    }
}
