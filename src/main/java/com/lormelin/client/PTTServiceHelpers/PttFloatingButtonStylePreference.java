/*
 * Stores the floating PTT button shape as a string in the "FleetControlPrefs" shared preferences,
 * mapping between Style constants and their stored values. A missing or unrecognised value reads
 * back as RECTANGLE.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PttFloatingButtonStylePreference {
    public static final String PREF_PTT_FLOATING_BUTTON_STYLE = "ptt_floating_button_style";
    private static final Style DEFAULT_STYLE = Style.RECTANGLE;

    public enum Style {
        RECTANGLE("rectangle"),
        CIRCLE("circle");

        /**
         * This string is what gets persisted, so changing it makes saved choices read back as the
         * default.
         */
        private final String preferenceValue;

        Style(String preferenceValue) {
            this.preferenceValue = preferenceValue;
        }

        @NonNull
        public String getPreferenceValue() {
            return preferenceValue;
        }
    }

    private PttFloatingButtonStylePreference() {
    }

    @NonNull
    public static Style read(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        return fromPreferenceValue(prefs.getString(PREF_PTT_FLOATING_BUTTON_STYLE, null));
    }

    public static void write(@NonNull Context context, @NonNull Style style) {
        SharedPreferences prefs = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right afterwards sees the new style.
        prefs.edit().putString(PREF_PTT_FLOATING_BUTTON_STYLE, style.getPreferenceValue()).apply();
    }

    @NonNull
    public static Style fromPreferenceValue(@Nullable String preferenceValue) {
        if (preferenceValue == null) {
            return DEFAULT_STYLE;
        }
        // The value is trimmed but compared case-sensitively: " circle " gives CIRCLE, while
        // "Circle" falls back to RECTANGLE.
        String normalized = preferenceValue.trim();
        for (Style style : Style.values()) {
            if (style.getPreferenceValue().equals(normalized)) {
                return style;
            }
        }
        return DEFAULT_STYLE;
    }
}
