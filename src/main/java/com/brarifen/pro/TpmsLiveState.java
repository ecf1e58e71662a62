/*
 * Keeps the latest reading per wheel while attached and classifies each wheel as waiting, live,
 * lost or stale by the reading's age. attach() and detach() both drop all samples.
 */
package com.brarifen.pro;

import java.util.EnumMap;

final class TpmsLiveState {
  static final long STALE_AFTER_MS = 15_000L;

  enum Connection { DISCONNECTED, WAITING_FOR_DATA, RECEIVING }
  enum WheelState { WAITING, LIVE, LOST_SIGNAL, STALE }

  private static final class Sample {
    final Tpms007Frames.Reading reading;
    final long observed;

    Sample(Tpms007Frames.Reading reading, long observed) {
      this.reading = reading;
      this.observed = observed;
    }
  }

  private final EnumMap<Tpms007Frames.Wheel, Sample> samples = new EnumMap<>(Tpms007Frames.Wheel.class);
  private boolean attached;

  void attach() {
    attached = true;
    samples.clear();
  }

  void detach() {
    attached = false;
    samples.clear();
  }

  void accept(Tpms007Frames.Reading reading, long now) {
    if (!attached || now < 0) return;
    // A sample older than the stored one is dropped; one with an equal or newer time replaces it.
    Sample current = samples.get(reading.wheel);
    if (current == null || now >= current.observed)
      samples.put(reading.wheel, new Sample(reading, now));
  }

  Connection connection() {
    if (!attached) return Connection.DISCONNECTED;
    return samples.isEmpty() ? Connection.WAITING_FOR_DATA : Connection.RECEIVING;
  }

  WheelState state(Tpms007Frames.Wheel wheel, long now) {
    Sample current = samples.get(wheel);
    if (current == null) return WheelState.WAITING;
    // A reading turns stale once 15 000 ms old, or when the clock reads earlier than it. Observed
    // at 1000, it still counts at 15 999 and is stale at 16 000.
    if (now < current.observed || now - current.observed >= STALE_AFTER_MS) return WheelState.STALE;
    return current.reading.lostSignal ? WheelState.LOST_SIGNAL : WheelState.LIVE;
  }

  Tpms007Frames.Reading live(Tpms007Frames.Wheel wheel, long now) {
    return state(wheel, now) == WheelState.LIVE ? samples.get(wheel).reading : null;
  }
}
