/*
 * Resolves the Ready theme's accent color, wallpaper, fonts and custom photo wallpaper from the
 * "mycar_pro" preferences. The theme tables are index-aligned, so a key's position in KEYS selects
 * its names, wallpaper and colors. accent walks a fixed priority of overrides before falling back
 * to the table color, and palette pushes that result into Ui by reflection. pickPhoto and
 * photoResult form one request/result pair that turns a picked image into the custom wallpaper.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

public final class ReadyThemes {
    static final class Preview extends ReadyThemePreview{Preview(Context x,int i){super(x,i);}}
    /**
     * KEYS, AR, EN, WALL and COLORS share one index per theme, so ThemeExtras must extend all of
     * them in step.
     */
    static String[] KEYS={"emerald","ocean","amber","violet","graphite","copper","ruby","ice"};
    static String[] AR={"زمردي","أزرق المحيط","كهرماني","بنفسجي","جرافيت","نحاسي","ياقوتي","جليدي"},
        EN={"Emerald","Ocean blue","Amber","Violet","Graphite","Copper","Ruby","Ice"},
        WALL={"ready_forest","ready_forest","ready_forest","ready_forest","ready_forest","ready_forest","ready_forest","ready_forest"};
    static int[] COLORS={0xff39E2BA,0xff59BAFF,0xffFFBF5B,0xffBC92FF,0xffC2D4DD,0xffD69A6A,0xffEF6580,0xffEAF2F4};
    // Let ThemeExtras extend the built-in tables before the day colors are derived.
    static{KEYS=ThemeExtras.strings(KEYS,0);AR=ThemeExtras.strings(AR,1);EN=ThemeExtras.strings(EN,2);WALL=ThemeExtras.strings(WALL,3);COLORS=ThemeExtras.colors(COLORS);}
    /**
     * The default "classic" style makes this false until "ready" or "focus" is stored.
     */
    public static boolean active(Context c){String s=c.getSharedPreferences("mycar_pro",0).getString("style","classic");return"ready".equals(s)||"focus".equals(s);}
    /**
     * An unset or unrecognised key falls back to 0, the first theme.
     */
    static int index(Context c){String k=c.getSharedPreferences("mycar_pro",0).getString("ready_theme","emerald");for(int i=0;i<KEYS.length;i++)if(KEYS[i].equals(k))return i;return 0;}
    /**
     * Day mode variants of the theme colors: saturation raised to at least 0.65
     * and brightness capped at 0.55.
     */
    static final int[] DAY_COLORS=dayColors();
    /**
     * Static fields initialise in textual order, so this runs after the ThemeExtras block and also
     * covers appended colors; for example, saturation 0.4 and brightness 0.9 become 0.65 and 0.55.
     */
    static int[] dayColors(){
        int[] out=COLORS.clone();
        float[] hsv=new float[3];
        for(int i=0;i<out.length;i++){
            Color.colorToHSV(out[i],hsv);
            hsv[1]=Math.max(.65f,hsv[1]);
            hsv[2]=Math.min(.55f,hsv[2]);
            out[i]=Color.HSVToColor(hsv);
        }
        return out;
    }
    /**
     * Holds the last custom accent and its day variant, so the HSV conversion only reruns when the
     * stored accent changes.
     */
    static int cachedCustom,cachedCustomDay;
    /**
     * Priority: an appearance profile choice other than 0 or 1, then a nonzero FullColorSettings
     * accent, then the customization accent, then the theme table.
     */
    static int accent(Context c){
        int profileAccentChoice=AppearanceProfile.accentChoice(c);
        if(profileAccentChoice!=0&&
                profileAccentChoice!=1)
            return AppearanceProfile.accent(c,profileAccentChoice);
        int profileAccent=FullColorSettings.accent(c);
        if(profileAccent!=0)return profileAccent;
        if(Customization.active(c)){int c0=c.getSharedPreferences("mycar_pro",0).getInt("custom_accent",COLORS[index(c)]);
            if(AppAppearance.day(c)){
                if(c0!=cachedCustom){float[]h=new float[3];Color.colorToHSV(c0,h);
                    h[1]=Math.max(.65f,h[1]);h[2]=Math.min(.55f,h[2]);
                    cachedCustom=c0;cachedCustomDay=Color.HSVToColor(h);}
                return cachedCustomDay;
            }
            return c0;
        }
        // The day table is used only when an appearance has been stored explicitly, not merely
        // when day mode reports true.
        if(c.getSharedPreferences("mycar_pro",0).contains("app_appearance")&&AppAppearance.day(c))
            return DAY_COLORS[index(c)];
        return COLORS[index(c)];
    }
    /** Applies the Ready palette on top of the current colors when the Ready style is active. */
    public static void palette(Context c){if(!active(c))return;
        ThemeProfiles.palette(c);
        DayContrast.applyAccent(c);
        // Write the accent into Ui's static color fields by reflection.
        try{Class<?>u=Class.forName("com.brarifen.pro.Ui");
            // The Ui fields are written after the two calls above, so these three always end up
            // holding accent(c); reflection failures are logged, never thrown.
            for(String f:new String[]{"BLUE","BLUE_LIGHT","SEL_BORDER"}){Field x=u.getDeclaredField(f);x.setAccessible(true);x.setInt(null,accent(c));}}
        catch(Exception e){Log.e("MyCarReady","palette",e);}}
    /**
     * Without a stored choice, the current theme's WALL entry is used, then resolved through
     * RemoteLibrary.
     */
    static String wallpaper(Context c){return RemoteLibrary.wallpaper(c,c.getSharedPreferences("mycar_pro",0).getString("ready_wallpaper",WALL[index(c)]));}
    /** Map an existing settings row onto the visual theme that is currently active. */
    static String wallpaperKey(Context c){return active(c)?"ready_wallpaper":"wallpaper";}
    /**
     * The request code lets photoResult recognise its own result; the two typefaces are loaded
     * once and shared.
     */
    private static final int PICK_PHOTO=1871; static Typeface regular,bold;
    static void pickPhoto(Activity a){Intent i=new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try{a.startActivityForResult(i,PICK_PHOTO);}catch(ActivityNotFoundException e){Toast.makeText(a,CarUi.tr(a,"لا يوجد منتقي صور","No image picker available"),0).show();}}
    /**
     * Returns false only for other request codes; a cancelled or empty pick is still reported as
     * handled.
     */
    public static boolean photoResult(Activity a,int request,int result,Intent data){if(request!=PICK_PHOTO)return false;
        if(result!=a.RESULT_OK||data==null||data.getData()==null)return true;Uri uri=data.getData();
        // Decoding happens off the UI thread in two passes: bounds only, then a downsampled full
        // decode.
        new Thread(()->{try{BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;
            try(InputStream in=a.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(in,null,o);}
            // Halves until the long side is at most 1600; for example, 4000x3000 gives sample 2
            // (2000 is still too large) and then 4, yielding 1000x750.
            int sample=1;while(Math.max(o.outWidth,o.outHeight)/sample>1600)sample*=2;o.inJustDecodeBounds=false;o.inSampleSize=sample;
            Bitmap b;try(InputStream in=a.getContentResolver().openInputStream(uri)){b=BitmapFactory.decodeStream(in,null,o);}
            // An undecodable image ends silently without a toast; otherwise it is saved as JPEG
            // quality 88 in app-private storage.
            if(b==null)return;try(FileOutputStream out=a.openFileOutput("ready_custom_wallpaper.jpg",Context.MODE_PRIVATE)){b.compress(Bitmap.CompressFormat.JPEG,88,out);}b.recycle();
            // The cache is invalidated before the preference points at "ready_custom", so the
            // refreshed screen reads the new file; a destroyed activity is left alone.
            a.runOnUiThread(()->{WallpaperStore.invalidateCustom();a.getSharedPreferences("mycar_pro",0).edit().putString("ready_wallpaper","ready_custom").apply();if(!a.isDestroyed()){if(a instanceof OnboardingActivity)a.recreate();else UnifiedSettings.show(a,0);}});}catch(Exception e){
                a.runOnUiThread(()->Toast.makeText(a,CarUi.tr(a,"تعذر قراءة الصورة","Could not read image"),0).show());}},"ready-photo").start();return true;}
    /**
     * Only regular is checked, because both faces are always assigned together.
     */
    static Typeface font(Context c,boolean bold){if(regular==null){regular=Typeface.createFromAsset(c.getAssets(),"Tajawal-Regular.ttf");ReadyThemes.bold=Typeface.createFromAsset(c.getAssets(),"Tajawal-Bold.ttf");}return bold?ReadyThemes.bold:regular;}

    public static void choose(Activity a){choose(a,null);}
    public static void choose(Activity a,Runnable saved){ThemePicker.show(a,saved);}
    static String asset(int i){return RoadScenes.presetAsset(i);}
}
