/*
 * Fetches a JSON update manifest from the build-configured URL on an AsyncTask worker and parses
 * it through AppUpdateInfo. The update is kept only if it is newer than the running VERSION_CODE
 * and has an APK URL for this device. The result reaches Callback in onPostExecute, on the main
 * thread. Network errors, non-2xx responses, bad JSON and a blank URL all end as a null result, so
 * callers read null as no update. Under Robolectric the callback gets null synchronously and no
 * request is made.
 */
package com.lormelin.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Fetches the Android update manifest and reports a newer, installable update, if any.
 */
final class AppUpdateChecker {

    private static final String TAG = "AppUpdateChecker";
    /**
     * Connect and read are each capped at four seconds, so an unreachable server ends the check
     * quickly.
     */
    private static final int CONNECT_TIMEOUT_MS = 4_000;
    private static final int READ_TIMEOUT_MS = 4_000;

    interface Callback {
        void onUpdateCheckComplete(AppUpdateInfo updateInfo);
    }

    private AppUpdateChecker() {
    }

    static void check(Context context, Callback callback) {
        if (isRobolectric()) {
            callback.onUpdateCheckComplete(null);
            return;
        }
        new CheckTask(callback).execute(BuildConfig.ANDROID_UPDATE_MANIFEST_URL);
    }

    /**
     * Uses the build's manifest URL as the base for relative APK paths.
     */
    static AppUpdateInfo parseAvailableUpdate(String json, int currentVersionCode) throws Exception {
        return parseAvailableUpdate(json, currentVersionCode, BuildConfig.ANDROID_UPDATE_MANIFEST_URL);
    }

    static AppUpdateInfo parseAvailableUpdate(String json, int currentVersionCode, String manifestUrl) throws Exception {
        // The JSONObject constructor throws for malformed text, while a wrong schema or platform
        // gives null. Example: manifest versionCode 6 against current 5 passes, while 5 against 5
        // returns null.
        AppUpdateInfo updateInfo = AppUpdateInfo.fromJson(new JSONObject(json), manifestUrl);
        if (updateInfo == null) return null;
        if (!updateInfo.isNewerThan(currentVersionCode)) return null;
        if (!updateInfo.isInstallableOnDevice()) return null;
        return updateInfo;
    }

    private static boolean isRobolectric() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    private static String fetchManifest(String urlValue) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlValue).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.connect();
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 throws, and the task logs it and reports no update.
            if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                throw new IllegalStateException("update manifest returned HTTP " + status);
            }

            // Buffers the whole body in memory through 4 KB reads and decodes it as UTF-8.
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return outputStream.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs even when the status check throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static final class CheckTask extends AsyncTask<String, Void, AppUpdateInfo> {

        private final Callback callback;

        private CheckTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected AppUpdateInfo doInBackground(String... params) {
            if (params == null || params.length == 0 || params[0] == null || params[0].trim().isEmpty()) {
                return null;
            }
            try {
                String manifest = fetchManifest(params[0]);
                // The fetched URL is passed as the base so relative APK URLs resolve against the
                // manifest's own location.
                return parseAvailableUpdate(manifest, BuildConfig.VERSION_CODE, params[0]);
            } catch (Exception e) {
                Log.w(TAG, "Unable to check Android update manifest", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AppUpdateInfo updateInfo) {
            callback.onUpdateCheckComplete(updateInfo);
        }
    }
}
