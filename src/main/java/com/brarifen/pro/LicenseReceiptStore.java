/*
 * Keeps one license receipt string across restarts by sealing it with AES-GCM into two independent
 * copies and returning the decrypted text. read tries the preferences copy first, then the file
 * copy, then the plaintext legacy key. save writes both copies, and backUpVerified repairs the
 * missing one after the caller's check. Every entry point locks on the class. The static fields
 * carry state between these calls: the last opened primary envelope, the last known backup
 * contents with a recheck deadline, and the receipt recovered from the backup with the primary
 * envelope seen at that moment.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores the signed Pro receipt in two sealed copies: one in shared
 * preferences and one in a file under {@code noBackupFilesDir}. Each copy is
 * an AES-GCM envelope (IV and ciphertext, Base64, joined by a dot) under its
 * own Android Keystore alias.
 *
 * The receipt's signature, expiry and binding are checked by
 * {@link CarLicense}; this class only handles the storage envelope. A legacy
 * plaintext receipt is read only while no sealed copy exists, and is migrated
 * into the sealed form once it has been validated.
 *
 * The file copy is consulted when the shared-preferences copy is missing or
 * cannot be opened. {@link #backUpVerified} rewrites the missing copy from a
 * receipt the caller has already verified.
 */
final class LicenseReceiptStore {
    /**
     * Preference key of the plaintext receipt. read consults it only while no sealed primary is
     * stored, and writePrimary removes it in the same commit as the sealed value.
     */
    private static final String LEGACY = "signed";
    private static final String SEALED = "sealed_v1";
    /**
     * Each copy has its own alias and so its own key. If one copy's key is unavailable, open fails
     * only for that copy.
     */
    private static final String PRIMARY_ALIAS = "mycar.vip.receipt.aes.v1";
    private static final String BACKUP_ALIAS = "mycar.vip.receipt.backup.aes.v1";
    /**
     * Upper bound on envelope length and backup file size; anything longer counts as unreadable. A
     * 120-character ASCII receipt seals to 136 bytes, which is 184 Base64 characters; with the
     * 16-character IV and the dot the envelope is 201 characters.
     */
    private static final int MAX_BYTES = 512;
    private static final long BACKUP_CHECK_MS = 60_000L;

    /**
     * cachedEnvelope and cachedReceipt memoize the last successful primary decryption, so read
     * skips the Keystore while the stored envelope is unchanged. An empty stored envelope matches
     * the initial empty cache but yields an empty receipt.
     */
    private static String cachedEnvelope = "";
    private static String cachedReceipt = "";
    /**
     * Receipt last read from or written to the backup file, trusted until checkBackupAfter on the
     * elapsedRealtime clock; empty means unknown or unreadable.
     */
    private static String backedUpReceipt = "";
    private static long checkBackupAfter;
    /** Receipt recovered from the backup copy, together with the primary
     * envelope that was present when it was recovered. */
    private static String recoveredReceipt = "";
    private static String recoveredEnvelope = "";

    private LicenseReceiptStore() {
    }

    /**
     * Returns the receipt or an empty string. The legacy string is returned whether or not it
     * validated; only its migration depends on CarLicense.valid.
     */
    static String read(Context context) {
        String legacy;
        synchronized (LicenseReceiptStore.class) {
            SharedPreferences preferences = prefs(context);
            final String sealed = preferences.getString(SEALED, "");
            // The cached plaintext is reused only when the stored envelope is identical to the one
            // it came from.
            String receipt = sealed.equals(cachedEnvelope)
                    ? cachedReceipt : open(sealed, PRIMARY_ALIAS);
            if (!receipt.isEmpty()) {
                cachedEnvelope = sealed;
                cachedReceipt = receipt;
                // Clearing the recovery record stops backUpVerified from rewriting the primary
                // from an older backup once the primary opens again.
                recoveredReceipt = "";
                return receipt;
            }
            String backup = readBackup(context);
            // Records which primary envelope, possibly empty or unreadable, was present, so
            // backUpVerified rewrites the primary only if it has not changed since.
            recoveredEnvelope = sealed;
            recoveredReceipt = backup;
            if (!backup.isEmpty()) {
                return backup;
            }
            // When a sealed value exists but neither copy opens, the legacy key is ignored and
            // read returns empty.
            legacy = sealed.isEmpty() ? preferences.getString(LEGACY, "") : "";
        }
        // The legacy receipt is validated outside the lock, then migrated if
        // nothing changed in the meantime.
        if (!legacy.isEmpty() && CarLicense.valid(context, legacy)) {
            synchronized (LicenseReceiptStore.class) {
                SharedPreferences current = prefs(context);
                // Rechecked under the lock: if a sealed copy was stored or the legacy value
                // changed since the first look, nothing is migrated. save re-enters the same class
                // monitor.
                if (current.getString(SEALED, "").isEmpty()
                        && legacy.equals(current.getString(LEGACY, ""))) {
                    save(context, legacy);
                }
            }
        }
        return legacy;
    }

    /**
     * Rejects null, empty, or more than 120 characters. Otherwise returns true when at least one
     * copy now holds the receipt, except in the case handled below.
     */
    static synchronized boolean save(Context context, String receipt) {
        if (receipt == null || receipt.isEmpty() || receipt.length() > 120) {
            return false;
        }
        // The current primary is decrypted before it is overwritten, to learn whether a readable
        // primary existed.
        final boolean hadPrimary = !open(prefs(context).getString(SEALED, ""),
                PRIMARY_ALIAS).isEmpty();
        final boolean primary = writePrimary(context, receipt);
        // While a readable primary copy exists, a failed primary write is not
        // compensated by the backup alone.
        if (!primary && hadPrimary) {
            return false;
        }
        // writeBackup runs first, so the backup is attempted even after a successful primary
        // write. Example: the primary write fails, no readable primary existed, and the backup
        // succeeds, so the result is true.
        return writeBackup(context, receipt) || primary;
    }

    /** Seals the receipt into shared preferences and drops the legacy copy. */
    private static boolean writePrimary(Context context, String receipt) {
        try {
            String sealed = seal(receipt, PRIMARY_ALIAS);
            // commit is synchronous and applies both edits together, so the legacy key disappears
            // only once the sealed copy is stored.
            boolean committed = prefs(context).edit()
                    .putString(SEALED, sealed)
                    .remove(LEGACY)
                    .commit();
            // The caches change only on a successful commit, which keeps cachedEnvelope equal to
            // what preferences hold.
            if (committed) {
                cachedEnvelope = sealed;
                cachedReceipt = receipt;
                recoveredReceipt = "";
            }
            return committed;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Rewrites the other copy from a receipt the caller has already verified:
     * the backup when the receipt came from the primary copy, the primary when
     * it was recovered from the backup.
     */
    static synchronized void backUpVerified(Context context, String receipt) {
        final String sealed = prefs(context).getString(SEALED, "");
        // The first branch needs the receipt to match the decrypted primary that is still stored.
        // The second needs it to match the recovered backup, with the primary unchanged since
        // recovery. Any other receipt writes nothing. A successful writePrimary clears
        // recoveredReceipt, so a repeat call takes the first branch.
        if (receipt.equals(cachedReceipt) && cachedEnvelope.equals(sealed)) {
            writeBackup(context, receipt);
        } else if (receipt.equals(recoveredReceipt)
                && sealed.equals(recoveredEnvelope)) {
            writePrimary(context, receipt);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("car_license", Context.MODE_PRIVATE);
    }

    private static AtomicFile backupFile(Context context) {
        return new AtomicFile(new java.io.File(context.getNoBackupFilesDir(),
                "vip-receipt-v1"));
    }

    private static String readBackup(Context context) {
        try {
            // readFully throws when the file is absent. The catch then clears backedUpReceipt
            // without moving the deadline, so the next writeBackup rereads the file.
            byte[] bytes = backupFile(context).readFully();
            String receipt = bytes.length <= MAX_BYTES
                    ? open(new String(bytes, StandardCharsets.UTF_8), BACKUP_ALIAS) : "";
            backedUpReceipt = receipt;
            checkBackupAfter = SystemClock.elapsedRealtime() + BACKUP_CHECK_MS;
            return receipt;
        } catch (Exception ignored) {
            backedUpReceipt = "";
            return "";
        }
    }

    private static boolean writeBackup(Context context, String receipt) {
        // Within 60 seconds of the last read or write of the same receipt, the file is assumed
        // unchanged and left untouched.
        if (receipt.equals(backedUpReceipt)
                && SystemClock.elapsedRealtime() < checkBackupAfter) {
            return true;
        }
        // Otherwise the file is reread, which also refreshes the memo, and it is rewritten only if
        // it holds something else.
        if (receipt.equals(readBackup(context))) {
            return true;
        }
        AtomicFile file = backupFile(context);
        java.io.FileOutputStream output = null;
        try {
            byte[] bytes = seal(receipt, BACKUP_ALIAS).getBytes(StandardCharsets.UTF_8);
            // AtomicFile writes a new file and replaces the old one only in finishWrite, and sync
            // flushes the bytes first. If sealing throws, output is still null and no write was
            // started.
            output = file.startWrite();
            output.write(bytes);
            output.getFD().sync();
            file.finishWrite(output);
            backedUpReceipt = receipt;
            checkBackupAfter = SystemClock.elapsedRealtime() + BACKUP_CHECK_MS;
            return true;
        } catch (Exception ignored) {
            // failWrite discards the partial new file and keeps the previous backup.
            if (output != null) file.failWrite(output);
            return false;
        }
    }

    /**
     * Creates the alias's key on first use. The cipher picks its own random IV, which getIV reads
     * back; doFinal returns the ciphertext with the GCM tag appended.
     */
    private static String seal(String receipt, String alias) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(alias, true));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(
                cipher.doFinal(receipt.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP);
    }

    private static String open(String envelope, String alias) {
        // Empty or oversized envelopes are rejected before any Keystore work.
        if (envelope.isEmpty() || envelope.length() > MAX_BYTES) return "";
        try {
            int divider = envelope.indexOf('.');
            // divider < 1 rejects a missing dot (-1) and an empty IV part; a second dot is also
            // rejected.
            if (divider < 1 || envelope.indexOf('.', divider + 1) != -1) return "";
            byte[] iv = Base64.decode(envelope.substring(0, divider), Base64.NO_WRAP);
            if (iv.length != 12) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // key returns null for an unknown alias, so init throws and the catch yields empty.
            // With a wrong key or altered bytes, tag verification fails in doFinal and the result
            // is also empty.
            cipher.init(Cipher.DECRYPT_MODE, key(alias, false),
                    new GCMParameterSpec(128, iv));
            byte[] opened = cipher.doFinal(Base64.decode(
                    envelope.substring(divider + 1), Base64.NO_WRAP));
            return new String(opened, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * With create false, reading never generates a key; a new key could not decrypt an existing
     * envelope anyway.
     */
    private static SecretKey key(String alias, boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before aliases can be
        // queried.
        store.load(null);
        if (store.containsAlias(alias)) {
            return (SecretKey) store.getKey(alias, null);
        }
        if (!create) return null;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding, matching the transformation used in seal
        // and open.
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
