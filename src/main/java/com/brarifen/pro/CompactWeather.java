/*
 * Draws the compact weather card for the home header and for card slots, and maps numeric weather
 * codes to Arabic or English condition labels. `draw` wraps the shared painter `drawData` in a
 * card style and turns checked exceptions into unchecked ones, while `drawHeader` decides whether
 * the header shows the card at all. `drawData` paints the background, the icon and temperature,
 * and in detailed mode up to three text lines taken from per-key settings. The last snapshot read
 * successfully is kept in a weak reference, so a failed read can still show the previous weather.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final class CompactWeather {
    /**
     * Shared paint for the home border; its colour, style and width are set again on every home
     * draw.
     */
    private static final Paint BORDER = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static WeakReference<Object> latest = new WeakReference<>(null);

    static String condition(Context c, int code) {
        String ar;
        String en;
        // Order matters: codes 95 and up match before the rain range, and 71–77 match snow before
        // the wider 51–82 rain range, so 73 gives snow, 81 gives rain, and 4 gives the generic
        // label.
        if (code == 0){ar="صحو";en="Clear";} else if (code == 1){ar="صحو غالبًا";en="Mostly clear";} else if (code == 2){ar="غائم جزئيًا";en="Partly cloudy";} else if (code == 3){ar="غائم";en="Overcast";} else if (code == 45 || code == 48){ar="ضباب";en="Fog";} else if (code >= 95){ar="عواصف رعدية";en="Thunderstorm";} else if ((code >= 71 && code <= 77) || code == 85 || code == 86){ar="ثلوج";en="Snow";} else if ((code >= 51 && code <= 82)){ar="أمطار";en="Rain";} else {ar="الطقس";en="Weather";}
        return DistanceUnits.label(c, ar, en);
    }

    /**
     * "full" shows every detail, "custom" checks a per-key switch that defaults to on, and
     * "compact" or any other value shows none.
     */
    static boolean detail(SharedPreferences p,String key){String v=p.getString("weather_detail_mode","compact");return v.equals("full")||(v.equals("custom")&&p.getBoolean("weather_detail_"+key,true));}

    static void draw(View view, Canvas canvas, Object db, RectF r, boolean home) {
        try {
            // The finally block always ends the style, even when drawing throws.
            int style = CardStyle.begin(view, canvas, r, "weather");
            try { drawOriginalStyle(view, canvas, db, r, home); } finally { CardStyle.end(style); }
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    static void drawData(View view, Canvas canvas, Object db, RectF r, boolean home, boolean live) throws Exception {
        // An empty rect draws nothing, not even the background.
        if (r.isEmpty()) return;
        Context c=view.getContext();SharedPreferences p=UnifiedSettings.prefs(c);Object wx=null;Object source=db;
        // On failure fall back to the last snapshot that was read successfully.
        try{wx=MapSupport.get(db,"weather");latest=new WeakReference<>(db);OfflineForecast.tick(db);}catch(Exception primaryThread){source=latest.get();if(source!=null)wx=MapSupport.get(source,"weather");}
        CardSurfaces.draw(c,canvas,r,Math.min(12f,r.height()*.24f));
        if(live)AudioArt.hit(view,r,3);
        if(home){BORDER.setColor(ReadyThemes.accent(c));BORDER.setStyle(Paint.Style.STROKE);BORDER.setStrokeWidth(1f);canvas.drawRoundRect(r,12f,12f,BORDER);}
        // No weather, including a cleared weak reference, shows a dash placeholder on the card.
        if(wx==null){ReadyLayout.text(c,canvas,"—",r.centerX(),r.centerY()+r.height()*.1f,r.height()*.3f,r.width()*.85f,ThemeProfiles.sub(c),false);return;}
        // A non-finite temperature leaves only the background; Fahrenheit is tc*1.8+32, so 20°C
        // shows 68°.
        float tc=((Number)MapSupport.get(wx,"tempC")).floatValue();if(!Float.isFinite(tc))return;float temp=p.getBoolean("temp_f",false)?tc*1.8f+32f:tc;int code=((Number)MapSupport.get(wx,"code")).intValue();int accent=ReadyThemes.accent(c);int ink=ThemeProfiles.ink(c);int sub=ThemeProfiles.sub(c);float w=r.width(),h=r.height(),cy=r.centerY();
        // Two-part layout only off the home header and outside compact mode; for w=200, h=100,
        // compact, scale 1 the icon is min(50, 33)=33 and centred vertically.
        boolean dual=!home&&!p.getString("weather_detail_mode","compact").equals("compact");float scale=home?1f:CardQuickSwitch.scale(c);float icon=Math.min(w*.25f,h*(home?.53f:(dual?.25f:.33f)))*Math.min(1.12f,scale);float iconY=dual?r.top+h*.28f:cy;
        WeatherPhase.icon(c,canvas,code,WeatherPhase.night(source),r.left+w*.26f,iconY,icon,accent);ReadyLayout.text(c,canvas,Math.round(temp)+"°",r.left+w*.69f,iconY+icon*.33f,icon,w*.52f,ink,true);
        if(!dual)return;
        ArrayList<String> lines=new ArrayList<>();if(detail(p,"condition"))lines.add(condition(c,code));float[] extra=MapSupport.weatherExtra(wx);String humidity="",wind="";
        if(detail(p,"humidity")&&extra!=null&&extra.length>1&&Float.isFinite(extra[1]))humidity=DistanceUnits.label(c,"الرطوبة ","Humidity ")+Math.round(extra[1])+"%";
        if(detail(p,"wind")&&extra!=null&&extra.length>2&&Float.isFinite(extra[2]))wind=DistanceUnits.label(c,"الرياح ","Wind ")+DistanceUnits.speed(c,Math.round(extra[2]))+DistanceUnits.label(c," كم/س"," km/h");
        // The dot separator appears only when both humidity and wind are present.
        if(!humidity.isEmpty()||!wind.isEmpty())lines.add(humidity+(humidity.isEmpty()||wind.isEmpty()?"":"  ·  ")+wind);
        // Any exception while finding the city just drops the city line.
        if(detail(p,"city")){try{String city=p.getString("city","auto").equals("auto")?CityOfflineSync.cityName(c):UnifiedSettings.cityLabel((Activity)source);if(city!=null&&!city.isEmpty())lines.add(city);}catch(Exception ignored){}}
        // The lines share the lower 43% of the card starting at 55% height, each centred in an
        // equal slot; three lines with h=100 give slots of about 14.3 and the first sits at
        // top+62.2, clipped to the card.
        float line=Math.min(h*.115f,w*.065f)*Math.min(scale,1.05f),slot=h*.43f/Math.max(1,lines.size());int save=canvas.save();canvas.clipRect(r);for(int i=0;i<lines.size();i++)ReadyLayout.text(c,canvas,lines.get(i),r.centerX(),r.top+h*.55f+slot*(i+.5f),line,w*.91f,sub,false);canvas.restoreToCount(save);
    }

    static void drawHeader(View view, Canvas canvas, Object db) throws Exception {
        // The forecast still ticks while the header card is hidden, so it keeps advancing.
        if(DriveAlerts.displaying()||ClockWeatherUi.swapped(view.getContext())||CardPlacement.ownsWeather(view.getContext())){OfflineForecast.tick(db);return;}
        draw(view,canvas,db,HeaderControls.plan(view,false,true).weather,true);
    }

    static void drawOriginalStyle(View view, Canvas canvas, Object db, RectF r, boolean home) throws Exception {
        // Live drawing enables the audio hit area; `preview` turns it off and always uses the card
        // layout.
        drawData(view,canvas,db,r,home,true);
    }
    static void preview(View view,Canvas canvas,Object db,RectF r)throws Exception{drawData(view,canvas,db,r,false,false);}

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
