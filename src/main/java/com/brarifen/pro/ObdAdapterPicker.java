/*
 * Drives a chain of dialogs that ends in an OBD adapter choice: show lists the connection methods,
 * and each method opens its own dialog with bonded Bluetooth devices, probed USB serial devices or
 * a Wi-Fi host and port form. A final choice passes a connection factory, a label, the method, an
 * address string and a number to the Selection callback. Nothing connects here; the caller decides
 * when to call the factory. Only one ObdPickerUi is tracked in current, and open swaps it. A USB
 * device without permission first goes through a one-shot broadcast before its baud dialog, and
 * close blocks later dialogs and drops that pending receiver.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

final class ObdAdapterPicker {
    /**
     * The last argument is 0 for Bluetooth, the chosen baud for USB and the entered TCP port for
     * Wi-Fi. The address is a MAC for Bluetooth, "vendorId:productId" for USB and the typed host
     * for Wi-Fi.
     */
    interface Selection {
        void accept(ObdConnections.Factory factory, String label, ObdPickerUi.Method method,
                String adapterAddress, int serialBaud);
    }

    private final Activity activity;
    private final Selection selected;
    private BroadcastReceiver usbReceiver;
    /**
     * The dialog now on screen; open dismisses it before showing the next one.
     */
    private ObdPickerUi current;
    /**
     * Set only by close and never reset, so this picker stays inert afterwards.
     */
    private boolean closed;

    ObdAdapterPicker(Activity activity, Selection selected) {
        this.activity = activity;
        this.selected = selected;
    }

    /**
     * On Android 12+ without BLUETOOTH_CONNECT this asks for the permission and returns with no
     * dialog, so the user must pick the method again after granting. Only bonded devices are
     * listed; nothing is scanned.
     */
    private void bluetooth(boolean ble) {
        if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 782);
            toast(tr("بعد السماح أعد اختيار القطعة", "Select the adapter again after granting permission"));
            return;
        }
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        ObdPickerUi.Method method = ble ? ObdPickerUi.Method.LE : ObdPickerUi.Method.CLASSIC;
        ObdPickerUi ui = new ObdPickerUi(activity, tr("اختيار قطعة بلوتوث", "Choose a Bluetooth adapter"),
                tr("الأجهزة المقترنة بالمسجل", "Devices paired with the head unit"));
        // A missing or disabled adapter yields an empty list, which shows the pairing hint instead
        // of options.
        List<BluetoothDevice> devices = adapter != null && adapter.isEnabled()
                ? new ArrayList<>(adapter.getBondedDevices()) : Collections.emptyList();
        if (devices.isEmpty()) ui.message(tr("فعّل البلوتوث واقرن قطعة الفحص من إعدادات المسجل.",
                "Turn on Bluetooth and pair the adapter in your head-unit settings."));
        for (int i = 0; i < devices.size(); i++) {
            BluetoothDevice device = devices.get(i);
            // Devices with a null name get a generic label.
            final String label = Objects.toString(device.getName(),
                    tr("قطعة بلوتوث", "Bluetooth adapter"));
            final String address = device.getAddress();
            // Option IDs use the list index, so they follow the bonded set's iteration order, not
            // the device.
            ui.option("obd_bluetooth_device_" + i, method.icon, label,
                    method.label(activity) + " · " + address, tr("اتصال", "Connect"), () -> {
                ui.dismiss();
                // The factory lambda captures the application context rather than the Activity.
                Context app = activity.getApplicationContext();
                // LE connects by address string, while classic uses the BluetoothDevice object
                // itself.
                selected.accept(() -> ble
                        ? ObdConnections.ble(app, address)
                        : ObdConnections.bluetooth(app, device), label, method, address, 0);
            });
        }
        // The settings shortcut appears whenever an adapter exists, even if Bluetooth is off.
        if (adapter != null) {
            ui.option("obd_bluetooth_settings", "gear", tr("إعدادات البلوتوث", "Bluetooth settings"), null, null, () -> {
                ui.dismiss();
                try {
                    activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                } catch (ActivityNotFoundException ignored) {
                    toast(tr("إعدادات البلوتوث غير متاحة", "Bluetooth settings are unavailable"));
                }
            });
        }
        open(ui);
    }

    /**
     * Calling this again is harmless: the field is nulled after unregistering, and an unregistered
     * receiver's exception is swallowed.
     */
    private void clearUsbRequest() {
        if (usbReceiver == null) return;
        try {
            activity.unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException ignored) {
            // The receiver was not registered.
        }
        usbReceiver = null;
    }

    /**
     * After close, or once the Activity is finishing or destroyed, no dialog is shown at all.
     */
    private void open(ObdPickerUi ui) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        if (current != null) current.dismiss();
        current = ui;
        ui.show();
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private String tr(String arabic, String english) {
        return CarUi.tr(activity, arabic, english);
    }

    /**
     * A device is kept only if TpmsMonitor.reserved rejects it and the default usb-serial prober
     * finds a driver for it.
     */
    private void usb() {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        ObdPickerUi ui = new ObdPickerUi(activity, tr("اختيار قطعة USB", "Choose a USB adapter"),
                tr("قطع الفحص الموصولة بالمسجل", "Serial adapters connected to the head unit"));
        List<UsbDevice> devices = new ArrayList<>();
        if (manager != null) {
            for (UsbDevice device : manager.getDeviceList().values()) {
                if (!TpmsMonitor.reserved(device) && UsbSerialProber.getDefaultProber().probeDevice(device) != null) {
                    devices.add(device);
                }
            }
        }
        if (devices.isEmpty()) ui.message(tr("لم تُكتشف قطعة USB تسلسلية متوافقة.",
                "No compatible USB serial adapter was detected."));
        for (int i = 0; i < devices.size(); i++) {
            UsbDevice device = devices.get(i);
            ui.option("obd_usb_device_" + i, "usb", Objects.toString(device.getProductName(), "USB OBD"),
                    tr("قطعة تسلسلية", "Serial adapter"), tr("اختيار", "Select"), () -> {
                ui.dismiss();
                // Permission comes before the baud choice, because the baud dialog is only
                // reachable from usbPermission.
                usbPermission(manager, device);
            });
        }
        open(ui);
    }

    /**
     * With permission already held, the baud dialog opens at once. Otherwise a receiver is
     * registered under a fresh action, permission is requested, and the baud dialog opens only
     * when the broadcast reports success.
     */
    private void usbPermission(UsbManager manager, UsbDevice device) {
        Runnable start = () -> {
            ObdPickerUi ui = new ObdPickerUi(activity, tr("سرعة منفذ القطعة", "Adapter port speed"), null);
            // The order here is the order shown, so 38400 is listed first.
            for (int speed : new int[] {38400, 115200, 9600}) {
                ui.option("obd_usb_baud_" + speed, "usb", String.valueOf(speed), null, null, () -> {
                    ui.dismiss();
                    // The address is built from the decimal IDs, e.g. vendor 1234 and product 5678
                    // give "1234:5678", the same form ObdAuto.factory compares against.
                    selected.accept(() -> ObdConnections.usb(manager, device, speed),
                            Objects.toString(device.getProductName(), "USB OBD"),
                            ObdPickerUi.Method.USB, device.getVendorId() + ":" + device.getProductId(), speed);
                });
            }
            open(ui);
        };
        if (manager.hasPermission(device)) {
            start.run();
            return;
        }
        // Drops any earlier pending request so at most one receiver is registered.
        clearUsbRequest();
        // The random UUID makes each request's action unique, so a late broadcast from an earlier
        // request fails the check in onReceive.
        final String action = activity.getPackageName() + ".OBD_USB_" + UUID.randomUUID();
        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!action.equals(intent.getAction())) return;
                // Unregisters before anything else, since the one-shot PendingIntent delivers at
                // most one reply.
                clearUsbRequest();
                if (closed) return;
                if (manager.hasPermission(device)) start.run();
                else toast(tr("لم يُمنح إذن القطعة", "Adapter permission was not granted"));
            }
        };
        try {
            // Android 13+ takes an export flag; not-exported plus setPackage on the Intent keeps
            // the reply within this app.
            if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(
                    usbReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            else activity.registerReceiver(usbReceiver, new IntentFilter(action));
            manager.requestPermission(device, PendingIntent.getBroadcast(activity, 786,
                    new Intent(action).setPackage(activity.getPackageName()),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        } catch (RuntimeException ignored) {
            // Any failure while registering or requesting rolls back the receiver so nothing is
            // left registered.
            clearUsbRequest();
            toast(tr("تعذّر طلب إذن USB", "Could not request USB permission"));
        }
    }

    private void wifi() {
        ObdPickerUi ui = new ObdPickerUi(activity, tr("اتصال واي فاي", "Wi-Fi connection"),
                tr("اتصل بشبكة القطعة ثم أدخل عنوانها", "Join the adapter network, then enter its address"));
        // The form is prefilled from "host" and "port", with defaults used when they are absent.
        SharedPreferences preferences = activity.getSharedPreferences("mycar_obd", Context.MODE_PRIVATE);
        EditText host = ui.field("obd_wifi_host", tr("عنوان القطعة", "Adapter address"),
                preferences.getString("host", "192.168.0.10"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText port = ui.field("obd_wifi_port", tr("المنفذ", "Port"),
                String.valueOf(preferences.getInt("port", 35000)), InputType.TYPE_CLASS_NUMBER);
        ui.action("obd_wifi_connect", tr("اتصال", "Connect"), true, () -> {
            String address = host.getText().toString().trim();
            if (!address.matches("[a-zA-Z0-9.:-]{1,253}")) {
                host.setError(tr("تحقق من عنوان القطعة", "Check the adapter address"));
                return;
            }
            int portValue;
            try {
                portValue = Integer.parseInt(port.getText().toString().trim());
            } catch (NumberFormatException ignored) {
                // Blank or non-numeric text becomes 0, so the range check below rejects it; "abc"
                // shows the port error and "35000" passes.
                portValue = 0;
            }
            if (portValue < 1 || portValue > 65535) {
                port.setError(tr("أدخل منفذًا بين 1 و65535", "Enter a port between 1 and 65535"));
                return;
            }
            ui.dismiss();
            // Kept so the form opens with this adapter's address next time.
            preferences.edit().putString("host", address).putInt("port", portValue).apply();
            // Effectively final copy for the factory lambda.
            final int serialPort = portValue;
            selected.accept(() -> ObdConnections.wifi(address, serialPort), "Wi-Fi OBD",
                    ObdPickerUi.Method.WIFI, address, portValue);
        });
        open(ui);
    }

    /**
     * Marks the picker closed first so a USB permission reply that arrives later cannot open a
     * dialog.
     */
    void close() {
        closed = true;
        clearUsbRequest();
        if (current != null) current.dismiss();
        current = null;
    }

    /**
     * Entry point: one option per Method constant in declaration order, with IDs such as
     * "obd_method_classic"; each option dismisses this dialog before opening the method's own.
     */
    void show() {
        ObdPickerUi ui = new ObdPickerUi(activity, tr("طريقة اتصال القطعة", "Adapter connection"),
                tr("اختر نوع الاتصال الذي تدعمه قطعتك", "Choose a connection supported by your adapter"));
        for (ObdPickerUi.Method method : ObdPickerUi.Method.values()) {
            ui.option("obd_method_" + method.name().toLowerCase(Locale.ROOT),
                    method.icon, method.label(activity), method.hint(activity), null, () -> {
                ui.dismiss();
                switch (method) {
                    case CLASSIC:
                        bluetooth(false);
                        break;
                    case LE:
                        bluetooth(true);
                        break;
                    case USB:
                        usb();
                        break;
                    case WIFI:
                        wifi();
                        break;
                }
            });
        }
        open(ui);
    }

}
