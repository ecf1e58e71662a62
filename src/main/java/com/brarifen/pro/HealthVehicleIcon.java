/*
 * Paints a stylized top-down car with plain Canvas calls, either as its own view or through the
 * static draw that HealthTireDiagram uses as its fallback. draw works in unit coordinates and
 * leaves centering and scaling to the caller; onDraw here does that by translating to the view
 * center and fitting the unit space. The Paint comes from the caller and is changed freely, so
 * callers must set any color, style or stroke width they need afterwards.
 */
package com.brarifen.pro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class HealthVehicleIcon extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    HealthVehicleIcon(Context context) { super(context); }

    /*
     * HealthVehicleIcon
     *
     * Draws the vehicle in a 118x220 coordinate space centered at the origin.
     */
    static void draw(Canvas canvas, Paint paint) {
        // Layers are painted back to front: a translucent oval under everything, then the four
        // tires, then the body, which partly covers the tires.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x50030D12);
        canvas.drawOval(-58f, -102f, 58f, 111f, paint);
        for (int side : new int[] { -1, 1 }) {
            float x = side * 44f;
            // Tire centers are at x ±44 and at y -59 for the front and 62 for the rear;
            // HealthTireDiagram aims its fallback dots at the same y values.
            tire(canvas, paint, x, -59f);
            tire(canvas, paint, x, 62f);
        }

        Path body = new Path();
        body.moveTo(-25f, -100f);
        body.cubicTo(-38f, -99f, -45f, -90f, -47f, -72f);
        body.cubicTo(-52f, -50f, -51f, 36f, -47f, 71f);
        body.cubicTo(-45f, 92f, -37f, 101f, -21f, 105f);
        body.cubicTo(-8f, 108f, 8f, 108f, 21f, 105f);
        body.cubicTo(37f, 101f, 45f, 92f, 47f, 71f);
        body.cubicTo(51f, 36f, 52f, -50f, 47f, -72f);
        body.cubicTo(45f, -90f, 38f, -99f, 25f, -100f);
        body.quadTo(0f, -105f, -25f, -100f);
        body.close();
        // Horizontal gradient across the body's width. The shader must be cleared before the
        // outline, or the stroke would use the gradient instead of its color.
        paint.setShader(new LinearGradient(-51f, 0f, 51f, 0f,
                new int[] { 0xFF5E8190, 0xFFBFD6DC, 0xFFEDF5F6, 0xFF96B5C0, 0xFF4C7183 },
                new float[] { 0f, .18f, .48f, .79f, 1f }, Shader.TileMode.CLAMP));
        canvas.drawPath(body, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(0xFFD6E9EC);
        canvas.drawPath(body, paint);

        paint.setStyle(Paint.Style.FILL);
        Path glass = new Path();
        glass.moveTo(-23f, -59f);
        glass.quadTo(0f, -65f, 23f, -59f);
        glass.lineTo(34f, -36f);
        glass.lineTo(32f, 45f);
        glass.quadTo(31f, 57f, 24f, 67f);
        glass.quadTo(0f, 73f, -24f, 67f);
        glass.quadTo(-31f, 57f, -32f, 45f);
        glass.lineTo(-34f, -36f);
        glass.close();
        // Vertical gradient for this path only; it is cleared right after, so the rounded
        // rectangles below use plain colors.
        paint.setShader(new LinearGradient(0f, -65f, 0f, 72f, 0xFF2D4F60, 0xFF10232E, Shader.TileMode.CLAMP));
        canvas.drawPath(glass, paint);
        paint.setShader(null);
        paint.setColor(0xFF9BBDC6);
        // Four nested rounded rectangles, each smaller one painted over the previous one.
        canvas.drawRoundRect(-25f, -30f, 25f, 42f, 12f, 12f, paint);
        paint.setColor(0xFFC8E0E2);
        canvas.drawRoundRect(-21f, -26f, 21f, 36f, 9f, 9f, paint);
        paint.setColor(0xFF638A9C);
        canvas.drawRoundRect(-15f, -19f, 15f, 28f, 6f, 6f, paint);
        paint.setColor(0xFF335968);
        canvas.drawRoundRect(-13f, -17f, 13f, 25f, 5f, 5f, paint);
        paint.setColor(0xFF7498A4);
        // These lines use the 1.5 stroke width left from the body outline, because the width is
        // only changed to 3 inside the side loop below.
        canvas.drawLine(-29f, -66f, 29f, -66f, paint);
        canvas.drawLine(-26f, 77f, 26f, 77f, paint);

        for (int side : new int[] { -1, 1 }) {
            canvas.save();
            // scale(-1, 1) mirrors one set of right-side coordinates to the left, and save and
            // restore undo the flip on each pass.
            canvas.scale(side, 1f);
            paint.setColor(0xFF395965);
            canvas.drawRoundRect(40f, -39f, 56f, -31f, 4f, 4f, paint);
            paint.setColor(0xFFB7D7DC);
            canvas.drawRoundRect(43f, -39f, 55f, -34f, 2f, 2f, paint);
            paint.setStrokeWidth(3f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xFFEDFFFF);
            canvas.drawLine(26f, -91f, 39f, -83f, paint);
            paint.setColor(0xFFDC6369);
            canvas.drawLine(31f, 91f, 42f, 82f, paint);
            canvas.restore();
        }
        // Resets the cap because the Paint belongs to the caller, who draws its own lines after
        // this call; the stroke width and color are still left as set here.
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private static void tire(Canvas canvas, Paint paint, float cx, float cy) {
        paint.setColor(0xFF101C23);
        canvas.drawRoundRect(cx - 10f, cy - 17f, cx + 10f, cy + 17f, 5f, 5f, paint);
        paint.setColor(0xFF45616B);
        canvas.drawRoundRect(cx - 7f, cy - 13f, cx + 7f, cy + 13f, 3f, 3f, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getWidth() * .5f, getHeight() * .5f);
        // Fits 118x220 units into the view without distortion. For example, a 236x220 view gives
        // min(2, 1) = 1.
        float scale = Math.min(getWidth() / 118f, getHeight() / 220f);
        canvas.scale(scale, scale);
        draw(canvas, paint);
        canvas.restore();
    }
}
