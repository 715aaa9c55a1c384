/*
 * Decodes relay text frames shaped as {"event": name, "args": [...]} and calls the single Listener
 * method matching the event name, filling arguments from args with fixed defaults. Most events
 * that carry an object read it from the first element of args and do nothing when that element is
 * not a JSON object. The udp_bound, udp_bind_rejected, client_audit_ack and offline_location_ack
 * events instead always call back, using empty values when data is absent. Unknown events are
 * dropped, frames that are not a JSON object are logged and discarded, and every callback runs on
 * the thread that calls parse.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses relay text frames into listener callbacks.
 */
public final class RelayControlFrameParser {

    /**
     * Log tag for admin events and rejected frames.
     */
    private static final String TAG = "TCP_MANAGER";

    private final Listener listener;

    public RelayControlFrameParser(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receiver for decoded events; parse calls at most one of these methods per frame.
     */
    public interface Listener {
        /**
         * Also receives the literal "sync" for a sync event, so both arrive through one path.
         */
        void onCmd(String cmd);
        void onMediaKeys(JSONObject payload);
        /**
         * Receives -1 when the first arg is missing or not a number.
         */
        void onMediaActivate(int epochId);
        void onUdpBindToken(String token, long expiresAtMs, int udpPort);
        void onUdpBound(String nonceBase);
        void onUdpBindRejected(String reason);
        void onRelayTxState(boolean transmitting, int speakerUserId, String mode, String role);

        /** Called on receipt of {@code channel_switch_ack}. */
        void onChannelSwitchAck(String requestId, String status, int activeChannelId,
                                int mainChannelId, String code, long retryAfterMs);

        /** Called on receipt of the relay {@code logout_ack} response for a logout request. */
        void onLogoutAck(String requestId, boolean success, String error);
        /**
         * ackedEventIds is an empty array rather than null when the frame carries none.
         */
        void onClientAuditAck(JSONArray ackedEventIds, String errorMessage);

        /** Called on receipt of {@code offline_location_ack}; no-op by default. */
        default void onOfflineLocationAck(JSONArray ackedLocationIds, String errorMessage) {}

        /** Called on receipt of a {@code client_utc_probe} from the server. */
        void onClientUtcProbe(String requestId, long serverSendUtcMs);

        /** Called on receipt of a {@code settings_snapshot} event from the relay. */
        void onSettingsSnapshot(JSONObject settings, String reason);

        /** Called on receipt of a {@code meta_snapshot} event from the relay. */
        void onMetaSnapshot(JSONObject meta, String reason);

        /** Called for each incoming video-session signalling event from the relay. */
        void onVideoSessionSignal(String eventName, JSONObject signal);
    }

    public void parse(String payload) {
        try {
            JSONObject root = new JSONObject(payload);
            String event = root.optString("event", "");
            // A missing or non-array args falls back to an empty array, so every case below can
            // read positions directly and simply gets its defaults.
            Object argsObj = root.opt("args");
            JSONArray args;
            if (argsObj instanceof JSONArray) {
                args = (JSONArray) argsObj;
            } else {
                args = new JSONArray();
            }

            // Event names are matched exactly, so case and spelling must agree with the relay.
            switch (event) {
                case "cmd":
                    // A missing or empty first arg suppresses the callback.
                    String cmd = args.optString(0, "");
                    if (!cmd.isEmpty()) {
                        listener.onCmd(cmd);
                    }
                    break;
                case "sync":
                    listener.onCmd("sync");
                    break;
                case "admin":
                    // admin events are only logged; the Listener has no method for them.
                    Log.d(TAG, "admin event: " + args.toString());
                    break;
                case "media_keys":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        listener.onMediaKeys(args.optJSONObject(0));
                    }
                    break;
                case "media_activate":
                    listener.onMediaActivate(args.optInt(0, -1));
                    break;
                case "udp_bind_token":
                    // The callback fires only with a non-empty token; expiresAtMs defaults to 0
                    // and udpPort to -1 when absent.
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            String token = data.optString("token", "");
                            long expiresAtMs = data.optLong("expiresAtMs", 0L);
                            int udpPort = data.optInt("udpPort", -1);
                            if (!token.isEmpty()) {
                                listener.onUdpBindToken(token, expiresAtMs, udpPort);
                            }
                        }
                    }
                    break;
                case "udp_bound":
                    // The callback fires even without an object, then with an empty nonce base, so
                    // the listener sees an empty string rather than no call.
                    String nonceBaseB64 = "";
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            nonceBaseB64 = data.optString("nonceBase", "");
                        }
                    }
                    listener.onUdpBound(nonceBaseB64);
                    break;
                case "udp_bind_rejected":
                    // A first arg that is not an object still reports a rejection, with an empty
                    // reason.
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            listener.onUdpBindRejected(data.optString("reason", ""));
                        }
                    } else {
                        listener.onUdpBindRejected("");
                    }
                    break;
                case "tx_start":
                    // Order is speaker id, then mode, then role; the defaults "group" and "user"
                    // are passed through as literal text.
                    listener.onRelayTxState(true, args.optInt(0, -1), args.optString(1, "group"),
                            args.optString(2, "user"));
                    break;
                // Same argument layout and defaults as tx_start, with transmitting set to false.
                case "tx_stop":
                    listener.onRelayTxState(false, args.optInt(0, -1), args.optString(1, "group"),
                            args.optString(2, "user"));
                    break;

                case "channel_switch_ack":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            // Absent channel ids default to -1, absent text fields to an empty
                            // string and retryAfterMs to 0.
                            listener.onChannelSwitchAck(
                                    data.optString("requestId", ""),
                                    data.optString("status", ""),
                                    data.optInt("activeChannelId", -1),
                                    data.optInt("mainChannelId", -1),
                                    data.optString("code", ""),
                                    data.optLong("retryAfterMs", 0L));
                        }
                    }
                    break;

                case "logout_ack":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            // success is false unless the frame explicitly says true.
                            listener.onLogoutAck(
                                    data.optString("requestId", ""),
                                    data.optBoolean("success", false),
                                    data.optString("error", ""));
                        }
                    }
                    break;

                case "client_audit_ack":
                    // Always calls back: an empty array and an empty error are sent when the
                    // object or its ackedEventIds field is missing.
                    JSONArray ackedEventIds = new JSONArray();
                    String errorMessage = "";
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            JSONArray ids = data.optJSONArray("ackedEventIds");
                            if (ids != null) ackedEventIds = ids;
                            errorMessage = data.optString("error", "");
                        }
                    }
                    listener.onClientAuditAck(ackedEventIds, errorMessage);
                    break;

                case "offline_location_ack":
                    // Same shape as client_audit_ack; the listener's default method ignores it
                    // unless overridden.
                    JSONArray ackedLocationIds = new JSONArray();
                    String offlineLocationError = "";
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            JSONArray ids = data.optJSONArray("ackedLocationIds");
                            if (ids != null) ackedLocationIds = ids;
                            offlineLocationError = data.optString("error", "");
                        }
                    }
                    listener.onOfflineLocationAck(ackedLocationIds, offlineLocationError);
                    break;

                case "client_utc_probe":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            String requestId = data.optString("requestId", "");
                            long serverSendUtcMs = data.optLong("serverSendUtcMs", 0L);
                            // A blank requestId drops the probe, but a non-blank one is passed on
                            // untrimmed.
                            if (!requestId.trim().isEmpty()) {
                                listener.onClientUtcProbe(requestId, serverSendUtcMs);
                            }
                        }
                    }
                    break;

                case "settings_snapshot":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            // Requires a nested settings object; reason defaults to an empty
                            // string.
                            JSONObject settingsObj = data.optJSONObject("settings");
                            if (settingsObj != null) {
                                listener.onSettingsSnapshot(settingsObj, data.optString("reason", ""));
                            }
                        }
                    }
                    break;

                case "meta_snapshot":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject data = args.optJSONObject(0);
                        if (data != null) {
                            // Requires a nested meta object, just as settings_snapshot requires
                            // settings.
                            JSONObject metaObj = data.optJSONObject("meta");
                            if (metaObj != null) {
                                listener.onMetaSnapshot(metaObj, data.optString("reason", ""));
                            }
                        }
                    }
                    break;

                case "videoSessionRequest":
                case "videoSessionAnswer":
                case "videoSessionIceCandidate":
                case "videoSessionControl":
                case "videoSessionEnded":
                    if (args.length() > 0 && args.opt(0) instanceof JSONObject) {
                        JSONObject signal = args.optJSONObject(0);
                        if (signal != null) {
                            // The event name is passed along so one callback can tell the five
                            // signalling events apart.
                            listener.onVideoSessionSignal(event, signal);
                        }
                    }
                    break;

                // Unknown or empty event names are ignored without logging.
                default:
                    break;
            }
        } catch (JSONException e) {
            // Reached when the payload is not valid JSON or its top level is not an object; the
            // frame produces no callback.
            Log.d(TAG, "invalid relay text frame");
        }
    }
}
