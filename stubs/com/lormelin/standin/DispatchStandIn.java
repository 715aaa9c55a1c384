/*
 * Stand-in for the dispatch backend, which cannot be had here: the HTTPS login and update
 * manifest, the relay control WebSocket and the UDP media relay. It speaks the protocol as the
 * app's code reads and writes it, and computes every answer from what it receives and from its
 * data file (stubs/dispatch-standin.json). One HTTPS server on 127.0.0.1 serves the three host
 * names the app uses (a hosts file points them here) and the relay WebSocket; its certificate is
 * signed by a CA that it writes, with a trust store for the JVM, into its state folder.
 * Start it from a test, or by itself with main(), which reads typed commands on stdin.
 */
package com.lormelin.standin;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

public final class DispatchStandIn implements Closeable {
    public static final String TRUST_STORE_FILE = "standin-truststore.p12";
    public static final String TRUST_STORE_PASSWORD = "changeit";
    private static final String[] HOST_NAMES = {"api.sandbox.example", "api.relay-service.example", "sandbox-download.vendor.example"};
    private static final String LOOPBACK = "127.0.0.1";
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SIZE = 320;
    private static final int FIRST_EPOCH = 1;
    private static final long TOKEN_LIFETIME_MS = TimeUnit.HOURS.toMillis(8);
    private static final long BIND_TOKEN_LIFETIME_MS = 30_000L;
    /** Silence after a talker's last packet that ends the burst (tx_stop). */
    private static final long TX_STOP_AFTER_MS = 400L;
    private static final String COMMANDS = "commands: cmd <userId> <BlockUser|UnBlockUser|adminBusy|adminFree|AuthErr>"
            + " | video <userId> <request|ended> | talk <groupId> <file.wav> | sync <userId> | probe <userId>"
            + " | rotate <groupId> | quit";

    private final File dataFile;
    private volatile JSONObject data;
    private final File stateDir;
    private final SecureRandom random = new SecureRandom();
    private final byte[] tokenSecret = new byte[32];
    /** Each group's random media keys by epoch (its current one and the one before), and its current epoch. */
    private final Map<Integer, Map<Integer, byte[]>> keysByGroup = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> epochByGroup = new ConcurrentHashMap<>();
    private final MockWebServer https = new MockWebServer();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> downlinkSeqByGroup = new HashMap<>();
    private final Map<Integer, Session> talkerByGroup = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Map<Integer, List<byte[]>> uplinkFrames = new ConcurrentHashMap<>();
    private DatagramSocket udp;
    private Thread udpThread;
    private Thread txWatcher;
    private volatile boolean closed;

    public DispatchStandIn(File dataFile, File stateDir) throws IOException, JSONException {
        this.dataFile = dataFile;
        this.stateDir = stateDir;
        readData();
        random.nextBytes(tokenSecret);
    }

    private void readData() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts HTTPS (and the relay WebSocket) on 127.0.0.1:httpsPort and UDP on an ephemeral port. */
    public void start(int httpsPort) throws Exception {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0));
        https.useHttps(certificates().sslSocketFactory(), false);
        https.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handleHttp(request);
            }
        });
        https.start(InetAddress.getByName(LOOPBACK), httpsPort);
        udpThread = new Thread(this::receiveUdp, "standin-udp");
        udpThread.setDaemon(true);
        udpThread.start();
        txWatcher = new Thread(this::watchTalkers, "standin-tx");
        txWatcher.setDaemon(true);
        txWatcher.start();
        record("listening https " + LOOPBACK + ":" + https.getPort() + " udp " + udp.getLocalPort());
    }

    @Override
    public void close() throws IOException {
        closed = true;
        for (Session session : sessions.values()) {
            session.ws.close(1001, "stand-in stopped");
        }
        if (udp != null) udp.close();
        https.shutdown();
    }

    /** What the stand-in has received and done, one line each, oldest first. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The Opus frames a user sent, decrypted. */
    public List<byte[]> uplinkFrames(int userId) {
        return uplinkFrames.getOrDefault(userId, Collections.emptyList());
    }

    public boolean isConnected(int userId) {
        Session session = sessions.get(userId);
        return session != null && session.udpAddress != null;
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    // ---- typed commands ------------------------------------------------------------------------

    /** Runs one typed command and returns what it printed. */
    public String command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words.length == 3 && words[0].equals("cmd")) {
            return sendEvent(Integer.parseInt(words[1]), "cmd", new JSONArray().put(words[2])) ? "sent" : "user not connected";
        }
        if (words.length == 3 && words[0].equals("video") && (words[2].equals("request") || words[2].equals("ended"))) {
            JSONObject dispatcher = data.getJSONArray("dispatchers").getJSONObject(0);
            JSONObject payload = new JSONObject().put("dispatcherId", dispatcher.getInt("id"))
                    .put("dispatcherName", dispatcher.getString("name"));
            String event = words[2].equals("request") ? "videoSessionRequest" : "videoSessionEnded";
            return sendEvent(Integer.parseInt(words[1]), event, new JSONArray().put(payload)) ? "sent" : "user not connected";
        }
        if (words.length == 3 && words[0].equals("talk")) {
            talk(Integer.parseInt(words[1]), new File(words[2]));
            return "talked";
        }
        if (words.length == 2 && words[0].equals("sync")) {
            readData();
            Session session = sessions.get(Integer.parseInt(words[1]));
            return session != null && session.sendSnapshots("sync") ? "sent" : "user not connected";
        }
        if (words.length == 2 && words[0].equals("probe")) {
            JSONObject probe = new JSONObject().put("requestId", "probe-" + words[1] + "-" + System.currentTimeMillis())
                    .put("serverSendUtcMs", System.currentTimeMillis());
            return sendEvent(Integer.parseInt(words[1]), "client_utc_probe", new JSONArray().put(probe)) ? "sent" : "user not connected";
        }
        if (words.length == 2 && words[0].equals("rotate")) {
            return "group " + words[1] + " now under epoch " + rotate(Integer.parseInt(words[1]));
        }
        return COMMANDS;
    }

    private boolean sendEvent(int userId, String event, JSONArray args) throws JSONException {
        Session session = sessions.get(userId);
        return session != null && session.send(event, args);
    }

    // ---- HTTPS ---------------------------------------------------------------------------------

    private MockResponse handleHttp(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        try {
            if (path.startsWith("/ws")) {
                String auth = request.getHeader("Authorization");
                int userId = auth != null && auth.startsWith("Bearer ") ? verifyToken(auth.substring(7)) : -1;
                JSONObject account = userId > 0 ? accountById(userId) : null;
                if (account == null) {
                    record("ws refused " + path);
                    return new MockResponse().setResponseCode(401);
                }
                return new MockResponse().withWebSocketUpgrade(new Session(account));
            }
            if ("POST".equals(request.getMethod()) && path.equals("/api/mobile/login")) {
                return json(login(parseForm(request.getBody().readUtf8())));
            }
            if (path.equals("/Android/update.json")) {
                return json(updateManifest());
            }
            File update = updateFile();
            if (path.equals("/Android/" + update.getName())) {
                return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                        .setBody(new Buffer().write(Files.readAllBytes(update.toPath())));
            }
        } catch (Exception e) {
            record("error " + path + " " + e);
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private JSONObject login(Map<String, String> form) throws Exception {
        String company = form.getOrDefault("companyCode", "").trim().toLowerCase();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("companyCode").equals(company)
                    && account.getString("username").equals(form.get("username"))
                    && account.getString("password").equals(form.get("password"))) {
                JSONObject user = new JSONObject(account.getJSONObject("user").toString());
                record("login " + user.getInt("id") + " version " + form.get("version"));
                JSONObject loginData = buttonLists(account, new JSONObject()
                        .put("user", user)
                        .put("serviceSettings", serviceSettings(account))
                        .put("otherUsers", otherUsers(account))
                        .put("dispatchers", data.getJSONArray("dispatchers")));
                return new JSONObject().put("success", true).put("token", issueToken(user.getInt("id"))).put("data", loginData);
            }
        }
        record("login refused " + company + "/" + form.get("username"));
        return new JSONObject().put("success", false).put("error", "invalid credentials");
    }

    private JSONObject serviceSettings(JSONObject account) throws JSONException {
        JSONObject settings = new JSONObject(account.optJSONObject("settings") == null ? "{}" : account.getJSONObject("settings").toString());
        return settings.put("groupId", account.getJSONObject("user").getInt("groupId"))
                .put("relayHost", LOOPBACK)
                .put("wsUrl", "wss://" + LOOPBACK + ":" + https.getPort() + "/ws")
                .put("udpPort", udp.getLocalPort())
                .put("sampleRate", SAMPLE_RATE)
                .put("frameSize", FRAME_SIZE);
    }

    /** The account's button intent actions and Bluetooth HFP company ids, where its entry has them. */
    private static JSONObject buttonLists(JSONObject account, JSONObject into) throws JSONException {
        for (String list : new String[]{"pttActions", "sosActions", "bluetoothHfpCompanyIds"}) {
            if (account.has(list)) into.put(list, account.getJSONArray(list));
        }
        return into;
    }

    private JSONArray otherUsers(JSONObject account) throws JSONException {
        JSONArray others = new JSONArray();
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject other = accounts.getJSONObject(i);
            JSONObject user = other.getJSONObject("user");
            if (other.getString("companyCode").equals(account.getString("companyCode"))
                    && user.getInt("id") != account.getJSONObject("user").getInt("id")) {
                others.put(new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")));
            }
        }
        return others;
    }

    private JSONObject accountById(int userId) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getJSONObject("user").getInt("id") == userId) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private File updateFile() throws JSONException {
        return new File(data.getJSONObject("update").getString("file"));
    }

    private JSONObject updateManifest() throws Exception {
        JSONObject update = data.getJSONObject("update");
        byte[] bytes = Files.readAllBytes(updateFile().toPath());
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        return new JSONObject().put("schemaVersion", 1).put("platform", "android")
                .put("versionCode", update.getInt("versionCode")).put("versionName", update.getString("versionName"))
                .put("modernApkUrl", updateFile().getName()).put("mandatory", false)
                .put("sha256", sha.toString()).put("sizeBytes", bytes.length);
    }

    // ---- tokens and TLS ------------------------------------------------------------------------

    private String issueToken(int userId) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(new JSONObject().put("uid", userId)
                .put("exp", (System.currentTimeMillis() + TOKEN_LIFETIME_MS) / 1000).toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + b64.encodeToString(hmac(head));
    }

    /** The user id of a token this server signed and that has not expired, else -1. */
    private int verifyToken(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                return -1;
            }
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return payload.getLong("exp") * 1000 > System.currentTimeMillis() ? payload.getInt("uid") : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    private byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The CA is made once and kept in the state folder with a PKCS12 trust store holding it, so a
     * JVM started with javax.net.ssl.trustStore pointing there trusts this server.
     */
    private HandshakeCertificates certificates() throws Exception {
        File caFile = new File(stateDir, "standin-ca.pem");
        HeldCertificate ca;
        if (caFile.exists()) {
            ca = HeldCertificate.decode(new String(Files.readAllBytes(caFile.toPath()), StandardCharsets.UTF_8));
        } else {
            stateDir.mkdirs();
            ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("Dispatch stand-in CA")
                    .duration(3650, TimeUnit.DAYS).build();
            Files.write(caFile.toPath(), (ca.certificatePem() + ca.privateKeyPkcs8Pem()).getBytes(StandardCharsets.UTF_8));
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("dispatch-standin-ca", ca.certificate());
            try (FileOutputStream out = new FileOutputStream(new File(stateDir, TRUST_STORE_FILE))) {
                trustStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
            }
        }
        HeldCertificate.Builder server = new HeldCertificate.Builder().commonName(HOST_NAMES[0]).signedBy(ca)
                .addSubjectAlternativeName(LOOPBACK).addSubjectAlternativeName("localhost");
        for (String host : HOST_NAMES) server.addSubjectAlternativeName(host);
        return new HandshakeCertificates.Builder().heldCertificate(server.build(), ca.certificate()).build();
    }

    // ---- relay control -------------------------------------------------------------------------

    private final class Session extends WebSocketListener {
        volatile JSONObject account;
        final int userId;
        final int mainGroupId;
        volatile int activeGroupId;
        volatile WebSocket ws;
        volatile byte[] bindToken;
        volatile long bindTokenExpiresAtMs;
        volatile SocketAddress udpAddress;
        volatile byte[] nonceBase;
        volatile long lastPacketAtMs;
        int lastLatE7;
        int lastLngE7;

        Session(JSONObject account) throws JSONException {
            this.account = account;
            this.userId = account.getJSONObject("user").getInt("id");
            this.mainGroupId = account.getJSONObject("user").getInt("groupId");
            this.activeGroupId = mainGroupId;
        }

        boolean send(String event, JSONArray args) throws JSONException {
            WebSocket socket = ws;
            return socket != null && socket.send(new JSONObject().put("event", event).put("args", args).toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            Session previous = sessions.put(userId, this);
            if (previous != null && previous != this) previous.ws.close(1000, "replaced");
            record("connected " + userId);
            try {
                sendMediaKeys();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The key of the group the user is in now. */
        void sendMediaKeys() throws JSONException {
            int groupId = activeGroupId;
            JSONObject keys;
            // the epoch and its key are read together, so a rotation cannot come between them
            synchronized (DispatchStandIn.this) {
                keys = new JSONObject().put("currentEpoch", epoch(groupId))
                        .put("currentKey", Base64.getEncoder().encodeToString(mediaKey(groupId)));
            }
            send("media_keys", new JSONArray().put(keys));
        }

        /** The account's settings as at login, and its directory and button lists, from the data file as it is now. */
        boolean sendSnapshots(String reason) throws JSONException {
            JSONObject current = accountById(userId);
            if (current == null) return false;
            account = current;
            JSONObject meta = buttonLists(current, new JSONObject().put("users", otherUsers(current))
                    .put("dispatchers", data.getJSONArray("dispatchers")));
            record("snapshots " + userId + " " + reason);
            return send("settings_snapshot", new JSONArray().put(new JSONObject().put("settings", serviceSettings(current)).put("reason", reason)))
                    && send("meta_snapshot", new JSONArray().put(new JSONObject().put("meta", meta).put("reason", reason)));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            onClosed(webSocket, code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (sessions.remove(userId, this)) record("disconnected " + userId);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(userId, this);
            record("disconnected " + userId + " " + t);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject frame = new JSONObject(text);
                String event = frame.optString("event");
                JSONObject arg = frame.optJSONArray("args") == null ? new JSONObject() : frame.getJSONArray("args").optJSONObject(0);
                if (arg == null) arg = new JSONObject();
                switch (event) {
                    case "client_audit_batch": {
                        JSONArray ids = new JSONArray();
                        JSONArray events = arg.optJSONArray("events");
                        for (int i = 0; events != null && i < events.length(); i++) {
                            ids.put(events.getJSONObject(i).getString("eventId"));
                            record("audit " + userId + " " + events.getJSONObject(i).optString("eventType"));
                        }
                        send("client_audit_ack", new JSONArray().put(new JSONObject().put("ackedEventIds", ids)));
                        break;
                    }
                    case "logout":
                        record("logout " + userId + " " + arg.optString("reason"));
                        send("logout_ack", new JSONArray().put(new JSONObject().put("requestId", arg.optString("requestId")).put("success", true)));
                        break;
                    case "channel_switch":
                        switchChannel(arg);
                        break;
                    case "runtime_sync":
                        readData();
                        sendSnapshots("runtime_sync");
                        break;
                    case "client_utc_probe_ack": {
                        // the client's clock minus this one's, and the round trip without the client's own time
                        long serverSend = arg.getLong("serverSendUtcMs");
                        long serverReceive = System.currentTimeMillis();
                        long clientReceive = arg.getLong("clientReceiveUtcMs");
                        long clientSend = arg.getLong("clientSendUtcMs");
                        record("client_utc_probe_ack " + userId + " offset " + ((clientReceive - serverSend) + (clientSend - serverReceive)) / 2
                                + " ms round trip " + ((serverReceive - serverSend) - (clientSend - clientReceive)) + " ms");
                        break;
                    }
                    default:
                        record(event + " " + userId + " " + arg);
                        break;
                }
            } catch (JSONException | IOException e) {
                record("bad frame from " + userId + ": " + text);
            }
        }

        private void switchChannel(JSONObject request) throws JSONException {
            int target = request.optInt("targetGroupId");
            JSONObject answer = new JSONObject().put("requestId", request.optString("requestId")).put("mainChannelId", mainGroupId);
            if (allowedGroup(target)) {
                synchronized (DispatchStandIn.this) {
                    activeGroupId = target;
                }
                answer.put("status", "switched").put("activeChannelId", target);
            } else {
                answer.put("status", "denied").put("code", "not_allowed").put("activeChannelId", activeGroupId);
            }
            record("channel_switch " + userId + " " + target + " " + answer.getString("status") + " " + request.optString("reason"));
            send("channel_switch_ack", new JSONArray().put(answer));
            sendMediaKeys();
        }

        private boolean allowedGroup(int groupId) throws JSONException {
            if (groupId == mainGroupId) return true;
            JSONObject geo = account.optJSONObject("settings") == null ? null : account.getJSONObject("settings").optJSONObject("geoRouting");
            JSONArray groups = geo == null ? null : geo.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                if (groups.getJSONObject(i).getInt("id") == groupId) return true;
            }
            return false;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            ByteBuffer frame = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            try {
                int op = frame.get() & 0xFF;
                switch (op) {
                    case 0x13: {
                        byte[] token = new byte[16];
                        random.nextBytes(token);
                        bindToken = token;
                        bindTokenExpiresAtMs = System.currentTimeMillis() + BIND_TOKEN_LIFETIME_MS;
                        send("udp_bind_token", new JSONArray().put(new JSONObject()
                                .put("token", Base64.getEncoder().encodeToString(token))
                                .put("expiresAtMs", bindTokenExpiresAtMs).put("udpPort", udp.getLocalPort())));
                        break;
                    }
                    case 0x10:
                    case 0x16:
                        record(location(frame));
                        break;
                    case 0x14: {
                        int code = frame.get() & 0xFF;
                        record("taxi_status " + userId + " " + code + " " + text(frame, frame.get() & 0xFF));
                        break;
                    }
                    case 0x15:
                        record("driver_name " + userId + " " + text(frame, frame.get() & 0xFF));
                        break;
                    case 0x17:
                        ackOfflineBatch(frame);
                        break;
                    default:
                        record("binary " + userId + " op " + op);
                }
            } catch (RuntimeException | JSONException e) {
                record("bad binary frame from " + userId + ": " + e);
            }
        }

        private String location(ByteBuffer frame) {
            int flags = frame.get() & 0xFF;
            if ((flags & 0x01) != 0) {
                lastLatE7 = frame.getInt();
                lastLngE7 = frame.getInt();
            } else {
                lastLatE7 += frame.getShort();
                lastLngE7 += frame.getShort();
            }
            StringBuilder line = new StringBuilder("location " + userId + " " + lastLatE7 / 1e7 + "," + lastLngE7 / 1e7
                    + " speed " + (frame.get() & 0xFF));
            if ((flags & 0x02) != 0) line.append(" bearing ").append((frame.getShort() & 0xFFFF) / 100.0);
            if ((flags & 0x04) != 0) line.append(" battery ").append(frame.get() & 0xFF);
            return line.toString();
        }

        private void ackOfflineBatch(ByteBuffer frame) throws JSONException {
            int count = frame.get() & 0xFF;
            JSONArray ids = new JSONArray();
            for (int i = 0; i < count; i++) {
                long id = frame.getLong();
                long observedAt = frame.getLong();
                double lat = frame.getInt() / 1e7;
                double lng = frame.getInt() / 1e7;
                frame.position(frame.position() + 5);
                ids.put(Long.toUnsignedString(id));
                record("offline_location " + userId + " " + lat + "," + lng + " at " + observedAt);
            }
            send("offline_location_ack", new JSONArray().put(new JSONObject().put("ackedLocationIds", ids)));
        }

        private String text(ByteBuffer frame, int length) {
            byte[] bytes = new byte[length];
            frame.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    // ---- UDP media -----------------------------------------------------------------------------

    private void receiveUdp() {
        byte[] buffer = new byte[2048];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
                SocketAddress from = packet.getSocketAddress();
                if (bytes.length <= 1) {
                    udp.send(new DatagramPacket(new byte[]{0}, 1, from));
                    continue;
                }
                if (bind(bytes, from)) {
                    continue;
                }
                for (Session session : sessions.values()) {
                    if (from.equals(session.udpAddress)) {
                        relayUplink(session, bytes);
                        break;
                    }
                }
            } catch (Exception e) {
                if (!closed) record("udp error " + e);
            }
        }
    }

    /** A datagram equal to a pending bind token binds its source address to that user. */
    private boolean bind(byte[] bytes, SocketAddress from) throws Exception {
        for (Session session : sessions.values()) {
            byte[] token = session.bindToken;
            if (token == null || !Arrays.equals(token, bytes)) continue;
            if (System.currentTimeMillis() > session.bindTokenExpiresAtMs) {
                session.send("udp_bind_rejected", new JSONArray().put(new JSONObject().put("reason", "expired")));
                return true;
            }
            if (!from.equals(session.udpAddress) || session.nonceBase == null) {
                byte[] nonce = new byte[8];
                do random.nextBytes(nonce); while (ByteBuffer.wrap(nonce).getLong() == 0L);
                session.udpAddress = from;
                session.nonceBase = nonce;
                record("udp bound " + session.userId);
            }
            // Repeated copies of the token are answered with the same nonce.
            session.send("udp_bound", new JSONArray().put(new JSONObject()
                    .put("nonceBase", Base64.getEncoder().encodeToString(session.nonceBase))));
            return true;
        }
        return false;
    }

    private void relayUplink(Session talker, byte[] packet) throws Exception {
        if (packet.length <= 3 || talker.nonceBase == null) return;
        byte[] iv = new byte[16];
        System.arraycopy(talker.nonceBase, 0, iv, 0, 8);
        iv[8] = 1;
        iv[9] = packet[0];
        iv[10] = packet[1];
        iv[11] = packet[2];
        int groupId = talker.activeGroupId;
        int epoch = packet[0] & 0xFF;
        byte[] key = groupKeys(groupId).get(epoch);
        if (key == null) return;
        byte[] opus = ctr(key, iv, Arrays.copyOfRange(packet, 3, packet.length));
        uplinkFrames.computeIfAbsent(talker.userId, id -> Collections.synchronizedList(new ArrayList<>())).add(opus);
        synchronized (this) {
            Session current = talkerByGroup.get(groupId);
            if (current != talker) {
                talkerByGroup.put(groupId, talker);
                record("tx_start " + talker.userId + " group " + groupId + " epoch " + epoch);
                announce(groupId, talker, "tx_start", talker.userId, "user");
            }
            talker.lastPacketAtMs = System.currentTimeMillis();
        }
        sendToGroup(groupId, talker, opus);
    }

    /** Encrypts one Opus frame for the group and sends it to each bound member but the talker. */
    private void sendToGroup(int groupId, Session talker, byte[] opus) throws Exception {
        int seq;
        int epoch;
        byte[] key;
        synchronized (this) {
            seq = downlinkSeqByGroup.merge(groupId, 1, Integer::sum) & 0xFFFF;
            epoch = epoch(groupId);
            key = mediaKey(groupId);
        }
        byte[] iv = new byte[16];
        iv[0] = 2;
        iv[1] = (byte) epoch;
        ByteBuffer.wrap(iv, 2, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(groupId);
        iv[10] = (byte) seq;
        iv[11] = (byte) (seq >> 8);
        byte[] body = ctr(key, iv, opus);
        byte[] packet = new byte[body.length + 3];
        packet[0] = (byte) epoch;
        packet[1] = (byte) seq;
        packet[2] = (byte) (seq >> 8);
        System.arraycopy(body, 0, packet, 3, body.length);
        for (Session listener : sessions.values()) {
            if (listener != talker && listener.activeGroupId == groupId && listener.udpAddress != null) {
                udp.send(new DatagramPacket(packet, packet.length, listener.udpAddress));
            }
        }
    }

    private void announce(int groupId, Session except, String event, int speakerId, String role) throws JSONException {
        for (Session listener : sessions.values()) {
            if (listener != except && listener.activeGroupId == groupId) {
                listener.send(event, new JSONArray().put(speakerId).put("").put(role));
            }
        }
    }

    /** Ends a user's burst once no packet has come for a short while. */
    private void watchTalkers() {
        while (!closed) {
            try {
                Thread.sleep(100);
                synchronized (this) {
                    for (Map.Entry<Integer, Session> entry : new ArrayList<>(talkerByGroup.entrySet())) {
                        Session talker = entry.getValue();
                        if (System.currentTimeMillis() - talker.lastPacketAtMs > TX_STOP_AFTER_MS) {
                            talkerByGroup.remove(entry.getKey());
                            record("tx_stop " + talker.userId + " group " + entry.getKey());
                            announce(entry.getKey(), talker, "tx_stop", talker.userId, "user");
                        }
                    }
                }
            } catch (InterruptedException | JSONException e) {
                return;
            }
        }
    }

    /**
     * Speaks a 16-bit mono WAV file to a group as the first dispatcher, in real time: read at its
     * own rate, resampled to the group's, cut into frames and Opus-encoded.
     */
    public void talk(int groupId, File wav) throws Exception {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        ByteBuffer riff = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0;
        int bits = 0;
        short[] samples = null;
        for (int at = 12; at + 8 <= bytes.length; ) {
            String id = new String(bytes, at, 4, StandardCharsets.US_ASCII);
            int size = riff.getInt(at + 4);
            if (id.equals("fmt ")) {
                rate = riff.getInt(at + 12);
                bits = riff.getShort(at + 22);
                if (riff.getShort(at + 10) != 1) throw new IOException("only mono WAV is spoken");
            } else if (id.equals("data")) {
                samples = new short[Math.min(size, bytes.length - at - 8) / 2];
                riff.position(at + 8);
                riff.asShortBuffer().get(samples);
            }
            at += 8 + size + (size & 1);
        }
        if (samples == null || bits != 16 || rate <= 0) throw new IOException("not a 16-bit PCM WAV file");
        int count = (int) ((long) samples.length * SAMPLE_RATE / rate);
        short[] pcm = new short[(count + FRAME_SIZE - 1) / FRAME_SIZE * FRAME_SIZE];
        for (int i = 0; i < count; i++) {
            pcm[i] = samples[(int) ((long) i * rate / SAMPLE_RATE)];
        }
        int dispatcherId = data.getJSONArray("dispatchers").getJSONObject(0).getInt("id");
        OpusEncoder encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        record("talk dispatcher " + dispatcherId + " group " + groupId + " frames " + pcm.length / FRAME_SIZE);
        announce(groupId, null, "tx_start", dispatcherId, "dispatcher");
        long next = System.nanoTime();
        byte[] packet = new byte[1275];
        for (int at = 0; at < pcm.length; at += FRAME_SIZE) {
            int length = encoder.encode(pcm, at, FRAME_SIZE, packet, 0, packet.length);
            sendToGroup(groupId, null, Arrays.copyOf(packet, length));
            next += TimeUnit.MILLISECONDS.toNanos(FRAME_SIZE * 1000L / SAMPLE_RATE);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
        announce(groupId, null, "tx_stop", dispatcherId, "dispatcher");
    }

    private int epoch(int groupId) {
        return epochByGroup.getOrDefault(groupId, FIRST_EPOCH);
    }

    private Map<Integer, byte[]> groupKeys(int groupId) {
        return keysByGroup.computeIfAbsent(groupId, id -> new ConcurrentHashMap<>());
    }

    /** The key of the group's current epoch, made when it is first needed. */
    private byte[] mediaKey(int groupId) {
        return groupKeys(groupId).computeIfAbsent(epoch(groupId), epoch -> {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return key;
        });
    }

    /**
     * A new random key under the group's next epoch: its members get it as the next key, then the
     * word to use it, and the relay uses it from then on. The key before stays for packets on the way.
     */
    private synchronized int rotate(int groupId) throws JSONException {
        int current = epoch(groupId);
        int next = (current + 1) & 0xFF;
        byte[] currentKey = mediaKey(groupId);
        byte[] nextKey = new byte[32];
        random.nextBytes(nextKey);
        groupKeys(groupId).put(next, nextKey);
        JSONObject keys = new JSONObject().put("currentEpoch", current).put("currentKey", Base64.getEncoder().encodeToString(currentKey))
                .put("nextEpoch", next).put("nextKey", Base64.getEncoder().encodeToString(nextKey));
        for (Session member : sessions.values()) {
            if (member.activeGroupId == groupId) {
                member.send("media_keys", new JSONArray().put(keys));
                member.send("media_activate", new JSONArray().put(next));
            }
        }
        epochByGroup.put(groupId, next);
        groupKeys(groupId).keySet().retainAll(Arrays.asList(current, next));
        record("rotate group " + groupId + " epoch " + next);
        return next;
    }

    private static byte[] ctr(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** Usage: DispatchStandIn [httpsPort] ; then typed commands on stdin. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        try (DispatchStandIn standIn = new DispatchStandIn(new File("stubs/dispatch-standin.json"), new File("target/standin"))) {
            standIn.start(port);
            System.out.println(COMMANDS);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                if (line.trim().isEmpty()) continue;
                final String command = line;
                // talk runs in real time, so each command runs beside the prompt
                new Thread(() -> {
                    try {
                        System.out.println(standIn.command(command));
                    } catch (Exception e) {
                        System.out.println("failed: " + e);
                    }
                }, "standin-command").start();
            }
        }
    }
}
