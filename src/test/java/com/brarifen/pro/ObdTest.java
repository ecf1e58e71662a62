package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.brarifen.elm.ElmAdapterStandIn;
import com.prirato.core.EcuDiscovery;
import com.prirato.core.Elm;
import com.prirato.core.Obd;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** OBD-II against the ELM327 stand-in, reached over TCP as a Wi-Fi adapter is. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    private ElmAdapterStandIn adapter;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void plugIn() throws Exception {
        adapter = ElmAdapterStandIn.start(0);
        // The Wi-Fi form's settings, pointed at this machine.
        context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE).edit()
                .putString("host", InetAddress.getLoopbackAddress().getHostAddress())
                .putInt("port", adapter.port()).commit();
    }

    @After public void unplug() throws Exception { adapter.close(); }

    private ObdConnections.Factory wifi() {
        SharedPreferences settings = context.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        return () -> ObdConnections.wifi(settings.getString("host", ""), settings.getInt("port", 0));
    }

    @Test public void precheckInitialisesTheAdapterFindsTheProtocolAndTheVehicleAnswers() throws Exception {
        try (Elm elm = new Elm(wifi().open())) {
            assertEquals("ELM327 v1.5", elm.initialize());
            assertTrue(ObdReadCheck.vehicleResponds(elm));
            assertEquals("A6", elm.ask("ATDPN").trim());
            EcuDiscovery.INSTANCE.discover(elm, stage -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
            assertEquals(adapter.vehicle.vin, Obd.INSTANCE.vin(elm.ask("0902")));
            assertEquals("P0133", Obd.INSTANCE.readDtcs(elm.ask("03"), 3, true).getCodes().get(0).getCode());
        }
    }

    @Test public void repliesDecodeWithCanHeadersAndWithoutSpaces() {
        String vin = "7E810144902014A5444\r7E8214B423230553939\r7E82233313233343536";
        assertEquals("JTDKB20U993123456", Obd.INSTANCE.vin(vin));
        assertEquals(1726.0, Obd.INSTANCE.value(0x0C, Obd.INSTANCE.payload("7E8 04 41 0C 1A F8", 0x41, 0x0C)), 0);
        assertEquals(com.prirato.core.ReplyStatus.ACKNOWLEDGED, com.prirato.core.ElmReplies.INSTANCE.status("ATE0\rOK\r\r", null));
    }
}
