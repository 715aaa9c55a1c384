/*
 * Routes geo-fence routing between three collaborators that share one Callbacks host: a decision
 * orchestrator, a prompt controller and a channel switch lifecycle. Each location fix goes to the
 * orchestrator. The orchestrator shows or clears prompts through the prompt controller and asks
 * the lifecycle for channel switches, passing along the fix's coordinates and accuracy. Prompt
 * answers and switch acks come back through this class, and the lifecycle calls back into the
 * orchestrator for manual-join cooldowns and re-evaluation. A main-looper heartbeat drives the
 * orchestrator only while its settings refresh reports that routing is enabled.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

import org.json.JSONObject;

/**
 * Coordinates geo-fence decisions, channel switch requests and main group changes.
 */
final class GeoRoutingCoordinator {
    /**
     * Delay between heartbeat runs. The next run is posted only after the current one ends, so the
     * real period is 3000 ms plus the time each run takes.
     */
    private static final long GEO_ROUTING_HEARTBEAT_MS = 3000L;

    /**
     * The host's state and actions. This class keeps no channel or location state of its own, so
     * every collaborator reads the active and main channel ids through these same calls and sees
     * the same values.
     */
    interface Callbacks {
        serviceSettings getServiceSettings();
        user getCurrentUser();
        int getActiveChannelId();
        void setActiveChannelId(int channelId);
        int getMainChannelId();
        void setMainChannelId(int channelId);
        boolean isCircleGeoGroup(int groupId);
        int resolveBestAnyZoneGroupId();
        boolean hasLatestLocation();
        double latestLat();
        double latestLng();
        boolean isAppInBackground();
        void makeToast(String text);
        boolean sendRelayEvent(String event, JSONObject payload);
        void resetMediaStateForActiveChannelChange(String reason);
        void requestUdpBindToken(boolean force, String reason);
        void refreshMediaAuthenticationStatus();
        void updateFloatingWidgetVisibility();
    }

    private final Callbacks callbacks;
    private final GeoRoutingPromptController geoPromptController;
    private final GeoRoutingChannelSwitchLifecycle channelSwitchLifecycle;
    private final GeoRoutingDecisionOrchestrator geoRoutingDecisionOrchestrator;
    /**
     * Bound to the main looper, so heartbeat runs happen on the main thread whichever thread
     * starts or stops them.
     */
    private final Handler geoRoutingHeartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one post starts a chain that continues until
     * removeCallbacks drops the pending post.
     */
    private final Runnable geoRoutingHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            runGeoRoutingHeartbeat();
            geoRoutingHeartbeatHandler.postDelayed(this, GEO_ROUTING_HEARTBEAT_MS);
        }
    };

    /**
     * The adapters below look up the collaborator fields only when they are called. They may refer
     * to collaborators built later in this constructor, but none of them can be used before the
     * constructor returns.
     */
    GeoRoutingCoordinator(Context context, LocalBroadcastManager localBroadcastManager, Callbacks callbacks) {
        this.callbacks = callbacks;
        // Besides passing host state through, this routes the user's answers to a prompt back into
        // the orchestrator. It also takes the manual-join unlock time from the orchestrator's
        // cooldown records.
        this.geoPromptController = new GeoRoutingPromptController(context, localBroadcastManager, new GeoRoutingPromptController.Host() {
            @Override
            public serviceSettings getServiceSettings() {
                return callbacks.getServiceSettings();
            }

            @Override
            public int getActiveChannelId() {
                return callbacks.getActiveChannelId();
            }

            @Override
            public boolean isAppInBackground() {
                return callbacks.isAppInBackground();
            }

            @Override
            public void updateFloatingWidgetVisibility() {
                callbacks.updateFloatingWidgetVisibility();
            }

            @Override
            public long resolveManualJoinUnlockAtMs(int groupId, long nowMs) {
                return GeoRoutingCoordinator.this.resolveManualJoinUnlockAtMs(groupId, nowMs);
            }

            @Override
            public void onGeoPromptJoinRequested(int targetGroupId) {
                GeoRoutingCoordinator.this.onGeoPromptJoinRequested(targetGroupId);
            }

            @Override
            public void onGeoPromptDeclineRequested(int targetGroupId) {
                GeoRoutingCoordinator.this.onGeoPromptDeclineRequested(targetGroupId);
            }

            @Override
            public void onGeoPromptLeaveMainRequested(int fencedGroupId, int mainGroupId) {
                GeoRoutingCoordinator.this.onGeoPromptLeaveMainRequested(fencedGroupId, mainGroupId);
            }
        });
        // The lifecycle reads and sets the active and main channel ids through the host. It
        // records or clears manual-join cooldowns in the orchestrator and can ask the orchestrator
        // to re-run routing for the latest location.
        this.channelSwitchLifecycle = new GeoRoutingChannelSwitchLifecycle(context, new GeoRoutingChannelSwitchLifecycle.Host() {
            @Override
            public user getCurrentUser() {
                return callbacks.getCurrentUser();
            }

            @Override
            public int getActiveChannelId() {
                return callbacks.getActiveChannelId();
            }

            @Override
            public void setActiveChannelId(int channelId) {
                callbacks.setActiveChannelId(channelId);
            }

            @Override
            public void setMainChannelId(int channelId) {
                callbacks.setMainChannelId(channelId);
            }

            @Override
            public boolean hasLatestLocation() {
                return callbacks.hasLatestLocation();
            }

            @Override
            public void clearManualJoinCooldown(int groupId) {
                GeoRoutingCoordinator.this.clearManualJoinCooldown(groupId);
            }

            @Override
            public void putManualJoinCooldown(int groupId, long unlockAtMs) {
                GeoRoutingCoordinator.this.putManualJoinCooldown(groupId, unlockAtMs);
            }

            @Override
            public void showManualJoinPrompt(int groupId, long unlockAtMs) {
                GeoRoutingCoordinator.this.showManualJoinPrompt(groupId, unlockAtMs);
            }

            @Override
            public void evaluateGeoRoutingForLatestLocation(float accuracyMeters, long nowMs) {
                GeoRoutingCoordinator.this.evaluateGeoRoutingForLatestLocation(accuracyMeters, nowMs);
            }

            @Override
            public void resetMediaStateForActiveChannelChange(String reason) {
                callbacks.resetMediaStateForActiveChannelChange(reason);
            }

            @Override
            public void requestUdpBindToken(boolean force, String reason) {
                callbacks.requestUdpBindToken(force, reason);
            }

            @Override
            public void refreshMediaAuthenticationStatus() {
                callbacks.refreshMediaAuthenticationStatus();
            }

            @Override
            public void makeToast(String text) {
                callbacks.makeToast(text);
            }

            @Override
            public boolean sendRelayEvent(String event, JSONObject payload) {
                return callbacks.sendRelayEvent(event, payload);
            }
        });
        // The orchestrator receives three adapters: host state, a presenter backed by the prompt
        // controller, and a requester that forwards switch requests to the lifecycle.
        this.geoRoutingDecisionOrchestrator = new GeoRoutingDecisionOrchestrator(context, new GeoRoutingDecisionOrchestrator.Host() {
            @Override
            public serviceSettings getServiceSettings() {
                return callbacks.getServiceSettings();
            }

            @Override
            public user getCurrentUser() {
                return callbacks.getCurrentUser();
            }

            @Override
            public int getActiveChannelId() {
                return callbacks.getActiveChannelId();
            }

            @Override
            public int getMainChannelId() {
                return callbacks.getMainChannelId();
            }

            @Override
            public void setMainChannelId(int channelId) {
                callbacks.setMainChannelId(channelId);
            }

            @Override
            public boolean isCircleGeoGroup(int groupId) {
                return callbacks.isCircleGeoGroup(groupId);
            }

            @Override
            public int resolveBestAnyZoneGroupId() {
                return callbacks.resolveBestAnyZoneGroupId();
            }

            @Override
            public boolean hasLatestLocation() {
                return callbacks.hasLatestLocation();
            }

            @Override
            public double latestLat() {
                return callbacks.latestLat();
            }

            @Override
            public double latestLng() {
                return callbacks.latestLng();
            }

            @Override
            public void makeToast(String text) {
                callbacks.makeToast(text);
            }
        }, new GeoRoutingDecisionOrchestrator.PromptPresenter() {
            @Override
            public int getActiveGroupId() {
                return geoPromptController.getActiveGroupId();
            }

            @Override
            public String getActiveMode() {
                return geoPromptController.getActiveMode();
            }

            @Override
            public void showPrompt(int targetGroupId, String promptMode, int mainGroupId, long explicitJoinUnlockAtMs) {
                geoPromptController.showPrompt(targetGroupId, promptMode, mainGroupId, explicitJoinUnlockAtMs);
            }

            @Override
            public void clearPrompt() {
                geoPromptController.clearPrompt();
            }
        }, new GeoRoutingDecisionOrchestrator.ChannelSwitchRequester() {
            @Override
            public void requestChannelSwitch(int targetGroupId, String reason, double lat, double lng, float accuracyMeters, int manualLeaveFencedGroupId) {
                channelSwitchLifecycle.requestChannelSwitch(targetGroupId, reason, lat, lng, accuracyMeters, manualLeaveFencedGroupId);
            }
        });
    }

    /**
     * Starts the heartbeat when the refresh returns true and stops it otherwise. Because start
     * first removes any pending run, two refreshes in a row that both return true still leave one
     * chain, whose first run comes 3000 ms after the second refresh.
     */
    void refreshGeoRoutingEngineFromSettings() {
        if (geoRoutingDecisionOrchestrator.refreshGeoRoutingEngineFromSettings()) {
            startGeoRoutingHeartbeat();
        } else {
            stopGeoRoutingHeartbeat();
        }
    }

    /**
     * Passes the fix to the orchestrator. Any prompt or switch request that follows comes through
     * the adapters built in the constructor.
     */
    void onLocationObserved(double lat, double lng, float accuracyMeters, long observedWallMs) {
        geoRoutingDecisionOrchestrator.onLocationObserved(lat, lng, accuracyMeters, observedWallMs);
    }

    /**
     * Public so that host code and the prompt adapter share one entry point into the orchestrator.
     */
    public void onGeoPromptJoinRequested(int targetGroupId) {
        geoRoutingDecisionOrchestrator.onGeoPromptJoinRequested(targetGroupId);
    }

    public void onGeoPromptDeclineRequested(int targetGroupId) {
        geoRoutingDecisionOrchestrator.onGeoPromptDeclineRequested(targetGroupId);
    }

    public void onGeoPromptLeaveMainRequested(int fencedGroupId, int mainGroupId) {
        geoRoutingDecisionOrchestrator.onGeoPromptLeaveMainRequested(fencedGroupId, mainGroupId);
    }

    /**
     * Lets the prompt controller adjust how an open prompt is shown when the app moves between
     * foreground and background.
     */
    void syncPromptPresentationAfterAppVisibilityChange() {
        geoPromptController.syncPromptPresentationAfterAppVisibilityChange();
    }

    /**
     * Returns the prompt controller's result, which tells the caller whether the controller
     * handled the intent.
     */
    boolean handleServiceActionIntent(Intent intent) {
        return geoPromptController.handleServiceActionIntent(intent);
    }

    void clearGeoPrompt() {
        geoPromptController.clearPrompt();
    }

    /**
     * The lifecycle keeps no location of its own. The accuracy it gets here is the orchestrator's
     * last known value, read at the moment the ack arrives.
     */
    void onChannelSwitchAck(String requestId, String status, int activeChannelId, int mainChannelId, String code, long retryAfterMs) {
        channelSwitchLifecycle.onChannelSwitchAck(requestId, status, activeChannelId, mainChannelId, code, retryAfterMs, geoRoutingDecisionOrchestrator.getLastKnownLocationAccuracyMeters());
    }

    /**
     * Clears the prompt and stops the heartbeat before resetting the orchestrator, so no queued
     * heartbeat runs against reset state. The switch state is reset last.
     */
    void onDestroy() {
        clearGeoPrompt();
        stopGeoRoutingHeartbeat();
        geoRoutingDecisionOrchestrator.reset();
        resetChannelSwitchState();
    }

    /**
     * Also exposed separately, so the host can drop in-flight switch tracking without clearing
     * prompts, the heartbeat or orchestrator state.
     */
    void resetChannelSwitchState() {
        channelSwitchLifecycle.reset();
    }

    private void startGeoRoutingHeartbeat() {
        // Removing any pending run before posting keeps a single heartbeat chain and restarts its
        // 3000 ms delay.
        geoRoutingHeartbeatHandler.removeCallbacks(geoRoutingHeartbeatRunnable);
        geoRoutingHeartbeatHandler.postDelayed(geoRoutingHeartbeatRunnable, GEO_ROUTING_HEARTBEAT_MS);
    }

    private void stopGeoRoutingHeartbeat() {
        geoRoutingHeartbeatHandler.removeCallbacks(geoRoutingHeartbeatRunnable);
    }

    /**
     * Called on the main thread by the runnable, just before it posts the next run.
     */
    private void runGeoRoutingHeartbeat() {
        geoRoutingDecisionOrchestrator.runGeoRoutingHeartbeat();
    }

    /**
     * The manual-join cooldowns are stored in the orchestrator. These private delegates let the
     * prompt and lifecycle adapters reach them without a direct reference to the orchestrator.
     */
    private long resolveManualJoinUnlockAtMs(int groupId, long nowMs) {
        return geoRoutingDecisionOrchestrator.resolveManualJoinUnlockAtMs(groupId, nowMs);
    }

    private void clearManualJoinCooldown(int groupId) {
        geoRoutingDecisionOrchestrator.clearManualJoinCooldown(groupId);
    }

    private void putManualJoinCooldown(int groupId, long unlockAtMs) {
        geoRoutingDecisionOrchestrator.putManualJoinCooldown(groupId, unlockAtMs);
    }

    /**
     * Lets the lifecycle ask the orchestrator to show a manual-join prompt for a group, with the
     * given unlock time.
     */
    private void showManualJoinPrompt(int groupId, long unlockAtMs) {
        geoRoutingDecisionOrchestrator.showManualJoinPrompt(groupId, unlockAtMs);
    }

    /**
     * Lets the lifecycle ask the orchestrator to evaluate routing again for the latest stored
     * location, using the accuracy and time it passes in.
     */
    private void evaluateGeoRoutingForLatestLocation(float accuracyMeters, long nowMs) {
        geoRoutingDecisionOrchestrator.evaluateGeoRoutingForLatestLocation(accuracyMeters, nowMs);
    }
}
