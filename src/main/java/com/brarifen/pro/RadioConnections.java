/*
 * Opens HTTP connections for radio streams. On API levels above P it uses URL.openConnection
 * directly; on P and below, connections come from an OkHttp-backed factory whose resolver tries
 * system DNS first and, when that throws UnknownHostException, asks a DNS-over-HTTPS JSON endpoint
 * for A records. Fallback answers are cached per host until their TTL expires, in a map shared by
 * all threads and guarded by locking on it.
 */
package com.brarifen.pro;

import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Opens radio stream connections; on older Android versions falls back to DNS-over-HTTPS when system DNS fails. */
public final class RadioConnections {
    private RadioConnections() { }
    public static HttpURLConnection open(URL url) throws IOException {
        // The comparison is strict, so P itself takes the legacy path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                return (HttpURLConnection) url.openConnection();
        return Legacy.CONNECTIONS.open(url);
    }

    private static final class Legacy {
        private static final String DNS_HOST = "dns.google";
        /**
         * Caps how long a fallback answer is cached, in seconds, even when the reported TTL is
         * longer.
         */
        private static final long MAX_TTL = 600L;
        /**
         * Access-ordered, so the first key in iteration order is the least recently used and is
         * the one evicted.
         */
        private static final LinkedHashMap<String, Resolved> cache = new LinkedHashMap<>(16, .75f,
                true);
        /**
         * Resolves only the DoH host, through bootstrap, so a query never recurses into the
         * failing system resolver; short timeouts bound how long opening a stream can wait.
         */
        private static final OkHttpClient DNS_CLIENT = new OkHttpClient.Builder()
                .dns(Legacy::bootstrap).connectTimeout(3L,
                TimeUnit.SECONDS).readTimeout(3L,
                TimeUnit.SECONDS).callTimeout(5L, TimeUnit.SECONDS).followRedirects(false)
                .build();
        private static final OkUrlFactory CONNECTIONS =
                new OkUrlFactory(new OkHttpClient.Builder().dns(Legacy::lookup).build());

        /**
         * Returns fixed literal addresses so the DoH host is reachable without any DNS; every
         * other host is rejected.
         */
        private static List<InetAddress> bootstrap(String host) throws UnknownHostException {
            if (!DNS_HOST.equals(host)) throw new UnknownHostException(host);
            return Arrays.asList(InetAddress.getByAddress(new byte[]{8, 8, 8, 8}),
                    InetAddress.getByAddress(new byte[]{8, 8, 4, 4}));
        }

        private static byte[] ipv4(String value) throws UnknownHostException {
            String[] parts = value.split("\\.", -1);
            if (parts.length != 4) throw new UnknownHostException(value);
            byte[] out = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}")) throw new UnknownHostException(value);
                int part = Integer.parseInt(parts[i]);
                if (part > 255) throw new UnknownHostException(value);
                out[i] = (byte) part;
            }
            return out;
        }

        /**
         * A cache miss or expired entry triggers a query; if that also fails, the original system
         * exception is rethrown with the fallback error attached as suppressed.
         */
        private static List<InetAddress> lookup(String host) throws UnknownHostException {
            try {
                return Dns.SYSTEM.lookup(host);
            } catch (UnknownHostException systemFailure) {
                synchronized (cache) {
                    Resolved cached = cache.get(host);
                    if (cached != null && cached.expires > SystemClock.elapsedRealtime())
                            return cached.addresses;
                }
                try {
                    Resolved resolved = query(host);
                    synchronized (cache) {
                        cache.put(host, resolved);
                        // Keeps at most 48 hosts by dropping one entry each time the limit is
                        // passed.
                        if (cache.size() > 48) cache.remove(cache.keySet().iterator().next());
                    }
                    return resolved.addresses;
                } catch (IOException | JSONException fallbackFailure) {
                    systemFailure.addSuppressed(fallbackFailure);
                    throw systemFailure;
                }
            }
        }

        /**
         * Non-success HTTP, a Status other than 0 or a missing Answer array all become
         * UnknownHostException. The TTL is the minimum over every answer, starting at 600 and
         * counting a missing TTL as 0: TTLs 300 and 120 give expiry at now plus 120000 ms. Only
         * type 1 records become addresses, and they keep the hostname.
         */
        private static Resolved query(String host) throws IOException, JSONException {
            HttpUrl url = new HttpUrl.Builder().scheme("https").host(DNS_HOST)
                    .addPathSegment("resolve").addQueryParameter("name", host)
                    .addQueryParameter("type", "A").addQueryParameter("edns_client_subnet",
                            "0.0.0.0/0").build();
            try (Response response = DNS_CLIENT.newCall(new Request.Builder().url(url).build())
                    .execute()) {
                if (!response.isSuccessful() || response.body() == null)
                        throw new UnknownHostException(host);
                JSONObject json = new JSONObject(response.body().string());
                JSONArray answers = json.optJSONArray("Answer");
                if (json.optInt("Status", -1) != 0 || answers == null)
                        throw new UnknownHostException(host);
                List<InetAddress> addresses = new ArrayList<>();
                long ttl = MAX_TTL;
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    ttl = Math.min(ttl, answer.optLong("TTL", 0L));
                    if (answer.optInt("type") == 1)
                            addresses.add(InetAddress.getByAddress(host,
                                    ipv4(answer.getString("data"))));
                }
                if (addresses.isEmpty()) throw new UnknownHostException(host);
                return new Resolved(addresses,
                        SystemClock.elapsedRealtime() + Math.max(0L, ttl) * 1_000L);
            }
        }
    }

    /**
     * expires is in elapsedRealtime milliseconds, so changes to the wall clock do not affect it.
     */
    private static final class Resolved {
        final List<InetAddress> addresses;
        final long expires;

        Resolved(List<InetAddress> addresses, long expires) {
            this.addresses = addresses;
            this.expires = expires;
        }
    }
}
