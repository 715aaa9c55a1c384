/*
 * Holds the relay's configured host and port, an optional pinned address and the address actually
 * used, with every access under the instance lock. The constructor and updateRelayEndpoint parse
 * the endpoint text through UdpRelayEndpointSupport. ensureConnectedEndpoint fills in the address
 * lazily, from the pin or by DNS. validatePacketSource checks each inbound packet and can adopt
 * the sender's address when none is known. An endpoint change clears the address, so the next
 * resolution or packet sets it again against the new host.
 */
package com.lormelin.client;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

final class UdpRelayEndpointManager {
    private final String logTag;

    private String relayEndpointRaw = "";
    private String relayHost = "";
    private int relayPort = 0;
    /**
     * Null until ensureConnectedEndpoint resolves it or validatePacketSource stores an address.
     */
    private InetAddress relayAddress;
    private InetAddress preferredRelayAddress;

    UdpRelayEndpointManager(String logTag, String relayEndpoint, int fallbackPort, InetAddress preferredRelayAddress) {
        this.logTag = logTag == null ? "UDP_MANAGER" : logTag;
        this.preferredRelayAddress = preferredRelayAddress;

        // The trimmed raw text is kept only for the invalid-port log message; parsing trims on its
        // own.
        this.relayEndpointRaw = relayEndpoint == null ? "" : relayEndpoint.trim();
        UdpRelayEndpointSupport.ParsedRelayEndpoint parsed = UdpRelayEndpointSupport.parseRelayEndpoint(relayEndpoint, fallbackPort);
        this.relayHost = parsed.host;
        this.relayPort = parsed.port;
    }

    synchronized String getRelayHost() {
        return relayHost;
    }

    synchronized int getRelayPort() {
        return relayPort;
    }

    synchronized InetAddress getRelayAddress() {
        return relayAddress;
    }

    synchronized String getPinnedIpForLogs() {
        return preferredRelayAddress == null ? "none" : preferredRelayAddress.getHostAddress();
    }

    synchronized boolean updateRelayEndpoint(String endpoint, int fallbackPort, InetAddress pinnedIp) {
        String nextRaw = endpoint != null ? endpoint.trim() : "";
        UdpRelayEndpointSupport.ParsedRelayEndpoint parsed = UdpRelayEndpointSupport.parseRelayEndpoint(endpoint, fallbackPort);
        String nextHost = parsed.host;
        int nextPort = parsed.port;
        // A null pin keeps the previous pin, so an update never removes a pin that is already set.
        InetAddress nextPinnedIp = pinnedIp != null ? pinnedIp : preferredRelayAddress;

        boolean endpointChanged = !UdpRelayEndpointSupport.safeEquals(relayHost, nextHost)
            || relayPort != nextPort
            || !UdpRelayEndpointSupport.sameInetAddress(preferredRelayAddress, nextPinnedIp);
        if (!endpointChanged) {
            Log.d(logTag, "udp endpoint unchanged host=" + relayHost + " port=" + relayPort);
            return false;
        }

        preferredRelayAddress = nextPinnedIp;
        relayEndpointRaw = nextRaw;
        relayHost = nextHost;
        relayPort = nextPort;
        // Clearing the address forces resolution again, or without a pin adoption from the next
        // packet, against the new host.
        relayAddress = null;

        Log.d(logTag, "udp endpoint switched host=" + relayHost + " port=" + relayPort);
        return true;
    }

    /**
     * Returns true at once when an address is known. Otherwise an empty host or a port outside
     * 1..65535 fails, and port 0 here means neither a fallback nor an embedded port was valid. The
     * pin is used without a lookup; without a pin, InetAddress.getByName runs while holding the
     * lock, so the getters wait for the lookup.
     */
    synchronized boolean ensureConnectedEndpoint() {
        if (relayAddress != null) {
            return true;
        }
        if (relayHost.isEmpty()) {
            return false;
        }
        if (relayPort <= 0 || relayPort > 65535) {
            Log.w(logTag, "Invalid UDP relay port " + relayPort + " for endpoint " + relayEndpointRaw);
            return false;
        }
        try {
            InetAddress resolved = preferredRelayAddress != null ? preferredRelayAddress : InetAddress.getByName(relayHost);
            relayAddress = resolved;
            return true;
        } catch (IOException e) {
            Log.w(logTag, "Failed to connect UDP socket to relay endpoint " + relayHost + ":" + relayPort, e);
            return false;
        }
    }

    synchronized UDPSocketManager.SourceValidationResult validatePacketSource(DatagramPacket dp) {
        // Until the address is resolved, a pinned address is the one packets must come from.
        UdpRelayEndpointSupport.PacketSourceValidation validation = UdpRelayEndpointSupport.validatePacketSource(
            dp, relayAddress != null ? relayAddress : preferredRelayAddress, relayPort);
        if (validation.hasAddressChange()) {
            Log.w(logTag, "UDP source endpoint changed from " + validation.previousAddress + " to " + validation.nextAddress + " on port " + relayPort);
        }
        // The returned address is the one passed in unless the sender was adopted. With no address
        // but a pin P, any packet stores P, even a rejected one, because P is what was passed in.
        relayAddress = validation.relayAddress;
        return validation.result;
    }

    static boolean isExpectedSource(DatagramPacket dp, InetAddress expectedIp, int expectedPort) {
        return UdpRelayEndpointSupport.isExpectedSource(dp, expectedIp, expectedPort);
    }
}
