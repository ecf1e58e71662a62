/*
 * Keeps one process-wide catalogue of verified OBD protocol profiles, keyed by vehicle, connection
 * method and adapter, and uses a profile's protocol number to probe the adapter. start schedules
 * refresh every five minutes on one background thread. refresh seeds the catalogue from the
 * bundled asset, then from the saved file, then downloads a copy and passes it to accept. Every
 * source goes through verify, and the volatile current is replaced only by a complete catalogue
 * with a higher revision, so snapshot never exposes a half-built one. accept saves the accepted
 * bytes so a later launch can start from them.
 */
package com.brarifen.pro;

import android.content.Context;
import android.util.AtomicFile;

import com.prirato.core.Elm;
import com.prirato.core.Obd;
import com.prirato.core.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed, adapter-specific OBD protocol compatibility catalogue. */
final class ObdCompatibility {
    private static final String URL_PATH = "https://vehicle-catalogue.example/v1/compatibility";
    private static final String FILE = "obd-compatibility.json";
    /**
     * Connection methods a profile may name; any other value makes verify reject the whole
     * catalogue.
     */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList("WIFI", "CLASSIC", "LE", "USB"));
    /**
     * Byte cap used when reading the asset, the saved file and the download, and also passed to
     * signedObject.
     */
    private static final int MAX = 64 * 1024;
    /**
     * Revision 0 with no profiles means nothing has loaded yet; refresh tests for 0 to decide
     * whether to read the asset.
     */
    private static volatile Catalogue current = new Catalogue(0, Collections.emptyMap());
    private static boolean started;

    static final class Profile {
        final String id;
        final String protocol;

        Profile(String id, String protocol) {
            this.id = id;
            this.protocol = protocol;
        }
    }

    static final class Catalogue {
        final long revision;
        final Map<String, Profile> profiles;

        Catalogue(long revision, Map<String, Profile> profiles) {
            this.revision = revision;
            this.profiles = profiles;
        }

        /**
         * Exact lookup only: a profile stored with vehicle "*" is found only when the caller
         * passes "*" itself.
         */
        Profile match(String vehicle, String method, String adapter) {
            return profiles.get(key(vehicle, method, adapter));
        }
    }

    /**
     * All or nothing: a bad field, a status other than verified, a repeated id or a repeated match
     * key throws, so a partly valid catalogue is never returned.
     */
    static Catalogue verify(byte[] bytes) throws Exception {
        JSONObject data = RemoteLibrary.signedObject(bytes, MAX, 48 * 1024);
        if (data.getInt("schema") != 1 || !"mycar-obd-compatibility".equals(data.getString("kind"))) {
            throw new IOException("compatibility schema");
        }
        long revision = data.getLong("revision");
        JSONArray raw = data.getJSONArray("profiles");
        // A positive revision is required so any accepted catalogue outranks the empty starting
        // one; more than 200 profiles are rejected.
        if (revision <= 0L || raw.length() > 200) throw new IOException("compatibility bounds");
        Map<String, Profile> profiles = new HashMap<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.getJSONObject(i);
            String id = item.getString("id");
            String vehicle = item.getString("vehicle");
            String method = item.getString("method");
            String adapter = item.getString("adapter");
            String protocol = item.getString("protocol");
            if (!id.matches("[a-z0-9_]{1,64}") || !ids.add(id) || (!"*".equals(vehicle)
                    && !vehicle.matches("[a-z0-9_]{1,72}")) || !METHODS.contains(method)
                    || !adapter.matches("(?:ELM327|STN|OBDLINK) V[0-9.]{1,12}")
                    || !protocol.matches("[1-9]") || !"verified".equals(item.getString("status"))) {
                throw new IOException("invalid compatibility profile");
            }
            // Two ids producing the same key, e.g. both "*|LE|ELM327 V1.5", would make match
            // ambiguous, so a put that replaces an entry aborts.
            if (profiles.put(key(vehicle, method, adapter), new Profile(id, protocol)) != null) {
                throw new IOException("duplicate compatibility match");
            }
        }
        return new Catalogue(revision, Collections.unmodifiableMap(profiles));
    }

    /**
     * Synchronized so two callers cannot both pass the revision check and write; returns false,
     * writing nothing, when the revision is not newer than current.
     */
    static synchronized boolean accept(AtomicFile target, byte[] bytes) throws Exception {
        Catalogue candidate = verify(bytes);
        if (candidate.revision <= current.revision) return false;
        FileOutputStream output = target.startWrite();
        try {
            output.write(bytes);
            target.finishWrite(output);
        } catch (IOException exception) {
            target.failWrite(output);
            throw exception;
        }
        // current changes only after the file write succeeds, so a failed write leaves both file
        // and memory on the old catalogue.
        current = candidate;
        return true;
    }

    static Catalogue snapshot() {
        return current;
    }

    static String probe(Profile profile, Elm elm, Transport transport) {
        return probeProtocol(profile.protocol, elm, transport);
    }

    /** Selects the protocol and returns the PID 0100 response, or null unless it carries at least four bytes. */
    static String probeProtocol(String protocol, Elm elm, Transport transport) {
        // Protocols 1 and 2 are selected through transport.exchange, with the prompt character
        // stripped before comparing to OK; all others go through elm.ask.
        boolean selected = "1".equals(protocol) || "2".equals(protocol)
                ? transport.exchange("ATTP" + protocol).replace(">", "").trim().equalsIgnoreCase("OK")
                : elm.ask("ATTP" + protocol).trim().equalsIgnoreCase("OK");
        if (!selected) return null;
        String response = elm.ask("0100");
        return Obd.INSTANCE.payload(response, 0x41, 0).size() >= 4 ? response : null;
    }

    private static void refresh(Context context) {
        // The asset is read only while nothing is loaded; any failure is ignored and the empty
        // catalogue stays.
        if (current.revision == 0L) {
            try (InputStream in = context.getAssets().open(FILE)) {
                current = verify(RemoteLibrary.read(in, MAX));
            } catch (Exception ignored) {
            }
        }
        AtomicFile target = new AtomicFile(new File(context.getFilesDir(), FILE));
        // The saved file is consulted only while the revision is 0 or 1, and replaces current only
        // when its revision is higher.
        if (current.revision <= 1L) {
            try (InputStream in = target.openRead()) {
                Catalogue local = verify(RemoteLibrary.read(in, MAX));
                if (local.revision > current.revision) current = local;
            } catch (Exception ignored) {
            }
        }
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(URL_PATH).openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check and ends this
            // attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            if (connection.getResponseCode() != 200) return;
            byte[] bytes;
            try (InputStream in = connection.getInputStream()) {
                bytes = RemoteLibrary.read(in, MAX);
            }
            // The result is ignored: an equal or older revision changes nothing, and any exception
            // waits for the next run five minutes later.
            accept(target, bytes);
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Only the first call schedules work, so at most one refresh executor exists; the application
     * context keeps the task from holding the caller's context.
     */
    static synchronized void start(Context context) {
        if (started) return;
        started = true;
        Context application = context.getApplicationContext();
        Executors.newSingleThreadScheduledExecutor()
                .scheduleWithFixedDelay(() -> refresh(application), 0, 5, TimeUnit.MINUTES);
    }

    /**
     * For example, vehicle "*", method "LE" and adapter "ELM327 V1.5" give "*|LE|ELM327 V1.5".
     */
    private static String key(String vehicle, String method, String adapter) {
        return vehicle + '|' + method + '|' + adapter;
    }
}
