/*
 * Validates asset-related names with whole-string regex matches, so partial matches fail. Only
 * lowercase letters, digits and underscores pass.
 */
package com.brarifen.pro;

import java.util.regex.Pattern;

/** Name checks for asset files, packs and hashes. */
final class AssetPatterns {
    /**
     * Exactly 64 lowercase hex digits are accepted; uppercase digests are rejected.
     */
    private static final Pattern SHA = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern FILE = Pattern.compile("[a-z0-9_]+\\.(webp|jpg)");
    private static final Pattern PACK = Pattern.compile("[a-z0-9_]{1,40}");
    private static final Pattern VEHICLE = Pattern.compile("car_[a-z0-9_]+\\.webp");
    static boolean sha256(String v) { return SHA.matcher(v).matches(); }
    static boolean assetName(String v) { return FILE.matcher(v).matches(); }
    static boolean packName(String v) { return PACK.matcher(v).matches(); }
    static boolean vehicleName(String v) { return VEHICLE.matcher(v).matches(); }
}
