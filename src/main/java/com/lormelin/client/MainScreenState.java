/*
 * Holds an immutable snapshot of the main screen's inputs: permissions, location, service, socket
 * links, talk status, speaker, Bluetooth and video session. The UI reads banner, button and chip
 * states from its predicates. Every constructor ends in the 17-argument one, which turns null
 * strings into "" and a null status into Normal. The predicates build on each other:
 * resolveMessageResId gates isServiceOperational, which masks the raw TCP and UDP flags. Those
 * feed hasMediaPathReady, then canStartPtt, then the two button-enable rules.
 */
package com.lormelin.client;

public final class MainScreenState {

    private final boolean permissionsGranted;
    private final boolean locationEnabled;
    private final boolean blocked;
    private final boolean tcpConnected;
    private final boolean udpConnected;
    private final boolean dispatchBusy;
    private final boolean dispatchOnlyMode;
    private final boolean sosEnabled;
    private final boolean someoneSpeaking;
    /**
     * Stored and returned as given; no predicate in this class reads it.
     */
    private final int speakerDataType;
    /**
     * Never null after construction, because the canonical constructor swaps null for "".
     */
    private final String speakerName;
    private final boolean bluetoothConnected;
    private final boolean videoSessionActive;
    private final String videoSessionDispatcherName;
    private final boolean serviceRunning;
    /**
     * Normal when the caller passes null, so the talking and authenticating checks compare against
     * a real value.
     */
    private final Utilities.Status status;
    private final String diagnosticMessage;

    /**
     * Without video or diagnostic arguments, the state means no video session, an empty dispatcher
     * name and an empty diagnostic message. In all four constructors serviceRunning is the third
     * argument, not the position its field is declared in.
     */
    public MainScreenState(boolean permissionsGranted,
                    boolean locationEnabled,
                    boolean serviceRunning,
                    boolean blocked,
                    boolean tcpConnected,
                    boolean udpConnected,
                    boolean dispatchBusy,
                    boolean dispatchOnlyMode,
                    boolean sosEnabled,
                    boolean someoneSpeaking,
                    int speakerDataType,
                    String speakerName,
                    boolean bluetoothConnected,
                    Utilities.Status status) {
        this(permissionsGranted,
                locationEnabled,
                serviceRunning,
                blocked,
                tcpConnected,
                udpConnected,
                dispatchBusy,
                dispatchOnlyMode,
                sosEnabled,
                someoneSpeaking,
                speakerDataType,
                speakerName,
                bluetoothConnected,
                false,
                "",
                status);
    }

    /**
     * Takes a diagnostic message but no video session, so videoSessionActive is false and the
     * dispatcher name is "".
     */
    public MainScreenState(boolean permissionsGranted,
                    boolean locationEnabled,
                    boolean serviceRunning,
                    boolean blocked,
                    boolean tcpConnected,
                    boolean udpConnected,
                    boolean dispatchBusy,
                    boolean dispatchOnlyMode,
                    boolean sosEnabled,
                    boolean someoneSpeaking,
                    int speakerDataType,
                    String speakerName,
                    boolean bluetoothConnected,
                    Utilities.Status status,
                    String diagnosticMessage) {
        this(permissionsGranted,
                locationEnabled,
                serviceRunning,
                blocked,
                tcpConnected,
                udpConnected,
                dispatchBusy,
                dispatchOnlyMode,
                sosEnabled,
                someoneSpeaking,
                speakerDataType,
                speakerName,
                bluetoothConnected,
                false,
                "",
                status,
                diagnosticMessage);
    }

    /**
     * Takes video session fields but no diagnostic, so diagnosticMessage becomes "".
     */
    public MainScreenState(boolean permissionsGranted,
                    boolean locationEnabled,
                    boolean serviceRunning,
                    boolean blocked,
                    boolean tcpConnected,
                    boolean udpConnected,
                    boolean dispatchBusy,
                    boolean dispatchOnlyMode,
                    boolean sosEnabled,
                    boolean someoneSpeaking,
                    int speakerDataType,
                    String speakerName,
                    boolean bluetoothConnected,
                    boolean videoSessionActive,
                    String videoSessionDispatcherName,
                    Utilities.Status status) {
        this(permissionsGranted,
                locationEnabled,
                serviceRunning,
                blocked,
                tcpConnected,
                udpConnected,
                dispatchBusy,
                dispatchOnlyMode,
                sosEnabled,
                someoneSpeaking,
                speakerDataType,
                speakerName,
                bluetoothConnected,
                videoSessionActive,
                videoSessionDispatcherName,
                status,
                "");
    }

    /**
     * Only this constructor assigns fields. Status comes after the video arguments and the
     * diagnostic message comes last, so positional calls must follow this order.
     */
    public MainScreenState(boolean permissionsGranted,
                    boolean locationEnabled,
                    boolean serviceRunning,
                    boolean blocked,
                    boolean tcpConnected,
                    boolean udpConnected,
                    boolean dispatchBusy,
                    boolean dispatchOnlyMode,
                    boolean sosEnabled,
                    boolean someoneSpeaking,
                    int speakerDataType,
                    String speakerName,
                    boolean bluetoothConnected,
                    boolean videoSessionActive,
                    String videoSessionDispatcherName,
                    Utilities.Status status,
                    String diagnosticMessage) {
        this.permissionsGranted = permissionsGranted;
        this.locationEnabled = locationEnabled;
        this.serviceRunning = serviceRunning;
        this.blocked = blocked;
        this.tcpConnected = tcpConnected;
        this.udpConnected = udpConnected;
        this.dispatchBusy = dispatchBusy;
        this.dispatchOnlyMode = dispatchOnlyMode;
        this.sosEnabled = sosEnabled;
        this.someoneSpeaking = someoneSpeaking;
        this.speakerDataType = speakerDataType;
        // Because of this default, shouldShowActiveSpeaker can call trim without a null check.
        this.speakerName = speakerName != null ? speakerName : "";
        this.bluetoothConnected = bluetoothConnected;
        this.videoSessionActive = videoSessionActive;
        this.videoSessionDispatcherName = videoSessionDispatcherName != null ? videoSessionDispatcherName : "";
        this.status = status != null ? status : Utilities.Status.Normal;
        this.diagnosticMessage = diagnosticMessage != null ? diagnosticMessage : "";
    }

    /**
     * Returns the string resource for the first blocking problem, or 0 when there is none.
     * Permissions are checked before location, so with both missing the permission message is the
     * one shown.
     */
    public int resolveMessageResId() {
        if (!permissionsGranted) {
            return R.string.permissionsNotGranted;
        }

        if (!locationEnabled) {
            return R.string.locationServicesNotEnabled;
        }

        return 0;
    }

    public boolean isServiceOperational() {
        // Both conditions are needed: permissions granted and location on still mean nothing works
        // if the service is stopped.
        return resolveMessageResId() == 0 && serviceRunning;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Works out the same condition as isServiceOperational, but straight from the three flags.
     */
    public boolean isTrackingActive() {
        return permissionsGranted && locationEnabled && serviceRunning;
    }

    public boolean shouldShowBlockedBanner() {
        // The banner depends on the service being up; isBlocked returns the raw flag whatever the
        // service state.
        return isServiceOperational() && blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean effectiveTcpConnected() {
        // A connected flag left over while the service is down reads as false here. Every button
        // rule uses these masked values.
        return isServiceOperational() && tcpConnected;
    }

    public boolean effectiveUdpConnected() {
        return isServiceOperational() && udpConnected;
    }

    public boolean isAuthenticating() {
        return status == Utilities.Status.Authenticating;
    }

    public boolean isTalkingPtt() {
        return status == Utilities.Status.YouAreTalking;
    }

    public boolean isTalkingDispatch() {
        return status == Utilities.Status.YouAreTalkingToDispatch;
    }

    public boolean hasMediaPathReady() {
        // Needs both sockets connected, and the status must not be Authenticating.
        return effectiveTcpConnected() && effectiveUdpConnected() && !isAuthenticating();
    }

    /**
     * Example: operational, not blocked, both sockets up, status Normal, nobody speaking and no
     * video gives true. Setting someoneSpeaking to true, or starting a video session, makes it
     * false.
     */
    public boolean canStartPtt() {
        return isServiceOperational()
                && !blocked
                && hasMediaPathReady()
                && !someoneSpeaking
                && !videoSessionActive;
    }

    /**
     * Dispatch-only mode forbids group talk but still allows dispatch, since canStartDispatch does
     * not check it.
     */
    public boolean canStartGroupPtt() {
        return canStartPtt() && !dispatchOnlyMode;
    }

    public boolean canStartDispatch() {
        // A busy dispatcher blocks only the dispatch call; group PTT stays allowed.
        return canStartPtt() && !dispatchBusy;
    }

    /**
     * The button stays enabled while status is YouAreTalking and is disabled while talking to
     * dispatch. Example: someoneSpeaking true on a healthy service makes canStartGroupPtt false,
     * but denied feedback is true, so the button is enabled. With dispatchOnlyMode alone and
     * nothing else busy, both are false and the button is disabled.
     */
    public boolean shouldEnablePttButton() {
        if (isTalkingPtt()) {
            return true;
        }

        if (isTalkingDispatch()) {
            return false;
        }

        return canStartGroupPtt() || shouldEnableDeniedPressFeedback();
    }

    public boolean shouldEnableDispatchButton() {
        // Mirrors shouldEnablePttButton with the two talk statuses swapped.
        if (isTalkingDispatch()) {
            return true;
        }

        if (isTalkingPtt()) {
            return false;
        }

        return canStartDispatch() || shouldEnableDeniedPressFeedback();
    }

    /**
     * The press is allowed so it can be refused with feedback only when the cause is passing:
     * someone speaking, dispatch busy, video running, authenticating, or links down. Blocked,
     * service down and dispatch-only mode are not in this list, so they disable the button
     * outright.
     */
    private boolean shouldEnableDeniedPressFeedback() {
        return isServiceOperational()
                && !blocked
                && !isTalkingPtt()
                && !isTalkingDispatch()
                && (someoneSpeaking
                || dispatchBusy
                || videoSessionActive
                || isAuthenticating()
                || !hasMediaPathReady());
    }

    public boolean shouldShowSosButton() {
        // Hidden whenever the blocked banner shows. It does not check that the service is
        // operational, so with the service down the button can be visible but disabled.
        return sosEnabled && !shouldShowBlockedBanner();
    }

    public boolean shouldEnableSosButton() {
        // Needs only the TCP link; UDP and the authentication state have no effect on SOS.
        return sosEnabled && isServiceOperational() && effectiveTcpConnected();
    }

    public boolean shouldShowBluetoothChip() {
        return isServiceOperational() && bluetoothConnected;
    }

    public boolean shouldShowActiveSpeaker() {
        // A name that is empty or only whitespace hides the speaker, even while someoneSpeaking is
        // true.
        return isServiceOperational() && someoneSpeaking && !speakerName.trim().isEmpty();
    }

    public int getSpeakerDataType() {
        return speakerDataType;
    }

    public String getSpeakerName() {
        return speakerName;
    }

    public boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    public boolean isVideoSessionActive() {
        return videoSessionActive;
    }

    public String getVideoSessionDispatcherName() {
        return videoSessionDispatcherName;
    }

    public boolean isDispatchBusy() {
        return dispatchBusy;
    }

    public boolean isDispatchOnlyMode() {
        return dispatchOnlyMode;
    }
}
