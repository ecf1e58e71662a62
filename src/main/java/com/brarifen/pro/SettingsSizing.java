/*
 * Supplies the clamped scale level, a fixed row height, and font sizes raised by 4 for bases 13 to
 * 20.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;

final class SettingsSizing{private SettingsSizing(){}static int level(Activity a){
 return Math.max(0,Math.min(2,a.getSharedPreferences("mycar_pro",Context.MODE_PRIVATE).getInt("settings_scale",1)));
}
static int height(Activity a){return 88;}
static int font(Activity a,int base){return base>=13&&base<=20?base+4:base;}}
