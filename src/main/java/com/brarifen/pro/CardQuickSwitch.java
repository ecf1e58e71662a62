/*
 * Lets the driver change which card each side of the dashboard shows, and sends taps, long presses
 * and one key code on the drawn cards to those pickers. Drawing code records each card's bounds
 * per view through hit. touch matches a down event against those bounds, arms a long-press
 * runnable, and on a clean lift opens the tap options for that side. Open pickers are kept per
 * activity in dialogs, so a second request while one is showing is ignored. Choices are read from
 * and written to shared preferences, and a showing sensor card always wins over the stored choice.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

final class CardQuickSwitch {
    /**
     * handle consumes only this key code; every other key returns false so the owner can process
     * it.
     */
    static final int HIT = 81;
    /**
     * Holds one open picker per activity. showLeft, showRight and track add the entry, and each
     * dismiss listener, or forget when the dialog window detaches, removes it.
     */
    static final WeakHashMap<Activity,Dialog> dialogs=new WeakHashMap<>();
    /**
     * For each view, maps a side name to a copy of that card's bounds. The LinkedHashMap keeps the
     * order sides were first recorded. hit never replaces a side already present, so the first
     * bounds recorded win until clear drops the view's whole map.
     */
    static final WeakHashMap<View,Map<String,RectF>> regions=new WeakHashMap<>();
    /**
     * Holds at most one pending press per view. Every ACTION_DOWN cancels the old press and stores
     * a new one.
     */
    private static final WeakHashMap<View,Press> presses=new WeakHashMap<>();
    private CardQuickSwitch(){}

    /**
     * The ids "none" and "sensors" get a hand-built 60dp row with a weight-1 label, ink feedback
     * and a click that runs action. Every other id uses the standard settings button. Both kinds
     * carry the content description "card_quick_"+id, and id must not be null.
     */
    static void addChoice(Activity a,LinearLayout p,String text,String id,boolean enabled,Runnable action){
        if(id.equals("none")||id.equals("sensors")){LinearLayout row=new LinearLayout(a);row.setLayoutDirection(p.getLayoutDirection());row.setContentDescription("card_quick_"+id);row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(dp(a,60));row.setBackground(ServiceSettingsUi.surface(a,enabled));SettingsHelp.addLabel(a,row,UnifiedSettings.text(a,text,18,true),new LinearLayout.LayoutParams(0,-2,1));row.setFocusable(true);View.OnClickListener click=x->action.run();ActionInk.bind(row);row.setOnClickListener(click);CarUi.add(p,row);return;}
        CarUi.add(p,ServiceSettingsUi.button(a,text,"card_quick_"+id,enabled,action));}
    /**
     * Removes the view's pending press and unposts its hold runnable, so a long press cannot fire
     * after the gesture ends. Does nothing when no press is pending.
     */
    private static void cancel(View v){Press p=presses.remove(v);if(p!=null)v.removeCallbacks(p.hold);}
    /**
     * A showing sensor card on that side returns "sensors" first. "right" defers to selected. Any
     * other side reads the ready theme's left choice, or else the "center_left_sport" preference,
     * which defaults to "weather".
     */
    static String choice(Activity a,String side){if(SensorCard.showing(a,side))return"sensors";if("right".equals(side))return selected(a);return ReadyThemes.active(a)?DashboardChoices.readyLeftChoice(a):UnifiedSettings.prefs(a).getString("center_left_sport","weather");}
    /**
     * Drops every recorded region of the view, so covers and touch ignore it until hit records
     * bounds again.
     */
    static void clear(View v){regions.remove(v);}
    /**
     * Returns true when any recorded rect of v contains the point. For example, a region
     * (0,0,200,100) with the point (50,40) gives true. A view with no map gives false.
     */
    static boolean covers(View v,float x,float y){Map<String,RectF>map=regions.get(v);if(map!=null)for(RectF r:map.values())if(r.contains(x,y))return true;return false;}

    /**
     * Resolves id through CardCustomize.resolve and opens the editor for that card. "driving"
     * matches on either the resolved or the raw id. A prayer-family card takes its slot from the
     * last character of a "placement_" id, so "placement_3" gives 3. Any other id uses the slot
     * that owns "prayer" in the current placement. Other cards get a generic dialog whose size
     * choice is clamped to 0..2.
     */
    static void details(Activity a,String id,Runnable done){String choice=CardCustomize.resolve(a,id);if("driving".equals(choice)||"driving".equals(id))DrivingCard.show(a,done);else if("sensors".equals(choice))SensorCard.settings(a);else if("tpms".equals(choice))TpmsUi.open(a);else if("clock".equals(choice))ClockWeatherUi.show(a,true);else if("team".equals(choice))TeamCardEditor.show(a,done);else if("trip".equals(choice))TripCardUi.show(a,done);else if("weather".equals(choice))ClockWeatherUi.show(a,false);else{Dialog settings;if("prayer".equals(CardPlacement.family(choice))){int slot=id.startsWith("placement_")?id.charAt(id.length()-1)-'0':CardPlacement.current(a).owner("prayer");settings=PrayerCardEditor.show(a,"prayer".equals(choice)?"full":choice,slot,done);}else{LinearLayout panel=CarUi.column(a);panel.setContentDescription("card_edit_"+choice);panel.addView(ServiceSettingsUi.choices(a,"card_size",new String[]{tr(a,"صغير","Small"),tr(a,"متوازن","Balanced"),tr(a,"كبير","Large")},Math.max(0,Math.min(2,ModeContent.textSize(UnifiedSettings.prefs(a),"card_content_size",1))),level->ServiceSettingsUi.save(a,()->ModeContent.setTextSize(UnifiedSettings.prefs(a),level))));settings=CarUi.dialog(a,tr(a,"تخصيص البطاقة","Customize card"),panel);}
        // Only the prayer and generic dialogs are tracked here. The sensor, TPMS, clock and
        // weather screens are never given done.
        track(a,settings,done);}}
    /**
     * Delegates to CarUi.dp for density-independent pixel sizes.
     */
    static int dp(Context c,float v){return CarUi.dp(c,v);} 
    /**
     * Opens CardCustomize with false as its last argument; long presses use
     * CardTouchActions.replace instead.
     */
    static void edit(Activity a,String id,Runnable done){CardCustomize.open(a,id,done,false);}
    /**
     * Reacts only when the owner's context is an Activity. It opens the right-side options, and
     * owner.invalidate runs as the change callback so the card redraws.
     */
    static boolean handle(View owner,int keyCode){if(keyCode==HIT&&owner.getContext() instanceof Activity){openOptions((Activity)owner.getContext(),"right",owner::invalidate);return true;}
        return false;}
    /**
     * Without a side, the bounds are recorded for "right".
     */
    static void hit(View v,RectF r){hit(v,r,"right");}
    /**
     * Once a placement is saved, only "placement_" sides are recorded and plain sides are skipped.
     * The rect is copied, so the caller may reuse or change r after this call.
     */
    static void hit(View v,RectF r,String side){if(!side.startsWith("placement_")&&CardPlacement.saved(v.getContext())!=null)return;Map<String,RectF>map=regions.get(v);if(map==null){map=new java.util.LinkedHashMap<>();regions.put(v,map);}if(!map.containsKey(side))map.put(side,new RectF(r));}

    /**
     * Walks the tree depth first and invalidates every view. A size change this way redraws each
     * Preview nested inside the grid.
     */
    private static void invalidatePreviews(View v){v.invalidate();if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)invalidatePreviews(((ViewGroup)v).getChildAt(i));}
    /**
     * Tap options are delegated entirely to CardTouchActions.tap.
     */
    static void openOptions(Activity activity,String side,Runnable changed){CardTouchActions.tap(activity,side,changed);}
    /**
     * The one-element array lets the click lambdas reach the dialog that is only created after the
     * loop. A pick saves the selection, then dismisses this list and the parent picker, which
     * fires the parent's dismiss listener and its done callback.
     */
    private static void other(Activity a,Dialog parent){LinearLayout body=CarUi.column(a);Dialog[]d={null};String[]ids={"driving","trip","weather","team","sensors","none"};String[]ar={"بيانات القيادة","ملخص الرحلة","الطقس","المباريات","الحساسات عند اتصال قطعة OBD","إخفاء البطاقة"};String[]en={"Driving data","Trip summary","Weather","Matches","Sensors when connected","Hide card"};for(int i=0;i<ids.length;i++){String id=ids[i];addChoice(a,body,tr(a,ar[i],en[i]),id,id.equals(selected(a)),()->{ServiceSettingsUi.save(a,()->select(a,id));d[0].dismiss();parent.dismiss();});}d[0]=CarUi.dialog(a,tr(a,"خيارات البطاقة","Card choices"),body);}
    /**
     * Level 0 gives 0.85, level 2 gives 1.12, and any other level, including the default 1, gives
     * 1.0. Preview multiplies its text heights by this factor.
     */
    static float scale(Context c){int level=ModeContent.textSize(c.getSharedPreferences("mycar_pro",0),"card_content_size",1);return level==0?.85f:level==2?1.12f:1f;}
    // "full" and "next" are prayer card views; they select the prayer card and remember the view.
    static void select(Activity a,String id){String choice="full".equals(id)||"next".equals(id)?"prayer":id;SharedPreferences p=UnifiedSettings.prefs(a);SharedPreferences.Editor e=p.edit();if("prayer".equals(choice))e.putString("prayer_card_view",id);if("sensors".equals(id)){e.putBoolean("obd_sensor_card",true).putBoolean("obd_sensor_manual_override",false).putString("obd_sensor_side","right").putBoolean("dashboard_cards_enabled",true).putBoolean("ready_cards_enabled",true).apply();SensorCard.updateSession(a);ObdAuto.enable(a);return;}if("right".equals(p.getString("obd_sensor_side","right")))e.putBoolean("obd_sensor_manual_override",true);e.apply();DashboardChoices.selectQuickRight(a,choice);}

    /**
     * In order: the sensor card, focus mode's "focus_card" (default "none"), the ready theme's
     * right choice, then "side_card" (default "driving"). A stored "prayer" becomes its saved
     * view, "full" by default, so the result matches the ids that showRight highlights.
     */
    static String selected(Context c){SharedPreferences p=c.getSharedPreferences("mycar_pro",0);if(SensorCard.showing(c,"right"))return"sensors";String id=FocusMode.active(c)?p.getString("focus_card","none"):ReadyThemes.active(c)?DashboardChoices.readyRightChoice(c):p.getString("side_card","driving");if("prayer".equals(id))id=p.getString("prayer_card_view","full");return id;}

    /**
     * Always opens the picker for the right side.
     */
    static void show(Activity a,Runnable done){showFor(a,"right",done);}
    /**
     * "card_style:" sides go to CardCustomize.replace. "placement_" sides open placement settings
     * for the single digit at the end. "left" opens showLeft, and any other side falls through to
     * showRight.
     */
    static void showFor(Activity a,String side,Runnable done){if(side.startsWith("card_style:")){CardCustomize.replace(a,side,done);return;}if(side.startsWith("placement_")){CardPlacementSettings.show(a,side.charAt(side.length()-1)-'0',done);return;}if("left".equals(side))showLeft(a,done);else showRight(a,done);}
    /**
     * Does nothing while this activity already has a showing picker. Choosing sensors writes the
     * sensor preferences for the left side, clears the manual override and enables OBD. Any other
     * pick goes through DashboardChoices.selectQuickLeft. The highlighted row comes from
     * choice(a,"left").
     */
    private static void showLeft(Activity a,Runnable done){Dialog existing=dialogs.get(a);if(existing!=null&&existing.isShowing())return;LinearLayout body=CarUi.column(a);Dialog[]d={null};String[]ids={"trip","weather","team","sensors","none"};String[]ar={"ملخص الرحلة","الطقس","المباريات","الحساسات عند اتصال قطعة OBD","إخفاء البطاقة"};String[]en={"Trip summary","Weather","Matches","Sensors when connected","Hide card"};for(int i=0;i<ids.length;i++){String id=ids[i];addChoice(a,body,tr(a,ar[i],en[i]),id,id.equals(choice(a,"left")),()->{ServiceSettingsUi.save(a,()->{if("sensors".equals(id)){UnifiedSettings.prefs(a).edit().putBoolean("obd_sensor_card",true).putBoolean("obd_sensor_manual_override",false).putString("obd_sensor_side","left").apply();SensorCard.updateSession(a);ObdAuto.enable(a);}else DashboardChoices.selectQuickLeft(a,id);});d[0].dismiss();});}d[0]=CarUi.dialog(a,tr(a,"تغيير البطاقة","Change card"),body);dialogs.put(a,d[0]);forget(a,d[0]);d[0].setOnDismissListener(x->{dialogs.remove(a);HereBridge.onStyleChanged(a);done.run();});}
    /**
     * Lays the four prayer previews side by side when screenWidthDp is at least 700, and stacks
     * them otherwise. A size change saves the level and redraws the previews. After layout, a body
     * taller than the screen minus 36dp caps the scroll at max minus header and padding, never
     * below 140dp. For example, with max 964px and fixed 150px, the scroll gets 814px.
     */
    private static void showRight(Activity a,Runnable done){Dialog existing=dialogs.get(a);if(existing!=null&&existing.isShowing())return;Dialog d=new Dialog(a);LinearLayout body=CarUi.column(a);body.setPadding(dp(a,18),dp(a,16),dp(a,18),dp(a,16));body.setBackground(ServiceSettingsUi.surface(a,false));LinearLayout header=new LinearLayout(a);header.setLayoutDirection(body.getLayoutDirection());header.setGravity(Gravity.CENTER_VERTICAL);header.addView(UnifiedSettings.text(a,tr(a,"تغيير البطاقة","Change card"),23,true),new LinearLayout.LayoutParams(0,-2,1));header.addView(ServiceSettingsUi.button(a,"×","card_quick_close",false,d::dismiss),new LinearLayout.LayoutParams(dp(a,56),dp(a,50)));body.addView(header);ScrollView scroll=new ScrollView(a);AppsUi.hideIndicator(scroll);scroll.setHorizontalScrollBarEnabled(false);LinearLayout content=CarUi.column(a);content.setPadding(dp(a,6),dp(a,16),dp(a,6),dp(a,8));scroll.addView(content);body.addView(scroll,new LinearLayout.LayoutParams(-1,-2));LinearLayout grid=CarUi.column(a);boolean landscape=a.getResources().getConfiguration().screenWidthDp>=700;grid.setOrientation(landscape?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);grid.setBaselineAligned(false);String[]ids={"full","next","dhikr","dhikr_next"};String[]ar={"المواقيت كاملة","الصلاة القادمة فقط","دعاء متغيّر","دعاء والصلاة القادمة"};String[]en={"All prayer times","Next prayer only","Changing dua","Dua & next prayer"};for(int i=0;i<ids.length;i++){String id=ids[i];LinearLayout item=CarUi.column(a);item.addView(new Preview(a,id),landscape?new LinearLayout.LayoutParams(-1,dp(a,145)):new LinearLayout.LayoutParams(-1,dp(a,130)));TextView b=ServiceSettingsUi.button(a,tr(a,ar[i],en[i]),"card_quick_"+id,id.equals(selected(a)),()->{ServiceSettingsUi.save(a,()->select(a,id));d.dismiss();});LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,-2);bp.topMargin=dp(a,8);item.addView(b,bp);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(landscape?0:-1,-2,landscape?1:0);p.setMargins(dp(a,5),0,dp(a,5),dp(a,12));grid.addView(item,p);}content.addView(grid);LinearLayout sizes=ServiceSettingsUi.choices(a,"card_size",new String[]{tr(a,"صغير","Small"),tr(a,"متوازن","Balanced"),tr(a,"كبير","Large")},Math.max(0,Math.min(2,ModeContent.textSize(UnifiedSettings.prefs(a),"card_content_size",1))),level->{ServiceSettingsUi.save(a,()->ModeContent.setTextSize(UnifiedSettings.prefs(a),level));invalidatePreviews(grid);});sizes.setMinimumWidth(dp(a,225));ServiceSettingsUi.row(a,content,"card_content_size",tr(a,"حجم محتوى البطاقة","Card content size"),null,sizes,null);ServiceSettingsUi.row(a,content,"card_other_choices",tr(a,"خيارات البطاقة الأخرى","Other card choices"),null,ServiceSettingsUi.value(a,tr(a,"عرض الخيارات ‹","Choose card ›")),()->other(a,d));d.setContentView(body);d.setOnDismissListener(x->{dialogs.remove(a);HereBridge.onStyleChanged(a);done.run();});dialogs.put(a,d);forget(a,d);d.show();Window w=d.getWindow();if(w!=null){w.setBackgroundDrawableResource(android.R.color.transparent);w.setLayout(a.getResources().getDisplayMetrics().widthPixels-dp(a,24),-2);}body.post(()->{int max=a.getResources().getDisplayMetrics().heightPixels-dp(a,36);int fixed=header.getHeight()+body.getPaddingTop()+body.getPaddingBottom();if(body.getHeight()>max){scroll.getLayoutParams().height=Math.max(dp(a,140),max-fixed);scroll.requestLayout();}});}

    // A tap on a card region opens its options; a long press replaces the card. Moving past the touch slop cancels both.
    static boolean touch(View owner,MotionEvent e){if(ModeDisplay.touch(owner,e))return true;int action=e.getActionMasked();Press p=presses.get(owner);if(action==MotionEvent.ACTION_DOWN){cancel(owner);Map<String,RectF>map=regions.get(owner);if(map==null)return false;String side=CardCustomize.target(e.getX(),e.getY(),map);if(side==null||!(owner.getContext() instanceof Activity))return false;Press down=new Press();down.x=e.getX();down.y=e.getY();down.side=side;down.hold=()->{if(presses.get(owner)==down&&!down.moved){down.longPress=true;owner.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);CardTouchActions.replace((Activity)owner.getContext(),down.side,owner::invalidate);}};presses.put(owner,down);owner.postDelayed(down.hold,ViewConfiguration.getLongPressTimeout());return true;}if(p==null)return false;if(action==MotionEvent.ACTION_MOVE&&Math.hypot(e.getX()-p.x,e.getY()-p.y)>ViewConfiguration.get(owner.getContext()).getScaledTouchSlop()){p.moved=true;owner.removeCallbacks(p.hold);}if(action==MotionEvent.ACTION_CANCEL||action==MotionEvent.ACTION_POINTER_DOWN){cancel(owner);return true;}if(action==MotionEvent.ACTION_UP){cancel(owner);Map<String,RectF>map=regions.get(owner);RectF r=map==null?null:map.get(p.side);if(!p.moved&&!p.longPress&&r!=null&&r.contains(e.getX(),e.getY()))openOptions((Activity)owner.getContext(),p.side,owner::invalidate);}return true;}
    /**
     * tr delegates to CarUi.tr. track gives a dialog the same registration and dismiss handling
     * that the two pickers use: remove the entry, report the style change, run done.
     */
    static String tr(Context c,String ar,String en){return CarUi.tr(c,ar,en);}    private static void track(Activity a,Dialog d,Runnable done){dialogs.put(a,d);forget(a,d);d.setOnDismissListener(x->{dialogs.remove(a);HereBridge.onStyleChanged(a);done.run();});}
    private static void forget(Activity a,Dialog d){CarUi.removeOnDetach(d.getWindow().getDecorView(),dialogs,a,d);}

    /**
     * Loads the prayer model once. If loading throws, model stays null and the preview draws
     * placeholder text instead of times.
     */
    private static final class Preview extends View{final Activity a;final String id;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);final PrayerCard.Model model;Preview(Activity activity,String choice){super(activity);a=activity;id=choice;setContentDescription("card_quick_preview_"+choice);setBackground(ServiceSettingsUi.surface(a,false));PrayerCard.Model m=null;try{m=PrayerCard.model(a);}catch(Exception ignored){}model=m;}
        /**
         * Clips 8dp inside each edge and scales text by scale(a). The next-prayer branch rounds
         * the remaining time up to whole minutes: 61s gives (61000+59999)/60000 = 2, and a past
         * time clamps to 0. mins is only used to show "—" when there is no next prayer. "full"
         * adds five timing rows from 0.63h in steps of 0.065h, and a bad timings object skips
         * them.
         */
        @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight(),s=CardQuickSwitch.scale(a);int ink=ThemeProfiles.ink(a),sub=ThemeProfiles.sub(a),accent=ServiceSettingsUi.accent();PrayerSchedule.Next n=model==null?null:model.next;int save=c.save();c.clipRect(dp(a,8),dp(a,8),w-dp(a,8),h-dp(a,8));if("dhikr_next".equals(id))DashboardCardArt.dhikrNext(this,c,new RectF(0,0,w,h));
        else if("dhikr".equals(id)){ReadyLayout.text(a,c,tr(a,"اللهم اهدني","O Allah, guide me"),w/2,h*.46f,h*.15f*s,w*.9f,ink,true);ReadyLayout.text(a,c,tr(a,"وسدّدني","and keep me steadfast"),w/2,h*.69f,h*.15f*s,w*.9f,ink,true);
        if("dhikr_next".equals(id)){ReadyLayout.text(a,c,tr(a,"الصلاة القادمة · الوقت المتبقي","Next prayer · Time remaining"),w/2,h*.88f,h*.075f*s,w*.9f,sub,false);}}
        else{ReadyLayout.text(a,c,n==null?tr(a,"الصلاة القادمة","Next prayer"):CarUi.tr(a,PrayerCard.AR[n.index],PrayerCard.KEYS[n.index]),w/2,h*("next".equals(id)?.43f:.27f),h*.17f*s,w*.9f,accent,true);if(n!=null)PrayerCard.tick(this);int mins=n==null?-1:(int)Math.max(0,(n.instant-System.currentTimeMillis()+59_999)/60_000);ReadyLayout.text(a,c,mins<0?"—":PrayerCard.countdown(n.instant,System.currentTimeMillis()),w/2,h*("next".equals(id)?.65f:.51f),h*.12f*s,w*.9f,sub,false);if("full".equals(id)&&model!=null&&model.today!=null)try{org.json.JSONObject t=model.today.getJSONObject("timings");for(int i=0;i<5;i++)ReadyLayout.text(a,c,CarUi.tr(a,PrayerCard.AR[i],PrayerCard.KEYS[i])+"  "+PrayerCard.display(a,t.getString(PrayerCard.KEYS[i])),w/2,h*(.63f+i*.065f),h*.055f*s,w*.9f,sub,false);}catch(Exception ignored){}}
        // Restores the state saved before clipping, so the inset clip does not affect later
        // drawing on this canvas.
        c.restoreToCount(save);}}

    /**
     * Tracks one touch: the down point, the side it hit, whether it moved past the slop, and
     * whether the long press already fired. The hold runnable checks that it is still the current
     * press before acting, so a stale runnable does nothing.
     */
    private static final class Press{float x,y;boolean moved,longPress;String side;Runnable hold;}
}
