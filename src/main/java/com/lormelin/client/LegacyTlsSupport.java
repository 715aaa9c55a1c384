package com.lormelin.client;

import android.content.Context;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS set-up shared by the HTTPS clients: HttpsURLConnection (Volley, the update checker and
 * the session refresher) trusts what the relay trusts, the bundled roots and then the system's.
 */
final class LegacyTlsSupport {
    private static final String TAG = "LegacyTlsSupport";

    private LegacyTlsSupport() {
    }

    /**
     * Idempotent and never throws: each call installs the trust as it stands now (the system's
     * roots may have changed since the last call); a failure leaves the previous factory in place.
     */
    static synchronized void installForHttpsUrlConnection(Context context) {
        // A null context leaves the current default factory in place.
        if (context == null) {
            return;
        }
        try {
            // Each call builds the trust manager again, so a change in the system roots takes
            // effect.
            X509TrustManager trustManager = RelayTrustStore.buildRelayTrustManager(context.getApplicationContext());
            // The default factory only applies to HttpsURLConnection instances created after this
            // call. Connections that already exist keep their factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(RelayTrustStore.buildSocketFactory(trustManager));
        } catch (Exception e) {
            Log.w(TAG, "Keeping the default HTTPS trust", e);
        }
    }

    /**
     * Initialising with a null KeyStore gives the platform's default trust store, so this manager
     * holds only the system roots.
     */
    static X509TrustManager getDefaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return RelayTrustStore.extractSingleTrustManager(factory.getTrustManagers());
    }

    /**
     * On failure the builder is left untouched, and OkHttp then uses its own default trust.
     */
    static void configureOkHttp(OkHttpClient.Builder builder) {
        try {
            X509TrustManager trustManager = getDefaultTrustManager();
            builder.sslSocketFactory(RelayTrustStore.buildSocketFactory(trustManager), trustManager);
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Keeping OkHttp's default trust", e);
        }
    }
}
