/*
 * Turns a stream of arbitrarily split USB bytes into tire readings. Bytes collect in a fixed
 * 8-byte buffer that is kept aligned on a header of 0x55, 0xAA and a length byte of 8. A full
 * buffer whose XOR checksum is zero is decoded and emitted. Otherwise the first byte is dropped
 * and the search starts again from the next one.
 */
package com.brarifen.pro;

import java.util.function.Consumer;

/** Reassembles and validates 8-byte TPMS frames from byte-fragmented input. */
final class Tpms007Frames {
    enum Wheel { FRONT_LEFT, FRONT_RIGHT, REAR_LEFT, REAR_RIGHT, SPARE }

    static final class Reading {
        final Wheel wheel;
        final double pressureKpa;
        final int degreesCelsius;
        boolean lostSignal;
        boolean leak;
        boolean lowBattery;

        Reading(Wheel wheel, double pressureKpa) {
            this.wheel = wheel;
            this.pressureKpa = pressureKpa;
            degreesCelsius = Integer.MIN_VALUE;
        }

        Reading(Wheel wheel, int rawPressure, int degreesCelsius, int status) {
            this.wheel = wheel;
            // Example: raw pressure 70 gives 240.8 kPa, a temperature byte of 75 gives 25 °C, and
            // status 0x28 sets lostSignal and leak.
            this.pressureKpa = rawPressure * 3.44;
            this.degreesCelsius = degreesCelsius - 50;
            lostSignal = (status & 0x20) != 0;
            leak = (status & 0x08) != 0;
            lowBattery = (status & 0x10) != 0;
        }
    }

    private final byte[] frame = new byte[8];
    private int size;

    void reset() { size = 0; }

    void append(byte[] chunk, int offset, int length, Consumer<Reading> output) {
        // Comparing against chunk.length - length avoids the int overflow that offset + length
        // could cause.
        if (offset < 0 || length < 0 || offset > chunk.length - length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = offset; i < offset + length; i++) {
            frame[size++] = chunk[i];
            // Keeps the buffered prefix valid byte by byte, so a bad byte is dropped as soon as it
            // arrives.
            normalize();
            if (size != frame.length) continue;
            int checksum = 0;
            for (byte value : frame) checksum ^= value & 0xff;
            // XOR of all eight bytes, including the last one, must be zero.
            if (checksum == 0) {
                Wheel wheel = wheel(frame[3] & 0xff);
                Reading reading = wheel == null ? null : new Reading(wheel, frame[4] & 0xff,
                        frame[5] & 0xff, frame[6] & 0xff);
                // A frame with an unknown wheel id is dropped but still consumed.
                size = 0;
                if (reading != null) output.accept(reading);
            } else {
                // Dropping just one byte lets a valid frame that starts inside the rejected one
                // still be found.
                discardFirst();
                normalize();
            }
        }
    }

    private void discardFirst() {
        System.arraycopy(frame, 1, frame, 0, --size);
    }

    private void normalize() {
        while (size > 0 && ((frame[0] & 0xff) != 0x55
                || size > 1 && (frame[1] & 0xff) != 0xaa
                || size > 2 && frame[2] != frame.length)) discardFirst();
    }

    private static Wheel wheel(int id) {
        switch (id) {
            case 0: return Wheel.FRONT_LEFT;
            case 1: return Wheel.FRONT_RIGHT;
            case 16: return Wheel.REAR_LEFT;
            case 17: return Wheel.REAR_RIGHT;
            case 5: return Wheel.SPARE;
            // Any id other than 0, 1, 16, 17 or 5 yields null, and append discards that frame.
            default: return null;
        }
    }
}
