/*
 * Keeps the main screen in step with the background service by caching its connection, blocking,
 * dispatch, Bluetooth, speaker and status flags and asking the screen to redraw when they change.
 * A local broadcast receiver is registered through the host. Each matching intent is posted to the
 * host's UI thread and routed by action in handleBroadcast, which updates one cached field and
 * then calls a host render method. The fields can also be overwritten in one step from a snapshot.
 * The getters expose the cached values to the screen, so registerBroadcastReceiver and
 * unregisterBroadcastReceiver should bracket the time the screen is shown.
 */
package com.lormelin.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class MainActivityServiceEventCoordinator {
    /**
     * Callbacks into the screen. Every render, prompt and error call below is made from inside the
     * runnable posted through runOnInteractionUiThread.
     */
    interface Host {
        LocalBroadcastManager getInteractionBroadcastManager();

        void runOnInteractionUiThread(Runnable action);

        void renderMainScreen();

        void renderHeadsetStatusIndicator(boolean inserted);

        void refreshUiFromServiceChange();

        void handleAuthError();

        void showGeoPrompt(int groupId, String groupName, String lockMode, int mainGroupId,
                           String mainGroupName, long unlockAtMs);

        void hideGeoPrompt();
    }

    private final Host host;
    /**
     * Non-null only while registered, which lets register and unregister be called repeatedly
     * without double registration or an unmatched unregister.
     */
    private BroadcastReceiver backgroundServiceBroadcastReceiver;

    /**
     * These hold the defaults until the first broadcast or applyDerivedState call, and after that
     * the most recent value received.
     */
    private boolean udpConnected = false;
    private boolean tcpConnected = false;
    private boolean blocked = false;
    private boolean dispatchBusy = false;
    private boolean bluetoothConnected = false;
    private boolean someoneSpeaking = false;
    private int activeSpeakerDataType = 0;
    private String activeSpeakerName = "";
    private Utilities.Status currentStatus = Utilities.Status.Normal;
    private boolean dispatchOnlyMode = false;

    MainActivityServiceEventCoordinator(Host host) {
        this.host = host;
    }

    /**
     * Replaces every cached field at once from the snapshot without triggering a render, so the
     * caller decides when to redraw.
     */
    void applyDerivedState(MainActivityScreenStateCoordinator.Snapshot snapshot) {
        udpConnected = snapshot.isUdpConnected();
        tcpConnected = snapshot.isTcpConnected();
        blocked = snapshot.isBlocked();
        dispatchBusy = snapshot.isDispatchBusy();
        bluetoothConnected = snapshot.isBluetoothConnected();
        someoneSpeaking = snapshot.isSomeoneSpeaking();
        activeSpeakerDataType = snapshot.getActiveSpeakerDataType();
        activeSpeakerName = snapshot.getActiveSpeakerName();
        currentStatus = snapshot.getCurrentStatus();
        dispatchOnlyMode = snapshot.isDispatchOnlyMode();
    }

    /**
     * Only the three speaker fields go into UiState, while connection and status flags are read
     * through the getters.
     */
    MainActivityScreenStateCoordinator.UiState buildUiState() {
        return new MainActivityScreenStateCoordinator.UiState(someoneSpeaking,
                activeSpeakerDataType,
                activeSpeakerName);
    }

    void registerBroadcastReceiver() {
        // Without this guard a second call would register a second receiver, and each broadcast
        // would then be handled twice.
        if (backgroundServiceBroadcastReceiver != null) {
            return;
        }

        backgroundServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(
                    Context context,
                    final Intent intent
            ) {
                Log.d("BROADCAST", "getting broadcast");
                final String action = intent.getAction();
                // An intent without an action cannot match any case in handleBroadcast, so it is
                // dropped before any work is posted.
                if (action == null) {
                    return;
                }
                // The action and intent are captured as finals for the runnable, so every field
                // write happens on the host's UI thread rather than in onReceive.
                host.runOnInteractionUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleBroadcast(action, intent);
                    }
                });
            }
        };

        // Each action listed here also has a case in handleBroadcast, and the action strings must
        // match exactly, including case.
        IntentFilter intentFilter = new IntentFilter("olem.status.update");
        intentFilter.addAction("Olem.ptt.service.did.change");
        intentFilter.addAction("olem.headset.status");
        intentFilter.addAction("someone.is.speaking");
        intentFilter.addAction("olem.bluetooth.connection.status");
        intentFilter.addAction("olem.blocked.status");
        intentFilter.addAction("olem.udp.connection.status");
        intentFilter.addAction("olem.tcp.connection.status");
        intentFilter.addAction("olem.dispatch.status");
        intentFilter.addAction("olem.runtime.diagnostic.update");
        intentFilter.addAction("olem.geofence.prompt.show");
        intentFilter.addAction("olem.geofence.prompt.hide");

        host.getInteractionBroadcastManager().registerReceiver(backgroundServiceBroadcastReceiver, intentFilter);
    }

    void unregisterBroadcastReceiver() {
        if (backgroundServiceBroadcastReceiver == null) {
            return;
        }
        host.getInteractionBroadcastManager().unregisterReceiver(backgroundServiceBroadcastReceiver);
        // Cleared so that a later registerBroadcastReceiver call creates and registers a fresh
        // receiver.
        backgroundServiceBroadcastReceiver = null;
    }

    boolean isUdpConnected() {
        return udpConnected;
    }

    boolean isTcpConnected() {
        return tcpConnected;
    }

    boolean isBlocked() {
        return blocked;
    }

    boolean isDispatchBusy() {
        return dispatchBusy;
    }

    boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    boolean isSomeoneSpeaking() {
        return someoneSpeaking;
    }

    int getActiveSpeakerDataType() {
        return activeSpeakerDataType;
    }

    String getActiveSpeakerName() {
        return activeSpeakerName;
    }

    Utilities.Status getCurrentStatus() {
        return currentStatus;
    }

    boolean isDispatchOnlyMode() {
        return dispatchOnlyMode;
    }

    /**
     * Only the two local-talking states are reset to Normal, and any other status is kept as it
     * is.
     */
    void clearLocalTalkingStatus() {
        if (currentStatus == Utilities.Status.YouAreTalking ||
                currentStatus == Utilities.Status.YouAreTalkingToDispatch) {
            currentStatus = Utilities.Status.Normal;
        }
    }

    /**
     * Several actions reuse the "olem.status" extra key, so its meaning depends on the action. A
     * missing boolean extra reads as false.
     */
    private void handleBroadcast(String action, Intent intent) {
        switch (action) {
            case "Olem.ptt.service.did.change":
                host.refreshUiFromServiceChange();
                break;
            case "olem.status.update":
                // getSerializableExtra returns null when the extra is absent, and onStatusUpdate
                // ignores that case.
                onStatusUpdate((Utilities.Status) intent.getSerializableExtra("olem.status"));
                break;
            case "olem.headset.status":
                host.renderHeadsetStatusIndicator(intent.getBooleanExtra("olem.status", false));
                break;
            case "someone.is.speaking":
                onSomeoneIsSpeakingUpdate(intent.getBooleanExtra("someone.is.speaking.bool", false),
                        intent.getIntExtra("someone.is.speaking.data.type", 0),
                        intent.getStringExtra("someone.is.speaking.name"));
                break;
            case "olem.bluetooth.connection.status":
                onBluetoothConnectionStatus(intent.getBooleanExtra("olem.status", false));
                break;
            case "olem.blocked.status":
                onBlockedStatus(intent.getBooleanExtra("olem.status", false));
                break;
            case "olem.udp.connection.status":
                onConnectionUpdate(intent.getBooleanExtra("olem.status", false));
                break;
            case "olem.tcp.connection.status":
                onTcpConnectionUpdate(intent.getBooleanExtra("olem.status", false));
                break;
            case "olem.dispatch.status":
                onDispatchStatusUpdate(intent.getBooleanExtra("olem.status", false));
                break;
            case "olem.runtime.diagnostic.update":
                host.renderMainScreen();
                break;
            case "olem.geofence.prompt.show":
                // Missing group ids arrive as -1 and a missing unlock time as 0L. Missing strings
                // are passed to the host as null.
                host.showGeoPrompt(
                        intent.getIntExtra("olem.geofence.prompt.group.id", -1),
                        intent.getStringExtra("olem.geofence.prompt.group.name"),
                        intent.getStringExtra("olem.geofence.prompt.mode"),
                        intent.getIntExtra("olem.geofence.prompt.main.group.id", -1),
                        intent.getStringExtra("olem.geofence.prompt.main.group.name"),
                        intent.getLongExtra("olem.geofence.prompt.join.unlock_at_ms", 0L));
                break;
            case "olem.geofence.prompt.hide":
                host.hideGeoPrompt();
                break;
        }
    }

    /**
     * Each handler writes its field before calling renderMainScreen, so the render reads the new
     * value through the getters.
     */
    private void onConnectionUpdate(boolean connected) {
        udpConnected = connected;
        host.renderMainScreen();
    }

    private void onTcpConnectionUpdate(boolean connected) {
        tcpConnected = connected;
        host.renderMainScreen();
    }

    /**
     * AuthError goes to the host and returns without replacing currentStatus, so the last normal
     * status stays cached.
     */
    private void onStatusUpdate(Utilities.Status status) {
        if (status == null) {
            Log.w("MainActivity", "Ignoring null status update");
            return;
        }
        if (status == Utilities.Status.AuthError) {
            host.handleAuthError();
            return;
        }
        currentStatus = status;
        host.renderMainScreen();
    }

    /**
     * For example, (true, 2, null) stores type 2 and name "". (false, 5, "A") stores type 0 and
     * name "", so no stale speaker remains.
     */
    private void onSomeoneIsSpeakingUpdate(boolean someoneIsSpeaking, int dataType, String speakerName) {
        someoneSpeaking = someoneIsSpeaking;
        if (someoneSpeaking) {
            activeSpeakerDataType = dataType;
            activeSpeakerName = speakerName != null ? speakerName : "";
        } else {
            activeSpeakerDataType = 0;
            activeSpeakerName = "";
        }
        host.renderMainScreen();
    }

    private void onBlockedStatus(boolean isBlocked) {
        blocked = isBlocked;
        host.renderMainScreen();
    }

    private void onDispatchStatusUpdate(boolean isDispatchBusy) {
        dispatchBusy = isDispatchBusy;
        host.renderMainScreen();
    }

    private void onBluetoothConnectionStatus(boolean isBluetoothConnected) {
        bluetoothConnected = isBluetoothConnected;
        host.renderMainScreen();
    }
}
