/*
 * Maps an alert key plus an optional variant to one of a fixed set of spoken phrases. forAlert
 * picks the constant, and text() returns the Arabic or English wording through CarUi.tr. Each
 * constant also carries an asset identifier.
 */
package com.brarifen.pro;

import android.content.Context;

/** Spoken alert phrases in Arabic and English, keyed by alert kind. */
enum AlertSpeech {
    SPEED("speed", "تجاوزت حد السرعة.", "Speed limit exceeded."),
    ROAD_OVER("road_over", "تجاوزت حد سرعة الطريق.", "Road speed limit exceeded."),
    ROAD_ENTRY("road_entry", "تغيّر حد سرعة الطريق.", "The road speed limit has changed."),
    GPS("gps", "توقّفت خدمة تحديد الموقع.", "Location services are off."),
    OIL_DUE("oil_due", "حان موعد تغيير زيت المحرك.", "Engine oil change is due."),
    OIL_SOON("oil_soon", "اقترب موعد تغيير زيت المحرك.", "Engine oil change is due soon."),
    TEMPERATURE("temperature", "تنبيه، حرارة المحرك مرتفعة.", "Warning, engine temperature is high."),
    BATTERY("battery", "تنبيه، جهد النظام الكهربائي منخفض.", "Warning, electrical system voltage is low."),
    FUEL("fuel", "مستوى الوقود منخفض.", "Fuel level is low."),
    FAULT("fault", "رُصِد رمز عطل في السيارة.", "A vehicle fault code was detected."),
    NAVIGATION("navigation", "لديك توجيه جديد من الملاحة.", "New navigation instruction."),
    INSPECTION("inspection", "تذكير بموعد الفحص الدوري.", "Vehicle inspection reminder."),
    INSURANCE("insurance", "تذكير بتجديد تأمين السيارة.", "Vehicle insurance renewal reminder.");

    /**
     * A per-phrase identifier that is unique for each constant. Road and oil alerts each have two
     * identifiers, one per variant.
     */
    final String asset;
    final String arabic;
    final String english;
    AlertSpeech(String asset, String arabic, String english) {
        this.asset = asset;
        this.arabic = arabic;
        this.english = english;
    }

    /**
     * Unknown keys return null. A null alert throws, because switching on a null String throws
     * NullPointerException. For "road", ("road","entry-50") gives ROAD_ENTRY, while a null variant
     * or any other prefix gives ROAD_OVER. For "oil", only "soon" gives OIL_SOON and anything else
     * gives OIL_DUE.
     */
    static AlertSpeech forAlert(String alert, String variant) {
        switch (alert) {
            case "speed": return SPEED;
            case "road": return variant != null && variant.startsWith("entry-") ? ROAD_ENTRY : ROAD_OVER;
            case "gps": return GPS;
            case "oil": return "soon".equals(variant) ? OIL_SOON : OIL_DUE;
            case "temperature": return TEMPERATURE;
            case "battery": return BATTERY;
            case "fuel": return FUEL;
            case "fault": return FAULT;
            case "navigation": return NAVIGATION;
            case "inspection": return INSPECTION;
            case "insurance": return INSURANCE;
            default: return null;
        }
    }

    /**
     * The language choice is left to CarUi.tr for the given context.
     */
    String text(Context context) { return CarUi.tr(context, arabic, english); }
}
