/*
 * Describes regional licence-plate formats for the Emirates, Qatar, Kuwait, Bahrain, Oman and
 * Yemen, and draws them onto a Canvas. Every query resolves a country id through format(). A null
 * result, for any id not in Format such as "plain", falls back to fixed Saudi rules: four digits,
 * a set of Arabic letters and flag "SA". normalizeLetters turns spaces, alef forms and non-ASCII
 * digits into forms that codePattern and the digit check accept. drawRegional picks a layout per
 * format and passes the remaining emirates to drawEmirate. All drawing goes through fill, rule and
 * label, which change the shared Paint's colour, size, alignment and stroke width without
 * restoring them.
 */
package com.brarifen.pro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.Locale;

final class VipPlateFormats {
    /**
     * Each of these ids equals the id of Format.DU, QA or YE, so format() resolves it.
     */
    static final String
            DUBAI = "ae_dubai",
            QATAR = "qa_private",
            YEMEN = "ye_private";
    /**
     * SAUDI_MARKS and SAUDI_TITLES both hold six entries in the same order. In COUNTRIES, "plain"
     * matches no Format id and so selects the Saudi defaults in every lookup; the other entries
     * are Format ids, with Dubai standing for the Emirates.
     */
    static final String[] SAUDI_MARKS = {"plain", "palm", "black", "vision", "diriyah", "hegra"},
            SAUDI_TITLES = {"عادية", "سيفان ونخلة", "سيفان ونخلة · أسود",
                "رؤية 2030", "الدرعية", "الحِجر"},
            COUNTRIES = {"plain", "ae_dubai", "qa_private", "kw_private",
                "bh_private", "om_private", "ye_private"};
    /**
     * The seven emirate formats in declaration order; all share country "AE".
     */
    static final Format[] EMIRATES = {Format.DU, Format.AD, Format.SH, Format.AJ,
        Format.RK, Format.FU, Format.UQ};
    /**
     * Cached once because values() returns a new array copy on every call, and format() runs on
     * every query.
     */
    private static final Format[] FORMATS = Format.values();

    private VipPlateFormats() {}

    /**
     * Fills the whole box with one colour, then paints the serrated white polygon over its left
     * part.
     */
    private static void bahrainFlag(Canvas canvas, Paint paint,
            float left, float top, float width, float height) {
        float h = height;
        fill(canvas, paint, 0xffc91f32, left, top, left + width, top + h);
        // white band with a serrated edge of five points
        Path path = new Path();
        path.moveTo(left, top);
        path.lineTo(left + width * .32f, top);
        // Odd i (1, 3, 5, 7, 9) reach left + .53·width at heights .1, .3, .5, .7 and .9 of h. Even
        // i return to .32, ending at .32 on the bottom edge.
        for (int i = 1; i <= 10; i++)
            path.lineTo(left + width * (i % 2 == 0 ? .32f : .53f),
                    top + h * i / 10f);
        path.lineTo(left, top + h);
        path.close();
        paint.setColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    /**
     * Unknown ids return true, so the Saudi default always permits the compact layout; among
     * regional formats only FU, QA and YE return false.
     */
    static boolean compactAllowed(String country) {
        Format f = format(country);
        return f == null || f.compact;
    }

    /**
     * All seven emirates share one fixed country name rather than their own emirate label. Other
     * regional formats return their label, and unknown ids return the fixed Saudi name.
     */
    static String countryName(String country) {
        Format f = format(country);
        if (f == null) return "السعودية";
        return "AE".equals(f.country) ? "الإمارات" : f.label;
    }

    /**
     * The Saudi default allows 4 digits and regional limits are 5 or 6; valid() builds its digit
     * regex from this value.
     */
    static int digitLimit(String country) {
        Format f = format(country);
        return f == null ? 4 : f.digitLimit;
    }

    /**
     * All Saudi plates share the single key "SA"; each regional id keeps its own key.
     */
    static String draftKey(String country) {
        return !regional(country) ? "SA" : country;
    }

    /**
     * The plate splits at 30% of width, or 36% when compact; width 380 compact gives split 136.8,
     * so the code area spans border + 5 to 131.8. Abu Dhabi fills the left panel and puts a large
     * code on top. The other emirates draw name, Latin name and a rule in an accent colour above
     * the code, then a divider at split.
     */
    private static void drawEmirate(Canvas canvas, Paint paint,
            Format f, String letters, String digits,
            int width, int height, int border, boolean compactLayout) {
        int w = width, h = height;
        float split = w * (compactLayout ? .36f : .3f);
        float x0 = border + 5, x1 = split - 5;
        if (f == Format.AD) {
            fill(canvas, paint, 0xffbd2636,
                    border, border, split, h - border);
            label(canvas, paint, Color.WHITE, letters, x0, x1,
                    h * .35f, h * .37f);
            label(canvas, paint, Color.WHITE, f.label, x0, x1,
                    h * .65f, h * .19f);
            label(canvas, paint, Color.WHITE, f.latin, x0, x1,
                    h * .82f, h * .12f);
        } else {
            // SH, RK and FU each get their own accent; AJ, UQ and any other format take the last
            // colour.
            int accent = f == Format.SH ? 0xff8d7046
                    : f == Format.RK ? 0xff756044
                    : f == Format.FU ? 0xff962b38 : 0xff343b40;
            label(canvas, paint, accent, f.label, x0, x1,
                    h * .23f, h * .23f);
            label(canvas, paint, accent, f.latin, x0, x1,
                    h * .48f, h * .13f);
            rule(canvas, paint, accent, border + 6, h * .63f,
                    split - 6, h * .63f);
            label(canvas, paint, 0xff1c2023, letters, x0, x1,
                    h * .79f, h * .24f);
            rule(canvas, paint, 0xff1c2023, split, border,
                    split, h - border);
        }
        // Digits go right of the split for every emirate, at a smaller size in the compact layout.
        label(canvas, paint, 0xff1c2023, digits, split + 9, w - border - 10,
                h * .51f, h * (compactLayout ? .52f : .59f));
    }

    /**
     * Requires a regional id: a null format here would make the switch throw NullPointerException.
     */
    static void drawRegional(Canvas canvas, Paint paint, String country,
            String letters, String digits, String supplement,
            int width, int height, int border) {
        Format f = format(country);
        // The compact layout is chosen only when width is exactly 380; any other width uses the
        // wide proportions.
        boolean compactLayout = width == 380;
        // The typeface stays set on the caller's Paint after this call.
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        int w = width, h = height;
        float left = w * .28f, leftRight = w - border - 9;
        float digitCenter = h * (compactLayout ? .49f : .58f);
        switch (f) {
            // Dubai is drawn here rather than by drawEmirate, sharing Qatar's left-panel layout.
            // Qatar prints digits first: letters "Q" and digits "123" give "123 Q", while Dubai
            // puts letters first.
            case DU: case QA:
                fill(canvas, paint, 0xfff1f1ee, border, border, left, h - border);
                rule(canvas, paint, 0xff1c1d1f, left, border, left, h - border);
                label(canvas, paint, 0xff1c1d1f, f.label, border, left,
                        h * .36f, h * .28f);
                label(canvas, paint, f == Format.QA ? 0xff831637 : 0xff1d1d1f,
                        f.latin, border, left,
                        h * .7f, h * .16f);
                label(canvas, paint, 0xff131416,
                        f == Format.QA ? digits + " " + letters : letters + " " + digits,
                        left + 8, leftRight, h * .51f, h * .57f);
                return;
            // Bahrain ignores letters. The flag is 38% of height (34% compact) and 1.28 times as
            // wide, so h = 200 gives 76 by 97.28. It is drawn 15 shorter so that it sits above the
            // rule at flagH.
            case BH:
                float flagH = h * (compactLayout ? .34f : .38f);
                float flagW = flagH * 1.28f;
                bahrainFlag(canvas, paint, border + 8, border + 7,
                        flagW, flagH - 15f);
                label(canvas, paint, 0xff154780,
                        "البحرين  BAHRAIN", border + flagW + 17,
                        leftRight, flagH * .6f, h * .19f);
                rule(canvas, paint, 0xff154780, border + 2,
                        flagH, w - border - 2, flagH);
                label(canvas, paint, 0xff154780, digits, border + 9,
                        leftRight, h * .68f, h * .48f);
                return;
            case KW:
                // A narrow left column, 13% of width or 20% when compact, holds the vertical name.
                float kWest = w * (compactLayout ? .2f : .13f);
                rule(canvas, paint, 0xff232424, kWest, border, kWest, h - border);
                // "KUWAIT" written vertically, one letter per line
                String island = "KUWAIT";
                // Letter i is centred at h·(.15 + .14i), so the six letters run from 15% to 85% of
                // the height.
                for (int i = 0; i < island.length(); i++)
                    label(canvas, paint, 0xff151718, island.substring(i, i + 1),
                            border, kWest, h * (.15f + i * .14f), h * .15f);
                label(canvas, paint, 0xff151718, "دولة الكويت",
                        kWest + 7, leftRight,
                        h * .23f, h * .23f);
                label(canvas, paint, 0xff151718,
                        letters + "  " + digits,
                        kWest + 9, leftRight,
                        h * .64f, h * .5f);
                return;
            case OM:
                // Digits sit left of 61% of width, the code between 61% and 79%, and the names
                // right of 79%.
                fill(canvas, paint, 0xfff8cc46, border, border, w - border, h - border);
                float w1 = w * .61f, w2 = w * .79f;
                rule(canvas, paint, 0xff302819, w1, border, w1, h - border);
                rule(canvas, paint, 0xff302819, w2, border, w2, h - border);
                label(canvas, paint, 0xff1a1711, digits, border + 8,
                        w1 - 7, h * .53f, digitCenter);
                label(canvas, paint, 0xff1a1711, letters, w1 + 5,
                        w2 - 5, h * .53f, h * .36f);
                label(canvas, paint, 0xff1a1711, "عُمان", w2 + 4,
                        leftRight, h * .37f, h * .28f);
                label(canvas, paint, 0xff1a1711, "OMAN", w2 + 4,
                        leftRight, h * .68f, h * .16f);
                return;
            case YE:
                // The right panel starts at 80% of width and holds the code, supplement and a
                // fixed word in white; supplement is drawn only in this layout.
                float yRed = w * .8f;
                fill(canvas, paint, 0xff205a8d, yRed, border, w - border, h - border);
                label(canvas, paint, 0xff17191a, "اليمن", border + 4,
                        w * .22f, h * .37f, h * .27f);
                label(canvas, paint, 0xff17191a, "YEMEN", border + 4,
                        w * .22f, h * .7f, h * .16f);
                label(canvas, paint, 0xff17191a, digits, w * .23f,
                        yRed - 7, h * .52f, digitCenter);
                label(canvas, paint, 0xffffffff, letters, yRed + 5,
                        leftRight, h * .24f, h * .24f);
                label(canvas, paint, 0xffffffff, supplement, yRed + 5,
                        leftRight, h * .5f, h * .17f);
                label(canvas, paint, 0xffffffff, "خصوصي", yRed + 5,
                        leftRight, h * .75f, h * .22f);
                return;
            // The remaining cases are AD, SH, AJ, RK, FU and UQ.
            default:
                drawEmirate(canvas, paint, f, letters, digits,
                        width, height, border, compactLayout);
        }
    }

    /**
     * True for all seven AE formats; unknown ids yield "SA" and so false.
     */
    static boolean emirate(String country) {
        return "AE".equals(flag(country));
    }

    private static void fill(Canvas canvas, Paint paint, int color,
            float left, float top, float right, float bottom) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    static String flag(String country) {
        Format f = format(country);
        return f == null ? "SA" : f.country;
    }

    /**
     * Linear search by exact id; a null argument returns null because equals(null) is false.
     */
    static Format format(String country) {
        for (Format f : FORMATS)
            if (f.id.equals(country)) return f;
        return null;
    }

    /**
     * The Saudi default is a fixed three-letter Arabic code; regional formats use their
     * defaultCode.
     */
    static String initialLetters(String country) {
        Format f = format(country);
        return f == null ? "بدر" : f.defaultCode;
    }

    /**
     * Centres the text between left and right and vertically on y. When the measured width exceeds
     * the room, the size shrinks in proportion: size 40 measuring 200 in 100 units becomes 20.
     * Since ascent is negative, subtracting half of ascent plus descent puts the glyph centre on
     * y.
     */
    private static void label(Canvas canvas, Paint paint, int color,
            String text, float left, float right, float y, float size) {
        paint.setColor(color);
        paint.setTextSize(size);
        float available = right - left;
        float width = paint.measureText(text);
        if (width > available) paint.setTextSize(size * available / width);
        paint.setTextAlign(Paint.Align.CENTER);
        CardStyle.text(canvas, text, (left + right) / 2f,
                y - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    static String normalizeLetters(String country, String letters) {
        // Spaces are removed and 'أ' becomes 'ا' for every format. The Saudi default returns right
        // after this, with no case change.
        String value = letters.replace(" ", "").replace('أ', 'ا');
        Format f = format(country);
        if (f == null) return value;
        // AD, SH, KW and YE have digit-only codes, so digits typed in other scripts must become
        // ASCII to match patterns like [1-4]; "٣" becomes "3". Non-digits are kept as typed and
        // cannot match those patterns.
        if (f.numericCode()) {
            // any Unicode decimal digit becomes its ASCII form
            StringBuilder digits = new StringBuilder();
            for (char c : value.toCharArray()) {
                int digit = Character.digit(c, 10);
                digits.append(digit >= 0 ? (char) ('0' + digit) : c);
            }
            return digits.toString();
        }
        // Locale.ROOT makes the result independent of the device locale, so "i" always becomes "I"
        // for the [A-Z] patterns.
        return value.toUpperCase(Locale.ROOT);
    }

    static boolean regional(String country) {
        return format(country) != null;
    }

    /**
     * Stroke width 2.5 stays set on the shared Paint after the line is drawn.
     */
    private static void rule(Canvas canvas, Paint paint, int color,
            float left, float top, float right, float bottom) {
        paint.setColor(color);
        paint.setStrokeWidth(2.5f);
        canvas.drawLine(left, top, right, bottom, paint);
    }

    /**
     * Unknown ids take one to three letters from a fixed Arabic set; regional formats use
     * codePattern, which must match the whole string, so Bahrain's empty pattern accepts only an
     * empty code. Digits must be ASCII and number from one up to digitLimit: "12345" passes for
     * Dubai but fails the Saudi limit of 4.
     */
    static boolean valid(String country, String letters, String digits) {
        Format f = format(country);
        return letters.matches(f == null
                ? "[ابحدرسصطعقكلمنهوي]{1,3}" : f.codePattern)
                && digits.matches("[0-9]{1," + digitLimit(country) + "}");
    }

    /**
     * Accepts only four-digit years from 1900 to 2099.
     */
    static boolean validYear(String year) {
        return year.matches("(19|20)[0-9]{2}");
    }

    /**
     * Each constant holds the id looked up by format(), a two-letter country code, Arabic and
     * Latin names, a caption for the code field, a default code, the code regex, a code length,
     * the maximum digit count and the compact flag.
     */
    enum Format {
        DU("ae_dubai", "AE", "دبي", "DUBAI", "رمز اللوحة", "A",
                "[A-Z]{1,2}", 2, 5, true),
        AD("ae_abudhabi", "AE", "أبوظبي", "ABU DHABI", "الفئة", "9",
                "[1-9][0-9]?", 2, 5, true),
        SH("ae_sharjah", "AE", "الشارقة", "SHARJAH", "الفئة", "3",
                "[1-4]", 1, 5, true),
        AJ("ae_ajman", "AE", "عجمان", "AJMAN", "رمز اللوحة", "A",
                "[A-Z]", 1, 5, true),
        RK("ae_rak", "AE", "رأس الخيمة", "RAS AL KHAIMAH", "رمز اللوحة", "A",
                "[A-Z]", 1, 5, true),
        FU("ae_fujairah", "AE", "الفجيرة", "FUJAIRAH", "رمز اللوحة", "A",
                "[A-Z]", 1, 5, false),
        UQ("ae_uaq", "AE", "أم القيوين", "UMM AL QUWAIN", "رمز اللوحة", "A",
                "[A-Z]", 1, 5, true),
        QA("qa_private", "QA", "قطر", "QATAR", "الحرف · Q / T / R", "Q",
                "[QTR]", 1, 6, false),
        KW("kw_private", "KW", "الكويت", "KUWAIT", "رقم السلسلة", "1",
                "[0-9]{1,2}", 2, 5, true),
        /**
         * Bahrain has no code: its caption, default and pattern are empty, and its length is 0.
         */
        BH("bh_private", "BH", "البحرين", "BAHRAIN", "", "", "", 0, 6, true),
        /**
         * Oman accepts one or two Latin capitals, or one or two characters from an Arabic range.
         */
        OM("om_private", "OM", "عُمان", "OMAN", "رمز اللوحة", "A",
                "[A-Z]{1,2}|[ء-ي]{1,2}", 2, 5, true),
        YE("ye_private", "YE", "اليمن", "YEMEN", "رمز المحافظة", "01",
                "[0-9]{1,2}", 2, 6, false);

        final String id, country, label, latin, codeLabel, defaultCode, codePattern;
        final int codeLength, digitLimit;
        final boolean compact;

        Format(String id, String country, String label, String latin,
                String codeLabel, String defaultCode, String codePattern,
                int codeLength, int digitLimit, boolean compact) {
            this.id = id;
            this.country = country;
            this.label = label;
            this.latin = latin;
            this.codeLabel = codeLabel;
            this.defaultCode = defaultCode;
            this.codePattern = codePattern;
            this.codeLength = codeLength;
            this.digitLimit = digitLimit;
            this.compact = compact;
        }

        /**
         * These four formats have all-digit patterns, and normalizeLetters uses this test to
         * convert digits instead of upper-casing.
         */
        boolean numericCode() {
            return this == AD || this == SH || this == KW || this == YE;
        }
    }
}
