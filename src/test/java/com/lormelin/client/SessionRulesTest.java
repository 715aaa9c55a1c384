/*
 * Checks the rules behind a stored login, using a Robolectric application's shared preferences. A
 * login reply from loginData and a token from jwt go through MobileSessionStore, and
 * CachedSessionValidator then judges what was stored. The other tests check that a login with no
 * group or with bad settings stores nothing, that the directories resolve names, and that audio
 * settings accept only whole Opus frame durations.
 */
package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.lormelin.client.model.dispatchersList;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;
import com.lormelin.client.model.usersList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules a stored login rests on: what is persisted, and how the cached session is judged. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only the middle segment matters here: the URL-safe, unpadded Base64 of a JSON object whose
     * exp is the expiry in epoch seconds; the first and last segments are fixed.
     */
    static String jwt(long expSeconds) {
        String payload = "{\"exp\":" + expSeconds + "}";
        return "eyJhbGciOiJIUzI1NiJ9."
                + Base64.encodeToString(payload.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                + ".c2ln";
    }

    /**
     * Builds a login reply for user 7 in the given group, with the settings JSON inlined as given,
     * one other user and one dispatcher.
     */
    static JSONObject loginData(int groupId, String settings) throws Exception {
        return new JSONObject("{\"user\":{\"id\":7,\"name\":\"Driver Seven\",\"groupId\":" + groupId + ",\"shift\":\"A\"},"
                + "\"serviceSettings\":" + settings + ","
                + "\"otherUsers\":[{\"id\":8,\"name\":\"Eight\"}],\"dispatchers\":[{\"id\":1,\"name\":\"Desk\"}]}");
    }

    /**
     * 320 samples at 16000 Hz is a 20 ms frame.
     */
    static final String SETTINGS = "{\"groupId\":10,\"relayHost\":\"127.0.0.1\",\"wsUrl\":\"ws://127.0.0.1:1/ws\","
            + "\"udpPort\":40000,\"sampleRate\":16000,\"frameSize\":320}";

    private SharedPreferences prefs() {
        return context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void successfulLoginIsStoredAndJudgedUsable() throws Exception {
        long now = System.currentTimeMillis();
        // Expires six hours ahead: now in seconds plus 6 × 3600 = 21600.
        String token = jwt(now / 1000 + 6 * 3600);
        // The company code is passed padded and in capitals, and is expected back trimmed and
        // lower-cased.
        assertTrue(MobileSessionStore.persistSuccessfulLogin(context, loginData(10, SETTINGS), token,
                " ACME ", "driver", "secret", false));

        user stored = new user(prefs().getString("user", null));
        assertEquals(7, stored.getId());
        assertEquals(10, stored.getGroupId());
        assertEquals(token, stored.getToken());
        // unknown keys and the added company code survive the round trip
        JSONObject json = new JSONObject(stored.toString());
        assertEquals("acme", json.getString("companyCode"));
        assertEquals("A", json.getString("shift"));
        assertTrue(CachedSessionValidator.hasUsableCachedSession(prefs()));

        // an expired or malformed token, or a broken user, makes the session unusable
        String settings = prefs().getString("ServiceSettings", null);
        // Judged seven hours on (7 × 3600000 ms), which is one hour past the expiry, so the token
        // alone makes the session unusable.
        assertEquals("expired_cached_token", CachedSessionValidator.invalidCachedSessionReason(
                stored.toString(), settings, now + 7 * 3600_000L));
        assertEquals("invalid_cached_user", CachedSessionValidator.invalidCachedSessionReason("{not json", settings, now));
        // A user with no stored settings counts as no session, not as a broken one.
        assertEquals("missing_cached_session", CachedSessionValidator.invalidCachedSessionReason(stored.toString(), null, now));
    }

    @Test
    public void loginWithoutGroupOrWithBadSettingsStoresNothing() throws Exception {
        String token = jwt(System.currentTimeMillis() / 1000 + 6 * 3600);
        assertFalse(MobileSessionStore.persistSuccessfulLogin(context, loginData(0, SETTINGS), token, "acme", "d", "p", false));
        // These settings have no websocket URL and no audio fields, and give UDP port 0.
        assertFalse(MobileSessionStore.persistSuccessfulLogin(context,
                loginData(10, "{\"groupId\":10,\"relayHost\":\"127.0.0.1\",\"udpPort\":0}"), token, "acme", "d", "p", false));
        // Robolectric gives each test a fresh application, so this shows that neither refused
        // attempt wrote a user.
        assertNull(prefs().getString("user", null));
        // The refusal leaves a diagnostic code behind instead.
        assertEquals("CFG-01", prefs().getString(RuntimeDiagnosticReporter.PREF_DIAGNOSTIC_CODE, null));
    }

    @Test
    public void directoriesNameKnownIdsAndStopAtABadEntry() {
        // The second entry has a non-numeric id, so parsing stops there and id 9, listed after it,
        // gets no name.
        usersList users = new usersList("[{\"id\":8,\"name\":\"Eight\"},{\"id\":\"x\"},{\"id\":9,\"name\":\"Nine\"}]");
        assertEquals("Eight", users.getNameFromID(8));
        assertEquals("", users.getNameFromID(9));
        // Unparseable input gives an empty directory whose lookups return an empty string.
        assertEquals("", new usersList("not json").getNameFromID(8));
        assertEquals("Desk", new dispatchersList("[{\"id\":1,\"name\":\"Desk\"}]").getNameWithID(1));
    }

    @Test
    public void audioSettingsAcceptOnlyWholeOpusFrameDurations() throws Exception {
        new serviceSettings(SETTINGS).validateLoginContract();
        // 300 samples at 16000 Hz is 18.75 ms, not an Opus frame length; 882 samples at 44100 Hz
        // is 20 ms, but 44100 Hz is not an Opus sampling rate.
        for (String bad : new String[]{"\"sampleRate\":16000,\"frameSize\":300", "\"sampleRate\":44100,\"frameSize\":882"}) {
            serviceSettings settings = new serviceSettings(SETTINGS.replace("\"sampleRate\":16000,\"frameSize\":320", bad));
            try {
                settings.validateLoginContract();
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // rejected as it should be
            }
        }
        // 960 samples at 16000 Hz is 60 ms, which is a whole Opus frame duration.
        new serviceSettings(SETTINGS.replace("\"frameSize\":320", "\"frameSize\":960")).validateLoginContract();
    }
}
