/*
 * Returns a context whose density makes the short side at least 520 dp in landscape or 600 dp in
 * portrait. The density never rises above the device's and never falls below 1.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Returns a context whose density is lowered so the short side spans at least 520 dp
 * (landscape) or 600 dp (portrait), never going below the default density.
 */
public final class AdaptiveSettings {
    public static Context context(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float smallest = (metrics.widthPixels >= metrics.heightPixels
                ? metrics.heightPixels : metrics.widthPixels)
                / (metrics.widthPixels >= metrics.heightPixels ? 520f : 600f);
        // At 1920x1080 and density 3: 1080/520 ≈ 2.08, about 332 dpi. At density 1.5 it stays 1.5.
        float scale = Math.min(metrics.density, Math.max(1f, smallest));
        Configuration configuration = new Configuration();
        configuration.densityDpi = Math.round(scale * DisplayMetrics.DENSITY_DEFAULT);
        return context.createConfigurationContext(configuration);
    }
}
