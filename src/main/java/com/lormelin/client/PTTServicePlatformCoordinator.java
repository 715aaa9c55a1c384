/*
 * Connects PTT_Service to Android's input, network, location, Bluetooth and overlay sources and
 * passes each event to the service or a helper. initialize must run first: every method that
 * forwards to the button or route helper checks it for null and does nothing until it exists.
 * teardown undoes each registration and clears its field. The GATT handle is shared with the GATT
 * callbacks and guarded by this object's monitor. The last external button status is guarded the
 * same way, so a status that repeats is broadcast only once.
 */
package com.lormelin.client;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lormelin.client.PTTServiceHelpers.PTTBluetoothAudioRouteCoordinator;
import com.lormelin.client.PTTServiceHelpers.PTTBluetoothGattCallbacks;
import com.lormelin.client.PTTServiceHelpers.PTTFloatingWidgetController;
import com.lormelin.client.PTTServiceHelpers.PTTFloatingWidgetStateResolver;
import com.lormelin.client.PTTServiceHelpers.PttButtonReceiverCoordinator;

import org.json.JSONArray;

/**
 * Joins the service to the platform: buttons and broadcasts, the floating widget, the media
 * session, network and location callbacks, the Bluetooth PTT accessory and the headset route.
 * Each part hands on to the helper that does the work; widget and receiver work runs on the main
 * thread, whatever thread calls in.
 */
final class PTTServicePlatformCoordinator implements PttButtonReceiverCoordinator.Callbacks,
        PTTFloatingWidgetController.InteractionDelegate, PTTBluetoothGattCallbacks.GattOwner,
        PTTBluetoothAudioRouteCoordinator.Host {
    private static final String TAG = "PTT_SERVICE";
    /** GPS update interval and distance; low power mode trades precision for battery. */
    private static final long LOCATION_INTERVAL_MS = 2000L;
    private static final float LOCATION_DISTANCE_M = 2.0F;
    /**
     * The mode is read only when updates start, so a change reaches the GPS request only through
     * restartLocationManagerForPowerModeChange.
     */
    private static final long LOW_POWER_LOCATION_INTERVAL_MS = 15000L;
    private static final float LOW_POWER_LOCATION_DISTANCE_M = 25.0F;

    /**
     * The owning service; its localBroadcastManager and GPSLocationManager fields are read and set
     * directly.
     */
    private final PTT_Service service;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until initialize; the methods that forward to it do nothing while it is null.
     */
    private PttButtonReceiverCoordinator buttonCoordinator;
    private PTTBluetoothAudioRouteCoordinator routeCoordinator;
    /**
     * Created on the main thread and read inside runOnMain blocks; teardown clears it before it
     * posts the widget's own teardown.
     */
    private PTTFloatingWidgetController floatingWidget;
    private MediaSession mediaSession;
    /**
     * Non-null exactly while a callback is registered, so a second registration is skipped.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private PTTServiceLocationCallbacks locationListener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guarded by this. While set, tryToConnectPttButton opens no second connection; it is cleared
     * by clearCurrentGatt or teardown.
     */
    private BluetoothGatt currentGatt;
    /**
     * Null until the first changeFloatingImage, so the first resolved status is always broadcast.
     */
    private String lastExternalButtonStatus;

    PTTServicePlatformCoordinator(PTT_Service service) {
        this.service = service;
    }

    /**
     * True only when neither the foreground nor the background permission list has a denied entry.
     */
    boolean allPermsGranted() {
        return Utilities.getDeniedPermissions(Utilities.getRequiredPermissions(), service).length == 0
                && Utilities.getDeniedPermissions(Utilities.getRequiredBackgroundPermissions(), service).length == 0;
    }

    void initialize() {
        buttonCoordinator = new PttButtonReceiverCoordinator(service, service.localBroadcastManager, this);
        // The route helper reads the headset state in its constructor; it reports later changes
        // only through onBluetoothAudioRouteChanged.
        routeCoordinator = new PTTBluetoothAudioRouteCoordinator(service, this);
        // Seeds the runtime state with the state found at start, since no route change callback
        // comes for it.
        service.runtimeState().setBluetoothConnected(routeCoordinator.isHeadsetConnected());
    }

    void setupFloatingWidgetController() {
        runOnMain(() -> {
            floatingWidget = new PTTFloatingWidgetController(service, service.localBroadcastManager, this,
                    Utilities.L_PTT_DOWN, Utilities.L_PTT_UP);
            floatingWidget.setup();
            floatingWidget.updateVisibility();
            // Draws the current service state at once instead of waiting for the next state
            // change.
            changeFloatingImage();
        });
    }

    void initMediaSession() {
        mediaSession = new MediaSession(service, "OlemPTT");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(@NonNull Intent mediaButtonIntent) {
                KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // An intent without a key event is reported as unhandled.
                return keyEvent != null && handleHardwareKeyEvent(keyEvent);
            }
        });
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        // Only an active session receives media button events.
        mediaSession.setActive(true);
    }

    void registerBroadcastReceiver() {
        if (buttonCoordinator != null) {
            buttonCoordinator.registerReceivers();
        }
    }

    void registerNetworkRestoreReceiver() {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, or a callback already registered, the call is a no-op.
        if (cm == null || networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Runs for each network with internet capability that becomes available; the
                // service decides whether the relay needs recovering.
                service.maybeRecoverRelayOnNetworkAvailable("network_available");
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        cm.registerNetworkCallback(request, networkCallback);
    }

    void startLocationManager() {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        // Kept on the service so stopLocationUpdates can remove the listener later.
        service.GPSLocationManager = locationManager;
        boolean lowPower = Utilities.isLowPowerModeEnabled(service);
        locationListener = new PTTServiceLocationCallbacks(service);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    lowPower ? LOW_POWER_LOCATION_INTERVAL_MS : LOCATION_INTERVAL_MS,
                    lowPower ? LOW_POWER_LOCATION_DISTANCE_M : LOCATION_DISTANCE_M,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Location updates could not be started", e);
            // Cleared so stopLocationUpdates skips removing a listener that was never registered.
            locationListener = null;
        }
    }

    void stopLocationUpdates() {
        if (service.GPSLocationManager != null && locationListener != null) {
            service.GPSLocationManager.removeUpdates(locationListener);
        }
        // Cleared even when nothing was removed, so a later start always builds a fresh listener.
        locationListener = null;
    }

    void restartLocationManagerForPowerModeChange() {
        // Stop and start run in order on the main thread, the thread the location fixes are
        // delivered on.
        runOnMain(() -> {
            stopLocationUpdates();
            startLocationManager();
        });
    }

    void setupBluetoothLE() {
        BluetoothManager bluetoothManager = (BluetoothManager) service.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter makes every later tryToConnectPttButton return at once.
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * Connects to the PTT accessory: the first bonded Bluetooth LE-only device. The GATT callback
     * enables the accessory's button notifications once its services are discovered.
     */
    synchronized void tryToConnectPttButton() {
        // Adapter-state broadcasts call this repeatedly; the currentGatt check makes those calls
        // no-ops while a connection exists.
        if (bluetoothAdapter == null || currentGatt != null || !bluetoothConnectGranted()) {
            return;
        }
        try {
            if (!bluetoothAdapter.isEnabled()) {
                return;
            }
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                // Dual-mode and classic devices are passed over; only the first LE device found is
                // tried.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    // autoConnect is true, so the connection completes whenever the device comes
                    // in range.
                    currentGatt = device.connectGatt(service, true, PTTBluetoothGattCallbacks.create(service, this));
                    return;
                }
            }
        } catch (SecurityException e) {
            // Reading the adapter or the bonded devices can throw SecurityException when the
            // Bluetooth permission is missing.
            Log.w(TAG, "Bluetooth PTT button not connected", e);
        }
    }

    private boolean bluetoothConnectGranted() {
        // Below Android 12 there is no runtime BLUETOOTH_CONNECT permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(service, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    void teardown() {
        if (buttonCoordinator != null) {
            buttonCoordinator.unregisterReceivers();
        }
        final PTTFloatingWidgetController widget = floatingWidget;
        // Cleared before the post, so widget work queued on the main thread finds null and skips.
        floatingWidget = null;
        if (widget != null) {
            runOnMain(widget::teardown);
        }
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                Log.w(TAG, "Network callback was not registered", e);
            }
            networkCallback = null;
        }
        stopLocationUpdates();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        BluetoothGatt gatt;
        // The handle is taken and cleared under the lock and closed outside it, so a GATT callback
        // calling clearCurrentGatt does not wait on the close.
        synchronized (this) {
            gatt = currentGatt;
            currentGatt = null;
        }
        if (gatt != null) {
            try {
                gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "GATT close refused", e);
            }
        }
        if (routeCoordinator != null) {
            // The route helper turns SCO off only if a headset was connected.
            routeCoordinator.teardown();
        }
    }

    void updateFloatingWidgetVisibility() {
        runOnMain(() -> {
            if (floatingWidget != null) {
                floatingWidget.updateVisibility();
            }
        });
    }

    /**
     * Renders the service state on the widget and tells outside button apps the button status,
     * the latter only when it changes.
     */
    void changeFloatingImage() {
        // The state is resolved on the calling thread; only the drawing moves to the main thread.
        PTTFloatingWidgetStateResolver.ResolvedState resolved =
                new PTTFloatingWidgetStateResolver().resolve(service, service.buildFloatingWidgetSnapshot());
        runOnMain(() -> {
            if (floatingWidget != null) {
                floatingWidget.render(resolved.visualState);
            }
        });
        synchronized (this) {
            // First call: lastExternalButtonStatus is null, so equals is false and the status is
            // broadcast. A second call with the same status returns here, though the widget was
            // still redrawn above.
            if (resolved.externalButtonStatus.equals(lastExternalButtonStatus)) {
                return;
            }
            lastExternalButtonStatus = resolved.externalButtonStatus;
        }
        // Sent as a system-wide broadcast under two actions, each carrying the same status extra.
        for (String action : new String[]{Utilities.EXTERNAL_BUTTON_STATUS, Utilities.ECHO_EXTERNAL_BUTTON_STATUS}) {
            service.sendBroadcast(new Intent(action).putExtra(Utilities.EXTERNAL_BUTTON_STATUS_EXTRA, resolved.externalButtonStatus));
        }
    }

    void makeToast(String content) {
        // Always posted, even from the main thread, so the toast shows after the current message
        // finishes.
        mainHandler.post(() -> Toast.makeText(service, content, Toast.LENGTH_SHORT).show());
    }

    boolean isBluetoothHeadsetConnected() {
        return routeCoordinator != null && routeCoordinator.isHeadsetConnected();
    }

    PTTBluetoothAudioRouteCoordinator bluetoothAudioRouteCoordinator() {
        return routeCoordinator;
    }

    void applyConfiguredPttActionsFromServer(JSONArray actions) {
        runOnMain(() -> {
            // Server-pushed button config is applied on the main thread.
            if (buttonCoordinator != null) buttonCoordinator.applyConfiguredPttActionsFromServer(actions);
        });
    }

    void applyConfiguredSosActionsFromServer(JSONArray actions) {
        runOnMain(() -> {
            if (buttonCoordinator != null) buttonCoordinator.applyConfiguredSosActionsFromServer(actions);
        });
    }

    void applyConfiguredBluetoothHfpCompanyIdsFromServer(JSONArray companyIds) {
        runOnMain(() -> {
            if (buttonCoordinator != null) buttonCoordinator.applyConfiguredBluetoothHfpCompanyIdsFromServer(companyIds);
        });
    }

    void loadConfiguredPttActionsFromPreferences(SharedPreferences prefs) {
        // Loading from preferences runs on the caller's thread, unlike the server-driven apply
        // methods.
        if (buttonCoordinator != null) buttonCoordinator.loadConfiguredPttActionsFromPreferences(prefs);
    }

    void loadConfiguredSosActionsFromPreferences(SharedPreferences prefs) {
        if (buttonCoordinator != null) buttonCoordinator.loadConfiguredSosActionsFromPreferences(prefs);
    }

    void loadHardwareButtonSettingsFromPreferences(SharedPreferences prefs) {
        if (buttonCoordinator != null) {
            buttonCoordinator.loadHardwareButtonProfilesFromPreferences(prefs);
            buttonCoordinator.loadConfiguredBluetoothHfpCompanyIdsFromPreferences(prefs);
        }
    }

    boolean handleHardwareKeyEvent(KeyEvent event) {
        return buttonCoordinator != null && buttonCoordinator.handleHardwareKeyEvent(event);
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline on the main thread, so the order of the work there is kept; from any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    // PttButtonReceiverCoordinator.Callbacks

    @Override
    public void onPttDown(boolean toDispatchChannel) {
        // The headset status is updated before audio starts; onPttUp keeps the same order before
        // stopping.
        service.updateHeadSetStatus(true);
        service.startAudio(toDispatchChannel);
    }

    @Override
    public void onPttUp() {
        service.updateHeadSetStatus(false);
        service.stopAudio();
    }

    @Override
    public void onSosTrigger(@Nullable String source) {
        service.triggerSos(source);
    }

    @Override
    public void onScoAudioStateUpdated(int scoState) {
        if (routeCoordinator != null) routeCoordinator.onScoAudioStateUpdated(scoState);
    }

    @Override
    public void onBluetoothHeadsetConnectionStateChanged(int profileState) {
        if (routeCoordinator != null) routeCoordinator.onHeadsetConnectionStateChanged(profileState);
    }

    @Override
    public void onBluetoothAdapterConnectionStateChanged() {
        if (routeCoordinator != null) routeCoordinator.onAdapterConnectionStateChanged();
        // Each adapter change also retries the PTT accessory, which does nothing while the adapter
        // is off or a GATT exists.
        tryToConnectPttButton();
    }

    @Override
    public void onShowCircle() {
        updateFloatingWidgetVisibility();
        // Show and close are handled the same way: visibility is decided again from
        // shouldShowPttFloatingWidget and shouldShowSosFloatingButton.
        service.syncGeoPromptPresentationAfterAppVisibilityChange();
    }

    @Override
    public void onCloseCircle() {
        updateFloatingWidgetVisibility();
        service.syncGeoPromptPresentationAfterAppVisibilityChange();
    }

    @Override
    public void onTaxiStatusUpdate(Intent intent) {
        service.handleTaxiStatusUpdateIntent(intent);
    }

    @Override
    public void onLocationUpdate(Intent intent) {
        service.handleLocationUpdateIntent(intent);
    }

    @Override
    public boolean isSosEnabled() {
        return service.isSosEnabled();
    }

    @Override
    public boolean defaultToDispatchMode() {
        return service.isDispatchOnlyForActiveChannel();
    }

    // PTTFloatingWidgetController.InteractionDelegate

    @Override
    public boolean shouldShowPttFloatingWidget() {
        // The widget is shown only while it is enabled and no activity is visible.
        return Utilities.isFloatingWidgetEnabled(service) && Utilities.isAppInBackground();
    }

    @Override
    public boolean shouldShowSosFloatingButton() {
        // The SOS button also needs SOS enabled on the service.
        return Utilities.isSosFloatingWidgetEnabled(service) && service.isSosEnabled() && Utilities.isAppInBackground();
    }

    @Override
    public boolean canStartTransmission(boolean toDispatch) {
        return service.canStartTransmission(toDispatch);
    }

    @Override
    public boolean hasActiveTransmission() {
        // A running capture thread counts as an active transmission.
        return service.isAudioThreadRunning();
    }

    // PTTBluetoothGattCallbacks.GattOwner

    @Nullable
    @Override
    public synchronized BluetoothGatt getCurrentGatt() {
        return currentGatt;
    }

    @Override
    public synchronized void clearCurrentGatt(@NonNull BluetoothGatt gatt) {
        // The identity check stops a callback from an older, closed GATT from clearing a newer
        // connection.
        if (currentGatt == gatt) {
            currentGatt = null;
        }
    }

    // PTTBluetoothAudioRouteCoordinator.Host

    @Override
    public void onBluetoothAudioRouteChanged(boolean connected) {
        // The runtime state is set first. Then comes the local broadcast, then the playback track
        // is rebuilt for SCO or normal output, and last the widget is redrawn.
        service.runtimeState().setBluetoothConnected(connected);
        if (service.localBroadcastManager != null) {
            service.localBroadcastManager.sendBroadcast(new Intent(Utilities.BLUETOOTH_CONNECTION_STATUS)
                    .putExtra(Utilities.STATUS, connected));
        }
        if (connected) {
            service.audioSessionController().createBluetoothTrack();
        } else {
            service.audioSessionController().createTrack();
        }
        service.refreshFloatingImage();
    }
}
