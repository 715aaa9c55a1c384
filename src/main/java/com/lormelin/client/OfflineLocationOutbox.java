/*
 * Keeps a persistent queue of location fixes that have not yet been sent. The queue lives in a
 * JSON array in the app's files directory and is reloaded when the outbox is built. enqueue checks
 * a fix and appends it under a random unsigned 64-bit id. buildDueBatch packs the due fixes of one
 * user into a little-endian binary frame, and the caller reports the ids back through markAcked,
 * which removes them, or markRetry, which reschedules them with exponential backoff. Every
 * non-private method is synchronized on the outbox, and each change from enqueue, markAcked or
 * markRetry rewrites the whole file.
 */
package com.lormelin.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineLocationOutbox {
    static final String FILE_NAME = "offline_location_outbox_v1.json";

    /**
     * Upper bound on records per frame, whatever the caller asks for. It keeps the count written
     * into the frame's one-byte count slot at 128 or less.
     */
    private static final int MAX_BATCH_SIZE = 128;
    /**
     * Delay after the first failed attempt. computeBackoffMs doubles it per further attempt until
     * it reaches RETRY_MAX_MS.
     */
    private static final long RETRY_BASE_MS = 1_500L;
    private static final long RETRY_MAX_MS = 60_000L;
    /**
     * Source of the random 64-bit location ids drawn in newLocationId.
     */
    private static final SecureRandom LOCATION_ID_RANDOM = new SecureRandom();

    /**
     * Result of buildDueBatch. binaryFrame holds the header plus one record per id, in the same
     * order as locationIds, and the caller hands those ids back to markAcked or markRetry. isEmpty
     * looks only at the ids, because the frame always carries its two header bytes.
     */
    static final class FlushBatch {
        final byte[] binaryFrame;
        final ArrayList<String> locationIds;

        FlushBatch(byte[] binaryFrame, ArrayList<String> locationIds) {
            this.binaryFrame = binaryFrame;
            this.locationIds = locationIds;
        }

        boolean isEmpty() {
            return locationIds.isEmpty();
        }
    }

    /**
     * One queued fix. Only attemptCount and nextAttemptAtMs change after creation, both in
     * markRetry. nextAttemptAtMs is a wall-clock time in milliseconds that is compared with the
     * nowMs passed to buildDueBatch.
     */
    private static final class OutboxLocation {
        final String locationId;
        final double lat;
        final double lng;
        final float bearing;
        final float speed;
        final float accuracyMeters;
        final long observedAtUtcMs;
        final int volume;
        final int battery;
        final int userId;
        final int groupId;
        int attemptCount;
        long nextAttemptAtMs;

        OutboxLocation(
                String locationId,
                double lat,
                double lng,
                float bearing,
                float speed,
                float accuracyMeters,
                long observedAtUtcMs,
                int volume,
                int battery,
                int userId,
                int groupId,
                int attemptCount,
                long nextAttemptAtMs) {
            this.locationId = locationId;
            this.lat = lat;
            this.lng = lng;
            this.bearing = bearing;
            this.speed = speed;
            this.accuracyMeters = accuracyMeters;
            this.observedAtUtcMs = observedAtUtcMs;
            this.volume = volume;
            this.battery = battery;
            this.userId = userId;
            this.groupId = groupId;
            this.attemptCount = attemptCount;
            this.nextAttemptAtMs = nextAttemptAtMs;
        }

        /**
         * Rebuilds a fix from one stored row, or returns null if the id is blank or does not parse
         * as an unsigned long, or if userId, groupId or observedAtUtcMs is not positive. Missing
         * numbers take defaults (accuracy -1, the rest 0), and negative attempt data is raised to
         * 0 so a corrupted row becomes due at once.
         */
        static OutboxLocation fromStoredJson(JSONObject json) {
            String locationId = json.optString("locationId", "").trim();
            int userId = json.optInt("userId", 0);
            int groupId = json.optInt("groupId", 0);
            long observedAtUtcMs = json.optLong("observedAtUtcMs", 0L);
            if (locationId.isEmpty()
                    || !isUnsignedLong(locationId)
                    || userId <= 0
                    || groupId <= 0
                    || observedAtUtcMs <= 0L) {
                return null;
            }

            return new OutboxLocation(
                    locationId,
                    json.optDouble("lat", 0.0d),
                    json.optDouble("lng", 0.0d),
                    (float) json.optDouble("bearing", 0.0d),
                    (float) json.optDouble("speed", 0.0d),
                    (float) json.optDouble("accuracyMeters", -1.0d),
                    observedAtUtcMs,
                    json.optInt("volume", 0),
                    json.optInt("battery", 0),
                    userId,
                    groupId,
                    Math.max(0, json.optInt("attemptCount", 0)),
                    Math.max(0L, json.optLong("nextAttemptAtMs", 0L)));
        }

        /**
         * Any JSONException is swallowed, so the returned object may hold only the fields put
         * before the failure.
         */
        JSONObject toStoredJson() {
            JSONObject json = new JSONObject();
            try {
                appendCommonJsonFields(json);
                json.put("userId", userId);
                json.put("groupId", groupId);
                json.put("attemptCount", attemptCount);
                json.put("nextAttemptAtMs", nextAttemptAtMs);
            } catch (JSONException ignored) {
            }
            return json;
        }

        private void appendCommonJsonFields(JSONObject json) throws JSONException {
            json.put("locationId", locationId);
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("bearing", bearing);
            json.put("speed", speed);
            json.put("accuracyMeters", accuracyMeters);
            json.put("observedAtUtcMs", observedAtUtcMs);
            json.put("volume", volume);
            json.put("battery", battery);
        }

        /**
         * Parses the id before writing anything, so an unparseable id leaves the buffer untouched
         * and returns false. Each successful call appends 29 bytes: two longs, two ints, one short
         * and three single bytes.
         */
        boolean appendCompactRecord(ByteBuffer frame) {
            long locationIdBits;
            try {
                locationIdBits = Long.parseUnsignedLong(locationId);
            } catch (NumberFormatException ignored) {
                return false;
            }

            frame.putLong(locationIdBits);
            frame.putLong(observedAtUtcMs);
            // Coordinates are stored as fixed-point integers at 1e-7 degrees. For example, 52.5
            // becomes 525000000. Because enqueue limits the values to ±90 and ±180, the largest
            // magnitude is 1800000000, which still fits in an int.
            frame.putInt((int) Math.round(lat * 1e7d));
            frame.putInt((int) Math.round(lng * 1e7d));
            frame.putShort((short) UserWsBinaryProtocol.normalizeBearingCdeg(bearing));
            frame.put((byte) (UserWsBinaryProtocol.toSpeedKmhSat(speed) & 0xFF));
            // Volume is clamped to 0..10 and battery to 0..100 before being narrowed to one byte
            // each.
            frame.put((byte) (UserWsBinaryProtocol.clampInt(volume, 0, 10) & 0xFF));
            frame.put((byte) (UserWsBinaryProtocol.clampInt(battery, 0, 100) & 0xFF));
            return true;
        }

        private static boolean isUnsignedLong(String value) {
            try {
                Long.parseUnsignedLong(value);
                return true;
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
    }

    private final File storageFile;
    /**
     * Queue in insertion order. It is guarded by the outbox's monitor, apart from the load done
     * inside the constructor.
     */
    private final ArrayList<OutboxLocation> locations = new ArrayList<>();

    OfflineLocationOutbox(Context context) {
        // The file sits under the application context's files directory, so any Context passed in
        // resolves to the same file.
        this.storageFile = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        loadFromStorage();
    }

    synchronized void enqueue(
            double lat,
            double lng,
            float bearing,
            float speed,
            float accuracyMeters,
            long observedAtUtcMs,
            int userId,
            int groupId) {
        // Shorter form that queues the fix with volume and battery both 0.
        enqueue(lat, lng, bearing, speed, accuracyMeters, observedAtUtcMs, 0, 0, userId, groupId);
    }

    synchronized void enqueue(
            double lat,
            double lng,
            float bearing,
            float speed,
            float accuracyMeters,
            long observedAtUtcMs,
            int volume,
            int battery,
            int userId,
            int groupId) {
        // Invalid input is dropped silently: non-finite or out-of-range coordinates, or a
        // non-positive user, group or timestamp. Nothing is stored and nothing is reported.
        if (!isFinite(lat)
                || !isFinite(lng)
                || lat < -90.0d
                || lat > 90.0d
                || lng < -180.0d
                || lng > 180.0d
                || userId <= 0
                || groupId <= 0
                || observedAtUtcMs <= 0L) {
            return;
        }

        // The new fix gets nextAttemptAtMs = now, so it is due in any buildDueBatch call whose
        // nowMs is at least this time.
        long nowMs = System.currentTimeMillis();
        locations.add(new OutboxLocation(
                newLocationId(),
                lat,
                lng,
                finiteOrDefault(bearing, 0.0f),
                finiteOrDefault(speed, 0.0f),
                finiteOrDefault(accuracyMeters, -1.0f),
                observedAtUtcMs,
                volume,
                battery,
                userId,
                groupId,
                0,
                nowMs));
        saveToStorage();
    }

    /**
     * Builds a frame without removing anything from the queue. Entries leave only through
     * markAcked, so a batch that is never acknowledged is rebuilt on a later call.
     */
    synchronized FlushBatch buildDueBatch(int maxLocations, int currentUserId, long nowMs) {
        // The limit is clamped to 1..128, so 0 becomes 1 and 500 becomes 128.
        int batchLimit = Math.max(1, Math.min(maxLocations, MAX_BATCH_SIZE));
        ByteBuffer frame = ByteBuffer.allocate(2 + batchLimit * UserWsBinaryProtocol.OFFLINE_LOCATION_RECORD_BYTES);
        frame.order(ByteOrder.LITTLE_ENDIAN);
        // Two-byte header; the record count at index 1 is patched in after the records are appended.
        frame.put(UserWsBinaryProtocol.OP_OFFLINE_LOCATION_BATCH);
        frame.put((byte) 0);

        ArrayList<String> ids = new ArrayList<>();
        // Walks the queue oldest first and takes up to batchLimit records. Records of other users,
        // records not yet due and records with unparseable ids are skipped and stay queued.
        for (OutboxLocation location : locations) {
            if (ids.size() >= batchLimit) {
                break;
            }
            if (location.userId != currentUserId || location.nextAttemptAtMs > nowMs) {
                continue;
            }
            if (!location.appendCompactRecord(frame)) {
                continue;
            }
            ids.add(location.locationId);
        }

        // Writes the final count into the header slot reserved earlier, using an absolute put so
        // the write position at the end of the records does not move.
        frame.put(1, (byte) (ids.size() & 0xFF));
        // Copies only the bytes actually written (2 + 29 per record), not the whole allocated
        // buffer.
        byte[] compact = new byte[frame.position()];
        ((Buffer) frame).rewind();
        frame.get(compact);
        return new FlushBatch(compact, ids);
    }

    /**
     * Trims the ids, drops blanks and duplicates, then delegates to the Collection form.
     */
    synchronized void markAcked(JSONArray ackedLocationIds) {
        if (ackedLocationIds == null || ackedLocationIds.length() == 0) {
            return;
        }

        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < ackedLocationIds.length(); i++) {
            String locationId = ackedLocationIds.optString(i, "").trim();
            if (!locationId.isEmpty() && !ids.contains(locationId)) {
                ids.add(locationId);
            }
        }
        markAcked(ids);
    }

    /**
     * Removes every queued entry whose id is in the collection, and rewrites the file only if at
     * least one entry was removed. Unknown ids are ignored.
     */
    synchronized void markAcked(Collection<String> ackedLocationIds) {
        if (ackedLocationIds == null || ackedLocationIds.isEmpty()) {
            return;
        }

        boolean changed = false;
        Iterator<OutboxLocation> iterator = locations.iterator();
        while (iterator.hasNext()) {
            OutboxLocation location = iterator.next();
            if (ackedLocationIds.contains(location.locationId)) {
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            saveToStorage();
        }
    }

    /**
     * Each listed entry has its attempt count raised by one and becomes due again at nowMs plus
     * the backoff for the new count. For example, a second failure schedules nowMs + 3000.
     */
    synchronized void markRetry(Collection<String> locationIds, long nowMs) {
        if (locationIds == null || locationIds.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (OutboxLocation location : locations) {
            if (!locationIds.contains(location.locationId)) {
                continue;
            }
            location.attemptCount++;
            long delay = computeBackoffMs(location.attemptCount);
            location.nextAttemptAtMs = nowMs + delay;
            changed = true;
        }

        if (changed) {
            saveToStorage();
        }
    }

    /**
     * Counts entries that are not yet due as well, so a true result does not mean buildDueBatch
     * will return any records now.
     */
    synchronized boolean hasAnyForUser(int currentUserId) {
        for (OutboxLocation location : locations) {
            if (location.userId == currentUserId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starting from 1500 ms, the delay doubles once per attempt after the first and is capped at
     * 60000. Attempts 1 through 6 give 1500, 3000, 6000, 12000, 24000 and 48000, and attempt 7 or
     * later gives 60000. A count below 1 is treated as 1.
     */
    private long computeBackoffMs(int attemptCount) {
        int normalized = Math.max(1, attemptCount);
        int exponent = Math.min(10, normalized - 1);
        long delay = RETRY_BASE_MS;
        for (int i = 0; i < exponent; i++) {
            delay = Math.min(RETRY_MAX_MS, delay * 2L);
            if (delay >= RETRY_MAX_MS) {
                break;
            }
        }
        return delay;
    }

    private void loadFromStorage() {
        // A missing file leaves an empty queue.
        locations.clear();
        if (!storageFile.exists()) {
            return;
        }

        try (FileInputStream input = new FileInputStream(storageFile)) {
            byte[] data = new byte[(int) storageFile.length()];
            int read = input.read(data);
            if (read <= 0) {
                return;
            }

            // Rows that are not objects, or that fail fromStoredJson, are dropped one by one while
            // the rest are kept.
            JSONArray parsed = new JSONArray(new String(data, 0, read, StandardCharsets.UTF_8));
            for (int i = 0; i < parsed.length(); i++) {
                JSONObject row = parsed.optJSONObject(i);
                if (row == null) {
                    continue;
                }

                OutboxLocation location = OutboxLocation.fromStoredJson(row);
                if (location != null) {
                    locations.add(location);
                }
            }
        } catch (IOException | JSONException ignored) {
            // A read or parse error discards everything loaded so far, so the outbox starts empty.
            locations.clear();
        }
    }

    /**
     * Writes the whole queue to a temporary file, syncs it to disk, then renames it over the real
     * file. If the temporary write fails, the method returns and leaves the previous file as it
     * was.
     */
    private void saveToStorage() {
        JSONArray serialized = new JSONArray();
        for (OutboxLocation location : locations) {
            serialized.put(location.toStoredJson());
        }

        File parent = storageFile.getParentFile();
        File tmpFile = new File(parent, storageFile.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmpFile, false)) {
            output.write(serialized.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (IOException ignored) {
            return;
        }

        // If the rename fails, the JSON is written straight into the real file without a sync, and
        // the temporary file is removed.
        if (!tmpFile.renameTo(storageFile)) {
            try (FileOutputStream output = new FileOutputStream(storageFile, false)) {
                output.write(serialized.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
            tmpFile.delete();
        }
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static float finiteOrDefault(float value, float fallback) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return fallback;
        }
        return value;
    }

    /**
     * Zero is redrawn, so each id is a nonzero value written as an unsigned decimal string. That
     * is the same form appendCompactRecord and fromStoredJson parse back.
     */
    private static String newLocationId() {
        long id;
        do {
            id = LOCATION_ID_RANDOM.nextLong();
        } while (id == 0L);
        return Long.toUnsignedString(id);
    }
}
