/*
 * Keeps at most one runtime diagnostic in the FleetControlPrefs preferences: a code and message
 * pair with the time it was recorded. Each change is announced through a local broadcast. report
 * overwrites whatever was stored before. clearIfCode removes the entry only when the stored code
 * matches, and loadDiagnosticText formats the entry for display.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class RuntimeDiagnosticReporter {
    static final String PREF_DIAGNOSTIC_CODE = "runtime_diagnostic_code";
    static final String PREF_DIAGNOSTIC_MESSAGE = "runtime_diagnostic_message";
    private static final String PREF_DIAGNOSTIC_RECORDED_AT_MS = "runtime_diagnostic_recorded_at_ms";

    private RuntimeDiagnosticReporter() {
    }

    static void report(Context context, String code, int messageResId) {
        report(context, code, context.getString(messageResId));
    }

    /**
     * Both arguments must be non-null because they are trimmed directly. If either is blank after
     * trimming, nothing is stored or broadcast.
     */
    static void report(Context context, String code, String message) {
        String safeCode = code.trim();
        String safeMessage = message.trim();
        if (safeCode.isEmpty() || safeMessage.isEmpty()) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        preferences.edit()
                .putString(PREF_DIAGNOSTIC_CODE, safeCode)
                .putString(PREF_DIAGNOSTIC_MESSAGE, safeMessage)
                .putLong(PREF_DIAGNOSTIC_RECORDED_AT_MS, System.currentTimeMillis())
                .apply();

        // The broadcast carries the trimmed code and message as extras, so listeners need not read
        // the preferences.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("olem.runtime.diagnostic.update")
                        .putExtra("olem.runtime.diagnostic.code", safeCode)
                        .putExtra("olem.runtime.diagnostic.message", safeMessage)
        );
    }

    /**
     * The stored code is already trimmed, so callers must pass it trimmed. After report(ctx, " net
     * ", msg), clearIfCode(ctx, "net") clears the entry but clearIfCode(ctx, " net ") does not.
     */
    static void clearIfCode(Context context, String code) {
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        String storedCode = preferences.getString(PREF_DIAGNOSTIC_CODE, "");
        if (!code.equals(storedCode)) {
            return;
        }

        preferences.edit()
                .remove(PREF_DIAGNOSTIC_CODE)
                .remove(PREF_DIAGNOSTIC_MESSAGE)
                .remove(PREF_DIAGNOSTIC_RECORDED_AT_MS)
                .apply();

        // Unlike the broadcast from report, this update carries no code or message extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("olem.runtime.diagnostic.update")
        );
    }

    static String loadDiagnosticText(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        String code = preferences.getString(PREF_DIAGNOSTIC_CODE, "");
        String message = preferences.getString(PREF_DIAGNOSTIC_MESSAGE, "");
        // Returns an empty string unless both stored values are non-blank, so a missing or cleared
        // entry shows nothing.
        if (code == null || message == null || code.trim().isEmpty() || message.trim().isEmpty()) {
            return "";
        }
        return context.getString(R.string.runtime_diagnostic_format, code.trim(), message.trim());
    }
}
