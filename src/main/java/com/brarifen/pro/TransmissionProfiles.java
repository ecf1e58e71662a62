/*
 * Chooses how to read transmission fluid temperature for a vehicle and decodes the reply. select()
 * maps a VIN, a free-text "MODEL YEAR" identity and an adapter protocol to a Profile. One VIN
 * prefix always gets the built-in TAURUS profile. Maxima A36 VINs take their year from the VIN.
 * Any other VIN needs an identity whose year agrees with the VIN's tenth character before rules
 * from an asset table, loaded once, are searched. remember() and selectWithCache() keep one VIN
 * fingerprint with its identity in private preferences, so a later session with a VIN but no
 * usable identity can reuse it.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TransmissionProfiles {
    /**
     * Matches a normalized identity: group 1 is the model (uppercase letters, digits, spaces,
     * dots, hyphens), group 2 a year from 1900 to 2099 after the last space. For example, "ABC DEF
     * 2018" gives "ABC DEF" and 2018.
     */
    private static final Pattern IDENTITY =
            Pattern.compile("^([A-Z0-9 .-]+) ((?:19|20)[0-9]{2})$");
    private static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    private static final Pattern MAXIMA_A36_VIN = Pattern.compile(
            "1N4AA6[A-HJ-NPR-Z0-9]{3}[GHJKLMNP][A-HJ-NPR-Z0-9]{7}");
    /**
     * Year codes indexed from 1980 in a 30-year cycle. select() requires vin.charAt(9) ==
     * YEAR_CODES.charAt((year - 1980) % 30); for example, 2015 gives 35 % 30 = 5, which is 'F'.
     */
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    /**
     * Built-in profile: request 221E1C sent to 7DF with no fixed reply address, two signed bytes
     * right after the echoed identifier, scaled by 0.0625, in Celsius. Callers compare this
     * instance by reference.
     */
    static final Profile TAURUS = new Profile("7DF", "", "221E1C", 0, 2, true, 0.0625, 0.0, false);

    private final Context context;
    private final ArrayList<Rule> rules = new ArrayList<>();
    /**
     * Set before reading, so a failed load is never retried; rules then stay empty and every table
     * lookup returns null.
     */
    private boolean loaded;

    TransmissionProfiles(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only this Base64 SHA-256 of the VIN is stored, never the VIN. Returns null only if SHA-256
     * is unavailable, which callers treat as no cache.
     */
    private static String fingerprint(String vin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(vin.getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException ignored) {
            return null;
        }
    }

    private static boolean identified(String identity) {
        return identity != null && IDENTITY.matcher(normalize(identity)).matches();
    }

    private SharedPreferences learnedVehicle() {
        return context.getSharedPreferences("mycar_transmission_vehicle", Context.MODE_PRIVATE);
    }

    /**
     * Rows with a column count other than 16 or 17 are skipped. One row whose numbers or profile
     * fields fail to parse clears every rule, since NumberFormatException is an
     * IllegalArgumentException, so a bad table disables lookups instead of half-loading.
     */
    private void load() {
        if (loaded) return;
        loaded = true;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("mycar-tft-profiles.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                // The -1 limit keeps trailing empty columns, so a row ending in tabs still counts
                // all its fields.
                String[] parts = line.split("\t", -1);
                if (parts.length == 16 || parts.length == 17) {
                    rules.add(new Rule(parts));
                }
            }
        } catch (IOException | IllegalArgumentException invalid) {
            rules.clear();
        }
    }

    static boolean maximaA36(String vin) {
        return vin != null && vin.startsWith("1N4AA6") && MAXIMA_A36_VIN.matcher(vin).matches();
    }

    /**
     * Trims, uppercases in the root locale and collapses whitespace runs, so "  abc   def 2018 "
     * becomes "ABC DEF 2018".
     */
    private static String normalize(String name) {
        return name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Returns the profile of the single rule matching model, year and Maxima flag. No match
     * returns null, and so does a second match, since the choice would be ambiguous.
     */
    private Profile selectRule(String identity, int year, boolean maxima) {
        Profile result = null;
        for (Rule rule : rules) {
            if (rule.maximaVin != maxima || !rule.matches(identity, year)) continue;
            if (result != null) return null;
            result = rule.profile;
        }
        return result;
    }

    private static boolean validVin(String vin) {
        return vin != null && VIN.matcher(vin).matches();
    }

    /**
     * Stores the fingerprint and identity only when the identity alone reproduces the same
     * profile. TAURUS and Maxima VINs are skipped because select() picks them without an identity.
     * The write is skipped when both stored values already match.
     */
    void remember(String vin, String identity, String protocol, Profile selected) {
        if (selected == TAURUS || maximaA36(vin) || !validVin(vin) || !identified(identity)
                || select(vin, identity, protocol) != selected) return;
        String key = fingerprint(vin);
        if (key == null) return;

        SharedPreferences prefs = learnedVehicle();
        if (key.equals(prefs.getString("vin_hash", null))
                && identity.equals(prefs.getString("identity", null))) return;
        prefs.edit().putString("vin_hash", key).putString("identity", identity).apply();
    }

    Profile select(String vin, String identity, String protocol) {
        if (vin == null || vin.length() != 17) return null;
        // This prefix wins before the protocol check; every other path needs protocol "6" or "8".
        if (vin.startsWith("1FAHP2")) return TAURUS;
        if (!"6".equals(protocol) && !"8".equals(protocol)) return null;

        if (maximaA36(vin)) {
            load();
            // For example, 'G' at index 6 gives 1980 + 6 + 30 = 2016.
            int year = 1980 + YEAR_CODES.indexOf(vin.charAt(9)) + 30;
            return selectRule("NISSAN MAXIMA", year, true);
        }
        if (identity == null) return null;

        Matcher model = IDENTITY.matcher(normalize(identity));
        if (!model.matches()) return null;
        int year = Integer.parseInt(model.group(2));
        // Rejects an identity whose year disagrees with the VIN: 2016 needs index (2016 - 1980) %
        // 30 = 6, so charAt(9) must be 'G'. Years before 1980 are refused rather than producing a
        // negative index.
        if (year < 1980 || vin.charAt(9) != YEAR_CODES.charAt((year - 1980) % YEAR_CODES.length())) {
            return null;
        }
        load();
        return selectRule(model.group(1), year, false);
    }

    /**
     * The cached identity is tried only when the given one failed, does not parse at all, and the
     * VIN and protocol are valid. A parsable identity that matched no rule is not overridden.
     */
    Profile selectWithCache(String vin, String identity, String protocol) {
        Profile exact = select(vin, identity, protocol);
        if (exact != null || identified(identity) || !validVin(vin)
                || (!"6".equals(protocol) && !"8".equals(protocol))) return exact;

        SharedPreferences prefs = learnedVehicle();
        String key = fingerprint(vin);
        // One vehicle is cached, so another VIN misses. A hit still goes through select(), so the
        // cached identity must agree with the VIN year and match a unique rule.
        if (key == null || !key.equals(prefs.getString("vin_hash", null))) return null;
        return select(vin, prefs.getString("identity", null), protocol);
    }

    static final class Profile {
        final String send;
        final String receive;
        final String request;
        final int responseService;
        final int identifier;
        final int identifierBytes;
        final int offset;
        final int width;
        final boolean signed;
        final double scale;
        final double adjustment;
        final boolean fahrenheit;
        final boolean nissanSession;

        Profile(String send, String receive, String request, int offset, int width,
                boolean signed, double scale, double adjustment, boolean fahrenheit) {
            this(send, receive, request, offset, width, signed, scale, adjustment, fahrenheit, false);
        }

        Profile(String send, String receive, String request, int offset, int width,
                boolean signed, double scale, double adjustment, boolean fahrenheit,
                boolean nissanSession) {
            // send is three uppercase hex digits up to 7FF, and receive is the same or empty.
            // request is service 21 with a one-byte identifier or service 22 with a two-byte one.
            // width must be 1 or 2, offset 0 to 32, and scale finite and positive. Lowercase hex
            // is refused.
            if (!send.matches("[0-7][0-9A-F]{2}") || !receive.matches("(?:[0-7][0-9A-F]{2})?")
                    || !request.matches("(?:21[0-9A-F]{2}|22[0-9A-F]{4})")
                    || (width != 1 && width != 2) || offset < 0 || offset > 32
                    || !Double.isFinite(scale) || scale <= 0 || !Double.isFinite(adjustment)) {
                throw new IllegalArgumentException("Invalid transmission profile");
            }
            this.send = send;
            this.receive = receive;
            this.request = request;
            // For example, "221E1C" gives responseService 0x22 + 0x40 = 0x62, identifier 0x1E1C
            // and identifierBytes (6 - 2) / 2 = 2.
            responseService = Integer.parseInt(request.substring(0, 2), 16) + 0x40;
            identifier = Integer.parseInt(request.substring(2), 16);
            identifierBytes = (request.length() - 2) / 2;
            this.offset = offset;
            this.width = width;
            this.signed = signed;
            this.scale = scale;
            this.adjustment = adjustment;
            this.fahrenheit = fahrenheit;
            this.nissanSession = nissanSession;
        }

        /**
         * Expects [service, identifier bytes, payload], with the value offset bytes into the
         * payload. Returns null on a short reply, wrong service or identifier, or a result outside
         * -40 to 200 °C.
         */
        Double temperature(byte[] data) {
            int valueOffset = 1 + identifierBytes + offset;
            if (data.length < valueOffset + width || (data[0] & 0xFF) != responseService) return null;
            // Session profiles also require the reply to end exactly after the value.
            if (nissanSession && data.length != valueOffset + width) return null;
            int echoed = data[1] & 0xFF;
            if (identifierBytes == 2) echoed = (echoed << 8) | (data[2] & 0xFF);
            if (echoed != identifier) return null;
            // Signed profiles sign-extend the high byte before the low byte is ORed in. So 0xFF
            // 0xF0 gives -16, which is -1.0 °C at scale 0.0625, and 0x05 0x00 gives 1280, which is
            // 80.0 °C.
            int raw = signed ? data[valueOffset]
                    : data[valueOffset] & 0xFF;
            if (width == 2) raw = (raw << 8) | (data[valueOffset + 1] & 0xFF);
            double celsius = raw * scale + adjustment;
            // With the flag set, the scaled value is read as Fahrenheit, so 212 becomes 100 °C
            // before the range check.
            if (fahrenheit) celsius = (celsius - 32.0) * 5.0 / 9.0;
            return celsius < -40.0 || celsius > 200.0 ? null : celsius;
        }
    }

    private static final class Rule {
        final String[] models;
        final int firstYear;
        final int lastYear;
        final String excluded;
        final boolean maximaVin;
        final Profile profile;

        Rule(String[] p) {
            models = TransmissionProfiles.normalize(p[1]).split("\\|");
            firstYear = Integer.parseInt(p[2]);
            lastYear = Integer.parseInt(p[3]);
            // The list is wrapped in commas so matches() can test ",2019," without hitting 2019
            // inside a longer number; an empty column excludes nothing.
            excluded = "," + p[4] + ",";
            // A 17th column of maxima-a36 makes the rule reachable only by Maxima VINs; it and
            // nissan-cvt-session both turn on the exact-length reply check.
            maximaVin = p.length == 17 && "maxima-a36".equals(p[16]);
            boolean nissanSession = maximaVin
                    || (p.length == 17 && "nissan-cvt-session".equals(p[16]));
            profile = new Profile(p[5], p[6], p[7], Integer.parseInt(p[8]),
                    Integer.parseInt(p[9]), "s".equals(p[10]), Double.parseDouble(p[11]),
                    Double.parseDouble(p[12]), "f".equals(p[13]), nissanSession);
        }

        /**
         * The year must lie in the inclusive range and not be excluded, and the model must equal
         * one listed name exactly.
         */
        boolean matches(String identity, int year) {
            if (year < firstYear || year > lastYear || excluded.contains("," + year + ",")) return false;
            for (String model : models) if (model.equals(identity)) return true;
            return false;
        }
    }
}
