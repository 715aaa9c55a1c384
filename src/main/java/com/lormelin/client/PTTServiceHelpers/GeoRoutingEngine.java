/*
 * Decides which talk group a device should be prompted for, auto-joined to or moved to, from its
 * latitude and longitude against a list of group fences. setGroups installs the fences; each
 * evaluate call sorts every group into OUTSIDE, NEAR or INSIDE, updates timers kept between calls,
 * and returns a Decision of group ids where -1 means none. Inside-since times drive the auto-join
 * delay, outside-since times drive the grace period before the active group is overridden, and the
 * declined set blocks auto-join until the device leaves that fence. Every public method is
 * synchronized, so the group list and the three state collections are read and changed under one
 * lock.
 */
package com.lormelin.client.PTTServiceHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class GeoRoutingEngine {
    /**
     * CIRCLE groups have a centre and radius; ANY_ZONE groups count as INSIDE wherever the device
     * is.
     */
    public enum FenceMode {
        CIRCLE,
        ANY_ZONE
    }

    /**
     * Only CIRCLE groups can be NEAR or OUTSIDE; NEAR means past the circle edge by at most
     * nearMeters.
     */
    public enum ZoneState {
        OUTSIDE,
        NEAR,
        INSIDE
    }

    /**
     * Immutable fence definition for one group; the constructor clamps counts so none is negative.
     */
    public static final class GroupConfig {
        public final int groupId;
        public final String groupName;
        public final FenceMode mode;
        public final int priority;
        public final int nearMeters;
        public final int autoJoinDelaySec;
        public final int outsideGraceSec;
        public final Double centerLat;
        public final Double centerLng;
        public final Double radiusMeters;

        public GroupConfig(
                int groupId,
                String groupName,
                FenceMode mode,
                int priority,
                int nearMeters,
                int autoJoinDelaySec,
                int outsideGraceSec,
                Double centerLat,
                Double centerLng,
                Double radiusMeters
        ) {
            this.groupId = groupId;
            this.groupName = groupName == null ? "" : groupName;
            // A missing mode falls back to ANY_ZONE, which makes the group INSIDE at every
            // position.
            this.mode = mode == null ? FenceMode.ANY_ZONE : mode;
            this.priority = Math.max(0, priority);
            // At least 1, so a NEAR band always exists; 0 or -5 both become 1 metre.
            this.nearMeters = Math.max(1, nearMeters);
            this.autoJoinDelaySec = Math.max(0, autoJoinDelaySec);
            this.outsideGraceSec = Math.max(0, outsideGraceSec);
            // Centre and radius may be null; distanceFromCircle then yields NaN, so a CIRCLE group
            // without them is always OUTSIDE.
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.radiusMeters = radiusMeters;
        }
    }

    /**
     * Result of one evaluate call; each group id field holds a configured id or -1.
     */
    public static final class Decision {
        public final int nearPromptGroupId;
        public final int autoJoinGroupId;
        public final int enforceGroupId;
        public final int bestEligibleGroupId;
        public final int bestInsideCircleGroupId;
        public final int bestAnyZoneGroupId;
        /**
         * Time, in the caller's nowMs units, at which a pending auto-join unlocks; 0 when there is
         * none.
         */
        public final long joinUnlockAtMs;

        public Decision(
                int nearPromptGroupId,
                int autoJoinGroupId,
                int enforceGroupId,
                int bestEligibleGroupId,
                int bestInsideCircleGroupId,
                int bestAnyZoneGroupId,
                long joinUnlockAtMs
        ) {
            this.nearPromptGroupId = nearPromptGroupId;
            this.autoJoinGroupId = autoJoinGroupId;
            this.enforceGroupId = enforceGroupId;
            this.bestEligibleGroupId = bestEligibleGroupId;
            this.bestInsideCircleGroupId = bestInsideCircleGroupId;
            this.bestAnyZoneGroupId = bestAnyZoneGroupId;
            this.joinUnlockAtMs = Math.max(0L, joinUnlockAtMs);
        }
    }

    /**
     * The active group must be at least this far beyond its circle edge before its grace timer
     * runs, so positions within 50 m past the edge never start enforcement.
     */
    private static final double OUTSIDE_ENFORCE_MARGIN_METERS = 50.0;

    private final ArrayList<GroupConfig> groups = new ArrayList<>();
    /**
     * Per group, the nowMs of the first evaluate call that found it INSIDE; removed as soon as it
     * is not INSIDE.
     */
    private final HashMap<Integer, Long> insideSinceMsByGroupId = new HashMap<>();
    /**
     * For the active group, the nowMs when it was first seen far outside; seedOutsideSince can
     * also fill it.
     */
    private final HashMap<Integer, Long> outsideSinceMsByGroupId = new HashMap<>();
    /**
     * Groups whose prompt was declined; they are prompted but not auto-joined, and each entry is
     * lifted when evaluate finds that group OUTSIDE.
     */
    private final HashSet<Integer> declinedUntilExitGroupIds = new HashSet<>();

    /**
     * Replaces the fence list, skipping nulls and ids of 0 or less, then drops timers and declines
     * of groups no longer listed.
     */
    public synchronized void setGroups(List<GroupConfig> nextGroups) {
        groups.clear();
        if (nextGroups != null) {
            for (GroupConfig group : nextGroups) {
                if (group == null || group.groupId <= 0) continue;
                groups.add(group);
            }
        }
        HashSet<Integer> allowedIds = new HashSet<>();
        for (GroupConfig group : groups) {
            allowedIds.add(group.groupId);
        }
        // Groups that remain keep their timers, so reloading the same list does not restart
        // auto-join delays or grace periods.
        insideSinceMsByGroupId.keySet().retainAll(allowedIds);
        outsideSinceMsByGroupId.keySet().retainAll(allowedIds);
        declinedUntilExitGroupIds.retainAll(allowedIds);
    }

    /**
     * Clears timers and declines but keeps the group list.
     */
    public synchronized void resetState() {
        insideSinceMsByGroupId.clear();
        outsideSinceMsByGroupId.clear();
        declinedUntilExitGroupIds.clear();
    }

    /**
     * Non-positive ids are ignored because setGroups never admits such groups.
     */
    public synchronized void markDeclinedUntilExit(int groupId) {
        if (groupId <= 0) return;
        declinedUntilExitGroupIds.add(groupId);
    }

    public synchronized void clearDecline(int groupId) {
        declinedUntilExitGroupIds.remove(groupId);
    }

    /**
     * Keeps the earlier of the stored and given times, so a seed can only lengthen the time
     * counted outside; stored 5000 with seed 3000 leaves 3000, seed 7000 leaves 5000.
     */
    public synchronized void seedOutsideSince(int groupId, long outsideSinceMs) {
        if (groupId <= 0 || outsideSinceMs <= 0L) return;
        Long current = outsideSinceMsByGroupId.get(groupId);
        if (current == null || outsideSinceMs < current) {
            outsideSinceMsByGroupId.put(groupId, outsideSinceMs);
        }
    }

    public synchronized boolean isDeclinedUntilExit(int groupId) {
        return declinedUntilExitGroupIds.contains(groupId);
    }

    /**
     * Computes the decision for a position at nowMs while activeGroupId is joined; delays and
     * grace periods are measured from times stored by earlier calls, so it must be called
     * repeatedly as time advances.
     */
    public synchronized Decision evaluate(double lat, double lng, int activeGroupId, long nowMs) {
        // No groups or a non-finite coordinate wipes all timers and declines, so the next valid
        // fix starts every delay again.
        if (groups.isEmpty() || !Double.isFinite(lat) || !Double.isFinite(lng)) {
            insideSinceMsByGroupId.clear();
            outsideSinceMsByGroupId.clear();
            declinedUntilExitGroupIds.clear();
            return new Decision(-1, -1, -1, -1, -1, -1, 0L);
        }

        ArrayList<GroupEvaluation> evaluations = new ArrayList<>(groups.size());
        Map<Integer, ZoneState> zoneByGroupId = new HashMap<>();
        Map<Integer, GroupEvaluation> evaluationByGroupId = new HashMap<>();
        for (GroupConfig group : groups) {
            double distanceFromCircleMeters = distanceFromCircle(group, lat, lng);
            ZoneState zone = evaluateZone(group, distanceFromCircleMeters);
            zoneByGroupId.put(group.groupId, zone);

            GroupEvaluation evaluation = new GroupEvaluation(group, zone, distanceFromCircleMeters);
            evaluations.add(evaluation);
            evaluationByGroupId.put(group.groupId, evaluation);

            // The first INSIDE sighting starts the auto-join clock and later calls keep it;
            // leaving INSIDE, even to NEAR, restarts it on re-entry.
            if (zone == ZoneState.INSIDE) {
                if (!insideSinceMsByGroupId.containsKey(group.groupId)) {
                    insideSinceMsByGroupId.put(group.groupId, nowMs);
                }
            } else {
                insideSinceMsByGroupId.remove(group.groupId);
            }

            // NEAR keeps a decline; only OUTSIDE lifts it, so a declined group can auto-join again
            // after the device leaves and returns.
            if (zone == ZoneState.OUTSIDE) {
                declinedUntilExitGroupIds.remove(group.groupId);
            }
        }

        // Each pick takes the highest priority, ties going to the lowest id; ANY_ZONE groups are
        // only ever INSIDE, so that is the only zone searched for them.
        GroupConfig bestInsideCircle = pickBest(evaluations, FenceMode.CIRCLE, ZoneState.INSIDE);
        GroupConfig bestNearCircle = pickBest(evaluations, FenceMode.CIRCLE, ZoneState.NEAR);
        GroupConfig bestAnyZone = pickBest(evaluations, FenceMode.ANY_ZONE, ZoneState.INSIDE);
        // A containing circle group wins over any ANY_ZONE group regardless of priority.
        GroupConfig bestEligible = bestInsideCircle != null ? bestInsideCircle : bestAnyZone;

        int nearPromptGroupId = -1;
        int autoJoinGroupId = -1;
        int enforceGroupId = -1;
        int bestEligibleGroupId = bestEligible == null ? -1 : bestEligible.groupId;
        int bestInsideCircleGroupId = bestInsideCircle == null ? -1 : bestInsideCircle.groupId;
        int bestAnyZoneGroupId = bestAnyZone == null ? -1 : bestAnyZone.groupId;
        long joinUnlockAtMs = 0L;

        // Prompt and auto-join apply to the best containing circle unless it is already joined;
        // otherwise the best NEAR circle, if not joined or declined, may be prompted.
        if (bestInsideCircle != null && bestInsideCircle.groupId != activeGroupId) {
            boolean declinedUntilExit = declinedUntilExitGroupIds.contains(bestInsideCircle.groupId);
            long insideSince = insideSinceMsByGroupId.containsKey(bestInsideCircle.groupId)
                    ? insideSinceMsByGroupId.get(bestInsideCircle.groupId)
                    : nowMs;
            // Example: autoJoinDelaySec 10 and insideSince 1000 give joinUnlockAtMs 11000; a call
            // at nowMs 11000 or later auto-joins, earlier calls prompt.
            long autoJoinDelayMs = Math.max(0L, bestInsideCircle.autoJoinDelaySec * 1000L);
            joinUnlockAtMs = autoJoinDelayMs > 0L ? insideSince + autoJoinDelayMs : 0L;
            // A declined group is still prompted but never auto-joined, and carries no unlock
            // time.
            if (declinedUntilExit) {
                nearPromptGroupId = bestInsideCircle.groupId;
                joinUnlockAtMs = 0L;
            } else if (nowMs - insideSince >= autoJoinDelayMs) {
                autoJoinGroupId = bestInsideCircle.groupId;
            } else {
                nearPromptGroupId = bestInsideCircle.groupId;
            }
        } else if (bestNearCircle != null
                && bestNearCircle.groupId != activeGroupId
                && !declinedUntilExitGroupIds.contains(bestNearCircle.groupId)) {
            // A NEAR group is never auto-joined, so its prompt has no unlock time.
            nearPromptGroupId = bestNearCircle.groupId;
            joinUnlockAtMs = 0L;
        }

        GroupConfig activeGroup = findGroup(activeGroupId);
        if (activeGroup != null) {
            GroupEvaluation activeEvaluation = evaluationByGroupId.get(activeGroup.groupId);
            ZoneState activeZone = zoneByGroupId.get(activeGroup.groupId);
            // A CIRCLE active group lacking a usable centre or radius, or an ANY_ZONE one, has NaN
            // distance and never counts as far outside.
            boolean farOutside = activeEvaluation != null
                    && activeZone == ZoneState.OUTSIDE
                    && Double.isFinite(activeEvaluation.distanceFromCircleMeters)
                    && activeEvaluation.distanceFromCircleMeters >= OUTSIDE_ENFORCE_MARGIN_METERS;
            if (farOutside) {
                long outsideSince = outsideSinceMsByGroupId.containsKey(activeGroup.groupId)
                        ? outsideSinceMsByGroupId.get(activeGroup.groupId)
                        : nowMs;
                // Stores the start time on the first far-outside call; later calls store the same
                // value again.
                outsideSinceMsByGroupId.put(activeGroup.groupId, outsideSince);
                long graceMs = Math.max(0L, activeGroup.outsideGraceSec * 1000L);
                // Example: outsideGraceSec 30 and outsideSince 1000 allow enforcement from nowMs
                // 31000, and only when another group is eligible.
                if (nowMs - outsideSince >= graceMs && bestEligible != null && bestEligible.groupId != activeGroup.groupId) {
                    enforceGroupId = bestEligible.groupId;
                }
            } else {
                // Coming back within the margin, NEAR or INSIDE resets the grace clock.
                outsideSinceMsByGroupId.remove(activeGroup.groupId);
            }
        } else {
            // An active id not in the list is overridden at once with no grace; 0 or a negative id
            // means no group and enforces nothing.
            outsideSinceMsByGroupId.remove(activeGroupId);
            if (activeGroupId > 0 && bestEligible != null && bestEligible.groupId != activeGroupId) {
                enforceGroupId = bestEligible.groupId;
            }
        }

        // A join or enforcement replaces the prompt, so the caller gets one action.
        if (autoJoinGroupId > 0 || enforceGroupId > 0) {
            nearPromptGroupId = -1;
        }

        return new Decision(
                nearPromptGroupId,
                autoJoinGroupId,
                enforceGroupId,
                bestEligibleGroupId,
                bestInsideCircleGroupId,
                bestAnyZoneGroupId,
                joinUnlockAtMs
        );
    }

    /**
     * Linear search returning null when the id is absent, which includes -1.
     */
    private GroupConfig findGroup(int groupId) {
        for (GroupConfig group : groups) {
            if (group.groupId == groupId) return group;
        }
        return null;
    }

    /**
     * Returns null when nothing matches mode and zone; with id 8 and id 3 both at priority 5, id 3
     * wins, and a priority 7 group beats both.
     */
    private GroupConfig pickBest(ArrayList<GroupEvaluation> evaluations, FenceMode mode, ZoneState zone) {
        GroupConfig winner = null;
        for (GroupEvaluation evaluation : evaluations) {
            if (evaluation.group.mode != mode || evaluation.zone != zone) continue;
            if (winner == null) {
                winner = evaluation.group;
                continue;
            }
            if (evaluation.group.priority > winner.priority) {
                winner = evaluation.group;
                continue;
            }
            if (evaluation.group.priority == winner.priority && evaluation.group.groupId < winner.groupId) {
                winner = evaluation.group;
            }
        }
        return winner;
    }

    /**
     * The distance is negative inside the circle, so exactly on the edge counts as INSIDE; radius
     * 100 at 130 m from the centre gives 30, NEAR when nearMeters is 30 or more.
     */
    private ZoneState evaluateZone(GroupConfig group, double distanceFromCircleMeters) {
        if (group.mode == FenceMode.ANY_ZONE) return ZoneState.INSIDE;
        if (!Double.isFinite(distanceFromCircleMeters)) return ZoneState.OUTSIDE;
        if (distanceFromCircleMeters <= 0.0) return ZoneState.INSIDE;
        if (distanceFromCircleMeters <= Math.max(1, group.nearMeters)) return ZoneState.NEAR;
        return ZoneState.OUTSIDE;
    }

    /**
     * Signed distance from the circle edge: negative inside, positive outside, NaN for non-CIRCLE
     * groups or a missing, non-finite or non-positive radius.
     */
    private double distanceFromCircle(GroupConfig group, double lat, double lng) {
        if (group.mode != FenceMode.CIRCLE) return Double.NaN;
        if (group.centerLat == null || group.centerLng == null || group.radiusMeters == null) {
            return Double.NaN;
        }
        double radiusMeters = group.radiusMeters;
        if (!Double.isFinite(radiusMeters) || radiusMeters <= 0.0) {
            return Double.NaN;
        }
        return haversineMeters(lat, lng, group.centerLat, group.centerLng) - radiusMeters;
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6371000 m.
     */
    private double haversineMeters(double lat1, double lng1, double lat2, double lng2) {
        double latRad1 = Math.toRadians(lat1);
        double latRad2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(latRad1) * Math.cos(latRad2)
                * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return 6371000.0 * c;
    }

    /**
     * Per-call snapshot of a group with its zone and signed distance; discarded after evaluate
     * returns.
     */
    private static final class GroupEvaluation {
        final GroupConfig group;
        final ZoneState zone;
        final double distanceFromCircleMeters;

        GroupEvaluation(GroupConfig group, ZoneState zone, double distanceFromCircleMeters) {
            this.group = group;
            this.zone = zone;
            this.distanceFromCircleMeters = distanceFromCircleMeters;
        }
    }
}
