/*
 * Paces relay reconnects with a doubling delay capped at five seconds, plus jitter that never
 * pushes past the cap.
 */
package com.lormelin.client.PTTServiceHelpers;

import java.util.Random;

/**
 * Owns reconnect backoff pacing for relay WebSocket retries.
 */
public final class RelayReconnectBackoff {

    private static final long RECONNECT_BASE_DELAY_MS = 1000L;
    private static final long RECONNECT_MAX_DELAY_MS = 5000L;
    private static final long RECONNECT_JITTER_MS = 800L;

    private final Random random = new Random();
    private int reconnectAttempts = 0;

    public void reset() {
        reconnectAttempts = 0;
    }

    /**
     * Attempts 0, 1 and 2 give 1000, 2000 and 4000 plus 0–800 ms; from attempt 3 the base is 5000
     * with no jitter. Each call advances the count until reset.
     */
    public long nextDelayMs() {
        int attempt = Math.min(reconnectAttempts, 6);
        long exp = RECONNECT_BASE_DELAY_MS * (1L << attempt);
        long base = Math.min(exp, RECONNECT_MAX_DELAY_MS);

        long remainingBudget = Math.max(0L, RECONNECT_MAX_DELAY_MS - base);
        long maxJitter = Math.min(RECONNECT_JITTER_MS, remainingBudget);
        long jitter = maxJitter > 0 ? random.nextInt((int) maxJitter + 1) : 0L;

        reconnectAttempts++;
        return base + jitter;
    }
}
