package com.lormelin.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.lormelin.standin.DispatchStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the stand-in dispatch server as a user would: sign in on the Login
 * screen, then the service that MainActivity starts connects to the relay.
 */
final class StandInHarness {
    static final int DRIVER_ONE = 7;
    static final int DRIVER_TWO = 8;
    private static DispatchStandIn standIn;
    private static ServiceController<PTT_Service> service;

    private StandInHarness() {
    }

    static synchronized DispatchStandIn standIn() throws Exception {
        if (standIn == null) {
            standIn = new DispatchStandIn(new File("stubs/dispatch-standin.json"), new File("target/standin"));
            standIn.start(443);
        }
        return standIn;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Utilities.getRequiredPermissions());
        shadowOf(app).grantPermissions(Utilities.getRequiredBackgroundPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Types the account into the Login screen and waits until it opens MainActivity. */
    static Login signIn(String username, String password) throws Exception {
        standIn();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.companyCode)).setText("ACME");
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor("MainActivity", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        return login;
    }

    /** Signs in and starts the service as MainActivity does, then waits until media is ready. */
    static PTT_Service connect(String username, String password, int userId) throws Exception {
        grantAll();
        signIn(username, password);
        service = Robolectric.buildService(PTT_Service.class).create();
        waitFor("media ready", () -> standIn.isConnected(userId) && PTT_Service.Instance != null
                && PTT_Service.Instance.canStartTransmission(false));
        return service.get();
    }

    static void stopService() {
        if (service != null && PTT_Service.Instance == service.get()) {
            service.get().DoNotRestart = true;
            service.destroy();
        }
        service = null;
    }
}
