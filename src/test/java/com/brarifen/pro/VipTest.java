/*
 * Checks the VIP visuals by drawing them into bitmaps and reading pixels, which the native
 * graphics mode renders for real. Without the licence the plate editor asks for activation and
 * stored gauge styles are ignored. The arc shapes are told apart by counting empty pixels along
 * the arc's centre line with holes, and the glass lettering's colour and font indexes fall back to
 * 0 when unknown. arc and gauge give every drawing the same 200x200 canvas and 8 px red stroke so
 * results compare.
 */
package com.brarifen.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The editor opens on the demo car behind the licence: its action asks for activation. */
    @Test public void plateEditorOpensLocked() {
        PlateActivity activity = Robolectric.buildActivity(PlateActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertTrue(Views.first(root, VipDashboardSample.class) != null);
        Button action = (Button) Views.find(root, "vip_primary_action");
        // The expected label comes from CarUi.tr itself, so the check holds in either language.
        assertEquals(CarUi.tr(activity, "تفعيل VIP", "Activate VIP"), action.getText().toString());
    }

    /** Stored VIP styles stay unused without the licence: instruments keep their own colours. */
    @Test public void instrumentsStayPlainWithoutLicence() {
        context.getSharedPreferences("mycar_plate", Context.MODE_PRIVATE).edit()
                .putInt("vipGauge", 2).putInt("vipSpeed", 1).putInt("vipClock", 2)
                .putInt("vip_arc_shape", 2).commit();
        // The fallback colour comes back unchanged and the full-colour line reads 0 even with
        // styles stored.
        assertEquals(0xff123456, VipInstruments.color(context, 2, 0xff123456));
        assertEquals(0, FullColorSettings.line(context));
        // Rect 10 to 190 puts the centre at (100,100) with radius 90; starting at 180 degrees and
        // sweeping 180 clockwise draws the upper half, whose top is (100,10).
        Bitmap plain = arc((c, p) -> VipInstruments.nativeArc(new View(context), c,
                new RectF(10, 10, 190, 190), 180, 180, false, p));
        assertEquals(0, holes(plain));
        assertEquals(0xffff0000, plain.getPixel(100, 10));
    }

    /** Smooth fills the arc, sport leaves gaps between dashes, twin splits the track in two. */
    @Test public void gaugeArcShapes() {
        // Style 0 with shapes 1 to 3, then style 1 with shape 0.
        Bitmap smooth = gauge(0, 1), sport = gauge(0, 2), twin = gauge(0, 3), spectrum = gauge(1, 0);
        assertEquals(0, holes(smooth));
        assertTrue(holes(sport) > 10);
        // The twin track leaves the centre line at radius 90 empty, while radius 94, in the outer
        // half of the 8 px stroke, is red.
        assertEquals(0, twin.getPixel(100, 10));
        assertEquals(0xffff0000, twin.getPixel(100, 6));
        // A coloured style leaves the paint's red for the spectrum, starting at turquoise.
        assertEquals(0, holes(spectrum));
        // (10,98) sits just after the arc's start, so it takes the tint for 0.
        assertEquals(VipInstruments.tint(0f, 100), spectrum.getPixel(10, 98));
        assertNotEquals(spectrum.getPixel(10, 98), spectrum.getPixel(100, 10));
    }

    @Test public void glassLetteringColoursAndFonts() {
        assertEquals(0xffffffff, VipGlassLettering.color(VipGlassLettering.colorIndex(0)));
        assertEquals(0xff3366cc, VipGlassLettering.color(VipGlassLettering.colorIndex(0xff3366cc)));
        // An unknown colour falls back to index 0, and so does an out-of-range font index.
        assertEquals(0, VipGlassLettering.colorIndex(42));
        assertEquals(0, VipGlassLettering.fontIndex(VipGlassLettering.FONTS.length));
        VipGlassLettering lettering = new VipGlassLettering(context, " بدر ", 3, 0xff3366cc);
        assertFalse(lettering.isEmpty());
        Bitmap glass = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        lettering.draw(new Canvas(glass), new RectF(0, 0, 200, 80));
        int ink = 0;
        // More than 50 pixels exactly in the chosen colour shows the text was drawn in it.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 80; y++) if (glass.getPixel(x, y) == 0xff3366cc) ink++;
        assertTrue(ink > 50);
    }

    private interface Draw { void on(Canvas canvas, Paint paint); }

    private static Bitmap arc(Draw draw) {
        // A new bitmap is fully transparent, so any pixel left at 0 was never drawn.
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(0xffff0000);
        draw.on(new Canvas(bitmap), paint);
        return bitmap;
    }

    private static Bitmap gauge(int style, int shape) {
        return arc((c, p) -> VipInstruments.gaugeArc(c, 10, 10, 190, 190, 180, 180, false, p,
                style, 0f, 100, 100, shape));
    }

    /** Empty pixels on the arc's centre line from just past 180 to just before 360 degrees. */
    private static int holes(Bitmap bitmap) {
        int empty = 0;
        // Half-degree steps from 182 to 358 give 352 samples at radius 90, each rounded to the
        // nearest pixel.
        for (float a = 182; a < 358; a += .5f) {
            double r = Math.toRadians(a);
            if (bitmap.getPixel((int) Math.round(100 + 90 * Math.cos(r)),
                    (int) Math.round(100 + 90 * Math.sin(r))) == 0) empty++;
        }
        return empty;
    }
}
