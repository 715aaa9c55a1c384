/*
 * Tracks two things under its own lock. The first is a bind token, handed out in scheduled bursts
 * until it is acknowledged, expires or uses up its retries. The second is connection liveness,
 * judged from replies seen per keepalive window. Callers get a copy of the token from
 * claimPendingBindPacketBurst when a burst is due, call advanceKeepaliveWindow once per window,
 * and call recordInboundPacket on a reply. The connected flag changes only in
 * updateConnectionState, which calls the callback once per transition while this lock is held. All
 * timing comes from the injected clock and jitter source.
 */
package com.lormelin.client;

import android.util.Log;

import java.util.Arrays;

final class UdpTransportLifecycleStateMachine {
    interface ConnectionStatusCallback {
        void onConnectionStatusChanged(boolean isConnected);
    }

    /**
     * The connection drops once noPongCount exceeds 2. After a reply, the fourth
     * advanceKeepaliveWindow call without another reply raises the count from 0 to 3 and
     * disconnects.
     */
    private static final int MAX_DROPPED_PACKETS = 2;
    private static final int UDP_KEEPALIVE_BURST_COUNT = 1;
    private static final int UDP_KEEPALIVE_BURST_GAP_MS = 20;
    private static final byte UDP_KEEPALIVE_MARKER = 0;
    /**
     * The burst size and the 20–90 ms gap between packets in a burst are only reported through
     * bindBurstPacketCount and nextBindBurstGapMs.
     */
    private static final int UDP_BIND_BURST_PACKETS = 3;
    private static final int UDP_BIND_BURST_GAP_MIN_MS = 20;
    private static final int UDP_BIND_BURST_GAP_MAX_MS = 90;
    /**
     * Bursts are spaced 1200 ms plus 0–900 ms of jitter apart, so between 1200 and 2100 ms.
     */
    private static final int UDP_BIND_RETRY_BASE_MS = 1200;
    private static final int UDP_BIND_RETRY_JITTER_MS = 900;
    private static final int UDP_BIND_FIRST_JITTER_MS = 80;
    /**
     * A token gets at most 12 bursts. The attempt count is checked before it is incremented, so
     * the thirteenth due call clears the token.
     */
    private static final int UDP_BIND_MAX_BURSTS_PER_TOKEN = 12;
    /**
     * keepalivePacket returns this one shared array, so callers must not modify it.
     */
    private static final byte[] UDP_KEEPALIVE_PACKET = new byte[]{UDP_KEEPALIVE_MARKER};

    private final String logTag;
    private final AppClock clock;
    private final JitterSource jitterSource;
    private final ConnectionStatusCallback connectionStatusCallback;

    private byte[] bindPacket;
    private long bindExpiresAtMs = 0L;
    private boolean bindAcked = false;
    private int bindBurstAttempts = 0;
    private long nextBindBurstAtMs = 0L;

    private boolean isConnected = false;
    private boolean pong = false;
    private int noPongCount = 0;

    UdpTransportLifecycleStateMachine(
        String logTag,
        AppClock clock,
        JitterSource jitterSource,
        ConnectionStatusCallback connectionStatusCallback
    ) {
        this.logTag = logTag == null ? "UDP_MANAGER" : logTag;
        this.clock = clock == null ? SystemAppClock.INSTANCE : clock;
        this.jitterSource = jitterSource == null ? RandomJitterSource.INSTANCE : jitterSource;
        this.connectionStatusCallback = connectionStatusCallback;
    }

    /**
     * A bindExpiresAtMs of 0 means the token never expires, and a nextBindBurstAtMs of 0 means a
     * burst is due at once. Expiry and exhausted retries drop the token with acknowledged false.
     * Example: at now=10000 with jitter 300 the next burst is scheduled for 11500.
     */
    synchronized byte[] claimPendingBindPacketBurst() {
        if (bindAcked || bindPacket == null) {
            return null;
        }

        long now = clock.now();
        if (bindExpiresAtMs > 0 && now > bindExpiresAtMs) {
            Log.w(logTag, "Dropping udp bind token burst: token expired at " + bindExpiresAtMs);
            clearBindState(false);
            return null;
        }
        if (bindBurstAttempts >= UDP_BIND_MAX_BURSTS_PER_TOKEN) {
            Log.w(logTag, "Dropping udp bind token burst: retries exhausted at " + bindBurstAttempts);
            clearBindState(false);
            return null;
        }
        if (nextBindBurstAtMs > 0 && now < nextBindBurstAtMs) {
            return null;
        }

        bindBurstAttempts += 1;
        Log.d(logTag, "Scheduling udp bind burst attempt=" + bindBurstAttempts + "/" + UDP_BIND_MAX_BURSTS_PER_TOKEN +
            " expiresAtMs=" + bindExpiresAtMs);
        nextBindBurstAtMs = now + UDP_BIND_RETRY_BASE_MS + nextJitter(0, UDP_BIND_RETRY_JITTER_MS);
        return Arrays.copyOf(bindPacket, bindPacket.length);
    }

    /**
     * A null or empty packet clears the token without marking it acknowledged. Otherwise a copy is
     * stored, the attempt count resets and the first burst becomes due 0–80 ms from now.
     */
    synchronized void setBindPacket(byte[] bindPacket, long bindExpiresAtMs) {
        if (bindPacket == null || bindPacket.length == 0) {
            Log.d(logTag, "Clearing udp bind packet");
            clearBindState(false);
            return;
        }

        Log.d(logTag, "Applying udp bind packet bytes=" + bindPacket.length + " expiresAtMs=" + bindExpiresAtMs);
        this.bindPacket = Arrays.copyOf(bindPacket, bindPacket.length);
        this.bindExpiresAtMs = bindExpiresAtMs;
        this.bindAcked = false;
        this.bindBurstAttempts = 0;
        this.nextBindBurstAtMs = clock.now() + nextJitter(0, UDP_BIND_FIRST_JITTER_MS);
    }

    /**
     * Sets bindAcked, so hasPendingBind is false and no burst is handed out until setBindPacket
     * stores a new token.
     */
    synchronized void markBound() {
        Log.d(logTag, "Marking udp bind as acknowledged");
        clearBindState(true);
    }

    /**
     * Treats the acknowledgement as a reply too, resetting the missed-window count before
     * promoting the connection.
     */
    synchronized void markBoundAndConnected() {
        markBound();
        pong = true;
        noPongCount = 0;
        if (updateConnectionState(true)) {
            Log.d(logTag, "UDP bind acknowledged; promoting connection status to connected");
        }
    }

    synchronized boolean hasPendingBind() {
        return !bindAcked && bindPacket != null;
    }

    synchronized void advanceKeepaliveWindow() {
        // The pong flag covers the window that is ending; it is cleared afterwards so the next
        // window starts without a reply.
        if (!pong) {
            noPongCount += 1;
        }
        if (noPongCount > MAX_DROPPED_PACKETS) {
            updateConnectionState(false);
        }
        pong = false;
    }

    synchronized void recordInboundPacket() {
        pong = true;
        noPongCount = 0;
        if (updateConnectionState(true)) {
            Log.d("PTT_SERVICE", "UDP MANAGER CONNECTED!!!!");
        }
    }

    /**
     * Sends a false notification only if the flag was true; a second reset reports nothing.
     */
    synchronized void resetConnection() {
        pong = false;
        noPongCount = 0;
        updateConnectionState(false);
    }

    synchronized boolean isConnected() {
        return isConnected;
    }

    byte[] keepalivePacket() {
        return UDP_KEEPALIVE_PACKET;
    }

    int keepaliveBurstCount() {
        return UDP_KEEPALIVE_BURST_COUNT;
    }

    int keepaliveBurstGapMs() {
        return UDP_KEEPALIVE_BURST_GAP_MS;
    }

    int bindBurstPacketCount() {
        return UDP_BIND_BURST_PACKETS;
    }

    long nextBindBurstGapMs() {
        return nextJitter(UDP_BIND_BURST_GAP_MIN_MS, UDP_BIND_BURST_GAP_MAX_MS);
    }

    static byte keepaliveMarker() {
        return UDP_KEEPALIVE_MARKER;
    }

    private void clearBindState(boolean acknowledged) {
        bindPacket = null;
        bindExpiresAtMs = 0L;
        bindAcked = acknowledged;
        bindBurstAttempts = 0;
        nextBindBurstAtMs = 0L;
    }

    /**
     * Returns whether the flag changed. Callers are synchronized, so the callback runs while this
     * object is locked.
     */
    private boolean updateConnectionState(boolean connected) {
        if (isConnected == connected) {
            return false;
        }
        isConnected = connected;
        if (connectionStatusCallback != null) {
            connectionStatusCallback.onConnectionStatusChanged(connected);
        }
        return true;
    }

    /**
     * Both bounds are inclusive, as the jitter source's method name says.
     */
    private long nextJitter(long minInclusive, long maxInclusive) {
        return jitterSource.nextLongInclusive(minInclusive, maxInclusive);
    }
}
