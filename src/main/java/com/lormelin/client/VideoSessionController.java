/*
 * Tracks a dispatcher's video session from relay signals and turns it into service state. A
 * request, when video is enabled, stops any running audio, marks the session active under the
 * dispatcher's name, raises the foreground type and tells listeners. An end signal or teardown
 * undoes the state and the foreground type. Both entry points hold the object's lock, so a
 * request, an end and the lazy creation of the foreground controller never interleave.
 */
package com.lormelin.client;

import android.util.Log;

import com.lormelin.client.model.dispatchersList;

import org.json.JSONObject;

/**
 * Follows the video session a dispatcher opens over the relay. The app carries no video media:
 * an active session blocks talk, shows the banner and keeps the service's foreground type at
 * camera and microphone until the session ends.
 */
final class VideoSessionController {
    private static final String TAG = "VideoSession";

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    /**
     * Created on first use by foregroundController() and only reached from the synchronized entry
     * points.
     */
    private ForegroundServiceNotificationController foregroundController;

    VideoSessionController(PTT_Service service, PTTServiceRuntimeState runtimeState) {
        this.service = service;
        this.runtimeState = runtimeState;
    }

    synchronized void handleSignal(String event, JSONObject payload) {
        switch (event) {
            case "videoSessionRequest":
                if (!service.isVideoSessionEnabled()) {
                    Log.d(TAG, "video session request ignored: video is not enabled");
                    return;
                }
                // A transmission already under way is cut off before the session is marked active.
                if (service.isAudioThreadRunning()) {
                    service.stopAudio();
                }
                // A repeat request while active sets the flag again, possibly with a new name, and
                // raises the foreground type again.
                runtimeState.setVideoSessionActive(true, dispatcherName(payload));
                foregroundController().elevateForegroundForCameraMicrophone();
                publishChange();
                break;
            case "videoSessionEnded":
                endSession();
                break;
            default:
                // Answer, ICE candidates and control messages feed a media engine the app does not have.
                Log.d(TAG, "video signal " + event + " " + payload);
                break;
        }
    }

    synchronized void teardown() {
        endSession();
    }

    private void endSession() {
        // Ending is idempotent: a second end signal, or a teardown after the session has ended,
        // neither lowers the foreground type again nor rebroadcasts.
        if (!runtimeState.isVideoSessionActive()) {
            return;
        }
        runtimeState.setVideoSessionActive(false, "");
        foregroundController().ensureBaseForegroundType();
        publishChange();
    }

    private String dispatcherName(JSONObject payload) {
        // Example: {"dispatcherName":"  ","dispatcherId":3} trims to "", so the name is looked up
        // for id 3; with no list loaded or no dispatcherId key, the name stays "".
        String name = payload == null ? "" : payload.optString("dispatcherName", "").trim();
        if (name.isEmpty() && payload != null && payload.has("dispatcherId")) {
            dispatchersList dispatchers = runtimeState.getDispatcherList();
            if (dispatchers != null) {
                name = dispatchers.getNameWithID(payload.optInt("dispatcherId"));
            }
        }
        return name;
    }

    private ForegroundServiceNotificationController foregroundController() {
        if (foregroundController == null) {
            foregroundController = new PTTForegroundServiceNotificationController(service);
        }
        return foregroundController;
    }

    private void publishChange() {
        service.broadcastServiceDidChange();
        service.refreshFloatingImage();
    }
}
