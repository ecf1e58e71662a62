/*
 * Runs the final setup step, where the user picks a starting theme from bundled and remotely
 * listed choices, and decides whether setup may finish. show creates one Session per activity,
 * which lays out the theme grid, a live preview and the Start and Back buttons. Tapping a tile
 * calls choose, which asks ThemeGallery to prepare the theme. On success it writes the choice, its
 * asset and the starter card defaults to the setup_progress and mycar_pro preferences. ready reads
 * those same preferences, and refresh, allowFinish and the preview all depend on its answer, while
 * a shared token counter cancels callbacks from earlier choices.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FirstRunThemes {
/**
 * ARGB colours for the dark setup palette, shared by every view the session builds.
 */
private static final int BG=0xFF041619, SURFACE=0xFF09272E, ACCENT=0xFF1DD8BD, INK=0xFFEDF8F8;
private static final int SUB=0xFFAEC7CB, BORDER=0xFF31555D;
/**
 * Held weakly so the static field does not keep a closed activity alive, and every reader compares
 * s.activity with its caller before using the session.
 */
private static WeakReference<Session> current = new WeakReference<>(null);
private FirstRunThemes(){ }

// Leaving setup without a prepared theme falls back to the bundled emerald theme; finishing is always allowed.
public static boolean allowFinish(Activity activity,boolean skip){
// Acts only when the user is not skipping, setup was never completed and no prepared theme is
// ready; every other case falls through to the final return.
if(!skip&&!prefs(activity).getBoolean("setup_done",false)&&!ready(activity)){
Session s=current.get();
// Bumping token makes any pending completion or poll from choose see t!=token and stop, so a late
// preparation cannot overwrite the fallback written below; clearing busy lets ready() pass its
// session check.
if(s!=null&&s.activity==activity){s.token++;s.busy=false;}
for(int i=0;i<ReadyThemes.KEYS.length;i++){
if(!"emerald".equals(ReadyThemes.KEYS[i]))continue;
String asset=ReadyThemes.asset(i);
// If the emerald asset is not bundled, nothing is written and finishing goes ahead with no theme
// recorded.
if(!AssetLibrary.bundled(activity,asset))return true;
// Applies emerald to the "driving" profile before recording it, so the stored choice matches what
// ready() later compares against.
ThemeProfiles.apply(activity,"driving",i);
starterDefaults(activity);
progress(activity).edit().putString("ready_theme_choice","emerald")
.putString("ready_theme_asset",asset).putBoolean("starter_layout_ready",true).apply();
return true;
}
}
return true;
}
/**
 * Falls back to the default calendar at the current time if PrayerOptions throws.
 */
public static Calendar calendar(Activity activity){
try{return PrayerOptions.calendar(activity,PrayerOptions.point(activity),Calendar.getInstance());}
catch(Exception e){return Calendar.getInstance();}
}
/**
 * getDeclaredMethod finds only methods declared on the activity's exact class, not inherited ones;
 * reflection failures are only logged, so a missing method makes the button do nothing.
 */
private static void invoke(Activity a,String name){
try{Method method=a.getClass().getDeclaredMethod(name);
method.setAccessible(true);method.invoke(a);}catch(ReflectiveOperationException ex){Log.e("MyCarSetup","Navigation",ex);}}
/**
 * Mode 0 is MODE_PRIVATE; mycar_pro holds the app settings, setup_progress the choice made on this
 * page.
 */
private static SharedPreferences prefs(Context c){return c.getSharedPreferences("mycar_pro",0);}
private static SharedPreferences progress(Context c){return c.getSharedPreferences("setup_progress",0);}

/**
 * New remote rows are added only while this activity's session is on screen; otherwise the next
 * Session picks them up in its constructor.
 */
static void remoteChanged(Activity activity){
Session s=current.get();
if(s!=null&&s.activity==activity&&s.root.isAttachedToWindow())s.addRemote();
}
/**
 * Returns true when it has handled the step: finishing the activity if setup is already done, or
 * showing the theme page for step 4; when has is true, or for any other step, the caller handles
 * it.
 */
public static boolean show(Activity a,int step,boolean has){
if(has)return false;
if(prefs(a).getBoolean("setup_done",false)){ a.finish();return true; }
if(step!=4)return false;
Session s=current.get();
// Reusing the session for the same activity keeps the selection and busy state; content is set
// again only when the root has been detached.
if(s==null||s.activity!=a){ s=new Session(a); current=new WeakReference<>(s); a.setContentView(s.root); }
else if(!s.root.isAttachedToWindow())a.setContentView(s.root);
s.refresh();
return true;
}
/**
 * Ready requires a non-empty stored choice, the starter layout flag, ReadyThemes.active, a
 * matching applied ready_theme, and an asset found locally, bundled or as a local pack.
 */
static boolean ready(Context c){
SharedPreferences d=prefs(c),p=progress(c);
String choice=p.getString("ready_theme_choice","");
Session s=current.get();
// While this activity's session is preparing, or its on-screen selection differs from the stored
// choice, the answer is false, so a freshly tapped tile never counts as ready.
if(s!=null&&s.activity==c&&(s.busy||!choice.equals(s.selected.key)))return false;
if(choice.isEmpty()||!p.getBoolean("starter_layout_ready",false)||!ReadyThemes.active(c)||!choice.equals(d.getString("ready_theme",""))) return false;
String asset=p.getString("ready_theme_asset","");
return !asset.isEmpty()&&(AssetLibrary.local(c,asset)!=null||AssetLibrary.bundled(c,asset)
||ThemePacks.local(c,asset)!=null);
}
static void starterDefaults(Activity a){
// Card settings are never overwritten once setup has been completed.
if(prefs(a).getBoolean("setup_done",false))return;
// Writes one fixed starter dashboard: clock, weather and the dhikr/next-prayer card shown, trip
// card hidden, digital clock with Gregorian date.
prefs(a).edit().putString("card_placement_ready","on,dhikr_next,clock,none,weather,2")
.remove("header_widget_card_placement_ready").putBoolean("clock_weather_swapped",false)
.putString("ready_side_card","prayer").putString("prayer_card_view","dhikr_next")
.putBoolean("ready_show_clock",true).putBoolean("ready_show_prayer",true).putBoolean("ready_show_trip",false)
.putBoolean("ready_show_player",true).putBoolean("ready_show_dock",true).putBoolean("show_weather",true)
.putBoolean("show_date",true).putString("clock_date_mode","gregorian")
.putString("weather_detail_mode","full").putString("ready_clock_style","digital")
.putBoolean("obd_sensor_card",true).apply();
}
/**
 * Selected cards get a tinted fill and a 2dp accent stroke; others get the surface colour with a
 * 1dp border.
 */
private static GradientDrawable surface(Context c,boolean selected){GradientDrawable d=new GradientDrawable();
d.setColor(selected?0xFF103A3E:SURFACE);d.setCornerRadius(CarUi.dp(c,14));
d.setStroke(CarUi.dp(c,selected?2:1),selected?ACCENT:BORDER);return d;}
private static String tr(Context c,String ar,String en){return CarUi.tr(c,ar,en);}

/**
 * A bundled choice keeps its ReadyThemes index and a null remote; a remote one uses index -1, the
 * key "remote_"+id and its JSON row.
 */
private static final class Choice{ final String key,name; final int index; final JSONObject remote;
Choice(Activity a,int i){key=ReadyThemes.KEYS[i];name=tr(a,ReadyThemes.AR[i],ReadyThemes.EN[i]);index=i;remote=null;}
Choice(Activity a,JSONObject t){key="remote_"+t.optString("id");name=tr(a,t.optString("name_ar"),
t.optString("name_en"));index=-1;remote=t;}}

/**
 * Holds the views and selection state for one activity; busy and token are also read and changed
 * by allowFinish and ready.
 */
private static final class Session{
final Activity activity; final LinearLayout root,options; final ScrollView scroll;
final TextView start,back,status,title,badge; final Preview preview; final GridLayout grid;
final List<Choice> choices=new ArrayList<>(); final List<View> tiles=new ArrayList<>();
Choice selected; boolean busy; int token; final int imageDp;
Session(Activity a){activity=a;for(int i=0;i<ReadyThemes.KEYS.length;i++)choices.add(new Choice(a,i));
// Keys in this list rank 0–5 in list order and all others rank index+100, so they follow in
// ReadyThemes order; for example ocean ranks 2, while an unlisted theme at index 3 ranks 103.
List<String> first=Arrays.asList("world_utah","emerald","ocean","amber","world_fuji","scenic_rain");
choices.sort((x,y)->Integer.compare(first.contains(x.key)?first.indexOf(x.key):x.index+100,
first.contains(y.key)?first.indexOf(y.key):y.index+100));
// The selection defaults to emerald, or to the first choice if emerald is absent, and a previously
// stored choice then overrides it, so reopening restores the earlier pick.
String e=progress(a).getString("ready_theme_choice",""); Choice f=choices.get(0);
for(Choice c:choices)if("emerald".equals(c.key))f=c; selected=f;
for(Choice c:choices)if(c.key.equals(e))selected=c;
root=column();root.setContentDescription("setup_ready_themes");root.setBackgroundColor(BG);
root.setPadding(dp(18),dp(10),dp(18),dp(8));

LinearLayout header=row();title=text("MyCar Pro",19,true);
title.setGravity("en".equals(prefs(a).getString("lang","ar"))?Gravity.LEFT:Gravity.RIGHT);
header.addView(title,new LinearLayout.LayoutParams(0,-2,1));
badge=text("5 / 5  ━ ━ ━ ━ ━",15,true);badge.setTextColor(ACCENT);
badge.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);header.addView(badge);
root.addView(header,new LinearLayout.LayoutParams(-1,dp(38)));

DisplayMetrics m=a.getResources().getDisplayMetrics();
// Sizes in dp: the wide layout needs landscape and at least 700dp of width, and a height of 540dp
// or less shrinks the tile art from 91dp to 40dp.
float sw=m.widthPixels/m.density,sh=m.heightPixels/m.density;
boolean wide=m.widthPixels>m.heightPixels&&sw>=700;
boolean compact=sh<=540;
imageDp=compact?40:91;
LinearLayout body=row();body.setGravity(Gravity.TOP);
if(!wide)body.setOrientation(LinearLayout.VERTICAL);
options=column();options.setPadding(dp(5),dp(3),dp(5),dp(8));
options.addView(text(tr(a,"اختر ثيمك وابدأ","Choose your theme"),25,true));
add(options,text(tr(a,"اختر ثيمًا واحدًا، ويمكنك تغييره لاحقًا من الضبط.",
"Choose one theme. You can change it later in settings."),14,false),7);
grid=new GridLayout(a);grid.setLayoutDirection(options.getLayoutDirection());
// Three columns only on wide screens of at least 1000dp; otherwise two.
grid.setColumnCount(wide&&sw>=1000?3:2);add(options,grid,12);

LinearLayout promise=column();promise.setPadding(dp(12),dp(10),dp(12),dp(10));
promise.setBackground(surface(a,false));
promise.addView(text(tr(a,"بداية جاهزة بالمميزات","Ready from the start"),17,true));
add(promise,text(tr(a,"الساعة والتاريخ · الطقس · الدعاء والصلاة القادمة",
"Clock & date · Weather · Dua & next prayer"),14,false),8);
// The grid ends up inside a weighted ScrollView so that only the tiles scroll, with the promise
// card placed below it.
add(options,promise,12); options.removeView(grid);options.removeView(promise);scroll=new ScrollView(a);
AppsUi.hideIndicator(scroll);scroll.setFillViewport(false);scroll.setVerticalScrollBarEnabled(false);
scroll.addView(grid);LinearLayout.LayoutParams scr=new LinearLayout.LayoutParams(-1,0,1);
scr.topMargin=dp(12);options.addView(scroll,scr);add(options,promise,12);
LinearLayout previewCard=column();
previewCard.setPadding(dp(10),dp(10),dp(10),dp(8));previewCard.setBackground(surface(a,false));
previewCard.addView(text(tr(a,"معاينة الثيم المختار","Selected theme preview"),18,true));
preview=new Preview(a,selected);preview.setContentDescription("setup_theme_preview");
int screenHeightDp=a.getResources().getConfiguration().screenHeightDp;
// In the wide layout the preview fills its card by weight; otherwise its height is a quarter of
// the screen height clamped to 115–210dp, so a 600dp screen gives 150dp.
previewCard.addView(preview,wide?new LinearLayout.LayoutParams(-1,0,1):
new LinearLayout.LayoutParams(-1,dp(Math.min(210,Math.max(115,screenHeightDp/4)))));
// The wide layout puts options and preview side by side at a 1:1.3 weight ratio; the narrow layout
// stacks the preview above the options.
if(wide){body.addView(options,new LinearLayout.LayoutParams(0,-1,1));
LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(0,-1,1.3f);
pp.setMarginStart(dp(14));body.addView(previewCard,pp);}else{
body.addView(previewCard,new LinearLayout.LayoutParams(-1,-2));
LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(-1,0,1);
op.topMargin=dp(10);body.addView(options,op);}

LinearLayout parentBody=body;
LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,0,1);lp.topMargin=dp(10);
root.addView(parentBody,lp);
LinearLayout buttons=row();int actionH=dp(50);
// Start calls the activity's own next method through reflection, and Back goes through
// onBackPressed.
start=button(tr(a,"ابدأ الاستخدام","Start using MyCar"),"setup_finish",true,
()->invoke(a,"next"));buttons.addView(start,new LinearLayout.LayoutParams(0,actionH,1));
back=button(tr(a,"رجوع","Back"),"setup_back",false,a::onBackPressed);
LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(dp(108),actionH);bp.setMarginStart(dp(10));
buttons.addView(back,bp);add(root,buttons,12);
status=text("",12,false);status.setGravity(Gravity.CENTER);status.setMinHeight(dp(27));
root.addView(status);
SetupCredit.attach(a,root,0,false);
// Tiles for bundled themes are built first, then any cached remote rows are appended.
rebuildTiles();addRemote();
String asset=ReadyThemes.asset(f.index);
// With no stored choice and the default's asset bundled, the default is prepared at once; the
// remote sync starts with no callback.
if(e.isEmpty()&&AssetLibrary.bundled(a,asset))choose(f);RemoteLibrary.sync(a,false,null);}

/**
 * Taps are ignored while a preparation runs; the captured t lets the callbacks act only if no
 * later choose or allowFinish has bumped the token.
 */
void choose(Choice c){if(busy)return;selected=c;busy=true;int t=++token;refresh();
ThemeGallery.prepareFirstRun(activity,c.index,c.remote,
()->t==token&&!activity.isDestroyed()&&!activity.isFinishing(),
()->{if(activity.isDestroyed()||activity.isFinishing()||t!=token)return;
// Remote themes record the row's "asset" field, and bundled ones record ReadyThemes.asset for
// their index.
starterDefaults(activity);progress(activity).edit().putString("ready_theme_choice",c.key)
.putString("ready_theme_asset",c.remote==null?ReadyThemes.asset(c.index):c.remote.optString("asset"))
.putBoolean("starter_layout_ready",true).apply();busy=false;refresh();});
// After 650ms, if still busy for this token, the watchdog polls every 180ms while the window lacks
// focus or a download runs. It then clears busy and reselects whatever choice is stored, so the
// page is not left stuck when no completion arrives.
root.postDelayed(new Runnable(){@Override public void run(){if(t!=token||activity.isDestroyed()||activity.isFinishing()||!busy)return;
if(!activity.hasWindowFocus()||ThemeGallery.firstRunDownloading()){root.postDelayed(this,180);return;}busy=false;
String e=progress(activity).getString("ready_theme_choice","");for(Choice choice:choices)
if(choice.key.equals(e)){selected=choice;break;}refresh();}},650);}

private void add(LinearLayout p,View v,int top){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);
lp.topMargin=dp(top);p.addView(v,lp);}
/**
 * Rebuilding every tile keeps tiles and choices aligned by index, which refresh depends on.
 */
private void rebuildTiles(){grid.removeAllViews();tiles.clear();int columns=grid.getColumnCount();int imageH=dp(imageDp);
for(int i=0;i<choices.size();i++){Choice c=choices.get(i);LinearLayout tile=column();
tile.setPadding(dp(5),dp(5),dp(5),dp(5));tile.setContentDescription("setup_theme_"+c.key);
tile.setFocusable(true);View art=ThemeGallery.firstRunArt(activity,c.index,c.remote,true);
art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
tile.addView(art,new LinearLayout.LayoutParams(-1,imageH));
// Compact tiles use smaller label text and a shorter minimum height to match the 40dp art.
TextView label=text(c.name,imageDp==40?13:15,true);
label.setGravity(Gravity.CENTER);label.setMinHeight(dp(imageDp==40?30:36));label.setMaxLines(2);
tile.addView(label,new LinearLayout.LayoutParams(-1,-2));
View.OnClickListener click=v->choose(c);ActionInk.bind(tile);
tile.setOnClickListener(click);grid.addView(tile,ThemeExtras.cell(activity,i,columns));tiles.add(tile);}refresh();}

/**
 * Null rows and ids that already have a choice are skipped; a new row that matches the stored
 * choice becomes the selection.
 */
private void addRemote(){JSONArray rows=RemoteLibrary.rows(activity,"themes");boolean added=false;
for(int i=0;i<rows.length();i++){JSONObject t=rows.optJSONObject(i);if(t==null)continue;String key="remote_"+t.optString("id");
boolean exists=false;for(Choice c:choices)if(c.key.equals(key))exists=true;
if(exists)continue;Choice c=new Choice(activity,t);choices.add(c);
if(key.equals(progress(activity).getString("ready_theme_choice","")))selected=c;added=true;}
if(added)rebuildTiles();}

/**
 * The highlight and check mark need both selection and readiness, so a tile that is still
 * preparing stays unmarked.
 */
void refresh(){progress(activity).getString("ready_theme_choice","");boolean ready=ready(activity);
for(int i=0;i<tiles.size();i++){boolean sel=choices.get(i)==selected;View v=tiles.get(i);
v.setSelected(sel&&ready);v.setBackground(surface(activity,sel&&ready));
((TextView)((LinearLayout)v).getChildAt(1)).setText(choices.get(i).name+
(sel&&ready?"  ✓":""));}
// Shows progress while busy, the theme name once ready, and otherwise a hint about starting with
// the bundled theme.
status.setText(busy?tr(activity,"جارٍ تجهيز ملفات الثيم…","Preparing theme files…")
:ready?selected.name:tr(activity,"تقدر تبدأ بالثيم المرفق وتغيّره لاحقًا",
"Start with the bundled theme and change it later"));
preview.update(selected,ready);}

private LinearLayout column(){LinearLayout v=new LinearLayout(activity);v.setOrientation(LinearLayout.VERTICAL);
// Layout direction is right-to-left unless the "lang" preference is "en".
v.setLayoutDirection("en".equals(prefs(activity).getString("lang","ar"))
?View.LAYOUT_DIRECTION_LTR:View.LAYOUT_DIRECTION_RTL);return v;}
private LinearLayout row(){LinearLayout v=column();v.setOrientation(LinearLayout.HORIZONTAL);
v.setGravity(Gravity.CENTER_VERTICAL);v.setBaselineAligned(false);return v;}
private int dp(float v){return CarUi.dp(activity,v);}
private TextView text(String value,int sp,boolean bold){
TextView v=UnifiedSettings.text(activity,value,sp,bold);v.setTextColor(bold?INK:SUB);return v;}
private GradientDrawable solid(int c){GradientDrawable d=new GradientDrawable();
d.setColor(c);d.setCornerRadius(dp(14));return d;}
TextView button(String label,String description,boolean primary,Runnable action){
TextView v=text(label,18,true);v.setGravity(Gravity.CENTER);
v.setPadding(dp(10),dp(5),dp(10),dp(5));
v.setContentDescription(description);v.setFocusable(true);
v.setBackground(primary?solid(ACCENT):surface(activity,false));
v.setTextColor(primary?BG:INK);View.OnClickListener click=x->action.run();
ActionInk.bind(v);
v.setOnClickListener(click);return v;}
}

/**
 * Draws the choice's art with a starter dashboard sketch, then swaps to a bitmap snapshot of the
 * real dashboard once the theme is prepared.
 */
private static final class Preview extends View{Choice choice;View fallback;Bitmap actual;boolean prepared;
final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
final RectF rect=new RectF();
Preview(Activity a,Choice c){super(a);choice=c;fallback=ThemeGallery.firstRunArt(a,c.index,c.remote,false);}
/**
 * Cancels any pending capture and frees the snapshot when the view leaves the window.
 */
@Override protected void onDetachedFromWindow(){removeCallbacks(capture);
if(actual!=null){actual.recycle();actual=null;}super.onDetachedFromWindow();}
// Replaces the drawn preview with a snapshot of the prepared dashboard once one is available.
private final Runnable capture=()->{if(!isAttachedToWindow()||!prepared)return;int width=SettingsDashboardSnapshot.fitWidth(this,960);Bitmap b=SettingsDashboardSnapshot.capture(getContext(),width);
// A null capture keeps the previous snapshot; a new one replaces it after the old bitmap is
// recycled.
if(b!=null){if(actual!=null)actual.recycle();actual=b;}invalidate();};
/**
 * Changing the choice discards the old snapshot so a previous theme's dashboard is never shown; a
 * capture is posted on the next animation frame only when ready.
 */
void update(Choice c,boolean ready){if(choice!=c){choice=c;fallback=ThemeGallery.firstRunArt((Activity)getContext(),c.index,
c.remote,false);if(actual!=null){actual.recycle();actual=null;}}prepared=ready;removeCallbacks(capture);
if(ready&&isAttachedToWindow())postOnAnimation(capture);invalidate();}
/**
 * Draws on a 600x410 virtual canvas scaled evenly and centred; a 300x410 view gives scale 0.5,
 * drawing 300x205 offset 102.5 down.
 */
private void drawStarter(Canvas canvas){float scale=Math.min(getWidth()/600f,getHeight()/410f);
int save=canvas.save();canvas.translate((getWidth()-600f*scale)/2f,(getHeight()-410f*scale)/2f);canvas.scale(scale,scale);
// One paint supplies the day or night colour for the title strip and both side panels.
paint.setColor(ThemeProfiles.day(getContext())?0xFFEAF3F0:0xFF041619);canvas.drawRoundRect(205,0,405,40,7,7,paint);
ReadyLayout.text(getContext(),canvas,choice.name,305,24,12,190,ThemeProfiles.ink(getContext()),false);
RectF left=new RectF(8,51,167,294),right=new RectF(435,51,596,294),clock=new RectF(10,55,163,167),
weather=new RectF(10,175,163,290),dhikr=new RectF(439,55,592,167);
canvas.drawRoundRect(left,7,7,paint);canvas.drawRoundRect(right,7,7,paint);
if(UnifiedSettings.prefs(getContext()).getBoolean("clock_card_background",true))
CardSurfaces.draw(getContext(),canvas,clock,7);
StyledCards.drawClock(this,canvas,getContext(),clock,false,false);
// Weather preview errors are ignored so the rest of the sketch still draws.
try{CompactWeather.preview(this,canvas,getContext(),weather);}catch(Exception ignored){}
DashboardCardArt.dhikrNext(this,canvas,dhikr);canvas.restoreToCount(save);}
@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);
if(getWidth()==0||getHeight()==0)return;
// The snapshot is fitted by the smaller ratio and centred; a 960x540 bitmap in a 480x400 view
// scales by 0.5 to 480x270, starting 65 from the top.
if(actual!=null){float scale=Math.min((float)getWidth()/actual.getWidth(),
(float)getHeight()/actual.getHeight());float w=actual.getWidth()*scale,h=actual.getHeight()*scale;
rect.set((getWidth()-w)/2f,(getHeight()-h)/2f,(getWidth()+w)/2f,(getHeight()+h)/2f);
canvas.drawBitmap(actual,null,rect,paint);}
else{fallback.layout(0,0,getWidth(),getHeight());fallback.draw(canvas);
if(prepared)drawStarter(canvas);}}}
}
