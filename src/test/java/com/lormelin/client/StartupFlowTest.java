/*
 * Launches StartupActivity with and without a stored session and checks which screen it starts
 * next. It then checks that MainActivity starts PTT_Service, and that the boot receiver posts a
 * notification or opens the app, depending on overlay permission.
 */
package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lormelin.client.PTTServiceHelpers.PTT_ServiceRunOnStartup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Where the app goes when it starts: Login, or the main screen that starts the service. */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    /**
     * getNextStartedActivity removes the intent it returns from Robolectric's queue, so each call
     * sees the next start, or null when none is left.
     */
    private String nextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutSessionStartupOpensLogin() {
        StandInHarness.launch(StartupActivity.class);
        assertEquals(Login.class.getName(), nextActivity());
    }

    @Test
    public void storedSessionOpensMainWhichStartsTheService() throws Exception {
        String token = SessionRulesTest.jwt(System.currentTimeMillis() / 1000 + 6 * 3600);
        // A valid login is stored directly, with a token six hours from expiry, so startup finds a
        // usable session without going through the Login screen.
        MobileSessionStore.persistSuccessfulLogin(app, SessionRulesTest.loginData(10, SessionRulesTest.SETTINGS),
                token, "acme", "driver1", "pass1", false);
        StandInHarness.prepareDevice();

        StandInHarness.launch(StartupActivity.class);
        assertEquals(MainActivity.class.getName(), nextActivity());
        // Robolectric records the start intent but does not run the activity, so MainActivity is
        // launched by hand.
        StandInHarness.launch(MainActivity.class);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the main screen starts the service", service);
        assertEquals(PTT_Service.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void bootOpensTheAppOrPostsTheStartNotification() {
        new PTT_ServiceRunOnStartup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without permission to draw overlays, boot posts one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // With that permission, the same boot intent starts StartupActivity instead.
        ShadowSettings.setCanDrawOverlays(true);
        new PTT_ServiceRunOnStartup().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(StartupActivity.class.getName(), nextActivity());
    }
}
