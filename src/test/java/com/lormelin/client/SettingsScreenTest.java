/*
 * Drives SettingsActivity through its views and key events, then checks the effect elsewhere: the
 * stored playback volume, the direction and text of the next Login screen, a learned hardware
 * button acting on a connected service, and logout ending the session. Tests that need the relay
 * sign in through StandInHarness. tearDown destroys every launched screen and the service, so no
 * state crosses tests.
 */
package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lormelin.client.PTTServiceHelpers.PttHardwareButtonProfile;
import com.lormelin.standin.DispatchStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen writes each setting and the running service applies it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    @Test
    public void volumeControlWritesThePlaybackVolume() {
        SettingsActivity settings = StandInHarness.launch(SettingsActivity.class);
        SeekBar volume = settings.findViewById(R.id.volumeSeekBar);
        // The seek bar opens at the default percent, and moving it stores the new value with no
        // separate save step.
        assertEquals(PTTAudioVolumePreference.DEFAULT_PERCENT, volume.getProgress());
        volume.setProgress(40);
        assertEquals(40, PTTAudioVolumePreference.readPercent(app));
    }

    @Test
    public void arabicTurnsTheNextScreenRightToLeftAndEnglishTurnsItBack() {
        SettingsActivity settings = StandInHarness.launch(SettingsActivity.class);
        // The choice applies to screens created afterwards, so a fresh Login is launched to see
        // it.
        settings.findViewById(R.id.languageArabic).performClick();
        Login login = StandInHarness.launch(Login.class);
        assertEquals(View.LAYOUT_DIRECTION_RTL, login.getWindow().getDecorView().getLayoutDirection());
        assertEquals("تسجيل الدخول", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());

        settings.findViewById(R.id.languageEnglish).performClick();
        login = StandInHarness.launch(Login.class);
        assertEquals(View.LAYOUT_DIRECTION_LTR, login.getWindow().getDecorView().getLayoutDirection());
        assertEquals("Sign in", ((TextView) login.findViewById(R.id.loginButton)).getText().toString());
    }

    @Test
    public void learnedButtonIsStoredAndTalksThroughTheService() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        SettingsActivity settings = StandInHarness.launch(SettingsActivity.class);

        // Learning is a click on a learn button followed by a key press and release; here F2 first
        // takes the SOS role.
        settings.findViewById(R.id.learnSosButton).performClick();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        // Learning F2 as the PTT button while it still serves SOS must store nothing.
        settings.findViewById(R.id.learnPttButton).performClick();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        assertNull("one button serves one role", app.getSharedPreferences("FleetControlPrefs", 0)
                .getString(PttHardwareButtonProfile.PREF_PTT_HARDWARE_BUTTON, null));
        // Clearing SOS frees F2, so the second attempt to learn it as PTT is stored.
        settings.findViewById(R.id.clearSosButton).performClick();
        settings.findViewById(R.id.learnPttButton).performClick();
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));

        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();
        // The key goes straight to the service's coordinator, which must claim the press by
        // returning true; the release must then stop the talk.
        assertTrue(service.platformCoordinator().handleHardwareKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)));
        TalkTest.assertTalksAndStops(service, standIn, before, () -> service.platformCoordinator()
                .handleHardwareKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2)));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        SettingsActivity settings = StandInHarness.launch(SettingsActivity.class);

        settings.findViewById(R.id.logoutButton).performClick();
        // The intent is only peeked, not consumed, while polling for Login.
        StandInHarness.waitFor("Login", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Login.class.getName().equals(next.getComponent().getClassName());
        });
        assertTrue(app.getSharedPreferences("FleetControlPrefs", 0).getAll().isEmpty());
        assertNull(PTT_Service.Instance);
        assertTrue(standIn.log().contains("audit 7 LOGOUT_REQUESTED"));
    }
}
