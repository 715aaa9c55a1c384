/*
 * Turns location fixes into geo-fence channel routing for a push-to-talk client. It builds a
 * GeoRoutingEngine from the service settings, feeds it coordinates on each fix or heartbeat, and
 * turns each engine Decision into a prompt through PromptPresenter or a channel switch through
 * ChannelSwitchRequester. Calls share three pieces of state: the engine instance, a per-group map
 * of manual-join unlock times, and the accuracy of the last fix. Location and heartbeat calls do
 * nothing until refreshGeoRoutingEngineFromSettings has created the engine. All times come from
 * the injected AppClock, which defaults to SystemAppClock.INSTANCE.
 */
package com.lormelin.client;

import android.content.Context;

import com.lormelin.client.PTTServiceHelpers.GeoRoutingEngine;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

import java.util.ArrayList;
import java.util.HashMap;

final class GeoRoutingDecisionOrchestrator {

    /**
     * Maximum age, measured after backdating, for a fix to still allow join prompts and auto-join;
     * older fixes can still seed the outside timer and trigger enforcement.
     */
    private static final long GEO_JOIN_MAX_LOCATION_AGE_MS = 15000L;
    /**
     * The device must be at least this far beyond the active circle's radius before an outside
     * timer is seeded.
     */
    private static final double GEO_OUTSIDE_ENFORCE_MARGIN_METERS = 50.0;
    /**
     * Fix timestamps are never treated as older than this many milliseconds before now.
     */
    private static final long GEO_OUTSIDE_BACKDATE_LIMIT_MS = 60000L;

    private final Context context;
    private final Host host;
    private final PromptPresenter promptPresenter;
    private final ChannelSwitchRequester channelSwitchRequester;
    private final AppClock clock;

    private GeoRoutingEngine geoRoutingEngine = null;

    /**
     * Group id mapped to the epoch-ms time before which a manual join to that group is refused;
     * expired entries are removed lazily in resolveManualJoinUnlockAtMs.
     */
    private final HashMap<Integer, Long> manualJoinUnlockAtMsByGroupId = new HashMap<>();
    /**
     * Stays -1 until the first fix arrives; manual switches and heartbeats reuse this value
     * because they have no accuracy of their own.
     */
    private float lastKnownLocationAccuracyMeters = -1f;

    interface Host {
        user getCurrentUser();
        serviceSettings getServiceSettings();
        boolean hasLatestLocation();
        boolean isCircleGeoGroup(int groupId);
        int resolveBestAnyZoneGroupId();
        int getActiveChannelId();
        int getMainChannelId();
        void setMainChannelId(int mainChannelId);
        double latestLat();
        double latestLng();
        void makeToast(String text);
    }

    interface PromptPresenter {
        void showPrompt(int groupId, String mode, int mainChannelId, long autoJoinUnlockAtMs);
        void clearPrompt();
        String getActiveMode();
        int getActiveGroupId();
    }

    interface ChannelSwitchRequester {
        void requestChannelSwitch(
                int groupId,
                String reason,
                double lat,
                double lng,
                float accuracyMeters,
                int mainGroupId);
    }

    GeoRoutingDecisionOrchestrator(Context context,
            Host host,
            PromptPresenter promptPresenter,
            ChannelSwitchRequester channelSwitchRequester) {
        this(context, host, promptPresenter, channelSwitchRequester, SystemAppClock.INSTANCE);
    }

    GeoRoutingDecisionOrchestrator(Context context,
            Host host,
            PromptPresenter promptPresenter,
            ChannelSwitchRequester channelSwitchRequester,
            AppClock clock) {
        this.context = context;
        this.host = host;
        this.promptPresenter = promptPresenter;
        this.channelSwitchRequester = channelSwitchRequester;
        this.clock = clock;
    }

    /**
     * Returns true only when settings enable geo routing and list at least one group; otherwise it
     * drops the engine and any prompt. An existing engine is kept and given the new group list
     * instead of being recreated.
     */
    boolean refreshGeoRoutingEngineFromSettings() {
        serviceSettings settings = host.getServiceSettings();
        if (settings == null || !settings.hasGeoRouting()) {
            geoRoutingEngine = null;
            promptPresenter.clearPrompt();
            return false;
        }

        ArrayList<GeoRoutingEngine.GroupConfig> groups = new ArrayList<>();
        for (serviceSettings.GeoRoutingGroup group : settings.getGeoRoutingGroups()) {
            // Any mode other than exactly "CIRCLE", including null, becomes ANY_ZONE.
            GeoRoutingEngine.FenceMode mode = "CIRCLE".equals(group.getMode())
                    ? GeoRoutingEngine.FenceMode.CIRCLE
                    : GeoRoutingEngine.FenceMode.ANY_ZONE;
            groups.add(new GeoRoutingEngine.GroupConfig(
                    group.getGroupId(),
                    group.getName(),
                    mode,
                    group.getPriority(),
                    group.getNearMeters(),
                    group.getAutoJoinDelaySec(),
                    group.getOutsideGraceSec(),
                    group.getCenterLat(),
                    group.getCenterLng(),
                    group.getRadiusMeters()));
        }

        if (groups.isEmpty()) {
            geoRoutingEngine = null;
            promptPresenter.clearPrompt();
            return false;
        }

        if (geoRoutingEngine == null) {
            geoRoutingEngine = new GeoRoutingEngine();
        }
        geoRoutingEngine.setGroups(groups);

        // Fills in the main channel only while none is set; a resolver result of zero or less
        // leaves it unset.
        if (host.getMainChannelId() <= 0) {
            int bestAnyZone = host.resolveBestAnyZoneGroupId();
            if (bestAnyZone > 0) {
                host.setMainChannelId(bestAnyZone);
            }
        }

        // A prompt whose group was removed from settings is cleared; prompts for groups that are
        // still configured are kept.
        if (promptPresenter.getActiveGroupId() > 0
                && settings.getGeoRoutingGroup(promptPresenter.getActiveGroupId()) == null) {
            promptPresenter.clearPrompt();
        }
        return true;
    }

    void onLocationObserved(double lat, double lng, float accuracyMeters, long observedAtMs) {
        lastKnownLocationAccuracyMeters = accuracyMeters;
        long nowMs = clock.now();
        // Missing (zero or negative) timestamps count as now, and future ones are clamped to now.
        // Example with now=100000: observed=10000 gives backdated=max(40000,10000)=40000, an age
        // of 60000 and not fresh; observed=90000 gives an age of 10000, which is fresh.
        long effectiveLocationMs = observedAtMs > 0L ? Math.min(observedAtMs, nowMs) : nowMs;
        long backdatedLocationMs = Math.max(nowMs - GEO_OUTSIDE_BACKDATE_LIMIT_MS, effectiveLocationMs);
        boolean freshEnoughForJoinDecisions = (nowMs - backdatedLocationMs) <= GEO_JOIN_MAX_LOCATION_AGE_MS;
        // Seeding runs before evaluation, so the evaluation in this same call already has the
        // seeded outside time.
        seedOutsideTimerIfNeeded(lat, lng, backdatedLocationMs, nowMs);
        evaluateGeoRouting(lat, lng, accuracyMeters, freshEnoughForJoinDecisions, nowMs);
    }

    void onGeoPromptJoinRequested(int targetGroupId) {
        if (targetGroupId <= 0) {
            return;
        }
        long nowMs = clock.now();
        long unlockAtMs = resolveManualJoinUnlockAtMs(targetGroupId, nowMs);
        // While a cooldown is pending, the prompt is shown again with its unlock time and no
        // switch is requested. Seconds are rounded up: 1500 ms remaining gives (1500+999)/1000 =
        // 2.
        if (unlockAtMs > nowMs) {
            long secRemaining = Math.max(1L, (unlockAtMs - nowMs + 999L) / 1000L);
            host.makeToast(context.getString(R.string.geo_switch_rate_limited, secRemaining));
            promptPresenter.showPrompt(targetGroupId, "MANUAL_JOIN", -1, unlockAtMs);
            return;
        }
        // Using up the cooldown and clearing the decline lets the engine offer this group again
        // later.
        manualJoinUnlockAtMsByGroupId.remove(targetGroupId);
        promptPresenter.clearPrompt();
        if (geoRoutingEngine != null) {
            geoRoutingEngine.clearDecline(targetGroupId);
        }
        if (!host.hasLatestLocation()) {
            host.makeToast(context.getString(R.string.geo_switch_no_location));
            return;
        }
        // A last argument of -1 means no fenced group is being left.
        channelSwitchRequester.requestChannelSwitch(
                targetGroupId,
                "MANUAL_JOIN",
                host.latestLat(),
                host.latestLng(),
                lastKnownLocationAccuracyMeters,
                -1);
    }

    /**
     * Declining a group that is not active turns the prompt into a MANUAL_JOIN with no unlock
     * time, so the user can still join by hand; for the active group or a non-positive id, the
     * prompt is simply cleared.
     */
    void onGeoPromptDeclineRequested(int targetGroupId) {
        if (geoRoutingEngine != null && targetGroupId > 0) {
            geoRoutingEngine.markDeclinedUntilExit(targetGroupId);
        }
        if (targetGroupId > 0 && targetGroupId != host.getActiveChannelId()) {
            promptPresenter.showPrompt(
                    targetGroupId,
                    "MANUAL_JOIN",
                    -1,
                    0L);
            return;
        }
        promptPresenter.clearPrompt();
    }

    void onGeoPromptLeaveMainRequested(int fencedGroupId, int mainGroupId) {
        // Falls back to the host's main channel when the caller gives none; with no main channel
        // at all, nothing changes, not even the prompt.
        int targetMainGroup = mainGroupId > 0 ? mainGroupId : host.getMainChannelId();
        if (targetMainGroup <= 0) {
            return;
        }
        promptPresenter.clearPrompt();
        if (geoRoutingEngine != null && fencedGroupId > 0) {
            geoRoutingEngine.markDeclinedUntilExit(fencedGroupId);
        }
        if (!host.hasLatestLocation()) {
            host.makeToast(context.getString(R.string.geo_switch_no_location));
            return;
        }
        long nowMs = clock.now();
        // Rate-limits a quick return to the fenced group. With an auto-join delay of 30 s, a join
        // request for that group within 30000 ms only shows a toast.
        seedManualJoinCooldown(fencedGroupId, nowMs);
        channelSwitchRequester.requestChannelSwitch(
                targetMainGroup,
                "MANUAL_JOIN",
                host.latestLat(),
                host.latestLng(),
                lastKnownLocationAccuracyMeters,
                fencedGroupId);
    }

    /**
     * Runs only while the active channel is a circle geo group. Join decisions are disabled, so it
     * can only show or clear a LEAVE prompt and request outside enforcement.
     */
    void runGeoRoutingHeartbeat() {
        serviceSettings settings = host.getServiceSettings();
        user currentUser = host.getCurrentUser();
        if (geoRoutingEngine == null || settings == null || currentUser == null || !host.hasLatestLocation()) {
            return;
        }
        int activeGroupId = host.getActiveChannelId();
        if (!host.isCircleGeoGroup(activeGroupId)) {
            return;
        }
        evaluateGeoRouting(
                host.latestLat(),
                host.latestLng(),
                lastKnownLocationAccuracyMeters,
                false,
                clock.now());
    }

    /**
     * Join decisions are allowed whatever the age of the latest location.
     */
    void evaluateGeoRoutingForLatestLocation(float accuracyMeters, long nowMs) {
        if (!host.hasLatestLocation()) {
            return;
        }
        evaluateGeoRouting(host.latestLat(), host.latestLng(), accuracyMeters, true, nowMs);
    }

    void clearManualJoinCooldown(int groupId) {
        manualJoinUnlockAtMsByGroupId.remove(groupId);
    }

    /**
     * Non-positive group ids and unlock times are ignored.
     */
    void putManualJoinCooldown(int groupId, long unlockAtMs) {
        if (groupId > 0 && unlockAtMs > 0L) {
            manualJoinUnlockAtMsByGroupId.put(groupId, unlockAtMs);
        }
    }

    void showManualJoinPrompt(int groupId, long unlockAtMs) {
        promptPresenter.showPrompt(
                groupId,
                "MANUAL_JOIN",
                -1,
                unlockAtMs);
    }

    /**
     * Returns 0 when no cooldown is pending. An entry whose time has been reached is removed on
     * read: stored 5000 with now=5000 returns 0.
     */
    long resolveManualJoinUnlockAtMs(int groupId, long nowMs) {
        if (groupId <= 0) {
            return 0L;
        }
        Long unlockAtMs = manualJoinUnlockAtMsByGroupId.get(groupId);
        if (unlockAtMs == null) {
            return 0L;
        }
        if (unlockAtMs <= nowMs) {
            manualJoinUnlockAtMsByGroupId.remove(groupId);
            return 0L;
        }
        return unlockAtMs;
    }

    float getLastKnownLocationAccuracyMeters() {
        return lastKnownLocationAccuracyMeters;
    }

    /**
     * Leaves any visible prompt in place; callers that need it gone must clear it themselves.
     */
    void reset() {
        geoRoutingEngine = null;
        manualJoinUnlockAtMsByGroupId.clear();
        lastKnownLocationAccuracyMeters = -1f;
    }

    /**
     * The cooldown length is the group's auto-join delay. A delay of zero or less removes any
     * existing entry. Example: 20 s gives nowMs+20000, and multiplying by 1000L keeps the
     * arithmetic in long.
     */
    private void seedManualJoinCooldown(int groupId, long nowMs) {
        serviceSettings settings = host.getServiceSettings();
        if (groupId <= 0 || settings == null) {
            return;
        }
        int cooldownSec = settings.getGeoRoutingAutoJoinDelaySec(groupId);
        if (cooldownSec <= 0) {
            manualJoinUnlockAtMsByGroupId.remove(groupId);
            return;
        }
        manualJoinUnlockAtMsByGroupId.put(groupId, nowMs + cooldownSec * 1000L);
    }

    private void evaluateGeoRouting(
            double lat,
            double lng,
            float accuracyMeters,
            boolean allowJoinDecisions,
            long decisionNowMs) {
        serviceSettings settings = host.getServiceSettings();
        user currentUser = host.getCurrentUser();
        if (geoRoutingEngine == null || settings == null || currentUser == null) {
            return;
        }
        int activeGroupId = host.getActiveChannelId();
        int mainGroupId = host.getMainChannelId();
        GeoRoutingEngine.Decision decision = geoRoutingEngine.evaluate(lat, lng, activeGroupId, decisionNowMs);

        boolean autoJoinEnabledBySetting = isGeoAutoJoinEnabled();

        // Finds a declined group to offer as MANUAL_JOIN. The engine's best inside circle is
        // checked first; if it is not declined, the group of an open MANUAL_JOIN prompt is
        // checked, so a declined prompt survives later evaluations.
        int declinedInsideGroupId = -1;
        if (decision.bestInsideCircleGroupId > 0
                && decision.bestInsideCircleGroupId != activeGroupId
                && geoRoutingEngine.isDeclinedUntilExit(decision.bestInsideCircleGroupId)) {
            declinedInsideGroupId = decision.bestInsideCircleGroupId;
        }

        if (declinedInsideGroupId <= 0
                && "MANUAL_JOIN".equals(promptPresenter.getActiveMode())
                && promptPresenter.getActiveGroupId() > 0
                && promptPresenter.getActiveGroupId() != activeGroupId
                && geoRoutingEngine.isDeclinedUntilExit(promptPresenter.getActiveGroupId())) {
            declinedInsideGroupId = promptPresenter.getActiveGroupId();
        }

        boolean promptShown = false;
        // Prompts, in priority order: LEAVE when inside the active circle, which is not the main
        // channel, while a different any-zone group exists; JOIN for a near group; JOIN for the
        // auto-join group while the auto-join setting is off; MANUAL_JOIN for a declined group.
        // Only the first match is shown.
        if (decision.bestInsideCircleGroupId > 0
                && decision.bestInsideCircleGroupId == activeGroupId
                && activeGroupId != mainGroupId
                && decision.bestAnyZoneGroupId > 0
                && decision.bestAnyZoneGroupId != activeGroupId) {
            promptPresenter.showPrompt(
                    decision.bestInsideCircleGroupId,
                    "LEAVE",
                    mainGroupId,
                    0L);
            promptShown = true;
        } else if (allowJoinDecisions
                && decision.nearPromptGroupId > 0
                && decision.nearPromptGroupId != activeGroupId) {
            promptPresenter.showPrompt(
                    decision.nearPromptGroupId,
                    "JOIN",
                    -1,
                    decision.joinUnlockAtMs);
            promptShown = true;
        } else if (allowJoinDecisions
                && !autoJoinEnabledBySetting
                && decision.autoJoinGroupId > 0
                && decision.autoJoinGroupId != activeGroupId) {
            promptPresenter.showPrompt(
                    decision.autoJoinGroupId,
                    "JOIN",
                    -1,
                    decision.joinUnlockAtMs);
            promptShown = true;
        } else if (allowJoinDecisions && declinedInsideGroupId > 0) {
            promptPresenter.showPrompt(
                    declinedInsideGroupId,
                    "MANUAL_JOIN",
                    -1,
                    0L);
            promptShown = true;
        }

        // When join decisions are not allowed, a JOIN or MANUAL_JOIN prompt already on screen is
        // left as is, but a LEAVE prompt is cleared unless it was just shown again.
        if (!promptShown
                && (allowJoinDecisions
                || "LEAVE".equals(promptPresenter.getActiveMode()))) {
            promptPresenter.clearPrompt();
        }

        // With the setting on, the auto-join group is switched to directly instead of being
        // prompted; a near-group JOIN prompt shown above can still appear in the same pass.
        if (allowJoinDecisions
                && decision.autoJoinGroupId > 0
                && decision.autoJoinGroupId != activeGroupId
                && autoJoinEnabledBySetting) {
            channelSwitchRequester.requestChannelSwitch(
                    decision.autoJoinGroupId,
                    "AUTO_JOIN",
                    lat,
                    lng,
                    accuracyMeters,
                    -1);
            // Returning here skips outside enforcement for this pass.
            return;
        }

        // Enforcement does not depend on fix freshness, so heartbeats and stale fixes can still
        // move the user off the active group.
        if (decision.enforceGroupId > 0 && decision.enforceGroupId != activeGroupId) {
            channelSwitchRequester.requestChannelSwitch(
                    decision.enforceGroupId,
                    "OUTSIDE_ENFORCE",
                    lat,
                    lng,
                    accuracyMeters,
                    -1);
        }
    }

    /**
     * Acts only for an active circle group whose settings have a center and a radius.
     */
    private void seedOutsideTimerIfNeeded(
            double lat,
            double lng,
            long backdatedLocationMs,
            long nowMs) {
        serviceSettings settings = host.getServiceSettings();
        if (geoRoutingEngine == null || settings == null) {
            return;
        }
        int activeGroupId = host.getActiveChannelId();
        if (!host.isCircleGeoGroup(activeGroupId)) {
            return;
        }
        serviceSettings.GeoRoutingGroup group = settings.getGeoRoutingGroup(activeGroupId);
        if (group == null || group.getCenterLat() == null || group.getCenterLng() == null
                || group.getRadiusMeters() == null) {
            return;
        }
        double distance = distanceMeters(lat, lng, group.getCenterLat(), group.getCenterLng());
        double signedMargin = distance - group.getRadiusMeters();
        // Example: with radius 200, a distance of 260 gives a margin of 60 and seeds the timer,
        // while 240 gives 40 and returns. A NaN or infinite margin also returns.
        if (!Double.isFinite(signedMargin) || signedMargin < GEO_OUTSIDE_ENFORCE_MARGIN_METERS) {
            return;
        }
        // Clamps the time again to the range [nowMs-60000, nowMs] before it reaches the engine.
        long boundedInThePast = Math.max(nowMs - GEO_OUTSIDE_BACKDATE_LIMIT_MS, Math.min(backdatedLocationMs, nowMs));
        geoRoutingEngine.seedOutsideSince(activeGroupId, boundedInThePast);
    }

    /**
     * Haversine great-circle distance on a sphere with a mean radius of 6371000 m; 0.001 degrees
     * of latitude comes to about 111 m.
     */
    private double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        final double radiusMeters = 6371000.0;
        double latRad1 = Math.toRadians(lat1);
        double latRad2 = Math.toRadians(lat2);
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0)
                + Math.cos(latRad1) * Math.cos(latRad2)
                * Math.sin(dLng / 2.0) * Math.sin(dLng / 2.0);
        double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
        return radiusMeters * c;
    }

    private boolean isGeoAutoJoinEnabled() {
        // Read on every evaluation, so a change to the preference applies at the next one; when
        // the key is missing, auto-join is off and JOIN prompts are shown instead.
        return context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE)
                .getBoolean("geo_auto_join_enabled", false);
    }
}
