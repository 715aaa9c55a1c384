package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in, connect, and the relay's control jobs, end to end against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest {
    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    @Test
    public void signedInServiceConnectsAndIsReadyToTalk() throws Exception {
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        assertEquals(10, service.getActiveChannelId());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE)
                .getBoolean("auto_login_allowed", false));
    }
}
