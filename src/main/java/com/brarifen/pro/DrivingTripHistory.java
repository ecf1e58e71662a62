/*
 * Builds the driving-trip history dialogs. A settings row opens a list of up to five completed
 * trips, and tapping a row swaps the list for a detail page of distance, driving time, and average
 * and top speed; Back or the back key then restores the list at its old scroll position. Trips
 * come from DrivingTripStats.completed as JSON arrays read as [time, km, duration, average kph,
 * peak kph]. open() shows a single trip with detailsOnly set, so Back closes the dialog.
 * showRecent() builds a separate menu dialog of the same trips showing only distance and duration.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/** History dialog for the five latest completed trips. */
final class DrivingTripHistory {
    private final Activity activity;
    private final Dialog dialog;
    private final String title, speedUnit;
    private final TextView heading;
    private final ScrollView scroll;
    private final LinearLayout pages;
    /**
     * Holds the trip rows. It is hidden rather than removed while a detail page is shown, so going
     * back reuses the same rows.
     */
    private LinearLayout list;
    /**
     * Non-null exactly while a detail page sits in pages. openTrip, back and the key listener all
     * branch on it.
     */
    private LinearLayout detail;
    private final Locale locale;
    private final NumberFormat number;
    private final boolean miles;
    /**
     * Set only by open(). Back then dismisses the dialog instead of revealing a list that was
     * never filled.
     */
    private boolean detailsOnly;
    /**
     * Scroll position of the list, saved by openTrip before it scrolls to the top and restored by
     * back.
     */
    private int listOffset;

    private DrivingTripHistory(Activity a, String title) {
        activity = a; this.title = title; miles = TripCardUi.miles(a);
        speedUnit = tr(miles ? "\u0645\u064a\u0644/\u0633" : "\u0643\u0645/\u0633", miles ? "mph" : "km/h");
        // Fraction digits are dropped, so a converted speed of 47.6 is shown as 48 in the chosen
        // locale.
        locale = Locale.forLanguageTag(tr("ar", "en")); number = NumberFormat.getNumberInstance(locale);
        number.setMaximumFractionDigits(0); dialog = new Dialog(a); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = CarUi.column(a); content.setTag("driving_history_window");
        int gap = CarUi.dp(a, 6); CompactDialogLayout.body(content, a);
        content.setBackground(CarUi.bg(a, false));
        heading = UnifiedSettings.text(a, title, 18, true);
        LinearLayout head = CompactDialogLayout.horizontal(a); head.addView(heading,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView x = ServiceSettingsUi.button(a, "\u00d7", "driving_history_close", false, dialog::dismiss);
        x.setContentDescription(tr("\u0625\u063a\u0644\u0627\u0642", "Close")); CompactDialogLayout.action(x, a);
        head.addView(x, new LinearLayout.LayoutParams(CarUi.dp(a, 48), LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(head);
        scroll = new ScrollView(a); scroll.setVerticalScrollBarEnabled(false);
        pages = CarUi.column(a); scroll.addView(pages, new FrameLayout.LayoutParams(-1, -2));
        // A height of 0 with weight 1 gives the scroll view all the vertical space left between
        // the header and the Back button.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, 0, 1); p.topMargin = gap; content.addView(scroll, p);
        View back = CarUi.button(a, tr("\u0631\u062c\u0648\u0639", "Back"), this::back);
        back.setTag("driving_history_back"); CompactDialogLayout.action(back, a); CarUi.add(content, back);
        // The back key is consumed only while a detail page is open; returning false otherwise
        // lets the dialog close normally. The DOWN event also returns true so the dialog does not
        // close on the press, and back() runs only on an uncancelled UP.
        dialog.setContentView(content); dialog.setOnKeyListener((d,k,e)->{
            if(k!=KeyEvent.KEYCODE_BACK || detail==null) return false;
            if(e.getAction()==KeyEvent.ACTION_UP && !e.isCanceled()) back(); return true; });
    }
    /**
     * Adds the settings row that opens the history. The row's first child view is removed, and
     * each tap builds a fresh dialog instance.
     */
    static void add(Activity a, LinearLayout root) {
        String t=CarUi.tr(a,"\u0622\u062e\u0631 \u0665 \u0631\u062d\u0644\u0627\u062a","Last 5 trips");
        LinearLayout r=UnifiedSettings.row(a,"driving_trip_history",t,"gauge",
                UnifiedSettings.valueControl(a,CarUi.tr(a,"\u0639\u0631\u0636","View")),
                ()->new DrivingTripHistory(a,t).show());
        r.removeViewAt(0); r.setTag("driving_trip_history"); r.setContentDescription(t);
        r.setMinimumHeight(CarUi.dp(a,52)); CarUi.add(root,r);
    }
    /**
     * With detailsOnly set or no detail open, Back closes the dialog. Otherwise it removes the
     * detail page, restores the title and list, and refits the window, because openTrip resized it
     * to the detail height. The scroll restore is posted so it runs after the list has been laid
     * out again.
     */
    private void back(){
        if(detailsOnly){dialog.dismiss();return;}
        if(detail==null){dialog.dismiss();return;}
        pages.removeView(detail); detail=null; heading.setText(title); list.setVisibility(View.VISIBLE);
        CompactDialogLayout.fit(activity,dialog.getWindow(),540,445);
        scroll.post(()->scroll.scrollTo(0,listOffset));
    }

    private String date(long time) { return date(activity, locale, time); }

    /** Localises a trip timestamp with stable day labels while retaining its minute. */
    private static String date(Activity a, Locale loc, long time){
        if(time<=0) return CarUi.tr(a,"\u062a\u0627\u0631\u064a\u062e \u063a\u064a\u0631 \u0645\u062a\u0627\u062d","Date unavailable");
        // Cloning keeps c in now's time zone, so sameDay compares fields computed in a single
        // zone.
        Calendar now=MapSupport.selectedCalendar(a), c=(Calendar)now.clone(); c.setTimeInMillis(time);
        Date d=c.getTime(); DateFormat tf=DateFormat.getTimeInstance(DateFormat.SHORT,loc);
        tf.setTimeZone(now.getTimeZone()); String t=tf.format(d);
        if(sameDay(now,c)) return CarUi.tr(a,"\u0627\u0644\u064a\u0648\u0645\u060c ","Today, ")+t;
        now.add(Calendar.DAY_OF_MONTH,-1); if(sameDay(now,c)) return CarUi.tr(a,"\u0623\u0645\u0633\u060c ","Yesterday, ")+t;
        DateFormat df=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT,loc);
        df.setTimeZone(now.getTimeZone()); return df.format(d); }
    /**
     * The transparent window background lets the content's own background drawable show. The
     * window is sized with the same fit values that back() uses.
     */
    private void display(){ dialog.show(); Window w=dialog.getWindow(); if(w!=null){
        w.setBackgroundDrawableResource(android.R.color.transparent);
        CompactDialogLayout.fit(activity,w,540,445); } }
    /**
     * Builds one labelled metric cell tagged driving_metric_<id>, with its value tagged
     * driving_value_<id>. Vertical padding is half the horizontal padding: 12dp across, 6dp top
     * and bottom.
     */
    private View metric(String id,String label,String value){
        LinearLayout cell=CarUi.column(activity); cell.setTag("driving_metric_"+id);
        cell.setBackground(CarUi.bg(activity,false)); int p=CarUi.dp(activity,12),py=p/2;cell.setPadding(p,py,p,py);
        TextView l=UnifiedSettings.text(activity,label,14,false); l.setTextColor(ThemeProfiles.sub(activity));
        cell.addView(l); TextView v=UnifiedSettings.text(activity,value,18,true); v.setTag("driving_value_"+id);
        cell.addView(v); return cell;
    }
    /** Moves a row label into a column together with a sub-caption. */
    private void moveTripLabels(LinearLayout row,TextView value,String sub){
        LinearLayout.LayoutParams vp=(LinearLayout.LayoutParams)value.getLayoutParams();
        row.removeViewAt(1); row.removeViewAt(0);
        LinearLayout body=CarUi.column(activity);
        int py=CarUi.dp(activity,8); body.setPaddingRelative(0,py,CarUi.dp(activity,8),py);
        value.setPadding(0,0,0,0); body.addView(value,new LinearLayout.LayoutParams(-1,-2));
        TextView s=UnifiedSettings.text(activity,sub,13,false); s.setTextColor(ThemeProfiles.sub(activity));
        body.addView(s,new LinearLayout.LayoutParams(-1,-2)); row.addView(body,0,vp);
        row.setMinimumHeight(CarUi.dp(activity,56)); row.setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Opens one completed trip directly from its timestamp shortcut. */
    static void open(Activity a,JSONArray trip){
        DrivingTripHistory h=new DrivingTripHistory(a,CarUi.tr(a,"\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0631\u062d\u0644\u0629","Trip details"));
        h.detailsOnly=true; h.list=CarUi.column(a); h.pages.addView(h.list);
        h.openTrip(trip,h.date(trip.optLong(0))); h.display(); }

    /** Replaces the list with one completed trip's distance, duration and speed metrics. */
    private void openTrip(JSONArray trip,String date){
        if(detail!=null) return; listOffset=scroll.getScrollY(); heading.setText(tr("\u062a\u0641\u0627\u0635\u064a\u0644 \u0627\u0644\u0631\u062d\u0644\u0629","Trip details"));
        detail=CarUi.column(activity); detail.setTag("driving_history_detail");
        CarUi.add(detail,UnifiedSettings.text(activity,date,15,false));
        double km=trip.optDouble(1,Double.NaN);
        pair(metric("distance",tr("\u0627\u0644\u0645\u0633\u0627\u0641\u0629","Distance"),Double.isFinite(km)&&km>=0?
                TripCardUi.distance(km,miles)+" "+tr(miles?"\u0645\u064a\u0644":"\u0643\u0645",miles?"mi":"km"):"\u2014"),
                metric("duration",tr("\u0645\u062f\u0629 \u0627\u0644\u0642\u064a\u0627\u062f\u0629","Driving time"),
                trip.optLong(2,-1)>=0?TripCardUi.duration(trip.optLong(2,-1)):"\u2014"));
        pair(metric("average",tr("\u0645\u062a\u0648\u0633\u0637 \u0627\u0644\u0633\u0631\u0639\u0629","Average speed"),speedValue(trip,3,false)),
                metric("peak",tr("\u0623\u0639\u0644\u0649 \u0633\u0631\u0639\u0629","Top speed"),speedValue(trip,4,true)));
        list.setVisibility(View.GONE); pages.addView(detail); scroll.scrollTo(0,0);
        LinearLayout holder=(LinearLayout)scroll.getParent(); Window w=dialog.getWindow();
        if(w!=null&&holder.getWidth()>0){
            int inner=holder.getWidth()-holder.getPaddingLeft()-holder.getPaddingRight();
            detail.measure(View.MeasureSpec.makeMeasureSpec(inner,View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            int desired=Math.min(holder.getHeight()-scroll.getHeight()+detail.getMeasuredHeight(),
                    CompactDialogLayout.available(activity,false));
            w.setLayout(holder.getWidth(),desired);
        }
    }
    /**
     * Below 300dp of available space, the two cells are stacked vertically. Otherwise they sit
     * side by side with equal weights and a 6dp gap.
     */
    private void pair(View a,View b){
        if(CompactDialogLayout.available(activity,true)<CarUi.dp(activity,300)){
            CarUi.add(detail,a); CarUi.add(detail,b); return; }
        LinearLayout r=CompactDialogLayout.horizontal(activity);
        r.addView(a,new LinearLayout.LayoutParams(0,-1,1));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-1,1); p.setMarginStart(CarUi.dp(activity,6));
        r.addView(b,p); CarUi.add(detail,r);
    }
    /**
     * Compares year as well as day of year, so the same date in different years does not match.
     */
    private static boolean sameDay(Calendar a,Calendar b){
        return a.get(Calendar.YEAR)==b.get(Calendar.YEAR)&&a.get(Calendar.DAY_OF_YEAR)==b.get(Calendar.DAY_OF_YEAR); }

    /** Populates the list; missing or malformed archive rows are skipped safely. */
    private void show() {
        JSONArray trips = DrivingTripStats.completed(TripArchive.prefs(activity));
        list = CarUi.column(activity); list.setTag("driving_history_list"); int rows = 0;
        for (int i = 0; i < trips.length() && rows < 5; i++) {
            final JSONArray trip = trips.optJSONArray(i);
            if (trip == null || trip.length() < 3) continue;
            final String date = date(trip.optLong(0, 0));
            String summary = tr("\u0645\u062a\u0648\u0633\u0637 ", "Average ") + speedValue(trip, 3, false)
                    + tr(" \u00b7 \u0623\u0639\u0644\u0649 ", " \u00b7 Top ") + speedValue(trip, 4, true);
            LinearLayout row = UnifiedSettings.row(activity, "driving_history_trip_" + rows, date, "gauge",
                    UnifiedSettings.valueControl(activity, ""), () -> openTrip(trip, date));
            row.setTag("driving_history_trip_" + rows); row.setContentDescription(date + ". " + summary);
            moveTripLabels(row, (TextView) row.getChildAt(1), summary); CarUi.add(list, row); rows++;
        }
        if (rows == 0) {TextView empty = UnifiedSettings.text(activity, tr("\u0644\u0627 \u062a\u0648\u062c\u062f \u0631\u062d\u0644\u0627\u062a \u0645\u0643\u062a\u0645\u0644\u0629", "No completed trips"), 15, false);
            empty.setTag("driving_history_empty"); CarUi.add(list, empty);} pages.addView(list);
        display();
    }

    /** Opens a menu of the recently completed trips. */
    static void showRecent(Activity a,Runnable refresh){
        LinearLayout c=CarUi.column(a); c.setContentDescription("trip_recent_window");
        TextView note=UnifiedSettings.text(a,CarUi.tr(a,"\u0622\u062e\u0631 \u0662\u0664 \u0633\u0627\u0639\u0629","Last 24 hours"),14,false);
        note.setTextColor(ThemeProfiles.sub(a)); CarUi.add(c,note);
        JSONArray trips=DrivingTripStats.completed(TripArchive.prefs(a));
        boolean mi=TripCardUi.miles(a); Locale loc=Locale.forLanguageTag(CarUi.tr(a,"ar","en"));
        for(int i=0;i<trips.length();i++){
            JSONArray t=trips.optJSONArray(i);
            String label=date(a,loc,t.optLong(0));
            double km=t.optDouble(1,Double.NaN); long dur=t.optLong(2,-1);
            String values="\u2068"+(Double.isFinite(km)&&km>=0?TripCardUi.distance(km,mi)+
                    CarUi.tr(a,mi?" \u0645\u064a\u0644":" \u0643\u0645",mi?" mi":" km"):"\u2014")+"\u2069  \u00b7  "
                    +"\u2066"+(dur>=0?TripCardUi.duration(dur):"\u2014")+"\u2069";
            CardCustomize.menuRow(a,c,"trip_recent_"+i,label,"",values,null,()->open(a,t));
        }
        if(trips.length()==0) CarUi.add(c,UnifiedSettings.text(a,
                CarUi.tr(a,"\u0644\u0627 \u062a\u0648\u062c\u062f \u0631\u062d\u0644\u0627\u062a \u0645\u062d\u0641\u0648\u0638\u0629","No saved trips"),15,false));
        Dialog dialog=UnifiedSettings.dialog(a,CarUi.tr(a,"\u0622\u062e\u0631 \u0627\u0644\u0631\u062d\u0644\u0627\u062a","Recent trips"),c);
        ArrayList<View> cancels=new ArrayList<>(); String cancel=CarUi.tr(a,"\u0625\u0644\u063a\u0627\u0621","Cancel");
        dialog.getWindow().getDecorView().findViewsWithText(cancels,cancel,View.FIND_VIEWS_WITH_TEXT);
        for(View v:cancels) if(v instanceof TextView && v.isClickable()&&cancel.contentEquals(((TextView)v).getText())){
            v.setTag("trip_recent_back"); ((TextView)v).setText(CarUi.tr(a,"\u0631\u062c\u0648\u0639","Back")); break; }
        CardCustomize.bindDialog(a,dialog,refresh);
    }

    /**
     * Stored values that are NaN, negative or above 300 kph give the placeholder. Otherwise the
     * value is converted by DistanceUnits.speedFloat and formatted without fraction digits.
     */
    private String speed(JSONArray trip,int i){
        double kph=trip.optDouble(i,Double.NaN);
        return !Double.isFinite(kph)||kph<0||kph>300?"\u2014":
                number.format(DistanceUnits.speedFloat(activity,(float)kph));
    }
    /**
     * The placeholder becomes "Not recorded" (peak selects one of two Arabic wordings). Otherwise
     * the unit is appended, for example "48 km/h".
     */
    private String speedValue(JSONArray trip,int i,boolean peak){
        String s=speed(trip,i);
        return "\u2014".equals(s)?tr(peak?"\u063a\u064a\u0631 \u0645\u0633\u062c\u0651\u0644\u0629":"\u063a\u064a\u0631 \u0645\u0633\u062c\u0651\u0644",
                "Not recorded"):s+" "+speedUnit;
    }
    private String tr(String a,String e){ return CarUi.tr(activity,a,e); }
}
