/*
 * Shows a top-view car with four tire cells, two on each side, and draws a colored leader line
 * from each cell to its tire. onMeasure sizes the cells and onLayout places them. onSizeChanged
 * computes the scale, the image rectangle and the tire points, and onDraw paints the car and the
 * lines from that shared state. Even indices are the left side and indices below 2 are the front,
 * so 0 is front-left, 1 front-right, 2 rear-left and 3 rear-right. update fills one cell's text
 * and sets the color that its line, dot and pressure text share.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/*
 * HealthTireDiagram
 *
 * Top view of the vehicle with one cell per tire on the left and right,
 * each connected to its tire center by a leader line. Falls back to the
 * drawn HealthVehicleIcon when the car image asset cannot be loaded.
 */
final class HealthTireDiagram extends FrameLayout {

    private final Activity activity;
    /**
     * Decoded car image, or null when the asset is missing or cannot be decoded; null switches
     * both the drawing and the tire points to the vector icon.
     */
    private final Bitmap car;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF artwork = new RectF();
    private final TextView[] name = new TextView[4];
    private final TextView[] pressure = new TextView[4];
    private final TextView[] temperature = new TextView[4];
    /**
     * Per-tire line color, starting at 0, which is fully transparent, so lines and dots stay
     * invisible until update sets a color.
     */
    private final int[] colors = new int[4];
    private final float[] wheelX = new float[4];
    private final float[] wheelY = new float[4];
    /**
     * Scale from the icon's unit space to pixels, set in onSizeChanged. It also sizes the line
     * width and dot radius: at scale 2 the stroke is 3 px and the dot radius is 7 px.
     */
    private float vectorScale;

    HealthTireDiagram(Activity activity) {
        super(activity);
        this.activity = activity;
        car = loadCar(activity);
        setWillNotDraw(false);
        setContentDescription("health_tire_diagram");
        // Children are added in index order, so getChildAt(i) in measure, layout and draw is
        // always the cell for tire i; adding any other child before these would break that
        // mapping.
        for (int i = 0; i < 4; i++) {
            LinearLayout cell = CarUi.column(activity);
            cell.setContentDescription("health_tire_" + i);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(SettingsStyle.surface(activity, false));
            name[i] = label("", 14, true);
            cell.addView(name[i]);
            pressure[i] = label("—", 18, true);
            cell.addView(pressure[i]);
            temperature[i] = label("", 13, false);
            cell.addView(temperature[i]);
            addView(cell);
        }
    }

    private TextView label(String text, int sp, boolean bold) {
        TextView out = UnifiedSettings.text(activity, text, sp, bold);
        out.setGravity(Gravity.CENTER);
        out.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        out.setMaxLines(2);
        return out;
    }

    private static Bitmap loadCar(Context context) {
        try (InputStream in = context.getAssets().open("vehicle-health/vehicle-top.png")) {
            // BitmapFactory returns null for data it cannot decode, which leads to the same vector
            // fallback as a missing asset.
            return BitmapFactory.decodeStream(in);
        } catch (IOException image) {
            return null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centers the icon's origin on the view and scales it, so its unit coordinates line up
        // with the fallback wheelX and wheelY values.
        if (car == null) {
            canvas.save();
            canvas.translate(getWidth() * .5f, getHeight() * .5f);
            canvas.scale(vectorScale, vectorScale);
            HealthVehicleIcon.draw(canvas, paint);
            canvas.restore();
        } else {
            canvas.drawBitmap(car, null, artwork, imagePaint);
        }
        for (int i = 0; i < 4; i++) {
            View cell = getChildAt(i);
            // Lines start at the cell edge that faces the car: the right edge for left cells and
            // the left edge for right cells.
            float fromX = i % 2 == 0 ? cell.getRight() : cell.getLeft();
            float labelY = (cell.getTop() + cell.getBottom()) * .5f;
            float tireX = wheelX[i];
            float tireY = wheelY[i];
            paint.setColor(colors[i]);
            paint.setStrokeWidth(Math.max(1f, 1.5f * vectorScale));
            // Each leader runs horizontally to the midpoint between the cell edge and the tire,
            // then diagonally to the tire point, where a filled dot is drawn.
            canvas.drawLine(fromX, labelY, (fromX + tireX) * .5f, labelY, paint);
            canvas.drawLine((fromX + tireX) * .5f, labelY, tireX, tireY, paint);
            canvas.drawCircle(tireX, tireY, Math.max(2f, 3.5f * vectorScale), paint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < 4; i++) {
            View cell = getChildAt(i);
            // Left cells sit flush with the left edge and right cells flush with the right edge;
            // front cells start at 10% of the height and rear cells at 56%.
            int childLeft = i % 2 == 0 ? 0 : width - cell.getMeasuredWidth();
            int childTop = Math.round(height * (i < 2 ? .10f : .56f));
            cell.layout(childLeft, childTop,
                    childLeft + cell.getMeasuredWidth(), childTop + cell.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < 4; i++) {
            // Every cell gets exactly 30% of the width and 35% of the height, so rear cells end at
            // 91% of the height. The spec modes are ignored, so this view takes whatever size it
            // is offered.
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(Math.round(width * .30f), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(height * .35f), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        // Fits the icon's unit space into 29% of the width and 93% of the height. For example,
        // 1000x500 gives min(2.74, 2.15) = 2.15.
        vectorScale = Math.min(width * .29f / 106f, height * .93f / 216f);
        if (car != null) {
            float ratio = car.getWidth() / (float) car.getHeight();
            // The image is at most 95% of the height and 38% of the width, keeps its aspect ratio
            // and is centered. For example, ratio 0.5 in 1000x500 gives min(475, 760) = 475 px
            // high and 237.5 px wide.
            float drawHeight = Math.min(height * .95f, width * .38f / ratio);
            float drawWidth = drawHeight * ratio;
            artwork.set((width - drawWidth) * .5f, (height - drawHeight) * .5f,
                    (width + drawWidth) * .5f, (height + drawHeight) * .5f);
        }
        for (int i = 0; i < 4; i++) {
            boolean left = i % 2 == 0;
            boolean front = i < 2;
            // In fallback mode the tire points are fixed unit offsets from the center scaled by
            // vectorScale, and the y offsets -59 and 62 match the icon's tire centers; with the
            // image they are fractions of the artwork rectangle.
            wheelX[i] = car == null
                    ? width * .5f + (left ? -51 : 51) * vectorScale
                    : artwork.left + artwork.width() * (left ? .181f : .819f);
            wheelY[i] = car == null
                    ? height * .5f + (front ? -59 : 62) * vectorScale
                    : artwork.top + artwork.height() * (front ? .228f : .775f);
        }
    }

    /**
     * Without a reading, the pressure shows a dash, the temperature shows the awaiting text and
     * the color is the theme's sub color. With a reading, the color depends on whether TpmsUi
     * reports a warning and on whether the day theme is active.
     */
    void update(int index, String position, Tpms007Frames.Reading reading, String awaiting) {
        String pressureText = "—";
        String temperatureText = awaiting;
        int value = ThemeProfiles.sub(activity);
        if (reading != null) {
            pressureText = TpmsUi.pressure(activity, reading.pressureKpa);
            temperatureText = TpmsUi.temperature(activity, reading.degreesCelsius);
            value = TpmsUi.warning(activity, reading).isEmpty()
                    ? (ThemeProfiles.day(activity) ? 0xFF106451 : 0xFF9CE5D2)
                    : (ThemeProfiles.day(activity) ? 0xFF8C520E : 0xFFFFCC83);
        }
        VehicleHealthDashboard.set(name[index], position);
        VehicleHealthDashboard.set(pressure[index], pressureText);
        VehicleHealthDashboard.set(temperature[index], temperatureText);
        // Only a color change invalidates this view, because onDraw reads colors for the leader
        // lines; an unchanged color skips the redraw.
        if (colors[index] != value) {
            colors[index] = value;
            pressure[index].setTextColor(value);
            invalidate();
        }
    }
}
