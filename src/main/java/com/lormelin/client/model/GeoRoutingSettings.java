/*
 * Builds an immutable set of geo-routing groups from a JSON settings object, together with an
 * active group id and a default pttToDispatch flag, and answers per-group lookups by id. parse
 * reads the top-level fields, then checks each entry of the "groups" array and either keeps it or
 * drops it. Every setting falls back to a caller-supplied value or a class default whenever it is
 * absent, null or unreadable. The private readers take JSON numbers, numeric strings and
 * boolean-like strings, so loosely typed input still parses.
 */
package com.lormelin.client.model;

import com.lormelin.client.model.serviceSettings.GeoRoutingGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoRoutingSettings {
    /**
     * These defaults apply when a group has no geofence object or a geofence field is absent or
     * unreadable. getAutoJoinDelaySec also uses the delay default for ids that match no group.
     */
    private static final int DEFAULT_GEOFENCE_PRIORITY = 100;
    private static final int DEFAULT_GEOFENCE_NEAR_METERS = 200;
    private static final int DEFAULT_GEOFENCE_AUTO_JOIN_DELAY_SEC = 15;
    private static final int DEFAULT_GEOFENCE_OUTSIDE_GRACE_SEC = 45;

    /**
     * Can still be zero or negative when the fallback given to parse or empty was not positive;
     * getActiveGroupId handles that case on read.
     */
    private final int activeGroupId;
    private final boolean defaultPttToDispatch;
    private final List<GeoRoutingGroup> groups;

    private GeoRoutingSettings(List<GeoRoutingGroup> groups, int activeGroupId, boolean defaultPttToDispatch) {
        // The incoming list is copied before it is wrapped, so later changes to the caller's list
        // do not show up here, and getGroups can return the field directly.
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
        this.activeGroupId = activeGroupId;
        this.defaultPttToDispatch = defaultPttToDispatch;
    }

    public static GeoRoutingSettings empty(int defaultGroupId, boolean defaultPttToDispatch) {
        return new GeoRoutingSettings(
                Collections.<GeoRoutingGroup>emptyList(),
                defaultGroupId,
                defaultPttToDispatch);
    }

    /**
     * A null settings object yields no groups. A missing "groups" array still keeps the parsed
     * activeGroupId.
     */
    public static GeoRoutingSettings parse(JSONObject settings, int fallbackGroupId, boolean fallbackPttToDispatch) {
        if (settings == null) {
            return empty(fallbackGroupId, fallbackPttToDispatch);
        }
        // Given "activeGroupId": "7" this reads 7, while 0, -3 or "abc" all end at
        // fallbackGroupId.
        int activeGroupId = readInt(settings, "activeGroupId", fallbackGroupId);
        if (activeGroupId <= 0) {
            activeGroupId = fallbackGroupId;
        }
        JSONArray groupsJson = settings.optJSONArray("groups");
        if (groupsJson == null) {
            return new GeoRoutingSettings(Collections.<GeoRoutingGroup>emptyList(), activeGroupId, fallbackPttToDispatch);
        }

        ArrayList<GeoRoutingGroup> parsedGroups = new ArrayList<>();
        for (int i = 0; i < groupsJson.length(); i++) {
            JSONObject groupJson = groupsJson.optJSONObject(i);
            if (groupJson == null) {
                continue;
            }
            // Entries that are not objects, or that have a missing or non-positive id, are skipped
            // silently, so the result can be shorter than the JSON array.
            int groupId = readInt(groupJson, "id", -1);
            if (groupId <= 0) {
                continue;
            }
            JSONObject geofence = groupJson.optJSONObject("geofence");
            // The mode check ignores case and surrounding whitespace, so " circle " becomes
            // CIRCLE. Any other value, including an empty string, is replaced by ANY_ZONE.
            String mode = geofence == null
                    ? "ANY_ZONE"
                    : geofence.optString("mode", "ANY_ZONE").trim()
                    .toUpperCase(Locale.ENGLISH);
            if (!"CIRCLE".equals(mode)) {
                mode = "ANY_ZONE";
            }
            // These numbers are not range-checked, so a negative priority or delay is kept as
            // given.
            int priority = geofence == null
                    ? DEFAULT_GEOFENCE_PRIORITY
                    : readInt(geofence, "priority", DEFAULT_GEOFENCE_PRIORITY);
            int nearMeters = geofence == null
                    ? DEFAULT_GEOFENCE_NEAR_METERS
                    : readInt(geofence, "nearMeters", DEFAULT_GEOFENCE_NEAR_METERS);
            int autoJoinDelay = geofence == null
                    ? DEFAULT_GEOFENCE_AUTO_JOIN_DELAY_SEC
                    : readInt(geofence, "autoJoinDelaySec", DEFAULT_GEOFENCE_AUTO_JOIN_DELAY_SEC);
            int outsideGrace = geofence == null
                    ? DEFAULT_GEOFENCE_OUTSIDE_GRACE_SEC
                    : readInt(geofence, "outsideGraceSec", DEFAULT_GEOFENCE_OUTSIDE_GRACE_SEC);
            Double centerLat = geofence == null ? null : readOptionalDouble(geofence, null, "centerLat");
            Double centerLng = geofence == null ? null : readOptionalDouble(geofence, null, "centerLng");
            Double radiusMeters = geofence == null ? null : readOptionalDouble(geofence, null, "radiusMeters");
            // A CIRCLE group with any coordinate missing, or with a radius of zero or less, is
            // dropped entirely rather than turned into ANY_ZONE.
            if ("CIRCLE".equals(mode)) {
                if (centerLat == null || centerLng == null || radiusMeters == null || radiusMeters <= 0d) {
                    continue;
                }
            } else {
                // Only circle geofences carry coordinates.
                centerLat = null;
                centerLng = null;
                radiusMeters = null;
            }

            parsedGroups.add(new GeoRoutingGroup(
                    groupId,
                    groupJson.optString("name", ""),
                    normalizeHexColor(groupJson.optString("groupColor", "")),
                    readBoolean(groupJson, "pttToDispatch", fallbackPttToDispatch),
                    mode,
                    priority,
                    nearMeters,
                    autoJoinDelay,
                    outsideGrace,
                    centerLat,
                    centerLng,
                    radiusMeters));
        }

        // The default dispatch flag is the caller's fallback and is never read from the JSON.
        return new GeoRoutingSettings(parsedGroups, activeGroupId, fallbackPttToDispatch);
    }

    public boolean hasGeoRouting() {
        return !groups.isEmpty();
    }

    public int getActiveGroupId(int fallbackGroupId) {
        return activeGroupId > 0 ? activeGroupId : fallbackGroupId;
    }

    public List<GeoRoutingGroup> getGroups() {
        return groups;
    }

    /**
     * The linear scan returns the first match, so when ids repeat, later groups with the same id
     * are still in getGroups but never found here.
     */
    public GeoRoutingGroup getGroup(int groupId) {
        if (groupId <= 0) {
            return null;
        }
        for (GeoRoutingGroup group : groups) {
            if (group.getGroupId() == groupId) {
                return group;
            }
        }
        return null;
    }

    public String getGroupName(int groupId) {
        GeoRoutingGroup group = getGroup(groupId);
        // Whitespace-only names come back as "", and any other name is returned untrimmed.
        return group == null || group.getName().trim().isEmpty() ? "" : group.getName();
    }

    public int getAutoJoinDelaySec(int groupId) {
        GeoRoutingGroup group = getGroup(groupId);
        return group == null ? DEFAULT_GEOFENCE_AUTO_JOIN_DELAY_SEC : group.getAutoJoinDelaySec();
    }

    public boolean isDispatchOnlyForGroup(int groupId) {
        GeoRoutingGroup group = groupId > 0 ? getGroup(groupId) : null;
        // Unknown ids, and ids of zero or less, use the default flag given at construction.
        return group == null ? defaultPttToDispatch : group.isPttToDispatch();
    }

    /**
     * Numbers are truncated, so 12.9 reads as 12. Strings are parsed without trimming, so " 5"
     * falls back, and any other type also falls back.
     */
    private static int readInt(JSONObject settings, String name, int fallback) {
        if (!settings.has(name) || settings.isNull(name)) {
            return fallback;
        }
        Object value = settings.opt(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Only the number 1 counts as true, so 2 reads as false. Strings are trimmed and compared
     * case-insensitively, and unrecognised strings give the fallback.
     */
    private static boolean readBoolean(JSONObject settings, String name, boolean fallback) {
        if (!settings.has(name) || settings.isNull(name)) {
            return fallback;
        }
        Object value = settings.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            String text = ((String) value).trim().toLowerCase(Locale.ENGLISH);
            if ("1".equals(text) || "true".equals(text) || "yes".equals(text)) {
                return true;
            }
            if ("0".equals(text) || "false".equals(text) || "no".equals(text)) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * Names are tried in order and the first present, non-null one decides. If its value cannot be
     * read, the fallback is returned without trying the later names. Strings are trimmed here,
     * unlike in readInt.
     */
    private static Double readOptionalDouble(JSONObject settings, Double fallback, String... names) {
        if (settings == null) {
            return fallback;
        }
        for (String name : names) {
            if (!settings.has(name) || settings.isNull(name)) {
                continue;
            }
            Object value = settings.opt(name);
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    return Double.parseDouble(((String) value).trim());
                } catch (NumberFormatException ignored) {
                    return fallback;
                }
            }
            return fallback;
        }
        return fallback;
    }

    /**
     * "#A1B2C3 " becomes "#a1b2c3", while "#abc" or "a1b2c3" become "".
     */
    private static String normalizeHexColor(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ENGLISH);
        return normalized.matches("^#[0-9a-f]{6}$") ? normalized : "";
    }
}
