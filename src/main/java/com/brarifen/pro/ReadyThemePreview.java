/*
 * Draws a static, scaled-down mock-up of the launcher's ready screen so a theme can be previewed
 * before it is applied. The constructor loads the wallpaper, vehicle and brand bitmaps and reads
 * the clock and side-card choices from the "mycar_pro" preferences once. onDraw paints everything
 * in a fixed 600×410 coordinate space using the small text, line and image helpers. All of them
 * share one Paint, Rect and Path. The text helper maps white and the muted tone to the theme's
 * colours and shrinks the font one step at a time until the string fits its width or reaches 6.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

class ReadyThemePreview extends View {
    /**
     * theme below zero means "the currently applied theme": the current wallpaper is used here,
     * and onDraw takes the colour index from ReadyThemes.index.
     */
    private final int theme; private final String family; private final String clockStyle; private final String sideCard;
    /**
     * vehicle and badge stay null unless a startup brand was chosen; image() silently skips null
     * bitmaps.
     */
    private final Bitmap forest, vehicle, badge; private final boolean chosen;
    /**
     * Reused on every draw to avoid allocation, so each helper must set the style and colour it
     * needs instead of relying on earlier state.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); private final RectF rect = new RectF(); private final Path path = new Path();
    ReadyThemePreview(Context ctx,int theme){this(ctx,theme,ThemeProfiles.family(ctx));}
    /**
     * Clock style, side card and brand choice are captured here, so later preference changes only
     * show in a new instance. The show-trip, show-prayer and show-player toggles are instead
     * re-read on every onDraw.
     */
    ReadyThemePreview(Context ctx,int theme,String family){super(ctx);this.theme=theme;this.family=family;forest=theme<0?WallpaperStore.bitmap(ctx,ReadyThemes.wallpaper(ctx)):ThemeGallery.previewAsset(ctx,ReadyThemes.asset(theme));SharedPreferences p=ctx.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE);clockStyle=p.getString("ready_clock_style","digital");sideCard=p.getString("ready_side_card","prayer");chosen=p.getBoolean("startup_brand_selected",false);vehicle=chosen?HereBridge.decodeDashboardAsset(ctx,VehicleSupport.asset(ctx)):null;badge=chosen?BrandArtwork.bitmap(ctx,p.getString("brand","mycar")):null;}
    // White and the muted tone are placeholders for the theme's ink and secondary colours.
    private void text(Canvas c,String s,float x,float y,float sp,float max,int color,boolean b){paint.setStyle(Paint.Style.FILL);paint.setColor(color==0xffffffff?ThemeProfiles.ink(getContext()):color==0xffb5cdca?ThemeProfiles.sub(getContext()):color);paint.setTextAlign(Paint.Align.CENTER);paint.setTypeface(ReadyThemes.font(getContext(),b));paint.setTextSize(sp);while(paint.measureText(s)>max&&paint.getTextSize()>6f)paint.setTextSize(paint.getTextSize()-1f);CardStyle.text(c,s,x,y,paint);}
    /**
     * Switching back to FILL matters because most callers fill shapes or draw text right after
     * drawing a line.
     */
    private void line(Canvas c,float x,float y,float x2,float y2,int col,float w){paint.setStyle(Paint.Style.STROKE);paint.setColor(col);paint.setStrokeWidth(w);c.drawLine(x,y,x2,y2,paint);paint.setStyle(Paint.Style.FILL);}
    /**
     * Fits the bitmap inside the box without cropping and centres it. For example, a 200×100 badge
     * in the 78×31 box gives s=min(0.39, 0.31)=0.31, so it is drawn at 62×31 with 8 units of side
     * margin.
     */
    private void image(Canvas c,Bitmap b,float l,float top,float r,float bot){if(b==null)return;float s=Math.min((r-l)/b.getWidth(),(bot-top)/b.getHeight());float wt=b.getWidth()*s,ht=b.getHeight()*s;paint.setColor(0xffffffff);rect.set((l+r-wt)/2f,(top+bot-ht)/2f,(l+r+wt)/2f,(top+bot+ht)/2f);c.drawBitmap(b,null,rect,paint);}
    /**
     * Scales uniformly so the whole 600×410 layout fits and centres in the view. For example, a
     * 1200×410 view gives s=1 and shifts the layout 300 units right. Zero-size views are skipped
     * because the scale would be zero.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);if(getWidth()==0||getHeight()==0)return;int sc=c.save();float s=Math.min(getWidth()/600f,getHeight()/410f);c.translate((getWidth()-s*600)/2f,(getHeight()-s*410)/2f);c.scale(s,s);int ai=theme<0?ReadyThemes.index(getContext()):theme;int color=RemoteLibrary.previewAccent(this,ReadyThemes.COLORS[ai]);
// The wallpaper is scaled with max so it covers the whole frame, cropping the overflow evenly. A
// day or night tint is then laid over it for text contrast.
paint.setColor(0xff041519);c.drawRect(0,0,600,410,paint);if(forest!=null){paint.setColor(0xffffffff);float fs=Math.max(600f/forest.getWidth(),410f/forest.getHeight());float right=forest.getWidth()*fs,bottom=forest.getHeight()*fs;rect.set((600-right)/2f,(410-bottom)/2f,(600+right)/2f,(410+bottom)/2f);c.drawBitmap(forest,null,rect,paint);}paint.setColor(ThemeProfiles.day(getContext())?DaylightBackdrop.color(getContext(),0xe8edf6f1):0x99031517);c.drawRect(0,0,600,410,paint);
// Any clock style that is "native" or starts with "analog" draws a dial. Ticks sit every 30°,
// starting at -90° so the first tick is at 12 o'clock. Every other style prints digits, using
// Arabic numerals only for "arabic".
String[] icons={"gear","wifi","bluetooth","pin"};for(int i=0;i<4;i++){float toolX=23+i*35;paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.8f);c.drawRoundRect(toolX-13,8,toolX+13,35,6,6,paint);paint.setStyle(Paint.Style.FILL);UiSymbols.draw(getContext(),c,icons[i],toolX,21,16,ThemeProfiles.ink(getContext()));}paint.setColor(color);paint.setStyle(Paint.Style.STROKE);c.drawRoundRect(211,7,392,36,7,7,paint);paint.setStyle(Paint.Style.FILL);UiSymbols.draw(getContext(),c,"sun",230,21,17,0xffffc94d);text(c,"35°",264,28,18,40,0xffffffff,true);line(c,286,12,286,31,color,.8f);text(c,CarUi.tr(getContext(),"الطقس · مدينتك","Weather · Your city"),338,27,10,95,0xffffffff,true);image(c,badge,512,5,590,36);if(clockStyle.equals("native")||clockStyle.startsWith("analog")){paint.setColor(0xffb5cdca);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.8f);c.drawCircle(86,105,42,paint);for(int i=0;i<12;i++){double a=Math.toRadians(i*30-90);line(c,86+(float)Math.cos(a)*40,105+(float)Math.sin(a)*40,86+(float)Math.cos(a)*36,105+(float)Math.sin(a)*36,0xffffffff,.8f);}line(c,86,105,67,87,0xffffffff,2);line(c,86,105,103,130,color,1.5f);paint.setStyle(Paint.Style.FILL);paint.setColor(color);c.drawCircle(86,105,2,paint);}else text(c,StyledCards.digits("10:24",clockStyle.equals("arabic")),86,110,37,160,0xffffffff,true);text(c,CarUi.tr(getContext(),"الوقت والتاريخ","Time and date"),86,139,11,150,0xffb5cdca,false);
        // The trip card is shown unless the preference has been explicitly turned off.
        if(getContext().getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getBoolean("ready_show_trip",true)){
            line(c,15,163,157,163,color,.8f);UiSymbols.draw(getContext(),c,"pin",30,191,19,0xffffffff);text(c,CarUi.tr(getContext(),"ملخص الرحلة","Trip summary"),103,196,15,110,0xffffffff,true);text(c,CarUi.tr(getContext(),"المسافة","Distance"),122,233,11,65,0xffffffff,true);text(c,CarUi.tr(getContext(),"0.0 كم","0.0 km"),44,233,14,70,0xffffffff,true);line(c,15,246,157,246,color,.8f);text(c,CarUi.tr(getContext(),"مدة القيادة","Driving time"),119,270,11,80,0xffffffff,true);text(c,CarUi.tr(getContext(),"0 دقيقة","0 min"),44,270,13,70,0xffffffff,true);
        }
// Map and calm families get their own centre panels; any other family falls back to the
// speedometer. Its arc starts at 155° and spans 230°, and a value v sits at v/260·230+155. For
// example, 130 lands at 270°, straight up on the y-down canvas. Multiples of 20 get longer,
// thicker ticks and a label at 0.79 of the radius.
line(c,168,56,168,280,color,.6f);line(c,433,56,433,280,color,.6f);if(family.equals("map")){paint.setColor(0xff10373b);c.drawRect(177,57,425,280,paint);for(int i=0;i<6;i++){line(c,177,70+i*38,425,120+i*26,0xff315955,3);line(c,180+i*45,57,210+i*36,280,0xff315955,2);}UiSymbols.draw(getContext(),c,"pin",300,172,30,color);text(c,"—",300,247,27,70,0xffffffff,true);}else if(family.equals("calm")){text(c,"—",300,179,80,180,0xffffffff,true);text(c,CarUi.tr(getContext(),"كم/س","km/h"),300,218,18,140,0xffffffff,false);image(c,vehicle,258,223,342,279);}else{paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);c.drawArc(174,79,426,331,155,230,false,paint);paint.setStyle(Paint.Style.FILL);for(int v=0;v<=260;v+=10){double a=Math.toRadians(v/260f*230+155);float tic=v%20==0?.91f*126:.94f*126;line(c,300+(float)Math.cos(a)*tic,205+(float)Math.sin(a)*tic,300+(float)Math.cos(a)*122.22f,205+(float)Math.sin(a)*122.22f,0xffffffff,v%20==0?1.1f:.6f);if(v%20==0)text(c,v+"",300+(float)Math.cos(a)*126*.79f,205+(float)Math.sin(a)*126*.79f+4,10,34,0xffffffff,true);}text(c,"0",300,185,59,100,0xffffffff,true);text(c,CarUi.tr(getContext(),"كم/س","km/h"),300,210,16,100,0xffffffff,false);line(c,300,225,205,279,0xff8ba29b,1);line(c,300,225,395,279,0xff8ba29b,1);image(c,vehicle,258,223,342,279);}
        // The prayer card needs both the "prayer" side-card choice and the show-prayer flag. The
        // driving-statistics card below is gated by the same flag, so turning that flag off leaves
        // the right column empty.
        if(sideCard.equals("prayer")&&getContext().getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getBoolean("ready_show_prayer",true)){
            UiSymbols.draw(getContext(),c,"mosque",457,79,23,0xffffffff);text(c,CarUi.tr(getContext(),"أوقات الصلاة","Prayer times"),529,82,17,112,0xffffffff,true);text(c,CarUi.tr(getContext(),"حسب موقعك أو مدينتك","Your location or city"),519,106,10,150,0xffb5cdca,false);line(c,445,122,589,122,color,.6f);
            // Five prayer rows sit 15 units apart from y=207, with separators under all but the
            // last.
            text(c,CarUi.tr(getContext(),"الصلاة القادمة","Next prayer"),518,153,12,137,0xffffffff,true);text(c,"—",518,182,27,100,color,true);String[] ar={"الفجر","الظهر","العصر","المغرب","العشاء"},en={"Fajr","Dhuhr","Asr","Maghrib","Isha"};for(int i=0;i<5;i++){float y=207+i*15;text(c,CarUi.tr(getContext(),ar[i],en[i]),562,y,10,65,0xffffffff,true);text(c,"—",473,y,11,40,0xffb5cdca,false);if(i<4)line(c,449,y+4,588,y+4,0x5556aaa0,.5f);}
        }else if(getContext().getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getBoolean("ready_show_prayer",true)){
            UiSymbols.draw(getContext(),c,"gauge",457,79,23,color);text(c,CarUi.tr(getContext(),"بيانات القيادة","Driving statistics"),529,82,17,112,0xffffffff,true);line(c,445,122,589,122,color,.6f);text(c,CarUi.tr(getContext(),"الأعلى","Maximum"),478,161,12,65,0xffb5cdca,false);text(c,CarUi.tr(getContext(),"المتوسط","Average"),557,161,12,65,0xffb5cdca,false);text(c,"0",478,209,35,65,0xffffffff,true);text(c,"0",557,209,35,65,0xffffffff,true);text(c,CarUi.tr(getContext(),"كم/س","km/h"),478,232,11,65,0xffb5cdca,false);text(c,CarUi.tr(getContext(),"كم/س","km/h"),557,232,11,65,0xffb5cdca,false);line(c,518,147,518,259,color,.6f);
        }
        // The player strip covers y 289–410. The first pill is outlined and the second filled.
        // Transport buttons sit at x 251, 300 and 349: d flips the triangle and bar for previous
        // (−1) and next (+1), and the middle one is the filled play disc.
        if(getContext().getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getBoolean("ready_show_player",true)){paint.setColor(ThemeProfiles.day(getContext())?0xffe4efeb:0xf5031313);c.drawRect(0,289,600,410,paint);line(c,12,290,588,290,color,.8f);for(int i=0;i<2;i++){float x=16+i*84;paint.setStyle(i==1?Paint.Style.FILL:Paint.Style.STROKE);paint.setColor(color);c.drawRoundRect(x,308,x+76,339,15,15,paint);paint.setStyle(Paint.Style.FILL);text(c,CarUi.tr(getContext(),i==1?"الراديو":"المكتبة",i==1?"Radio":"Library"),x+38,328,13,70,0xffffffff,true);}for(int i=0;i<3;i++){float x=300+(i-1)*49;if(i!=1){float d=i==0?-1:1;paint.setColor(ThemeProfiles.ink(getContext()));path.reset();path.moveTo(x-5*d,317);path.lineTo(x+6*d,324);path.lineTo(x-5*d,331);path.close();c.drawPath(path,paint);c.drawRect(x+8*d-1,317,x+8*d+1,331,paint);}if(i==1){paint.setColor(color);paint.setStyle(Paint.Style.FILL);c.drawCircle(x,324,18,paint);path.reset();path.moveTo(x-4,317);path.lineTo(x+7,324);path.lineTo(x-4,331);path.close();paint.setColor(0xff061d22);c.drawPath(path,paint);}}text(c,CarUi.tr(getContext(),"موسيقى وراديو","Music and radio"),474,320,14,150,0xffffffff,true);text(c,CarUi.tr(getContext(),"الجهاز وUSB · الإنترنت","Device and USB · Internet"),474,337,9,150,0xffb5cdca,false);UiSymbols.draw(getContext(),c,"music",570,322,26,color);}
// The navigation outline is drawn after the player strip so it stays visible even when that strip
// is shown.
paint.setColor(color);paint.setStyle(Paint.Style.STROKE);c.drawRoundRect(10,355,590,399,22,22,paint);
// Five items are spaced 116 units apart starting at x=68, with a divider halfway (x−58) before
// each item after the first. restoreToCount undoes the translate and scale from the start of
// onDraw.
paint.setStyle(Paint.Style.FILL);String[] nav={"radio","music","grid","phone","pin"},en={"Radio","Music","Apps","Phone","Maps"},ar={"الراديو","الموسيقى","التطبيقات","الهاتف","الخرائط"};for(int i=0;i<5;i++){float x=68+i*116;UiSymbols.draw(getContext(),c,nav[i],x,370,15,ThemeProfiles.ink(getContext()));text(c,CarUi.tr(getContext(),ar[i],en[i]),x,391,10,105,0xffffffff,true);if(i>0)line(c,x-58,366,x-58,389,color,.6f);}text(c,CarUi.tr(getContext(),"معاينة توضيحية","Illustrative preview"),300,408,7,200,0xff9eb8b2,false);c.restoreToCount(sc);}
}
