/*
 * Orders release version names such as "2.10.1" by their numeric parts, so 2.10 comes after 2.9.
 */
package com.brarifen.pro;

final class ReleaseVersion {
    private ReleaseVersion() {}

    /**
     * Negative when left is older than right, zero when equal, positive when newer. Parts are the
     * runs of digits, compared as numbers from the left; a missing part counts as 0, so "2.1" equals
     * "2.1.0". Text around the digits ("v2.1", "2.1-beta") is ignored, and null reads as "".
     */
    static int compare(String left, String right) {
        long[] a = parts(left), b = parts(right);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long[] parts(String version) {
        String[] runs = (version == null ? "" : version).replaceAll("[^0-9]+", " ").trim().split(" ");
        if (runs.length == 1 && runs[0].isEmpty()) return new long[0];
        long[] parts = new long[runs.length];
        for (int i = 0; i < runs.length; i++) {
            // Runs too long for a long are capped rather than failing the comparison.
            parts[i] = runs[i].length() > 18 ? Long.MAX_VALUE : Long.parseLong(runs[i]);
        }
        return parts;
    }
}
