/*
 * The "more lighting options" dialog of the VIP editor: every light effect, including the steady
 * and breathing lines that the editor's own row leaves out, each with a live sample in the strip's
 * current palette, brightness and speed, and a button that restores the default lighting. A pick
 * closes the dialog and hands the effect to the editor, which saves nothing until its own save.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class VipLightingOptions {
    /** Labels by effect value, as in VipLight: 0 off up to 5 pulsing frame. */
    private static final String[] EFFECTS = {"إيقاف", "خط ثابت", "خط منساب", "خط يتنفّس",
            "إطار دوّار", "إطار نابض"};

    private VipLightingOptions() {}

    static void show(Activity activity, int light, VipLight strip, IntConsumer chosen,
                     Runnable reset) {
        LinearLayout body = CarUi.column(activity);
        body.setContentDescription("vip_lighting_options");
        Dialog[] dialog = {null};
        for (int i = 0; i < EFFECTS.length; i++) {
            int mode = i;
            boolean selected = i == light;
            FrameLayout option = new FrameLayout(activity);
            option.setContentDescription("vip_lighting_option_" + i);
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(selected ? 0xff1f3a41 : 0xff182a33);
            surface.setCornerRadius(CarUi.dp(activity, 12f));
            if (selected) surface.setStroke(CarUi.dp(activity, 1f), 0xff92dcc8);
            option.setBackground(surface);
            TextView label = UnifiedSettings.text(activity,
                    selected ? EFFECTS[i] + "  ✓" : EFFECTS[i], 15, selected);
            label.setGravity(Gravity.CENTER);
            option.addView(label, -1, -1);
            // The sample plays regardless of "only while playing", so each effect shows its motion.
            VipLight sample = new VipLight(activity);
            sample.mode = mode;
            sample.palette = strip.palette;
            sample.brightness = strip.brightness;
            sample.speed = strip.speed;
            sample.playing = true;
            option.addView(sample, -1, -1);
            ActionInk.bind(option);
            option.setOnClickListener(v -> {
                dialog[0].dismiss();
                chosen.accept(mode);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,
                    CarUi.dp(activity, 52f));
            lp.bottomMargin = CarUi.dp(activity, 6f);
            body.addView(option, lp);
        }
        CarUi.add(body, CarUi.button(activity,
                CarUi.tr(activity, "استعادة الإضاءة الافتراضية", "Restore default lighting"), () -> {
                    dialog[0].dismiss();
                    reset.run();
                }));
        dialog[0] = CarUi.dialog(activity,
                CarUi.tr(activity, "خيارات الإضاءة الأخرى", "More lighting options"), body);
    }
}
