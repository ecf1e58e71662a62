/*
 * Stand-in part of the playback engine behind RadioPlayer: tells the engine's audio renderer the
 * device it now plays on.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class DeviceIdCallback implements IntConsumer {
    private final PlayerEngine engine;

    DeviceIdCallback(PlayerEngine engine) {
        this.engine = engine;
    }

    @Override
    public void accept(int deviceId) {
        engine.sendToRenderers(1, 16, deviceId);
    }
}
