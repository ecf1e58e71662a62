/*
 * Lists the live-data parameters the app knows, each pairing a standard OBD-II mode 01 PID number
 * with an Arabic label, an English label and a display unit. Only names and units are held here,
 * with no scaling formula for turning raw reply bytes into values.
 */
package com.prirato.core

/**
 * Ids are distinct and ascending from 0x04 to 0x5E but with gaps (0x11 is followed by 0x14, 0x21
 * by 0x2C), so a list position never equals a PID id and finding an entry by id means searching
 * the list.
 */
val livePids = listOf(
    PidDefinition(0x04, "حمل المحرك", "Engine load", "%"),
    PidDefinition(0x05, "حرارة التبريد", "Coolant", "°C"),
    PidDefinition(0x06, "تصحيح الوقود القصير B1", "Short fuel trim B1", "%"),
    PidDefinition(0x07, "تصحيح الوقود الطويل B1", "Long fuel trim B1", "%"),
    PidDefinition(0x0A, "ضغط الوقود", "Fuel pressure", "kPa"),
    PidDefinition(0x0B, "ضغط سحب الهواء", "Intake pressure", "kPa"),
    PidDefinition(0x0C, "دورة المحرك", "Engine RPM", "RPM"),
    PidDefinition(0x0D, "سرعة السيارة", "Vehicle speed", "km/h"),
    PidDefinition(0x0E, "توقيت الإشعال", "Timing advance", "°"),
    PidDefinition(0x0F, "حرارة هواء السحب", "Intake temperature", "°C"),
    PidDefinition(0x10, "تدفق الهواء MAF", "Air flow MAF", "g/s"),
    PidDefinition(0x11, "موضع الخانق", "Throttle position", "%"),
    PidDefinition(0x14, "حساس الأكسجين (O₂) B1S1", "Oxygen sensor (O2) B1S1", "V"),
    PidDefinition(0x15, "حساس الأكسجين (O₂) B1S2", "Oxygen sensor (O2) B1S2", "V"),
    PidDefinition(0x1F, "مدة التشغيل", "Run time", "s"),
    PidDefinition(0x21, "مسافة ولمبة العطل مضاءة", "Distance with MIL", "km"),
    PidDefinition(0x2C, "نظام تدوير العادم (EGR)", "Commanded EGR", "%"),
    PidDefinition(0x2E, "تطهير البخار (EVAP)", "Evaporative purge", "%"),
    PidDefinition(0x2F, "مستوى الوقود", "Fuel level", "%"),
    PidDefinition(0x31, "المسافة منذ المسح", "Distance since clear", "km"),
    PidDefinition(0x33, "الضغط الجوي", "Barometric pressure", "kPa"),
    PidDefinition(0x42, "جهد وحدة التحكم", "ECU voltage", "V"),
    PidDefinition(0x46, "حرارة الجو", "Ambient temperature", "°C"),
    PidDefinition(0x4D, "مدة إضاءة MIL", "Time with MIL", "min"),
    PidDefinition(0x4E, "المدة منذ المسح", "Time since clear", "min"),
    PidDefinition(0x5C, "حرارة الزيت", "Oil temperature", "°C"),
    PidDefinition(0x5E, "معدل الوقود", "Fuel rate", "L/h"),
)
