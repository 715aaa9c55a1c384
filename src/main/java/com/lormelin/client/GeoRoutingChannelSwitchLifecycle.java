/*
 * Runs one client-requested channel switch at a time over a relay connection. requestChannelSwitch
 * validates and throttles the request, records it as pending, arms an acknowledgement timeout and
 * sends a channel_switch event. onChannelSwitchAck matches the reply by request id: "pending"
 * re-arms the timeout, while "switched" and "denied" clear the pending state and then apply the
 * outcome through Host callbacks. Every read and write of the switch-tracking fields happens
 * inside synchronized(this), and the Host is only called outside those blocks. reset drops any
 * pending request.
 */
package com.lormelin.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lormelin.client.model.user;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoRoutingChannelSwitchLifecycle {

    private static final String TAG = "GeoRoutingCoordinator";
    /**
     * If no matching ack arrives within this time, the pending request is dropped so that a new
     * switch can be sent.
     */
    private static final long CHANNEL_SWITCH_ACK_TIMEOUT_MS = 5_000L;
    /**
     * Minimum gap between any two sent requests, whatever their target.
     */
    private static final long CHANNEL_SWITCH_REQUEST_THROTTLE_MS = 1_000L;
    /**
     * Per-target cooldown: another attempt at the same group inside this window is ignored, even
     * if the earlier attempt has already resolved.
     */
    private static final long GEO_SWITCH_COOLDOWN_MS = 3_000L;
    private static final long RUNTIME_SYNC_REQUEST_COOLDOWN_MS = 3_000L;

    interface Host {
        user getCurrentUser();

        int getActiveChannelId();

        void setActiveChannelId(int channelId);

        void setMainChannelId(int channelId);

        boolean sendRelayEvent(String type, JSONObject payload);

        void clearManualJoinCooldown(int groupId);

        void putManualJoinCooldown(int groupId, long unlockAtMs);

        void showManualJoinPrompt(int groupId, long joinUnlockAtMs);

        void resetMediaStateForActiveChannelChange(String reason);

        void requestUdpBindToken(boolean force, String reason);

        boolean hasLatestLocation();

        void evaluateGeoRoutingForLatestLocation(float accuracyMeters, long timestampMs);

        void refreshMediaAuthenticationStatus();

        void makeToast(String message);
    }

    interface Scheduler {
        void postDelayed(Runnable runnable, long delayMs);

        void removeCallbacks(Runnable runnable);
    }

    private final Context context;
    private final Host host;
    private final Scheduler scheduler;
    private final AppClock clock;
    /**
     * True from the moment a request is recorded until a switched or denied ack, a timeout, a send
     * failure or reset; while it is true, new requests are dropped.
     */
    private boolean geoSwitchInFlight = false;
    private int geoSwitchTargetGroupId = -1;
    private long geoSwitchLastAttemptAtMs = 0L;
    private int geoSwitchLastAttemptGroupId = -1;
    private String pendingChannelSwitchRequestId = "";
    private String pendingChannelSwitchReason = "";
    /**
     * The group being left by a manual join. It gets a cooldown when the switch succeeds, and it
     * triggers a runtime sync when the target is not active.
     */
    private int pendingManualLeaveFencedGroupId = -1;
    private long lastChannelSwitchRequestAtMs = 0L;
    private long lastRuntimeSyncRequestAtMs = 0L;
    /**
     * At most one timeout is armed at a time; re-arming replaces it.
     */
    private Runnable pendingChannelSwitchTimeoutRunnable = null;

    GeoRoutingChannelSwitchLifecycle(
        Context context,
        Host host,
        Scheduler scheduler,
        AppClock clock
    ) {
        this.context = context;
        this.host = host;
        this.scheduler = scheduler;
        this.clock = clock;
    }

    /**
     * The default scheduler posts to a main-looper Handler, so the timeout runnable runs on the
     * main thread.
     */
    GeoRoutingChannelSwitchLifecycle(Context context, Host host) {
        this(context, host, new Scheduler() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void postDelayed(Runnable runnable, long delayMs) {
                handler.postDelayed(runnable, delayMs);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }
        }, SystemAppClock.INSTANCE);
    }

    void requestChannelSwitch(
        int targetGroupId,
        String reason,
        double lat,
        double lng,
        float accuracyMeters,
        int manualLeaveFencedGroupId
    ) {
        user currentUser = host.getCurrentUser();
        // Without a positive target or a non-empty auth token, nothing is sent and no state
        // changes.
        if (targetGroupId <= 0
            || currentUser == null
            || currentUser.getToken() == null
            || currentUser.getToken().isEmpty()) {
            return;
        }

        if (targetGroupId == host.getActiveChannelId()) {
            return;
        }

        long nowMs = clock.now();
        final String requestId;
        // The checks and the state writes share the lock, so two concurrent callers cannot both
        // pass the in-flight check. Example: a request for group 7 at t=10000 is denied at
        // t=10500. Another request for 7 at t=12000 is dropped because 2000 < 3000, while one for
        // group 8 at t=12000 passes because 2000 >= 1000.
        synchronized (this) {
            if (geoSwitchInFlight) {
                return;
            }

            if (geoSwitchLastAttemptGroupId == targetGroupId
                && nowMs - geoSwitchLastAttemptAtMs < GEO_SWITCH_COOLDOWN_MS) {
                return;
            }

            if (nowMs - lastChannelSwitchRequestAtMs < CHANNEL_SWITCH_REQUEST_THROTTLE_MS) {
                return;
            }

            geoSwitchInFlight = true;
            geoSwitchTargetGroupId = targetGroupId;
            // The attempt timestamps are set before the send and are not reset on failure, so
            // failed attempts still count against both cooldowns.
            geoSwitchLastAttemptAtMs = nowMs;
            geoSwitchLastAttemptGroupId = targetGroupId;
            lastChannelSwitchRequestAtMs = nowMs;
            // Example id "ch-42-15000" for user 42 at t=15000; the ack must echo it exactly.
            requestId = "ch-" + currentUser.getId() + "-" + nowMs;
            pendingChannelSwitchRequestId = requestId;
            pendingChannelSwitchReason = reason;
            pendingManualLeaveFencedGroupId = manualLeaveFencedGroupId > 0 ? manualLeaveFencedGroupId : -1;
            // The timeout is armed while the lock is still held, so an ack can never see a pending
            // request without a timeout to cancel.
            scheduleChannelSwitchTimeoutLocked(requestId);
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", requestId);
            payload.put("targetGroupId", targetGroupId);
            payload.put("reason", reason);
            payload.put("clientUtcMs", nowMs);
            payload.put("lat", lat);
            payload.put("lng", lng);
            // A non-positive accuracy is left out of the payload.
            if (accuracyMeters > 0f) {
                payload.put("accuracyMeters", accuracyMeters);
            }
        } catch (JSONException ignored) {
            // Clearing releases the in-flight flag, so later requests are not blocked until the
            // timeout fires.
            synchronized (this) {
                clearPendingChannelSwitchLocked();
            }
            return;
        }

        if (!host.sendRelayEvent("channel_switch", payload)) {
            synchronized (this) {
                clearPendingChannelSwitchLocked();
            }
            // Only manual joins report a failed send to the user; other switches fail silently.
            if ("MANUAL_JOIN".equals(reason)) {
                host.makeToast(context.getString(R.string.geo_switch_failed));
            }
        }
    }

    void onChannelSwitchAck(
        String requestId,
        String status,
        int activeChannelId,
        int mainChannelId,
        String code,
        long retryAfterMs,
        float lastKnownLocationAccuracyMeters
    ) {
        Log.d(TAG,
            "channel_switch_ack requestId=" + requestId
                + " status=" + status
                + " activeChannelId=" + activeChannelId
                + " mainChannelId=" + mainChannelId
                + " code=" + code
                + " retryAfterMs=" + retryAfterMs);

        final boolean requestMatches;
        final String pendingReason;
        final int pendingTargetGroupId;
        final int pendingLeaveFencedGroupId;
        // The pending values are copied before clearing resets them, because the outcome handlers
        // below still need them.
        synchronized (this) {
            requestMatches = !pendingChannelSwitchRequestId.isEmpty()
                && pendingChannelSwitchRequestId.equals(requestId);
            pendingTargetGroupId = geoSwitchTargetGroupId;
            pendingReason = pendingChannelSwitchReason;
            pendingLeaveFencedGroupId = pendingManualLeaveFencedGroupId;

            if (requestMatches && "pending".equals(status)) {
                // A "pending" ack extends the wait: the timeout restarts for another full period
                // from this ack.
                geoSwitchInFlight = true;
                scheduleChannelSwitchTimeoutLocked(requestId);
            }

            if (requestMatches && ("switched".equals(status) || "denied".equals(status))) {
                clearPendingChannelSwitchLocked();
            }
        }

        // Acks for an unknown, superseded, timed-out or reset request change nothing.
        if (!requestMatches) {
            return;
        }

        if ("switched".equals(status)) {
            applySwitchedOutcome(
                activeChannelId,
                mainChannelId,
                pendingReason,
                pendingLeaveFencedGroupId,
                retryAfterMs,
                lastKnownLocationAccuracyMeters
            );
            return;
        }

        if ("pending".equals(status)) {
            return;
        }

        // A status other than switched, pending or denied applies nothing, and the pending request
        // stays until the timeout.
        if ("denied".equals(status)) {
            applyDeniedOutcome(code, retryAfterMs, pendingReason, pendingTargetGroupId, pendingLeaveFencedGroupId);
        }
    }

    void reset() {
        synchronized (this) {
            clearPendingChannelSwitchLocked();
        }
    }

    private void applySwitchedOutcome(
        int activeChannelId,
        int mainChannelId,
        String pendingReason,
        int pendingLeaveFencedGroupId,
        long retryAfterMs,
        float lastKnownLocationAccuracyMeters
    ) {
        if (mainChannelId > 0) {
            host.setMainChannelId(mainChannelId);
        }

        // Falls back from the acked active id to the main id, then to the current channel.
        // Example: active 0 with main 5 gives 5.
        int nextActiveChannelId = activeChannelId > 0
            ? activeChannelId
            : (mainChannelId > 0 ? mainChannelId : host.getActiveChannelId());
        host.setActiveChannelId(nextActiveChannelId);
        host.clearManualJoinCooldown(nextActiveChannelId);
        if ("MANUAL_JOIN".equals(pendingReason)
            && pendingLeaveFencedGroupId > 0
            && retryAfterMs > 0L) {
            // Locks rejoining the group just left until now + retryAfterMs.
            host.putManualJoinCooldown(pendingLeaveFencedGroupId, clock.now() + retryAfterMs);
        }

        // After the channel changes: reset media state, force a fresh UDP bind token, re-evaluate
        // routing if a location is known, then refresh media authentication.
        host.resetMediaStateForActiveChannelChange("channel_switch_switched");
        host.requestUdpBindToken(true, "channel_switch_switched");
        if (host.hasLatestLocation()) {
            host.evaluateGeoRoutingForLatestLocation(lastKnownLocationAccuracyMeters, clock.now());
        }
        host.refreshMediaAuthenticationStatus();
    }

    private void applyDeniedOutcome(
        String code,
        long retryAfterMs,
        String pendingReason,
        int pendingTargetGroupId,
        int pendingLeaveFencedGroupId
    ) {
        if ("rate_limited".equals(code)) {
            // Integer division rounds down, with a floor of 1: 2500 ms shows 2 s, while 400 ms or
            // 0 shows 1 s.
            long retrySeconds = Math.max(1L, retryAfterMs / 1_000L);
            host.makeToast(context.getString(R.string.geo_switch_rate_limited, retrySeconds));
            if ("MANUAL_JOIN".equals(pendingReason)
                && pendingTargetGroupId > 0
                && retryAfterMs > 0L) {
                long unlockAtMs = clock.now() + retryAfterMs;
                host.putManualJoinCooldown(pendingTargetGroupId, unlockAtMs);
                // The manual join prompt is shown again with the unlock time only if the target is
                // not already the active channel.
                if (pendingTargetGroupId != host.getActiveChannelId()) {
                    host.showManualJoinPrompt(pendingTargetGroupId, unlockAtMs);
                }
            }
            return;
        }

        if ("not_allowed".equals(code)) {
            host.makeToast(context.getString(R.string.geo_switch_not_allowed));
            return;
        }

        if ("target_not_active".equals(code)) {
            host.makeToast(context.getString(R.string.geo_switch_target_not_active));
            // Only a manual join that was leaving a fenced group asks the relay for a runtime
            // sync.
            if ("MANUAL_JOIN".equals(pendingReason)
                && pendingLeaveFencedGroupId > 0) {
                requestRuntimeSyncFromRelay("leave_target_not_active");
            }
            return;
        }

        // Any other code, including null, gets the generic failure message.
        host.makeToast(context.getString(R.string.geo_switch_failed));
    }

    private void requestRuntimeSyncFromRelay(String reason) {
        long nowMs = clock.now();
        // The cooldown timestamp is set only after a successful send, so a failed send may be
        // retried at once. This field is used outside the lock.
        if (nowMs - lastRuntimeSyncRequestAtMs < RUNTIME_SYNC_REQUEST_COOLDOWN_MS) {
            return;
        }

        user currentUser = host.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", "runtime-sync-" + currentUser.getId() + "-" + nowMs);
            payload.put("reason", reason);
            payload.put("clientUtcMs", nowMs);
        } catch (JSONException ignored) {
            return;
        }

        if (host.sendRelayEvent("runtime_sync", payload)) {
            lastRuntimeSyncRequestAtMs = nowMs;
            Log.d(TAG, "requested runtime sync reason=" + reason);
        }
    }

    /**
     * Callers must hold the lock. The captured requestId lets the runnable ignore a firing that
     * belongs to a request already replaced.
     */
    private void scheduleChannelSwitchTimeoutLocked(String requestId) {
        if (pendingChannelSwitchTimeoutRunnable != null) {
            scheduler.removeCallbacks(pendingChannelSwitchTimeoutRunnable);
        }

        pendingChannelSwitchTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (GeoRoutingChannelSwitchLifecycle.this) {
                    // Guards against a timeout that still fires after a newer request or a clear
                    // has replaced this one.
                    if (!requestId.equals(pendingChannelSwitchRequestId)) {
                        return;
                    }
                    clearPendingChannelSwitchLocked();
                }

                Log.w(TAG, "channel switch request timed out requestId=" + requestId);
            }
        };
        scheduler.postDelayed(pendingChannelSwitchTimeoutRunnable, CHANNEL_SWITCH_ACK_TIMEOUT_MS);
    }

    /**
     * Callers must hold the lock. The attempt timestamps are left untouched, so the throttle and
     * the per-target cooldown survive a clear.
     */
    private void clearPendingChannelSwitchLocked() {
        if (pendingChannelSwitchTimeoutRunnable != null) {
            scheduler.removeCallbacks(pendingChannelSwitchTimeoutRunnable);
            pendingChannelSwitchTimeoutRunnable = null;
        }
        geoSwitchInFlight = false;
        geoSwitchTargetGroupId = -1;
        pendingChannelSwitchRequestId = "";
        pendingChannelSwitchReason = "";
        pendingManualLeaveFencedGroupId = -1;
    }
}
