/*
 * At process start, calls LegacyTlsSupport.installForHttpsUrlConnection and then applies the
 * stored app language.
 */
package com.lormelin.client;

import android.app.Application;

public class OlemApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LegacyTlsSupport.installForHttpsUrlConnection(this);
        AppLanguageManager.applyStoredLanguage(this);
    }
}
