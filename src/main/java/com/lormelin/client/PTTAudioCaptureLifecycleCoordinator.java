/*
 * Manages the lifecycle of one microphone capture thread for push-to-talk. startAudio raises the
 * foreground service type for the microphone, gets the audio config and a thread from the Host,
 * sets the running flags and starts the thread. stopAudio clears the flags, releases the recorder
 * and waits briefly for the thread. The thread, the recorder and the flags are shared fields,
 * written under the object's monitor and also volatile. The callbacks that take a Thread act only
 * if that thread is the current audioThread, so reports from a replaced thread are ignored.
 */
package com.lormelin.client;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.util.Log;

import com.lormelin.client.model.user;

final class PTTAudioCaptureLifecycleCoordinator {

    /**
     * Supplies what startAudio needs: the audio config (null aborts the start), the AudioManager
     * and the capture thread, which startAudio starts itself.
     */
    interface Host {
        PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig();

        AudioManager getAudioManager();

        Thread createAudioCaptureThread(boolean dispatchPtt);
    }

    /**
     * How long stopAudio waits for the capture thread before handing the join to a background
     * helper.
     */
    private static final long STOP_AUDIO_DRAIN_WAIT_MS = 100L;

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final ForegroundServiceNotificationController foregroundServiceNotificationController;
    private final Host host;

    private volatile AudioRecord recorder;
    private volatile Thread audioThread;
    private volatile boolean audioThreadRunning = false;
    private volatile boolean transmittingToDispatch = false;
    /**
     * -1 means no capture is active; otherwise this holds the elapsedRealtime value at start.
     * getUplinkPttStartedAtElapsedMs reads it without the lock.
     */
    private volatile long uplinkPttStartedAtElapsedMs = -1L;

    PTTAudioCaptureLifecycleCoordinator(PTT_Service service,
                                        PTTServiceRuntimeState runtimeState,
                                        ForegroundServiceNotificationController foregroundServiceNotificationController,
                                        Host host) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.foregroundServiceNotificationController = foregroundServiceNotificationController;
        this.host = host;
    }

    synchronized boolean isAudioThreadRunning() {
        return audioThreadRunning;
    }

    synchronized boolean isTransmittingToDispatch() {
        // Returns true only while the running flag is also set. stopAudio and the failure paths
        // clear both flags together.
        return transmittingToDispatch && isAudioThreadRunning();
    }

    void startAudio(boolean dispatchPtt) {
        synchronized (this) {
            user u = runtimeState.getCurrentUser();
            Log.d(service.TAG, "capture start dispatch=" + dispatchPtt
                    + " activeChannel=" + service.getActiveChannelId()
                    + " userId=" + (u == null ? -1 : u.getId())
                    + " settings=" + (runtimeState.getServiceSettings() != null));
            // Aborts before any state changes, so the flags stay false.
            if (!foregroundServiceNotificationController.elevateForegroundForMicrophone()) {
                Log.w(service.TAG, "capture start aborted: foreground microphone elevation failed");
                service.playSound(R.raw.adbuzz);
                return;
            }
            final PTTAudioCodecSupport.AudioConfigSnapshot audioConfig = host.resolveAudioConfig();
            if (audioConfig == null) {
                Log.w(service.TAG, "capture start aborted: audio config unavailable settings="
                        + (runtimeState.getServiceSettings() != null));
                // Returns the foreground service to its base type before buzzing, undoing the
                // microphone elevation done just above.
                foregroundServiceNotificationController.ensureBaseForegroundType();
                service.playSound(R.raw.adbuzz);
                service.refreshMediaAuthenticationStatus();
                return;
            }

            Log.d(service.TAG, "capture thread starting dispatch=" + dispatchPtt
                    + " sampleRate=" + audioConfig.sampleRate
                    + " frameSize=" + audioConfig.frameSize
                    + " bitrate=" + audioConfig.bitrate);

            // The flags are set before the thread starts so that shouldContinueAudioThread already
            // reads true when the new thread first checks it.
            transmittingToDispatch = dispatchPtt;
            audioThreadRunning = true;
            uplinkPttStartedAtElapsedMs = SystemClock.elapsedRealtime();
            try {
                audioThread = host.createAudioCaptureThread(dispatchPtt);
                audioThread.start();
            } catch (Exception error) {
                // A failed create or start resets the flags and the timestamp, drops the
                // foreground type back to base and plays the error sound.
                Log.e(service.TAG, "Unable to start capture thread", error);
                audioThreadRunning = false;
                transmittingToDispatch = false;
                uplinkPttStartedAtElapsedMs = -1L;
                foregroundServiceNotificationController.ensureBaseForegroundType();
                service.playSound(R.raw.adbuzz);
                service.refreshMediaAuthenticationStatus();
            }
        }
    }

    void stopAudio() {
        Log.d("GOD", "Stop audio");
        Thread currentThread;
        AudioRecord currentRecorder;
        // Takes a snapshot and clears the flags under the lock, then does the recorder stop and
        // the thread wait outside it. That lets the capture thread still enter the synchronized
        // methods it may call, such as clearRecorder or shouldContinueAudioThread. audioThread
        // itself is cleared later, in onAudioThreadFinished.
        synchronized (this) {
            currentThread = audioThread;
            currentRecorder = recorder;
            audioThreadRunning = false;
            transmittingToDispatch = false;
            uplinkPttStartedAtElapsedMs = -1L;
        }

        if (currentThread != null && currentThread.isAlive()) {
            currentThread.interrupt();
            // The recorder is stopped and released before the wait, so the 100 ms join is not
            // spent while it is still recording.
            stopAndReleaseRecorder(currentRecorder);
            if (!awaitThreadExit(currentThread, STOP_AUDIO_DRAIN_WAIT_MS)) {
                // If the thread has not ended after 100 ms, a daemon helper joins it for up to 300
                // ms more so this caller does not block. The helper's outcome is not used.
                joinThreadAsync(currentThread, "olem-audio-stop-join");
            }
        } else {
            stopAndReleaseRecorder(currentRecorder);
        }

        foregroundServiceNotificationController.ensureBaseForegroundType();
        service.updateStatus(Utilities.Status.Normal);
        service.refreshMediaAuthenticationStatus();
    }

    synchronized AudioRecord getRecorder() {
        return recorder;
    }

    synchronized void setRecorder(AudioRecord recorder) {
        this.recorder = recorder;
    }

    /**
     * Clears the field only if it still holds the given recorder, so releasing an older recorder
     * cannot null one set since.
     */
    synchronized void clearRecorder(AudioRecord expectedRecorder) {
        if (recorder == expectedRecorder) {
            recorder = null;
        }
    }

    /**
     * Read by a capture loop to decide whether to keep going; stopAudio and the failure paths make
     * it false.
     */
    synchronized boolean shouldContinueAudioThread() {
        return audioThreadRunning;
    }

    long getUplinkPttStartedAtElapsedMs() {
        return uplinkPttStartedAtElapsedMs;
    }

    /**
     * Uses MODE_IN_COMMUNICATION when Bluetooth is connected and MODE_NORMAL otherwise. A missing
     * AudioManager is skipped, and a failure is only logged.
     */
    void prepareCaptureAudioMode() {
        AudioManager audioManager = host.getAudioManager();
        if (audioManager == null) {
            return;
        }
        try {
            if (runtimeState.isBluetoothConnected()) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            Log.w("AudioManager", "Failed to prepare audio mode for capture", e);
        }
    }

    void restoreCaptureAudioMode() {
        AudioManager audioManager = host.getAudioManager();
        if (audioManager == null) {
            return;
        }
        try {
            if (runtimeState.isBluetoothConnected()) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (Exception e) {
            Log.w("AudioManager", "Failed to restore audio mode after capture", e);
        }
    }

    /**
     * Returns false without touching status if the caller is no longer the owning thread or a stop
     * has already been requested. Status and sound updates run outside the lock.
     */
    boolean onCaptureStarted(Thread currentThread, boolean dispatchPtt) {
        synchronized (this) {
            if (audioThread != currentThread || !audioThreadRunning) {
                return false;
            }
        }
        service.updateStatus(
                dispatchPtt
                        ? Utilities.Status.YouAreTalkingToDispatch
                        : Utilities.Status.YouAreTalking
        );
        service.playSound(R.raw.berep);
        return true;
    }

    void onThreadFailure(Thread currentThread) {
        synchronized (this) {
            if (audioThread != currentThread) {
                return;
            }
            // Written under the lock with the ownership check, so a capture started since keeps
            // its flags.
            audioThreadRunning = false;
            transmittingToDispatch = false;
            uplinkPttStartedAtElapsedMs = -1L;
        }

        foregroundServiceNotificationController.ensureBaseForegroundType();
        service.updateStatus(Utilities.Status.Normal);
        service.refreshMediaAuthenticationStatus();
        service.playSound(R.raw.adbuzz);
    }

    /**
     * Only the owning thread may clear audioThread and the flags. A finished thread that has since
     * been replaced returns here without restoring the audio mode or the status.
     */
    void onAudioThreadFinished(Thread finishedThread) {
        synchronized (this) {
            if (audioThread != finishedThread) {
                return;
            }
            audioThread = null;
            audioThreadRunning = false;
            transmittingToDispatch = false;
            uplinkPttStartedAtElapsedMs = -1L;
        }
        restoreCaptureAudioMode();
        Utilities.Status statusBefore = service.getCurrentStatus();
        service.updateStatus(Utilities.Status.Normal);
        // When the status was already Normal before the update, the floating image is refreshed
        // explicitly as well.
        if (statusBefore == Utilities.Status.Normal) {
            service.refreshFloatingImage();
        }
        service.refreshMediaAuthenticationStatus();
    }

    private synchronized void resetCaptureAfterStartFailureLocked() {
        audioThreadRunning = false;
        transmittingToDispatch = false;
        uplinkPttStartedAtElapsedMs = -1L;
        foregroundServiceNotificationController.ensureBaseForegroundType();
        service.updateStatus(Utilities.Status.Normal);
        service.refreshMediaAuthenticationStatus();
        service.playSound(R.raw.adbuzz);
    }

    /**
     * stop and release are in separate try blocks, so release still runs if stop throws. Both
     * exceptions are ignored.
     */
    private void stopAndReleaseRecorder(AudioRecord currentRecorder) {
        if (currentRecorder == null) {
            return;
        }
        try {
            currentRecorder.stop();
        } catch (Exception ignored) {
        }
        try {
            currentRecorder.release();
        } catch (Exception ignored) {
        }
        clearRecorder(currentRecorder);
    }

    private boolean awaitThreadExit(Thread thread, long maxWaitMs) {
        // A null thread, or the calling thread itself, counts as already exited, so a thread never
        // waits on its own exit.
        if (thread == null || Thread.currentThread() == thread) {
            return true;
        }
        try {
            thread.join(Math.max(0L, maxWaitMs));
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag on the caller after an interrupted join.
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    private void joinThreadAsync(final Thread thread, String name) {
        // Returns at once for a null thread, or when the thread to join is the calling thread.
        if (thread == null || Thread.currentThread() == thread) {
            return;
        }
        Thread helper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    thread.join(300L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        }, name);
        helper.setDaemon(true);
        helper.start();
    }
}
