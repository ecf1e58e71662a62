/*
 * Paints a metal-look analog clock dial onto a canvas whose origin is already at the dial centre,
 * because all shaders and shapes are built around 0,0. Layers go outward-in: stacked disks for the
 * rim, grip lines, a dotted face, 60 ticks, four numerals, a logo drawn by SleepClock, two hands
 * and a centre cap. One Paint and one Path are reused for every element. Each step sets the
 * colour, alpha, shader and style it needs, because those values carry over between steps.
 */
package com.brarifen.pro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;

final class MetalSleepDial {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tmp = new Path();
    private static final Shader CHROME = new SweepGradient(0, 0, new int[]{
            0xFF63717B,0xFFE4EBED,0xFF65727D,0xFF262F39,0xFF9CAAB0,
            0xFFF4F7F2,0xFF84939E,0xFF313D44,0xFF63717B},
            new float[]{0,.10f,.22f,.34f,.45f,.62f,.74f,.89f,1});
    private static final Shader BEVEL = new LinearGradient(0,-135,0,135,0xFFEFF5F5,0xFF28343B,Shader.TileMode.CLAMP);
    private static final Shader FACE = new RadialGradient(-30,-45,160,
            new int[]{0xFF242B32,0xFF12171D,0xFF080C10},null,Shader.TileMode.CLAMP);
    private static final Path TEXTURE = texture();
    private static final Path RIM_GRIP = rimGrip();
    private static final Typeface NUMERALS = Typeface.create("sans-serif-condensed", Typeface.BOLD);
    private static final String[] ARABIC = {"١٢","٣","٦","٩"};
    private static final String[] LATIN = {"12","3","6","9"};

    void draw(Canvas c, int localTime, int a, boolean ar, Bitmap adaptiveIcon, SleepClock clock) {
        // Each smaller disk covers the centre of the previous one, so the radii from 144 down to
        // 119 leave concentric rings of width 2 to 8.
        disk(c, 144, 0xFF080C0E, a, null);
        disk(c, 139, 0xFFFFFFFF, a, BEVEL);
        disk(c, 136, 0xFFFFFFFF, a, CHROME);
        // Grip lines are stroked at half alpha, and the style is set back to fill right after so
        // later disks stay solid.
        p.setColor(0xFF27343D); p.setAlpha(a/2); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.1f);
        c.drawPath(RIM_GRIP,p); p.setStyle(Paint.Style.FILL);
        disk(c, 128, 0xFF35424A, a, null);
        disk(c, 123, 0xFFFFFFFF, a, CHROME);
        disk(c, 121, 0xFF8C7954, a, null);
        disk(c, 119, 0xFFFFFFFF, a, FACE);

        // Dot texture at a fifth of the alpha.
        p.setColor(0xFF81939E); p.setAlpha(a/5); c.drawPath(TEXTURE,p);
        for(int i=0;i<60;i++) {
            boolean major=i%5==0;
            // Tick i is rotated by i × 6°. Every fifth tick is major: brighter, thicker and
            // running from radius 113 in to 103, while the others stop at 108.5.
            int save=c.save(); c.rotate(i*6f);
            p.setColor(major?0xFFEDF3F1:0xFF9AACB4); p.setAlpha(major?a:a*3/4);
            p.setStrokeWidth(major?2.4f:1.05f);
            c.drawLine(0,-113,0,major?-103:-108.5f,p); c.restoreToCount(save);
        }
        String[] n=ar?ARABIC:LATIN;
        numeral(c,n[0],0,-66,a); numeral(c,n[1],82,12,a);
        numeral(c,n[2],0,94,a); numeral(c,n[3],-82,12,a);
        clock.drawLogo(c, adaptiveIcon, -38, 68, 28, a*4/5);
        // The short hand turns .5° per unit and the long hand 6° per unit of localTime modulo 60.
        // For example, 570 puts them at 285° and 180°, measured clockwise from the top.
        hand(c,localTime*.5f,62,6,0xFFE49757,a);
        hand(c,(localTime%60)*6f,99,4.2f,0xFFF4A45A,a);
        disk(c,8,0xFF13191D,a,null); disk(c,5.7f,0xFFDAB48A,a,null); disk(c,2.5f,0xFF323B40,a,null);
    }

    /** Knurled grip lines around the steel rim. */
    private static Path rimGrip() {
        Path grip=new Path();
        for(int i=0;i<96;i++) {
            // 96 strokes, one every 3.75°. Each runs from radius 130 to 135 and is tilted by
            // shifting its ends 2 units in opposite tangent directions.
            double a=i*Math.PI/48.0; float cx=(float)Math.cos(a),sy=(float)Math.sin(a);
            grip.moveTo(cx*130+sy*2,sy*130-cx*2); grip.lineTo(cx*135-sy*2,sy*135+cx*2);
        }
        return grip;
    }

    /** Staggered diamond dots across the dial face. */
    private static Path texture() {
        Path dots=new Path();
        for(int y=-90;y<=90;y+=10)
            for(int x=((y+90)/10%2==0?0:5)-90;x<=90;x+=10) if(x*x+y*y<=8464) {
                dots.moveTo(x,y-2.5f); dots.lineTo(x+1.1f,y-.8f);
                dots.lineTo(x,y+2.5f); dots.lineTo(x-1.1f,y+.8f); dots.close();
            }
        return dots;
    }

    private void disk(Canvas c,float r,int color,int a,Shader s){
        // The shader is cleared after each disk so later flat fills are not shaded.
        p.setColor(color); p.setAlpha(a); p.setShader(s); c.drawCircle(0,0,r,p); p.setShader(null);
    }
    /** A tapered needle with a drop shadow and a highlight line. */
    private void hand(Canvas c,float angle,float len,float w,int cold,int a){
        int save=c.save(); c.rotate(angle); Path h=tmp; h.reset();
        // The tip sits at -len, the widest point is 13 units below it, and the tail narrows to
        // .65w at 12 units past the centre.
        h.moveTo(0,-len); h.lineTo(w,-len+13); h.lineTo(w*.65f,12); h.lineTo(-w*.65f,12); h.lineTo(-w,-len+13); h.close();
        // The shadow is drawn offset by 1.2,1.8, then the translation is undone before the
        // coloured hand.
        p.setColor(0xFF090D10); p.setAlpha(a); c.translate(1.2f,1.8f); c.drawPath(h,p); c.translate(-1.2f,-1.8f);
        p.setColor(cold); p.setAlpha(a); c.drawPath(h,p); p.setColor(0xFFFFE0B7); p.setAlpha(a*2/3);
        p.setStrokeWidth(1); c.drawLine(-1,7,0,-len+5,p); c.restoreToCount(save);
    }
    /** Numerals with a dark drop shadow. */
    private void numeral(Canvas c,String s,float x,float y,int a) {
        p.setTypeface(NUMERALS); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(37);
        // The shadow sits 2 units below the light numeral.
        p.setColor(0xFF101518); p.setAlpha(a); c.drawText(s,x,y+2,p);
        p.setColor(0xFFEDF2EF); p.setAlpha(a); c.drawText(s,x,y,p);
    }
}
