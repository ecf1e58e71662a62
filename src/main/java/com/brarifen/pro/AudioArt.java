/*
 * Paints the compact audio player card onto another view's canvas and registers its tap zones on
 * that view by reflection. draw first offers the canvas to other renderers. Drawing state lives in
 * one AudioArt per view, kept in painters. card lays out the cover, title, status, source pills
 * and transport buttons, calling hit with a numeric id after each. Paint, Path and box are reused
 * across steps, so each use must finish before the next overwrites them.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class AudioArt {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path shape = new Path();
    final RectF box = new RectF();
    final RectF iconBox = new RectF();
    final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * titleLayout is rebuilt only when titleKey changes; the key combines text, width, size,
     * direction and ink. A titleInk of 0 falls back to the theme TEXT colour.
     */
    StaticLayout titleLayout; String titleKey=""; Typeface typeface; int titleInk;
    static final WeakHashMap<View, AudioArt> painters = new WeakHashMap<>();
    static Method hitMethod; static Field canvasField;
    /**
     * fill and stroke reset alpha to 255 because the playing indicator in cover lowers it for each
     * dot.
     */
    static int color(String key,int fallback){return CarUi.color(key,fallback);}    void fill(int c){paint.setStyle(Paint.Style.FILL);paint.setColor(c);paint.setAlpha(255);}    void stroke(int c,float w){paint.setStyle(Paint.Style.STROKE);paint.setColor(c);paint.setAlpha(255);paint.setStrokeWidth(w);}
    /**
     * While playing, three dots orbit the cover once every 3600 ms. They sit 120 degrees apart at
     * 0.52 of its width from the centre, with alpha 220, 175 and 130.
     */
    void cover(Canvas canvas, RectF r, boolean playing, boolean listening) {
        // Live artwork is skipped when listening is true, which card passes whenever the Radio
        // pill is active, so the legacy badge is drawn instead.
        float radius = r.width() * .13f; Bitmap bitmap = listening ? null : AudioCenter.cover; if (bitmap != null && !bitmap.isRecycled()) {
            // The clip keeps the bitmap inside corners of 13% of the width, and restoreToCount
            // removes the clip afterwards. A centred square is cropped: a 400x300 bitmap gives
            // side 300 and source rect (50,0,350,300), stretched to fill r.
            int save = canvas.save(); shape.reset(); shape.addRoundRect(r, radius, radius, Path.Direction.CW); canvas.clipPath(shape); float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, new Rect((int)((bitmap.getWidth()-side)/2), (int)((bitmap.getHeight()-side)/2), (int)((bitmap.getWidth()+side)/2), (int)((bitmap.getHeight()+side)/2)), r, paint); canvas.restoreToCount(save);
        } else PlayerSurface.legacyBadge(canvas, r, listening, color("BLUE",0xFF347DFF));        if (playing) { float angle = (SystemClock.uptimeMillis()%3600)/3600f; for (int i=0;i<3;i++) { double a=(angle+i/3f)*Math.PI*2; fill(color("BLUE",0xFF347DFF)); paint.setAlpha(220-i*45); canvas.drawCircle(r.centerX()+(float)Math.cos(a)*r.width()*.52f, r.centerY()+(float)Math.sin(a)*r.width()*.52f, Math.max(2,r.width()*.018f), paint); } paint.setAlpha(255); }
    }    void transport(Canvas c,float x,float y,float r,int id,boolean playing){transport(c,x,y,r,id,playing,color("BLUE",0xFF347DFF),color("TEXT",0xFFEEF6FF));}    void transport(Canvas c,float x,float y,float r,int id,boolean playing,int panel,int glyph) {
        // 4 = previous, 5 = play/pause, 6 = next
        if (id == 5 && Color.alpha(panel) > 0) {
            // The round panel is painted only behind play/pause, and not at all when the panel
            // colour is fully transparent.
            fill(panel); c.drawCircle(x,y,r,paint);
        }
        // Glyphs scale from h=0.42r, so r=50 gives h=21. Pause is two bars, previous is a
        // left-pointing triangle with a bar at its left, play is a right-pointing triangle, and
        // next adds a bar past its tip.
        fill(glyph);        float h=r*.42f;        if (id==5&&playing){c.drawRect(x-h*.8f,y-h,x-h*.2f,y+h,paint);c.drawRect(x+h*.2f,y-h,x+h*.8f,y+h,paint);return;}        shape.reset(); if(id==4){shape.moveTo(x+h*.7f,y-h);shape.lineTo(x-h*.7f,y);shape.lineTo(x+h*.7f,y+h);shape.close();c.drawPath(shape,paint);c.drawRect(x-h,y-h,x-h*.72f,y+h,paint);}        else{shape.moveTo(x-h*.55f,y-h);shape.lineTo(x+h*.9f,y);shape.lineTo(x-h*.55f,y+h);shape.close();c.drawPath(shape,paint);        if(id==6)c.drawRect(x+h*.9f,y-h,x+h*1.18f,y+h,paint);}
    }    void title(Canvas c,String value,float x,float y,float width,float size,boolean arabic){if(width<1)return;int ink=titleInk==0?color("TEXT",0xFFEEF6FF):titleInk;String key=value+":"+width+":"+size+":"+arabic+":"+ink;if(!key.equals(titleKey)){titlePaint.setTypeface(typeface==null?Typeface.DEFAULT_BOLD:typeface);titlePaint.setTextSize(size);titlePaint.setColor(ink);titlePaint.setTextAlign(Paint.Align.LEFT);titleLayout=StaticLayout.Builder.obtain(value,0,value.length(),titlePaint,Math.max(1,(int)width)).setAlignment(arabic?Layout.Alignment.ALIGN_OPPOSITE:Layout.Alignment.ALIGN_NORMAL).setTextDirection(arabic?TextDirectionHeuristics.RTL:TextDirectionHeuristics.LTR).setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();titleKey=key;}int save=c.save();c.translate(x,y);titleLayout.draw(c);c.restoreToCount(save);}
    /**
     * Each renderer returns true once it has drawn, which ends the chain. A disabled media
     * preference draws nothing, and a non-null owner is handed to ThemePlayer.
     */
    public static void draw(View owner,Canvas canvas,RectF area,boolean normal){if(PlayerDesigns.draw(owner,canvas,area))return;if(!MediaPreference.enabled(owner))return;if(ExternalAudio.draw(owner,canvas,area))return;if(owner!=null){ThemePlayer.draw(owner,canvas,area);return;}AudioCenter.sample(owner.getContext());AudioArt art=painters.get(owner);if(art==null){art=new AudioArt();painters.put(owner,art);}art.card(owner,canvas,area);}
    /**
     * Padding is the larger of 5 and 8% of height. Transport radius is the smaller of 32% of
     * height and 3.8% of width, so h=100 and w=1000 give pad 8 and radius 32.
     */
    void card(View owner,Canvas c,RectF r){Context activity=owner.getContext();float w=r.width(),h=r.height();float pad=Math.max(5,h*.08f),radius=Math.min(h*.32f,w*.038f);float center=r.centerY();fill(CardSurfaces.color(activity,color("CARD_TOP",0xFF10202D)));
 float corner=h*.16f;c.drawRoundRect(r,Math.min(corner,16),Math.min(corner,16),paint);stroke(color("CARD_BORDER",0xFF294757),1f);c.drawRoundRect(r,Math.min(corner,16),Math.min(corner,16),paint);
        // The cover is a square of side h-2*pad hugging the right edge; h=100 gives an 84px
        // square.
        float cover=h-pad*2;box.set(r.right-pad-cover,r.top+pad,r.right-pad,r.bottom-pad);
        // Motion is shown only while state is 2 and audio_visual_motion is on. Title and status
        // fill the band from 66% of the width to the cover's left pad, and are skipped if that
        // band is empty. Text runs right-to-left unless lang is en, and a missing lang counts as
        // ar.
        cover(c,box,AudioCenter.state==2&&AudioCenter.prefs(activity).getBoolean("audio_visual_motion",true),!AudioCenter.local);hit(owner,box,7);        float textLeft=r.left+w*.66f,textRight=r.right-cover-pad*2;boolean asciiLabels="en".equals(AudioCenter.prefs(activity).getString("lang","ar"));boolean ar=!asciiLabels;if(textRight>textLeft)title(c,AudioCenter.displayTitle(activity),textLeft,r.top+h*.18f,textRight-textLeft,Math.min(h*.24f,w*.025f),ar);if(textRight>textLeft){text.setTypeface(Typeface.DEFAULT);text.setTextSize(Math.min(corner,w*.018f));text.setColor(color("SUB",0xFF9EB4BF));text.setTextAlign(ar?Paint.Align.RIGHT:Paint.Align.LEFT);CardStyle.text(c,TextUtils.ellipsize(AudioCenter.status(activity),text,textRight-textLeft,TextUtils.TruncateAt.END).toString(),ar?textRight:textLeft,r.bottom-h*.18f,text);}
        // Radio (45) and Library (44) pills highlight the current source. Transport ids 4, 5 and 6
        // sit at centerX minus, at and plus 8.5% of width, e.g. 415, 500 and 585 on a 1000px card
        // starting at x=0. Each tap zone spans nearly the full height, with half-width min(0.48
        // spacing, 0.47h).
        float buttonH=h*.65f,buttonW=w*.135f;box.set(r.left+pad,center-buttonH/2,r.left+pad+buttonW,center+buttonH/2);pill(owner,c,box,45,CarUi.tr(activity,"الراديو","Radio"),!AudioCenter.local);        box.set(r.left+pad+buttonW+pad,center-buttonH/2,r.left+pad+buttonW*2+pad,center+buttonH/2);pill(owner,c,box,44,CarUi.tr(activity,"المكتبة","Library"),AudioCenter.local);        float spacing=w*.085f;int[] ids={4,5,6};for(int i=0;i<3;i++){float x=r.centerX()+(i-1)*spacing;transport(c,x,center,radius,ids[i],AudioCenter.state==2,ControlColors.buttons(activity),ids[i]==5?ControlColors.buttonInk(ControlColors.buttons(activity)):color("TEXT",0xFFEEF6FF));float zone=Math.min(spacing*.48f,h*.47f);box.set(x-zone,r.top+2,x+zone,r.bottom-2);hit(owner,box,ids[i]);}
    }    void pill(View owner,Canvas c,RectF r,int id,String label,boolean active){stroke(active?ControlColors.buttons(owner.getContext()):color("CARD_BORDER",0xFF347DFF),Math.max(1,r.height()*.025f));c.drawRoundRect(r,r.height()/2,r.height()/2,paint);text.setTypeface(Typeface.DEFAULT_BOLD);text.setTextAlign(Paint.Align.CENTER);text.setColor(active?ControlColors.buttons(owner.getContext()):color("TEXT",0xFFEEF6FF));text.setTextSize(Math.min(r.height()*.39f,r.width()*.17f));CardStyle.text(c,label,r.centerX(),r.centerY()-(text.ascent()+text.descent())/2,text);hit(owner,r,id);}
    // Registers a touch area on the owning view through its private hit(RectF, int, float) method.
    static void hit(View owner,RectF target,int id){if(id==24)return;try{if(hitMethod==null){hitMethod=owner.getClass().getDeclaredMethod("hit",RectF.class,int.class,float.class);hitMethod.setAccessible(true);}float pad=id==45||id==44||(id>=4&&id<=6)?Math.min(target.width(),target.height())*.5f:Math.min(12,Math.min(target.width(),target.height())*.2f);if(id==61||(id>=145&&id<=148))pad=0;hitMethod.invoke(owner,target,id,pad);}catch(Exception ignored){}}
}
