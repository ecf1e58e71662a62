/*
 * Builds the Context used by the settings screens, with a scaled density and an optional font
 * scale. It also rebuilds the settings screen after a scale or appearance change and reopens the
 * right section afterwards. select and refreshAppearance put a one-shot extra on the intent before
 * recreate() when the activity is SettingsActivity. restore, run on the new instance, reads and
 * removes that extra.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;

final class SettingsScale{
 /**
  * Indexed by scale level 0 to 2; level 1 keeps the density unchanged.
  */
 private static final float[]FACTORS={.90f,1f,1.12f};
 private static final String RESTORE="mycar_restore_system_after_scale";
 private static final String RESTORE_APPEARANCE="mycar_restore_appearance_section";
 static Context context(Context base){
  Context service=AdaptiveSettings.context(base);
  int preset=AppearanceProfile.preset(base);
  int level=base.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getInt("settings_scale",1);
  // A non-negative appearance preset overrides the stored level, and the clamp below keeps any
  // value in range, e.g. a stored 5 becomes 2.
  if(preset>=0)level=preset;
  level=Math.max(0,Math.min(2,level));
  int textLevel=AppearanceProfile.textSize(base);
  // At the default level with no text override, the service context is returned as is and no
  // configuration copy is made.
  if(level==1&&textLevel==0)return service;
  Configuration source=service.getResources().getConfiguration();
  // Only the fields set on this fresh Configuration override the service context's values.
  Configuration scaled=new Configuration();
  // e.g. 420 dpi at level 2 gives round(470.4) = 470.
  scaled.densityDpi=Math.round(source.densityDpi*FACTORS[level]);
  if(textLevel!=0){
   // With no preset active, 1f is passed as the density; otherwise the level's factor is passed.
   float density=preset<0?1f:FACTORS[level];
   scaled.fontScale=source.fontScale*AppearanceProfile.menuFontScale(textLevel,density);
  }
  return service.createConfigurationContext(scaled);
 }
 static void refreshAppearance(Activity activity){
  if("com.brarifen.pro.SettingsActivity".equals(activity.getClass().getName())){
   activity.getIntent().putExtra(RESTORE_APPEARANCE,UnifiedSettings.tab(activity));
   activity.recreate();
  }else{
   UnifiedSettings.refresh(activity);
  }
 }
 static void restore(Activity activity){
  if(activity.getIntent().hasExtra(RESTORE_APPEARANCE)){
   int tab=activity.getIntent().getIntExtra(RESTORE_APPEARANCE,0);
   // Removed before activating, so a later restore on the same intent does not jump to the tab
   // again.
   activity.getIntent().removeExtra(RESTORE_APPEARANCE);
   SettingsLanding.activate(activity,tab,null);return;
  }
  if(!activity.getIntent().getBooleanExtra(RESTORE,false))return;
  activity.getIntent().removeExtra(RESTORE);
  SettingsLanding.activate(activity,5,"system_sizing");
  // Posted to the decor view so the panel search and focus run on a later main-thread pass, after
  // activate has returned.
  activity.getWindow().getDecorView().post(()->{
   View panel=SystemUpdateOrder.find(activity.getWindow().getDecorView(),"system_sizing_panel");
   if(panel!=null){panel.requestFocus();panel.requestRectangleOnScreen(new Rect(0,0,
    panel.getWidth(),panel.getHeight()),true);}
  });
 }
 static void select(Activity activity,int level){
  // An unchanged level returns here, so no save and no needless recreate happen.
  if(SettingsSizing.level(activity)==level)return;
  ServiceSettingsUi.save(activity,()->UnifiedSettings.prefs(activity).edit().putInt("settings_scale",level).apply());
  if("com.brarifen.pro.SettingsActivity".equals(activity.getClass().getName())){
   activity.getIntent().putExtra(RESTORE,true);activity.recreate();
  }else{UnifiedSettings.refresh(activity);}
 }
}
