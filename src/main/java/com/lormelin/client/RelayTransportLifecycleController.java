/*
 * Keeps a push-to-talk relay's TCP and UDP links in a state where media can flow. It reacts to
 * link changes, requests and applies UDP bind tokens, stores the uplink nonce base and media keys
 * in a MediaCryptoState, and switches the service between Authenticating and Normal status. Most
 * handlers change the volatile bind fields and then call refreshMediaAuthenticationStatus. That
 * call picks the status, runs the authenticating watchdog, and starts or cancels a recovery check
 * on the main looper. While the transport is not ready, the recovery check consults
 * UdpBindRecoveryPolicy, asks for new bind tokens and re-posts itself every 1.5 s. A hard logout
 * stops broadcasts and recovery, and teardown cancels the pending check.
 */
package com.lormelin.client;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.MediaCryptoState;
import com.lormelin.client.PTTServiceHelpers.UdpBindRecoveryPolicy;
import com.lormelin.client.model.serviceSettings;

import java.net.InetAddress;

import org.json.JSONObject;

/**
 * Holds all bind and authentication timing state, and exposes its single MediaCryptoState through
 * getMediaCryptoState.
 */
final class RelayTransportLifecycleController {
    /**
     * While a hard logout is in progress, status broadcasts, recovery checks and their scheduling
     * are all skipped.
     */
    interface HardLogoutStateProvider {
        boolean isHardLogoutInProgress();
    }

    /**
     * Minimum gap between non-forced bind token requests; a forced request ignores it.
     */
    private static final long UDP_BIND_REQUEST_COOLDOWN_MS = 1500L;
    /**
     * The watchdog forces a relay reconnect once Authenticating has lasted this long, checked only
     * when a status refresh runs.
     */
    private static final long AUTHENTICATING_TIMEOUT_MS = 12_000L;
    /**
     * Once the watchdog fires, it cannot fire again for 20 s, even if authentication is still
     * stuck.
     */
    private static final long AUTHENTICATING_RECOVERY_COOLDOWN_MS = 20_000L;
    /**
     * Repeated network-available callbacks within this window cause at most one forced reconnect.
     */
    private static final long NETWORK_RESTORE_RECONNECT_COOLDOWN_MS = 5_000L;
    private static final long TRANSPORT_RECOVERY_CHECK_DELAY_MS = 1_500L;

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final HardLogoutStateProvider hardLogoutStateProvider;
    private final MediaCryptoState mediaCrypto = new MediaCryptoState();
    /**
     * Posts to the main looper, so every recovery check runs on the main thread.
     */
    private final Handler transportRecoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * The flag is cleared first so that the next updateTransportRecoverySchedule can post again.
     * If the check reaches refreshMediaAuthenticationStatus, that call re-posts first, and the
     * schedule call on the following line then returns early because the flag is already set.
     */
    private final Runnable transportRecoveryRunnable = new Runnable() {
        @Override
        public void run() {
            transportRecoveryScheduled = false;
            runTransportRecoveryCheck();
            updateTransportRecoverySchedule();
        }
    };

    /**
     * Expiry of the last applied bind token, or 0 when none is pending; it is passed to the
     * recovery policy.
     */
    private volatile long udpBindTokenExpiresAtMs = 0L;
    /**
     * True from the moment a bind token is applied until udp_bound or a rejection arrives, or
     * until a reset clears it.
     */
    private volatile boolean awaitingUdpBound = false;
    private volatile long lastUdpBindRequestAtMs = 0L;
    /**
     * Start of the current Authenticating stretch, or 0 when not authenticating; the watchdog
     * measures elapsed time from here.
     */
    private volatile long authenticatingSinceAtMs = 0L;
    private volatile long lastAuthenticatingRecoveryAtMs = 0L;
    private volatile long lastNetworkRestoreReconnectAtMs = 0L;
    /**
     * Prevents the recovery runnable from being posted twice.
     */
    private volatile boolean transportRecoveryScheduled = false;

    RelayTransportLifecycleController(
            PTT_Service service,
            PTTServiceRuntimeState runtimeState,
            HardLogoutStateProvider hardLogoutStateProvider) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.hardLogoutStateProvider = hardLogoutStateProvider;
    }

    MediaCryptoState getMediaCryptoState() {
        return mediaCrypto;
    }

    /**
     * Returns false with no side effects when the reported state matches the stored one. On UDP
     * loss it drops bind progress and the nonce, then asks for a token without force, so the
     * cooldown and the TCP-connected check still apply.
     */
    boolean onUdpConnectionStatusUpdate(boolean isConnected) {
        Log.d(service.TAG, "IsConnected: before return" + isConnected);
        if (runtimeState.isUdpConnected() == isConnected) {
            return false;
        }

        runtimeState.setUdpConnected(isConnected);
        if (!isConnected) {
            authenticatingSinceAtMs = 0L;
            awaitingUdpBound = false;
            mediaCrypto.clearUplinkNonceBase();
            if (service.UDPSocket != null) {
                service.UDPSocket.markBound();
            }
            requestUdpBindToken(false);
        }

        Log.d(service.TAG, "IsConnected:" + isConnected);
        refreshMediaAuthenticationStatus();
        return true;
    }

    /**
     * The connected flag is stored before anything else because requestUdpBindToken and the status
     * logic read it. A drop clears the token expiry as well as the bind progress, and resets the
     * reporter and the geo-routing switch state.
     */
    boolean onTcpConnectionUpdate(boolean isConnected) {
        if (runtimeState.isTcpConnected() == isConnected) {
            return false;
        }

        runtimeState.setTcpConnected(isConnected);
        if (!isConnected) {
            authenticatingSinceAtMs = 0L;
            awaitingUdpBound = false;
            udpBindTokenExpiresAtMs = 0L;
            mediaCrypto.clearUplinkNonceBase();
            service.userWsStateReporter().resetForReconnect();
            service.resetGeoRoutingChannelSwitchState();
        }

        // Runs before the connect branch so the status matches the new link state. With TCP down,
        // isAuthenticatingMediaState returns false, so an Authenticating status returns to Normal.
        refreshMediaAuthenticationStatus();
        if (isConnected) {
            service.resetGeoRoutingChannelSwitchState();
            // Forced, so the cooldown cannot delay the first bind after a TCP reconnect.
            requestUdpBindToken(true);
            sendStatusRequestBroadcast();
            service.userWsStateReporter().resetForReconnect();
            service.userWsStateReporter().sendCurrentLocationSnapshotIfAvailable();
        }
        return true;
    }

    void requestUdpBindToken(boolean force) {
        requestUdpBindToken(force, "unspecified");
    }

    /**
     * Synchronized, so two callers cannot both pass the cooldown check. Example: the last sent
     * request was at t=10000; a non-forced call at 11000 gives 1000 < 1500 and is skipped, while a
     * call at 11600 is sent. The timestamp changes only when the send succeeds, so a failed send
     * can be retried at once.
     */
    synchronized void requestUdpBindToken(boolean force, String reason) {
        if (service.TCPSocket == null || !runtimeState.isTcpConnected()) {
            Log.d(service.TAG, "Skipping udp bind token request: tcp not connected");
            return;
        }

        long now = System.currentTimeMillis();
        if (!force && (now - lastUdpBindRequestAtMs) < UDP_BIND_REQUEST_COOLDOWN_MS) {
            Log.d(service.TAG, "Skipping udp bind token request due cooldown reason=" + reason);
            return;
        }

        // Captured before sending so the log shows the state that led to the request.
        String bindStateBefore = buildBindStateDiagnostics();
        if (service.TCPSocket.sendBinaryFrame(UserWsBinaryProtocol.UDP_BIND_REQUEST_FRAME)) {
            lastUdpBindRequestAtMs = now;
            Log.d(service.TAG, "Requested udp bind token reason=" + reason + " stateBefore=" + bindStateBefore);
        } else {
            Log.d(service.TAG, "Failed to request udp bind token: ws send failed reason=" + reason + " stateBefore=" + bindStateBefore);
        }
    }

    /**
     * Pipe-separated snapshot used only in log lines, for example
     * "tcp=true|udp=false|nonceReady=false|…".
     */
    String buildBindStateDiagnostics() {
        boolean hasBindPacket = service.UDPSocket != null && service.UDPSocket.hasPendingBind();
        return "tcp=" + runtimeState.isTcpConnected()
                + "|udp=" + runtimeState.isUdpConnected()
                + "|nonceReady=" + mediaCrypto.hasUplinkNonceBase()
                + "|awaitingUdpBound=" + awaitingUdpBound
                + "|udpBindTokenExpiresAtMs=" + udpBindTokenExpiresAtMs
                + "|hasPendingBind=" + hasBindPacket;
    }

    /**
     * Does nothing without a TCP manager or active internet. Otherwise it reconnects only when a
     * link is down or the status is still Authenticating.
     */
    void maybeRecoverRelayOnNetworkAvailable(String reason) {
        if (service.TCPSocket == null || !service.hasActiveInternetConnection()) {
            return;
        }

        boolean transportUnhealthy = !runtimeState.isTcpConnected()
                || !runtimeState.isUdpConnected()
                || service.getCurrentStatus() == Utilities.Status.Authenticating;
        if (!transportUnhealthy) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        // Example: with a reconnect at t=0, a callback at 3000 is dropped and one at 5000
        // proceeds. The timestamp is stored before reconnectNow, so the attempt counts even if it
        // fails.
        if ((nowMs - lastNetworkRestoreReconnectAtMs) < NETWORK_RESTORE_RECONNECT_COOLDOWN_MS) {
            return;
        }
        lastNetworkRestoreReconnectAtMs = nowMs;
        Log.w(service.TAG,
                "Network restored while relay transport unhealthy; forcing reconnect reason=" + reason
                        + " tcp=" + runtimeState.isTcpConnected()
                        + " udp=" + runtimeState.isUdpConnected()
                        + " status=" + service.getCurrentStatus());
        service.TCPSocket.reconnectNow("network_restored_" + reason);
    }

    /**
     * Sends the same sendStatus extra under two broadcast actions, then runs a recovery check at
     * once and schedules follow-ups.
     */
    void sendStatusRequestBroadcast() {
        if (hardLogoutStateProvider.isHardLogoutInProgress()) {
            return;
        }
        Intent statusBroadcast = new Intent("com.lormelin.broadcast.STATUS_REQUEST");
        statusBroadcast.putExtra("action", "sendStatus");
        service.sendBroadcast(statusBroadcast);
        Intent echoBroadcast = new Intent("com.echo.broadcast.STATUS_REQUEST");
        echoBroadcast.putExtra("action", "sendStatus");
        service.sendBroadcast(echoBroadcast);
        runTransportRecoveryCheck();
        updateTransportRecoverySchedule();
    }

    /**
     * Only cancels the pending check; bind and crypto state stay as they are, and a later status
     * refresh can schedule checks again.
     */
    void teardown() {
        transportRecoveryHandler.removeCallbacks(transportRecoveryRunnable);
        transportRecoveryScheduled = false;
    }

    /**
     * Takes a snapshot of link, nonce, bind and socket state and lets UdpBindRecoveryPolicy choose
     * the action. The status is refreshed only when the policy acted or the status is
     * Authenticating, which lets the watchdog keep measuring.
     */
    private void runTransportRecoveryCheck() {
        if (hardLogoutStateProvider.isHardLogoutInProgress()) {
            return;
        }

        long nowMs = System.currentTimeMillis();
        boolean hasNonce = mediaCrypto.hasUplinkNonceBase();
        boolean hasUdpSocket = service.UDPSocket != null;
        boolean hasPendingBind = hasUdpSocket && service.UDPSocket.hasPendingBind();
        UdpBindRecoveryPolicy.Action action = UdpBindRecoveryPolicy.evaluate(
                runtimeState.isTcpConnected(),
                runtimeState.isUdpConnected(),
                hasNonce,
                awaitingUdpBound,
                nowMs,
                udpBindTokenExpiresAtMs,
                hasUdpSocket,
                hasPendingBind
        );

        if (action.shouldClearAwaitingUdpBound()) {
            awaitingUdpBound = false;
        }
        if (action.shouldRequestBindToken()) {
            // Logging only; the request below is non-forced and still subject to the cooldown.
            if (runtimeState.isUdpConnected() && !hasNonce && !awaitingUdpBound) {
                Log.d(service.TAG, "Requesting udp bind token: missing nonce while UDP is connected");
            }
            requestUdpBindToken(false);
        }

        if (action.shouldClearAwaitingUdpBound()
                || action.shouldRequestBindToken()
                || service.getCurrentStatus() == Utilities.Status.Authenticating) {
            refreshMediaAuthenticationStatus();
        }
    }

    /**
     * Cancels the runnable when no check is needed; otherwise posts it once and leaves an already
     * pending post alone.
     */
    private void updateTransportRecoverySchedule() {
        if (!shouldScheduleTransportRecoveryCheck()) {
            transportRecoveryHandler.removeCallbacks(transportRecoveryRunnable);
            transportRecoveryScheduled = false;
            return;
        }
        if (transportRecoveryScheduled) {
            return;
        }
        transportRecoveryScheduled = true;
        transportRecoveryHandler.postDelayed(transportRecoveryRunnable, TRANSPORT_RECOVERY_CHECK_DELAY_MS);
    }

    /**
     * A hard logout, a TCP drop or AuthError stop the checks. Otherwise checks continue while UDP
     * is down, the nonce is missing, a bind is pending, or the status is Authenticating.
     */
    private boolean shouldScheduleTransportRecoveryCheck() {
        if (hardLogoutStateProvider.isHardLogoutInProgress()) {
            return false;
        }
        if (!runtimeState.isTcpConnected()) {
            return false;
        }
        if (service.getCurrentStatus() == Utilities.Status.AuthError) {
            return false;
        }
        return !runtimeState.isUdpConnected()
                || !mediaCrypto.hasUplinkNonceBase()
                || awaitingUdpBound
                || service.getCurrentStatus() == Utilities.Status.Authenticating;
    }

    /**
     * Payloads that MediaCryptoState does not accept are ignored without a refresh; epochs missing
     * from the payload are logged as -1.
     */
    void onMediaKeys(JSONObject payload) {
        boolean gotValidKeys = mediaCrypto.updateFromWs(payload);
        if (!gotValidKeys) {
            return;
        }

        int current = payload == null ? -1 : payload.optInt("currentEpoch", -1);
        int next = payload == null ? -1 : payload.optInt("nextEpoch", -1);
        Log.d(service.TAG, "Received media_keys update currentEpoch=" + current + " nextEpoch=" + next);
        refreshMediaAuthenticationStatus();
    }

    /**
     * Refreshes only when MediaCryptoState reports that the epoch was activated.
     */
    void onMediaActivate(int epochId) {
        boolean activated = mediaCrypto.activateEpoch(epochId);
        if (!activated) {
            return;
        }
        Log.d(service.TAG, "Received media_activate update epochId=" + epochId);
        refreshMediaAuthenticationStatus();
    }

    /**
     * A blank token, an empty decoded token or a missing UDP socket leaves all state unchanged.
     * With settings and a positive port, the relay endpoint is updated before the bind packet is
     * set. A Base64 decode failure is caught before any field changes.
     */
    void onUdpBindToken(String tokenB64, long expiresAtMs, int udpPort) {
        Log.d(service.TAG, "Received udp_bind_token event exp=" + expiresAtMs + " udpPort=" + udpPort + " stateBefore=" + buildBindStateDiagnostics());
        if (tokenB64 == null || tokenB64.trim().isEmpty()) {
            Log.d(service.TAG, "Received empty udp bind token");
            return;
        }

        try {
            byte[] token = Base64.decode(tokenB64, Base64.DEFAULT);
            if (token == null || token.length == 0 || service.UDPSocket == null) {
                Log.d(service.TAG, "Ignoring udp bind token: socket missing or token empty");
                return;
            }

            if (runtimeState.getServiceSettings() != null && udpPort > 0) {
                // InetAddress.getByName may perform a DNS lookup and block this thread; a null
                // result is passed on to updateRelayEndpoint as is.
                InetAddress relayAddress = resolveRelayAddress(runtimeState.getServiceSettings());
                boolean updated = service.UDPSocket.updateRelayEndpoint(
                        runtimeState.getServiceSettings().getServiceURL(),
                        udpPort,
                        relayAddress
                );
                if (updated) {
                    Log.d(service.TAG, "Applied udp endpoint from bind token port=" + udpPort);
                }
            }

            // Marks the bind as pending before the packet is handed over, so the recovery policy
            // and diagnostics see a bind in flight.
            awaitingUdpBound = true;
            udpBindTokenExpiresAtMs = expiresAtMs;
            service.UDPSocket.setBindPacket(token, expiresAtMs);
            Log.d(service.TAG, "UDP bind token applied len=" + token.length + " exp=" + expiresAtMs + " udpPort=" + udpPort);
            refreshMediaAuthenticationStatus();
        } catch (Exception e) {
            Log.d(service.TAG, "failed to decode udp bind token");
        }
    }

    /**
     * Clears the pending bind and the token expiry whatever the outcome. The nonce base must
     * decode to exactly 8 bytes. An empty value, a wrong length or bad Base64 each clear the nonce
     * and request a new token under the cooldown. Only a valid nonce marks the socket bound and
     * connected.
     */
    void onUdpBound(String nonceBaseB64) {
        Log.d(service.TAG, "Received udp_bound event stateBefore=" + buildBindStateDiagnostics());
        awaitingUdpBound = false;
        udpBindTokenExpiresAtMs = 0L;

        if (nonceBaseB64 == null || nonceBaseB64.trim().isEmpty()) {
            mediaCrypto.clearUplinkNonceBase();
            requestUdpBindToken(false, "udp_bound_empty_nonce");
            refreshMediaAuthenticationStatus();
            return;
        }

        try {
            byte[] nonceBase = Base64.decode(nonceBaseB64, Base64.DEFAULT);
            if (nonceBase == null || nonceBase.length != 8) {
                mediaCrypto.clearUplinkNonceBase();
                requestUdpBindToken(false, "udp_bound_invalid_nonce");
                refreshMediaAuthenticationStatus();
                return;
            }
            mediaCrypto.setUplinkNonceBase(nonceBase);
        } catch (Exception e) {
            mediaCrypto.clearUplinkNonceBase();
            requestUdpBindToken(false, "udp_bound_decode_exception");
            refreshMediaAuthenticationStatus();
            return;
        }

        if (service.UDPSocket != null) {
            service.UDPSocket.markBoundAndConnected();
        }
        refreshMediaAuthenticationStatus();
    }

    /**
     * Drops the socket's pending bind packet as well as the nonce, then asks for a fresh token
     * under the cooldown.
     */
    void onUdpBindRejected(String reason) {
        Log.d(service.TAG, "udp bind rejected: " + reason);
        awaitingUdpBound = false;
        udpBindTokenExpiresAtMs = 0L;
        mediaCrypto.clearUplinkNonceBase();
        if (service.UDPSocket != null) {
            service.UDPSocket.setBindPacket(null, 0L);
        }
        requestUdpBindToken(false, "udp_bind_rejected");
        refreshMediaAuthenticationStatus();
    }

    /**
     * Unlike a rejection, this also resets downlink replay state, and it neither requests a token
     * nor refreshes the status.
     */
    void resetMediaStateForActiveChannelChange(String reason) {
        awaitingUdpBound = false;
        udpBindTokenExpiresAtMs = 0L;
        mediaCrypto.clearUplinkNonceBase();
        mediaCrypto.resetDownlinkReplayState();
        if (service.UDPSocket != null) {
            service.UDPSocket.markBound();
            service.UDPSocket.setBindPacket(null, 0L);
        }
        Log.d(service.TAG, "reset media state for active channel change reason=" + reason);
    }

    /**
     * Has three outcomes. AuthError clears the timer and leaves the status alone. In an
     * authenticating media state it starts the timer if needed, runs the watchdog, and sets
     * Authenticating or just redraws. Otherwise it clears the timer and turns Authenticating back
     * into Normal, leaving other statuses alone. Every path updates the recovery schedule.
     */
    void refreshMediaAuthenticationStatus() {
        if (service.getCurrentStatus() == Utilities.Status.AuthError) {
            authenticatingSinceAtMs = 0L;
            updateTransportRecoverySchedule();
            return;
        }

        if (isAuthenticatingMediaState()) {
            long now = System.currentTimeMillis();
            // Only the first refresh of a stretch sets the start, so later refreshes see the
            // elapsed time grow.
            if (authenticatingSinceAtMs <= 0L) {
                authenticatingSinceAtMs = now;
            }
            maybeRecoverFromAuthenticatingTimeout(now);
            // Read after the watchdog, which may have started a reconnect but never changes the
            // status itself.
            if (service.getCurrentStatus() != Utilities.Status.Authenticating) {
                service.updateStatus(Utilities.Status.Authenticating);
            } else {
                service.refreshFloatingImage();
            }
            updateTransportRecoverySchedule();
            return;
        }

        authenticatingSinceAtMs = 0L;
        if (service.getCurrentStatus() == Utilities.Status.Authenticating) {
            service.updateStatus(Utilities.Status.Normal);
            updateTransportRecoverySchedule();
            return;
        }

        service.refreshFloatingImage();
        updateTransportRecoverySchedule();
    }

    boolean isReadyForMedia() {
        return mediaCrypto.isReadyForMedia();
    }

    /**
     * Prefers the host of the websocket base URL and falls back to the service URL. Returns null
     * when neither has a host or resolution throws.
     */
    InetAddress resolveRelayAddress(serviceSettings settings) {
        if (settings == null) {
            return null;
        }
        String host = extractHostFromEndpoint(settings.getWsBaseUrl());
        if (host.isEmpty()) {
            host = extractHostFromEndpoint(settings.getServiceURL());
        }
        if (host.isEmpty()) {
            Log.w(service.TAG, "Unable to resolve relay address: missing host in settings");
            return null;
        }

        try {
            InetAddress resolved = InetAddress.getByName(host);
            Log.d(service.TAG, "Pinned relay address host=" + host + " ip=" + resolved.getHostAddress());
            return resolved;
        } catch (Exception e) {
            Log.w(service.TAG, "Unable to resolve relay host for pinning: " + host, e);
            return null;
        }
    }

    private String extractHostFromEndpoint(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String value = raw.trim();
        try {
            String candidate = value.contains("://") ? value : ("https://" + value);
            Uri uri = Uri.parse(candidate);
            String host = uri.getHost();
            if (host != null && !host.trim().isEmpty()) {
                return stripIpv6Brackets(host.trim());
            }
        } catch (Exception ignored) {
            // Fall back to manual parsing below for malformed endpoint strings.
        }
        int schemePos = value.indexOf("://");
        // Strips the scheme only when something follows "://".
        if (schemePos >= 0 && schemePos + 3 < value.length()) {
            value = value.substring(schemePos + 3);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        value = value.trim();
        if (value.startsWith("[") && value.contains("]")) {
            int end = value.indexOf(']');
            return value.substring(1, end).trim();
        }
        int firstColon = value.indexOf(':');
        int lastColon = value.lastIndexOf(':');
        // The firstColon > 0 test means a leading colon is not treated as a port separator, and
        // several colons mean an unbracketed IPv6 literal is left intact.
        if (firstColon > 0 && firstColon == lastColon) {
            value = value.substring(0, firstColon);
        }
        return stripIpv6Brackets(value.trim());
    }

    private String stripIpv6Brackets(String host) {
        if (host == null) {
            return "";
        }
        String trimmed = host.trim();
        // Requires a length above 2, so "[]" is returned unchanged rather than as an empty host.
        if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length() > 2) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Not authenticating while blocked, while the user is talking or the audio thread runs (so the
     * status does not flip mid-transmission), or when either link is down. Otherwise
     * authentication lasts until crypto is ready for media.
     */
    private boolean isAuthenticatingMediaState() {
        if (service.isBlocked()) {
            return false;
        }
        if (service.getCurrentStatus() == Utilities.Status.YouAreTalking ||
                service.getCurrentStatus() == Utilities.Status.YouAreTalkingToDispatch ||
                service.isAudioThreadRunning()) {
            return false;
        }
        if (!runtimeState.isTcpConnected() || !runtimeState.isUdpConnected()) {
            return false;
        }
        return !mediaCrypto.isReadyForMedia();
    }

    /**
     * Example: a stretch that began at T and is refreshed at T+12500 gives an elapsed time of
     * 12500 ≥ 12000, so the watchdog fires if its previous run was at least 20000 ms earlier. The
     * start time is not reset here, so later refreshes in the same stretch are limited only by
     * that cooldown.
     */
    private void maybeRecoverFromAuthenticatingTimeout(long nowMs) {
        long startedAtMs = authenticatingSinceAtMs;
        if (startedAtMs <= 0L) {
            return;
        }

        long elapsedMs = nowMs - startedAtMs;
        if (elapsedMs < AUTHENTICATING_TIMEOUT_MS) {
            return;
        }
        if ((nowMs - lastAuthenticatingRecoveryAtMs) < AUTHENTICATING_RECOVERY_COOLDOWN_MS) {
            return;
        }
        lastAuthenticatingRecoveryAtMs = nowMs;

        boolean hasNonce = mediaCrypto.hasUplinkNonceBase();
        boolean hasUdpSocket = service.UDPSocket != null;
        boolean hasPendingBind = hasUdpSocket && service.UDPSocket.hasPendingBind();
        String diagnostics = "elapsedMs=" + elapsedMs
                + "|tcp=" + runtimeState.isTcpConnected()
                + "|udp=" + runtimeState.isUdpConnected()
                + "|cryptoReady=" + mediaCrypto.isReadyForMedia()
                + "|awaitingUdpBound=" + awaitingUdpBound
                + "|nonce=" + hasNonce
                + "|udpSocket=" + hasUdpSocket
                + "|pendingBind=" + hasPendingBind
                + "|bindTokenExpiresAtMs=" + udpBindTokenExpiresAtMs;
        Log.e(service.TAG, "Auth watchdog timeout, forcing relay reconnect: " + diagnostics);

        // Clears bind state and the socket's pending packet so the reconnect starts the bind
        // handshake from scratch.
        awaitingUdpBound = false;
        udpBindTokenExpiresAtMs = 0L;
        mediaCrypto.clearUplinkNonceBase();

        if (service.UDPSocket != null) {
            service.UDPSocket.markBound();
            service.UDPSocket.setBindPacket(null, 0L);
        }

        if (service.TCPSocket != null) {
            service.TCPSocket.reconnectNow("authenticating_timeout");
        } else {
            Log.w(service.TAG, "Auth watchdog timeout but relay ws manager is null");
        }
    }
}
