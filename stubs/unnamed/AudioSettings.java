/*
 * Stand-in part of the playback engine behind RadioPlayer: the audio settings of playback, as the
 * usage of android.media.AudioAttributes (1, media).
 */
package unnamed;

public final class AudioSettings {
    final int usage;

    public AudioSettings(int usage) {
        this.usage = usage;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioSettings && ((AudioSettings) other).usage == usage;
    }

    @Override
    public int hashCode() {
        return usage;
    }
}
