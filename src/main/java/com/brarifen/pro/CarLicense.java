/*
 * Handles VIP licensing: it binds a purchase to this device through a hardware-backed signing key,
 * exchanges signed redemption requests with the activation service, and checks the signed receipts
 * that come back. The activation dialog in prompt and the background enrollRecovery both go
 * through online or request, then redemption, and then acceptResponse. Receipts are stored by
 * LicenseReceiptStore and checked by valid against the bundled issuer key. The static field
 * verified caches the last receipt that passed, so repeated active or paid calls skip the
 * signature check. Every network exchange is serialized on REQUEST_LOCK.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class CarLicense {
    private static final String ALIAS = "mycar.plate.obd.1";
    /**
     * Holds the last receipt that passed valid and was saved or read. It is volatile because the
     * background threads and the UI thread both read it, and it starts empty so the first check
     * always verifies.
     */
    private static volatile String verified = "";

    /**
     * recoveryOnly is true only for plain recovery calls with no code and no restore. In that case
     * a valid license is enough and nothing new is stored, unless the response also carries an
     * entitlement.
     */
    static synchronized boolean acceptResponse(Context context, JSONObject response, boolean recoveryOnly) throws Exception {
        String license = response.getString("license");
        if (!valid(context, license)) return false;
        if (response.has("entitlement")) {
            String entitlement = response.getString("entitlement");
            // A trial entitlement arriving on a device that already holds a verified paid receipt
            // is only checked, not saved, so the paid receipt is kept.
            if (entitlement.startsWith("trial.") && paid(context)) return valid(context, entitlement);
            return tiered(entitlement) && activate(context, entitlement);
        }
        // && binds tighter than ||, so this reads as: recoveryOnly, or (the stored receipt is
        // tiered and still active), or store the plain license.
        return recoveryOnly || tiered(LicenseReceiptStore.read(context)) && active(context)
            || activate(context, license);
    }

    static synchronized boolean activate(Context context, String license) {
        if (!valid(context, license)) return false;
        boolean saved = LicenseReceiptStore.save(context, license);
        if (saved) verified = license;
        return saved;
    }

    /**
     * Returns false when nothing is stored or the stored receipt fails verification. Each
     * successful call re-runs backUpVerified with the same receipt.
     */
    static boolean active(Context context) {
        String saved = LicenseReceiptStore.read(context);
        if (saved.isEmpty()) return false;
        if (!saved.equals(verified)) {
            if (!valid(context, saved)) return false;
            verified = saved;
        }
        LicenseReceiptStore.backUpVerified(context, saved);
        return true;
    }

    private static String denialReason(InputStream body) {
        try { return vipResponse(body).optString("reason"); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Returns the device id: the first 16 bytes of SHA-256 over the public key encoding, as 32
     * uppercase hex characters. With create false and no key yet, it returns an empty string, and
     * valid treats that as not licensed.
     */
    static synchronized String device(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            if (!create) return "";
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(ks.getCertificate(ALIAS).getPublicKey().getEncoded());
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 16; i++) out.append(String.format(Locale.ROOT, "%02X", digest[i]));
        return out.toString();
    }

    /**
     * Both fields are guarded by the class lock, so only one enrollment thread runs at a time and
     * attempts are spaced at least a minute apart.
     */
    private static boolean checkingRecovery;
    private static long nextRecoveryCheckMs;

    static synchronized void enrollRecovery(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("car_license", Context.MODE_PRIVATE);
        long now = android.os.SystemClock.elapsedRealtime();
        // Uses elapsedRealtime, so changing the wall clock cannot bypass the 60-second throttle.
        if (checkingRecovery || now < nextRecoveryCheckMs) return;
        checkingRecovery = true;
        nextRecoveryCheckMs = now + 60_000;
        new Thread(() -> {
            try {
                String recovery = recoveryDigest(app);
                if (recovery.isEmpty()) return;
                boolean active = active(app);
                // An already-active, already-enrolled device needs no call. An inactive device
                // asks for a paid restore instead (restorePaid = !active).
                if (active && prefs.getBoolean("recovery_enrolled", false)) return;
                // A 204 result means request found the license already active under its lock, so
                // the flag is not set and the notice is not shown.
                int status = request(app, "", recovery, !active);
                if (status == 200) {
                    prefs.edit().putBoolean("recovery_enrolled", true).apply();
                    if (!active) mainRestoreNotice(app);
                }
            } catch (Exception ignored) {
            } finally { synchronized (CarLicense.class) { checkingRecovery = false; } }
        }, "VIP-recovery-enrollment").start();
    }

    private static void mainRestoreNotice(Context context) {
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(context, "تمت استعادة VIP على هذا المسجل", Toast.LENGTH_SHORT).show());
    }

    /**
     * Tries the recovery endpoint first when a recovery digest exists. A 404 there falls back to
     * the plain redeem call. A 403 means denied, and any other status becomes an IOException so
     * the caller shows a connection error.
     */
    static boolean online(Context context, String entered) throws Exception {
        String recovery = recoveryDigest(context);
        if (!recovery.isEmpty()) {
            int status = request(context, entered, recovery);
            if (status == 403) return false;
            if (status == 200) {
                context.getSharedPreferences("car_license", Context.MODE_PRIVATE).edit()
                    .putBoolean("recovery_enrolled", true).apply();
                return true;
            }
            if (status != 404) throw new IOException();
        }
        int status = request(context, entered, "");
        if (status != 200 && status != 403) throw new IOException();
        return status == 200;
    }

    /**
     * Only receipts with the "paid." prefix count. A cached match with verified skips the
     * signature check.
     */
    static boolean paid(Context context) {
        String saved = LicenseReceiptStore.read(context);
        boolean ok = saved.startsWith("paid.") && (saved.equals(verified) || valid(context, saved));
        if (ok) LicenseReceiptStore.backUpVerified(context, saved);
        return ok;
    }

    static void prompt(Activity activity, Runnable onActivate) {
        // An already-active device runs the callback at once, without showing a dialog.
        if (active(activity)) { if (onActivate != null) onActivate.run(); return; }
        try {
            VipActivationDialog dialog = new VipActivationDialog(activity);
            Dialog popup = dialog.dialog;
            EditText input = dialog.input;
            Button activate = dialog.submit;
            activate.setOnClickListener(view -> {
                String code = input.getText().toString().trim();
                // Accepts two groups of five characters, with an optional hyphen between them,
                // drawn from 2–9 and the letters other than I, L and O (for example ABCDE-FGH23),
                // or any code that starts with "VIP-". The check is case-insensitive.
                if (!code.toUpperCase(Locale.ROOT).matches("[2-9A-HJKMNP-Z]{5}-?[2-9A-HJKMNP-Z]{5}")
                    && !code.toUpperCase(Locale.ROOT).startsWith("VIP-")) {
                    dialog.status.setText("صيغة المفتاح غير صحيحة. تحقق من الحروف والأرقام");
                    input.setError("تحقق من المفتاح"); return;
                }
                input.setEnabled(false);
                dialog.status.setText("جارٍ التحقق من المفتاح وربطه بهذا المسجل…");
                activate.setEnabled(false);
                activate.setText("جارٍ التفعيل");
                // The network call must run off the UI thread. The input and button stay disabled
                // until the result is posted back.
                new Thread(() -> {
                    String result;
                    try {
                        result = online(activity, code.toUpperCase(Locale.ROOT))
                            ? null : "الكود غير مسجّل أو مرتبط بمسجل آخر";
                    } catch (UnconfirmedActivation ignored) {
                        result = "تعذّر تأكيد نتيجة التفعيل. أعد المحاولة بالمفتاح نفسه";
                    } catch (SignatureException ignored) {
                        result = "تعذّر تأكيد التفعيل على هذا المسجل. أعد المحاولة بالمفتاح نفسه";
                    } catch (Exception e) {
                        result = LibraryConnection.certificateTimeFailure(e)
                            ? "تحقق من تاريخ المسجل ووقته ثم أعد محاولة التفعيل."
                            : "تعذر الاتصال بخدمة التفعيل. حاول مجددًا";
                    }
                    final String finalResult = result;
                    activity.runOnUiThread(() -> {
                        // Drops the result if the activity was destroyed or the dialog was closed
                        // while the request was running.
                        if (activity.isDestroyed() || !popup.isShowing()) return;
                        input.setEnabled(true);
                        activate.setEnabled(true);
                        activate.setText("تفعيل على هذا المسجل");
                        if (finalResult == null) {
                            popup.dismiss();
                            Toast.makeText(activity, "تم تفعيل VIP على هذا المسجل", Toast.LENGTH_LONG).show();
                            if (onActivate != null) onActivate.run();
                        } else {
                            dialog.status.setText(finalResult);
                            input.requestFocus();
                        }
                    });
                }, "VIP-activation").start();
            });
        } catch (Exception e) {
            Toast.makeText(activity, "تعذّر إنشاء مفتاح المسجل", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns an empty string below API 26, or when ANDROID_ID is not 16 hex digits or is all
     * zeros. Otherwise it returns 64 uppercase hex characters of SHA-256 over the prefixed id. An
     * empty result disables the recovery path.
     */
    private static String recoveryDigest(Context context) throws Exception {
        if (android.os.Build.VERSION.SDK_INT < 26) return "";
        String androidId = android.provider.Settings.Secure.getString(
            context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId == null || !androidId.matches("[A-Fa-f0-9]{16}")
            || androidId.matches("0{16}")) return "";
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(("mycar:vip:android:v2:" + androidId)
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder(64);
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        return out.toString();
    }

    static JSONObject redemption(Context context, String code) throws Exception {
        return redemption(context, code, "", 0L, false);
    }

    /**
     * Builds the signed request body. The payload lines are joined with "\n" in a fixed order, and
     * the recovery digest and time are appended only on recovery, so the server can rebuild
     * exactly the bytes that were signed.
     */
    private static JSONObject redemption(Context context, String code, String recoveryDigest,
                                         long signedTimeSeconds, boolean restorePaid) throws Exception {
        // Creates the device key if it is missing, so the certificate lookup below always finds
        // the alias.
        device(true);
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        String keyB64 = Base64.encodeToString(ks.getCertificate(ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
        String maker = Build.MANUFACTURER, model = Build.MODEL, android = Build.VERSION.RELEASE, app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        boolean recovery = !recoveryDigest.isEmpty();
        // restorePaid takes priority over recovery when choosing the header, so a restore request
        // uses the auto-restore header even though it also carries the recovery fields.
        String header = restorePaid ? "mycar:vip:auto-restore:v1" : recovery ? "mycar:redeem:v2" : "mycar:redeem:v1";
        String payload = TextUtils.join("\n", new String[]{header, code, keyB64, maker, model, android, app});
        if (recovery) payload += "\n" + recoveryDigest + "\n" + signedTimeSeconds;
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign((PrivateKey) ks.getKey(ALIAS, null));
        sig.update(payload.getBytes(StandardCharsets.UTF_8));
        ByteBuffer der = ByteBuffer.wrap(sig.sign());
        byte[] raw = new byte[64];
        // Unpack the DER SEQUENCE of two INTEGERs into a fixed-width r || s.
        der.get(); der.get();
        if (der.get() != 2) throw new SignatureException();
        // A 33-byte INTEGER has a leading 0x00 sign byte, which is dropped. The value is copied
        // right-aligned into a 32-byte slot: a 31-byte r lands at offset 1, leaving raw[0] as
        // zero.
        int len = der.get() & 255; if (len == 33) { if (der.get() != 0) throw new SignatureException(); len--; }
        if (len < 1 || len > 32) throw new SignatureException();
        der.get(raw, 32 - len, len);
        if (der.get() != 2) throw new SignatureException();
        len = der.get() & 255; if (len == 33) { if (der.get() != 0) throw new SignatureException(); len--; }
        if (len < 1 || len > 32) throw new SignatureException();
        der.get(raw, 64 - len, len);
        JSONObject body = new JSONObject().put("receiptVersion", 2).put("code", code).put("key", keyB64)
            .put("signature", Base64.encodeToString(raw, Base64.NO_WRAP)).put("maker", maker)
            .put("model", model).put("android", android).put("app", app);
        if (recovery) body.put("recovery", recoveryDigest).put("time", signedTimeSeconds);
        return body;
    }

    private static final Object REQUEST_LOCK = new Object();

    /**
     * This overload is used by online. The four-argument form adds restorePaid, which
     * enrollRecovery uses.
     */
    private static int request(Context context, String code, String recoveryDigest) throws Exception {
        return request(context, code, recoveryDigest, false);
    }

    private static int request(Context context, String code, String recoveryDigest,
                               boolean restorePaid) throws Exception {
        // Serializes all exchanges, so the active check and the request happen atomically with
        // respect to each other.
        synchronized (REQUEST_LOCK) {
            // Returns 204 without contacting the server when a restore is no longer needed.
            if (restorePaid && active(context)) return 204;
            // Uses the normal connection first when the system clock looks plausible. Only a
            // certificate-time failure falls through to the trusted-clock path. Any other
            // IOException is rethrown.
            if (VipTrustedClock.plausibleSystemClock()) {
                try { return request(context, code, recoveryDigest, restorePaid, null); }
                catch (IOException trustFailure) {
                    if (!LibraryConnection.certificateTimeFailure(trustFailure)) throw trustFailure;
                }
            }
            VipTrustedClock clock = VipTrustedClock.obtain(context);
            return request(context, code, recoveryDigest, restorePaid, clock);
        }
    }

    /**
     * Signals that the server answered in a way that neither confirms nor clearly denies
     * activation, so the dialog asks the user to retry with the same key.
     */
    private static final class UnconfirmedActivation extends IOException {
        UnconfirmedActivation() { super("VIP outcome not confirmed"); }
    }

    private static int request(Context context, String code, String recoveryDigest,
                               boolean restorePaid, VipTrustedClock trustedClock) throws Exception {
        boolean recovery = !recoveryDigest.isEmpty();
        // Only recovery requests carry a signed time. It comes from the trusted clock when one was
        // obtained, and otherwise from the library connection's server time.
        long signedTime = recovery
            ? (trustedClock == null
                ? LibraryConnection.vipServerTime()
                : trustedClock.now())
            : 0L;
        byte[] payload = redemption(context, code, recoveryDigest,
            signedTime, restorePaid).toString().getBytes(StandardCharsets.UTF_8);
        String endpoint = restorePaid ? "restore" : recovery ? "recovery" : "redeem";
        HttpURLConnection http = trustedClock == null
            ? LibraryConnection.redeem(payload, endpoint)
            : trustedClock.request(new URL("https://vip-service.example/api/mycar-library/"
                + endpoint), payload);
        try {
            int status = http.getResponseCode();
            // A 403 on a code redemption counts as a real denial only if the reason is
            // key_unavailable or key_bound_elsewhere. Anything else is treated as an unconfirmed
            // result, not as a rejection.
            if (status == 403 && !code.isEmpty()) {
                boolean unavailableKey;
                try (InputStream errorBody = http.getErrorStream()) {
                    String reason = errorBody == null ? "" : denialReason(errorBody);
                    unavailableKey = "key_unavailable".equals(reason)
                        || "key_bound_elsewhere".equals(reason);
                }
                if (!unavailableKey) throw new UnconfirmedActivation();
            }
            if (status != 200) return status;
            try (InputStream in = http.getInputStream()) {
                JSONObject response = vipResponse(in);
                // Recovery calls with no code and no restore pass recoveryOnly as true. A 200
                // response whose receipts fail acceptResponse is reported as a SignatureException.
                if (!acceptResponse(context, response, code.isEmpty() && !restorePaid))
                    throw new SignatureException();
            }
            return 200;
        } finally { http.disconnect(); }
    }

    /**
     * Tiered receipts are "paid." or "trial." followed by a signature. Any other receipt is a bare
     * signature.
     */
    private static boolean tiered(String receipt) {
        return receipt.startsWith("paid.") || receipt.startsWith("trial.");
    }

    static boolean valid(Context context, String receipt) {
        // Rejects null receipts and any receipt outside 80–120 characters before reading the asset
        // or the keystore.
        if (receipt == null || receipt.length() < 80 || receipt.length() > 120) return false;
        try (InputStream in = context.getAssets().open("plates/issuer.der");
             ByteArrayOutputStream der = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[256]; int read;
            while ((read = in.read(buffer)) != -1) der.write(buffer, 0, read);
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der.toByteArray())));
            // Passing false means checking a receipt never creates a device key. With no key,
            // every receipt fails.
            String thisDevice = device(false);
            if (thisDevice.isEmpty()) return false;
            String message = "mycar:plate-obd:v1:" + thisDevice;
            String encoded = receipt;
            // For a tiered receipt the signed message includes the tier prefix: for "paid.XYZ" it
            // signs the device id plus ":paid", and only "XYZ" is decoded as the signature.
            if (tiered(receipt)) {
                int dot = receipt.indexOf('.');
                message = "mycar:vip:entitlement:v2:" + thisDevice
                    + ":" + receipt.substring(0, dot);
                encoded = receipt.substring(dot + 1);
            }
            sig.update(message.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (Exception e) { return false; }
    }

    private static JSONObject vipResponse(InputStream body) throws Exception {
        try (ByteArrayOutputStream bounded = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[512];
            int read;
            while ((read = body.read(buffer)) != -1) {
                // Caps the body at 4096 bytes. The check runs before each write, so an oversized
                // response fails without ever being buffered past the cap.
                if (bounded.size() + read > 4096)
                    throw new IOException("VIP response too large");
                bounded.write(buffer, 0, read);
            }
            return new JSONObject(bounded.toString("UTF-8"));
        }
    }
}
