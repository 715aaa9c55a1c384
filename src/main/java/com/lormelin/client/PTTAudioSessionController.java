/*
 * Fronts the push-to-talk service's audio for its callers by handing work to three helpers.
 * Capture start and stop and the capture thread's callbacks go to a capture lifecycle coordinator.
 * Codec, track and audio-manager work goes to a codec/playback controller, and received voice
 * frames go to a downlink playback coordinator. The helpers are wired in the constructor through
 * small host callbacks that point back into this object: the capture coordinator asks it for the
 * audio config and a new capture thread, and the codec controller asks it to clear queued downlink
 * frames. Downlink playback reaches decryption, decoding and output through the inner
 * DownlinkPlaybackRuntime. Many entry points synchronize on this instance, but frame reception,
 * stopAudio and the capture-thread callbacks do not.
 */
package com.lormelin.client;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.MediaCryptoState;
import com.lormelin.client.PTTServiceHelpers.PTTAudioCueController;
import com.lormelin.client.PTTServiceHelpers.PTTAudioDownlinkPlaybackCoordinator;
import com.lormelin.client.PTTServiceHelpers.PTTAudioPlaybackOutput;
import com.lormelin.client.PTTServiceHelpers.PTTBluetoothAudioRouteCoordinator;
import com.lormelin.client.model.serviceSettings;

import java.util.Arrays;

/**
 * Coordinates the client audio state machine behind PTT_Service.
 *
 * Capture lifecycle, codec/playback and downlink playback are delegated to
 * dedicated helper components.
 */
public final class PTTAudioSessionController {

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final PTTAudioDownlinkPlaybackCoordinator downlinkPlaybackCoordinator;
    private final PTTAudioCodecPlaybackController codecPlaybackController;
    private final PTTAudioCaptureLifecycleCoordinator captureLifecycleCoordinator;
    private final ForegroundServiceNotificationController foregroundServiceNotificationController;
    /**
     * Created lazily under this object's monitor by initCueSounds; null means cue sounds have not
     * been set up yet.
     */
    private volatile PTTAudioCueController audioCueController;
    /**
     * Volatile so the capture host can read it without taking this object's monitor; its setter
     * substitutes DEFAULT for null, so it is never null.
     */
    private volatile AudioRecordFactory audioRecordFactory =
            AudioRecordFactory.DEFAULT;
    private volatile AudioCaptureThreadFactory audioCaptureThreadFactory =
            AudioCaptureThreadFactory.DEFAULT;

    /**
     * The downlink coordinator is assigned before the codec controller is built, so a clear
     * request from the codec host finds it set.
     */
    PTTAudioSessionController(PTT_Service service,
                              PTTServiceRuntimeState runtimeState,
                              ForegroundServiceNotificationController foregroundServiceNotificationController) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.foregroundServiceNotificationController = foregroundServiceNotificationController;
        this.downlinkPlaybackCoordinator = new PTTAudioDownlinkPlaybackCoordinator(
                new DownlinkPlaybackRuntime());
        this.codecPlaybackController = new PTTAudioCodecPlaybackController(
                service,
                runtimeState,
                new PTTAudioCodecPlaybackController.Host() {
                    @Override
                    public void clearPendingDownlinkFrames(String reason) {
                        PTTAudioSessionController.this.clearPendingDownlinkFrames(reason);
                    }
                },
                PTTAudioCodecSupport.nativeCodecHandleFactory());
        this.captureLifecycleCoordinator = new PTTAudioCaptureLifecycleCoordinator(
                service,
                runtimeState,
                foregroundServiceNotificationController,
                new PTTAudioCaptureLifecycleCoordinator.Host() {
                    @Override
                    public PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig() {
                        return PTTAudioSessionController.this.resolveAudioConfig();
                    }

                    @Override
                    public Thread createAudioCaptureThread(boolean dispatch) {
                        return audioCaptureThreadFactory.create(
                                PTTAudioSessionController.this,
                                dispatch);
                    }

                    @Override
                    public AudioManager getAudioManager() {
                        return PTTAudioSessionController.this.getAudioManager();
                    }
                });
    }

    /**
     * Builds its own notification controller for the service and takes the runtime state from the
     * service.
     */
    PTTAudioSessionController(PTT_Service service) {
        this(service, service.runtimeState(), new PTTForegroundServiceNotificationController(service));
    }

    PTTAudioSessionController(PTT_Service service, PTTServiceRuntimeState runtimeState) {
        this(service, runtimeState, new PTTForegroundServiceNotificationController(service));
    }

    synchronized void initAudioPlayer(PTTBluetoothAudioRouteCoordinator bluetoothAudioRouteCoordinator) {
        codecPlaybackController.initAudioPlayer(bluetoothAudioRouteCoordinator);
    }

    /**
     * The controller is created once, but initCueSounds on it runs on every call.
     */
    synchronized void initCueSounds() {
        if (audioCueController == null) {
            audioCueController = new PTTAudioCueController(service);
        }
        audioCueController.initCueSounds();
    }

    /**
     * Keeps the controller reference, so a later playSound goes straight to that controller rather
     * than through initCueSounds.
     */
    synchronized void releaseCueSounds() {
        if (audioCueController != null) {
            audioCueController.releaseCueSounds();
        }
    }

    void playSound(int soundId) {
        playSound(soundId, null);
    }

    /**
     * The controller is fetched, and created if needed, under the monitor, but playback runs
     * outside it, so other synchronized methods are not blocked while a cue plays. If no
     * controller is available, onFinished still runs synchronously on the caller's thread.
     */
    void playSound(int soundId, Runnable onFinished) {
        PTTAudioCueController controller;
        synchronized (this) {
            if (audioCueController == null) {
                initCueSounds();
            }
            controller = audioCueController;
        }

        if (controller == null) {
            if (onFinished != null) {
                onFinished.run();
            }
            return;
        }

        controller.playSound(soundId, onFinished);
    }

    synchronized void showBaseForegroundNotification() {
        foregroundServiceNotificationController.ensureBaseForegroundType();
    }

    synchronized void removeForegroundNotification() {
        foregroundServiceNotificationController.removeForegroundNotification();
    }

    /**
     * Downlink playback is shut down before the codec controller is torn down, because the
     * playback runtime decodes and writes frames through that controller. Capture is stopped in
     * between, and cue sounds are released last.
     */
    synchronized void teardown() {
        downlinkPlaybackCoordinator.shutdown("teardown");
        stopAudio();
        codecPlaybackController.teardown();
        releaseCueSounds();
    }

    synchronized void createTrack() {
        codecPlaybackController.createTrack();
    }

    synchronized void createBluetoothTrack() {
        codecPlaybackController.createBluetoothTrack();
    }

    synchronized boolean isAudioThreadRunning() {
        return captureLifecycleCoordinator.isAudioThreadRunning();
    }

    synchronized boolean isTransmittingToDispatch() {
        return captureLifecycleCoordinator.isTransmittingToDispatch();
    }

    synchronized AudioManager getAudioManager() {
        return codecPlaybackController.getAudioManager();
    }

    int getCurrentMediaVolumeLevel() {
        return codecPlaybackController.getCurrentMediaVolumeLevel();
    }

    /**
     * Not synchronized, so frames can be queued while other threads hold the monitor. Null or
     * empty payloads are dropped, as is any frame that arrives with no active channel. For
     * example, a 3-byte frame received while getActiveChannelId returns 0 is only logged. A kept
     * frame is copied, so the caller may reuse its array. A null role becomes "user", and the
     * channel id read here travels with the frame.
     */
    void onDataReceived(byte[] data, int senderUserId, String senderRole) {
        if (data == null || data.length == 0) {
            Log.d(service.TAG, "onDataReceived empty payload");
            return;
        }

        int groupId = service.getActiveChannelId();
        if (groupId <= 0) {
            Log.d(service.TAG, "onDataReceived dropped: invalid groupId");
            return;
        }

        Log.d(service.TAG, "onDataReceived bytes=" + data.length);
        downlinkPlaybackCoordinator.enqueueFrame(
                Arrays.copyOf(data, data.length),
                senderUserId,
                senderRole != null ? senderRole : "user",
                groupId);
    }

    synchronized void startAudio(boolean dispatch) {
        captureLifecycleCoordinator.startAudio(dispatch);
    }

    /**
     * Not synchronized; teardown calls it while holding the monitor, and the downlink runtime
     * calls it from the playback side.
     */
    void stopAudio() {
        captureLifecycleCoordinator.stopAudio();
    }

    public serviceSettings getServiceSettings() { return runtimeState.getServiceSettings(); }

    public Context getApplicationContext() { return service.getApplicationContext(); }

    public synchronized AudioRecord getRecorder() {
        return captureLifecycleCoordinator.getRecorder();
    }

    public synchronized void setRecorder(AudioRecord recorder) {
        captureLifecycleCoordinator.setRecorder(recorder);
    }

    public synchronized void clearRecorder(AudioRecord recorder) {
        captureLifecycleCoordinator.clearRecorder(recorder);
    }

    public synchronized boolean shouldContinueAudioThread() {
        return captureLifecycleCoordinator.shouldContinueAudioThread();
    }

    public long getUplinkPttStartedAtElapsedMs() {
        return captureLifecycleCoordinator.getUplinkPttStartedAtElapsedMs();
    }

    public synchronized PTTAudioCodecSupport.UplinkEncoderHandle getUplinkEncoder() {
        return codecPlaybackController.getUplinkEncoder();
    }

    synchronized PTTAudioCodecSupport.DownlinkDecoderHandle getDownlinkDecoder() {
        return codecPlaybackController.getDownlinkDecoder();
    }

    public synchronized AudioRecordFactory getAudioRecordFactory() {
        return audioRecordFactory;
    }

    /**
     * Null restores the default factory instead of leaving the field unset.
     */
    public synchronized void setAudioRecordFactory(AudioRecordFactory audioRecordFactory) {
        this.audioRecordFactory = audioRecordFactory != null
                ? audioRecordFactory
                : AudioRecordFactory.DEFAULT;
    }

    public synchronized AudioCaptureThreadFactory getAudioCaptureThreadFactory() {
        return audioCaptureThreadFactory;
    }

    /**
     * As with the record factory, null falls back to DEFAULT.
     */
    public synchronized void setAudioCaptureThreadFactory(AudioCaptureThreadFactory audioCaptureThreadFactory) {
        this.audioCaptureThreadFactory = audioCaptureThreadFactory != null
                ? audioCaptureThreadFactory
                : AudioCaptureThreadFactory.DEFAULT;
    }

    synchronized void setCodecHandleFactoryForTests(PTTAudioCodecSupport.CodecHandleFactory codecHandleFactory) {
        codecPlaybackController.setCodecHandleFactoryForTests(codecHandleFactory);
    }

    public synchronized void setAudioManagerForTests(AudioManager audioManager) {
        codecPlaybackController.setAudioManagerForTests(audioManager);
    }

    synchronized void setPlaybackOutputForTests(PTTAudioPlaybackOutput playbackOutput) {
        codecPlaybackController.setPlaybackOutputForTests(playbackOutput);
    }

    /**
     * Reached from the codec controller's host callback as well as from inside this class.
     */
    void clearPendingDownlinkFrames(String reason) {
        downlinkPlaybackCoordinator.clearPendingFrames(reason);
    }

    public int getActiveChannelId() {
        return service.getActiveChannelId();
    }

    public int getCurrentUserId() {
        // Returns -1 when runtime state holds no current user.
        return runtimeState.getCurrentUser() == null ? -1 : runtimeState.getCurrentUser().getId();
    }

    public UDPSocketManager getUdpSocketManager() {
        return service.UDPSocket;
    }

    public MediaCryptoState getMediaCryptoState() {
        return service.getMediaCryptoState();
    }

    public void prepareCaptureAudioMode() {
        captureLifecycleCoordinator.prepareCaptureAudioMode();
    }

    public void restoreCaptureAudioMode() {
        captureLifecycleCoordinator.restoreCaptureAudioMode();
    }

    /**
     * The capture-thread callbacks are not synchronized here, so the capture thread can report
     * start, failure and finish without waiting on this object's monitor.
     */
    public boolean onCaptureStarted(Thread expectedThread, boolean dispatch) {
        return captureLifecycleCoordinator.onCaptureStarted(expectedThread, dispatch);
    }

    public void onThreadFailure(Thread failedThread) {
        captureLifecycleCoordinator.onThreadFailure(failedThread);
    }

    public void onAudioThreadFinished(Thread expectedThread) {
        captureLifecycleCoordinator.onAudioThreadFinished(expectedThread);
    }

    public synchronized PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig() {
        return codecPlaybackController.resolveAudioConfig();
    }

    void setDownlinkPlaybackHooksForTests(PTTAudioDownlinkPlaybackCoordinator.DownlinkPlaybackHooks hooks) {
        downlinkPlaybackCoordinator.setPlaybackHooksForTests(hooks);
    }

    int getPendingDownlinkFrameCountForTests() {
        return downlinkPlaybackCoordinator.getPendingFrameCountForTests();
    }

    boolean awaitDownlinkPlaybackIdleForTests(long timeoutMs) throws InterruptedException {
        return downlinkPlaybackCoordinator.awaitIdleForTests(timeoutMs);
    }

    /**
     * Gives the downlink coordinator access to the service's tag, channel, capture state, cues,
     * decryption, decoding and output, without handing it the service or the codec controller.
     */
    private final class DownlinkPlaybackRuntime
            implements PTTAudioDownlinkPlaybackCoordinator.PlaybackRuntime {
        @Override public String getLogTag() { return service.TAG; }
        @Override public int getActiveChannelId() { return service.getActiveChannelId(); }
        @Override public boolean isAudioThreadRunning() { return PTTAudioSessionController.this.isAudioThreadRunning(); }
        @Override public void stopAudio() { PTTAudioSessionController.this.stopAudio(); }

        /**
         * Goes through playSound, so cue sounds are initialized on demand if they were not set up
         * yet.
         */
        @Override
        public void playInterruptedCue() {
            PTTAudioSessionController.this.playSound(R.raw.adbuzz);
        }

        @Override
        public byte[] decryptDownlink(int activeChannelId, byte[] payload) {
            return service.getMediaCryptoState().decryptDownlink(activeChannelId, payload);
        }

        /**
         * Takes the decoder and the audio config through separate synchronized getters on each
         * call. If either is null, it reports UNAVAILABLE instead of decoding. Otherwise it
         * decodes the frame with the config's frameSizeConstant.
         */
        @Override
        public PTTAudioDownlinkPlaybackCoordinator.DecodeResult decodeDownlink(byte[] opusFrame) {
            PTTAudioCodecSupport.DownlinkDecoderHandle decoder = PTTAudioSessionController.this.getDownlinkDecoder();
            PTTAudioCodecSupport.AudioConfigSnapshot audioConfig = PTTAudioSessionController.this.resolveAudioConfig();
            if (decoder == null || audioConfig == null) {
                return PTTAudioDownlinkPlaybackCoordinator.DecodeResult.UNAVAILABLE;
            }
            return PTTAudioDownlinkPlaybackCoordinator.DecodeResult.available(
                    decoder.decode(opusFrame, audioConfig.frameSizeConstant, 0));
        }

        /**
         * Writes straight to the codec controller without taking this object's monitor.
         */
        @Override
        public boolean writeDecodedFrame(byte[] decoded) {
            return codecPlaybackController.writeDecodedFrame(decoded);
        }
    }
}
