/*
 * Exercises the OBD-II screens and session against ElmAdapterStandIn, reached over TCP on the
 * loopback address as a Wi-Fi adapter would be. Each test starts the adapter and writes its host
 * and port into the mycar_obd preferences, which the Wi-Fi connect form reads back;
 * connectOverWifi then drives the adapter picker and form that the previous click opened. UI tests
 * poll with await for text written once the connection and queries finish, and the last test
 * checks the reply decoders directly, without any adapter.
 */
package com.brarifen.pro;

import static com.brarifen.pro.Views.await;
import static com.brarifen.pro.Views.find;
import static com.brarifen.pro.Views.idle;
import static com.brarifen.pro.Views.in;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarifen.elm.ElmAdapterStandIn;
import com.prirato.core.Obd;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** OBD-II against the ELM327 stand-in, reached over TCP as a Wi-Fi adapter is. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    /**
     * Closed after each test.
     */
    private ElmAdapterStandIn adapter;
    private Activity activity;

    @Before public void plugIn() throws Exception {
        // Started with 0; port() then gives the port the form and session must connect to.
        adapter = ElmAdapterStandIn.start(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Views.english(false);
        // The Wi-Fi form's settings, pointed at this machine.
        activity.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE).edit()
                .putString("host", InetAddress.getLoopbackAddress().getHostAddress())
                .putInt("port", adapter.port()).commit();
    }

    @After public void unplug() throws Exception { adapter.close(); }

    /** Picks Wi-Fi in the adapter picker that the last click opened and connects with the saved address. */
    private void connectOverWifi() {
        // Idling lets the picker dialog opened by the last click appear before it is fetched.
        idle();
        in(ShadowDialog.getLatestDialog(), "obd_method_wifi").performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The form must come prefilled with the saved port; connect then uses the saved host and
        // port.
        assertEquals(String.valueOf(adapter.port()), ((EditText) in(form, "obd_wifi_port")).getText().toString());
        in(form, "obd_wifi_connect").performClick();
    }

    @Test public void precheckFindsTheProtocolAndReportsThatTheVehicleAnswers() throws Exception {
        ObdPrecheck.show(activity);
        Dialog precheck = ShadowDialog.getLatestDialog();
        TextView status = (TextView) in(precheck, "obd_precheck_status");
        in(precheck, "obd_precheck_start").performClick();
        connectOverWifi();
        // The status reads Testing while the check runs; once it changes the text must report a
        // pass, and it is printed if it does not.
        await(() -> !status.getText().toString().startsWith("Testing"));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connection passed"));
    }

    @Test public void healthPreviewShowsTheVinAndAReadingFromTheVehicle() throws Exception {
        // settingsEntry adds its entry to this bare layout, which takes the settings screen's
        // place so the entry can be clicked.
        LinearLayout settings = new LinearLayout(activity);
        VehicleHealthDashboard.settingsEntry(activity, settings, "");
        find(settings, "vehicle_health_dashboard").performClick();
        Dialog health = ShadowDialog.getLatestDialog();
        in(health, "health_retrieve_vin").performClick();
        connectOverWifi();
        TextView vin = (TextView) in(health, "health_vin");
        // The VIN text is filled only after connecting and querying finish, so the test polls for
        // the adapter vehicle's VIN.
        await(() -> vin.getText().toString().contains(adapter.vehicle.vin));
        assertTrue(vin.getText().toString(), vin.getText().toString().contains(adapter.vehicle.vin));
        // The first reading the preview asks for is the coolant temperature.
        String coolant = valueOf((ViewGroup) in(health, "health_gauge_5"));
        // The value must read 70 to 90 °C, the range the pattern allows.
        assertTrue(coolant, coolant.matches("(7\\d|8\\d|90) °C"));
    }

    private static String valueOf(ViewGroup tile) {
        // The tile's second child holds the arc and the value text.
        ViewGroup layer = (ViewGroup) tile.getChildAt(1);
        return ((TextView) layer.getChildAt(1)).getText().toString();
    }

    @Test public void sessionStopsAtTheLicenceCheckBeforeOpeningTheAdapter() throws Exception {
        AtomicBoolean opened = new AtomicBoolean();
        // The listener ignores every message; only the session's flags and whether the supplier
        // ran are checked.
        ObdSession session = new ObdSession(activity, (kind, title, text) -> { });
        session.connect(() -> {
            opened.set(true);
            return ObdConnections.wifi(InetAddress.getLoopbackAddress().getHostAddress(), adapter.port());
        });
        // A fixed pause, since nothing signals that the session stopped at the licence check; by
        // then the supplier must still not have run.
        Thread.sleep(300);
        assertFalse(opened.get());
        assertFalse(session.connected || session.busy);
        session.close();
    }

    @Test public void repliesDecodeWithCanHeadersAndWithoutSpaces() {
        // Three lines headed 7E8 with frame indices 10, 21 and 22; their payloads are joined into
        // the 17-character VIN.
        String vin = "7E810144902014A5444\r7E8214B423230553939\r7E82233313233343536";
        assertEquals("JTDKB20U993123456", Obd.INSTANCE.vin(vin));
        // After header 7E8, length 04, mode 41 and PID 0C, the payload is 1A F8, which is 6904; a
        // quarter of that is the asserted 1726.
        assertEquals(1726.0, Obd.INSTANCE.value(0x0C, Obd.INSTANCE.payload("7E8 04 41 0C 1A F8", 0x41, 0x0C)), 0);
        // The echoed command followed by OK counts as acknowledged.
        assertEquals(com.prirato.core.ReplyStatus.ACKNOWLEDGED, com.prirato.core.ElmReplies.INSTANCE.status("ATE0\rOK\r\r", null));
        // Past sixteen lines the adapter's line index wraps from F back to 0 within the same reply.
        StringBuilder wrapped = new StringBuilder("07B\r");
        for (int line = 0; line < 18; line++)
            wrapped.append(Integer.toHexString(line % 16).toUpperCase()).append(line == 0 ? ": 43 3C" : ": 01 01").append(" 01 01 01 01 01\r");
        java.util.List<java.util.List<Integer>> messages = Obd.INSTANCE.messages(wrapped.toString());
        assertEquals(1, messages.size());
        assertEquals(0x7B, messages.get(0).size());
    }
}
