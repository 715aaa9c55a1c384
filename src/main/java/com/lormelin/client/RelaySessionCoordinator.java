/*
 * Coordinates one relay session on top of a transport lifecycle controller and a runtime snapshot
 * applier. Transport, media and snapshot events are forwarded to those two objects, while this
 * class tracks one pending relay logout and one pending manual-logout audit, each with its own
 * timeout. It also drives two persistent outboxes, client audit events and offline locations,
 * which flush in batches while TCP, the current user and the internet are available. Each outbox
 * keeps at most one batch in flight until an ack or ack timeout releases it, and a retry tick
 * keeps flushing while entries remain. Token refresh is scheduled ahead of expiry and runs on a
 * worker thread. Hard logout sets a flag that stops refreshes, notifies the relay, then wipes
 * preferences and terminates the service.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.MediaCryptoState;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created once per service; every handler below runs on the main looper, so timeouts, retries and
 * refresh completions run one at a time on the main thread, while callers on other threads go
 * through the lock objects.
 */
final class RelaySessionCoordinator {
    /**
     * A sent batch with no ack after 4 s goes back to its outbox as a retry, and the next flush
     * attempt follows one 2 s tick later.
     */
    private static final long CLIENT_AUDIT_ACK_TIMEOUT_MS = 4000L;
    private static final long CLIENT_AUDIT_RETRY_TICK_MS = 2000L;
    private static final long OFFLINE_LOCATION_ACK_TIMEOUT_MS = 4000L;
    private static final long OFFLINE_LOCATION_RETRY_TICK_MS = 2000L;
    /**
     * Upper bound on entries per flush: 20 audit events in one JSON batch, 64 locations in one
     * binary frame.
     */
    private static final int CLIENT_AUDIT_BATCH_SIZE = 20;
    private static final int OFFLINE_LOCATION_BATCH_SIZE = 64;

    /**
     * Values sent as the "reason" field of the relay logout payload; MANUAL is used when the given
     * reason is null or blank.
     */
    private static final String LOGOUT_REASON_MANUAL = "MANUAL";
    private static final String LOGOUT_REASON_AUTH_FAILURE = "AUTH_FAILURE";
    private static final String LOGOUT_REASON_LOCAL_SESSION_INVALID = "LOCAL_SESSION_INVALID";
    /**
     * Hard logout waits at most 1.5 s for the relay's logout ack before wiping local state; the
     * 1000 ms floor in requestRelayLogout leaves this value unchanged.
     */
    private static final long HARD_LOGOUT_RELAY_NOTIFY_TIMEOUT_MS = 1500L;
    /**
     * Delay before another attempt after any refresh result other than REFRESHED.
     */
    private static final long SESSION_REFRESH_RETRY_MS = 30_000L;

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final RelayTransportLifecycleController transportLifecycleController;
    private final RelayRuntimeSnapshotApplier runtimeSnapshotApplier;
    /**
     * Separate handlers let each flow remove its own callbacks; finalizeHardLogout clears every
     * message on sessionRefreshHandler without touching the outbox handlers.
     */
    private final Handler logoutResultHandler = new Handler(Looper.getMainLooper());
    private final Handler clientAuditHandler = new Handler(Looper.getMainLooper());
    private final Handler offlineLocationHandler = new Handler(Looper.getMainLooper());
    private final Handler sessionRefreshHandler = new Handler(Looper.getMainLooper());
    private final ClientAuditOutbox clientAuditOutbox;
    private final OfflineLocationOutbox offlineLocationOutbox;
    private final MobileSessionRefresher.LoginClient sessionRefreshLoginClient;
    /**
     * Each lock guards only its own group of pending fields; when two are held at once,
     * clientAuditLock is taken before manualLogoutAuditLock, and that order must stay the same
     * everywhere.
     */
    private final Object logoutRequestLock = new Object();
    private final Object manualLogoutAuditLock = new Object();
    private final Object clientAuditLock = new Object();
    private final Object offlineLocationLock = new Object();
    private final Object sessionRefreshLock = new Object();
    /**
     * These three are set and cleared together under logoutRequestLock; a non-null callback means
     * a relay logout is awaiting its ack or timeout.
     */
    private PTT_Service.RelayLogoutCallback pendingRelayLogoutCallback;
    private String pendingRelayLogoutRequestId;
    private Runnable pendingRelayLogoutTimeout;
    /**
     * Same pattern for the manual logout audit; the event id is also the id of the audit entry in
     * the outbox, which lets batch acks and failures resolve it.
     */
    private PTT_Service.RelayLogoutCallback pendingManualLogoutAuditCallback;
    private String pendingManualLogoutAuditEventId;
    private Runnable pendingManualLogoutAuditTimeout;
    /**
     * Describe the single unacked audit batch; the ids are copied out before the flag is cleared
     * so they can be acked or retried.
     */
    private boolean clientAuditInFlight;
    private ArrayList<String> inFlightClientAuditIds = new ArrayList<>();
    private Runnable pendingClientAuditAckTimeout;
    private boolean offlineLocationInFlight;
    private ArrayList<String> inFlightOfflineLocationIds = new ArrayList<>();
    private Runnable pendingOfflineLocationAckTimeout;
    /**
     * Holds the currently scheduled refresh check; the runnable compares itself to this field so a
     * replaced or cancelled check does nothing if it still runs.
     */
    private Runnable pendingSessionRefreshCheck;
    /**
     * Volatile because the anonymous providers and other threads read it without a lock; once set
     * it makes refresh and the providers treat the session as being torn down.
     */
    private volatile boolean hardLogoutInProgress;
    private volatile boolean sessionRefreshInFlight;

    /**
     * Fixed runnable instances, so removeCallbacks followed by postDelayed in the schedule helpers
     * leaves at most one pending retry per outbox.
     */
    private final Runnable clientAuditRetryRunnable = new Runnable() {
        @Override
        public void run() {
            flushClientAuditOutboxIfReady();
        }
    };
    private final Runnable offlineLocationRetryRunnable = new Runnable() {
        @Override
        public void run() {
            flushOfflineLocationOutboxIfReady();
        }
    };

    /**
     * Uses the service's own runtime state and the HTTP login client.
     */
    RelaySessionCoordinator(PTT_Service service) {
        this(service, service.runtimeState());
    }

    RelaySessionCoordinator(PTT_Service service, PTTServiceRuntimeState runtimeState) {
        this(service, runtimeState, new MobileSessionRefresher.HttpLoginClient());
    }

    /**
     * The login client is a parameter so refresh can run against another implementation; both
     * outboxes are built on the application context rather than the service.
     */
    RelaySessionCoordinator(PTT_Service service, PTTServiceRuntimeState runtimeState,
                            MobileSessionRefresher.LoginClient sessionRefreshLoginClient) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.clientAuditOutbox = new ClientAuditOutbox(service.getApplicationContext());
        this.offlineLocationOutbox = new OfflineLocationOutbox(service.getApplicationContext());
        this.sessionRefreshLoginClient = sessionRefreshLoginClient;
        // The provider reads the field on each call, so the controller sees hardLogoutInProgress
        // as soon as executeHardLogout sets it.
        this.transportLifecycleController = new RelayTransportLifecycleController(
                service,
                runtimeState,
                new RelayTransportLifecycleController.HardLogoutStateProvider() {
                    @Override
                    public boolean isHardLogoutInProgress() {
                        return hardLogoutInProgress;
                    }
                });
        this.runtimeSnapshotApplier = new RelayRuntimeSnapshotApplier(
                service,
                runtimeState,
                new RelayRuntimeSnapshotApplier.HardLogoutStateProvider() {
                    @Override
                    public boolean isHardLogoutInProgress() {
                        return hardLogoutInProgress;
                    }
                },
                new RelayRuntimeSnapshotApplier.UdpBindTokenRequester() {
                    @Override
                    public void requestUdpBindToken(boolean force, String recoveryReason) {
                        RelaySessionCoordinator.this.requestUdpBindToken(force, recoveryReason);
                    }
                });
    }

    MediaCryptoState getMediaCryptoState() {
        return transportLifecycleController.getMediaCryptoState();
    }

    void teardown() {
        transportLifecycleController.teardown();
    }

    /**
     * Only a real change to connected pushes the current location and flushes offline locations,
     * because that flush also requires UDP to be connected.
     */
    boolean onUdpConnectionStatusUpdate(boolean connected) {
        boolean changed = transportLifecycleController.onUdpConnectionStatusUpdate(connected);
        if (changed && connected) {
            service.userWsStateReporter().sendCurrentLocationSnapshotIfAvailable();
            flushOfflineLocationOutboxIfReady();
        }
        return changed;
    }

    /**
     * Returns early when the state is unchanged, so duplicate disconnect reports do not fail or
     * requeue anything twice.
     */
    boolean onTcpConnectionUpdate(boolean connected) {
        if (runtimeState.isTcpConnected() == connected) {
            return false;
        }
        // Pending logout and audit callbacks fail with relay_disconnected and in-flight batches
        // are marked for retry before the controller records the change, since their acks can no
        // longer arrive on this link.
        if (!connected) {
            completePendingRelayLogout(null, false, "relay_disconnected");
            completePendingManualLogoutAudit(null, false, "relay_disconnected");
            clearPendingClientAuditState(true);
            clearPendingOfflineLocationState(true);
            service.updateDispatchStatus(false);
        }
        boolean changed = transportLifecycleController.onTcpConnectionUpdate(connected);
        // After a reconnect, due entries from both outboxes are sent without waiting for a retry
        // tick.
        if (changed && connected) {
            flushClientAuditOutboxIfReady();
            flushOfflineLocationOutboxIfReady();
        }
        return changed;
    }

    /**
     * Records a LOGOUT_REQUESTED audit in the outbox first, so it is kept for a later flush even
     * when the relay is down; the callback completes when a batch holding the event is acked,
     * fails or times out.
     */
    void requestManualLogoutAudit(String requestId, long timeoutMs, PTT_Service.RelayLogoutCallback callback) {
        if (callback == null) {
            return;
        }
        // A blank id falls back to a generated one, for example "logout-42-" followed by the
        // current millis for user 42, or user 0 when no user context is found.
        String eventId = requestId == null ? "" : requestId.trim();
        if (eventId.isEmpty()) {
            user contextUser = resolveBestEffortUserContext();
            int userId = contextUser == null ? 0 : Math.max(0, contextUser.getId());
            eventId = "logout-" + userId + "-" + System.currentTimeMillis();
        }
        // This early check keeps a second request from adding another audit entry; the check is
        // repeated below because the lock is released while enqueueing.
        synchronized (manualLogoutAuditLock) {
            if (pendingManualLogoutAuditCallback != null) {
                callback.onResult(false, "logout_in_progress");
                return;
            }
        }
        // Fails when no cached user has both a positive id and a positive group id, or when the
        // outbox refuses the entry.
        if (!enqueueManualLogoutAudit(eventId)) {
            callback.onResult(false, "missing_cached_session");
            return;
        }
        // The event stays queued in the outbox here; only the callback reports that it could not
        // be sent now.
        if (service.TCPSocket == null
                || !runtimeState.isTcpConnected()
                || runtimeState.getCurrentUser() == null) {
            callback.onResult(false, "relay_not_connected");
            return;
        }

        final String auditEventId = eventId;
        // Timeouts below one second are raised, so 200 ms becomes 1000 ms.
        final long effectiveTimeoutMs = Math.max(1000L, timeoutMs);
        synchronized (manualLogoutAuditLock) {
            if (pendingManualLogoutAuditCallback != null) {
                callback.onResult(false, "logout_in_progress");
                return;
            }
            pendingManualLogoutAuditCallback = callback;
            pendingManualLogoutAuditEventId = auditEventId;
            // The timeout carries its own event id, so it cannot complete a later audit request.
            pendingManualLogoutAuditTimeout = () -> completePendingManualLogoutAudit(auditEventId, false, "timeout");
            clientAuditHandler.postDelayed(pendingManualLogoutAuditTimeout, effectiveTimeoutMs);
        }
        // Sending happens through the normal batch flush, and the ack path resolves the callback.
        flushClientAuditOutboxIfReady();
    }

    /**
     * Registers the pending callback before sending, so a fast ack finds it; every failure path
     * completes the callback right away instead of waiting for the timeout.
     */
    private void requestRelayLogout(String reason, String requestId, long timeoutMs,
                                    PTT_Service.RelayLogoutCallback callback) {
        if (callback == null) {
            return;
        }
        if (service.TCPSocket == null
                || !runtimeState.isTcpConnected()
                || runtimeState.getCurrentUser() == null) {
            callback.onResult(false, "relay_not_connected");
            return;
        }

        // A blank request id becomes "logout-<user id>-<millis>"; the current user is known to be
        // non-null because of the check above.
        final String effectiveRequestId = requestId == null || requestId.trim().isEmpty()
                ? "logout-" + runtimeState.getCurrentUser().getId() + "-" + System.currentTimeMillis()
                : requestId.trim();
        final long effectiveTimeoutMs = Math.max(1000L, timeoutMs);
        synchronized (logoutRequestLock) {
            if (pendingRelayLogoutCallback != null) {
                callback.onResult(false, "logout_in_progress");
                return;
            }
            pendingRelayLogoutCallback = callback;
            pendingRelayLogoutRequestId = effectiveRequestId;
            pendingRelayLogoutTimeout = () -> completePendingRelayLogout(effectiveRequestId, false, "timeout");
            logoutResultHandler.postDelayed(pendingRelayLogoutTimeout, effectiveTimeoutMs);
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", effectiveRequestId);
            payload.put("reason", reason == null || reason.trim().isEmpty() ? LOGOUT_REASON_MANUAL : reason);
        } catch (JSONException e) {
            completePendingRelayLogout(effectiveRequestId, false, "serialization_failed");
            return;
        }

        // sendEvent returning false fails the request at once with send_failed.
        if (!service.TCPSocket.sendEvent("logout", new Object[]{payload})) {
            completePendingRelayLogout(effectiveRequestId, false, "send_failed");
        }
    }

    /**
     * A null event id matches whatever is pending, while a non-null id must equal the pending one,
     * so stale timeouts and acks for older ids are ignored.
     */
    private void completePendingManualLogoutAudit(String eventId, boolean success, String errorMessage) {
        PTT_Service.RelayLogoutCallback callback;
        synchronized (manualLogoutAuditLock) {
            if (pendingManualLogoutAuditCallback == null) {
                return;
            }
            if (eventId != null
                    && pendingManualLogoutAuditEventId != null
                    && !pendingManualLogoutAuditEventId.equals(eventId)) {
                return;
            }
            callback = pendingManualLogoutAuditCallback;
            if (pendingManualLogoutAuditTimeout != null) {
                clientAuditHandler.removeCallbacks(pendingManualLogoutAuditTimeout);
            }
            pendingManualLogoutAuditCallback = null;
            pendingManualLogoutAuditEventId = null;
            pendingManualLogoutAuditTimeout = null;
        }
        final String finalError = errorMessage == null ? "" : errorMessage;
        // The callback is posted to the main looper outside the lock, so it may start a new logout
        // request without re-entering this lock.
        logoutResultHandler.post(() -> callback.onResult(success, finalError));
    }

    /**
     * Reads the pending id under the lock and completes outside it; if another request replaces it
     * in between, the id check in completePendingManualLogoutAudit rejects the stale completion.
     */
    private void completePendingManualLogoutAuditIfIncluded(ArrayList<String> eventIds, boolean success, String errorMessage) {
        if (eventIds.isEmpty()) {
            return;
        }
        String pendingEventId;
        synchronized (manualLogoutAuditLock) {
            pendingEventId = pendingManualLogoutAuditEventId;
        }
        if (pendingEventId != null && eventIds.contains(pendingEventId)) {
            completePendingManualLogoutAudit(pendingEventId, success, errorMessage);
        }
    }

    /**
     * Same matching rules as the manual audit completion; onLogoutAck supplies the relay's request
     * id.
     */
    private void completePendingRelayLogout(String requestId, boolean success, String errorMessage) {
        PTT_Service.RelayLogoutCallback callback;
        synchronized (logoutRequestLock) {
            if (pendingRelayLogoutCallback == null) {
                return;
            }
            if (requestId != null
                    && pendingRelayLogoutRequestId != null
                    && !pendingRelayLogoutRequestId.equals(requestId)) {
                return;
            }
            callback = pendingRelayLogoutCallback;
            if (pendingRelayLogoutTimeout != null) {
                logoutResultHandler.removeCallbacks(pendingRelayLogoutTimeout);
            }
            pendingRelayLogoutCallback = null;
            pendingRelayLogoutRequestId = null;
            pendingRelayLogoutTimeout = null;
        }
        final String finalError = errorMessage == null ? "" : errorMessage;
        logoutResultHandler.post(() -> callback.onResult(success, finalError));
    }

    /**
     * Drops both pending requests and their timeouts without invoking either callback.
     */
    void clearPendingRelayLogoutState() {
        synchronized (logoutRequestLock) {
            if (pendingRelayLogoutTimeout != null) {
                logoutResultHandler.removeCallbacks(pendingRelayLogoutTimeout);
            }
            pendingRelayLogoutCallback = null;
            pendingRelayLogoutRequestId = null;
            pendingRelayLogoutTimeout = null;
        }
        synchronized (manualLogoutAuditLock) {
            if (pendingManualLogoutAuditTimeout != null) {
                clientAuditHandler.removeCallbacks(pendingManualLogoutAuditTimeout);
            }
            pendingManualLogoutAuditCallback = null;
            pendingManualLogoutAuditEventId = null;
            pendingManualLogoutAuditTimeout = null;
        }
    }

    void requestUdpBindToken(boolean force) {
        transportLifecycleController.requestUdpBindToken(force);
    }

    void requestUdpBindToken(boolean force, String reason) {
        transportLifecycleController.requestUdpBindToken(force, reason);
    }

    /**
     * The in-memory token is checked first; the cached-preferences check covers the case with no
     * current user or a token that does not need a refresh yet.
     */
    boolean shouldRefreshAuthToken() {
        user currentUser = runtimeState.getCurrentUser();
        if (currentUser != null
                && CachedSessionValidator.shouldRefreshToken(currentUser.getToken(), System.currentTimeMillis())) {
            return true;
        }
        SharedPreferences prefs = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        return MobileSessionRefresher.isCachedTokenRefreshRequired(prefs, System.currentTimeMillis());
    }

    /**
     * Each call replaces any earlier scheduled check, and an expiry of Long.MIN_VALUE means none
     * can be read, so nothing is scheduled.
     */
    void scheduleAuthTokenRefreshCheck(String reason) {
        cancelPendingSessionRefreshCheck();
        long now = System.currentTimeMillis();
        long expiresAt = CachedSessionValidator.tokenExpiresAtMs(currentAuthToken());
        if (expiresAt == Long.MIN_VALUE) {
            return;
        }
        // Refresh one hour before the token expires
        long refreshAt = expiresAt - 3600000L;
        // Example: with expiry 90 min away, refreshAt is 30 min away and the check is posted with
        // a 1800000 ms delay; with expiry 30 min away, the delay clamps to 0 and refresh starts
        // immediately.
        long delayMs = Math.max(0L, refreshAt - now);
        if (delayMs == 0L) {
            handleAuthTokenRefreshRequired(reason + "_refresh_window");
            return;
        }
        Runnable check = new Runnable() {
            @Override
            public void run() {
                // A newer schedule or a cancel has replaced this check, so it must not start a
                // refresh.
                synchronized (sessionRefreshLock) {
                    if (pendingSessionRefreshCheck != this) {
                        return;
                    }
                    pendingSessionRefreshCheck = null;
                }
                handleAuthTokenRefreshRequired(reason + "_refresh_window");
            }
        };
        // Stored before posting so the runnable finds itself as the pending check when it fires.
        synchronized (sessionRefreshLock) {
            pendingSessionRefreshCheck = check;
        }
        Log.d(service.TAG, "Scheduled mobile session refresh check in " + delayMs + "ms source=" + reason);
        sessionRefreshHandler.postDelayed(check, delayMs);
    }

    /**
     * Does nothing during hard logout; the in-flight flag, tested and set under the lock, allows
     * one refresh at a time, and a request arriving meanwhile is dropped rather than queued.
     */
    void handleAuthTokenRefreshRequired(String reason) {
        if (hardLogoutInProgress) {
            return;
        }
        cancelPendingSessionRefreshCheck();
        synchronized (sessionRefreshLock) {
            if (sessionRefreshInFlight) {
                return;
            }
            sessionRefreshInFlight = true;
        }
        Log.w(service.TAG, "Refreshing mobile session before reconnect reason=" + reason);
        // The login call runs off the main thread, and its result is posted back to
        // sessionRefreshHandler so completion runs on the main looper.
        Thread refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MobileSessionRefresher.Result result = MobileSessionRefresher.refreshNow(
                        service.getApplicationContext(),
                        sessionRefreshLoginClient,
                        System.currentTimeMillis());
                sessionRefreshHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completeAuthTokenRefresh(reason, result);
                    }
                });
            }
        }, "olem-mobile-session-refresh");
        refreshThread.start();
    }

    /**
     * The in-flight flag is cleared before any other step, so a retry or new request can start
     * even when hard logout ends the completion early.
     */
    private void completeAuthTokenRefresh(String reason, MobileSessionRefresher.Result result) {
        synchronized (sessionRefreshLock) {
            sessionRefreshInFlight = false;
        }
        if (hardLogoutInProgress) {
            return;
        }
        // On success the session is reloaded, and the relay sockets restart only when initData
        // reports success; no retry is scheduled after a successful refresh.
        if (result == MobileSessionRefresher.Result.REFRESHED) {
            Log.d(service.TAG, "Mobile session refresh succeeded reason=" + reason);
            if (service.initData()) {
                service.restartRelaySocketsAfterSessionRefresh();
            }
            return;
        }
        Log.w(service.TAG, "Mobile session refresh did not complete reason=" + reason + " result=" + result);
        scheduleAuthTokenRefreshRetry(reason);
    }

    /**
     * This retry is not stored as pendingSessionRefreshCheck, so cancelPendingSessionRefreshCheck
     * does not remove it; finalizeHardLogout clears it, and a retry firing during hard logout
     * returns at the flag check.
     */
    private void scheduleAuthTokenRefreshRetry(String reason) {
        sessionRefreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleAuthTokenRefreshRequired(reason);
            }
        }, SESSION_REFRESH_RETRY_MS);
    }

    /**
     * Swaps the field out under the lock and removes the callback outside it.
     */
    private void cancelPendingSessionRefreshCheck() {
        Runnable pending;
        synchronized (sessionRefreshLock) {
            pending = pendingSessionRefreshCheck;
            pendingSessionRefreshCheck = null;
        }
        if (pending != null) {
            sessionRefreshHandler.removeCallbacks(pending);
        }
    }

    /**
     * Prefers the in-memory token when it is non-blank, otherwise parses the cached user JSON;
     * returns null when nothing is cached.
     */
    private String currentAuthToken() {
        user currentUser = runtimeState.getCurrentUser();
        if (currentUser != null && currentUser.getToken() != null && !currentUser.getToken().trim().isEmpty()) {
            return currentUser.getToken();
        }
        SharedPreferences prefs = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        String userJson = prefs.getString("user", null);
        if (userJson == null || userJson.trim().isEmpty()) {
            return null;
        }
        return new user(userJson).getToken();
    }

    String buildBindStateDiagnostics() {
        return transportLifecycleController.buildBindStateDiagnostics();
    }

    InetAddress resolveRelayAddress(serviceSettings settings) {
        return transportLifecycleController.resolveRelayAddress(settings);
    }

    /**
     * After the controller attempts recovery, both outboxes try a flush; each flush returns early
     * if the link is still down.
     */
    void maybeRecoverRelayOnNetworkAvailable(String reason) {
        transportLifecycleController.maybeRecoverRelayOnNetworkAvailable(reason);
        flushClientAuditOutboxIfReady();
        flushOfflineLocationOutboxIfReady();
    }

    /**
     * Accepts a user only with a positive id and group id, trying the runtime user before the
     * cached one, so entries can be queued while logged in but disconnected.
     */
    private user resolveBestEffortUserContext() {
        if (runtimeState.getCurrentUser() != null
                && runtimeState.getCurrentUser().getId() > 0
                && runtimeState.getCurrentUser().getGroupId() > 0) {
            return runtimeState.getCurrentUser();
        }
        SharedPreferences prefs = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        String persistedUser = prefs.getString("user", null);
        if (persistedUser == null || persistedUser.trim().isEmpty()) {
            return null;
        }
        user parsed = new user(persistedUser);
        if (parsed.getId() <= 0 || parsed.getGroupId() <= 0) {
            return null;
        }
        return parsed;
    }

    /**
     * Queues the audit under the best-known user and group; a false result makes
     * requestManualLogoutAudit report missing_cached_session.
     */
    private boolean enqueueManualLogoutAudit(String eventId) {
        user contextUser = resolveBestEffortUserContext();
        if (contextUser == null) {
            return false;
        }
        return clientAuditOutbox.enqueue(eventId,
                "LOGOUT_REQUESTED",
                "MANUAL",
                "",
                contextUser.getId(),
                contextUser.getGroupId());
    }

    /**
     * Samples are dropped silently when no user context exists; otherwise they are stored first
     * and a flush is tried at once, which only sends when TCP and UDP are both up.
     */
    void enqueueOfflineLocation(double latitude, double longitude, float bearing, float speed,
                                float accuracyMeters, long deviceUtcMs, int volume, int battery) {
        user contextUser = resolveBestEffortUserContext();
        if (contextUser == null) {
            return;
        }
        offlineLocationOutbox.enqueue(latitude, longitude, bearing, speed, accuracyMeters, deviceUtcMs,
                volume, battery, contextUser.getId(), contextUser.getGroupId());
        flushOfflineLocationOutboxIfReady();
    }

    /**
     * Removing before posting keeps one pending retry, and negative delays clamp to 0.
     */
    private void scheduleClientAuditRetry(long delayMs) {
        long retryDelay = Math.max(0L, delayMs);
        clientAuditHandler.removeCallbacks(clientAuditRetryRunnable);
        clientAuditHandler.postDelayed(clientAuditRetryRunnable, retryDelay);
    }

    private void scheduleOfflineLocationRetry(long delayMs) {
        long retryDelay = Math.max(0L, delayMs);
        offlineLocationHandler.removeCallbacks(offlineLocationRetryRunnable);
        offlineLocationHandler.postDelayed(offlineLocationRetryRunnable, retryDelay);
    }

    /**
     * Stops the retry tick and ack timeout; with requeueInFlight the unacked ids go back to the
     * outbox as retries and any pending manual audit among them fails, and without it the ids are
     * only forgotten locally.
     */
    void clearPendingClientAuditState(boolean requeueInFlight) {
        ArrayList<String> retryIds = new ArrayList<>();
        synchronized (clientAuditLock) {
            clientAuditHandler.removeCallbacks(clientAuditRetryRunnable);
            if (pendingClientAuditAckTimeout != null) {
                clientAuditHandler.removeCallbacks(pendingClientAuditAckTimeout);
                pendingClientAuditAckTimeout = null;
            }
            if (requeueInFlight && clientAuditInFlight && !inFlightClientAuditIds.isEmpty()) {
                retryIds = new ArrayList<>(inFlightClientAuditIds);
            }
            clientAuditInFlight = false;
            inFlightClientAuditIds.clear();
        }
        // Outbox and callback work runs after the lock is released, on a copy of the ids.
        if (!retryIds.isEmpty()) {
            clientAuditOutbox.markRetry(retryIds, System.currentTimeMillis());
            completePendingManualLogoutAuditIfIncluded(retryIds, false, "relay_disconnected");
        }
    }

    /**
     * Same as the audit version, except that no callback waits on location ids.
     */
    void clearPendingOfflineLocationState(boolean requeueInFlight) {
        ArrayList<String> retryIds = new ArrayList<>();
        synchronized (offlineLocationLock) {
            offlineLocationHandler.removeCallbacks(offlineLocationRetryRunnable);
            if (pendingOfflineLocationAckTimeout != null) {
                offlineLocationHandler.removeCallbacks(pendingOfflineLocationAckTimeout);
                pendingOfflineLocationAckTimeout = null;
            }
            if (requeueInFlight && offlineLocationInFlight && !inFlightOfflineLocationIds.isEmpty()) {
                retryIds = new ArrayList<>(inFlightOfflineLocationIds);
            }
            offlineLocationInFlight = false;
            inFlightOfflineLocationIds.clear();
        }
        if (!retryIds.isEmpty()) {
            offlineLocationOutbox.markRetry(retryIds, System.currentTimeMillis());
        }
    }

    /**
     * Ignored when an ack has already released the batch; otherwise the whole batch is retried and
     * a pending manual audit in it fails with timeout.
     */
    private void onClientAuditAckTimeout() {
        ArrayList<String> retryIds;
        synchronized (clientAuditLock) {
            if (!clientAuditInFlight) {
                return;
            }
            retryIds = new ArrayList<>(inFlightClientAuditIds);
            clientAuditInFlight = false;
            inFlightClientAuditIds.clear();
            pendingClientAuditAckTimeout = null;
        }
        if (!retryIds.isEmpty()) {
            clientAuditOutbox.markRetry(retryIds, System.currentTimeMillis());
            completePendingManualLogoutAuditIfIncluded(retryIds, false, "timeout");
        }
        scheduleClientAuditRetry(CLIENT_AUDIT_RETRY_TICK_MS);
    }

    /**
     * Sends nothing unless TCP, the current user with positive ids and internet access are all
     * present; an empty due batch with entries still stored means they are not yet due, so a tick
     * is scheduled.
     */
    private void flushClientAuditOutboxIfReady() {
        if (service.TCPSocket == null
                || !runtimeState.isTcpConnected()
                || runtimeState.getCurrentUser() == null
                || !service.hasActiveInternetConnection()) {
            return;
        }
        if (runtimeState.getCurrentUser().getId() <= 0 || runtimeState.getCurrentUser().getGroupId() <= 0) {
            return;
        }
        long nowUtcMs = System.currentTimeMillis();
        // Only entries for the current user and group that are due at nowUtcMs are taken, up to
        // 20.
        ClientAuditOutbox.FlushBatch batch = clientAuditOutbox.buildDueBatch(
                CLIENT_AUDIT_BATCH_SIZE,
                runtimeState.getCurrentUser().getId(),
                runtimeState.getCurrentUser().getGroupId(),
                nowUtcMs);
        if (batch.isEmpty()) {
            if (clientAuditOutbox.hasAnyForUser(runtimeState.getCurrentUser().getId(),
                    runtimeState.getCurrentUser().getGroupId())) {
                scheduleClientAuditRetry(CLIENT_AUDIT_RETRY_TICK_MS);
            }
            return;
        }
        synchronized (clientAuditLock) {
            // While a batch awaits its ack, this call sends nothing; the ack or timeout path
            // schedules the next flush.
            if (clientAuditInFlight) {
                return;
            }
            // On send failure, the batch is marked for retry at now, a pending manual audit in it
            // fails with send_failed, and the next attempt comes one tick later.
            if (!service.TCPSocket.sendClientAuditBatch(batch.payloadEvents)) {
                clientAuditOutbox.markRetry(batch.eventIds, nowUtcMs);
                completePendingManualLogoutAuditIfIncluded(batch.eventIds, false, "send_failed");
                scheduleClientAuditRetry(CLIENT_AUDIT_RETRY_TICK_MS);
                return;
            }
            // State is recorded under the same lock as the send, so an ack handled later sees the
            // ids of this batch.
            clientAuditInFlight = true;
            inFlightClientAuditIds = new ArrayList<>(batch.eventIds);
            pendingClientAuditAckTimeout = new Runnable() {
                @Override
                public void run() {
                    onClientAuditAckTimeout();
                }
            };
            clientAuditHandler.postDelayed(pendingClientAuditAckTimeout, CLIENT_AUDIT_ACK_TIMEOUT_MS);
        }
    }

    /**
     * Same as the audit timeout, without a callback to fail.
     */
    private void onOfflineLocationAckTimeout() {
        ArrayList<String> retryIds;
        synchronized (offlineLocationLock) {
            if (!offlineLocationInFlight) {
                return;
            }
            retryIds = new ArrayList<>(inFlightOfflineLocationIds);
            offlineLocationInFlight = false;
            inFlightOfflineLocationIds.clear();
            pendingOfflineLocationAckTimeout = null;
        }
        if (!retryIds.isEmpty()) {
            offlineLocationOutbox.markRetry(retryIds, System.currentTimeMillis());
        }
        scheduleOfflineLocationRetry(OFFLINE_LOCATION_RETRY_TICK_MS);
    }

    /**
     * Also requires UDP to be connected, and the batch is selected by user id only, up to 64
     * entries sent as one binary frame.
     */
    private void flushOfflineLocationOutboxIfReady() {
        if (service.TCPSocket == null
                || !runtimeState.isTcpConnected()
                || !runtimeState.isUdpConnected()
                || runtimeState.getCurrentUser() == null
                || !service.hasActiveInternetConnection()) {
            return;
        }
        if (runtimeState.getCurrentUser().getId() <= 0 || runtimeState.getCurrentUser().getGroupId() <= 0) {
            return;
        }
        long nowUtcMs = System.currentTimeMillis();
        OfflineLocationOutbox.FlushBatch batch = offlineLocationOutbox.buildDueBatch(
                OFFLINE_LOCATION_BATCH_SIZE,
                runtimeState.getCurrentUser().getId(),
                nowUtcMs);
        if (batch.isEmpty()) {
            if (offlineLocationOutbox.hasAnyForUser(runtimeState.getCurrentUser().getId())) {
                scheduleOfflineLocationRetry(OFFLINE_LOCATION_RETRY_TICK_MS);
            }
            return;
        }
        synchronized (offlineLocationLock) {
            if (offlineLocationInFlight) {
                return;
            }
            if (!service.TCPSocket.sendOfflineLocationBatch(batch.binaryFrame)) {
                offlineLocationOutbox.markRetry(batch.locationIds, nowUtcMs);
                scheduleOfflineLocationRetry(OFFLINE_LOCATION_RETRY_TICK_MS);
                return;
            }
            offlineLocationInFlight = true;
            inFlightOfflineLocationIds = new ArrayList<>(batch.locationIds);
            pendingOfflineLocationAckTimeout = new Runnable() {
                @Override
                public void run() {
                    onOfflineLocationAckTimeout();
                }
            };
            offlineLocationHandler.postDelayed(pendingOfflineLocationAckTimeout, OFFLINE_LOCATION_ACK_TIMEOUT_MS);
        }
    }

    /**
     * Pending refresh work is dropped first so nothing restarts the session, and in-flight batches
     * go back to their outboxes before the rest of teardown.
     */
    void finalizeHardLogout() {
        sessionRefreshHandler.removeCallbacksAndMessages(null);
        clearPendingClientAuditState(true);
        clearPendingOfflineLocationState(true);
        // Failures while stopping audio are ignored so preference wiping and termination still
        // happen.
        try {
            service.stopAudio();
        } catch (Exception e) {
            // ignore stop failures during teardown
        }
        if (service.platformCoordinator != null) {
            service.platformCoordinator.stopLocationUpdates();
        }
        // Clearing preferences removes the cached user, so later token and user lookups here
        // return null.
        SharedPreferences prefs = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        service.clearSessionRuntimeState();
        service.terminate();
    }

    /**
     * The synchronized block and the flag run this once; the flag is set before the relay call so
     * refresh and both providers stop at once, and finalizeHardLogout runs on any result,
     * including an immediate relay_not_connected.
     */
    private synchronized void executeHardLogout(String reason, boolean emitAuthErrorToUi) {
        if (hardLogoutInProgress) {
            return;
        }
        hardLogoutInProgress = true;
        if (emitAuthErrorToUi) {
            service.updateStatus(Utilities.Status.AuthError);
        }
        requestRelayLogout(reason, null, HARD_LOGOUT_RELAY_NOTIFY_TIMEOUT_MS, (success, errorMessage) -> finalizeHardLogout());
    }

    /**
     * Maps to AUTH_FAILURE and shows the auth error status.
     */
    void handleServerAuthFailure(String reason) {
        executeHardLogout(LOGOUT_REASON_AUTH_FAILURE, true);
    }

    /**
     * Maps to LOCAL_SESSION_INVALID without changing the displayed status.
     */
    void handleLocalSessionInvalid(String reason) {
        executeHardLogout(LOGOUT_REASON_LOCAL_SESSION_INVALID, false);
    }

    void sendStatusRequestBroadcast() {
        transportLifecycleController.sendStatusRequestBroadcast();
    }

    /**
     * Synchronized, so snapshots apply one at a time and never overlap executeHardLogout on the
     * same monitor.
     */
    synchronized void applyRuntimeMetaSnapshot(JSONObject meta, String source) {
        runtimeSnapshotApplier.applyRuntimeMetaSnapshot(meta, source);
    }

    synchronized void applyRuntimeSettingsSnapshot(JSONObject settings, String source) {
        runtimeSnapshotApplier.applyRuntimeSettingsSnapshot(settings, source);
    }

    void onMediaKeys(JSONObject data) {
        transportLifecycleController.onMediaKeys(data);
    }

    void onMediaActivate(int keyEpoch) {
        transportLifecycleController.onMediaActivate(keyEpoch);
    }

    void onUdpBindToken(String tokenB64, long expiresAtMs, int udpPort) {
        transportLifecycleController.onUdpBindToken(tokenB64, expiresAtMs, udpPort);
    }

    void onUdpBound(String nonceBaseB64) {
        transportLifecycleController.onUdpBound(nonceBaseB64);
    }

    void onUdpBindRejected(String reason) {
        transportLifecycleController.onUdpBindRejected(reason);
    }

    /**
     * Resolves the relay logout only if the request id matches the pending one, or the id is null.
     */
    void onLogoutAck(String requestId, boolean ok, String errorMessage) {
        completePendingRelayLogout(requestId, ok, errorMessage);
    }

    /**
     * Ack ids are trimmed, blanks skipped and duplicates removed. Example: with [a, b, c] in
     * flight and an ack for [a, c], a and c are marked acked and b is retried with the given error
     * or persist_failed.
     */
    void onClientAuditAck(JSONArray ackedEventIds, String error) {
        ArrayList<String> acked = new ArrayList<>();
        if (ackedEventIds != null) {
            for (int index = 0; index < ackedEventIds.length(); index++) {
                String id = ackedEventIds.optString(index, "").trim();
                if (!id.isEmpty() && !acked.contains(id)) {
                    acked.add(id);
                }
            }
        }

        ArrayList<String> remaining;
        synchronized (clientAuditLock) {
            if (pendingClientAuditAckTimeout != null) {
                clientAuditHandler.removeCallbacks(pendingClientAuditAckTimeout);
                pendingClientAuditAckTimeout = null;
            }
            // With no batch in flight, because the timeout already requeued it, acked ids are
            // still marked acked and a pending audit among them succeeds.
            if (!clientAuditInFlight) {
                if (!acked.isEmpty()) {
                    clientAuditOutbox.markAcked(acked);
                    completePendingManualLogoutAuditIfIncluded(acked, true, "");
                }
                return;
            }
            remaining = new ArrayList<>(inFlightClientAuditIds);
            clientAuditInFlight = false;
            inFlightClientAuditIds.clear();
        }

        // Works on the copy taken under the lock, so the outbox and callback updates run unlocked.
        remaining.removeAll(acked);
        if (!acked.isEmpty()) {
            clientAuditOutbox.markAcked(acked);
            completePendingManualLogoutAuditIfIncluded(acked, true, "");
        }
        if (!remaining.isEmpty()) {
            clientAuditOutbox.markRetry(remaining, System.currentTimeMillis());
            completePendingManualLogoutAuditIfIncluded(remaining, false, error == null || error.trim().isEmpty() ? "persist_failed" : error);
        }
        // Any entries still stored for this user lead to another flush after one tick.
        if (runtimeState.getCurrentUser() != null
                && clientAuditOutbox.hasAnyForUser(runtimeState.getCurrentUser().getId(),
                runtimeState.getCurrentUser().getGroupId())) {
            scheduleClientAuditRetry(CLIENT_AUDIT_RETRY_TICK_MS);
        }
    }

    /**
     * Same ack handling as audits, applied to offline location ids and without callbacks.
     */
    void onOfflineLocationAck(JSONArray ackedLocationIds, String error) {
        ArrayList<String> acked = new ArrayList<>();
        if (ackedLocationIds != null) {
            for (int index = 0; index < ackedLocationIds.length(); index++) {
                String id = ackedLocationIds.optString(index, "").trim();
                if (!id.isEmpty() && !acked.contains(id)) {
                    acked.add(id);
                }
            }
        }

        ArrayList<String> remaining;
        synchronized (offlineLocationLock) {
            if (pendingOfflineLocationAckTimeout != null) {
                offlineLocationHandler.removeCallbacks(pendingOfflineLocationAckTimeout);
                pendingOfflineLocationAckTimeout = null;
            }
            if (!offlineLocationInFlight) {
                if (!acked.isEmpty()) {
                    offlineLocationOutbox.markAcked(acked);
                }
                return;
            }
            remaining = new ArrayList<>(inFlightOfflineLocationIds);
            offlineLocationInFlight = false;
            inFlightOfflineLocationIds.clear();
        }

        remaining.removeAll(acked);
        if (!acked.isEmpty()) {
            offlineLocationOutbox.markAcked(acked);
        }
        if (!remaining.isEmpty()) {
            offlineLocationOutbox.markRetry(remaining, System.currentTimeMillis());
        }
        if (runtimeState.getCurrentUser() != null
                && offlineLocationOutbox.hasAnyForUser(runtimeState.getCurrentUser().getId())) {
            scheduleOfflineLocationRetry(OFFLINE_LOCATION_RETRY_TICK_MS);
        }
    }

    /**
     * Answers a clock probe by echoing the request id and server send time with the client's
     * receive and send times; an empty id or no TCP link means no reply.
     */
    void onClientUtcProbe(String requestId, long serverSendUtcMs) {
        if (service.TCPSocket == null || !runtimeState.isTcpConnected()) {
            return;
        }
        String safeRequestId = requestId == null ? "" : requestId.trim();
        if (safeRequestId.isEmpty()) {
            return;
        }
        long clientReceiveUtcMs = System.currentTimeMillis();
        JSONObject ackPayload = new JSONObject();
        try {
            ackPayload.put("requestId", safeRequestId);
            ackPayload.put("clientReceiveUtcMs", clientReceiveUtcMs);
            // Read again after the receive time, so clientSendUtcMs is never earlier than
            // clientReceiveUtcMs.
            ackPayload.put("clientSendUtcMs", System.currentTimeMillis());
            ackPayload.put("serverSendUtcMs", serverSendUtcMs);
        } catch (JSONException e) {
            Log.d(service.TAG, "failed serializing client_utc_probe_ack");
            return;
        }
        service.TCPSocket.sendEvent("client_utc_probe_ack", new Object[]{ackPayload});
    }

    /**
     * Null snapshots are dropped, and a null source becomes an empty string before the
     * synchronized apply.
     */
    void onSettingsSnapshot(JSONObject settings, String source) {
        if (settings == null) {
            return;
        }
        String safeSource = source == null ? "" : source;
        applyRuntimeSettingsSnapshot(settings, safeSource);
    }

    void onMetaSnapshot(JSONObject meta, String source) {
        if (meta == null) {
            return;
        }
        String safeSource = source == null ? "" : source;
        applyRuntimeMetaSnapshot(meta, safeSource);
    }

    void resetMediaStateForActiveChannelChange(String sourceEvent) {
        transportLifecycleController.resetMediaStateForActiveChannelChange(sourceEvent);
    }

    void refreshMediaAuthenticationStatus() {
        transportLifecycleController.refreshMediaAuthenticationStatus();
    }

    boolean isReadyForMedia() {
        return transportLifecycleController.isReadyForMedia();
    }
}
