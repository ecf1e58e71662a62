/*
 * Decides whether a file name denotes audio. A name passes if it ends in ".mp3" or is a numbered
 * mp3 copy. Otherwise its last extension is looked up in a fixed list, and then in the platform
 * MIME map for an "audio/" type.
 */
package com.brarifen.pro;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class AudioFiles {
    private static final Set<String> EXTRA_EXTENSIONS = new HashSet<>(Arrays.asList(
        "aac", "adts", "aif", "aifc", "aiff", "amr", "au", "awb", "caf", "flac", "imy",
        "m4a", "m4b", "m4r", "mid", "midi", "mka", "mp2", "mp3", "mpa", "mpga",
        "oga", "ogg", "opus", "ota", "rtttl", "rtx", "snd", "wav", "wave", "wma",
        "xmf", "mxmf"));
    /**
     * Matches a copy number after ".mp3", case-insensitively, such as "song.mp3 (2)" or
     * "song.MP3_3". Parenthesised digits may follow zero or more of space, dot, underscore or
     * dash, but bare digits need at least one of them.
     */
    private static final Pattern NUMBERED_MP3 =
        Pattern.compile(".*\\.mp3(?:[ ._-]*\\(\\p{Nd}+\\)|[ ._-]+\\p{Nd}+)$",
            Pattern.CASE_INSENSITIVE);

    private AudioFiles() {
    }

    public static boolean isAudioName(final String name) {
        if (name == null) return false;
        final String clean = name.trim();
        if (mp3Name(clean)) return true;
        final int dot = clean.lastIndexOf('.');
        // A leading dot (".flac") or a trailing dot ("song.") rejects the name; ".mp3" has already
        // passed the mp3 check.
        if (dot < 1 || dot == clean.length() - 1) return false;
        final String extension = clean.substring(dot + 1).toLowerCase(Locale.ROOT);
        // "alac" is refused before both lookups, so neither the list nor the MIME map can admit
        // it.
        if ("alac".equals(extension)) return false;
        if (EXTRA_EXTENSIONS.contains(extension)) return true;
        final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null && type.startsWith("audio/");
    }

    static boolean mp3Name(final String name) {
        if (name == null) return false;
        final String clean = name.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".mp3")
            || NUMBERED_MP3.matcher(clean).matches();
    }
}
