/*
 * Static helpers for per-PID alert limits: default thresholds, display labels and units, parsing
 * of typed values, and per-vehicle preference files. PID 0x05 and PID 0x2F have their own
 * branches, and every other PID takes the third branch in each helper.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class ObdLimits {
    /**
     * Defaults are 110 for 0x05, 15 for 0x2F and 12 for any other PID.
     */
    static float initial(int pid) { return pid == 0x05 ? 110f : pid == 0x2f ? 15f : 12f; }

    static String name(int pid) {
        return pid == 0x05 ? "حرارة التبريد"
                : pid == 0x2f ? "مستوى الوقود" : "جهد وحدة التحكم";
    }

    /**
     * Any Unicode decimal digit is mapped to ASCII and the Arabic decimal separator to '.', so
     * "٣٫٥" parses as 3.5. Unparsable text throws NumberFormatException. NaN, infinities and
     * values outside -40 to 215 (0x05), 0 to 100 (0x2F) or 0 to 65.535 throw
     * IllegalArgumentException.
     */
    static double parsed(String value, int pid) {
        StringBuilder normalized = new StringBuilder();
        for (char raw : value.trim().toCharArray()) {
            char mapped = Character.digit(raw, 10) >= 0 ? (char) ('0' + Character.digit(raw, 10))
                    : raw == '٫' ? '.' : raw;
            normalized.append(mapped);
        }
        double parsed = Double.parseDouble(normalized.toString());
        double minimum = pid == 0x05 ? -40d : 0d;
        double maximum = pid == 0x05 ? 215d : pid == 0x2f ? 100d : 65.535d;
        if (!Double.isFinite(parsed) || parsed < minimum || parsed > maximum) {
            throw new IllegalArgumentException();
        }
        return parsed;
    }

    /**
     * A non-empty vehicle maps to the first 8 SHA-256 bytes as 16 hex characters, so each vehicle
     * gets its own preference file. An empty vehicle uses the shared generic file.
     */
    static SharedPreferences rules(Context context, String vehicle) {
        String scope = "generic";
        if (!vehicle.isEmpty()) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                        .digest(vehicle.getBytes(StandardCharsets.US_ASCII));
                StringBuilder hash = new StringBuilder();
                for (int value = 0; value < 8; value++) {
                    hash.append(String.format(Locale.US, "%02x", digest[value]));
                }
                scope = hash.toString();
            } catch (NoSuchAlgorithmException ignored) {
                // Falls back to the generic scope.
            }
        }
        return context.getSharedPreferences(
                "mycar_obd_rules_" + scope, Context.MODE_PRIVATE);
    }

    static String unit(int pid) {
        return pid == 0x05 ? "°م" : pid == 0x2f ? "%" : "V";
    }
}
