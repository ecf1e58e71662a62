/*
 * Routes dashboard touches. The player bar, card placement and smart player handlers get the first
 * chance; otherwise a DOWN on an accepted hit id starts a Press record kept per view. A delayed
 * runnable turns an unmoved press into a long press that opens an editor. Dock ids also feed
 * horizontal drag and fling. An UP that stays inside the first bounds on the same id fires the tap
 * action. pickDock builds a sorted picker of launcher apps, one per activity, whose choice writes
 * the dock setting and whose dismissal runs the caller's callback.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Both maps are weak, so entries go away with their view or activity. pickers also stops a second
 * picker from opening for an activity while one is showing.
 */
final class DashboardGestures{private static final WeakHashMap<View,Press> presses=
new WeakHashMap<>();private static final WeakHashMap<Activity,ObdPickerUi> pickers=
new WeakHashMap<>();private DashboardGestures(){}private static final class Press{
/**
 * x and y hold the down point for the slop test. lastX gives the step between drag moves. moved is
 * set once past the slop and never cleared. held marks a long press that has run and blocks tap
 * and fling. velocity is set only for dock ids.
 */
int id;RectF bounds;float x,y,lastX;boolean moved,held;Runnable hold;
VelocityTracker velocity;}private static int at(View view,float x,float y){
// The 7100 rect is read from the view's hits list through bounds(), which returns a copy of the
// matching RectF or null on any failure. It is tested before idAt, so it wins where they overlap.
// A missing idAt or a null result ends in -1.
RectF player=bounds(view,7100);if(player!=null&&player.contains(x,y))return 7100;
/* other hit ids come from the view's own idAt(float, float) */
try{Method method=view.getClass().getDeclaredMethod("idAt",
float.class,float.class);method.setAccessible(true);return (Integer)method
.invoke(view,x,y);}catch(Exception e){return -1;}}private static
RectF bounds(View view,int id){try{Object hits=MapSupport.get(view,"hits");if(
hits instanceof List)for(Object hit:(List<?>)hits){Object value=MapSupport.get(
hit,"id");Object rect=MapSupport.get(hit,"r");if(value instanceof Number&&((
Number)value).intValue()==id&&rect instanceof RectF)return new RectF(
(RectF)rect);}}catch(Exception ignored){}return null;}private static void
cancel(View view){Press press=presses.remove(view);if(press==null)return;
// The press leaves the map first, so a hold runnable that is already queued fails its identity
// check. The tracker is recycled back to its pool.
view.removeCallbacks(press.hold);if(press.velocity!=null)press.velocity.recycle()
;}static void pickDock(Activity activity,int slot,Runnable changed){if(slot<-1||
activity.isFinishing()||activity.isDestroyed())return;ObdPickerUi existing=
pickers.get(activity);if(existing!=null&&existing.isShowing())return;
// The listing skips disabled or unexported activities, this launcher itself and activities whose
// permission is not granted. seen keeps only the first activity of each package.
PackageManager pm=activity.getPackageManager();Intent intent=new Intent(
Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);List<ResolveInfo>apps=
new ArrayList<>();Set<String>seen=new HashSet<>();for(ResolveInfo info:
pm.queryIntentActivities(intent,0)){ActivityInfo item=info.activityInfo;if(
item==null||!item.enabled||!item.exported||!item.applicationInfo.enabled||item
.packageName.equals(activity.getPackageName())||(item.permission!=null&&
activity.checkSelfPermission(item.permission)!=PackageManager
.PERMISSION_GRANTED)||!seen.add(item.packageName))continue;apps.add(info);}
// Collator gives locale-aware label order. Labels are loaded again on every comparison.
Collator collator=Collator.getInstance();apps.sort((left,right)->collator
.compare(left.loadLabel(pm).toString(),right.loadLabel(pm).toString()));
// choose rejects a home shortcut with a toast when the dock already has one. Otherwise slot -1
// appends, slot 5 and up with an empty package removes the slot, and any other case writes
// "dock_<slot>". Writing an empty string to slots 0 to 4 selects the Default row, since
// current.isEmpty() marks it.
ObdPickerUi picker=new ObdPickerUi(activity,CarUi.tr(activity,"اختر تطبيق الاختصار",
"Choose shortcut app"),null);String key="dock_"+slot;String current=
UnifiedSettings.prefs(activity).getString(key,"");Consumer<String>choose=
package_->{if(OriginalHome.is(package_)&&AppDock.alreadyHasHome(activity,slot)){
// The toast branch still reaches dismiss() below, which runs the onDismiss callback.
Toast.makeText(activity,CarUi.tr(activity,"الاختصار موجود في الشريط",
"Shortcut already on the bar"),Toast.LENGTH_SHORT).show();}else{if(
slot==-1)AppDock.add(activity,package_);
else if(slot>=5&&package_.isEmpty())AppDock.remove(
activity,slot);else UnifiedSettings.prefs(activity).edit().putString(key,
package_).apply();AudioCenter.call(activity,"loadPrefs");HereBridge
.onStyleChanged(activity);}picker.dismiss();};picker.option(
"shortcut_original_home","grid",OriginalHome.label(activity),null,OriginalHome
.is(current)?"✓":null,()->OriginalHome.choose(activity,choose));if(slot>=0
&&slot<5){picker.option("shortcut_app_default",AppDock.glyph(slot),
CarUi.tr(activity,"افتراضي · ","Default · ")+AppDock.label(activity,slot,
""),null,current.isEmpty()?"✓":null,()->choose.accept(""));}for(ResolveInfo info:apps){
// If the icon fails to load, the row is still added without an icon.
String packageName=info.activityInfo.packageName;Drawable icon=null;try{icon=
info.loadIcon(pm);}catch(RuntimeException ignored){}picker.option("shortcut_app_"+packageName,
"grid",info.loadLabel(pm).toString(),null,packageName.equals(current)?"✓":
null,icon,()->choose.accept(packageName));}pickers.put(activity,picker);picker
.onDismiss(()->{pickers.remove(activity);changed.run();});picker
.shortcutGrid(slot);picker.show();}private static boolean target(int id){
// Only these ids start a press. Any other id makes touch return false on DOWN.
return id==57||TpmsDashboard.hit(id)||id==2||id==3||id==44||id==45||AppDock.hit(id);}
/**
 * The order matters: whichever earlier handler consumes the event ends handling here.
 */
static boolean touch(View view,MotionEvent event){if(PlayerBar.touch(view,event))
return true;if(CardPlacementEntry.touch(view,event))return true;if(
SmartPlayer.touch(view,event))return true;int action=event.getActionMasked();
// Clearing first means a press whose UP never arrived cannot leave a hold runnable pending.
Press press=presses.get(view);if(action==MotionEvent.ACTION_DOWN){cancel(view);
if(!(view.getContext()instanceof Activity))return false;
// Ids 2, 3 and 162 give way when CardQuickSwitch covers the point.
int id=at(view,event.getX(),event.getY());if(!target(id)||((id==2||id==3||
id==162)&&CardQuickSwitch.covers(view,event.getX(),event.getY())))return false;
// Without bounds the UP test has no rect, so the touch is not claimed.
RectF rect=bounds(view,id);if(rect==null)return false;
Press pressed=new Press();pressed.id=id;pressed.x=pressed.lastX=event.getX();if(
AppDock.hit(id)){AppDock.drag(view,0);pressed.velocity=VelocityTracker.obtain();
pressed.velocity.addMovement(event);}pressed.y=event.getY();pressed.bounds=rect;
// The hold runnable checks that it still belongs to the current press and was not moved off, so a
// stale runnable does nothing.
pressed.hold=()->{if(presses.get(view)!=pressed||pressed.moved||!view.isAttachedToWindow())
return;pressed.held=true;view.performHapticFeedback(HapticFeedbackConstants
.LONG_PRESS);Activity active=(Activity)view.getContext();
if(pressed.id==2||pressed.id==3)ClockWeatherUi.show
(active,pressed.id==2);else if(pressed.id==44||pressed.id==45)MediaChoices.
open(active,pressed.id==45);else ShortcutEditor.show(active,AppDock
.slot(pressed.id),view::invalidate);};presses.put(view,pressed);
// Id 57, TPMS ids and 7100 never get a long press and only act on tap.
if(id!=57&&!TpmsDashboard.hit(id)&&id!=7100)view
.postDelayed(pressed.hold,ViewConfiguration.getLongPressTimeout());return true;}
// For example, with a slop of 24 px, a move of 18 right and 18 down gives a distance of about
// 25.5, so moved becomes true.
if(press==null)return false;if(action==MotionEvent.ACTION_MOVE&&
Math.hypot(event.getX()-press.x,event.getY()-press.y)>ViewConfiguration
.get(view.getContext()).getScaledTouchSlop()){press.moved=true;view
.removeCallbacks(press.hold);}if(press.velocity!=null){press.velocity
.addMovement(event);if(action==MotionEvent.ACTION_MOVE&&press.moved&&!press.held){
// The drag gets the step since the last move: lastX 300 to 312 passes 12.
AppDock.drag(view,event.getX()-press.lastX);press.lastX=event.getX();}
else if(action==MotionEvent.ACTION_UP&&press.moved&&!press.held){
// The units of 1000 give pixels per second, capped at the fling maximum.
press.velocity.computeCurrentVelocity(1000,ViewConfiguration.get(view
.getContext()).getScaledMaximumFlingVelocity());AppDock.fling(view,
press.velocity.getXVelocity());}}if(action==MotionEvent.ACTION_CANCEL||
action==MotionEvent.ACTION_POINTER_DOWN){cancel(view);return true;}
// A tap needs no move, no long press, an UP inside the first bounds and the same id under the
// finger now.
if(action==MotionEvent.ACTION_UP){cancel(view);if(!press
.moved&&!press.held&&press.bounds.contains(event.getX(),event.getY())
&&at(view,event.getX(),event.getY())==press.id){Activity active=(Activity)view.getContext();if(
press.id==57)GpsSystemLink.open(active);else if(TpmsDashboard.hit(press.id)){
// When TPMS monitoring is off the tap is still consumed, with no action.
if(TpmsMonitor.enabled(active))TpmsUi.open(active);}else if(press.id==2)AudioCenter.call(active,"openClock");
else if(press.id==3)ClockWeatherUi.show(active,false);else if(
press.id==44||press.id==45){AudioCenter.source(active,press
.id==45?"internet":"local_files");AudioCenter.sample(active);view.invalidate();}
else if(press.id==7100)pickDock(active,-1,view::invalidate);else AppDock.open
(active,AppDock.slot(press.id));}}return true;}}
