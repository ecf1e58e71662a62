/*
 * Draws the dashboard view bound through bind() into a scaled bitmap after reloading preferences
 * under a preview context, then puts everything back. capture() saves every static non-final int
 * field of Ui, the AppAppearance.lastDay value and the view's layout bounds. It then pushes a
 * preview with FullColorSettings, reloads the activity's preferences, optionally re-lays the view
 * out at a target size and draws it. The finally block undoes each step. The shared capturing flag
 * blocks re-entry and stops invalidate() and redraw() from scheduling work while a frame is drawn.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Renders the bound dashboard view into a bitmap while the preview settings are
 * temporarily applied, then restores the previous state.
 */
public final class SettingsDashboardSnapshot {
    /**
     * True only between the start of the try block and its finally block in capture();
     * invalidate() and redraw() check it.
     */
    public static boolean capturing;
    /**
     * Held weakly so binding never keeps a destroyed view alive; get() then returns null and
     * capture() gives up.
     */
    private static WeakReference<View> dashboard = new WeakReference<>(null);
    /**
     * Cached loadPrefs method, reused only while the bound activity is the same class that
     * declares it.
     */
    private static Method reloadPreferences;
    private static Field[] paletteFields;

    public static void bind(View view) {
        dashboard = new WeakReference<>(view);
    }

    static Bitmap capture() {
        return capture(960);
    }

    static Bitmap capture(int maxWidth) {
        return capture(null, maxWidth);
    }

    static Bitmap capture(Context context, int maxWidth) {
        return capture(context, maxWidth, 0, 0);
    }

    static Bitmap capture(Context context, int maxWidth, int targetWidth, int targetHeight) {
        // Re-entry guard: a capture started from inside view.draw() returns null instead of
        // nesting.
        if (capturing) {
            return null;
        }
        View view = dashboard.get();
        // A view that is detached, not hosted by an activity, or not yet laid out (zero size)
        // cannot be drawn.
        if (view == null || !(view.getContext() instanceof Activity)
                || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Activity activity = (Activity) view.getContext();
        if (activity.isDestroyed() || activity.isFinishing()) {
            return null;
        }
        // Original bounds and measured size, kept so the finally block can undo the temporary
        // relayout.
        int left = view.getLeft();
        int top = view.getTop();
        int right = view.getRight();
        int bottom = view.getBottom();
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        // Relayout happens only when both targets are positive and differ from the current size;
        // for example, 0,0 from the shorter overloads never resizes.
        boolean resized = targetWidth > 0 && targetHeight > 0
                && (targetWidth != view.getWidth() || targetHeight != view.getHeight());
        Boolean lastDay = AppAppearance.lastDay;
        // Its return value must be handed back to popPreview in the finally block, whatever
        // happens in between.
        int[] previousContext = FullColorSettings.pushPreview(context);
        Field[] palette = null;
        int[] previous = null;
        // Number of palette values read so far; only these are restored.
        int saved = 0;
        Bitmap bitmap = null;
        try {
            capturing = true;
            SlotPresentation.resetAreas();
            palette = paletteFields();
            previous = new int[palette.length];
            for (; saved < palette.length; saved++) {
                previous[saved] = palette[saved].getInt(null);
            }
            loadPreferences(activity);
            if (resized) {
                view.measure(View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY));
                view.layout(left, top, left + targetWidth, top + targetHeight);
            }
            // Output width is at least 1 and never wider than the view. If previewWidth yields 960
            // for a 1920x720 view, width is 960, height is round(720*960/1920)=360, and the canvas
            // scales by 0.5 on both axes.
            int width = Math.min(Math.max(1, SystemHealth.previewWidth(view.getContext(), maxWidth)),
                    view.getWidth());
            int height = Math.max(1, Math.round(view.getHeight() * width / (float) view.getWidth()));
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(width / (float) view.getWidth(), height / (float) view.getHeight());
            capturing = true;
            view.draw(canvas);
            return bitmap;
        } catch (Exception exception) {
            // A bitmap allocated before a failure is recycled, so null is the only failure result.
            if (bitmap != null) {
                bitmap.recycle();
            }
            Log.w("MyCarPreview", "Dashboard frame unavailable", exception);
            return null;
        } finally {
            // Only the first saved fields are written back, so a failure partway through reading
            // the originals never writes an unread slot.
            for (int index = 0; index < saved; index++) {
                try {
                    palette[index].setInt(null, previous[index]);
                } catch (IllegalAccessException ignored) {
                }
            }
            AppAppearance.lastDay = lastDay;
            FullColorSettings.popPreview(previousContext);
            // Remeasure with the original measured size and lay out at the original bounds, then
            // redraw at the real size.
            if (resized) {
                view.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY));
                view.layout(left, top, right, bottom);
                view.invalidate();
            }
            capturing = false;
        }
    }

    /**
     * Scales {@code vectorSize} by the smaller of the two width and height ratios,
     * capped at {@code fallback}; returns {@code fallback} if any size is not positive.
     */
    static int fitWidth(int vectorWidth, int vectorHeight, int availableWidth,
            int availableHeight, int vectorSize, int fallback) {
        if (vectorWidth <= 0 || vectorHeight <= 0 || availableWidth <= 0
                || availableHeight <= 0) {
            return fallback;
        }
        float scale = Math.min((float) vectorWidth / availableWidth,
                (float) vectorHeight / availableHeight);
        return Math.max(1, Math.min(fallback, (int) Math.ceil(vectorSize * scale)));
    }

    static int fitWidth(View card, int fallback) {
        View page = dashboard.get();
        if (page == null) {
            return fallback;
        }
        // The page width is passed as vectorSize, so a 400x300 card on an 800x480 page gives scale
        // min(0.5, 0.625)=0.5 and 400, then capped by fallback.
        return fitWidth(card.getWidth(), card.getHeight(), page.getWidth(),
                page.getHeight(), page.getWidth(), fallback);
    }

    public static void invalidate(View view) {
        if (!capturing) {
            SystemHealth.animate(view);
        }
    }

    /**
     * getDeclaredMethod finds loadPrefs only if the activity's own class declares it; otherwise
     * the exception reaches capture(), which logs it and returns null.
     */
    private static void loadPreferences(Activity activity) throws ReflectiveOperationException {
        if (reloadPreferences == null || reloadPreferences.getDeclaringClass() != activity.getClass()) {
            Method method = activity.getClass().getDeclaredMethod("loadPrefs");
            method.setAccessible(true);
            reloadPreferences = method;
        }
        reloadPreferences.invoke(activity);
    }

    /**
     * Collected once and kept for the process; these are the values capture() snapshots before
     * loadPreferences and restores afterwards.
     */
    private static Field[] paletteFields() throws ReflectiveOperationException {
        if (paletteFields == null) {
            Class<?> ui = Class.forName("com.brarifen.pro.Ui");
            ArrayList<Field> fields = new ArrayList<>();
            for (Field field : ui.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() == Integer.TYPE && Modifier.isStatic(modifiers)
                        && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            paletteFields = fields.toArray(new Field[0]);
        }
        return paletteFields;
    }

    /**
     * Posts an invalidate for the next animation frame, skipped while a capture is drawing.
     */
    static void redraw() {
        View view = dashboard.get();
        if (view != null && !capturing) {
            view.postInvalidateOnAnimation();
        }
    }
}
