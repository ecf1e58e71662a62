/*
 * For a request whose last path segment is a short lowercase zip name, open looks for an asset
 * with that name behind a fixed prefix and serves it through PreviewConnection; callers read both
 * results through the same URLConnection interface. Example: ".../abc_1.zip" opens the asset
 * "review_vehicle_abc_1.zip".
 */
package com.brarifen.pro;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Serves a vehicle pack from the bundled assets when one matches the requested
 * file name; any other request goes to the network as usual.
 */
final class ReviewVehiclePacks {
    static URLConnection open(Context context, URL remote) throws IOException {
        String encoded = remote.getPath();
        // With no slash, lastIndexOf gives -1 and the whole path is used.
        String pack = encoded.substring(encoded.lastIndexOf('/') + 1);
        // Only lowercase letters, digits and underscores are allowed before ".zip", so a segment
        // containing a slash, a dot or percent escapes never reaches the asset lookup.
        if (pack.matches("[a-z0-9_]{1,40}\\.zip")) {
            try {
                InputStream asset = context.getAssets().open(
                        "review_vehicle_" + pack);
                return new PreviewConnection(remote, asset);
            } catch (FileNotFoundException ignored) {
                // No bundled copy: fall back to the remote connection.
            }
        }
        return remote.openConnection();
    }

    /**
     * Reports success without any network access; connect does nothing and the response code is
     * always HTTP_OK.
     */
    private static final class PreviewConnection extends HttpURLConnection {
        private final InputStream input;

        PreviewConnection(URL url, InputStream input) {
            super(url);
            this.input = input;
        }

        @Override public void connect() {
        }

        @Override public InputStream getInputStream() {
            return input;
        }

        @Override public int getResponseCode() {
            return HTTP_OK;
        }

        @Override public boolean usingProxy() {
            return false;
        }

        /**
         * Closing the asset stream here makes disconnect the call that releases it.
         */
        @Override public void disconnect() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
