/*
 * Picks settings colours and builds rounded GradientDrawable backgrounds for cards, icons and
 * controls. Each choice switches between AppStyle's enabled look and a classic look, and between
 * day and night palettes. surface, icon and control all end in fixedShape, which converts the
 * radius from dp and applies fill and stroke.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

final class SettingsStyle{
 private SettingsStyle(){}
 static int base(Context context){
  boolean enabled=AppStyle.enabled(context);
  boolean day=ThemeProfiles.day(context);
  // Four fixed fills: the style enabled or not, crossed with day or night.
  return enabled?(day?0xfff0faf6:0xff112d34):(day?0xfff4faf7:0xff0a252b);
 }
 static int border(Context context){
  return AppStyle.enabled(context)?(ThemeProfiles.day(context)?
   0xffaecbc2:0xff2b4c50):classicBorder(context);
 }
 static int classicBorder(Context context){
  return ThemeProfiles.day(context)?0xffa1b8b6:0xff31565a;
 }
 static GradientDrawable surface(Context context,boolean selected){
  boolean enabled=AppStyle.enabled(context);
  int accent=AppStyle.accent(context);
  int fill=base(context);
  int stroke=border(context);
  // surface passes these radii straight to fixedShape, so AppStyle.radius is not applied here,
  // unlike icon and control, which go through shape.
  int radius=enabled?22:14;
  if(enabled){
   fill=selected?(ThemeProfiles.day(context)?0xffd1eee4:0xff254843):fill;
   stroke=selected?accent:stroke;
  }else{
   // The classic selected fill blends the accent into the base with weight .16.
   if(selected)fill=UnifiedSettings.blend(fill,accent,.16f);
   stroke=selected?accent:stroke;
  }
  return fixedShape(context,radius,fill,true,stroke);
 }
 static GradientDrawable icon(Context context){
  return shape(context,10,base(context),true,border(context));
 }
 static View iconView(Context context,String value){
  ServiceSettingsUi.Symbol symbol=new ServiceSettingsUi.Symbol(context,value);
  symbol.setBackground(icon(context));
  return symbol;
 }
 static GradientDrawable control(Context context,boolean active){
  // With the style off, an inactive control gets fill 0, which is fully transparent, so only its
  // border shows.
  return AppStyle.enabled(context)?AppStyle.segment(context,active,false):
   shape(context,10,active?UnifiedSettings.accent():0,false,border(context));
 }
 static GradientDrawable shape(Context context,int radius,int fill,
  boolean stroke,int border){
  return fixedShape(context,AppStyle.radius(context,radius),fill,stroke,border);
 }
 static GradientDrawable fixedShape(Context context,int radius,int fill,
  boolean stroke,int border){
  GradientDrawable drawable=new GradientDrawable();
  drawable.setCornerRadius(CarUi.dp(context,radius));
  drawable.setColor(fill);
  // Math.max keeps the stroke at least one pixel if the dp conversion yields 0.
  if(stroke)drawable.setStroke(Math.max(1,CarUi.dp(context,1f)),border);
  return drawable;
 }
}
