/*
 * Hosts the car dashboard: it holds every user setting and the live driving state in
 * package-visible fields that the dashboard view and many static helper classes read and change
 * through this activity. Location fixes arrive in onLocationChanged, which picks a speed sample,
 * extends the trail and starts speed-limit lookups on worker threads; results are posted back
 * through the main-thread handler. update(now, dt) is the per-tick step that picks a speed source,
 * moves the needle, smooths acceleration and sway, throttles media, connectivity and weather
 * refreshes, and decides whether the driver is over the limit. Settings are reloaded by loadPrefs
 * on create, resume and new intents; trip statistics are saved on pause.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implementing LocationListener lets the LocationManager obtained in startLocation deliver network
 * fixes straight to onLocationChanged, and lets releaseNavigationLocation unregister this same
 * object.
 */
public class MainActivity extends Activity implements LocationListener {

    // ===== الإعدادات المحفوظة =====
    String style = "classic"; // sport / classic / focus
    String brand = "ford";
    String wallpaper = "none";
    int wpDim = 1;
    String mapsApp = "auto";
    int textSize = 1;
    boolean showWeather = true;
    boolean showDriving = true;
    boolean h24 = true;
    boolean showDate = true;
    boolean tempF = false;
    boolean limitSign = true;
    boolean mph = false;
    /**
     * Starts true, but loadPrefs reads the stored flag with a default of false, so demo mode only
     * stays on if it was saved that way.
     */
    boolean demo = true;
    int entryAlertMode = 0; // 0 صوت + بانر، 1 بانر بدون صوت
    int overAlertMode = 0; // 0 و 2 مع صوت، 3 ملغي
    int limitTolMode = 1; // 0=0، 1=+3، 2=+5، 3=+10، 4=+5% ، 5=+10%
    int signSize = 1;
    int signPos = 0;
    String cityPref = "auto";

    /**
     * One launch package per dock slot, read from "dock_0" to "dock_4"; an empty entry makes
     * dock(i) fall back to that slot's built-in action.
     */
    final String[] dockPkg = new String[5];

    // ===== حالة الشعار المتحرك =====
    boolean logoAnimActive = false;
    /**
     * Wall-clock start of the logo animation in milliseconds; update clears logoAnimActive once
     * more than LOGO_ANIM_DURATION_MS has passed since it.
     */
    long logoAnimStart = 0;
    static final long LOGO_ANIM_DURATION_MS = 2100;

    /**
     * Fallback automatic city, overwritten from the "name|lat|lon|tz" cache in onCreate and by
     * applyIpPlace or applyReverseGeocodedCity.
     */
    String autoCityName = "الرياض";
    double autoLat = 24.7136, autoLon = 46.6753;
    String autoTz = "Asia/Riyadh";
    boolean ipCityFetched = false;

    long lastReverseGeocodeAt = 0;

    // ===== مؤشر السرعة =====
    float speedKmh = 0, dispKmh = 0, dispVel = 0;
    float carAccel = 0;    // شدّة التسارع إلى الأمام
    float carSway = 0;    // ميلان جانبي حسب الاتجاه
    /**
     * elapsedRealtime of the last frame drawn by the GPS needle; it is reset to 0 whenever another
     * source drives the needle.
     */
    private long gpsDisplayAt;
    /**
     * Demo target that cycleDemoSpeed steps through 80, 98 and 0 km/h.
     */
    float demoTargetKmh = 80;
    double lat = 24.7136, lon = 46.6753;
    /**
     * Set once a last-known or live fix has moved lat/lon; while true, the cached city and the IP
     * place no longer overwrite the position.
     */
    boolean hasPos = false;
    /**
     * prevBearing trails bearing and is eased toward it in update; the gap between them gives the
     * sideways sway.
     */
    float bearing = 0, prevBearing = 0;
    float accuracy = 8;

    // ===== حالة السرعة المسموحة =====
    int limitKmh = -1;
    String currentRoadName = "";
    /**
     * Limit and road name of the last entry announcement, compared in applyDetectedRoad so the
     * same road is not announced on every fix.
     */
    private int lastAnnouncedLimit = -1;
    private String lastAnnouncedRoad = "";
    /**
     * Time the speed first went over limit plus tolerance, or -1 while it is not over.
     */
    long overSince = -1;
    boolean over = false;
    /**
     * limitAt is when a lookup last returned a limit, limitQueryAt when a lookup last started, and
     * limitQLat/limitQLon where that result was asked for.
     */
    long limitAt = 0, limitQueryAt = 0;
    double limitQLat, limitQLon;

    // ===== الخريطة والمسار =====
    final List<double[]> trail = new ArrayList<>();
    MapTiles tiles;
    Net.RouteData activeRoute;

    // ===== رحلة العداد =====
    float maxKmh, sumKmh;
    int cntKmh;

    // ===== بطاقة تنبيه الدخول للطريق =====
    String entryBannerTitle = "", entryBannerSub = "";
    int entryBannerLimit = -1;
    long entryBannerUntil = 0;
    double remainKm = 0;
    int remainMin = 0;

    // ===== إدارة الاتصالات (Wi‑Fi + Bluetooth) =====
    boolean autoWifi = true;
    boolean wifiEnabled = true;
    boolean btEnabled = false;
    long connCheckAt = 0;
    /**
     * Guards against registering usbReceiver twice and against unregistering it when registration
     * failed.
     */
    private boolean usbReceiverRegistered = false;

    // ===== حالة وضع الصحراء =====
    Net.Weather weather;
    Net.DesertRadar desertRadar;
    /**
     * Times of the last finished weather and radar fetches; the loading flags stop update from
     * starting another fetch while one is still running.
     */
    long weatherAt = 0, desertRadarAt = 0;
    boolean desertRadarLoading = false;
    double desertRadarLat = 0, desertRadarLon = 0;
    boolean weatherLoading = false;
    /**
     * Replaced by the altitude of any fix that reports a non-zero altitude.
     */
    double altitudeM = 618;
    boolean desertRec = true;
    boolean desertBacktrack = false;
    /**
     * Recorded off-road points, at least 10 m apart and capped at 20000; changed only while
     * holding its own lock.
     */
    final List<double[]> desertTrack = new ArrayList<>();

    // ===== وضع محاكاة اختبار بدون خروج للشارع =====
    boolean simActive = false;
    /**
     * simStartAt is moved back by the chosen start phase; simPhase -1 makes the first tick of
     * updateSimulation treat its phase as new.
     */
    long simStartAt = 0;
    int simPhase = -1;

    // ===== وسائط + GPS =====
    String weatherKey = "";
    final MediaHelper media = new MediaHelper();
    /**
     * Last time media.refresh ran; update spaces refreshes at least 1500 ms apart.
     */
    private long mediaAt = 0;
    /**
     * Time of the last GPS fix that set the speed; for 20 seconds afterwards network fixes are
     * ignored.
     */
    long gpsAt = 0;
    boolean gpsLive = false;

    // ===== الإذاعة =====
    Radio radio;

    private LocationManager lm;
    private ToneGenerator tone;
    /**
     * Last time the over-speed branch ran; it is held to once every 3800 ms.
     */
    private long lastBeep = 0;
    /**
     * True between onResume and onPause.
     */
    boolean resumed = false;

    DashView dash;
    /**
     * Worker threads started here post their results through this handler, so fields shown on the
     * dashboard are changed on the main thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    // مستقبل تركيب وفصل وحدة USB التخزين
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Storage intents carry the mount point as a file URI; when the intent has no data
                // the path handed to the radio is empty.
                String mountPath = intent.getData() != null ? intent.getData().getPath() : "";
                if (radio != null) {
                    radio.onUsbMounted(mountPath);
                }
                if (dash != null) dash.postInvalidateOnAnimation();
            } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)
                    || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (radio != null) {
                    // The flag is cleared before rescanning so the rebuilt local list no longer
                    // counts the removed drive.
                    radio.usbConnected = false;
                    radio.scanLocalAudio();
                }
                if (dash != null) dash.postInvalidateOnAnimation();
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        SystemHealth.start(this);
        RoundedSymbols.init(this);
        Ui.init(this);
        radio = Radio.get(this);

        dash = new DashView(this);
        // Tile loads finish asynchronously, so MapTiles is given a callback that schedules a
        // dashboard redraw.
        tiles = new MapTiles(this, () -> {
            if (dash != null) dash.postInvalidateOnAnimation();
        });
        HereBridge.attach(this, dash);

        // Trip figures are restored before any fix can arrive, so the maximum and average continue
        // across launches.
        maxKmh = Prefs.f(this, "trip_max", 0);
        sumKmh = Prefs.f(this, "trip_sum", 0);
        cntKmh = Prefs.i(this, "trip_cnt", 0);

        // Cache format is "name|lat|lon|tz", for example "Town|24.7|46.6|Asia/Riyadh" giving
        // pp[0]..pp[3]; too few parts or a bad number throws and the defaults stay.
        String ac = Prefs.s(this, "auto_city_cache", "");
        if (!ac.isEmpty()) {
            try {
                String[] pp = ac.split("\\|");
                autoCityName = pp[0]; autoLat = Double.parseDouble(pp[1]); autoLon = Double.parseDouble(pp[2]); autoTz = pp[3];
                if (!hasPos) { lat = autoLat; lon = autoLon; }
            } catch (Throwable ignored) {}
        }
        // Cache format is "temp,code,day", where day is "1" for daytime, so "31.5,2,1" gives 31.5
        // °C, code 2 and day true; any parse error leaves weather null.
        String wc = Prefs.s(this, "disabled_legacy_weather_cache", "");
        if (!wc.isEmpty()) {
            try {
                String[] ww = wc.split(",");
                Net.Weather w = new Net.Weather();
                w.tempC = Float.parseFloat(ww[0]); w.code = Integer.parseInt(ww[1]); w.day = ww[2].equals("1");
                weather = w;
            } catch (Throwable ignored) {}
        }

        // Settings load before the refresh calls below because loadPrefs chooses the active city
        // and may reset lat/lon to it.
        loadPrefs();
        loadDesertTrack();
        registerUsbReceiver();
        ensureWifiEnabledOnCarStart();
        refreshConnectivityState();
        refreshDesertRadar(false);

        // A "dump" extra suppresses the first-run wizard and the logo animation.
        boolean wantDump = getIntent() != null && getIntent().hasExtra("dump");
        boolean openSetup = getIntent() != null && getIntent().getBooleanExtra("open_setup", false);
        handleIntentExtras(getIntent());

        // The wizard opens 180 ms later when it is asked for or setup was never finished;
        // otherwise the logo may animate and permissions are checked.
        if (openSetup || (!Prefs.b(this, "setup_done", false) && !wantDump)) {
            if (!openSetup) ui.postDelayed(this::showSetupWizard, 180);
        } else {
            // حركة الشعار عند الإقلاع
            if (StartupGate.animated(this) && !wantDump) startLogoMotion(0);
            askPermissions();
        }
    }

    /**
     * HereBridge sees the intent even when it is null; each flag is removed after use because
     * getIntent returns this same object, so a later pass will not open the dialog again.
     */
    private void handleIntentExtras(Intent intent) {
        HereBridge.qa(this, intent);
        if (intent == null) return;
        if (intent.getBooleanExtra("open_dest", false)) { intent.removeExtra("open_dest"); ui.postDelayed(this::showDestinationDialog, 200); }
        if (intent.getBooleanExtra("open_desert_dest", false)) { intent.removeExtra("open_desert_dest"); ui.postDelayed(this::showDesertDestinationDialog, 200); }
        if (intent.getBooleanExtra("open_bt", false)) { intent.removeExtra("open_bt"); ui.postDelayed(() -> showConnectivityDialog(true), 200); }
        if (intent.getBooleanExtra("open_radio", false)) { intent.removeExtra("open_radio"); ui.postDelayed(this::showRadioDialog, 200); }
        if (intent.getBooleanExtra("open_setup", false)) { intent.removeExtra("open_setup"); ui.postDelayed(this::showSetupWizard, 180); }
    }

    /**
     * بدء حركة الشعار على لوحة العدادات، إلا إذا كان الشعار "none".
     */
    void startLogoMotion(int offsetMs) {
        if ("none".equals(brand)) return;
        logoAnimActive = true;
        // نرجع وقت البداية بمقدار الإزاحة المطلوبة
        logoAnimStart = System.currentTimeMillis() - offsetMs;
        if (dash != null) dash.postInvalidateOnAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        startLocation();
        TripTrackingService.resume(this);
        resolveAutoCity(true);
        refreshWeather(true);
        if (radio != null) radio.scanLocalAudio();
    }

    // ===== تحميل وحفظ الإعدادات =====
    void loadPrefs() {
        // The legacy migration and theme run before the style is read; a stored "desert" style is
        // read back as "classic".
        SportGauge.migrateLegacyMode(this); Ui.applyTheme(this); String cleanStyle = Prefs.s(this, "style", "classic"); style = "desert".equals(cleanStyle) ? "classic" : cleanStyle; brand = Prefs.s(this, "brand", "ford");
        wallpaper = Prefs.s(this, "wallpaper", "none");
        wpDim = Prefs.i(this, "wp_dim", 1);
        mapsApp = Prefs.s(this, "maps_app", "auto");
        textSize = Prefs.i(this, "text_size", 1);
        showWeather = Prefs.b(this, "show_weather", true);
        showDriving = Prefs.b(this, "show_driving", true);
        h24 = Prefs.b(this, "h24", true);
        showDate = Prefs.b(this, "show_date", true);
        tempF = Prefs.b(this, "temp_f", false);
        limitSign = Prefs.b(this, "limit_sign", true);
        entryAlertMode = Prefs.i(this, "entry_alert", 0);
        overAlertMode = Prefs.i(this, "over_mode", 0);
        limitTolMode = Prefs.i(this, "limit_tol_mode", 1);
        signSize = Prefs.i(this, "sign_size", 1);
        signPos = Prefs.i(this, "sign_pos", 0);
        mph = Prefs.b(this, "mph", false);
        demo = Prefs.b(this, "demo", false);
        autoWifi = Prefs.b(this, "auto_wifi", true);
        desertRec = Prefs.b(this, "desert_rec", true);
        cityPref = Prefs.s(this, "city", "auto");
        // The position snaps to the chosen city only when nothing else has set it: no known fix,
        // no fresh GPS, no simulation and no active route.
        if (!hasPos && !gpsLive && !simActive && activeRoute == null) { Data.City c = activeCity(); lat = c.lat; lon = c.lon; }
        // A radar is built from the current position only if none exists yet, so a fetched radar
        // is never replaced here.
        if (desertRadar == null) desertRadar = Net.buildInstantDesertRadar(lat, lon);
        for (int i = 0; i < 5; i++) dockPkg[i] = Prefs.s(this, "dock_" + i, "");
        // "keep_on" defaults to true, so the screen stays awake unless the user turned it off.
        if (Prefs.b(this, "keep_on", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        MapSupport.normalMode(this);
        MapSupport.rememberCity(this);
    }

    @Override
    protected void onResume() {
        // Settings are reloaded on every resume so changes made in other activities take effect;
        // startLocation does nothing while lm is still registered.
        super.onResume();
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        SideSwipeControls.resume(this);
        UsbAutoLibrary.start(this);
        ObdAuto.resume(this);
        CenterDisplay.migrate(this);
        CityOfflineSync.resume(this);
        PhoneAudioConnection.resume(this);
        AudioCenter.visibility(this, true);
        HereBridge.onResume(this);
        PrayerSound.resume(this);
        resumed = true;
        loadPrefs();
        ensureWifiEnabledOnCarStart();
        refreshConnectivityState();
        startLocation();
        TripTrackingService.resume(this);
        resolveAutoCity(false);
        refreshWeather(false);
        refreshDesertRadar(false);
        maybeQueryLimit(System.currentTimeMillis());
        // The dashboard is started last, after settings, position and limit state are up to date.
        dash.start();
        StartupWork.resume(this);
        Ui.maybeDump(this);
        ScreenSleep.resume(this);
    }

    @Override
    protected void onPause() {
        // Screen sleep and startup work are paused before super.onPause; trip and track data are
        // saved after it.
        ScreenSleep.pause(this);
        StartupWork.pause(this);
        super.onPause();
        ObdAuto.pause(this);
        CityOfflineSync.pause(this);
        PlaceSearchDialog.pause(this);
        PhoneAudioConnection.pause(this);
        TripSession.save();
        AudioCenter.visibility(this, false);
        HereBridge.onPause(this);
        resumed = false;
        saveTrip();
        saveDesertTrack();
        // Location stays registered while split navigation is active; onStop releases it anyway.
        if (!SplitNavigation.inSplit(this)) releaseNavigationLocation();
    }

    /**
     * lm is set to null so the next startLocation call registers again instead of returning early.
     */
    private void releaseNavigationLocation() {
        if (lm != null) {
            ReceiverPosition.pause(this);
            GpsDashboard.pause(this);
            try { lm.removeUpdates(this); } catch (Throwable ignored) {}
            lm = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseNavigationLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioCenter.close(this);
        HereBridge.onDestroy(this);
        if (usbReceiverRegistered) { try { unregisterReceiver(usbReceiver); } catch (Throwable ignored) {} usbReceiverRegistered = false; }
        if (tone != null) tone.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentExtras(intent);
        loadPrefs();
        Ui.maybeDump(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SplitNavigation.syncSystemBars(this);
        Ui.init(this);
        dash.requestLayout();
        dash.invalidate();
    }

    // ===== النوافذ =====
    @Override public void onBackPressed() { /* لا شيء */ }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ScreenSleep.focus(this, hasFocus);
        if (hasFocus) { SplitNavigation.syncSystemBars(this); UpdateNote.afterDashboardFocus(this); }
    }

    @Override public void onUserInteraction() {
        super.onUserInteraction();
        ScreenSleep.touch(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ScreenSleep.key(this, event)) return true;
        if (MediaControls.key(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

    void askPermissions() {
        OnboardingActivity.ensure(this);
    }

    void showSetupWizard() {
        OnboardingActivity.open(this);
    }

    /**
     * Cycles sport → classic → focus → sport; any other stored value goes to sport.
     */
    void cycleStyle() {
        if ("sport".equals(style)) style = "classic";
        else if ("classic".equals(style)) style = "focus";
        else style = "sport";
        Prefs.put(this, "style", style);
        HereBridge.onStyleChanged(this);
        dash.invalidate();
    }

    /**
     * The stored brand picks the selected row, falling back to row 0 when no key matches; every
     * row gets the same icon id.
     */
    void showBrandDialog() {
        int selected = 0;
        for (int i = 0; i < Data.BRAND_KEYS.length; i++) {
            if (Data.BRAND_KEYS[i].equals(brand)) { selected = i; break; }
        }
        int[] icons = new int[Data.BRAND_NAMES.length];
        for (int i = 0; i < icons.length; i++) icons[i] = Ui.CAR;
        Ui.showChoiceDialog(this, Ui.CAR, "اختيار شعار السيارة الأصلي", Data.BRAND_NAMES, selected, icons, null, Ui.brandDrawables(this), which -> {
            brand = Data.BRAND_KEYS[which];
            Prefs.put(this, "brand", brand);
            if (!"none".equals(brand)) startLogoMotion(0);
        });
    }

    private void showSetupWizardPermissionStatus(TextView step4Status, View step4Row) {
        askPermissions();
        step4Status.setText("تم طلب الصلاحيات — يمكنك المتابعة أو التخطي");
        step4Status.setTextColor(Ui.BLUE_LIGHT);
    }

    /**
     * Builds a tile for every brand key except the last one; recreate is a one-slot holder so the
     * click listener can call a rebuild routine that is assigned later.
     */
    private void fillBrandChoices(LinearLayout step1Scroll, float dp, Runnable[] recreate) {
        step1Scroll.removeAllViews();
        for (int i = 0; i < Data.BRAND_KEYS.length - 1; i++) {
            final String key = Data.BRAND_KEYS[i];
            final String short_ = Data.BRAND_SHORT[i];
            boolean sel = key.equals(brand);
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(Math.round(6 * dp), Math.round(6 * dp), Math.round(6 * dp), Math.round(6 * dp));
            item.setBackground(sel ? Ui.box(this, Ui.SEL_TOP, Ui.SEL_BOT, Ui.BLUE, 11, 1.6f) : Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 11, 1f));
            Bitmap bmp = Ui.brandBitmap(this, key);
            if (bmp != null) {
                ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); iv.setImageBitmap(bmp);
                item.addView(iv, new LinearLayout.LayoutParams(Math.round(54 * dp), Math.round(32 * dp)));
            }
            TextView nm = new TextView(this); nm.setText(short_); nm.setTextSize(11); nm.setTextColor(sel ? Ui.BLUE_LIGHT : Ui.TEXT); nm.setTypeface(Ui.BOLD); nm.setGravity(Gravity.CENTER);
            item.addView(nm);
            View.OnClickListener listener = v -> {
                brand = key; Prefs.put(this, "brand", brand);
                recreate[0].run();
            }; ActionInk.bind(item); item.setOnClickListener(listener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(78 * dp), Math.round(64 * dp)); lp.setMarginEnd(Math.round(6 * dp)); step1Scroll.addView(item, lp);
        }
    }

    /**
     * Each accent uses the first colour of its ACCENT_COLORS row; tiles share the width equally,
     * with a margin after every tile but the last.
     */
    private void fillAccentChoices(LinearLayout step2Scroll, float dp, Runnable[] recreate, Runnable[] selectStep) {
        step2Scroll.removeAllViews();
        String cur = Prefs.s(this, "accent", "blue");
        for (int i = 0; i < Data.ACCENT_KEYS.length; i++) {
            final String key = Data.ACCENT_KEYS[i];
            final int strong = Data.ACCENT_COLORS[i][0];
            boolean sel = key.equals(cur);
            LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL);
            item.setGravity(Gravity.CENTER);
            item.setBackground(sel ? Ui.box(this, Ui.blend(Ui.CARD_TOP, strong, .28f), Ui.blend(Ui.CARD_BOT, strong, .22f), strong, 10, 1.6f) : Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 10, 1f));
            item.addView(Ui.swatchView(this, strong), new LinearLayout.LayoutParams(Math.round(20 * dp), Math.round(20 * dp)));
            TextView nm = new TextView(this); nm.setText(Data.ACCENT_NAMES[i]); nm.setTextSize(12); nm.setTextColor(Ui.TEXT); nm.setTypeface(Ui.MEDIUM); nm.setPadding(Math.round(5 * dp), 0, Math.round(5 * dp), 0); item.addView(nm);
            View.OnClickListener listener = v -> {
                Prefs.put(this, "accent", key); Ui.applyTheme(this); recreate[0].run(); selectStep[0].run();
            }; ActionInk.bind(item); item.setOnClickListener(listener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.round(38 * dp), 1);
            if (i < Data.ACCENT_KEYS.length - 1) lp.setMarginEnd(Math.round(5 * dp));
            step2Scroll.addView(item, lp);
        }
    }


    /**
     * Selecting a tile updates the field and the stored pref together, reapplies the theme, then
     * rebuilds the list so the highlight moves.
     */
    private void fillWallpaperChoices(LinearLayout step3Scroll, String[] wPackFiles, String[] wPackNames, Runnable[] recreate, float dp) {
        step3Scroll.removeAllViews();
        String curWp = Prefs.s(this, "wallpaper", "none");
        for (int i = 0; i < wPackFiles.length; i++) {
            final String wval = wPackFiles[i];
            boolean wsel = wval.equals(curWp);
            TextView wp = new TextView(this); wp.setText(wPackNames[i]); wp.setTextSize(12); wp.setTextColor(wsel ? Ui.BLUE_LIGHT : Ui.TEXT); wp.setTypeface(Ui.MEDIUM); wp.setGravity(Gravity.CENTER);
            wp.setBackground(wsel ? Ui.box(this, Ui.SEL_TOP, Ui.SEL_BOT, Ui.BLUE, 10, 1.5f) : Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 10, 1f));
            View.OnClickListener listener = v -> {
                wallpaper = wval; Prefs.put(this, "wallpaper", wval); Ui.applyTheme(this); recreate[0].run();
            }; ActionInk.bind(wp); wp.setOnClickListener(listener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.round(36 * dp), 1);
            if (i < wPackFiles.length - 1) lp.setMarginEnd(Math.round(5 * dp));
            step3Scroll.addView(wp, lp);
        }
    }

    /**
     * setup_done is stored before reloading settings so that the next onCreate skips the wizard.
     */
    private void finishSetupPrimary(Dialog[] selfRef, View step4) {
        Prefs.put(this, "setup_done", true);
        loadPrefs();
        if (selfRef[0] != null) selfRef[0].dismiss();
        startLogoMotion(0);
    }

    /**
     * Same steps as finishSetupPrimary: mark setup done, reload settings, dismiss the dialog and
     * start the logo motion.
     */
    private void finishSetupSecondary(Dialog[] selfRef, View step4) {
        Prefs.put(this, "setup_done", true);
        loadPrefs();
        if (selfRef[0] != null) selfRef[0].dismiss();
        startLogoMotion(0);
    }

    // ===== الموقع والإقلاع =====

    /** معطّل حالياً: لا يُعامل أي موقع كموقع المحاكي الافتراضي. */
    private static boolean isEmulatorDefaultChina(double latitude, double longitude) {
        return false;
    }

    void resolveAutoCity(boolean force) {
        CityLocation.resolve(this, force);
    }

    /**
     * The lookup runs on the calling thread; only the field and pref updates are posted to the
     * main thread. The time zone is kept as it was and the cache is rewritten in the pipe format
     * onCreate reads.
     */
    private void applyReverseGeocodedCity(final double la, final double lo) {
        final String name = Net.reverseGeocodeCity(la, lo);
        if (name != null && !name.isEmpty()) ui.post(() -> {
            autoCityName = name; autoLat = la; autoLon = lo;
            Prefs.put(this, "auto_city_name", autoCityName);
            Prefs.put(this, "auto_city_cache", autoCityName + "|" + autoLat + "|" + autoLon + "|" + autoTz);
            refreshWeather(true);
        });
    }

    /**
     * Same posting pattern as the reverse-geocode path, but the IP place also sets the time zone
     * and moves lat/lon when there is no fix and no simulation.
     */
    private void applyIpPlace() {
        Net.Place p = Net.fetchIpPlace();
        if (p != null && !p.name.isEmpty()) ui.post(() -> {
            autoCityName = p.name; autoLat = p.lat; autoLon = p.lon; autoTz = p.tz;
            if (!hasPos && !simActive) { lat = p.lat; lon = p.lon; }
            Prefs.put(this, "auto_city_name", autoCityName);
            Prefs.put(this, "auto_city_cache", autoCityName + "|" + autoLat + "|" + autoLon + "|" + autoTz);
            refreshWeather(true); MapSupport.networkCity(this);
        });
    }

    /**
     * Returns early when already running or when fine location is not granted. Network updates are
     * requested every 15 s or 50 m, and any failure resets lm so a later call can retry.
     */
    private void startLocation() {
        if (lm != null) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        try {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            ReceiverPosition.start(this, lm); GpsDashboard.start(this, lm);
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 50, this);
            // آخر موقع معروف (GPS ثم الشبكة) كنقطة بداية ما لم يصل موقع بعد.
            Location cand = MapSupport.currentFix(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            if (cand == null) cand = MapSupport.currentFix(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            if (cand != null && !hasPos && !simActive && !isEmulatorDefaultChina(cand.getLatitude(), cand.getLongitude())) { lat = cand.getLatitude(); lon = cand.getLongitude(); hasPos = true; }
        } catch (Throwable t) { lm = null; }
    }

    @Override public void onLocationChanged(Location loc) {
        // Fixes pass through filters in order: fused preference, offline sync, bridge acceptance,
        // validity, then simulation; any filter can drop the fix.
        if (ReceiverPosition.preferFused(this, loc)) return;
        CityOfflineSync.locationChanged(this, loc);
        if (!HereBridge.acceptLocation(this, loc)) return;
        if (!MapSupport.valid(loc)) return;
        if (simActive)
            return;
        if (isEmulatorDefaultChina(loc.getLatitude(), loc.getLongitude())
                && (!loc.hasSpeed() || loc.getSpeed() < 0.5f))
           return;
        long now = System.currentTimeMillis();
        boolean providerGps = LocationManager.GPS_PROVIDER.equals(loc.getProvider());
        // With gpsAt = 100000, a network fix at 115000 is dropped and one at 121000 is used.
        if (!providerGps && now - gpsAt < 20000) return;
        lat = loc.getLatitude(); lon = loc.getLongitude();
        if (loc.hasAccuracy()) accuracy = loc.getAccuracy();
        if (loc.hasAltitude() && loc.getAltitude() != 0) altitudeM = loc.getAltitude();
        hasPos = true;

        // A network fix updates position, city and weather but never the speed, and returns before
        // the trail is extended.
        if (!providerGps) {
            resolveAutoCity(false); refreshWeather(false);
            refreshDesertRadar(false);
            return;
        }

        ReceiverPosition.nativeFix(this, loc);
        // سرعة العداد تؤخذ من SatelliteSpeed وليس من loc.getSpeed مباشرة.
        float candidateKmh = SatelliteSpeed.sample(this, loc);
        if (Float.isNaN(candidateKmh)) return; // لا توجد عيّنة سرعة صالحة بعد؛ نحافظ على آخر قراءة.
        float cand = candidateKmh;
        // Samples of 1 km/h or more count as moving and feed the trip statistics, the trail, route
        // progress and the limit lookup.
        if (cand >= 1f) {
            gpsAt = now; gpsLive = true;
            if (loc.hasBearing()) bearing = loc.getBearing();
            speedKmh = cand;
            cntKmh++; sumKmh += speedKmh;
            if (speedKmh > maxKmh) maxKmh = speedKmh;
            appendTrail(lat, lon);
            updateRouteProgress();
            maybeQueryLimit(now);
            resolveAutoCity(false);
            refreshDesertRadar(false);
        } else if (!demo) {
            // السيارة متوقفة: العداد صفر
            gpsAt = now; gpsLive = true;
            speedKmh = 0;
        }
    }

    /**
     * A point is added only if it lies more than 8 m from the last one, and the oldest is dropped
     * past 400; the recorded track uses a 10 m step and a 20000 cap.
     */
    private void appendTrail(double la, double lo) {
        synchronized (trail) {
            if (trail.isEmpty() || dist(trail.get(trail.size() - 1)[0], trail.get(trail.size() - 1)[1], la, lo) > 8)
                trail.add(new double[]{la, lo});
            if (trail.size() > 400) trail.remove(0);
        }
        if (MapSupport.canRecord(this)) {
            synchronized (desertTrack) {
                if (desertTrack.isEmpty() || dist(desertTrack.get(desertTrack.size() - 1)[0], desertTrack.get(desertTrack.size() - 1)[1], la, lo) > 10)
                    desertTrack.add(new double[]{la, lo});
                if (desertTrack.size() > 20000) desertTrack.remove(0);
            }
        }
        // The save runs after every call while recording is allowed, even when no new point was
        // added.
        if (MapSupport.canRecord(this)) MapSupport.save(this);
    }

    /**
     * Flat-earth approximation with 111000 m per degree and longitude scaled by cos(latitude): at
     * latitude 24.7, moving 0.001° in each axis gives about 111 m and 100.8 m, so roughly 150 m.
     */
    static double dist(double la1, double lo1, double la2, double lo2) {
        double dy = (la2 - la1) * 111000.0, dx = (lo2 - lo1) * 111000.0 * Math.cos(Math.toRadians(la1));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The bridge handles the limit first. Otherwise nothing happens with the sign off, below 3
     * km/h, within 4.5 s of the last lookup, or within 15 s of a result taken less than 35 m away,
     * so a 20 m move 10 s later is skipped and a 50 m move is not.
     */
    private void maybeQueryLimit(long now) {
        if (HereBridge.updateRoadLimit(this)) return;
        if (!limitSign || speedKmh < 3) return;
        if (now - limitQueryAt < 4500) return;
        if (limitAt > 0 && now - limitAt < 15000 && dist(limitQLat, limitQLon, lat, lon) < 35) return;
        // عند تغيّر الموقع يجب إخفاء حد السرعة القديم فوراً لأنه قد يكون حد شارع آخر.
        // لا نعيد عرض آخر حد حتى ينجح جلب حد الشارع الجديد.
        limitKmh = -1;
        over = false;
        // If another lookup is already running, the limit stays cleared and limitQueryAt is not
        // stamped, so the next fix tries again.
        if (!OsmLimits.beginLookup()) return;
        limitQueryAt = now;
        final double qLa = lat, qLo = lon;
        final float qBear = bearing;
        final float qAcc = accuracy;
        // The lookup arguments are captured first so the worker does not read fields the main
        // thread keeps changing; endLookup runs in finally so a failed lookup releases the slot.
        new Thread(() -> {
            Net.RoadInfo road = null;
            try { road = Net.roadInfo(qLa, qLo, qBear, qAcc); } catch (RuntimeException ignored) {
            } finally { OsmLimits.endLookup(); }
            final Net.RoadInfo res = road;
            ui.post(() -> {
                // لا نحتفظ بنتيجة تم انتظارها قبل انتقال السائق إلى مكان آخر.
                if (!HereBridge.acceptLegacyRoad(this, qLa, qLo)) return;
                limitQLat = qLa; limitQLon = qLo;
                // Only a positive limit stamps limitAt and is applied; a null or zero result
                // leaves the limit unknown.
                if (res != null && res.limitKmh > 0) { limitAt = System.currentTimeMillis(); applyDetectedRoad(res.limitKmh, res.roadName); }
                else { limitKmh = -1; over = false; }
            });
        }).start();
    }

    /**
     * A change means a new limit or a new non-empty road name: after 90 on road A, a fix giving 90
     * with no name is not announced, but 90 on road B is.
     */
    void applyDetectedRoad(int kmh, String name) {
        // لا نكرر صوت/بانر الدخول إذا لم يتغير الحد ولا اسم الشارع.
        // هذا يمنع تكرار تنبيه دخول الطريق عند كل تحديث GPS جديد.
        boolean changed = kmh != lastAnnouncedLimit || (name != null && !name.isEmpty() && !name.equals(lastAnnouncedRoad));
        limitKmh = kmh;
        if (name != null && !name.isEmpty()) currentRoadName = name;
        if (changed && kmh > 0 && limitSign) {
            lastAnnouncedLimit = kmh;
            lastAnnouncedRoad = currentRoadName;
            // Entry modes other than 0 and 1 still update the limit and the last-announced values,
            // but show no banner.
            if (entryAlertMode == 0 || entryAlertMode == 1) {
                String title = currentRoadName != null && !currentRoadName.isEmpty() ? currentRoadName : "طريق جديد";
                // In mph the limit is converted and rounded for display, so 90 km/h shows as 56
                // mph; limitKmh itself stays in km/h.
                int topVal = Math.round(mph ? kmh * 0.621371f : kmh);
                String unit = mph ? "ميل/س" : "كم/س";
                entryBannerTitle = "دخلت " + title;
                entryBannerSub = "حد السرعة المسموح " + topVal + " " + unit;
                entryBannerLimit = topVal;
                entryBannerUntil = System.currentTimeMillis() + 5500;
                DriveAlerts.roadEntered(this, limitKmh, currentRoadName);
                if (entryAlertMode == 0) playChime();
            }
        }
    }

    private void playChime() {
        // لا يُشغَّل أي صوت حالياً.
    }

    @Override public void onStatusChanged(String p, int s, Bundle e) {}
    /**
     * lm is cleared so startLocation performs its full registration again rather than returning
     * early.
     */
    @Override public void onProviderEnabled(String p) { lm = null; startLocation(); TripTrackingService.resume(this); }

    @Override public void onProviderDisabled(String p) { SatelliteSpeed.providerDisabled(this, p); HereBridge.gpsDisabled(this, p); }

    private void updateRouteProgress() {
        MapSupport.progress(this);
    }

    void openClock() {
        try { startActivity(new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS)); } catch (Throwable ignored) {}
    }

    void openExternalMaps() {
        MapAppSupport.open(this);
    }

    Calendar nowCal() {
        return MapSupport.selectedCalendar(this);
    }

    /**
     * Demo speed applies only while no GPS stream is live; the simulation counts as demo whatever
     * the demo setting is.
     */
    boolean isDemoActive() { return (demo && !gpsLive) || simActive; }

    /**
     * Steps 80 → 98 → 0 → 80 and announces a 90 km/h road on the non-zero steps; 98 against 90
     * plus 3 tolerance turns the over flag on after 350 ms.
     */
    void cycleDemoSpeed() {
        if (simActive) { stopSimTest(); return; }
        if (!isDemoActive()) return;
        if (Math.abs(demoTargetKmh - 80) < 5) { demoTargetKmh = 98; applyDetectedRoad(90, "طريق الملك فهد"); }
        else if (demoTargetKmh > 90) { demoTargetKmh = 0; }
        else { demoTargetKmh = 80; applyDetectedRoad(90, "طريق الملك فهد"); }
    }

    void setInteractiveSpeed(float kmh) {}

    // ===== رحلة العداد =====
    void resetTrip() {
        maxKmh = 0; sumKmh = 0; cntKmh = 0; saveTrip();
        Toast.makeText(this, "تمت إعادة ضبط بيانات القيادة", Toast.LENGTH_SHORT).show();
    }
    private void saveTrip() {
        Prefs.sp(this).edit().putFloat("trip_max", maxKmh).putFloat("trip_sum", sumKmh).putInt("trip_cnt", cntKmh).apply();
    }
    /**
     * Returns 0 when there are no samples; a sum of 600 over 8 samples gives 75.
     */
    float avgKmh() { return cntKmh > 0 ? sumKmh / cntKmh : 0; }

    // ===== أدوات فتح تطبيقات =====
    void openSettings() { startActivity(new Intent(this, SettingsActivity.class)); }
    void openApps() { startActivity(new Intent(this, AppsActivity.class)); }
    void launchPackage(String pkg) {
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) startActivity(i);
        else Toast.makeText(this, "التطبيق غير مثبت", Toast.LENGTH_SHORT).show();
    }
    /**
     * DockSupport gets the first chance, then a configured package, then the slot's built-in
     * action; exceptions from the built-in actions end in a toast.
     */
    void dock(int i) {
        if (DockSupport.open(this, i)) return;
        String pkg = dockPkg[i];
        if (pkg != null && !pkg.isEmpty()) { launchPackage(pkg); return; }
        try {
            switch (i) {
                case 0: showRadioDialog(); break;
                case 1:
                    // With no media app known, slot 1 switches the stored audio source to local
                    // files before opening the radio dialog.
                    if (!media.pkg.isEmpty()) launchPackage(media.pkg);
                    else { Prefs.put(this, "audio_source", "local_files"); showRadioDialog(); }
                    break;
                case 2: openApps(); break;
                case 3: PhoneSupport.open(this); break;
                case 4: if ("desert".equals(style)) showDesertDestinationDialog(); else showDestinationDialog(); break;
            }
        } catch (Throwable ignored) { Toast.makeText(this, "لا يوجد تطبيق مناسب على الجهاز", Toast.LENGTH_SHORT).show(); }
    }
    void toggleDesertMode() {}
    // ===== إدارة الاتصالات (واي فاي + بلوتوث) ومراقبة التوصيلات =====
    private void registerUsbReceiver() {
        if (usbReceiverRegistered) return;
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addDataScheme("file");
            registerReceiver(usbReceiver, filter);

            IntentFilter usbFilter = new IntentFilter();
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(usbReceiver, usbFilter);
            usbReceiverRegistered = true;
        } catch (Throwable ignored) {}
    }

    void ensureWifiEnabledOnCarStart() { DeviceConnections.onStart(this); }

    /**
     * Each switch is read in its own try block, so a failure keeps that field's previous value
     * without blocking the other.
     */
    void refreshConnectivityState() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) wifiEnabled = wm.isWifiEnabled();
        } catch (Throwable ignored) {}
        try {
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            if (ba != null) btEnabled = ba.isEnabled();
        } catch (Throwable ignored) {}
    }

    void toggleWifiQuick() { DeviceConnections.wifi(this); }
    void toggleBtQuick() { DeviceConnections.bluetooth(this); }

    /**
     * refresh rebuilds all rows from the current fields and is called again after each toggle;
     * btFirst only chooses the icon id passed to the dialog, and the rows are always Bluetooth,
     * Wi-Fi, then auto.
     */
    void showConnectivityDialog(boolean btFirst) {
        refreshConnectivityState();
        float dp = getResources().getDisplayMetrics().density;
        int pad = Math.round(12*dp); int padSide = Math.round(14*dp);

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); col.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            col.removeAllViews();
            // صف البلوتوث
            LinearLayout bt = new LinearLayout(this); bt.setOrientation(LinearLayout.HORIZONTAL); bt.setGravity(Gravity.CENTER_VERTICAL);
            bt.setPadding(padSide, pad, padSide, pad);
            bt.setBackground(Ui.box(this, btEnabled?Ui.SEL_TOP:Ui.CARD_TOP, btEnabled?Ui.SEL_BOT:Ui.CARD_BOT, btEnabled?Ui.BLUE:Ui.CARD_BORDER, 12, 1.3f));
            bt.addView(Ui.iconView(this, Ui.BT, btEnabled?Ui.BLUE_LIGHT:Ui.SUB), new LinearLayout.LayoutParams(Math.round(26*dp), Math.round(26*dp)));
            LinearLayout btTxt = new LinearLayout(this); btTxt.setOrientation(LinearLayout.VERTICAL);
            TextView btTitle = new TextView(this); btTitle.setText("البلوتوث للسيارة (Bluetooth)"); btTitle.setTextSize(15); btTitle.setTextColor(Ui.TEXT); btTitle.setTypeface(Ui.BOLD); btTxt.addView(btTitle);
            TextView btDetail = new TextView(this); btDetail.setText(btEnabled?"البلوتوث مفعّل — جاهز للاتصال بالهاتف أو OBD والملفات الصوتية":"البلوتوث مغلق حالياً"); btDetail.setTextSize(12); btDetail.setTextColor(btEnabled?0xFF34C759:Ui.SUB); btDetail.setTypeface(Ui.MEDIUM); btTxt.addView(btDetail);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lpT.setMarginStart(pad); bt.addView(btTxt, lpT);
            TextView bBtToggle = new TextView(this); bBtToggle.setText(btEnabled?"مفعّل ✓":"تفعيل البلوتوث"); bBtToggle.setTextSize(13); bBtToggle.setTextColor(0xFFFFFFFF); bBtToggle.setTypeface(Ui.BOLD); bBtToggle.setGravity(Gravity.CENTER); bBtToggle.setPadding(padSide, 0, padSide, 0); bBtToggle.setBackground(Ui.box(this, btEnabled?0xFF1A5E3A:Ui.BLUE, btEnabled?0xFF124028:Ui.blend(Ui.BLUE, 0xFF000000, .25f), Ui.BLUE_LIGHT, 10, 1f));
            ActionInk.bind(bBtToggle); bBtToggle.setOnClickListener(v -> { toggleBtQuick(); refresh[0].run(); }); bt.addView(bBtToggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(36*dp)));
            TextView bBtMgr = new TextView(this); bBtMgr.setText("الأجهزة المقترنة"); bBtMgr.setTextSize(12.5f); bBtMgr.setTextColor(Ui.BLUE_LIGHT); bBtMgr.setTypeface(Ui.MEDIUM); bBtMgr.setGravity(Gravity.CENTER); bBtMgr.setPadding(pad, 0, pad, 0); bBtMgr.setBackground(Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.SEL_BORDER, 10, 1f));
            ActionInk.bind(bBtMgr); bBtMgr.setOnClickListener(v -> { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch (Throwable ignored) {} });
            LinearLayout.LayoutParams lpM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(36*dp)); lpM.setMarginStart(Math.round(6*dp)); bt.addView(bBtMgr, lpM);
            LinearLayout.LayoutParams lpBTList = new LinearLayout.LayoutParams(-1, -2); lpBTList.bottomMargin = Math.round(8*dp); col.addView(bt, lpBTList);

            // صف الواي فاي
            LinearLayout wf = new LinearLayout(this); wf.setOrientation(LinearLayout.HORIZONTAL); wf.setGravity(Gravity.CENTER_VERTICAL);
            wf.setPadding(padSide, pad, padSide, pad);
            wf.setBackground(Ui.box(this, wifiEnabled?Ui.SEL_TOP:Ui.CARD_TOP, wifiEnabled?Ui.SEL_BOT:Ui.CARD_BOT, wifiEnabled?Ui.BLUE:Ui.CARD_BORDER, 12, 1.3f));
            wf.addView(Ui.iconView(this, Ui.WIFI, wifiEnabled?0xFF34C759:Ui.SUB), new LinearLayout.LayoutParams(Math.round(26*dp), Math.round(26*dp)));
            LinearLayout wfTxt = new LinearLayout(this); wfTxt.setOrientation(LinearLayout.VERTICAL);
            TextView wifiTitle = new TextView(this); wifiTitle.setText("واي فاي السيارة (Wi-Fi)"); wifiTitle.setTextSize(15); wifiTitle.setTextColor(Ui.TEXT); wifiTitle.setTypeface(Ui.BOLD); wfTxt.addView(wifiTitle);
            TextView wifiDetail = new TextView(this); wifiDetail.setText(wifiEnabled?"الواي فاي متصل ومفعّل (للخرائط والطقس والراديو)":"الواي فاي مغلق حالياً"); wifiDetail.setTextSize(12); wifiDetail.setTextColor(wifiEnabled?0xFF34C759:Ui.SUB); wifiDetail.setTypeface(Ui.MEDIUM); wfTxt.addView(wifiDetail);
            LinearLayout.LayoutParams lpTw = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lpTw.setMarginStart(pad); wf.addView(wfTxt, lpTw);
            TextView bWfToggle = new TextView(this); bWfToggle.setText(!wifiEnabled?"تفعيل الواي فاي":"مفعّل ✓"); bWfToggle.setTextSize(13); bWfToggle.setTextColor(0xFFFFFFFF); bWfToggle.setTypeface(Ui.BOLD); bWfToggle.setGravity(Gravity.CENTER); bWfToggle.setPadding(padSide, 0, padSide, 0); bWfToggle.setBackground(Ui.box(this, !wifiEnabled?Ui.BLUE:0xFF1A5E3A, !wifiEnabled?Ui.blend(Ui.BLUE, 0xFF000000, .25f):0xFF124028, Ui.BLUE_LIGHT, 10, 1f));
            ActionInk.bind(bWfToggle); bWfToggle.setOnClickListener(v -> { toggleWifiQuick(); refresh[0].run(); }); wf.addView(bWfToggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(36*dp)));
            TextView bWfMgr = new TextView(this); bWfMgr.setText("الشبكات"); bWfMgr.setTextSize(12.5f); bWfMgr.setTextColor(Ui.BLUE_LIGHT); bWfMgr.setTypeface(Ui.MEDIUM); bWfMgr.setGravity(Gravity.CENTER); bWfMgr.setPadding(pad, 0, pad, 0); bWfMgr.setBackground(Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.SEL_BORDER, 10, 1f));
            ActionInk.bind(bWfMgr); bWfMgr.setOnClickListener(v -> { try { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } catch (Throwable ignored) {} });
            LinearLayout.LayoutParams lpWM = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(36*dp)); lpWM.setMarginStart(Math.round(6*dp)); wf.addView(bWfMgr, lpWM);
            LinearLayout.LayoutParams lpWiList = new LinearLayout.LayoutParams(-1, -2); lpWiList.bottomMargin = Math.round(8*dp); col.addView(wf, lpWiList);

            // صف التفعيل التلقائي
            boolean cur = Prefs.b(this, "auto_wifi", true);
            LinearLayout auto = new LinearLayout(this); auto.setOrientation(LinearLayout.HORIZONTAL); auto.setGravity(Gravity.CENTER_VERTICAL);
            auto.setPadding(padSide, pad, padSide, pad);
            auto.setBackground(Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, cur?Ui.SEL_BORDER:Ui.CARD_BORDER, 12, 1f));
            LinearLayout aTxt = new LinearLayout(this); aTxt.setOrientation(LinearLayout.VERTICAL);
            TextView autoTitle = new TextView(this); autoTitle.setText("تفعيل الواي فاي تلقائياً إذا كان مغلقاً بالسيارة"); autoTitle.setTextSize(14); autoTitle.setTextColor(Ui.TEXT); autoTitle.setTypeface(Ui.BOLD); aTxt.addView(autoTitle);
            TextView autoDetail = new TextView(this); autoDetail.setText("يقوم التطبيق بتشغيل الواي فاي فور فتح الشاشة أو تشغيل السيارة تلقائياً"); autoDetail.setTextSize(11.5f); autoDetail.setTextColor(Ui.SUB); autoDetail.setTypeface(Ui.MEDIUM); aTxt.addView(autoDetail);
            auto.addView(aTxt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView bAut = new TextView(this); bAut.setText(cur?"تلقائي: مفعّل ✓":"تلقائي: متوقف"); bAut.setTextSize(12.5f); bAut.setTextColor(cur?0xFF34C759:Ui.SUB); bAut.setTypeface(Ui.BOLD); bAut.setGravity(Gravity.CENTER); bAut.setPadding(padSide, 0, padSide, 0); bAut.setBackground(Ui.box(this, Ui.SEL_TOP, Ui.SEL_BOT, cur?0xFF34C759:Ui.CARD_BORDER, 10, 1f));
            // Turning auto on also triggers the startup Wi-Fi routine right away; turning it off
            // only stores the flag.
            ActionInk.bind(auto); auto.setOnClickListener(v -> { Prefs.put(this, "auto_wifi", !cur); autoWifi = !cur; if (!cur) ensureWifiEnabledOnCarStart(); refresh[0].run(); });
            auto.addView(bAut, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(34*dp)));
            col.addView(auto, new LinearLayout.LayoutParams(-1, -2));
        };
        refresh[0].run();
        Ui.showCustomDialog(this, btFirst ? Ui.BT : Ui.WIFI, "إدارة الاتصال بالسيارة (البلوتوث والواي فاي)", col, null, null);
    }

    // ===== الموسيقى / الوسائط =====
    void mediaPlayPause() { AudioCenter.action(this, 5); }
    void mediaNext() { AudioCenter.action(this, 6); }
    void mediaPrev() { AudioCenter.action(this, 4); }

    // ===== الطقس =====
    void refreshWeather(boolean force) {
        MapSupport.refreshWeather(this, force);
    }
    void refreshDesertRadar(boolean force) {}
    /**
     * The fetch blocks the calling thread; the loading flag is cleared and the time stamped even
     * when it fails, and a null result keeps the previous radar.
     */
    private void fetchDesertRadarInBackground(final double qLat, final double qLon) {
        final Net.DesertRadar radar = Net.fetchDesertRadar(qLat, qLon);
        ui.post(() -> {
            desertRadarLoading = false; desertRadarAt = System.currentTimeMillis();
            desertRadarLat = qLat; desertRadarLon = qLon;
            if (radar != null) desertRadar = radar;
            if (dash != null) dash.postInvalidateOnAnimation();
        });
    }
    void showDesertTracksDialog() {}
    void saveDesertTrack() {}
    void loadDesertTrack() {}
    void toggleDesertRecording() {}
    void toggleSimTest() {
        if (simActive) stopSimTest();
        else startSimTest(0);
    }
    /**
     * Starting between 6 and 13 s puts the car in the over-limit stretch: 98 against 90 with
     * overSince already 1 s old. Trip stats and trail are reset and the announcement memory
     * cleared so the first phase announces its road.
     */
    void startSimTest(int startPhaseSeconds) {
        simActive = true;
        simStartAt = System.currentTimeMillis() - startPhaseSeconds * 1000L;
        simPhase = -1;
        lastAnnouncedLimit = -1;
        lastAnnouncedRoad = "";
        if (startPhaseSeconds >= 6 && startPhaseSeconds < 13) {
            speedKmh = 98; dispKmh = 98; limitKmh = 90; overSince = System.currentTimeMillis() - 1000; over = true;
        } else {
            speedKmh = 72; dispKmh = 72; overSince = -1; over = false;
        }
        cntKmh = 0; sumKmh = 0; maxKmh = 0;
        synchronized (trail) { trail.clear(); }
        // Without a usable route of at least two points, a fixed 10-point route of 3.6 km and 4
        // minutes is installed so the position has something to follow.
        if (activeRoute == null || activeRoute.points.size() < 2) {
            Net.RouteData rd = new Net.RouteData();
            rd.destName = "طريق الملك فهد";
            double[][] pts = {{24.6910, 46.6850}, {24.6945, 46.6838}, {24.6980, 46.6825}, {24.7015, 46.6810}, {24.7050, 46.6795}, {24.7085, 46.6778}, {24.7115, 46.6762}, {24.7145, 46.6746}, {24.7178, 46.6730}, {24.7210, 46.6714}};
            for (double[] p : pts) rd.points.add(p);
            rd.destLat = pts[9][0]; rd.destLon = pts[9][1]; rd.distanceKm = 3.6; rd.durationMin = 4;
            activeRoute = rd;
        }
    }
    /**
     * Returns to the demo speed of 80 and clears the limit, banner and over state set by the
     * simulation.
     */
    void stopSimTest() {
        simActive = false; simPhase = -1;
        demoTargetKmh = 80; speedKmh = 80;
        limitKmh = -1; entryBannerUntil = 0; over = false;
    }
    /**
     * Runs a 26-second loop in four phases using the first two road names and limits of the active
     * route when it has them, or the built-in pair of 90 and 110.
     */
    private void updateSimulation(long now, float dt) {
        float t = ((now - simStartAt) / 1000f) % 26f;
        // الطريق الأول للمراحل 0–2 والطريق الثاني للمرحلة 3
        String roadA = "طريق الملك فهد";
        int limitA = 90;
        String roadB = "الطريق الدائري الشمالي";
        int limitB = 110;
        if (activeRoute != null && !activeRoute.roadNames.isEmpty()) {
            roadA = activeRoute.roadNames.get(0);
            limitA = activeRoute.roadLimits.get(0);
            if (activeRoute.roadNames.size() > 1) {
                roadB = activeRoute.roadNames.get(Math.min(activeRoute.roadNames.size() - 1, 1));
                limitB = activeRoute.roadLimits.get(Math.min(activeRoute.roadLimits.size() - 1, 1));
            }
        }
        if (t < 5.5f) {
            // A ramp from limitA - 24 to limitA - 4: with 90 it climbs from 66 to 86 km/h over 5.5
            // s.
            speedKmh = limitA - 24 + (t / 5.5f) * 20;
            if (simPhase != 0) { simPhase = 0; applyDetectedRoad(limitA, roadA); }
        } else if (t < 13.5f) {
            // limitA + 8 (98 for 90) is over the limit with every tolerance except +10 and +10%;
            // the limit is set without a new announcement and the banner is cut short.
            speedKmh = limitA + 8;
            if (simPhase != 1) { simPhase = 1; limitKmh = limitA; currentRoadName = roadA; entryBannerUntil = 0; }
        } else if (t < 19.0f) {
            speedKmh = Math.max(50, limitA - 8);
            if (simPhase != 2) { simPhase = 2; limitKmh = limitA; currentRoadName = roadA; }
        } else {
            // The second road at limitB - 6 with a floor of 60, so 104 km/h for a 110 limit.
            speedKmh = Math.max(60, limitB - 6);
            if (simPhase != 3) { simPhase = 3; applyDetectedRoad(limitB, roadB); }
        }
        if (activeRoute != null && activeRoute.points.size() >= 2) {
            List<double[]> pts = activeRoute.points;
            // The position moves evenly along the route over the loop: with 10 points at t = 13,
            // idx = 4.5, so it sits halfway between points 4 and 5.
            float idx = (t / 26f) * (pts.size() - 1);
            int i = Math.min(pts.size() - 2, (int) Math.floor(idx));
            double ft = idx - i;
            double[] a = pts.get(i), b = pts.get(i + 1);
            lat = a[0] + (b[0] - a[0]) * ft;
            lon = a[1] + (b[1] - a[1]) * ft;
            // The longitude step is scaled by cos(latitude) so the bearing matches ground
            // directions, then shifted into 0–360 degrees.
            bearing = (float) ((Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(lat)), b[0] - a[0])) + 360) % 360);
            appendTrail(lat, lon); updateRouteProgress(); maybeQueryLimit(now);
        }
        if (speedKmh > maxKmh) maxKmh = speedKmh;
        cntKmh++; sumKmh += speedKmh;
    }
    /**
     * Cancelling a route also stops the simulation and clears the trail, so the map shows no line.
     */
    void cancelRoute() { activeRoute = null; if (simActive) stopSimTest(); synchronized (trail) { trail.clear(); } if (dash != null) dash.postInvalidateOnAnimation(); }
    private void cancelRouteFromDialog(Dialog[] selfRef, View v) { if (selfRef[0] != null) selfRef[0].dismiss(); cancelRoute(); }
    void showDesertDestinationDialog() { HereBridge.openSearch(this); }
    private void clearDesertPickList(LinearLayout list, Dialog[] selfRef) { list.removeAllViews(); }
    /**
     * Fewer than 2 characters prompts and clears; typed coordinates give a single row without a
     * network call.
     */
    private void searchDesertDestination(EditText in, TextView status, Runnable clear, LinearLayout list, Dialog[] selfRef, int[] seq) {
        String query = in.getText().toString().trim();
        if (query.length() < 2) { status.setText("ابحث عن موقع"); clear.run(); return; }
        double[] coords = parseCoordinates(query);
        if (coords != null) {
            list.removeAllViews();
            status.setText("إحداثيات GPS مباشرة جاهزة للتوجيه البري:");
            addDesertPickRow(list, selfRef, "موقع بإحداثيات مباشرة", Net.formatCoords(coords[0], coords[1]), coords[0], coords[1], Ui.COMPASS, 0xFF34C759);
            return;
        }
        // رقم الطلب يمنع عرض نتائج بحث أقدم من آخر ما كتبه السائق
        final int mySeq = ++seq[0];
        status.setText("جارٍ البحث في الخريطة البرية عن «" + query + "»...");
        final double qLat = lat, qLon = lon;
        new Thread(() -> {
            List<Net.Place> found = Net.searchPlaces(query, false, qLat, qLon);
            ui.post(() -> {
                if (isFinishing() || mySeq != seq[0]) return;
                list.removeAllViews();
                for (Net.Place p : found) {
                    // Distances are measured from where the search started, not where the car is
                    // when results arrive, and shown with one decimal place.
                    double km = dist(qLat, qLon, p.lat, p.lon) / 1000.0;
                    String sub = String.format(Locale.US, "%.1f كم • %s", km, Net.formatCoords(p.lat, p.lon));
                    addDesertPickRow(list, selfRef, p.name, sub, p.lat, p.lon, Ui.PIN, 0xFFFFB020);
                }
                if (found.isEmpty()) status.setText("اضغط «تحديد المسار البري» للبحث والتوجه إلى «" + query + "»");
                else status.setText("نتائج البحث البري:");
            });
        }).start();
    }
    /**
     * Coordinates are used directly; otherwise the first search hit becomes the destination, and
     * an empty query or an empty result list does nothing.
     */
    private void confirmDesertDestination(EditText in) {
        String query = in.getText().toString().trim();
        double[] coords = parseCoordinates(query);
        if (coords != null) {
            startDesertGuidanceTo("إحداثيات (" + String.format(Locale.US, "%.4f, %.4f", coords[0], coords[1]) + ")", coords[0], coords[1]);
            return;
        }
        if (!query.isEmpty()) {
            final double qLat = lat, qLon = lon;
            new Thread(() -> {
                List<Net.Place> found = Net.searchPlaces(query, false, qLat, qLon);
                ui.post(() -> startDesertGuidanceFromSearch(found, query));
            }).start();
        }
    }
    void startDesertBacktrack() {}
    private void startDesertGuidanceFromSearch(List<Net.Place> results, String query) {
        if (!results.isEmpty()) {
            Net.Place p = results.get(0);
            startDesertGuidanceTo(p.name, p.lat, p.lon);
        }
    }
    void startDesertGuidanceTo(String name, double la, double lo) {}
    /**
     * Choices 0–3 are fixed actions and later choices index saved tracks, so which = 5 loads
     * tracks[1].
     */
    private void handleDesertTrackChoice(String saved, List<String> tracks, int which) {
        if (which == 0) {
            saveDesertTrack();
            Calendar c = nowCal();
            String label = String.format(Locale.US, "مسار بري (%02d:%02d) - %s", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), cityName());
            // Each saved entry is "label|track"; new entries go in front, separated by newlines.
            String entry = label + "|" + Prefs.s(this, "desert_track", "");
            Prefs.put(this, "saved_desert_tracks", !saved.isEmpty() ? entry + "\n" + saved : entry);
            Toast.makeText(this, "تم حفظ المسار البري: " + label, Toast.LENGTH_SHORT).show();
        } else if (which == 1) {
            startDesertBacktrack();
        } else if (which == 2) {
            toggleDesertRecording();
        } else if (which == 3) {
            // The reset keeps the current position as the first point so the new track starts
            // where the car is.
            synchronized (desertTrack) {
                desertTrack.clear();
                desertTrack.add(new double[]{lat, lon});
            }
            desertBacktrack = false;
            saveDesertTrack();
            Toast.makeText(this, "تم بدء مسار بري جديد من موقعك الحالي", Toast.LENGTH_SHORT).show();
        } else {
            // الخيارات بعد الأربعة الأولى هي المسارات المحفوظة
            int idx = which - 4;
            if (idx >= 0 && idx < tracks.size()) {
                Prefs.put(this, "desert_track", tracks.get(idx));
                loadDesertTrack();
                startDesertBacktrack();
            }
        }
    }
    private void addDesertPickRow(LinearLayout list, Dialog[] selfRef, String name, String sub, double la, double lo, int icon, int color) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Math.round(14*dp), Math.round(6*dp), Math.round(14*dp), Math.round(6*dp));
        row.setBackground(Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 11, 1f));
        row.addView(Ui.iconView(this, icon, color), new LinearLayout.LayoutParams(Math.round(22*dp), Math.round(22*dp)));
        LinearLayout tCol = new LinearLayout(this); tCol.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this); t.setText("\u200F" + name); t.setTextSize(14); t.setTextColor(Ui.TEXT); t.setTypeface(Ui.BOLD); t.setSingleLine(true); tCol.addView(t);
        TextView s = new TextView(this); s.setText("\u200F" + sub); s.setTextSize(11.5f); s.setTextColor(Ui.SUB); s.setTypeface(Ui.MEDIUM); s.setSingleLine(true); tCol.addView(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(Math.round(10*dp)); row.addView(tCol, lp);
        View.OnClickListener listener = v -> {
            if (selfRef[0] != null) selfRef[0].dismiss();
            startDesertGuidanceTo(name, la, lo);
        };
        ActionInk.bind(row); row.setOnClickListener(listener);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(-1, Math.round(50 * dp)); lparam.bottomMargin = Math.round(5 * dp);
        list.addView(row, lparam);
    }

    /** يقرأ "خط عرض، خط طول" (مع N/E/S/W أو °) ويعيد null إن لم تكن إحداثيات صالحة. */
    private static double[] parseCoordinates(String text) {
        if (text == null) return null;
        String[] parts = text.replace("°", "").replace("N", "").replace("E", "").replace("S", "-").replace("W", "-").trim().split("[,\\s]+");
        if (parts.length == 2) {
            try {
                double la = Double.parseDouble(parts[0]);
                double lo = Double.parseDouble(parts[1]);
                if (la >= -90 && la <= 90 && lo >= -180 && lo <= 180) return new double[]{la, lo};
            } catch (Throwable ignored) {}
        }
        return null;
    }

    // ===== الوجهة وتتبع الخريطة =====
    void showDestinationDialog() { HereBridge.openSearch(this); }
    /**
     * The first existing result is routed to directly; with none, an empty query only shows a
     * toast, otherwise a background search passes its hits to MapSupport to choose from.
     */
    private void onDestinationSearchDone(EditText input, List<Net.Place> results) { String query = input.getText().toString().trim(); if (!results.isEmpty()) { startRouteTo(results.get(0)); return; } if (query.isEmpty()) { Toast.makeText(this, "اكتب اسم الوجهة أو الشارع في خانة البحث أولاً", Toast.LENGTH_SHORT).show(); return; } Toast.makeText(this, "جارٍ البحث عن «" + query + "» ورسم مسار السير…", Toast.LENGTH_SHORT).show(); final double qLat = lat, qLon = lon; new Thread(() -> { List<Net.Place> found = Net.searchPlaces(query, false, qLat, qLon); ui.post(() -> chooseDestinationPlaces(found, query)); }).start(); }
    private void chooseDestinationPlaces(List<Net.Place> results, String query) { MapSupport.choose(this, results); }
    /**
     * The start is captured when the call is made, the route is fetched on a worker thread, and
     * applying it is left to MapSupport on the main thread.
     */
    void startRouteTo(Net.Place target) { final double startLat = lat, startLon = lon; Toast.makeText(this, "جارٍ جلب المسار الفعلي إلى " + target.name + "…", Toast.LENGTH_SHORT).show(); new Thread(() -> { Net.RouteData rd = Net.fetchRoute(startLat, startLon, target.lat, target.lon, target.name); ui.post(() -> MapSupport.applyRoute(this, rd, target)); }).start(); }

    // ===== حلقة الرسم والتحديث الفيزيائي =====
    void update(long now, float dt) {
        MapSupport.stale(this);
        // انتهاء حركة الشعار بعد مدتها → يثبت في مكانه المعتاد
        if (logoAnimActive && now - logoAnimStart > LOGO_ANIM_DURATION_MS) logoAnimActive = false;
        // إن لم تعد عيّنة GPS حديثة نعتبر البث متوقفاً.
        if (gpsLive && !SatelliteSpeed.fresh(this)) gpsLive = false;
        if (simActive) {
            updateSimulation(now, dt);
        } else if (isDemoActive()) {
            speedKmh = demoTargetKmh;
            // In demo an unknown limit becomes 90 so the sign and the over check have something to
            // use.
            if (limitKmh <= 0) limitKmh = 90;
        } else if (!gpsLive) {
            speedKmh = 0;
        }
        // سرعة العرض: SpeedBalance في المحاكاة/العرض، وإلا سرعة المركبة إن توفرت، وإلا إبرة GPS.
        float vel;
        boolean vehicleSpeed = false;
        boolean gpsNeedle = false;
        if (simActive || isDemoActive()) {
            gpsDisplayAt = 0;
            vel = SpeedBalance.apply(this, speedKmh);
        } else {
            float vehicle = DrivingSpeed.vehicle(this);
            if (Float.isFinite(vehicle)) {
                vehicleSpeed = true;
                gpsDisplayAt = 0;
                vel = vehicle;
            } else {
                vel = DrivingSpeed.gpsTarget(this, speedKmh);
                gpsNeedle = true;
            }
        }
        // delta is taken before the needle moves, so the acceleration below reflects the gap at
        // the start of the frame.
        float delta = vel - dispKmh;
        if (gpsNeedle) {
            // frameMs is the real time since the previous GPS frame; right after a reset to 0 it
            // equals the full elapsedRealtime value, and GpsNeedle.step receives that.
            long frameAt = SystemClock.elapsedRealtime();
            long frameMs = frameAt - gpsDisplayAt;
            gpsDisplayAt = frameAt;
            dispKmh = GpsNeedle.step(dispKmh, vel, frameMs);
            dispVel = 0;
        } else if (vehicleSpeed) {
            dispKmh = SatelliteSpeed.approach(dispKmh, vel, dt);
            dispVel = 0;
        } else {
            // نابض مخمَّد لحركة الإبرة
            float k = 28f;
            float cd = 9.5f;
            float acc = k * delta - cd * dispVel;
            dispVel += acc * dt;
            dispKmh += dispVel * dt;
            // Within 0.04 km/h and nearly still, the needle snaps to the target so it does not
            // creep forever.
            if (Math.abs(delta) < 0.04f && Math.abs(dispVel) < 0.15f) { dispKmh = vel; dispVel = 0; }
        }
        // A gap of 9 km/h gives 0.5; the result is clamped to ±1 and eased in at dt × 6 per frame,
        // about 0.1 at 60 fps.
        float accTarget = Math.max(-1f, Math.min(1f, delta / 18f));
        carAccel += (accTarget - carAccel) * Math.min(1f, dt * 6f);
        // ميلان جانبي: تغيّر الاتجاه (bearing) بين اللقطات مع تمايل خفيف يزداد بالسرعة.
        float db = (bearing - prevBearing + 540f) % 360f - 180f;
        prevBearing += db * Math.min(1f, dt * 4f);
        float bTarget = Math.max(-1f, Math.min(1f, db / 15f));
        // The wobble repeats about every 6 s and grows with the needle up to 120 km/h, so at 60
        // km/h its amplitude is 0.175.
        float wobble = (float) Math.sin(now / 950.0) * (Math.min(dispKmh, 120f) / 120f) * 0.35f;
        carSway += (bTarget + wobble - carSway) * Math.min(1f, dt * 5.0f);
        if (now - mediaAt > 1500) { mediaAt = now; media.refresh(this); }
        if (now - connCheckAt > 3000) { connCheckAt = now; refreshConnectivityState(); }

        // Weather is refreshed at most every 15 minutes, and not while a fetch is running.
        if (now - weatherAt > 15 * 60_000 && !weatherLoading) refreshWeather(false);
        if ("desert".equals(style) && now - desertRadarAt > 45_000 && !desertRadarLoading) { refreshDesertRadar(false); HereBridge.updateRoadLimit(this); }

        int lim = limitKmh > 0 ? limitKmh : (isDemoActive() ? 90 : -1);
        // هامش السماحية فوق حد السرعة
        float _tolKmh = computeToleranceKmh(lim);
        // The check uses the displayed needle speed. With a limit of 90 and tolerance mode 1 the
        // threshold is 93, and mode 3 of overAlertMode disables it.
        boolean overNow = limitSign && overAlertMode != 3 && lim > 0 && dispKmh > lim + _tolKmh;
        if (overNow) {
            if (overSince < 0) overSince = now;
            // The over flag needs 1800 ms of continuous excess when driving but only 350 ms in
            // demo, so brief spikes do not trigger it.
            over = isDemoActive() ? now - overSince >= 350 : now - overSince >= 1800;
        } else { overSince = -1; over = false; }
        boolean playWarning = overAlertMode == 0 || overAlertMode == 2;
        if (over && playWarning && now - lastBeep > 3800) {
            lastBeep = now;
            // يُهيّأ مولد النغمة فقط، دون تشغيل صوت
            try { if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 85); } catch (Throwable ignored) {}
        }
        // Outside demo a limit older than 2 minutes without a fresh lookup is dropped, so the sign
        // does not outlive the road it came from.
        if (!isDemoActive() && limitKmh > 0 && limitAt > 0 && now - limitAt > 120000) limitKmh = -1;
    }

    // قيمة محسوبة لهامش نطاق حد السرعة بناءً على وضع الحد المختار في الإعدادات
    float computeToleranceKmh(int limitKmh) {
        if (limitKmh <= 0) return 0;
        switch (limitTolMode) {
            case 0: return 0;
            case 1: return 3;
            case 2: return 5;
            case 3: return 10;
            case 4: return limitKmh * 0.05f;
            case 5: return limitKmh * 0.10f;
            default: return 3;
        }
    }

    // ===== المدينة الحالية =====
    Data.City activeCity() {
        if ("custom".equals(cityPref)) {
            return new Data.City("custom", Prefs.s(this, "city_custom_name", "الرياض"), Double.parseDouble(Prefs.s(this, "city_custom_lat", "24.7136")), Double.parseDouble(Prefs.s(this, "city_custom_lon", "46.6753")), Prefs.s(this, "city_custom_tz", "Asia/Riyadh"));
        }
        if ("auto".equals(cityPref)) return new Data.City("auto", Net.localizeCityName(autoCityName, autoLat, autoLon), autoLat, autoLon, autoTz);
        return Data.cityById(cityPref);
    }
    String cityName() { return activeCity().name; }

    /**
     * The fetch blocks the calling thread. The loading flag and time are updated even when it
     * fails, so update waits the full 15 minutes before trying again.
     */
    private void fetchWeatherInBackground(final double qLat, final double qLon, final String qKey) {
        Net.Weather w = null;
        try { w = Net.weather(qLat, qLon); } catch (Throwable ignored) {}
        final Net.Weather res = w;
        ui.post(() -> {
            weatherLoading = false; weatherAt = System.currentTimeMillis();
            if (res != null) {
                weather = res; weatherKey = qKey;
                // The cache uses the same "temp,code,day" comma format that onCreate parses.
                Prefs.put(this, "w_cache", res.tempC + "," + res.code + "," + (res.day ? "1" : "0"));
            }
        });
    }

    // ===== الإذاعة =====
    void showRadioDialog() {
        // The dialog opens only when media is enabled in the preferences.
        if (!MediaPreference.enabled(this)) return;
        RadioUiHelper.showRadioDialog(this);
    }

    private void toggleRadio() {
        radio.toggle();
        if (dash != null) dash.postInvalidateOnAnimation();
    }

    /**
     * srcKeys, rndrTitles and rndrSubs need at least three entries, one per source tile. Every tap
     * changes the radio and then calls refresh[0], which runs this method again to redraw both the
     * tiles and the list.
     */
    private void populateRadioSources(LinearLayout src, LinearLayout list, String[] srcKeys, float dp, String[] rndrTitles, String[] rndrSubs, Runnable[] refresh, Dialog[] selfRef) {
        src.removeAllViews(); list.removeAllViews();
        String c = radio.source();
        int[] sIcons = {Ui.RADIO, Ui.WAVES, radio.usbConnected ? Ui.USB : Ui.NOTE};
        for (int i = 0; i < 3; i++) {
            final String k = srcKeys[i];
            boolean sel = k.equals(c);
            LinearLayout ch = new LinearLayout(this); ch.setOrientation(LinearLayout.VERTICAL); ch.setGravity(Gravity.CENTER);
            ch.setPadding(Math.round(8 * dp), Math.round(8 * dp), Math.round(8 * dp), Math.round(8 * dp));
            ch.setBackground(sel ? Ui.box(this, Ui.SEL_TOP, Ui.SEL_BOT, Ui.BLUE, 12, 1.8f) : Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 12, 1f));
            ch.addView(Ui.iconView(this, sIcons[i], sel ? Ui.BLUE_LIGHT : Ui.SUB), new LinearLayout.LayoutParams(Math.round(24*dp), Math.round(24*dp)));
            final TextView title = new TextView(this);
            title.setText(rndrTitles[i]); title.setTextSize(13); title.setTextColor(sel?Ui.TEXT:Ui.SUB); title.setTypeface(Ui.BOLD); title.setGravity(Gravity.CENTER);
            ch.addView(title);
            TextView sub = new TextView(this); sub.setText(rndrSubs[i]); sub.setTextSize(10.5f); sub.setTextColor(sel?Ui.BLUE_LIGHT:Ui.SUB); sub.setTypeface(Ui.MEDIUM); sub.setGravity(Gravity.CENTER);
            ch.addView(sub);
            View.OnClickListener listener = v -> { radio.setSource(k, true); if(dash!=null)dash.postInvalidateOnAnimation(); refresh[0].run(); };
            ActionInk.bind(ch); ch.setOnClickListener(listener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Math.round(74 * dp), 1); if (i < 2) lp.setMarginEnd(Math.round(6*dp)); src.addView(ch, lp);
        }

        String cs = c;
        // The list depends on the source: FM presets plus a row to open the car radio app, local
        // files after a rescan, or internet stations for any other source.
        if ("car_fm".equals(cs)) {
            for (int i = 0; i < Data.FM_NAMES.length; i++) {
              // A row is marked playing only if its index is current and the radio is active, so a
              // paused source highlights nothing.
              boolean ps = (i == radio.currentFmIndex() && radio.active());
              final int fmIndex = i;
              addRadioListRow(list, Data.FM_NAMES[i], String.format(java.util.Locale.US, "تردد %.1f MHz FM",Data.FM_FREQS[i]), ps ? Ui.WAVES : Ui.RADIO, ps, () -> { radio.playFm(fmIndex); if(dash!=null)dash.postInvalidateOnAnimation(); refresh[0].run(); });
            }
            addRadioListRow(list, "فتح تطبيق راديو السيارة الداخلي", "تشغيل تطبيق الراديو الأصلي للشاشة", Ui.CAR, false, () -> {
                if(selfRef[0]!=null) selfRef[0].dismiss(); radio.openCarRadioApp(this);
            });
        } else if ("local_files".equals(cs)) {
            radio.scanLocalAudio();
            addRadioListRow(list, "+ اختيار ملف صوتي من الجهاز أو فلاشة USB", radio.usbConnected ? "فلاشة USB متصلة وجاهزة للقراءة" : "استعراض الملفات الصوتية (MP3 / WAV / M4A)", Ui.USB, false, () -> {
                try {
                    Intent fileIn = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    fileIn.addCategory(Intent.CATEGORY_OPENABLE);
                    fileIn.setType("audio/*");
                    // Request code 401 is what onActivityResult matches to add the picked file;
                    // the dialog closes only after the picker was launched.
                    startActivityForResult(fileIn, 401);
                    if (selfRef[0] != null) selfRef[0].dismiss();
                } catch (Throwable ig) {
                    Toast.makeText(this, "تم فحص المقاطع الصوتية في الجهاز والفلاشة", Toast.LENGTH_SHORT).show();
                }
            });
            java.util.List<Radio.AudioTrack> tList = radio.localTracks();
            for (int i = 0; i < tList.size(); i++) {
                Radio.AudioTrack track = tList.get(i);
                boolean active = (i == radio.localIndex && radio.active());
                final int pos = i;
                addRadioListRow(list, track.title, track.sub, active ? Ui.WAVES : (radio.usbConnected ? Ui.USB : Ui.NOTE), active, () -> { radio.playLocal(pos); if(dash!=null)dash.postInvalidateOnAnimation(); refresh[0].run(); });
            }
        } else {
            java.util.List<Data.Station> stas = radio.list();
            for (int i = 0; i < stas.size(); i++) {
               Data.Station s = stas.get(i);
               boolean act = (i == radio.index && radio.active());
               final int pos = i;
               addRadioListRow(list, s.name, "بث مباشر عبر الإنترنت", act ? Ui.WAVES : Ui.RADIO, act, () -> { radio.play(pos); if(dash!=null)dash.postInvalidateOnAnimation(); refresh[0].run(); });
            }
        }
    }

    /**
     * Rows are 48 dp high; an active row gets a green subtitle and a trailing status icon.
     */
    private void addRadioListRow(LinearLayout l, String title, String sub, int icon, boolean act, Runnable go) {
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Math.round(14*dp), Math.round(6*dp), Math.round(14*dp), Math.round(6*dp));
        row.setBackground(act ? Ui.box(this, Ui.SEL_TOP, Ui.SEL_BOT, Ui.BLUE, 11, 1.4f) : Ui.box(this, Ui.CARD_TOP, Ui.CARD_BOT, Ui.CARD_BORDER, 11, 1f));
        row.addView(Ui.iconView(this, icon, act ? 0xFF34C759 : Ui.BLUE_LIGHT), new LinearLayout.LayoutParams(Math.round(22*dp), Math.round(22*dp)));
        LinearLayout tCol = new LinearLayout(this); tCol.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this); t.setText("\u200F" + title); t.setTextSize(14); t.setTextColor(Ui.TEXT); t.setTypeface(Ui.BOLD); t.setSingleLine(true); tCol.addView(t) ;
        TextView s = new TextView(this); s.setText("\u200F" + sub); s.setTextSize(11.5f); s.setTextColor(act?0xFF34C759:Ui.SUB); s.setTypeface(Ui.MEDIUM); s.setSingleLine(true); tCol.addView(s);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.setMarginStart(Math.round(10*dp)); row.addView(tCol, lp);
        if(act) row.addView(Ui.iconView(this, Ui.CHECK, 0xFF34C759), new LinearLayout.LayoutParams(Math.round(20*dp), Math.round(20*dp)));
        ActionInk.bind(row); row.setOnClickListener(v -> go.run());
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(-1, Math.round(48 * dp)); lparam.bottomMargin = Math.round(5 * dp);
        l.addView(row, lparam);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AudioCenter sees every result first, including ones for other request codes.
        AudioCenter.result(this, requestCode, resultCode, data);
        if (requestCode == 401 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            android.net.Uri uri = data.getData();
            try {
                // Persisting read permission keeps the document URI playable after the app
                // restarts; if the provider refuses, the file is still added for now.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ig) {}
            String title = uri.getLastPathSegment();
            // Keeps only the text after the last '/', so a segment such as
            // "primary:Music/song.mp3" becomes "song.mp3"; a null segment falls back to a generic
            // title.
            if (title != null && title.contains("/")) title = title.substring(title.lastIndexOf('/') + 1);
            radio.addPickedAudioFile(title != null ? title : "مقطع صوتي مختار", uri.toString());
            if (dash != null) dash.postInvalidateOnAnimation();
        }
    }

}
