/*
 * Opens HTTP connections to the library server. A failed request to the library host is retried
 * through a second OkHttp client whose resolver maps that host to fixed addresses. request tries
 * the preferred route first and then the other. When the alternate route succeeds after the system
 * route failed, the alternate is preferred for five minutes through the shared
 * preferAlternateUntil. A system success after an alternate failure clears that preference. redeem
 * sends JSON by POST, and vipServerTime reads the server's Date header.
 */
package com.brarifen.pro;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/** Library server connections with a fixed-address fallback for the library host. */
final class LibraryConnection {
    /**
     * Runs on each attempt after the defaults are set and before the response is read, so it can
     * change the method or write a body; a fallback attempt runs it again on the new connection.
     */
    interface Observer { void opening(HttpURLConnection connection) throws IOException; }

    private static final long DNS_PREFERENCE_MS = 5 * 60 * 1000L;
    /**
     * This is an elapsedRealtime deadline, so changes to the wall clock do not affect it; 0 means
     * no preference.
     */
    private static volatile long preferAlternateUntil;
    private static final String HOST = "library-apps.example";
    /**
     * Only the exact library host name gets the fixed addresses; every other name goes to
     * Dns.SYSTEM.
     */
    private static final OkHttpClient alternate = new OkHttpClient.Builder().dns(hostname -> HOST.equals(hostname)
        ? Arrays.asList(InetAddress.getByAddress(new byte[] {}), InetAddress.getByAddress(new byte[] {}))
        : Dns.SYSTEM.lookup(hostname)).build();

    static boolean certificateTimeFailure(Throwable error) {
        // The whole cause chain is walked, so a certificate time error wrapped inside another
        // exception is still found.
        for (Throwable ex = error; ex != null; ex = ex.getCause()) {
            if (ex instanceof CertificateExpiredException || ex instanceof CertificateNotYetValidException) return true;
            if (ex instanceof CertPathValidatorException) {
                Object reason = ((CertPathValidatorException) ex).getReason();
                if (reason == CertPathValidatorException.BasicReason.EXPIRED || reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) return true;
            }
        }
        return false;
    }

    static HttpURLConnection get(String url, String browserUserAgent, String accept, Observer observer) throws IOException {
        return request(url, browserUserAgent, accept, observer);
    }

    private static HttpURLConnection open(URL url, boolean useAlternate, String browserUserAgent, String accept, Observer observer) throws IOException {
        HttpURLConnection connection = useAlternate ? new OkUrlFactory(alternate).open(url) : (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx response reaches the caller as it is.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", browserUserAgent);
            connection.setRequestProperty("Accept", accept);
            if (observer != null) observer.opening(connection);
            // Reading the response code sends the request, including any body the observer wrote,
            // and makes connection errors throw here; the connection is disconnected before the
            // error is rethrown.
            connection.getResponseCode();
            return connection;
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
    }

    static final String VIP_URL = "https://" + HOST + "/api/mycar-library/";

    static HttpURLConnection redeem(byte[] body) throws IOException { return redeem(body, false); }
    static HttpURLConnection redeem(byte[] body, String functionUrl) throws IOException {
        // The user agent is empty, and the body is written inside the observer, so a fallback
        // attempt writes it again in full.
        return request(VIP_URL + functionUrl, "", "application/json", connection -> {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        });
    }

    static HttpURLConnection redeem(byte[] body, boolean recover) throws IOException {
        return redeem(body, recover ? "recovery" : "redeem");
    }

    private static HttpURLConnection request(String address, String browserUserAgent, String accept, Observer observer) throws IOException {
        URL url = new URL(address);
        // Only https on the default port to the exact host qualifies for the fallback; any other
        // URL gets one attempt by the system route, and its error is thrown unchanged.
        boolean libraryHost = "https".equals(url.getProtocol()) && HOST.equals(url.getHost()) && url.getPort() == -1;
        boolean prefer = libraryHost && SystemClock.elapsedRealtime() < preferAlternateUntil;
        try {
            return open(url, prefer, browserUserAgent, accept, observer);
        } catch (IOException primaryError) {
            if (!libraryHost) throw primaryError;
            try {
                HttpURLConnection connection = open(url, !prefer, browserUserAgent, accept, observer);
                preferAlternateUntil = prefer ? 0L : SystemClock.elapsedRealtime() + DNS_PREFERENCE_MS;
                return connection;
            } catch (IOException fallbackError) {
                // A certificate validity-period error from the first route is kept in place of the
                // fallback error, unless the fallback failed in the same way.
                if (certificateTimeFailure(primaryError) && !certificateTimeFailure(fallbackError)) throw primaryError;
                throw fallbackError;
            }
        }
    }

    static long vipServerTime() throws IOException {
        // A HEAD request is made only to read the Date header; caching is turned off so that a
        // stored response cannot supply an old date.
        HttpURLConnection connection = request(VIP_URL + "recovery", "", "application/json", candidate -> {
            candidate.setRequestMethod("HEAD");
            candidate.setUseCaches(false);
            candidate.setRequestProperty("Cache-Control", "no-cache");
        });
        try {
            int code = connection.getResponseCode();
            // 404 and 405 are accepted along with 2xx because only the Date header is used; any
            // other status, including a redirect, throws.
            if (code != HttpURLConnection.HTTP_BAD_METHOD && code != HttpURLConnection.HTTP_NOT_FOUND &&
                (code < 200 || code >= 300)) throw new IOException("VIP server time unavailable");
            long serverDate = connection.getHeaderFieldDate("Date", -1L);
            // getHeaderFieldDate returns the -1 default when the header is absent or cannot be
            // parsed, and that case throws here.
            if (serverDate <= 0) throw new IOException("Missing VIP server time");
            return serverDate;
        } finally { connection.disconnect(); }
    }

}
