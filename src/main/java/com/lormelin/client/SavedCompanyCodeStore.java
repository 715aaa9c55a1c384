/*
 * Remembers one company code across launches in the OlemLoginPrefs preferences, in normalized
 * form: trimmed and lower-cased. Saving and loading both normalize. Blank values are never
 * written, and a missing or blank entry is read back as null.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

final class SavedCompanyCodeStore {
    private static final String PREFS_NAME = "OlemLoginPrefs";
    private static final String KEY_COMPANY_CODE = "saved_company_code";

    private SavedCompanyCodeStore() {
    }

    /**
     * A blank code returns without writing, so it never replaces a previously saved one.
     */
    static void rememberSuccessfulCompanyCode(Context context, String companyCodeRaw) {
        String normalizedCompanyCode = normalizeCompanyCode(companyCodeRaw);
        if (normalizedCompanyCode.isEmpty()) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_COMPANY_CODE, normalizedCompanyCode)
                .apply();
    }

    static String loadSavedCompanyCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing entry is mapped to an empty string before normalizing, because
        // normalizeCompanyCode calls trim on its argument.
        String normalizedCompanyCode = normalizeCompanyCode(prefs.getString(KEY_COMPANY_CODE, null) == null
                ? ""
                : prefs.getString(KEY_COMPANY_CODE, null));

        return normalizedCompanyCode.isEmpty() ? null : normalizedCompanyCode;
    }

    static void clearSavedCompanyCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(KEY_COMPANY_CODE)
                .apply();
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the device language. For example, " AbC12 "
     * becomes "abc12".
     */
    static String normalizeCompanyCode(String companyCode) {
        String sanitizedCompanyCode = sanitizeCompanyCode(companyCode);
        if (sanitizedCompanyCode.isEmpty()) {
            return "";
        }

        return sanitizedCompanyCode.toLowerCase(Locale.ROOT);
    }

    static String sanitizeCompanyCode(String companyCode) {
        return companyCode.trim();
    }
}
