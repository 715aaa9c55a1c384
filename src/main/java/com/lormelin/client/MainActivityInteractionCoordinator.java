/*
 * Turns touches on the talk, dispatch and SOS buttons, and hardware key events, into actions on
 * the running service. Talk and dispatch presses go through actionDown and actionUp. These check
 * the service, keep a press flag for each button, and send "Olem.KeyDown" and "Olem.KeyUp" intents
 * through the host's LocalBroadcastManager. The SOS button runs a countdown on a main-looper
 * Handler and calls triggerSos on the service when the countdown reaches zero. Connection and
 * speaker state, and receiver registration, come from a MainActivityServiceEventCoordinator built
 * from the same host, but getCurrentStatus lets the local press flags take priority.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Owns the interaction layer for Main Activity: broadcast handling, touch input, SOS hold flow,
 * and hardware key dispatch.
 */
final class MainActivityInteractionCoordinator {

    /**
     * Number of one-second ticks the SOS button must be held, and the first number shown in the
     * countdown text.
     */
    private static final int SOS_HOLD_SECONDS = 5;

    /**
     * getRunningService may return null, and every caller in this class checks for that before
     * using the service.
     */
    interface Host extends MainActivityServiceEventCoordinator.Host {
        PTT_Service getRunningService();
    }

    /**
     * Puts the SOS drawable above the button text. resetSosButtonVisual also calls this to restore
     * the idle look after a hold.
     */
    static void applySosIdleIcon(Button button) {
        Drawable sosIcon = AppCompatResources.getDrawable(button.getContext(), R.drawable.ic_sos_alert);
        button.setCompoundDrawablesWithIntrinsicBounds(null, sosIcon, null, null);
    }

    private final Host host;
    private final MainActivityServiceEventCoordinator serviceEventCoordinator;
    /**
     * Wall-clock milliseconds stored as doubles, used only to log the gap between handleKeyDown
     * and handleKeyUp.
     */
    private double startPressTime = 0;
    private double endPressTime = 0;
    /**
     * Set by actionDown only after the service allowed a talk start, and cleared by actionUp.
     * While set, a second down on the same button is ignored and getCurrentStatus reports the user
     * as talking.
     */
    private boolean pttTouchPressActive = false;
    private boolean dispatchTouchPressActive = false;

    /**
     * Bound to the main looper, so countdown and reset runnables run on the UI thread, where they
     * change the button views.
     */
    private final Handler sosHoldHandler = new Handler(Looper.getMainLooper());
    /**
     * sosHoldActive is true while the countdown runs. sosHoldTriggered is true from completion
     * until the visual is reset, so a release after triggering restores the idle look instead of
     * showing the cancelled text.
     */
    private boolean sosHoldActive = false;
    private boolean sosHoldTriggered = false;
    private int sosCountdownRemaining = SOS_HOLD_SECONDS;
    private Button activeSosButton;
    /**
     * Kept so cancelSosHoldWithoutMessage and completeSosHold can remove pending callbacks from
     * the handler.
     */
    private Runnable sosCountdownRunnable;
    private Runnable sosResetRunnable;

    MainActivityInteractionCoordinator(Host host) {
        this.host = host;
        this.serviceEventCoordinator = new MainActivityServiceEventCoordinator(host);
    }

    void applyDerivedState(MainActivityScreenStateCoordinator.Snapshot snapshot) {
        serviceEventCoordinator.applyDerivedState(snapshot);
    }

    MainActivityScreenStateCoordinator.UiState buildUiState() {
        return serviceEventCoordinator.buildUiState();
    }

    void registerBroadcastReceiver() {
        serviceEventCoordinator.registerBroadcastReceiver();
    }

    void unregisterBroadcastReceiver() {
        serviceEventCoordinator.unregisterBroadcastReceiver();
    }

    void bindTouchListeners(Button pttButton, Button dispatchButton, Button sosButton) {
        View.OnTouchListener keyListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both buttons share this listener, so any view other than the PTT button is
                // treated as the dispatch button.
                boolean isPtt = (v == pttButton);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);
                        return actionDown(isPtt);
                    case MotionEvent.ACTION_UP:
                        v.setPressed(false);
                        return actionUp(isPtt);
                    // A cancelled gesture still goes through the release path, so a started
                    // transmission is keyed up. The result of actionUp is ignored and the event is
                    // consumed.
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        actionUp(isPtt);
                        return true;
                }
                return true;
            }
        };
        pttButton.setOnTouchListener(keyListener);
        dispatchButton.setOnTouchListener(keyListener);

        sosButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A disabled button consumes the down without starting a hold. The
                        // following up still calls finishOrCancelSosHold, which only clears
                        // pending callbacks when no hold was running.
                        if (!v.isEnabled()) {
                            return true;
                        }
                        v.setPressed(true);
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        startSosHold((Button) v);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        finishOrCancelSosHold();
                        return true;
                }
                return true;
            }
        });
    }

    /**
     * The cancel runs first, so an earlier tick chain or a pending cancelled-text reset is removed
     * before the counter restarts. Without it, two chains could decrement the same counter.
     */
    void startSosHold(Button sosButton) {
        cancelSosHoldWithoutMessage();

        activeSosButton = sosButton;
        sosHoldActive = true;
        sosHoldTriggered = false;
        sosCountdownRemaining = SOS_HOLD_SECONDS;

        sosButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        sosButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sosButton.setBackgroundResource(R.drawable.bg_sos_pressed);
        updateSosCountdownText();
        scheduleNextSosCountdownTick();
    }

    /**
     * Called on release, with three outcomes. After a trigger it resets at once. During a
     * countdown it shows the cancelled text for 700 ms and then returns to idle. Otherwise it only
     * clears pending callbacks.
     */
    void finishOrCancelSosHold() {
        if (sosHoldTriggered) {
            resetSosButtonVisual();
            return;
        }

        boolean wasActive = sosHoldActive;
        cancelSosHoldWithoutMessage();
        if (wasActive && activeSosButton != null) {
            Button button = activeSosButton;
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            button.setText(R.string.sos_hold_cancelled);
            // The runnable clears its own field before resetting, so a later cancel does not try
            // to remove a callback that has already run.
            sosResetRunnable = new Runnable() {
                @Override
                public void run() {
                    sosResetRunnable = null;
                    resetSosButtonVisual();
                }
            };
            sosHoldHandler.postDelayed(sosResetRunnable, 700);
        }
    }

    /**
     * Each tick schedules the next, one second apart. Trace: the text starts at 5, shows 4 after
     * one second and 1 after four, and after five seconds the counter reaches 0 and
     * completeSosHold runs. The guard stops a tick that was already queued when the hold ended.
     */
    private void scheduleNextSosCountdownTick() {
        sosCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (!sosHoldActive || sosHoldTriggered) {
                    return;
                }
                sosCountdownRemaining--;
                if (sosCountdownRemaining <= 0) {
                    completeSosHold();
                    return;
                }
                updateSosCountdownText();
                scheduleNextSosCountdownTick();
            }
        };
        sosHoldHandler.postDelayed(sosCountdownRunnable, 1000);
    }

    /**
     * The flags switch before the service is contacted, so a release during the call is not
     * treated as a cancel. With no service, or when triggerSos returns false, the button returns
     * to idle. On success the live text stays until the finger lifts.
     */
    private void completeSosHold() {
        sosHoldActive = false;
        sosHoldTriggered = true;
        if (sosCountdownRunnable != null) {
            sosHoldHandler.removeCallbacks(sosCountdownRunnable);
            sosCountdownRunnable = null;
        }

        PTT_Service service = host.getRunningService();
        if (service == null) {
            // hostContext prefers the button's context, falls back to the service, and throws if
            // both are null.
            Toast.makeText(hostContext(activeSosButton), R.string.sos_send_failed, Toast.LENGTH_SHORT).show();
            resetSosButtonVisual();
            return;
        }

        boolean sent = service.triggerSos("software");
        host.refreshUiFromServiceChange();
        if (!sent) {
            resetSosButtonVisual();
            return;
        }

        if (activeSosButton != null) {
            activeSosButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            activeSosButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            activeSosButton.setText(R.string.sos_live);
            activeSosButton.setBackgroundResource(R.drawable.bg_sos_pressed);
        }
    }

    /**
     * Clears both flags and both pending callbacks but leaves the button looks alone, so each
     * caller chooses what to show next.
     */
    private void cancelSosHoldWithoutMessage() {
        sosHoldActive = false;
        sosHoldTriggered = false;
        if (sosCountdownRunnable != null) {
            sosHoldHandler.removeCallbacks(sosCountdownRunnable);
            sosCountdownRunnable = null;
        }
        if (sosResetRunnable != null) {
            sosHoldHandler.removeCallbacks(sosResetRunnable);
            sosResetRunnable = null;
        }
    }

    private void updateSosCountdownText() {
        if (activeSosButton == null) {
            return;
        }
        activeSosButton.setText(activeSosButton.getContext().getString(
                R.string.sos_countdown, sosCountdownRemaining));
    }

    /**
     * Also clears sosHoldTriggered. The background follows the button's current enabled state.
     */
    private void resetSosButtonVisual() {
        if (activeSosButton == null) {
            return;
        }
        sosHoldTriggered = false;
        applySosIdleIcon(activeSosButton);
        activeSosButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        activeSosButton.setText(R.string.sos);
        activeSosButton.setBackgroundResource(activeSosButton.isEnabled()
                ? R.drawable.bg_sos_idle
                : R.drawable.bg_sos_disabled);
    }

    private Context hostContext(View fallbackView) {
        if (fallbackView != null) {
            return fallbackView.getContext();
        }
        PTT_Service service = host.getRunningService();
        if (service != null) {
            return service;
        }
        throw new IllegalStateException("SOS context unavailable");
    }

    /**
     * The logged duration is measured from the last handleKeyDown that found a running service.
     * Without a service it returns false, so the key is not consumed here.
     */
    boolean handleKeyUp(int keyCode, KeyEvent event) {
        endPressTime = System.currentTimeMillis();
        Log.d("PTTTIME", "time = " + (endPressTime - startPressTime));
        PTT_Service service = host.getRunningService();
        if (service != null) {
            return service.platformCoordinator().handleHardwareKeyEvent(event);
        }
        return false;
    }

    /**
     * When the service is running, volume keys are always consumed here. Other keys are consumed
     * only if the platform coordinator handles them. Without a service it returns false and sets
     * no start time.
     */
    boolean handleKeyDown(int keyCode, KeyEvent event) {
        PTT_Service service = host.getRunningService();
        if (service == null) {
            return false;
        }

        startPressTime = System.currentTimeMillis();
        Log.d("PTTT", "code = " + keyCode + "event = " + event);

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustMediaVolume(service.getAudioManager(), AudioManager.ADJUST_RAISE);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustMediaVolume(service.getAudioManager(), AudioManager.ADJUST_LOWER);
            return true;
        }

        if (service.platformCoordinator().handleHardwareKeyEvent(event)) {
            return true;
        }

        return false;
    }

    /**
     * The host refreshes from the service first, so the permission check and dispatch-only mode
     * use current values. The dispatch button always targets dispatch, and the PTT button does so
     * in dispatch-only mode. A denied press plays a buzz but still consumes the touch.
     */
    boolean actionDown(boolean isPtt) {
        refreshInteractionStateFromService();

        boolean ptt = isPtt;
        if (ptt ? pttTouchPressActive : dispatchTouchPressActive) {
            return true;
        }

        boolean dispatchOnly = !ptt || isDispatchOnlyMode();
        if (!canStartTalkFromUi(dispatchOnly)) {
            playDeniedPressBuzz();
            return true;
        }

        Intent keydownIntent = new Intent("Olem.KeyDown");
        // The boolean tells receivers whether the talk is aimed at dispatch.
        keydownIntent.putExtra("EXTRA", dispatchOnly);
        if (ptt) {
            // The flag is set and the screen rendered before the broadcast, so getCurrentStatus
            // already reports talking while receivers react.
            pttTouchPressActive = true;
        } else {
            dispatchTouchPressActive = true;
        }
        host.renderMainScreen();
        sendLocalBroadcast(keydownIntent);
        return true;
    }

    /**
     * The flag is cleared first, and its old value decides the release. Returns false only when a
     * KeyUp broadcast was sent, and true on every other path.
     */
    boolean actionUp(boolean isPtt) {
        boolean keyActive = false;
        boolean ptt = isPtt;
        boolean dispatchOnly = !ptt || isDispatchOnlyMode();
        if (ptt) {
            keyActive = pttTouchPressActive;
            pttTouchPressActive = false;
        } else {
            keyActive = dispatchTouchPressActive;
            dispatchTouchPressActive = false;
        }

        PTT_Service service = host.getRunningService();
        if (service == null) {
            if (keyActive) {
                serviceEventCoordinator.clearLocalTalkingStatus();
            }
            host.renderMainScreen();
            return true;
        }

        // A set flag is enough on its own. Otherwise the service is asked whether a transmission
        // in this direction can be released.
        boolean hasTransmission = keyActive || isReleasableTransmission(service, dispatchOnly);
        if (!hasTransmission) {
            host.renderMainScreen();
            return true;
        }

        serviceEventCoordinator.clearLocalTalkingStatus();
        host.renderMainScreen();
        sendLocalBroadcast(new Intent("Olem.KeyUp"));
        return false;
    }

    /**
     * Sends a release through actionUp for each button whose press flag is still set, the same
     * path as a finger lift.
     */
    void releaseActiveTouchPresses() {
        if (pttTouchPressActive) {
            actionUp(true);
        }
        if (dispatchTouchPressActive) {
            actionUp(false);
        }
    }

    boolean isUdpConnected() {
        return serviceEventCoordinator.isUdpConnected();
    }

    boolean isTcpConnected() {
        return serviceEventCoordinator.isTcpConnected();
    }

    boolean isBlocked() {
        return serviceEventCoordinator.isBlocked();
    }

    boolean isDispatchBusy() {
        return serviceEventCoordinator.isDispatchBusy();
    }

    boolean isBluetoothConnected() {
        return serviceEventCoordinator.isBluetoothConnected();
    }

    boolean isSomeoneSpeaking() {
        return serviceEventCoordinator.isSomeoneSpeaking();
    }

    int getActiveSpeakerDataType() {
        return serviceEventCoordinator.getActiveSpeakerDataType();
    }

    String getActiveSpeakerName() {
        return serviceEventCoordinator.getActiveSpeakerName();
    }

    /**
     * The local flags take priority over the service status. PTT is checked first, so if both
     * flags are set it reports YouAreTalking.
     */
    Utilities.Status getCurrentStatus() {
        if (pttTouchPressActive) {
            return Utilities.Status.YouAreTalking;
        }
        if (dispatchTouchPressActive) {
            return Utilities.Status.YouAreTalkingToDispatch;
        }
        return serviceEventCoordinator.getCurrentStatus();
    }

    boolean isDispatchOnlyMode() {
        return serviceEventCoordinator.isDispatchOnlyMode();
    }

    private boolean canStartTalkFromUi(boolean toDispatch) {
        PTT_Service service = host.getRunningService();
        return service != null && service.canStartTransmission(toDispatch);
    }

    private void playDeniedPressBuzz() {
        PTT_Service service = host.getRunningService();
        if (service != null) {
            service.playSound(R.raw.adbuzz);
        }
    }

    private void refreshInteractionStateFromService() {
        host.refreshUiFromServiceChange();
    }

    /**
     * True only when the status is one of the two talking states and that state matches the given
     * direction.
     */
    private boolean isActiveTransmissionForDirection(boolean toDispatch) {
        Utilities.Status currentStatus = getCurrentStatus();
        if (currentStatus != Utilities.Status.YouAreTalking
                && currentStatus != Utilities.Status.YouAreTalkingToDispatch) {
            return false;
        }

        return toDispatch
                ? currentStatus == Utilities.Status.YouAreTalkingToDispatch
                : currentStatus == Utilities.Status.YouAreTalking;
    }

    /**
     * Requires a running audio thread. The second test compares the service's dispatch flag to the
     * direction, so for a non-dispatch release it passes whenever the service is not transmitting
     * to dispatch.
     */
    private boolean isReleasableTransmission(PTT_Service service, boolean toDispatch) {
        if (!service.isAudioThreadRunning()) {
            return false;
        }
        return isActiveTransmissionForDirection(toDispatch)
                || service.isTransmittingToDispatch() == toDispatch;
    }

    /**
     * Steps media volume in proportion to the ratio of stream maxima. Example: music max 15 and
     * ring max 7 give 15 / 7 = 2 steps per press. A ring max of 0 returns early, which avoids
     * dividing by zero. A music max below the ring max gives 0 steps, and flag 0 shows no system
     * volume UI.
     */
    private void adjustMediaVolume(AudioManager audioManager, int adjust) {
        if (audioManager == null) {
            return;
        }

        int ringerMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        if (ringerMax <= 0) {
            return;
        }

        int mediaMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int iteration = mediaMax / ringerMax;
        for (int i = 0; i < iteration; i += 1) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjust, 0);
        }
    }

    /**
     * Uses the broadcast manager the host provides, so only receivers registered with it get the
     * key intents.
     */
    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager broadcastManager = host.getInteractionBroadcastManager();
        broadcastManager.sendBroadcast(intent);
    }
}
