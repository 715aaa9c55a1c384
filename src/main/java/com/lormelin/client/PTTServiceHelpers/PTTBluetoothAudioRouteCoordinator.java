package com.lormelin.client.PTTServiceHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Follows the Bluetooth headset and its SCO audio link. While a headset is connected, playback
 * and capture go over SCO; the host applies each route change to the service.
 */
public final class PTTBluetoothAudioRouteCoordinator {
    private static final String TAG = "PTT_BT_ROUTE";

    public interface Host {
        /** The headset route came up (true) or went away (false). */
        void onBluetoothAudioRouteChanged(boolean connected);
    }

    private final Context context;
    private final Host host;
    /**
     * Volatile so that isHeadsetConnected reads the latest value without locking. Writes happen
     * only under the lock in applyHeadsetConnected.
     */
    private volatile boolean headsetConnected;

    public PTTBluetoothAudioRouteCoordinator(@NonNull Context context, @NonNull Host host) {
        this.context = context;
        this.host = host;
        // The initial state is only recorded. SCO is not started and the host is not told; the
        // host seeds its own state from isHeadsetConnected.
        this.headsetConnected = queryHeadsetConnected();
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    /** BluetoothHeadset.EXTRA_STATE; other states (connecting, disconnecting) change nothing. */
    public void onHeadsetConnectionStateChanged(int profileState) {
        if (profileState == BluetoothProfile.STATE_CONNECTED) {
            applyHeadsetConnected(true);
        } else if (profileState == BluetoothProfile.STATE_DISCONNECTED) {
            applyHeadsetConnected(false);
        }
    }

    /** AudioManager.EXTRA_SCO_AUDIO_STATE: the system brings SCO up and down; it is only logged. */
    public void onScoAudioStateUpdated(int scoState) {
        Log.d(TAG, "SCO audio state " + scoState);
    }

    /** The adapter's connection state changed: the headset state is read again. */
    public void onAdapterConnectionStateChanged() {
        // Reading the profile state again covers the adapter going off, which may send no
        // per-headset disconnect.
        applyHeadsetConnected(queryHeadsetConnected());
    }

    public void teardown() {
        // Stops SCO only when a headset was seen as connected. The host is not notified and the
        // recorded state is not changed.
        if (headsetConnected) {
            setSco(false);
        }
    }

    private synchronized void applyHeadsetConnected(boolean connected) {
        // Repeated reports of the same state neither restart SCO nor rebuild the host's audio
        // path.
        if (connected == headsetConnected) {
            return;
        }
        headsetConnected = connected;
        // SCO is switched before the host is told, so the host rebuilds its track on the new
        // route.
        setSco(connected);
        host.onBluetoothAudioRouteChanged(connected);
    }

    private void setSco(boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the SCO link is left alone. The state is still updated and the
        // host still notified.
        if (audioManager == null) {
            return;
        }
        audioManager.setBluetoothScoOn(on);
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
    }

    private static boolean queryHeadsetConnected() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }
}
