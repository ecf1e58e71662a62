/*
 * Obtains a server-signed time in milliseconds from an HTTPS time service, then computes the
 * current time by adding the monotonic time that has passed since the reply arrived. obtain sends
 * a fresh random nonce and reads a small JSON reply. verify then checks an ECDSA signature over a
 * purpose prefix, the nonce and the time, using the issuer public key from assets. Server
 * certificates go through a custom trust manager built on a fixed anchor set. The first connection
 * checks them at the leaf's mid-validity instant, and later request calls check them at now(). An
 * instance exists only after obtain succeeds.
 */
package com.brarifen.pro;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class VipTrustedClock {
    /**
     * Prefix on the signed message, so a signature is bound to this purpose and format as well as
     * to the nonce and time.
     */
    private static final String PURPOSE = "mycar:vip:clock:v1:";
    /**
     * URL-safe, unpadded, single-line Base64: the nonce can go into the query string without
     * escaping, and the same flags decode the returned signature.
     */
    private static final int BASE64_FLAGS =
            Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
    private final Set<TrustAnchor> anchors;
    /**
     * Verified server time, in milliseconds, as returned by verify.
     */
    private final long timestamp;
    /**
     * SystemClock.elapsedRealtime() when the reply was read; now() measures elapsed time from
     * here.
     */
    private final long receivedAt;

    private VipTrustedClock(long timestamp, long receivedAt, Set<TrustAnchor> anchors) {
        this.timestamp = timestamp;
        this.receivedAt = receivedAt;
        this.anchors = anchors;
    }

    /**
     * Common setup for every connection: redirects are not followed, caches are bypassed, and
     * connect and read each time out after 4.5 seconds, so a stalled service fails within a
     * bounded time.
     */
    private static HttpsURLConnection connect(URL url, SSLSocketFactory factory) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(factory);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(4500);
        connection.setReadTimeout(4500);
        connection.setRequestProperty("User-Agent", "MyCarPro/VIP");
        return connection;
    }

    /**
     * Reads the DER issuer public key from app assets, capped at 1024 bytes; verify passes these
     * bytes to X509EncodedKeySpec.
     */
    private static byte[] issuer(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("plates/issuer.der")) {
            return readBounded(input, 1024);
        }
    }

    static VipTrustedClock obtain(Context context) throws Exception {
        return obtain(new URL("https://time-service.example/api/clock"),
                trustedRoots(context), issuer(context));
    }

    /**
     * Steps: 32 random bytes become the nonce, the request must return HTTP 200, the body may be
     * at most 1024 bytes, and the round trip may take at most 15 seconds. For example, sent at
     * 1,000 ms and received at 17,500 ms gives 16,500 > 15,000, so it throws.
     */
    static VipTrustedClock obtain(URL endpoint, Set<TrustAnchor> anchors,
                                  byte[] issuer) throws Exception {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String nonce = Base64.encodeToString(random, BASE64_FLAGS);
        // Taken before connecting, so the 15-second window covers the connection, the TLS
        // handshake and the body read.
        long sent = SystemClock.elapsedRealtime();
        URL request = new URL(endpoint + "?nonce=" + nonce);
        // A null fixed time makes certificate checks use the leaf's mid-validity instant, because
        // no verified time exists yet.
        HttpsURLConnection connection = connect(request, socketFactory(anchors, null));
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("VIP time service unavailable");
            }
            byte[] bytes;
            try (InputStream input = connection.getInputStream()) {
                bytes = readBounded(input, 1024);
            }
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // This value also becomes receivedAt, so now() counts from the moment the body was
            // fully read.
            long received = SystemClock.elapsedRealtime();
            if (received - sent > 15000L) {
                throw new IOException("VIP time response expired");
            }
            // verify throws on any mismatch, so an instance is built only from a time whose nonce
            // and signature both checked out.
            long time = verify(json, nonce, issuer);
            return new VipTrustedClock(time, received, anchors);
        } finally {
            // Runs on success and on failure; the returned instance keeps no connection open.
            connection.disconnect();
        }
    }

    /**
     * Compares the device wall clock with the same lower bound that verify applies to server
     * times, and is false when the device clock is below it.
     */
    static boolean plausibleSystemClock() {
        return System.currentTimeMillis() >= 1735689600000L;
    }

    /**
     * Collects the stream in 512-byte reads and throws once the total would pass the limit.
     * Exactly reaching the limit is allowed: 1024 bytes pass at a limit of 1024, and 1025 throw.
     * The same message is used for the asset and resource reads.
     */
    private static byte[] readBounded(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (output.size() + count > limit) {
                throw new IOException("VIP time response is too large");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Builds a TLS socket factory whose only trust manager validates server chains against the
     * given anchors, at fixedTime or, when it is null, at a time derived from the leaf. No key
     * managers are given, so no client certificate is offered.
     */
    private static SSLSocketFactory socketFactory(Set<TrustAnchor> anchors,
                                                  Date fixedTime) throws Exception {
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                // This manager serves only the client side of a connection, so any request to
                // judge a client chain fails.
                throw new CertificateException("Unexpected client certificate");
            }

            // Returns the anchor certificates in the set's iteration order.
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] result = new X509Certificate[anchors.size()];
                int index = 0;
                for (TrustAnchor anchor : anchors) {
                    result[index++] = anchor.getTrustedCert();
                }
                return result;
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Empty server certificate chain");
                }
                try {
                    // request passes now() as fixedTime; obtain passes null.
                    Date reference = fixedTime;
                    if (reference == null) {
                        // Without a trusted time, validate at the middle of the leaf's validity period.
                        long start = chain[0].getNotBefore().getTime();
                        long end = chain[0].getNotAfter().getTime();
                        // Example: notBefore 1,000 ms and notAfter 9,000 ms give a reference of
                        // 1,000 + 8,000 / 2 = 5,000 ms.
                        reference = new Date(start + ((end - start) / 2));
                    }
                    X509Certificate leaf = chain[0];
                    leaf.checkValidity(reference);
                    List<String> usage = leaf.getExtendedKeyUsage();
                    // A null list means the leaf has no extended key usage extension and is
                    // accepted. When the extension is present, it must include the TLS server
                    // authentication usage.
                    if (usage != null && !usage.contains("1.3.6.1.5.5.7.3.1")) {
                        throw new CertificateException("Missing server certificate usage");
                    }
                    // The selector fixes the leaf as the end of the path. The whole presented
                    // chain is offered as a store of intermediates, and the path must end at one
                    // of the anchors. Revocation checks are off, so building needs no network
                    // lookups during the handshake. The date applies the same reference instant to
                    // every certificate in the path.
                    X509CertSelector target = new X509CertSelector();
                    target.setCertificate(leaf);
                    PKIXBuilderParameters params =
                            new PKIXBuilderParameters(anchors, target);
                    params.setDate(reference);
                    params.setRevocationEnabled(false);
                    CollectionCertStoreParameters intermediates =
                            new CollectionCertStoreParameters(Arrays.asList(chain));
                    params.addCertStore(CertStore.getInstance("Collection",
                            intermediates));
                    CertPathBuilder.getInstance("PKIX").build(params);
                } catch (Exception failed) {
                    throw new CertificateException(
                            "VIP server certificate validation failed", failed);
                }
            }
        };
        SSLContext secure = SSLContext.getInstance("TLS");
        // Null key managers and a null SecureRandom select the provider defaults.
        secure.init(null, new TrustManager[] {trust}, null);
        return secure.getSocketFactory();
    }

    /**
     * Combines the AndroidCAStore entries whose alias starts with "system:" (other alias prefixes
     * are skipped) with any PEM certificates in an optional raw resource found by name. It throws
     * when the result is empty, because PKIXBuilderParameters rejects an empty anchor set.
     */
    private static Set<TrustAnchor> trustedRoots(Context context) throws Exception {
        Set<TrustAnchor> result = new HashSet<>();
        KeyStore system = KeyStore.getInstance("AndroidCAStore");
        system.load(null);
        Enumeration<String> aliases = system.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias.startsWith("system:")
                    && system.getCertificate(alias) instanceof X509Certificate) {
                result.add(new TrustAnchor(
                        (X509Certificate) system.getCertificate(alias), null));
            }
        }
        // getIdentifier returns 0 when the resource does not exist; then only system roots are
        // used.
        int resource = context.getResources().getIdentifier("mycar_isrg_roots",
                "raw", context.getPackageName());
        if (resource != 0) {
            try (InputStream input = context.getResources().openRawResource(resource)) {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                String text = new String(readBounded(input, 16384),
                        StandardCharsets.US_ASCII);
                // Each BEGIN/END block becomes one anchor. If a block fails to decode or parse, it
                // throws out of the whole method rather than being skipped.
                Matcher pem = Pattern.compile(
                        "-----BEGIN CERTIFICATE-----([A-Za-z0-9+/=\\s]+)-----END CERTIFICATE-----")
                        .matcher(text);
                while (pem.find()) {
                    byte[] encoded = Base64.decode(pem.group(1), Base64.DEFAULT);
                    X509Certificate root = (X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(encoded));
                    result.add(new TrustAnchor(root, null));
                }
            }
        }
        if (result.isEmpty()) {
            throw new IOException("Missing server trust roots");
        }
        return result;
    }

    /**
     * Checks the nonce echo and the minimum time before doing any signature work. The signed
     * message is the UTF-8 string PURPOSE + nonce + ":" + time, for nonce abc and time
     * 1750000000000 giving "mycar:vip:clock:v1:abc:1750000000000". The signature field is decoded
     * with the same URL-safe flags used for the nonce.
     */
    static long verify(JSONObject json, String nonce, byte[] issuerPublicKey) throws Exception {
        long time = json.getLong("time");
        if (!nonce.equals(json.getString("nonce")) || time < 1735689600000L) {
            throw new IOException("Invalid VIP time response");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(issuerPublicKey)));
        verifier.update((PURPOSE + nonce + ":" + time)
                .getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(json.getString("signature"), BASE64_FLAGS))) {
            throw new IOException("VIP time signature did not verify");
        }
        return time;
    }

    /**
     * Adds the monotonic time since the reply to the server time, so changes to the device wall
     * clock have no effect. Example: timestamp T, receivedAt 10,000 and elapsed now 70,000 give T
     * + 60,000.
     */
    long now() {
        return timestamp + (SystemClock.elapsedRealtime() - receivedAt);
    }

    /**
     * Opens a POST to the endpoint, validating its certificate at now(), and writes the whole body
     * before returning. The caller gets the connection open and must read the response and
     * disconnect it. If setup or the write fails, the connection is disconnected here and the
     * error is rethrown.
     */
    HttpsURLConnection request(URL endpoint, byte[] bytes) throws Exception {
        HttpsURLConnection connection = connect(endpoint,
                socketFactory(anchors, new Date(now())));
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends a Content-Length header and streams the body without
            // buffering it.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            return connection;
        } catch (Exception error) {
            connection.disconnect();
            throw error;
        }
    }
}
