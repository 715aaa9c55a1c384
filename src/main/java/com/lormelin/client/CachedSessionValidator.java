/*
 * Decides whether a cached session can be restored from the cached user record, the cached service
 * settings and the exp claim inside the user's JWT. invalidCachedSessionReason returns an empty
 * string for a usable session and a short reason code otherwise. hasUsableCachedSession feeds it
 * preferences and the wall clock. tokenExpiresAtMs returns Long.MIN_VALUE when no expiry can be
 * read, and validateToken and shouldRefreshToken both build on that sentinel.
 */
package com.lormelin.client;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lormelin.client.model.user;

import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Validates the restored local session by parsing the cached user and its JWT expiry.
 */
public final class CachedSessionValidator {

    private static final String TAG = "SESSION";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * A token must outlive the current time by more than 30 seconds to count as valid.
     */
    private static final long TOKEN_EXPIRY_SKEW_MS = 30_000L;
    /**
     * One hour; shouldRefreshToken reports true once the expiry falls within it.
     */
    static final long TOKEN_REFRESH_WINDOW_MS = 60L * 60L * 1_000L;

    private CachedSessionValidator() {
    }

    public static boolean hasUsableCachedSession(SharedPreferences prefs) {
        String userModelString = prefs.getString("user", null);
        String serviceSettingsString = prefs.getString("ServiceSettings", null);
        return invalidCachedSessionReason(userModelString, serviceSettingsString, System.currentTimeMillis()).isEmpty();
    }

    static String invalidCachedSessionReason(
            String userModelString,
            String serviceSettingsString,
            long nowMs) {
        // A null user string, or a null or blank settings string, counts as no cached session.
        if (userModelString == null || serviceSettingsString == null || serviceSettingsString.trim().isEmpty()) {
            return "missing_cached_session";
        }
        user cachedUser = new user(userModelString);
        if (cachedUser.getGroupId() <= 0) {
            return "invalid_cached_user";
        }

        TokenStatus tokenStatus = validateToken(cachedUser.getToken(), nowMs);
        if (tokenStatus == TokenStatus.VALID) {
            return "";
        }
        if (tokenStatus == TokenStatus.EXPIRED) {
            return "expired_cached_token";
        }
        // A token that is neither valid nor expired is missing or malformed; a null or empty token
        // is reported as invalid_cached_user and anything else as invalid_cached_token.
        return cachedUser.getToken() == null || cachedUser.getToken().isEmpty()
                ? "invalid_cached_user"
                : "invalid_cached_token";
    }

    static TokenStatus validateToken(String jwt, long nowMs) {
        long expiresAtMs = tokenExpiresAtMs(jwt);
        if (expiresAtMs == Long.MIN_VALUE) {
            return jwt == null || jwt.trim().isEmpty() ? TokenStatus.MISSING : TokenStatus.MALFORMED;
        }
        // Example: at now 1,000,000 ms an expiry of 1,030,000 is EXPIRED because it is not beyond
        // now plus the skew, while 1,030,001 is VALID.
        return expiresAtMs > nowMs + TOKEN_EXPIRY_SKEW_MS
                ? TokenStatus.VALID
                : TokenStatus.EXPIRED;
    }

    /**
     * Returns true when the signed JWT expiry is known and the configured rotation
     * window begins at or before the supplied current timestamp.
     */
    static boolean shouldRefreshToken(String jwt, long nowMs) {
        long expiresAtMs = tokenExpiresAtMs(jwt);
        return expiresAtMs != Long.MIN_VALUE
                && expiresAtMs <= nowMs + TOKEN_REFRESH_WINDOW_MS;
    }

    static long tokenExpiresAtMs(String jwt) {
        if (jwt == null || jwt.trim().isEmpty()) return Long.MIN_VALUE;
        // A JWT has header, payload and signature segments, and only the payload is decoded.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || parts[1].trim().isEmpty()) return Long.MIN_VALUE;
        try {
            byte[] payload = Base64.decode(padBase64Url(parts[1].trim()), Base64.URL_SAFE | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, UTF_8));
            if (!claims.has("exp")) return Long.MIN_VALUE;
            // exp is in seconds; a non-numeric value falls back to Long.MIN_VALUE and is rejected
            // along with zero or negative values.
            long expSeconds = claims.optLong("exp", Long.MIN_VALUE);
            if (expSeconds <= 0L) return Long.MIN_VALUE;
            // Clamps values whose millisecond form would overflow and treats them as never
            // expiring.
            if (expSeconds > Long.MAX_VALUE / 1_000L) return Long.MAX_VALUE;
            return expSeconds * 1_000L;
        } catch (Exception e) {
            Log.w(TAG, "Unable to parse cached relay JWT", e);
            return Long.MIN_VALUE;
        }
    }

    private static String padBase64Url(String value) {
        // Example: a 10-character segment has remainder 2 and gets two '=' characters, giving 12.
        int padding = value.length() % 4;
        if (padding == 0) return value;
        StringBuilder padded = new StringBuilder(value);
        for (int i = 0; i < 4 - padding; i++) padded.append('=');
        return padded.toString();
    }

    enum TokenStatus {
        VALID, MISSING, MALFORMED, EXPIRED
    }
}
