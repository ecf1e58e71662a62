/*
 * Keeps per-vehicle maintenance reminders and an odometer in a private SharedPreferences file, one
 * JSON profile per vehicle id, with an in-memory cache in front. The reading is a user-set anchor
 * in kilometres plus millimetres travelled, which accept grows from location steps. accept writes
 * a small checkpoint key on each step and the full profile on each new kilometre or every 15 s;
 * load folds a newer checkpoint back in. Every other editor copies the cached profile through
 * JSON, changes the copy and commits it through update, so a failed check or save leaves the cache
 * as it was.
 */
package com.brarifen.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MaintenanceStore {
    static final long MM_PER_KM = 1_000_000L;
    /**
     * Upper bound for readings, targets and doneKm; distance is capped at MAX_KM * MM_PER_KM
     * millimetres.
     */
    static final long MAX_KM = 9_999_999L;
    static final int MAX_ENTRIES = 256;
    static final String[] KINDS = {"oil", "air", "cabin", "tires", "brakes", "inspection", "insurance", "registration", "custom"};
    /**
     * Set by the first load from the application context. accept, save and update assume load has
     * already run.
     */
    private static SharedPreferences store;
    /**
     * Holds the live profile per vehicle id. load returns these shared instances, which accept and
     * save mutate in place.
     */
    private static final Map<String, Profile> cache = new HashMap<>();

    private MaintenanceStore() {
    }

    static Profile load(Context owner) {
        return load(owner, vehicle(owner));
    }

    /**
     * On unparseable, out-of-range or mismatched JSON, the raw text is kept under
     * invalid.<vehicle> and an empty profile is cached. The next save writes over the broken
     * value.
     */
    static synchronized Profile load(Context owner, String vehicle) {
        if (store == null) store = owner.getApplicationContext().getSharedPreferences("mycar_maintenance", Context.MODE_PRIVATE);
        Profile cached = cache.get(vehicle);
        if (cached != null) return cached;
        String raw = store.getString(vehicle, null);
        Profile value = new Profile(vehicle);
        if (raw != null) try {
            Profile parsed = Profile.read(new JSONObject(raw));
            if (!vehicle.equals(parsed.vehicle)) throw new JSONException("Wrong vehicle");
            // A newer running distance may have been written between full saves.
            long checkpoint = store.getLong("metres_mm." + vehicle, parsed.distance);
            // The checkpoint is taken only if it is not behind the saved distance and stays within
            // the cap. Example: saved 5_000_000 mm and checkpoint 7_300_000 mm leave 7.3 km
            // travelled since the anchor.
            if (checkpoint >= parsed.distance && checkpoint <= MAX_KM * MM_PER_KM) parsed.distance = checkpoint;
            value = parsed;
        } catch (JSONException ignored) {
            store.edit().putString("invalid." + vehicle, raw).apply();
        }
        cache.put(vehicle, value);
        return value;
    }

    /**
     * Resets the odometer so the reading becomes exactly kilometres. The correction time lets
     * merge prefer this anchor over older ones.
     */
    static synchronized void correct(Context owner, String vehicle, long kilometres) {
        if (kilometres < 0 || kilometres > MAX_KM) throw new IllegalArgumentException("Invalid odometer");
        Profile value = copy(load(owner, vehicle));
        value.anchor = kilometres;
        value.distance = 0;
        value.corrected = System.currentTimeMillis();
        update(value);
    }

    static synchronized void accept(Context owner, float metres) {
        Profile value = load(owner);
        // Nothing is counted until an anchor exists, and single steps under 3 m or over 1200 m are
        // dropped.
        if (value.anchor < 0 || !Float.isFinite(metres) || metres < 3 || metres > 1_200) return;
        long before = value.reading();
        // Metres become rounded millimetres; for example, 12.3456 m adds 12346 mm.
        value.distance = Math.min(MAX_KM * MM_PER_KM, value.distance + Math.round(metres * 1_000));
        value.dirty = true;
        // The small checkpoint key is written on every step, so load can recover distance added
        // after the last full save.
        store.edit().putLong("metres_mm." + value.vehicle, value.distance).apply();
        // A full, asynchronous save happens when the whole-kilometre reading changes or 15 s have
        // passed since the last save.
        if (before != value.reading() || SystemClock.elapsedRealtime() - value.lastCheckpoint >= 15_000)
            save(value, false);
        // Alerts are refreshed only on a kilometre change and only when reminders exist.
        if (before != value.reading() && !value.entries.isEmpty())
            MaintenanceAlerts.refresh(owner);
    }

    static synchronized void checkpoint() {
        // Durably saves the profiles that accept left dirty; throws IllegalStateException if a
        // commit fails.
        for (Profile value : cache.values()) if (value.dirty) save(value, true);
    }

    static synchronized String export(Context owner, String vehicle) throws JSONException {
        return load(owner, vehicle).json().toString();
    }

    static synchronized void merge(Context owner, Profile incoming) {
        // The odometer is replaced only by a later correction, or by the same correction time with
        // a higher reading.
        Profile current = copy(load(owner, incoming.vehicle));
        if (incoming.corrected > current.corrected || incoming.corrected == current.corrected
                && incoming.reading() > current.reading()) {
            current.anchor = incoming.anchor;
            current.distance = incoming.distance;
            current.corrected = incoming.corrected;
        }
        for (Entry entry : incoming.entries) {
            Entry match = null;
            // For each id, the newer updated time wins. Ties keep the current entry, and ids found
            // only in current survive.
            for (Entry old : current.entries) if (old.id.equals(entry.id)) { match = old; break; }
            if (match == null || match.updated < entry.updated) {
                if (match != null) current.entries.remove(match);
                // Replacing never hits the limit because the old entry is removed first. A new id
                // over the limit throws before update, so nothing is saved.
                if (current.entries.size() >= MAX_ENTRIES) throw new IllegalStateException("Too many reminders");
                current.entries.add(entry);
            }
        }
        current.lastBackup = Math.max(current.lastBackup, incoming.lastBackup);
        update(current);
    }

    static synchronized Entry put(Context owner, String vehicle, String id, String kind, String name,
                                  long targetKm, long dueMillis, int kmLead, int dayLead, int repeatKm, int repeatMonths)
            throws JSONException {
        Profile value = copy(load(owner, vehicle));
        Entry entry = new Entry();
        // A null id creates a new reminder. An existing id replaces that entry, so a full list
        // rejects only new ids.
        entry.id = id == null ? UUID.randomUUID().toString() : id;
        entry.kind = kind;
        entry.name = name.trim();
        entry.target = targetKm;
        entry.date = dueMillis;
        entry.updated = System.currentTimeMillis();
        entry.leadKm = kmLead;
        entry.leadDays = dayLead;
        entry.repeatKm = repeatKm;
        entry.repeatMonths = repeatMonths;
        // Round-trips through Entry.read, so every range and kind rule throws JSONException before
        // the profile changes.
        Entry.read(entry.json());
        value.entries.removeIf(old -> old.id.equals(entry.id));
        if (value.entries.size() >= MAX_ENTRIES) throw new IllegalStateException("Reminder list is full");
        value.entries.add(entry);
        update(value);
        return entry;
    }

    static synchronized void resolve(Context owner, String vehicle, String id, boolean complete) {
        Profile value = copy(load(owner, vehicle));
        for (int index = 0; index < value.entries.size(); index++) {
            Entry entry = value.entries.get(index);
            // Only an open entry with this id is touched; an unknown or finished id saves nothing.
            if (!entry.id.equals(id) || entry.done > 0) continue;
            entry.updated = System.currentTimeMillis();
            if (complete) {
                entry.done = entry.updated;
                // doneKm is -1 when no anchor is set, which stops nextCycle from adding a
                // kilometre target.
                entry.doneKm = value.reading();
                Entry next = nextCycle(entry);
                if (next != null) {
                    if (value.entries.size() >= MAX_ENTRIES)
                        throw new IllegalStateException("Reminder list is full");
                    value.entries.add(next);
                }
            } else {
                // Snoozing postpones the reminder by one hour and resets notified, so markNotified
                // can raise it again.
                entry.snooze = entry.updated + 3_600_000L;
                entry.notified = 0;
            }
            update(value);
            return;
        }
    }

    static synchronized void backupSaved(Context owner, String vehicle) {
        Profile value = copy(load(owner, vehicle));
        value.lastBackup = System.currentTimeMillis();
        update(value);
    }

    static synchronized void markNotified(Context owner, String vehicle, String id, int state) {
        Profile value = copy(load(owner, vehicle));
        // notified only rises; an equal or lower state saves nothing.
        for (Entry entry : value.entries) if (entry.id.equals(id) && entry.notified < state) {
            entry.notified = state;
            update(value);
            return;
        }
    }

    static String vehicle(Context owner) {
        String value = owner.getSharedPreferences("mycar_pro", Context.MODE_PRIVATE)
                .getString("vehicle_model", "taurus_2015");
        // A model that fails the same pattern Profile.read requires falls back to the default id,
        // so the preference key and the stored vehicle always match.
        return value.matches("[A-Za-z0-9_-]{1,100}") ? value : "taurus_2015";
    }

    static boolean isDocument(String kind) {
        return "inspection".equals(kind) || "insurance".equals(kind) || "registration".equals(kind);
    }

    static long dateLead(long dueMillis, int leadDays) {
        // Subtracts calendar days in the default time zone and keeps the time of day. Example: due
        // on the 10th at 09:00 with 7 lead days gives the 3rd at 09:00.
        Calendar lead = Calendar.getInstance();
        lead.setTimeInMillis(dueMillis);
        lead.add(Calendar.DAY_OF_MONTH, -leadDays);
        return lead.getTimeInMillis();
    }

    private static void update(Profile value) {
        // Commits before caching, so a failed commit leaves the previous profile cached.
        save(value, true);
        cache.put(value.vehicle, value);
    }

    private static void save(Profile value, boolean durable) {
        try {
            // The checkpoint key is dropped in the same edit because the full JSON now carries the
            // distance. A failed commit throws before dirty and lastCheckpoint are reset.
            SharedPreferences.Editor edit = store.edit()
                    .putString(value.vehicle, value.json().toString())
                    .remove("metres_mm." + value.vehicle);
            if (durable && !edit.commit()) throw new IllegalStateException("Unable to save maintenance");
            if (!durable) edit.apply();
            value.dirty = false;
            value.lastCheckpoint = SystemClock.elapsedRealtime();
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Profile copy(Profile value) {
        try {
            // Makes a deep copy through JSON, which also revalidates every field.
            return Profile.read(value.json());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Entry nextCycle(Entry previous) {
        Entry entry = new Entry();
        // A kilometre target follows only from a known doneKm. Example: completed at 85_000 km
        // with repeatKm 10_000 gives a target of 95_000.
        if (previous.repeatKm > 0 && previous.doneKm >= 0
                && previous.doneKm + previous.repeatKm <= MAX_KM)
            entry.target = previous.doneKm + previous.repeatKm;
        if (previous.repeatMonths > 0) {
            Calendar next = VehicleReminders.day(previous.done);
            next.add(Calendar.MONTH, previous.repeatMonths);
            // Dates past the same limit that Entry.read enforces are left unset.
            if (next.getTimeInMillis() <= 4_102_444_800_000L)
                entry.date = next.getTimeInMillis();
        }
        if (entry.target < 0 && entry.date == 0) return null;
        entry.id = UUID.randomUUID().toString();
        entry.kind = previous.kind;
        entry.name = previous.name;
        entry.updated = previous.done;
        entry.leadKm = previous.leadKm;
        entry.leadDays = previous.leadDays;
        // Repeat values are kept only for the parts that got a value, which holds Entry.read's
        // rule that repeats need a target or a date. With neither part set, null ends the cycle.
        entry.repeatKm = entry.target >= 0 ? previous.repeatKm : 0;
        entry.repeatMonths = entry.date > 0 ? previous.repeatMonths : 0;
        return entry;
    }

    static List<Entry> upcoming(Profile profile, long dayMillis) {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : profile.entries) if (entry.done <= 0) entries.add(entry);
        long reading = profile.reading();
        // Open entries sort by state, so due (0) comes first. Ties go to the earliest date, then
        // the lowest target; missing dates or targets sort last.
        entries.sort(Comparator.comparingInt((Entry entry) -> entry.state(reading, dayMillis))
                .thenComparingLong(entry -> entry.date <= 0 ? Long.MAX_VALUE : entry.date)
                .thenComparingLong(entry -> entry.target < 0 ? Long.MAX_VALUE : entry.target));
        return entries;
    }

    /**
     * anchor -1 means no odometer is set, and distance is millimetres since the anchor. dirty and
     * lastCheckpoint are never stored in JSON.
     */
    static final class Profile {
        final String vehicle;
        long anchor = -1;
        long distance;
        long corrected;
        long lastBackup;
        final List<Entry> entries = new ArrayList<>();
        boolean dirty;
        long lastCheckpoint;

        Profile(String value) { vehicle = value; }

        long reading() {
            // Truncates to whole kilometres: anchor 120000 with 2_750_000 mm gives 120002.
            return anchor < 0 ? -1 : Math.min(MAX_KM, anchor + distance / MM_PER_KM);
        }

        JSONObject json() throws JSONException {
            JSONArray values = new JSONArray();
            for (Entry entry : entries) values.put(entry.json());
            return new JSONObject().put("schema", 1).put("vehicle", vehicle).put("anchor", anchor)
                    .put("distance", distance).put("corrected", corrected).put("backup", lastBackup)
                    .put("entries", values);
        }

        static Profile read(JSONObject object) throws JSONException {
            String vehicle = object.getString("vehicle");
            if (object.getInt("schema") != 1 || !vehicle.matches("[A-Za-z0-9_-]{1,100}"))
                throw new JSONException("Invalid profile");
            Profile profile = new Profile(vehicle);
            profile.anchor = object.getLong("anchor");
            profile.distance = object.getLong("distance");
            profile.corrected = object.getLong("corrected");
            profile.lastBackup = object.getLong("backup");
            JSONArray values = object.getJSONArray("entries");
            // Rejects readings out of range, a distance without an anchor, negative times and too
            // many entries. Missing keys have already thrown from getLong.
            if (profile.anchor < -1 || profile.anchor > MAX_KM || profile.distance < 0
                    || profile.distance > MAX_KM * MM_PER_KM
                    || profile.anchor < 0 && profile.distance > 0 || profile.corrected < 0
                    || profile.lastBackup < 0 || values.length() > MAX_ENTRIES)
                throw new JSONException("Invalid odometer");
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < values.length(); index++) {
                Entry entry = Entry.read(values.getJSONObject(index));
                // Duplicate ids are rejected because every editor looks entries up by id.
                if (!ids.add(entry.id)) throw new JSONException("Duplicate reminder");
                profile.entries.add(entry);
            }
            return profile;
        }
    }

    /**
     * target -1 and date 0 mean none; done 0 means open, and doneKm -1 means unknown. notified
     * holds the level last raised by markNotified and is reset by snoozing.
     */
    static final class Entry {
        String id;
        String kind;
        String name;
        long target = -1;
        long date;
        long updated;
        long done;
        long doneKm = -1;
        int leadDays;
        int leadKm;
        int repeatKm;
        int repeatMonths;
        long notified;
        long snooze;

        /**
         * Returns 4 when done, 0 when due, 1 within the lead, 3 for a kilometre-only reminder
         * while the odometer is unset, and 2 otherwise; snooze is not considered. Example: target
         * 95000, reading 94200 and leadKm 1000 give 1, because 800 <= 1000.
         */
        int state(long reading, long now) {
            if (done > 0) return 4;
            if (target >= 0 && reading >= target || date > 0 && now >= date) return 0;
            if (target >= 0 && reading >= 0 && target - reading <= leadKm
                    || date > 0 && now >= dateLead(date, leadDays)) return 1;
            return target >= 0 && reading < 0 && date <= 0 ? 3 : 2;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("kind", kind).put("name", name)
                    .put("target", target).put("date", date).put("days", leadDays)
                    .put("km", leadKm).put("updated", updated).put("done", done)
                    .put("doneKm", doneKm).put("notified", notified).put("snooze", snooze)
                    .put("repeatKm", repeatKm).put("repeatMonths", repeatMonths);
        }

        static Entry read(JSONObject object) throws JSONException {
            Entry entry = new Entry();
            entry.id = object.getString("id");
            entry.kind = object.getString("kind");
            entry.name = object.getString("name");
            entry.target = object.getLong("target");
            entry.date = object.getLong("date");
            entry.updated = object.getLong("updated");
            entry.done = object.getLong("done");
            entry.doneKm = object.getLong("doneKm");
            entry.leadDays = object.getInt("days");
            entry.leadKm = object.getInt("km");
            entry.notified = object.getLong("notified");
            entry.snooze = object.getLong("snooze");
            // Only the repeat fields are optional, defaulting to 0; every other key must be
            // present.
            entry.repeatKm = object.optInt("repeatKm");
            entry.repeatMonths = object.optInt("repeatMonths");
            // Ids must be 36 lowercase hex-and-dash characters, as UUID.randomUUID produces. Each
            // reminder needs a target or a date, and document kinds cannot have a kilometre
            // target.
            if (!entry.id.matches("[a-f0-9-]{36}") || !Arrays.asList(KINDS).contains(entry.kind)
                    || entry.name.length() > 80 || "custom".equals(entry.kind) && entry.name.trim().isEmpty()
                    || entry.target < -1 || entry.target > MAX_KM || entry.doneKm < -1
                    || entry.doneKm > MAX_KM
                    || entry.date < 0 || entry.date > 4_102_444_800_000L || entry.updated < 0
                    || entry.done < 0 || entry.notified < 0 || entry.snooze < 0
                    || entry.target < 0 && entry.date <= 0 || isDocument(entry.kind) && entry.target >= 0
                    || entry.leadDays < 0 || entry.leadDays > 365 || entry.leadKm < 0 || entry.leadKm > 100_000
                    || entry.repeatKm < 0 || entry.repeatKm > 100_000
                    || entry.repeatMonths < 0 || entry.repeatMonths > 120
                    || entry.repeatKm > 0 && entry.target < 0
                    || entry.repeatMonths > 0 && entry.date <= 0)
                throw new JSONException("Invalid reminder");
            return entry;
        }
    }
}
