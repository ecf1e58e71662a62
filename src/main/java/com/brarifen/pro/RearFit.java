/*
 * Loads per-artwork rear geometry: a license-plate rectangle and a glass outline built from
 * polygon panes, with bar rectangles cut out. The geometry comes from a bundled JSON asset, with
 * entries from remote vehicle rows added on top. The parsed map is swapped in whole, and forAsset
 * looks up entries by a normalised file name.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plate mount and glass outline of a rear car artwork. Coordinates are stored as
 * integers from 0 to 10000 and normalized to 0..1.
 */
final class RearFit {
    final RectF plate=new RectF();final RectF glass=new RectF();final Path outline=new Path();
    /**
     * Key "p" must give a non-empty plate. An empty "g" returns early, leaving outline and glass
     * empty.
     */
    private RearFit(JSONObject j) throws Exception{
        JSONArray p=j.getJSONArray("p");
        plate.set(v(p,0),v(p,1),v(p,2),v(p,3));if(plate.isEmpty())throw new IllegalArgumentException("Empty plate mount");
        JSONArray path=j.getJSONArray("g");if(path.length()==0)return;
        addPane(path);
        JSONArray extra=j.optJSONArray("panes");
        if(extra!=null)for(int i=0;i<extra.length();i++)addPane(extra.getJSONArray(i));
        JSONArray bars=j.optJSONArray("bars");
        // Bars are subtracted from every pane, and glass bounds are taken afterwards, so they
        // exclude cut-away edges.
        if(bars!=null)for(int i=0;i<bars.length();i++){JSONArray b=bars.getJSONArray(i);Path bar=new Path();bar.addRect(v(b,0),v(b,1),v(b,2),v(b,3),Path.Direction.CW);outline.op(bar,Path.Op.DIFFERENCE);}
        outline.computeBounds(glass,true);
    }
    /**
     * Needs at least three points given as x,y pairs.
     */
    private void addPane(JSONArray path)throws Exception{if(path.length()<6||path.length()%2!=0)throw new IllegalArgumentException("Glass outline");outline.moveTo(v(path,0),v(path,1));for(int i=2;i<path.length();i+=2)outline.lineTo(v(path,i),v(path,i+1));outline.close();}
    /**
     * For example, "a:car_black.webp" becomes "car.webp". This returns null until load succeeds or
     * for unknown names.
     */
    static RearFit forAsset(String asset){if(asset==null)return null;String n=asset.substring(asset.lastIndexOf(':')+1);if(n.endsWith("_black.webp"))n=n.substring(0,n.length()-11)+".webp";return models.get(n);} 
    /**
     * The volatile reference lets unsynchronised forAsset calls see a fully built map.
     */
    private static volatile Map<String,RearFit> models=Collections.emptyMap();private static boolean loaded;
    static synchronized void invalidate(){loaded=false;}
    /**
     * A remote row replaces a bundled entry with the same name, and a bad one is skipped alone.
     * Any bundled parse error aborts the load, leaving the previous map and loaded false.
     */
    static synchronized void load(Context c){if(loaded)return;try(InputStream in=c.getAssets().open("plates/rear-fit.json")){JSONObject all=new JSONObject(new String(RemoteLibrary.read(in,512_000),"UTF-8"));Map<String,RearFit> m=new HashMap<>();Iterator<String>k=all.keys();while(k.hasNext()){String n=k.next();m.put(n,new RearFit(all.getJSONObject(n)));}JSONArray remote=RemoteLibrary.rows(c,"vehicles");for(int i=0;i<remote.length();i++){JSONObject r=remote.optJSONObject(i),f=r==null?null:r.optJSONObject("rear_fit");if(f==null)continue;try{m.put(r.getString("asset"),new RearFit(f));}catch(Exception e){Log.w("MyCar","Rejected remote rear fit",e);}}models=Collections.unmodifiableMap(m);loaded=true;}catch(Exception e){Log.e("MyCar","Cannot load rear artwork geometry",e);}}
    /**
     * For example, 2500 maps to 0.25, and values outside 0..10000 reject the whole entry.
     */
    private static float v(JSONArray a,int i)throws Exception{int n=a.getInt(i);if(n<0||n>10_000)throw new IllegalArgumentException("Rear coordinate");return n/10000f;}
}
