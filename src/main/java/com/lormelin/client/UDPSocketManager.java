/*
 * Wraps one DatagramSocket used to talk to a relay and wires three collaborators around it: a
 * state machine for bind-token bursts, keepalive windows and the connected flag, an endpoint
 * manager for the relay's host, port and address, and a worker lifecycle that runs the socket
 * threads. Connection changes flow from the state machine through updateConnectionStatus to the
 * single connection listener. Received payloads flow from the worker through DataReceived to the
 * data listener. Most mutators lock the manager and then delegate to synchronized methods of the
 * state machine or endpoint manager. SendData fails until the endpoint manager holds a relay
 * address.
 */
package com.lormelin.client;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UDPSocketManager {
	private final DatagramSocket mSocket;
	private final UdpRelayEndpointManager relayEndpointManager;

	private volatile UDPDataListener DataListener;
	private volatile PingPongConnectionListener listener;
	private final UdpTransportLifecycleStateMachine transportLifecycle;
	private final UdpTransportWorkerLifecycle workerLifecycle;

	/**
	 * A field initializer runs before the body of the constructor that calls super, so TAG is
	 * already set when it is handed to the collaborators.
	 */
	private String TAG = "UDP_MANAGER";

	interface UDPDataListener {
		public void onDataReceived(byte[] data);
	}

	interface PingPongConnectionListener {
		public void onConnectionStatusUpdate(boolean isConnected);
	}

	/**
	 * Replaces any earlier listener and immediately reports the current state, so a late
	 * subscriber does not wait for the next transition. The state is read and reported under the
	 * state machine's lock, which the worker's reports also hold, so it never arrives after a newer one.
	 */
	void addConnectionListener(PingPongConnectionListener listener) {
		synchronized (transportLifecycle) {
			this.listener = listener;
			if (listener != null) {
				listener.onConnectionStatusUpdate(this.transportLifecycle.isConnected());
			}
		}
	}

	void addDataReceivedListener(UDPDataListener listener) {
		this.DataListener = listener;
	}


	/**
	 * Clears only the connection listener; the data listener stays registered.
	 */
	void removeListener() {
		this.listener = null;
	}

	/**
	 * Passed to the state machine as its callback, so it runs inside that object's synchronized
	 * transition, once per change of the connected flag.
	 */
	private void updateConnectionStatus(boolean isConnected) {
		// The volatile field is read once into a local so the null check and the call use the same
		// listener even if another thread replaces it in between.
		PingPongConnectionListener listener = this.listener;
		if (listener != null) {
			listener.onConnectionStatusUpdate(isConnected);
		}
	}

	private void DataReceived(byte[] data) {
		UDPDataListener dataListener = this.DataListener;
		if (dataListener != null) {
			dataListener.onDataReceived(data);
		}
	}

	/**
	 * With no pinned address, the endpoint manager resolves the relay host by name when it needs
	 * an address.
	 */
	UDPSocketManager(String server, int port) throws SocketException {
		this(server, port, null, SystemAppClock.INSTANCE, RandomJitterSource.INSTANCE);
	}

	UDPSocketManager(String server, int port, InetAddress pinnedIp) throws SocketException {
		this(server, port, pinnedIp, SystemAppClock.INSTANCE, RandomJitterSource.INSTANCE);
	}

	UDPSocketManager(String server, int port, InetAddress pinnedIp, AppClock clock, JitterSource jitterSource)
		throws SocketException {
		this(server, port, pinnedIp, clock, jitterSource, new DatagramSocket(), true);
	}

	/**
	 * Null clock, jitter source or socket fall back to the defaults. With startWorkerThreads false
	 * no worker runs, and the ForTests methods drive the state by hand.
	 */
	UDPSocketManager(String server, int port, InetAddress pinnedIp, AppClock clock, JitterSource jitterSource,
		DatagramSocket socket, boolean startWorkerThreads) throws SocketException {
		AppClock resolvedClock = clock == null ? SystemAppClock.INSTANCE : clock;
		JitterSource resolvedJitterSource = jitterSource == null ? RandomJitterSource.INSTANCE : jitterSource;
		this.transportLifecycle = new UdpTransportLifecycleStateMachine(
			TAG,
			resolvedClock,
			resolvedJitterSource,
			this::updateConnectionStatus
		);
		this.relayEndpointManager = new UdpRelayEndpointManager(
			TAG,
			server,
			port,
			pinnedIp
		);

		// The socket must exist before the worker is built, because the worker receives it along
		// with the already built state machine and endpoint manager.
		this.mSocket = (socket == null) ? new DatagramSocket() : socket;
		this.workerLifecycle = new UdpTransportWorkerLifecycle(
			TAG,
			resolvedClock,
			this.mSocket,
			this.transportLifecycle,
			this.relayEndpointManager,
			this::DataReceived
		);

		// A blocking receive on this socket gives up with a SocketTimeoutException after 2100 ms
		// instead of waiting forever; it is set before the worker starts.
		this.mSocket.setSoTimeout(2100);
		Log.d(TAG, "udp endpoint configured host=" + relayEndpointManager.getRelayHost() +
			" port=" + relayEndpointManager.getRelayPort() +
			" pinnedIp=" + relayEndpointManager.getPinnedIpForLogs());
		if (startWorkerThreads) {
			this.workerLifecycle.start();
		}
	}

	synchronized void setBindPacket(byte[] bindPacket, long expiresAtMs) {
		transportLifecycle.setBindPacket(bindPacket, expiresAtMs);
	}

	synchronized void markBound() {
		transportLifecycle.markBound();
	}

	synchronized void markBoundAndConnected() {
		transportLifecycle.markBoundAndConnected();
	}

	synchronized boolean hasPendingBind() {
		return transportLifecycle.hasPendingBind();
	}

	private synchronized byte[] claimPendingBindPacketBurst() {
		return transportLifecycle.claimPendingBindPacketBurst();
	}

	/**
	 * Not synchronized, so it can be called while another thread holds the manager lock; the
	 * result is whatever the worker reports.
	 */
	boolean stop() {
		Log.d(TAG, "manager stopped");
		return workerLifecycle.stop();
	}

	private synchronized void advanceKeepaliveWindow() {
		transportLifecycle.advanceKeepaliveWindow();
	}

	/**
	 * Records a reply: the missed-window count goes back to zero and the connection is promoted to
	 * connected if it was not.
	 */
	private synchronized void GotPonged() {
		transportLifecycle.recordInboundPacket();
	}

	int getPort() {
		return mSocket.getLocalPort();
	}

	String getRelayHostForTests() {
		return relayEndpointManager.getRelayHost();
	}

	int getRelayPortForTests() {
		return relayEndpointManager.getRelayPort();
	}

	InetAddress getRelayAddressForTests() {
		return relayEndpointManager.getRelayAddress();
	}

	boolean isConnectedForTests() {
		return transportLifecycle.isConnected();
	}

	byte[] claimPendingBindPacketBurstForTests() {
		return claimPendingBindPacketBurst();
	}

	void advanceKeepaliveWindowForTests() {
		advanceKeepaliveWindow();
	}

	void gotPongedForTests() {
		GotPonged();
	}

	boolean isKeepaliveReplyForTests(DatagramPacket dp) {
		return UdpTransportWorkerLifecycle.isKeepaliveReply(dp);
	}

	SourceValidationResult validatePacketSourceForTests(DatagramPacket dp) {
		return validatePacketSource(dp);
	}

	/**
	 * The address and port are read through the endpoint manager's synchronized getters; until an
	 * address is resolved or adopted, sending throws SocketException.
	 */
	public void SendData(byte[] data) throws Exception {
		InetAddress relayAddress = relayEndpointManager.getRelayAddress();
		if (relayAddress == null) {
			throw new SocketException("udp socket is not connected");
		}
		DatagramPacket pkt = new DatagramPacket(data,
			data.length,
			relayAddress,
			relayEndpointManager.getRelayPort()
		);
		mSocket.send(pkt);
	}

	/**
	 * Update relay UDP endpoint at runtime.
	 * If endpoint is unchanged, does nothing and returns false.
	 */
	synchronized boolean updateRelayEndpoint(String endpoint, int fallbackPort, InetAddress pinnedIp) {
		if (!relayEndpointManager.updateRelayEndpoint(endpoint, fallbackPort, pinnedIp)) {
			return false;
		}

		// Reports a loss of connection first (only if it was connected), so the listener hears
		// false before the new endpoint is tried.
		transportLifecycle.resetConnection();
		// markBound acknowledges the bind, but setBindPacket(null, 0) on the next line clears it
		// again with acknowledged false. The net state is no bind token and hasPendingBind false
		// until a new token is set.
		markBound();
		setBindPacket(null, 0);
		return true;
	}

	/**
	 * MATCHED means the sender equals the known relay address. ADOPTED means no address was known
	 * and the sender's becomes the relay address. REJECTED covers every other case.
	 */
	enum SourceValidationResult {
		REJECTED,
		MATCHED,
		ADOPTED
	}

	/**
	 * Static pass-through that compares the sender's port and raw address bytes. Unlike
	 * validatePacketSource it never adopts an address.
	 */
	static boolean isExpectedSource(DatagramPacket dp, InetAddress expectedIp, int expectedPort) {
		return UdpRelayEndpointManager.isExpectedSource(dp, expectedIp, expectedPort);
	}

	private synchronized SourceValidationResult validatePacketSource(DatagramPacket dp) {
		return relayEndpointManager.validatePacketSource(dp);
	}
}
