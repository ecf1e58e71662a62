/*
 * Adds a tappable credit row to the first setup phase: a drawn logo, a handle label, a thin
 * divider and a right-to-left caption. Tapping the row opens an external profile page. attach
 * returns early when completing, in later phases, or when a child already carries the row's
 * content description. Calling it on every rebuild therefore adds at most one row.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SetupCredit{private SetupCredit(){}
 public static void attach(Activity host,LinearLayout container,int phase,
  boolean completing){
  if(completing||phase!=0)return;
  for(int i=0;i<container.getChildCount();i++)
   if("setup_creator_credit".equals(
    container.getChildAt(i).getContentDescription()))return;
  LinearLayout credit=new LinearLayout(host);
  // Forced left-to-right so the logo stays left of the handle whatever the app's layout direction
  // is.
  credit.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
  credit.setGravity(Gravity.CENTER);
  credit.setMinimumHeight(CarUi.dp(host,44f));
  // This string is the marker the loop above looks for, so both must stay equal.
  credit.setContentDescription("setup_creator_credit");
  credit.setFocusable(true);
  View.OnClickListener open=v->UpdateSupport.open(host,
   "https://www.tiktok.com/@example_creator");
  ActionInk.bind(credit);
  credit.setOnClickListener(open);
  credit.addView(new TikTok(host),new LinearLayout.LayoutParams(CarUi.dp(host,22f),
   CarUi.dp(host,22f)));
  // The handle is forced LTR while the caption below is forced RTL, so each reads correctly inside
  // the mixed-direction row.
  TextView handle=label(host,"@example_creator");handle.setTextDirection(View.TEXT_DIRECTION_LTR);
  credit.addView(handle);
  View divider=new View(host);divider.setBackgroundColor(ThemeProfiles.sub(host));
  LinearLayout.LayoutParams dividerParams=new LinearLayout.LayoutParams(
   CarUi.dp(host,1f),CarUi.dp(host,16f));
  dividerParams.setMargins(CarUi.dp(host,12f),0,CarUi.dp(host,12f),0);
  credit.addView(divider,dividerParams);
  TextView brand=label(host,"تطبيقات المطور");
  brand.setTextDirection(View.TEXT_DIRECTION_RTL);credit.addView(brand);
  container.addView(credit,new LinearLayout.LayoutParams(
   ViewGroup.LayoutParams.MATCH_PARENT,CarUi.dp(host,44f)));
 }
 private static TextView label(Activity host,String text){
  TextView view=UnifiedSettings.text(host,text,16,true);
  view.setTextColor(ThemeProfiles.sub(host));view.setSingleLine(true);
  view.setPadding(CarUi.dp(host,7f),0,CarUi.dp(host,7f),0);return view;
 }
 /**
  * Draws a logo from one path laid out in a 25-unit square. Two shifted copies in different
  * colours are drawn first, then an unshifted copy on top, so the coloured copies show only as
  * edges.
  */
 private static final class TikTok extends View{
  private final Paint ink=new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path note=new Path();
  /**
   * Kept out of accessibility; the row's labels carry the meaning.
   */
  TikTok(Activity host){super(host);setImportantForAccessibility(
   IMPORTANT_FOR_ACCESSIBILITY_NO);
   note.moveTo(14,2);note.lineTo(17.5f,2);
   note.cubicTo(17.5f,5,19.5f,7,22,7);note.lineTo(22,10);
   note.cubicTo(20.3f,10,18.8f,9.5f,17.5f,8.5f);
   note.lineTo(17.5f,16.8f);note.cubicTo(17.5f,21,14,23,10.5f,22.5f);
   note.cubicTo(6,22,4,19,5,15.5f);note.cubicTo(6,12.5f,9,11.5f,12,12);
   note.lineTo(12,15.5f);note.cubicTo(10,15,8.5f,16,8.5f,17.5f);
   note.cubicTo(8.5f,19,10,20,11.5f,19.5f);note.cubicTo(13,19,14,18,14,16.5f);
   note.close();}
  @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);
   // Scaling by width/25 and height/25 fits the path box to the view, e.g. 22 dp at density 2.0 is
   // 44 px, giving a scale of 1.76.
   int count=canvas.save();float scale=getWidth()/25f;
   canvas.scale(scale,getHeight()/25f);ink.setColor(0xff25f4ee);
   // Each translate is wrapped in save/restore, so the offsets do not add up between copies.
   canvas.save();canvas.translate(-.7f,-.3f);canvas.drawPath(note,ink);
   canvas.restore();ink.setColor(0xfffe2c55);canvas.save();
   canvas.translate(.7f,.5f);canvas.drawPath(note,ink);canvas.restore();
   ink.setColor(0xfff1f6f7);canvas.drawPath(note,ink);
   // Undoes the scale, leaving the canvas as onDraw received it.
   canvas.restoreToCount(count);}
 }
}
