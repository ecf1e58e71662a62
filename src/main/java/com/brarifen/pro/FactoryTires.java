/*
 * Connects to the car service, subscribes to one pressure property and forwards each per-wheel
 * event into FactorySamples. open() creates the single active instance, stores it in current and
 * then connects. onServiceConnected then fetches the property manager and registers the callback,
 * and close() unregisters and disconnects. Every callback first checks that its instance is still
 * current, so events arriving after close() or a newer open() change nothing.
 */
package com.brarifen.pro;

import android.car.Car;
import android.car.hardware.CarPropertyValue;
import android.car.hardware.property.CarPropertyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

final class FactoryTires
        implements ServiceConnection,
        CarPropertyManager.CarPropertyEventCallback {
    /**
     * Only events and errors carrying this property id reach FactorySamples.
     */
    static final int PRESSURE = 392168201;

    private static FactoryTires current;

    private Car car;
    private CarPropertyManager properties;

    static void close() {
        FactoryTires closed = current;

        // current is cleared before teardown, so callbacks racing with close() already see their
        // instance as stale.
        current = null;
        if (closed == null) {
            return;
        }

        try {
            if (closed.properties != null) {
                closed.properties
                        .unregisterCallback(closed);
            }
        } catch (RuntimeException ignored) {
        }

        try {
            closed.car.disconnect();
        } catch (RuntimeException ignored) {
        }
    }

    static boolean open(Context context) {
        if (current != null) {
            return true;
        }

        FactoryTires receiver = new FactoryTires();

        try {
            receiver.car = Car.createCar(
                    context,
                    receiver);
            if (receiver.car == null) {
                return false;
            }

            // Set before connect() so the connection callback's current check passes; if connect()
            // throws, close() finds this instance and disconnects it.
            current = receiver;
            receiver.car.connect();
            return true;
        } catch (RuntimeException ignored) {
            close();
            return false;
        }
    }

    @Override
    public void onChangeEvent(CarPropertyValue value) {
        if (current != this
                || value == null
                || value.getPropertyId() != PRESSURE) {
            return;
        }

        Object data = value.getValue();
        float pressure =
                value.getStatus() == CarPropertyValue.STATUS_AVAILABLE
                        && data instanceof Float
                        ? (Float) data
                        : Float.NaN;

        FactorySamples.receive(
                value.getAreaId(),
                pressure,
                value.getTimestamp() / 1_000_000L);
    }

    @Override
    public void onErrorEvent(
            int propertyId,
            int areaId) {
        if (current == this
                && propertyId == PRESSURE) {
            // An error carries no timestamp, so the current time is used; the NaN clears that
            // wheel's reading and makes any older event still in flight be rejected.
            FactorySamples.receive(
                    areaId,
                    Float.NaN,
                    SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void onServiceConnected(
            ComponentName component,
            IBinder service) {
        if (current != this) {
            return;
        }

        try {
            properties =
                    (CarPropertyManager) car
                            .getCarManager(
                                    Car.PROPERTY_SERVICE);
            if (properties != null) {
                // The rate argument of 1f asks for about one update per second.
                properties.registerCallback(
                        this,
                        PRESSURE,
                        1f);
            }
        } catch (RuntimeException ignored) {
            // Leaving properties null keeps close() from unregistering a callback that was never
            // registered.
            properties = null;
        }
    }

    @Override
    public void onServiceDisconnected(
            ComponentName component) {
        if (current == this) {
            properties = null;
            // Dropping every cached reading makes receiving() report false until new events
            // arrive.
            FactorySamples.clear();
        }
    }
}
