/*
 * Checks a login response and writes the cached session (user with relay token, other users,
 * service settings, dispatchers, intent actions) into shared preferences. After that it records
 * the company code and, if asked, the quick-login credentials. The token, groupId and
 * serviceSettings checks all run before the editor is opened, so a rejected response writes no
 * preferences. Returns false on any rejection or JSONException.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormelin.client.model.serviceSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MobileSessionStore {

    private MobileSessionStore() {
    }

    static boolean persistSuccessfulLogin(Context context,
                                          JSONObject data,
                                          String relayToken,
                                          String loginCompanyCode,
                                          String loginUsername,
                                          String loginPassword,
                                          boolean offerQuickLogin) {
        // A blank token is refused before any JSON is read.
        if (relayToken.trim().isEmpty()) {
            return false;
        }

        try {
            // getJSONObject throws JSONException when "user" is missing, and the catch below
            // returns false.
            JSONObject userObject = data.getJSONObject("user");
            String normalizedCompanyCode = SavedCompanyCodeStore.normalizeCompanyCode(loginCompanyCode);

            // Store the relay token and company code in the cached user payload.
            userObject.put("token", relayToken);

            // An empty normalized code keeps whatever companyCode the server sent.
            if (!normalizedCompanyCode.isEmpty()) {
                userObject.put("companyCode", normalizedCompanyCode);
            }

            // A missing, zero or negative groupId rejects the whole login.
            if (userObject.optInt("groupId", 0) <= 0) {
                return false;
            }

            JSONArray otherUsers = data.optJSONArray("otherUsers");
            if (otherUsers == null) {
                otherUsers = new JSONArray();
            }

            JSONObject serviceSettings = data.optJSONObject("serviceSettings");
            if (serviceSettings == null) {
                return false;
            }

            try {
                // If validation throws, diagnostic CFG-01 is reported and the login is rejected.
                // If it passes, clearIfCode is called with CFG-01.
                new serviceSettings(serviceSettings.toString())
                        .validateLoginContract();
                RuntimeDiagnosticReporter.clearIfCode(context, "CFG-01");
            } catch (RuntimeException exception) {
                RuntimeDiagnosticReporter.report(
                        context,
                        "CFG-01",
                        R.string.diagnostic_invalid_service_settings);
                return false;
            }

            JSONArray dispatchers = data.optJSONArray("dispatchers");
            if (dispatchers == null) {
                dispatchers = new JSONArray();
            }

            // Action lists are written only when present, so a response without them leaves
            // earlier stored lists in place.
            JSONArray pttActions = data.optJSONArray("pttActions");
            JSONArray sosActions = data.optJSONArray("sosActions");
            JSONArray bluetoothHfpCompanyIds = data.optJSONArray("bluetoothHfpCompanyIds");

            SharedPreferences preferences =
                    context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("user", userObject.toString());
            editor.putString("otherUsers", otherUsers.toString());
            editor.putString("ServiceSettings", serviceSettings.toString());
            editor.putString("dispatchers", dispatchers.toString());
            // Set to true on every saved login, whether from a refresh or a manual sign-in.
            editor.putBoolean(
                    "auto_login_allowed",
                    true);

            if (pttActions != null) {
                editor.putString("ptt_intent_actions", pttActions.toString());
            }

            if (sosActions != null) {
                editor.putString("sos_intent_actions", sosActions.toString());
            }

            if (bluetoothHfpCompanyIds != null) {
                editor.putString(
                        "bluetooth_hfp_company_ids",
                        bluetoothHfpCompanyIds.toString());
            } else {
                // Removed when absent, so an old list of Bluetooth company ids is not kept.
                editor.remove("bluetooth_hfp_company_ids");
            }

            // apply writes in the background; the in-memory preferences already hold the new
            // values.
            editor.apply();
            // AUTH-01 is cleared only after the session values are saved.
            RuntimeDiagnosticReporter.clearIfCode(context, "AUTH-01");
            SavedCompanyCodeStore.rememberSuccessfulCompanyCode(context, normalizedCompanyCode);

            if (offerQuickLogin) {
                QuickLoginCredentialStore.rememberSuccessfulLogin(
                        context,
                        normalizedCompanyCode,
                        loginUsername,
                        loginPassword);
            }

            return true;
        } catch (JSONException exception) {
            return false;
        }
    }
}
