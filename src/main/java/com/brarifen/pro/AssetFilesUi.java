/*
 * Builds a per-activity dialog that reports reclaimable asset space and offers clean-up and
 * library-check actions. add places a settings row whose action calls show, and show opens at most
 * one showing dialog per activity through the OPEN map. The constructor lays out the rows and
 * buttons, shows the dialog, then calls refresh to fill in the unused-size figure. Later callbacks
 * check isShowing before touching views, so results that arrive after dismissal are dropped.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.WeakHashMap;

/** Dialog showing protected asset space and clean-up actions. */
final class AssetFilesUi {
    final Activity activity; final Dialog dialog;
    final TextView unused,clean,result; final static WeakHashMap<Activity,AssetFilesUi> OPEN=new WeakHashMap<>();
    static void add(Activity a,LinearLayout parent){UnifiedSettings.action(a,parent,"asset_files",CarUi.tr(a,"ملفات التطبيق","App files"),"download",CarUi.tr(a,"إدارة","Manage"),()->show(a));}
    AssetFilesUi(Activity a){activity=a;dialog=new Dialog(a);dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root=CarUi.column(a);root.setPadding(dp(18),dp(18),dp(18),dp(16));root.setBackground(SettingsStyle.surface(a,false));root.setContentDescription("asset_files_dialog");
        TextView title=CarUi.text(a,tr("ملفات التطبيق","App files"),26,true);title.setGravity(arabic()?Gravity.RIGHT:Gravity.LEFT);root.addView(title);
        ScrollView scroll=new ScrollView(a);AppsUi.hideIndicator(scroll);scroll.setFillViewport(false);LinearLayout list=CarUi.column(a);scroll.addView(list);
        row(list,tr("السيارة والثيم المستخدمان","Active vehicle & theme"),tr("محميان من التنظيف","Protected from cleanup"));
        row(list,tr("الصور التي استوردتها","Your imported images"),tr("تبقى محفوظة","Kept"));
        unused=row(list,tr("الملفات غير المستخدمة","Unused files"),"—");unused.setContentDescription("asset_files_unused");
        clean=ServiceSettingsUi.button(a,tr("تنظيف التنزيلات","Clean downloads"),"download",true,this::clean);clean.setContentDescription("asset_files_clean");
        list.addView(clean,new LinearLayout.LayoutParams(-1,dp(58)));
        result=CarUi.text(a,tr("التنظيف تلقائي بعد نجاح التحديث، مع حماية اختياراتك وصورك الشخصية.","Cleanup runs after a successful update and protects selections and imported images."),15,false);
        result.setTextColor(ThemeProfiles.sub(a));CarUi.add(list,result);
        TextView check=ServiceSettingsUi.button(a,tr("فحص السيارات والثيمات الجديدة","Check new vehicles & themes"),"asset_library_check",false,null);
        // While RemoteLibrary.sync runs, the button is disabled and relabelled so repeated taps
        // cannot start another sync. The completion callback does nothing once the dialog is
        // closed; otherwise it restores the label and calls refresh so the unused figure is read
        // again after the sync.
        View.OnClickListener checkListener=v->{check.setEnabled(false);check.setText(tr("جارٍ فحص المكتبة…","Checking library…"));RemoteLibrary.sync(a,true,()->{if(!dialog.isShowing())return;check.setEnabled(true);check.setText(tr("فحص السيارات والثيمات الجديدة","Check new vehicles & themes"));refresh();});};ActionInk.bind(check);check.setOnClickListener(checkListener);list.addView(check,new LinearLayout.LayoutParams(-1,dp(56)));
        // Zero height with weight 1 lets the scroll area take whatever height remains between the
        // title and the Close button.
        root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        TextView close=ServiceSettingsUi.button(a,tr("إغلاق","Close"),"",false,dialog::dismiss);close.setContentDescription("asset_files_close");root.addView(close,new LinearLayout.LayoutParams(-1,dp(50)));
        // The dismiss listener, or the detaching of the dialog window, removes the map entry only if
        // it still points at this instance, so an older dialog cannot evict a newer one registered
        // for the same activity.
        dialog.setContentView(root);dialog.setOnDismissListener(d->{if(OPEN.get(activity)==this)OPEN.remove(activity);});OPEN.put(a,this);dialog.show();
        CarUi.removeOnDetach(root,OPEN,activity,this);
        // Sizing runs after show, once the window exists. The transparent background leaves root's
        // surface as the visible shape. Each side is capped at a fixed dp size or the screen minus
        // dp(24), whichever is smaller.
        if(dialog.getWindow()!=null){DisplayMetrics m=a.getResources().getDisplayMetrics();dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);dialog.getWindow().setLayout(Math.min(dp(790),m.widthPixels-dp(24)),Math.min(dp(535),m.heightPixels-dp(24)));}
        refresh();
    }
    /**
     * show returns early only while the registered dialog is still showing. arabic() detects the
     * active language by letting tr choose between the two literal codes.
     */
    static void show(Activity a){AssetFilesUi open=OPEN.get(a);if(open!=null&&open.dialog.isShowing())return;new AssetFilesUi(a);}    int dp(float v){return CarUi.dp(activity,v);} boolean arabic(){return tr("ar","en").equals("ar");} String tr(String ar,String en){return CarUi.tr(activity,ar,en);}
    void clean(){CleanupUi.open(activity,this);}

    private void cleanUnusedInBackground(){long free=-1;try{free=AssetLibrary.cleanUnused(activity);}catch(Exception ignored){}final long done=free;activity.runOnUiThread(()->{if(activity.isDestroyed()||!dialog.isShowing())return;clean.setEnabled(true);result.setText(done<0?tr("انتظر اكتمال التحميل ثم حاول مجددًا","Wait for downloads to finish and retry"):tr("تم توفير ","Freed ")+format(done));refresh();});}
    /**
     * If unusedBytes throws, the count stays -1 and the row shows the — placeholder.
     */
    void refresh(){AssetLibrary.IO.execute(()->{long number=-1;try{number=AssetLibrary.unusedBytes(activity);}catch(Exception ignored){}final long value=number;activity.runOnUiThread(()->{if(dialog.isShowing())unused.setText(value<0?"—":format(value));});});}
    /**
     * format divides by 1048576, so 5242880 bytes prints 5.0 MB, and Locale.US keeps a dot decimal
     * separator under any device locale. row forces LTR and swaps the child order itself so the
     * title sits on the right in Arabic. It gives the title 1.7 of 2.7 weight, about 63%, and
     * returns the value view so callers can rewrite it.
     */
    String format(long b){return String.format(Locale.US,"%.1f MB",b/1048576.0);}TextView row(LinearLayout p,String title,String value){LinearLayout l=CarUi.column(activity);l.setOrientation(LinearLayout.HORIZONTAL);l.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);l.setGravity(Gravity.CENTER_VERTICAL);l.setPadding(dp(15),dp(14),dp(15),dp(14));l.setBackground(SettingsStyle.surface(activity,false));TextView v=CarUi.text(activity,value,17,false);v.setTextColor(UnifiedSettings.accent());v.setGravity(arabic()?Gravity.LEFT:Gravity.RIGHT);TextView t=CarUi.text(activity,title,20,true);t.setGravity(arabic()?Gravity.RIGHT:Gravity.LEFT);if(arabic()){l.addView(v,new LinearLayout.LayoutParams(0,-2,1));l.addView(t,new LinearLayout.LayoutParams(0,-2,1.7f));}else{l.addView(t,new LinearLayout.LayoutParams(0,-2,1.7f));l.addView(v,new LinearLayout.LayoutParams(0,-2,1));}LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(14);lp.bottomMargin=dp(12);p.addView(l,lp);return v;}
}
