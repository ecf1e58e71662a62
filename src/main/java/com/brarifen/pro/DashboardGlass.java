/*
 * Paints a card backdrop as a rounded rect filled with a vertical four-stop gradient, then a thin
 * outline. The gradients are built once over a unit height and mapped onto each rect through a
 * shared matrix. The paint is shared by every call, so style, colour, alpha and shader are set
 * before each use.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Glass surface drawn behind dashboard cards. */
final class DashboardGlass {
private static final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private static
final Matrix transform=new Matrix();private static final int[]night={-1515596051,
1934786972,1950378374,-1737909579},day={-1192232193,-1764102155,
-1647976211,-1259998212};private static final float[]stops={0f,.24f,.78f,1f};
/**
 * For a rect with top 100 and height 200, the scale and translate put the .24 stop at y 148.
 */
private static final LinearGradient dark=new LinearGradient(0,0,0,1,night,stops,
Shader.TileMode.CLAMP),light=new LinearGradient(0,0,0,1,day,stops,Shader.
TileMode.CLAMP);static void draw(Context context,
Canvas canvas,RectF rect){int daySurfaceAlpha=AppearanceProfile.daySurfaceAlpha(context,255);float radius=radius(rect);LinearGradient source=ThemeProfiles
.day(context)?light:dark;transform.setScale(1f,rect.height());transform
.postTranslate(0,rect.top);source.setLocalMatrix(transform);paint.setStyle(Paint
.Style.FILL);paint.setColor(Color.WHITE);paint.setAlpha(daySurfaceAlpha);paint.setShader(source);canvas.drawRoundRect(rect,radius,radius,paint);
// The stroke is 1.2% of the height, clamped to 0.8–1.6. A height of 100 gives 1.2 and a height of
// 200 clamps to 1.6.
paint.setShader(null);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(
Math.max(.8f,Math.min(1.6f,rect.height()*.012f)));paint.setColor(-2099842562);
// The radius is the smaller of 30% of the height and 10% of the width. A 400×200 rect gives
// min(60, 40) = 40.
canvas.drawRoundRect(rect,radius,radius,paint);}static float radius(RectF rect){return Math.min(rect
.height()*.30f,rect.width()*.10f);}}
