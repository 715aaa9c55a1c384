/*
 * Downloads an update APK in the background, can check its SHA-256, and launches the system
 * package installer for it. doInBackground reuses the cached file named for the update id when
 * SharedPreferences records that id and the file still matches the expected hash. Otherwise it
 * downloads, verifies and then records the id. setContext must be called before execute, because
 * every step reads the context. The static helpers let callers check for and request the
 * install-unknown-apps permission beforehand.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

public class UpdateApp extends AsyncTask<String, Void, Void> {

    Context context;
    String expectedSha256;
    int id;

    public void setContext(Context context, int id){
        setContext(context, id, null);
    }

    /**
     * Trimmed and lowercased to match sha256's lowercase hex; null becomes empty, which turns
     * verification off.
     */
    public void setContext(Context context, int id, String expectedSha256){
        this.context = context;
        this.id = id;
        this.expectedSha256 = expectedSha256 == null ? "" : expectedSha256.trim().toLowerCase(Locale.US);
    }

    @Override
    protected Void doInBackground(String... urls) {
        try {

            SharedPreferences sharedPreferences =  context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
            int downloaded = sharedPreferences.getInt("updateDownloaded",0);
            File file = resolveUpdateFile();

            // Because the default 0 is excluded, an update whose id is 0 is always downloaded
            // again.
            if(downloaded != 0 && downloaded == id && file.exists() && hasExpectedSha256(file)){
                Log.d("UPDATE", "it's downloaded before trying to open");
            }
            else {
                downloadUpdate(urls[0], file);
                verifyExpectedSha256(file);

                // The id is stored only after verification passes, so a failed check leaves the
                // previous record in place.
                sharedPreferences.edit().putInt("updateDownloaded", id).apply();
                Log.d("UPDATE", "download done");
            }

            prepareForPackageInstaller(file);
            Intent intent = buildInstallIntent(file);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, including a bad HTTP status or a checksum mismatch, is only logged, and
            // no installer is started.
            e.printStackTrace();
            Log.e("UpdateAPP", "Update error! " + e.getMessage());
        }

        return null;
    }

    void downloadUpdate(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.connect();
        try {
            int responseCode = connection.getResponseCode();
            // Only 2xx passes: 204 gives family 2 and is accepted, 304 gives family 3 and is
            // rejected, and 199 fails the first test.
            int responseFamily = responseCode / 100;
            if (responseCode < HttpURLConnection.HTTP_OK
                    || responseFamily >= (HttpURLConnection.HTTP_MULT_CHOICE / 100)) {
                throw new IllegalStateException("APK download returned HTTP " + responseCode);
            }

            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(file);
                 InputStream is = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    File resolveUpdateFile() {
        // The external cache is preferred, with internal cache as the fallback; id 42 gives
        // update_42.apk.
        File baseDir = context.getExternalCacheDir();
        if (baseDir == null) {
            baseDir = context.getCacheDir();
        }
        return new File(baseDir, "update_" + id + ".apk");
    }

    private void prepareForPackageInstaller(File file) {
        // Below Android N the installer gets a file URI and reads the path itself, so the file is
        // made world-readable; newer versions use a content URI grant instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            makeReadableForPackageInstaller(file);
        }
    }

    boolean makeReadableForPackageInstaller(File file) {
        return file.setReadable(true, false);
    }

    boolean hasExpectedSha256(File file) throws Exception {
        // An empty expected hash accepts any file, even one that does not exist.
        return expectedSha256 == null || expectedSha256.isEmpty()
                || (file.exists() && expectedSha256.equals(sha256(file)));
    }

    void verifyExpectedSha256(File file) throws Exception {
        if (!hasExpectedSha256(file)) {
            // A mismatched file is deleted so it does not stay in the cache under this id.
            if (file.exists()) {
                file.delete();
            }
            throw new IllegalStateException("APK checksum mismatch");
        }
    }

    String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder result = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            result.append(String.format(Locale.US, "%02x", b));
        }
        return result.toString();
    }

    Intent buildInstallIntent(File file) {
        // From Android N a file URI cannot be handed to another app, so a FileProvider content URI
        // under the authority packageName.fileprovider, with a read grant, is used.
        boolean useFileProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        Uri uri = useFileProvider
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);

        Intent intent = new Intent(
                useFileProvider
                        ? Intent.ACTION_VIEW
                        : Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (useFileProvider) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return intent;
    }

    static boolean canRequestPackageInstalls(Context appContext) {
        // Before Android O there is no per-app install permission, so this reports true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || appContext.getPackageManager().canRequestPackageInstalls();
    }

    static Intent buildUnknownAppSourcesIntent(Context appContext) {
        Intent intent;
        // From O this opens the per-app install-unknown-apps screen; earlier versions open the
        // general security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + appContext.getPackageName()));
        } else {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
