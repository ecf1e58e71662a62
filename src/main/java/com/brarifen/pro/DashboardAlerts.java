/*
 * Decides which dashboard alert to show, either a GPS-off warning or an oil-change reminder,
 * builds the notice text in Arabic or English, and handles the close and snooze actions on it.
 * active() is the central check: it also reports each alert's state to AlertDelivery, and notice()
 * and maintenance() both call it. Dismissal state is kept in static fields and in the "mycar_pro"
 * preferences, so it lasts across calls. handle() and actions() write that state, and the next
 * active() call reads it back.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.function.Consumer;

final class DashboardAlerts {
    private static final DriveAlerts.Notice GPS_AR=new DriveAlerts.Notice("خدمة GPS متوقفة","فعّل الموقع لعرض السرعة","pin",-7422721,1);
    private static final DriveAlerts.Notice GPS_EN=new DriveAlerts.Notice("GPS is off","Enable location to show speed","pin",-7422721,1);
    private static final DriveAlerts.Notice OIL_AR=new DriveAlerts.Notice("حان موعد تغيير الزيت","بلغت مسافة التغيير المحددة","oil",-23940,2);
    private static final DriveAlerts.Notice OIL_EN=new DriveAlerts.Notice("Oil change due","You reached the service interval","oil",-23940,2);
    static final int CLOSE=65,OIL_COLOR=-23940,GPS_COLOR=-7422721,PERSONAL_SNOOZE=2065,PERSONAL_CLOSE=2066;
    private static boolean gpsDismissed;
    private static int oilDismissedStage;
    private static boolean gpsEnabled=true;
    private static long lastGpsCheck=-1000L;

    private static SharedPreferences prefs(Context context){
        return context.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    }
    private static String tr(Context context, String ar, String en){
        return CarUi.tr(context,ar,en);
    }
    static void locationSettings(Activity activity,LinearLayout page){
        UnifiedSettings.toggle(activity,page,"gps_off_alert",DistanceUnits.label(activity,"تنبيه عند إيقاف GPS","GPS off alert"),"pin","gps_off_alert",true);
    }

    // 0 = nothing to show, 1 = GPS off, 2 = oil change
    private static int active(Context context){
        prefs(context);
        boolean gps=false;
        if(AlertDelivery.enabled(context,"gps")){
            long now=SystemClock.elapsedRealtime();
            // Checks the location service at most once per second. Because lastGpsCheck starts at
            // -1000, the first call always checks.
            if(now-lastGpsCheck>=1000L){lastGpsCheck=now;
                LocationManager manager=context.getSystemService(LocationManager.class);
                // With no LocationManager the GPS counts as on. Below API 28 only the GPS provider
                // is checked. A runtime error is treated as on, so no false warning is shown.
                try{gpsEnabled=manager==null||(Build.VERSION.SDK_INT<28||manager.isLocationEnabled())&&manager.isProviderEnabled(LocationManager.GPS_PROVIDER);}
                catch(RuntimeException ignored){gpsEnabled=true;}
                // Turning GPS back on clears a dismissal, so a later switch-off warns again.
                if(gpsEnabled)gpsDismissed=false;
            }
            AlertDelivery.active(context,"gps",!gpsEnabled&&!gpsDismissed?"off":null);
            gps=!gpsEnabled&&!gpsDismissed&&AlertDelivery.visual(context,"gps");
        }else AlertDelivery.active(context,"gps",null);

        boolean oil=false,oilSoon=OilDistance.interval(context)>OilDistance.distanceKm(context);
        // A stored dismissal only hides the stage it was made for. Example: interval 5000 and
        // distance 4800 gives oilSoon, so stage 1 is needed to hide it. Once distance reaches 5000
        // the stage becomes 2 and the alert returns. An unexpired snooze time also hides it.
        if(AlertDelivery.enabled(context,"oil") && prefs(context).getInt("oil_dismissed_stage",oilDismissedStage)!=(oilSoon?1:2) && OilDistance.due(context) && prefs(context).getLong("oil_snooze",0)<=System.currentTimeMillis())oil=true;
        AlertDelivery.active(context,"oil",oil?(oilSoon?"soon":"due"):null);
        oil=oil && AlertDelivery.visual(context,"oil");
        // The oil alert takes priority over GPS when both are visual.
        if(oil)return 2;
        if(gps)return 1;
        return 0;
    }
    static DriveAlerts.Notice maintenance(Context context){
        DriveAlerts.Notice notice=VehicleReminders.pending(context);
        // Pending vehicle reminders come first. Of the dashboard alerts, only the oil alert is
        // offered here.
        return notice!=null?notice:active(context)==2?oilNotice(context):null;
    }
    static DriveAlerts.Notice notice(Context context){
        int kind=active(context);if(kind==0)return null;
        // Detects Arabic by checking which of the two variants the label helper picks.
        boolean ar="أ".equals(DistanceUnits.label(context,"أ","e"));
        if(kind==1)return ar?GPS_AR:GPS_EN;
        return oilNotice(context);
    }
    private static DriveAlerts.Notice oilNotice(Context context){
        boolean ar="أ".equals(DistanceUnits.label(context,"أ","e"));
        // Before the interval is reached, the remaining distance is shown. For example, interval
        // 5000 minus distance 4800 displays 200 km.
        if(OilDistance.distanceKm(context)<OilDistance.interval(context))return new DriveAlerts.Notice(DistanceUnits.label(context,"اقترب موعد تغيير الزيت","Oil change approaching"),DistanceUnits.label(context,"المتبقي ","Remaining ")+DistanceUnits.display(context,OilDistance.interval(context)-OilDistance.distanceKm(context))+DistanceUnits.label(context," كم"," km"),"oil",OIL_COLOR,2);
        return ar?OIL_AR:OIL_EN;
    }
    /**
     * Resets only the in-memory stage, which active() uses as the default when no stage is stored.
     */
    static void oilChanged(){oilDismissedStage=0;}

    static boolean handle(View view,int action){
        // Personal reminder actions go to the current personal id, if there is one. The view is
        // always redrawn and the action is reported as consumed.
        if(action==PERSONAL_CLOSE||action==PERSONAL_SNOOZE){String id=DriveAlerts.personalId();if(id!=null){Context context=view.getContext();PersonalReminders.resolve(context,id,action==PERSONAL_SNOOZE);if(action==PERSONAL_SNOOZE)Toast.makeText(context,DistanceUnits.label(context,"تم التأجيل لمدة ساعة","Snoozed for one hour"),Toast.LENGTH_SHORT).show();}view.invalidate();return true;}
        if(action!=CLOSE)return false;
        // Kind 1 hides the GPS warning until GPS comes back on. Kinds 2 to 4 open the action
        // dialog, and only when the view's context is an Activity.
        int kind=DriveAlerts.dismissKind();if(kind==1)gpsDismissed=true;if(kind>=2&&kind<5&&view.getContext() instanceof Activity)actions((Activity)view.getContext(),view,kind);
        view.invalidate();return true;
    }
    /**
     * The oil stage is captured when the dialog opens. dialogRef lets the button callbacks reach
     * the dialog, which is created only after the buttons exist.
     */
    private static void actions(Activity activity,View view,int kind){final boolean oil=kind==2;final int oilStage=OilDistance.distanceKm(activity)<OilDistance.interval(activity)?1:2;final Dialog[] dialogRef={null};LinearLayout page=ServiceSettingsUi.panel(activity,"تنبيهات السيارة","Vehicle reminders",oil?"oil":"bell");
        // Snooze pushes the oil check one hour ahead (3600000 ms). Dismiss stores the stage and
        // clears any snooze. Other kinds pass kind-3 to VehicleReminders, so kind 3 becomes 0 and
        // kind 4 becomes 1.
        Consumer<Boolean> action=snooze->{if(oil)if(snooze)prefs(activity).edit().putLong("oil_snooze",System.currentTimeMillis()+3600000L).apply();else prefs(activity).edit().putInt("oil_dismissed_stage",oilStage).remove("oil_snooze").apply();else VehicleReminders.acknowledge(activity,kind-3,snooze);dialogRef[0].dismiss();view.invalidate();};
        page.addView(ServiceSettingsUi.button(activity,DistanceUnits.label(activity,"ذكّرني لاحقًا · بعد ساعة","Remind me in one hour"),"reminder_snooze",true,()->action.accept(true)));
        page.addView(ServiceSettingsUi.button(activity,DistanceUnits.label(activity,"إغلاق التنبيه","Dismiss reminder"),"reminder_close",false,()->action.accept(false)));
        // The dialog is assigned before any button can be pressed, so the callback's dismiss()
        // call finds it set.
        dialogRef[0]=MaintenancePanel.dialog(activity,page);
    }
}
