/*
 * Rewrites vehicle rows so known local models show a production-year range in their English and
 * Arabic names, and matches picker search queries against those names. applyKnownRanges picks a
 * range for each model id and passes both names through withYears. matchesModel and matches
 * compare a query with the names after normalize has folded both, so a year typed alone matches
 * any range that contains it. galleryId folds duplicate model ids onto one id, and both search and
 * sameChoice rely on that. Rows are read by index: 3 is the model id, 4 and 5 the English and
 * Arabic names.
 */
package com.brarifen.pro;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Production-year ranges displayed by the car picker. */
final class VehicleYears {
    /**
     * Only four-digit years from 1900 to 2099; a query word must match this in full to be tried as
     * a year.
     */
    private static final Pattern YEAR = Pattern.compile("(?:19|20)[0-9]{2}");
    /**
     * Captures both ends of a range joined by an en dash or a hyphen, so includesYear can parse
     * them as integers.
     */
    private static final Pattern RANGE =
            Pattern.compile("((?:19|20)[0-9]{2})[–-]((?:19|20)[0-9]{2})");

    // Appends a fixed production-year range to the English and Arabic names of
    // known local models; other rows are left untouched.
    static String[][] applyKnownRanges(String[][] vehicles) {
        // The passed array is changed in place and also returned. Each changed row is swapped for
        // a copy, so other references to the old row keep their old names.
        for (int i = 0; i < vehicles.length; i++) {
            // Published models are left as the catalogue has them.
            if (RemoteLibrary.publishedModel(vehicles[i][3])) continue;
            String years;
            switch (vehicles[i][3]) {
                case "toyota_rav4_2024":
                case "es_2023":
                    years = "2019–2025";
                    break;
                case "sonata_2023":
                    years = "2020–2023";
                    break;
                case "kia_sportage":
                    years = "2022–2025";
                    break;
                case "kia_sorento":
                    years = "2021–2023";
                    break;
                case "fortuner_2025":
                case "hyundai_elantra_2024":
                    years = "2021–2026";
                    break;
                case "kia_stinger":
                    years = "2018–2023";
                    break;
                case "kia_carnival_2021":
                    years = "2021–2024";
                    break;
                case "k5_2023":
                    years = "2021–2024";
                    break;
                case "kia_optima_2016":
                    years = "2016–2020";
                    break;
                case "hyundai_accent_2010":
                    years = "2010–2011";
                    break;
                case "hyundai_elantra_2011":
                    years = "2011–2016";
                    break;
                case "ford_expedition_2016":
                    years = "2015–2017";
                    break;
                case "camry_2023":
                case "ford_expedition_2018":
                    years = "2018–2024";
                    break;
                case "lexus_es_2013":
                    years = "2013–2018";
                    break;
                case "nissan_altima":
                    years = "2019–2026";
                    break;
                case "toyota_rav4_2013":
                    years = "2013–2018";
                    break;
                case "toyota_camry_2026":
                    years = "2025–2026";
                    break;
                case "toyota_yaris_2021":
                    years = "2014–2022";
                    break;
                case "toyota_hilux_2024":
                    years = "2016–2026";
                    break;
                case "toyota_corolla_2014":
                    years = "2014–2019";
                    break;
                case "toyota_corolla_2024":
                    years = "2020–2026";
                    break;
                case "chevrolet_tahoe_2010":
                    years = "2010–2020";
                    break;
                case "patrol_2023":
                    years = "2020–2024";
                    break;
                case "prado_2025":
                    years = "2024–2027";
                    break;
                case "landcruiser_2025":
                    years = "2022–2026";
                    break;
                case "yukon_2022":
                case "tahoe_2022":
                    years = "2021–2024";
                    break;
                // Ids with no known range leave their row unchanged.
                default:
                    continue;
            }
            String[] row = vehicles[i].clone();
            row[4] = withYears(row[4], years);
            row[5] = withYears(row[5], years);
            // These two models get a fixed name plus the range, overwriting the withYears results
            // computed just above.
            if ("toyota_yaris_2021".equals(vehicles[i][3])) {
                row[4] = "Yaris Sedan " + years;
                row[5] = "يارس سيدان " + years;
            } else if ("toyota_hilux_2024".equals(vehicles[i][3])) {
                row[4] = "Hilux Double Cab " + years;
                row[5] = "هايلكس غمارتين " + years;
            }
            vehicles[i] = row;
        }
        return vehicles;
    }

    /**
     * Trims the name, strips one trailing year or year range, then appends the new range, so
     * applying it twice never stacks years. For the range "2018–2024", both "Camry 2023" and
     * "Camry 2018-2024" become "Camry 2018–2024".
     */
    private static String withYears(String name, String years) {
        return name.trim().replaceFirst(" [0-9]{4}(?:[–-][0-9]{4})?$", "") + " " + years;
    }

    // Only a model's own gallery id matches, so duplicate ids stay out of search.
    static boolean matchesModel(String[] model, String query) {
        // Ids that galleryId maps to a different id are duplicates and never match, even for an
        // empty query.
        if (!model[3].equals(galleryId(model[3]))) return false;
        if (query == null || query.isEmpty()) return true;
        String wordSearch = VehicleCatalog.normalized(
                model[0] + " " + model[1] + " " + model[2] + " " + model[4] + " " + model[5]);
        return matches(wordSearch, query);
    }

    /**
     * True when the whole folded query appears in the folded text. Otherwise every word must
     * appear, or be a year inside some range in the text. For "camry 2020" against "Toyota Camry
     * 2018–2024", the full query is absent, "camry" is present and 2020 lies within 2018 to 2024,
     * so the result is true. A query that folds to empty always matches; a null query throws.
     */
    static boolean matches(String haystack, String query) {
        String q = normalize(query);
        String h = normalize(haystack);
        if (h.contains(q)) return true;
        for (String word : q.split("\\s+")) {
            if (!h.contains(word)
                    && !(YEAR.matcher(word).matches() && includesYear(h, Integer.parseInt(word)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks every range in the text with inclusive bounds, so 2025 falls in "2019–2025". It
     * relies on normalize having turned dashes between digits into en dashes.
     */
    private static boolean includesYear(String text, int year) {
        Matcher range = RANGE.matcher(text);
        while (range.find()) {
            int from = Integer.parseInt(range.group(1));
            int to = Integer.parseInt(range.group(2));
            if (year >= from && year <= to) return true;
        }
        return false;
    }

    /**
     * Two ids count as the same choice when they share a gallery id, for example
     * "toyota_rav4_2016" and "toyota_rav4_2013".
     */
    static boolean sameChoice(String left, String right) {
        return galleryId(left).equals(galleryId(right));
    }

    /**
     * Order matters: digits become ASCII before the dash rule looks for digits, and lowercasing
     * comes before the prefix rule, whose pattern is lowercase. "K-5" folds to "k5" and "EV 6" to
     * "ev6", so spaced and joined spellings compare equal.
     */
    private static String normalize(String value) {
        // Folds digits, diacritics, Arabic letter variants and range dashes so
        // queries compare against catalogue names in one canonical form.
        return Normalizer.normalize(asciiDigits(value), Normalizer.Form.NFD).toLowerCase(Locale.ROOT)
                .replaceAll("\\p{M}+", "")
                .replace('ى', 'ي').replace('ة', 'ه').replace("ـ", "")
                .replaceAll("(?<=\\d)\\s*[-–—]\\s*(?=\\d)", "–")
                .replaceAll("\\b(ev|pv|k)[ -]+(?=[0-9])", "$1")
                .replaceAll("(?:كي|كاي)\\s*(?=[0-9])", "k")
                .replaceAll("[^\\p{L}\\p{N}–]+", " ").trim();
    }

    /**
     * Replaces any Unicode decimal digit, such as an Arabic-Indic digit, with its ASCII digit so
     * years and model numbers compare and parse the same way.
     */
    private static String asciiDigits(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int d = Character.digit(c, 10);
            out.append(d >= 0 ? (char) ('0' + d) : c);
        }
        return out.toString();
    }

    /**
     * Ids not listed map to themselves.
     */
    private static String galleryId(String id) {
        // Maps duplicate model ids to the id whose gallery is shown.
        switch (id) {
            case "hyundai_elantra_2014": return "hyundai_elantra_2011";
            case "hyundai_elantra_2021": return "hyundai_elantra_2024";
            case "ford_expedition_2022": return "ford_expedition_2018";
            case "ford_expedition_2015": return "ford_expedition_2016";
            case "chevrolet_tahoe_2015": return "chevrolet_tahoe_2010";
            case "toyota_corolla_2017": return "toyota_corolla_2014";
            case "toyota_rav4_2016": return "toyota_rav4_2013";
            case "lexus_es_2016": return "lexus_es_2013";
            default: return id;
        }
    }

}
