/*
 * Works out a performance level from 0 to 3 and uses it to slow redraws and preview work, shrink
 * decoded road images and resize the shared image caches. The level combines the stored user mode,
 * a memory and thermal sample taken at most every 15 seconds, and a short-lived level raised by
 * system memory callbacks. The first call to level() registers the preference listener and
 * component callbacks, and sampling starts a background handler thread that owns all cache
 * resizing. It also ranks GPS test signal strength and writes guidance into a tagged tip view.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.WeakHashMap;

final class SystemHealth {
    static final String MODE = "receiver_performance_mode";
    static final String HELP = "https://mycar-help.example/apps/mycar-pro/help/";
    /**
     * Level 1 has no constant but is used throughout as the step between NORMAL and LIGHT.
     */
    private static final int NORMAL = 0, LIGHT = 2, PROTECT = 3;
    private static final long SAMPLE_MS = 15_000L, MIB = 1024L * 1024L;
    /**
     * Background-priority thread whose looper backs the memory handler; it is started lazily by
     * sample so no thread exists until the first level() call.
     */
    private static final HandlerThread MEMORY = new HandlerThread("MyCar memory", Process.THREAD_PRIORITY_BACKGROUND); private static final SharedPreferences.OnSharedPreferenceChangeListener PERFORMANCE_LISTENER = (p, key) -> {
        // A null key, which Android sends when preferences are cleared, re-reads the mode too. The
        // cache budget is re-applied on the memory thread, and nothing runs before that handler
        // exists. GPS_SIGNAL holds sessions weakly, so a session's entry is dropped once the
        // session is unreachable.
        if (key == null || MODE.equals(key)) { performance = p.getInt(MODE, 0); Handler h = SystemHealth.memory; if (h != null) h.post(() -> applyImageCacheBudget(performanceLevel())); } }; private static final WeakHashMap<GpsTestSession, Float> GPS_SIGNAL = new WeakHashMap<>();
    private static volatile Handler memory; private static volatile long next;
    private static volatile SharedPreferences performancePrefs;
    private static volatile int performance, callbackLevel;
    /**
     * Puts the receiver details panel at index 0 so it appears above the existing children of t.
     */
    private static volatile long callbackUntil; static void add(Activity a, LinearLayout t) { LinearLayout panel = CarUi.column(a); ReceiverDetails.add(a, panel); t.addView(panel, 0); }
    /**
     * At NORMAL it invalidates on the next frame; otherwise the delay is 48, 90 or 160 ms for
     * levels 1, 2 and 3.
     */
    static void animate(View v) { int level = level(v.getContext()); if (level == NORMAL) v.postInvalidateOnAnimation(); else v.postInvalidateDelayed(level == PROTECT ? 160 : level == LIGHT ? 90 : 48); }
    /**
     * effectiveLevel example: mode LIGHT with sampled 1 gives 2. Mode 1 with sampled 1 gives
     * NORMAL. Any other mode passes sampled through. previewWidthForLevel at LIGHT: w=1920 gives
     * 1280, w=800 gives 720.
     */
    static String tr(Context c, String ar, String en) { return CarUi.tr(c, ar, en); } static int wallpaperEdge(Context c) { int l = level(c); return l == PROTECT ? 1024 : l == LIGHT ? 1280 : l == 1 ? 1600 : 1920; } static int previewWidth(Context c, int w) { return previewWidthForLevel(level(c), w); } static int effectiveLevel(int mode, int sampled) { return mode == LIGHT ? Math.max(LIGHT, sampled) : mode == 1 && sampled == 1 ? NORMAL : sampled; } static int wallpaperEdgeForLevel(int l) { return l == PROTECT ? 1024 : l == LIGHT ? 1280 : l == 1 ? 1600 : 1920; } static int previewWidthForLevel(int l, int w) { return l == NORMAL ? w : w > 960 ? Math.min(w, l == PROTECT ? 1024 : l == LIGHT ? 1280 : 1600) : Math.min(w, l == PROTECT ? 560 : l == LIGHT ? 720 : 850); } static boolean light(Context c) { return level(c) >= LIGHT; }
    /**
     * Without an app to handle the link, a toast asks the user to scan the QR code instead.
     */
    static void openHelp(Activity a) { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HELP))); } catch (ActivityNotFoundException e) { Toast.makeText(a, tr(a, "امسح الرمز بجوالك", "Scan the code with your phone"), Toast.LENGTH_LONG).show(); } }
    /**
     * Delays are 65, 140 or 240 ms for levels 1 to 3, longer than those in animate.
     */
    static void preview(View v, Runnable run) { int l = level(v.getContext()); if (l == NORMAL) v.postOnAnimation(run); else v.postDelayed(run, l == PROTECT ? 240 : l == LIGHT ? 140 : 65); }
    /**
     * If the QR asset cannot be read, the ImageView stays empty but keeps its click handler, so
     * tapping still opens help.
     */
    static void helpContents(Activity a, LinearLayout root) { ImageView qr = new ImageView(a); try (InputStream in = a.getAssets().open("mycar_help_qr.png")) { qr.setImageBitmap(BitmapFactory.decodeStream(in)); } catch (IOException error) { Log.w("MyCar", "Help QR unavailable", error); } qr.setScaleType(ImageView.ScaleType.FIT_CENTER); qr.setContentDescription(tr(a, "فتح دليل MyCar", "Open MyCar help")); qr.setOnClickListener(v -> openHelp(a)); qr.setFocusable(true); root.addView(qr, new LinearLayout.LayoutParams(-1, CarUi.dp(a, 94))); ServiceSettingsUi.note(a, root, "امسح الرمز بجوالك أو اضغط عليه لفتح الدليل.", "Scan with your phone or tap to open the guide."); }
    /**
     * Within an unexpired 30 s window the higher hint is kept; otherwise the new hint replaces it.
     * Setting next to 0 makes the next level() call resample at once, and raise stops
     * AdaptiveLevel from dropping below the hint.
     */
    private static synchronized void onMemoryPressure(int hint) { long now = SystemClock.elapsedRealtime(); callbackLevel = now < callbackUntil ? Math.max(callbackLevel, hint) : hint; callbackUntil = now + 30_000; next = 0L; adaptive.raise(callbackLevel); autoLevel = Math.max(autoLevel, callbackLevel); Handler h = memory; if (h != null) h.post(() -> applyImageCacheBudget(performanceLevel())); }
    /**
     * The callback level counts only while its window is open and only if it beats the sampled
     * level. Example: auto 1 and callback 3 give 3 until callbackUntil passes, then 1.
     */
    private static int performanceLevel() { int auto = autoLevel; int sampled = callbackLevel > auto && SystemClock.elapsedRealtime() < callbackUntil ? callbackLevel : auto; return effectiveLevel(performance, sampled); }
    /**
     * level() checks performancePrefs without the lock, so it is set last, after registration. A
     * second caller never registers twice. TRIM_MEMORY_UI_HIDDEN trims only when the level is
     * above NORMAL, because && binds tighter than ||.
     */
    private static synchronized void initPerformance(Context c) { if (performancePrefs != null) return; Context app = c.getApplicationContext(); SharedPreferences p = UnifiedSettings.prefs(app); p.registerOnSharedPreferenceChangeListener(PERFORMANCE_LISTENER); performance = p.getInt(MODE, NORMAL); app.registerComponentCallbacks(new ComponentCallbacks2() { @Override public void onConfigurationChanged(Configuration config) {} @Override public void onLowMemory() { onMemoryPressure(PROTECT); } @Override public void onTrimMemory(int level) { if (level == TRIM_MEMORY_RUNNING_CRITICAL) onMemoryPressure(PROTECT); else if (level == TRIM_MEMORY_RUNNING_LOW) onMemoryPressure(LIGHT); else if (level >= TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN && performanceLevel() != NORMAL) trimMemory(); } }); performancePrefs = p; }
    /**
     * Wallpaper cache is 8 MiB at NORMAL down to 5 MiB at PROTECT. start only triggers lazy setup
     * and the first sample.
     */
    static int wallpaperCacheBytes(int l) { return (int) ((8 - l) * MIB); } static void start(Context c) { level(c); }
    // Averages the four strongest carrier-to-noise readings of the visible satellites.
    static void sample(GpsTestSession s, GnssStatus status) { float[] top = new float[4]; int visible = 0; for (int i = 0; i < status.getSatelliteCount(); i++) { float snr = status.getCn0DbHz(i); if (Float.isFinite(snr) && snr > 0f) { visible++; if (snr > top[0]) { top[0] = snr; Arrays.sort(top); } } } float sum = 0f; for (float value : top) sum += value; GPS_SIGNAL.put(s, visible == 0 ? Float.NaN : sum / Math.min(visible, 4)); }
    /**
     * The tip view is found by the tag set in tipPanel; the method returns if it is absent. A
     * satellite reading counts only while running and if under 6 s old. Otherwise, in the
     * connected or weak states, accuracy ranks the fix: 10 m or less very good, up to 25 good, up
     * to 50 moderate. The text is set only when it changed.
     */
    static void tip(GpsTestUi u) { TextView t = u.dialog.findViewById(android.R.id.content) == null ? null : u.dialog.getWindow().getDecorView().findViewWithTag("receiver_gps_tip"); if (t == null) return; GpsTestSession s = u.session; Activity a = u.activity; String state = s.state(); String message; if (state.equals("off")) message = tr(a, "الموقع مغلق. فعّله من إعدادات الموقع وأعد بدء الاختبار.", "Location is off. Enable it and restart the test."); else if (state.equals("permission")) message = tr(a, "اسمح بالموقع الدقيق ثم ابدأ الاختبار.", "Allow precise location, then start the test."); else if (state.equals("unsupported")) message = tr(a, "لم يعرّف أندرويد مستقبل GPS. راجع توصيل القطعة وإعدادات المسجل.", "Android reports no GPS receiver. Check its connection and receiver settings."); else { Float snr = GPS_SIGNAL.get(s); boolean visible = s.running && s.satellites >= 0 && SystemClock.elapsedRealtime() - s.satelliteAt <= 6_000L && snr != null && Float.isFinite(snr); String signal = visible ? tr(a, "إشارة الأقمار: ", "Satellite signal: ") + (snr >= 35f ? tr(a, "قوية", "Strong") : snr >= 25f ? tr(a, "متوسطة", "Moderate") : tr(a, "ضعيفة", "Weak")) + " · " + Math.round(snr) + " dB-Hz" : tr(a, "بانتظار قراءة لتقييم الجودة", "Waiting for a fix to assess quality"); Location loc = visible ? null : s.current(); if (!visible && loc != null && loc.hasAccuracy() && loc.getAccuracy() > 0f && ("connected".equals(state) || "weak".equals(state))) { float acc = loc.getAccuracy(); String q = acc <= 10 ? tr(a, "جيدة جدًا", "Very good") : acc <= 25 ? tr(a, "جيدة", "Good") : acc <= 50 ? tr(a, "متوسطة", "Moderate") : tr(a, "ضعيفة", "Poor"); signal = tr(a, "جودة تحديد الموقع: ", "Position quality: ") + q + tr(a, " · تقدير حسب دقة الموقع", " · estimated from fix accuracy"); } message = signal + "\n" + (state.equals("waiting") ? tr(a, "انتظر في مكان مكشوف. إذا استمر الانقطاع افحص توصيل الهوائي.", "Wait under open sky. If reception does not return, check the antenna.") : (state.equals("weak") || visible && snr < 25f) ? tr(a, "أبعد الهوائي عن المعدن وراقب دقة القراءة.", "Move the antenna away from metal and check accuracy.") : tr(a, "تصل قراءات الموقع. راقب الدقة أثناء الاختبار.", "Location fixes are arriving. Check accuracy during the test.")); } if (!message.contentEquals(t.getText())) t.setText(message); }
    /**
     * Inserted at index 2, or at the end when root has fewer children.
     */
    static void tipPanel(Activity a, LinearLayout root) { TextView tip = UnifiedSettings.text(a, "", 15, false); tip.setTag("receiver_gps_tip"); root.addView(tip, Math.min(2, root.getChildCount())); }
    /**
     * A bounds-only decode reads the size, then inSampleSize doubles until the longer edge fits.
     * Example: 4000x3000 at LIGHT (limit 1280) gives 4000, then 2000, then 1000, so 4. NORMAL
     * returns default options with no bounds pass.
     */
    static BitmapFactory.Options roadImageOptions(Context c, String path) throws IOException { BitmapFactory.Options o = new BitmapFactory.Options(); int l = level(c); if (l == NORMAL) return o; o.inJustDecodeBounds = true; try (InputStream in = AssetLibrary.open(c, path)) { BitmapFactory.decodeStream(in, null, o); } int limit = wallpaperEdgeForLevel(l); o.inSampleSize = 1; while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > limit) o.inSampleSize *= 2; o.inJustDecodeBounds = false; return o; }
    /**
     * Runs on the memory thread like every other cache change; it does nothing before the first
     * sample has created the handler.
     */
    private static void trimMemory() { synchronized (SystemHealth.class) { if (memory != null) memory.post(() -> { ThemePacks.images.trimToSize(1024 * 1024); VehiclePacks.images.trimToSize(1024 * 1024); BrandArtwork.cache.trimToSize(1024 * 1024); WallpaperStore.cache.trimToSize(wallpaperCacheBytes(PROTECT)); }); } }
    /**
     * Lazy init, then a resample if the 15 s interval has passed; the returned level uses the last
     * finished sample, not the one just posted.
     */
    private static int level(Context c) { if (performancePrefs == null) initPerformance(c); long now = SystemClock.elapsedRealtime(); if (now >= next) sample(c.getApplicationContext(), now); return performanceLevel(); }
    /**
     * autoLevel starts at LIGHT, so the app runs light until a sample finishes. appliedCacheLevel
     * starts at -1, so the first budget always resizes.
     */
    private static volatile int autoLevel = LIGHT; private static int appliedCacheLevel = -1; private static final AdaptiveLevel adaptive = new AdaptiveLevel();
    /**
     * next is re-checked and set under the lock so concurrent callers post only one query. The
     * query runs off the caller's thread, and failures are logged with autoLevel left unchanged.
     */
    private static void sample(Context c, long now) { synchronized (SystemHealth.class) { if (now < next) return; next = now + SAMPLE_MS; if (memory == null) { MEMORY.start(); memory = new Handler(MEMORY.getLooper()); } memory.post(() -> { ActivityManager manager = c.getSystemService(ActivityManager.class); if (manager == null) return; try { ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo(); manager.getMemoryInfo(info); int thermal = thermalStatus(c); boolean kernelLowRam = manager.isLowRamDevice(); synchronized (SystemHealth.class) { int pressure = SystemClock.elapsedRealtime() < callbackUntil ? callbackLevel : NORMAL; autoLevel = adaptive.update(info, kernelLowRam, thermal, pressure); } applyImageCacheBudget(performanceLevel()); } catch (RuntimeException error) { Log.w("MyCar", "Receiver memory information unavailable", error); } }); } }
    /**
     * Thermal status is compared to level numbers directly in AdaptiveLevel; before API 29, or on
     * error, it counts as NORMAL.
     */
    private static int thermalStatus(Context c) { if (Build.VERSION.SDK_INT < 29) return NORMAL; try { PowerManager power = c.getSystemService(PowerManager.class); return power == null ? NORMAL : power.getCurrentThermalStatus(); } catch (RuntimeException ignored) { return NORMAL; } }
    /**
     * Only the memory thread calls this, which is why appliedCacheLevel needs no locking. Theme
     * and vehicle caches get 4/3/2/1 MiB and brand artwork 3/2/1/1 MiB for levels 0 to 3.
     */
    private static void applyImageCacheBudget(int level) { if (appliedCacheLevel == level) return; ThemePacks.images.resize((int) ((level == NORMAL ? 4 : level == 1 ? 3 : level == LIGHT ? 2 : 1) * MIB)); VehiclePacks.images.resize((int) ((level == NORMAL ? 4 : level == 1 ? 3 : level == LIGHT ? 2 : 1) * MIB)); BrandArtwork.cache.resize((int) ((level == NORMAL ? 3 : level == 1 ? 2 : 1) * MIB)); WallpaperStore.cache.resize(wallpaperCacheBytes(level)); appliedCacheLevel = level; }
    // Picks a level from RAM size, free memory, thermal status and recent pressure; it steps down one level only after two good samples in a row.
    static final class AdaptiveLevel { private static final long MIB = 1024L * 1024L; private int current = 1; private int stableSamples; private boolean initialized; synchronized void raise(int level) { initialized = true; current = Math.max(current, level); stableSamples = 0; } synchronized int update(ActivityManager.MemoryInfo info, boolean kernelLowRam, int thermal, int pressure) { boolean knownRam = info.totalMem > 0L; boolean memoryLimited = kernelLowRam || knownRam && info.totalMem <= 2048L * MIB; long tight = Math.max(info.threshold, Math.max(640L * MIB, info.totalMem / 7L)); long recover = Math.max(info.threshold, 384L * MIB); int request = memoryLimited ? LIGHT : knownRam && info.totalMem >= 3328L * MIB ? NORMAL : 1; if (info.lowMemory || knownRam && info.availMem < recover || thermal >= PROTECT) request = PROTECT; else if (knownRam && info.availMem < tight || thermal >= LIGHT) request = LIGHT; request = Math.max(request, pressure); if (!initialized || request >= current) { initialized = true; current = request; stableSamples = 0; return current; } long needed = (current == PROTECT ? recover : tight) + 192L * MIB; boolean safe = knownRam && info.availMem >= needed && thermal < (current == PROTECT ? PROTECT : LIGHT); if (!safe) { stableSamples = 0; return current; } stableSamples++; if (stableSamples >= 2) { current--; stableSamples = 0; } return current; } }
}
