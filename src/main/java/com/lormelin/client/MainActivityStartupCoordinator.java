/*
 * Drives the main screen's startup: it requests runtime permissions, decides whether to send the
 * user to login, and starts the background service and GPS updates once their conditions hold. The
 * host interface carries out the Android side effects, and ActivityHost implements it on top of
 * MainActivity. Platform wraps the permission and location checks, so both can be replaced through
 * the three-argument constructor. Permission requests form a chain, one denied permission per
 * round: foreground permissions are requested first, then the background ones. Each positive
 * result from onPermissionsResult starts the next round.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

final class MainActivityStartupCoordinator {
    /**
     * onPermissionsResult acts only on PERMISSIONS_REQUEST, so results arriving under
     * BACKGROUND_PERMISSIONS_REQUEST end the chain.
     */
    static final int PERMISSIONS_REQUEST = 1593046890;
    static final int BACKGROUND_PERMISSIONS_REQUEST = 15930650;

    interface Host {
        Context getStartupContext();

        SharedPreferences getStartupPreferences();

        void requestRuntimePermissions(String[] permissions, int requestCode);

        void startBackgroundService();

        void requestGpsLocationUpdates(LocationListener locationListener);

        void startLoginFlow();

        void refreshStartupUi();

        void terminateRunningService();
    }

    interface Platform {
        String[] requiredPermissions();

        String[] requiredBackgroundPermissions();

        String[] deniedPermissions(String[] permissions, Context context);

        boolean isLocationEnabled(Context context);
    }

    private static final Platform DEFAULT_PLATFORM = new Platform() {
        @Override
        public String[] requiredPermissions() {
            return Utilities.getRequiredPermissions();
        }

        @Override
        public String[] requiredBackgroundPermissions() {
            return Utilities.getRequiredBackgroundPermissions();
        }

        @Override
        public String[] deniedPermissions(String[] permissions, Context context) {
            return Utilities.getDeniedPermissions(permissions, context);
        }

        @Override
        public boolean isLocationEnabled(Context context) {
            return Utilities.isLocationEnabled(context);
        }
    };

    private final Host host;
    private final LocationListener locationListener;
    private final Platform platform;

    /**
     * MainActivity is passed both as the wrapped host and as the GPS LocationListener.
     */
    MainActivityStartupCoordinator(MainActivity activity) {
        this(new ActivityHost(activity), activity, DEFAULT_PLATFORM);
    }

    MainActivityStartupCoordinator(Host host, LocationListener locationListener) {
        this(host, locationListener, DEFAULT_PLATFORM);
    }

    MainActivityStartupCoordinator(Host host, LocationListener locationListener, Platform platform) {
        this.host = host;
        this.locationListener = locationListener;
        this.platform = platform;
    }

    /**
     * Background permissions are requested only when there was no foreground request to make or it
     * failed. The service start is tried right away, and it stays blocked while any permission is
     * still denied.
     */
    void onCreate() {
        if (!requestPermissionsIfNeeded(platform.requiredPermissions(), PERMISSIONS_REQUEST)) {
            requestPermissionsIfNeeded(platform.requiredBackgroundPermissions(), BACKGROUND_PERMISSIONS_REQUEST);
        }
        startBackgroundServiceIfNeeded();
    }

    boolean onResume() {
        // Login is opened only when there is neither a usable cached session nor a running
        // service. The false result tells the caller to skip the rest of resume, since the
        // activity has finished.
        if (!hasPersistedSession() && PTT_Service.Instance == null) {
            host.startLoginFlow();
            return false;
        }

        startBackgroundServiceIfNeeded();
        host.refreshStartupUi();
        listenToLocationUpdates();
        return true;
    }

    void onProviderEnabled() {
        startBackgroundServiceIfNeeded();
        host.refreshStartupUi();
    }

    void onProviderDisabled() {
        // The service is stopped only if one is running. The UI is refreshed either way to show
        // that location is off.
        if (PTT_Service.Instance != null) {
            host.terminateRunningService();
        }
        host.refreshStartupUi();
    }

    /**
     * Returns true only when a request was actually issued. It returns false both when nothing is
     * denied and when the request threw, and callers read false as "move on to the next permission
     * set".
     */
    boolean requestPermissionsIfNeeded(String[] permissions, int requestId) {
        String[] deniedPermissions = platform.deniedPermissions(permissions, host.getStartupContext());
        Log.d("Request perms", deniedPermissions.toString());
        if (deniedPermissions.length == 0) {
            return false;
        }
        for (String permission : deniedPermissions) {
            Log.d("Request perms", permission);
        }
        try {
            // Only the first denied permission is requested; the result callback asks for the rest.
            host.requestRuntimePermissions(new String[] { deniedPermissions[0] }, requestId);
            // A successful request clears a previous PERM-01 diagnostic, while a failure reports
            // it and refreshes the UI.
            RuntimeDiagnosticReporter.clearIfCode(host.getStartupContext(), "PERM-01");
            return true;
        } catch (Exception e) {
            Log.w("Request perms", "Permission request failed", e);
            RuntimeDiagnosticReporter.report(host.getStartupContext(),
                    "PERM-01",
                    R.string.diagnostic_permission_request_failed);
            host.refreshStartupUi();
            return false;
        }
    }

    /**
     * Each round grants one permission, so three denied foreground permissions produce three
     * dialogs in turn before the background ones. An empty grantResults array counts as granted
     * and simply rechecks.
     */
    void onPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }

        boolean permissionsGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }

        if (permissionsGranted) {
            if (!requestPermissionsIfNeeded(platform.requiredPermissions(), PERMISSIONS_REQUEST)) {
                requestPermissionsIfNeeded(platform.requiredBackgroundPermissions(), BACKGROUND_PERMISSIONS_REQUEST);
            }
        } else {
            // A denial stops the chain, and the UI is refreshed so it can reflect the missing
            // permission.
            host.refreshStartupUi();
        }
    }

    /**
     * True only when neither the foreground set nor the background set has a denied entry.
     */
    boolean allPermissionsGranted() {
        String[] deniedForegroundPermissions = platform.deniedPermissions(
                platform.requiredPermissions(), host.getStartupContext());
        String[] deniedBackgroundPermissions = platform.deniedPermissions(
                platform.requiredBackgroundPermissions(), host.getStartupContext());
        return deniedForegroundPermissions.length == 0 && deniedBackgroundPermissions.length == 0;
    }

    boolean hasPersistedSession() {
        return CachedSessionValidator.hasUsableCachedSession(host.getStartupPreferences());
    }

    /**
     * The gates apply in order: a cached session, location enabled, then all permissions granted
     * and no running instance. The log line runs the permission check on every call.
     */
    private void startBackgroundServiceIfNeeded() {
        Log.d("Starting service", PTT_Service.Instance + "  allPermissionsGranted: " + allPermissionsGranted());
        if (!hasPersistedSession()) {
            return;
        }
        if (!platform.isLocationEnabled(host.getStartupContext())) {
            return;
        }
        if (allPermissionsGranted() && PTT_Service.Instance == null) {
            host.startBackgroundService();
        }
    }

    private void listenToLocationUpdates() {
        // Without every permission the GPS registration is skipped, and no LOC-01 diagnostic is
        // reported.
        if (!allPermissionsGranted()) {
            return;
        }
        try {
            host.requestGpsLocationUpdates(locationListener);
            RuntimeDiagnosticReporter.clearIfCode(host.getStartupContext(), "LOC-01");
        } catch (RuntimeException e) {
            Log.w("LOCATION", "Main activity GPS registration failed", e);
            RuntimeDiagnosticReporter.report(host.getStartupContext(),
                    "LOC-01",
                    R.string.diagnostic_location_registration_failed);
            host.refreshStartupUi();
        }
    }

    private static final class ActivityHost implements Host {
        private final MainActivity activity;

        private ActivityHost(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public Context getStartupContext() {
            return activity.getApplicationContext();
        }

        @Override
        public SharedPreferences getStartupPreferences() {
            return activity.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        }

        @Override
        public void requestRuntimePermissions(String[] permissions, int requestCode) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        @Override
        public void startBackgroundService() {
            Intent bgIntent = new Intent(activity, PTT_Service.class);
            activity.startService(bgIntent);
        }

        @Override
        public void requestGpsLocationUpdates(LocationListener locationListener) {
            LocationManager locationManager = (LocationManager) activity.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager or GPS provider becomes an exception here so the caller's
            // diagnostic path handles both cases.
            if (locationManager == null
                    || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                throw new IllegalStateException("GPS provider unavailable");
            }
            // Updates are requested at most every 2000 ms and only after a movement of at least 2
            // metres.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    2000L,
                    2.0F,
                    locationListener);
        }

        @Override
        public void startLoginFlow() {
            Intent loginIntent = new Intent(activity, Login.class);
            // Clearing the task means back navigation cannot return to this screen, and finish
            // closes it right away.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(loginIntent);
            activity.finish();
        }

        @Override
        public void refreshStartupUi() {
            activity.UIUpdate();
        }

        @Override
        public void terminateRunningService() {
            // Instance is checked again here, so the method also works for callers that did not
            // check first.
            if (PTT_Service.Instance != null) {
                PTT_Service.Instance.terminate();
            }
        }
    }
}
