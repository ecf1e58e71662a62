/*
 * Speed-limit helpers for map lookups: a single flag lets only one lookup run at a time, posted
 * reads a limit from a way's tags, and requirePostedLimit rejects responses holding no usable
 * limit.
 */
package com.brarifen.pro;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class OsmLimits {
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean();

    /**
     * True only for the caller that flips the flag from false; that caller must call endLookup, or
     * every later beginLookup returns false.
     */
    static boolean beginLookup() {
        return IN_FLIGHT.compareAndSet(false, true);
    }

    static void endLookup() {
        IN_FLIGHT.set(false);
    }

    static int posted(Map<String, String> tags, boolean forward) {
        // Any conditional maxspeed key makes the result -1 whatever plain tags exist; otherwise
        // the directional tag wins over plain maxspeed.
        for (String key : tags.keySet()) if (conditional(key)) return -1;
        String key = forward ? "maxspeed:forward" : "maxspeed:backward";
        return RoadAlertPolicy.limit(tags.get(tags.containsKey(key) ? key : "maxspeed"));
    }

    static void requirePostedLimit(JSONObject response) throws IOException {
        JSONArray elements = response.optJSONArray("elements");
        // A missing element list or a remark field counts as an incomplete answer.
        if (elements == null || response.has("remark"))
            throw new IOException("Incomplete road data");
        for (int i = 0; i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) continue;
            JSONObject tags = element.optJSONObject("tags");
            JSONArray geometry = element.optJSONArray("geometry");
            if (tags == null || geometry == null || geometry.length() < 2) continue;
            // Ways carrying a conditional limit are skipped.
            boolean hasConditional = false;
            Iterator<String> keys = tags.keys();
            while (keys.hasNext()) if (conditional(keys.next())) { hasConditional = true; break; }
            if (hasConditional) continue;
            // The first way with at least two geometry points, no conditional key and a limit of 5
            // or more in any of the three tags accepts the response.
            if (RoadAlertPolicy.limit(tags.opt("maxspeed")) >= 5
                    || RoadAlertPolicy.limit(tags.opt("maxspeed:forward")) >= 5
                    || RoadAlertPolicy.limit(tags.opt("maxspeed:backward")) >= 5) return;
        }
        throw new IOException("No posted speed limit in this response");
    }

    private static boolean conditional(String key) {
        return key.startsWith("maxspeed") && key.endsWith(":conditional");
    }
}
