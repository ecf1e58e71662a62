/*
 * Builds the launcher's inline settings panels: the app appearance choice, the interface mode
 * cards, and the mode-specific options and toggles under them. choices is the shared builder. It
 * lays out a grid of buttons for parallel value and label arrays and hands the tapped value to a
 * consumer. Most consumers write the "mycar_pro" preferences and then call refresh, which hands
 * the update to the onboarding screen or to UnifiedSettings unless SettingsChanges reports a local
 * change. appearance is the entry point that picks which sections follow from the active mode. The
 * nested View classes draw small preview sketches straight onto a Canvas.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class InlineSettings {
    /**
     * Packed ARGB colors for the custom theme swatches. The custom_color grid indexes this array
     * by button position, and its consumer indexes it by the parsed value. The value list passed
     * for that key therefore must not be longer than this array.
     */
    static final int[] CUSTOM_COLORS = {
            -12983622,-10896641,-16549,-4418817,-4008739,
            -1088128,-2712982,-1379596,-7485792,-9400600,
            -24916,-9710128
    };
    static int dp(Activity activity, float value){return CarUi.dp(activity,value);}
    static String tr(Activity activity,String ar,String en){return CarUi.tr(activity,ar,en);}
    /**
     * Every setting in this class reads and writes this one private preferences file. Writes go
     * through apply, so they are queued rather than committed synchronously.
     */
    static SharedPreferences prefs(Activity activity){return activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);}

    static void title(Activity activity, LinearLayout parent, String ar, String en){
        TextView view=UnifiedSettings.text(activity, tr(activity,ar,en), 18, true);
        view.setPadding(0,dp(activity,12),0,dp(activity,6));
        parent.addView(view);
    }

    /**
     * values, ar and en are parallel arrays indexed together, and current is matched against
     * values with equals to mark the selected button. key selects the button style, the column
     * count, the row height and whether clicks restyle the grid in place. It also prefixes each
     * content description.
     */
    static void choices(Activity activity, LinearLayout parent, String key, String arTitle, String enTitle, String[] values, String[] ar, String[] en, String current, Consumer<String> action){
        title(activity,parent,arTitle,enTitle);
        GridLayout grid=new GridLayout(activity);
        // Below 500 dp of screen width the grid uses two columns; otherwise it uses up to four,
        // capped at the number of values. For example, 1280 px at density 2 is 640 dp, so three
        // values give three columns.
        int width=activity.getResources().getDisplayMetrics().widthPixels/activity.getResources().getDisplayMetrics().density<500f ? 2 : Math.min(4,values.length);
        // Colour swatches use eight columns from 700 dp upward and four below that, so twelve
        // swatches fill two or three rows.
        if(key.equals("custom_color"))
            width=activity.getResources().getDisplayMetrics().widthPixels/activity.getResources().getDisplayMetrics().density>=700f?8:4;
        // Appearance segments always sit in a single row, one column per value.
        if(key.equals("appearance"))width=values.length;
        grid.setColumnCount(width);
        grid.setLayoutDirection(parent.getLayoutDirection());
        // Glyph names follow the night, day, auto order of the appearance values. The index is
        // capped at 2, so any extra value reuses the last glyph.
        String[] glyphs={"moon","sun","clock"};
        final ColorStateList[] plainInk=new ColorStateList[1];
        for(int i=0;i<values.length;i++){
            String value=values[i];
            boolean selected=value.equals(current);
            View button;
            if(key.equals("custom_color")){
                // The swatch colour comes from CUSTOM_COLORS by loop position, not by parsing
                // value.
                button=new ColorChoice(activity,CUSTOM_COLORS[i],selected);
                ActionInk.bind(button);button.setOnClickListener(v->action.accept(value));
                button.setFocusable(true);
            }else if(key.equals("clock")){
                // Clock choices are cards that stack a live clock preview above a label, with the
                // check mark and accent colour marking the current one.
                LinearLayout box=CarUi.column(activity);
                box.setGravity(Gravity.CENTER);
                box.setPadding(dp(activity,6),dp(activity,6),dp(activity,6),dp(activity,6));
                box.setBackground(cardBg(activity,selected));
                box.addView(new ClockChoicePreview(activity,value),new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,54)));
                TextView label=UnifiedSettings.text(activity,tr(activity,ar[i],en[i])+(selected?" ✓":""),14,true);
                label.setGravity(Gravity.CENTER);
                if(selected)label.setTextColor(AppStyle.accent(activity));
                box.addView(label);button=box;
                ActionInk.bind(button);button.setOnClickListener(v->action.accept(value));
                button.setFocusable(true);
            }else if(key.equals("appearance")){
                LinearLayout segment=new LinearLayout(activity);
                segment.setLayoutDirection(parent.getLayoutDirection());
                segment.setGravity(Gravity.CENTER);
                segment.setPadding(dp(activity,10),dp(activity,6),dp(activity,10),dp(activity,6));
                GradientDrawable fill=new GradientDrawable();
                fill.setCornerRadius(dp(activity,11));
                int accent=AppStyle.accent(activity);
                // Picks one of two fixed ink colours depending on whether ControlColors.buttonInk
                // returns white for the accent. The selected segment's glyph and label then follow
                // the same rule used for button ink on that accent.
                int ink=ControlColors.buttonInk(accent)==Color.WHITE?-787976:-16375780;
                // Unselected segments fill with the card-top colour blended 35% toward the
                // background. Their stroke blends the card border 22% toward the ink colour.
                int chosen=selected?accent:UnifiedSettings.blend(
                        CarUi.color("CARD_TOP",-15717579),CarUi.color("BG_TOP",-16245210),.35f);
                fill.setColor(chosen);
                fill.setStroke(Math.max(1,dp(activity,1)),selected?accent
                        :UnifiedSettings.blend(CarUi.color("CARD_BORDER",-14597301),
                        UnifiedSettings.ink(),.22f));
                segment.setBackground(fill);
                UnifiedSettings.Glyph icon=new UnifiedSettings.Glyph(activity,
                        glyphs[Math.min(i,2)]);
                icon.tint=selected?ink:UnifiedSettings.ink();
                segment.addView(icon,new LinearLayout.LayoutParams(dp(activity,20),dp(activity,20)));
                TextView label=UnifiedSettings.text(activity,tr(activity,ar[i],en[i])
                        +(selected?"  ✓":""),15,true);
                label.setTextColor(selected?ink:UnifiedSettings.ink());
                label.setGravity(Gravity.CENTER);
                label.setPadding(dp(activity,8),0,dp(activity,8),0);
                segment.addView(label,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                button=segment;
                ActionInk.bind(button);button.setOnClickListener(v->action.accept(value));
                button.setFocusable(true);
            }else{
                // Every other key gets a plain text button whose label carries a check mark when
                // selected. The selected button's text is also tinted with the accent.
                button=CarUi.button(activity,tr(activity,ar[i],en[i])+(selected?" ✓":""),
                        ()->action.accept(value));
                button.setBackground(cardBg(activity,selected));
                if(plainInk[0]==null)plainInk[0]=((Button)button).getTextColors();
                if(selected)((Button)button).setTextColor(AppStyle.accent(activity));
            }
            // For these three keys a second click listener is set, replacing the one attached
            // above. The grid is then restyled on the spot instead of waiting for the screen to
            // update.
            if(key.equals("header_size")||key.equals("player_style")||key.equals("opacity")){
                final String chosen=value;
                final GridLayout choiceGrid=grid;
                ActionInk.bind(button);
                // Applies the change locally and restyles the sibling choices in place instead of rebuilding
                button.setOnClickListener(v->{
                    // The action runs inside SettingsChanges.locally. refresh skips its work
                    // whenever SettingsChanges.local is true, so the loop below updates the
                    // backgrounds and labels itself.
                    SettingsChanges.locally(activity, () -> action.accept(chosen));
                    for(int child=0;child<choiceGrid.getChildCount();child++){
                        View view=choiceGrid.getChildAt(child);
                        // The child index doubles as the value index because buttons were added in
                        // the order of values. The grid must therefore hold only these buttons.
                        boolean picked=values[child].equals(chosen);
                        view.setBackground(cardBg(activity,picked));
                        // Resetting every label removes the check mark from the previous pick and
                        // adds it to the new one.
                        if(view instanceof TextView)((TextView)view).setText(tr(
                                activity,ar[child],en[child])+(picked?" ✓":""));
                        if(view instanceof TextView)((TextView)view).setTextColor(picked
                                ?ColorStateList.valueOf(AppStyle.accent(activity)):plainInk[0]);
                    }
                });
            }
            // Content descriptions take the form key_value, for example "opacity_2".
            button.setContentDescription(key+"_"+value);
            // Button i goes to row i/width and column i%width with weight 1. Together with width
            // 0, this makes the columns share the row equally. With four columns, i=5 lands in row
            // 1, column 1.
            GridLayout.LayoutParams params=new GridLayout.LayoutParams(
                    GridLayout.spec(i/width),GridLayout.spec(i%width,1f));
            params.width=0;
            // Row height is 94 dp for clocks and 50 dp for appearance segments. Everything else is
            // 54 dp plus 8 dp per button_size step, so button_size 2 gives 70 dp.
            params.height=dp(activity,key.equals("clock") ? 94
                    : key.equals("appearance") ? 50 : 54+prefs(activity).getInt("button_size",0)*8);
            params.setMargins(dp(activity,3),dp(activity,3),dp(activity,3),dp(activity,3));
            grid.addView(button,params);
        }
        parent.addView(grid,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns without action during a local change. Otherwise it asks the onboarding screen or the
     * unified settings screen to reflect the new preferences.
     */
    static void refresh(Activity activity){
        if(SettingsChanges.local(activity))return;
        if(activity instanceof OnboardingActivity)((OnboardingActivity)activity).appearanceChanged();
        else UnifiedSettings.refresh(activity);
    }
    /**
     * Shared consumer for string-valued choices: store under key, then refresh.
     */
    static void set(Activity activity,String key,String value){
        prefs(activity).edit().putString(key,value).apply();
        refresh(activity);
    }
    /**
     * Maps each display key to its toggle icon, falling back to "frames" for unknown keys. The
     * same key is used both as the toggle's identifier and as its preference name.
     */
    static void toggle(Activity activity,LinearLayout parent,String key,String ar,String en){
        String icon;
        switch(key){
            case "ready_show_clock":icon="clock";break;
            case "show_weather":icon="sun";break;
            case "ready_show_trip":icon="gauge";break;
            case "ready_show_prayer":icon="prayer";break;
            case "ready_show_player":
            case "focus_show_player":icon="music";break;
            case "ready_show_dock":icon="grid";break;
            default:icon="frames";
        }
        UnifiedSettings.toggle(activity,parent,key,tr(activity,ar,en),icon,key,true);
    }

    /**
     * In the inline form (fullPage false) this first adds the app appearance choice, its note and
     * the mode title. Both forms then add the mode cards, dashboard choices and header controls.
     * Custom mode always adds its full option list and returns early. The ready and focus sections
     * and the footer note appear only inline.
     */
    static void appearance(Activity activity, LinearLayout parent, boolean fullPage){
        if(!fullPage){
            choices(activity,parent,"appearance","مظهر التطبيق","App appearance",
                    new String[]{"night","day","auto"},new String[]{"ليلي","نهاري","تلقائي"},
                    new String[]{"Night","Day","Automatic"},AppAppearance.choice(activity),
                    value->set(activity,"app_appearance",value));
            TextView note=UnifiedSettings.text(activity,tr(activity,
                    "يُطبّق على جميع الأنماط وصفحات التطبيق — تلقائي: نهاري من 6 صباحاً، وليلي من 6 مساءً",
                    "Applies across all modes and pages — Auto: day from 6 AM, night from 6 PM"),13,false);
            note.setGravity(Gravity.CENTER);
            note.setTextColor(CarUi.color("SUB",-6375750));
            note.setPadding(0,dp(activity,4),0,dp(activity,4));
            parent.addView(note,new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            title(activity,parent,"نمط الواجهة","Interface mode");
        }
        // An active customization overrides the stored style, which defaults to "sport" when
        // unset.
        String mode=Customization.active(activity)?"custom":prefs(activity).getString("style","sport");
        GridLayout grid=new GridLayout(activity);
        // Under 650 dp the four mode cards wrap into a 2x2 grid; otherwise they fill one row.
        int columns=activity.getResources().getDisplayMetrics().widthPixels
                /activity.getResources().getDisplayMetrics().density<650f?2:4;
        grid.setColumnCount(columns);
        grid.setLayoutDirection(parent.getLayoutDirection());
        String[] keys={"sport","focus","ready","custom"};
        String[] ar={"الرياضي","التركيز","ثيمات جاهزة","تخصيص حر"};
        String[] en={"Sport","Focus","Ready themes","Customize"};
        for(int i=0;i<keys.length;i++){
            String key=keys[i];boolean selected=mode.equals(key);
            LinearLayout card=CarUi.column(activity);
            card.setPadding(dp(activity,6),dp(activity,6),dp(activity,6),dp(activity,6));
            card.setBackground(cardBg(activity,selected));card.setFocusable(true);
            card.setContentDescription("mode_"+key);
            // Each card shows a preview for its mode. The ready card previews the currently chosen
            // ready theme in its "driving" form.
            card.addView(key.equals("focus")?new FocusPreview(activity)
                    :key.equals("custom")?new LayoutPreview(activity)
                    :"sport".equals(key)?new SportModePreview(activity)
                    :new ReadyThemePreview(activity,ReadyThemes.index(activity),"driving"),
                    new LinearLayout.LayoutParams(-1,dp(activity,92)));
            TextView label=UnifiedSettings.text(activity,tr(activity,ar[i],en[i])
                    +(selected?" ✓":""),15,true);
            label.setGravity(Gravity.CENTER);
            if(selected)label.setTextColor(UnifiedSettings.accent());
            card.addView(label,new LinearLayout.LayoutParams(-1,dp(activity,34)));
            ActionInk.bind(card);
            // Custom enters customization mode. Ready stores the current customization and then
            // applies the driving profile for the current ready-theme index. Sport and focus are
            // set directly. All four paths finish with refresh.
            card.setOnClickListener(v->{
                if(key.equals("custom"))Customization.enter(activity);
                else if(key.equals("ready")){
                    Customization.store(activity);
                    prefs(activity);
                    ThemeProfiles.apply(activity,"driving",ReadyThemes.index(activity));
                }else Customization.mode(activity,key);
                refresh(activity);
            });
            GridLayout.LayoutParams params=new GridLayout.LayoutParams(
                    GridLayout.spec(i/columns),GridLayout.spec(i%columns,1f));
            params.width=0;params.setMargins(dp(activity,4),dp(activity,4),dp(activity,4),dp(activity,4));
            grid.addView(card,params);
        }
        parent.addView(grid,new LinearLayout.LayoutParams(-1,-2));
        grid.setContentDescription("settings_mode_cards");
        DashboardChoices.add(activity,parent);
        SettingsLanding.headerControls(activity,parent);
        // Custom mode offers the full set of appearance options. The next dashboard option grids
        // size their rows from the button_size preference as it stands when they are built.
        if(mode.equals("custom"))
        {
            choices(activity,parent,"custom_color","لون الثيم","Theme color",
                    new String[]{"0","1","2","3","4","5","6","7","8","9","10","11"},
                    new String[]{"زمردي","أزرق","كهرماني","بنفسجي","جرافيت","ياقوتي",
                            "نحاسي","ثلجي","مريمي","نيلي","وردي","فيروزي"},
                    new String[]{"Emerald","Blue","Amber","Violet","Graphite","Ruby",
                            "Copper","Ice","Sage","Indigo","Rose","Turquoise"},
                    ""+prefs(activity).getInt("custom_color_index",0),value->{
                        // The value is the swatch index as a string. Both the index and the
                        // matching packed colour are stored, so custom_accent always corresponds
                        // to custom_color_index.
                        int index=Integer.parseInt(value);
                        prefs(activity).edit().putInt("custom_color_index",index)
                                .putInt("custom_accent",CUSTOM_COLORS[index]).apply();
                        refresh(activity);
                    });
            // A new button size changes the row height formula used by choices on later builds.
            choices(activity,parent,"button_size","حجم أزرار الواجهة","Dashboard button size",
                    new String[]{"0","1","2"},new String[]{"متوازن","كبير","كبير جدًا"},
                    new String[]{"Balanced","Large","Extra large"},""+prefs(activity).getInt("button_size",0),
                    value->{prefs(activity).edit().putInt("button_size",Integer.parseInt(value)).apply();refresh(activity);});
            // Values are listed as "2","0","1", so Light, Balanced and Dark store wp_dim 2, 0 and
            // 1. The default of 0 therefore shows Balanced. This grid also restyles itself in
            // place on click.
            choices(activity,parent,"opacity","تعتيم الخلفية","Wallpaper dimming",
                    new String[]{"2","0","1"},new String[]{"خفيفة","متوازنة","داكنة"},
                    new String[]{"Light","Balanced","Dark"},""+prefs(activity).getInt("wp_dim",0),
                    value->{prefs(activity).edit().putInt("wp_dim",Integer.parseInt(value)).apply();refresh(activity);});
            choices(activity,parent,"clock","شكل الساعة","Clock style",
                    new String[]{"digital","analog","wide"},new String[]{"رقمية","عقارب","وقت وتاريخ"},
                    new String[]{"Digital","Analog","Time & date"},prefs(activity).getString("ready_clock_style","digital"),
                    value->set(activity,"ready_clock_style",value));
            choices(activity,parent,"controls","لون أزرار المشغّل","Player button color",
                    ControlColors.KEYS,ControlColors.AR,ControlColors.EN,
                    prefs(activity).getString("controls_color","auto"),
                    value->set(activity,"controls_color",value));
            // The stored numbers do not follow the label order: 1 means Large and 2 means Small.
            choices(activity,parent,"text_size","حجم النص","Text size",
                    new String[]{"0","1","2"},new String[]{"متوازن","كبير","صغير"},
                    new String[]{"Balanced","Large","Small"},""+prefs(activity).getInt("text_size",0),
                    value->{prefs(activity).edit().putInt("text_size",Integer.parseInt(value)).apply();refresh(activity);});
            choices(activity,parent,"side_card","البطاقة الجانبية","Side card",
                    new String[]{"prayer","driving"},new String[]{"أوقات الصلاة","بيانات القيادة"},
                    new String[]{"Prayer times","Driving data"},prefs(activity).getString("ready_side_card","prayer"),
                    value->set(activity,"ready_side_card",value));
            SettingsLanding.displayControls(activity,parent);
            UnifiedSettings.toggle(activity,parent,"card_frames",tr(activity,"إطارات البطاقات","Card frames"),"frames","card_frames",false);
            // Custom mode ends here, without the footer note.
            return;
        }
        // Ready mode inline shows the preset picker. The picker's own callback runs refresh after
        // a preset is picked.
        if(!fullPage&&mode.equals("ready")){
            title(activity,parent,"القوالب الجاهزة","Ready presets");
            parent.addView(ThemePicker.inline(activity,()->refresh(activity)));
            SettingsLanding.displayControls(activity,parent);
            addFooterNote(activity,parent);return;
        }
        // Focus mode inline offers only the player and quiet speed arc toggles.
        if(!fullPage&&mode.equals("focus")){
            toggle(activity,parent,"focus_show_player","إظهار المشغّل","Show player");
            UnifiedSettings.toggle(activity,parent,"focus_arc",tr(activity,
                    "قوس السرعة الهادئ","Quiet speed arc"),"gauge","focus_arc",true);
            addFooterNote(activity,parent);return;
        }
        // Sport mode inline, or any full page that reaches here, ends with at most the footer
        // note.
        if(!fullPage)addFooterNote(activity,parent);
    }

    private static void choosePhoto(Activity activity){ReadyThemes.pickPhoto(activity);}
    /**
     * Clearing stores the string "none" under ready_wallpaper and refreshes through set.
     */
    private static void clearWallpaper(Activity activity){set(activity,"ready_wallpaper","none");}

    /**
     * The header_size grid uses the in-place restyling path in choices, so tapping it does not
     * trigger a full refresh.
     */
    static void headerOptions(Activity activity,LinearLayout parent){
        choices(activity,parent,"header_size","حجم أزرار الأعلى","Top button size",
                new String[]{"0","1","2"},new String[]{"متوازن","كبير","كبير جدًا"},
                new String[]{"Balanced","Large","Extra large"},""+prefs(activity).getInt("header_size",0),
                value->{prefs(activity).edit().putInt("header_size",Integer.parseInt(value)).apply();refresh(activity);});
        title(activity,parent,"أزرار الأعلى","Top controls");
        UnifiedSettings.toggle(activity,parent,"header_show_wifi",
                tr(activity,"إظهار زر الواي فاي","Show Wi-Fi button"),"wifi","header_show_wifi",true);
        // The extra header toggles are hidden only when the raw stored style is "focus". An active
        // customization does not affect this check.
        if(!"focus".equals(prefs(activity).getString("style",""))){
            UnifiedSettings.toggle(activity,parent,"header_show_bluetooth",
                    tr(activity,"إظهار زر البلوتوث","Show Bluetooth button"),"bluetooth","header_show_bluetooth",true);
            UnifiedSettings.toggle(activity,parent,"header_show_location",
                    tr(activity,"إظهار زر الموقع","Show location button"),"pin","header_show_location",true);
            UnifiedSettings.toggle(activity,parent,"header_show_brand",
                    tr(activity,"إظهار شعار السيارة","Show vehicle logo"),"car","header_show_brand",true);
        }
        // Tells the user the settings button itself cannot be hidden by these toggles.
        TextView note=UnifiedSettings.text(activity,tr(activity,
                "يبقى زر الضبط ظاهرًا دائمًا","Settings stays accessible"),13,false);
        note.setTextColor(CarUi.color("SUB",-6375750));
        parent.addView(note);
    }

    /**
     * Each entry goes through toggle, which picks its icon from the key.
     */
    static void displayOptions(Activity activity,LinearLayout parent){
        title(activity,parent,"إظهار أو إخفاء","Show or hide");
        toggle(activity,parent,"ready_show_clock","الساعة","Clock");
        toggle(activity,parent,"show_weather","الطقس","Weather");
        toggle(activity,parent,"ready_show_trip","ملخص الرحلة","Trip summary");
        toggle(activity,parent,"ready_show_prayer","البطاقة الجانبية","Side card");
        toggle(activity,parent,"ready_show_player","المشغّل","Player");
        toggle(activity,parent,"ready_show_dock","شريط التطبيقات","App bar");
    }

    static void addFooterNote(Activity activity, LinearLayout parent) {
        TextView note = UnifiedSettings.text(activity, tr(activity,
                "تظهر نتيجة الاختيار مباشرة",
                "Your selection appears immediately"), 13, false);
        note.setGravity(Gravity.CENTER);
        note.setTextColor(CarUi.color("SUB", -7362387));
        note.setPadding(0, dp(activity, 10), 0, dp(activity, 4));
        parent.addView(note, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The full-page form is chosen only when the parent's tag equals "interface_settings_sources".
     * Any other tag, or none, builds the inline form.
     */
    static void appearance(Activity activity, LinearLayout parent) {
        appearance(activity,parent,"interface_settings_sources".equals(parent.getTag()));
    }

    static GradientDrawable cardBg(Activity activity,boolean selected){
        return SettingsStyle.surface(activity,selected);
    }

    /**
     * Draws one colour swatch as a filled circle with a radius of 34% of the view's smaller side.
     * When selected it adds a 5 px outer ring in the theme text colour and a check mark. The check
     * mark's ink comes from ControlColors.buttonInk for the swatch colour.
     */
    static final class ColorChoice extends View {
        final int color;final boolean selected;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorChoice(Activity activity,int color,boolean selected){super(activity);this.color=color;this.selected=selected;}
        @Override protected void onDraw(Canvas canvas){float x=getWidth()/2f,y=getHeight()/2f,r=Math.min(getWidth(),getHeight())*.34f;
            paint.setStyle(Paint.Style.FILL);paint.setColor(color);canvas.drawCircle(x,y,r,paint);
            if(selected){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2.2f);paint.setColor(CarUi.color("TEXT",Color.WHITE));
                canvas.drawCircle(x,y,r+5,paint);UiSymbols.draw(getContext(),canvas,"check",x,y,r*1.1f,ControlColors.buttonInk(color));}
        }
    }
    /**
     * Sketches the focus layout on a rounded background that switches with day appearance. It
     * shows a large sample speed over a unit label, with text sizes scaling to the smaller of the
     * width and height ratios.
     */
    static final class FocusPreview extends View{
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final RectF box=new RectF();
        FocusPreview(Activity a){super(a);}
        @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight();box.set(2,2,w-2,h-2);paint.setStyle(Paint.Style.FILL);paint.setColor(AppAppearance.day(getContext())?-1641746:-16377570);c.drawRoundRect(box,10,10,paint);paint.setTextAlign(Paint.Align.CENTER);paint.setTypeface(ReadyThemes.font(getContext(),true));paint.setColor(UnifiedSettings.ink());paint.setTextSize(Math.min(w*.34f,h*.5f));CardStyle.text(c,"٨٠",w*.5f,h*.54f,paint);paint.setTypeface(ReadyThemes.font(getContext(),false));paint.setColor(CarUi.color("SUB",-6375750));paint.setTextSize(Math.min(w*.11f,h*.16f));CardStyle.text(c,CarUi.tr(getContext(),"كم/س","km/h"),w*.5f,h*.78f,paint);}
    }
    /**
     * Sketches a free layout as four tiles placed by fractions of the view size. The top row holds
     * two accent-tinted tiles with pin and music symbols. The bottom row holds an outlined tile
     * with a plus sign and a filled tile with an image symbol.
     */
    static final class LayoutPreview extends View{
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final RectF box=new RectF();
        LayoutPreview(Activity a){super(a);}
        @Override protected void onDraw(Canvas c){
            float w=getWidth(),h=getHeight();
            int fill=UnifiedSettings.blend(CarUi.color("CARD_TOP",-15586252),
                    UnifiedSettings.accent(),.14f);
            int line=UnifiedSettings.blend(CarUi.color("CARD_BORDER",-13544625),
                    UnifiedSettings.accent(),.38f);
            box.set(w*.08f,h*.12f,w*.44f,h*.46f);paint.setStyle(Paint.Style.FILL);paint.setColor(fill);c.drawRoundRect(box,8,8,paint);
            UiSymbols.draw(getContext(),c,"pin",box.centerX(),box.centerY(),h*.22f,UnifiedSettings.ink());
            box.set(w*.49f,h*.12f,w*.92f,h*.46f);c.drawRoundRect(box,8,8,paint);
            UiSymbols.draw(getContext(),c,"music",box.centerX(),box.centerY(),h*.22f,
                    UnifiedSettings.ink());
            box.set(w*.08f,h*.54f,w*.6f,h*.88f);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f);paint.setColor(line);c.drawRoundRect(box,8,8,paint);
            paint.setStyle(Paint.Style.FILL);paint.setColor(UnifiedSettings.ink());paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(h*.26f);CardStyle.text(c,"+",box.centerX(),box.centerY()+h*.09f,paint);
            box.set(w*.65f,h*.54f,w*.92f,h*.88f);paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);c.drawRoundRect(box,8,8,paint);
            UiSymbols.draw(getContext(),c,"image",box.centerX(),box.centerY(),h*.2f,
                    UnifiedSettings.ink());
        }
    }
}
