/*
 * Runs two daemon worker threads over one DatagramSocket. The send loop waits for a connected
 * relay endpoint, sends any pending bind burst, and sends a keepalive burst each cycle. The
 * receive loop checks each datagram's source, records inbound traffic and passes media-sized
 * payloads to the listener. Both loops share the relay endpoint manager and the lifecycle state
 * machine, and each ends when its own thread is interrupted. stop() interrupts both workers,
 * closes the socket and joins them on helper threads without waiting for them to finish.
 */
package com.lormelin.client;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class UdpTransportWorkerLifecycle {
    /**
     * Pause used by every loop wait; an InterruptedException from it ends the calling loop through
     * sleepSafely.
     */
    interface SleepStrategy {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Builds the worker threads; createWorker still sets the name and daemon flag on whatever
     * thread this returns.
     */
    interface WorkerThreadFactory {
        Thread newThread(Runnable task, String name);
    }

    interface InboundDataListener {
        void onDataReceived(byte[] data);
    }

    private static final int UDP_ENDPOINT_RETRY_MS = 250;
    private static final int UDP_RECEIVE_IDLE_WAIT_MS = 20;
    private static final int UDP_LOOP_TICK_MS = 100;
    /**
     * A burst starts no sooner than this after the previous burst started, and only on a loop tick
     * that lands past it, so real spacing runs a little longer.
     */
    private static final int UDP_KEEPALIVE_CYCLE_MS = 2000;
    /**
     * receive truncates longer datagrams to the buffer, so getLength never exceeds 1024.
     */
    private static final int UDP_RECEIVE_BUFFER_BYTES = 1024;
    /**
     * Packets must be strictly longer than this to count as media: a 3-byte datagram is dropped, a
     * 4-byte one is forwarded.
     */
    private static final int ENCRYPTED_MEDIA_HEADER_BYTES = 3;

    private final String logTag;
    private final AppClock clock;
    private final DatagramSocket socket;
    private final UdpTransportLifecycleStateMachine transportLifecycle;
    private final UdpRelayEndpointManager relayEndpointManager;
    private final InboundDataListener inboundDataListener;
    private final SleepStrategy sleepStrategy;
    private final WorkerThreadFactory workerThreadFactory;

    /**
     * Both are null while stopped and are only changed under this object's monitor in start and
     * stop.
     */
    private Thread sendWorker;
    private Thread receiveWorker;

    UdpTransportWorkerLifecycle(String logTag,
                                AppClock clock,
                                DatagramSocket socket,
                                UdpTransportLifecycleStateMachine transportLifecycle,
                                UdpRelayEndpointManager relayEndpointManager,
                                InboundDataListener inboundDataListener) {
        this(logTag,
                clock,
                socket,
                transportLifecycle,
                relayEndpointManager,
                inboundDataListener,
                Thread::sleep,
                Thread::new);
    }

    UdpTransportWorkerLifecycle(String logTag,
                                AppClock clock,
                                DatagramSocket socket,
                                UdpTransportLifecycleStateMachine transportLifecycle,
                                UdpRelayEndpointManager relayEndpointManager,
                                InboundDataListener inboundDataListener,
                                SleepStrategy sleepStrategy,
                                WorkerThreadFactory workerThreadFactory) {
        // Only logTag, clock, sleepStrategy and workerThreadFactory get defaults; a null listener
        // is tolerated by the receive loop, but a null socket, state machine or endpoint manager
        // fails when a loop or stop uses it.
        this.logTag = logTag == null ? "UDP_MANAGER" : logTag;
        this.clock = clock == null ? SystemAppClock.INSTANCE : clock;
        this.socket = socket;
        this.transportLifecycle = transportLifecycle;
        this.relayEndpointManager = relayEndpointManager;
        this.inboundDataListener = inboundDataListener;
        this.sleepStrategy = sleepStrategy == null ? Thread::sleep : sleepStrategy;
        this.workerThreadFactory = workerThreadFactory == null ? Thread::new : workerThreadFactory;
    }

    synchronized void start() {
        // Any live worker reference makes start a no-op; once stop clears both fields, start
        // builds a fresh pair.
        if (sendWorker != null || receiveWorker != null) {
            return;
        }
        sendWorker = createWorker("olem-udp-send", this::runSendLoop);
        receiveWorker = createWorker("olem-udp-recv", this::runReceiveLoop);
        sendWorker.start();
        receiveWorker.start();
    }

    synchronized boolean stop() {
        Thread sendThread = sendWorker;
        Thread receiveThread = receiveWorker;
        // Fields are cleared before the shutdown steps, so a later start is not blocked even if a
        // step below throws.
        sendWorker = null;
        receiveWorker = null;

        try {
            if (sendThread != null) {
                sendThread.interrupt();
            }
            if (receiveThread != null) {
                receiveThread.interrupt();
            }
            // Interrupt alone does not wake a thread blocked in DatagramSocket.receive; closing
            // the socket makes that receive throw, and the loop then sees its interrupt flag and
            // exits.
            socket.close();
            joinThreadAsync(sendThread, "olem-udp-stop-start-join");
            joinThreadAsync(receiveThread, "olem-udp-stop-recv-join");
            return true;
        } catch (Exception e) {
            // Any exception, such as from a null socket, reports false; the worker fields stay
            // cleared either way.
            return false;
        }
    }

    /**
     * A reply is either an empty datagram or exactly one byte equal to the keepalive marker; a
     * 2-byte packet starting with the marker does not count.
     */
    static boolean isKeepaliveReply(DatagramPacket packet) {
        if (packet == null) {
            return false;
        }
        if (packet.getLength() == 0) {
            return true;
        }
        return packet.getLength() == 1
                && packet.getData()[0] == UdpTransportLifecycleStateMachine.keepaliveMarker();
    }

    private Thread createWorker(String name, Runnable runnable) {
        Thread thread = workerThreadFactory.newThread(runnable, name);
        // Setting the name again keeps it even if the factory ignores its name argument; daemon
        // threads do not keep the process alive.
        thread.setName(name);
        thread.setDaemon(true);
        return thread;
    }

    private void runSendLoop() {
        // Zero makes the first pass send a keepalive burst at once for any clock reading of zero
        // or more.
        long nextKeepaliveAt = 0L;
        while (!Thread.currentThread().isInterrupted()) {
            if (!relayEndpointManager.ensureConnectedEndpoint()) {
                if (!sleepSafely(UDP_ENDPOINT_RETRY_MS)) {
                    return;
                }
                continue;
            }

            // A non-null result means a bind burst was pending; the same array is sent
            // bindBurstPacketCount times, with a nextBindBurstGapMs pause after each send.
            byte[] bindPackets = transportLifecycle.claimPendingBindPacketBurst();
            if (bindPackets != null) {
                for (int i = 0; i < transportLifecycle.bindBurstPacketCount(); i++) {
                    sendPacket(bindPackets);
                    if (!sleepSafely(transportLifecycle.nextBindBurstGapMs())) {
                        return;
                    }
                }
            }

            long nowMs = clock.now();
            // Example: a burst at clock 5000 sets the next due time to 7000, so the ticks before
            // then skip keepalives.
            if (nowMs >= nextKeepaliveAt) {
                for (int i = 0; i < transportLifecycle.keepaliveBurstCount(); i++) {
                    sendPacket(transportLifecycle.keepalivePacket());
                    if (!sleepSafely(transportLifecycle.keepaliveBurstGapMs())) {
                        return;
                    }
                }
                transportLifecycle.advanceKeepaliveWindow();
                nextKeepaliveAt = nowMs + UDP_KEEPALIVE_CYCLE_MS;
            }

            if (!sleepSafely(UDP_LOOP_TICK_MS)) {
                return;
            }
        }
    }

    private void runReceiveLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            // With no relay address, this polls every 20 ms instead of blocking in receive.
            if (relayEndpointManager.getRelayAddress() == null) {
                if (!sleepSafely(UDP_RECEIVE_IDLE_WAIT_MS)) {
                    return;
                }
                continue;
            }
            DatagramPacket packet = new DatagramPacket(new byte[UDP_RECEIVE_BUFFER_BYTES], UDP_RECEIVE_BUFFER_BYTES);
            // Any exception from receive, validation or the listener is dropped and the loop
            // re-checks its interrupt flag; after stop closes the socket, receive throws and that
            // check ends the loop.
            try {
                socket.receive(packet);
                UDPSocketManager.SourceValidationResult sourceValidation =
                        relayEndpointManager.validatePacketSource(packet);
                // Rejected packets are dropped before recordInboundPacket, so they do not count as
                // inbound traffic; ADOPTED ones are accepted and logged.
                if (sourceValidation == UDPSocketManager.SourceValidationResult.REJECTED) {
                    continue;
                }
                if (sourceValidation == UDPSocketManager.SourceValidationResult.ADOPTED) {
                    Log.w(logTag, "Accepted UDP packet after source rebinding to "
                            + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                }
                transportLifecycle.recordInboundPacket();
                // Keepalive replies and packets of 3 bytes or fewer still count as inbound traffic
                // but are not delivered.
                if (isKeepaliveReply(packet) || !isEncryptedMediaPacket(packet)) {
                    continue;
                }
                InboundDataListener listener = inboundDataListener;
                if (listener == null) {
                    continue;
                }
                // The copy trims to the received length, so a 60-byte datagram in the 1024-byte
                // buffer gives a 60-byte array.
                byte[] copy = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), 0, copy, 0, copy.length);
                listener.onDataReceived(copy);
            } catch (Exception ignored) {
            }
        }
    }

    private void sendPacket(byte[] data) {
        // The address is read again for each packet, so the send is skipped if the relay has been
        // cleared; send errors are ignored too.
        InetAddress relayAddress = relayEndpointManager.getRelayAddress();
        if (relayAddress == null) {
            return;
        }
        DatagramPacket packet = new DatagramPacket(data, data.length, relayAddress, relayEndpointManager.getRelayPort());
        try {
            socket.send(packet);
        } catch (Exception ignored) {
        }
    }

    static boolean isEncryptedMediaPacket(DatagramPacket packet) {
        return packet != null
                && packet.getLength() > ENCRYPTED_MEDIA_HEADER_BYTES;
    }

    /**
     * Restores the interrupt flag that the exception cleared, so the loop condition sees it too;
     * false tells the caller to return.
     */
    private boolean sleepSafely(long millis) {
        try {
            sleepStrategy.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void joinThreadAsync(Thread thread, String threadName) {
        // Skips null and the calling thread itself, since a thread joining itself would wait
        // forever.
        if (thread == null || Thread.currentThread() == thread) {
            return;
        }
        Thread joiner = new Thread(() -> {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, threadName);
        joiner.setDaemon(true);
        joiner.start();
    }
}
