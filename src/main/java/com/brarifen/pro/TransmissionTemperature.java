/*
 * Polls transmission fluid temperature during an OBD session and publishes it under one PID key in
 * the shared readings map. poll() reselects the profile when the connection epoch, VIN, protocol
 * or identity changes. It then reads through a plain exchange for TAURUS or through
 * TransmissionCanRead otherwise, throttling requests and dropping results from a superseded epoch.
 * The static helpers register the definition and report when the temperature row should appear.
 */
package com.brarifen.pro;

import android.content.Context;
import android.os.SystemClock;

import com.prirato.core.Obd;
import com.prirato.core.PidDefinition;
import com.prirato.core.PidsKt;
import com.prirato.core.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class TransmissionTemperature {
    /**
     * The request bytes packed into one int and used only as a map and set key.
     */
    private static final Integer PID = 0x221E1C;
    private static final PidDefinition DEFINITION = new PidDefinition(PID,
            "حرارة القير", "Transmission fluid temperature", "°C");

    /**
     * Holder class, so the list is built the first time detailedDefinitions() runs, with the
     * temperature entry ahead of the library's live PIDs, and cannot be modified.
     */
    private static final class DetailedDefinitions {
        private static final List<PidDefinition> ALL = build();

        private static List<PidDefinition> build() {
            ArrayList<PidDefinition> definitions = new ArrayList<>(PidsKt.getLivePids());
            definitions.add(0, DEFINITION);
            return Collections.unmodifiableList(definitions);
        }
    }

    private final TransmissionProfiles profiles;
    private final TransmissionCanRead addressedRead = new TransmissionCanRead();
    private TransmissionProfiles.Profile profile;
    private String selectedVin;
    private String selectedIdentity;
    private String selectedProtocol;
    private boolean rememberIdentity;
    private long nextRequest;
    private long routingRecoveryUntil;
    private long connection = -1;

    TransmissionTemperature(Context context) {
        profiles = new TransmissionProfiles(context);
    }

    /**
     * Accepts only replies containing exactly one five-byte 62 1E 1C message; other messages are
     * ignored. A second matching message returns null rather than picking one, and text over 2048
     * characters is refused. TAURUS.temperature() then scales the bytes and checks the range.
     */
    static Double decode(String response) {
        if (response == null || response.length() > 2048) return null;
        Double result = null;
        for (List<Integer> data : Obd.INSTANCE.messages(response)) {
            if (data.size() != 5 || data.get(0) != 0x62 || data.get(1) != 0x1E || data.get(2) != 0x1C) continue;
            if (result != null) return null;
            byte[] raw = new byte[] {(byte) 0x62, (byte) 0x1E, (byte) 0x1C,
                    data.get(3).byteValue(), data.get(4).byteValue()};
            result = TransmissionProfiles.TAURUS.temperature(raw);
            if (result == null) return null;
        }
        return result;
    }

    static List<PidDefinition> detailedDefinitions() {
        return DetailedDefinitions.ALL;
    }

    /**
     * True when the session holds a fresh temperature reading that the given map lacks.
     */
    static boolean missingDetailRow(ObdSession session, Map<?, ?> currentReadings) {
        if (session == null || !session.connected || currentReadings.containsKey(PID)) return false;
        ObdSession.Reading value = session.values.get(PID);
        return value != null && value.fresh();
    }

    static void register(Map<Integer, PidDefinition> registry) {
        registry.put(PID, DEFINITION);
    }

    static boolean requested(Set<Integer> activePids, boolean temperatureScreenVisible) {
        return temperatureScreenVisible || activePids.contains(PID);
    }

    void poll(Transport transport, Boolean connected, String vin, AtomicLong epoch,
              ConcurrentHashMap<Integer, ObdSession.Reading> readings, long requestEpoch,
              String identity, String protocol) throws TransmissionCanRead.AdapterStateException {
        long now = SystemClock.elapsedRealtime();
        if (transport == null || !Boolean.TRUE.equals(connected)
                || epoch.get() != requestEpoch) return;

        // A new epoch, VIN or protocol counts as a new connection; an identity change alone only
        // triggers a reselect.
        boolean connectionChanged = connection != requestEpoch
                || !Objects.equals(vin, selectedVin) || !Objects.equals(protocol, selectedProtocol);
        boolean identityChanged = connectionChanged || !Objects.equals(identity, selectedIdentity);
        if (identityChanged || connectionChanged) {
            TransmissionProfiles.Profile matched = profiles.selectWithCache(vin, identity, protocol);
            // Schedule, adapter read state and old reading are cleared only on a new connection or
            // a different profile, so an identity edit that maps to the same profile keeps current
            // timing.
            if (connectionChanged || matched != profile) {
                nextRequest = 0;
                addressedRead.reset();
                readings.remove(PID);
            }
            connection = requestEpoch;
            selectedVin = vin;
            selectedIdentity = identity;
            selectedProtocol = protocol;
            profile = matched;
            // Arms one remember() call after the next successful read.
            rememberIdentity = true;
        }
        // The epoch is checked again because it may have moved while the profile was being
        // selected.
        if (profile == null || now < nextRequest || now < routingRecoveryUntil
                || epoch.get() != requestEpoch) return;

        Double value = null;
        try {
            if (profile == TransmissionProfiles.TAURUS) {
                value = decode(transport.exchange(profile.request));
            } else {
                value = addressedRead.query(transport, profile);
            }
        } catch (TransmissionCanRead.AdapterStateException unsafeAdapter) {
            routingRecoveryUntil = SystemClock.elapsedRealtime() + 60_000L;
            readings.remove(PID);
            throw unsafeAdapter;
        } catch (Exception recoverable) {
            value = null;
        }
        now = SystemClock.elapsedRealtime();
        // The next read comes 6 s after a value or 60 s after a miss, timed from the end of the
        // exchange.
        nextRequest = now + (value == null ? 60_000L : 6_000L);
        // A value from an epoch that changed during the exchange belongs to an old connection, so
        // the map is left untouched.
        if (epoch.get() != requestEpoch) return;
        if (value == null) {
            readings.remove(PID);
        } else {
            readings.put(PID, new ObdSession.Reading(value, now));
            // Remembering only after a real value means the cached identity is known to produce
            // readings.
            if (rememberIdentity) {
                rememberIdentity = false;
                profiles.remember(vin, identity, protocol, profile);
            }
        }
    }
}
