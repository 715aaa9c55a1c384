package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormelin.client.model.user;
import com.lormelin.standin.DispatchStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Signing in as a user does it on the Login screen, and the automatic re-login at start. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    private static String snackbarText(Login login) throws InterruptedException {
        // Waits until the snackbar's text view exists in the window before reading it.
        StandInHarness.waitFor("snackbar", () -> login.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) login.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private boolean mainOpened() {
        // Peeking leaves the intent queued, so an activity started earlier in the test would be
        // seen first; tests that sign in beforehand clear the queue for that reason.
        Intent next = shadowOf(app).peekNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static void type(Login login, String company, String username, String password) {
        ((EditText) login.findViewById(R.id.companyCode)).setText(company);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        Login login = StandInHarness.launch(Login.class);
        type(login, "acme", "driver1", "");
        assertEquals(app.getString(R.string.EmptyFields), snackbarText(login));
        int logged = standIn.log().size();

        type(login, "acme", "driver1", "wrong");
        // The snackbar from the first attempt is still in the window, so waiting only for it to
        // exist would pass at once; the wait is on its text changing to the refusal message.
        StandInHarness.waitFor("refusal", () -> app.getString(R.string.WrongUserPass).equals(
                ((TextView) login.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString()));
        assertEquals("login refused acme/driver1", standIn.log().get(logged));
        assertFalse(mainOpened());
    }

    @Test
    public void quickLoginSignsInAgainAfterBiometricConfirmation() throws Exception {
        StandInHarness.signIn("driver1", "pass1");
        assertNull(QuickLoginCredentialStore.loadPassword(app, "acme", null));
        // Drops the activities started during sign-in, so mainOpened reflects only the quick login
        // below.
        shadowOf(app).clearNextStartedActivities();
        Login login = StandInHarness.launch(Login.class);

        EditText company = login.findViewById(R.id.companyCode);
        assertFalse("the saved company code is locked", company.isEnabled());
        login.findViewById(R.id.editCompanyCodeButton).performClick();
        assertTrue(company.isEnabled());

        LinearLayout accounts = login.findViewById(R.id.quickLoginButtonsContainer);
        assertEquals(View.VISIBLE, login.findViewById(R.id.quickLoginCard).getVisibility());
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        accounts.getChildAt(0).performClick();
        StandInHarness.waitFor("biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        StandInHarness.waitFor("MainActivity", this::mainOpened);
    }

    @Test
    public void expiredSessionIsRefreshedAtStartup() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.signIn("driver1", "pass1");
        shadowOf(app).clearNextStartedActivities();
        SharedPreferences prefs = app.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        JSONObject stored = new JSONObject(prefs.getString("user", null));
        // Replaces only the token, with one built from a time sixty seconds before now; commit()
        // writes it synchronously, so StartupActivity reads the changed value.
        stored.put("token", SessionRulesTest.jwt(System.currentTimeMillis() / 1000 - 60));
        prefs.edit().putString("user", stored.toString()).commit();
        int logged = standIn.log().size();

        StandInHarness.launch(StartupActivity.class);
        StandInHarness.waitFor("MainActivity", this::mainOpened);
        // The first line after the snapshot must be the fresh login. Afterwards the cached session
        // must count as usable and the stored token must differ from the one written above.
        assertEquals("login 7 version 100003", standIn.log().get(logged));
        assertTrue(CachedSessionValidator.hasUsableCachedSession(prefs));
        assertFalse(stored.getString("token").equals(new user(prefs.getString("user", null)).getToken()));
    }
}
