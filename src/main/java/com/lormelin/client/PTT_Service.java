/*
 * Runs the push-to-talk client as an Android background service and acts as a facade over a set of
 * helper controllers. The helpers cover relay session, audio, transmission state, channels, video,
 * platform integration, lifecycle and user-state reporting. Most helpers are built lazily on first
 * use and share one runtime-state object, and most public methods just forward to the right
 * helper. The lifecycle coordinator decides whether creation proceeds, and it drives teardown in
 * onDestroy before the base class runs. Triggering an SOS is the one flow with real logic here: it
 * checks settings, the TCP connection and the user, sends an event, and can open a timed dispatch
 * microphone.
 */
package com.lormelin.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.PTTServiceHelpers.MediaCryptoState;
import com.lormelin.client.PTTServiceHelpers.PTTFloatingWidgetStateResolver;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTT_Service  extends Service    {

    /**
     * Static handle to the service that other classes can read; callers should allow for it being
     * null.
     */
    public static PTT_Service Instance;
    LocationManager GPSLocationManager;
    public TCPSocketManager TCPSocket;
    public UDPSocketManager UDPSocket;
    PTTAudioSessionController audioSessionController;
    private PTTChannelStateController channelStateController;
    GeoRoutingCoordinator geoRoutingCoordinator;
    private PTTServiceLifecycleCoordinator lifecycleCoordinator;
    public LocalBroadcastManager localBroadcastManager;
    PTTServicePlatformCoordinator platformCoordinator;
    RelaySessionCoordinator relaySessionCoordinator;
    PTTTransmissionStateController transmissionStateController;
    UserWsStateReporter userWsStateReporter;
    VideoSessionController videoSessionController;
    /**
     * Passed to the channel-state callbacks, so their log lines share this tag.
     */
    public String TAG = "PTT_SERVICE";
    /**
     * One shared state object handed to most helpers through their constructors, so they all read
     * and write the same session models, settings and connection flags.
     */
    private final PTTServiceRuntimeState runtimeState = new PTTServiceRuntimeState();
    boolean DoNotRestart = false;

    /**
     * Receives the outcome of a manual logout audit requested through requestManualLogoutAudit:
     * whether it succeeded, plus a message.
     */
    public interface RelayLogoutCallback {
        void onResult(boolean succeeded, String message);
    }



    public MediaCryptoState getMediaCryptoState() {
        return relaySessionCoordinator().getMediaCryptoState();
    }



    /**
     * Lazy accessor pattern used by the helper getters: the first call builds the helper with this
     * service (and the shared runtime state where needed), and later calls return the same
     * instance.
     */
    RelaySessionCoordinator relaySessionCoordinator() {
        if (relaySessionCoordinator == null) {
            relaySessionCoordinator = new RelaySessionCoordinator(this, runtimeState);
        }
        return relaySessionCoordinator;
    }

    PTTAudioSessionController audioSessionController() {
        if (audioSessionController == null) {
            audioSessionController = new PTTAudioSessionController(this, runtimeState);
        }
        return audioSessionController;
    }

    PTTTransmissionStateController transmissionStateController() {
        if (transmissionStateController == null) {
            transmissionStateController = new PTTTransmissionStateController(this, runtimeState);
        }
        return transmissionStateController;
    }

    UserWsStateReporter userWsStateReporter() {
        if (userWsStateReporter == null) {
            userWsStateReporter = new UserWsStateReporter(this, runtimeState);
        }
        return userWsStateReporter;
    }

    VideoSessionController videoSessionController() {
        if (videoSessionController == null) {
            videoSessionController = new VideoSessionController(this, runtimeState);
        }
        return videoSessionController;
    }

    PTTServicePlatformCoordinator platformCoordinator() {
        if (platformCoordinator == null) {
            platformCoordinator = new PTTServicePlatformCoordinator(this);
        }
        return platformCoordinator;
    }

    private PTTServiceLifecycleCoordinator lifecycleCoordinator() {
        if (lifecycleCoordinator == null) {
            lifecycleCoordinator = new PTTServiceLifecycleCoordinator(this);
        }
        return lifecycleCoordinator;
    }

    /**
     * Unlike the other helpers, the channel controller is given a callbacks object wrapping the
     * service, the runtime state and TAG, not the service itself.
     */
    private PTTChannelStateController channelStateController() {
        if (channelStateController == null) {
            channelStateController = new PTTChannelStateController(new PTTServiceChannelStateCallbacks(this, runtimeState, TAG));
        }
        return channelStateController;
    }

    PTTServiceRuntimeState runtimeState() {
        return runtimeState;
    }

    /**
     * Clears only the session models held in the shared runtime state; the helper instances stay
     * alive.
     */
    void clearSessionRuntimeState() {
        runtimeState.clearSessionModels();
    }

    public void requestManualLogoutAudit(String requestId, long timeoutMs, RelayLogoutCallback callback) {
        relaySessionCoordinator().requestManualLogoutAudit(requestId, timeoutMs, callback);
    }

    void clearPendingRelayLogoutState() {
        relaySessionCoordinator().clearPendingRelayLogoutState();
    }






    /**
     * Status, dispatch-busy, headset, someone-speaking and blocked flags all live in the
     * transmission state controller, which these methods read and write.
     */
    public void updateStatus(Utilities.Status status) {
        transmissionStateController().updateStatus(status);
    }

    public Utilities.Status getCurrentStatus() {
        return transmissionStateController().getCurrentStatus();
    }

    void updateDispatchStatus(boolean isDispatchBusy) {
        transmissionStateController().updateDispatchStatus(isDispatchBusy);
    }

    boolean isDispatchBusy() {
        return transmissionStateController().isDispatchBusy();
    }

    void updateHeadSetStatus(boolean isPressed) {
        transmissionStateController().updateHeadSetStatus(isPressed);
    }

    boolean isHeadSetPressed() {
        return transmissionStateController().isHeadSetPressed();
    }

    void updateSomeoneSpeaking(int dataType, boolean isSpeaking, String name) {
        transmissionStateController().updateSomeoneSpeaking(dataType, isSpeaking, name);
    }

    boolean isSomeoneSpeaking() {
        return transmissionStateController().isSomeoneSpeaking();
    }

    void setBlockedStatus(boolean blocked) {
        transmissionStateController().setBlockedStatus(blocked);
    }

    boolean isBlocked() {
        return transmissionStateController().isBlocked();
    }

    void onVideoSessionSignal(String event, JSONObject payload) {
        videoSessionController().handleSignal(event, payload);
    }

    InetAddress resolveRelayAddress(serviceSettings settings) {
        return relaySessionCoordinator().resolveRelayAddress(settings);
    }

    /**
     * The geo routing coordinator gets the first chance to consume an action intent, and only if
     * it exists. Either way START_STICKY asks the system to recreate the service after it is
     * killed, and such a restart can deliver a null intent to this method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (geoRoutingCoordinator != null && geoRoutingCoordinator.handleServiceActionIntent(intent)) {
            return START_STICKY;
        }

        Log.d("STARTED", "SERVICE STARTED AGAIN!!!! on start command");

        return START_STICKY;

    }

    @Override
    public void onCreate() {
        // The lifecycle coordinator decides whether service creation proceeds
        if (!lifecycleCoordinator().onCreate()) {
            // Returning here skips super.onCreate, so the service is left uninitialised when the
            // coordinator refuses creation.
            return;
        }
        super.onCreate();
    }

    void updateFloatingWidgetVisibility() {
        platformCoordinator().updateFloatingWidgetVisibility();
    }

    /**
     * The auth token refresh check is scheduled, tagged "init_data", only when channel data
     * initialises successfully; a false result schedules nothing.
     */
    boolean initData() {
        boolean initialized = channelStateController().initData();
        if (initialized) {
            relaySessionCoordinator().scheduleAuthTokenRefreshCheck("init_data");
        }
        return initialized;
    }

    boolean alignUserGroupIdWithSettings(SharedPreferences prefs, int upsertGroupId, String reason) {
        return channelStateController().alignUserGroupIdWithSettings(prefs, upsertGroupId, reason);
    }

    public int getMainChannelId() {
        return channelStateController().getMainChannelId();
    }

    public int getActiveChannelId() {
        return channelStateController().getActiveChannelId();
    }

    boolean resolveDispatchOnlyForSettings(serviceSettings settings, int activeGroupId) {
        return channelStateController().resolveDispatchOnlyForSettings(settings, activeGroupId);
    }

    /**
     * Combines the current settings with the active channel. For example, settings that mark group
     * 7 as dispatch-only make this return true while 7 is the active channel.
     */
    public boolean isDispatchOnlyForActiveChannel() {
        return resolveDispatchOnlyForSettings(runtimeState.getServiceSettings(), getActiveChannelId());
    }

    boolean isAllowedActiveChannel(int groupId) {
        return channelStateController().isAllowedActiveChannel(groupId);
    }

    int resolveBestAnyZoneGroupId() {
        return channelStateController().resolveBestAnyZoneGroupId();
    }

    int resolveInitialMainChannelId(SharedPreferences prefs) {
        return channelStateController().resolveInitialMainChannelId(prefs);
    }

    void setMainChannelId(int mainChannelId) {
        channelStateController().setMainChannelId(mainChannelId);
    }

    /**
     * Sends the change notice only inside the app through LocalBroadcastManager. It does nothing
     * while that manager has not been set.
     */
    void broadcastServiceDidChange() {
        if (localBroadcastManager == null) return;

        Intent serviceDidChangeReceiverIntent = new Intent("Olem.ptt.service.did.change");
        localBroadcastManager.sendBroadcast(serviceDidChangeReceiverIntent);
    }

    void setActiveChannelId(int activeChannelId) {
        channelStateController().setActiveChannelId(activeChannelId);
    }

    /**
     * Returns false when there is no connectivity manager. On API 23 and above it checks whether
     * the active network advertises the INTERNET capability, which does not by itself prove
     * traffic gets through. On older versions it falls back to the deprecated NetworkInfo
     * connected flag.
     */
    boolean hasActiveInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNet = cm.getActiveNetwork();
            if (activeNet == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNet);
            if (caps == null) return false;
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    void maybeRecoverRelayOnNetworkAvailable(String reason) {
        relaySessionCoordinator().maybeRecoverRelayOnNetworkAvailable(reason);
    }

    void handleTaxiStatusUpdateIntent(Intent intent) {
        userWsStateReporter().handleTaxiStatusUpdateIntent(intent);
    }

    void handleLocationUpdateIntent(Intent intent) {
        userWsStateReporter().handleLocationUpdateIntent(intent);
    }

    void refreshGeoRoutingEngineFromSettings() {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.refreshGeoRoutingEngineFromSettings();
        }
    }

    /**
     * The three geo prompt handlers below are silently ignored when no geo routing coordinator
     * exists.
     */
    public void onGeoPromptJoinRequested(int targetGroupId) {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.onGeoPromptJoinRequested(targetGroupId);
        }
    }

    public void onGeoPromptDeclineRequested(int declinedGroupId) {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.onGeoPromptDeclineRequested(declinedGroupId);
        }
    }

    public void onGeoPromptLeaveMainRequested(int returnGroupId, int mainGroupId) {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.onGeoPromptLeaveMainRequested(returnGroupId, mainGroupId);
        }
    }

    boolean isCircleGeoGroup(int groupId) {
        return channelStateController().isCircleGeoGroup(groupId);
    }

    void syncGeoPromptPresentationAfterAppVisibilityChange() {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.syncPromptPresentationAfterAppVisibilityChange();
        }
    }

    void notifyGeoRoutingLocationObserved(double latitude, double longitude,
                                          float accuracyMeters, long observedAtMs) {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.onLocationObserved(latitude, longitude, accuracyMeters, observedAtMs);
        }
    }

    private void clearGeoPrompt() {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.clearGeoPrompt();
        }
    }

    /**
     * Order of the reset: the pending geo prompt is cleared first, then queued downlink audio
     * frames are dropped, then the relay coordinator resets its media state. Frames are dropped
     * only if the audio controller already exists, so a channel change never builds it.
     */
    void resetMediaStateForActiveChannelChange(String reason) {
        clearGeoPrompt();

        if (audioSessionController != null) {
            audioSessionController.clearPendingDownlinkFrames(reason);
        }

        relaySessionCoordinator().resetMediaStateForActiveChannelChange(reason);
    }

    /**
     * Returns true when the WebSocket base URL, the service URL or the UDP port differ. For
     * example, identical URLs with ports 5000 and 5001 give true. The incoming URLs must be
     * non-null because equals is called on them.
     */
    boolean shouldRestartForRelaySettingsChange(serviceSettings currentSettings, serviceSettings incomingSettings) {
        boolean sameWsUrl = incomingSettings.getWsBaseUrl().equals(currentSettings.getWsBaseUrl());
        boolean sameServiceUrl = incomingSettings.getServiceURL().equals(currentSettings.getServiceURL());
        boolean sameUdpPort = incomingSettings.getUdp_port() == currentSettings.getUdp_port();
        return !(sameWsUrl && sameServiceUrl && sameUdpPort);
    }

    /**
     * Returns true if any codec parameter differs, such as a sample rate of 16000 against 48000,
     * or a change in Opus bitrate, complexity, VBR, DTX, in-band FEC or expected packet loss.
     */
    boolean shouldRestartForAudioSettingsChange(serviceSettings currentSettings, serviceSettings incomingSettings) {
        return incomingSettings.getSampleRate() != currentSettings.getSampleRate()
                || incomingSettings.getFrameSize() != currentSettings.getFrameSize()
                || incomingSettings.getOpusBitrateBps() != currentSettings.getOpusBitrateBps()
                || incomingSettings.getOpusComplexity() != currentSettings.getOpusComplexity()
                || incomingSettings.getOpusVbr() != currentSettings.getOpusVbr()
                || incomingSettings.getOpusDtx() != currentSettings.getOpusDtx()
                || incomingSettings.getOpusInbandFec() != currentSettings.getOpusInbandFec()
                || incomingSettings.getOpusPacketLossPercent() != currentSettings.getOpusPacketLossPercent();
    }





    /**
     * Fetching the Bluetooth route coordinator also builds the platform coordinator if it does not
     * exist yet.
     */
    public void initAudioPlayer() {
        audioSessionController().initAudioPlayer(platformCoordinator().bluetoothAudioRouteCoordinator());
    }

    /**
     * Shows the base foreground notification through the audio controller, creating that
     * controller if needed.
     */
    public void putIcon()
    {
        audioSessionController().showBaseForegroundNotification();
    }

    void sendStatusRequestBroadcast() {
        relaySessionCoordinator().sendStatusRequestBroadcast();
    }

    void restartRelaySocketsAfterSessionRefresh() {
        lifecycleCoordinator().restartRelaySocketsAfterSessionRefresh();
    }

    void handleLocalSessionInvalid(String source) {
        relaySessionCoordinator().handleLocalSessionInvalid(source);
    }

    private void changeFloatingImage() {
        platformCoordinator().changeFloatingImage();
    }

    PTTFloatingWidgetStateResolver.Snapshot buildFloatingWidgetSnapshot() {
        return transmissionStateController().buildFloatingWidgetSnapshot();
    }

    void makeToast(String content){
        platformCoordinator().makeToast(content);
    }

    boolean isBluetoothHeadsetConnected() {
        return platformCoordinator().isBluetoothHeadsetConnected();
    }

    public void removeIcon()
    {
        audioSessionController().removeForegroundNotification();
    }

    /**
     * These read-only probes never create the audio controller. When it does not exist they return
     * defaults instead: null, -1 for volume, or false.
     */
    AudioManager getAudioManager() {
        return audioSessionController == null ? null : audioSessionController.getAudioManager();
    }

    int getCurrentMediaVolumeLevel() {
        return audioSessionController == null ? -1 : audioSessionController.getCurrentMediaVolumeLevel();
    }

    boolean isAudioThreadRunning() {
        return audioSessionController != null && audioSessionController.isAudioThreadRunning();
    }

    boolean isTransmittingToDispatch() {
        return audioSessionController != null && audioSessionController.isTransmittingToDispatch();
    }

    void initCueSounds() {
        audioSessionController().initCueSounds();
    }

    /**
     * Server-provided JSON arrays for the PTT, SOS and Bluetooth HFP configuration are handed
     * straight to the platform coordinator.
     */
    void applyConfiguredPttActionsFromServer(JSONArray pttAction) {
        platformCoordinator().applyConfiguredPttActionsFromServer(pttAction);
    }

    void applyConfiguredSosActionsFromServer(JSONArray sosAction) {
        platformCoordinator().applyConfiguredSosActionsFromServer(sosAction);
    }

    void applyConfiguredBluetoothHfpCompanyIdsFromServer(JSONArray bluetoothHfpCompanyIds) {
        platformCoordinator().applyConfiguredBluetoothHfpCompanyIdsFromServer(bluetoothHfpCompanyIds);
    }

    /**
     * Reloads button settings from the private "FleetControlPrefs" preferences file.
     */
    void reloadHardwareButtonSettingsFromPreferences() {
        SharedPreferences prefs = getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        platformCoordinator().loadHardwareButtonSettingsFromPreferences(prefs);
    }

    /**
     * Acts only when the platform coordinator already exists; otherwise the power-mode change is
     * not applied here.
     */
    void applyPowerModeSettingsFromPreferences() {
        if (platformCoordinator != null) {
            platformCoordinator.restartLocationManagerForPowerModeChange();
        }
    }

    /**
     * Both checks return false while no service settings are loaded.
     */
    boolean isSosEnabled() {
        serviceSettings settings = runtimeState.getServiceSettings();
        return settings != null && settings.isSosEnabled();
    }

    boolean isVideoSessionEnabled() {
        serviceSettings settings = runtimeState.getServiceSettings();
        return settings != null && settings.isVideoEnabled();
    }

    /**
     * Each failed precondition shows a toast and returns false: SOS disabled or no settings, no
     * TCP socket or no connection, missing user or a user id of zero or less, a JSON error, or a
     * failed send. The request id joins the user id and the send time, for example user 42 at
     * 123456 ms gives "sos-42-123456". The source is trimmed, and null or blank becomes
     * "hardware".
     */
    public boolean triggerSos(String triggerSource) {
        serviceSettings settings = runtimeState.getServiceSettings();
        if (settings == null || !settings.isSosEnabled()) {
            makeToast(getString(R.string.sos_not_available));
            return false;
        }

        if (TCPSocket == null || !runtimeState.isTcpConnected()) {
            makeToast(getString(R.string.sos_send_failed));
            return false;
        }

        user currentUser = runtimeState.getCurrentUser();
        if (currentUser == null || currentUser.getId() <= 0) {
            makeToast(getString(R.string.sos_send_failed));
            return false;
        }

        long sentAtUtcMs = System.currentTimeMillis();
        String requestId = "sos-" + currentUser.getId() + "-" + sentAtUtcMs;
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestId", requestId);
            payload.put("source", triggerSource != null && !triggerSource.trim().isEmpty() ? triggerSource.trim() : "hardware");
            payload.put("clientUtcMs", sentAtUtcMs);
            payload.put("mainGroupId", getMainChannelId());
            payload.put("activeGroupId", getActiveChannelId());
        } catch (JSONException e) {
            makeToast(getString(R.string.sos_send_failed));
            return false;
        }

        // Returns false and shows the failure toast when the socket reports it could not send the
        // event.
        boolean sent = TCPSocket.sendEvent("sos_start", new Object[]{payload});
        if (!sent) {
            makeToast(getString(R.string.sos_send_failed));
            return false;
        }

        makeToast(getString(R.string.sos_sent));

        // Optionally open the microphone to dispatch for a limited time
        int hotMicSeconds = settings.getSosHotMicSeconds();
        if (hotMicSeconds > 0 && canStartTransmission(true)) {
            startAudio(true);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTransmittingToDispatch()) {
                        stopAudio();
                    }
                }
            }, hotMicSeconds * 1000L);
        }
        return true;
    }

    void resetGeoRoutingChannelSwitchState() {
        if (geoRoutingCoordinator != null) {
            geoRoutingCoordinator.resetChannelSwitchState();
        }
    }

    /**
     * Unlike changeFloatingImage, this does nothing until the platform coordinator exists, so a
     * refresh never creates it.
     */
    void refreshFloatingImage(){
        if (platformCoordinator != null) {
            changeFloatingImage();
        }
    }

    public void playSound(int resourceId) {
        audioSessionController().playSound(resourceId);
    }

    public void playSound(int resourceId, Runnable onComplete) {
        audioSessionController().playSound(resourceId, onComplete);
    }



    /**
     * Returning null means the service cannot be bound; it is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shutdown work is done entirely by the lifecycle coordinator.
     */
    public void terminate() {
        lifecycleCoordinator().terminate();
    }


    @Override
    public void onDestroy() {
        // The coordinator tears down first so its cleanup runs before the base Service finishes
        // destruction.
        lifecycleCoordinator().onDestroy();
        super.onDestroy();
    }



    /**
     * With dispatchOnly set to true, the check is for a transmission that goes only to dispatch,
     * which is how the SOS hot mic uses it.
     */
    public boolean canStartTransmission(boolean dispatchOnly) {
        return transmissionStateController().canStartTransmission(dispatchOnly);
    }

    void startAudio(boolean dispatchOnly)
    {
        transmissionStateController().startAudio(dispatchOnly);
    }


    void stopAudio() {
        transmissionStateController().stopAudio();
    }

    public void refreshMediaAuthenticationStatus() {
        relaySessionCoordinator().refreshMediaAuthenticationStatus();
    }

}
