/*
 * Stand-in part of the playback engine behind RadioPlayer: while enabled, pauses the engine when
 * audio is about to become noisy (headphones or a Bluetooth output taken away).
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    private final Context context;
    private final PlayerEngine engine;
    private boolean enabled;

    NoisyAudioReceiver(Context context, PlayerEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        if (!enabled) {
            context.unregisterReceiver(this);
            return;
        }
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (enabled && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            engine.updatePlayWhenReady(3, false);
        }
    }
}
