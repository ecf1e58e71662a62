/*
 * Draws the header controls, then a brand badge at the right edge, centred on the first header
 * button. Per-view state sits in a weak map and caches the badge bitmap. Nothing is drawn while a
 * ready theme is active.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/** Draws the dashboard header controls and the brand badge. */
public final class DashboardHeader {
/**
 * loaded names the brand of the cached badge, and the bitmap is reloaded only when the brand
 * changes. A null bitmap is therefore not requested again for the same brand.
 */
static final Map<View,DashboardHeader>views=new WeakHashMap<>();
static final Paint badgePaint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint
.ANTI_ALIAS_FLAG);String loaded="";
Bitmap badge;
PorterDuffColorFilter badgeTint;
int tintColor;
public static void draw(View view,Canvas canvas){Context context=view
.getContext();if(ReadyThemes.active(context))return;DashboardHeader state=
views.get(view);if(state==null){state=new DashboardHeader();views.put(view,state);}
state.paint(view,canvas);}
void paint(View view,Canvas canvas){float width=view.getWidth(),height=
view.getHeight(),margin=width*.018f;RectF button=HeaderControls.plan(view,false,
false).buttons[0];float centerY=button.centerY();HeaderControls.draw(view,canvas,false);
// If startup_brand_selected is absent, the brand counts only when setup is done and a brand is
// stored. Otherwise "mycar" is used.
Context context=view.getContext();SharedPreferences prefs=context.
getSharedPreferences("mycar_pro",Context.MODE_PRIVATE);boolean selected=prefs.getBoolean
("startup_brand_selected",prefs.getBoolean("setup_done",false)&&prefs.contains("brand"));
String requestedBrand=selected?prefs.getString("brand","mycar"):"mycar";
// The badge fits a box of min(10.5% width, 105) by min(6.5% height, 52) and keeps its aspect
// ratio. On a 1000×600 view a 200×50 badge gets a 105×39 box, scale 0.525, and is drawn at
// 105×26.25.
String brand=requestedBrand;if(!brand.equals(loaded)){loaded=brand;badge=BrandArtwork.bitmap(context,brand);}if(badge==null||!prefs
.getBoolean("header_show_brand",true))return;float logoWidth=Math.min(width*.105f,105),logoHeight=Math.min
(height*.065f,52);float scale=Math.min(logoWidth/badge.getWidth(),logoHeight/badge
.getHeight()),drawWidth=badge.getWidth()*scale,drawHeight=badge.getHeight
()*scale;if(ThemeProfiles.day(context)){badgePaint.setColor(-15454151);
// The day plate extends 8 px past the badge on each side and 4 px above and below.
canvas.drawRoundRect(width-margin-drawWidth-8,centerY-drawHeight/2f-4,width-margin
+8,centerY+drawHeight/2f+4,8,8,badgePaint);}
// The colour and alpha are reset because the day plate changed the shared paint.
badgePaint.setColor(Color.WHITE);badgePaint.setAlpha(255);badgePaint.setColorFilter(null);canvas.drawBitmap(badge,null,new RectF(width-margin-drawWidth,
centerY-drawHeight/2f,width-margin,centerY+drawHeight/2f),badgePaint);
badgePaint.setColorFilter(null);badgePaint.setAlpha(255);}}
