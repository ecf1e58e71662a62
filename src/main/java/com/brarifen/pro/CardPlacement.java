/*
 * Stores, resolves and draws the card shown in each of four dashboard slots around a central gauge
 * or map. A layout is kept as one comma-separated preference string under a key that depends on
 * the mode. saved parses that string with a one-entry cache, current builds a layout from older
 * per-mode settings when none is saved, and write serializes it back. select, setEnabled and
 * configureSensors each read current, change one field and write the whole layout. At draw time
 * readyBody picks the gauge area, and drawCards turns each slot's stored kind into a visible kind
 * and a rectangle.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.HashSet;

/**
 * Layout is an immutable snapshot in which cards holds slots 0 to 3: slot%2 is the column and
 * slot/2 is the row. sensors is the slot given to the live sensor card, or -1 when there is none.
 * owner compares families, so any prayer variant finds a slot holding another variant. It returns
 * -1 for "none".
 */
final class CardPlacement {static final String[] KINDS={"clock","weather","trip","prayer","driving","team","tpms","none","qibla"},PRAYERS={"full","next","dhikr","dhikr_next"};static final String NONE="none";static final String[] POSITION_AR={"أعلى اليمين","أعلى اليسار","أسفل اليمين","أسفل اليسار"},POSITION_EN={"Top right","Top left","Bottom right","Bottom left"};static final class Layout{final boolean autoTpms,enabled;final String[]cards;final int sensors;Layout(final boolean enabled,final String[]cards,final int sensors){this(enabled,cards,sensors,true);}Layout(final boolean enabled,final String[]cards,final int sensors,final boolean autoTpms){this.autoTpms=autoTpms;this.enabled=enabled;this.cards=cards;this.sensors=sensors;}int owner(final String kind){if(NONE.equals(kind))return -1;for(int index=0;index<this.cards.length;++index)if(family(kind).equals(family(this.cards[index])))return index;return -1;}}
/**
 * withDefaultTires tries empty slots in the order 2, 0, 3, 1. saved reuses cachedLayout while the
 * raw preference string equals cachedValue, so unchanged settings return the same Layout instance.
 */
private static final int[]TIRE_SLOT_ORDER={2,0,3,1};private static final Class<?>[]MAP_ARGS={RectF.class,long.class};static final float LANDSCAPE_GAUGE_LEFT=0.266F,LANDSCAPE_GAUGE_RIGHT=0.734F;private static Layout cachedLayout;private static String cachedValue;
/**
 * When the header shows weather (chosen and not swapped), the cards never own it. Only a saved
 * layout counts, so a mode with nothing written returns false.
 */
static boolean ownsWeather(final Context context){if(ClockWeatherUi.headerChosen(context)&&!ClockWeatherUi.swapped(context))return false;final Layout layout=saved(context);return layout!=null&&layout.enabled&&layout.owner("weather")>=0;}
/**
 * configureSensors keeps every other field and turns on OBD auto-connect only for a real slot,
 * where -1 means off. current prefers the saved layout, and tires may still be added to it.
 */
static void configureSensors(final Activity activity,final int slot){final Layout current=current(activity);write(activity,new Layout(current.enabled,current.cards,slot,current.autoTpms));if(slot>=0)ObdAuto.enable(activity);}static Layout current(final Context context){
// With no saved layout, the choice comes from focus settings, then ready-theme choices, then the
// plain side_card preference, in that order.
Layout saved=saved(context);if(saved!=null)return withDefaultTires(context,saved);final SharedPreferences prefs=UnifiedSettings.prefs(context);final boolean focus=FocusMode.active(context);
final boolean ready=ReadyThemes.active(context);final String right=focus?FocusSettings.card(context):ready?DashboardChoices.readyRightChoice(context):prefs.getString("side_card","driving");
// A prayer choice is narrowed to its stored view variant, so slot 0 holds "full", "next", "dhikr"
// or "dhikr_next" and never "prayer".
final String left="prayer".equals(right)?prefs.getString("prayer_card_view","full"):right;
// Slot 1 is clock or weather unless focus mode is on or a ready theme hides the clock, and slot 2
// starts empty. The sensor card goes to slot 3 when obd_sensor_side is "left" and to slot 0
// otherwise. unique then clears repeats: with swapped set and sport "weather", slot 3 becomes
// "none".
final String sport=focus?FocusSettings.weather(context)?"weather":NONE:ready?DashboardChoices.readyLeftChoice(context):prefs.getString("center_left_sport","weather"),center=focus||ready&&!prefs.getBoolean("ready_show_clock",true)?NONE:ClockWeatherUi.swapped(context)?"weather":"clock";final int sensor=prefs.getBoolean("obd_sensor_card",true)?"left".equals(prefs.getString("obd_sensor_side","right"))?3:0:-1;return withDefaultTires(context,new Layout(DashboardChoices.cardsEnabled(context),unique(new String[]{left,center,NONE,sport}),sensor,true));}
/**
 * Each mode keeps its own layout, checked with customization first, then focus, then ready, then
 * the classic or sport style.
 */
static String key(final Context context){return Customization.active(context)?"card_placement_custom":FocusMode.active(context)?"card_placement_focus":ReadyThemes.active(context)?"card_placement_ready":"classic".equals(UnifiedSettings.prefs(context).getString("style","classic"))?"card_placement_classic":"card_placement_sport";}
/**
 * Arabic text comes first and English second in each CarUi.tr pair. "prayer" and "full" share a
 * label, and any unlisted kind, "none" included, is labelled Empty.
 */
static String label(final Context context,final String kind){if("qibla".equals(kind))return QiblaCard.title(context);return CarUi.tr(context,"clock".equals(kind)?"الساعة":"weather".equals(kind)?"الطقس":"full".equals(kind)||"prayer".equals(kind)?"مواقيت الصلاة":"next".equals(kind)?"السابقة والقادمة":"dhikr".equals(kind)?"الدعاء":"dhikr_next".equals(kind)?"الدعاء والصلاة":"trip".equals(kind)?"ملخص الرحلة":"driving".equals(kind)?"بيانات القيادة":"team".equals(kind)?"المباريات":"tpms".equals(kind)?"ضغط وحرارة الكفرات":"فارغ","clock".equals(kind)?"Clock":"weather".equals(kind)?"Weather":"full".equals(kind)||"prayer".equals(kind)?"Prayer times":"next".equals(kind)?"Previous & next":"dhikr".equals(kind)?"Dua":"dhikr_next".equals(kind)?"Dua & prayer times":"trip".equals(kind)?"Trip summary":"driving".equals(kind)?"Driving data":"team".equals(kind)?"Matches":"tpms".equals(kind)?"Tire pressure & temperature":"Empty");}
/**
 * A disabled layout shows nothing anywhere. The sensor slot shows "sensors" only while the OBD
 * panel is connected. tpms hides while tire display 0 is not showing, and the kind already in the
 * header is hidden.
 */
static String visible(final Context context,final Layout layout,final int index){final String kind=layout.enabled?layout.sensors==index&&ObdCardPanel.connected()?"sensors":layout.cards[index]:NONE;return "tpms".equals(kind)&&!TpmsDashboard.showing(context,0)?NONE:ClockWeatherUi.headerChosen(context)&&kind.equals(ClockWeatherUi.swapped(context)?"clock":"weather")?NONE:kind;}
/**
 * slot must be 0 to 3, since it indexes the two label arrays directly.
 */
static String position(final Context context,final int slot){return CarUi.tr(context,POSITION_AR[slot],POSITION_EN[slot]);}
/**
 * Returns false when tpms is not allowed, or when kind already sits in another slot and swap is
 * false. If the header shows kind, the header switches to the other of clock and weather, and that
 * one is cleared from the cards. With swap, the old slot receives the target's card:
 * {clock,weather,none,trip} with clock placed in slot 3 becomes {trip,weather,none,clock}. Placing
 * or replacing tpms by hand turns automatic tires off.
 */
static boolean select(final Activity activity,final int slot,final String kind,final boolean swap){if("tpms".equals(kind)&&!TpmsPaidAccess.allowed(activity))return false;Layout layout=current(activity);if(ClockWeatherUi.headerChosen(activity)&&kind.equals(ClockWeatherUi.swapped(activity)?"clock":"weather")){final String next="clock".equals(kind)?"weather":"clock";final String[] cleaned=layout.cards.clone();for(int i=0;i<cleaned.length;++i)if(next.equals(cleaned[i]))cleaned[i]=NONE;UnifiedSettings.prefs(activity).edit().putString(ClockWeatherUi.headerKey(activity),next).apply();layout=new Layout(layout.enabled,cleaned,layout.sensors,layout.autoTpms);}final int old=layout.owner(kind);if(old>=0&&old!=slot&&!swap)return false;final String[] cards=layout.cards.clone();if(old>=0&&old!=slot)cards[old]=cards[slot];cards[slot]=kind;write(activity,new Layout(true,cards,layout.sensors,!"tpms".equals(kind)&&!"tpms".equals(layout.cards[slot])&&layout.autoTpms));
// Placing tires also starts monitoring and selects tire display 0, so the card has data to show.
if("tpms".equals(kind)){TpmsMonitor.enable(activity,true);TpmsDashboard.select(activity,0);}return true;}
static void setEnabled(final Activity activity,final boolean enabled){final Layout current=current(activity);write(activity,new Layout(enabled,current.cards,current.sensors,current.autoTpms));}
static String family(final String kind){return "prayer".equals(kind)||"full".equals(kind)||"next".equals(kind)||"dhikr".equals(kind)||"dhikr_next".equals(kind)?"prayer":kind;}
/**
 * Sets the upper card's part of a column: with prayer "full" over "trip" and a column of 200, the
 * upper card gets 130 and the lower 70. Every other pair splits evenly.
 */
static float upperShare(final String top,final String bottom){return "full".equals(top)&&"trip".equals(bottom)?0.65F:"trip".equals(top)&&"full".equals(bottom)?0.35F:0.5F;}
/**
 * An adaptive mode area wins when cards are on. Without cards the gauge spans 2% to 98% of the
 * width. In portrait it takes the top 54% of the band, and in landscape the middle strip between
 * the two card columns.
 */
static RectF gaugeArea(final View view,final Layout layout,final float top,final float bottom){if(layout.enabled){final RectF adaptive=ModeContent.gauge(view,top,bottom);if(adaptive!=null)return adaptive;}final float width=view.getWidth();if(!layout.enabled)return DashboardLayout.rect(width,top,bottom,0.02F,0.98F);return DashboardLayout.vertical(view)?DashboardLayout.rect(width,top,top+(bottom-top)*0.54F,0.02F,0.98F):DashboardLayout.rect(width,top,bottom,LANDSCAPE_GAUGE_LEFT,LANDSCAPE_GAUGE_RIGHT);}
/**
 * drawMap calls a method found by name with a (RectF, long) signature. drawCard always ends the
 * style token, even when drawing throws, and rethrows failures unwrapped.
 */
static void drawMap(final View view,final RectF area,final long now)throws Exception{DashboardLayout.invoke(view,"drawMap",MAP_ARGS,area,now);}static void drawCard(final View view,final Canvas canvas,final Object fuel,final RectF area,final String kind){try{final int token=CardStyle.begin(view,canvas,area,kind);try{drawCardOriginal(view,canvas,fuel,area,kind);}finally{CardStyle.end(token);}}catch(Throwable thrown){throw sneakyThrow(thrown);}}
// Rethrows any throwable, checked or not, without wrapping it.
@SuppressWarnings("unchecked")private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)throws T{throw (T)thrown;}
/**
 * "next" reuses the prayer card with its flag set. Trip initializes the session before drawing its
 * content. Kinds not listed, such as "none", "tpms" or "sensors", draw nothing.
 */
private static void drawCardOriginal(final View view,final Canvas canvas,final Object fuel,final RectF area,final String kind)throws Exception{if("qibla".equals(kind))QiblaCard.draw(view,canvas,area);else switch(kind){case"full":case"next":PrayerCard.draw(view,canvas,area,"next".equals(kind));break;case"dhikr":DashboardCardArt.dhikr(view,canvas,area);break;case"dhikr_next":DashboardCardArt.dhikrNext(view,canvas,area);break;case"clock":StyledCards.drawClock(view,canvas,fuel,area,false,true);break;case"weather":CompactWeather.draw(view,canvas,fuel,area,false);break;case"driving":DrivingCard.dashboard(view,canvas,area);break;case"team":TeamSchedule.draw(view,canvas,area);break;case"trip":CardSurfaces.draw(view,canvas,area);TripSession.init(view.getContext());ReadyLayout.trip(view,canvas,area);break;default:break;}}
/**
 * The gap is the smaller of 7dp and 3.5% of the band. Portrait cards fill the bottom 44% of the
 * band, while landscape cards take its full height. The placement array is rewritten in place by
 * tires, fallback and filter before layout. A full prayer column gives its top slot cardHeight+gap
 * and the bottom slot nothing. For a 300px band with a 7px gap: cardHeight 293, rows 146.5 each,
 * row 1 at 153.5. If the sensor card cannot draw, the stored card for that slot is drawn instead.
 * Errors are logged per card, and restoreToCount stops one card's clip from reaching the next.
 */
static void drawCards(final View view,final Canvas canvas,final Object fuel,final Layout layout,final float top,final float bottom){if(!layout.enabled||bottom<=top)return;final float gap=Math.min(CarUi.dp(view.getContext(),7F),(bottom-top)*0.035F);final boolean vertical=DashboardLayout.vertical(view);float cardHeight=(vertical?(bottom-top)*0.44F:bottom-top)-gap;if(cardHeight<=0F)return;String[] placement=new String[4];for(int slot=0;slot<4;++slot)placement[slot]=ModeContent.cardKind(view,!ScreenBalance.cardVisible(view,slot)?NONE:visible(view.getContext(),layout,slot));ModeContent.tires(view,placement);TpmsDashboard.fallback(view,placement);ModeDisplay.filter(view,placement);final RectF rect=new RectF();for(int slot=0;slot<4;++slot){final String kind=placement[slot];if(NONE.equals(kind))continue;final int column=slot%2,row=slot/2,otherColumn=column==0?1:0;final String top1=placement[column],bottom1=placement[column+2];final boolean fullPrayer=ModeContent.fullPrayerColumn(view,top1,bottom1);final float share=upperShare(top1,bottom1),upper=fullPrayer?cardHeight+gap:cardHeight*share,lower=fullPrayer?0F:cardHeight-upper,columnTop=vertical?bottom-cardHeight-gap:top,rowTop=fullPrayer||row==0?columnTop:columnTop+upper+gap,height=fullPrayer?upper:row==0?upper:lower;rect.set(view.getWidth()*(otherColumn==1?vertical?0.51F:0.746F:0.02F),rowTop,view.getWidth()*(otherColumn==1?0.98F:vertical?0.49F:0.254F),rowTop+height);ModeContent.center(view,slot,rect,placement);final RectF card=ScreenBalance.card(view,slot,rect);SlotPresentation.record(view,slot,card);final int saved=canvas.save();try{CardBackground.begin(view,canvas,kind);canvas.clipRect(card);if("tpms".equals(kind)){TpmsDashboard.card(view,canvas,card,false);CardQuickSwitch.hit(view,card,"placement_"+slot);}else if("sensors".equals(kind)&&SensorCard.draw(view,canvas,card)){CardQuickSwitch.hit(view,card,"placement_"+slot);}else if(!"sensors".equals(kind)){drawCard(view,canvas,fuel,card,kind);CardQuickSwitch.hit(view,card,"placement_"+slot);}else{final String replacement=layout.cards[slot];if(NONE.equals(replacement))continue;drawCard(view,canvas,fuel,card,replacement);CardQuickSwitch.hit(view,card,"placement_"+slot);}}catch(Exception error){Log.w("MyCarCards","Cannot render card "+kind,error);}finally{CardBackground.end();canvas.restoreToCount(saved);}}}
/**
 * With no layout, portrait and panoramic screens draw the adapted view and return true. Other
 * screens return false so the caller draws instead. Otherwise the map or gauge is drawn first and
 * the cards after it.
 */
static boolean readyBody(final View view,final Canvas canvas,final Object fuel,final long now,final float top,final float bottom)throws Exception{final Layout layout=CardBackground.layout(view,TpmsDashboard.layout(view));if(layout==null){if(DashboardLayout.vertical(view)||DashboardLayout.panoramic(view)){DashboardLayout.drawAdapted(view,canvas,now,"ready",fuel,view.getWidth(),top,bottom,false,PrayerCard.enabled(view.getContext()),DashboardChoices.readyDriving(view.getContext()));return true;}return false;}final RectF area=gaugeArea(view,layout,top,bottom);if(CenterDisplay.map(view.getContext()))CardPlacement.drawMap(view,area,now);else{final RectF element=ScreenBalance.element(view,0,area);if("calm".equals(ThemeProfiles.family(view.getContext())))ReadyLayout.calm(view,canvas,fuel,element);else ReadyLayout.gauge(view,canvas,fuel,element,now);}CardPlacement.drawCards(view,canvas,fuel,layout,top,bottom);return true;}
/**
 * Mutates and returns the same array, keeping the first card of each family:
 * {full,next,clock,none} becomes {full,none,clock,none}.
 */
static String[] unique(final String[] cards){final HashSet<String> used=new HashSet<>();for(int index=0;index<cards.length;++index)if(!NONE.equals(cards[index])&&!used.add(family(cards[index])))cards[index]=NONE;return cards;}
/**
 * Adds tires to the first empty visible slot only while automatic tires are on, tire display 0 is
 * showing and no slot holds tpms. The result is not written back.
 */
private static Layout withDefaultTires(final Context context,final Layout layout){if(!layout.enabled||!layout.autoTpms||!TpmsDashboard.showing(context,0)||layout.owner("tpms")>=0)return layout;for(final int slot:TIRE_SLOT_ORDER)if(NONE.equals(visible(context,layout,slot))){final String[] cards=layout.cards.clone();cards[slot]="tpms";return new Layout(true,cards,layout.sensors,true);}return layout;}
/**
 * The format is on or off, four cards, a sensor digit, and an optional seventh field that marks
 * tires as manual. "on,clock,weather,none,trip,0" gives an enabled layout with sensors in slot 0
 * and automatic tires. A sensor field other than one digit from 0 to 3 becomes -1. A wrong field
 * count returns null without touching the cache.
 */
static Layout saved(final Context context){final String raw=UnifiedSettings.prefs(context).getString(key(context),"");if(raw.isEmpty())return null;if(raw.equals(cachedValue))return cachedLayout;final String[] parts=raw.split(",",-1);if(parts.length!=6&&parts.length!=7)return null;final int sensors=parts[5].length()==1?parts[5].charAt(0)-48:-1;cachedLayout=new Layout("on".equals(parts[0]),unique(new String[]{parts[1],parts[2],parts[3],parts[4]}),sensors>=0&&sensors<4?sensors:-1,parts.length==6);cachedValue=raw;return cachedLayout;}static void write(final Context context,final Layout layout){UnifiedSettings.prefs(context).edit().putString(key(context),(layout.enabled?"on,":"off,")+TextUtils.join(",",layout.cards)+","+layout.sensors+(layout.autoTpms?"":",manual_tpms")).apply();}}
