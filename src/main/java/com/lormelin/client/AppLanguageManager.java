/*
 * Persists an app language choice, limited to English or Arabic, in the app's private preferences
 * under PREF_APP_LANGUAGE. It applies the choice two ways: as the JVM default Locale and as
 * AppCompat's per-app locale list. normalizeLanguageTag gates every value that is read, stored or
 * compared, so an unsupported tag behaves as if nothing were chosen. wrapContext yields a Context
 * whose resources already carry the stored locale and layout direction. getSelectedLanguageTag
 * falls back from the stored value to AppCompat, then resources, then English.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

final class AppLanguageManager {

    static final String PREF_APP_LANGUAGE = "app_language";
    static final String LANGUAGE_ENGLISH = "en";
    static final String LANGUAGE_ARABIC = "ar";

    private AppLanguageManager() {
    }

    static void applyStoredLanguage(Context context) {
        String languageTag = getStoredLanguageTag(context);
        // A missing or unsupported stored value leaves the current locales untouched.
        if (languageTag == null) return;
        applyLanguageTag(languageTag);
    }

    static Context wrapContext(Context baseContext) {
        String languageTag = getStoredLanguageTag(baseContext);
        // Without a stored choice the original context is returned, so the system locale applies.
        if (languageTag == null) return baseContext;

        Locale locale = localeFor(languageTag);
        Locale.setDefault(locale);

        // Works on a copy so the base context's own Configuration object is not modified.
        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.setLocale(locale);
        }
        // Arabic yields a right-to-left layout direction and English a left-to-right one.
        configuration.setLayoutDirection(locale);
        return baseContext.createConfigurationContext(configuration);
    }

    static void setAppLanguage(Context context, String languageTag) {
        String normalized = normalizeLanguageTag(languageTag);
        // Rejects anything that normalizes to null, e.g. "fr" or a blank string, before writing,
        // so this method never stores an unsupported value.
        if (normalized == null) {
            throw new IllegalArgumentException("Unsupported app language: " + languageTag);
        }
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        preferences.edit().putString(PREF_APP_LANGUAGE, normalized).apply();
        applyLanguageTag(normalized);
    }

    static String getSelectedLanguageTag(Context context) {
        String stored = getStoredLanguageTag(context);
        if (stored != null) return stored;

        // An empty AppCompat locale list gives an empty tag string, which normalizes to null and
        // falls through to the resources.
        String appCompatLanguage = normalizeLanguageTag(
                AppCompatDelegate.getApplicationLocales().toLanguageTags());
        if (appCompatLanguage != null) return appCompatLanguage;

        String resourceLanguage = normalizeLanguageTag(readResourceLanguage(context));
        if (resourceLanguage != null) return resourceLanguage;

        return LANGUAGE_ENGLISH;
    }

    static String normalizeLanguageTag(String languageTag) {
        if (languageTag == null) return null;
        // Examples: " AR-EG " becomes "ar" and "en-US" becomes "en", while "eng" and "fr" give
        // null because only an exact match or a hyphenated subtag qualifies.
        String normalized = languageTag.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return null;
        if (normalized.equals(LANGUAGE_ARABIC) || normalized.startsWith(LANGUAGE_ARABIC + "-")) {
            return LANGUAGE_ARABIC;
        }
        if (normalized.equals(LANGUAGE_ENGLISH) || normalized.startsWith(LANGUAGE_ENGLISH + "-")) {
            return LANGUAGE_ENGLISH;
        }
        return null;
    }

    private static String getStoredLanguageTag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        return normalizeLanguageTag(preferences.getString(PREF_APP_LANGUAGE, null));
    }

    private static void applyLanguageTag(String languageTag) {
        Locale.setDefault(localeFor(languageTag));
        LocaleListCompat locales = LocaleListCompat.forLanguageTags(languageTag);
        // Setting AppCompat application locales can recreate running activities, so the call is
        // skipped when the list is already current.
        if (!locales.equals(AppCompatDelegate.getApplicationLocales())) {
            AppCompatDelegate.setApplicationLocales(locales);
        }
    }

    private static Locale localeFor(String languageTag) {
        // Every tag other than "ar" maps to English.
        return LANGUAGE_ARABIC.equals(languageTag) ? new Locale(LANGUAGE_ARABIC) : Locale.ENGLISH;
    }

    private static String readResourceLanguage(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0).getLanguage();
        }
        return configuration.locale == null ? null : configuration.locale.getLanguage();
    }
}
