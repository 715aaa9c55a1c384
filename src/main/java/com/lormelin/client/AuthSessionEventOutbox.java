/*
 * Queues a manual logout audit event through ClientAuditOutbox, either for the user cached in
 * preferences or for ids the caller supplies. It also maps free-form event type text onto the
 * three known auth event names.
 */
package com.lormelin.client;

import android.content.Context;

import com.lormelin.client.model.user;

import java.util.Locale;

/**
 * Convenience enqueue helper for authentication session audit events.
 */
final class AuthSessionEventOutbox {

    static final String LOGIN_SUCCESS = "LOGIN_SUCCESS";
    static final String LOGOUT_REQUESTED = "LOGOUT_REQUESTED";
    static final String AUTO_SIGNED_OUT_OUT_OF_SHIFT = "AUTO_SIGNED_OUT_OUT_OF_SHIFT";
    static final String REASON_MANUAL = "MANUAL";

    private AuthSessionEventOutbox() {
    }

    static boolean enqueueManualLogout(Context context, String clientLogEventId) {
        String userModelString = context.getApplicationContext()
                .getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE)
                .getString("user", null);
        // Returns false without queuing when no user is cached or, below, when its id or group id
        // is not positive.
        if (userModelString == null || userModelString.trim().isEmpty()) return false;

        user user = new user(userModelString);
        if (user.getId() <= 0 || user.getGroupId() <= 0) return false;
        return enqueueManualLogout(
                context,
                clientLogEventId,
                user.getId(),
                user.getGroupId());
    }

    static boolean enqueueManualLogout(
            Context context,
            String clientLogEventId,
            int userId,
            int groupId) {
        // Uses the application context and always records LOGOUT_REQUESTED with reason MANUAL; the
        // result is whatever enqueue reports.
        return new ClientAuditOutbox(context.getApplicationContext())
                .enqueue(
                        clientLogEventId,
                        LOGOUT_REQUESTED,
                        REASON_MANUAL,
                        "",
                        userId,
                        groupId);
    }

    static String normalizeEventType(String eventType) {
        if (eventType == null) return null;
        // Locale.US keeps uppercasing independent of the device locale. Example: "
        // logout_requested " becomes "LOGOUT_REQUESTED", while "LOGOUT" gives null.
        String normalized = eventType.trim().toUpperCase(Locale.US);
        if (LOGIN_SUCCESS.equals(normalized)
                || LOGOUT_REQUESTED.equals(normalized)
                || AUTO_SIGNED_OUT_OUT_OF_SHIFT.equals(normalized)) {
            return normalized;
        }
        return null;
    }
}
