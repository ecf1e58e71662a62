/*
 * Filters audio library folder paths by blocked path fragments, and hands list cleaning to
 * DirectAudio.
 */
package com.brarifen.pro;

import android.content.Context;

import java.util.List;
import java.util.Locale;

public final class AudioLibrary {
    public static boolean folder(final String path) {
        // Case and separators are normalised first, so "C:\Android\x" also matches "/android/".
        // Any "/." rejects hidden folders and files anywhere in the path. A null path throws.
        final String value = path.toLowerCase(Locale.ROOT).replace('\\', '/');
        final String[] blocked = {"/system/", "/vendor/", "/product/", "/android/",
            "/cache/", "/ringtones/", "/notifications/", "/alarms/", "/ui/", "/."};
        for (final String part : blocked) if (value.contains(part)) return false;
        return true;
    }

    public static List clean(final Context context, final List source) {
        return DirectAudio.clean(context, source);
    }
}
