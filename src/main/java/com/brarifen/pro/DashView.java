/*
 * Draws the whole launcher dashboard on one custom View each frame and turns taps and drags on it
 * into actions on the owning MainActivity. Every onDraw runs drawDashboardFrame, which advances
 * the animation clock, lets the activity update, clears and rebuilds the list of touch rectangles,
 * then paints background, the chosen layout style, header, dock and overlays, many through helper
 * classes that receive this view. The drawing helpers share one Paint, one Path, scratch RectF
 * objects and the per-frame canvas, scale and textScale fields, so they are only meaningful inside
 * a frame. Touch handling looks up the rectangles recorded by the last frame, tracks press, drag
 * and map-pan state, and sends finished taps to click. Both map cards project latitude and
 * longitude to Web Mercator world pixels to place cached tiles, routes, trails and markers.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Has no child views: every visual and every touch target comes from the draw pass, and state
 * changes here are followed by SettingsDashboardSnapshot.invalidate to get a new frame.
 */
public class DashView extends View {

    /**
     * Set once from the constructor's context, so the view can only be built with a MainActivity;
     * any other Context makes the cast throw ClassCastException.
     */
    private final MainActivity activity;
    /**
     * Shared by nearly every drawing step; each step calls paint.reset() before configuring it,
     * because the previous step may have left a shader, stroke style or alpha on it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * bounds and tempBounds are scratch rectangles reused within a frame; a value stored in one is
     * valid only until the next helper overwrites it, e.g. drawMap uses tempBounds for each tile
     * and then for the guidance banner.
     */
    private final RectF bounds = new RectF();
    private final RectF tempBounds = new RectF();

    private Bitmap carBmp;
    private Bitmap mapBaseBmp;
    /**
     * Layout scale relative to a 1280x720 design, set at the start of each frame; the pixel
     * constants in this class are multiplied by it.
     */
    private float scale;
    /**
     * scale times the user's text size factor; card code multiplies by textScale / scale to apply
     * only that factor on top of card-relative sizes.
     */
    private float textScale;
    /**
     * Fraction in [0,1) that moves the lane dashes in road; it advances faster at higher speed.
     */
    private float phase;
    /**
     * Wall time of the previous frame in milliseconds; 0 means there is none, and the next frame
     * then uses a fixed 16 ms step.
     */
    private long last;
    private float animTime;
    private float viewWidth;
    private float viewHeight;

    /**
     * Touch target ids recorded with hit and dispatched in click. click treats ids 10 to 14 as
     * dock slots 0 to 4, so other targets must keep ids outside that range.
     */
    private static final int H_GEAR = 1, H_TIME = 2, H_WEATHER = 3, H_PREV = 4, H_PLAY = 5;
    private static final int H_NEXT = 6, H_MEDIA = 7, H_DRIVING = 8, H_DOCK = 10;
    private static final int H_MAP = 20, H_ZIN = 21, H_ZOUT = 22;
    private static final int H_SPEED = 24; // التسارع/الكبح بالانزلاق الشريطي على جسم لوحة السرعة الكبيرة
    private static final int H_BT = 31, H_DEST = 26, H_EXT_MAP = 27, H_RECENTER = 28, H_STOP_ROUTE = 29, H_WIFI = 30;

    private static final int H_DESERT_MODE = 32, H_DESERT_TOWER = 33, H_DESERT_LANDMARK = 34, H_DESERT_REC = 35, H_DESERT_BACK = 36, H_DESERT_TRACKS = 37;

    /**
     * Canvas of the frame in progress; set at the top of drawDashboardFrame and read by helpers
     * such as txt, hit and the card methods that take no canvas argument.
     */
    private Canvas canvas;

    /**
     * Map pan in screen pixels, accumulated from drags on the map card; both map renderers
     * subtract it from the world-pixel centre and draw the position marker shifted by it.
     */
    private float mapPanDx = 0f, mapPanDy = 0f;

    private long downAt;
    /**
     * Press state from ACTION_DOWN: start time, first and latest pointer positions, the displayed
     * speed when the press began, and whether the pointer has moved more than 10 scaled pixels.
     */
    private float lastX,lastY,downX,downY,downSpeed; private boolean dragged;
    /**
     * Touch rectangles recorded during the last frame, in draw order; emptied and refilled on
     * every frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Per-package caches for rendered icons and labels; entries are only added on success, so a
     * failed lookup is tried again on the next call.
     */
    private final Map<String, Bitmap> iconCache = new HashMap<>();
    private final Map<String, String> labelCache = new HashMap<>();
    /**
     * Hit id under the pointer at ACTION_DOWN, or -1 when no press is active or the press was
     * cancelled.
     */
    private int downId = -1;
    /**
     * Button whose press animation is running and its progress in [0,1]; progress keeps falling
     * after release, and the id is cleared only when progress reaches 0.
     */
    private int animBtnId = -1;
    private float animBtnProg = 0f;

    /**
     * Media text and play state, filled by resolveMedia.
     */
    private String mTitle, mSub; private boolean mPlaying;

    /**
     * Loads the car and map background assets once; the drawing code checks both for null and
     * falls back to a shadow ellipse for the car and a flat fill for the map.
     */
    public DashView(Context context) {
        super(context);
        activity = (MainActivity) context;
        setLayerType(DashboardRender.layerType(context), null);
        carBmp = loadAsset(context, "car_sedan.png");
        mapBaseBmp = loadAsset(context, "no_static_map_background.png");
        SettingsDashboardSnapshot.bind(this);
    }

    /**
     * Returns the map to the live position; the recenter button calls this, and that button only
     * appears while the pan distance exceeds 12 scaled pixels.
     */
    void resetMapPan() {
        mapPanDx = 0f;
        mapPanDy = 0f;
        SettingsDashboardSnapshot.invalidate(this);
    }

    /**
     * Clearing last makes the next frame's time step the fixed 0.016 s instead of the time since
     * the view was last drawn, so animations and activity.update do not jump after a pause.
     */
    void start() { last = 0; SettingsDashboardSnapshot.invalidate(this); }

    /**
     * Builds a rectangle from fractions of the view size: fractionRect(0.018f, 0.838f, 0.982f, 0.976f) on a
     * 1280x720 view gives about (23, 603, 1257, 703). It allocates a new RectF, and viewWidth and
     * viewHeight are only current once a frame has started.
     */
    private RectF fractionRect(float l, float t, float r, float b) {
        return new RectF(l * viewWidth, t * viewHeight, r * viewWidth, b * viewHeight);
    }

    /**
     * Card corner radius of 16 design pixels, e.g. 24 px when scale is 1.5.
     */
    private float radius() { return 16f * scale; }

    /**
     * Returns 1 normally, falling to 0.925 (1 - 1 * 0.075) when the press animation for this id is
     * complete.
     */
    private float btnScale(int id) {
        if (animBtnId == id && animBtnProg > 0.01f) {
            return 1.0f - (animBtnProg * 0.075f); /* تصغير خفيف للزر أثناء الضغط */
        }
        return 1.0f;
    }

    /**
     * Records a touch rectangle for this frame and, for the button being pressed, paints the press
     * highlight through ActionInk. The rectangle is copied into the Hit, so callers may reuse
     * scratch RectFs afterwards. Targets registered later are found first by idAt, so where
     * rectangles overlap the last one drawn wins.
     */
    private void hit(RectF r, int id, float rad) {
        /* عداد السرعة لا يسجّل منطقة لمس */
        if (id == H_SPEED) return;
        Hit h = new Hit(); h.r.set(r); h.id = id; hits.add(h);
        if (animBtnId == id && animBtnProg > 0.01f) {
            paint.reset(); paint.setAntiAlias(true);
            // At full progress the alpha is 46 of 255; the mask keeps the RGB of Ui.BLUE_LIGHT and
            // replaces its alpha byte.
            int gAlpha = Math.round(animBtnProg * 46); /* توهّج أزرق خفيف تزداد شفافيته مع تقدّم الضغط */
            paint.setColor((gAlpha << 24) | (Ui.BLUE_LIGHT & 0x00FFFFFF));
            ActionInk.dashboard(this, canvas, r, rad, paint);
        }
    }

    /**
     * Every text draw passes through here: AdaptiveDashboard may change the size first,
     * MapSupport.clean transforms the string, and Ui.text draws it on the current frame canvas.
     */
    private void txt(String s,float x,float y,float size,int color,Paint.Align a,Typeface tf){
        size = AdaptiveDashboard.fitDockLabel(this,s,x,y,size,tf);
        s=MapSupport.clean(s);Ui.text(canvas,s,x,y,size,color,a,tf);}

    /**
     * Fits s into max pixels. First it lowers the font in steps of 4% of size while too wide and
     * still above 62% of size, so size 20 can fall to 12.0 at most. If still too wide it drops
     * trailing characters, keeping at least two, and appends an ellipsis when anything was cut.
     * The chosen size goes to out[0], and callers must draw with that size rather than the one
     * they passed.
     */
    private String fitText(String s,float size,float max,Typeface tf,float[] out){
        float cur=size;while(cur>size*0.62f&&Ui.textWidth(s,cur,tf)>max)cur-=size*0.04f;
        String y=s;while(y.length()>2&&Ui.textWidth(y,cur,tf)>max)y=y.substring(0,y.length()-1);
        if(!y.equals(s))y+="…";out[0]=cur;return y;}

    /**
     * Zero-pads to two digits: 7 gives "07", 12 gives "12".
     */
    private static String two(int n){ return n < 10 ? "0" + n : "" + n; }

    /**
     * Speeds are kept in km/h and converted only for display, e.g. 100 km/h shows as 62.1 mph.
     */
    private float toDisplaySpeed(float kmh) {
        return activity.mph ? kmh * 0.621371f : kmh;
    }

    private String unit() {
        return activity.mph ? "ميل/س" : "كم/س";
    }

    /**
     * Runs one frame. The frame canvas and scale are set first because every helper reads them;
     * activity.update then advances state with the clamped time step; hits is cleared before any
     * card registers targets, so touch lookups always see exactly the targets of the last
     * completed frame.
     */
    private void drawDashboardFrame(Canvas c){
        CardQuickSwitch.clear(this);
        canvas=c;HereBridge.beginFrame(this);viewWidth=getWidth();viewHeight=getHeight();
        // For a 1920x1080 view scale is min(1.5, 1.5) = 1.5; for 1280x800 it is min(1.0, 1.11) =
        // 1.0, so the layout fits the tighter ratio. textSize 0 and 2 choose 90% and 110% text,
        // any other value 100%.
        scale=Math.min(viewWidth/1280f,viewHeight/720f);float readable=activity.textSize==0?.9f:activity.textSize==2?1.1f:1f;
        // Day readability forces the 100% text factor. The time step is 16 ms on the first frame
        // and at most 80 ms, so a 2 s stall advances animations by only 0.08 s. phase gains 0.01
        // plus 0.004 per km/h each second, 0.41 per second at 100 km/h, wrapped below 1.
        if(DayReadability.active())readable=1f;textScale=scale*readable;long now=System.currentTimeMillis();float dt=last==0?.016f:Math.min(.08f,(now-last)/1000f);last=now;activity.update(now,dt);phase=(phase+(.01f+activity.dispKmh*.004f)*dt)%1f;animTime+=dt;
        // While a button is held, progress rises at 11 per second, reaching 1 in about 91 ms;
        // after release it decays at 7.5 per second, about 133 ms from full.
        if(downId!=-1){animBtnId=downId;animBtnProg=Math.min(1f,animBtnProg+dt*11f);}else if(animBtnProg>0f){animBtnProg=Math.max(0f,animBtnProg-dt*7.5f);if(animBtnProg==0f)animBtnId=-1;}
        // The background is painted first so everything else lies over it; updateDriveAlerts then
        // gives DriveAlerts this frame's speed and limit.
        hits.clear();background(c);updateDriveAlerts();
        AppAppearance.backdrop(this,c);
        // When MapExpansion.draw reports that it drew the expanded map, only the dock and
        // full-screen navigation notifications go on top. Otherwise the layout for activity.style
        // is drawn, sport and focus by name and any other value as classic, then header, dock,
        // limit display, notifications and split guidance, with the logo overlay last so it covers
        // everything.
        NavigationNotifications.clearSign(this);boolean full=MapExpansion.draw(this,c);if(full){dock(c);NavigationNotifications.draw(this,c,true);}
        else{if("sport".equals(activity.style))sport(c,now);else if("focus".equals(activity.style))focus(c,now);else classic(c,now);header(c);dock(c);RoadLimitDisplay.draw(this,c);NavigationNotifications.draw(this,c,false);SplitNavigation.drawSecondaryGuidance(this,c);if(activity.logoAnimActive)drawLogoMotionOverlay(c,now);}
        // Continuous redraw is requested through SmoothFrames only while activity.resumed is true.
        if(activity.resumed)SmoothFrames.next(this);
    }

    /**
     * Paints the wallpaper scaled to cover the whole view, centred and cropped, under a vertical
     * dimming gradient, or the theme gradient when the wallpaper setting is "none" or no bitmap is
     * available; a faint blue radial glow centred at 36% of the height is always added on top.
     */
    private void background(Canvas c) {
        Bitmap wp=!"none".equals(activity.wallpaper)?Ui.wallpaperBitmap(activity,activity.wallpaper):null;
        // Cover scaling takes the larger ratio: a 1000x1000 image on 1280x720 gets k = max(1.28,
        // 0.72) = 1.28, drawn 1280x1280 from top -280, so the width fits and the top and bottom
        // are cropped. Math.max(1, …) guards a zero-sized bitmap. Dim alphas at top and bottom are
        // 85 and 122 for wpDim 0, 184 and 210 for wpDim 2, and 132 and 164 otherwise.
        if(wp!=null){float k=Math.max(viewWidth/Math.max(1,wp.getWidth()),viewHeight/Math.max(1,wp.getHeight()));float w=wp.getWidth()*k,h=wp.getHeight()*k,l=(viewWidth-w)/2,t=(viewHeight-h)/2;bounds.set(l,t,l+w,t+h);paint.reset();paint.setAntiAlias(true);paint.setFilterBitmap(true);c.drawBitmap(wp,null,bounds,paint);int alpha=activity.wpDim==0?85:activity.wpDim==2?184:132,bot=activity.wpDim==0?122:activity.wpDim==2?210:164;paint.reset();paint.setShader(new LinearGradient(0,0,0,viewHeight,(alpha<<24)|(Ui.BG_TOP&0xFFFFFF),(bot<<24)|(Ui.BG_BOT&0xFFFFFF),Shader.TileMode.CLAMP));c.drawRect(0,0,viewWidth,viewHeight,paint);paint.setShader(null);}else{paint.reset();paint.setShader(new LinearGradient(0,0,0,viewHeight,Ui.BG_TOP,Ui.BG_BOT,Shader.TileMode.CLAMP));c.drawRect(0,0,viewWidth,viewHeight,paint);}paint.reset();paint.setAntiAlias(true);int h=Ui.BLUE&0xFFFFFF;paint.setShader(new RadialGradient(viewWidth*.5f,viewHeight*.36f,viewWidth*.52f,0x18000000|h,h,Shader.TileMode.CLAMP));c.drawRect(0,0,viewWidth,viewHeight,paint);paint.setShader(null);
    }

    /** حركة الشعار فوق لوحة القيادة: خلفية متدرجة، هالة زرقاء، أقواس دوّارة، شعار العلامة واسمها،
     *  ثم تتلاشى في نهاية المدة. */
    private void drawLogoMotionOverlay(Canvas c,long now){
        // Runs for 2100 ms from activity.logoAnimStart, and only while the brand is enabled and
        // MotionSupport.drawLogoMotion returns true; once global reaches 1 this method draws
        // nothing, but it does not clear logoAnimActive itself.
        if(!FocusSettings.showBrand(getContext()))return;
        if(!MotionSupport.drawLogoMotion(this,c,now))return;
        final float duration=2100f;
        float global=Math.max(0f,Math.min(1f,(now-activity.logoAnimStart)/duration));
        if(global>=1f)return;
        // fade stays 1 for the first 76% (1596 ms), then falls linearly to 0 over the last 24%
        // (504 ms); it scales every alpha in the overlay, starting with the 248 alpha backdrop.
        float fade=global<.76f?1f:Math.max(0f,1f-(global-.76f)/.24f);
        int bg=Math.round(248*fade);
        c.save();
        paint.reset();paint.setShader(new LinearGradient(0,0,0,viewHeight,(bg<<24)|(Ui.BG_TOP&0xFFFFFF),(bg<<24)|(Ui.BG_BOT&0xFFFFFF),Shader.TileMode.CLAMP));
        c.drawRect(0,0,viewWidth,viewHeight,paint);paint.setShader(null);

        float cx=viewWidth*.5f,cy=viewHeight*.45f;
        float p=Math.min(1f,global/.38f);
        // converge eases out over the first 38% (798 ms): at p = 0 it is 1 - 1.8 + 0.8 = 0, at p =
        // 1 it is 1. Remapped to 0.35..1 and multiplied by settle, which grows to 1.14 during the
        // fade, it sizes the glow, rings and logo, so they grow in, hold, and swell slightly while
        // fading.
        float converge=(float)(1f+1.8f*Math.pow(p-1f,3)+.8f*Math.pow(p-1f,2));
        float settle=global>.76f?1f+(global-.76f)/.24f*.14f:1f;
        converge=(.35f+.65f*converge)*settle;
        int blue=Ui.BLUE&0xFFFFFF,bright=Ui.BLUE_LIGHT&0xFFFFFF;
        float glow=260f*scale*converge;
        int halo=Math.round(115*fade);
        paint.reset();paint.setAntiAlias(true);paint.setShader(new RadialGradient(cx,cy,glow,new int[]{(halo<<24)|bright,((halo/3)<<24)|blue,0},new float[]{0,.55f,1},Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,glow,paint);paint.setShader(null);

        float radius=136f*scale*converge;bounds.set(cx-radius,cy-radius,cx+radius,cy+radius);
        paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4.5f*scale);paint.setColor((Math.round(220*fade)<<24)|bright);
        // The outer arc lengthens by 480 degrees per unit of global until it caps at 300 degrees
        // at global 0.625, while its start turns 190 degrees over the whole run; the inner arc
        // keeps 160 degrees and turns the other way.
        float sweep=Math.min(300f,480f*global);c.drawArc(bounds,-90f+global*190f,sweep,false,paint);

        float inner=152f*scale*converge;bounds.set(cx-inner,cy-inner,cx+inner,cy+inner);
        paint.setStrokeWidth(2f*scale);paint.setColor(((Math.round(220*fade)/2)<<24)|0xFFFFFF);
        c.drawArc(bounds,90f-global*240f,160f,false,paint);

        Bitmap brand=Ui.brandBitmap(activity,activity.brand);
        if(brand!=null){
            float maxW=210f*scale*converge,maxH=132f*scale*converge;
            // The logo keeps its aspect ratio inside a 210 by 132 design-pixel box times converge:
            // a 400x100 bitmap at scale 1 and converge 1 gets ratio min(0.525, 1.32) = 0.525 and
            // is drawn 210x52.5.
            float ratio=Math.min(maxW/Math.max(1,brand.getWidth()),maxH/Math.max(1,brand.getHeight()));
            float bw=brand.getWidth()*ratio,bh=brand.getHeight()*ratio;
            bounds.set(cx-bw*.5f,cy-bh*.5f,cx+bw*.5f,cy+bh*.5f);
            paint.reset();paint.setAntiAlias(true);paint.setFilterBitmap(true);paint.setAlpha(Math.round(255*fade));
            c.drawBitmap(brand,null,bounds,paint);
        }

        String brandName="MyCar Pro";
        // Looks up the display name for activity.brand in the parallel BRAND_KEYS and BRAND_NAMES
        // arrays and keeps the default string when no key matches.
        for(int i=0;i<Data.BRAND_KEYS.length;i++)if(Data.BRAND_KEYS[i].equals(activity.brand)){brandName=Data.BRAND_NAMES[i];break;}
        // Text reaches full opacity at global 1/2.8, about 750 ms in, and then follows the same
        // fade.
        int textAlpha=Math.round(Math.min(1f,global*2.8f)*255*fade);
        // The leading U+200F right-to-left mark makes the line lay out right to left.
        txt("\u200f"+brandName,cx,cy+radius+48f*scale,24f*scale,(textAlpha<<24)|0xFFFFFF,Paint.Align.CENTER,Ui.BOLD);
        txt("ماي كار برو  •  نظام القيادة الذكي",cx,cy+radius+78f*scale,14.5f*scale,(textAlpha<<24)|bright,Paint.Align.CENTER,Ui.MEDIUM);
        c.restore();
    }

    /**
     * Shows a top-centre warning either for overspeed or, when not overspeeding, for a newly
     * entered limit zone until activity.entryBannerUntil. Both need limit signs on and alert mode
     * 0 or 1; overspeed is checked first, so the two never appear together.
     */
    private void drawRoadBanner(Canvas c,long now){
        if(!HereBridge.roadVisible(this))return;
        boolean over=activity.over&&activity.limitSign&&(activity.overAlertMode==0||activity.overAlertMode==1);
        boolean entry=!over&&activity.limitSign&&(activity.entryAlertMode==0||activity.entryAlertMode==1)&&now<activity.entryBannerUntil&&activity.entryBannerLimit>0;
        // pulse = sin(now / 160) * 0.5 + 0.5 repeats about every 1005 ms and blends the overspeed
        // border between two reds. The overspeed limit falls back to 90 km/h when limitKmh is not
        // positive. The excess is at least +1: with limit 80 and speed 92 it shows +12, and below
        // the limit it still shows +1.
        if(!over&&!entry)return;float w=430f*scale,h=58f*scale,l=(viewWidth-w)/2,t=12f*scale;bounds.set(l,t,l+w,t+h);float pulse=(float)Math.sin(now/160.0)*.5f+.5f;paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.FILL);if(over)paint.setShader(new LinearGradient(l,t,l,t+h,0xF23A1216,0xF2240A0D,Shader.TileMode.CLAMP));else paint.setShader(new LinearGradient(l,t,l,t+h,Ui.SEL_TOP,Ui.SEL_BOT,Shader.TileMode.CLAMP));c.drawRoundRect(bounds,15f*scale,15f*scale,paint);paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.8f*scale);paint.setColor(over?Ui.blend(0xFFFF3B30,0xFFFF9F94,pulse):Ui.BLUE_LIGHT);c.drawRoundRect(bounds,15f*scale,15f*scale,paint);int limit=over?Math.round(toDisplaySpeed(activity.limitKmh>0?activity.limitKmh:90)):activity.entryBannerLimit;Ui.speedSign(c,bounds.right-34f*scale,bounds.centerY(),21f*scale,String.valueOf(limit),over,pulse,false);String title=over?"\u062a\u0646\u0628\u064a\u0647! \u062a\u062c\u0627\u0648\u0632\u062a \u0633\u0631\u0639\u0629 "+(activity.currentRoadName!=null&&!activity.currentRoadName.isEmpty()?activity.currentRoadName:"\u0627\u0644\u0637\u0631\u064a\u0642"):activity.entryBannerTitle;String sub=over?"\u0627\u0644\u0633\u0631\u0639\u0629 \u0627\u0644\u062d\u0627\u0644\u064a\u0629 "+Math.round(toDisplaySpeed(activity.dispKmh))+"  \u2022  \u0627\u0644\u062d\u062f \u0627\u0644\u0645\u0633\u0645\u0648\u062d "+limit+" "+unit()+" (+"+Math.max(1,Math.round(toDisplaySpeed(activity.dispKmh))-limit)+")":activity.entryBannerSub;float right=bounds.right-66f*scale;txt("\u200f"+title,right,t+24f*scale,15.5f*scale,over?0xFFFFD4D0:Ui.TEXT,Paint.Align.RIGHT,Ui.BOLD);txt("\u200f"+sub,right,t+45f*scale,12.5f*scale,over?0xFFFF9E94:Ui.BLUE_LIGHT,Paint.Align.RIGHT,Ui.MEDIUM);
    }

    /**
     * Uses the styled clock card when StyledCards draws one, otherwise the default card. In
     * 12-hour mode hour 0 becomes 12 and 13 becomes 1, and one of two single-letter markers,
     * chosen by hour >= 12, is drawn smaller beside the digits.
     */
    private void timeCard(RectF rc) {
        if(StyledCards.clockCard(this,rc))return;
        Ui.card(canvas, rc, radius());
        Calendar calendar = activity.nowCal();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String ap = "";
        if (!activity.h24) { ap = hour >= 12 ? "\u0645" : "\u0635"; hour %= 12; if (hour == 0) hour = 12; }
        String clock = two(hour) + ":" + two(minute);

        float h = rc.height();

        /* الوقت والتاريخ في منتصف البطاقة */
        float clockSize = Math.min(0.36f * h, rc.width() * 0.23f) * (textScale / scale);
        // Clock size is the smaller of 36% of the card height and 23% of its width, times the user
        // text factor: a 300x200 card at factor 1 gives min(72, 69) = 69.
        float apSize = clockSize * 0.32f;
        float dateSize = Math.min(0.125f * h, rc.width() * 0.078f) * (textScale / scale);
        float gap = activity.showDate ? dateSize * 1.9f : 0f;
        // blockHeight approximates the visible digit height (74% of the font size) plus the date
        // gap, and the baseline centres that block vertically; with the date hidden the gap is 0
        // and the digits alone are centred.
        float blockHeight = clockSize * 0.74f + gap;            // baseline .. baseline+gap
        float baseline = rc.centerY() - blockHeight / 2f + clockSize * 0.74f;
        float cx = rc.centerX();

        float clockWidth = Ui.textWidth(clock, clockSize, Ui.MEDIUM);
        if (!ap.isEmpty()) {
            float apWidth = Ui.textWidth(ap, apSize, Ui.MEDIUM);
            /* الرقم وعلامة ص/م كوحدة واحدة في المنتصف */
            float pairWidth = clockWidth + 6f * scale + apWidth;
            // With digits 100 px wide, a 30 px marker and a 6 px gap at scale 1 the pair is 136
            // px; for cx 200 it starts at 132, the digits are centred at 182 and the marker at
            // 253.
            float pairStart = cx - pairWidth / 2f;
            txt(clock, pairStart + clockWidth / 2f, baseline, clockSize, Ui.TEXT, Paint.Align.CENTER, Ui.MEDIUM);
            txt(ap, pairStart + clockWidth + 6f * scale + apWidth / 2f, baseline, apSize, Ui.SUB, Paint.Align.CENTER, Ui.MEDIUM);
        } else {
            txt(clock, cx, baseline, clockSize, Ui.TEXT, Paint.Align.CENTER, Ui.MEDIUM);
        }
        // The date baseline sits 1.55 date sizes below the clock baseline, inside the 1.9
        // date-size gap reserved in blockHeight.
        if (activity.showDate) txt(Data.dateText(calendar), cx, baseline + dateSize * 1.55f, dateSize, Ui.SUB, Paint.Align.CENTER, Ui.MEDIUM);
        hit(rc, H_TIME, radius());
    }

    /**
     * Draws city, temperature and condition stacked at 33% of the card width and the condition
     * icon at 74%. Without weather data it keeps a placeholder temperature, a fixed condition,
     * code 0 and day true.
     */
    private void weatherCard(RectF rc) {
        if(StyledCards.weatherCard(this,rc))return;
        Ui.card(canvas, rc, radius());
        float w = rc.width(), h = rc.height();
        float scaleValue = textScale / scale;
        String city = activity.cityName();
        int code = 0; boolean day = true; String temp = "\ufffd"; String condition = "مشمس";
        if (activity.weather != null) {
            code = activity.weather.code; day = activity.weather.day;
            /* التحويل إلى فهرنهايت عند اختياره */
            float shown = activity.weather.tempC;
            // The stored value is Celsius; 20 °C shows as 20 * 9 / 5 + 32 = 68, rounded after
            // conversion.
            if (activity.tempF) shown = shown * 9f / 5f + 32f;
            temp = Math.round(shown) + "\u00b0";
            condition = Data.weatherText(code, day);
        } else if (activity.tempF) {
        }

        /* أظهر المدينة على سطر واحد دائمًا مع تصغير خط متناسب إذا كان الاسم طويلًا. */
        float cityBase = Math.min(0.135f * h, 0.095f * w) * scaleValue;
        float tempBase = Math.min(0.32f * h, 0.24f * w) * scaleValue;
        float conditionBase = Math.min(0.105f * h, 0.075f * w) * scaleValue;
        float textX = rc.left + w * 0.33f;
        float[] fit = new float[1];
        // fitText writes the fitted size into fit[0], which is then used to draw the fitted
        // string, so city and condition never exceed 54% of the card width.
        txt(fitText(city, cityBase, w * .54f, Ui.MEDIUM, fit), textX, rc.top + h * 0.26f, fit[0], Ui.TEXT, Paint.Align.CENTER, Ui.MEDIUM);
        txt(temp, textX, rc.top + h * 0.63f, tempBase, Ui.TEXT, Paint.Align.CENTER, Ui.MEDIUM);
        txt(fitText(condition, conditionBase, w * .54f, Ui.MEDIUM, fit), textX, rc.top + h * 0.84f, fit[0], Ui.SUB, Paint.Align.CENTER, Ui.MEDIUM);

        float iconSize = Math.min(h * 0.5f, w * 0.36f);
        // Demo mode always shows icon 13; the colour is chosen by icon number, with 13 and 14
        // getting their own colours and every other icon a pale default.
        int icon = activity.isDemoActive() ? 13 : Data.weatherIcon(code, day);
        int iconColor = icon == 13 ? 0xFFFDB813 : icon == 14 ? 0xFFE8D9A0 : 0xFFD7E4EA;
        Ui.icon(canvas, icon, rc.left + w * 0.74f, rc.centerY(), iconSize, iconColor, Ui.CARD_BOT);
        hit(rc, H_WEATHER, radius());
    }

    /**
     * Chooses the media text: an active radio wins, then an active media session, titled by its
     * app label when it has no title, then the idle radio text marked not playing. mSub is emptied
     * first so no earlier subtitle remains, and a null or empty title falls back to a fixed
     * string.
     */
    private void resolveMedia() {
        mSub = "";
        if (activity.radio.active()) { mTitle = activity.radio.displayTitle(); mSub = activity.radio.displaySub(); mPlaying = true; }
        else if (activity.media.active()) { mTitle = activity.media.title.isEmpty() ? activity.media.appLabel(activity) : activity.media.title; mSub = activity.media.artist; mPlaying = activity.media.playing; }
        else { mTitle = activity.radio.displayTitle(); mSub = activity.radio.displaySub(); mPlaying = false; }
        if (mTitle == null || mTitle.isEmpty()) mTitle = "\u0625\u0630\u0627\u0639\u0629 \u0627\u0644\u0631\u064a\u0627\u0636";
    }

    /**
     * Draws the trip card: heading and icon, a vertical divider, and maximum and average speeds
     * centred at 27% and 73% of the width, converted to the display unit and rounded.
     */
    private void drivingCard(RectF rc) {
        CardSurfaces.draw(this,canvas,rc);float w = rc.width(), h = rc.height(); float pad = Math.min(0.09f * h, 20*scale);
        float sizeScale = textScale / scale;
        float headSize = Math.min(0.098f * h, 23*scale) * sizeScale;
        txt("\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0642\u064a\u0627\u062f\u0629", rc.left + pad, rc.top + pad + headSize * 0.85f, headSize, Ui.TEXT, Paint.Align.LEFT, Ui.MEDIUM);
        Ui.icon(canvas, Ui.BARS, rc.right - pad - headSize * 0.5f, rc.top + pad + headSize * 0.52f, headSize * 1.15f, Ui.blend(Ui.CARD_BORDER, Ui.BLUE_LIGHT, 0.65f), Ui.CARD_BOT);

        // areaTop is where the stat labels start; the divider runs from 38% of the height down to
        // a little above the bottom padding.
        float areaTop = rc.top + 0.37f * h, areaBottom = rc.top + 0.38f * h;

        paint.reset(); paint.setAntiAlias(true);
        paint.setColor(Ui.CARD_BORDER);
        canvas.drawRect(rc.centerX() - 0.7f * scale, areaBottom, rc.centerX() + 0.7f * scale, rc.bottom - pad * 1.1f, paint);

        /* قيم نموذجية في الوضع التجريبي قبل تسجيل أي سرعة */
        float bigSize = Math.min(0.21f * h, 50*scale) * sizeScale;
        float labelSize = Math.min(0.078f * h, 18*scale) * sizeScale;
        // The demo values apply only while no maximum (below 1 km/h) or no average samples exist;
        // 84 km/h shows as 52 in mph mode.
        float maxDisplay = activity.isDemoActive() && activity.maxKmh < 1f ? 84f : activity.maxKmh;
        float avgDisplay = activity.isDemoActive() && activity.cntKmh == 0 ? 62f : activity.avgKmh();
        int maxValue = Math.round(toDisplaySpeed(maxDisplay));
        int avgValue = Math.round(toDisplaySpeed(avgDisplay));
        stat(rc.left + w * 0.27f, areaTop, "\u0627\u0644\u0623\u0639\u0644\u0649", maxValue, labelSize, bigSize);
        stat(rc.left + w * 0.73f, areaTop, "\u0627\u0644\u0645\u062a\u0648\u0633\u0637", avgValue, labelSize, bigSize);

        hit(rc, H_DRIVING, radius());
    }

    /**
     * Draws a label and its value centred on cx, the value baseline 1.12 value sizes below the
     * label baseline.
     */
    private void stat(float cx, float areaTop, String label, int value, float labelSize, float valueSize) {
        txt(label, cx, areaTop + labelSize * 0.6f, labelSize, Ui.SUB, Paint.Align.CENTER, Ui.MEDIUM);
        txt(String.valueOf(value), cx, areaTop + labelSize * 0.6f + valueSize * 1.12f, valueSize, Ui.TEXT, Paint.Align.CENTER, Ui.MEDIUM);
    }


    /**
     * Ready themes draw their own dock; otherwise the dock band spans 1.8% to 98.2% of the width
     * and 83.8% to 97.6% of the height, which ScreenBalance may adjust before AppDock draws it.
     */
    private void dock(Canvas c) {
        if(ReadyThemes.active(getContext())){ReadyLayout.dock(this,c);return;}RectF dock = fractionRect(0.018f, 0.838f, 0.982f, 0.976f);ScreenBalance.adjustDock(this,dock); AppDock.draw(this,c,dock);
    }


    /**
     * Renders a package's icon into a 96x96 ARGB bitmap once and caches it by package name; any
     * failure, such as PackageManager throwing NameNotFoundException for a package that is not
     * installed, returns null and caches nothing.
     */
    private Bitmap appIcon(String packageName) {
        Bitmap cached = iconCache.get(packageName); if (cached != null) return cached;
        try { Drawable drawable = getContext().getPackageManager().getApplicationIcon(packageName); Bitmap bitmap = Bitmap.createBitmap(96,96,Bitmap.Config.ARGB_8888); Canvas tmp = new Canvas(bitmap); drawable.setBounds(0,0,96,96); drawable.draw(tmp); iconCache.put(packageName, bitmap); return bitmap; } catch (Throwable ignored) { return null; }
    }

    /**
     * Same caching scheme for the package's display label; returns null when the package cannot be
     * resolved.
     */
    private String appLabel(String packageName) {
        String cached = labelCache.get(packageName); if (cached != null) return cached;
        try { PackageManager pm = getContext().getPackageManager(); String label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString(); labelCache.put(packageName, label); return label; } catch (Throwable ignored) { return null; }
    }

    /**
     * Draws a perspective road into rc: a trapezoid from a 6 px wide top at horizonY to a base 2 *
     * halfW wide at the bottom, faded by a, with two edge lines per side and moving lane dashes;
     * drawing is clipped to rc and the canvas restored at the end.
     */
    private void road(RectF rc, float vx, float horizonY, float halfW, float a) {
        Canvas c = canvas; c.save(); c.clipRect(rc); float bot = rc.bottom; path.reset(); path.moveTo(vx - 3 * scale, horizonY); path.lineTo(vx + 3 * scale, horizonY); path.lineTo(vx + halfW, bot); path.lineTo(vx - halfW, bot); path.close();
        paint.reset(); paint.setAntiAlias(true); int ground = Ui.CARD_TOP & 0x00FFFFFF; paint.setShader(new LinearGradient(0, horizonY, 0, bot, ground, (((int)(122 * a)) << 24) | ground, Shader.TileMode.CLAMP)); c.drawPath(path, paint); paint.setShader(null);
        int light = Ui.BLUE_LIGHT & 0x00FFFFFF, deep = Ui.BLUE & 0x00FFFFFF;
        for (int side = -1; side <= 1; side += 2) { paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * scale); paint.setShader(new LinearGradient(0, horizonY, 0, bot, light, (((int)(102 * a)) << 24) | light, Shader.TileMode.CLAMP)); c.drawLine(vx, horizonY, vx + side * halfW, bot, paint); paint.setStrokeWidth(1f * scale); paint.setShader(new LinearGradient(0, horizonY, 0, bot, deep, (((int)(58 * a)) << 24) | deep, Shader.TileMode.CLAMP)); c.drawLine(vx, horizonY, vx + side * halfW * 1.32f, bot, paint); }
        // Six dashes per side sit at t = (i + phase) / 6; y and x grow with t squared, so dashes
        // bunch near the horizon and spread near the viewer. Each dash spans 0.46/6 of t and
        // widens from 0.4 to 3.6 scaled pixels. As phase goes from 0 to 1 each dash slides into
        // the next one's slot, so the motion loops without a jump; a dash with t at or past 1 is
        // skipped.
        for(int side=-1;side<=1;side+=2)for(int i=0;i<6;i++){float t=(i+phase)/6f,t2=Math.min(1f,t+.46f/6f);if(t>=1f)continue;float y1=horizonY+(bot-horizonY)*t*t,y2=horizonY+(bot-horizonY)*Math.min(1f,t2*t2);float x1=vx+side*.48f*halfW*t*t,x2=vx+side*.48f*halfW*Math.min(1f,t2*t2);float w1=scale*.4f+scale*3.2f*t*t,w2=scale*.4f+scale*3.2f*Math.min(1f,t2*t2);path.reset();path.moveTo(x1-w1,y1);path.lineTo(x1+w1,y1);path.lineTo(x2+w2,y2);path.lineTo(x2-w2,y2);path.close();paint.reset();paint.setAntiAlias(true);paint.setColor((int)(Math.min(1f,t*t*2.3f)*a*215)<<24|0xDCEAF2);c.drawPath(path,paint);} c.restore();
    }

    /**
     * Draws the car bitmap centred on cx with height a fixed multiple of w, placed so 94% of it
     * lies above cy; ScreenBalance may adjust the rectangle before VehicleGround draws it. Without
     * the bitmap a dark shadow ellipse is drawn.
     */
    private void car(float cx, float cy, float w, long t) {
        Canvas c = canvas; if (carBmp != null) { float h = w * 0.8027344f; float top = cy - h * 0.94f; bounds.set(cx - w/2, top, cx + w/2, top + h); paint.reset(); paint.setAntiAlias(true); paint.setFilterBitmap(true); Bitmap _bmp = carBmp; RectF _rc = bounds; Paint _p = paint; ScreenBalance.adjustVehicle(this,_rc); VehicleGround.drawLegacy(c, _bmp, null, _rc, _p); }
        else { paint.reset(); paint.setAntiAlias(true); paint.setColor(0xAA000000); bounds.set(cx - w*0.64f, cy - w*0.04f, cx + w*0.64f, cy + w*0.08f); c.drawOval(bounds, paint); }
    }

    /** لافتة حد السرعة مع نبض التنبيه عند التجاوز */
    private void limitSignAt(float x, float y, float size, long t) {
        // A demo without simulation shows 90; a limit of 0 or less shows "--" and is marked as no
        // limit, and RoadLimitDisplay.label may still rewrite the text.
        if(!RoadLimitDisplay.visible(this))return;
        if (!activity.limitSign) return;
        int lim = activity.isDemoActive() && !activity.simActive ? 90 : RoadLimitDisplay.limit(this,activity.limitKmh);
        boolean noLimit = lim <= 0;
        String txt = RoadLimitDisplay.label(this,noLimit ? "--" : String.valueOf(Math.round(toDisplaySpeed(lim))));
        // signSize 0 shrinks the sign to 84% and 2 enlarges it to 120%; signPos 2 and 3 move it to
        // fixed points near the right and left edges, 19% down the view, ignoring the given x and
        // y.
        size *= activity.signSize == 0 ? 0.84f : (activity.signSize == 2 ? 1.2f : 1f);
        if (activity.signPos == 2) { x = viewWidth - 58f * scale; y = viewHeight * 0.19f; }
        else if (activity.signPos == 3) { x = 58f * scale; y = viewHeight * 0.19f; }
        // The pulse repeats every 2π * 180 ms, about 1.13 s, and animates the sign only when
        // overspeed alerts are on through mode 0 or 1.
        float pulse = (float) Math.sin(t / 180.0) * 0.5f + 0.5f;
        boolean over = RoadLimitDisplay.alert(this,activity.over && (activity.overAlertMode == 0 || activity.overAlertMode == 1));

        Ui.speedSign(canvas, x, y, size, txt, over, pulse, noLimit);
    }

    /**
     * Draws the round speedometer: a shadow arc, a 270 degree track from 135 degrees, a
     * three-layer progress arc with a glowing tip, ticks, labels every 20 units, and the speed in
     * the centre. The dial tops out at 260 km/h or 160 mph and the speed is clamped into it.
     */
    private void gauge(float cx, float cy, float r, long t) {
        // frac is the filled share of the dial, never below 1.5% so a stopped car still shows a
        // stub. 130 km/h gives frac 0.5 and a 135 degree sweep ending at 270 degrees, straight up,
        // since Android arc angles run clockwise from the positive x axis.
        Canvas c = canvas; float max = activity.mph ? 160 : 260; float speedMax = Math.max(0, Math.min(toDisplaySpeed(activity.dispKmh),max)); float frac = Math.max(0.015f, speedMax/max); bounds.set(cx-r,cy-r,cx+r,cy+r);
        paint.reset(); paint.setAntiAlias(true); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        /* لون القوس من لون خطوط السمة، وأحمر عند تجاوز السرعة. */
        int cyan = activity.over ? 0xFFFF4D3D : FullColorSettings.lineForView(this,Ui.BLUE), blueCore = cyan & 0x00FFFFFF;
        // The shadow arc is at least 125 degrees long and starts 3 degrees after the track.
        paint.setStrokeWidth(.14f*r);paint.setColor(0x1F000000|blueCore);c.drawArc(bounds,138f,Math.max(125f,270f*frac),false,paint);
        paint.setStrokeWidth(.036f*r);paint.setColor(Ui.CARD_BORDER);VipInstruments.nativeArc(this,c,bounds,135f,270f,false,paint);
        // The tip is placed at cos and sin of the end angle times r, so the glow dot sits exactly
        // on the end of the progress arc.
        if(frac>.005f){float sweep=270f*frac;paint.setStrokeWidth(.085f*r);paint.setColor(0x44000000|blueCore);c.drawArc(bounds,135f,sweep,false,paint);paint.setStrokeWidth(.04f*r);paint.setColor(cyan);c.drawArc(bounds,135f,sweep,false,paint);paint.setStrokeWidth(.018f*r);int core=activity.over?0xFFFF9E94:Ui.BLUE_LIGHT;paint.setColor(core);c.drawArc(bounds,135f,sweep,false,paint);double rad=Math.toRadians(135f+sweep);float dx=cx+(float)Math.cos(rad)*r,dy=cy+(float)Math.sin(rad)*r;Ui.glowCircle(c,dx,dy,.09f*r,core);paint.reset();paint.setAntiAlias(true);paint.setColor(0xFFFFFFFF);c.drawCircle(dx,dy,.022f*r,paint);}
        // Three tick steps per 20 units, every third one major and labelled: 260 km/h gives 39
        // steps and labels 0 to 260, 160 mph gives 24 steps and labels 0 to 160. Labels sit on a
        // circle at 74% of r.
        int ticks=(int)(max/20)*3;for(int i=0;i<=ticks;i++){float aDeg=135f+(270f*i/ticks),a=(float)Math.toRadians(aDeg);boolean major=i%3==0;float r1=r*.92f,r2=r*(major?.84f:.88f);paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(scale*(major?1.8f:1.1f));paint.setColor(major?0x99DCE8EE:0x448CA4B0);c.drawLine(cx+(float)Math.cos(a)*r1,cy+(float)Math.sin(a)*r1,cx+(float)Math.cos(a)*r2,cy+(float)Math.sin(a)*r2,paint);} float labelSize=.086f*r*(textScale/scale); for(int i=0;i<=(int)(max/20);i++){float a=(float)Math.toRadians(135f+270f*i/(int)(max/20)),r2=r*.74f;txt(String.valueOf(i*20),cx+(float)Math.cos(a)*r2,cy+(float)Math.sin(a)*r2+labelSize*.35f,labelSize,0xFFD0DCE2,Paint.Align.CENTER,Ui.MEDIUM);}
        // The centre text comes from HereBridge.speedText and its colour from DriveAlerts.color;
        // the speed target rectangle covers the middle 110% by 90% of r.
        DriveAlerts.legacyArc(this,c,cx,cy,r);float bigSize=.56f*r*(textScale/scale);String speedText=HereBridge.speedText(this,Math.round(toDisplaySpeed(activity.dispKmh)));txt(speedText,cx,cy+.24f*bigSize,bigSize,DriveAlerts.color(activity.over?0xFFFF6A5C:Ui.TEXT),Paint.Align.CENTER,Ui.BOLD);tempBounds.set(cx-.55f*r,cy-.45f*r,cx+.55f*r,cy+.45f*r);hit(tempBounds,H_SPEED,.30f*r);
    }

    /** بطاقة الخريطة: البلاطات والمسار وشريط البحث وأزرار التحكم */
    private void drawMap(RectF rc,long t){if(HereBridge.place(this,rc))return;Canvas c=canvas;c.save();path.reset();path.addRoundRect(rc,radius(),radius(),Path.Direction.CW);c.clipPath(path);paint.reset();paint.setColor(0xFF0C1A22);c.drawRect(rc,paint);if(mapBaseBmp!=null){paint.reset();paint.setAntiAlias(true);paint.setFilterBitmap(true);c.drawBitmap(mapBaseBmp,null,rc,paint);}
        /* بلاطات الخريطة ثم المسار النشط فوقها */
        int zoom=Math.max(6,Math.min(18,Prefs.i(activity,"map_zoom",15)));double lat=activity.lat,lon=activity.lon;double n=1<<zoom,wx=256.0*n;float tileScale=1.5f*scale;double baseX=(lon+180.0)/360.0*wx-mapPanDx/tileScale;double sl=Math.sin(Math.toRadians(lat));double baseY=(0.5-Math.log((1+sl)/(1-sl))/(4*Math.PI))*wx-mapPanDy/tileScale;float cxS=rc.centerX(),cyS=rc.centerY()-4f*scale;int tx0=(int)Math.floor((baseX-rc.width()/2f/tileScale)/256.0),tx1=(int)Math.floor((baseX+rc.width()/2f/tileScale)/256.0),ty0=(int)Math.floor((baseY-rc.height()/2f/tileScale)/256.0),ty1=(int)Math.floor((baseY+rc.height()/2f/tileScale)/256.0);paint.reset();paint.setFilterBitmap(true);boolean anyTile=false;for(int ty=ty0;ty<=ty1;ty++)for(int tx=tx0;tx<=tx1;tx++){if(ty<0||ty>=n)continue;int wrapX=(int)((tx%n)+n)%(int)n;Bitmap tile=activity.tiles.get(zoom,wrapX,ty);if(tile!=null){double px=(tx*256.0-baseX)*tileScale,py=(ty*256.0-baseY)*tileScale;RectF dst=tempBounds;dst.set((float)(cxS+px),(float)(cyS+py), (float)(cxS+px+256*tileScale+1), (float)(cyS+py+256*tileScale+1));c.drawBitmap(tile,null,dst,paint);anyTile=true;}}
        // The route, trail and markers reuse the tile projection: longitude maps linearly to world
        // x, latitude through the Mercator formula to world y, and screen position is the card
        // centre plus (world minus base) times tileScale.
        Net.RouteData r=activity.activeRoute;
        // Route points are [latitude, longitude] pairs; only routes with at least two points are
        // drawn, then a red dot at destLat/destLon. The recorded trail that follows is walked
        // while holding the trail list's lock, so code that synchronizes on the same list cannot
        // change it mid-walk.
        if(r!=null&&r.points!=null&&r.points.size()>1){path.reset();boolean first=true;for(double[] pt:r.points){double px=(pt[1]+180.0)/360.0*wx,sy=Math.sin(Math.toRadians(pt[0])),py=(0.5-Math.log((1+sy)/(1-sy))/(4*Math.PI))*wx;float x=(float)(cxS+(px-baseX)*tileScale),y=(float)(cyS+(py-baseY)*tileScale);if(first){path.moveTo(x,y);first=false;}else path.lineTo(x,y);}routeStroke(path);double dpx=(r.destLon+180.0)/360.0*wx,dsy=Math.sin(Math.toRadians(r.destLat)),dpy=(0.5-Math.log((1+dsy)/(1-dsy))/(4*Math.PI))*wx;float dx=(float)(cxS+(dpx-baseX)*tileScale),dy=(float)(cyS+(dpy-baseY)*tileScale);Ui.glowCircle(c,dx,dy,20*scale,0xFFFF5548);paint.reset();paint.setAntiAlias(true);paint.setColor(0xFFFF5548);c.drawCircle(dx,dy,8*scale,paint);paint.setColor(0xFFFFFFFF);c.drawCircle(dx,dy,3.5f*scale,paint);}
        /* المسار المقطوع فعليًا */
        synchronized(activity.trail){if(activity.trail.size()>1){path.reset();boolean first=true;for(double[] pt:activity.trail){double px=(pt[1]+180.0)/360.0*wx,sy=Math.sin(Math.toRadians(pt[0])),py=(0.5-Math.log((1+sy)/(1-sy))/(4*Math.PI))*wx;float x=(float)(cxS+(px-baseX)*tileScale),y=(float)(cyS+(py-baseY)*tileScale);if(first){path.moveTo(x,y);first=false;}else path.lineTo(x,y);}routeStroke(path);}}
        // The position marker is drawn when tiles, a route or a simulation exist, or outside demo
        // mode, so an empty demo map shows no dot. It sits at the centre shifted by the pan,
        // because panning moves the map under a fixed car, and its arrow turns with
        // activity.bearing.
        if(anyTile||r!=null||activity.simActive||!activity.isDemoActive()){float px=cxS+mapPanDx,py=cyS+mapPanDy;Ui.glowCircle(c,px,py,32*scale,activity.over?0xFFFF453A:Ui.BLUE);paint.reset();paint.setAntiAlias(true);paint.setColor(activity.over?0xFFFF453A:Ui.BLUE);c.drawCircle(px,py,16*scale,paint);c.save();c.rotate(activity.bearing,px,py);path.reset();path.moveTo(px,py-9.5f*scale);path.lineTo(px+7*scale,py+7.5f*scale);path.lineTo(px,py+3.5f*scale);path.lineTo(px-7*scale,py+7.5f*scale);path.close();paint.setColor(0xFFFFFFFF);paint.setStyle(Paint.Style.FILL);c.drawPath(path,paint);c.restore();}
        /* شريط توجيه عريض صغير بالأسفل */
        float dy=rc.bottom-38f*scale;RectF banner=tempBounds;banner.set(rc.left+12f*scale,dy-10f*scale,rc.right-12f*scale,dy+28f*scale);Ui.roundFill(c,banner,12f*scale,0xCC0D1B22,0xEB081218);Ui.roundStroke(c,banner,12f*scale,Ui.CARD_BORDER,1.1f*scale);
        // With a route the banner shows destination, remaining distance and minutes, using the
        // route's totals when the live values are 0 or less, with minimums of 0.1 km and 1 min;
        // Locale.US keeps the decimal point a dot. Without a route it shows the current road and a
        // hint.
        txt(r!=null?String.format(Locale.US,"السير إلى: %s  •  %.1f كم (%d د)  •  %s",r.destName,Math.max(.1,activity.remainKm>0?activity.remainKm:r.distanceKm),Math.max(1,activity.remainMin>0?activity.remainMin:r.durationMin),activity.currentRoadName):"الطريق الحالي: "+activity.currentRoadName+"  •  اسحب لتحريك الخريطة أو ابحث بالأعلى",banner.centerX(),banner.centerY()+5f*textScale,13*textScale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);
        // The clip is restored before the border and buttons so they draw at full card bounds;
        // H_MAP is registered before the search box and buttons, so those, registered later, win
        // in idAt where they overlap it.
        c.restore();redrawMapBorder(rc);hit(rc,H_MAP,radius());
        /* شريط البحث العلوي، يترك مكانًا للافتة السرعة عند ظهورها في الزاوية */
        float safeRight=activity.signPos!=1&&activity.limitSign?rc.right-84f*scale:rc.right-14f*scale;
        RectF searchBox=new RectF(rc.left+56f*scale,rc.top+14f*scale,safeRight,rc.top+50f*scale);
        Ui.roundFill(c,searchBox,18f*scale,0xE610222C,0xEE0A171E);
        Ui.roundStroke(c,searchBox,18f*scale,r!=null?Ui.BLUE_LIGHT:Ui.SEL_BORDER,1.2f*scale);
        Ui.icon(c,Ui.PIN,searchBox.right-22f*scale,searchBox.centerY(),18f*scale,Ui.BLUE_LIGHT,0xFF0A171E);
        txt("\u200f"+(r!=null?"الوجهة: "+r.destName+" (اضغط للبحث عن وجهة جديدة)":"ابحث في الخريطة أو أدخل وجهة للسير..."),searchBox.right-40f*scale,searchBox.centerY()+5f*textScale,13f*textScale,r!=null?Ui.TEXT:Ui.SUB,Paint.Align.RIGHT,Ui.MEDIUM);
        hit(searchBox,H_DEST,18f*scale);
        /* زر إلغاء المسار أثناء التوجيه، وإلا زر الخرائط الخارجية */
        RectF gBtn=new RectF(rc.left+14f*scale,rc.top+14f*scale,rc.left+50f*scale,rc.top+50f*scale);
        if(r!=null){Ui.roundFill(c,gBtn,18f*scale,0xDD3A1518,0xEE240C0E);Ui.roundStroke(c,gBtn,18f*scale,0xFFFF5548,1.2f*scale);txt("✕",gBtn.centerX(),gBtn.centerY()+6f*scale,16f*scale,0xFFFF8A80,Paint.Align.CENTER,Ui.BOLD);hit(gBtn,H_STOP_ROUTE,18f*scale);}else{Ui.roundFill(c,gBtn,18f*scale,Ui.CARD_TOP,Ui.CARD_BOT);Ui.roundStroke(c,gBtn,18f*scale,Ui.CARD_BORDER,1.1f*scale);Ui.icon(c,Ui.EXPAND,gBtn.centerX(),gBtn.centerY(),16f*scale,Ui.SUB,Ui.CARD_BOT);hit(gBtn,H_EXT_MAP,18f*scale);}
        // The recenter button appears only while the total pan distance exceeds 12 scaled pixels.
        if(Math.hypot(mapPanDx,mapPanDy)>12f*scale){RectF centerBtn=new RectF(rc.right-110f*scale,rc.bottom-92f*scale,rc.right-14f*scale,rc.bottom-56f*scale);Ui.roundFill(c,centerBtn,18f*scale,Ui.SEL_TOP,Ui.SEL_BOT);Ui.roundStroke(c,centerBtn,18f*scale,Ui.BLUE_LIGHT,1.2f*scale);txt("موقعي ⌖",centerBtn.centerX(),centerBtn.centerY()+5f*scale,13f*scale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);hit(centerBtn,H_RECENTER,18f*scale);}
        // The zoom buttons are stacked at the lower left; click sends their ids to
        // MapSupport.zoom.
        RectF zoomIn=new RectF(rc.left+14f*scale,rc.bottom-134f*scale,rc.left+50f*scale,rc.bottom-98f*scale);Ui.roundFill(c,zoomIn,12f*scale,0xCC132630,0xDD0B171E);Ui.roundStroke(c,zoomIn,12f*scale,Ui.CARD_BORDER,1.1f*scale);txt("+",zoomIn.centerX(),zoomIn.centerY()+7f*scale,22f*scale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);hit(zoomIn,H_ZIN,12f*scale);RectF zoomOut=new RectF(rc.left+14f*scale,rc.bottom-92f*scale,rc.left+50f*scale,rc.bottom-56f*scale);Ui.roundFill(c,zoomOut,12f*scale,0xCC132630,0xDD0B171E);Ui.roundStroke(c,zoomOut,12f*scale,Ui.CARD_BORDER,1.1f*scale);txt("−",zoomOut.centerX(),zoomOut.centerY()+7f*scale,22f*scale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);hit(zoomOut,H_ZOUT,12f*scale);
    }

    /**
     * Draws the map credit and the border after the clip is restored, so the rounded clip does not
     * cut the stroke; the width is 7% of the corner radius but at least 1 px.
     */
    private void redrawMapBorder(RectF rc){ MapSupport.mapCredit(this,rc);paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1,radius()*.07f));paint.setColor(Ui.CARD_BORDER);canvas.drawRoundRect(rc,radius(),radius(),paint);}

    /**
     * Draws a route twice, a 12 px translucent blue underlay and a 5.5 px light blue line on top,
     * both with round caps and joins so corners stay smooth.
     */
    private void routeStroke(Path route){paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeWidth(scale*12);paint.setColor(Ui.BLUE&0xFFFFFF|0x50000000);canvas.drawPath(route,paint);paint.setStrokeWidth(scale*5.5f);paint.setColor(Ui.BLUE_LIGHT);canvas.drawPath(route,paint);}

    /**
     * Desert variant of the map card in sand colours: tiles fetched with the extra true flag, a
     * pan-following grid, range rings, the recorded desert track with its start point, the active
     * route in green, tower and landmark pins, the position marker, a destination bar, a
     * coordinates line, a compass and buttons for recording, backtracking and saved tracks.
     */
    private void drawDesertMap(RectF rc, long t) {
        Canvas c = canvas; c.save();
        // Everything up to the final restore is clipped to the rounded card.
        path.reset(); path.addRoundRect(rc, radius(), radius(), Path.Direction.CW); c.clipPath(path);

        /* خريطة وضع الصحراء */
        paint.reset();
        paint.setShader(new LinearGradient(rc.left,rc.top,rc.left,rc.bottom,0xFF281F14,0xFF1A140C,Shader.TileMode.CLAMP));
        c.drawRect(rc, paint);
        paint.setShader(null);

        // Zoom is clamped to 11..17, default 13, where the world is 256 * 2^13 = 2,097,152 px
        // wide. The centre is the projected position minus pan / tileScale, so a 30 px drag at
        // scale 1 moves 20 world pixels. Visible columns and rows span half the card each way,
        // divided by 256. Rows outside 0..n-1 are skipped; columns wrap, so tx = -1 at zoom 2
        // gives ((-1 % 4) + 4) % 4 = 3. Tiles are drawn 1 px larger so neighbours overlap without
        // a seam.
        int zoom=Math.max(11,Math.min(17,Prefs.i(activity,"map_zoom",13)));double lat=activity.lat,lon=activity.lon;double n=1<<zoom,wx=256.0*n;float tileScale=1.5f*scale;double baseX=(lon+180.0)/360.0*wx-mapPanDx/tileScale;double sl=Math.sin(Math.toRadians(lat));double baseY=(0.5-Math.log((1+sl)/(1-sl))/(4*Math.PI))*wx-mapPanDy/tileScale;float cxS=rc.centerX(),cyS=rc.centerY()+6f*scale;int tx0=(int)Math.floor((baseX-rc.width()/2f/tileScale)/256.0),tx1=(int)Math.floor((baseX+rc.width()/2f/tileScale)/256.0),ty0=(int)Math.floor((baseY-rc.height()/2f/tileScale)/256.0),ty1=(int)Math.floor((baseY+rc.height()/2f/tileScale)/256.0);paint.reset();paint.setFilterBitmap(true);for(int ty=ty0;ty<=ty1;ty++)for(int tx=tx0;tx<=tx1;tx++){if(ty<0||ty>=n)continue;int wrapX=(int)((tx%n)+n)%(int)n;Bitmap tile=activity.tiles.get(zoom,wrapX,ty,true);if(tile!=null){double px=(tx*256.0-baseX)*tileScale,py=(ty*256.0-baseY)*tileScale;RectF dst=tempBounds;dst.set((float)(cxS+px),(float)(cyS+py), (float)(cxS+px+256*tileScale+1),(float)(cyS+py+256*tileScale+1));c.drawBitmap(tile,null,dst,paint);}}
        // Grid lines are 72 px apart and offset by the pan modulo the step, so the grid scrolls
        // with the map: a pan of 10 puts the first vertical line at rc.left + 10.
        paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(scale*1f);paint.setColor(0x28FFB020);float step=72f*scale;for(float x=rc.left+((mapPanDx%step)+step)%step;x<rc.right;x+=step)c.drawLine(x,rc.top,x,rc.bottom,paint);for(float y=rc.top+((mapPanDy%step)+step)%step;y<rc.bottom;y+=step)c.drawLine(rc.left,y,rc.right,y,paint);

        // Two rings of 75 and 150 px radius around the position marker.
        paint.setColor(0x30FFB020); c.drawCircle(cxS + mapPanDx, cyS + mapPanDy, 75f*scale, paint);
        c.drawCircle(cxS + mapPanDx, cyS + mapPanDy, 150f*scale, paint);

        /* المسار الصحراوي المسجّل مع علامة نقطة البداية */
        synchronized(activity.desertTrack){if(activity.desertTrack.size()>1){path.reset();boolean first=true;for(double[] pt:activity.desertTrack){double px=(pt[1]+180.0)/360.0*wx,sy=Math.sin(Math.toRadians(pt[0])),py=(0.5-Math.log((1+sy)/(1-sy))/(4*Math.PI))*wx;float x=(float)(cxS+(px-baseX)*tileScale),y=(float)(cyS+(py-baseY)*tileScale);if(first){path.moveTo(x,y);first=false;}else path.lineTo(x,y);}paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeWidth(scale*9f);paint.setColor(0x55FFB020);c.drawPath(path,paint);paint.setStrokeWidth(scale*4.2f);paint.setColor(0xFFFFC845);c.drawPath(path,paint);double[] start=activity.desertTrack.get(0);double spx=(start[1]+180.0)/360.0*wx,ssy=Math.sin(Math.toRadians(start[0])),spy=(0.5-Math.log((1+ssy)/(1-ssy))/(4*Math.PI))*wx;float sx=(float)(cxS+(spx-baseX)*tileScale),sy=(float)(cyS+(spy-baseY)*tileScale);Ui.glowCircle(c,sx,sy,14*scale,0xFFFFB020);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFFFFB020);c.drawCircle(sx,sy,5.5f*scale,paint);}}

        // The desert track above is walked under its list lock and marked at its first point; the
        // active route below uses the same projection, drawn green with a green destination dot.
        Net.RouteData r=activity.activeRoute;
        if(r!=null&&r.points!=null&&r.points.size()>1){path.reset();boolean first=true;for(double[] pt:r.points){double px=(pt[1]+180.0)/360.0*wx,sy=Math.sin(Math.toRadians(pt[0])),py=(0.5-Math.log((1+sy)/(1-sy))/(4*Math.PI))*wx;float x=(float)(cxS+(px-baseX)*tileScale),y=(float)(cyS+(py-baseY)*tileScale);if(first){path.moveTo(x,y);first=false;}else path.lineTo(x,y);}paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);paint.setStrokeWidth(scale*11f);paint.setColor(0x5534C759);c.drawPath(path,paint);paint.setStrokeWidth(scale*4.8f);paint.setColor(0xFF34C759);c.drawPath(path,paint);double dpx=(r.destLon+180.0)/360.0*wx,dsy=Math.sin(Math.toRadians(r.destLat)),dpy=(0.5-Math.log((1+dsy)/(1-dsy))/(4*Math.PI))*wx;float dx=(float)(cxS+(dpx-baseX)*tileScale),dy=(float)(cyS+(dpy-baseY)*tileScale);Ui.glowCircle(c,dx,dy,22*scale,0xFF34C759);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFF34C759);c.drawCircle(dx,dy,8*scale,paint);paint.setColor(0xFFFFFFFF);c.drawCircle(dx,dy,3.5f*scale,paint);}

        // Tower and landmark pins are drawn only when a radar result exists, each with its own
        // icon and colour.
        Net.DesertRadar radar=activity.desertRadar;if(radar!=null){drawDesertPoiPin(c,radar.towerLat,radar.towerLon,radar.towerBearing,"برج اتصال",Ui.TOWER,0xFF34C759,baseX,baseY,wx,tileScale,cxS,cyS,rc);drawDesertPoiPin(c,radar.landmarkLat,radar.landmarkLon,radar.landmarkBearing,"معلم بري",Ui.COMPASS,0xFFFFB020,baseX,baseY,wx,tileScale,cxS,cyS,rc);}
        // Position marker with a dark fill, amber ring and amber arrow turned by bearing, at the
        // centre plus the pan.
        float px=cxS+mapPanDx,py=cyS+mapPanDy;Ui.glowCircle(c,px,py,32*scale,0xFFFFB020);paint.reset();paint.setAntiAlias(true);paint.setColor(0xFF281B0B);c.drawCircle(px,py,16*scale,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(scale*2.2f);paint.setColor(0xFFFFB020);c.drawCircle(px,py,16*scale,paint);c.save();c.rotate(activity.bearing,px,py);path.reset();path.moveTo(px,py-10f*scale);path.lineTo(px+7f*scale,py+7.5f*scale);path.lineTo(px,py+3.5f*scale);path.lineTo(px-7f*scale,py+7.5f*scale);path.close();paint.setColor(0xFFFFB020);paint.setStyle(Paint.Style.FILL);c.drawPath(path,paint);c.restore();

        RectF bar=new RectF(rc.left+88f*scale,rc.top+10f*scale,rc.right-10f*scale,rc.top+44f*scale);Ui.roundFill(c,bar,14f*scale,0xEE22190E,0xF4161008);Ui.roundStroke(c,bar,14f*scale,0xFFFFB020,1.2f*scale);
        Ui.icon(c,Ui.COMPASS,bar.right-20f*scale,bar.centerY(),18f*scale,0xFFFFB020,0xFF161008);
        // The live remaining distance is preferred when positive; fitText then shrinks or cuts the
        // text to the bar width minus room for the icon.
        String destInfo=r!=null?"المسار البري: "+r.destName+" (" +String.format(Locale.US,"%.1f كم",activity.remainKm>0?activity.remainKm:r.distanceKm)+")":"تحديد طريق بري، روضة، شعيب، أو إدخال إحداثيات GPS...";
        float[] sz=new float[1];txt("\u200f"+fitText(destInfo,textScale*12.2f,bar.width()-48f*scale,Ui.BOLD,sz),bar.right-36f*scale,bar.centerY()+4.5f*textScale,sz[0],Ui.TEXT,Paint.Align.RIGHT,Ui.BOLD);hit(bar,H_DEST,14f*scale);

        // Coordinates come from Net.formatCoords; a recording marker is appended while desertRec
        // is true.
        RectF coord=new RectF(rc.left+88f*scale,rc.top+48f*scale,rc.right-10f*scale,rc.top+74f*scale);Ui.roundFill(c,coord,10f*scale,0xD816120B,0xE60E0B07);Ui.roundStroke(c,coord,10f*scale,0x66FFB020,1f*scale);txt("\u200f"+"إحداثيات موقعك: "+Net.formatCoords(activity.lat,activity.lon)+(activity.desertRec?"  •  ● يحفظ مسارك":""),coord.centerX(),coord.centerY()+4f*textScale,11.2f*textScale,0xFFFFD88A,Paint.Align.CENTER,Ui.BOLD);

        // The compass letters stay fixed while the red and light needle halves turn with
        // activity.bearing.
        float cx=rc.left+46f*scale,cy=rc.top+46f*scale,r2=34f*scale;Ui.roundFill(c,new RectF(cx-r2,cy-r2,cx+r2,cy+r2),r2,0xEE1E160C,0xF5120D07);Ui.roundStroke(c,new RectF(cx-r2,cy-r2,cx+r2,cy+r2),r2,0xFFFFB020,1.4f*scale);
        txt("ش",cx,cy-r2+12f*scale,10.5f*scale,0xFFE5322D,Paint.Align.CENTER,Ui.BOLD);txt("ج",cx,cy+r2-4f*scale,10*scale,Ui.SUB,Paint.Align.CENTER,Ui.BOLD);txt("ق",cx+r2-8f*scale,cy+4f*scale,10*scale,Ui.SUB,Paint.Align.CENTER,Ui.BOLD);txt("غ",cx-r2+8f*scale,cy+4f*scale,10*scale,Ui.SUB,Paint.Align.CENTER,Ui.BOLD);c.save();c.rotate(activity.bearing,cx,cy);path.reset();path.moveTo(cx,cy-17f*scale);path.lineTo(cx+5f*scale,cy);path.lineTo(cx-5f*scale,cy);path.close();paint.reset();paint.setAntiAlias(true);paint.setColor(0xFFE5322D);c.drawPath(path,paint);path.reset();path.moveTo(cx,cy+17f*scale);path.lineTo(cx+5f*scale,cy);path.lineTo(cx-5f*scale,cy);path.close();paint.setColor(0xFFDCE6EC);c.drawPath(path,paint);c.restore();

        // The bottom buttons share the card width minus 20 px of margins and two 7 px gaps: record
        // and backtrack take 35% each and the tracks button the rest. A 600 px card at scale 1
        // gives (600 - 20 - 14) * 0.35 ≈ 198 px each and about 156 px for tracks. The record
        // button turns green while recording.
        float recY=rc.bottom-44f*scale,recBottom=rc.bottom-8f*scale,btnGap=7f*scale,recW=(rc.width()-20f*scale-2f*btnGap)*.35f;RectF recBtn=new RectF(rc.right-10f*scale-recW,recY,rc.right-10f*scale,recBottom);Ui.roundFill(c,recBtn,11f*scale,activity.desertRec?0xEE183B28:0xEE221A10,activity.desertRec?0xF50F261A:0xF5151009);Ui.roundStroke(c,recBtn,11f*scale,activity.desertRec?0xFF34C759:Ui.CARD_BORDER,1.2f*scale);txt(activity.desertRec?"● حفظ المسار: نشط":"○ حفظ المسار: متوقف",recBtn.centerX(),recBtn.centerY()+4.5f*textScale,11.5f*textScale,activity.desertRec?0xFF34C759:Ui.SUB,Paint.Align.CENTER,Ui.BOLD);hit(recBtn,H_DESERT_REC,11f*scale);
        RectF backBtn=new RectF(recBtn.left-btnGap-recW,recY,recBtn.left-btnGap,recBottom);Ui.roundFill(c,backBtn,11f*scale,activity.desertBacktrack?0xEE3D2B10:0xEE241B10,0xF5161009);Ui.roundStroke(c,backBtn,11f*scale,0xFFFFB020,1.2f*scale);txt("↩ العودة على الأثر",backBtn.centerX(),backBtn.centerY()+4.5f*textScale,11.5f*textScale,0xFFFFB020,Paint.Align.CENTER,Ui.BOLD);hit(backBtn,H_DESERT_BACK,11f*scale);
        RectF trackBtn=new RectF(rc.left+10f*scale,recY,backBtn.left-btnGap,recBottom);Ui.roundFill(c,trackBtn,11f*scale,0xEE1E262E,0xF512181E);Ui.roundStroke(c,trackBtn,11f*scale,Ui.BLUE_LIGHT,1.1f*scale);txt("المسارات البرية",trackBtn.centerX(),trackBtn.centerY()+4.5f*textScale,11.5f*textScale,Ui.BLUE_LIGHT,Paint.Align.CENTER,Ui.BOLD);hit(trackBtn,H_DESERT_TRACKS,11f*scale);

        RectF zoomIn=new RectF(rc.left+12f*scale,recY-86f*scale,rc.left+46f*scale,recY-52f*scale);Ui.roundFill(c,zoomIn,10f*scale,0xDD22190E,0xEE140E07);Ui.roundStroke(c,zoomIn,10f*scale,0xFFFFB020,1.1f*scale);txt("+",zoomIn.centerX(),zoomIn.centerY()+7f*scale,20f*scale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);hit(zoomIn,H_ZIN,10f*scale);
        RectF zoomOut=new RectF(rc.left+12f*scale,recY-46f*scale,rc.left+46f*scale,recY-12f*scale);Ui.roundFill(c,zoomOut,10f*scale,0xDD22190E,0xEE140E07);Ui.roundStroke(c,zoomOut,10f*scale,0xFFFFB020,1.1f*scale);txt("−",zoomOut.centerX(),zoomOut.centerY()+7f*scale,20f*scale,Ui.TEXT,Paint.Align.CENTER,Ui.BOLD);hit(zoomOut,H_ZOUT,10f*scale);

        // The border is stroked after the restore so the clip does not cut it. The map target is
        // registered last but covers only the middle area below the top bars, right of the compass
        // and zoom buttons and above the bottom buttons, so it overlaps none of the other targets.
        c.restore();Ui.roundStroke(c,rc,radius(),0x88FFB020,1.5f*scale);hit(new RectF(rc.left+54f*scale,rc.top+80f*scale,rc.right-12f*scale,recY-6f*scale),H_MAP,radius());
    }

    /**
     * Places a point-of-interest pin. If its projection falls outside the inner frame (64 px from
     * the left, 36 from the right, 96 from the top, 64 from the bottom), it moves to an ellipse of
     * 125 by 95 px around the centre in the direction of bearing, clamped into the frame. Bearing
     * 0 points up because y uses minus cosine and screen y grows downward; 90 points right. A
     * faint line joins pin and marker.
     */
    private void drawDesertPoiPin(Canvas c,double lat,double lon,float bearing,String label,int icon,int color,double baseX,double baseY,double wx,float tileScale,float cxS,float cyS,RectF rc){
        double sl=Math.sin(Math.toRadians(lat));double py=(0.5-Math.log((1+sl)/(1-sl))/(4*Math.PI))*wx;double px=(lon+180.0)/360.0*wx;float x=cxS+(float)((px-baseX)*tileScale),y=cyS+(float)((py-baseY)*tileScale);float l=rc.left+64f*scale,r=rc.right-36f*scale,t=rc.top+96f*scale,b=rc.bottom-64f*scale;
        /* خارج الإطار: ضع الدبوس باتجاه الهدف قرب المركز */
        if(x<l||x>r||y<t||y>b){double a=Math.toRadians(bearing);x=Math.max(l,Math.min(r,cxS+(float)Math.sin(a)*125f*scale));y=Math.max(t,Math.min(b,cyS-(float)Math.cos(a)*95f*scale));}
        paint.reset();paint.setAntiAlias(true);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*scale);paint.setColor((color&0xFFFFFF)|0x55000000);c.drawLine(cxS+mapPanDx,cyS+mapPanDy,x,y,paint);Ui.glowCircle(c,x,y,18f*scale,color);paint.setStyle(Paint.Style.FILL);paint.setColor(0xEE141A1E);c.drawCircle(x,y,12f*scale,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f*scale);paint.setColor(color);c.drawCircle(x,y,12f*scale,paint);Ui.icon(c,icon,x,y,15f*scale,color,0xFF141A1E);txt(label,x,y+22f*scale,10.5f*scale,color,Paint.Align.CENTER,Ui.BOLD);}

    /**
     * Each helper in the chain gets the event in fixed order and consumes it by returning true.
     * While the logo animation runs, a down event ends it and every event is swallowed. Targets
     * otherwise come from the last frame's rectangles. The method always returns true so the view
     * keeps receiving the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (ScreenSleep.tap(this, event)) return true;
        if (SideSwipeControls.touch(this, event)) return true;
        if (DashboardGestures.touch(this, event)) return true;
        if (CardQuickSwitch.touch(this, event)) return true;
        if (ThemePlayer.touch(this, event)) return true;
        if (MapSupport.touch(this, event)) return true;
        if (activity.logoAnimActive) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activity.logoAnimActive = false;
                SettingsDashboardSnapshot.invalidate(this);
            }
            return true;
        }
        float x = event.getX(), y = event.getY(); int id = idAt(x, y);
        switch (event.getActionMasked()) {
            // Records target, time, position and the displayed speed for the speed swipe, and
            // invalidates so the press animation starts.
            case MotionEvent.ACTION_DOWN: downId = id; downAt = System.currentTimeMillis(); lastX = x; downX = x; lastY = y; downY = y; downSpeed = activity.dispKmh; dragged = false; SettingsDashboardSnapshot.invalidate(this); return true;
            case MotionEvent.ACTION_MOVE: {
                float moveDx = x - lastX, moveDy = y - lastY; lastX = x; lastY = y;
                // Once the pointer has moved more than 10 scaled pixels from the down point, the
                // press counts as a drag until it ends, even if the pointer comes back.
                if (Math.hypot(x-downX,y-downY) > 10f*scale) dragged=true;
                // Each move delta is added, so the map follows the finger one to one in screen
                // pixels.
                if (downId==H_MAP && dragged) { mapPanDx += moveDx; mapPanDy += moveDy; SettingsDashboardSnapshot.invalidate(this); return true; }
                if (downId==H_SPEED && dragged) {
                    /* السحب يمينًا أو لأعلى يرفع السرعة، ويسارًا أو لأسفل يخفضها */
                    float swipe = ((x - downX) - (y - downY)) / (2.2f * scale);
                    activity.setInteractiveSpeed(downSpeed + swipe); SettingsDashboardSnapshot.invalidate(this); return true;
                }
                // Sliding off the pressed target without a drag cancels the press, so lifting back
                // over it later does not click.
                if (id != downId && downId != -1 && !dragged) { downId=-1; SettingsDashboardSnapshot.invalidate(this); }
                return true;
            }
            // A click fires only when the press was not a drag and the pointer is lifted over the
            // same target it went down on; press state is cleared first, and the held time goes to
            // click so it can tell long presses.
            case MotionEvent.ACTION_UP: { int heldId=downId; long dur=System.currentTimeMillis()-downAt; boolean wasDragged = dragged; downId = -1; dragged=false; if(!wasDragged && heldId!=-1 && heldId==id) click(heldId,dur); SettingsDashboardSnapshot.invalidate(this); return true; }
            // A cancelled gesture clears the press without a click.
            case MotionEvent.ACTION_CANCEL: downId=-1; dragged=false; SettingsDashboardSnapshot.invalidate(this); return true;
        }
        return true;
    }

    /**
     * Searches from the end, so the target registered last in the frame, drawn on top, wins where
     * rectangles overlap.
     */
    private int idAt(float x, float y) {
        for (int i = hits.size()-1; i>=0; i--) { Hit item = hits.get(i); if (item.r.contains(x, y)) return item.id; }
        return -1;
    }

    /**
     * AudioCenter gets every id first, then zoom ids go to MapSupport.zoom. Wi-Fi opens the
     * connectivity dialog after more than 500 ms of holding and toggles Wi-Fi on a shorter tap;
     * the driving card resets the trip only after more than 600 ms; ids 10 to 14 open dock slot id
     * - 10; the map and destination bar open the desert or normal destination dialog by style.
     */
    private void click(int id, long duration) {
        if(AudioCenter.cardClick(this,id))return;
        if (id==H_ZIN) { MapSupport.zoom(this,1); return; }
        if (id==H_ZOUT) { MapSupport.zoom(this,-1); return; }
        if (id == H_GEAR) activity.openSettings();
        else if (id == H_WIFI) { if (duration > 500) activity.showConnectivityDialog(false); else activity.toggleWifiQuick(); }
        else if (id == H_BT) { activity.showConnectivityDialog(true); }
        else if (id == H_DESERT_MODE) { activity.toggleDesertMode(); }
        else if (id == H_DESERT_TOWER) { 
            // Without a stored radar result one is built on the spot from the current position, so
            // tower guidance always has a target.
            Net.DesertRadar radar = activity.desertRadar != null ? activity.desertRadar : Net.buildInstantDesertRadar(activity.lat, activity.lon);
            activity.startDesertGuidanceTo(radar.towerName, radar.towerLat, radar.towerLon); 
        }
        else if (id == H_DESERT_LANDMARK) { 
            // Same on-the-spot radar fallback for the landmark target.
            Net.DesertRadar radar = activity.desertRadar != null ? activity.desertRadar : Net.buildInstantDesertRadar(activity.lat, activity.lon);
            activity.startDesertGuidanceTo(radar.landmarkName, radar.landmarkLat, radar.landmarkLon); 
        }
        else if (id == H_DESERT_REC) { activity.toggleDesertRecording(); }
        else if (id == H_DESERT_BACK) { activity.startDesertBacktrack(); }
        else if (id == H_DESERT_TRACKS) { activity.showDesertTracksDialog(); }
        else if (id == H_SPEED) {
            /* لا إجراء عند النقر؛ السرعة تتغير بالسحب فقط */
        }
        else if (id == H_TIME) activity.openClock();
        else if (id == H_WEATHER) activity.refreshWeather(true);
        else if (id == H_PREV) activity.mediaPrev();
        else if (id == H_NEXT) activity.mediaNext();
        else if (id == H_PLAY) activity.mediaPlayPause();
        else if (id == H_MEDIA) activity.showRadioDialog();
        else if (id == H_DRIVING) { if (duration > 600) activity.resetTrip(); }
        else if (id >= 10 && id < 15) activity.dock(id-10);
        else if (id == H_DEST || id == H_MAP) { if("desert".equals(activity.style))activity.showDesertDestinationDialog();else activity.showDestinationDialog(); }
        else if (id == H_STOP_ROUTE) activity.cancelRoute();
        else if (id == H_RECENTER) resetMapPan();
        else if (id == H_EXT_MAP) activity.openExternalMaps();
        else if (id == H_ZIN) Prefs.put(activity, "map_zoom", Math.min(18,Prefs.i(activity,"map_zoom",15)+1));
        else if (id == H_ZOUT) Prefs.put(activity, "map_zoom", Math.max(11,Prefs.i(activity,"map_zoom",15)-1));
    }

    /**
     * Each style hands the whole layout to DashboardLayout by name; desert draws the classic
     * layout.
     */
    private void classic(Canvas c,long t){DashboardLayout.draw(this,c,t,"classic");}
    private void desert(Canvas c,long t){classic(c,t);}

    private void focus(Canvas c,long t){DashboardLayout.draw(this,c,t,"focus");}

    private void header(Canvas c){ DashboardHeader.draw(this,c);}

    /**
     * Decoding goes through HereBridge; the callers check the result for null.
     */
    private static Bitmap loadAsset(Context context,String name){return HereBridge.decodeDashboardAsset(context,name);}

    /**
     * Media card drawing is handed to AudioArt with this view's frame canvas.
     */
    private void mediaCard(RectF rc,boolean compact){ AudioArt.draw(this,canvas,rc,compact);}

    private void sport(Canvas c,long t){ DashboardLayout.draw(this,c,t,"sport"); }

    /**
     * Gives DriveAlerts the real and shown speed, overspeed flag, limit and alert mode each frame,
     * except while a settings snapshot is being captured.
     */
    private void updateDriveAlerts() {
        if(SettingsDashboardSnapshot.capturing)return;
        MainActivity a=activity;float real=a.speedKmh,shown=a.dispKmh;boolean over=a.over;int limit=a.limitKmh;
        // Outside demo mode the activity's limit and flag are replaced: the limit becomes
        // RoadLimitDisplay's confirmed value and overspeed is recomputed by
        // NavigationNotifications, and it stays false whenever no positive limit is known.
        if(!a.isDemoActive()){limit=RoadLimitDisplay.confirmedLimit(this,a);over=limit>0&&NavigationNotifications.overspeed(a,real,limit,over);}
        DriveAlerts.frame(this,real,shown,over,limit,a.overAlertMode);
    }

    /**
     * DayReadability.begin and end bracket the whole frame, with end in finally so what begin set
     * is undone even when drawing throws.
     */
    @Override protected void onDraw(Canvas c){DayReadability.Frame frame=DayReadability.begin(this);try{drawDashboardFrame(c);CardStyle.completePreview(this,c);}finally{DayReadability.end(frame);}}

    /**
     * Gives the sleep handling the same hit lookup over the last drawn frame's targets.
     */
    int sleepHit(float x,float y){return idAt(x,y);}

    /**
     * One touch target: its own copy of the rectangle and its id.
     */
    private static final class Hit { final RectF r = new RectF(); int id; }
}
