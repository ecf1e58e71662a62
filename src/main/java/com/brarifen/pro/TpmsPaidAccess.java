/*
 * Gates optional automatic TPMS on the launcher's paid feature and holds helpers for checking
 * signed access grants. allowed and open defer to VipFeatureAccess, and open falls back to the
 * tire receiver test. verify checks a grant string against an EC public key, such as the one
 * issuer loads from the app's assets.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Optional automatic TPMS requires a paid launcher feature.
 */
final class TpmsPaidAccess {
    private static final String DOMAIN = "mycar:tpms-paid:v1:";
    /**
     * One day, 86,400,000 ms; a grant that expires later than this from now is refused.
     */
    private static final long MAX_GRANT = 24L * 60L * 60L * 1000L;
    private static final int URL_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static long elapsedEnd;
    private static long expiresAt;
    private static String cachedGrant = "";

    private TpmsPaidAccess() {
    }

    static boolean allowed(Context c) {
        return VipFeatureAccess.unlocked(c);
    }

    private static PublicKey issuer(Context c) throws Exception {
        // read caps the key file at 1024 bytes.
        try (var input = c.getAssets().open("plates/issuer.der")) {
            return KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(read(input, 1024)));
        }
    }

    static void open(Activity activity, Runnable result) {
        VipFeatureAccess.open(activity, result, () -> TireReceiverTest.open(activity));
    }

    /**
     * Collects the stream in 256-byte chunks and throws once the total would pass limit: with a
     * limit of 1024, exactly 1024 bytes are returned, but a 1025th byte throws.
     */
    private static byte[] read(InputStream input, int limit) throws Exception {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[256];
        while (true) {
            var read = input.read(buffer);
            if (read == -1) return output.toByteArray();
            if (output.size() + read > limit) throw new IOException("Response too large");
            output.write(buffer, 0, read);
        }
    }

    static void refreshIfEnabled(Context context) {}

    /**
     * Returns the expiry of a grant shaped "expires:token:signature" when it is well formed, still
     * valid, no more than MAX_GRANT ahead and signed over DOMAIN, installation id, expiry and
     * token; every other case returns 0.
     */
    static long verify(String grant, String installationId, PublicKey key, String token,
            long now) {
        if (grant == null || grant.length() > 180
                || !installationId.matches("[A-F0-9]{32}"))
            return 0;
        // A limit of -1 keeps empty fields, so a missing signature still counts as a part and then
        // fails verification.
        var parts = grant.split(":", -1);
        if (parts.length != 3 || !parts[1].matches("[A-Za-z0-9_-]{32}")
                || token != null && !token.equals(parts[1]))
            return 0;
        try {
            var expires = Long.parseLong(parts[0]);
            // With now at 1000, expires 1000 is refused as expired, 1000 + MAX_GRANT is accepted,
            // and one millisecond more is refused.
            if (expires <= now || expires - now > MAX_GRANT) return 0;
            var signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update((DOMAIN + installationId + ":" + parts[0] + ":" + parts[1])
                    .getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(parts[2], URL_FLAGS)) ? expires : 0;
        } catch (Exception malformed) {
            return 0;
        }
    }
}
