/*
 * Holds one parsed update manifest entry and picks which APK variant this device should install.
 * fromJson accepts only schema version 1 for platform "android" and resolves the modern and legacy
 * APK URLs to absolute http or https URLs. It rejects entries lacking a positive version code or a
 * usable modern URL. Absent optional fields become empty strings or zero. The selected accessors
 * all branch on usesLegacyApk, so the URL, hash and size they return describe the same APK.
 */
package com.lormelin.client;

import android.net.Uri;
import android.os.Build;

import java.net.URL;

import org.json.JSONObject;

final class AppUpdateInfo {

    private static final int SCHEMA_VERSION = 1;
    private static final int MODERN_MIN_SDK = 21;

    private final int versionCode;
    private final String versionName;
    private final boolean mandatory;
    private final int minSupportedVersionCode;
    private final String modernApkUrl;
    private final String legacyApkUrl;
    private final String modernSha256;
    private final String legacySha256;
    private final long modernSizeBytes;
    private final long legacySizeBytes;
    private final String publishedAt;

    private AppUpdateInfo(
            int versionCode,
            String versionName,
            boolean mandatory,
            int minSupportedVersionCode,
            String modernApkUrl,
            String legacyApkUrl,
            String modernSha256,
            String legacySha256,
            long modernSizeBytes,
            long legacySizeBytes,
            String publishedAt
    ) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.mandatory = mandatory;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.modernApkUrl = modernApkUrl;
        this.legacyApkUrl = legacyApkUrl;
        this.modernSha256 = modernSha256;
        this.legacySha256 = legacySha256;
        this.modernSizeBytes = modernSizeBytes;
        this.legacySizeBytes = legacySizeBytes;
        this.publishedAt = publishedAt;
    }

    static AppUpdateInfo fromJson(JSONObject json) {
        // With an empty manifest URL only absolute http or https APK URLs survive, and relative
        // ones become empty.
        return fromJson(json, "");
    }

    static AppUpdateInfo fromJson(JSONObject json, String manifestUrl) {
        if (json.optInt("schemaVersion", 0) != SCHEMA_VERSION) return null;
        if (!"android".equalsIgnoreCase(json.optString("platform", ""))) return null;

        int versionCode = json.optInt("versionCode", 0);
        String modernApkUrl = resolveHttpUrl(manifestUrl, json.optString("modernApkUrl", ""));
        String legacyApkUrl = resolveHttpUrl(manifestUrl, json.optString("legacyApkUrl", ""));
        if (versionCode <= 0 || modernApkUrl.isEmpty()) return null;
        // A legacy URL that was given but could not be resolved rejects the whole entry; otherwise
        // it would become empty and older devices would silently receive the modern APK.
        if (!json.optString("legacyApkUrl", "").trim().isEmpty()
                && legacyApkUrl.isEmpty()) {
            return null;
        }

        // The unprefixed keys sha256 and sizeBytes fill the modern APK's hash and size.
        return new AppUpdateInfo(
                versionCode,
                json.optString("versionName", "").trim(),
                json.optBoolean("mandatory", false),
                json.optInt("minSupportedVersionCode", 0),
                modernApkUrl,
                legacyApkUrl,
                json.optString("sha256", "").trim(),
                json.optString("legacySha256", "").trim(),
                json.optLong("sizeBytes", 0L),
                json.optLong("legacySizeBytes", 0L),
                json.optString("publishedAt", "").trim()
        );
    }

    boolean isNewerThan(int currentVersionCode) {
        return versionCode > currentVersionCode;
    }

    boolean isInstallableOnDevice() {
        return !selectedApkUrl().isEmpty();
    }

    int getVersionCode() {
        return versionCode;
    }

    String getDisplayVersion() {
        // Example: an empty versionName with versionCode 42 displays "42".
        return versionName.isEmpty() ? Integer.toString(versionCode) : versionName;
    }

    boolean isMandatoryFor(int currentVersionCode) {
        // Example: mandatory false, minSupportedVersionCode 100 and current 99 gives true; a
        // minimum of zero or less disables that check.
        return mandatory || (minSupportedVersionCode > 0 && currentVersionCode < minSupportedVersionCode);
    }

    String selectedApkUrl() {
        return usesLegacyApk() ? legacyApkUrl : modernApkUrl;
    }

    String selectedSha256() {
        return usesLegacyApk() ? legacySha256 : modernSha256;
    }

    long selectedSizeBytes() {
        return usesLegacyApk() ? legacySizeBytes : modernSizeBytes;
    }

    // A device below the modern build's minimum SDK takes the legacy build when the manifest
    // lists one.
    private boolean usesLegacyApk() {
        return Build.VERSION.SDK_INT < MODERN_MIN_SDK && !legacyApkUrl.isEmpty();
    }

    String getPublishedAt() {
        return publishedAt;
    }

    /**
     * Absolute http or https values are returned trimmed, and others are resolved against the
     * manifest URL. Example: "app.apk" with a manifest URL ending in "/Android/update.json"
     * resolves into the same directory, ending in "/Android/app.apk".
     */
    private static String resolveHttpUrl(String manifestUrl, String value) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "";
        Uri uri = Uri.parse(trimmed);
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            return trimmed;
        }
        // An empty base cannot resolve a relative value, so it yields no URL.
        if (manifestUrl.trim().isEmpty()) return "";
        try {
            URL resolved = new URL(new URL(manifestUrl), trimmed);
            String resolvedScheme = resolved.getProtocol();
            // Resolution can still produce a non-http scheme, for example when the value itself
            // names ftp, and such a result is rejected.
            if ("https".equalsIgnoreCase(resolvedScheme)
                    || "http".equalsIgnoreCase(resolvedScheme)) {
                return resolved.toString();
            }
        } catch (Exception ignored) {
            // A malformed manifest URL or value makes the URL constructor throw, which yields an
            // empty result.
            return "";
        }
        return "";
    }
}
