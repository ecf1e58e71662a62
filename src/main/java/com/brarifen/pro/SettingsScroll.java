/*
 * A ScrollView for the settings list that tracks touch and scroll timing, so that refresh work can
 * wait until the list is idle. dispatchTouchEvent sets the touching flag and onScrollChanged
 * stamps lastMotion. deferRefresh finds the live instance inside the activity's main frame and
 * reads both values to decide whether to post the action later.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

final class SettingsScroll extends ScrollView{
 private static final long IDLE_DELAY_MS=140L;
 /**
  * Starts one idle delay in the past, so a new view counts as idle at once.
  */
 private ScrollLayer layer;private boolean touching;private long lastMotion=
  -IDLE_DELAY_MS;
 SettingsScroll(Activity activity){
  super(activity);AppsUi.hideIndicator(this);
  layer=new ScrollLayer(this);
 }
 /**
  * Returns true only when the action was posted; false means nothing was scheduled, including on
  * any exception.
  */
 static boolean deferRefresh(Activity activity,Runnable action){
  if(action==null||activity.isFinishing()||activity.isDestroyed())return false;
  try{
   FrameLayout main=(FrameLayout)SettingsHub.get(activity,"main");
   if(main==null||main.getChildCount()==0)return false;
   View scroll=SettingsLayout.scrollView(main);
   if(!(scroll instanceof SettingsScroll)||!scroll.isAttachedToWindow())return false;
   SettingsScroll live=(SettingsScroll)scroll;
   // Postpone while the list is touched or has only just stopped scrolling.
   long delay=live.touching?IDLE_DELAY_MS:IDLE_DELAY_MS-
    (SystemClock.uptimeMillis()-live.lastMotion);
   // e.g. 40 ms after the last scroll the delay is 100 ms; at 140 ms or more it is zero or
   // negative and nothing is posted.
   if(delay<=0)return false;
   activity.getWindow().getDecorView().postDelayed(action,delay);
   return true;
  }catch(Exception ignored){return false;}
 }
 @Override public boolean dispatchTouchEvent(MotionEvent event){
  int action=event.getActionMasked();
  if(action==MotionEvent.ACTION_DOWN)touching=true;
  boolean handled=super.dispatchTouchEvent(event);
  // Also cleared when no child handled the event, so a dropped gesture cannot keep refreshes
  // postponed.
  if(!handled||action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)touching=false;
  return handled;
 }
 @Override protected void onScrollChanged(int l,int t,int oldL,int oldT){
  super.onScrollChanged(l,t,oldL,oldT);
  lastMotion=SystemClock.uptimeMillis();
  if(layer!=null)layer.moving();
 }
}
