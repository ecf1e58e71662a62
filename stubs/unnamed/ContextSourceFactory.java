/*
 * Stand-in part of the playback engine behind RadioPlayer: opens an entry's uri. Local files and
 * content uris are opened through the context; http and https streams are taken as they are, as
 * the stand-in fetches no stream (the HTTP settings are kept for the engine it stands in for).
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ContextSourceFactory {
    private final Context context;

    public ContextSourceFactory(Context context, HttpSourceFactory http) {
        this.context = context;
    }

    void open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) return;
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            File file = new File(uri.getPath());
            if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(uri.getPath());
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (descriptor == null) throw new FileNotFoundException(uri.toString());
            }
        } else {
            throw new IOException("Unsupported uri scheme: " + scheme);
        }
    }
}
