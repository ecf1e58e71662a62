/*
 * Paints a dashboard backdrop behind a view, unless the "adaptive_wallpaper" preference is off.
 * When no wallpaper is chosen, a bundled scene image is drawn faintly. A diagonal gradient tinted
 * with the theme's blue is then laid over it. The image, the gradient and the values it was built
 * from are kept in static fields and reused across calls.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.InputStream;

public final class DashboardBackdrop {
  static final Paint p = new Paint(3);

  static Shader shade;
  static Bitmap image;
  static int color;
  static int width;
  static int height;
  static boolean customCached;

  public static void draw(View view, Canvas canvas) {
    SharedPreferences prefs = view.getContext().getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
    if(!prefs.getBoolean("adaptive_wallpaper", true)) return;
    boolean wallpaper = !"none".equals(prefs.getString("wallpaper", "none"));
    boolean inbuilt = !wallpaper;
    // The image is decoded once and kept. If decoding fails it stays null and is tried again on
    // the next draw.
    if(inbuilt && image == null) try (InputStream input = view.getContext().getAssets().open("scene_oasis.webp")) {image = BitmapFactory.decodeStream(input);} catch(Exception ignored) {}
    int currentWidth = view.getWidth(), currentHeight = view.getHeight();
    int tint = CarUi.color("BLUE", -15483750);
    if(inbuilt && image != null) {
      // Scales the image to cover the view and centres it. Example: a 1920x720 view with a
      // 1280x720 image gives scale max(1.5, 1) = 1.5, which draws 1920x1080 starting at y = -180.
      float scale = Math.max(currentWidth/(float)image.getWidth(), currentHeight/(float)image.getHeight());
      float drawWidth = image.getWidth()*scale, drawHeight = image.getHeight()*scale;
      RectF target = new RectF((currentWidth-drawWidth)/2f, (currentHeight-drawHeight)/2f, (currentWidth+drawWidth)/2f, (currentHeight+drawHeight)/2f);
      // Alpha 45 of 255 keeps the scene faint. Alpha is restored to 255 because the paint is
      // shared with the gradient.
      p.setColor(0xFFFFFFFF);p.setAlpha(45);p.setShader(null);canvas.drawBitmap(image, null, target, p);p.setAlpha(255);
    }
    // The gradient is rebuilt only when the tint, the view size or the wallpaper mode changes.
    if(shade == null || color != tint || width != currentWidth || height != currentHeight || customCached != wallpaper) {
      customCached = wallpaper;color = tint;width = currentWidth;height = currentHeight;
      // The low stop keeps the tint's RGB with a small alpha. With a user wallpaper, every stop is
      // more transparent so the wallpaper shows through.
      int low = tint&0x00FFFFFF | (wallpaper ? 0x12000000 : 0x22000000), mid = wallpaper ? 0x12040B12 : 0x44040B12, high = wallpaper ? 0x22040B12 : 0xBB040B12;
      shade = new LinearGradient(0,0,currentWidth,currentHeight,new int[]{low,mid,high},null,Shader.TileMode.CLAMP);
    }
    // The shader is cleared afterwards so the shared paint does not carry it into later use.
    p.setShader(shade);canvas.drawRect(0,0,currentWidth,currentHeight,p);p.setShader(null);
  }

}
