/*
 * Builds the dashboard vehicle picker and applies the chosen car to the running activity. The flow
 * is a button added by addSection, then a searchable brand grid, then a model list per brand, then
 * a colour preview whose apply button writes the choice. The choice is stored in the "mycar_pro"
 * preferences as vehicle_model, vehicle_color and brand. refresh then uses reflection to swap the
 * bitmap held by the activity's "dash" view. The merged model table is cached once and read by
 * every step.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class VehicleSupport {
 /**
  * Maps each dashboard view to the asset path last pushed into it, so refresh can skip decoding
  * when nothing changed. Weak keys avoid holding views alive.
  */
 private static final Map<View,String> loaded = new WeakHashMap<View,String>();
 /**
  * Row columns: 0 brand id, 1 and 2 brand names, 3 model id, 4 and 5 model names, 6 asset file.
  * Names 2 and 5 are CarUi.tr's first argument, and 1 and 4 its second. Asset names must end in
  * ".webp" because the black variant is made by cutting the last five characters.
  */
 private static final String[][] BASE_MODELS={
 {"toyota","Toyota","\u062a\u0648\u064a\u0648\u062a\u0627","landcruiser_2025","Land Cruiser 2025","\u0644\u0627\u0646\u062f\u0643\u0631\u0648\u0632\u0631 2025","car_toyota_landcruiser.webp"},
 {"lexus","Lexus","\u0644\u0643\u0632\u0633","lx_2025","LX 600 2025","LX 600 2025","car_lexus_lx.webp"},
 {"toyota","Toyota","\u062a\u0648\u064a\u0648\u062a\u0627","prado_2025","Prado 2025","\u0628\u0631\u0627\u062f\u0648 2025","car_toyota_prado.webp"},
 {"toyota","Toyota","\u062a\u0648\u064a\u0648\u062a\u0627","fortuner_2025","Fortuner 2025","\u0641\u0648\u0631\u062a\u0634\u0646\u0631 2025","car_toyota_fortuner.webp"},
 {"ford","Ford","\u0641\u0648\u0631\u062f","taurus_2015","Taurus 2015","\u062a\u0648\u0631\u0633 2015","car_ford_taurus.webp"},
 {"toyota","Toyota","\u062a\u0648\u064a\u0648\u062a\u0627","camry_2023","Camry 2023","\u0643\u0627\u0645\u0631\u064a 2023","car_toyota_camry.webp"},
 {"nissan","Nissan","\u0646\u064a\u0633\u0627\u0646","patrol_2023","Patrol 2023","\u0628\u0627\u062a\u0631\u0648\u0644 2023","car_nissan_patrol.webp"},
 {"chevrolet","Chevrolet","\u0634\u064a\u0641\u0631\u0648\u0644\u064a\u0647","tahoe_2022","Tahoe 2022","\u062a\u0627\u0647\u0648 2022","car_chevrolet_tahoe.webp"},
 {"hyundai","Hyundai","\u0647\u064a\u0648\u0646\u062f\u0627\u064a","sonata_2023","Sonata 2023","\u0633\u0648\u0646\u0627\u062a\u0627 2023","car_hyundai_sonata.webp"},
 {"lexus","Lexus","\u0644\u0643\u0632\u0633","es_2023","ES 2023","ES 2023","car_lexus_es.webp"},
 {"kia","Kia","\u0643\u064a\u0627","k5_2023","K5 2023","K5 2023","car_kia_k5.webp"},
 {"gmc","GMC","\u062c\u064a \u0625\u0645 \u0633\u064a","yukon_2022","Yukon 2022","\u064a\u0648\u0643\u0646 2022","car_gmc_yukon.webp"},
 {"mercedes","Mercedes-Benz","\u0645\u0631\u0633\u064a\u062f\u0633","eclass_2022","E-Class 2022","\u0627\u0644\u0641\u0626\u0629 E 2022","car_mercedes_eclass.webp"},
 {"bmw","BMW","\u0628\u064a \u0625\u0645 \u062f\u0628\u0644\u064a\u0648","5series_2022","5 Series 2022","\u0627\u0644\u0641\u0626\u0629 \u0627\u0644\u062e\u0627\u0645\u0633\u0629 2022","car_bmw_5series.webp"}};
 private static String[][] cachedModels;
 /**
  * The table is built on the first call from VehicleCatalog.merge and
  * VehicleYears.applyKnownRanges. Later calls return that same array whatever context they
  * receive.
  */
 static String[][] models(Context context){
  if(cachedModels==null){
   cachedModels=VehicleYears.applyKnownRanges(VehicleCatalog.merge(context, BASE_MODELS));
  }
  return cachedModels;
 }

 /**
  * The default id "taurus_2015" is used when nothing is stored. An id missing from the table falls
  * back to BASE_MODELS[0], not to the default row.
  */
 private static String[] selected(Context c){SharedPreferences p=c.getSharedPreferences("mycar_pro",0);String id=p.getString("vehicle_model","taurus_2015");for(String[] m:models(c))if(m[3].equals(id))return m;return BASE_MODELS[0];}
 /**
  * A paint override wins. Otherwise "black" swaps the suffix, for example "car_ford_taurus.webp"
  * becomes "car_ford_taurus_black.webp".
  */
 public static String asset(Context c){
  String[] m=selected(c);
  String po=VehiclePaint.assetOverride(c, m);
  if(po!=null)return po;
  boolean black="black".equals(c.getSharedPreferences("mycar_pro",0).getString("vehicle_color","white"));return black?m[6].substring(0,m[6].length()-5)+"_black.webp":m[6];
 }
 public static String label(Context c){String[] m=selected(c);return CarUi.tr(c,m[2]+" \u00b7 "+m[5],m[1]+" \u00b7 "+m[4]);}
 public static void addSection(Activity a,LinearLayout root){
  CarUi.add(root,CarUi.button(a,CarUi.tr(a,"\u0627\u0644\u0633\u064a\u0627\u0631\u0629 \u0627\u0644\u0645\u0639\u0631\u0648\u0636\u0629: ","Dashboard vehicle: ")+label(a),()->companies(a)));
 }
 public static void chooseManufacturer(Activity activity,String brand){models(activity,brand);}
 public static void companies(final Activity a){
  RemoteLibrary.sync(a,true,null);
  LinearLayout root=CarUi.column(a);
  // The activity is recognised as settings by its class-name suffix, which picks the brand header
  // and the settings-styled dialog.
  boolean settings=a.getClass().getName().endsWith("SettingsActivity");
  if(settings)UnifiedSettings.brandOnly(a,root);
  // The dialog only exists after the first render, so cards reach it through this holder. It is
  // set at the end of companies, before any card can be tapped.
  final Dialog[]holders={null};
  final EditText search=new EditText(a);InputBehavior.configure(search);
  search.setSingleLine(true);search.setTextColor(CarUi.color("TEXT",0xFFFFFFFF));search.setHintTextColor(CarUi.color("SUB",0xFFA1B8BF));search.setHint(CarUi.tr(a,"ابحث عن سيارة بالاسم أو السنة","Search cars by name or year"));search.setContentDescription("vehicle_search");CarUi.add(root,search);
  // shown holds the card limit, 12 per page, in an array so the Show more lambda can raise it.
  final LinearLayout results=CarUi.column(a);root.addView(results);final int[]shown={12};
  final Runnable render=()->{
   results.removeAllViews();
   // Column count uses the screen width in dp. For example, 1280 px at density 2 is 640 dp, so 2
   // columns; 700 dp or more gives 3.
   GridLayout grid=new GridLayout(a);int cols=(a.getResources().getDisplayMetrics().widthPixels/a.getResources().getDisplayMetrics().density)>=700?3:2;grid.setColumnCount(cols);results.addView(grid,new LinearLayout.LayoutParams(-1,-2));
   String q=VehicleCatalog.normalized(search.getText().toString().trim());String saved=selected(a)[0];LinkedHashMap<String,String[]>matches=new LinkedHashMap<String,String[]>();
   for(String[]m:models(a)){
   if(!q.isEmpty()){VehicleCatalog.normalized(m[0]+" "+m[1]+" "+m[2]+" "+m[4]+" "+m[5]);if(!VehicleYears.matchesModel(m,q))continue;}
    // putIfAbsent keeps only the first matching model per brand, in table order. Each card is a
    // brand, and total counts brands rather than models.
    matches.putIfAbsent(m[0],m);
   }
   int total=matches.size();int row=0;
   for(final String[] m:matches.values()){
    if(row>=shown[0])break;
    LinearLayout card=CarUi.column(a);card.setGravity(Gravity.CENTER);card.setPadding(CarUi.dp(a,10),CarUi.dp(a,10),CarUi.dp(a,10),CarUi.dp(a,10));card.setMinimumHeight(CarUi.dp(a,110));card.setBackground(CarUi.selectable(a,saved.equals(m[0])));
    ImageView i=new ImageView(a);BrandArtwork.set(i,a,m[0]);card.addView(i,new LinearLayout.LayoutParams(CarUi.dp(a,100),CarUi.dp(a,58)));
    // The tag freezes the normalised query at render time, and the click passes it on so the model
    // list is filtered the same way. Cell index 4 with 3 columns lands at row 1, column 1. Width 0
    // with weight 1 shares the row equally.
    TextView t=CarUi.text(a,CarUi.tr(a,m[2],m[1])+(saved.equals(m[0])?"  \u2713":""),16,true);t.setGravity(Gravity.CENTER);card.addView(t);card.setContentDescription(CarUi.tr(a,m[2],m[1]));card.setFocusable(true);card.setTag(VehicleCatalog.normalized(search.getText().toString().trim()));View.OnClickListener click=v->{String catalogQuery=(String)v.getTag();holders[0].dismiss();models(a,m[0],catalogQuery);};ActionInk.bind(card);card.setOnClickListener(click);GridLayout.LayoutParams gp=new GridLayout.LayoutParams(GridLayout.spec(row/cols),GridLayout.spec(row%cols,1f));gp.width=0;gp.setMargins(CarUi.dp(a,5),CarUi.dp(a,5),CarUi.dp(a,5),CarUi.dp(a,5));grid.addView(card,gp);row++;
   }
   if(total==0)CarUi.add(results,CarUi.text(a,CarUi.tr(a,"\u0644\u0627 \u062a\u0648\u062c\u062f \u0646\u062a\u0627\u0626\u062c \u0645\u0637\u0627\u0628\u0642\u0629","No matching results"),15,false));
   // Re-setting the unchanged text fires onTextChanged, which re-runs render with the larger
   // limit.
   if(total>shown[0])CarUi.add(results,CarUi.button(a,CarUi.tr(a,"\u0639\u0631\u0636 \u0627\u0644\u0645\u0632\u064a\u062f","Show more"),()->{shown[0]+=12;search.setText(search.getText().toString());}));
  };
  // Every keystroke clears and rebuilds the whole grid.
  search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int i,int c2,int a2){}public void onTextChanged(CharSequence s,int i,int b,int c2){render.run();}public void afterTextChanged(Editable s){}});
  render.run();
  // The soft keyboard is kept hidden when the dialog opens, although the search field is present.
  Dialog d=settings?UnifiedSettings.dialog(a,CarUi.tr(a,"شركة السيارة","Vehicle manufacturer"),root):CarUi.dialog(a,CarUi.tr(a,"شركة السيارة","Vehicle manufacturer"),root);holders[0]=d;d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
 }
 private static void models(final Activity a,String brand){models(a,brand,null);}
 /**
  * chooseManufacturer arrives here with a null query. Models are kept when their brand matches and
  * VehicleYears.matchesModel accepts the query.
  */
 private static void models(final Activity a,String brand,String catalogQuery){
  final List<String[]>list=new ArrayList<String[]>();
  for(String[] m:models(a))if(m[0].equals(brand)&&VehicleYears.matchesModel(m,catalogQuery))list.add(m);
  // A brand with exactly one model and no query skips the list. It goes straight to preview once
  // VehiclePacks.ensure has the asset ready.
  if(list.size()==1&&(catalogQuery==null||catalogQuery.isEmpty())){final String[]single=list.get(0);VehiclePacks.ensure(a,single[6],()->preview(a,single));return;}
  LinearLayout root=CarUi.column(a);final Dialog[]holders={null};
  // The current selection is highlighted through VehicleYears.sameChoice. A tap waits for the
  // pack, then closes this list and opens the preview.
  for(final String[] m:list){LinearLayout card=CarUi.column(a);card.setGravity(Gravity.CENTER);card.setPadding(CarUi.dp(a,10),CarUi.dp(a,8),CarUi.dp(a,10),CarUi.dp(a,8));card.setBackground(CarUi.selectable(a,VehicleYears.sameChoice(m[3],selected(a)[3])));ImageView iv=new ImageView(a);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);iv.setImageBitmap(VehiclePacks.preview(a,m[6]));card.addView(iv,new LinearLayout.LayoutParams(-1,CarUi.dp(a,100)));TextView t=CarUi.text(a,CarUi.tr(a,m[5],m[4]),17,true);t.setGravity(Gravity.CENTER);card.addView(t);card.setContentDescription("vehicle_model_"+m[3]);card.setFocusable(true);View.OnClickListener click=v->VehiclePacks.ensure(a,m[6],()->{holders[0].dismiss();preview(a,m);});ActionInk.bind(card);card.setOnClickListener(click);CarUi.add(root,card);}
  holders[0]=CarUi.dialog(a,CarUi.tr(a,"اختر الموديل","Choose model"),root);
 }
 /**
  * VehiclePaintUi handles the model when it returns true. Otherwise a white/black picker is shown.
  */
 private static void preview(final Activity a,final String[] m){
  if(VehiclePaintUi.showIfSupported(a,m))return;
  // The starting colour is the saved one only when previewing the currently selected model, and
  // white otherwise. paint redraws the image and re-highlights the two colour buttons.
  LinearLayout root=CarUi.column(a);final Dialog[]holder={null};final String[]sel=selected(a);final String[]color={m[3].equals(sel[3])?a.getSharedPreferences("mycar_pro",0).getString("vehicle_color","white"):"white"};final ImageView iv=new ImageView(a);iv.setScaleType(ImageView.ScaleType.FIT_CENTER);root.addView(iv,new LinearLayout.LayoutParams(-1,CarUi.dp(a,180)));TextView title=CarUi.text(a,CarUi.tr(a,m[2]+" \u00b7 "+m[5],m[1]+" \u00b7 "+m[4]),19,true);title.setGravity(Gravity.CENTER);CarUi.add(root,title);final LinearLayout buttons=new LinearLayout(a);final Button[]cb=new Button[2];Runnable paint=()->{String path=m[6];if(color[0].equals("black"))path=path.substring(0,path.length()-5)+"_black.webp";iv.setImageBitmap(HereBridge.decodeDashboardAsset(a,path));for(int i=0;i<2;i++)if(cb[i]!=null)cb[i].setBackground(CarUi.selectable(a,color[0].equals(i==0?"white":"black")));};for(int i=0;i<2;i++){final String v=i==0?"white":"black";cb[i]=CarUi.button(a,CarUi.tr(a,i==0?"أبيض":"أسود",i==0?"White":"Black"),()->{color[0]=v;paint.run();});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,CarUi.dp(a,52),1f);p.setMargins(CarUi.dp(a,4),CarUi.dp(a,6),CarUi.dp(a,4),CarUi.dp(a,6));buttons.addView(cb[i],p);}
  // paint runs after the buttons exist so the initial highlight is applied.
  VehicleEdition.addColors(root,buttons,m);paint.run();
  CarUi.add(root,CarUi.button(a,CarUi.tr(a,"\u0627\u0639\u062a\u0645\u0627\u062f \u0627\u0644\u0633\u064a\u0627\u0631\u0629","Apply vehicle"),()->{
   a.getSharedPreferences("mycar_pro",0).edit().putString("vehicle_model",m[3]).putString("vehicle_color",color[0]).putString("brand",m[0]).putBoolean("startup_brand_selected",true).apply();
   // loadPrefs is looked up only among methods declared by the activity's own class. Any failure
   // to find or call it is ignored.
   try{Method lp=a.getClass().getDeclaredMethod("loadPrefs");lp.setAccessible(true);lp.invoke(a);}catch(Exception ig){}
   // refresh runs before the dialog closes. In a settings activity, tab 4 is then shown through
   // its declared showTab.
   refresh(a);holder[0].dismiss();if(a.getClass().getName().endsWith("SettingsActivity")){try{Method st=a.getClass().getDeclaredMethod("showTab",int.class);st.setAccessible(true);st.invoke(a,4);}catch(Exception ig){}}
  }));
  holder[0]=CarUi.dialog(a,CarUi.tr(a,"\u0627\u062e\u062a\u0631 \u0627\u0644\u0633\u064a\u0627\u0631\u0629 \u0648\u0627\u0644\u0644\u0648\u0646","Choose vehicle & color"),root);
 }
 public static void refresh(Activity a){
  // Only a "dash" field declared on the activity's class that holds a View is touched. A null
  // decode leaves loaded unchanged, so the next refresh tries again. All reflection errors are
  // swallowed.
  try{Field f=a.getClass().getDeclaredField("dash");f.setAccessible(true);Object d=f.get(a);if(d instanceof View){String want=asset(a);if(!want.equals(loaded.get(d))){Bitmap b=HereBridge.decodeDashboardAsset(a,want);if(b!=null){Field c=d.getClass().getDeclaredField("carBmp");c.setAccessible(true);c.set(d,b);loaded.put((View)d,want);((View)d).invalidate();}}}}catch(Exception ignored){}
 }
}
