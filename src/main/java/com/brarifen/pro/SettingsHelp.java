/*
 * Adds a help button beside a settings label when the label's container carries a recognised key,
 * and opens an explanatory bubble when that button is tapped. addLabel reads the key from the
 * container's content description and asks explanation for the bilingual text. If no text exists,
 * the label is added plainly; otherwise addLabel builds a row of label plus "?" button wired to
 * show. show sizes and places a popup inside the visible window frame, above or below the
 * container, with an arrow aimed at the button. surface and fill give the bubble, the arrow and
 * the mark the same blended card colour.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

final class SettingsHelp {
    /**
     * The container's content description doubles as the help key. String.valueOf turns a missing
     * description into "null", which no case matches, so the label is added without a button.
     * labelParams is applied to whatever is added: the bare label or the whole row.
     */
    static void addLabel(Activity activity, LinearLayout container,
            TextView label, LinearLayout.LayoutParams labelParams) {
        String explanation = explanation(
                activity, String.valueOf(container.getContentDescription()));
        if (explanation == null) {
            container.addView(label, labelParams);
            return;
        }

        // The FrameLayout lets the wrap-content inner row sit at the start edge, vertically
        // centred, instead of stretching.
        FrameLayout row = new FrameLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        // Copying the container's direction keeps the button on the trailing side of the label in
        // both RTL and LTR layouts.
        inner.setLayoutDirection(container.getLayoutDirection());
        inner.setGravity(Gravity.CENTER_VERTICAL);
        label.setPaddingRelative(dp(activity, 12), 0, 0, 0);
        inner.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout button = new FrameLayout(activity);
        // Only the 48dp button is announced, as "Help for <label>"; the glyph inside is hidden
        // from accessibility so it is not read twice.
        button.setImportantForAccessibility(
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        button.setContentDescription(tr(activity, "شرح ", "Help for ")
                + label.getText());
        TextView questionMark = UnifiedSettings.text(activity, tr(activity, "؟", "?"), 16, true);
        questionMark.setGravity(Gravity.CENTER);
        questionMark.setTextColor(UnifiedSettings.accent());
        questionMark.setImportantForAccessibility(
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        questionMark.setBackground(surface(activity, 12));
        // The 24dp mark is centred inside the 48dp touch target added below.
        int mark = dp(activity, 24);
        button.addView(questionMark, new FrameLayout.LayoutParams(mark, mark, Gravity.CENTER));
        button.setFocusable(true);
        // The container is passed as the anchor, so the popup spans the setting's row while the
        // arrow aims at the tapped button. The label text is read at tap time, so later label
        // changes show up in the title.
        android.view.View.OnClickListener show =
                (android.view.View view) -> show(
                        activity,
                        container,
                        view,
                        label.getText().toString(),
                        explanation);
        ActionInk.bind(button);
        button.setOnClickListener(show);
        inner.addView(button, new LinearLayout.LayoutParams(
                dp(activity, 48), dp(activity, 48)));
        row.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        container.addView(row, labelParams);
    }

    private static int dp(Activity activity, float value) {
        return CarUi.dp(activity, value);
    }

    /**
     * Maps a help key to an Arabic and an English explanation, and tr picks one for the current
     * language. Unknown keys return null, which is what suppresses the help button, so a new
     * setting gets help only by adding a case here.
     */
    private static String explanation(Activity activity, String key) {
        String value;
        String english;
        switch (key) {
            case "audio_library":
                value = "تجمع المكتبة ملفات الجهاز وUSB. تظهر ملفات الفلاشة بعد توصيلها. يبدأ الصوت عند الضغط على تشغيل.";
                english = "The library combines device and USB files. USB files appear when connected. Audio starts when you press Play.";
                break;
            case "oil_service_interval":
                value = "حدّد المسافة بالكيلومتر. يظهر التذكير عند قطعها من آخر تغيير زيت سجّلته في التطبيق.";
                english = "Set the distance in kilometers. A reminder appears after you drive that far from the last oil change you logged.";
                break;
            case "sensor_alerts":
                value = "حدّد حدود التنبيه للقراءات التي تدعمها السيارة. تعمل التنبيهات عند اتصال قطعة الفحص ووصول القراءات.";
                english = "Set limits for supported readings. Alerts work when the diagnostic adapter is connected and sending readings.";
                break;
            case "card_quick_sensors":
                value = "تظهر الحساسات تلقائيًا عند اتصال قطعة OBD ووصول القراءات. يمكنك اختيار بطاقة أخرى دون فصل القطعة.";
                english = "Sensors appear automatically when the OBD adapter connects and sends readings. Choosing another card does not disconnect the adapter.";
                break;
            case "card_layout_sensor_section":
                value = "تظهر الحساسات في الموضع المختار عند اتصال قطعة OBD وتوفّر القراءات. عند الانقطاع، ترجع البطاقة الأصلية.";
                english = "Sensor readings appear in the selected position when the OBD adapter sends data. The original card returns after disconnection.";
                break;
            case "map_zoom":
                value = "يغيّر مستوى تقريب الخريطة تلقائيًا أثناء القيادة. أوقفه للتحكم بالتقريب يدويًا.";
                english = "Adjusts map zoom as you drive. Turn it off to control zoom manually.";
                break;
            case "default_home":
                value = "اختر MyCar كتطبيق الشاشة الرئيسية في أندرويد. للرجوع اختر الواجهة الأصلية من «استعادة الواجهة السابقة» أو من التطبيقات الافتراضية. بعض المسجلات تدير هذا الخيار من إعداداتها الخاصة.";
                english = "Select MyCar as the Android Home app. To undo, choose the original launcher from Restore previous Home or from Android's default apps. Some head units manage Home in their own settings.";
                break;
            case "mycar_player_enabled":
                value = "عند إيقاف المشغّل يختفي من الشاشة ويتوقف تشغيل الراديو والمكتبة داخل MyCar.";
                english = "Turning the player off hides it and stops radio and library playback in MyCar.";
                break;
            case "bluetooth_smart_switch":
                value = "يتحوّل المشغّل لصوت الهاتف عند بدء بث الموسيقى. إذا أطفأته، اختر صوت الهاتف يدويًا.";
                english = "Switch when the phone starts playing. Turn off to choose phone audio manually.";
                break;
            case "bluetooth_resume_on_connection":
                value = "مع التبديل الذكي، يطلب MyCar استئناف آخر مقطع إذا سمح مشغّل الهاتف بذلك.";
                english = "With smart switching enabled, ask the phone player to resume when supported.";
                break;
            case "bluetooth_return_to_source":
                value = "يستأنف MyCar الراديو أو ملف المكتبة الذي أوقفه عند بدء صوت الهاتف.";
                english = "Resume the radio or library track paused when phone audio started.";
                break;
            case "bluetooth_audio_app":
                value = "اختر تطبيق البلوتوث في المسجل الذي يفتح صوت الجوال.";
                english = "Choose the head unit's Bluetooth app for phone audio.";
                break;
            case "road_alerts":
                value = "اضبط حجم اللوحة وطريقة تنبيه التجاوز وهامشه من صفحة حد سرعة الطريق.";
                english = "Adjust sign size, alert delivery, and tolerance from the road speed limit page.";
                break;
            case "card_quick_none":
                value = "يمكن إرجاع البطاقة من الضبط ← الواجهة والبطاقات ← بطاقات الشاشة.";
                english = "Restore this card from Settings → Interface & cards → Screen cards.";
                break;
            case "weather_location":
                value = "يحدد هذا الخيار موقع الطقس وأوقات الصلاة. اختر «مدينة مختارة» لفتح قائمة المدن.";
                english = "This sets the location for weather and prayer times. Choose Selected city to open the city list.";
                break;
            default:
                return null;
        }
        return tr(activity, value, english);
    }

    /**
     * Recomputed on every call: the CARD_TOP colour moved 10% toward the current accent. The
     * bubble background and the arrow both use it, so they always match.
     */
    private static int fill() {
        return UnifiedSettings.blend(
                CarUi.color("CARD_TOP", 0xff16343b),
                UnifiedSettings.accent(), 0.10f);
    }

    /**
     * The popup is positioned in screen coordinates taken from the visible display frame, so the
     * keyboard or system bars shrink the usable area.
     */
    private static void show(Activity activity, android.view.View anchor,
            android.view.View button, String title, String message) {
        Rect visible = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible);
        int margin = dp(activity, 8);
        // The width is capped at 350dp and shrinks to the visible width less an 8dp margin on each
        // side. For example, a 300dp-wide frame gives 284dp. Without at least 16dp of room the
        // width is zero or negative and nothing is shown.
        int width = Math.min(dp(activity, 350), visible.width() - margin * 2);
        if (width <= 0) return;
        LinearLayout bubble = CarUi.column(activity);
        bubble.setBackground(surface(activity, 14));
        int pad = dp(activity, 14);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.addView(UnifiedSettings.text(activity, title, 17, true));
        TextView body = UnifiedSettings.text(activity, message, 16, false);
        body.setPadding(0, dp(activity, 7), 0, 0);
        bubble.addView(body, new LinearLayout.LayoutParams(-1, -2));
        // The bubble is measured at the exact width with unbounded height to learn its natural
        // height, which later sets the popup height.
        bubble.measure(
                android.view.View.MeasureSpec.makeMeasureSpec(
                        width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(
                        0, android.view.View.MeasureSpec.UNSPECIFIED));
        int[] anchorLocation = new int[2];
        int[] buttonLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        button.getLocationOnScreen(buttonLocation);
        // In RTL the bubble's right edge aligns 8dp inside the anchor's right edge; in LTR its
        // left edge aligns 8dp inside the anchor's left edge.
        int preferred = anchor.getLayoutDirection()
                == android.util.LayoutDirection.RTL
                ? anchorLocation[0] + anchor.getWidth() - width - margin
                : anchorLocation[0] + margin;
        // Clamps x so the bubble stays within the visible frame. For example, with left 0, right
        // 800, width 560 and margin 16, a preferred 300 becomes min(300, 224) = 224.
        int x = Math.max(visible.left + margin, Math.min(
                preferred, visible.right - width - margin));
        int arrowHeight = dp(activity, 7);
        // The arrow tip sits at the button's centre relative to the bubble's left edge, clamped
        // 16dp from either end so it avoids the rounded corners. For example, a button centre at
        // 700 with x 224 puts the tip at 476.
        int markerX = Math.max(dp(activity, 16), Math.min(
                width - dp(activity, 16), buttonLocation[0]
                        + button.getWidth() / 2 - x));
        // The arrow strip is counted in, because this value is also the popup's height.
        int bubbleHeight = bubble.getMeasuredHeight() + arrowHeight;
        // Show above the anchor only when there is not enough room below and more room above.
        boolean above = visible.bottom - anchorLocation[1] - anchor.getHeight()
                < bubbleHeight + margin
                && anchorLocation[1] - visible.top > visible.bottom
                - anchorLocation[1] - anchor.getHeight();
        LinearLayout content = CarUi.column(activity);
        boolean upward = above;
        android.view.View arrow = new android.view.View(activity) {
            private final android.graphics.Paint paint =
                    new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            private final android.graphics.Path path =
                    new android.graphics.Path();

            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                // The triangle's base lies on one edge and its tip on the other, and its
                // half-width equals its height. When shown above, the base is at y 0 and the tip
                // points down to the button. When shown below, the base is at the bottom and the
                // tip points up.
                float edge = upward ? 0f : getHeight();
                path.reset();
                path.moveTo(markerX - getHeight(), edge);
                path.lineTo(markerX, getHeight() - edge);
                path.lineTo(markerX + getHeight(), edge);
                path.close();
                paint.setColor(fill());
                canvas.drawPath(path, paint);
            }
        };
        arrow.setImportantForAccessibility(
                android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, arrowHeight);
        // The arrow goes between the bubble and the button: before the bubble when shown below,
        // after it when shown above.
        if (!above) content.addView(arrow, arrowParams);
        content.addView(bubble, new LinearLayout.LayoutParams(-1, -2));
        if (above) content.addView(arrow, arrowParams);
        // A focusable popup with a transparent background drawable is dismissed by outside
        // touches, while only the rounded bubble and the arrow stay visible.
        PopupWindow popup = new PopupWindow(
                content, width, bubbleHeight, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // showAsDropDown measures from the anchor's bottom edge. Subtracting the anchor height and
        // the popup height, plus 3dp, leaves the popup ending 3dp above the anchor; otherwise it
        // starts 3dp below.
        int yOffset = above ? -anchor.getHeight() - bubbleHeight
                - dp(activity, 3) : dp(activity, 3);
        // Gravity.LEFT makes the horizontal offset count from the anchor's left edge in RTL too,
        // so the screen-space x computed above converts directly.
        popup.showAsDropDown(anchor, x - anchorLocation[0], yOffset, Gravity.LEFT);
    }

    /**
     * The radius goes through AppStyle.radius before dp conversion. The stroke is at least one
     * pixel and uses CARD_BORDER moved 35% toward the accent.
     */
    private static GradientDrawable surface(Activity activity, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill());
        drawable.setCornerRadius(dp(activity, AppStyle.radius(activity, radius)));
        drawable.setStroke(Math.max(1, dp(activity, 1)), UnifiedSettings.blend(
                CarUi.color("CARD_BORDER", 0xff3d686b),
                UnifiedSettings.accent(), 0.35f));
        return drawable;
    }

    /**
     * Both strings are always supplied; CarUi.tr chooses which one is shown.
     */
    private static String tr(Activity activity, String arabic, String englishText) {
        return CarUi.tr(activity, arabic, englishText);
    }
}
