/*
 * Seals and unseals a password under a per-account alias and deletes that alias's key;
 * QuickLoginCredentialStore calls it, and tests can substitute their own implementation.
 */
package com.lormelin.client;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.GeneralSecurityException;

interface QuickLoginCrypto {
    @NonNull
    String encrypt(@NonNull Context context, @NonNull String alias, @NonNull String password)
        throws GeneralSecurityException;

    @Nullable
    String decrypt(@NonNull String alias, @NonNull String encryptedPassword) throws GeneralSecurityException;

    void deleteKey(@NonNull String alias);
}
