package com.lormelin.client;

public final class BuildConfig {
    public static final String ANDROID_UPDATE_MANIFEST_URL = "https://sandbox-download.vendor.example/Android/update.json";
    public static final String APPLICATION_ID = "com.lormelin.client";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "modern";
    public static final String API_ROOT_URL = "https://api.sandbox.vendor.example";
    public static final int VERSION_CODE = 100003;
    public static final String VERSION_NAME = "1.1.15-sandbox.3";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
