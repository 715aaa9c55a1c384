/*
 * Tracks push-to-talk floor state and decides whether this client may start transmitting. The
 * state covers who is speaking, whether dispatch is busy, blocked status, headset button and
 * overall status. Relay callbacks feed it commands, transmit-state events and audio packets. Each
 * state change is announced through a local broadcast and followed by a floating-widget refresh.
 * One ordered rule, evaluateTransmissionBlockReasonLocked, gates both the start of transmission
 * and the widget snapshot. All mutable state is guarded by this object's monitor; a timer thread
 * clears the speaking flag when audio packets stop arriving.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.PTTFloatingWidgetStateResolver;
import com.lormelin.client.model.user;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

final class PTTTransmissionStateController {
    /**
     * Listed in the order the evaluator tests them; the first reason that applies wins.
     */
    private enum TransmissionBlockReason {
        NONE,
        ALREADY_TRANSMITTING,
        BLOCKED,
        NOT_CONNECTED,
        AUTHENTICATING,
        SOMEONE_ELSE_SPEAKING,
        DISPATCH_BUSY,
        VIDEO_SESSION_ACTIVE
    }

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    /**
     * One background timer thread per controller. After teardown cancels it, schedule throws
     * IllegalStateException, so onDataReceived must not run after teardown.
     */
    private final Timer betweenPacketsTimer = new Timer();
    private TimerTask betweenPacketsTask;
    private volatile Utilities.Status currentStatus = Utilities.Status.Normal;
    private volatile boolean someoneSpeaking = false;
    private volatile boolean blocked = false;
    private volatile boolean dispatchBusy = false;
    private volatile boolean headSetPressed = false;
    private volatile int activeSpeakerId = -1;
    private volatile String activeSpeakerRole = "user";
    /**
     * Set only while startAudio hands off to the audio session controller. During that window a
     * concurrent start attempt evaluates to ALREADY_TRANSMITTING before the audio thread is
     * running.
     */
    private volatile boolean transmissionStartPending = false;
    /**
     * Last announced speaker type and name, used only to suppress duplicate speaking broadcasts.
     * These are read and written under the monitor, so they are not volatile.
     */
    private int lastSpeakerDataType = 0;
    private String lastSpeakerName = "";

    PTTTransmissionStateController(PTT_Service service) {
        this(service, service.runtimeState());
    }

    PTTTransmissionStateController(PTT_Service service, PTTServiceRuntimeState runtimeState) {
        this.service = service;
        this.runtimeState = runtimeState;
    }

    /**
     * Cancels any pending packet-gap task and stops the timer thread permanently.
     */
    synchronized void teardown() {
        if (betweenPacketsTask != null) {
            betweenPacketsTask.cancel();
            betweenPacketsTask = null;
        }
        betweenPacketsTimer.cancel();
    }

    public synchronized void updateStatus(Utilities.Status s) {

        // Repeating the current status sends nothing and does not refresh the widget.
        if (currentStatus == s) return;

        Log.d("STATUS", s.name());


        // Without a broadcast manager the state still changes; only the broadcast is skipped.
        if (service.localBroadcastManager != null) {

            Intent i = new Intent();
            i.setAction("olem.status.update");
            i.putExtra("olem.status", s);
            service.localBroadcastManager.sendBroadcast(i);
        }
        currentStatus = s;
        service.refreshFloatingImage();
    }

    synchronized Utilities.Status getCurrentStatus() {
        return currentStatus;
    }

    synchronized void updateDispatchStatus(boolean s) {
        if (dispatchBusy == s) return;

        dispatchBusy = s;

        if (service.localBroadcastManager != null) {

            Intent i = new Intent();
            i.setAction("olem.dispatch.status");
            i.putExtra("olem.status", s);
            service.localBroadcastManager.sendBroadcast(i);
        }
        service.refreshFloatingImage();
    }

    synchronized boolean isDispatchBusy() {
        return dispatchBusy;
    }

    /**
     * Has no change check, so every call broadcasts and refreshes even when the value is the same.
     */
    synchronized void updateHeadSetStatus(boolean s) {
        if (service.localBroadcastManager != null) {
            Intent i = new Intent();
            i.setAction("olem.headset.status");
            i.putExtra("olem.status", s);
            service.localBroadcastManager.sendBroadcast(i);
        }
        headSetPressed = s;
        service.refreshFloatingImage();
    }

    synchronized boolean isHeadSetPressed() {
        return headSetPressed;
    }

    synchronized void updateSomeoneSpeaking(int dataType, boolean s, String name) {
        String safeName = name == null ? "" : name;

        // Dedupe rule: a repeated "not speaking" is always dropped, and a repeated "speaking" is
        // dropped only when type and name are unchanged. For example, while (0, "A") is speaking,
        // (0, true, "A") returns early, (5, true, "B") is announced, and any false-to-true change
        // is always announced.
        if (s == someoneSpeaking) {
            if (!s) {
                return;
            }
            if (dataType == lastSpeakerDataType && Objects.equals(safeName, lastSpeakerName)) {
                return;
            }
        }
        someoneSpeaking = s;
        lastSpeakerDataType = dataType;
        lastSpeakerName = safeName;

        if (service.localBroadcastManager != null) {

            Intent i = new Intent();
            i.setAction("someone.is.speaking");
            i.putExtra("someone.is.speaking.data.type", dataType);
            i.putExtra("someone.is.speaking.bool", s);
            i.putExtra("someone.is.speaking.name", safeName);
            service.localBroadcastManager.sendBroadcast(i);
        }
        service.refreshFloatingImage();
    }

    synchronized boolean isSomeoneSpeaking() {
        return someoneSpeaking;
    }

    synchronized void setBlockedStatus(boolean s) {
        // Persists the flag to shared preferences and stops any running audio on every call,
        // whether blocking or unblocking, with no change check.
        SharedPreferences settings = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        settings.edit().putBoolean("blocked", s).apply();
        stopAudio();

        blocked = s;
        if (service.localBroadcastManager != null) {
            Intent i = new Intent();
            i.setAction("olem.blocked.status");
            i.putExtra("olem.status", blocked);
            service.localBroadcastManager.sendBroadcast(i);
        }
        service.refreshFloatingImage();
        service.refreshMediaAuthenticationStatus();
    }

    synchronized boolean isBlocked() {
        return blocked;
    }

    /**
     * Evaluates block reasons in dispatch mode only when dispatch is restricted to the active
     * channel. Because reasons are ranked, "connected" is reported true whenever an earlier reason
     * wins. For example, a blocked user on a dropped transport yields BLOCKED, so the widget still
     * shows connected. Dispatch-busy and someone-speaking appear if either the raw flag or the
     * winning reason says so.
     */
    synchronized PTTFloatingWidgetStateResolver.Snapshot buildFloatingWidgetSnapshot() {
        boolean dispatchOnlyForActiveChannel = service.isDispatchOnlyForActiveChannel();
        TransmissionBlockReason reason = evaluateTransmissionBlockReasonLocked(dispatchOnlyForActiveChannel);
        return new PTTFloatingWidgetStateResolver.Snapshot(
                runtimeState.getServiceSettings(),
                service.getActiveChannelId(),
                blocked,
                service.isAudioThreadRunning(),
                headSetPressed,
                dispatchBusy || reason == TransmissionBlockReason.DISPATCH_BUSY,
                someoneSpeaking || reason == TransmissionBlockReason.SOMEONE_ELSE_SPEAKING,
                reason == TransmissionBlockReason.AUTHENTICATING,
                reason != TransmissionBlockReason.NOT_CONNECTED,
                runtimeState.isVideoSessionActive(),
                currentStatus
        );
    }

    /**
     * Not synchronized as a whole; each state method it calls takes the monitor itself.
     * Unrecognized commands are ignored, and a null command throws NullPointerException from the
     * string switch.
     */
    void onCmdReceived(String data) {
        Log.d(service.TAG, data);
        switch (data) {
            case "adminBusy":
                updateDispatchStatus(true);

                // Only our own transmission toward dispatch is cut off when dispatch turns busy; a
                // normal channel transmission continues.
                if (service.isAudioThreadRunning() && service.isTransmittingToDispatch()) {
                    stopAudio();
                    service.playSound(R.raw.adbuzz);
                }
                break;

            case "adminFree":
                updateDispatchStatus(false);
                break;


            case "BlockUser":
                Log.d(service.TAG, "BLOCKED");
                setBlockedStatus(true);

                break;
            case "UnBlockUser":
                setBlockedStatus(false);
                break;
            case "AuthErr":
                Log.d(service.TAG, "ERROR");
                // The coordinator decides whether the auth error can be handled by refreshing the
                // token; otherwise it is treated as a server auth failure.
                if (service.relaySessionCoordinator().shouldRefreshAuthToken()) {
                    service.relaySessionCoordinator().handleAuthTokenRefreshRequired("relay_auth_err_token_refresh");
                } else {
                    service.relaySessionCoordinator().handleServerAuthFailure("relay_auth_err");
                }
                break;
        }
    }

    synchronized void onRelayTxState(boolean started, int speakerId, String role) {
        // Ignore our own transmissions echoed back by the relay
        if (runtimeState.getCurrentUser() != null
                && "user".equalsIgnoreCase(role)
                && speakerId == runtimeState.getCurrentUser().getId()) {
            // Relay echoes of our own user-role transmission are ignored so our own speech never
            // sets someoneSpeaking.
            return;
        }
        if (started) {
            // A start event with no positive id keeps the previously recorded speaker id, while
            // the role is still replaced (null becomes "user").
            if (speakerId > 0) {
                activeSpeakerId = speakerId;
            }
            activeSpeakerRole = role == null ? "user" : role;
            updateSomeoneSpeaking(
                    resolveSpeakerDataType(activeSpeakerRole),
                    true,
                    resolveSpeakerName(activeSpeakerId, activeSpeakerRole)
            );
            return;
        }
        // A stop for a different positive speaker is ignored. For example, with speaker 7 active,
        // stop(9) does nothing, while stop(7) or stop(0) clears the speaker and the speaking flag.
        if (speakerId > 0 && speakerId != activeSpeakerId) {
            return;
        }
        activeSpeakerId = -1;
        activeSpeakerRole = "user";
        updateSomeoneSpeaking(0, false, "");
    }

    /**
     * Case-insensitive; returns 5 for dispatcher or company roles and 0 otherwise, including a
     * null role.
     */
    synchronized int resolveSpeakerDataType(String speakerRole) {
        return "dispatcher".equalsIgnoreCase(speakerRole) || "company".equalsIgnoreCase(speakerRole) ? 5 : 0;
    }

    /**
     * Ids of zero or below give an empty name. Dispatcher and company roles look up the dispatcher
     * list, or fall back to a fixed literal label when that list is absent. Other roles look up
     * the user list, or give an empty name when it is absent.
     */
    synchronized String resolveSpeakerName(int speakerId, String speakerRole) {
        if (speakerId <= 0) {
            return "";
        }
        if ("dispatcher".equalsIgnoreCase(speakerRole) || "company".equalsIgnoreCase(speakerRole)) {
            return runtimeState.getDispatcherList() != null
                    ? runtimeState.getDispatcherList().getNameWithID(speakerId)
                    : "المكتب";
        }
        if (runtimeState.getUserList() == null) {
            return "";
        }
        return runtimeState.getUserList().getNameFromID(speakerId);
    }

    void onDataReceived(byte[] data) {
        if (data == null || data.length == 0) {
            Log.d(service.TAG, "onDataReceived empty payload");
            return;
        }
        Log.d(service.TAG, "onDataReceived bytes=" + data.length);
        int speakerId;
        String speakerRole;

        // Each packet cancels the previous gap task and schedules a new one. A steady packet
        // stream keeps the speaking state on, and a gap longer than 500 ms lets the timer thread
        // announce "not speaking".
        synchronized (this) {
            if (betweenPacketsTask != null) {
                betweenPacketsTask.cancel();
            }

            // Clear the speaking state if no packet arrives within 500 ms
            betweenPacketsTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d("GOD", "timer ended so button is on now?");
                    updateSomeoneSpeaking(0, false, "");
                }
            };

            betweenPacketsTimer.schedule(betweenPacketsTask, 500);
            // The speaker id and role are captured under the lock, so the name lookup and audio
            // hand-off below use a consistent pair even if a transmit-state event changes them
            // meanwhile.
            speakerId = activeSpeakerId;
            speakerRole = activeSpeakerRole;
        }

        updateSomeoneSpeaking(
                resolveSpeakerDataType(speakerRole),
                true,
                resolveSpeakerName(speakerId, speakerRole)
        );
        // Called outside the monitor, so audio decoding does not hold the lock against the timer
        // thread or command handling.
        service.audioSessionController().onDataReceived(data, speakerId, speakerRole);
    }

    public boolean canStartTransmission(boolean dispatch) {
        synchronized (this) {
            return evaluateTransmissionBlockReasonLocked(dispatch) == TransmissionBlockReason.NONE;
        }
    }

    /**
     * Evaluation and setting the pending flag happen under one lock, so two racing callers cannot
     * both pass. The audio start itself runs outside the lock.
     */
    void startAudio(boolean dispatch) {
        TransmissionBlockReason reason;
        synchronized (this) {
            reason = evaluateTransmissionBlockReasonLocked(dispatch);
            if (reason == TransmissionBlockReason.NONE) {
                transmissionStartPending = true;
            }
        }
        if (reason != TransmissionBlockReason.NONE) {
            logTransmissionBlocked(reason, dispatch);
            service.playSound(R.raw.adbuzz);
            // Connection and authentication blocks refresh the media authentication status; the
            // other block reasons refresh the floating widget.
            if (reason == TransmissionBlockReason.AUTHENTICATING
                    || reason == TransmissionBlockReason.NOT_CONNECTED) {
                service.refreshMediaAuthenticationStatus();
            } else {
                service.refreshFloatingImage();
            }
            return;
        }
        try {
            user currentUser = runtimeState.getCurrentUser();
            Log.d(service.TAG,
                    "startAudio allowed dispatch=" + dispatch
                            + " activeChannel=" + service.getActiveChannelId()
                            + " userId=" + (currentUser == null ? -1 : currentUser.getId())
                            + " tcp=" + runtimeState.isTcpConnected()
                            + " udp=" + runtimeState.isUdpConnected()
                            + " mediaReady=" + service.relaySessionCoordinator().isReadyForMedia()
                            + " settings=" + (runtimeState.getServiceSettings() != null));
            service.audioSessionController().startAudio(dispatch);
        } finally {
            synchronized (this) {
                transmissionStartPending = false;
            }
        }
    }

    synchronized void stopAudio() {
        service.audioSessionController().stopAudio();
    }

    /**
     * The caller must hold the monitor. Checks run in a fixed order: pending or running audio,
     * blocked, transport, media readiness, video session, someone speaking, then dispatch busy
     * (only when dispatch is true). For example, a blocked user with TCP down gets BLOCKED, not
     * NOT_CONNECTED.
     */
    private TransmissionBlockReason evaluateTransmissionBlockReasonLocked(boolean dispatch) {
        if (transmissionStartPending) {
            return TransmissionBlockReason.ALREADY_TRANSMITTING;
        }
        if (service.isAudioThreadRunning()) {
            return TransmissionBlockReason.ALREADY_TRANSMITTING;
        }
        if (blocked) {
            return TransmissionBlockReason.BLOCKED;
        }
        // Both TCP and UDP must be connected; losing either one counts as not connected.
        if (!runtimeState.isTcpConnected() || !runtimeState.isUdpConnected()) {
            return TransmissionBlockReason.NOT_CONNECTED;
        }
        if (!service.relaySessionCoordinator().isReadyForMedia()) {
            return TransmissionBlockReason.AUTHENTICATING;
        }
        if (runtimeState.isVideoSessionActive()) {
            return TransmissionBlockReason.VIDEO_SESSION_ACTIVE;
        }
        if (someoneSpeaking) {
            return TransmissionBlockReason.SOMEONE_ELSE_SPEAKING;
        }
        if (dispatch && dispatchBusy) {
            return TransmissionBlockReason.DISPATCH_BUSY;
        }
        return TransmissionBlockReason.NONE;
    }

    private void logTransmissionBlocked(TransmissionBlockReason reason, boolean dispatch) {
        if (reason == TransmissionBlockReason.NONE) {
            return;
        }
        switch (reason) {
            case ALREADY_TRANSMITTING:
                Log.d(service.TAG, "startAudio blocked: already transmitting");
                return;
            case BLOCKED:
                Log.d(service.TAG, "startAudio blocked: user is blocked");
                return;
            case NOT_CONNECTED:
                Log.d(
                        service.TAG,
                        "startAudio blocked: transport not ready"
                                + " (tcp=" + runtimeState.isTcpConnected()
                                + ", udp=" + runtimeState.isUdpConnected() + ")"
                );
                return;
            case AUTHENTICATING:
                Log.d(
                        service.TAG,
                        "startAudio blocked: media authenticating"
                                + " (tcp=" + runtimeState.isTcpConnected()
                                + ", udp=" + runtimeState.isUdpConnected()
                                + ", cryptoReady=" + service.relaySessionCoordinator().isReadyForMedia() + ")"
                );
                return;
            case VIDEO_SESSION_ACTIVE:
                Log.d(service.TAG, "startAudio blocked: video session is active");
                return;
            case SOMEONE_ELSE_SPEAKING:
                Log.d(service.TAG, "startAudio blocked: someone else is speaking");
                return;
            case DISPATCH_BUSY:
                Log.d(service.TAG, "startAudio blocked: dispatch channel is busy");
                return;
            default:
                Log.d(service.TAG, "startAudio blocked: reason=" + reason + ", dispatch=" + dispatch);
        }
    }
}
