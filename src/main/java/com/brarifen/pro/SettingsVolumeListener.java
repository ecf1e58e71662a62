/*
 * Seek bar listener that sets the music stream volume from user drags.
 */
package com.brarifen.pro;

import android.media.AudioManager;
import android.widget.SeekBar;

class SettingsVolumeListener implements SeekBar.OnSeekBarChangeListener {
    final SettingsActivity owner;
    final AudioManager audio;

    SettingsVolumeListener(SettingsActivity activity, AudioManager manager) {
        owner = activity;
        audio = manager;
    }

    @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
        // Programmatic progress changes are ignored; flags of 0 change the volume without showing
        // the system volume UI.
        if (user) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }

    @Override public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override public void onStopTrackingTouch(SeekBar bar) {
    }
}
