/*
 * Decides from the cached user token whether the relay session needs a new token. If it does, it
 * logs in again with the newest quick-login account and saves the result through
 * MobileSessionStore.persistSuccessfulLogin. Control runs from refreshIfRequired to
 * isCachedTokenRefreshRequired, then refreshNow, loadLastStoredCredential, LoginClient.login and
 * finally persistence. The login goes through the LoginClient interface, and HttpLoginClient is
 * the form-POST implementation. Every failure comes back as a Result value instead of an
 * exception.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormelin.client.model.user;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Refreshes the mobile relay token from the stored quick-login credentials.
 *
 * A refresh is only performed when the cached token needs one.
 */
final class MobileSessionRefresher {

    private MobileSessionRefresher() {
    }

    /**
     * Returns false when no user is cached or the stored JSON is blank. A device that never logged
     * in therefore gets NOT_NEEDED, not MISSING_CREDENTIALS. Whether the token is too old is
     * decided by CachedSessionValidator against nowMs.
     */
    static boolean isCachedTokenRefreshRequired(SharedPreferences preferences, long nowMs) {
        String userJson = preferences.getString("user", null);

        if (userJson == null || userJson.trim().isEmpty()) {
            return false;
        }

        user cachedUser = new user(userJson);
        return CachedSessionValidator.shouldRefreshToken(cachedUser.getToken(), nowMs);
    }

    static Result refreshIfRequired(Context context, LoginClient loginClient, long nowMs) {
        // Reads the same preferences file that persistSuccessfulLogin writes "user" into.
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);

        if (!isCachedTokenRefreshRequired(preferences, nowMs)) {
            return Result.NOT_NEEDED;
        }

        return refreshNow(context, loginClient, nowMs);
    }

    /**
     * Skips the need check. nowMs is also sent to the server as the clientUtcMs form field.
     */
    static Result refreshNow(Context context, LoginClient loginClient, long nowMs) {
        StoredCredential storedCredential = loadLastStoredCredential(context);

        if (storedCredential == null) {
            return Result.MISSING_CREDENTIALS;
        }

        // Any exception thrown by login or persistence, network or JSON, ends as FAILED.
        try {
            JSONObject response = loginClient.login(
                    storedCredential.companyCode,
                    storedCredential.username,
                    storedCredential.password,
                    nowMs);

            // A missing "success" field counts as false.
            if (!response.optBoolean("success", false)) {
                return Result.FAILED;
            }

            JSONObject data = response.optJSONObject("data");
            // The token is read from the top level of the response, while the user payload sits
            // under "data"; both must be present.
            String relayToken = response.optString("token", "");

            if (data == null || relayToken.trim().isEmpty()) {
                return Result.FAILED;
            }

            // Passing true for offerQuickLogin saves the credentials again, as after a manual
            // login.
            boolean persisted = MobileSessionStore.persistSuccessfulLogin(
                    context,
                    data,
                    relayToken,
                    storedCredential.companyCode,
                    storedCredential.username,
                    storedCredential.password,
                    true);

            // persistSuccessfulLogin returns false when it rejects the response, for example no
            // positive groupId or no serviceSettings, and that becomes FAILED.
            return persisted ? Result.REFRESHED : Result.FAILED;
        } catch (Exception exception) {
            return Result.FAILED;
        }
    }

    /**
     * Takes the first recent account, which the last login put first and so is the cached
     * session's user, when it has a non-empty saved password; null means it has none.
     */
    private static StoredCredential loadLastStoredCredential(Context context) {
        List<QuickLoginCredentialStore.QuickLoginAccount> savedAccounts = QuickLoginCredentialStore.loadRecentAccounts(context);

        if (savedAccounts.isEmpty()) {
            return null;
        }
        // An older account further down would sign in as somebody else.
        QuickLoginCredentialStore.QuickLoginAccount account = savedAccounts.get(0);
        String password = QuickLoginCredentialStore.loadPassword(context, account.getCompanyCode(), account.getUsername());

        if (password != null && !password.isEmpty()) {
            return new StoredCredential(account.getCompanyCode(), account.getUsername(), password);
        }

        return null;
    }

    enum Result {
        REFRESHED,
        NOT_NEEDED,
        MISSING_CREDENTIALS,
        FAILED
    }

    /**
     * Implementations return the parsed response and may throw; refreshNow turns any throw into
     * FAILED.
     */
    interface LoginClient {
        JSONObject login(String companyCode, String username, String password, long clientUtcMs) throws Exception;
    }

    private static final class StoredCredential {
        private final String companyCode;
        private final String username;
        private final String password;

        private StoredCredential(String companyCode, String username, String password) {
            this.companyCode = companyCode;
            this.username = username;
            this.password = password;
        }
    }

    static final class HttpLoginClient implements LoginClient {

        @Override
        public JSONObject login(String companyCode, String username, String password, long clientUtcMs) throws Exception {
            // The form body is encoded before the connection opens, so an encoding failure never
            // opens a connection.
            byte[] formBody = buildFormBody(companyCode, username, password, clientUtcMs).getBytes(StandardCharsets.UTF_8);
            URL resourceUrl = new URL("https://api.relay-service.example/api/mobile/login");
            HttpURLConnection connection = (HttpURLConnection) resourceUrl.openConnection();
            try {
                connection.setRequestMethod("POST");
                // Ten-second connect and read limits bound how long a refresh call can block.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setRequestProperty("Accept", "application/json");

                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(formBody);
                }

                // For status 400 and above the error stream is read, so a JSON error body from the
                // server still parses. A null error stream reads as "".
                InputStream responseStream = connection.getResponseCode() >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                String responseBody = readBody(responseStream);

                if (responseBody.trim().isEmpty()) {
                    // An empty body is turned into success=false, which refreshNow reports as
                    // FAILED.
                    return new JSONObject().put("success", false);
                }

                // A body that is not JSON throws JSONException here.
                return new JSONObject(responseBody);
            } finally {
                // Runs after success and after a throw alike, releasing the connection every time.
                connection.disconnect();
            }
        }

        private static String buildFormBody(String companyCode, String username, String password, long clientUtcMs) throws Exception {
            // The company code is normalized before sending. Each value is form-encoded, so a
            // username "a b" is sent as "a+b".
            return "companyCode=" + encode(SavedCompanyCodeStore.normalizeCompanyCode(companyCode))
                    + "&username=" + encode(username)
                    + "&password=" + encode(password)
                    + "&version=" + encode(Integer.toString(BuildConfig.VERSION_CODE))
                    + "&clientUtcMs=" + encode(Long.toString(clientUtcMs));
        }

        private static String encode(String value) throws Exception {
            // Null becomes "", so an absent value is sent as an empty field and not as the text
            // "null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }

        private static String readBody(InputStream inputStream) throws Exception {
            if (inputStream == null) {
                return "";
            }

            StringBuilder responseBuilder = new StringBuilder();

            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined with no separator; the line breaks are dropped before JSON
                // parsing.
                while ((line = bufferedReader.readLine()) != null) {
                    responseBuilder.append(line);
                }
            }

            return responseBuilder.toString();
        }
    }
}
