/*
 * Builds the relay user socket URL by replacing any query on the configured base with group_id,
 * type=user and client_utc_ms, the last read from a swappable clock.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.net.Uri;

import com.lormelin.client.AppClock;
import com.lormelin.client.SystemAppClock;
import com.lormelin.client.model.user;

/**
 * Builds relay websocket URLs for user socket registration.
 */
public final class RelaySocketUrlBuilder {

    private static AppClock clock = SystemAppClock.INSTANCE;

    /** Test-only hook to supply a deterministic clock within this JVM. */
    static void setClockForTests(AppClock c) {
        clock = c != null ? c : SystemAppClock.INSTANCE;
    }

    private RelaySocketUrlBuilder() {
    }

    public static String buildUserSocketUrl(
            String relaySocketBaseUrl,
            user user
    ) {
        // An empty string signals that no URL can be built: a blank base, or a group id of zero or
        // less.
        if (relaySocketBaseUrl == null || relaySocketBaseUrl.trim().isEmpty()) return "";
        if (user.getGroupId() <= 0) return "";
        Uri base = Uri.parse(relaySocketBaseUrl);
        // clearQuery drops any query already on the base, so these three parameters are the only
        // ones sent.
        Uri.Builder builder = base.buildUpon().clearQuery();
        builder.appendQueryParameter("group_id", Integer.toString(user.getGroupId()));
        builder.appendQueryParameter("type", "user");
        builder.appendQueryParameter("client_utc_ms", Long.toString(clock.now()));

        return builder.build().toString();
    }
}
