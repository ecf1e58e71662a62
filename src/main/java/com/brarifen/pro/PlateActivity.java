/*
 * Runs a full-screen editor for a vehicle's VIP look: rear-glass lettering, flag or emblem; the
 * licence plate face; lighting and instrument styles; and dashboard sizing. onCreate loads every
 * choice from the "mycar_plate" preferences into fields and builds the preview and editor panes.
 * Each edit changes a field and calls menu(), which rebuilds the option list for the current
 * section and subgroup, then refresh(). refresh() regenerates the plate bitmap, draws it and the
 * glass artwork onto the vehicle image, and redraws the previews. primaryAction chooses between
 * the licence prompt, a vehicle reload, saving sizes only, or storePlate, which validates, writes
 * an imported logo file and stores all choices. In preview-only mode a demo vehicle is shown and
 * nothing is saved.
 */
package com.brarifen.pro;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AtomicFile;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Implements IntConsumer so the activity itself can be handed to ColorEditor.glass as the glass
 * text colour callback; accept stores the chosen index and redraws the lettering.
 */
public final class PlateActivity extends Activity implements java.util.function.IntConsumer {
    /**
     * These indices select sectionTabs entries and, for the first three, activeGroup slots; SIZE
     * never reaches activeGroup because menu builds the size page before looking up a subgroup.
     */
    private static final int GLASS = 0, PLATE = 1, LIGHTS = 2, SIZE = 3;
    /**
     * Vehicle artwork shown when the user lacks VIP access (previewOnly), so the editor can still
     * be tried.
     */
    private static final String DEMO_ASSET = "car_ford_taurus.webp";
    /**
     * Positions matter: addGroupControls maps glass subgroup 0 to the flag grid, 1 to emblems and
     * 2 to the text editor.
     */
    private static final String[] GLASS_GROUPS = {"الأعلام","الشعارات","الكتابة"};
    /**
     * Plate subgroup 0 builds the number editor, 1 the emblem and background page, and 2 the flag
     * grid.
     */
    private static final String[] PLATE_GROUPS = {"الحروف والأرقام","الشعارات","الأعلام"};
    /**
     * The lighting subgroup index is copied into target, so 0 drives the light strip and 1 to 3
     * index the instruments array.
     */
    private static final String[] LIGHT_GROUPS = {"المشغّل","العداد","خط السرعة","الساعة"};
    /**
     * p is the "mycar_plate" preferences; original is the unmodified vehicle artwork (null until
     * its pack is available); platePreview is the last generated plate face; custom holds an
     * imported logo until persist writes it.
     */
    private SharedPreferences p; private Bitmap original, platePreview, custom, glassIcon;
    private ImageView zoomCar, zoomPlate; private TextView caption, demoBadge; private Button save;
    /**
     * section is the open top tab and target the open lighting subgroup; light is the strip effect
     * value chosen in buildLighting.
     */
    private int sampleIndex, clubDivision, zoomPercent, background, light, target, section, vehicleSize;
    private boolean clubWithName, wide, shortScreen, previewOnly, compact, plateDesigns, allSaudiDesigns, allClubResults, libraryPreview;
    private String clubQuery = "", glassMode, glassFlag, glassEmblem, glass, mode;
    private String flag, emblem, plateYear, lastEmirate, numberMark, pendingDisclosure;
    /**
     * Keeps one number draft per country key from VipPlateFormats.draftKey, so switching countries
     * and back restores what was typed.
     */
    private final Map<String, NumberDraft> plateDrafts = new HashMap<>();
    private String saudiMark = "plain";
    private String letters, digits; private String asset;
    private EditText letterBox, numberBox, yearBox; private ImageView numberPreview;
    /**
     * Only slots 1 to 3 are loaded and saved (vipGauge, vipSpeed, vipClock); slot 0 is never
     * written here. emblemCategory starts at 1, the country-motif category.
     */
    private final int[] instruments = new int[4]; private int glassFont, emblemCategory = 1, glassColor;
    /**
     * Holds three slots, for glass, plate and lighting; each remembers its open subgroup across
     * tab switches.
     */
    private final Button[] sectionTabs = new Button[4]; private final int[] activeGroup = {0,0,0};
    /**
     * visibleClubs starts at 24 and grows by 24 each time "more" is pressed after the full club
     * list was opened.
     */
    private int visibleClubs = 24; private LinearLayout controls;
    private VipDashboardSample dashSample; private VipLight strip; private View playerArtwork;
    private FrameLayout playerBox; private Button playbackButton;
    private final PlayerDesigns.Frame playerFrame = new PlayerDesigns.Frame();
    /**
     * Snapshot of every saved appearance value taken at start; primaryAction compares it with the
     * current draft to tell whether only sizes changed.
     */
    private List<Object> initialAppearance;
    /**
     * No sizeOf override, so the limit of 40 counts entries, not bytes. Keys are flag codes and
     * "design:"+mark, so the plate-country buttons and the flag grid share flag bitmaps.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(40);
    @Override public void onCreate(Bundle state){
        super.onCreate(state); p=getSharedPreferences("mycar_plate",MODE_PRIVATE);
        // The vehicle must be chosen before the glass settings are read, because loadGlassIcon on
        // the next lines needs asset. The vehicle is a preview exactly when VipFeatureAccess
        // reports no existing feature.
        vehicleSize=VehicleSizing.read(p);arcSize=VipInstruments.arcSize(p);arcShape=VipInstruments.arcShape(p);RearFit.load(this); selectVehicle(!VipFeatureAccess.existingFeature(this));numberMark=p.getString("numberMark","plain");
        glassMode=p.getString("glassMode","text");
        glassFlag=VipEmblems.country(p.getString("glassFlag","SA"));
        // Defaults to true unless a stored glass emblem is a club key ("club:" prefix), so older
        // club choices keep their logo-only look.
        clubWithName=p.getBoolean("clubWithName",!p.getString("glassEmblem","").startsWith("club:"));
        // loadGlassIcon runs after glassMode, glassFlag, glassEmblem and clubWithName are set,
        // since it reads all four.
        glassEmblem=p.getString("glassEmblem","brand"); loadGlassIcon(); glass=p.getString("glass",""); glassFont=VipGlassLettering.fontIndex(p.getInt("glassFont",0));
        light=p.getInt("light",0); compact=p.getBoolean("shortPlate",false); glassColor=VipGlassLettering.colorIndex(p.getInt("glassTextColor",0));
        background=p.getInt("background",0); mode=p.getString("mode","number"); letters=p.getString("letters","بدر");
        digits=p.getString("digits","2030"); flag=VipEmblems.country(p.getString("flag","SA")); emblem=p.getString("emblem","palm");
        // Without a stored Saudi design, the saved mark is reused unless it is a regional format,
        // in which case "plain" is used.
        saudiMark=p.getString("saudiNumberMark", VipPlateFormats.regional(numberMark) ? "plain" : numberMark);
        // A short plate saved earlier is dropped when the current format does not allow the
        // compact size.
        if(!VipPlateFormats.compactAllowed(numberMark)) compact=false;
        plateYear=p.getString("plateYear","2026");
        // Remembers the emirate to return to when the UAE is picked again; a stored value that is
        // not a valid emirate falls back to "ae_dubai" on the next line.
        lastEmirate=VipPlateFormats.emirate(numberMark)?numberMark:p.getString("plateEmirate","ae_dubai");
        if(!VipPlateFormats.emirate(lastEmirate)) lastEmirate="ae_dubai";
        // The side-by-side layout needs both at least 650dp of width and landscape; a wide
        // portrait screen still stacks.
        wide=getResources().getConfiguration().screenWidthDp>=650&&getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        shortScreen=getResources().getConfiguration().screenHeightDp<500;
        // Maps glassMode to a glass subgroup: flag gives 0, text gives 2, and any other mode gives
        // 1 (emblems). On first run the flag subgroup opens, even though glassMode defaults to
        // "text".
        activeGroup[0]="flag".equals(glassMode)?0:"text".equals(glassMode)?2:1; if(!p.contains("glassMode")) activeGroup[0]=0;
        // logo opens plate emblems (1), flag opens flags (2), and anything else opens the number
        // editor (0).
        activeGroup[1]="logo".equals(mode)?1:"flag".equals(mode)?2:0;
        // section starts at GLASS (0); vehicles without a rear-glass fit start on the plate tab.
        if(!hasRearGlass()) section=PLATE;

        // The root is right-to-left, and children inherit that direction unless they override it,
        // as the media row and sliders do.
        LinearLayout root=CarUi.column(this);root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);root.setBackgroundColor(-16048605);root.setPadding(dp(16),dp(8),dp(16),dp(8));root.setFocusableInTouchMode(true);setContentView(root);root.requestFocus();
        TextView title=UnifiedSettings.text(this,"تخصيص VIP",23,true);title.setPadding(0,dp(3),0,dp(8));root.addView(title);
        // Index 0 is skipped; see the instruments field.
        for(int i=1;i<4;i++) instruments[i]=p.getInt(VipInstruments.KEYS[i],0);
        // Brightness defaults to 100 when a light setting already exists and 75 otherwise; "only
        // while playing" defaults to on for first use. playing starts true so the preview
        // animates.
        strip=new VipLight(this); strip.palette=p.getInt("lightPalette",0); strip.brightness=p.getInt("lightBrightness",p.contains("light")?100:75); strip.speed=p.getInt("lightSpeed",1); strip.only=p.getBoolean("lightOnlyPlaying",!p.contains("light")); strip.playing=true;
        // Taken after strip is configured, because appearanceDraft reads strip's palette,
        // brightness, speed and only flag.
        initialAppearance=appearanceDraft();
        // The body takes all remaining height (height 0, weight 1) below the title.
        LinearLayout body=new LinearLayout(this);body.setBaselineAligned(false);body.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        // In the wide layout the editor is added first, so under the inherited right-to-left
        // direction it sits on the start (right) side.
        if(wide){addEditor(body);addPreviews(body);}else{addPreviews(body);addEditor(body);}
        // Order matters: updateEditionLabels needs caption, demoBadge and save from the two
        // builders; menu needs optionList and dashSample; prepareVehicle may later call both.
        updateEditionLabels();menu(); prepareVehicle();
    }
    /**
     * When licence state or the chosen vehicle changed while the activity was away, refreshEdition
     * switches vehicles; the null check skips this if the editor was never built.
     */
    @Override protected void onResume(){super.onResume();if(save!=null)refreshEdition();}
    private void updateEditionLabels(){
        // The caption shows the fixed demo vehicle name in preview mode, otherwise the supported
        // vehicle's label.
        caption.setText(previewOnly?CarUi.tr(this,"فورد · تورس 2015","Ford · Taurus 2015"):VehicleSupport.label(this));
        demoBadge.setVisibility(previewOnly?View.VISIBLE:View.GONE);
        // Label priority: preview → activate, no artwork → download, unsupported model outside the
        // size tab → unavailable, else save.
        String message=previewOnly
            ? CarUi.tr(this,"تفعيل VIP","Activate VIP")
            : (original==null
                ? CarUi.tr(this,"تحميل صورة السيارة","Download vehicle image")
                : ((section!=SIZE&&!TaurusPlate.supports(asset))
                    ? CarUi.tr(this,"التخصيص غير متاح لهذا الموديل","Customization unavailable for this model")
                    : CarUi.tr(this,"حفظ التخصيص","Save customization")));
        // The button stays enabled for everything except a loaded, unsupported model on a non-size
        // tab. Example: artwork present, section PLATE, TaurusPlate.supports false → disabled with
        // the unavailable label.
        save.setText(message);save.setEnabled(previewOnly||original==null||section==SIZE||TaurusPlate.supports(asset));
    }
    private void addEditor(LinearLayout body){
        // The editor gets weight 1.04 against the previews' 1 in the wide layout, making it
        // slightly wider.
        LinearLayout editor=CarUi.column(this);editor.setBackground(editorSurface());editor.setPadding(dp(9),dp(8),dp(9),dp(6));body.addView(editor,new LinearLayout.LayoutParams(wide?0:-1,wide?-1:0,wide?1.04f:1));
        LinearLayout tabs=new LinearLayout(this);tabs.setContentDescription("vip_glass_navigation");tabs.setGravity(Gravity.CENTER_VERTICAL);tabs.setPadding(dp(4),dp(3),dp(4),dp(3));
        GradientDrawable tabRail=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{-13280418,-14466232});tabRail.setCornerRadius(dp(27));tabRail.setStroke(dp(1),-10056306);tabs.setBackground(tabRail);tabs.setElevation(dp(3));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(shortScreen?46:54));lp.setMargins(dp(4),0,dp(4),dp(5));editor.addView(tabs,lp);
        // names is indexed by section constant; order only sets the visual sequence, so the size
        // tab is created first.
        String[] names={"الزجاج","اللوحة","إضاءات VIP","الحجم"};int[] order={SIZE,GLASS,PLATE,LIGHTS};
        // Tabs are stored by section constant so styleSectionTab in menu highlights the right one.
        // Tapping the active tab is ignored; any other resets the scroll to the top.
        for(int item:order){final int selected=item;sectionTabs[item]=button(tabs,names[item],()->{if(section==selected)return;section=selected;updateEditionLabels();menu();optionScroll.scrollTo(0,0);});}
        // optionScroll must exist before any menu call, since tab handlers scroll it. The custom
        // scrollbar thumb needs API 29.
        optionScroll=new ScrollView(this);AppsUi.hideIndicator(optionScroll);optionScroll.setContentDescription("vip_option_scroll");optionScroll.setClipToPadding(false);optionScroll.setScrollbarFadingEnabled(true);if(Build.VERSION.SDK_INT>=29){GradientDrawable thumb=new GradientDrawable();thumb.setColor(-11304579);thumb.setCornerRadius(dp(3));thumb.setSize(dp(3),dp(24));optionScroll.setVerticalScrollbarThumbDrawable(thumb);}editor.addView(optionScroll,new LinearLayout.LayoutParams(-1,0,1));
        optionList=CarUi.column(this);optionList.setPadding(dp(4),dp(3),dp(4),dp(4));optionScroll.addView(optionList,-1,-2);
        line(editor);LinearLayout bottom=new LinearLayout(this);bottom.setGravity(Gravity.CENTER_VERTICAL);bottom.setPadding(0,dp(5),0,0);editor.addView(bottom,-1,-2);
        // The primary button starts without text; updateEditionLabels sets its label and enabled
        // state.
        save=button(bottom,"",this::primaryAction);save.setContentDescription("vip_primary_action");LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,dp(44),1);sp.setMarginEnd(dp(6));save.setLayoutParams(sp);save.setTextColor(-16176604);save.setBackgroundTintList(null);save.setBackground(panelColor(-7414840));button(bottom,"رجوع",this::finish).setLayoutParams(new LinearLayout.LayoutParams(dp(59),dp(44)));
    }
    private LinearLayout optionList;
    private ScrollView optionScroll;
    private void addPreviews(LinearLayout body){
        LinearLayout side=CarUi.column(this);side.setContentDescription("vip_side_preview");side.setBackground(panelColor(-15718098));side.setPadding(dp(8),dp(7),dp(8),dp(8));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(wide?0:-1,wide?-1:-2,wide?1:0);if(wide)lp.setMarginStart(dp(8));else lp.bottomMargin=dp(8);body.addView(side,lp);
        LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);side.addView(top,-1,-2);LinearLayout names=CarUi.column(this);top.addView(names,new LinearLayout.LayoutParams(0,-2,1));caption=UnifiedSettings.text(this,"",wide?17:15,true);caption.setMaxLines(2);names.addView(caption);demoBadge=UnifiedSettings.text(this,"مجرد معاينة",11,true);demoBadge.setTextColor(-5836580);names.addView(demoBadge);Button zoom=button(top,"تكبير المعاينة",this::showZoom);zoom.setMinimumHeight(0);zoom.setMinHeight(dp(36));zoom.setTextSize(13);zoom.setPadding(dp(8),0,dp(8),0);
        FrameLayout visualBox=new FrameLayout(this);visualBox.setBackground(panelColor(-15521744));visualBox.setClipToOutline(true);
        // In the stacked layout the preview height is 20% of screen height clamped to 72–185dp;
        // for example 480dp gives 96dp. In the wide layout height 0 with weight 1 fills the
        // column.
        int screenH=getResources().getConfiguration().screenHeightDp;int previewDp=wide?0:Math.max(72,Math.min(185,screenH*20/100));LinearLayout.LayoutParams lpPreview=new LinearLayout.LayoutParams(-1,dp(previewDp),wide?1:0);lpPreview.topMargin=dp(6);side.addView(visualBox,lpPreview);
        // dashSample receives the instruments array and strip themselves, so later edits to them
        // appear after an invalidate without copying.
        dashSample=new VipDashboardSample(this,instruments,strip);dashSample.vehicleSize=vehicleSize;dashSample.arcSize=arcSize;dashSample.arcShape=arcShape;dashSample.setContentDescription("تكبير معاينة السيارة");ActionInk.bind(dashSample);dashSample.setOnClickListener(v->showZoom());visualBox.addView(dashSample,-1,-1);
        playerBox=new FrameLayout(this);LinearLayout.LayoutParams lpMusic=new LinearLayout.LayoutParams(-1,dp(wide&&!shortScreen?54:42));lpMusic.topMargin=dp(6);side.addView(playerBox,lpMusic);
        playerArtwork=new View(this){private final android.graphics.RectF r=new android.graphics.RectF();
            // strip.playing is copied into the player frame on every draw, so invalidating the
            // view is enough to reflect the play state.
            @Override protected void onDraw(android.graphics.Canvas canvas){r.set(0,0,getWidth(),getHeight());playerFrame.studioPlaying=strip.playing;playerFrame.paint(this,canvas,r,"bars","compact",true,false);}};
        // The media row is forced left-to-right so the weighted invisible buttons line up with the
        // player artwork's fixed regions.
        playerBox.addView(playerArtwork,-1,-1);LinearLayout mediaActions=new LinearLayout(this);mediaActions.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);playerBox.addView(mediaActions,-1,-1);
        sampleButton(mediaActions,"الراديو",.12f,()->selectSource(false));sampleButton(mediaActions,"المكتبة",.12f,()->selectSource(true));
        View spacer=new View(this);mediaActions.addView(spacer,new LinearLayout.LayoutParams(0,1,.127f));
        // The play button only toggles strip.playing; updateLight then redraws and updates its
        // spoken label.
        sampleButton(mediaActions,"السابق في المعاينة",.09f,()->moveSample(-1));playbackButton=sampleButton(mediaActions,"تشغيل المعاينة",.086f,()->{strip.playing=!strip.playing;updateLight();});
        // The spacers' weights (.127, .367) together with the buttons' weights position each touch
        // zone across the row.
        sampleButton(mediaActions,"التالي في المعاينة",.09f,()->moveSample(1));View musicSpace=new View(this);mediaActions.addView(musicSpace,new LinearLayout.LayoutParams(0,1,.367f));
        // Must run after playerArtwork exists, because moveSample invalidates it.
        selectSource(false);
        // Added last, so the light strip draws above the artwork and buttons.
        playerBox.addView(strip,-1,-1);
    }
    /**
     * Switching between radio and library restarts at the first sample; moveSample(0) only
     * refreshes the titles.
     */
    private void selectSource(boolean library){libraryPreview=library;sampleIndex=0;moveSample(0);}

    private void selectVehicle(boolean preview){
        // artwork may return null when the vehicle pack is not yet present; prepareVehicle then
        // fetches it.
        previewOnly=preview;asset=preview?DEMO_ASSET:VehicleSupport.asset(this);original=TaurusPlate.artwork(this,asset);}
    private void prepareVehicle(){
        // Nothing to fetch for the demo, for already loaded artwork, or when no vehicle is chosen.
        if(previewOnly||original!=null||asset==null)return;
        // The pack id is the text after the last colon; without a colon lastIndexOf gives -1 and
        // the whole asset name is used.
        String requested=asset; int slash=requested.lastIndexOf(':');
        // The callback may arrive late, so it acts only if the activity is alive, still not in
        // preview, and the same asset is still selected.
        VehiclePacks.ensure(this,requested.substring(slash+1),()->{if(!isFinishing()&&!isDestroyed()&&!previewOnly&&requested.equals(asset)){original=TaurusPlate.artwork(this,requested);updateEditionLabels();refresh();}});
    }
    /**
     * A vehicle has rear glass only when its RearFit exists and lists glass geometry.
     */
    private boolean hasRearGlass(){RearFit fit=RearFit.forAsset(asset);return fit!=null&&!fit.glass.isEmpty();}
    /**
     * Opens the zoom dialog at 100%. Its image height is screen height minus 235dp clamped to
     * 90–355dp; 480dp gives 245dp. The layout listener reapplies the matrix whenever the view size
     * changes. Dismissing nulls zoomCar and zoomPlate so refresh stops updating them.
     */
    private void showZoom(){LinearLayout d=CarUi.column(this);zoomPercent=100;zoomCar=new ImageView(this);zoomCar.setScaleType(ImageView.ScaleType.MATRIX);zoomCar.setContentDescription("معاينة السيارة بالحجم الكبير");int screenH=getResources().getConfiguration().screenHeightDp;d.addView(zoomCar,-1,dp(Math.min(355,Math.max(90,screenH-235))));zoomCar.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,rr,ob)->{if(r-l!=rr-ol||b-t!=ob-ot)applyZoom();});zoomPlate=new ImageView(this);zoomPlate.setScaleType(ImageView.ScaleType.FIT_CENTER);zoomPlate.setContentDescription("معاينة اللوحة بالحجم الكبير");d.addView(zoomPlate,-1,dp(shortScreen?32:44));addPercentageControl(d,"للمعاينة فقط","تقريب المعاينة",100,150,10,100,percent->{zoomPercent=percent;applyZoom();});if(previewOnly)d.addView(UnifiedSettings.text(this,"مجرد معاينة على التورس. بعد تفعيل VIP تظهر سيارتك المختارة ويمكنك حفظ التخصيص.",14,false));Dialog dialog=CarUi.dialog(this,caption.getText().toString(),d);if(dialog.getWindow()!=null)dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width,ViewGroup.LayoutParams.WRAP_CONTENT);dialog.setOnDismissListener(x->{zoomCar=null;zoomPlate=null;});zoomCar.setImageBitmap(dashSample.car);applyZoom();zoomPlate.setImageBitmap(platePreview);}
    /**
     * The image is fitted into a centred box with an inset on each side of (1 − percent/150)/2. At
     * 100% that is 1/6 per side, so the car fills the middle two-thirds; at 150% the inset is 0
     * and it fills the view. Unmeasured views are skipped until the layout listener calls again.
     */
    private void applyZoom(){if(zoomCar==null||zoomCar.getDrawable()==null||zoomCar.getWidth()==0||zoomCar.getHeight()==0)return;android.graphics.RectF d=new android.graphics.RectF(0,0,zoomCar.getDrawable().getIntrinsicWidth(),zoomCar.getDrawable().getIntrinsicHeight());float width=zoomCar.getWidth(),height=zoomCar.getHeight();float inset=(1f-(zoomPercent/150f))*.5f;android.graphics.RectF v=new android.graphics.RectF(width*inset,height*inset,width*(1f-inset),height*(1f-inset));Matrix m=new Matrix();m.setRectToRect(d,v,Matrix.ScaleToFit.CENTER);zoomCar.setImageMatrix(m);}

    /**
     * Shared button factory. A null action leaves the click unwired for callers that attach their
     * own listener.
     */
    private Button button(LinearLayout parent,String label,Runnable action){Button b=new Button(this);b.setText(label);b.setAllCaps(false);b.setTextColor(-1181446);b.setTextSize(15);b.setMinimumWidth(0);b.setMinWidth(0);b.setPadding(dp(4),dp(4),dp(4),dp(4));b.setBackground(panelColor(-15189955));b.setMinHeight(dp(48));b.setBackgroundTintList(ColorStateList.valueOf(-14596531));parent.addView(b);if(action!=null){ActionInk.bind(b);b.setOnClickListener(v->action.run());}return b;}
    /**
     * Reads any live text fields first (menu nulls them when they are gone), then builds the face
     * with preview emblem keys. The small number preview always shows the number variant, without
     * the custom logo. For supported models the face is overlaid and the glass drawn onto the
     * returned bitmap; otherwise the plain artwork is shown.
     */
    private void refresh(){if(letterBox!=null)letters=VipPlateFormats.normalizeLetters(numberMark,letterBox.getText().toString());if(numberBox!=null)digits=asciiDigits(numberBox.getText());if(yearBox!=null)plateYear=asciiDigits(yearBox.getText());Bitmap generated=TaurusPlate.face(this,mode,letters,digits,flag,previewEmblem(emblem),background,custom,compact,numberMark,plateYear);if(numberPreview!=null)numberPreview.setImageBitmap("number".equals(mode)?generated:TaurusPlate.face(this,"number",letters,digits,flag,emblem,background,null,compact,numberMark,plateYear));platePreview=generated;Bitmap shown=original;if(original!=null&&TaurusPlate.supports(asset)){shown=TaurusPlate.overlay(asset,original,generated,true);TaurusPlate.glass(new android.graphics.Canvas(shown),asset,shown.getWidth(),shown.getHeight(),new VipGlassLettering(this,glass,glassFont,glassColor),glassIcon,"flag".equals(glassMode));}if(zoomCar!=null){zoomCar.setImageBitmap(shown);applyZoom();}if(zoomPlate!=null)zoomPlate.setImageBitmap(generated);dashSample.car=shown;updateLight();}
    /**
     * editorSurface gives the editor panel a top-to-bottom gradient with rounded corners and a
     * thin border.
     */
    private int dp(int v){return CarUi.dp(this,v);}    private GradientDrawable editorSurface(){GradientDrawable d=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{-14992318,-15718098,-15718098,-15718098});d.setCornerRadius(dp(12));d.setStroke(dp(1),-13348265);return d;}

    /**
     * Called when licence or vehicle changes. A new vehicle without rear glass moves the user off
     * the glass tab, and the glass icon is reloaded for the new asset.
     */
    private void showVehicle(boolean demo){selectVehicle(demo);if(!hasRearGlass()&&section==GLASS)section=PLATE;loadGlassIcon();updateEditionLabels();menu();prepareVehicle();}
    private GradientDrawable panelColor(int color) { GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); d.setStroke(dp(1),-13282986); return d; }
    private static String percent(int value) { return value+"%"; }
    /**
     * Transparent touch zone over the player artwork; the label becomes only its content
     * description, and the weight sets its width share.
     */
    private Button sampleButton(LinearLayout parent,String label,float weight,Runnable action){
        Button b=button(parent,"",action);
        android.widget.LinearLayout.LayoutParams p=new android.widget.LinearLayout.LayoutParams(0,-1,weight);
        b.setLayoutParams(p); b.setContentDescription(label); b.setBackgroundColor(0); b.setBackgroundTintList(null); return b;
    }
    /**
     * buildGlass limits the phrase to 24 characters. The text watcher is added only at the end, so
     * setText(glass) here does not trigger a redraw or switch modes.
     */
    @Override public void accept(int color){glassColor=color;refreshGlassText();}    private void buildGlass(){EditText e=InputBehavior.editor(this);e.setSingleLine();e.setTextColor(Color.WHITE);e.setHint(CarUi.tr(this,"اكتب عبارة","Enter a phrase"));e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});e.setText(glass);styleInput(e);controls.addView(e);
    // Fonts are laid out three per row, each card showing the current phrase (or a placeholder) in
    // that font; picking one switches the glass to text mode.
    heading("الخط");LinearLayout[] fonts=new LinearLayout[VipGlassLettering.FONTS.length];TextView[] samples=new TextView[fonts.length];LinearLayout row=null;for(int i=0;i<fonts.length;i++){if(i%3==0)row=glassChoicesRow();int index=i;fonts[i]=glassChoice(row,VipGlassLettering.FONTS[i],56,()->{glassFont=index;selectGlassChoice(fonts,index);refreshGlassText();});TextView sample=UnifiedSettings.text(this,glass.isEmpty()?"خط عربي":glass,21,false);sample.setTypeface(VipGlassLettering.typeface(this,i));sample.setGravity(Gravity.CENTER);sample.setSingleLine(true);sample.setEllipsize(android.text.TextUtils.TruncateAt.END);fonts[i].addView(sample,new LinearLayout.LayoutParams(-1,0,1));samples[i]=sample;glassChoiceLabel(fonts[i],VipGlassLettering.FONTS[i],12);}selectGlassChoice(fonts,glassFont);
    // This activity is passed as the colour callback; see accept.
    heading("لون الكتابة");ColorEditor.glass(this,controls,VipGlassLettering.color(glassColor),this);
    // Each keystroke updates every font sample and, through refreshGlassText, forces glassMode to
    // text.
    e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int i,int b,int c){glass=s.toString();for(TextView sample:samples)sample.setText(glass.isEmpty()?"خط عربي":glass);refreshGlassText();}public void afterTextChanged(Editable s){}});}
    private LinearLayout glassChoicesRow(){LinearLayout row=new LinearLayout(this);controls.addView(row,-1,-2);return row;}
    /**
     * Clickable column used as a choice card; the weight of 1 shares the row equally.
     */
    private LinearLayout glassChoice(LinearLayout row,String label,int height,Runnable action){LinearLayout b=CarUi.column(this);b.setGravity(Gravity.CENTER);b.setPadding(dp(2),dp(3),dp(2),dp(3));b.setContentDescription(label);b.setFocusable(true);ActionInk.bind(b);b.setOnClickListener(v->action.run());LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(height),1);p.setMargins(dp(2),dp(2),dp(2),dp(2));row.addView(b,p);return b;}
    private void glassChoiceLabel(LinearLayout parent,String label,int size){TextView text=UnifiedSettings.text(this,label,size,false);text.setGravity(Gravity.CENTER);text.setMaxLines(2);parent.addView(text,-1,-2);}    private void heading(String title){TextView text=UnifiedSettings.text(this,title,16,true);text.setPadding(dp(4),dp(5),dp(4),dp(3));controls.addView(text);}
    /**
     * The three category buttons show in the order 1, 0, 2 but keep their index values. 0 shows
     * the built-in car-brand pair, 1 shows country motifs, and 2 shows the club browser.
     */
    private void emblems(boolean isGlass){String selected=isGlass?glassEmblem:emblem;LinearLayout row=new LinearLayout(this);controls.addView(row);String[] names={"شعار السيارة","نقوش","الأندية"};int[] order={1,0,2};for(int i=0;i<order.length;i++){int item=order[i];styleChoice(button(row,names[item],()->{emblemCategory=item;menu();}),emblemCategory==item);}
    // The club category returns early after adding its actions, so the brand and motif content
    // below is skipped.
    if(emblemCategory==2){clubBrowser(isGlass,VipEmblems.selectedClub(this,selected));emblemActions(isGlass,false,selected);return;}
    // For motifs only a heading for the current motif is shown; choosing a new one goes through
    // VipMotifPicker in emblemActions.
    if(emblemCategory==0){LinearLayout builtIn=new LinearLayout(this);controls.addView(builtIn);addEmblem(builtIn,isGlass,"brand","شعار سيارتي",selected,false);addEmblem(builtIn,isGlass,"brandMono","شعار سيارتي · أحادي",selected,false);}else{CountryMotifs.Entry entry=CountryMotifs.find(this,selected);if(entry!=null)heading(entry.country+" · "+entry.motif);}
    emblemActions(isGlass,emblemCategory==1,selected);}
    /**
     * The button is disabled when its emblem image cannot be loaded. Preview keys are used so the
     * demo vehicle shows its own brand art.
     */
    private Button addEmblem(LinearLayout row,boolean isGlass,String key,String label,String selected,boolean compactChoice){Bitmap icon=VipEmblems.image(this,previewEmblem(key));Button b=button(row,label,()->selectEmblem(isGlass,key));styleChoice(b,key.equals(selected));b.setEnabled(icon!=null);if(icon!=null)setEmblemIcon(b,icon,compactChoice?44:54,36);if(compactChoice)b.setMinHeight(dp(58));return b;}
    /**
     * Scales the icon to fit a width×height dp box while keeping its aspect ratio. For example, a
     * 200×100 icon in a 54×36dp box at density 1 uses scale min(0.27, 0.36) = 0.27, giving 54×27.
     * Math.max keeps each side at least 1px.
     */
    private void setEmblemIcon(Button button,Bitmap icon,int width,int height){BitmapDrawable drawable=new BitmapDrawable(getResources(),icon);float scale=Math.min((float)dp(width)/icon.getWidth(),(float)dp(height)/icon.getHeight());drawable.setBounds(0,0,Math.max(1,Math.round(icon.getWidth()*scale)),Math.max(1,Math.round(icon.getHeight()*scale)));button.setCompoundDrawables(null,drawable,null,null);button.setCompoundDrawablePadding(dp(4));}
    /**
     * Picking an emblem also switches the glass or plate into logo mode; the glass icon is
     * reloaded because the composite reads glassIcon.
     */
    private void selectEmblem(boolean isGlass, String key) { if (isGlass) { glassMode = "logo"; glassEmblem = key; loadGlassIcon(); } else { mode = "logo"; emblem = key; } menu(); reveal(); }
    /**
     * Brief fade on the preview to signal the change, skipped when the reduce_motion preference is
     * on.
     */
    private void reveal(){if(UnifiedSettings.prefs(this).getBoolean("reduce_motion",false))return;dashSample.animate().cancel();dashSample.setAlpha(.72f);dashSample.animate().alpha(1f).setDuration(300).start();}
    /**
     * Glass gets an action row only for motifs. The plate gets the motif picker (when in motif
     * category) and always the import button; when both show they share the row with a 7dp gap.
     */
    private void emblemActions(boolean isGlass,boolean motifs,String current){if(isGlass&&!motifs)return;LinearLayout row=new LinearLayout(this);row.setPadding(0,dp(7),0,dp(7));controls.addView(row,-1,-2);if(motifs){Button still=button(row,"نقوش الدول العربية",()->VipMotifPicker.show(this,current,key->selectEmblem(isGlass,key)));still.setContentDescription("vip_country_motifs");if(isGlass)actionRow(still,false,false);else actionRow(still,false,false,new LinearLayout.LayoutParams(0,dp(46),1));}if(!isGlass){Button imported=button(row,"استيراد شعار",this::importLogo);imported.setContentDescription("vip_import_logo");if(!motifs)actionRow(imported,false,false);else{LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),1);lp.setMarginStart(dp(7));actionRow(imported,false,false,lp);}}}
    /**
     * Request code 7 is matched in onActivityResult; the toast covers devices without a document
     * picker.
     */
    private void importLogo(){Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);try{startActivityForResult(intent,7);}catch(android.content.ActivityNotFoundException error){Toast.makeText(this,"منتقي الصور غير متاح",Toast.LENGTH_SHORT).show();}}
    /**
     * Two-pass decode: read the bounds, double inSampleSize until the longest side is at most 640,
     * then decode. A 3000px image tries 1, 2, 4 (750 > 640) and ends at 8, giving 375px. A null
     * decode throws so the error toast shows. loadGlassIcon chooses the glass artwork by
     * glassMode; text mode yields null.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==7&&result==RESULT_OK&&data!=null&&data.getData()!=null)try{android.graphics.BitmapFactory.Options bounds=new android.graphics.BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream in=getContentResolver().openInputStream(data.getData())){android.graphics.BitmapFactory.decodeStream(in,null,bounds);}bounds.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize>640)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;try(InputStream in=getContentResolver().openInputStream(data.getData())){Bitmap imported=android.graphics.BitmapFactory.decodeStream(in,null,bounds);if(imported==null)throw new java.io.IOException();custom=imported;}mode="logo";emblem="custom";menu();}catch(Exception error){Toast.makeText(this,"تعذر قراءة الشعار",Toast.LENGTH_SHORT).show();}}    private void loadGlassIcon(){glassIcon="flag".equals(glassMode)?TaurusPlate.windowFlag(this,glassFlag,asset):"logo".equals(glassMode)?VipEmblems.windowImage(this,previewEmblem(glassEmblem),clubWithName):("ford".equals(glassMode)?VipEmblems.image(this,"ford"):null);}
    /**
     * For glass, two toggles choose whether club logos are drawn alone or with the club name,
     * which changes the icon loaded.
     */
    private void clubBrowser(boolean isGlass,String current){if(isGlass){LinearLayout type=new LinearLayout(this);controls.addView(type);styleChoice(button(type,"شعار فقط",()->{clubWithName=false;loadGlassIcon();menu();}),!clubWithName);styleChoice(button(type,"شعار واسم",()->{clubWithName=true;loadGlassIcon();menu();}),clubWithName);}heading("الأندية السعودية");LinearLayout searchRow=new LinearLayout(this);searchRow.setBaselineAligned(false);controls.addView(searchRow,-1,dp(48));EditText search=InputBehavior.editor(this);search.setSingleLine();search.setTextColor(Color.WHITE);search.setHint(CarUi.tr(this,"ابحث باسم النادي","Search by club name"));search.setContentDescription("vip_club_search");search.setText(clubQuery);styleInput(search);search.setBackground(panelColor(-15915733));LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(0,-1,1);sp.setMarginEnd(dp(8));searchRow.addView(search,sp);
    // Division index 0 means every division; the other five filter on club.division.
    String[] names={"كل الدرجات","الممتازة","الأولى","الثانية","الثالثة","الرابعة"};LinearLayout categories=null;Button division=button(searchRow,"",null);division.setContentDescription("vip_club_division");styleAction(division,new LinearLayout.LayoutParams(dp(wide?150:110),-1));division.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);division.setTextSize(wide?14:12);division.setPaddingRelative(dp(10),0,dp(9),0);Chevron divisionChevron=new Chevron(this,true,false);division.setCompoundDrawablesRelative(null,null,divisionChevron,null);LinearLayout dropdown=CarUi.column(this);dropdown.setContentDescription("vip_club_division_choices");dropdown.setVisibility(View.GONE);dropdown.setPadding(dp(6),dp(6),dp(6),dp(6));dropdown.setBackground(panelColor(-15387590));LinearLayout.LayoutParams dropdownParams=new LinearLayout.LayoutParams(-1,-2);dropdownParams.topMargin=dp(8);dropdownParams.bottomMargin=dp(7);controls.addView(dropdown,dropdownParams);LinearLayout result=CarUi.column(this);result.setContentDescription("vip_club_results");controls.addView(result,-1,-2);
    // render only restyles the dropdown toggle and its choices; renderClubs rebuilds the results.
    // Opening or closing the dropdown therefore does not redo the club search.
    Button[] dropdownChoices=new Button[6];Runnable renderClubs=()->renderClubResults(result,isGlass,current);Runnable render=()->{boolean open=dropdown.getVisibility()==View.VISIBLE;division.setText(names[clubDivision]);divisionChevron.setOpen(open,!UnifiedSettings.prefs(this).getBoolean("reduce_motion",false));division.setSelected(open);division.setTextColor(open?-1967117:-1181446);GradientDrawable shape=panelColor(open?-14662079:-15387590);if(open)shape.setStroke(dp(1),-7152952);division.setBackground(shape);for(int i=0;i<dropdownChoices.length;i++){styleChoice(dropdownChoices[i],i==clubDivision);dropdownChoices[i].setMinHeight(dp(44));}};
    // The choices are built three per row; picking one closes the dropdown, restyles it and
    // refilters the clubs.
    ActionInk.bind(division);division.setOnClickListener(v->{dropdown.setVisibility(dropdown.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);render.run();});for(int i=0;i<names.length;i++){if(i%3==0){categories=new LinearLayout(this);categories.setBaselineAligned(false);dropdown.addView(categories,-1,-2);}int index=i;dropdownChoices[i]=button(categories,names[i],()->{clubDivision=index;dropdown.setVisibility(View.GONE);render.run();renderClubs.run();});dropdownChoices[i].setContentDescription("vip_club_division_"+i);}
    // Initial styling, before any click, so the toggle shows the saved division.
    render.run();
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}
        // A query change rebuilds only the result list, not the whole menu, so the search field
        // keeps focus and text while typing.
        public void onTextChanged(CharSequence s,int i,int b,int c){clubQuery=s.toString();renderClubs.run();}public void afterTextChanged(Editable s){}});renderClubs.run();}
    /**
     * A club matches when the division filter passes and its searchName contains the normalized
     * query; an empty query matches every club. Columns drop to 2 under 370dp. Only 6 show until
     * "show all", then visibleClubs.
     */
    private void renderClubResults(LinearLayout result,boolean isGlass,String current){result.removeAllViews();String query=VipClubCatalogue.normalize(clubQuery);List<VipClubCatalogue.Club> matches=new ArrayList<>();for(VipClubCatalogue.Club club:VipClubCatalogue.all(this))if((clubDivision==0||club.division==clubDivision)&&club.searchName.contains(query))matches.add(club);int columns=getResources().getConfiguration().screenWidthDp<370?2:3;int limit=allClubResults?visibleClubs:6;LinearLayout clubRow=null;int rendered=Math.min(matches.size(),limit);for(int i=0;i<rendered;i++){if(i%columns==0){clubRow=new LinearLayout(this);result.addView(clubRow);}VipClubCatalogue.Club club=matches.get(i);addEmblem(clubRow,isGlass,club.key,club.name,current,true);}
    // The "more" button appears only when matches were cut off. Its first press lifts the 6 limit;
    // each later press adds 24.
    if(matches.isEmpty())result.addView(UnifiedSettings.text(this,"لا توجد نتائج",15,false));else if(rendered<matches.size()){Button more=button(result,allClubResults?"عرض المزيد":"عرض كل الأندية",()->{if(allClubResults)visibleClubs+=24;else allClubResults=true;renderClubResults(result,isGlass,current);});more.setContentDescription("vip_club_more");actionRow(more,true,false);}}
    /**
     * The dialog's reset callback restores light 2, palette 0, brightness 75, speed 1 and
     * motion-only-while-playing.
     */
    private void moreLighting(){VipLightingOptions.show(this,light,strip,mode->{light=mode;menu();},()->{light=2;strip.palette=0;strip.brightness=75;strip.speed=1;strip.only=true;menu();});}
    private int arcSize, arcShape;
    /**
     * Long/short segmented control for formats that allow a compact plate.
     */
    private void addPlateSize(LinearLayout parent){
        LinearLayout size=CarUi.column(this);size.setPadding(dp(4),0,dp(4),0);parent.addView(size,new LinearLayout.LayoutParams(0,-2,1));size.addView(UnifiedSettings.text(this,"المقاس",13,false));
        LinearLayout row=new LinearLayout(this);row.setContentDescription("vip_plate_size");row.setPadding(dp(3),dp(3),dp(3),dp(3));row.setBackground(panelColor(-15387590));
        size.addView(row,-1,dp(43));addPlateSizeOption(row,false,"طويلة","vip_plate_size_long");addPlateSizeOption(row,true,"قصيرة","vip_plate_size_short");
    }
    private void addPlateSizeOption(LinearLayout row,boolean shortValue,String label,String description){
        // Tapping the already chosen size does nothing if the plate is already in number mode;
        // otherwise it also switches the plate to number mode.
        boolean selected=compact==shortValue;Button b=button(row,selected?label+"  ✓":label,()->{if(compact==shortValue&&"number".equals(mode))return;mode="number";compact=shortValue;menu();});
        // Marks the chosen size with a check mark, bold text and a distinct colour.
        b.setContentDescription(description);b.setSelected(selected);b.setMinimumHeight(0);b.setMinHeight(0);b.setTextSize(wide?14:12);b.setTextColor(selected?-1769483:-3876909);b.setTypeface(null,selected?Typeface.BOLD:Typeface.NORMAL);b.setPadding(0,0,0,0);b.setSingleLine(true);b.setBackgroundTintList(null);
        if(selected){GradientDrawable chip=panelColor(-14662079);chip.setCornerRadius(dp(9));chip.setStroke(dp(1),-7152952);b.setBackground(chip);}else b.setBackgroundColor(Color.TRANSPARENT);
        // Weight 1 gives the two options equal halves of the row.
        row.setBaselineAligned(false);b.setLayoutParams(new LinearLayout.LayoutParams(0,-1,1));
    }
    private void addGroupControls(int group){
        // A fresh controls container is made each rebuild; all group builders append to this
        // field.
        controls=CarUi.column(this); controls.setPadding(0,dp(10),0,dp(4)); optionList.addView(controls,-1,-2);
        // group follows the order of GLASS_GROUPS and PLATE_GROUPS; lighting passes group straight
        // through as target.
        if(section==GLASS) { if(group==0) flags(true,controls); else if(group==1) emblems(true); else buildGlass(); }
        else if(section==PLATE) { if(group==0) buildPlate(); else if(group==1) buildPlateEmblems(); else flags(false,controls); }
        else { target=group; buildLighting(); }
    }
    private void buildLighting(){
        // target 0 is the light strip itself; the other targets edit instrument styles.
        if(target==0){
            // values picks four of the six family labels by index; the picked index is also the
            // light value stored.
            LinearLayout family=new LinearLayout(this);controls.addView(family);String[] families={"إيقاف","خط ثابت","خط منساب","خط يتنفّس","إطار دوّار","إطار نابض"};int[] values={4,2,5,0};
            // The button label comes from families[mode], so light value 4 shows the fifth label.
            for(int i=0;i<4;i++){int mode=values[i];styleChoice(button(family,families[mode],()->{light=mode;menu();}),light==mode);}
            LinearLayout palette=new LinearLayout(this);controls.addView(palette);String[] labels={"شفق","محيط","غروب"};
            // Palette swatches are disabled while light is 0.
            for(int i=0;i<3;i++){int value=i;Button choice=button(palette,labels[value],()->{strip.palette=value;menu();});styleChoice(choice,strip.palette==value);applySwatch(choice,VipLight.COLORS[value]);choice.setEnabled(light!=0);}
            // Only the strip gets the extra "motion only while playing" switch
            // (lightingControls(true)) and the advanced options button; the return skips the
            // instrument branch.
            lightingControls(true);Button advanced=button(controls,"خيارات الإضاءة الأخرى",this::moreLighting);advanced.setContentDescription("vip_lighting_options_open");actionRow(advanced,false,false);return;
        }
        if(target==1){
            LinearLayout mode=new LinearLayout(this);controls.addView(mode);String[] labels={"الأصلي","قوس RGB","مقاطع RGB","قوس مزدوج"};
            // The gauge target offers four styles, stored as 0–3 in instruments[1].
            for(int i=0;i<4;i++){int value=i;styleChoice(button(mode,labels[i],()->{instruments[target]=value;menu();}),instruments[target]==i);}
        } else {
            LinearLayout values=new LinearLayout(this);controls.addView(values);String[] labels={"لون الثيم","فيروزي ثابت","طيف RGB"};
            // The other two targets (2 and 3) share three styles stored in their own instruments
            // slot.
            for(int i=0;i<3;i++){int value=i;styleChoice(button(values,labels[i],()->{instruments[target]=value;menu();}),instruments[target]==i);}
        }
        // The sliders edit the shared strip brightness and speed, but their enabled state follows
        // this target's style.
        lightingControls(false);
    }
    private void menu(){
        // Field references are cleared first so refresh never reads from inputs that are about to
        // be removed.
        letterBox=null;numberBox=null;yearBox=null;numberPreview=null;for(int i=0;i<sectionTabs.length;i++)styleSectionTab(sectionTabs[i],section==i);optionList.removeAllViews();
        // The size page has no subtabs; a glass tab on a vehicle without rear glass only shows a
        // notice.
        if(section==SIZE) buildSize(); else if(section==GLASS&&!hasRearGlass()){optionList.addView(UnifiedSettings.text(this,"الزجاج الخلفي غير متاح لهذا الموديل",15,false));}
        else {String[] groups=section==GLASS?GLASS_GROUPS:section==PLATE?PLATE_GROUPS:LIGHT_GROUPS;addSubtabs(groups);addGroupControls(activeGroup[section]);}
        // Every rebuild ends with a full preview refresh.
        refresh();
    }
    private void buildPlate(){
        // active is the flag of the current number format, so any Saudi design or any emirate
        // highlights its country.
        heading("دولة اللوحة"); String active=VipPlateFormats.flag(numberMark); LinearLayout choices=null;
        for(int i=0;i<VipPlateFormats.COUNTRIES.length;i++){
            // Rows break at 0 and 4, so the first four countries share a row and the rest go on
            // the second.
            if(i==0||i==4){choices=new LinearLayout(this);controls.addView(choices,-1,-2);}
            // Saudi Arabia reopens the last Saudi design and the UAE the last emirate; other
            // countries use their own code as the mark.
            String code=VipPlateFormats.COUNTRIES[i]; String flag=VipPlateFormats.flag(code); String remembered="SA".equals(flag)?saudiMark:"AE".equals(flag)?lastEmirate:code;
            Button button=button(choices,VipPlateFormats.countryName(code),()->changeCountry(remembered)); styleChoice(button,flag.equals(active)); button.setMinHeight(dp(shortScreen?43:52));
            // Flag icons are cached under the bare flag code, the same key the flag grid uses.
            Bitmap icon=thumbnails.get(flag); if(icon==null){icon=TaurusPlate.picture(this,"flags/"+flag+".png");if(icon!=null)thumbnails.put(flag,icon);}if(icon!=null)setEmblemIcon(button,icon,36,shortScreen?17:20);
        }
        // Emirate choices appear only while an emirate format is active, again four per row.
        if(VipPlateFormats.emirate(numberMark)){
            heading("الإمارة");
            for(int i=0;i<VipPlateFormats.EMIRATES.length;i++){
                if(i==0||i==4){choices=new LinearLayout(this);controls.addView(choices,-1,-2);}VipPlateFormats.Format option=VipPlateFormats.EMIRATES[i];
                Button button=button(choices,option.label,()->changeCountry(option.id));
                styleChoice(button,option.id.equals(numberMark));button.setTextSize(13);
            }
        }
        // A non-null format means a regional layout with its own code field; null means the
        // Saudi-style letters and digits.
        VipPlateFormats.Format option=VipPlateFormats.format(numberMark),format=option; boolean emirateLayout=format!=null;
        if(option==VipPlateFormats.Format.QA)heading("قطر · إصدار الخصوصي 2026");
        LinearLayout details=new LinearLayout(this);details.setPadding(0,dp(5),0,dp(5));controls.addView(details,-1,-2);
        // Regional formats with codeLength 0 get no letter field; numeric codes get a number
        // keyboard. The year field exists only for the YE format, and the size control only where
        // compact is allowed.
        if(!emirateLayout||format.codeLength>0)letterBox=field(details,emirateLayout?format.codeLabel:"الحروف",letters,emirateLayout?format.codeLength:5,emirateLayout&&format.numericCode()?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);numberBox=field(details,"رقم اللوحة",digits,VipPlateFormats.digitLimit(numberMark),InputType.TYPE_CLASS_NUMBER);if(option==VipPlateFormats.Format.YE)yearBox=field(details,"سنة التسجيل",plateYear,4,InputType.TYPE_CLASS_NUMBER);if(VipPlateFormats.compactAllowed(numberMark))addPlateSize(details);
        // Shows the number variant even when the plate is in logo or flag mode; refresh fills it.
        numberPreview=new ImageView(this);numberPreview.setContentDescription("معاينة حروف وأرقام اللوحة");numberPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams previewLp=new LinearLayout.LayoutParams(dp(176),dp(48));previewLp.gravity=Gravity.CENTER_HORIZONTAL;previewLp.topMargin=dp(6);controls.addView(numberPreview,previewLp);
        // The Saudi designs disclosure exists only for long Saudi-style plates. After opening, the
        // scroll request is posted so the new last child has been laid out and has a size.
        if(!compact&&!emirateLayout){Button design=button(controls,plateDesigns?"طي تصاميم السعودية":"تصاميم السعودية",()->{mode="number";plateDesigns^=true;rebuildDisclosure("vip_plate_designs");if(plateDesigns){View expandedContent=controls.getChildAt(controls.getChildCount()-1);expandedContent.post(()->expandedContent.requestRectangleOnScreen(new Rect(0,0,expandedContent.getWidth(),expandedContent.getHeight()),true));}});design.setContentDescription("vip_plate_designs");actionRow(design,true,plateDesigns);if(plateDesigns)saudiDesigns();}
    }
    private void changeCountry(String mark){
        // Choosing a mark with the same draft key (for example another emirate) only refreshes,
        // keeping the typed values.
        mode="number";String oldFlag=VipPlateFormats.draftKey(numberMark),newFlag=VipPlateFormats.draftKey(mark);if(oldFlag.equals(newFlag)){refresh();return;}
        // The outgoing country's entries are saved under its key; leaving Saudi Arabia also
        // remembers its design.
        plateDrafts.put(oldFlag,new NumberDraft(letters,digits,plateYear,compact)); if("SA".equals(oldFlag))saudiMark=numberMark; numberMark=mark; if(VipPlateFormats.emirate(mark))lastEmirate=mark;
        // With no saved draft, defaults are the format's initial letters, "2030" and "2026".
        // Compact is restored only if the new format allows it.
        NumberDraft draft=plateDrafts.get(newFlag);letters=draft==null?VipPlateFormats.initialLetters(mark):draft.letters;digits=draft==null?"2030":draft.digits;plateYear=draft==null?"2026":draft.year;compact=VipPlateFormats.compactAllowed(mark)&&draft!=null&&draft.compact;menu();
    }
    /**
     * Immutable record of one country's letters, digits, year and size.
     */
    private static final class NumberDraft{final String letters,digits,year;final boolean compact;NumberDraft(String l,String d,String y,boolean c){letters=l;digits=d;year=y;compact=c;}}
    /**
     * Number fields accept ASCII, Arabic-Indic (U+0660–0669) and extended Arabic-Indic
     * (U+06F0–06F9) digits; refresh converts them with asciiDigits. The watcher is added after
     * setText, and any edit forces number mode.
     */
    private EditText field(LinearLayout row,String label,String value,int limit,int inputType){EditText e=InputBehavior.editor(this);e.setSingleLine();e.setInputType(inputType);if(inputType==InputType.TYPE_CLASS_NUMBER){e.setKeyListener(DigitsKeyListener.getInstance("0123456789\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9"));e.setRawInputType(InputType.TYPE_CLASS_NUMBER);}e.setHint(label);e.setTextColor(Color.WHITE);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});e.setText(value);LinearLayout holder=CarUi.column(this);holder.setBackground(panelColor(-15982558));holder.setPadding(dp(8),dp(2),dp(8),0);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(dp(2),0,dp(2),0);row.addView(holder,lp);holder.addView(UnifiedSettings.text(this,label,13,false));holder.addView(e);e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){mode="number";refresh();}public void afterTextChanged(Editable s){}});return e;}
    /**
     * Character.digit maps any Unicode decimal digit to its value and returns -1 for other
     * characters, which are dropped. Example: "٢٠a٣٠" becomes "2030".
     */
    private static String asciiDigits(CharSequence value){StringBuilder out=new StringBuilder();for(int i=0;i<value.length();i++){int n=Character.digit(value.charAt(i),10);if(n>=0)out.append((char)('0'+n));}return out.toString();}
    /**
     * The short view shows designs 0, 1 and 3, but swaps the third slot for the current mark when
     * its index is 2 or 4+, so the selection stays visible. Samples are rendered once and cached
     * under "design:"+mark. buildPlateEmblems appends the three background choices, each of which
     * also switches to logo mode.
     */
    private void saudiDesigns(){String[] values=VipPlateFormats.SAUDI_MARKS,labels=VipPlateFormats.SAUDI_TITLES;int[] preferred={0,1,3};int custom=Arrays.asList(values).indexOf(numberMark);if(custom==2||custom>=4)preferred[2]=custom;int limit=allSaudiDesigns?values.length:preferred.length;LinearLayout designs=null;for(int i=0;i<limit;i++){if(i%3==0){designs=new LinearLayout(this);controls.addView(designs);}int source=allSaudiDesigns?i:preferred[i];String value=values[source];Button design=button(designs,labels[source],()->{numberMark=value;saudiMark=value;menu();});Bitmap sample=thumbnails.get("design:"+value);if(sample==null){sample=TaurusPlate.face(this,"number","بدر","2030","SA","palm",0,null,false,value);thumbnails.put("design:"+value,sample);}setEmblemIcon(design,sample,82,24);styleChoice(design,value.equals(numberMark));}Button more=button(controls,allSaudiDesigns?"عرض مختصر":"عرض كل تصاميم السعودية",()->{allSaudiDesigns^=true;rebuildDisclosure("vip_plate_designs_more");});more.setContentDescription("vip_plate_designs_more");actionRow(more,true,allSaudiDesigns);}    private void buildPlateEmblems(){emblems(false);line(controls);heading("خلفية الشعار");LinearLayout backgrounds=new LinearLayout(this);controls.addView(backgrounds);String[] names={"عاجي","فضي","فحمي"};for(int i=0;i<3;i++){int value=i;styleChoice(button(backgrounds,names[value],()->{mode="logo";background=value;menu();}),background==value);}}
    private void buildSize(){
        // Car size runs 85–150% in steps of 5. The reset sets progress 3, which is 85 + 3×5 =
        // 100%. VehicleSizing.clamp bounds the value before it reaches the preview.
        LinearLayout car=sizingCard(CarUi.tr(this,"حجم السيارة في العداد","Dashboard car size"));SeekBar vehicle=addPercentageControl(car,CarUi.tr(this,"حجم السيارة","Car size"),CarUi.tr(this,"حجم السيارة في العداد","Dashboard car size"),85,150,5,vehicleSize,v->{vehicleSize=VehicleSizing.clamp(v);dashSample.vehicleSize=vehicleSize;dashSample.invalidate();});sizeReset(car,button(car,CarUi.tr(this,"حجم السيارة الافتراضي","Default car size"),()->vehicle.setProgress(3)));
        // Arc size runs 98–108% in steps of 1, so reset progress 2 is 100%. Shapes are shown four
        // per row from 850dp, otherwise two. Each click restores min heights because styleChoice
        // resets them to 38dp. The default reset also clicks shape 0.
        LinearLayout arc=sizingCard(CarUi.tr(this,"قوس العداد","Gauge arc"));SeekBar bend=addPercentageControl(arc,CarUi.tr(this,"حجم القوس","Arc size"),CarUi.tr(this,"حجم القوس","Arc size"),98,108,1,arcSize,v->{arcSize=v;dashSample.arcSize=v;dashSample.invalidate();});String[] arcNames={CarUi.tr(this,"حسب الإضاءة","Lighting default"),CarUi.tr(this,"انسيابي","Smooth"),CarUi.tr(this,"رياضي","Sport"),CarUi.tr(this,"مزدوج","Twin")};Button[] shapes=new Button[4];int arcShapesPerRow=getResources().getConfiguration().screenWidthDp>=850?4:2;for(int start=0;start<4;start+=arcShapesPerRow){LinearLayout row=new LinearLayout(this);arc.addView(row,-1,-2);for(int i=start;i<start+arcShapesPerRow;i++){int shape=i;Button b=button(row,arcNames[i],()->{arcShape=shape;dashSample.arcShape=shape;for(int n=0;n<shapes.length;n++){int height=shapes[n].getMinHeight();styleChoice(shapes[n],n==shape);shapes[n].setMinHeight(height);}dashSample.invalidate();});b.setContentDescription("vip_arc_shape_"+i);shapes[i]=b;styleChoice(b,i==arcShape);if(!shortScreen&&wide){b.setCompoundDrawables(null,new ArcTile(this,i),null,null);b.setCompoundDrawablePadding(dp(8));b.setMinHeight(dp(Math.min(160,Math.max(80,getResources().getConfiguration().screenHeightDp/5))));}}}sizeReset(arc,button(arc,CarUi.tr(this,"القوس الافتراضي","Default arc"),()->{bend.setProgress(2);shapes[0].performClick();}));}
    /**
     * Returns the card's body, not the card; sizeReset relies on the card's first child being the
     * header.
     */
    private LinearLayout sizingCard(String title){LinearLayout card=CarUi.column(this);card.setBackground(panelColor(-15718355));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.bottomMargin=dp(7);optionList.addView(card,lp);TextView heading=UnifiedSettings.text(this,title,16,true);heading.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);heading.setTextColor(-5904424);heading.setPadding(dp(9),0,dp(9),0);LinearLayout header=new LinearLayout(this);header.setGravity(Gravity.CENTER_VERTICAL);header.setBackground(panelColor(-15321798));card.addView(header,-1,dp(shortScreen?32:38));header.addView(heading,new LinearLayout.LayoutParams(0,-1,1));LinearLayout body=CarUi.column(this);body.setPadding(dp(7),dp(5),dp(7),dp(7));card.addView(body,-1,-2);return body;}
    private void sizeReset(LinearLayout card,Button reset){
        if(!shortScreen){styleAction(reset,new LinearLayout.LayoutParams(-1,dp(40)));return;}
        // On short screens the reset button moves from the body into the header: the body's parent
        // is the card, whose child 0 is the header.
        card.removeView(reset);LinearLayout header=(LinearLayout)((LinearLayout)card.getParent()).getChildAt(0);header.addView(reset);
        styleAction(reset,new LinearLayout.LayoutParams(-2,dp(28)));reset.setTextSize(12);reset.setPadding(dp(9),0,dp(9),0);
    }
    /**
     * Small gauge-arc picture for each arc-shape button, drawn with the same
     * VipInstruments.gaugeArc call for the given profile.
     */
    private static final class ArcTile extends android.graphics.drawable.Drawable{
        private final android.graphics.Paint ink=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);private final int profile;
        ArcTile(Context context,int profile){this.profile=profile;setBounds(0,0,CarUi.dp(context,75.0F),CarUi.dp(context,37.0F));}
        /**
         * The arc is a half circle centred horizontally and resting on the bottom edge, with
         * radius 39% of the width and stroke 7.2% of the height.
         */
        @Override public void draw(android.graphics.Canvas canvas){Rect b=getBounds();float radius=b.width()*.39f,width=b.height()*.072f;ink.setColor(-7414840);ink.setStyle(android.graphics.Paint.Style.STROKE);ink.setStrokeWidth(width);float cx=b.exactCenterX(),cy=b.bottom-width;VipInstruments.gaugeArc(canvas,cx-radius,cy-radius,cx+radius,cy+radius,180,180,false,ink,profile==0?2:0,.18f,85,100,profile);}
        @Override public void setAlpha(int alpha){}@Override public void setColorFilter(android.graphics.ColorFilter filter){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
    /**
     * Default action-row size: full width, 42 or 46dp tall with a 4dp top margin.
     */
    private void actionRow(Button button,boolean disclosure,boolean expanded){
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(shortScreen?42:46));lp.topMargin=dp(4);actionRow(button,disclosure,expanded,lp);
    }
    private void actionRow(Button button,boolean disclosure,boolean expanded,LinearLayout.LayoutParams lp){
        styleAction(button,lp);button.setBackground(panelColor(-15387590));button.setPaddingRelative(dp(12),0,dp(11),0);button.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);button.setTextSize(wide?15:13);button.setCompoundDrawablePadding(dp(6));
        // Only the disclosure named by pendingDisclosure animates; it starts drawn in its previous
        // state and rotates to the new one after layout.
        boolean animate=disclosure&&String.valueOf(button.getContentDescription()).equals(pendingDisclosure)&&!UnifiedSettings.prefs(this).getBoolean("reduce_motion",false),from=animate?!expanded:expanded;
        // The rotation is posted so it starts once the rebuilt button is attached.
        Chevron chevron=new Chevron(this,disclosure,from);button.setCompoundDrawablesRelative(null,null,chevron,null);if(animate)button.post(()->chevron.setOpen(expanded,true));
    }
    /**
     * pendingDisclosure is set only during the synchronous menu rebuild, so later rebuilds do not
     * replay the animation.
     */
    private void rebuildDisclosure(String description){pendingDisclosure=description;menu();pendingDisclosure=null;}
    private static final class Chevron extends android.graphics.drawable.Drawable{
        private final boolean withCircle;private final android.graphics.Paint paint=new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Path path=new android.graphics.Path();private float rotation;private ValueAnimator animation;
        /**
         * Rotation 0 is closed and 180 open; withCircle false gives a fixed arrow (see draw).
         */
        Chevron(Context context,boolean withCircle,boolean expanded){this.withCircle=withCircle;rotation=expanded?180:0;int size=CarUi.dp(context,17);setBounds(0,0,size,size);paint.setColor(-5973044);paint.setStyle(android.graphics.Paint.Style.STROKE);paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);paint.setStrokeWidth(CarUi.dp(context,2));}
        /**
         * Cancels any running rotation first, then snaps or animates over 185ms; when already at
         * the target after cancelling, nothing more happens.
         */
        void setOpen(boolean expanded,boolean animated){float target=expanded?180:0;if(animation!=null)animation.cancel();if(rotation==target)return;if(!animated){rotation=target;invalidateSelf();return;}animation=ValueAnimator.ofFloat(rotation,target);animation.setDuration(185);animation.setInterpolator(new android.view.animation.DecelerateInterpolator());animation.addUpdateListener(v->{rotation=(Float)v.getAnimatedValue();invalidateSelf();});animation.start();}
        /**
         * When withCircle is false the arrow is always drawn rotated by 90 degrees, so setOpen has
         * no visible effect.
         */
        @Override public void draw(android.graphics.Canvas canvas){Rect b=getBounds();float cx=b.exactCenterX(),cy=b.exactCenterY(),scale=b.width()*.25f;int check=canvas.save();canvas.rotate(withCircle?rotation:90,cx,cy);path.reset();path.moveTo(cx-scale,cy-.55f*scale);path.lineTo(cx,cy+.45f*scale);path.lineTo(cx+scale,cy-.55f*scale);canvas.drawPath(path,paint);canvas.restoreToCount(check);}
        @Override public void setAlpha(int alpha){paint.setAlpha(alpha);}@Override public void setColorFilter(android.graphics.ColorFilter filter){paint.setColorFilter(filter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }
    private void applySwatch(Button button,int[] colors){GradientDrawable paint=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,colors);paint.setCornerRadius(dp(4));paint.setBounds(0,0,dp(52),dp(5));button.setCompoundDrawables(null,paint,null,null);button.setCompoundDrawablePadding(dp(5));}
    private void addSubtabs(String[] names){LinearLayout row=new LinearLayout(this);row.setContentDescription("vip_secondary_tabs");optionList.addView(row,-1,dp(shortScreen?37:43));for(int i=0;i<names.length;i++){boolean selected=activeGroup[section]==i;LinearLayout column=CarUi.column(this);column.setGravity(Gravity.CENTER_HORIZONTAL);row.addView(column,new LinearLayout.LayoutParams(0,-1,1));int group=i;Button b=button(column,names[i],()->{if(activeGroup[section]==group)return;activeGroup[section]=group;menu();optionScroll.scrollTo(0,0);});b.setSelected(selected);b.setMinHeight(0);b.setMinimumHeight(0);b.setTextSize(wide?15:13);b.setMaxLines(2);b.setPadding(dp(2),0,dp(2),0);b.setTextColor(selected?-6298159:-5388856);b.setBackgroundTintList(null);b.setBackgroundColor(Color.TRANSPARENT);b.setLayoutParams(new LinearLayout.LayoutParams(-1,0,1));View underline=new View(this);underline.setBackgroundColor(selected?-7152952:Color.TRANSPARENT);column.addView(underline,dp(shortScreen?46:68),dp(2));}line(optionList);}
    private SeekBar addPercentageControl(LinearLayout parent,String title,String description,int min,int max,int step,int current,java.util.function.IntConsumer change){
        // The value label is forced left-to-right so the percent sign stays after the number
        // inside the right-to-left layout.
        LinearLayout head=new LinearLayout(this);head.setGravity(Gravity.CENTER_VERTICAL);parent.addView(head,-1,-2);head.addView(UnifiedSettings.text(this,title,14,false),new LinearLayout.LayoutParams(0,-2,1));TextView value=UnifiedSettings.text(this,percent(current),17,true);value.setTextColor(-5904424);value.setTextDirection(View.TEXT_DIRECTION_LTR);head.addView(value);
        LinearLayout line=new LinearLayout(this);line.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);line.setGravity(Gravity.CENTER_VERTICAL);parent.addView(line,-1,dp(shortScreen?39:46));
        // Steps map to progress: progress = (current − min) / step, value = min + progress × step.
        // For min 85, step 5 and current 100, progress is 3. The − and + buttons move one step and
        // are disabled at the ends.
        SeekBar bar=new VipSlider(this);bar.setContentDescription(description);bar.setMax((max-min)/step);Button decrease=button(line,"−",()->bar.setProgress(bar.getProgress()-1));decrease.setContentDescription("تبعيد · "+description);styleAction(decrease,new LinearLayout.LayoutParams(dp(43),dp(shortScreen?37:42)));line.addView(bar,new LinearLayout.LayoutParams(0,-1,1));Button increase=button(line,"+",()->bar.setProgress(bar.getProgress()+1));increase.setContentDescription("تقريب · "+description);styleAction(increase,new LinearLayout.LayoutParams(dp(43),dp(shortScreen?37:42)));bar.setProgress((current-min)/step);decrease.setEnabled(bar.getProgress()>0);increase.setEnabled(bar.getProgress()<bar.getMax());
        // Every progress change, by drag or by the buttons, updates the label and the button
        // states before handing the percentage to the caller.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar ignored,int progress,boolean user){int percentage=min+progress*step;value.setText(percent(percentage));decrease.setEnabled(progress>0);increase.setEnabled(progress<bar.getMax());change.accept(percentage);}public void onStartTrackingTouch(SeekBar seekBar){}public void onStopTrackingTouch(SeekBar seekBar){}});
        return bar;
        }
    private final class VipSlider extends SeekBar{
        /**
         * Draws its own groove, fill and thumb instead of the platform drawables.
         */
        private final Paint groove=new Paint(Paint.ANTI_ALIAS_FLAG);private final float density=getResources().getDisplayMetrics().density;
        /**
         * visual is the drawn thumb fraction while dragging or settling; slop keeps a tap from
         * counting as a drag.
         */
        private final int slop=ViewConfiguration.get(getContext()).getScaledTouchSlop();private ValueAnimator settle;private float visual,downX;private boolean dragging,tracking;
        VipSlider(Context context){super(context);setPadding(dp(12),0,dp(12),0);}
        /**
         * In right-to-left layouts the fill grows from the right edge. The colours dim when the
         * slider is disabled.
         */
        @Override protected synchronized void onDraw(Canvas canvas){float start=getPaddingLeft(),end=getWidth()-getPaddingRight(),y=getHeight()/2f,radius=density*2.3f;if(end<=start)return;boolean rtl=getLayoutDirection()==LAYOUT_DIRECTION_RTL;float position=thumbPosition()*(end-start),thumb=rtl?end-position:start+position;groove.setColor(-13215394);canvas.drawRoundRect(start,y-radius,end,y+radius,radius,radius,groove);groove.setColor(isEnabled()?-7086903:-11373200);canvas.drawRoundRect(rtl?thumb:start,y-radius,rtl?end:thumb,y+radius,radius,radius,groove);groove.setColor(isEnabled()?-1443853:-8349548);canvas.drawCircle(thumb,y,density*7.3f,groove);}
        /**
         * A programmatic change animates from where the thumb was drawn, unless a touch is in
         * progress.
         */
        @Override public synchronized void setProgress(int progress){float previous=thumbPosition();super.setProgress(progress);if(!tracking)settleFrom(previous);}
        /**
         * While dragging, the thumb follows the finger freely (mirrored in RTL). On release,
         * SeekBar commits the snapped progress and the thumb then glides from the finger position
         * to that step.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(!isEnabled())return super.onTouchEvent(event);switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:downX=event.getX();visual=thumbPosition();stopSettling();tracking=true;break;case MotionEvent.ACTION_MOVE:float x=event.getX();if(dragging||Math.abs(x-downX)>slop){dragging=true;float width=Math.max(1,getWidth()-getPaddingLeft()-getPaddingRight());float raw=Math.max(0,Math.min(1,(x-getPaddingLeft())/width));visual=getLayoutDirection()==LAYOUT_DIRECTION_RTL?1-raw:raw;invalidate();}break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:float from=thumbPosition();boolean handled=super.onTouchEvent(event);tracking=false;dragging=false;settleFrom(from);return handled;}return super.onTouchEvent(event);}
        /**
         * Stops any settle animation and clears the touch flags when the slider leaves the window.
         */
        @Override protected void onDetachedFromWindow(){stopSettling();tracking=false;dragging=false;super.onDetachedFromWindow();}
        private float fraction(){return getMax()>0?(float)getProgress()/getMax():0;}
        /**
         * Uses the free-moving visual position while tracking or animating, otherwise the exact
         * step fraction.
         */
        private float thumbPosition(){return tracking||settle!=null?visual:fraction();}
        private void stopSettling(){if(settle!=null){settle.cancel();settle=null;}}
        /**
         * Skips animation when not laid out, disabled, unchanged or under reduce_motion. The
         * update listener clears settle at the end, so thumbPosition falls back to the real
         * progress.
         */
        private void settleFrom(float from){stopSettling();float to=fraction();if(!isLaidOut()||!isEnabled()||from==to||UnifiedSettings.prefs(getContext()).getBoolean("reduce_motion",false)){invalidate();return;}visual=from;settle=ValueAnimator.ofFloat(from,to);settle.setDuration(165);settle.setInterpolator(new android.view.animation.DecelerateInterpolator());settle.addUpdateListener(valueAnimator->{visual=(Float)valueAnimator.getAnimatedValue();if(valueAnimator.getAnimatedFraction()==1)settle=null;invalidate();});settle.start();invalidate();}
    }
    private void styleChoice(Button button,boolean selected){
        // Resets min height to 38dp and replaces the layout params with an equal-weight share,
        // which is why callers that need other sizes reapply them afterwards.
        button.setMinimumHeight(0);button.setMinHeight(dp(38));button.setTextSize(14);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.setMargins(dp(2),dp(2),dp(2),dp(2));button.setLayoutParams(lp);button.setSelected(selected);GradientDrawable shape=panelColor(selected?-14663362:-15585999);if(selected)shape.setStroke(dp(2),-7872826);button.setBackgroundTintList(null);button.setBackground(shape);
    }
    private void styleSectionTab(Button button,boolean selected){
        button.setLayoutParams(new LinearLayout.LayoutParams(0,-1,1));button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(3),0,dp(3),0);button.setTextSize(wide?15:13);button.setMaxLines(2);button.setTextColor(selected?-1769483:-2495254);button.setSelected(selected);button.setBackgroundTintList(null);
        if(selected){GradientDrawable active=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{-12949405,-13543341});active.setCornerRadius(dp(23));active.setStroke(dp(1),-6363694);button.setBackground(active);}else{button.setBackgroundColor(Color.TRANSPARENT);}
    }
    private final class VipSwitch extends LabelInkSwitch{
        /**
         * The switch is forced left-to-right so "on" stays on the right in the right-to-left
         * screen.
         */
        VipSwitch(PlateActivity activity){super(activity);setShowText(false);setSplitTrack(false);setLayoutDirection(View.LAYOUT_DIRECTION_LTR);setSwitchMinWidth(dp(48));setTrackTintList(null);setThumbTintList(null);setTrackDrawable(states(capsule(-14927811,-13084578),capsule(-8138820,-4854047),capsule(-14664896,-13084578)));setThumbDrawable(states(dot(-10651783),dot(-1049865),dot(-8875115)));}
        /**
         * StateListDrawable uses the first matching state, so disabled is checked before checked
         * and the empty state catches the rest.
         */
        private StateListDrawable states(Drawable disabled,Drawable checked,Drawable normal){StateListDrawable state=new StateListDrawable();state.addState(new int[]{-android.R.attr.state_enabled},disabled);state.addState(new int[]{android.R.attr.state_checked},checked);state.addState(new int[]{},normal);return state;}
        /**
         * The overridden getPadding reports 3dp on each side, which keeps the thumb inset from the
         * track ends.
         */
        private GradientDrawable capsule(int color,int stroke){int horizontal=dp(3),height=dp(25);GradientDrawable shape=new GradientDrawable(){@Override public boolean getPadding(Rect padding){padding.set(horizontal,0,horizontal,0);return true;}};shape.setSize(dp(48),height);shape.setColor(color);shape.setCornerRadius(height/2f);shape.setStroke(dp(1),stroke);return shape;}
        private Drawable dot(int color){int size=dp(18);return new Drawable(){private final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);{ink.setColor(color);}@Override public int getIntrinsicWidth(){return size;}@Override public int getIntrinsicHeight(){return size;}@Override public void setAlpha(int alpha){ink.setAlpha(alpha);}@Override public void setColorFilter(android.graphics.ColorFilter filter){ink.setColorFilter(filter);}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}@Override public void draw(Canvas canvas){Rect b=getBounds();canvas.drawCircle(b.exactCenterX(),b.exactCenterY(),size/2f,ink);}};
        }
        /**
         * Under reduce_motion the thumb jumps straight to its new state.
         */
        @Override public void setChecked(boolean checked){super.setChecked(checked);if(UnifiedSettings.prefs(getContext()).getBoolean("reduce_motion",false))jumpDrawablesToCurrentState();}
    }
    /**
     * Marks the chosen font card with a stronger colour and a 2dp border.
     */
    private void selectGlassChoice(LinearLayout[] buttons,int selected){for(int i=0;i<buttons.length;i++){boolean active=i==selected;buttons[i].setSelected(active);GradientDrawable card=panelColor(active?-14663362:-15585999);if(active)card.setStroke(dp(2),-7872826);buttons[i].setBackground(card);}}
    /**
     * Writes only the three sizing values, shared by the size-only exit and the full save.
     */
    private SharedPreferences.Editor saveSizes(SharedPreferences.Editor editor){return editor.putInt("dashboard_vehicle_size",vehicleSize).putInt("vip_arc_size",arcSize).putInt("vip_arc_shape",arcShape);}
    /**
     * Brightness maps progress 0–90 to 10–100%; speed uses 0–2 with three labels. For the strip,
     * brightness needs light ≠ 0 and speed needs light ≥ 2; other targets need a style other than
     * 0. Both write the shared strip.
     */
    private void slider(LinearLayout panel,boolean brightness){String name=brightness?"السطوع":"سرعة الحركة";String[] speeds={"هادئة","متوسطة","سريعة"};LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);panel.addView(row,-1,dp(shortScreen?41:48));TextView text=UnifiedSettings.text(this,name,14,false);text.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);row.addView(text,dp(wide?112:91),-1);SeekBar bar=new VipSlider(this);bar.setContentDescription(name);row.addView(bar,new LinearLayout.LayoutParams(0,-1,1));bar.setMax(brightness?90:2);bar.setProgress(brightness?strip.brightness-10:strip.speed);bar.setEnabled(target==0?brightness?light!=0:light>=2:instruments[target]!=0);TextView value=UnifiedSettings.text(this,brightness?strip.brightness+"%":speeds[strip.speed],13,true);if(brightness)value.setTextDirection(View.TEXT_DIRECTION_LTR);value.setTextColor(-5775921);value.setGravity(Gravity.CENTER);value.setBackground(panelColor(-15717583));row.addView(value,dp(72),dp(29));bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar seekBar,int progress,boolean user){if(brightness){strip.brightness=progress+10;value.setText(strip.brightness+"%");}else{strip.speed=progress;value.setText(speeds[progress]);}updateLight();}public void onStartTrackingTouch(SeekBar seekBar){}public void onStopTrackingTouch(SeekBar seekBar){}});}
    private void lightingControls(boolean volume){
        LinearLayout card=CarUi.column(this);card.setContentDescription("vip_lighting_controls");card.setPadding(dp(11),dp(3),dp(11),dp(3));card.setBackground(panelColor(-15387590));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=dp(8);lp.bottomMargin=dp(6);controls.addView(card,lp);
        // Instrument targets get only the two sliders; the strip continues to the extra switch.
        slider(card,true);line(card);slider(card,false);if(!volume)return;line(card);
        // The whole row toggles the switch when it is enabled, which is only for light values 2
        // and up.
        LinearLayout row=new LinearLayout(this);row.setGravity(Gravity.CENTER_VERTICAL);card.addView(row,-1,dp(shortScreen?42:49));row.addView(UnifiedSettings.text(this,"الحركة أثناء التشغيل فقط",14,false),new LinearLayout.LayoutParams(0,-2,1));Switch music=new VipSwitch(this);music.setContentDescription("الحركة أثناء التشغيل فقط");music.setChecked(strip.only);music.setEnabled(light>=2);row.addView(music,new LinearLayout.LayoutParams(-2,-2));ActionInk.bind(row);row.setOnClickListener(v->{if(music.isEnabled())music.toggle();});music.setOnCheckedChangeListener((button,checked)->{strip.only=checked;updateLight();});
    }
    private void moveSample(int direction){
        String[] titles=libraryPreview?new String[]{"المقطع الأول","المقطع الثاني","المقطع الثالث"}:new String[]{"قرآن · إذاعة MBC للقرآن الكريم","قرآن · محمود خليل الحصري","قرآن · الشيخ ماهر المعيقلي"};
        // Wraps both ways: (index + length + direction) % length, so stepping back from 0 with 3
        // titles gives 2.
        sampleIndex=(sampleIndex+titles.length+direction)%titles.length;playerFrame.studioTitle=titles[sampleIndex];playerFrame.studioSource=libraryPreview?"معاينة المكتبة":"راديو الإنترنت";playerFrame.studioLibrary=libraryPreview;playerArtwork.invalidate();
    }
    /**
     * Pushes the chosen light into the strip and redraws every preview that reads it.
     */
    private void updateLight(){strip.mode=light;strip.invalidate();dashSample.invalidate();playerArtwork.invalidate();playbackButton.setContentDescription(strip.playing?"إيقاف المعاينة":"تشغيل المعاينة");}
    private void styleAction(Button button,LinearLayout.LayoutParams lp){button.setMinimumHeight(0);button.setMinHeight(0);button.setLayoutParams(lp);button.setBackgroundTintList(null);button.setBackground(panelColor(-15519947));}
    private void styleInput(EditText e){e.setBackground(panelColor(-15520205));e.setHintTextColor(-6113607);e.setPaddingRelative(dp(9),dp(3),dp(9),dp(3));e.setMinHeight(dp(40));e.setTextSize(15);}
    private void line(LinearLayout p){View v=new View(this);v.setBackgroundColor(-14005938);p.addView(v,-1,dp(1));}

    /**
     * In preview mode the two brand keys are swapped for the demo vehicle's own emblem keys; other
     * keys pass through.
     */
    private String previewEmblem(String key){if(!previewOnly)return key;return "brand".equals(key)?"ford":"brandMono".equals(key)?"fordMono":key;}
    private void flags(boolean draw,LinearLayout row){
        // Keeps only two-letter uppercase PNG names, excluding one code. The fixed list comes
        // first in its own order (unlisted codes rank 99); the rest sort by their Arabic country
        // names using a Collator.
        try{String[] names=PublishedFlags.choices(this,getAssets().list("plates/flags"));Locale arabic=new Locale("ar");List<String> shown=new ArrayList<>();for(String n:names)if(n.matches("[A-Z]{2}\\.png")&&!n.equalsIgnoreCase("IL.png"))shown.add(n.substring(0,2));List<String> featured=Arrays.asList("SA","BH","KW","AE","QA","OM","IQ","JO","EG","PS","YE","LB","SY","MA","DZ");Collator order=Collator.getInstance(arabic);shown.sort((left,right)->{int a=featured.indexOf(left),b=featured.indexOf(right);if(a>=0||b>=0)return Integer.compare(a<0?99:a,b<0?99:b);return order.compare(new Locale("",left).getDisplayCountry(arabic),new Locale("",right).getDisplayCountry(arabic));});
        // The grid height uses the option scroller's measured height if known, else an estimate
        // from screen height (minus 145dp wide or 285dp stacked).
        EditText search=InputBehavior.editor(this);search.setSingleLine();search.setHint(CarUi.tr(this,"ابحث باسم الدولة","Search by country"));search.setContentDescription("vip_flag_search");styleInput(search);search.setBackground(panelColor(-15915733));try(InputStream searchIcon=getAssets().open("settings_icon_search.png")){Drawable icon=Drawable.createFromStream(searchIcon,null);if(icon!=null){icon.setBounds(0,0,dp(18),dp(18));icon.setTint(-5322552);search.setCompoundDrawablesRelative(icon,null,null,null);search.setCompoundDrawablePadding(dp(7));}}catch(IOException ignored){}row.addView(search,-1,dp(shortScreen?40:46));GridView grid=new GridView(this);AppsUi.hideIndicator(grid);grid.setContentDescription("vip_flag_grid");int columns=getResources().getConfiguration().screenWidthDp<340?2:3;int height=optionScroll.getHeight();int availableDp=height>0?Math.round(height/getResources().getDisplayMetrics().density):getResources().getConfiguration().screenHeightDp-(wide?145:285);
        // Rows are (available − 155) / (tile + spacing), clamped to 1..3, or 1..5 when wide. With
        // 400dp, 60dp tiles and 9dp gaps: 245 / 69 = 3 rows. The grid scrolls inside itself beyond
        // that.
        int tileHeight=shortScreen?45:60,verticalSpacing=shortScreen?6:9;int maxRows=Math.max(1,Math.min(wide?5:3,(availableDp-155)/(tileHeight+verticalSpacing)));grid.setNumColumns(columns);int tile=dp(tileHeight),gap=dp(verticalSpacing);grid.setVerticalSpacing(gap);grid.setHorizontalSpacing(gap);grid.setVerticalScrollBarEnabled(false);grid.setNestedScrollingEnabled(true);LinearLayout.LayoutParams gridParams=new LinearLayout.LayoutParams(-1,maxRows*tile+(maxRows-1)*gap);gridParams.topMargin=dp(12);row.addView(grid,gridParams);
        // matches is the filtered view shared with the adapter and the click handler, so they
        // always index the same list.
        TextView noResults=UnifiedSettings.text(this,"لا توجد نتائج",14,false);noResults.setVisibility(View.GONE);row.addView(noResults);List<String> matches=new ArrayList<>(shown);
        BaseAdapter adapter=new BaseAdapter(){public int getCount(){return matches.size();}public Object getItem(int i){return matches.get(i);}public long getItemId(int i){return i;}
            // Each tile is built once with an icon, label and check mark, then recycled.
            public View getView(int i,View recycled,ViewGroup parent){String code=matches.get(i);LinearLayout item=(LinearLayout)recycled;if(item==null){item=new LinearLayout(PlateActivity.this);item.setGravity(Gravity.CENTER_VERTICAL);item.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);item.setLayoutParams(new AbsListView.LayoutParams(-1,dp(tileHeight)));item.setPaddingRelative(dp(8),0,dp(6),0);ImageView icon=new ImageView(PlateActivity.this);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);LinearLayout.LayoutParams iconParams=new LinearLayout.LayoutParams(dp(wide?40:27),dp(wide?27:19));iconParams.setMarginEnd(dp(wide?10:6));item.addView(icon,iconParams);TextView label=new TextView(PlateActivity.this);label.setTextColor(-1181446);label.setTextSize(wide?15:12);label.setPaddingRelative(dp(1),0,dp(2),0);label.setSingleLine();label.setEllipsize(android.text.TextUtils.TruncateAt.END);label.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);item.addView(label,new LinearLayout.LayoutParams(0,-1,1));TextView selected=UnifiedSettings.text(PlateActivity.this,"✓",15,false);selected.setTextColor(-7152952);selected.setGravity(Gravity.CENTER);selected.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);item.addView(selected,dp(wide?19:13),-1);}
            // A tile is chosen only when the flag mode is active and its code matches the glass or
            // plate flag.
            Bitmap cached=thumbnails.get(code);if(cached==null){cached=TaurusPlate.picture(PlateActivity.this,"flags/"+code+".png");if(cached!=null)thumbnails.put(code,cached);}((ImageView)item.getChildAt(0)).setImageBitmap(cached);String name=flagName(code,arabic);boolean chosen="flag".equals(draw?glassMode:mode)&&code.equals(draw?glassFlag:flag);TextView label=(TextView)item.getChildAt(1);label.setText(name);label.setTypeface(null,chosen?Typeface.BOLD:Typeface.NORMAL);item.setContentDescription(name);item.setSelected(chosen);item.getChildAt(2).setVisibility(chosen?View.VISIBLE:View.INVISIBLE);GradientDrawable shape=panelColor(chosen?-14662079:-15387590);if(chosen)shape.setStroke(dp(2),-7152952);item.setBackground(shape);return item;}};
        // Removing the flag switches glass to text mode and clears the phrase, and the plate to
        // number mode. The search matches Arabic display names, an exact code, and special names
        // for the two codes with custom labels, then shrinks the grid to the rows needed (0 hides
        // it and shows "no results").
        LinearLayout selectionFooter=new LinearLayout(this);selectionFooter.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams footerParams=new LinearLayout.LayoutParams(-1,dp(42));footerParams.topMargin=dp(12);row.addView(selectionFooter,footerParams);TextView selectedName=UnifiedSettings.text(this,"",14,true);selectedName.setGravity(Gravity.CENTER_VERTICAL|Gravity.START);selectedName.setTextColor(-7152952);selectedName.setContentDescription("vip_flag_selection");selectionFooter.addView(selectedName,new LinearLayout.LayoutParams(0,-1,1));Button none=button(selectionFooter,"إزالة العلم",null);styleAction(none,new LinearLayout.LayoutParams(dp(wide?124:100),dp(36)));none.setContentDescription("vip_flag_remove");Runnable refresh=()->{boolean on="flag".equals(draw?glassMode:mode);none.setEnabled(on);none.setAlpha(on?1f:.55f);selectedName.setText(on?"العلم المحدد · "+flagName(draw?glassFlag:flag,arabic):"بلا علم");};ActionInk.bind(none);none.setOnClickListener(v->{if(draw){glassMode="text";glass="";loadGlassIcon();}else mode="number";adapter.notifyDataSetChanged();refresh.run();refresh();});refresh.run();grid.setAdapter(adapter);ActionInk.list(grid);grid.setOnItemClickListener((parent,view,index,id)->{if(draw){glassMode="flag";glassFlag=matches.get(index);loadGlassIcon();}else{mode="flag";flag=matches.get(index);}adapter.notifyDataSetChanged();refresh.run();refresh();});search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c,int a){}public void onTextChanged(CharSequence s,int a,int b,int c){String query=s.toString().trim();matches.clear();for(String code:shown){String name=new Locale("",code).getDisplayCountry(arabic);if(name.contains(query)||code.equalsIgnoreCase(query)||("AE".equals(code)&&"الإمارات".contains(query))||("SA".equals(code)&&"السعودية".contains(query)))matches.add(code);}int rowsShown=Math.min(maxRows,(matches.size()+columns-1)/columns);grid.setVisibility(rowsShown==0?View.GONE:View.VISIBLE);noResults.setVisibility(rowsShown==0?View.VISIBLE:View.GONE);gridParams.height=Math.max(0,rowsShown*tile+(rowsShown-1)*gap);grid.setLayoutParams(gridParams);adapter.notifyDataSetChanged();grid.setSelection(0);}public void afterTextChanged(Editable s){}});
        }catch(IOException error){Toast.makeText(this,"تعذر فتح الأعلام",Toast.LENGTH_SHORT).show();}}
    private String flagName(String code,Locale arabic){
        // These two codes use fixed Arabic names instead of the Locale display name.
        if("SA".equals(code))return "السعودية";
        if("AE".equals(code))return "الإمارات";
        return new Locale("",code).getDisplayCountry(arabic);
    }
    /**
     * Any text or colour change forces glass text mode and drops a flag or logo icon.
     */
    private void refreshGlassText(){glassMode="text";loadGlassIcon();refresh();}
    /**
     * Without VIP access it prompts for a licence and refreshes afterwards. A preview or changed
     * vehicle reloads first, and missing artwork triggers a download. The size tab saves only
     * sizes when the model is unsupported or nothing else changed; otherwise a supported model
     * saves everything.
     */
    private void primaryAction(){if(!VipFeatureAccess.existingFeature(this)){refreshEdition();CarLicense.prompt(this,this::refreshEdition);return;}if(previewOnly||!Objects.equals(asset,VehicleSupport.asset(this)))refreshEdition();else if(original==null)prepareVehicle();else if(section==SIZE&&(!TaurusPlate.supports(asset)||initialAppearance.equals(appearanceDraft()))){saveSizes(p.edit()).apply();finish();}else if(TaurusPlate.supports(asset))storePlate();}
    /**
     * Field order matches the snapshot in onCreate; letters are normalized so spelling variants
     * compare equal.
     */
    private List<Object> appearanceDraft(){return Arrays.asList(mode,numberMark,saudiMark,plateYear,VipPlateFormats.normalizeLetters(numberMark,letters),digits,flag,emblem,background,compact,custom,glass,glassMode,glassFont,glassFlag,glassEmblem,clubWithName,light,strip.palette,strip.brightness,strip.speed,strip.only,instruments[1],instruments[2],instruments[3]);}
    /**
     * Returns early when the edition and asset already match, so onResume does not rebuild the
     * editor needlessly.
     */
    private void refreshEdition(){boolean demo=!VipFeatureAccess.existingFeature(this);if(isFinishing()||isDestroyed()||previewOnly==demo&&Objects.equals(demo?DEMO_ASSET:VehicleSupport.asset(this),asset))return;showVehicle(demo);}
    private void storePlate(){
        if(previewOnly||!VipFeatureAccess.existingFeature(this))return;
        // Number plates must pass the format check; the message depends on whether the format is
        // regional.
        if("number".equals(mode)&&!VipPlateFormats.valid(numberMark,letters,digits)){Toast.makeText(this,VipPlateFormats.regional(numberMark)?"تحقّق من رمز اللوحة وعدد الأرقام":"أدخل حتى ثلاثة حروف سعودية وأربعة أرقام",Toast.LENGTH_SHORT).show();return;}
        // Only the "ye_private" format requires a valid four-digit registration year.
        if("number".equals(mode)&&"ye_private".equals(numberMark)&&!VipPlateFormats.validYear(plateYear)){Toast.makeText(this,"أدخل سنة التسجيل بأربعة أرقام",Toast.LENGTH_SHORT).show();return;}
        // Built with the real emblem key, not previewEmblem, since this path never runs in preview
        // mode.
        if(persist(TaurusPlate.face(this,mode,letters,digits,flag,emblem,background,custom,compact,numberMark,plateYear)))finish();
    }
    private boolean persist(Bitmap face){
        // The imported logo is written through AtomicFile, so a failed write is rolled back with
        // failWrite and the save aborts. custom is cleared after a successful write.
        if("logo".equals(mode)&&"custom".equals(emblem)&&custom!=null){AtomicFile file=new AtomicFile(new File(getFilesDir(),"plate-logo.png"));FileOutputStream out=null;try{out=file.startWrite();if(!custom.compress(Bitmap.CompressFormat.PNG,100,out))throw new IOException();file.finishWrite(out);custom=null;}catch(IOException error){file.failWrite(out);Toast.makeText(this,"تعذر حفظ الشعار",Toast.LENGTH_SHORT).show();return false;}}
        // Hands the new face and glass artwork to TaurusPlate before the preferences are written.
        TaurusPlate.changed(face,new VipGlassLettering(this,glass,glassFont,glassColor),glassIcon,"flag".equals(glassMode));
        // Every editable value is stored in one apply() on the "mycar_plate" preferences; the
        // sizes come from saveSizes.
        saveSizes(p.edit()).putInt("glassTextColor",glassColor)
         .putString("plateYear",plateYear).putString("plateEmirate",lastEmirate)
         .putInt("vipGauge",instruments[1]).putInt("vipSpeed",instruments[2])
         .putInt("vipClock",instruments[3])
            .putString("numberMark",numberMark).putString("saudiNumberMark",saudiMark).putString("glassMode",glassMode).putString("glassFlag",glassFlag).putString("glassEmblem",glassEmblem).putBoolean("clubWithName",clubWithName)
         .putInt("light",light).putInt("lightPalette",strip.palette).putInt("lightSpeed",strip.speed).putInt("lightBrightness",strip.brightness).putBoolean("lightOnlyPlaying",strip.only)
         .putString("glass",glass).putInt("glassFont",glassFont).putBoolean("shortPlate",compact).putInt("background",background).putString("mode",mode).putString("letters",letters).putString("digits",digits).putString("flag",flag).putString("emblem",emblem).apply();
        // Records the save time as plate_revision in the separate "mycar_pro" preferences.
        getSharedPreferences("mycar_pro",MODE_PRIVATE).edit().putLong("plate_revision",System.currentTimeMillis()).apply();
        return true;
    }
}
