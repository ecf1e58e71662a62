/*
 * Draws an onboarding mock-up on a fixed 600 by 410 artboard, stretched to the view's width and
 * fitted vertically. What it draws is set by the step and optional style given at construction: a
 * vehicle and brand showcase for step 1, a location grid for step 4, a dashboard for other
 * non-zero steps or any override, and a welcome image otherwise. Bitmaps and the clock preview are
 * prepared once in the constructor.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.lang.reflect.Field;

public final class OnboardingPreview extends View {
    /**
     * Shared by every helper and by onDraw; each draw leaves shader, style or stroke settings
     * behind, so each helper sets what it needs instead of relying on earlier state.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rf = new RectF();
    private final SharedPreferences sp;
    private final int step;
    private final String override;
    private final ReadyThemePreview ready;
    private final ClockChoicePreview clock;
    /**
     * road is loaded for every step, but car and badge only for step 1; they stay null otherwise,
     * which the bitmap helper treats as nothing to draw.
     */
    private Bitmap road, car, badge;

    OnboardingPreview(Context c, int step, String override) {
        super(c);
        ready = new ReadyThemePreview(c, Color.WHITE);
        this.step = step;
        this.override = override;
        sp = c.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        clock = new ClockChoicePreview(c, sp.getString("clock_style", "native"));
        clock.layout(0, 0, 180, 160);
        road = Assets.road(c);
        if (step == 1) {
            // The vehicle asset is used only once a brand was chosen; a null car makes step 1 fall
            // back to the shared welcome image.
            car = sp.getBoolean("startup_brand_selected", false)
                    ? load(c, VehicleSupport.asset(c)) : null;
            badge = BrandArtwork.bitmap(c, sp.getBoolean("startup_brand_selected", false)
                    ? sp.getString("brand", "mycar") : "mycar");
        }
    }

    private static Bitmap load(Context c, String n) { return HereBridge.decodeDashboardAsset(c, n); }

    private void text(Canvas c, String s, float x, float y, float sp,int color){p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(color);p.setTextSize(sp);p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.DEFAULT_BOLD);CardStyle.text(c,s,x,y,p);}

    private void line(Canvas c,float x1,float y1,float x2,float y2,int color,float w){p.setShader(null);p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(w);p.setStrokeCap(Paint.Cap.ROUND);c.drawLine(x1,y1,x2,y2,p);p.setStyle(Paint.Style.FILL);}

    private void rect(Canvas c,float x1,float y1,float x2,float y2,int color,float r){p.setShader(null);p.setStyle(Paint.Style.FILL);p.setColor(color);rf.set(x1,y1,x2,y2);c.drawRoundRect(rf,r,r,p);}

    /**
     * Fits the bitmap inside the box keeping its aspect ratio and centres it: a 200 by 100 bitmap
     * in the 180 by 95 badge box gets s = min(0.9, 0.95) = 0.9, so it is drawn 180 by 90 with 2.5
     * units of space above and below.
     */
    private void bitmap(Canvas c,Bitmap b,float l,float t,float r,float btm){if(b==null)return;float s=Math.min((r-l)/b.getWidth(),(btm-t)/b.getHeight());float w=b.getWidth()*s,h=b.getHeight()*s;p.setColor(Color.WHITE);p.setShader(null);c.drawBitmap(b,null,new RectF(l+(r-l-w)/2,t+(btm-t-h)/2,(l+r+w)/2,(t+btm+h)/2),p);}

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float vw = getWidth(), vh = getHeight();
        if (vw < 1 || vh < 1) return;
        float aw = 600, ah = 410;
        // scale is the pixel height of the drawn band, the height the width would give at the
        // artboard's aspect, capped by the view height. For a 1200 by 900 view it is min(900, 820)
        // = 820 and dy = 40 centres it; for 1200 by 600 it is 600, giving x factor 2 and y factor
        // about 1.46, so the art stretches instead of leaving side margins.
        float scale = Math.min(vh, vw * ah / aw);
        float dx = 0, dy = (vh - scale) / 2f;
        // Restored after the step drawing so the border below is drawn in unscaled view pixels.
        int restore = c.save();
        c.translate(dx, dy);
        c.scale(vw / aw, scale / ah);
        Path clip = new Path();
        clip.addRoundRect(new RectF(1, 1, aw - 1, ah - 1), 16, 16, Path.Direction.CW);
        c.clipPath(clip);
        rect(c, 0, 0, aw, ah, 0xFF07141E, 16);
        if (step == 1) {
            p.setShader(new RadialGradient(300, 230, 330, new int[]{0xFF24404C, 0xFF06131E}, null, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, 600, 410, p);
            p.setShader(null);
            bitmap(c, badge, 210, 25, 390, 120);
            p.setColorFilter(null);
            Bitmap showcase = car == null ? Assets.welcome(getContext()) : car;
            float l = car == null ? 100 : 42, t = car == null ? 105 : 125, r = car == null ? 500 : 558, b = car == null ? 340 : 370;
            bitmap(c, showcase, l, t, r, b);
            text(c, CarUi.tr(getContext(), "معاينة السيارة والشعار", "Vehicle and brand preview"), 300, 390, 17, 0xFFA3B9C7);
        }
        else if (step == 4) {
            Path grid = new Path();
            grid.moveTo(100, 250); grid.lineTo(300, 140); grid.lineTo(500, 250); grid.lineTo(300, 350); grid.close();
            p.setColor(0xFF10423F);
            c.drawPath(grid, p);
            // The grid lines are clipped to the diamond, then the clip is dropped so the outline
            // and symbols drawn afterwards can extend past it.
            int gridSave = c.save();
            c.clipPath(grid);
            for (int i = 0; i < 7; i++) {
                float x = 100 + i * 66f;
                line(c, x, 120, x, 360, 0xFF337B6B, 2);
                float y = 140 + i * 34f;
                line(c, 90, y, 510, y, 0xFF337B6B, 2);
            }
            c.restoreToCount(gridSave);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFF26E3BF);
            p.setStrokeWidth(2);
            c.drawPath(grid, p);
            p.setStyle(Paint.Style.FILL);
            UiSymbols.draw(getContext(), c, "pin", 300, 200, 115, 0xFF26E3BF);

            String[] sym = {"map", "bluetooth", "music", "image"};
            float[] apps = {110, 235, 365, 490}, ys = {140, 75, 75, 140};
            for (int i = 0; i < 4; i++) {
                p.setColor(0xFF0A3334);
                c.drawCircle(apps[i], ys[i], 32, p);
                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xFF87E1CF);
                p.setStrokeWidth(1.5f);
                c.drawCircle(apps[i], ys[i], 32, p);
                p.setStyle(Paint.Style.FILL);
                UiSymbols.draw(getContext(), c, sym[i], apps[i], ys[i], 32, 0xFFB7F1E7);
            }
            text(c, CarUi.tr(getContext(), "فعّل الموقع وGPS، أو اختر تخطي", "Enable location and GPS, or choose Skip"), 300, 390, 17, 0xFFBBD4D0);
        } else if (step != 0 || override != null) {
            dashboard(c);
        } else {
            Bitmap w = Assets.welcome(getContext());
            bitmap(c, w, 40, 20, 560, 330);
            text(c, "MyCar Pro", 300, 370, 42, 0xFFFFFFFF);
        }
        c.restoreToCount(restore);
        p.setShader(null);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1);
        p.setColor(0xFF34515F);
        // Drawn after the restore, so the 1-pixel stroke and 10 dp radius are not scaled; its top
        // and bottom follow dy and scale to frame only the drawn band.
        c.drawRoundRect(new RectF(0.5f, dy + 0.5f, vw - 0.5f, dy + scale - 0.5f), CarUi.dp(getContext(), 10), CarUi.dp(getContext(), 10), p);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * Fills the band between geometryTop and h, lays diagonal street lines over the whole
     * artboard, then a route whose points are fractions of h ending at a marker just below
     * geometryTop.
     */
    private void map(Canvas c, float geometryTop, float h) {
        rect(c, 0, geometryTop, 600, h, 0xFF193345, 0);
        for (int i = 0; i < 8; i++) {
            line(c, -100, i * 78, 700, i * 78 - 190, 0xFF2C4657, 16);
            line(c, i * 100, -80, i * 100 + 230, 500, 0xFF314C5C, 8);
        }
        Path route = new Path();
        route.moveTo(90, h); route.lineTo(260, h * .68f); route.lineTo(230, h * .4f); route.lineTo(410, geometryTop + 65);
        p.setColor(0xFF40A7E9); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(14);
        c.drawPath(route, p); p.setStyle(Paint.Style.FILL);
        p.setColor(0xFF18CDB0); c.drawCircle(410, geometryTop + 72, 28, p);
        p.setColor(0xFF07343E); c.drawCircle(410, geometryTop + 72, 9, p);
    }

    private void dashboard(Canvas c) {
        // The style is the override when given, else the saved "style" preference defaulting to
        // "sport"; "ready" is drawn entirely by its own view laid out to the artboard size, and
        // the method returns.
        String style = override == null ? sp.getString("style", "sport") : override;
        if (style.equals("ready")) {
            ready.layout(0, 0, 600, 410);
            ready.onDraw(c);
            return;
        }
        if (road != null) { p.setColor(Color.WHITE); c.drawBitmap(road, null, new RectF(0, 0, 600, 410), p); }
        rect(c, 0, 0, 600, 410, 0x65030B12, 0);
        String saved = override == null ? sp.getString("style", "sport") : override;
        // Fallback accent kept if the reflective lookup below throws or no key matches the saved
        // "accent" preference (default "amber"); a match takes the first colour in that key's row.
        int accent = CarUi.color("BLUE", 0xFFFFAF32);
        try {
            String[] ak = (String[]) get("ACCENT_KEYS");
            int[][] ac = (int[][]) get("ACCENT_COLORS");
            for (int i = 0; i < ak.length; i++) if (ak[i].equals(sp.getString("accent", "amber"))) accent = ac[i][0];
        } catch (Exception ignored) {}

        if (saved.equals("focus")) {
            text(c, "0", 300, 190, 135, 0xFFFFFFFF);
            text(c, CarUi.tr(getContext(), "كم/س", "km/h"), 300, 235, 22, 0xFFBDCDDA);
        } else {
            float dx = saved.equals("classic") ? 180 : 210;
            p.setColor(0xC50A1723); c.drawCircle(dx, 190, 128, p);
            p.setColor(0xFF4B6475); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); c.drawCircle(dx, 190, 128, p);
            p.setColor(accent); p.setStrokeWidth(6);
            c.drawArc(new RectF(dx - 128 + 8, 70, dx + 128 - 8, 310), 145, 250, false, p);
            p.setStyle(Paint.Style.FILL);
            // 25 ticks 10.4 degrees apart run from 145 to 394.6 degrees, matching the arc's 145 to
            // 395 span; each is a radial line from radius 110 in to 101.
            for (int i = 0; i < 25; i++) {
                double a = Math.toRadians(145 + i * 10.4); float r1 = 110, r2 = 101;
                line(c, dx + (float) Math.cos(a) * r1, 190 + (float) Math.sin(a) * r1, dx + (float) Math.cos(a) * r2, 190 + (float) Math.sin(a) * r2, 0xFFD4E2EB, 2);
            }
            text(c, "0", dx, 212, 80, 0xFFFFFFFF);
            text(c, CarUi.tr(getContext(), "كم/س", "km/h"), dx, 249, 18, 0xFFAFBECD);
        }
        if (!saved.equals("focus")) {
            int clockSave = c.save();
            // The clock preview was laid out at the origin, so this translation places its 180 by
            // 160 box at 390, 80.
            c.translate(390, 80);
            clock.draw(c);
            c.restoreToCount(clockSave);
        }

        String[] names = {CarUi.tr(getContext(), "الملاحة", "Maps"), CarUi.tr(getContext(), "الموسيقى", "Music"),
                CarUi.tr(getContext(), "الهاتف", "Phone"), CarUi.tr(getContext(), "التطبيقات", "Apps")};
        int[] icon = {7, 10, 8, 9};
        for (int i = 0; i < 4; i++) {
            // Tiles 140 wide on a 148 step start at x 12, 160, 308 and 456, so the last ends at
            // 596, inside the artboard.
            float x = 12 + i * 148;
            rect(c, x, 309, x + 140, 397, 0xD90C1B27, 12);
            // Only the second tile's icon takes the accent colour; icon failures are swallowed so
            // each label is still drawn.
            if (i == 1) {
                try {
                    IconSupport.drawIcon(c, icon[i], x + 70, 340, 32, accent, 0);
                } catch (Exception ignored) {}
            } else {
                try { IconSupport.drawIcon(c, icon[i], x + 70, 340, 32, 0xFFD5E7EC, 0); } catch (Exception ignored) {}
            }
            text(c, names[i], x + 70, 382, 17, 0xFFEAF4FA);
        }
        text(c, CarUi.tr(getContext(), "معاينة الإعداد", "Setup preview"), 300, 27, 14, 0xFFA1B7C8);
    }

    // Reads a static field of Data by reflection.
    private static Object get(String name) throws Exception {
        // Throws if Data or the field is absent; dashboard catches that and keeps its fallback
        // accent.
        Field field = Class.forName("com.brarifen.pro.Data").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Process-wide cache shared by all previews; each synchronized loader decodes its asset on
     * first use, and a null result leaves the field null so the next call tries again.
     */
    private static final class Assets {
        static Bitmap road,welcome;
        static synchronized Bitmap road(Context c){if(road==null)road=load(c,"scene_oasis.webp");return road;}
        static synchronized Bitmap welcome(Context c){if(welcome==null)welcome=load(c,"setup_welcome_car.webp");return welcome;}
    }
}
