/*
 * Reports the driver's location, taxi status and name to the relay as binary frames over
 * service.TCPSocket. Fixes from onLocationChanged or a location intent go through reportLocation.
 * It caches the fix and notifies geo routing. It then sends a frame built by UserWsLocationState,
 * or queues the fix with the relay session coordinator when the send path is down or the send
 * fails. Status and name are sent only when they differ from the last value sent successfully.
 * locationState and the last-sent strings are guarded by this object's monitor, and
 * resetForReconnect clears them so the next frames go out in full.
 */
package com.lormelin.client;

import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.util.Log;

import java.util.Objects;

final class UserWsStateReporter {

    /**
     * Passed as the volume in every location frame; UserWsLocationState clamps it into 0..10.
     */
    private static final int UNKNOWN_VOLUME_LEVEL = -1;

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;

    private final UserWsLocationState locationState = new UserWsLocationState();

    /**
     * Null means nothing has been sent since construction or the last reconnect. Status intents
     * never yield a null status, so the next one always counts as changed.
     */
    private String lastSentTaxiStatus = null;
    private String lastSentTaxiDestination = null;
    private String lastSentDriverName = null;

    UserWsStateReporter(PTT_Service service, PTTServiceRuntimeState runtimeState) {
        this.service = service;
        this.runtimeState = runtimeState;
    }

    UserWsStateReporter(PTT_Service service) {
        this(service, service.runtimeState());
    }

    synchronized boolean hasLatestLocation() {
        return locationState.hasLatestLocation();
    }

    synchronized double latestLat() {
        return locationState.latestLat();
    }

    synchronized double latestLng() {
        return locationState.latestLng();
    }

    synchronized void resetForReconnect() {
        locationState.markReconnectNeeded();
        lastSentTaxiStatus = null;
        lastSentTaxiDestination = null;
        lastSentDriverName = null;
    }

    synchronized void cacheSentTaxiStatus(String taxiStatus, String destination) {
        lastSentTaxiStatus = taxiStatus;
        lastSentTaxiDestination = destination;
    }

    synchronized void cacheSentDriverName(String driverName) {
        lastSentDriverName = driverName;
    }

    synchronized String lastSentTaxiStatus() {
        return lastSentTaxiStatus;
    }

    synchronized String lastSentTaxiDestination() {
        return lastSentTaxiDestination;
    }

    synchronized String lastSentDriverName() {
        return lastSentDriverName;
    }

    /**
     * Sends the cached fix as a state snapshot, which buildFrame always encodes as absolute.
     * Returns false when no fix is cached, the send path is not ready, or the send fails. The
     * network send runs while this monitor is held.
     */
    synchronized boolean sendCurrentLocationSnapshotIfAvailable() {
        if (!locationState.hasLatestLocation() || !isRelaySendPathReady()) {
            return false;
        }

        int battery = getBatteryPercentage();
        int volume = getStatePayloadVolumeLevel();
        long now = System.currentTimeMillis();
        byte[] frame = locationState.buildFrame(
                UserWsBinaryProtocol.OP_STATE_SNAPSHOT,
                battery,
                volume,
                runtimeState.isTcpConnected(),
                now
        );
        boolean sent = service.TCPSocket.sendBinaryFrame(frame);
        if (sent) {
            locationState.markSent(UserWsBinaryProtocol.OP_STATE_SNAPSHOT, battery, volume, now);
        }
        return sent;
    }

    /**
     * A missing or null status drops the whole intent, driver name included. The destination is
     * read only for status "2"; otherwise it is "", and a null currentDirection becomes the text
     * "null". Each value is cached only when its send returns true, so a failed send is retried on
     * the next intent.
     */
    void handleTaxiStatusUpdateIntent(Intent intent) {
        if (!intent.hasExtra("status")) {
            return;
        }

        String status = intent.getStringExtra("status");
        if (status == null) {
            return;
        }

        String destination = "";
        if (status.equals("2")) {
            destination = intent.getStringExtra("currentDirection");
            if (destination == null) {
                destination = "null";
            }
        }

        if (intent.hasExtra("drivername")) {
            String newDriverName = intent.getStringExtra("drivername");
            if (newDriverName == null) {
                newDriverName = "";
            }

            // The name is changed locally only when a user exists and the new name is non-empty
            // and different. It is sent only when connected and not already the last name sent.
            if (runtimeState.getCurrentUser() != null
                    && !runtimeState.getCurrentUser().getName().equals(newDriverName)
                    && !newDriverName.isEmpty()) {
                runtimeState.getCurrentUser().setName(newDriverName);

                if (service.TCPSocket != null && runtimeState.isTcpConnected()) {
                    String lastDriverName = lastSentDriverName();
                    if (!newDriverName.equals(lastDriverName)) {
                        byte[] driverFrame = UserWsBinaryProtocol.buildDriverNameFrame(newDriverName);
                        if (service.TCPSocket.sendBinaryFrame(driverFrame)) {
                            cacheSentDriverName(newDriverName);
                        }
                    }
                }
            }
        }

        if (service.TCPSocket == null || !runtimeState.isTcpConnected()) {
            return;
        }

        // If the last pair sent was ("2", X), a new ("2", X) sends nothing, while a new ("1", "")
        // sends a frame.
        if (!Objects.equals(status, lastSentTaxiStatus())
                || !Objects.equals(destination, lastSentTaxiDestination())) {
            byte[] taxiFrame = UserWsBinaryProtocol.buildTaxiStatusFrame(status, destination);
            if (service.TCPSocket.sendBinaryFrame(taxiFrame)) {
                cacheSentTaxiStatus(status, destination);
            }
        }
    }

    /**
     * -1 marks a missing extra, so a real lat, lng, bearing or speed of exactly -1 also drops the
     * update. Accuracy may stay -1 and is passed through.
     */
    void handleLocationUpdateIntent(Intent intent) {
        double lat = intent.getDoubleExtra("lat", -1.0);
        double lng = intent.getDoubleExtra("lng", -1.0);
        float bearing = intent.getFloatExtra("bearing", -1f);
        float speed = intent.getFloatExtra("speed", -1f);
        float accuracy = intent.getFloatExtra("accuracy", -1f);
        if (lat == -1.0 || lng == -1.0 || bearing == -1f || speed == -1f) {
            return;
        }
        reportLocation(lat, lng, bearing, speed, accuracy, System.currentTimeMillis());
    }

    void onLocationChanged(Location location) {
        Log.d("LOCATION", "onLocationChanged( " + location + " )");
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
        // A fix time of 0 or less is replaced with the current wall-clock time.
        long observedAtMs = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
        reportLocation(
                location.getLatitude(),
                location.getLongitude(),
                location.getBearing(),
                location.getSpeed(),
                accuracy,
                observedAtMs
        );
    }

    private void reportLocation(double lat,
                                double lng,
                                float bearing,
                                float speed,
                                float accuracyMeters,
                                long observedAtMs) {
        // The fix is cached before the readiness check, so sendCurrentLocationSnapshotIfAvailable
        // can still send it later even if it is queued offline now.
        synchronized (this) {
            locationState.cacheLatest(lat, lng, bearing, speed);
        }

        service.notifyGeoRoutingLocationObserved(lat, lng, accuracyMeters, observedAtMs);

        int battery = getBatteryPercentage();
        int volume = getStatePayloadVolumeLevel();
        Log.d("LOCATION", "volume = " + volume);

        // A queued entry keeps observedAtMs, while a sent frame's timestamp is the send time taken
        // below.
        if (!isRelaySendPathReady()) {
            service.relaySessionCoordinator().enqueueOfflineLocation(
                    lat, lng, bearing, speed, accuracyMeters, observedAtMs, volume, battery
            );
            return;
        }

        long now = System.currentTimeMillis();
        byte opcode;
        byte[] frame;
        // The opcode and frame are taken in a single lock hold, so the frame matches the
        // forceSnapshot state that chose the opcode. The send itself runs outside the lock.
        synchronized (this) {
            opcode = locationState.nextOpcode();
            frame = locationState.buildFrame(opcode, battery, volume, runtimeState.isTcpConnected(), now);
        }
        if (service.TCPSocket.sendBinaryFrame(frame)) {
            synchronized (this) {
                locationState.markSent(opcode, battery, volume, now);
            }
        } else {
            // On failure the fix is queued, and markSendFailed makes the next frame a snapshot.
            service.relaySessionCoordinator().enqueueOfflineLocation(
                    lat, lng, bearing, speed, accuracyMeters, observedAtMs, volume, battery
            );
            synchronized (this) {
                locationState.markSendFailed();
            }
        }
    }

    private boolean isRelaySendPathReady() {
        return service.TCPSocket != null
                && runtimeState.isTcpConnected()
                && runtimeState.isUdpConnected()
                && service.hasActiveInternetConnection();
    }

    /**
     * Reads the sticky battery broadcast, which registerReceiver returns for a null receiver
     * without registering anything. A level of 57 on a scale of 100 gives 57. With no broadcast,
     * 0/0 is NaN, and Math.round returns 0.
     */
    private int getBatteryPercentage() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = service.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0;
        float batteryPct = level / (float) scale;
        return Math.round(batteryPct * 100);
    }

    private int getStatePayloadVolumeLevel() {
        return UNKNOWN_VOLUME_LEVEL;
    }
}
