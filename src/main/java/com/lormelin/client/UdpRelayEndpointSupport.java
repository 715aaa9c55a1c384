/*
 * Static helpers for the relay endpoint. One turns an endpoint string plus fallback port into a
 * host and port, trying android.net.Uri first and splitting by hand if Uri yields no host. The
 * others check a packet's source against an expected address and port, and compare hosts and
 * addresses with null and whitespace tolerance. The class has only a private constructor and holds
 * no state.
 */
package com.lormelin.client;

import android.net.Uri;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

final class UdpRelayEndpointSupport {
	private UdpRelayEndpointSupport() {
	}

	/**
	 * The host is trimmed with null turned into an empty string. A port of 0 means no valid port
	 * was found.
	 */
	static final class ParsedRelayEndpoint {
		final String host;
		final int port;

		ParsedRelayEndpoint(String host, int port) {
			this.host = host == null ? "" : host.trim();
			this.port = port;
		}
	}

	/**
	 * The address to store, plus old and new addresses for a change log. Every shown constructor
	 * call passes null for both log strings.
	 */
	static final class PacketSourceValidation {
		final UDPSocketManager.SourceValidationResult result;
		final InetAddress relayAddress;
		final String previousAddress;
		final String nextAddress;

		PacketSourceValidation(UDPSocketManager.SourceValidationResult result,
							   InetAddress relayAddress,
							   String previousAddress,
							   String nextAddress) {
			this.result = result;
			this.relayAddress = relayAddress;
			this.previousAddress = previousAddress;
			this.nextAddress = nextAddress;
		}

		boolean hasAddressChange() {
			return previousAddress != null && nextAddress != null;
		}
	}

	static ParsedRelayEndpoint parseRelayEndpoint(String endpoint, int fallbackPort) {
		String raw = endpoint == null ? "" : endpoint.trim();
		// A fallback outside 1..65535 becomes 0, which is what lets an embedded port be used on
		// the next line.
		int port = fallbackPort > 0 && fallbackPort <= 65535 ? fallbackPort : 0;
		// A port embedded in the endpoint is only honoured when no valid fallback port was given
		boolean endpointContainsPort = port == 0;
		if (raw.isEmpty()) {
			return new ParsedRelayEndpoint("", port);
		}

		try {
			String normalized = looksLikeUrl(raw) ? raw : ("udp://" + raw);
			Uri uri = Uri.parse(normalized);
			String host = uri.getHost();
			int parsedPort = uri.getPort();
			if (endpointContainsPort && parsedPort > 0 && parsedPort <= 65535) {
				port = parsedPort;
			}
			// When Uri gives no host, or parsing throws, the manual split below runs on the
			// original trimmed text.
			if (host != null && !host.trim().isEmpty()) {
				return new ParsedRelayEndpoint(stripIpv6Brackets(host.trim()), port);
			}
		} catch (Exception ignored) {
		}

		// The manual path drops any text up to "://", cuts everything from the first slash on, and
		// then handles the bracketed and single-colon forms.
		String candidate = raw;
		int schemeIdx = candidate.indexOf("://");
		if (schemeIdx >= 0 && schemeIdx + 3 < candidate.length()) {
			candidate = candidate.substring(schemeIdx + 3);
		}
		int slash = candidate.indexOf('/');
		if (slash >= 0) {
			candidate = candidate.substring(0, slash);
		}
		candidate = candidate.trim();
		if (candidate.isEmpty()) {
			return new ParsedRelayEndpoint("", port);
		}

		String host = candidate;
		// In the bracketed form the host is the text between the brackets. A valid port after "]:"
		// replaces the current port whatever the fallback was. The length check makes sure at
		// least one character follows "]:".
		if (candidate.startsWith("[") && candidate.contains("]")) {
			int close = candidate.indexOf(']');
			host = candidate.substring(1, close);
			if (candidate.length() > close + 2 && candidate.charAt(close + 1) == ':') {
				int parsed = parsePort(candidate.substring(close + 2));
				if (parsed > 0) {
					port = parsed;
				}
			}
			return new ParsedRelayEndpoint(stripIpv6Brackets(host), port);
		}

		int firstColon = candidate.indexOf(':');
		int lastColon = candidate.lastIndexOf(':');
		// Only a single colon is read as a host:port separator, so a bare IPv6 literal with
		// several colons stays whole as the host. With a valid fallback, "relay:7000" also stays
		// whole as the host.
		if (endpointContainsPort && firstColon > 0 && firstColon == lastColon) {
			int parsed = parsePort(candidate.substring(lastColon + 1));
			if (parsed > 0) {
				host = candidate.substring(0, lastColon);
				port = parsed;
			}
		}

		return new ParsedRelayEndpoint(stripIpv6Brackets(host), port);
	}

	/**
	 * Checks run in order. A null packet or sender, or a wrong port, gives REJECTED. No expected
	 * address gives ADOPTED with the sender's address. Equal raw address bytes give MATCHED, and
	 * anything else gives REJECTED. Except for adoption, the returned address is the one passed
	 * in.
	 */
	static PacketSourceValidation validatePacketSource(DatagramPacket dp, InetAddress relayAddress, int relayPort) {
		if (dp == null || dp.getAddress() == null) {
			return new PacketSourceValidation(UDPSocketManager.SourceValidationResult.REJECTED, relayAddress, null, null);
		}
		if (dp.getPort() != relayPort) {
			return new PacketSourceValidation(UDPSocketManager.SourceValidationResult.REJECTED, relayAddress, null, null);
		}
		if (relayAddress == null) {
			return new PacketSourceValidation(UDPSocketManager.SourceValidationResult.ADOPTED, dp.getAddress(), null, null);
		}
		if (Arrays.equals(dp.getAddress().getAddress(), relayAddress.getAddress())) {
			return new PacketSourceValidation(UDPSocketManager.SourceValidationResult.MATCHED, relayAddress, null, null);
		}
		return new PacketSourceValidation(UDPSocketManager.SourceValidationResult.REJECTED, relayAddress, null, null);
	}

	/**
	 * Same port and byte checks without adoption; a null expected address always gives false.
	 */
	static boolean isExpectedSource(DatagramPacket dp, InetAddress expectedIp, int expectedPort) {
		if (dp == null || dp.getAddress() == null || expectedIp == null) {
			return false;
		}
		if (dp.getPort() != expectedPort) {
			return false;
		}
		return Arrays.equals(dp.getAddress().getAddress(), expectedIp.getAddress());
	}

	static boolean safeEquals(String left, String right) {
		String a = left == null ? "" : left.trim();
		String b = right == null ? "" : right.trim();
		return a.equals(b);
	}

	/**
	 * Both null, or the same object, counts as equal. Otherwise the textual host addresses are
	 * compared.
	 */
	static boolean sameInetAddress(InetAddress left, InetAddress right) {
		if (left == right) {
			return true;
		}
		if (left == null || right == null) {
			return false;
		}
		return left.getHostAddress().equals(right.getHostAddress());
	}

	private static boolean looksLikeUrl(String endpoint) {
		return endpoint.startsWith("http://")
			|| endpoint.startsWith("https://")
			|| endpoint.startsWith("ws://")
			|| endpoint.startsWith("wss://")
			|| endpoint.startsWith("udp://");
	}

	/**
	 * Returns 0 for text that is not a number or falls outside 1..65535; callers read 0 as no
	 * port.
	 */
	private static int parsePort(String portRaw) {
		try {
			int parsed = Integer.parseInt(portRaw.trim());
			return parsed > 0 && parsed <= 65535 ? parsed : 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	/**
	 * Strips brackets only when both are present and something lies between them.
	 */
	private static String stripIpv6Brackets(String host) {
		String value = host == null ? "" : host.trim();
		if (value.startsWith("[") && value.endsWith("]") && value.length() > 2) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
