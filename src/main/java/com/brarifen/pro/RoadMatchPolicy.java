/*
 * Matches a GPS fix to one directed road segment so the road monitor learns the limit and name of
 * the road being driven. Candidates must lie within a distance that grows with the fix accuracy
 * and, when the vehicle is moving with a bearing, point the same way. The closest candidate wins,
 * with a small bonus for the road already matched; a different road or limit replaces the current
 * one only when it wins on two fixes in a row, or at once when the current road is out of reach.
 */
package com.brarifen.pro;

import java.util.List;

final class RoadMatchPolicy {
    /** Below this speed the bearing is unreliable and the heading check is skipped. */
    private static final float HEADING_MIN_KMH = 8f;
    /** Largest difference between the travel bearing and a segment's direction. */
    private static final float HEADING_MAX_DEGREES = 60f;
    /** Metres counted against a candidate for each degree of heading difference. */
    private static final float HEADING_WEIGHT = 0.25f;
    /** Metres of advantage the currently matched road keeps over a new one. */
    private static final float KEEP_BONUS = 5f;
    /** A pending switch must be seen again within this time to be confirmed. */
    private static final long CONFIRM_NANOS = 5_000_000_000L;

    /** One directed piece of road, from the first point to the second. */
    static final class Segment {
        final double startLatitude, startLongitude, endLatitude, endLongitude;
        /** Posted limit in km/h, or -1 when none is known. */
        final int limit;
        final String road;

        Segment(double startLatitude, double startLongitude, double endLatitude,
                double endLongitude, int limit, String road) {
            this.startLatitude = startLatitude;
            this.startLongitude = startLongitude;
            this.endLatitude = endLatitude;
            this.endLongitude = endLongitude;
            this.limit = limit;
            this.road = road == null ? "" : road;
        }

        boolean sameRoad(Segment other) {
            return other != null && limit == other.limit && road.equals(other.road);
        }
    }

    private Segment current;
    private Segment pending;
    private long pendingAt;

    /** Forgets the matched road, so the next fix starts fresh. */
    void reset() {
        current = null;
        pending = null;
    }

    /**
     * Returns the segment the fix lies on, or null when none is close enough. ageMs is how old the
     * fix is and timeNanos its elapsed-realtime stamp; heading is NaN when unknown.
     */
    Segment match(List<Segment> segments, double latitude, double longitude, float accuracy,
                  long ageMs, long timeNanos, float heading, float speedKmh) {
        if (segments == null || segments.isEmpty() || ageMs < 0 || ageMs > 6_000L
                || !Float.isFinite(accuracy)) {
            reset();
            return null;
        }
        // 10 m accuracy allows 20 m; the reach never drops below 15 m nor exceeds 40 m.
        float reach = Math.max(15f, Math.min(40f, accuracy * 2f));
        boolean useHeading = Float.isFinite(heading) && speedKmh >= HEADING_MIN_KMH;
        Segment best = null, kept = null;
        float bestScore = Float.MAX_VALUE;
        for (Segment segment : segments) {
            float score = score(segment, latitude, longitude, reach, useHeading, heading);
            if (score < 0) continue;
            if (segment.sameRoad(current)) {
                score -= KEEP_BONUS;
                if (kept == null) kept = segment;
            }
            if (score < bestScore) {
                bestScore = score;
                best = segment;
            }
        }
        if (best == null) {
            reset();
            return null;
        }
        if (current == null || best.sameRoad(current) || kept == null) {
            current = best;
            pending = null;
            return best;
        }
        // The old road is still within reach: switch only when the same new road wins again soon.
        if (best.sameRoad(pending) && timeNanos - pendingAt <= CONFIRM_NANOS) {
            current = best;
            pending = null;
            return best;
        }
        pending = best;
        pendingAt = timeNanos;
        return kept;
    }

    /**
     * Distance in metres from the fix to the segment plus the heading penalty, or -1 when the
     * segment is out of reach or points the wrong way. Uses a flat projection around the fix,
     * which is exact enough over the few hundred metres a cache covers.
     */
    private static float score(Segment segment, double latitude, double longitude, float reach,
                               boolean useHeading, float heading) {
        double metresPerLon = 111_320.0 * Math.cos(Math.toRadians(latitude));
        double ax = (segment.startLongitude - longitude) * metresPerLon;
        double ay = (segment.startLatitude - latitude) * 111_320.0;
        double bx = (segment.endLongitude - longitude) * metresPerLon;
        double by = (segment.endLatitude - latitude) * 111_320.0;
        double dx = bx - ax, dy = by - ay;
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
        double px = ax + t * dx, py = ay + t * dy;
        double distance = Math.sqrt(px * px + py * py);
        if (distance > reach) return -1;
        if (!useHeading || length == 0) return (float) distance;
        double bearing = Math.toDegrees(Math.atan2(dx, dy));
        double difference = Math.abs(((heading - bearing) % 360 + 540) % 360 - 180);
        if (difference > HEADING_MAX_DEGREES) return -1;
        return (float) (distance + difference * HEADING_WEIGHT);
    }
}
