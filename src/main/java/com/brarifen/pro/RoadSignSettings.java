/*
 * Builds the full-screen road speed-limit settings dialog and computes the sign radius that the
 * stored size setting produces. Editor owns one dialog. It keeps the size slider, the four
 * alert-mode buttons and a collapsible details panel in step with the shared preferences. Every
 * slider change sets the percent field of a SignPreview and makes it redraw, while saving happens
 * only at defined moments. When the dialog is opened from the alerts screen, its dismiss callback
 * rewrites the caller's status text from the stored road alert mode.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

final class RoadSignSettings {
    /**
     * ROAD is the key that AlertDelivery uses for the road alert mode. SIZE is the preference that
     * holds the sign size as a whole percent.
     */
    private static final String ROAD = "road";
    private static final String SIZE = "road_sign_scale";
    /**
     * The slider stores percent minus MIN, so its progress runs from 0 to 55 and the buttons and
     * keys move it by 5.
     */
    private static final int MIN = 75, MAX = 130, STEP = 5;

    /**
     * A stored SIZE scales the base ratio .029 by the percent. Without it, the legacy sign_size
     * value picks a fixed ratio. Either result is capped at 6.5% of the width. Example: w=1000,
     * h=600 and 100% give min(65, 17.4) = 17.4.
     */
    static float radius(SharedPreferences p, float w, float h) {
        float ratio;
        if (p.contains(SIZE)) ratio = .029f * percent(p) / 100f;
        else {
            int old = p.getInt("sign_size", 0);
            ratio = old == 1 ? .035f : old == 2 ? .024f : .029f;
        }
        return Math.min(w * .065f, h * ratio);
    }

    /**
     * Any stored value is clamped into 75..130, so a stored 200 reads as 130. With nothing stored,
     * the legacy setting gives the starting percent of 121, 83 or 100.
     */
    private static int percent(SharedPreferences p) {
        int old = p.getInt("sign_size", 0), fallback = old == 1 ? 121 : old == 2 ? 83 : 100;
        return Math.max(MIN, Math.min(MAX, p.getInt(SIZE, fallback)));
    }

    /**
     * Labels follow the mode numbers 0..3. Any other number shows as Off.
     */
    private static String mode(Activity host, int m) {
        switch (m) {
            case 1: return tr(host,"على الشاشة","On screen");
            case 2: return tr(host,"صوت","Sound");
            case 3: return tr(host,"شاشة وصوت","Screen and sound");
            default: return tr(host,"إيقاف","Off");
        }
    }

    /**
     * afterSave runs when the dialog is dismissed, however that happens, so status always ends up
     * showing the mode as stored at that moment.
     */
    static void openFromAlerts(Activity host, final TextView status) {
        Runnable afterSave = new Runnable() { public void run() {
            status.setText(mode(host, AlertDelivery.mode(host, ROAD)));
        }};
        new Editor(host, UnifiedSettings.roadDetails(host), afterSave).show();
    }

    /**
     * Here there is no dismiss callback, and the caller supplies the details panel that the toggle
     * shows and hides.
     */
    static void show(Activity host, LinearLayout details) { new Editor(host, details, null).show(); }
    /**
     * Three question and answer sections come first, then a dimmer note about where the limit
     * comes from, all shown through UnifiedSettings.dialog.
     */
    private static void showHelp(Activity host) {
        LinearLayout base = CarUi.column(host);
        base.setContentDescription("road_sign_help_body");
        addHelp(host, base,
                "ماذا يعني الرقم؟", "What does the number mean?",
                "الحد المسجّل للطريق في بيانات الخريطة. تتغيّر اللوحة عند تأكيد حد جديد.",
                "The speed limit recorded for the road. The sign changes when a new limit is confirmed.");
        addHelp(host, base,
                "ماذا تعني ≈؟", "What does ≈ mean?",
                "آخر حد معروف، عند تفعيل الاحتفاظ به.",
                "The last known limit, if keeping it visible is enabled.");
        addHelp(host, base,
                "متى يعمل التنبيه؟", "When does the alert work?",
                "عند تجاوز الحد المؤكّد بعد احتساب هامش التجاوز الذي اخترته.",
                "When you exceed the confirmed limit plus the tolerance you selected.");
        TextView note = UnifiedSettings.text(host,
                tr(host,
                        "قد يأتي الحد من تطبيق الملاحة أو من بيانات OpenStreetMap.",
                        "The limit can come from your navigation app or from OpenStreetMap."),
                14,false);
        note.setTextColor(ThemeProfiles.sub(host));
        addBelow(host,base,note);
        UnifiedSettings.dialog(host,
                tr(host,"عن حد سرعة الطريق","About road speed limits"),base);
    }

    /**
     * Each section gets its own surface panel: an 18sp bold title over a 16sp body in the
     * secondary colour.
     */
    private static void addHelp(Activity host, LinearLayout base, String ar, String en,
                                String arBody, String enBody) {
        LinearLayout section = surface(host);
        section.addView(text(host,ar,en,18),fill());
        TextView body = UnifiedSettings.text(host,tr(host,arBody,enBody),16,false);
        body.setTextColor(ThemeProfiles.sub(host));
        section.addView(body,fill());
        addBelow(host,base,section);
    }

    /**
     * Shared button factory: focusable, at least 48dp tall, centred text, starting unselected,
     * with ActionInk bound for touch feedback.
     */
    private static TextView control(Activity host, String title, String description) {
        TextView control = UnifiedSettings.text(host, title, 16, true);
        control.setContentDescription(description);
        control.setFocusable(true);
        control.setMinHeight(dp(host, 48));
        control.setPaddingRelative(dp(host,8), dp(host,4), dp(host,8), dp(host,4));
        control.setGravity(Gravity.CENTER);
        paintControl(host, control, false);
        ActionInk.bind(control);
        return control;
    }

    /**
     * Selection drives the selected flag, the background and the text colour together. Callers
     * must go through this method so the three never disagree.
     */
    private static void paintControl(Activity host, TextView control, boolean selected) {
        control.setSelected(selected);
        control.setBackground(selected
                ? InterfaceSettingsTabs.selectedSurface(host)
                : SettingsStyle.surface(host, false));
        control.setTextColor(selected
                ? InterfaceSettingsTabs.accent(host) : ThemeProfiles.ink(host));
    }

    /**
     * A padded column on the standard settings surface, used for the root and for each panel.
     */
    private static LinearLayout surface(Activity host) {
        LinearLayout panel = CarUi.column(host);
        int padding = dp(host,9);
        panel.setPadding(padding,padding,padding,padding);
        panel.setBackground(SettingsStyle.surface(host, false));
        return panel;
    }

    private static LinearLayout row(Activity host) {
        LinearLayout row = CarUi.column(host);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Adds a full-width child with a 6dp gap above it.
     */
    private static void addBelow(Activity host, LinearLayout parent, View child) {
        LinearLayout.LayoutParams params = fill();
        params.topMargin = dp(host,6);
        parent.addView(child,params);
    }

    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
     */
    private static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(-1,-2);
    }

    private static TextView text(Activity host,String ar,String en,int sp) {
        return UnifiedSettings.text(host,tr(host,ar,en),sp,true);
    }

    private static String tr(Context c,String ar,String en) { return CarUi.tr(c,ar,en); }
    private static int dp(Context c,int value) { return CarUi.dp(c,value); }
    /**
     * Created fresh for each opening. modes holds the four mode buttons, indexed by mode number.
     */
    private static final class Editor {
        private final Activity host;
        private final SharedPreferences p;
        private final Dialog dialog;
        private final LinearLayout details;
        private final Runnable afterSave;
        private final SignPreview preview;
        private final TextView[] modes = new TextView[4];

        Editor(Activity host, LinearLayout details, Runnable afterSave) {
            this.host = host; p = UnifiedSettings.prefs(host);
            this.details = details; dialog = new Dialog(host);
            // The preview exists before page() runs because sizeControl() writes to it while it
            // builds.
            this.afterSave = afterSave; preview = new SignPreview(host, p);
        }

        void show() {
            // The title feature has to be requested before setContentView, or the window rejects
            // it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window w = dialog.getWindow();
            // A transparent window background leaves the rounded root surface as the only visible
            // frame.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            dialog.setContentView(page());
            if (afterSave != null)
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface stale) { afterSave.run(); }
                });
            dialog.show();
            // The system-bar styling and the full-screen size are applied after show(), once the
            // dialog's window is set up.
            SystemBars.applyDialog(host, dialog);
            w.setLayout(-1, -1);
        }

        /**
         * The header holds the title, a round help button and Back. Below it, a scroll view that
         * takes the remaining height holds the controls and the preview.
         */
        private LinearLayout page() {
            LinearLayout root = surface(host);
            root.setContentDescription("road_sign_settings");
            LinearLayout header = row(host);
            LinearLayout titleBlock = row(host);
            titleBlock.addView(RoadSignSettings.text(host,"حد سرعة الطريق","Road speed limit",22),
            new LinearLayout.LayoutParams(-2,-2));
            TextView help = control(host,tr(host,"؟","?"),"road_sign_help");
            GradientDrawable circle = SettingsStyle.surface(host, false);
            circle.setCornerRadius(dp(host, 24));
            help.setBackground(circle);
            help.setTextColor(InterfaceSettingsTabs.accent(host));
            help.setOnClickListener(v-> RoadSignSettings.showHelp(host));
            LinearLayout.LayoutParams helpParams=new LinearLayout.LayoutParams(dp(host,48),-2);
            helpParams.setMarginStart(dp(host,7)); titleBlock.addView(help,helpParams);
            header.addView(titleBlock,new LinearLayout.LayoutParams(0,-2,1));
            TextView back=control(host,tr(host,"رجوع","Back"),"road_sign_back");
            back.setOnClickListener(v->dialog.dismiss());
            header.addView(back,new LinearLayout.LayoutParams(-2,-2));
            root.addView(header,fill());
            ScrollView scroll=new ScrollView(host);
            scroll.setPadding(0,dp(host,8),0,0); scroll.setClipToPadding(false);
            root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
            LinearLayout control=controls();
            LinearLayout previewPanel=surface(host);
            previewPanel.addView(RoadSignSettings.text(host,"المعاينة المباشرة","Live preview",18),fill());
            addBelow(host,previewPanel,preview);
            LinearLayout content=CarUi.column(host);
            Configuration c=host.getResources().getConfiguration();
            // Font scale is counted only when it enlarges text, so the width needed grows with
            // large fonts. Example: a 800x480dp screen at scale 1.3 needs 676dp and goes side by
            // side.
            float font=Math.max(1f,c.fontScale);
            boolean wide=c.screenWidthDp>c.screenHeightDp&&c.screenWidthDp>=520f*font;
            if(wide){
                content.setOrientation(LinearLayout.HORIZONTAL);
                content.setBaselineAligned(false); content.setGravity(Gravity.TOP);
                // Controls and preview share the width at 1.28 to 1. In the narrow layout the
                // preview sits above the controls.
                content.addView(control,new LinearLayout.LayoutParams(0,-2,1.28f));
                LinearLayout.LayoutParams preview=new LinearLayout.LayoutParams(0,-2,1);
                preview.setMarginStart(dp(host,8)); content.addView(previewPanel,preview);
            } else{
                content.addView(previewPanel,fill());
                addBelow(host,content,control);
            }
            scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));
            return root;
        }

        /**
         * The size panel also holds the alert section, with the mode buttons in two rows. The
         * details toggle follows, then the details panel itself.
         */
        private LinearLayout controls() {
            LinearLayout content = CarUi.column(host);
            LinearLayout size = surface(host);
            size.addView(sizeControl(),fill());
            View divider = new View(host);
            divider.setBackgroundColor(CarUi.color("LINE",0xFF35595E));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    -1,dp(host,1));
            lineParams.topMargin=dp(host,8); lineParams.bottomMargin=dp(host,8);
            size.addView(divider,lineParams);
            size.addView(RoadSignSettings.text(host,"تنبيه تجاوز حد الطريق","Road overspeed alert",18),fill());
            // i takes the values 0 and 2 and j covers i and i+1, so the rows hold modes 0,1 and
            // 2,3. Only the second button in a row gets a start margin.
            for(int i=0;i<modes.length;i+=2){
                LinearLayout row=row(host);
                for(int j=i;j<i+2;j++){
                    final int m=j;
                    TextView option=control(host,mode(host,j),"alert_mode_road_"+j);
                    modes[j]=option;
                    option.setOnClickListener(v->{
                        // The mode is written only when it changes. The highlight is then
                        // repainted from storage, not from the clicked button.
                        if(AlertDelivery.mode(host,ROAD)!=m)AlertDelivery.set(host,ROAD,m);
                        showSelectedMode();
                    });
                    LinearLayout.LayoutParams op=new LinearLayout.LayoutParams(0,-2,1);
                    if(j!=i) op.setMarginStart(dp(host,5));
                    row.addView(option,op);
                }
                addBelow(host,size,row);
            }
            // Runs only after all four buttons exist, because showSelectedMode paints every slot
            // of modes.
            showSelectedMode();
            content.addView(size,fill());
            TextView techToggle=control(host,tr(host,
                    "خيارات اللوحة والطريق","Sign and road options"),"road_sign_advanced");
            techToggle.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            techToggle.setOnClickListener(v->{
                // The toggle flips visibility and its own selected look together. On opening, it
                // asks that the top 88dp of the panel be scrolled into view.
                boolean open = details.getVisibility()!=View.VISIBLE;
                details.setVisibility(open?View.VISIBLE:View.GONE);
                techToggle.setSelected(open);
                paintControl(host, techToggle, open);
                if (open) details.requestRectangleOnScreen(new android.graphics.Rect(0,0,
                        details.getWidth(),dp(host,88)),false);
            });
            addBelow(host,content,techToggle);
            // VehicleReminders.tones fills the details panel, which then starts hidden to match
            // the unselected toggle.
            VehicleReminders.tones(host,details,ROAD); details.setVisibility(View.GONE);
            addBelow(host,content,details); return content;
        }

        private void showSelectedMode(){
            int selected=AlertDelivery.mode(host,ROAD);
            for(int i=0;i<modes.length;i++) paintControl(host,modes[i],i==selected);
        }
        /**
         * A title line shows the current percent, with a minus, slider, plus row below it.
         */
        private LinearLayout sizeControl(){
            LinearLayout box=CarUi.column(host);
            LinearLayout titleLine=row(host);
            titleLine.addView(RoadSignSettings.text(host,"حجم لوحة السرعة","Speed sign size",18),
                    new LinearLayout.LayoutParams(0,-2,1));
            final TextView value=RoadSignSettings.text(host,"","",16);
            value.setContentDescription("road_sign_percent");
            // The percent label and the button row are forced left-to-right, so minus stays on the
            // left and the slider grows rightward even in Arabic.
            value.setTextDirection(View.TEXT_DIRECTION_LTR);
            value.setTextColor(InterfaceSettingsTabs.accent(host));
            titleLine.addView(value,new LinearLayout.LayoutParams(-2,-2));
            box.addView(titleLine,fill());
            LinearLayout line=row(host);
            line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            final TextView minus=control(host,"−","road_sign_smaller");
            final TextView plus=control(host,"+","road_sign_larger");
            final SeekBar bar=new SeekBar(host);
            bar.setContentDescription("road_sign_slider");
            bar.setMax(MAX-MIN); bar.setKeyProgressIncrement(STEP);
            // The stored percent is converted to progress, so 100% becomes 25.
            bar.setProgress(RoadSignSettings.percent(p)-MIN);
            int accent=InterfaceSettingsTabs.accent(host);
            bar.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
            bar.setThumbTintList(android.content.res.ColorStateList.valueOf(accent));
            line.addView(minus,new LinearLayout.LayoutParams(dp(host,48),-2));
            line.addView(bar,new LinearLayout.LayoutParams(0,dp(host,48),1));
            line.addView(plus,new LinearLayout.LayoutParams(dp(host,48),-2));
            addBelow(host,box,line);
            // Updates the label, disables minus at 0 and plus at the maximum (dimmed to .52
            // alpha), and pushes the percent into the preview. Nothing is written here.
            final Runnable show=new Runnable(){public void run(){
                int pct=bar.getProgress()+MIN; value.setText(pct+"%");
                minus.setEnabled(bar.getProgress()>0); plus.setEnabled(bar.getProgress()<bar.getMax());
                minus.setAlpha(minus.isEnabled()?1f:.52f); plus.setAlpha(plus.isEnabled()?1f:.52f);
                preview.percent=pct; preview.invalidate();
            }};
            // The write happens only when the new percent differs from the clamped stored value.
            // Only then is the dashboard snapshot redrawn.
            final Runnable save=new Runnable(){public void run(){
                int pct=bar.getProgress()+MIN;
                if(pct!=RoadSignSettings.percent(p)) {
                    p.edit().putInt(SIZE,pct).apply();
                    SettingsDashboardSnapshot.redraw();
                }
            }};
            // While dragging, only the preview follows and the value is saved on release. Key
            // changes are user changes outside a drag and save at once. Button changes are not
            // user changes, so the buttons save for themselves.
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                private boolean dragging;
                public void onStartTrackingTouch(SeekBar stale){ dragging=true; }
                public void onProgressChanged(SeekBar stale,int progress,boolean user){
                    show.run(); if(user&&!dragging)save.run(); }
                public void onStopTrackingTouch(SeekBar stale){ dragging=false; save.run(); }
            });
            minus.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                // SeekBar clamps the progress, so pressing minus at progress 3 lands on 0. save()
                // still runs, and its comparison skips a write when nothing changed.
                bar.setProgress(bar.getProgress()-STEP); save.run(); }});
            plus.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                bar.setProgress(bar.getProgress()+STEP); save.run(); }});
            show.run(); return box;
        }
    }

    /**
     * Draws a sample speedometer (an arc, a speed and a unit) with a speed sign in the top corner
     * scaled by the percent that is being edited.
     */
    private static final class SignPreview extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean mph; int percent;
        private final String unit;
        SignPreview(Activity host,SharedPreferences p){
            super(host); mph=p.getBoolean("mph",false);
            unit=mph?tr(host,"ميل/س","mph"):tr(host,"كم/س","km/h");
            percent=RoadSignSettings.percent(p);
            setContentDescription("road_sign_preview");
            setBackground(SettingsStyle.surface(host, false));
            setClipToOutline(true);
        }
        /**
         * Height is width/1.62, kept between 134dp and 280dp, then reconciled with the parent's
         * spec. Example: at density 1, a 500px width gives 309, capped to 280.
         */
        @Override protected void onMeasure(int wSpec,int hSpec){
            int width=MeasureSpec.getSize(wSpec);
            int height=Math.min(dp(getContext(),280),Math.max(dp(getContext(),134),Math.round(width/1.62f)));
            setMeasuredDimension(width,resolveSize(height,hSpec));
        }
        @Override protected void onDraw(Canvas canvas){
            // base is the smaller of 30dp and 18% of the height, and the percent scales it.
            // Example: h=200 at density 1 gives base 30, and 121% gives 36.3.
            float w=getWidth(),h=getHeight(),base=Math.min(dp(getContext(),30),.18f*h);
            float ratio=base*percent/100f;
            float cx=w/2f, cy=h*.67f, r=Math.min(w*.31f,h*.48f);
            paint.setColor(InterfaceSettingsTabs.accent(getContext())); paint.setAlpha(145);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(getContext(),1));
            // Angles run clockwise from three o'clock, so 146 plus a 248 sweep ends at 34 degrees,
            // leaving the gap centred at the bottom.
            canvas.drawArc(cx-r,cy-r,cx+r,cy+r,146,248,false,paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(ThemeProfiles.ink(getContext()));
            paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(Math.min(dp(getContext(),41),h*.22f));
            // The sample speed (52 or 84) sits below the sample limit (62 or 100) drawn on the
            // sign.
            canvas.drawText(mph?"52":"84",cx,cy+paint.getTextSize()*.14f,paint);
            paint.setTextSize(dp(getContext(),12));
            canvas.drawText(unit,cx,cy+paint.getTextSize()*1.85f,paint);
            // The sign's centre moves inward as base grows, keeping larger signs clear of the
            // top-left edge.
            float sx=dp(getContext(),12)+base*1.3f,sy=sx;
            Ui.speedSign(canvas,sx,sy,ratio,mph?"62":"100",false,0f,false);
        }
    }
}
