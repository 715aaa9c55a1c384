/*
 * Turns relay and UDP connection state into one of three shared Action values, telling the caller
 * whether to request a new UDP bind token and whether to clear its awaiting flag. Checks run in
 * order. No TCP connection means nothing to do, and neither does a connected UDP link that already
 * has a nonce base. An expired or abandoned wait means request and clear, no wait means request
 * only, and a wait still in progress means nothing.
 */
package com.lormelin.client.PTTServiceHelpers;

/**
 * Decides when relay reconnect recovery should re-request UDP bind token.
 */
public final class UdpBindRecoveryPolicy {

    private UdpBindRecoveryPolicy() {
    }

    public static final class Action {
        private static final Action NONE = new Action(false, false);
        private static final Action REQUEST_ONLY = new Action(true, false);
        private static final Action REQUEST_AND_CLEAR_AWAITING = new Action(true, true);

        private final boolean requestBindToken;
        private final boolean clearAwaitingUdpBound;

        private Action(boolean requestBindToken, boolean clearAwaitingUdpBound) {
            this.requestBindToken = requestBindToken;
            this.clearAwaitingUdpBound = clearAwaitingUdpBound;
        }

        public boolean shouldRequestBindToken() {
            return requestBindToken;
        }

        public boolean shouldClearAwaitingUdpBound() {
            return clearAwaitingUdpBound;
        }
    }

    public static Action evaluate(boolean isTcpSocketConnected,
                                  boolean isUdpConnected,
                                  boolean hasUplinkNonceBase,
                                  boolean awaitingUdpBound,
                                  long nowMs,
                                  long udpBindTokenExpiresAtMs,
                                  boolean hasUdpSocket,
                                  boolean hasPendingBind) {
        if (!isTcpSocketConnected) return Action.NONE;
        if (isUdpConnected && hasUplinkNonceBase) return Action.NONE;

        // An expiry of 0 or less counts as unknown and never expires; otherwise the token counts
        // as expired from the exact expiry millisecond onward.
        final boolean tokenExpired = awaitingUdpBound
                && udpBindTokenExpiresAtMs > 0L
                && nowMs >= udpBindTokenExpiresAtMs;
        // Awaiting a bind with a socket but nothing pending: the bind attempt was abandoned.
        final boolean bindRetryAbandoned = awaitingUdpBound
                && hasUdpSocket
                && !hasPendingBind;

        if (tokenExpired || bindRetryAbandoned) {
            return Action.REQUEST_AND_CLEAR_AWAITING;
        }

        // Not yet awaiting a bind, so a request is needed but there is no flag to clear.
        if (!awaitingUdpBound) return Action.REQUEST_ONLY;
        return Action.NONE;
    }
}
