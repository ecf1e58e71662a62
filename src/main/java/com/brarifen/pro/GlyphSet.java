/*
 * Builds a fixed lookup from icon names to a Mark, which holds a one-character string for a glyph
 * code plus a night and a day colour int. The static block fills the shared map once, when the
 * class is initialised. Entries are then read from symbols by name, and a name that was never
 * added gives null from the map's get. Several names are aliases that repeat the same glyph and
 * colours.
 */
package com.brarifen.pro;

import java.util.HashMap;

final class GlyphSet {
    /**
     * Mutable and shared by every reader; add puts entries into it, and a repeated name replaces
     * the earlier Mark because HashMap.put overwrites.
     */
    static final HashMap<String, Mark> symbols = new HashMap<>();

    /**
     * All three fields are final, so a Mark never changes after it is built.
     */
    static final class Mark {
        final String text;
        final int night;
        final int day;

        /**
         * Takes the glyph as an int code and stores its text form, so readers get a ready string.
         */
        Mark(int code, int night, int day) {
            // The cast keeps only the low 16 bits, so a code must fit in one char; every code
            // added below does, so each text is a single UTF-16 unit.
            text = String.valueOf((char) code);
            this.night = night;
            this.day = day;
        }
    }

    static {
        // Names in each run of lines share one night and one day colour pair, so changing a
        // group's look means editing every line of the run. Aliases such as filter and air, or
        // gauge and speed, use the same glyph.
        add("oil", 0xED1C, 0xFFEFB776, 0xFF975206);
        add("filter", 0xF4B7, 0xFFEFB776, 0xFF975206);
        add("air", 0xF4B7, 0xFFEFB776, 0xFF975206);
        add("cabin", 0xE051, 0xFFEFB776, 0xFF975206);
        add("fuel", 0xE8A2, 0xFFEFB776, 0xFF975206);
        add("sensor_fuel", 0xE8A2, 0xFFEFB776, 0xFF975206);
        add("brakes", 0xE29A, 0xFFEFB776, 0xFF975206);
        add("gauge", 0xF235, 0xFF89C6F6, 0xFF235D8B);
        add("speed", 0xF235, 0xFF89C6F6, 0xFF235D8B);
        add("car", 0xE34D, 0xFF89C6F6, 0xFF235D8B);
        add("tires", 0xF2C3, 0xFF89C6F6, 0xFF235D8B);
        add("tire", 0xF2C3, 0xFF89C6F6, 0xFF235D8B);
        add("pressure", 0xF2C5, 0xFF89C6F6, 0xFF235D8B);
        add("inspection", 0xEC03, 0xFF89C6F6, 0xFF235D8B);
        add("gear", 0xF03D, 0xFF89C6F6, 0xFF235D8B);
        add("settings", 0xF03D, 0xFF89C6F6, 0xFF235D8B);
        add("option", 0xF03E, 0xFF89C6F6, 0xFF235D8B);
        add("screen", 0xEFFC, 0xFF89C6F6, 0xFF235D8B);
        add("grid", 0xE0B3, 0xFF89C6F6, 0xFF235D8B);
        add("apps", 0xE0B3, 0xFF89C6F6, 0xFF235D8B);
        add("frames", 0xED10, 0xFF89C6F6, 0xFF235D8B);
        add("cards", 0xED10, 0xFF89C6F6, 0xFF235D8B);
        add("map", 0xEBBE, 0xFF89C6F6, 0xFF235D8B);
        add("pin", 0xEBCE, 0xFF89C6F6, 0xFF235D8B);
        add("location", 0xEBCE, 0xFF89C6F6, 0xFF235D8B);
        add("navigation", 0xEB6C, 0xFF89C6F6, 0xFF235D8B);
        add("download", 0xE67E, 0xFF89C6F6, 0xFF235D8B);
        add("building", 0xE2D5, 0xFF89C6F6, 0xFF235D8B);
        add("insurance", 0xF04F, 0xFF9CDEC8, 0xFF176955);
        add("shield", 0xF04F, 0xFF9CDEC8, 0xFF176955);
        add("registration", 0xE661, 0xFF9CDEC8, 0xFF176955);
        add("health", 0xEEDF, 0xFF9CDEC8, 0xFF176955);
        add("battery", 0xE34E, 0xFF9CDEC8, 0xFF176955);
        add("voltage", 0xE34E, 0xFF9CDEC8, 0xFF176955);
        add("sensor_battery", 0xE34E, 0xFF9CDEC8, 0xFF176955);
        add("phone", 0xEE13, 0xFF9CDEC8, 0xFF176955);
        add("wifi", 0xF4AC, 0xFF9CDEC8, 0xFF176955);
        add("bluetooth", 0xE208, 0xFF9CDEC8, 0xFF176955);
        add("link", 0xEB4E, 0xFF9CDEC8, 0xFF176955);
        add("thermometer", 0xF262, 0xFFE5B3C5, 0xFF8D4163);
        add("temperature", 0xF262, 0xFFE5B3C5, 0xFF8D4163);
        add("sensor_temp", 0xF262, 0xFFE5B3C5, 0xFF8D4163);
        add("engine", 0xE6EC, 0xFFE5B3C5, 0xFF8D4163);
        add("music", 0xECB1, 0xFFE5B3C5, 0xFF8D4163);
        add("radio", 0xEF12, 0xFFE5B3C5, 0xFF8D4163);
        add("speaker", 0xF44A, 0xFFE5B3C5, 0xFF8D4163);
        add("calendar", 0xE312, 0xFFC2B2F2, 0xFF64459A);
        add("bell", 0xE1BC, 0xFFC2B2F2, 0xFF64459A);
        add("custom", 0xE1BC, 0xFFC2B2F2, 0xFF64459A);
        add("clock", 0xE46F, 0xFFC2B2F2, 0xFF64459A);
        add("prayer", 0xEC82, 0xFFC2B2F2, 0xFF64459A);
        add("palette", 0xED5C, 0xFFC2B2F2, 0xFF64459A);
        add("brush", 0xED57, 0xFFC2B2F2, 0xFF64459A);
        add("image", 0xEE34, 0xFFC2B2F2, 0xFF64459A);
        add("text", 0xF277, 0xFFC2B2F2, 0xFF64459A);
        add("sun", 0xF1F7, 0xFFECCB82, 0xFF876115);
        add("moon", 0xEC7D, 0xFFECCB82, 0xFF876115);
        add("crown", 0xE57E, 0xFFECCB82, 0xFF876115);
        add("search", 0xF015, 0xFFB4D2D8, 0xFF315E65);
        add("add", 0xEE7F, 0xFFB4D2D8, 0xFF315E65);
        add("close", 0xE576, 0xFFB4D2D8, 0xFF315E65);
        add("up", 0xE093, 0xFFB4D2D8, 0xFF315E65);
        add("down", 0xE090, 0xFFB4D2D8, 0xFF315E65);
        add("grip", 0xE90F, 0xFFB4D2D8, 0xFF315E65);
        add("expand", 0xE71C, 0xFFB4D2D8, 0xFF315E65);
        add("prev", 0xF1BF, 0xFFA3D6ED, 0xFF276080);
        add("next", 0xF1C0, 0xFFA3D6ED, 0xFF276080);
        add("play", 0xEE6A, 0xFFA3D6ED, 0xFF276080);
        add("pause", 0xED86, 0xFFA3D6ED, 0xFF276080);
        add("cloud", 0xE48F, 0xFFA3D6ED, 0xFF276080);
        add("partly", 0xE4B0, 0xFFA3D6ED, 0xFF276080);
        add("rain", 0xE4A9, 0xFFA3D6ED, 0xFF276080);
        add("snow", 0xF0FB, 0xFFA3D6ED, 0xFF276080);
        add("storm", 0xF299, 0xFFA3D6ED, 0xFF276080);
        add("fog", 0xF0F0, 0xFFA3D6ED, 0xFF276080);
        add("compass", 0xEB6C, 0xFFA3D6ED, 0xFF276080);
        add("usb", 0xF3A3, 0xFFA3D6ED, 0xFF276080);
        add("waves", 0xF099, 0xFFA3D6ED, 0xFF276080);
        add("tower", 0xF099, 0xFFA3D6ED, 0xFF276080);
        add("trash", 0xF31C, 0xFFA3D6ED, 0xFF276080);
        add("columns", 0xED10, 0xFFA3D6ED, 0xFF276080);
    }

    /**
     * Builds a new Mark on every call, so two aliases hold equal but separate objects.
     */
    static void add(String name, int icon, int night, int day) {
        symbols.put(name, new Mark(icon, night, day));
    }
}
