/*
 * Builds the TLS trust setup for the relay OkHttp client. Certificates from a bundled raw resource
 * go into an in-memory key store, and a trust manager is made from that store. This manager is
 * chained ahead of the one from LegacyTlsSupport.getDefaultTrustManager(). configureRelayOkHttp
 * drives the path: it builds the combined manager, wraps it in a TLS socket factory and installs
 * both on the builder. A chain rejected by the bundled roots is then checked by the second
 * manager, and only that second failure reaches the caller.
 */
package com.lormelin.client;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

final class RelayTrustStore {
    private static final String TAG = "RelayTrustStore";

    private RelayTrustStore() {
    }

    /**
     * A null context is rejected before any work. Security and resource-read failures are rethrown
     * as IllegalStateException, so callers get an unchecked error. Because sslSocketFactory is
     * only called after both steps succeed, a failure leaves the builder without these SSL
     * settings.
     */
    static void configureRelayOkHttp(Context context, OkHttpClient.Builder builder) {
        if (context == null) {
            throw new IllegalArgumentException("Relay trust context is required");
        }

        try {
            X509TrustManager trustManager = buildRelayTrustManager(context.getApplicationContext());
            SSLSocketFactory socketFactory = buildSocketFactory(trustManager);
            // The trust manager given to OkHttp is the same instance that backs the socket
            // factory, so both see the same trust decisions.
            builder.sslSocketFactory(socketFactory, trustManager);
            Log.d(TAG, "Configured relay WebSocket trust roots");
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Failed to configure relay WebSocket trust roots", e);
        }
    }

    static X509TrustManager buildRelayTrustManager(Context context)
            throws GeneralSecurityException, IOException {
        X509TrustManager relayRoots = buildTrustManagerFromBundledRoots(context);
        X509TrustManager systemRoots = LegacyTlsSupport.getDefaultTrustManager();
        // Order matters here: the bundled roots are tried first, and the default manager is
        // consulted only after they reject a chain.
        return preferredThenFallbackTrustManager(relayRoots, systemRoots);
    }

    /**
     * Exposes the private combinator so callers can pass their own preferred and fallback
     * managers.
     */
    static X509TrustManager preferredThenFallbackTrustManagerForTests(
            X509TrustManager preferred,
            X509TrustManager fallback
    ) {
        return preferredThenFallbackTrustManager(preferred, fallback);
    }

    private static X509TrustManager preferredThenFallbackTrustManager(
            X509TrustManager preferred,
            X509TrustManager fallback
    ) {
        return new PreferredThenFallbackTrustManager(preferred, fallback);
    }

    private static X509TrustManager buildTrustManagerFromBundledRoots(Context context)
            throws GeneralSecurityException, IOException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> certificates;
        // generateCertificates reads every certificate in the stream, so the resource may hold
        // several concatenated roots. The try-with-resources closes the stream even when parsing
        // throws.
        try (InputStream input = context.getResources().openRawResource(R.raw.relay_letsencrypt_roots)) {
            certificates = certificateFactory.generateCertificates(input);
        }

        // A resource that yields no certificates is treated as an error instead of building a
        // manager from an empty key store.
        if (certificates.isEmpty()) {
            throw new CertificateException("Bundled relay trust roots are empty");
        }

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty key store, and entries cannot be added until
        // the store is loaded.
        keyStore.load(null, null);
        int index = 0;
        for (Certificate certificate : certificates) {
            // Aliases are numbered by position, so three certificates become
            // relay_letsencrypt_root_0, _1 and _2. Unique aliases keep a later entry from
            // replacing an earlier one.
            keyStore.setCertificateEntry("relay_letsencrypt_root_" + index, certificate);
            index++;
        }

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
        );
        trustManagerFactory.init(keyStore);
        return extractSingleTrustManager(trustManagerFactory.getTrustManagers());
    }

    static X509TrustManager extractSingleTrustManager(TrustManager[] trustManagers)
            throws GeneralSecurityException {
        // Exactly one entry, of type X509TrustManager, is accepted. An empty array, extra managers
        // or any other type all fail.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new GeneralSecurityException("Unexpected relay trust manager configuration");
        }
        return (X509TrustManager) trustManagers[0];
    }

    static SSLSocketFactory buildSocketFactory(X509TrustManager trustManager)
            throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only trust managers are supplied, so the given manager alone decides peer trust for
        // sockets from this context.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Sends each check to preferred first and, on CertificateException, to fallback. The first
     * exception is discarded, so a rejection carries the fallback's reason.
     */
    private static final class PreferredThenFallbackTrustManager implements X509TrustManager {
        private final X509TrustManager preferred;
        private final X509TrustManager fallback;

        PreferredThenFallbackTrustManager(X509TrustManager preferred, X509TrustManager fallback) {
            this.preferred = preferred;
            this.fallback = fallback;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                preferred.checkClientTrusted(chain, authType);
            } catch (CertificateException ignored) {
                fallback.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                preferred.checkServerTrusted(chain, authType);
            } catch (CertificateException ignored) {
                fallback.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns the preferred manager's issuers followed by the fallback's; an issuer
            // present in both appears twice.
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509Certificate issuer : preferred.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
            for (X509Certificate issuer : fallback.getAcceptedIssuers()) {
                issuers.add(issuer);
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }
}
