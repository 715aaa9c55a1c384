/*
 * Keeps a capped, persistent queue of audit events in app-private SharedPreferences, so events
 * wait there until they are acknowledged. enqueue checks and deduplicates each event by id.
 * buildDueBatch then collects up to 64 due events for the current user and group, and the caller
 * reports the outcome through markAcked, which removes events, or markRetry, which schedules a
 * later attempt. Every mutating call rewrites the whole list as one JSON array under a single key.
 * Every non-private method is synchronized on the instance, so the in-memory list and the stored
 * copy change together.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ClientAuditOutbox {

    private static final String PREFS_NAME = "OlemClientAuditOutboxPrefs";
    private static final String PREF_KEY = "client_audit_outbox_v1";
    /**
     * Upper bound on queued events across all users; once it is exceeded, trimToCap drops events
     * from the front of the list, which holds the oldest.
     */
    private static final int MAX_EVENTS = 160;
    /**
     * Retry delay starts here and doubles with each failed attempt until it reaches RETRY_MAX_MS.
     */
    private static final long RETRY_BASE_MS = 1500L;
    private static final long RETRY_MAX_MS = 60_000L;

    private final SharedPreferences preferences;
    /**
     * Holds events in insertion order, so index 0 is the oldest; both trimToCap and the batch
     * order rely on this.
     */
    private final ArrayList<OutboxEvent> events = new ArrayList<>();

    /**
     * Loads synchronously in the constructor, so queued events from earlier runs are available
     * before the first call.
     */
    ClientAuditOutbox(@NonNull Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadFromStorage();
    }

    /**
     * Convenience overload that generates a random UUID as the id and discards the boolean result.
     */
    synchronized void enqueue(
            @NonNull String eventType,
            String reason,
            String source,
            int userId,
            int groupId
    ) {
        enqueue(UUID.randomUUID().toString(), eventType, reason, source, userId, groupId);
    }

    /**
     * Returns true when the event is stored or its id is already queued, which makes repeated
     * calls idempotent. Returns false for a blank id, an event type that normalizeEventType maps
     * to null, or a user or group id that is not positive.
     */
    synchronized boolean enqueue(
            @NonNull String eventId,
            @NonNull String eventType,
            String reason,
            String source,
            int userId,
            int groupId
    ) {
        String normalizedEventId = safeTrim(eventId);
        String normalizedEventType = AuthSessionEventOutbox.normalizeEventType(eventType);
        if (normalizedEventId.isEmpty() || normalizedEventType == null) {
            return false;
        }
        // The duplicate check runs before the user and group check, so a known id returns true
        // even when the ids passed in are invalid.
        for (OutboxEvent existing : events) {
            if (existing.eventId.equals(normalizedEventId)) {
                return true;
            }
        }
        if (userId <= 0 || groupId <= 0) {
            return false;
        }
        // The same instant serves as the occurrence time and as nextAttemptAtMs, so a new event is
        // due at once.
        long nowMs = System.currentTimeMillis();
        OutboxEvent event = new OutboxEvent(
                normalizedEventId,
                normalizedEventType,
                safeTrim(reason),
                utcNowIso8601(nowMs),
                safeTrim(source),
                userId,
                groupId,
                0,
                nowMs
        );
        events.add(event);
        // Trims before saving, so this path never persists more than MAX_EVENTS entries.
        trimToCap();
        saveToStorage();
        return true;
    }

    synchronized FlushBatch buildDueBatch(
            int maxEvents,
            int currentUserId,
            int currentGroupId,
            long nowMs
    ) {
        // Clamps the requested size to 1..64; for example 0 becomes 1 and 100 becomes 64.
        int cappedSize = Math.max(1, Math.min(maxEvents, 64));
        JSONArray payload = new JSONArray();
        ArrayList<String> ids = new ArrayList<>();
        for (OutboxEvent event : events) {
            if (ids.size() >= cappedSize) {
                break;
            }
            // Events for another user or group are skipped but stay queued for when that user and
            // group are current again.
            if (event.userId != currentUserId || event.groupId != currentGroupId) {
                continue;
            }
            // Events still in backoff are skipped until their scheduled time passes.
            if (event.nextAttemptAtMs > nowMs) {
                continue;
            }
            payload.put(event.toPayloadJson());
            ids.add(event.eventId);
        }
        // Payload entries and ids are in the same order; the ids are what callers hand back to
        // markAcked or markRetry.
        return new FlushBatch(payload, ids);
    }

    /**
     * Ids that are not queued are ignored, and storage is written only when at least one event was
     * rescheduled.
     */
    synchronized void markRetry(@Nullable Collection<String> eventIds, long nowMs) {
        if (eventIds == null || eventIds.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (OutboxEvent event : events) {
            if (!eventIds.contains(event.eventId)) {
                continue;
            }
            event.attemptCount += 1;
            // For example, the third failure sets attemptCount to 3 and schedules the event 6000
            // ms after nowMs.
            event.nextAttemptAtMs = nowMs + computeBackoffMs(event.attemptCount);
            changed = true;
        }
        if (changed) {
            saveToStorage();
        }
    }

    /**
     * Removes each queued event whose id is in the collection and saves only if something was
     * removed; unknown ids are ignored.
     */
    synchronized void markAcked(@Nullable Collection<String> ackedEventIds) {
        if (ackedEventIds == null || ackedEventIds.isEmpty()) {
            return;
        }
        boolean changed = false;
        Iterator<OutboxEvent> iterator = events.iterator();
        while (iterator.hasNext()) {
            OutboxEvent event = iterator.next();
            if (!ackedEventIds.contains(event.eventId)) {
                continue;
            }
            iterator.remove();
            changed = true;
        }
        if (changed) {
            saveToStorage();
        }
    }

    /**
     * Ignores due times, so events that are waiting in backoff still count.
     */
    synchronized boolean hasAnyForUser(int currentUserId, int currentGroupId) {
        for (OutboxEvent event : events) {
            if (event.userId == currentUserId && event.groupId == currentGroupId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Doubling from the base gives 1500, 3000, 6000, 12000, 24000 and 48000 ms for attempts 1 to
     * 6, and 60000 ms from attempt 7 on. The exponent is capped at 10, and the loop stops as soon
     * as the cap is reached.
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

    private void trimToCap() {
        while (events.size() > MAX_EVENTS) {
            // Drops the oldest event whatever its user, group or retry state.
            events.remove(0);
        }
    }

    private String safeTrim(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    private String utcNowIso8601(long nowMs) {
        // The literal Z in the pattern is correct only because the next line sets the formatter to
        // UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(nowMs));
    }

    /**
     * Rows that are not objects or that fail fromStoredJson validation are dropped, and the
     * cleaned list is written back so the bad rows are not parsed again.
     */
    private void loadFromStorage() {
        events.clear();
        String raw = preferences.getString(PREF_KEY, null);
        if (raw == null || raw.trim().isEmpty()) {
            return;
        }
        try {
            JSONArray parsed = new JSONArray(raw);
            boolean droppedStoredEvent = false;
            for (int i = 0; i < parsed.length(); i++) {
                JSONObject row = parsed.optJSONObject(i);
                if (row == null) {
                    droppedStoredEvent = true;
                    continue;
                }
                OutboxEvent event = OutboxEvent.fromStoredJson(row);
                if (event != null) {
                    events.add(event);
                } else {
                    droppedStoredEvent = true;
                }
            }
            int loadedCount = events.size();
            trimToCap();
            // Writes back only when rows were dropped or the cap removed some, which avoids a
            // needless write on a clean load.
            if (droppedStoredEvent || events.size() != loadedCount) {
                saveToStorage();
            }
        } catch (JSONException ignored) {
            // A string that cannot be parsed leaves the queue empty; the stored string is not
            // touched until the next mutating call overwrites it.
            events.clear();
        }
    }

    private void saveToStorage() {
        JSONArray serialized = new JSONArray();
        for (OutboxEvent event : events) {
            serialized.put(event.toStoredJson());
        }
        // apply() writes asynchronously, so in the meantime the in-memory list is the
        // authoritative copy.
        preferences.edit().putString(PREF_KEY, serialized.toString()).apply();
    }

    /**
     * Pairs the JSON payload with the ids of the events it contains; isEmpty checks the ids, which
     * always match the payload count.
     */
    static final class FlushBatch {
        final JSONArray payloadEvents;
        final ArrayList<String> eventIds;

        FlushBatch(JSONArray payloadEvents, ArrayList<String> eventIds) {
            this.payloadEvents = payloadEvents;
            this.eventIds = eventIds;
        }

        boolean isEmpty() {
            return eventIds.isEmpty();
        }
    }

    /**
     * Content fields are final; only attemptCount and nextAttemptAtMs change, through markRetry.
     */
    private static final class OutboxEvent {
        final String eventId;
        final String eventType;
        final String reason;
        final String occurredAtUtc;
        final String source;
        final int userId;
        final int groupId;
        int attemptCount;
        long nextAttemptAtMs;

        OutboxEvent(
                String eventId,
                String eventType,
                String reason,
                String occurredAtUtc,
                String source,
                int userId,
                int groupId,
                int attemptCount,
                long nextAttemptAtMs
        ) {
            this.eventId = eventId;
            this.eventType = eventType;
            this.reason = reason;
            this.occurredAtUtc = occurredAtUtc;
            this.source = source;
            this.userId = userId;
            this.groupId = groupId;
            this.attemptCount = attemptCount;
            this.nextAttemptAtMs = nextAttemptAtMs;
        }

        /**
         * Applies the same id, type and positive-id checks as enqueue and clamps negative retry
         * values to zero, so a clamped event is due at once.
         */
        @Nullable
        static OutboxEvent fromStoredJson(@NonNull JSONObject json) {
            String eventId = json.optString("eventId", "").trim();
            String eventType = AuthSessionEventOutbox.normalizeEventType(json.optString("eventType", ""));
            if (eventId.isEmpty() || eventType == null) {
                return null;
            }
            int userId = json.optInt("userId", 0);
            int groupId = json.optInt("groupId", 0);
            if (userId <= 0 || groupId <= 0) {
                return null;
            }
            return new OutboxEvent(
                    eventId,
                    eventType,
                    json.optString("reason", ""),
                    json.optString("occurredAtUtc", ""),
                    json.optString("source", ""),
                    userId,
                    groupId,
                    Math.max(0, json.optInt("attemptCount", 0)),
                    Math.max(0L, json.optLong("nextAttemptAtMs", 0L))
            );
        }

        /**
         * The outgoing form uses the clientUserId and clientGroupId keys and leaves out the retry
         * state.
         */
        @NonNull
        JSONObject toPayloadJson() {
            JSONObject json = new JSONObject();
            try {
                appendCommonJsonFields(json);
                json.put("clientUserId", userId);
                json.put("clientGroupId", groupId);
            } catch (JSONException ignored) {
                // Fields are plain strings and integers, so put does not fail.
            }
            return json;
        }

        /**
         * The key names must match what fromStoredJson reads, or stored events will be dropped on
         * the next load.
         */
        @NonNull
        JSONObject toStoredJson() {
            JSONObject json = new JSONObject();
            try {
                appendCommonJsonFields(json);
                json.put("userId", userId);
                json.put("groupId", groupId);
                json.put("attemptCount", attemptCount);
                json.put("nextAttemptAtMs", nextAttemptAtMs);
            } catch (JSONException ignored) {
                // Fields are plain strings and integers, so put does not fail.
            }
            return json;
        }

        private void appendCommonJsonFields(JSONObject json) throws JSONException {
            json.put("eventId", eventId);
            json.put("eventType", eventType);
            json.put("reason", reason);
            json.put("occurredAtUtc", occurredAtUtc);
            json.put("source", source);
        }
    }
}
