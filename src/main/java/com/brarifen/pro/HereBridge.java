/*
 * Connects an Activity-hosted dashboard to a map page that runs inside a WebView loaded from the
 * app's assets, with one bridge per Activity kept in a static weak map. The host calls the static
 * hooks: attach, place, beginFrame, acceptLocation, and the lifecycle methods. These hooks read
 * and write the host's private fields by reflection, so field names such as limitKmh, speedKmh and
 * over must match the host class exactly. Accepted fixes are stored in lastGpsLocation and pushed
 * to the page through evaluateJavascript, while a 2-second loop clears speed and speed-limit state
 * once fixes go stale. Routes are requested from the page with a generation number, and any answer
 * carrying an older number is dropped.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class HereBridge {

    /**
     * One search hit shown in the place list and pushed to the map. A speedLimit of -1 means no
     * limit is known, which is what refreshResults always passes.
     */
    public static class PoiItem {
        public final String category;
        public final String icon;
        public final String name;
        public final String roadName;
        public final int speedLimit;
        public final double lat;
        public final double lon;
        /**
         * Left mutable because refreshResults fills it on the worker thread, then overwrites it on
         * the main thread using the origin at display time.
         */
        public double distanceKm;

        public PoiItem(String category, String icon, String name, String roadName, int speedLimit, double lat, double lon) {
            this.category = category;
            this.icon = icon;
            this.name = name;
            this.roadName = roadName;
            this.speedLimit = speedLimit;
            this.lat = lat;
            this.lon = lon;
        }
    }

    // إحداثيات المدن السعودية الرئيسية
    private static final Map<String, double[]> SAUDI_CITIES = new HashMap<>();
    static {
        // The riyadh pair is the same coordinate used as the last fallback in getActiveCoordinates
        // and as the default point in several QA actions.
        SAUDI_CITIES.put("riyadh", new double[]{24.7136, 46.6753});
        SAUDI_CITIES.put("jeddah", new double[]{21.5433, 39.1728});
        SAUDI_CITIES.put("makkah", new double[]{21.4225, 39.8262});
        SAUDI_CITIES.put("madinah", new double[]{24.4672, 39.6111});
        SAUDI_CITIES.put("dammam", new double[]{26.4207, 50.0888});
        SAUDI_CITIES.put("khobar", new double[]{26.2818, 50.2084});
        SAUDI_CITIES.put("abha", new double[]{18.2164, 42.5053});
        SAUDI_CITIES.put("tabuk", new double[]{28.3835, 36.5662});
        SAUDI_CITIES.put("buraidah", new double[]{26.3592, 43.9818});
        SAUDI_CITIES.put("hail", new double[]{27.5219, 41.6907});
        SAUDI_CITIES.put("taif", new double[]{21.2854, 40.4222});
        SAUDI_CITIES.put("jazan", new double[]{16.8892, 42.5706});
    }

    /**
     * Weak keys let an Activity be collected even if onDestroy never runs, and onDestroy removes
     * the entry explicitly. Every static hook looks the bridge up here and does nothing when it is
     * missing.
     */
    private static final Map<Activity, HereBridge> instances = new WeakHashMap<>();

    private final Activity host;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root;
    private FrameLayout panel;
    private WebView webView;
    private Dialog searchDialog;

    /**
     * Set by onMapReady or onPageFinished. Functions such as updateCar and setRoute exist only
     * after the page has loaded, so every evaluateJavascript call that needs them checks this flag
     * first.
     */
    private boolean webViewReady = false;
    /**
     * Volatile because worker-thread search tasks read it to bail out after onDestroy.
     */
    private volatile boolean destroyed;
    /**
     * Each new search or route increments its counter and captures the value. A result that
     * returns with an older value is dropped. onDestroy bumps both counters so that anything still
     * in flight is ignored.
     */
    private volatile int searchGeneration;
    private volatile int routeGeneration;

    /**
     * This is a private copy of the last accepted fix and is null until the first one arrives.
     * hasFreshFix decides whether it is still usable, and most position-dependent code checks that
     * first.
     */
    private Location lastGpsLocation = null;
    /**
     * Keeps the heading when a fix has no usable bearing of its own. The value 0 is treated as
     * unknown, which makes sendLocationToMap fall back to the host's bearing field.
     */
    private float lastValidBearing = 0f;
    private ToneGenerator toneGen;
    private long lastToneTime = 0;

    /**
     * The destination being routed to. It is kept after the route is cleared so that the
     * confirmation dialog and navigateExternal can still use it.
     */
    private double requestedLat;
    private double requestedLon;
    private String requestedName = "";
    /**
     * Set by requestMap and cleared at the start of initializeMap, so only one map creation is
     * queued at a time.
     */
    private boolean mapQueued;

    private View alerts;
    /**
     * Consulted by acceptLocation before any state is changed, so a fix that this policy rejects
     * leaves everything untouched.
     */
    private final LocationFixPolicy fixes = new LocationFixPolicy();
    /**
     * While true, acceptLocation only passes fixes whose extras carry mycar_synthetic_qa=true.
     * This lets scripted fixes run with real GPS muted.
     */
    private boolean qaGpsPaused;
    /**
     * Reported by the page once tiles have drawn. In classic style, StartupGate waits for this
     * flag.
     */
    private boolean mapTilesReady;
    /**
     * Freshness as seen at the previous check. setLocationAvailable(false) is therefore sent once,
     * on the fresh-to-stale edge, rather than every 2 seconds.
     */
    private boolean locationWasFresh;
    /**
     * True only when the last GPS fix carried a satellite speed. speedText shows that speed for 4
     * s after speedFixAt, and freshnessCheck zeroes the host speed after 6 s.
     */
    private boolean speedAvailable;
    /**
     * Time of the last speed-bearing GPS fix, in elapsedRealtime milliseconds. The value 0 means
     * no speed is pending expiry.
     */
    private long speedFixAt;
    /**
     * One thread, so searches run one after another in submission order. onDestroy calls
     * shutdownNow, which also drops any queued searches.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();
    /**
     * Runs every 2 s from construction until destroyed. It expires GPS speed and clears
     * speed-limit state when the position goes stale.
     */
    private final Runnable freshnessCheck = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            boolean fresh = hasFreshFix();
            // This timeout is separate from the 15 s position window. Example: speedFixAt=1000 and
            // a check at 7200 gives 6200 > 6000, so the host shows 0 km/h and gpsLive=false even
            // though the position is still fresh.
            if (speedFixAt > 0L && SystemClock.elapsedRealtime() - speedFixAt > 6000L) {
                setHostField(host, "speedKmh", 0f);
                setHostField(host, "gpsLive", false);
                speedFixAt = 0L;
                speedAvailable = false;
            }
            // Without a fresh position the current road cannot be known, so the limit, overspeed
            // flag, road name and entry banner are all reset.
            if (!fresh) {
                setHostField(host, "limitKmh", -1);
                setHostField(host, "over", false);
                setHostField(host, "currentRoadName", "");
                setHostField(host, "entryBannerUntil", 0L);
                // The webViewReady check keeps this call away from a page whose functions are not
                // defined yet.
                if (locationWasFresh && webViewReady) {
                    webView.evaluateJavascript(
                            "setLocationAvailable(false)", null);
                }
            }
            // Recording the result here is what makes the previous check edge-triggered.
            locationWasFresh = fresh;
            // Reschedules itself. onDestroy removes all handler callbacks, and the destroyed guard
            // stops a run that was already dequeued.
            handler.postDelayed(this, 2_000L);
        }
    };

    // حالة المسار النشط
    private String currentRouteDest = "";
    /**
     * Holds the summary of the last validated route, which showNavigationConfirmation formats.
     * Zero and an empty destination mean there is no route.
     */
    private double currentRouteDistKm = 0.0;
    private int currentRouteEtaMin = 0;
    private final List<double[]> roadSegments =
            new ArrayList<>();

    /**
     * Only attach calls this constructor. It writes first-run preferences, builds the view tree
     * and starts the freshness loop.
     */
    private HereBridge(Activity activity, View dashView) {
        this.host = activity;

        // ضبط الإعدادات الافتراضية مرة واحدة فقط
        SharedPreferences prefs = activity.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        // The guard flag is written in the same edit as the defaults. Demo off and over_mode 3 are
        // therefore applied once, and later user changes are not overwritten.
        if (!prefs.getBoolean("entry_default_217", false)) {
            prefs.edit()
                    .putBoolean("entry_default_217", true)
                    .putBoolean("demo", false)
                    .putInt("over_mode", 3)
                    .apply();
        }

        // initUi replaces the Activity's content view. dashView must already exist and must not
        // have a parent, because adding a view that has a parent throws.
        initUi(dashView);
        
        handler.postDelayed(freshnessCheck, 2_000L);
    }

    /**
     * Returns null before attach and after onDestroy for that Activity.
     */
    public static HereBridge getInstance(Activity activity) {
        return instances.get(activity);
    }

    /**
     * Call once per Activity, after the dashboard view is built. The bridge is registered in
     * instances before ScreenBalance receives its root.
     */
    public static void attach(Activity activity, View dashView) {
        HereBridge bridge = new HereBridge(activity, dashView);
        instances.put(activity, bridge);
        ScreenBalance.attach(activity, bridge.root);
    }

    /**
     * Layers a full-screen dashView under a floating panel that will hold the map WebView. The
     * panel starts GONE at 1×1 px until place() sizes it and shows it.
     */
    private void initUi(View dashView) {
        root = new FrameLayout(host);
        host.setContentView(root);

        panel = new FrameLayout(host);
        panel.setVisibility(View.GONE);

        GradientDrawable panelBg = new GradientDrawable();
        panelBg.setCornerRadius(dp(16));
        panelBg.setColor(0xFF09121B);
        panelBg.setStroke(Math.round(dp(1.5f)), 0xFF1C344A);
        panel.setBackground(panelBg);
        // Clipping to the outline keeps the WebView content inside the rounded corners of the
        // background.
        panel.setClipToOutline(true);

        root.addView(dashView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after dashView, so the panel draws above the dashboard.
        root.addView(panel, new FrameLayout.LayoutParams(1, 1));

        alerts = new View(host) {
            @Override protected void onDraw(Canvas canvas) {
                paintAlerts(canvas);
            }
        };
        // In any style other than classic, the gate opens once weather stops loading. In classic
        // it also needs a ready page, tiles drawn, and a panel wider than 100 dp. Example: classic
        // with page and tiles ready but the panel only 80 dp wide keeps the gate closed.
        StartupGate.install(host, root, null, () ->
                (!"classic".equals(getHostFieldString(
                        host, "style", "classic"))
                        || (webViewReady && mapTilesReady
                        && panel.getWidth() > dp(100)))
                        && !getHostFieldBoolean(
                        host, "weatherLoading", false));
    }

    /**
     * Reached through StartupWork after requestMap.
     */
    private void initializeMap() {
        // mapQueued is cleared first, so an attempt refused below can be queued again by the next
        // place() call.
        mapQueued = false;
        // The WebView is only created while the window has focus. The check for an existing
        // WebView means it is never created twice.
        if (!host.hasWindowFocus() || destroyed || webView != null) return;
        webView = new WebView(host);
        setupWebView();
        panel.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Turns on JavaScript and DOM storage for the map page. File access is allowed for the asset
     * page, while content access and file-URL cross access stay off. The same bridge object is
     * then exposed under two JavaScript names, and navigation is pinned to the single asset URL.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Pre-rastering offscreen keeps the map drawn while the panel is hidden, so showing it
        // again does not start from a blank frame.
        settings.setOffscreenPreRaster(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setBackgroundColor(0xFF080D14);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Each method only posts work to the main handler. No view or bridge state is touched on
        // the WebView's calling thread.
        Object bridge = new Object() {
            @JavascriptInterface
            public void onMapTilesReady() {
                // Feeds the StartupGate condition built in initUi.
                handler.post(() -> mapTilesReady = true);
            }

            @JavascriptInterface
            public void onMapReady() {
                // Mirrors onPageFinished, and whichever arrives first marks the page ready. If
                // both arrive, the same scheme and position commands are simply sent twice.
                handler.post(() -> {
                    webViewReady = true;
                    applyMapScheme();
                    // With a fresh fix the car marker is placed. Otherwise the map browses around
                    // the city or fallback coordinate from getActiveCoordinates.
                    if (hasFreshFix()) sendLocationToMap(lastGpsLocation);
                    else {
                        double[] seed = getActiveCoordinates();
                        updateMapCenter(seed[0], seed[1]);
                    }
                });
            }

            @JavascriptInterface
            public void onRecenter() {
                handler.post(() -> {
                    // Recentres on the live fix when one is fresh, otherwise on the configured
                    // city.
                    double[] seed = getActiveCoordinates();
                    updateMapCenter(seed[0], seed[1]);
                });
            }

            @JavascriptInterface
            public void onRecenterClicked() {
                onRecenter();
            }

            @JavascriptInterface
            public void onCancelRoute() {
                handler.post(() -> cancelActiveRoute());
            }

            @JavascriptInterface
            public void openSearch() {
                handler.post(() -> {
                    if (host != null) {
                        showSmartSearchDialog();
                    }
                });
            }

            @JavascriptInterface
            public void onUserMovedMap() {}

            // اختيار مكان قريب من داخل الخريطة
            @JavascriptInterface
            public void onNearbySelected(String name, double lat, double lon) {
                // Values from the page are checked here. There must be a fresh fix, finite
                // coordinates within ±90/±180, and a point no more than 15,000 from the current
                // origin; that distance is in metres, the same unit refreshResults divides by 1000
                // for its 15 km filter.
                handler.post(() -> {
                    if (!hasFreshFix() || !Double.isFinite(lat)
                            || !Double.isFinite(lon)
                            || Math.abs(lat) > 90
                            || Math.abs(lon) > 180) {
                        return;
                    }
                    double[] origin = getActiveCoordinates();
                    if (MapSupport.distance(
                            origin[0], origin[1], lat, lon) > 15_000) return;
                    // A null name becomes empty, and longer names keep their first 120 characters.
                    // An empty road and limit -1 mean neither is known.
                    selectDestination(name == null ? "" :
                            name.substring(0, Math.min(120, name.length())), lat, lon, "", -1);
                });
            }

            @JavascriptInterface
            public void onNavigateRequested() {
                handler.post(() -> navigateExternal());
            }

            // استقبال نتيجة حساب المسار من جافا سكريبت
            @JavascriptInterface
            public void onRouteResult(int generation, String data) {
                // The generation is the one passed to requestRoadRoute, which lets receiveRoute
                // discard answers to superseded requests.
                handler.post(() -> receiveRoute(generation, data));
            }
        };

        // Both names refer to one object, so page code using either name reaches the same
        // callbacks.
        webView.addJavascriptInterface(bridge, "CarLauncher");
        webView.addJavascriptInterface(bridge, "AndroidBridge");

        webView.setWebViewClient(new WebViewClient() {
            // Only the map asset counts as ready. Any other finished load leaves webViewReady
            // unchanged.
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if ("file:///android_asset/google_maps_dark.html".equals(url)) {
                    webViewReady = true;
                    applyMapScheme();
                    if (hasFreshFix()) sendLocationToMap(lastGpsLocation);
                    else {
                        double[] seed = getActiveCoordinates();
                        updateMapCenter(seed[0], seed[1]);
                    }
                }
            }

            // Returning true cancels the load, so inside the WebView nothing except the map asset
            // can be navigated to.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return !"file:///android_asset/google_maps_dark.html"
                        .equals(request.getUrl().toString());
            }

            // The String overload covers platforms that call the older callback, and it applies
            // the same single-URL rule.
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                return !"file:///android_asset/google_maps_dark.html"
                        .equals(url);
            }
        });

        webView.loadUrl("file:///android_asset/google_maps_dark.html");
    }

    /**
     * Called with the dashboard's map rectangle. It decides whether map mode applies, asks for the
     * WebView lazily, and sizes and shows the panel. It returns true only when the panel is
     * visible and positioned.
     */
    public static boolean place(View dashView, RectF mapArea) {
        Activity host = dashView.getContext() instanceof Activity
                ? (Activity) dashView.getContext() : null;
        if (host == null) return false;
        HereBridge bridge = instances.get(host);
        if (bridge == null) return false;
        String style = getHostFieldString(host, "style", "classic");
        // && binds tighter than ||. Map mode therefore means focus mode is off, and either
        // CenterDisplay wants the map or the style is focus with the prayer card off.
        boolean map = !FocusMode.active(host)
                && (CenterDisplay.map(host)
                || "focus".equals(style)
                && !PrayerCard.enabled(host));
        if (!map) {
            // The WebView is paused only on the visible-to-gone transition, so repeated calls do
            // not pause it again.
            if (bridge.panel.getVisibility() != View.GONE) {
                bridge.panel.setVisibility(View.GONE);
                if (bridge.webView != null) {
                    bridge.webView.onPause();
                }
            }
            return false;
        }
        // Returns false on frames before initializeMap has run. requestMap's own guard keeps these
        // repeated calls from queueing twice.
        if (bridge.webView == null) {
            bridge.requestMap();
            return false;
        }
        if (bridge.panel.getVisibility() != View.VISIBLE) {
            bridge.panel.setVisibility(View.VISIBLE);
            bridge.webView.onResume();
        }

        // Example with density 2 and mapArea 100,50 to 500,350 (400×300): inset is 6, so left=106,
        // top=56, width=388 and height=300-12-12=276. The floor of 10 keeps tiny areas positive.
        float density = host.getResources()
                .getDisplayMetrics().density;
        int inset = Math.round(density * 3f);
        int left = Math.round(mapArea.left) + inset;
        int top = Math.round(mapArea.top) + inset;
        int width = Math.max(10, Math.round(mapArea.width())
                - inset * 2);
        int height = Math.max(10, Math.round(mapArea.height())
                - inset * 2 - Math.round(density * 6f));
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams)
                        bridge.panel.getLayoutParams();
        // Layout params are reassigned only when a value changed, because setLayoutParams triggers
        // a new layout on every call.
        if (params.leftMargin != left
                || params.topMargin != top
                || params.width != width
                || params.height != height) {
            params.leftMargin = left;
            params.topMargin = top;
            params.width = width;
            params.height = height;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            bridge.panel.setLayoutParams(params);
        }
        MapExpansion.attach(dashView, bridge.panel);
        return true;
    }

    /**
     * Hides the panel at the start of a frame once map mode turns off. Unlike place, it never
     * shows the panel.
     */
    public static void beginFrame(View dashView) {
        RoadPlacement.beginFrame();
        Activity host = dashView.getContext()
                instanceof Activity
                ? (Activity) dashView.getContext()
                : null;
        if (host == null) return;
        HereBridge bridge = instances.get(host);
        if (bridge == null) return;
        String style = getHostFieldString(
                host, "style", "classic");
        boolean keepVisible = !FocusMode.active(host)
                && (CenterDisplay.map(host)
                || "focus".equals(style)
                && !PrayerCard.enabled(host));
        if (!keepVisible && bridge.panel != null
                && bridge.panel.getVisibility()
                != View.GONE) {
            bridge.panel.setVisibility(View.GONE);
            if (bridge.webView != null) {
                bridge.webView.onPause();
            }
        }
    }

    /**
     * Applies panel visibility at once after a style change instead of waiting for the next place
     * call. It does nothing before the WebView exists.
     */
    public static void onStyleChanged(Activity host) {
        HereBridge bridge = instances.get(host);
        if (bridge == null || bridge.webView == null) return;

        String style = getHostFieldString(host, "style", "classic");
        boolean isMapMode = !FocusMode.active(host)
                && (CenterDisplay.map(host)
                || "focus".equals(style)
                && !PrayerCard.enabled(host));

        if (isMapMode) {
            bridge.panel.setVisibility(View.VISIBLE);
            bridge.webView.onResume();
        } else {
            bridge.panel.setVisibility(View.GONE);
            bridge.webView.onPause();
        }
    }

    /**
     * Decides whether the speed-limit sign or banner may be drawn. Every failed check returns
     * false, and the limit must be 5–180. Example: limitKmh 0 or 181 hides the sign.
     */
    public static boolean roadVisible(View dashView) {
        if (!(dashView.getContext()
                instanceof Activity)) return false;
        Activity host =
                (Activity) dashView.getContext();
        if (!host.getSharedPreferences(
                        "mycar_pro", Context.MODE_PRIVATE)
                .getBoolean("limit_sign", true)) {
            return false;
        }
        int limit =
                getHostFieldInt(
                        host, "limitKmh", -1);
        if (limit < 5 || limit > 180) return false;

        // When the road monitor service is on, its snapshot decides. The sign shows only if the
        // snapshot is fresh and reports the same limit the host holds.
        if (RoadMonitorService.enabled(host)) {
            RoadMonitorService.Snapshot shared =
                    RoadMonitorService.latest;
            return shared.fresh()
                    && shared.limit == limit;
        }

        HereBridge bridge = instances.get(host);
        // Without the service, a fresh fix with accuracy of 20 m or better is required.
        if (bridge == null || !bridge.hasFreshFix()
                || bridge.lastGpsLocation.getAccuracy() > 20f) {
            return false;
        }

        // The host's limit match must be 0–120 s old and taken within 75 m of the current fix.
        // Example: limitAt 121 s ago hides the sign, and so does a query point 0.01° of latitude
        // away, about 1.1 km.
        try {
            long matched = ((Number)
                    MapSupport.get(host, "limitAt")).longValue();
            long age = System.currentTimeMillis() - matched;
            if (matched <= 0L || age < 0L || age > 120_000L) {
                return false;
            }
            float[] result = new float[1];
            Location.distanceBetween(
                    bridge.lastGpsLocation.getLatitude(),
                    bridge.lastGpsLocation.getLongitude(),
                    ((Number) MapSupport.get(
                            host, "limitQLat")).doubleValue(),
                    ((Number) MapSupport.get(
                            host, "limitQLon")).doubleValue(),
                    result);
            return result[0] <= 75f;
        } catch (Exception ignored) {
            return false;
        }
    }
    /**
     * Cached after the first lookup, from the class of the first dashView passed to drawBanner.
     */
    private static Method legacyBanner;

    /**
     * Invokes the host view's private drawRoadBanner only when roadVisible allows it. Exceptions
     * are swallowed, so a failed draw just skips the banner for that frame.
     */
    public static void drawBanner(
            View dashView, Canvas canvas, long now) {
        if (!roadVisible(dashView)) return;
        try {
            if (legacyBanner == null) {
                legacyBanner =
                        dashView.getClass().getDeclaredMethod(
                                "drawRoadBanner",
                                Canvas.class,
                                long.class);
                legacyBanner.setAccessible(true);
            }
            legacyBanner.invoke(
                    dashView, canvas, now);
        } catch (Exception ignored) {
        }
    }

    // نغمة تنبيه تجاوز السرعة
    private void playOverspeedChime() {
        // The ToneGenerator is created on the first chime and released in onDestroy. If
        // construction throws, toneGen stays null and the next chime tries again.
        try {
            if (toneGen == null) toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 350);
        } catch (Exception ignored) {}
    }

    /**
     * Draws a translucent border 4 dp wide, but only while the road sign is visible and the host's
     * over flag is set. If the dash field cannot be read, nothing is drawn.
     */
    private void paintAlerts(Canvas canvas) {
        boolean road;
        try {
            road = roadVisible((View) MapSupport.get(host, "dash"));
        } catch (Exception ignored) {
            return;
        }
        if (!road || !getHostFieldBoolean(host, "over", false)) return;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(4f));
        paint.setColor(0x88FF2A4B);
        canvas.drawRect(0f, 0f,
                canvas.getWidth(), canvas.getHeight(), paint);
    }

    /**
     * Entry gate for every location the host receives. The filters run in a fixed order: QA pause,
     * coordinate sanity, the fix policy, then GPS priority. Only after all of them pass are speed
     * and bearing adjusted, the copy stored and the map updated. Returns true when the fix was
     * taken.
     */
    public static boolean acceptLocation(
            Activity activity, Location location) {
        HereBridge bridge =
                instances.get(activity);
        if (bridge == null
                || location == null) {
            return false;
        }
        // While QA has GPS paused, any fix without the synthetic flag, including real GPS, is
        // dropped.
        if (bridge.qaGpsPaused
                && (location.getExtras() == null
                || !location.getExtras()
                .getBoolean(
                        "mycar_synthetic_qa",
                        false))) {
            return false;
        }
        double latitude =
                location.getLatitude();
        double longitude =
                location.getLongitude();
        // Rejects non-finite or out-of-range values and exactly (0,0).
        if (!Double.isFinite(latitude)
                || !Double.isFinite(
                longitude)
                || latitude < -90d
                || latitude > 90d
                || longitude < -180d
                || longitude > 180d
                || latitude == 0d
                && longitude == 0d) {
            return false;
        }
        // Age comes from the monotonic elapsed-realtime clock, so wall-clock changes do not affect
        // it. Example: a fix stamped 3 s before now gives ageMs=3000.
        long nanos =
                location
                        .getElapsedRealtimeNanos();
        long ageMs =
                (SystemClock
                        .elapsedRealtimeNanos()
                        - nanos) / 1_000_000L;
        if (!bridge.fixes.accept(
                location.getProvider(),
                nanos, ageMs,
                location.hasAccuracy(),
                location.getAccuracy())) {
            return false;
        }
        // A non-GPS fix is dropped while a fresh GPS fix is held, so coarser positions cannot
        // replace a GPS one.
        if (!LocationManager
                .GPS_PROVIDER.equals(
                        location.getProvider())
                && bridge.hasFreshFix()
                && LocationManager
                .GPS_PROVIDER.equals(
                        bridge.lastGpsLocation
                                .getProvider())) {
            return false;
        }
        // A real GPS fix turns off demo and simulation, both in the host fields and in the stored
        // preference.
        if (LocationManager.GPS_PROVIDER
                .equals(location.getProvider())) {
            setHostField(
                    activity, "demo", false);
            setHostField(
                    activity,
                    "simActive", false);
            SharedPreferences prefs =
                    activity
                            .getSharedPreferences(
                                    "mycar_pro",
                                    Context
                                            .MODE_PRIVATE);
            if (prefs.getBoolean(
                    "demo", false)) {
                prefs.edit()
                        .putBoolean(
                                "demo", false)
                        .apply();
            }
            // Speed is replaced with SatelliteSpeed's km/h value converted to m/s, so 72 km/h
            // becomes 20 m/s. NaN removes speed entirely, and speedText then shows a dash.
            float satelliteSpeed =
                    SatelliteSpeed.kmh(
                            location);
            if (Float.isNaN(
                    satelliteSpeed)) {
                bridge.speedAvailable =
                        false;
                location.removeSpeed();
            } else {
                bridge.speedAvailable =
                        true;
                location.setSpeed(
                        satelliteSpeed
                                / 3.6f);
                bridge.speedFixAt =
                        SystemClock
                                .elapsedRealtime();
            }
        }
        TripTrackingService
                .acceptDashboard(
                        activity,
                        location);
        // A reported bearing is used if it is nonzero, or if the fix is moving at 2.5 km/h or
        // more. An exact 0° while stopped is treated as no heading.
        if (location.hasBearing()
                && (Math.abs(
                location.getBearing())
                > 0.01f
                || location.hasSpeed()
                && location.getSpeed() * 3.6f
                >= 2.5f)) {
            bridge.lastValidBearing =
                    (float)
                            DriveCameraPolicy
                                    .normalize(
                                            location
                                                    .getBearing());
        } else if (
                bridge.lastGpsLocation
                        != null) {
            // Otherwise the heading is derived from the displacement since the previous fix.
            // movement[1] receives the initial bearing from distanceBetween.
            float[] movement =
                    new float[2];
            Location.distanceBetween(
                    bridge.lastGpsLocation
                            .getLatitude(),
                    bridge.lastGpsLocation
                            .getLongitude(),
                    location.getLatitude(),
                    location
                            .getLongitude(),
                    movement);
            // Only moves of 1.8–500 m change the heading; outside that band the previous heading
            // stays. The derived heading is written back into the fix so the map receives it.
            if (movement[0] >= 1.8f
                    && movement[0] < 500f) {
                bridge.lastValidBearing =
                        (float)
                                DriveCameraPolicy
                                        .interpolateHeading(
                                                bridge
                                                        .lastValidBearing,
                                                movement[1],
                                                0.70);
                location.setBearing(
                        bridge.lastValidBearing);
            }
        }

        // A copy is stored because the caller owns the Location object. Setting locationWasFresh
        // lets the next stale check send setLocationAvailable(false).
        bridge.lastGpsLocation =
                new Location(location);
        MapLastFix.remember(
                bridge.host,
                bridge.lastGpsLocation);
        bridge.locationWasFresh = true;
        // Before the page is ready, the fix is only stored. onMapReady or onPageFinished sends
        // lastGpsLocation once the page loads.
        if (bridge.webViewReady) {
            bridge.sendLocationToMap(location);
        }
        MapSupport.refreshWeather(
                activity, false);
        return true;
    }

    /**
     * After 350 ms, if the host is still resumed, this requests GPS updates every 1 s with no
     * distance filter, using the Activity as listener. A host that is not a LocationListener, or a
     * missing permission, throws, and the exception is swallowed.
     */
    public static void prioritizeGps(
            Activity activity) {
        HereBridge bridge =
                instances.get(activity);
        if (bridge == null) return;
        bridge.handler.postDelayed(() -> {
            if (bridge.destroyed
                    || !getHostFieldBoolean(
                    activity, "resumed", false)) {
                return;
            }
            try {
                android.location.LocationManager
                        manager =
                        (android.location
                                .LocationManager)
                                activity
                                        .getSystemService(
                                                Context
                                                        .LOCATION_SERVICE);
                if (manager
                        .isProviderEnabled(
                                LocationManager
                                        .GPS_PROVIDER)) {
                    manager
                            .requestLocationUpdates(
                                    LocationManager
                                            .GPS_PROVIDER,
                                    1_000L,
                                    0f,
                                    (android.location
                                            .LocationListener)
                                            activity);
                }
            } catch (Exception ignored) {
            }
        }, 350L);
    }

    /**
     * Returns true when this method settled the limit state. That happens when the service is on,
     * or when precise GPS is lacking and the limit is cleared. False means neither case applied
     * and the host fields were left as they were.
     */
    public static boolean updateRoadLimit(
            Activity activity) {
        HereBridge bridge =
                instances.get(activity);
        if (RoadMonitorService.enabled(
                activity)) {
            RoadMonitorService.Snapshot
                    shared =
                    RoadMonitorService.latest;
            // A fresh snapshot with limit 0 matches neither branch below, so the host keeps its
            // current values.
            int limit =
                    shared.fresh()
                            ? shared.limit
                            : -1;
            if (limit > 0) {
                // applyDetectedRoad is invoked reflectively, and only when the limit or road name
                // actually changed.
                if (getHostFieldInt(
                        activity,
                        "limitKmh", -1)
                        != limit
                        || !shared.road.equals(
                        getHostFieldString(
                                activity,
                                "currentRoadName",
                                ""))) {
                    try {
                        Method method =
                                activity.getClass()
                                        .getDeclaredMethod(
                                                "applyDetectedRoad",
                                                int.class,
                                                String.class);
                        method.setAccessible(
                                true);
                        method.invoke(
                                activity,
                                limit,
                                shared.road);
                    } catch (Exception ignored) {
                    }
                }
            } else if (limit < 0) {
                setHostField(
                        activity,
                        "limitKmh", -1);
                setHostField(
                        activity,
                        "over", false);
            }
            return true;
        }
        // Accuracy worse than 20 m counts as not fresh here, even if hasFreshFix passes.
        boolean gpsFresh =
                bridge != null
                        && bridge
                        .hasFreshFix()
                        && !(bridge
                        .lastGpsLocation
                        .getAccuracy()
                        > 20f);
        if (!gpsFresh) {
            setHostField(
                    activity,
                    "limitKmh", -1);
            setHostField(
                    activity,
                    "over", false);
            return true;
        }
        return false;
    }

    /**
     * Sends at most the first 15 items, in the order given, as name/lat/lon JSON. The typeof guard
     * makes the call a no-op if the page defines no showNearbyPlaces.
     */
    private void pushNearbyPlaces(List<PoiItem> results) {
        if (webView == null || !webViewReady) return;
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < Math.min(15, results.size()); i++) {
                PoiItem p = results.get(i);
                array.put(new JSONObject().put("name", p.name).put("lat", p.lat).put("lon", p.lon));
            }
            webView.evaluateJavascript("if(typeof showNearbyPlaces==='function')showNearbyPlaces(" + array + ");", null);
        } catch (Exception ignored) {}
    }

    /**
     * Stricter than hasFreshFix: the provider must be gps and accuracy must be 25 m or better.
     */
    public static boolean hasCurrentGps(Activity activity) {
        HereBridge bridge = instances.get(activity);
        return bridge != null && bridge.hasFreshFix()
                && LocationManager.GPS_PROVIDER.equals(bridge.lastGpsLocation.getProvider())
                && bridge.lastGpsLocation.getAccuracy() <= 25f;
    }

    /**
     * Returns null without a fresh fix. A new array is returned each time.
     */
    public static double[] weatherCoordinates(Activity activity) {
        HereBridge bridge = instances.get(activity);
        if (bridge == null || !bridge.hasFreshFix()) return null;
        return new double[] {
                bridge.lastGpsLocation.getLatitude(),
                bridge.lastGpsLocation.getLongitude()
        };
    }

    /**
     * A vehicle speed source always wins. Without one, if GPS speed is allowed, it is shown only
     * within 4 s of the last speed-bearing fix. Example: 5 s after that fix, the readout becomes
     * "—".
     */
    public static String speedText(View dashboard, int displayedKmh) {
        if (!Float.isNaN(DrivingSpeed.vehicle(
                dashboard.getContext()))) {
            return String.valueOf(displayedKmh);
        }
        Context visualContext = dashboard.getContext();
        if (!DrivingSpeed.gpsAllowed(visualContext)) {
            return "—";
        }
        // When the context is not an Activity, the lookup uses a null key, which WeakHashMap
        // accepts, and it finds no bridge, so the readout is a dash.
        Activity host = visualContext instanceof Activity
                ? (Activity) dashboard.getContext() : null;
        HereBridge bridge = instances.get(host);
        boolean trusted = bridge != null && bridge.speedAvailable
                && SystemClock.elapsedRealtime()
                - bridge.speedFixAt <= 4_000L;
        return trusted ? String.valueOf(displayedKmh) : "—";
    }

    /**
     * Accepts a road match only if its point lies within 40 m of a fresh fix whose accuracy is 20
     * m or better.
     */
    public static boolean acceptLegacyRoad(
            Activity activity,
            double latitude,
            double longitude) {
        HereBridge bridge = instances.get(activity);
        if (bridge == null || !bridge.hasFreshFix()
                || bridge.lastGpsLocation.getAccuracy() > 20f) {
            return false;
        }
        float[] distance = new float[1];
        Location.distanceBetween(
                latitude, longitude,
                bridge.lastGpsLocation.getLatitude(),
                bridge.lastGpsLocation.getLongitude(), distance);
        return distance[0] <= 40f;
    }

    /**
     * Scripted test dispatcher keyed on the qa_action extra. It returns at once in builds without
     * the debuggable flag. AudioCenter gets the first chance at the intent. Most branches write
     * JSON or PNG results to app-private files.
     */
    public static void qa(
            Activity host, Intent intent) {
        if (intent == null || (host
                .getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        HereBridge bridge = instances.get(host);
        if (bridge == null) return;
        if (AudioCenter.qa(host, intent)) {
            return;
        }
        String action = intent.getStringExtra(
                "qa_action");
        // Stores the optional baseline before VehicleQa compares against it.
        if ("vehicle_requests_check".equals(action)) {
            String baseline =
                    intent.getStringExtra("base");
            if (baseline != null) {
                host.getSharedPreferences(
                        "mycar_qa",
                        Context.MODE_PRIVATE)
                        .edit().putString(
                                "vehicle_base_v2",
                                baseline).apply();
            }
            VehicleQa.review(host, true);
            return;
        }
        // Theme, brand and control checks are all delegated to ThemeQa.
        if ("road_pack_check".equals(action)
                || "controls_check".equals(action)
                || "dock_open_check".equals(action)
                || "large_wallpaper_check".equals(
                action)
                || "brand_check".equals(action)
                || "theme_apply".equals(action)
                || "theme_pack_check".equals(action)) {
            ThemeQa.run(host, intent);
            return;
        }
        // Limit and speed are parsed from string extras when given as strings, otherwise read as
        // typed extras. The defaults are 80 and 110.
        if ("test_speed_alert".equals(action)) {
            int limit;
            float speed;
            try {
                limit = intent.getStringExtra("test_limit") != null
                        ? Integer.parseInt(intent.getStringExtra("test_limit"))
                        : intent.getIntExtra("test_limit", 80);
            } catch (Exception e) {
                try {
                    limit = Integer.parseInt(intent.getStringExtra("test_limit"));
                } catch (Exception ignored) {
                    limit = 80;
                }
            }

            try {
                speed = intent.getStringExtra("test_speed") != null
                        ? Float.parseFloat(intent.getStringExtra("test_speed"))
                        : intent.getFloatExtra("test_speed", 110f);
            } catch (Exception e) {
                try {
                    speed = Float.parseFloat(intent.getStringExtra("test_speed"));
                } catch (Exception ignored) {
                    speed = 110f;
                }
            }

            // Forces demo mode on a fixed road name with over=true. The chime plays and the dash
            // is invalidated, so the overspeed state draws on the next frame.
            setHostField(host, "demo", true);
            setHostField(host, "demoTargetKmh", speed);
            setHostField(host, "dispKmh", speed);
            setHostField(host, "speedKmh", speed);
            setHostField(host, "limitKmh", limit);
            setHostField(host, "currentRoadName", "طريق الملك فهد");
            setHostField(host, "over", true);

            // تشغيل نغمة التنبيه وإعادة رسم اللوحة
            bridge.playOverspeedChime();

            // Reads the host's private dash field. postInvalidate works from any thread.
            try {
                java.lang.reflect.Field dashField = host.getClass().getDeclaredField("dash");
                dashField.setAccessible(true);
                View dash = (View) dashField.get(host);
                if (dash != null) dash.postInvalidate();
            } catch (Exception ignored) {}
            return;
        }

        if ("open_search".equals(action)) {
            bridge.showSmartSearchDialog();
            return;
        }

        // Defaults to the riyadh coordinate. selectDestination silently ignores points outside its
        // latitude and longitude box and calls made before the page is ready.
        if ("set_route".equals(action)) {
            String name = intent.getStringExtra("name");
            double lat = qaCoordinate(intent, "lat", 24.7136);
            double lon = qaCoordinate(intent, "lon", 46.6753);
            bridge.selectDestination(
                    name == null ? "الوجهة" : name,
                    lat,
                    lon,
                    "طريق الملك فهد",
                    100);
            return;
        }
        // StyledCards.errors is reset first so its count starts from this change. The value
        // "__remove__" deletes a string key. remove_key only deletes the two boolean keys.
        if ("card_style_test".equals(action)) {
            StyledCards.errors = 0;
            SharedPreferences.Editor editor = host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).edit();
            String[] keys = {"clock_style", "weather_style", "clock_digits", "clock_scale", "clock_zone"};
            for (String key : keys) {
                if (intent.hasExtra(key)) {
                    String value = intent.getStringExtra(key);
                    if ("__remove__".equals(value)) editor.remove(key);
                    else editor.putString(key, value);
                }
            }
            String[] booleans = {"clock_seconds", "show_date"};
            for (String key : booleans) {
                if (intent.hasExtra(key)) editor.putBoolean(key, intent.getBooleanExtra(key, false));
            }
            if (intent.hasExtra("remove_key")) {
                String key = intent.getStringExtra("remove_key");
                if ("clock_seconds".equals(key) || "show_date".equals(key)) editor.remove(key);
            }
            editor.apply();
            StyledCards.invalidate();
            return;
        }
        // Paired with the synthetic-flag check in acceptLocation. Resuming also re-requests GPS
        // updates.
        if ("pause_gps_qa".equals(action)) { bridge.qaGpsPaused = true; return; }
        if ("resume_gps_qa".equals(action)) {
            bridge.qaGpsPaused = false;
            prioritizeGps(host);
            return;
        }
        if ("card_styles".equals(action)) {
            CardStyleSettings.open(host);
            return;
        }
        // Records speedKmh before and after a reflective setInteractiveSpeed(260) call, plus the
        // demo flag, in interactive-qa.json.
        if ("test_interactive_disabled".equals(
                action)) {
            try {
                float before =
                        getHostFieldFloat(host,
                                "speedKmh", 0f);
                host.getClass()
                        .getDeclaredMethod(
                                "setInteractiveSpeed",
                                float.class)
                        .invoke(host, 260f);
                JSONObject result =
                        new JSONObject()
                                .put("before", before)
                                .put("after",
                                        getHostFieldFloat(
                                                host,
                                                "speedKmh",
                                                0f))
                                .put("demo",
                                        getHostFieldBoolean(
                                                host,
                                                "demo",
                                                true));
                try (FileOutputStream file =
                             host.openFileOutput(
                                     "interactive-qa.json",
                                     Context
                                             .MODE_PRIVATE)) {
                    file.write(result.toString()
                            .getBytes(
                                    StandardCharsets
                                            .UTF_8));
                }
            } catch (Exception ignored) {
            }
            return;
        }
        if ("vehicle_review".equals(action)) {
            VehicleQa.review(
                    host,
                    intent.getBooleanExtra(
                            "download",
                            false));
            return;
        }
        // Applies style and card visibility, renders the dash into a PNG, and writes a JSON
        // snapshot of dashboard, weather, trip and layout state. Private fields carBmp and hits,
        // with their r and id, are read by reflection.
        if ("render_layout".equals(action)) {
            String style = intent.getStringExtra("style");
            if (style != null) setHostField(host, "style", style);
            setHostField(host, "showWeather", intent.getBooleanExtra("weather", true));
            setHostField(host, "showDriving", intent.getBooleanExtra("driving", true));
            onStyleChanged(host);
            // The 300 ms delay lets pending layout and invalidation from onStyleChanged run before
            // the capture.
            bridge.handler.postDelayed(() -> {
                try {
                    java.lang.reflect.Field dashField = host.getClass().getDeclaredField("dash");
                    dashField.setAccessible(true);
                    View dash = (View) dashField.get(host);
                    Bitmap bitmap = Bitmap.createBitmap(dash.getWidth(), dash.getHeight(), Bitmap.Config.ARGB_8888);
                    dash.draw(new Canvas(bitmap));
                    try (FileOutputStream file = host.openFileOutput("dashboard-render.png", Context.MODE_PRIVATE)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                    }
                    bitmap.recycle();
                    JSONObject result = new JSONObject()
                            .put("width", dash.getWidth())
                            .put("height", dash.getHeight())
                            .put("mode", getHostFieldString(host, "style", ""));
                    Object weather = MapSupport.get(host, "weather");
                    result.put("weatherAvailable", weather != null)
                            .put("weatherNetworkOnline", WeatherNetwork.online(host))
                            .put("weatherVisible", weather != null && WeatherNetwork.online(host));
                    if (weather != null) result.put("temperature", MapSupport.get(weather, "tempC"));
                    result.put("vehicle", VehicleSupport.asset(host));
                    result.put("weatherLoading", getHostFieldBoolean(host, "weatherLoading", false));
                    SharedPreferences prefs = host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
                    result.put("clockStyle", prefs.getString("clock_style", "native"))
                            .put("weatherStyle", prefs.getString("weather_style", "native"))
                            .put("speedReadout", speedText(dash,
                                    Math.round(getHostFieldFloat(host, "dispKmh", 0f))));
                    result.put("roadSignVisible", roadVisible(dash))
                            .put("roadLimit", getHostFieldInt(host, "limitKmh", -1))
                            .put("roadPhase", ReadyRoad.phase(dash))
                            .put("speedLineSweep", SpeedLine.lastSweep)
                            .put("gpsControlState", LocationControls.state(host))
                            .put("readyActive", ReadyThemes.active(host))
                            .put("readyTheme", host.getSharedPreferences(
                                    "mycar_pro", Context.MODE_PRIVATE)
                                    .getString("ready_theme", "emerald"))
                            .put("tripMetres", TripSession.metres)
                            .put("tripDrivingMillis", TripSession.drivingMillis)
                            .put("tripLoaded", TripSession.loaded)
                            .put("cardErrors", StyledCards.errors)
                            .put("layoutErrors", DashboardLayout.errors)
                            .put("playerTop", DashboardLayout.player(dash).top)
                            .put("playerBottom", DashboardLayout.player(dash).bottom)
                            .put("targetSpeedKmh", getHostFieldFloat(host, "speedKmh", 0f))
                            .put("displaySpeedKmh", getHostFieldFloat(host, "dispKmh", 0f))
                            .put("gpsLive", getHostFieldBoolean(host, "gpsLive", false))
                            .put("demo", getHostFieldBoolean(host, "demo", false))
                            .put("clockZone", MapSupport.selectedCalendar(host).getTimeZone().getID())
                            .put("latinDigits", StyledCards.digits("١٢:٣٤", false))
                            .put("arabicDigits", StyledCards.digits("12:34", true));
                    // Compares a freshly decoded expected vehicle bitmap with the dash's bitmap
                    // using sameAs. The decoded copy is recycled only when VehiclePacks.local
                    // returns null for the asset.
                    java.lang.reflect.Field carField = dash.getClass().getDeclaredField("carBmp");
                    carField.setAccessible(true);
                    Bitmap expectedCar = decodeDashboardAsset(host, VehicleSupport.asset(host));
                    result.put("vehicleArtworkMatches", expectedCar != null
                            && expectedCar.sameAs((Bitmap) carField.get(dash)));
                    if (expectedCar != null && VehiclePacks.local(host,
                            VehicleSupport.asset(host)) == null) expectedCar.recycle();
                    // Each entry in targets is [left, top, right, bottom] of one touch target, and
                    // targetIds holds its id at the same index.
                    JSONArray targets = new JSONArray();
                    JSONArray targetIds = new JSONArray();
                    java.lang.reflect.Field hitsField = dash.getClass().getDeclaredField("hits");
                    hitsField.setAccessible(true);
                    for (Object hit : (List<?>) hitsField.get(dash)) {
                        java.lang.reflect.Field rectField = hit.getClass().getDeclaredField("r");
                        rectField.setAccessible(true);
                        RectF rect = (RectF) rectField.get(hit);
                        targets.put(new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom));
                        java.lang.reflect.Field idField = hit.getClass().getDeclaredField("id");
                        idField.setAccessible(true);
                        targetIds.put(idField.getInt(hit));
                    }
                    result.put("targets", targets).put("targetIds", targetIds);
                    try (FileOutputStream file = host.openFileOutput("dashboard-render.json", Context.MODE_PRIVATE)) {
                        file.write(result.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Log.e("MyCarReviewQa", "render", e);
                }
            }, 300L);
            return;
        }
        // Saves the city, reloads the host preferences through loadPrefs, and forces a weather
        // refresh. 400 ms later it writes the weather point and weather state to city-state.json.
        if ("city_test".equals(action)) {
            String city = intent.getStringExtra("city");
            if (city != null) {
                host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                        .edit().putString("city", city).apply();
                try {
                    Method loadPrefs = host.getClass().getDeclaredMethod("loadPrefs");
                    loadPrefs.setAccessible(true);
                    loadPrefs.invoke(host);
                } catch (Exception ignored) {}
                MapSupport.refreshWeather(host, true);
            }
            bridge.handler.postDelayed(() -> {
                try {
                    JSONObject result = new JSONObject();
                    double[] weatherPoint = MapSupport.weatherPoint(host);
                    result.put("city", MapSupport.get(host, "cityPref"))
                            .put("latitude", weatherPoint[0])
                            .put("longitude", weatherPoint[1]);
                    Object weather = MapSupport.get(host, "weather");
                    result.put("weather", weather != null);
                    if (weather != null) result.put("temperature", MapSupport.get(weather, "tempC"));
                    result.put("phoneCandidates", PhoneSupport.launchers(host).size());
                    try (FileOutputStream file = host.openFileOutput("city-state.json", Context.MODE_PRIVATE)) {
                        file.write(result.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Log.e("MyCarReviewQa", "city", e);
                }
            }, 400L);
            return;
        }
        if ("phone_test".equals(action)) {
            if (intent.getBooleanExtra("picker", false)) PhoneSupport.choose(host);
            else PhoneSupport.open(host);
            return;
        }
        // Bitmap size comes from the decor view. Every path recycles the bitmap, including a
        // failed copy.
        if ("capture_screen".equals(action)) {
            bridge.handler.postDelayed(() -> {
                try {
                    View decor = host.getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    // On API 26+, PixelCopy reads the window's rendered surface and calls back on
                    // the main handler. Older releases draw the decor view into the bitmap
                    // instead.
                    if (Build.VERSION.SDK_INT >= 26) {
                        PixelCopy.request(host.getWindow(), bitmap, result -> {
                            if (result == PixelCopy.SUCCESS) {
                                try (FileOutputStream file = host.openFileOutput("screen-render.png", Context.MODE_PRIVATE)) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                                } catch (Exception ignored) {} finally {
                                    bitmap.recycle();
                                }
                            } else bitmap.recycle();
                        }, bridge.handler);
                    } else {
                        decor.draw(new Canvas(bitmap));
                        try (FileOutputStream file = host.openFileOutput("screen-render.png", Context.MODE_PRIVATE)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                        }
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    Log.e("MyCarReviewQa", "capture", e);
                }
            }, 300L);
            return;
        }
        // The search runs on the worker thread, away from the main thread. The results and the
        // query origin are written to search-state.json.
        if ("search_test".equals(action)) {
            String query = intent.getStringExtra("query");
            double latitude = qaCoordinate(intent, "latitude", 24.7136);
            double longitude = qaCoordinate(intent, "longitude", 46.6753);
            bridge.worker.execute(() -> {
                try {
                    List<Object> results = MapSupport.search(query, false, latitude, longitude);
                    JSONArray array = new JSONArray();
                    for (Object result : results) {
                        JSONObject item = new JSONObject()
                                .put("name", MapSupport.get(result, "name"))
                                .put("latitude", MapSupport.get(result, "lat"))
                                .put("longitude", MapSupport.get(result, "lon"))
                                .put("km", MapSupport.distance(latitude, longitude,
                                        ((Number) MapSupport.get(result, "lat")).doubleValue(),
                                        ((Number) MapSupport.get(result, "lon")).doubleValue()) / 1000.0);
                        array.put(item);
                    }
                    JSONObject output = new JSONObject()
                            .put("query", query)
                            .put("latitude", latitude)
                            .put("longitude", longitude)
                            .put("results", array);
                    try (FileOutputStream file = host.openFileOutput("search-state.json", Context.MODE_PRIVATE)) {
                        file.write(output.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Log.e("MyCarReviewQa", "search", e);
                }
            });
            return;
        }
        // Saves the host state, then runs ten cases that each break one condition of roadVisible.
        // Sign and banner are drawn into an offscreen bitmap and their non-transparent pixels
        // counted. Everything is restored in finally, and the results go to road-visibility.json.
        if ("road_visibility_test".equals(
                action)) {
            try {
                View dashboard =
                        (View) MapSupport.get(
                                host, "dash");
                Object originalCanvas =
                        MapSupport.get(
                                dashboard,
                                "canvas");
                Location originalLocation =
                        bridge.lastGpsLocation;
                long originalAt =
                        ((Number)
                                MapSupport.get(
                                        host,
                                        "limitAt"))
                                .longValue();
                double originalLat =
                        ((Number)
                                MapSupport.get(
                                        host,
                                        "limitQLat"))
                                .doubleValue();
                double originalLon =
                        ((Number)
                                MapSupport.get(
                                        host,
                                        "limitQLon"))
                                .doubleValue();
                int originalLimit =
                        getHostFieldInt(
                                host,
                                "limitKmh", -1);
                boolean originalOver =
                        getHostFieldBoolean(
                                host,
                                "over", false);
                SharedPreferences prefs =
                        host.getSharedPreferences(
                                "mycar_pro",
                                Context
                                        .MODE_PRIVATE);
                boolean originalSign =
                        prefs.getBoolean(
                                "limit_sign",
                                true);
                boolean originalBackground =
                        prefs.getBoolean(
                                "road_background",
                                false);
                JSONArray cases =
                        new JSONArray();
                // known is the baseline that should pass. Each other name breaks exactly one
                // requirement that roadVisible or the drawing code checks.
                String[] states = {
                        "known", "missing", "zero",
                        "invalid", "stale",
                        "imprecise", "no_gps",
                        "disabled", "expired_road",
                        "different_road"
                };
                try {
                    for (String state : states) {
                        Location item =
                                new Location("gps");
                        // Baseline: accuracy 5 m, age 0, limit 80, limitAt now, query point equal
                        // to the fix. imprecise uses 50 m (over 20), stale is 20 s old (over 15),
                        // expired_road is 121 s (over 120), and different_road moves 0.01° north.
                        item.setLatitude(24.7136);
                        item.setLongitude(46.6753);
                        item.setAccuracy(
                                state.equals(
                                        "imprecise")
                                        ? 50f
                                        : 5f);
                        item.setElapsedRealtimeNanos(
                                SystemClock
                                        .elapsedRealtimeNanos()
                                        - (
                                        state.equals(
                                                "stale")
                                                ? 20_000_000_000L
                                                : 0L));
                        // no_gps removes the fix so hasFreshFix fails.
                        bridge.lastGpsLocation =
                                state.equals(
                                        "no_gps")
                                        ? null
                                        : item;
                        prefs.edit()
                                .putBoolean(
                                        "road_background",
                                        false)
                                .putBoolean(
                                        "limit_sign",
                                        !state.equals(
                                                "disabled"))
                                .apply();
                        setHostField(
                                host,
                                "limitKmh",
                                state.equals(
                                        "missing")
                                        ? -1
                                        : state.equals(
                                        "zero")
                                        ? 0
                                        : state.equals(
                                        "invalid")
                                        ? 181
                                        : 80);
                        setHostField(
                                host,
                                "over", true);
                        setHostField(
                                host,
                                "limitAt",
                                System.currentTimeMillis()
                                        - (
                                        state.equals(
                                                "expired_road")
                                                ? 121_000
                                                : 0));
                        setHostField(
                                host,
                                "limitQLat",
                                state.equals(
                                        "different_road")
                                        ? 24.7236
                                        : 24.7136);
                        setHostField(
                                host,
                                "limitQLon",
                                46.6753);

                        android.graphics.Bitmap
                                target =
                                android.graphics
                                        .Bitmap
                                        .createBitmap(
                                                dashboard
                                                        .getWidth(),
                                                dashboard
                                                        .getHeight(),
                                                android.graphics
                                                        .Bitmap
                                                        .Config
                                                        .ARGB_8888);
                        android.graphics.Canvas
                                drawTarget =
                                new android
                                        .graphics
                                        .Canvas(
                                        target);
                        // The dashboard's canvas field is swapped for the offscreen canvas, so
                        // limitSignAt draws into the test bitmap. The original canvas is restored
                        // in finally.
                        setHostField(
                                dashboard,
                                "canvas",
                                drawTarget);
                        DashboardLayout
                                .invoke(
                                        dashboard,
                                        "limitSignAt",
                                        new Class[]{
                                                float.class,
                                                float.class,
                                                float.class,
                                                long.class
                                        },
                                        200f,
                                        200f,
                                        45f,
                                        SystemClock
                                                .uptimeMillis());
                        // The pixel buffer is sized once per case and reused for the banner count.
                        int[] pixels =
                                new int[
                                        target
                                                .getWidth()
                                                *
                                                target
                                                        .getHeight()];
                        target.getPixels(
                                pixels, 0,
                                target
                                        .getWidth(),
                                0, 0,
                                target
                                        .getWidth(),
                                target
                                        .getHeight());
                        int signPixels = 0;
                        for (int pixel : pixels) {
                            // Counts pixels whose alpha byte is nonzero, meaning anything drawn
                            // onto the transparent bitmap.
                            if ((pixel >>> 24)
                                    != 0) {
                                signPixels++;
                            }
                        }

                        // Cleared so the banner count excludes sign pixels.
                        target.eraseColor(0);
                        DashboardLayout
                                .invoke(
                                        dashboard,
                                        "drawRoadBanner",
                                        new Class[]{
                                                android.graphics
                                                        .Canvas
                                                        .class,
                                                long.class
                                        },
                                        drawTarget,
                                        SystemClock
                                                .uptimeMillis());
                        target.getPixels(
                                pixels, 0,
                                target
                                        .getWidth(),
                                0, 0,
                                target
                                        .getWidth(),
                                target
                                        .getHeight());
                        int bannerPixels = 0;
                        for (int pixel : pixels) {
                            if ((pixel >>> 24)
                                    != 0) {
                                bannerPixels++;
                            }
                        }

                        cases.put(
                                new JSONObject()
                                        .put(
                                                "case",
                                                state)
                                        .put(
                                                "visible",
                                                roadVisible(
                                                        dashboard))
                                        .put(
                                                "signPixels",
                                                signPixels)
                                        .put(
                                                "bannerPixels",
                                                bannerPixels));
                        target.recycle();
                    }
                } finally {
                    // Runs even if a case throws, so host state, canvas and preferences go back to
                    // their values from before the test.
                    bridge.lastGpsLocation =
                            originalLocation;
                    setHostField(
                            host,
                            "limitAt",
                            originalAt);
                    setHostField(
                            host,
                            "limitQLat",
                            originalLat);
                    setHostField(
                            host,
                            "limitQLon",
                            originalLon);
                    setHostField(
                            host,
                            "limitKmh",
                            originalLimit);
                    setHostField(
                            host,
                            "over",
                            originalOver);
                    setHostField(
                            dashboard,
                            "canvas",
                            originalCanvas);
                    prefs.edit()
                            .putBoolean(
                                    "limit_sign",
                                    originalSign)
                            .putBoolean(
                                    "road_background",
                                    originalBackground)
                            .apply();
                }
                try (FileOutputStream file =
                             host.openFileOutput(
                                     "road-visibility.json",
                                     Context
                                             .MODE_PRIVATE)) {
                    file.write(cases.toString().getBytes(
                            StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.e("MyCarReviewQa", "road visibility", e);
            }
            return;
        }

        // Persists the current trip session on demand.
        if ("trip_save_test".equals(action)) {
            TripSession.save();
            return;
        }

        // Toggles simulated offline weather. reload also empties the forecast and prayer caches
        // and their attempt records.
        if ("offline_switch".equals(action)) {
            WeatherNetwork.offlineQa = intent.getBooleanExtra("offline", false);
            if (intent.getBooleanExtra("reload", false)) {
                OfflineForecast.records.clear(); OfflineForecast.attempts.clear();
                PrayerCard.calendars.clear(); PrayerCard.attempted.clear();
            }
            return;
        }
        // Refreshes the offline forecast, then reports its status, row count, source and fetch
        // time. It also reports whether a row covers now plus the hours extra, and the number of
        // cached prayer days.
        if ("offline_review".equals(action)) {
            OfflineForecast.refresh(host, intent.getBooleanExtra("force", false));
            try {
                JSONObject result = new JSONObject();
                double[] weatherPoint = MapSupport.weatherPoint(host);
                result.put("latitude", weatherPoint[0])
                        .put("longitude", weatherPoint[1])
                        .put("city", MapSupport.get(host, "cityPref"))
                        .put("weather", MapSupport.get(host, "weather") != null)
                        .put("weatherStatus", OfflineForecast.status(host));
                Object weather = MapSupport.get(host, "weather");
                if (weather != null) result.put("temperature", MapSupport.get(weather, "tempC"));
                String forecastKey = OfflineForecast.key(weatherPoint[0], weatherPoint[1]);
                JSONObject record = OfflineForecast.records.get(forecastKey);
                if (record != null) {
                    result.put("forecastHours", record.getJSONArray("rows").length());
                    // Example: hours=3 probes now + 10,800,000 ms.
                    JSONArray row = OfflineForecast.rowAt(record,
                            System.currentTimeMillis() + intent.getLongExtra("hours", 0L) * 3_600_000L);
                    result.put("probeAvailable", row != null);
                    if (row != null) result.put("probeTime", row.getLong(0));
                    result.put("source", record.getString("source")).put("fetched", record.getLong("fetched"));
                }
                java.util.Calendar calendar = PrayerCard.calendar(host);
                JSONArray prayerDays = PrayerCard.calendars.get(PrayerCard.identity(weatherPoint, calendar));
                result.put("prayerDays", prayerDays == null ? 0 : prayerDays.length());
                result.put("brand", host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                        .getString("brand", ""));
                try (FileOutputStream file = host.openFileOutput("offline-review.json", Context.MODE_PRIVATE)) {
                    file.write(result.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.e("MyCarReviewQa", "offline", e);
            }
            return;
        }
        // Fetches and parses a forecast for the riyadh coordinate. The parsed temperature, day and
        // code go to weather-web-qa.json.
        if ("weather_web_test".equals(action)) {
            WeatherTransport.request(host, WeatherForecast.url(24.7136, 46.6753), body -> {
                try {
                    Object reading = WeatherForecast.parse(body, System.currentTimeMillis());
                    JSONObject result = new JSONObject()
                            .put("temperature", MapSupport.get(reading, "tempC"))
                            .put("day", MapSupport.get(reading, "day"))
                            .put("code", MapSupport.get(reading, "code"));
                    try (FileOutputStream file = host.openFileOutput("weather-web-qa.json", Context.MODE_PRIVATE)) {
                        file.write(result.toString().getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    Log.e("MyCarReviewQa", "weather", e);
                }
            });
            return;
        }
        if ("vehicle_picker".equals(action)) {
            VehicleSupport.companies(host);
            return;
        }
        // Builds a synthetic gps fix, flagged so it passes a QA pause, and feeds it through the
        // host's own onLocationChanged so the full host path runs. It then records speed, demo,
        // simulation and readout state.
        if ("inject_gps_speed".equals(action)) {
            try {
                Location location = new Location("gps");
                location.setLatitude(qaCoordinate(intent, "latitude", 24.7136));
                location.setLongitude(qaCoordinate(intent, "longitude", 46.6753));
                Bundle extras = new Bundle();
                extras.putBoolean("mycar_synthetic_qa", true);
                location.setExtras(extras);
                location.setAccuracy(intent.getFloatExtra("accuracy", 5f));
                // With no_speed the fix has no speed, which makes speedAvailable false.
                if (!intent.getBooleanExtra("no_speed", false)) {
                    location.setSpeed(intent.getFloatExtra("metres_per_second", 0f));
                }
                if (Build.VERSION.SDK_INT >= 26
                        && intent.hasExtra("speed_accuracy")) {
                    location.setSpeedAccuracyMetersPerSecond(
                            intent.getFloatExtra(
                                    "speed_accuracy", 0f));
                }
                location.setElapsedRealtimeNanos(
                        SystemClock.elapsedRealtimeNanos());
                location.setTime(System.currentTimeMillis());
                // demo_before turns demo on first, so the output shows whether a GPS fix switches
                // it off.
                if (intent.getBooleanExtra(
                        "demo_before", false)) {
                    setHostField(host, "demo", true);
                    setHostField(
                            host, "simActive", true);
                }
                host.getClass()
                        .getDeclaredMethod(
                                "onLocationChanged",
                                Location.class)
                        .invoke(host, location);
                JSONObject result = new JSONObject()
                        .put("speedKmh",
                                getHostFieldFloat(
                                        host, "speedKmh", -1f))
                        .put("demo",
                                getHostFieldBoolean(
                                        host, "demo", true))
                        .put("simulation",
                                getHostFieldBoolean(
                                        host, "simActive", true))
                        .put("speedAvailable",
                                bridge.speedAvailable);
                java.lang.reflect.Field dashField =
                        host.getClass()
                                .getDeclaredField("dash");
                dashField.setAccessible(true);
                result.put("readout", speedText(
                        (View) dashField.get(host),
                        Math.round(getHostFieldFloat(
                                host, "speedKmh", 0f))));
                try (FileOutputStream file =
                             host.openFileOutput(
                                     "gps-speed-qa.json",
                                     Context.MODE_PRIVATE)) {
                    file.write(result.toString().getBytes(
                            StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                Log.e("MyCarReviewQa", "GPS test", e);
            }
            return;
        }
        // Builds a fix with the given provider and age and runs it through acceptLocation
        // directly. The accept result and freshness are logged.
        if ("test_location".equals(action)) {
            Location location = new Location(
                    intent.getStringExtra("provider") == null
                            ? LocationManager.GPS_PROVIDER
                            : intent.getStringExtra("provider"));
            location.setLatitude(
                    qaCoordinate(intent, "lat", 24.7136));
            location.setLongitude(
                    qaCoordinate(intent, "lon", 46.6753));
            location.setAccuracy(
                    intent.getFloatExtra("accuracy", 8f));
            location.setTime(System.currentTimeMillis()
                    - intent.getLongExtra("age", 0L));
            // The age extra is in milliseconds and is converted to nanoseconds. Example: age=20000
            // gives a fix that hasFreshFix treats as stale even if it is accepted.
            location.setElapsedRealtimeNanos(
                    SystemClock.elapsedRealtimeNanos()
                            - intent.getLongExtra(
                            "age", 0L) * 1_000_000L);
            boolean accepted = acceptLocation(
                    host, location);
            Log.i("MyCarReviewQa",
                    "locationAccepted=" + accepted + " fresh=" +
                            bridge.hasFreshFix());
            return;
        }

        // Writes the current resume state, freshness, active coordinates, page readiness, route,
        // limit, style, panel visibility and speeds to a JSON file.
        if ("review_state".equals(action)) {
            try {
                JSONObject result = new JSONObject();
                double[] active =
                        bridge
                                .getActiveCoordinates();
                result.put(
                        "resumed",
                        getHostFieldBoolean(
                                host,
                                "resumed",
                                false));
                result.put(
                        "fresh",
                        bridge.hasFreshFix());
                result.put("lat", active[0]);
                result.put("lon", active[1]);
                result.put(
                        "ready",
                        bridge.webViewReady);
                result.put(
                        "route",
                        bridge.currentRouteDest);
                result.put(
                        "limit",
                        getHostFieldInt(
                                host,
                                "limitKmh",
                                -1));
                result.put(
                        "mode",
                        getHostFieldString(
                                host,
                                "style",
                                ""));
                result.put(
                        "visible",
                        bridge.panel
                                .getVisibility()
                                == View.VISIBLE);
                result.put(
                        "speedKmh",
                        getHostFieldFloat(
                                host,
                                "speedKmh",
                                0f));
                result.put(
                        "displayKmh",
                        getHostFieldFloat(
                                host,
                                "dispKmh",
                                0f));
                try (FileOutputStream output =
                             host.openFileOutput(
                                     "review-215.json",
                                     Context
                                             .MODE_PRIVATE)) {
                    output.write(
                            result
                                    .toString()
                                    .getBytes(
                                            StandardCharsets
                                                    .UTF_8));
                }
            } catch (Exception ignored) {
            }
            return;
        }

        // Runs a script in the page that exercises marker visibility, manual zoom, recenter, route
        // follow, day and night tiles, and button bounds. The result is collected into one object.
        if ("map_controls".equals(action)) {
            bridge.webView.evaluateJavascript(
                    "(function(){"
                            + "var r={};"
                            + "setLocationAvailable(false);"
                            + "r.staleMarkerHidden=!map.hasLayer(marker);"
                            + "updateCar(24.7136,46.6753,90,10);"
                            + "r.freshMarkerVisible=map.hasLayer(marker);"
                            + "manualZoom(-1);"
                            + "var z=map.getZoom();"
                            + "updateCar(24.7137,46.6754,90,100);"
                            + "r.manualZoomRetained=map.getZoom()===z&&!follow;"
                            + "recenter();"
                            + "r.recenterResumes=follow;"
                            + "r.localZoom=map.getZoom()>=14;"
                            + "setRoute([[24.7136,46.6753],[24.714,46.676]],'QA',1,1);"
                            + "r.routeKeepsFollow=follow&&map.getZoom()>=14;"
                            + "clearRoute();"
                            + "setMapScheme('day');"
                            + "r.dayEffective=!tileLayer.getContainer().classList.contains('google-dark-tiles');"
                            + "setMapScheme('night');"
                            + "r.nightEffective=tileLayer.getContainer().classList.contains('google-dark-tiles');"
                            + "r.buttonsInside=Array.from(document.querySelectorAll('.hud-btn')).every(function(e){var b=e.getBoundingClientRect();return getComputedStyle(e).display==='none'||(b.left>=0&&b.top>=0&&b.right<=innerWidth&&b.bottom<=innerHeight);});"
                            + "return JSON.stringify(r);})()",
                    value -> {
                        try {
                            // evaluateJavascript returns the JS string as a JSON-encoded string.
                            // nextValue unwraps the quotes, so the file receives the inner JSON
                            // text.
                            Object parsed = new JSONTokener(value).nextValue();
                            try (FileOutputStream output = host.openFileOutput(
                                    "map-controls215.json", Context.MODE_PRIVATE)) {
                                output.write(String.valueOf(parsed).getBytes(
                                        StandardCharsets.UTF_8));
                            }
                        } catch (Exception ignored) {}
                    });
            return;
        }

        if ("start_road_monitor".equals(action)) {
            RoadMonitorService.ensure(host);
            return;
        }

        // Opens the map-app chooser for a fixed destination.
        if ("map_picker".equals(action)) {
            MapAppSupport.destination(
                    host, 24.71102, 46.67455,
                    "Kingdom");
        }
    }

    /**
     * Accepts an extra of any type by parsing its toString. Example: the string "24.5" and the
     * Double 24.5 both give 24.5. Missing extras, null extras or unparsable text give the
     * fallback.
     */
    private static double qaCoordinate(
            Intent intent, String name, double fallback) {
        try {
            Object value = intent.getExtras().get(name);
            if (value != null) {
                return Double.parseDouble(value.toString());
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Tries, in order, a painted vehicle, a vehicle-pack bitmap, then the raw asset file.
     * car_sedan.png is first replaced by the selected vehicle asset, and if it still resolves to
     * car_sedan.png it decodes at half width and height. Any failure returns null.
     */
    public static Bitmap decodeRawDashboardAsset(Context context, String assetName) {
        try {
            if ("car_sedan.png".equals(assetName)) {
                assetName = VehicleSupport.asset(context);
            }
            Bitmap paintedVecta = VehiclePaint.decode(context, assetName);
            if (paintedVecta != null) return paintedVecta;
            Bitmap packedVehicle =
                    VehiclePacks.bitmap(context, assetName);
            if (packedVehicle != null) return packedVehicle;
            java.io.InputStream input = context.getAssets().open(assetName);
            BitmapFactory.Options options = new BitmapFactory.Options();
            if ("car_sedan.png".equals(assetName)) options.inSampleSize = 2;
            android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            input.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Clears demo mode in fields and preferences and refreshes vehicle and theme state. In classic
     * style or map centre display, it resumes the WebView and reapplies the scheme. It then
     * re-requests GPS and, after 600 ms, starts the road monitor if still resumed.
     */
    public static void onResume(Activity activity) {
        ReadyThemes.palette(
                activity);
        StyledCards.invalidate();
        setHostField(
                activity, "demo", false);
        setHostField(
                activity,
                "simActive", false);
        if (activity.getSharedPreferences(
                "mycar_pro",
                android.content.Context
                        .MODE_PRIVATE)
                .getBoolean("demo", false)) {
            activity.getSharedPreferences(
                            "mycar_pro",
                            android.content.Context
                                    .MODE_PRIVATE)
                    .edit()
                    .putBoolean("demo", false)
                    .apply();
        }
        VehicleSupport.refresh(activity);
        RoadMonitorService
                .dashboardVisible = true;
        HereBridge bridge = instances.get(activity);
        StartupGate.resume(activity);
        if (bridge != null && bridge.webView != null && ("classic".equals(getHostFieldString(activity, "style", "classic"))
                || CenterDisplay.map(activity))) {
            bridge.webView.onResume();
            bridge.applyMapScheme();
            // With a fresh fix, the position is left for acceptLocation to update. Otherwise the
            // map is recentred on the city or fallback point.
            if (!bridge.hasFreshFix()) {
                double[] seed = bridge.getActiveCoordinates();
                bridge.updateMapCenter(seed[0], seed[1]);
            }
        }
        if (bridge != null) {
            prioritizeGps(activity);
            bridge.handler.postDelayed(() -> {
                if (bridge.destroyed
                        || !getHostFieldBoolean(
                        activity, "resumed", false)) {
                    return;
                }
                RoadMonitorService.ensure(
                        activity);
            }, 600L);
        }
    }

    /**
     * Tells RoadMonitorService the dashboard is hidden and pauses the WebView if one exists.
     */
    public static void onPause(Activity activity) {
        RoadMonitorService
                .dashboardVisible = false;
        HereBridge bridge = instances.get(activity);
        if (bridge != null && bridge.webView != null) {
            bridge.webView.onPause();
        }
    }

    /**
     * The entry is removed first so static hooks stop finding the bridge. The destroyed flag and
     * generation bumps make pending async work bail out. Clearing handler messages stops
     * freshnessCheck and delayed tasks, shutdownNow interrupts the worker, and then the dialog,
     * tone generator and WebView are released.
     */
    public static void onDestroy(Activity activity) {
        StartupGate.destroy(activity);
        HereBridge bridge = instances.remove(activity);
        if (bridge == null) return;

        bridge.destroyed = true;
        bridge.routeGeneration++;
        bridge.searchGeneration++;
        bridge.handler.removeCallbacksAndMessages(null);
        bridge.worker.shutdownNow();

        if (bridge.searchDialog != null) {
            bridge.searchDialog.dismiss();
        }
        if (bridge.toneGen != null) {
            bridge.toneGen.release();
        }
        if (bridge.webView != null) {
            bridge.webView.destroy();
        }
    }

    /**
     * JSONObject.quote turns the scheme into a valid JS string literal. The auto-zoom boolean is
     * concatenated as true or false. Nothing is sent until the page is ready.
     */
    public void applyMapScheme() {
        SharedPreferences prefs = host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE);
        String mapMode = MapSettingsSupport.getMapScheme(host);
        if (webViewReady && webView != null) {
            webView.evaluateJavascript(
                    "setMapScheme("
                            + JSONObject.quote(mapMode)
                            + ");",
                    null);
            webView.evaluateJavascript(
                    "setAutoZoom("
                            + MapSettingsSupport
                            .isAutoZoomEnabled(host)
                            + ");",
                    null);
        }
    }

    /**
     * Does nothing when no bridge exists for the Activity.
     */
    public static void openSearch(Activity activity) {
        HereBridge bridge = instances.get(activity);
        if (bridge == null) return;
        bridge.showSmartSearchDialog();
    }

    private void showSmartSearchDialog() {
        PlaceSearchDialog.show(host);
    }

    /**
     * Bumping the generation makes any search still running discard its results.
     */
    private void onSearchDialogDismissed(DialogInterface dialog) {
        searchGeneration++;
        searchDialog = null;
    }

    /**
     * Debounced place search. The caller's arrays and views are shared state: origin and
     * searchTask are updated in place. After 650 ms the query runs on the worker, and the results
     * are filtered, sorted and rendered back on the main thread, where up to 15 are shown and also
     * pushed to the map.
     */
    private void refreshResults(LinearLayout resultsList, double[] origin, Runnable[] searchTask, EditText input, String[] selectedCat, Dialog dialog, float density, boolean compact) {
        // Without a fresh fix, a waiting message is shown and GPS updates are re-requested instead
        // of searching.
        if (!hasFreshFix()) {
            resultsList.removeAllViews();
            TextView wait = new TextView(host);
            wait.setText(tr("بانتظار موقع السيارة الحالي", "Waiting for current vehicle location"));
            wait.setTextColor(0xFF90A4AE);
            resultsList.addView(wait);
            prioritizeGps(host);
            return;
        }
        double[] currentOrigin = getActiveCoordinates();
        origin[0] = currentOrigin[0]; origin[1] = currentOrigin[1];
        // Captured by both later stages, so a newer call or a dismissal invalidates this run.
        int generation = ++searchGeneration;
        // Cancels a search still waiting for its delay, so typing within 650 ms replaces the
        // pending query and does not queue another.
        if (searchTask[0] != null) handler.removeCallbacks(searchTask[0]);
        resultsList.removeAllViews();
        String queryText = input.getText().toString().trim();
        // An empty box falls back to the selected category's query. An unknown category gives "",
        // which fails the two-character check below and leaves the list empty.
        if (queryText.isEmpty()) queryText = categoryQuery(selectedCat[0]);
        double searchLat = origin[0]; double searchLon = origin[1];
        String category = selectedCat[0];
        if (queryText.length() < 2) return;
        TextView loading = new TextView(host); loading.setText(tr("جار البحث…", "Searching…")); loading.setTextColor(0xFF90A4AE); resultsList.addView(loading);
        String submittedQuery = queryText;
        // The generation is checked once before the network call on the worker and again on the
        // main thread. A superseded search does no UI work.
        searchTask[0] = () -> worker.execute(() -> {
            if (destroyed || generation != searchGeneration) return;
            List<PoiItem> found = new ArrayList<>();
            try {
                for (Object result : MapSupport.search(submittedQuery, false, searchLat, searchLon)) {
                    double resultLat = ((Number) MapSupport.get(result, "lat")).doubleValue();
                    double resultLon = ((Number) MapSupport.get(result, "lon")).doubleValue();
                    PoiItem item = new PoiItem(category, "📍", String.valueOf(MapSupport.get(result, "name")), String.valueOf(MapSupport.get(result, "sub")), -1, resultLat, resultLon);
                    float[] distance = new float[1]; Location.distanceBetween(searchLat, searchLon, resultLat, resultLon, distance);
                    item.distanceKm = distance[0] / 1000.0; found.add(item);
                }
            } catch (Exception ignored) {}
            // The results are rendered only if the dialog is still showing.
            handler.post(() -> {
                if (destroyed || generation != searchGeneration || !dialog.isShowing()) return;
                resultsList.removeAllViews();
                if (!hasFreshFix()) return;
                // Distances are recomputed from the current origin because the car may have moved
                // during the search. Then anything beyond 15 km is dropped and the rest sorted
                // nearest first.
                double[] freshOrigin = getActiveCoordinates();
                for (PoiItem item : found) {
                    item.distanceKm = MapSupport.distance(freshOrigin[0], freshOrigin[1], item.lat, item.lon) / 1000.0;
                }
                found.removeIf(
                        poi -> poi.distanceKm > 15.0);
                Collections.sort(found, (a, b) -> Double.compare(a.distanceKm, b.distanceKm)); int count = 0;
                pushNearbyPlaces(found);
                for (PoiItem item : found) {
                    count++;
                    LinearLayout row = new LinearLayout(host); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                    GradientDrawable rowBg = new GradientDrawable(); rowBg.setCornerRadius(10 * density); rowBg.setColor(0xFF112030); row.setBackground(rowBg); row.setPadding(Math.round(12 * density), Math.round(8 * density), Math.round(12 * density), Math.round(8 * density));
                    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2); rowLp.topMargin = Math.round(6 * density);

                    TextView dot = new TextView(host); dot.setText("•"); dot.setTextColor(0xFF00E5FF); dot.setTextSize(18f); dot.setGravity(Gravity.CENTER); dot.setPadding(0, 0, Math.round(10 * density), 0); row.addView(dot);
                    LinearLayout texts = new LinearLayout(host); texts.setOrientation(LinearLayout.VERTICAL);
                    TextView title = new TextView(host); title.setText(item.name); title.setTextColor(0xFFFFFFFF); title.setTextSize(compact ? 12f : 14f); title.setTypeface(null, Typeface.BOLD);
                    title.setGravity(Gravity.RIGHT);
                    title.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
                    title.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    texts.addView(title, new LinearLayout.LayoutParams(-1, -2));
                    TextView road = new TextView(host); road.setText(item.roadName); road.setMaxLines(2); title.setMaxLines(2); road.setTextColor(0xFF90A4AE); road.setTextSize(11f);
                    road.setGravity(Gravity.RIGHT); road.setEllipsize(android.text.TextUtils.TruncateAt.END); texts.addView(road, new LinearLayout.LayoutParams(-1, -2));
                    row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));

                    // Under 1 km the distance shows in rounded metres, so 0.4567 km becomes 457.
                    // Otherwise it shows km to one decimal, so 3.26 becomes 3.3.
                    TextView dist = new TextView(host); dist.setText(item.distanceKm < 1.0 ? String.format(Locale.getDefault(), "%d م", Math.round(item.distanceKm * 1000)) : String.format(Locale.getDefault(), "%.1f كم", item.distanceKm));
                    dist.setGravity(Gravity.CENTER);
                    dist.setTextDirection(View.TEXT_DIRECTION_RTL);
                    dist.setMinWidth(Math.round(66 * density)); dist.setTextColor(0xFF00E5FF); dist.setTextSize(12f); dist.setTypeface(null, Typeface.BOLD); row.addView(dist);
                    // The dialog is dismissed before routing, and the item's own road and limit
                    // are passed along.
                    View.OnClickListener pick = v -> { dialog.dismiss(); selectDestination(item.name, item.lat, item.lon, item.roadName, item.speedLimit); };
                    ActionInk.bind(row); row.setOnClickListener(pick); resultsList.addView(row, rowLp);
                    if (count >= 15) break;
                }
                // count stays 0 when the search failed, returned nothing, or everything was
                // filtered out.
                if (count == 0) { TextView empty = new TextView(host); empty.setText(tr("لم تصل نتائج. تحقق من الاتصال أو غيّر البحث.", "No results received. Check connection or change search.")); empty.setTextColor(0xFF78909C); empty.setGravity(Gravity.CENTER); empty.setPadding(0, Math.round(30 * density), 0, 0); resultsList.addView(empty); }
            });
        });
        handler.postDelayed(searchTask[0], 650L);
    }

    // تمييز زر الفئة المختارة ثم إعادة البحث
    private static void selectCategory(String[] selectedCat, String[] category, String[][] categories,
            List<?> buttons, Runnable refresh, View view) {
        // buttons must hold one Button per categories row, in the same order, each with a
        // GradientDrawable background, or the casts throw. categories[i][0] is the id compared
        // with the selection.
        selectedCat[0] = category[0];
        for (int i = 0; i < categories.length; i++) {
            Button button = (Button) buttons.get(i);
            GradientDrawable background = (GradientDrawable) button.getBackground();
            boolean selected = categories[i][0].equals(selectedCat[0]);
            background.setColor(selected ? 0xFF00E5FF : 0xFF192C3D);
            button.setTextColor(selected ? 0xFF000000 : 0xFFE0F7FA);
        }
        refresh.run();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Ignored before the page is ready, or when the target falls outside latitude 16–33 and
     * longitude 34–56. Example: lat 40 is dropped silently. It then starts a new route generation,
     * clears the old summary and route, and asks the page for a road route.
     */
    private void selectDestination(String name, double lat, double lon, String road, int limit) {
        if (!webViewReady || !Double.isFinite(lat) || !Double.isFinite(lon)
                || lat < 16.0 || lat > 33.0 || lon < 34.0
                || lon > 56.0) return;
        int generation = ++routeGeneration;
        requestedLat = lat;
        requestedLon = lon;
        requestedName = name == null ? "" : name;
        currentRouteDest = "";
        currentRouteDistKm = 0.0;
        currentRouteEtaMin = 0;
        if (webViewReady) webView.evaluateJavascript("clearRoute()", null);

        double[] origin = getActiveCoordinates();
        Toast.makeText(host, tr("جار حساب المسار…", "Calculating route…"), Toast.LENGTH_SHORT).show();
        // Locale.US keeps '.' as the decimal separator, so the JS call parses in every locale.
        webView.evaluateJavascript(String.format(
                Locale.US,
                "requestRoadRoute(%d,%.7f,%.7f,%.7f,%.7f)",
                generation, origin[0], origin[1], requestedLat, requestedLon), null);
    }

    /**
     * Accepts the page's answer only for the current generation. All points must be finite and in
     * range, there must be 2–20,000 of them, and km and minutes must be finite and non-negative.
     * Any failure leaves the summary empty but still offers navigation.
     */
    private void receiveRoute(int generation, String data) {
        if (destroyed || generation != routeGeneration) return;
        try {
            JSONObject body = new JSONObject(data);
            if (!body.optBoolean("ok")) throw new IllegalArgumentException("Route unavailable");
            JSONArray source = body.getJSONArray("points");
            JSONArray validated = new JSONArray();
            if (source.length() < 2 || source.length() > 20000) {
                throw new IllegalArgumentException("Invalid geometry");
            }
            for (int i = 0; i < source.length(); i++) {
                JSONArray pair = source.getJSONArray(i);
                double latitude = pair.getDouble(0);
                double longitude = pair.getDouble(1);
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                        || latitude < -90.0 || latitude > 90.0
                        || longitude < -180.0 || longitude > 180.0) {
                    throw new IllegalArgumentException("Invalid coordinates");
                }
                validated.put(new JSONArray().put(latitude).put(longitude));
            }
            double distance = body.getDouble("km");
            double minutes = body.getDouble("minutes");
            if (!Double.isFinite(distance) || !Double.isFinite(minutes)
                    || distance < 0.0 || minutes < 0.0) {
                throw new IllegalArgumentException("Invalid route summary");
            }
            // State and host fields change only after the whole answer has been validated. Minutes
            // are rounded with a floor of 1, so 0.3 becomes 1 and 12.6 becomes 13.
            currentRouteDest = requestedName;
            currentRouteDistKm = distance;
            currentRouteEtaMin = Math.max(1, (int) Math.round(minutes));
            setHostField(host, "remainKm", distance);
            setHostField(host, "remainMin", currentRouteEtaMin);
            // The re-serialised validated points are sent, not the raw string, together with a
            // quoted destination name.
            webView.evaluateJavascript(
                    "setRoute(" + validated + "," +
                            JSONObject.quote(currentRouteDest) + "," +
                            distance + "," + currentRouteEtaMin + ")",
                    null);
            Log.i("MyCarRoute", "Real road route received: " +
                    validated.length() + " points");
            showNavigationConfirmation();
        } catch (Exception ignored) {
            showNavigationConfirmation();
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed. With a route, the detail reads
     * like "12.4 km • 13 min"; without one, it shows a generic label.
     */
    private void showNavigationConfirmation() {
        if (destroyed || host.isFinishing()
                || host.isDestroyed()) return;
        String detail = currentRouteDest.isEmpty()
                ? tr("الوجهة المختارة", "Selected destination")
                : String.format(Locale.getDefault(),
                "%.1f %s • %d %s", currentRouteDistKm,
                tr("كم", "km"), currentRouteEtaMin,
                tr("د", "min"));
        CarUi.confirm(host, requestedName, detail,
                tr("تعقّب", "Navigate"),
                this::navigateExternal);
    }

    /**
     * Bumping the generation drops any route still being computed. The map route and host
     * remaining fields are cleared before the external maps app takes over with the requested
     * destination.
     */
    private void navigateExternal() {
        routeGeneration++;
        currentRouteDest = "";
        currentRouteDistKm = 0.0;
        currentRouteEtaMin = 0;
        setHostField(host, "remainKm", 0.0);
        setHostField(host, "remainMin", 0);
        if (webViewReady) {
            webView.evaluateJavascript(
                    "abortRoadRoute();clearRoute()", null);
        }
        MapAppSupport.navigate(
                host, requestedLat, requestedLon,
                requestedName);
    }

    /**
     * Clears route state on the page, in this bridge and in the host, and drops late route answers
     * through the generation bump.
     */
    private void cancelActiveRoute() {
        routeGeneration++;
        roadSegments.clear();
        if (webViewReady) {
            webView.evaluateJavascript("abortRoadRoute();clearRoute()", null);
        }
        currentRouteDest = "";
        currentRouteDistKm = 0.0;
        currentRouteEtaMin = 0;
        setHostField(host, "remainKm", 0.0);
        setHostField(host, "remainMin", 0);
        setHostField(host, "currentRoadName", "");
        Toast.makeText(host, "تم إلغاء المسار", Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the fresh fix first, then the configured city if its coordinates are valid, then the
     * riyadh coordinate. It never returns null.
     */
    private double[] getActiveCoordinates() {
        if (hasFreshFix()) {
            return new double[]{
                    lastGpsLocation.getLatitude(),
                    lastGpsLocation.getLongitude()
            };
        }

        try {
            Object city = MapSupport.city(host);
            double latitude = ((Number) MapSupport.get(city, "lat")).doubleValue();
            double longitude = ((Number) MapSupport.get(city, "lon")).doubleValue();
            if (Double.isFinite(latitude)
                    && Double.isFinite(longitude)
                    && latitude >= -90.0
                    && latitude <= 90.0
                    && longitude >= -180.0
                    && longitude <= 180.0) {
                return new double[]{latitude, longitude};
            }
        } catch (Exception ignored) {
        }

        return new double[]{24.7136, 46.6753};
    }

    /**
     * Fresh means accuracy is present and no worse than 100 m, and the fix is 0–15,000 ms old.
     * Example: 14 s old is fresh, 16 s is stale, and a timestamp ahead of the clock gives a
     * negative age, which is stale.
     */
    private boolean hasFreshFix() {
        if (lastGpsLocation == null
                || !lastGpsLocation.hasAccuracy()
                || lastGpsLocation.getAccuracy() > 100f) {
            return false;
        }
        long ageMillis =
                (SystemClock.elapsedRealtimeNanos()
                        - lastGpsLocation.getElapsedRealtimeNanos())
                        / 1_000_000L;
        return ageMillis >= 0L && ageMillis <= 15_000L;
    }

    /**
     * Arabic unless the lang preference is exactly "en". Reading the preference on every call
     * means a language switch applies immediately.
     */
    private String tr(String arabic, String english) {
        boolean useEnglish = "en".equals(host.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE).getString("lang", "ar"));
        return useEnglish ? english : arabic;
    }

    /**
     * Maps category ids to Arabic search text. Unknown ids return "", which refreshResults treats
     * as too short to search.
     */
    private String categoryQuery(String category) {
        switch (category) {
            case "gas": return "محطة وقود";
            case "mosque": return "مسجد";
            case "cafe": return "مطعم";
            case "hospital": return "مستشفى";
            case "market": return "مركز تسوق";
            case "highway": return "طريق";
            default: return "";
        }
    }

    private void openExternalMaps(double lat, double lon) {
        showNavigationConfirmation();
    }

    /**
     * MapLastFix.centre may substitute the point shown. It is formatted with six decimals in
     * Locale.US.
     */
    private void updateMapCenter(double lat, double lon) {
        if (webViewReady && webView != null) {
            double[] display = MapLastFix.centre(
                    webView.getContext(), lat, lon);
            webView.evaluateJavascript(
                    String.format(
                            Locale.US,
                            "setBrowseCenter(%.6f, %.6f);",
                            display[0],
                            display[1]),
                    null);
        }
    }

    /**
     * Only call with a non-null webView. Speed comes from the fix, or else the host's speedKmh.
     * Direction uses the fix bearing under the same rule as acceptLocation, then lastValidBearing,
     * then the host bearing. All commands go to the page in one evaluateJavascript call.
     */
    private void sendLocationToMap(Location location) {
        float speedKmh = location.hasSpeed()
                ? location.getSpeed() * 3.6f
                : getHostFieldFloat(
                host, "speedKmh", 0f);
        float direction =
                location.hasBearing()
                        && (Math.abs(
                        location.getBearing()) > 0.01f
                        || speedKmh >= 2.5f)
                        ? (float)
                        DriveCameraPolicy.normalize(
                                location.getBearing())
                        : lastValidBearing != 0f
                        ? lastValidBearing
                        : getHostFieldFloat(
                                host, "bearing", 0f);
        lastValidBearing = direction;
        String mapCommand = String.format(
                Locale.US,
                "setLocationAvailable(true);"
                        + "updateCar(%.6f, %.6f, %.1f, %.1f);",
                location.getLatitude(),
                location.getLongitude(), direction,
                speedKmh);
        // The quality label names GPS or an approximate position, plus the accuracy rounded to
        // metres. Example: 7.6 m on gps gives "GPS ± 8 م".
        webView.evaluateJavascript(mapCommand
                + "setLocationQuality("
                + JSONObject.quote(
                (LocationManager.GPS_PROVIDER
                        .equals(location.getProvider())
                        ? "GPS" : "موقع تقريبي")
                        + " ± "
                        + Math.round(location
                        .getAccuracy()) + " م")
                + ")", null);
    }

    private float dp(float value) {
        return value * host.getResources().getDisplayMetrics().density;
    }

    /**
     * getDeclaredField only sees fields declared on the host's own class, not inherited ones. A
     * missing field, a wrong type or a null value returns def.
     */
    private static String getHostFieldString(Activity host, String name, String def) {
        try {
            java.lang.reflect.Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(host);
            return v != null ? v.toString() : def;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * getInt also accepts narrower fields such as short or byte, since reflection widens them.
     * Anything else returns def.
     */
    private static int getHostFieldInt(Activity host, String name, int def) {
        try {
            java.lang.reflect.Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(host);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * getFloat widens int and long fields too, so a field of either type still reads as a float.
     */
    private static float getHostFieldFloat(Activity host, String name, float def) {
        try {
            java.lang.reflect.Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(host);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Only an actual boolean field works. Any other type throws inside and yields def.
     */
    private static boolean getHostFieldBoolean(
            Activity host, String name, boolean def) {
        try {
            java.lang.reflect.Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(host);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The boxed value must unwrap and widen to the field's type. An Integer into a long field
     * works, but a Double into a float field throws, and that failure, like a missing field, is
     * silently ignored.
     */
    private static void setHostField(Object host, String name, Object val) {
        try {
            java.lang.reflect.Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(host, val);
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the sedan alias, decodes the raw bitmap (which may be null), then lets
     * TaurusPlate.saved produce the final bitmap for that asset.
     */
    public static Bitmap decodeDashboardAsset(
            Context context, String assetName) {
        if ("car_sedan.png".equals(assetName)) {
            assetName = VehicleSupport.asset(context);
        }
        Bitmap source =
                decodeRawDashboardAsset(context, assetName);
        return TaurusPlate.saved(
                context, assetName, source);
    }

    /**
     * Turning off the GPS provider immediately marks speed unavailable, so speedText shows a dash
     * without waiting for the 4 s window.
     */
    public static void gpsDisabled(Activity activity, String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            HereBridge bridge = instances.get(activity);
            if (bridge != null) bridge.speedAvailable = false;
        }
    }

    private void matchRoadLimit(double lat, double lon) {}

    /**
     * Queued at most once. It needs window focus, which initializeMap checks again when it runs.
     */
    private void requestMap() {
        if (mapQueued || !host.hasWindowFocus()) return;
        mapQueued = true;
        StartupWork.map(host, this::initializeMap);
    }

    /**
     * Uses the live location name only when automatic city mode is on, otherwise the caller's
     * fallback.
     */
    public static String weatherPlace(
            Activity host, String fallback) {
        return CityLocation.automatic(host)
                ? CityLocation.currentName(host)
                : fallback;
    }

}
