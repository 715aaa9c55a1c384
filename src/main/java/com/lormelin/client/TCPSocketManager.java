/*
 * Keeps one relay WebSocket per user, opening it only while a listener is attached and the manager
 * is not stopped. Closes and failures trigger reconnects through a pluggable scheduler and backoff
 * strategy. Incoming text frames pass through a control-frame parser to the listener; while no
 * listener is attached they are buffered, up to 32, and replayed when one attaches. The socket
 * field identifies the live connection, so callbacks from any other socket are ignored. Repeated
 * early disconnects unpin DNS and evict the pool. Auth rejections and a token due for refresh go
 * to the listener instead of reconnecting, and stop() is final.
 */
package com.lormelin.client;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.RelayControlFrameParser;
import com.lormelin.client.PTTServiceHelpers.RelayReconnectBackoff;
import com.lormelin.client.PTTServiceHelpers.RelaySocketListener;
import com.lormelin.client.PTTServiceHelpers.RelaySocketUrlBuilder;
import com.lormelin.client.model.user;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TCPSocketManager {

    private static final String TAG = "TCP_MANAGER";
    /**
     * Passed to OkHttp as the ping interval; pings keep the long-lived socket checked while the
     * read timeout is disabled.
     */
    private static final long WS_PING_INTERVAL_SECONDS = 15;
    /**
     * A disconnect within this many ms of onOpen, with no frame received yet, counts as early.
     */
    private static final long WS_EARLY_FAILURE_WINDOW_MS = 10_000L;
    /**
     * Once this many early disconnects have counted up, the pinned DNS address is dropped and the
     * connection pool evicted.
     */
    private static final int EARLY_FAILURES_BEFORE_SOCKET_RECOVERY = 2;
    /**
     * Cap on frames buffered while no listener is attached; the oldest frame is dropped first.
     */
    private static final int MAX_PENDING_TEXT_FRAMES = 32;

    /**
     * The default onCmd forwards to onCmdReceived, so commands from the parser and the internal
     * "AuthErr" both reach the same method.
     */
    interface TCPConnectionListener extends RelayControlFrameParser.Listener {
        void onTCPConnectionUpdate(boolean isConnected);
        void onCmdReceived(String cmdReceived);

        @Override
        default void onCmd(String cmdReceived) {
            onCmdReceived(cmdReceived);
        }

        /**
         * A no-op by default; it is invoked only when requestAuthTokenRefreshIfNeeded returns
         * true, and in that case no reconnect is scheduled.
         */
        default void onAuthTokenRefreshRequired(String reason) {
        }
    }

    /**
     * Posts, delays and cancels reconnectRunnable; the default wraps a main-looper Handler.
     */
    interface Scheduler {
        void post(Runnable runnable);
        void postDelayed(Runnable runnable, long delayMs);
        void removeCallbacks(Runnable runnable);
    }

    /**
     * nextDelayMs is called once per scheduled reconnect; reset is called after the first frame on
     * a connection and on each forced reconnect.
     */
    interface ReconnectStrategy {
        long nextDelayMs();
        void reset();
    }

    /**
     * When a client is injected, no pinned DNS is built and relayDns stays null.
     */
    interface SocketClient {
        WebSocket open(Request request, RelaySocketListener listener);
        void evictAll();
        void shutdown();
    }

    private final Scheduler reconnectScheduler;
    private final ReconnectStrategy reconnectStrategy;
    private final InetAddress preferredRelayAddress;
    private final RecoveringRelayDns relayDns;
    private final SocketClient socketClient;
    private final String wsUrl;
    private final String wsHost;
    private final String authToken;
    private final Object listenerLock = new Object();
    private final List<String> pendingTextFrames = new ArrayList<>();

    private volatile TCPConnectionListener listener;
    /**
     * Set by connect() when a socket opens and cleared on close, failure, forced reconnect or
     * stop; callbacks compare against it by identity.
     */
    private volatile WebSocket socket;
    private volatile boolean stopped = false;
    private volatile boolean connected = false;
    private volatile long lastOpenAtMs = 0L;
    private volatile boolean relayFrameReceived = false;
    /**
     * Counts early disconnects since the last healthy frame or forced reconnect.
     */
    private int earlyFailureCount = 0;

    /**
     * A single instance, so removeCallbacks can cancel a pending reconnect before another is
     * posted, keeping at most one queued.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private final RelaySocketListener wsListener = new RelaySocketListener(new RelaySocketListener.Callbacks() {
        @Override
        public void onOpen(WebSocket webSocket) {
            // Every callback first checks identity, so events from a replaced socket cannot clear
            // or mark the live connection.
            if (socket != webSocket) {
                Log.d(TAG, "ignoring stale ws onOpen callback");
                return;
            }
            // Cancels any pending reconnect now that the link is up, and starts the early-failure
            // window from this moment.
            reconnectScheduler.removeCallbacks(reconnectRunnable);
            lastOpenAtMs = System.currentTimeMillis();
            relayFrameReceived = false;
            setConnected(true);
            Log.d(TAG, "relay ws connected");
        }

        @Override
        public void onTextFrame(WebSocket webSocket, String text) {
            if (socket != webSocket) {
                Log.d(TAG, "ignoring stale ws text frame");
                return;
            }
            handleTextFrame(text);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (socket != webSocket) {
                Log.d(TAG, "ignoring stale ws close callback");
                return;
            }
            // Clearing the field lets a later connect() open a fresh socket.
            socket = null;
            setConnected(false);
            Log.d(TAG, "relay ws closed: " + code + " " + reason);
            // When a token refresh is due, the listener is told and nothing reconnects; the socket
            // stays null until connect runs again, for example through addConnectionListener or
            // reconnectNow.
            if (requestAuthTokenRefreshIfNeeded("relay_ws_closed_token_refresh")) {
                return;
            }
            handleRecoverableDisconnect("closed", code);
            scheduleReconnect();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, int statusCode) {
            if (socket != webSocket) {
                Log.d(TAG, "ignoring stale ws failure callback");
                return;
            }
            socket = null;
            setConnected(false);
            Log.d(TAG, "relay ws failure: " + (t == null ? "null" : t.getMessage()) + " status=" + statusCode);
            // For 401 or 403, a refresh is requested if due; otherwise "AuthErr" is delivered as a
            // command and no reconnect is scheduled.
            if (statusCode == 401 || statusCode == 403) {
                if (requestAuthTokenRefreshIfNeeded("relay_ws_auth_rejected_token_refresh")) {
                    return;
                }
                CmdReceived("AuthErr");
            } else {
                if (requestAuthTokenRefreshIfNeeded("relay_ws_failure_token_refresh")) {
                    return;
                }
                // Other failures get early-failure accounting, then a backoff reconnect.
                handleRecoverableDisconnect("failure", statusCode);
                scheduleReconnect();
            }
        }
    });

    TCPSocketManager(String wsBaseUrl, user user) {
        this(wsBaseUrl, user, null);
    }

    TCPSocketManager(String wsBaseUrl, user user, InetAddress preferredRelayAddress) {
        this(wsBaseUrl, user, preferredRelayAddress, null);
    }

    /**
     * Chains to the full constructor with a main-looper scheduler, the default backoff and no
     * injected client, which makes the constructor build an OkHttp client itself.
     */
    TCPSocketManager(String wsBaseUrl, user user, InetAddress preferredRelayAddress, Context context) {
        this(
                wsBaseUrl,
                user,
                preferredRelayAddress,
                new HandlerScheduler(new Handler(Looper.getMainLooper())),
                new DefaultReconnectStrategy(),
                null,
                context
        );
    }

    TCPSocketManager(String wsBaseUrl,
                     user user,
                     InetAddress preferredRelayAddress,
                     Scheduler reconnectScheduler,
                     ReconnectStrategy reconnectStrategy,
                     SocketClient socketClient) {
        this(wsBaseUrl, user, preferredRelayAddress, reconnectScheduler, reconnectStrategy, socketClient, null);
    }

    TCPSocketManager(String wsBaseUrl,
                     user user,
                     InetAddress preferredRelayAddress,
                     Scheduler reconnectScheduler,
                     ReconnectStrategy reconnectStrategy,
                     SocketClient socketClient,
                     Context context) {
        this.preferredRelayAddress = preferredRelayAddress;
        this.reconnectScheduler = reconnectScheduler == null
                ? new HandlerScheduler(new Handler(Looper.getMainLooper()))
                : reconnectScheduler;
        this.reconnectStrategy = reconnectStrategy == null
                ? new DefaultReconnectStrategy()
                : reconnectStrategy;
        // A null token becomes empty, which leaves the Authorization header off.
        this.authToken = user.getToken() == null ? "" : user.getToken();
        this.wsUrl = RelaySocketUrlBuilder.buildUserSocketUrl(wsBaseUrl, user);
        this.wsHost = extractHost(wsUrl);
        // Pinned DNS is built only when no client is injected and both a host and a preferred
        // address exist.
        this.relayDns = socketClient == null
                ? buildRecoveringDns(wsHost, this.preferredRelayAddress, Dns.SYSTEM)
                : null;
        // An empty URL marks the manager stopped, so connect, scheduleReconnect and the send
        // methods all return early. A plain client is still assigned because the field is final.
        if (wsUrl.isEmpty()) {
            stopped = true;
            Log.d(TAG, "relay ws config is invalid, skipping connect");
            this.socketClient = socketClient == null ? new OkHttpSocketClient(new OkHttpClient()) : socketClient;
            return;
        }
        this.socketClient = socketClient == null
                ? new OkHttpSocketClient(buildOkHttpClient(relayDns, context))
                : socketClient;
    }

    /**
     * Swaps the buffered frames out under the lock, then outside it reports the current connection
     * state, replays the frames in arrival order and connects. Passing null detaches the listener
     * but keeps any buffered frames.
     */
    void addConnectionListener(TCPConnectionListener listener) {
        List<String> framesToReplay = new ArrayList<>();
        synchronized (listenerLock) {
            this.listener = listener;
            if (listener != null && !pendingTextFrames.isEmpty()) {
                framesToReplay.addAll(pendingTextFrames);
                pendingTextFrames.clear();
            }
        }
        if (listener != null) {
            listener.onTCPConnectionUpdate(connected);
            for (String frame : framesToReplay) {
                parseTextFrame(frame, listener);
            }
            connect();
        }
    }

    /**
     * Drops buffered frames but leaves the socket open; frames arriving later are buffered again.
     */
    void removeListener() {
        synchronized (listenerLock) {
            listener = null;
            pendingTextFrames.clear();
        }
    }

    private boolean hasConnectionListener() {
        synchronized (listenerLock) {
            return listener != null;
        }
    }

    private void onTCPConnectionUpdate(boolean isConnected) {
        TCPConnectionListener l = listener;
        if (l != null) l.onTCPConnectionUpdate(isConnected);
    }

    private void CmdReceived(String cmd) {
        TCPConnectionListener l = listener;
        if (l != null) l.onCmdReceived(cmd);
    }

    /**
     * Returns true when CachedSessionValidator says the token needs refreshing at the current
     * time, even if no listener is attached to be told; callers then skip reconnecting.
     */
    private boolean requestAuthTokenRefreshIfNeeded(String reason) {
        if (!CachedSessionValidator.shouldRefreshToken(authToken, System.currentTimeMillis())) {
            return false;
        }
        Log.w(TAG, "relay ws needs auth token refresh reason=" + reason);
        TCPConnectionListener l = listener;
        if (l != null) {
            l.onAuthTokenRefreshRequired(reason);
        }
        return true;
    }

    /**
     * Returns "" for a null, blank, unparseable or hostless URL; an empty host means no DNS
     * pinning.
     */
    private static String extractHost(String candidateUrl) {
        if (candidateUrl == null || candidateUrl.trim().isEmpty()) {
            return "";
        }
        try {
            Uri uri = Uri.parse(candidateUrl.trim());
            String host = uri.getHost();
            return host == null ? "" : host.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Synchronized so concurrent callers cannot open two sockets. It does nothing unless the
     * manager is running, a listener is attached and no socket exists.
     */
    private synchronized void connect() {
        if (stopped) {
            return;
        }
        if (!hasConnectionListener()) {
            return;
        }
        if (socket != null) {
            return;
        }

        Request.Builder requestBuilder = new Request.Builder().url(wsUrl);
        if (!authToken.isEmpty()) {
            requestBuilder.header("Authorization", "Bearer " + authToken);
        }
        Request request = requestBuilder.build();
        socket = socketClient.open(request, wsListener);
        Log.d(TAG, "connecting relay ws");
    }

    /**
     * Notifies only on transitions, so the repeated false calls from close, failure and stop
     * produce one update.
     */
    private void setConnected(boolean isConnected) {
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        onTCPConnectionUpdate(isConnected);
    }

    /**
     * Replaces any queued reconnect with one at the strategy's next delay.
     */
    private void scheduleReconnect() {
        if (stopped) {
            return;
        }
        long delayMs = reconnectStrategy.nextDelayMs();
        reconnectScheduler.removeCallbacks(reconnectRunnable);
        reconnectScheduler.postDelayed(reconnectRunnable, delayMs);
        Log.d(TAG, "relay ws reconnect scheduled in " + delayMs + "ms");
    }

    /**
     * Detaches the current socket before closing it, so its own close and failure callbacks are
     * ignored as stale. It then resets backoff and early-failure state and posts an immediate
     * connect.
     */
    void reconnectNow(String reason) {
        if (stopped) {
            return;
        }
        String safeReason = reason == null ? "unspecified" : reason;
        reconnectScheduler.removeCallbacks(reconnectRunnable);
        reconnectStrategy.reset();
        WebSocket currentSocket = socket;
        socket = null;
        lastOpenAtMs = 0L;
        relayFrameReceived = false;
        earlyFailureCount = 0;
        setConnected(false);
        if (currentSocket != null) {
            Log.w(TAG, "forcing relay ws reconnect: " + safeReason);
            // Sends a normal close (code 1000), then cancel() drops the connection at once instead
            // of waiting for the handshake.
            currentSocket.close(1000, "reconnect");
            currentSocket.cancel();
        } else {
            Log.w(TAG, "forcing relay ws reconnect without active socket: " + safeReason);
        }
        reconnectScheduler.post(reconnectRunnable);
    }

    /**
     * Any frame first marks the connection healthy. With no listener the frame is queued, e.g. the
     * 33rd queued frame evicts the first. Parsing happens outside the lock.
     */
    private void handleTextFrame(String text) {
        markRelayConnectionHealthy("text_frame");
        TCPConnectionListener l;
        synchronized (listenerLock) {
            l = listener;
            if (l == null) {
                if (pendingTextFrames.size() >= MAX_PENDING_TEXT_FRAMES) {
                    pendingTextFrames.remove(0);
                }
                pendingTextFrames.add(text);
                return;
            }
        }
        parseTextFrame(text, l);
    }

    private void parseTextFrame(String text, TCPConnectionListener targetListener) {
        // A new parser is built for each frame, bound to the given listener.
        new RelayControlFrameParser(targetListener).parse(text);
    }

    /**
     * Only the first frame after each open does work. It clears the early-failure count and the
     * backoff, so the next disconnect starts from the strategy's initial delay.
     */
    private synchronized void markRelayConnectionHealthy(String reason) {
        if (relayFrameReceived) {
            return;
        }
        relayFrameReceived = true;
        earlyFailureCount = 0;
        reconnectStrategy.reset();
        Log.d(TAG, "relay ws marked healthy: " + reason);
    }

    /**
     * Sends {"event": event, "args": [...]} as text. A missing socket or a refused send forces a
     * reconnect and returns false; a serialization error returns false without reconnecting.
     */
    boolean sendEvent(String event, Object[] args) {
        WebSocket activeSocket = socket;
        if (stopped) {
            return false;
        }
        if (activeSocket == null) {
            return markSendFailureAndReconnect("send_event_no_socket_" + safeReconnectReason(event), null);
        }
        String safeEvent = safeReconnectReason(event);
        if (safeEvent.isEmpty()) {
            safeEvent = "unnamed";
        }
        // For example, event "ptt start!" becomes the reason "send_event_failed_ptt_start_".
        String reconnectReason = "send_event_failed_" + safeEvent;
        JSONObject envelope = new JSONObject();
        JSONArray jsonArgs = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                jsonArgs.put(arg);
            }
        }
        try {
            envelope.put("event", event);
            envelope.put("args", jsonArgs);
        } catch (JSONException e) {
            Log.d(TAG, "failed to serialize ws event: " + event);
            return false;
        }
        boolean sent = activeSocket.send(envelope.toString());
        if (!sent) {
            return markSendFailureAndReconnect(reconnectReason, activeSocket);
        }
        return true;
    }

    /**
     * A null or empty frame returns false without touching the connection.
     */
    boolean sendBinaryFrame(byte[] frame) {
        if (frame == null || frame.length == 0 || stopped) {
            return false;
        }
        WebSocket activeSocket = socket;
        if (activeSocket == null) {
            return markSendFailureAndReconnect("send_binary_no_socket", null);
        }
        // OkHttp returns false when the socket is closing or its outgoing queue is full; either
        // case forces a reconnect.
        boolean sent = activeSocket.send(ByteString.of(frame));
        if (!sent) {
            return markSendFailureAndReconnect("send_binary_failed", activeSocket);
        }
        return true;
    }

    /**
     * Wraps the batch as a single {"events": [...]} argument; an empty or null batch sends
     * nothing.
     */
    boolean sendClientAuditBatch(JSONArray events) {
        if (events == null || events.length() == 0) {
            return false;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("events", events);
        } catch (JSONException e) {
            Log.d(TAG, "failed to serialize client_audit_batch");
            return false;
        }
        return sendEvent("client_audit_batch", new Object[]{payload});
    }

    boolean sendOfflineLocationBatch(byte[] frame) {
        return sendBinaryFrame(frame);
    }

    /**
     * stopped is set first, so callbacks, the send methods and any reconnect already queued become
     * no-ops. Pool eviction runs on its own thread, which stop() does not wait for. Shutting down
     * the dispatcher executor stops the client from running new calls.
     */
    void stop() {
        stopped = true;
        reconnectScheduler.removeCallbacks(reconnectRunnable);
        WebSocket currentSocket = socket;
        socket = null;
        setConnected(false);
        if (currentSocket != null) {
            currentSocket.close(1000, "stop");
            currentSocket.cancel();
        }
        Thread cleanupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socketClient.evictAll();
                } catch (Exception e) {
                    Log.w(TAG, "relay ws pool cleanup failed", e);
                }
            }
        }, "relay-ws-pool-cleanup");
        cleanupThread.start();
        socketClient.shutdown();
        Log.d(TAG, "stopped");
    }

    /**
     * Always returns false so send methods can return it directly. With a failedSocket that has
     * already been replaced, it skips reconnecting so a newer connection is not torn down; with no
     * socket it always reconnects.
     */
    private boolean markSendFailureAndReconnect(String reason, WebSocket failedSocket) {
        if (stopped) {
            return false;
        }
        WebSocket currentSocket = socket;
        if (failedSocket != null && currentSocket != failedSocket) {
            Log.d(TAG, "ignoring stale relay ws send failure");
            return false;
        }
        Log.w(TAG, "relay ws send failed, forcing reconnect: " + reason);
        reconnectNow(reason);
        return false;
    }

    /**
     * A disconnect is early only if no frame arrived and it came within 10 s of onOpen;
     * lastOpenAtMs of 0 means it never opened. Example: an open followed by a failure 3000 ms
     * later with no frame gives count 1 and no action; a second such disconnect gives count 2 and
     * triggers unpinning and eviction.
     */
    private synchronized void handleRecoverableDisconnect(String event, int statusCode) {
        long openedAtMs = lastOpenAtMs;
        boolean earlyFailure = !relayFrameReceived
                && openedAtMs > 0L
                && (System.currentTimeMillis() - openedAtMs) <= WS_EARLY_FAILURE_WINDOW_MS;
        // The window is cleared for every disconnect, early or not.
        lastOpenAtMs = 0L;
        relayFrameReceived = false;
        if (!earlyFailure) {
            return;
        }
        earlyFailureCount++;
        Log.w(TAG, "relay ws early " + event + " before first frame count=" + earlyFailureCount + " status=" + statusCode);
        if (earlyFailureCount < EARLY_FAILURES_BEFORE_SOCKET_RECOVERY) {
            return;
        }
        // The count is not reset here, so each further early disconnect repeats both steps;
        // unpinning acts only once.
        disablePinnedRelayDnsIfNeeded("early_ws_" + event + "_loop");
        evictSocketPool("early_ws_" + event + "_loop");
    }

    private void disablePinnedRelayDnsIfNeeded(String reason) {
        if (relayDns == null) {
            return;
        }
        relayDns.disablePinnedAddress(reason);
    }

    private void evictSocketPool(String reason) {
        try {
            socketClient.evictAll();
            Log.w(TAG, "evicted relay ws connection pool reason=" + reason);
        } catch (Exception e) {
            Log.w(TAG, "relay ws pool eviction failed reason=" + reason, e);
        }
    }

    /**
     * Collapses each run of characters other than letters, digits, underscore and hyphen into one
     * underscore.
     */
    private static String safeReconnectReason(String reason) {
        if (reason == null) {
            return "";
        }
        String trimmed = reason.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return trimmed.replaceAll("[^A-Za-z0-9_\\-]+", "_");
    }

    /**
     * Returns the fallback itself when pinning is not possible.
     */
    static Dns buildDns(String pinnedHost, InetAddress pinnedAddress, Dns fallbackDns) {
        Dns fallback = fallbackDns == null ? Dns.SYSTEM : fallbackDns;
        RecoveringRelayDns recoveringDns = buildRecoveringDns(pinnedHost, pinnedAddress, fallback);
        return recoveringDns == null ? fallback : recoveringDns;
    }

    /**
     * Returns null unless both a non-blank host and an address are given.
     */
    private static RecoveringRelayDns buildRecoveringDns(String pinnedHost, InetAddress pinnedAddress, Dns fallbackDns) {
        Dns fallback = fallbackDns == null ? Dns.SYSTEM : fallbackDns;
        String safePinnedHost = pinnedHost == null ? "" : pinnedHost.trim();
        if (safePinnedHost.isEmpty() || pinnedAddress == null) {
            return null;
        }
        return new RecoveringRelayDns(safePinnedHost, pinnedAddress, fallback);
    }

    private static OkHttpClient buildOkHttpClient(RecoveringRelayDns relayDns, Context context) {
        // A zero read timeout disables read timeouts for the long-lived socket.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(WS_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        // Without a Context, LegacyTlsSupport configures TLS; with one, RelayTrustStore does.
        if (context == null) {
            LegacyTlsSupport.configureOkHttp(builder);
        } else {
            RelayTrustStore.configureRelayOkHttp(context, builder);
        }
        if (relayDns != null) {
            builder.dns(relayDns);
            Log.d(TAG, "Pinned relay ws DNS host=" + relayDns.getPinnedHost()
                    + " -> " + relayDns.getPinnedAddress().getHostAddress());
        }
        return builder.build();
    }

    /**
     * Answers the pinned host with the single pinned address until disabled; disabling is one-way.
     */
    static final class RecoveringRelayDns implements Dns {
        private final String pinnedHost;
        private final InetAddress pinnedAddress;
        private final Dns fallbackDns;
        private volatile boolean pinnedAddressEnabled = true;

        RecoveringRelayDns(String pinnedHost, InetAddress pinnedAddress, Dns fallbackDns) {
            this.pinnedHost = pinnedHost;
            this.pinnedAddress = pinnedAddress;
            this.fallbackDns = fallbackDns == null ? Dns.SYSTEM : fallbackDns;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // The host match ignores case. Other hosts, and every host once disabled, go to the
            // fallback resolver.
            if (pinnedAddressEnabled && hostname != null && hostname.equalsIgnoreCase(pinnedHost)) {
                return Collections.singletonList(pinnedAddress);
            }
            return fallbackDns.lookup(hostname);
        }

        /**
         * Returns true only on the call that actually disables the address.
         */
        boolean disablePinnedAddress(String reason) {
            if (!pinnedAddressEnabled) {
                return false;
            }
            pinnedAddressEnabled = false;
            Log.w(TAG, "disabled pinned relay ws DNS host=" + pinnedHost
                    + " pinnedAddress=" + pinnedAddress.getHostAddress()
                    + " reason=" + reason);
            return true;
        }

        boolean isPinnedAddressEnabledForTests() {
            return pinnedAddressEnabled;
        }

        String getPinnedHost() {
            return pinnedHost;
        }

        InetAddress getPinnedAddress() {
            return pinnedAddress;
        }
    }

    /**
     * The default scheduler wraps a main-looper Handler, so connect() posted by it runs on the
     * main thread.
     */
    private static final class HandlerScheduler implements Scheduler {
        private final Handler handler;

        HandlerScheduler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void post(Runnable runnable) {
            handler.post(runnable);
        }

        @Override
        public void postDelayed(Runnable runnable, long delayMs) {
            handler.postDelayed(runnable, delayMs);
        }

        @Override
        public void removeCallbacks(Runnable runnable) {
            handler.removeCallbacks(runnable);
        }
    }

    private static final class DefaultReconnectStrategy implements ReconnectStrategy {
        private final RelayReconnectBackoff backoff = new RelayReconnectBackoff();

        @Override
        public long nextDelayMs() {
            return backoff.nextDelayMs();
        }

        @Override
        public void reset() {
            backoff.reset();
        }
    }

    private static final class OkHttpSocketClient implements SocketClient {
        private final OkHttpClient client;

        OkHttpSocketClient(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public WebSocket open(Request request, RelaySocketListener listener) {
            return client.newWebSocket(request, listener);
        }

        @Override
        public void evictAll() {
            client.connectionPool().evictAll();
        }

        @Override
        public void shutdown() {
            // Shutting down the dispatcher's executor lets running work finish but refuses new
            // calls.
            ExecutorService executorService = client.dispatcher().executorService();
            executorService.shutdown();
        }
    }
}
