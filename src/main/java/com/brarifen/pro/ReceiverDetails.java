/*
 * Builds a read-only section that describes the head unit. It adds a title, then a device panel
 * and a connections panel side by side, then RAM and internal-storage panels paired the same way.
 * Every fact goes through row, which pairs a localized label with a value and shows the
 * unavailable text when the value is null or blank. Bluetooth and Wi-Fi are probed once, at render
 * time, each inside its own SecurityException guard, so a denied permission leaves that value as
 * unavailable. The connected audio device's name arrives later through an asynchronous profile
 * proxy that rewrites the Bluetooth row. The glass flag is read once and switches the capacity
 * gauges between a ring and a segmented bar.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds the activity used for every view, string and system service, plus the gauge style fixed at
 * construction.
 */
final class ReceiverDetails {

    final Activity activity;
    final boolean glass;

    ReceiverDetails(Activity activity) {
        this.activity = activity;
        String style = UnifiedSettings.prefs(activity).getString("app_control_style", "classic");
        // Glass is true only when the stored style is exactly "iphone"; a missing key falls back
        // to "classic", which gives false.
        this.glass = "iphone".equals(style);
    }

    /**
     * Builds and renders in one call; the instance is not kept after render returns.
     */
    static void add(Activity activity, LinearLayout parent) {
        new ReceiverDetails(activity).render(parent);
    }

    void render(LinearLayout parent) {
        parent.addView(UnifiedSettings.text(activity,
                localize("تفاصيل المسجل", "Receiver details"), 21, true));

        LinearLayout device = ServiceSettingsUi.panel(activity, "الجهاز", "Device", "settings");
        String declaredName = null;
        // If reading the global device name throws, declaredName stays null and the name row is
        // skipped.
        try {
            declaredName = Settings.Global.getString(activity.getContentResolver(),
                    Settings.Global.DEVICE_NAME);
        } catch (SecurityException ignored) {
        }
        // The name row appears only when it adds something: a declared name of "pixel 7" with
        // model "Pixel 7" matches ignoring case, so no row is added.
        if (declaredName != null && !declaredName.equalsIgnoreCase(Build.MODEL)) {
            row(device, "اسم المسجل", "Device name", declaredName);
        }
        row(device, "الشركة", "Manufacturer", Build.MANUFACTURER);
        row(device, "الموديل", "Model", Build.MODEL);
        row(device, "النظام", "System", "Android " + Build.VERSION.RELEASE);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full physical display size, including areas taken by system
        // bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        row(device, "دقة الشاشة", "Resolution", metrics.widthPixels + " × " + metrics.heightPixels);

        LinearLayout connections = ServiceSettingsUi.panel(activity, "الاتصالات", "Connections", "wifi");
        connections(connections);
        // Both panels are fully filled before being handed to balancedColumns.
        ServiceSettingsUi.balancedColumns(activity, parent, device, connections);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        // Without an ActivityManager, MemoryInfo stays zeroed, so capacity sees a total of 0 and
        // shows unavailable.
        if (manager != null) manager.getMemoryInfo(memory);
        // The storage figures are for the filesystem that holds the app's files directory.
        StatFs storage = new StatFs(activity.getFilesDir().getAbsolutePath());

        ServiceSettingsUi.balancedColumns(
                activity,
                parent,
                capacity("الذاكرة المؤقتة", "RAM", memory.totalMem, memory.availMem),
                capacity("التخزين الداخلي", "Internal storage",
                        storage.getTotalBytes(), storage.getAvailableBytes()));
    }

    void connections(LinearLayout parent) {
        String bluetooth = unknown();
        String wifi = unknown();
        // Network and signal start as null rather than unknown, because row already turns null
        // into the unavailable text.
        String network = null;
        String wifiSignal = null;
        // Only kept when an audio profile is connected, so its device name can be shown.
        BluetoothAdapter adapter = null;
        // The value -1 never reaches audioName, because adapter is only set alongside a matched
        // profile.
        int connectedProfile = -1;
        try {
            BluetoothManager bluetoothManager = activity.getSystemService(BluetoothManager.class);
            BluetoothAdapter available = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (available == null) {
                bluetooth = localize("غير مدعوم", "Unsupported");
            } else if (!available.isEnabled()) {
                bluetooth = localize("مغلق", "Off");
            } else {
                bluetooth = localize("مفتوح", "On");
                // A2DP is checked first, so when both profiles are connected, the A2DP proxy is
                // the one queried for the device name.
                int[] audioProfiles = {BluetoothProfile.A2DP, BluetoothProfile.HEADSET};
                for (int profile : audioProfiles) {
                    if (available.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                        bluetooth = localize("متصل للصوت", "Audio connected");
                        adapter = available;
                        connectedProfile = profile;
                        break;
                    }
                }
            }
        } catch (SecurityException ignored) {
        }

        try {
            Context application = activity.getApplicationContext();
            WifiManager wifiManager = application.getSystemService(WifiManager.class);
            if (wifiManager == null) {
                wifi = localize("غير مدعوم", "Unsupported");
            } else if (!wifiManager.isWifiEnabled()) {
                wifi = localize("مغلق", "Off");
            } else {
                wifi = localize("مفتوح", "On");
                ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    // Takes the first network with Wi-Fi transport. If Wi-Fi is enabled but no
                    // such network exists, the state stays "On" and network and signal stay null.
                    for (Network item : connectivityManager.getAllNetworks()) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(item);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            wifi = localize("متصل", "Connected");
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                String ssid = wifiInfo.getSSID();
                                // The placeholder SSID is ignored. A quoted SSID such as
                                // "\"Home\"" loses its surrounding quotes and becomes Home.
                                if (ssid != null && !"<unknown ssid>".equalsIgnoreCase(ssid)) {
                                    if (ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
                                        ssid = ssid.substring(1, ssid.length() - 1);
                                    }
                                    network = ssid;
                                }
                                int level = wifiInfo.getRssi();
                                // RSSI values outside the open range (-127, 0) are dropped.
                                // Otherwise -60 is Good, -70 is Fair and -80 is Weak, and -67
                                // itself counts as Good.
                                if (level > -127 && level < 0) {
                                    String quality = level >= -67
                                            ? localize("جيدة", "Good")
                                            : level >= -75 ? localize("متوسطة", "Fair")
                                            : localize("ضعيفة", "Weak");
                                    wifiSignal = level + " dBm · " + quality;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        } catch (SecurityException ignored) {
        }

        // The value TextView is kept so the asynchronous proxy callback can overwrite it with the
        // device name.
        TextView bluetoothText = row(parent, "البلوتوث", "Bluetooth", bluetooth);
        if (adapter != null) audioName(adapter, connectedProfile, bluetoothText);
        row(parent, "واي فاي", "Wi-Fi", wifi);
        row(parent, "الشبكة", "Network", network);
        row(parent, "إشارة الواي فاي", "Wi-Fi signal", wifiSignal);
    }

    /**
     * Returns at once; the name appears only when the profile service connects. The first
     * connected device with a non-blank name replaces the text, and if none has one the row keeps
     * "Audio connected". The finally block releases the proxy even when listing devices throws.
     */
    void audioName(BluetoothAdapter adapter, int profile, TextView target) {
        try {
            BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profileType, BluetoothProfile proxy) {
                    try {
                        for (BluetoothDevice device : proxy.getConnectedDevices()) {
                            String name = device.getName();
                            if (name != null && !name.trim().isEmpty()) {
                                target.setText(localize("متصل · ", "Connected · ") + name);
                                break;
                            }
                        }
                    } catch (SecurityException ignored) {
                    } finally {
                        adapter.closeProfileProxy(profileType, proxy);
                    }
                }

                @Override
                public void onServiceDisconnected(int profileType) {
                }
            };
            adapter.getProfileProxy(activity.getApplicationContext(), listener, profile);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Shows unavailable for totals of zero or less, for negative availability, and for
     * availability above the total. Example: total 8 GB and available 3 GB give used 5 GB and a
     * fraction of 0.625.
     */
    LinearLayout capacity(String arTitle, String enTitle, long total, long available) {
        LinearLayout panel = ServiceSettingsUi.panel(activity, arTitle, enTitle, "gauge");
        if (total <= 0L || available < 0L || available > total) {
            panel.addView(UnifiedSettings.text(activity, unknown(), 16, false));
            return panel;
        }
        long used = total - available;
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout labels = CarUi.column(activity);
        row(labels, "الإجمالي", "Total", Formatter.formatFileSize(activity, total));
        row(labels, "المستخدم", "Used", Formatter.formatFileSize(activity, used));
        row(labels, "المتاح", "Available", Formatter.formatFileSize(activity, available));
        // The division is done in double before narrowing, so large byte counts keep their
        // precision.
        float fraction = (float) ((double) used / (double) total);
        View bar = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                int width = getWidth();
                int height = getHeight();
                int accent = AppStyle.accent(activity);
                paint.setColor(accent);
                // The ring is inset by the stroke width so it is not clipped. A faint full circle
                // (alpha 55) is drawn first, then the used arc runs clockwise from the top (-90°);
                // a fraction of 0.625 sweeps 225°.
                if (glass) {
                    float stroke = CarUi.dp(activity, 5f);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(stroke);
                    paint.setAlpha(55);
                    canvas.drawArc(stroke, stroke, width - stroke, height - stroke, -90f, 360f, false, paint);
                    paint.setAlpha(255);
                    canvas.drawArc(stroke, stroke, width - stroke, height - stroke, -90f, 360f * fraction, false, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(CarUi.dp(activity, 14f));
                    // Centres the percentage text vertically, since ascent is negative and descent
                    // is positive around the baseline.
                    float baseline = height / 2f - (paint.ascent() + paint.descent()) / 2f;
                    canvas.drawText(Math.round(fraction * 100f) + "%", width / 2f, baseline, paint);
                    return;
                }
                // The bar has 24 cells, and round(fraction × 24) of them are lit; 0.625 lights 15.
                // Each cell is width/24 wide, less a 2-pixel gap.
                int segments = 24;
                float gap = 2f;
                for (int index = 0; index < segments; index++) {
                    float segmentWidth = width / (float) segments;
                    paint.setAlpha(index < Math.round(fraction * segments) ? 255 : 55);
                    canvas.drawRoundRect(index * segmentWidth, 0, (index + 1) * segmentWidth - gap, height,
                            gap, gap, paint);
                }
            }
        };
        // Weight 1 with zero width lets the labels take all the space the gauge does not use.
        line.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(line);
        // In glass mode a 62dp ring sits beside the labels; otherwise a full-width (-1 is
        // MATCH_PARENT) 7dp bar goes below them.
        if (glass) {
            LinearLayout.LayoutParams gaugeLayout = new LinearLayout.LayoutParams(
                    CarUi.dp(activity, 62f), CarUi.dp(activity, 62f));
            gaugeLayout.setMarginStart(CarUi.dp(activity, 10f));
            line.addView(bar, gaugeLayout);
        } else {
            panel.addView(bar, new LinearLayout.LayoutParams(-1, CarUi.dp(activity, 7f)));
        }
        return panel;
    }

    /**
     * Label and value share the width by weight, 1 to 1.35, so the value gets about 57% of it. The
     * value is aligned to the view's end, which follows the layout direction. The TextView is
     * returned so callers can update it later.
     */
    TextView row(LinearLayout parent, String arLabel, String enLabel, String value) {
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int vertical = CarUi.dp(activity, 4f);
        line.setPadding(0, vertical, 0, vertical);
        line.addView(UnifiedSettings.text(activity, localize(arLabel, enLabel), 15, false),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView text = UnifiedSettings.text(activity, value == null || value.trim().isEmpty() ? unknown() : value, 15, true);
        text.setGravity(Gravity.END);
        text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        line.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.35f));
        parent.addView(line);
        return text;
    }

    String unknown() {
        return localize("غير متاح", "Unavailable");
    }

    /**
     * Every user-visible string goes through here as an Arabic and English pair.
     */
    String localize(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }
}
