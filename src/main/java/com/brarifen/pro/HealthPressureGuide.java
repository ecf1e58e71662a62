/*
 * Keeps a fixed table of vehicle guides and picks one for a decoded vehicle record given as JSON.
 * Each guide holds make, model, year, edition, market, manual address and tire fitments. match
 * normalises the record's fields and returns the first guide agreeing on make, model and year,
 * subject to a fuel check. Guide.find then gives the front and rear values for an exact tire size.
 */
package com.brarifen.pro;

import java.util.Locale;

import org.json.JSONObject;

/** Owner's-manual links and tire pressure fitments for supported vehicles. */
final class HealthPressureGuide {
    /**
     * One tire size with its front and rear pressure values as whole numbers.
     */
    final static class Fitment {
        final String size; final int front; final int rear;
        Fitment(String size, int front, int rear) {
            this.size = size; this.front = front; this.rear = rear;
        }
    }
    final static class Guide {
        final String make, model, year, edition, market, url, id;
        final Fitment[] fitments;
        Guide(String make, String model, String year, String edition,
                String url, Fitment... fitments) {
            // Guides built without a market default to US.
            this(make, model, year, edition, "US", url, fitments);
        }
        Guide(String make, String model, String year, String edition,
                String market, String url, Fitment... fitments) {
            this.make = make; this.model = model; this.year = year; this.edition = edition;
            this.url = url; this.market = market;
            // The id leaves out edition, so guides differing only in edition would share it.
            id = make + "_" + model + "_" + year + "_" + market;
            this.fitments = fitments;
        }
        Fitment find(String size) {
            // Exact, case-sensitive size match; the first fitment wins, and null means the size is
            // not listed.
            for (Fitment fitment : fitments) if (fitment.size.equals(size)) return fitment;
            return null;
        }
    }

    private final static String TOYOTA_CAMRY =
            "https://www.toyota.com/content/dam/toyotaowners/digital-owners-manual-v2/en/om06266u/chapter/ch08se010401.html";
    private final static String KIA_K4_AR =
            "https://ownersmanual.kia.com/full_webhelp/CL4/2025/ar_AA/topics/chapter9_4.html";
    private final static String KIA_SELTOS =
            "https://ownersmanual.kia.com/full_webhelp/SP2/2025/en_US/topics/chapter9_7.html";
    private final static String KIA_SORENTO =
            "https://ownersmanual.kia.com/full_webhelp/MQ4a/2025/en_US/topics/t00853.html";
    private final static String KIA_SORENTO_AR =
            "https://ownersmanual.kia.com/full_webhelp/MQ4/2024/ar_AA/topics/chapter9_7.html";
    private final static String KIA_SPORTAGE =
            "https://ownersmanual.kia.com/full_webhelp/NQ5/2025/en_US/topics/chapter9_7.html";
    private final static String KIA_TELLURIDE =
            "https://ownersmanual.kia.com/full_webhelp/ON/2025/en_US/topics/chapter9_7.html";
    private final static String HYUNDAI_TUCSON_GENERAL =
            "https://ownersmanual.hyundai.com/full_webhelp/NX4/2025/en_GN/id041597da5eb.html";

    /**
     * Order matters: match takes the first entry matching make, model and year, and market is
     * never compared.
     */
    private final static Guide[] GUIDES = {
            new Guide("TOYOTA", "CAMRY", "2025", "Hybrid", TOYOTA_CAMRY,
                    new Fitment("235/45R18", 35, 35),
                    new Fitment("235/40R19", 35, 35)),
            new Guide("KIA", "SELTOS", "2025", "Gasoline", KIA_SELTOS,
                    new Fitment("215/55R17", 35, 33),
                    new Fitment("235/45R18", 33, 33)),
            new Guide("KIA", "SPORTAGE", "2025", "Gasoline", KIA_SPORTAGE,
                    new Fitment("235/65R17", 35, 35)),
            new Guide("KIA", "SORENTO", "2025", "Gasoline", KIA_SORENTO,
                    new Fitment("235/65R17", 35, 35)),
            new Guide("KIA", "TELLURIDE", "2025", "Gasoline", KIA_TELLURIDE,
                    new Fitment("245/60R18", 35, 35)),
            new Guide("KIA", "K4", "2025", "Gasoline", "AR", KIA_K4_AR,
                    new Fitment("205/55R16", 34, 31),
                    new Fitment("235/40R18", 33, 33)),
            new Guide("KIA", "SORENTO", "2024", "Gasoline", "AR", KIA_SORENTO_AR,
                    new Fitment("235/65R17", 35, 35)),
            new Guide("HYUNDAI", "TUCSON", "2025", "Gasoline", "GENERAL",
                    HYUNDAI_TUCSON_GENERAL,
                    new Fitment("235/65R17", 35, 35))
    };

    static Guide match(JSONObject vehicle) {
        // A record flagged with check_digit gets no guide; optBoolean treats a missing flag as
        // false.
        if (vehicle.optBoolean("check_digit")) return null;
        // optString yields an empty string for absent keys, so missing fields fail to match rather
        // than throw; the record itself must be non-null.
        String year = vehicle.optString("ModelYear").trim();
        String model = vehicle.optString("Model").trim().toUpperCase(Locale.ROOT);
        String trim = vehicle.optString("Trim").trim().toUpperCase(Locale.ROOT);
        String fuel = (vehicle.optString("FuelTypePrimary") + " "
                + vehicle.optString("FuelTypeSecondary") + " "
                + vehicle.optString("ElectrificationLevel"))
                .toUpperCase(Locale.ROOT);
        // Electrified if any fuel field names electric or hybrid, or the trim contains HYBRID or
        // PHEV or is exactly HEV.
        boolean alternative = fuel.contains("ELECTRIC")
                || fuel.contains("HYBRID") || trim.contains("HYBRID")
                || trim.contains("PHEV") || trim.equals("HEV");
        for (Guide guide : GUIDES) {
            // Make is compared ignoring case after trimming; model and year must equal the table
            // exactly, with the model upper-cased.
            if (!guide.make.equalsIgnoreCase(vehicle.optString("Make").trim())
                    || !guide.model.equals(model)
                    || !guide.year.equals(year)) continue;
            // A gasoline guide does not apply to electrified or diesel vehicles.
            if ("Gasoline".equals(guide.edition)
                    && (alternative || fuel.contains("DIESEL"))) return null;
            // A gasoline mismatch returns null and ends the search, so later entries for the same
            // make, model and year are never tried. Non-gasoline editions such as the Hybrid entry
            // are returned whatever the fuel fields say.
            return guide;
        }
        return null;
    }
}
