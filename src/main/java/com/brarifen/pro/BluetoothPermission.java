/*
 * Requests BLUETOOTH_CONNECT through a view-less fragment attached under a fixed tag. It then
 * removes itself and calls DeviceConnections.openBluetooth, whatever the user answered.
 */
package com.brarifen.pro;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Headless fragment that requests BLUETOOTH_CONNECT and then hands off to
 * DeviceConnections.openBluetooth.
 */
public final class BluetoothPermission extends Fragment {
    private static final String TAG = "mycar.bluetooth.permission";

    /** Adds the request fragment unless one is already attached. */
    static void ask(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        // The tag check keeps repeated calls from stacking requests while one fragment is
        // attached.
        if (manager.findFragmentByTag(TAG) != null) return;
        manager.beginTransaction()
                .add(new BluetoothPermission(), TAG).commit();
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Skipped when the fragment is recreated from saved state, so the request is made only on
        // first creation.
        if (state == null) requestPermissions(
                new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 1);
    }

    @Override public void onRequestPermissionsResult(int request,
            String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        Activity activity = getActivity();
        // Ignores other request codes and results that arrive after detachment.
        if (request != 1 || activity == null) return;
        // commitAllowingStateLoss lets the removal proceed even after the activity state has been
        // saved. The grant result is not checked before opening Bluetooth.
        getFragmentManager().beginTransaction().remove(this)
                .commitAllowingStateLoss();
        DeviceConnections.openBluetooth(activity);
    }
}
