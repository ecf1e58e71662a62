/*
 * Hardware layers are used on API 28 or newer, or whenever SystemHealth.light is false; light mode
 * also doubles the idle interval.
 */
package com.brarifen.pro;

import android.content.Context;
import android.os.Build;
import android.view.View;

final class DashboardRender {
static int layerType(Context c) { return Build.VERSION.SDK_INT >= 28 || !SystemHealth.light(c) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE; }
static long idleInterval(Context c) { return SystemHealth.light(c) ? 500_000_000L : 250_000_000L; }
}
