/*
 * Relays every relay-transport callback from the UDP and TCP socket managers into the owning
 * PTT_Service, with no state of its own beyond the service reference. Transmission events
 * (received voice data, text commands, relay transmit state) go to the transmission state
 * controller. Session, auth, key and acknowledgement events go to the relay session coordinator,
 * and channel-switch acks go to the geo-routing coordinator. The two connection-status callbacks
 * first ask the session coordinator whether the change matters and only then send a local
 * broadcast. Video session signals go straight to the service.
 */
package com.lormelin.client;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

final class PTTServiceRelayCallbacks
        implements UDPSocketManager.UDPDataListener,
        UDPSocketManager.PingPongConnectionListener,
        TCPSocketManager.TCPConnectionListener {
    /**
     * Held for the object's lifetime; each callback looks up its target on the service at call
     * time rather than caching it.
     */
    private final PTT_Service service;

    PTTServiceRelayCallbacks(PTT_Service service) {
        this.service = service;
    }

    /**
     * A false return from the coordinator means the update should not be announced, so no
     * broadcast is sent.
     */
    @Override
    public void onConnectionStatusUpdate(boolean isConnected) {
        if (!service.relaySessionCoordinator().onUdpConnectionStatusUpdate(isConnected)) {
            return;
        }
        Intent i = new Intent();
        i.setAction("olem.udp.connection.status");
        // The broadcast carries the UDP flag read back from runtime state after the coordinator
        // has handled the update, not the isConnected argument.
        i.putExtra("olem.status", service.runtimeState().isUdpConnected());
        service.localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onDataReceived(byte[] data) {
        service.transmissionStateController().onDataReceived(data);
    }

    @Override
    public void onTCPConnectionUpdate(boolean isConnected) {
        if (!service.relaySessionCoordinator().onTcpConnectionUpdate(isConnected)) {
            return;
        }
        Intent i = new Intent();
        i.setAction("olem.tcp.connection.status");
        // Unlike the UDP path, the TCP broadcast carries the isConnected argument as received.
        i.putExtra("olem.status", isConnected);
        service.localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCmdReceived(String cmd) {
        service.transmissionStateController().onCmdReceived(cmd);
    }

    @Override
    public void onAuthTokenRefreshRequired(String reason) {
        service.relaySessionCoordinator().handleAuthTokenRefreshRequired(reason);
    }

    @Override
    public void onMediaKeys(JSONObject payload) {
        service.relaySessionCoordinator().onMediaKeys(payload);
    }

    @Override
    public void onMediaActivate(int epochId) {
        service.relaySessionCoordinator().onMediaActivate(epochId);
    }

    @Override
    public void onUdpBindToken(String tokenB64, long expiresAtMs, int udpPort) {
        service.relaySessionCoordinator().onUdpBindToken(tokenB64, expiresAtMs, udpPort);
    }

    @Override
    public void onUdpBound(String nonceBaseB64) {
        service.relaySessionCoordinator().onUdpBound(nonceBaseB64);
    }

    @Override
    public void onUdpBindRejected(String reason) {
        service.relaySessionCoordinator().onUdpBindRejected(reason);
    }

    /**
     * Only started, speakerId and role reach the controller.
     */
    @Override
    public void onRelayTxState(boolean started, int speakerId, String mode, String role) {
        service.transmissionStateController().onRelayTxState(started, speakerId, role);
    }

    @Override
    public void onChannelSwitchAck(
            String requestId,
            String status,
            int activeChannelId,
            int mainChannelId,
            String code,
            long retryAfterMs
    ) {
        // Channel-switch acks are dropped when no geo-routing coordinator is set on the service.
        if (service.geoRoutingCoordinator == null) {
            return;
        }
        service.geoRoutingCoordinator.onChannelSwitchAck(
                requestId,
                status,
                activeChannelId,
                mainChannelId,
                code,
                retryAfterMs
        );
    }

    @Override
    public void onLogoutAck(String requestId, boolean success, String errorMessage) {
        service.relaySessionCoordinator().onLogoutAck(requestId, success, errorMessage);
    }

    @Override
    public void onClientAuditAck(JSONArray ackedEventIds, String errorMessage) {
        service.relaySessionCoordinator().onClientAuditAck(ackedEventIds, errorMessage);
    }

    @Override
    public void onOfflineLocationAck(JSONArray ackedLocationIds, String errorMessage) {
        service.relaySessionCoordinator().onOfflineLocationAck(ackedLocationIds, errorMessage);
    }

    @Override
    public void onClientUtcProbe(String requestId, long serverSendUtcMs) {
        service.relaySessionCoordinator().onClientUtcProbe(requestId, serverSendUtcMs);
    }

    @Override
    public void onSettingsSnapshot(JSONObject settings, String reason) {
        service.relaySessionCoordinator().onSettingsSnapshot(settings, reason);
    }

    @Override
    public void onMetaSnapshot(JSONObject meta, String reason) {
        service.relaySessionCoordinator().onMetaSnapshot(meta, reason);
    }

    @Override
    public void onVideoSessionSignal(String event, JSONObject payload) {
        service.onVideoSessionSignal(event, payload);
    }
}
