/*
 * Reads dashboard look settings from the private "mycar_pro" preferences and applies them both
 * when drawing and in settings screens. The drawing helpers read the stored dock shape, dock
 * transparency and lane-guide style on every call, so a saved change shows on the next draw. The
 * settings builders add rows to a given layout and save each change through write, which stores it
 * via ServiceSettingsUi and then asks SettingsDashboardSnapshot to redraw. The two static Paint
 * objects are shared and reconfigured on each drawing call.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.text.NumberFormat;

final class DashboardTuning {
    /**
     * ROAD_STYLE true means solid lines and DOCK_STYLE true means separate tiles; both default to
     * false.
     */
    private static final String ROAD_VISIBLE = "dashboard_road_visible", ROAD_STYLE = "dashboard_road_solid", DOCK_STYLE = "dashboard_dock_split", DOCK_TRANSPARENCY = "dashboard_dock_transparency";
    /**
     * Values returned by laneStyle.
     */
    static final int DASHED = 0, SOLID = 1, HIDDEN = 2;
    private static final Paint DOCK = new Paint(Paint.ANTI_ALIAS_FLAG), ROAD = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Receives the new state of a two-option selector.
     */
    private interface Selection { void update(boolean value); }
    private DashboardTuning(){}
    /**
     * Draws nothing when the dock is split. Otherwise it scales the paint's alpha by the opacity
     * left after transparency and then restores it, so the caller's Paint is unchanged; alpha 200
     * at 25% transparency draws at round(200*75/100)=150.
     */
    static void divider(Canvas canvas,float startX,float startY,float stopX,float stopY,Paint paint,Context ctx){if(isSplitDock(ctx))return;int alpha=paint.getAlpha();paint.setAlpha(Math.round(alpha*(100-transparency(ctx))/100f));canvas.drawLine(startX,startY,stopX,stopY,paint);paint.setAlpha(alpha);}
    /**
     * Transparency 0 gives alpha 255 and 100 gives 0, which draws nothing; 40% gives
     * round(60*255/100)=153. A connected dock is one card surface, drawn through saveLayerAlpha
     * when partly transparent so the whole card fades as one.
     */
    static void dock(Context ctx,Canvas canvas,RectF rect,float radius,float width,float shift,int apps){int alpha=Math.round((100-transparency(ctx))*255f/100);if(alpha==0)return;if(!isSplitDock(ctx)){if(alpha==255)CardSurfaces.draw(ctx,canvas,rect,radius);else{int layer=canvas.saveLayerAlpha(rect.left,rect.top,rect.right,rect.bottom,alpha);CardSurfaces.draw(ctx,canvas,rect,radius);canvas.restoreToCount(layer);}return;}
        // Split tiles are laid out from the right edge leftwards, each one width wide and moved by
        // shift. The start index skips tiles pushed wholly past the right edge: with shift 250 and
        // width 100, i starts at 2, whose right edge is rect.right+50. The loop stops once a
        // tile's right edge reaches rect.left. The transparency slider runs from 0 to 100, shows a
        // percentage in the first configured locale, and saves only changes made by the user.
        float inset=Math.min(rect.height()*.07f,width*.065f),corner=Math.min(radius,rect.height()*.22f),gap=inset;int save=canvas.save();canvas.clipRect(rect);DOCK.setColor(ThemeProfiles.day(ctx)?0xFFE9F3F3:0xFF183038);DOCK.setAlpha(alpha);for(int i=Math.max(0,(int)(shift/width));i<apps;i++){float right=rect.right+shift-i*width;if(right<=rect.left)break;canvas.drawRoundRect(right-width+gap,rect.top+inset,right-gap,rect.bottom-inset,corner,corner,DOCK);}canvas.restoreToCount(save);}    static void dockSettings(Activity activity,LinearLayout content){SharedPreferences prefs=prefs(activity);ModeContent.heading(activity,content,"شريط التطبيقات","App dock");String connected=CarUi.tr(activity,"متصل","Connected"),separate=CarUi.tr(activity,"أزرار منفصلة","Separate tiles");selection(activity,content,CarUi.tr(activity,"شكل الشريط","Dock shape"),"dashboard_dock_style",connected,separate,prefs.getBoolean(DOCK_STYLE,false),on->write(activity,()->prefs.edit().putBoolean(DOCK_STYLE,on).apply()));String title=CarUi.tr(activity,"شفافية الخلفية","Background transparency");LinearLayout box=CarUi.column(activity);NumberFormat format=NumberFormat.getPercentInstance(activity.getResources().getConfiguration().getLocales().get(0));int value=transparency(activity);TextView amount=UnifiedSettings.text(activity,format.format(value/100.0),14,true);ServiceSettingsUi.row(activity,box,"dashboard_dock_alpha_label",title,"",amount,null);SeekBar bar=AppStyle.slider(activity);bar.setMax(100);bar.setProgress(value);bar.setMinimumHeight(CarUi.dp(activity,44f));bar.setContentDescription(title);bar.setTag("dashboard_dock_alpha");CarUi.add(box,bar);CarUi.add(content,box);bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar seek,int progress,boolean user){if(user){amount.setText(format.format(progress/100.0));write(activity,()->prefs.edit().putInt(DOCK_TRANSPARENCY,progress).apply());}}
            // Stops the parent from taking over the touch while the thumb is dragged.
            @Override public void onStartTrackingTouch(SeekBar seek){seek.getParent().requestDisallowInterceptTouchEvent(true);}@Override public void onStopTrackingTouch(SeekBar seek){seek.getParent().requestDisallowInterceptTouchEvent(false);}});}
    /**
     * Returns false only for DASHED, leaving the caller to draw; true means the call handled it,
     * including when drawing is hidden or impossible. Two lines start gap apart near x at top and
     * open out to ±reach at bottom; top sits 37% of the rect height above bottom, and the stroke
     * is kept between 1.5 and 4.5.
     */
    static boolean fallbackGuides(View view,Canvas canvas,RectF rect,float x,float bottom,float viewWidth,float angle){int style=laneStyle(view.getContext());if(style==DASHED)return false;if(style==HIDDEN||bottom<=rect.top||viewWidth<=0)return true;float top=Math.max(rect.top,bottom-rect.height()*.37f),gap=Math.min(viewWidth*.23f,(bottom-top)*.18f),reach=Math.min(viewWidth,rect.width()*.44f);ROAD.setStrokeCap(Paint.Cap.ROUND);ROAD.setStrokeWidth(Math.max(1.5f,Math.min(4.5f,rect.width()*.007f)));ROAD.setColor(ThemeProfiles.day(view.getContext())?0x963D5559:0xB5E4F3F5);int save=canvas.save();canvas.clipRect(rect);canvas.drawLine(x-gap,top,x-reach,bottom,ROAD);canvas.drawLine(x+gap,top,x+reach,bottom,ROAD);canvas.restoreToCount(save);return true;}
    /**
     * Hidden overrides the stored style; the defaults are visible and dashed.
     */
    static int laneStyle(Context ctx){SharedPreferences prefs=prefs(ctx);if(!prefs.getBoolean(ROAD_VISIBLE,true))return HIDDEN;return prefs.getBoolean(ROAD_STYLE,false)?SOLID:DASHED;}
    /**
     * Transparency is clamped to 0..100 and defaults to 0, which is fully opaque.
     */
    private static SharedPreferences prefs(Context ctx){return ctx.getSharedPreferences("mycar_pro",Activity.MODE_PRIVATE);}private static boolean isSplitDock(Context ctx){return prefs(ctx).getBoolean(DOCK_STYLE,false);}private static int transparency(Context ctx){return Math.max(0,Math.min(100,prefs(ctx).getInt(DOCK_TRANSPARENCY,0)));}private static void write(Activity activity,Runnable save){ServiceSettingsUi.save(activity,save);SettingsDashboardSnapshot.redraw();}
    /**
     * The style selector is enabled only while guides are shown, and follows the switch.
     */
    static void roadSettings(Activity activity,LinearLayout content){SharedPreferences prefs=prefs(activity);ModeContent.heading(activity,content,"خطوط الحركة","Lane guides");Switch show=ServiceSettingsUi.toggle(activity,prefs.getBoolean(ROAD_VISIBLE,true),ROAD_VISIBLE);ServiceSettingsUi.row(activity,content,"dashboard_road_visible_row",CarUi.tr(activity,"إظهار الخطوط","Show lane guides"),"",show,null);TextView style=selection(activity,content,CarUi.tr(activity,"شكل الخطوط","Lane guide style"),"dashboard_road_style",CarUi.tr(activity,"متقطعة","Dashed"),CarUi.tr(activity,"متصلة","Solid"),prefs.getBoolean(ROAD_STYLE,false),on->write(activity,()->prefs.edit().putBoolean(ROAD_STYLE,on).apply()));style.setEnabled(show.isChecked());show.setOnCheckedChangeListener((button,on)->{write(activity,()->prefs.edit().putBoolean(ROAD_VISIBLE,on).apply());style.setEnabled(on);});}
    /**
     * The one-element array holds the current state that the click lambda changes; left is shown
     * for false and right for true. Clicking the row performs the button click, so the whole row
     * toggles.
     */
    private static TextView selection(Activity activity,LinearLayout content,String label,String id,String left,String right,boolean on,Selection save){boolean[] state={on};TextView button=ServiceSettingsUi.button(activity,on?right:left,id,false,()->{});button.setOnClickListener(view->{state[0]=!state[0];button.setText(state[0]?right:left);save.update(state[0]);});ServiceSettingsUi.row(activity,content,id+"_row",label,"",button,button::performClick);return button;}}
