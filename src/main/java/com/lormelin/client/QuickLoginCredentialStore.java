/*
 * Keeps up to three recent sign-in accounts as a JSON array in private SharedPreferences, and
 * stores a sealed password for each account under a key built from the SHA-256 of its normalized
 * company code and username. rememberSuccessfulLogin seals the password through the swappable
 * crypto strategy, which by default uses a per-account RSA key pair in Android KeyStore. It then
 * moves the account to the front, trims the list and removes the password blob and key of any
 * account pushed out. loadPassword picks the decoding path from the stored value's prefix:
 * fallback AES with a random 32-byte secret kept in the same preferences, legacy Base64, or
 * otherwise the strategy. removeAccount clears the credential before rewriting the list.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores recent sign-in accounts and uses Android KeyStore to seal saved passwords.
 */
final class QuickLoginCredentialStore {

    /**
     * Holds the company code and username exactly as passed in; the store passes sanitized values,
     * and duplicates are judged by normalizedAccountKey, not by this class.
     */
    static final class QuickLoginAccount {
        private final String companyCode;
        private final String username;

        QuickLoginAccount(@NonNull String companyCode, @NonNull String username) {
            this.companyCode = companyCode;
            this.username = username;
        }

        @NonNull
        String getCompanyCode() {
            return companyCode;
        }

        @NonNull
        String getUsername() {
            return username;
        }

        @NonNull
        String getDisplayLabel() {
            // For example "ACME" and "alice" give "ACME / alice".
            return companyCode + " / " + username;
        }
    }

    private static final String TAG = "QuickLoginStore";
    private static final String PREFS_NAME = "OlemQuickLoginPrefs";
    private static final String KEY_RECENT_ACCOUNTS = "recent_accounts";
    /**
     * Followed by 64 lowercase hex characters from sha256Hex, so raw names never appear in
     * preference keys.
     */
    private static final String PASSWORD_BLOB_PREFIX = "pwd_";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS_PREFIX = "olem_quick_login_";
    /**
     * Preference entry holding the Base64 text of the 32-byte AES key used only by the fallback
     * format.
     */
    private static final String KEY_FALLBACK_SECRET = "fallback_secret_v1";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String FALLBACK_AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Stored values starting with either prefix are decoded locally; any other value is handed to
     * the crypto strategy.
     */
    private static final String FALLBACK_AES_PREFIX = "fallback-aes:";
    private static final String FALLBACK_PLAIN_PREFIX = "fallback-plain:";
    /**
     * Applied both when the list is read and when it is saved.
     */
    private static final int MAX_RECENT_USERS = 3;

    /**
     * Every encrypt, decrypt and key deletion goes through this strategy.
     */
    private static QuickLoginCrypto crypto = new AndroidQuickLoginCrypto();

    private QuickLoginCredentialStore() {
    }

    /**
     * Passing null restores a fresh Android KeyStore implementation.
     */
    static void setCryptoForTests(@Nullable QuickLoginCrypto testCrypto) {
        crypto = testCrypto == null ? new AndroidQuickLoginCrypto() : testCrypto;
    }

    @NonNull
    static List<QuickLoginAccount> loadRecentAccounts(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return readRecentAccounts(preferences);
    }

    static void rememberSuccessfulLogin(
        @NonNull Context context,
        @Nullable String companyCodeRaw,
        @Nullable String usernameRaw,
        @NonNull String password
    ) {
        String companyCode = sanitizeCompanyCode(companyCodeRaw);
        String username = sanitizeUsername(usernameRaw);
        String normalizedAccountKey = normalizedAccountKey(companyCode, username);
        // An empty normalized key means the company code or the username is blank after trimming,
        // so nothing is saved.
        if (normalizedAccountKey.isEmpty() || password.isEmpty()) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The password is sealed before the list is read. A failure in the primary crypto falls
        // back to the AES format instead of aborting the save; when that fails too the value is
        // null, and the account is listed with no stored password.
        String encryptedPassword = encryptPassword(
            context,
            preferences,
            aliasForNormalized(normalizedAccountKey),
            password
        );
        List<QuickLoginAccount> existing = readRecentAccounts(preferences);

        // Rebuilds the list keyed by normalized account so the first occurrence wins, then drops
        // the current account so it can be put back at the front. Example: stored [A, B, C] and a
        // login as C gives [C, A, B] with nothing dropped; a login as a new D gives [D, A, B, C],
        // then C is dropped.
        LinkedHashMap<String, QuickLoginAccount> uniqueAccounts = new LinkedHashMap<>();
        for (QuickLoginAccount existingAccount : existing) {
            String existingNormalized = normalizedAccountKey(existingAccount.getCompanyCode(), existingAccount.getUsername());
            if (existingNormalized.isEmpty() || uniqueAccounts.containsKey(existingNormalized)) {
                continue;
            }
            uniqueAccounts.put(existingNormalized, existingAccount);
        }

        uniqueAccounts.remove(normalizedAccountKey);

        List<QuickLoginAccount> nextAccounts = new ArrayList<>();
        nextAccounts.add(new QuickLoginAccount(companyCode, username));
        nextAccounts.addAll(uniqueAccounts.values());

        List<QuickLoginAccount> removedAccounts = new ArrayList<>();
        // Accounts are trimmed from the tail, which holds the oldest entries.
        while (nextAccounts.size() > MAX_RECENT_USERS) {
            removedAccounts.add(nextAccounts.remove(nextAccounts.size() - 1));
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_RECENT_ACCOUNTS, toJsonArray(nextAccounts));
        // Passing a null value to putString removes the entry, so a failed seal also clears any
        // older blob for this account.
        editor.putString(passwordBlobKey(normalizedAccountKey), encryptedPassword);
        editor.apply();

        // Runs after the list is written, deleting each dropped account's blob and KeyStore key;
        // the sanitized names normalize to the same key as when they were saved.
        for (QuickLoginAccount removedAccount : removedAccounts) {
            removeStoredCredential(context, removedAccount.getCompanyCode(), removedAccount.getUsername());
        }
    }

    @Nullable
    static String loadPassword(
        @NonNull Context context,
        @Nullable String companyCodeRaw,
        @Nullable String usernameRaw
    ) {
        // Raw input is normalized the same way as on save, so a username that differs only in case
        // or surrounding spaces finds the same blob.
        String normalizedAccountKey = normalizedAccountKey(companyCodeRaw, usernameRaw);
        if (normalizedAccountKey.isEmpty()) {
            return null;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String encryptedPassword = preferences.getString(passwordBlobKey(normalizedAccountKey), null);
        // A missing or blank value returns null without touching the crypto strategy.
        if (encryptedPassword == null || encryptedPassword.trim().isEmpty()) {
            return null;
        }

        return decryptPassword(
            preferences,
            aliasForNormalized(normalizedAccountKey),
            encryptedPassword
        );
    }

    static void removeAccount(
        @NonNull Context context,
        @Nullable String companyCodeRaw,
        @Nullable String usernameRaw
    ) {
        // Removes the blob and the key first, then rewrites the list without every entry whose
        // normalized key matches.
        String normalizedTarget = normalizedAccountKey(companyCodeRaw, usernameRaw);
        if (normalizedTarget.isEmpty()) {
            return;
        }

        removeStoredCredential(context, companyCodeRaw, usernameRaw);

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<QuickLoginAccount> existing = readRecentAccounts(preferences);
        List<QuickLoginAccount> next = new ArrayList<>();
        for (QuickLoginAccount existingAccount : existing) {
            String existingKey = normalizedAccountKey(existingAccount.getCompanyCode(), existingAccount.getUsername());
            if (normalizedTarget.equals(existingKey)) {
                continue;
            }
            next.add(existingAccount);
        }
        preferences.edit().putString(KEY_RECENT_ACCOUNTS, toJsonArray(next)).apply();
    }

    private static void removeStoredCredential(
        @NonNull Context context,
        @Nullable String companyCodeRaw,
        @Nullable String usernameRaw
    ) {
        // Used both by removeAccount and for accounts trimmed off the list.
        String normalizedAccountKey = normalizedAccountKey(companyCodeRaw, usernameRaw);
        if (normalizedAccountKey.isEmpty()) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The blob is removed even if the key deletion below fails.
        preferences.edit().remove(passwordBlobKey(normalizedAccountKey)).apply();

        // Runtime failures from the strategy are logged and not thrown, so the caller still goes
        // on to update the list.
        try {
            crypto.deleteKey(aliasForNormalized(normalizedAccountKey));
        } catch (RuntimeException exception) {
            Log.w(TAG, "Failed to delete quick-login key", exception);
        }
    }

    @Nullable
    private static String encryptPassword(
        @NonNull Context context,
        @NonNull SharedPreferences preferences,
        @NonNull String alias,
        @NonNull String password
    ) {
        try {
            // Both checked and runtime failures from the strategy send the password to the
            // fallback format.
            return crypto.encrypt(context, alias, password);
        } catch (GeneralSecurityException | RuntimeException exception) {
            Log.w(TAG, "Primary quick-login credential encryption failed; using local fallback", exception);
            return encryptPasswordWithFallback(preferences, password);
        }
    }

    @Nullable
    private static String decryptPassword(
        @NonNull SharedPreferences preferences,
        @NonNull String alias,
        @NonNull String encryptedPassword
    ) {
        // The prefixes are checked before the strategy, so fallback values never reach RSA
        // decryption; strategy failures return null instead of throwing.
        if (encryptedPassword.startsWith(FALLBACK_AES_PREFIX)) {
            return decryptPasswordWithFallbackAes(
                preferences,
                encryptedPassword.substring(FALLBACK_AES_PREFIX.length())
            );
        }
        if (encryptedPassword.startsWith(FALLBACK_PLAIN_PREFIX)) {
            return decodeFallbackPlainPassword(encryptedPassword.substring(FALLBACK_PLAIN_PREFIX.length()));
        }

        try {
            return crypto.decrypt(alias, encryptedPassword);
        } catch (GeneralSecurityException | RuntimeException exception) {
            Log.w(TAG, "Failed to decrypt quick-login credential", exception);
            return null;
        }
    }

    @Nullable
    private static String encryptPasswordWithFallback(
        @NonNull SharedPreferences preferences,
        @NonNull String password
    ) {
        // Produces "fallback-aes:" + Base64(IV) + ":" + Base64(ciphertext) with a fresh random
        // 16-byte IV on each call. Example: a 5-byte password pads to one 16-byte block, so both
        // the IV and the ciphertext encode to 24 characters. Failures in
        // getOrCreateFallbackSecret, including its IllegalStateException, are caught below.
        try {
            byte[] key = getOrCreateFallbackSecret(preferences);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(FALLBACK_AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] cipherBytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return FALLBACK_AES_PREFIX
                + Base64.encodeToString(iv, Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
        } catch (Exception exception) {
            Log.w(TAG, "Fallback quick-login credential encryption failed; no password is stored",
                exception);
            // When AES fails too, no password is kept rather than one that is only Base64-encoded;
            // values saved earlier behind FALLBACK_PLAIN_PREFIX are still read.
            return null;
        }
    }

    @Nullable
    private static String decryptPasswordWithFallbackAes(
        @NonNull SharedPreferences preferences,
        @NonNull String encodedPayload
    ) {
        // Base64 output contains no colon, so the first colon separates the IV from the
        // ciphertext; a payload without a colon returns null.
        String[] parts = encodedPayload.split(":", 2);
        if (parts.length != 2) {
            return null;
        }

        try {
            // Without a stored secret the value cannot be opened; bad Base64, a wrong key length
            // or bad padding are caught below and also give null.
            String rawKey = preferences.getString(KEY_FALLBACK_SECRET, "");
            if (rawKey == null || rawKey.trim().isEmpty()) {
                return null;
            }
            byte[] key = Base64.decode(rawKey, Base64.DEFAULT);
            byte[] iv = Base64.decode(parts[0], Base64.DEFAULT);
            byte[] cipherBytes = Base64.decode(parts[1], Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(FALLBACK_AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return new String(cipher.doFinal(cipherBytes), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            Log.w(TAG, "Failed to decrypt fallback quick-login credential", exception);
            return null;
        }
    }

    @Nullable
    private static String decodeFallbackPlainPassword(@NonNull String encodedPassword) {
        // Values in the plain format are only Base64-decoded; malformed input returns null.
        try {
            return new String(Base64.decode(encodedPassword, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (RuntimeException exception) {
            Log.w(TAG, "Failed to decode app-private quick-login credential", exception);
            return null;
        }
    }

    @NonNull
    private static byte[] getOrCreateFallbackSecret(@NonNull SharedPreferences preferences) {
        // A stored key is reused only if it decodes to exactly 32 bytes; otherwise a new random
        // key replaces it, and values sealed under the replaced key then decode to null.
        String existing = preferences.getString(KEY_FALLBACK_SECRET, "");
        if (existing != null && !existing.trim().isEmpty()) {
            byte[] decoded = Base64.decode(existing, Base64.DEFAULT);
            if (decoded.length == 32) {
                return decoded;
            }
        }

        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // commit writes synchronously, so the key is saved before any value sealed with it; a
        // failed write throws instead of returning a key that would be lost.
        boolean saved = preferences.edit()
            .putString(KEY_FALLBACK_SECRET, Base64.encodeToString(key, Base64.NO_WRAP))
            .commit();
        if (!saved) {
            throw new IllegalStateException("Failed to persist quick-login fallback key");
        }
        return key;
    }

    @NonNull
    private static List<QuickLoginAccount> readRecentAccounts(@NonNull SharedPreferences preferences) {
        // Non-object entries and entries with a blank part are skipped, names are sanitized,
        // duplicates are dropped by normalized key, and reading stops after three accounts.
        // Malformed JSON fails in the JSONArray constructor, so it is logged and yields an empty
        // list.
        String raw = preferences.getString(KEY_RECENT_ACCOUNTS, "[]");
        LinkedHashMap<String, QuickLoginAccount> uniqueAccounts = new LinkedHashMap<>();

        if (raw == null || raw.trim().isEmpty()) {
            return new ArrayList<>();
        }

        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                Object entry = array.opt(i);
                if (!(entry instanceof JSONObject)) {
                    continue;
                }

                JSONObject accountJson = (JSONObject) entry;
                String companyCode = sanitizeCompanyCode(accountJson.optString("companyCode", ""));
                String username = sanitizeUsername(accountJson.optString("username", ""));
                String normalized = normalizedAccountKey(companyCode, username);
                if (normalized.isEmpty() || uniqueAccounts.containsKey(normalized)) {
                    continue;
                }

                uniqueAccounts.put(normalized, new QuickLoginAccount(companyCode, username));
                if (uniqueAccounts.size() >= MAX_RECENT_USERS) {
                    break;
                }
            }
        } catch (JSONException exception) {
            Log.w(TAG, "Failed to parse quick-login accounts", exception);
        }

        return new ArrayList<>(uniqueAccounts.values());
    }

    @NonNull
    private static String toJsonArray(@NonNull List<QuickLoginAccount> accounts) {
        // Accounts whose normalized key is empty are left out, so blank entries are never written.
        JSONArray array = new JSONArray();
        for (QuickLoginAccount account : accounts) {
            String companyCode = sanitizeCompanyCode(account.getCompanyCode());
            String username = sanitizeUsername(account.getUsername());
            if (normalizedAccountKey(companyCode, username).isEmpty()) {
                continue;
            }

            JSONObject accountJson = new JSONObject();
            try {
                accountJson.put("companyCode", companyCode);
                accountJson.put("username", username);
            } catch (JSONException exception) {
                // A JSON failure for plain strings is turned into an unchecked exception rather
                // than saving a partial list.
                throw new IllegalStateException("Failed to serialize quick-login account", exception);
            }
            array.put(accountJson);
        }
        return array.toString();
    }

    @NonNull
    private static String passwordBlobKey(@NonNull String normalizedAccountKey) {
        return PASSWORD_BLOB_PREFIX + sha256Hex(normalizedAccountKey);
    }

    @NonNull
    private static String aliasForNormalized(@NonNull String normalizedAccountKey) {
        // Uses the same hash as passwordBlobKey with a different prefix, so an account's blob and
        // KeyStore alias always correspond.
        return KEY_ALIAS_PREFIX + sha256Hex(normalizedAccountKey);
    }

    @NonNull
    private static String normalizedAccountKey(@Nullable String companyCodeRaw, @Nullable String usernameRaw) {
        String normalizedCompanyCode = normalizeCompanyCode(companyCodeRaw);
        String normalizedUsername = normalizeUsername(usernameRaw);
        if (normalizedCompanyCode.isEmpty() || normalizedUsername.isEmpty()) {
            return "";
        }
        return normalizedCompanyCode + "\n" + normalizedUsername;
    }

    @NonNull
    private static String normalizeCompanyCode(@Nullable String companyCode) {
        return SavedCompanyCodeStore.normalizeCompanyCode(companyCode == null ? "" : companyCode);
    }

    @NonNull
    private static String sanitizeCompanyCode(@Nullable String companyCode) {
        return SavedCompanyCodeStore.sanitizeCompanyCode(companyCode == null ? "" : companyCode);
    }

    @NonNull
    private static String normalizeUsername(@Nullable String username) {
        String sanitized = sanitizeUsername(username);
        if (sanitized.isEmpty()) {
            return "";
        }
        // Locale.ROOT keeps lower-casing the same on every device locale, for example for the
        // Turkish dotted and dotless i.
        return sanitized.toLowerCase(Locale.ROOT);
    }

    @NonNull
    private static String sanitizeUsername(@Nullable String username) {
        return username == null ? "" : username.trim();
    }

    @NonNull
    private static String sha256Hex(@NonNull String rawValue) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] value = digest.digest(rawValue.getBytes(StandardCharsets.UTF_8));
            char[] chars = new char[value.length * 2];
            final char[] hex = "0123456789abcdef".toCharArray();
            int index = 0;
            for (byte b : value) {
                int unsigned = b & 0xFF;
                chars[index++] = hex[unsigned >>> 4 & 0x0F];
                chars[index++] = hex[unsigned & 0x0F];
            }
            return new String(chars);
        } catch (GeneralSecurityException exception) {
            // SHA-256 is a required JCA algorithm, so this path is not expected; it is unchecked
            // so key building needs no checked exception.
            throw new IllegalStateException("SHA-256 digest is unavailable", exception);
        }
    }

    /**
     * Default strategy: one RSA key pair per alias in Android KeyStore, encrypting with the
     * certificate's public key and decrypting with the private key. PKCS#1 padding limits the
     * plaintext to the modulus size minus 11 bytes, so a longer password makes doFinal throw and
     * the caller uses the fallback.
     */
    private static final class AndroidQuickLoginCrypto implements QuickLoginCrypto {
        @Override
        public String encrypt(@NonNull Context context, @NonNull String alias, @NonNull String password)
            throws GeneralSecurityException {
            // Creates the pair on first use, then loads the store again to read the certificate.
            ensureKeyPair(context, alias);
            KeyStore keyStore = loadKeyStore();
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                throw new GeneralSecurityException("Missing key certificate");
            }

            PublicKey publicKey = certificate.getPublicKey();
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherBytes = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipherBytes, Base64.NO_WRAP);
        }

        @Override
        public String decrypt(@NonNull String alias, @NonNull String encryptedPassword) throws GeneralSecurityException {
            KeyStore keyStore = loadKeyStore();
            // An absent alias, or an entry without a private key, raises GeneralSecurityException,
            // which decryptPassword turns into null.
            KeyStore.Entry entry = keyStore.getEntry(alias, null);
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new GeneralSecurityException("Missing private key entry");
            }

            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            byte[] cipherBytes = Base64.decode(encryptedPassword, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] plainBytes = cipher.doFinal(cipherBytes);
            return new String(plainBytes, StandardCharsets.UTF_8);
        }

        @Override
        public void deleteKey(@NonNull String alias) {
            try {
                KeyStore keyStore = loadKeyStore();
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            } catch (GeneralSecurityException exception) {
                Log.w(TAG, "Failed to delete quick-login key alias=" + alias, exception);
            }
        }

        /**
         * An existing alias is reused, so saving a new password for the same account keeps its
         * key. On API 23 and later the spec allows PKCS#1 encryption padding to match
         * RSA_TRANSFORMATION; older devices use KeyPairGeneratorSpec. Both create a self-signed
         * certificate with subject CN=alias, serial 1, valid for 30 years from now.
         */
        private void ensureKeyPair(@NonNull Context context, @NonNull String alias) throws GeneralSecurityException {
            KeyStore keyStore = loadKeyStore();
            if (keyStore.containsAlias(alias)) {
                return;
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_RSA,
                KEYSTORE_PROVIDER
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT
                )
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateSubject(new X500Principal("CN=" + alias))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();
                generator.initialize(keySpec);
            } else {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);

                KeyPairGeneratorSpec legacySpec = new KeyPairGeneratorSpec.Builder(context.getApplicationContext())
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
                generator.initialize(legacySpec);
            }

            generator.generateKeyPair();
        }

        private KeyStore loadKeyStore() throws GeneralSecurityException {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
                // The store has to be loaded before use; every failure becomes
                // GeneralSecurityException so that callers need only one catch.
                keyStore.load(null);
                return keyStore;
            } catch (Exception exception) {
                throw new GeneralSecurityException("Failed to load Android KeyStore", exception);
            }
        }
    }
}
