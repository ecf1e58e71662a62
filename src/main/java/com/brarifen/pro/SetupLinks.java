/*
 * Stores, checks and launches user-chosen external activities, such as the original home app and a
 * vehicle Bluetooth app. Each choice is kept as a flattened component name in the mycar_pro
 * preferences. choose lists matching activities in a dialog and writes the pick. component
 * re-checks the stored name on every read. open, original and bluetooth launch through component
 * and fall back when it returns null or the start fails.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Map;
import java.util.TreeMap;

public final class SetupLinks{
 static ComponentName component(Context c,String key){
  String raw=c.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getString(key,"");
  ComponentName name=ComponentName.unflattenFromString(raw);
  // Unparseable values and this app's own components are rejected, so the app can never select
  // itself.
  if(name==null||name.getPackageName().equals(c.getPackageName()))return null;
  try{
   ActivityInfo info=c.getPackageManager().getActivityInfo(name,0);
   // A stored choice may have since been disabled, unexported or guarded by a permission this app
   // lacks; each of these yields null instead of a failed launch later.
   if(!info.enabled||!info.applicationInfo.enabled||!info.exported)return null;
   if(info.permission!=null&&c.checkSelfPermission(info.permission)
    !=PackageManager.PERMISSION_GRANTED)return null;
   // The home key also requires the component to still answer the HOME intent, matched by package
   // and class name.
   if(key.equals("original_home_component")){
    Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    boolean allowed=false;
    for(ResolveInfo item:c.getPackageManager().queryIntentActivities(home,0)){
     ActivityInfo target=item.activityInfo;
     if(target!=null&&name.getPackageName().equals(target.packageName)
      &&name.getClassName().equals(target.name)){allowed=true;break;}
    }
    if(!allowed)return null;
   }
   return name;
  }catch(Exception ignored){return null;}
 }
 static String label(Context c,String key){
  ComponentName name=component(c,key);
  if(name==null)return CarUi.tr(c,"اختيار التطبيق","Choose app");
  try{return c.getPackageManager().getActivityInfo(name,0)
    .loadLabel(c.getPackageManager()).toString();
  }catch(Exception e){return CarUi.tr(c,"اختيار التطبيق","Choose app");}
 }
 static void choose(Activity a,String key,String title,boolean home,Runnable after){
  // d is a one-element array so the button lambdas, built before the dialog exists, can dismiss
  // it; d[0] is assigned last.
  LinearLayout box=CarUi.column(a);Dialog[] d={null};
  // Keyed by flattened component name, so entries are sorted by that string and an activity
  // resolved twice appears once.
  Map<String,ResolveInfo> apps=new TreeMap<>();
  Intent query=home?new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME):
   new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
  for(Intent item:new Intent[]{query}){
   for(ResolveInfo info:a.getPackageManager().queryIntentActivities(item,0)){
    ActivityInfo target=info.activityInfo;if(target==null||!target.exported)continue;
    if(!target.enabled||!target.applicationInfo.enabled||a.getPackageName().equals(target.packageName)||
     "android".equals(target.packageName))continue;
    if(target.permission!=null&&a.checkSelfPermission(target.permission)!=PackageManager.PERMISSION_GRANTED)continue;
    apps.put(new ComponentName(target.packageName,target.name).flattenToString(),info);
   }
  }
  CarUi.add(box,CarUi.text(a,CarUi.tr(a,home?"اختر واجهة المسجل الأصلية للرجوع إلى أدوات السيارة.":
   "اختر تطبيق بلوتوث المسجل المتاح. الاختيار يفتح تطبيقه ولا يضمن عرض وسائط الهاتف داخل MyCar.",
   home?"Choose the original head-unit app to return to vehicle tools.":
   "Choose your installed vehicle Bluetooth app. This opens it; it does not promise phone media inside MyCar."),14,false));
  for(Map.Entry<String,ResolveInfo> entry:apps.entrySet()){
   final String value=entry.getKey();String label=entry.getValue().loadLabel(a
    .getPackageManager()).toString();Button b=CarUi.button(a,label,()->{
    a.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).edit().putString(key,value).apply();
    d[0].dismiss();if(after!=null)after.run();});
   b.setContentDescription("setup_app_"+value);CarUi.add(box,b);
  }
  if(apps.isEmpty())CarUi.add(box,CarUi.text(a,CarUi.tr(a,
   "لا يوجد تطبيق متاح لهذا الاختيار","No available application"),14,false));
  // Removing the key makes component return null, and label then falls back to its choose-app
  // text.
  CarUi.add(box,CarUi.button(a,CarUi.tr(a,"إزالة الاختيار","Clear selection"),()->{
   a.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).edit().remove(key).apply();
   d[0].dismiss();if(after!=null)after.run();}));
  d[0]=CarUi.dialog(a,title,box);
 }
 static boolean open(Activity a,String key){
  ComponentName name=component(a,key);if(name==null)return false;
  // Launched with MAIN and LAUNCHER on an explicit component; false on failure lets callers fall
  // back.
  try{a.startActivity(new Intent(Intent.ACTION_MAIN)
    .addCategory(Intent.CATEGORY_LAUNCHER).setComponent(name));return true;
  }catch(ActivityNotFoundException | SecurityException e){return false;}
 }
 /**
  * Falls back to HomeSupport.restore when no valid home app is stored or it fails to start.
  */
 public static void original(Activity a){if(!open(a,"original_home_component"))
  HomeSupport.restore(a);}
 public static void bluetooth(Activity a){
  if(component(a,"vehicle_bluetooth_component")!=null){
   // Before handing off, a radio state of 1 or 2 triggers a stop command, and the media controls
   // are updated with 0.
   Object radio=AudioCenter.radio(a);
   if(AudioCenter.number(radio,"state")==2||
    AudioCenter.number(radio,"state")==1)
    AudioCenter.command(radio,"stop");
   MediaControls.update(0);
   if(open(a,"vehicle_bluetooth_component"))return;
  }
  // Reached when no valid Bluetooth app is stored or it could not start; the system Bluetooth
  // settings are tried, and a toast is shown if those cannot open either.
  try{a.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
  }catch(ActivityNotFoundException | SecurityException e){Toast.makeText(a,CarUi.tr(a,
   "اختر تطبيق بلوتوث المسجل من الضبط","Choose your vehicle Bluetooth app in Settings"),
   Toast.LENGTH_SHORT).show();}
 }
}
