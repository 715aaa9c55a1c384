/*
 * Combines header state from MainActivityHeaderStateResolver with live values read from a running
 * PTT_Service into an immutable Snapshot. The Snapshot also carries a MainScreenState built from
 * the same values. UiState holds the speaker details the screen already shows, and derive carries
 * them forward while the service still reports someone speaking. The constructors chain: a Context
 * alone opens the "FleetControlPrefs" preferences in private mode, and a ready resolver can also
 * be passed in directly.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormelin.client.model.serviceSettings;

/**
 * Builds the screen snapshot from the header state and the running service.
 */
final class MainActivityScreenStateCoordinator {

    /**
     * Immutable. A null speaker name is stored as "", so the getter never returns null.
     */
    static final class UiState {
        private final boolean someoneSpeaking;
        private final int activeSpeakerDataType;
        private final String activeSpeakerName;

        UiState(boolean someoneSpeaking, int activeSpeakerDataType, String activeSpeakerName) {
            this.someoneSpeaking = someoneSpeaking;
            this.activeSpeakerDataType = activeSpeakerDataType;
            this.activeSpeakerName = activeSpeakerName != null ? activeSpeakerName : "";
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
    }

    /**
     * Immutable result of one derive call. The group fields come from the header state. The
     * connection, speaker and status fields keep their defaults when no service is running, and
     * the same values are passed again inside mainScreenState.
     */
    static final class Snapshot {
        private final String groupText;
        private final int mainGroupId;
        private final int resolvedActiveGroupId;
        private final serviceSettings serviceSettings;
        private final boolean udpConnected;
        private final boolean tcpConnected;
        private final boolean blocked;
        private final boolean dispatchBusy;
        private final boolean bluetoothConnected;
        private final boolean someoneSpeaking;
        private final int activeSpeakerDataType;
        private final String activeSpeakerName;
        private final Utilities.Status currentStatus;
        private final boolean dispatchOnlyMode;
        private final MainScreenState mainScreenState;

        Snapshot(
                String groupText,
                int mainGroupId,
                int resolvedActiveGroupId,
                serviceSettings serviceSettings,
                boolean udpConnected,
                boolean tcpConnected,
                boolean blocked,
                boolean dispatchBusy,
                boolean bluetoothConnected,
                boolean someoneSpeaking,
                int activeSpeakerDataType,
                String activeSpeakerName,
                Utilities.Status currentStatus,
                boolean dispatchOnlyMode,
                MainScreenState mainScreenState) {
            this.groupText = groupText;
            this.mainGroupId = mainGroupId;
            this.resolvedActiveGroupId = resolvedActiveGroupId;
            this.serviceSettings = serviceSettings;
            this.udpConnected = udpConnected;
            this.tcpConnected = tcpConnected;
            this.blocked = blocked;
            this.dispatchBusy = dispatchBusy;
            this.bluetoothConnected = bluetoothConnected;
            this.someoneSpeaking = someoneSpeaking;
            this.activeSpeakerDataType = activeSpeakerDataType;
            this.activeSpeakerName = activeSpeakerName;
            this.currentStatus = currentStatus;
            this.dispatchOnlyMode = dispatchOnlyMode;
            this.mainScreenState = mainScreenState;
        }

        String getGroupText() {
            return groupText;
        }

        int getMainGroupId() {
            return mainGroupId;
        }

        int getResolvedActiveGroupId() {
            return resolvedActiveGroupId;
        }

        serviceSettings getServiceSettings() {
            return serviceSettings;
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

        MainScreenState getMainScreenState() {
            return mainScreenState;
        }
    }

    private final MainActivityHeaderStateResolver headerStateResolver;

    MainActivityScreenStateCoordinator(Context context) {
        this(context, context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE));
    }

    MainActivityScreenStateCoordinator(Context context, SharedPreferences prefs) {
        this(new MainActivityHeaderStateResolver(context, prefs));
    }

    MainActivityScreenStateCoordinator(MainActivityHeaderStateResolver headerStateResolver) {
        this.headerStateResolver = headerStateResolver;
    }

    /**
     * The header is resolved even without a service, and it alone supplies dispatch-only mode and
     * the SOS flag. The SOS flag is false when no settings are loaded. With no service, all
     * connection flags are false, the status is Normal, the speaker is empty, and MainScreenState
     * receives false for the service-present argument.
     */
    Snapshot derive(boolean permissionsGranted,
                    boolean locationEnabled,
                    PTT_Service service,
                    UiState currentUiState) {
        MainActivityHeaderStateResolver.Resolution headerResolution = headerStateResolver.resolve(service);
        MainActivityHeaderStateResolver.HeaderState headerState = headerResolution.getHeaderState();
        boolean udpConnected = false;
        boolean tcpConnected = false;
        boolean blocked = false;
        boolean dispatchBusy = false;
        boolean bluetoothConnected = false;
        boolean videoSessionActive = false;
        String videoSessionDispatcherName = "";
        boolean someoneSpeaking = false;
        int activeSpeakerDataType = 0;
        String activeSpeakerName = "";
        Utilities.Status currentStatus = Utilities.Status.Normal;
        boolean dispatchOnlyMode = headerResolution.isDispatchOnlyMode();
        boolean sosEnabled = headerState.getServiceSettings() != null
                && headerState.getServiceSettings().isSosEnabled();

        if (service != null) {
            udpConnected = service.runtimeState().isUdpConnected();
            tcpConnected = service.runtimeState().isTcpConnected();
            blocked = service.isBlocked();
            dispatchBusy = service.isDispatchBusy();
            bluetoothConnected = service.runtimeState().isBluetoothConnected();
            videoSessionActive = service.runtimeState().isVideoSessionActive();
            // A null dispatcher name becomes "", so MainScreenState never receives null here.
            String dispatcherName = service.runtimeState().getVideoSessionDispatcherName();
            videoSessionDispatcherName = dispatcherName != null ? dispatcherName : "";
            currentStatus = service.getCurrentStatus();
            someoneSpeaking = service.isSomeoneSpeaking();
            // The service acts as a gate. When it reports speaking, the result takes the flag and
            // speaker details from currentUiState, so it is true only when both agree. Example:
            // service true and UiState false give false but keep the UiState data type.
            // currentUiState must be non-null on this path.
            if (someoneSpeaking) {
                someoneSpeaking = currentUiState.isSomeoneSpeaking();
                activeSpeakerDataType = currentUiState.getActiveSpeakerDataType();
                activeSpeakerName = currentUiState.getActiveSpeakerName();
            } else {
                activeSpeakerDataType = 0;
                activeSpeakerName = "";
            }
        }

        return new Snapshot(
                headerState.getGroupText(),
                headerState.getMainGroupId(),
                headerState.getResolvedActiveGroupId(),
                headerState.getServiceSettings(),
                udpConnected,
                tcpConnected,
                blocked,
                dispatchBusy,
                bluetoothConnected,
                someoneSpeaking,
                activeSpeakerDataType,
                activeSpeakerName,
                currentStatus,
                dispatchOnlyMode,
                new MainScreenState(
                        permissionsGranted,
                        locationEnabled,
                        service != null,
                        blocked,
                        tcpConnected,
                        udpConnected,
                        dispatchBusy,
                        dispatchOnlyMode,
                        sosEnabled,
                        someoneSpeaking,
                        activeSpeakerDataType,
                        activeSpeakerName,
                        bluetoothConnected,
                        videoSessionActive,
                        videoSessionDispatcherName,
                        currentStatus));
    }

    serviceSettings loadCachedServiceSettings() {
        return headerStateResolver.loadCachedServiceSettings();
    }

    /**
     * Runs the full resolve and drops the rest of the resolution, including its dispatch-only
     * flag.
     */
    MainActivityHeaderStateResolver.HeaderState deriveHeaderState(PTT_Service service) {
        return headerStateResolver.resolve(service).getHeaderState();
    }
}
