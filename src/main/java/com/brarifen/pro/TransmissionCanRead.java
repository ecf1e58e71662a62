/*
 * Reads a transmission temperature through an AT-command OBD adapter by turning headers on,
 * addressing the profile's ECU, sending one request and decoding the CAN reply frames. query
 * always tries to put the adapter back to default header routing and throws AdapterStateException
 * when it cannot, so callers know the adapter's state is unknown. Profiles that need a diagnostic
 * session go through readNissanCvt, which remembers across calls whether a session was needed
 * until reset clears that.
 */
package com.brarifen.pro;

import com.prirato.core.Transport;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

final class TransmissionCanRead {
    /**
     * Matches a line holding only NO DATA, with optional spaces and a prompt, anywhere in a
     * multi-line reply.
     */
    private static final Pattern NO_DATA = Pattern.compile(
            "(?im)^\\s*NO DATA\\s*>?\\s*$");

    /**
     * Set after a successful read inside a session, so the next read skips the plain request.
     */
    private boolean nissanNeedsSession;

    /**
     * Scans reply lines for OK, which returns true, or ?, which returns false; a null reply or one
     * with neither throws, and query treats that as a possible state change.
     */
    private static boolean accepted(Transport transport, String command) throws Exception {
        var response = transport.exchange(command);
        if (response != null)
            for (var line : response.split("[\\r\\n>]+")) {
                if ("OK".equalsIgnoreCase(line.trim())) return true;
                if ("?".equals(line.trim())) return false;
            }
        throw new IOException("Adapter did not acknowledge formatting command");
    }

    private static int hex(String hex, int offset) {
        // Both characters must be hex digits; payload checks this before calling.
        return Character.digit(hex.charAt(offset), 16) << 4
                | Character.digit(hex.charAt(offset + 1), 16);
    }

    private static boolean leaveNissanSession(Transport transport, String header) {
        try {
            // Sends the end-session request and accepts only a positive reply for subfunction
            // 0x81.
            return sessionReply(payload(transport.exchange("1081"), header), 0x81);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean needsSession(byte[] data) {
        // A three-byte negative reply to service 0x22 with code 0x7E or 0x7F sends the read
        // through a session.
        return negative(data, 0x22) && (data[2] == 0x7E || data[2] == 0x7F);
    }

    private static boolean negative(byte[] data, int service) {
        return data != null && data.length == 3 && data[0] == 0x7F && data[1] == service;
    }

    /**
     * Reassembles one message from the reply lines that start with header, using single, first and
     * consecutive frames; it returns null on any malformed, out-of-order or incomplete input.
     */
    static byte[] payload(String response, String header) {
        if (response == null || response.length() > 2048 || header.isEmpty()) return null;
        byte[] data = null;
        var written = 0;
        var expectedSequence = 1;
        for (var line : response.split("[\\r\\n>]+")) {
            var normalized = line.replace(" ", "").replace("\t", "").toUpperCase(Locale.ROOT);
            // Lines from other senders and adapter chatter are skipped.
            if (!normalized.startsWith(header)) continue;
            // The header takes three characters and up to eight data bytes follow, so valid
            // lengths are odd, from 7 to 19.
            if (normalized.length() < 7 || normalized.length() > 19 || (normalized.length() & 1) == 0
                    || !normalized.matches("[0-9A-F]+")) return null;
            var type = hex(normalized, 3);
            var dataOffset = 5;
            // Single frame: "7E8 03 62 11 22" normalizes to "7E803621122", type 3, and yields the
            // bytes 62 11 22.
            if (type <= 7) {
                if (type == 0 || data != null || (normalized.length() - 5) / 2 < type) return null;
                data = new byte[type];
            } else if ((type & 0xF0) == 0x10) {
                if (data != null || normalized.length() != 19) return null;
                // First frame: the low type nibble and the next byte form a 12-bit length, so "10
                // 0A" gives 10, and six data bytes follow on this line.
                var length = ((type & 0xF) << 8) | hex(normalized, 5);
                if (length <= 7 || length > 64) return null;
                data = new byte[length];
                dataOffset = 7;
            } else {
                // Consecutive frames must carry 0x21, 0x22 and so on in order, wrapping from 0x2F
                // to 0x20, and each must hold at least seven bytes or all the bytes still owed,
                // whichever is fewer.
                if (data == null || written >= data.length
                        || type != (0x20 | (expectedSequence & 0xF))
                        || (normalized.length() - 5) / 2 < Math.min(7, data.length - written))
                    return null;
                expectedSequence++;
            }
            for (var offset = dataOffset; offset < normalized.length()
                    && written < data.length; offset += 2) data[written++] = (byte) hex(normalized, offset);
        }
        // A message shorter than its declared length counts as no reply.
        return data != null && written == data.length ? data : null;
    }

    private Double readNissanCvt(Transport transport, TransmissionProfiles.Profile profile) throws Exception {
        if (!nissanNeedsSession) {
            var response = transport.exchange(profile.request);
            // A direct read is tried first; a plain NO DATA reply or a session-required negative
            // reply falls through to opening a session.
            var data = payload(response, profile.receive);
            if (data != null) {
                var value = profile.temperature(data);
                if (value != null || !needsSession(data)) return value;
            } else if (response == null || !NO_DATA.matcher(response).find()) return null;
        }
        // The flag is cleared whichever way the session attempt goes and is set again only when it
        // returns a value.
        nissanNeedsSession = false;
        var extendedSession = false;
        var refused = false;
        try {
            var session = payload(transport.exchange("10C0"), profile.receive);
            // Any negative reply except code 0x78 counts as a refusal; after 0x78 or no reply the
            // code still tries to leave the session.
            if (negative(session, 0x10) && session[2] != 0x78) {
                // The session request was refused, so there is no session to leave.
                refused = true;
                return null;
            }
            if (!(extendedSession = sessionReply(session, 0xC0))) return null;
            var data = payload(transport.exchange(profile.request), profile.receive);
            var value = data == null ? null : profile.temperature(data);
            nissanNeedsSession = value != null;
            return value;
        } finally {
            // A failed exit is fatal only once a session was confirmed, because the diagnostic
            // session then cannot be known to have ended.
            if (!refused && !leaveNissanSession(transport, profile.receive) && extendedSession)
                throw new AdapterStateException();
        }
    }

    private static boolean restore(Transport transport, String command) {
        try {
            return accepted(transport, command);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sessionReply(byte[] data, int service) {
        return data != null && data.length >= 2 && data[0] == 0x50
                && (data[1] & 0xFF) == service;
    }

    Double query(Transport transport, TransmissionProfiles.Profile profile) throws AdapterStateException {
        // A failed exchange may still have switched the adapter's headers on.
        var routingChanged = true;
        var headerChanged = false;
        try {
            // A ? reply shows nothing changed; an exception leaves routingChanged true, so ATH0 is
            // still sent.
            if (!accepted(transport, "ATH1")) {
                routingChanged = false;
                return null;
            }
            // Marked before the exchange for the same reason as routingChanged.
            headerChanged = true;
            if (!accepted(transport, "ATSH" + profile.send)) {
                headerChanged = false;
                return null;
            }
            if (profile.nissanSession) return readNissanCvt(transport, profile);
            var data = payload(transport.exchange(profile.request), profile.receive);
            return data == null ? null : profile.temperature(data);
        } catch (AdapterStateException fatal) {
            throw fatal;
        } catch (Exception ignored) {
            return null;
        } finally {
            // The header goes back to 7DF before headers are switched off; a throw here replaces
            // any value or exception from the try.
            var headerRestored = !headerChanged || restore(transport, "ATSH7DF");
            var routingRestored = !routingChanged || restore(transport, "ATH0");
            if (!headerRestored || !routingRestored) throw new AdapterStateException();
        }
    }

    void reset() {
        // The next session-profile read starts again with a plain request.
        nissanNeedsSession = false;
    }

    static final class AdapterStateException extends IOException {
        AdapterStateException() {
            super("Could not restore the diagnostic session or default OBD adapter routing");
        }
    }
}
