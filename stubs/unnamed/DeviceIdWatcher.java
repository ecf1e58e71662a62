/*
 * Stand-in part of the playback engine behind RadioPlayer: watches which device (the phone, or a
 * virtual device) the context plays on; the context is held weakly.
 */
package unnamed;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class DeviceIdWatcher {
    public final WeakReference<Context> contextRef;
    public final DeviceIdCallback callback;

    /** Needs API 34. */
    DeviceIdWatcher(Context context, DeviceIdCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        context.registerDeviceIdChangeListener(context.getMainExecutor(), callback);
    }
}
