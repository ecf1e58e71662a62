/*
 * Decides whether a vehicle answers by sending up to three standard Mode 01 requests through a
 * command-to-reply function and checking each reply for a data payload. The first request with
 * enough payload bytes ends the check with true. A reply that is only NO DATA moves on to the next
 * request, and any other reply ends it with false.
 */
package com.brarifen.pro;

import com.prirato.core.Elm;
import com.prirato.core.Obd;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/**
 * Checks whether the vehicle answers basic Mode 01 reads: PID 00, then
 * 0C, then 05. A plain NO DATA reply allows the next read; explicit
 * adapter or bus errors stop the check.
 */
final class ObdReadCheck {

    /** True when the reply carries at least {@code count} payload bytes for the PID. */
    private static boolean hasPayload(String resp, int pid, int count) {
        // 0x41 is the positive-response byte for Mode 01 requests. The payload bytes
        // Obd.INSTANCE.payload extracts for that mode and PID must number at least count.
        return Obd.INSTANCE.payload(resp, 0x41, pid).size() >= count;
    }

    /**
     * It is safe to move to the next standard read only when the adapter
     * reported no data without any bus or connection error.
     */
    private static boolean canTryAnotherRead(String resp) {
        // Uppercasing and removing spaces lets replies such as "No Data" or "NO DATA" match. For
        // example, "CAN ERROR NO DATA" becomes "CANERRORNODATA", which contains NODATA but also
        // CANERROR, so the method returns false.
        final String clean = resp.toUpperCase(Locale.ROOT).replace(" ", "");
        return clean.contains("NODATA")
                && !clean.contains("BUSERROR")
                && !clean.contains("CANERROR")
                && !clean.contains("STOPPED")
                && !clean.contains("UNABLETOCONNECT");
    }

    /** True when any of the fixed Mode 01 reads gets a payload. */
    static boolean vehicleResponds(Elm elm) {
        Objects.requireNonNull(elm);
        // Delegates to the Function overload, so the read sequence depends only on a
        // command-to-reply mapping.
        return vehicleResponds(elm::ask);
    }

    static boolean vehicleResponds(Function<String, String> ask) {
        // PID 00 must return at least 4 bytes, the bitmap of supported PIDs.
        final String supportedPids = ask.apply("0100");
        if (hasPayload(supportedPids, 0x00, 4)) {
            return true;
        }
        // A reply with an error, or with no NO DATA at all, stops the check here without sending
        // 010C.
        if (!canTryAnotherRead(supportedPids)) {
            return false;
        }
        // PID 0C (engine speed) needs 2 bytes.
        final String rpm = ask.apply("010C");
        if (hasPayload(rpm, 0x0C, 2)) {
            return true;
        }
        // PID 05 (coolant temperature) needs 1 byte. It is sent only if the 010C reply was a plain
        // NO DATA.
        return canTryAnotherRead(rpm) && hasPayload(ask.apply("0105"), 0x05, 1);
    }
}
