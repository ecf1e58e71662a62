/*
 * Remembers one track id and one position in seconds for each collection, in a private preferences
 * file under collection + "/track" and collection + "/position". save writes, complete clears, and
 * lastTrack and position read back; save, complete and position ignore a null collection.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

final class ListeningPosition {
    private ListeningPosition() {
    }

    static void save(Context context, String collection, String sourceTrackId,
                     int elapsedSeconds) {
        if (collection == null) return;
        SharedPreferences latest = prefs(context);
        // The write is skipped when both values are already stored.
        if (sourceTrackId.equals(latest.getString(collection + "/track", ""))
                && latest.getInt(collection + "/position", -1) == elapsedSeconds) {
            return;
        }
        latest.edit().putString(collection + "/track", sourceTrackId)
                .putInt(collection + "/position", elapsedSeconds).apply();
    }

    /** Forgets the remembered track and position of a collection. */
    static void complete(Context context, String collection) {
        if (collection != null) {
            prefs(context).edit().remove(collection + "/track")
                    .remove(collection + "/position").apply();
        }
    }

    /**
     * Compares the stored value with trackId of each path, so save must receive ids in that form.
     * Without a match the first path is returned, which needs a non-empty list.
     */
    static String lastTrack(Context context, String collection, List<String> tracks) {
        String remembered = prefs(context).getString(collection + "/track", "");
        if (!remembered.isEmpty()) {
            for (String track : tracks) {
                if (remembered.equals(trackId(context, track))) return track;
            }
        }
        return tracks.get(0);
    }

    static int position(Context context, String collection, String track, int duration) {
        if (collection == null) return duration;
        SharedPreferences latest = prefs(context);
        // The given string is compared directly with the stored id, so it must be in the same
        // form. A different or unknown track yields duration.
        if (!track.equals(latest.getString(collection + "/track", ""))) return duration;
        return latest.getInt(collection + "/position", 0);
    }

    /**
     * Paths on a recognised volume become usb/volume/relative, using the absolute path when no
     * relative path is found; all others become device/ plus the path.
     */
    static String trackId(Context context, String absolutePath) {
        String root = UsbAutoLibrary.volumeId(context, absolutePath);
        if (root.isEmpty()) return "device/" + absolutePath;
        String relative = UsbAutoLibrary.relativePath(context, absolutePath);
        return "usb/" + root + "/" + (relative.isEmpty() ? absolutePath : relative);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("library_listening_position", Context.MODE_PRIVATE);
    }
}
