/*
 * Chooses the first screen at launch and then finishes itself. MainActivity opens when a
 * PTT_Service instance exists outside the AuthError state, or when the cached session in
 * FleetControlPrefs passes CachedSessionValidator. Otherwise, if auto_login_allowed is set, the
 * session is refreshed on a background thread and the choice is made again from the result; if
 * not, Login opens. Going to Login clears the cached session and stops the service unless the
 * reason is an expired token.
 */
package com.lormelin.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

public class StartupActivity extends BaseEdgeToEdgeActivity {
    private static final String TAG = "STARTUP";

    /**
     * Invalid-session reason reported when the cached token has expired.
     */
    private static final String EXPIRED_CACHED_TOKEN = "expired_cached_token";

    /**
     * Set in onDestroy so that a refresh callback arriving after the activity is gone does
     * nothing.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Force the application to always use Dark Mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        // Night mode is set before super.onCreate so this activity is created with that setting.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        applyEdgeToEdgeInsets(R.id.startupRoot);

        LegacyTlsSupport.installForHttpsUrlConnection(this);

        routeFromStartup();
    }

    private void routeFromStartup() {
        // If service is already running and not in AuthError state,
        // open main immediately
        if (resumeRunningServiceIfPresent()) {
            return;
        }

        SharedPreferences prefs =
                getSharedPreferences("FleetControlPrefs", MODE_PRIVATE);

        String invalidReason = cachedSessionInvalidReason(prefs);

        // An empty reason means the cached session is usable.
        if (invalidReason.isEmpty()) {
            Log.d(TAG, "Opening main from usable cached session");
            openMain();
            return;
        }

        boolean autoLoginAllowed =
                prefs.getBoolean("auto_login_allowed", false);

        if (autoLoginAllowed) {
            Log.d(TAG, "Refreshing mobile session before showing login reason=" + invalidReason);
            // The lambda captures the original reason so the completion handler can fall back to
            // it.
            runAutomaticStartupLogin(
                    createLoginClient(),
                    result -> handleAutomaticStartupLoginComplete(result, invalidReason)
            );
        } else {
            openLoginForInvalidSession(invalidReason);
        }
    }

    /**
     * Returns true only after opening MainActivity. A missing service, or one in AuthError, falls
     * through to the cached-session checks.
     */
    private boolean resumeRunningServiceIfPresent() {
        PTT_Service service = PTT_Service.Instance;

        if (service == null) {
            return false;
        }

        if (service.getCurrentStatus() != Utilities.Status.AuthError) {
            Log.d(TAG, "Running PTT service exists; opening MainActivity");
            openMain();
            return true;
        }

        return false;
    }

    /**
     * Protected so a subclass can supply a different login client or replace how the refresh is
     * run.
     */
    protected MobileSessionRefresher.LoginClient createLoginClient() {
        return new MobileSessionRefresher.HttpLoginClient();
    }

    protected void runAutomaticStartupLogin(
            MobileSessionRefresher.LoginClient loginClient,
            StartupLoginCallback callback
    ) {
        // refreshNow runs on a separate thread, and its result is posted back with runOnUiThread,
        // so the callback always runs on the main thread.
        Thread loginThread = new Thread(() -> {
            MobileSessionRefresher.Result result =
                    MobileSessionRefresher.refreshNow(
                            getApplicationContext(),
                            loginClient,
                            System.currentTimeMillis()
                    );

            runOnUiThread(() -> callback.onComplete(result));
        }, "olem-startup-session-refresh");

        loginThread.start();
    }

    private void handleAutomaticStartupLoginComplete(
            MobileSessionRefresher.Result result,
            String originalInvalidReason
    ) {
        // The refresh can finish after the activity is finishing or destroyed, and in that case no
        // other screen is started.
        if (destroyed || isFinishing()) {
            return;
        }

        if (result == MobileSessionRefresher.Result.REFRESHED) {
            Log.d(TAG, "Startup mobile session refresh succeeded");
            openMain();
            return;
        }

        SharedPreferences prefs =
                getSharedPreferences("FleetControlPrefs", MODE_PRIVATE);

        // The cache is read again because a refresh that did not return REFRESHED may still have
        // left a usable session.
        String currentInvalidReason = cachedSessionInvalidReason(prefs);

        if (currentInvalidReason.isEmpty()) {
            Log.d(TAG, "Opening main after startup refresh left usable cached session");
            openMain();
            return;
        }

        Log.w(TAG, "Startup mobile session refresh did not complete result=" + result);

        // The expired reason is chosen if either check reported it, which keeps the cache for
        // manual sign-in. Otherwise the original reason is used: original "x" with current "y"
        // gives "x", so the cache is cleared.
        String reasonForLogin = EXPIRED_CACHED_TOKEN.equals(currentInvalidReason)
                ? currentInvalidReason
                : originalInvalidReason;

        openLoginForInvalidSession(reasonForLogin);
    }

    private String cachedSessionInvalidReason(SharedPreferences prefs) {
        return CachedSessionValidator.invalidCachedSessionReason(
                prefs.getString("user", null),
                prefs.getString("ServiceSettings", null),
                System.currentTimeMillis()
        );
    }

    private void openLoginForInvalidSession(String invalidReason) {
        if (!EXPIRED_CACHED_TOKEN.equals(invalidReason)) {
            // Any reason other than an expired token means the cache is unusable,
            // so local state is cleared; an expired token keeps it for manual sign-in.
            Log.w(TAG, "Clearing unusable cached session reason=" + invalidReason);
            clearCurrentSession();
        } else {
            Log.w(TAG, "Cached token expired; opening login for manual sign-in");
        }

        openLogin();
    }

    /**
     * Clears every key in FleetControlPrefs, not only session keys. It then terminates the running
     * service instance, if any, and also stops the service through its intent.
     */
    private void clearCurrentSession() {
        SharedPreferences prefs =
                getSharedPreferences("FleetControlPrefs", MODE_PRIVATE);

        prefs.edit().clear().apply();

        if (PTT_Service.Instance != null) {
            PTT_Service.Instance.terminate();
        }

        stopService(new Intent(this, PTT_Service.class));
    }

    private void openLogin() {
        Intent intent = new Intent(this, Login.class);
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back from Login does not
        // return here, and finish() then ends this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utilities.onActivityVisible();
    }

    @Override
    protected void onStop() {
        // Hidden is reported before super.onStop, mirroring onStart, where visible is reported
        // after super.onStart.
        Utilities.onActivityHidden();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Invoked on the main thread by runAutomaticStartupLogin with the refresh result.
     */
    interface StartupLoginCallback {

        void onComplete(MobileSessionRefresher.Result result);
    }
}
