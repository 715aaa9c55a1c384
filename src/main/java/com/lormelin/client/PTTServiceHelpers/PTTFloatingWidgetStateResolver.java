/*
 * Turns a Snapshot of service flags into a ResolvedState that holds a status string for external
 * buttons and a VisualState for the floating widget. resolve tests conditions in a fixed priority
 * and returns on the first match: blocked, active, video session, authenticating, not connected,
 * busy, and otherwise free. For example, a user who is blocked and also transmitting shows as
 * blocked. Every outcome carries the same shell colour, taken from the active channel's group, and
 * a stroke colour darkened to 72% of each channel.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lormelin.client.R;
import com.lormelin.client.Utilities;
import com.lormelin.client.model.serviceSettings;

/**
 * Maps service state to broadcast and widget presentation outcomes.
 */
public final class PTTFloatingWidgetStateResolver {

    /**
     * An immutable capture of service state; settings and currentStatus may be null, and
     * activeChannelId only affects the shell colour.
     */
    public static final class Snapshot {
        public final serviceSettings settings;
        public final int activeChannelId;
        public final boolean blocked;
        public final boolean transmitting;
        public final boolean headsetPressed;
        public final boolean dispatchBusy;
        public final boolean someoneSpeaking;
        public final boolean authenticating;
        public final boolean connected;
        public final boolean videoSessionActive;
        public final Utilities.Status currentStatus;

        public Snapshot(@Nullable serviceSettings settings,
                        int activeChannelId,
                        boolean blocked,
                        boolean transmitting,
                        boolean headsetPressed,
                        boolean dispatchBusy,
                        boolean someoneSpeaking,
                        boolean authenticating,
                        boolean connected,
                        boolean videoSessionActive,
                        @Nullable Utilities.Status currentStatus) {
            this.settings = settings;
            this.activeChannelId = activeChannelId;
            this.blocked = blocked;
            this.transmitting = transmitting;
            this.headsetPressed = headsetPressed;
            this.dispatchBusy = dispatchBusy;
            this.someoneSpeaking = someoneSpeaking;
            this.authenticating = authenticating;
            this.connected = connected;
            this.videoSessionActive = videoSessionActive;
            this.currentStatus = currentStatus;
        }
    }

    /**
     * externalButtonStatus is one of "blocked", "active", "busy", "authenticating",
     * "not.connected" or "free"; two different branches produce "busy".
     */
    public static final class ResolvedState {
        public final String externalButtonStatus;
        public final PTTFloatingWidgetController.VisualState visualState;

        public ResolvedState(@NonNull String externalButtonStatus,
                             @NonNull PTTFloatingWidgetController.VisualState visualState) {
            this.externalButtonStatus = externalButtonStatus;
            this.visualState = visualState;
        }
    }

    @NonNull
    public ResolvedState resolve(@NonNull Context context, @NonNull Snapshot snapshot) {
        // Both colours are computed before any branch because every outcome uses them.
        int shellColor = resolveCurrentChannelShellColor(context, snapshot.settings, snapshot.activeChannelId);
        // Example: #3366CC gives red 51*0.72=36.72→37, green 102*0.72=73.44→73, blue
        // 204*0.72=146.88→147, so the stroke is #254993.
        int shellStrokeColor = darkenColor(shellColor, 0.72f);
        if (snapshot.blocked) {
            return new ResolvedState(
                    "blocked",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_blocked,
                            false,
                            ContextCompat.getColor(context, R.color.widget_blocked),
                            shellColor,
                            shellStrokeColor));
        }
        // Own transmission is checked before video, authentication and connection state, so it
        // wins over all of them except blocked.
        if (isActive(snapshot)) {
            return new ResolvedState(
                    "active",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_active,
                            false,
                            ContextCompat.getColor(context, R.color.widget_active),
                            shellColor,
                            shellStrokeColor));
        }
        // A video session reports the same "busy" as dispatch traffic but ranks above
        // authenticating and disconnected.
        if (snapshot.videoSessionActive) {
            return new ResolvedState(
                    "busy",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_busy,
                            false,
                            ContextCompat.getColor(context, R.color.widget_busy),
                            shellColor,
                            shellStrokeColor));
        }
        if (snapshot.authenticating) {
            // Only this branch passes true as the second VisualState argument; every other outcome
            // passes false.
            return new ResolvedState(
                    "authenticating",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_authenticating,
                            true,
                            ContextCompat.getColor(context, R.color.widget_authenticating),
                            shellColor,
                            shellStrokeColor));
        }
        if (!snapshot.connected) {
            return new ResolvedState(
                    "not.connected",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_offline,
                            false,
                            ContextCompat.getColor(context, R.color.widget_offline),
                            shellColor,
                            shellStrokeColor));
        }
        // Reached only when connected, not authenticating, not in video and not active.
        if (snapshot.dispatchBusy || snapshot.someoneSpeaking) {
            return new ResolvedState(
                    "busy",
                    new PTTFloatingWidgetController.VisualState(
                            R.string.widget_busy,
                            false,
                            ContextCompat.getColor(context, R.color.widget_busy),
                            shellColor,
                            shellStrokeColor));
        }
        // Free is the result only when none of the checks above matched.
        return new ResolvedState(
                "free",
                new PTTFloatingWidgetController.VisualState(
                        R.string.widget_ready,
                        false,
                        ContextCompat.getColor(context, R.color.widget_free),
                        shellColor,
                        shellStrokeColor));
    }

    /**
     * A null currentStatus matches neither status comparison, so the result then rests on the two
     * booleans alone.
     */
    private boolean isActive(@NonNull Snapshot snapshot) {
        return snapshot.transmitting
                || snapshot.headsetPressed
                || snapshot.currentStatus == Utilities.Status.YouAreTalking
                || snapshot.currentStatus == Utilities.Status.YouAreTalkingToDispatch;
    }

    /**
     * Uses the active channel's group colour, falling back to the default zone colour
     * when there is no group or its colour cannot be parsed.
     */
    private int resolveCurrentChannelShellColor(@NonNull Context context,
                                                @Nullable serviceSettings settings,
                                                int activeChannelId) {
        int fallback = ContextCompat.getColor(context, R.color.zone_channel_blue);
        // Missing settings and channel ids of zero or below skip the group lookup.
        if (settings == null || activeChannelId <= 0) {
            return fallback;
        }
        serviceSettings.GeoRoutingGroup group = settings.getGeoRoutingGroup(activeChannelId);
        if (group == null) {
            return fallback;
        }
        String groupColor = group.getGroupColor();
        // A whitespace-only colour counts as missing, and the trimmed value is what gets parsed,
        // so " #FF0000 " still works.
        if (groupColor == null || groupColor.trim().isEmpty()) {
            return fallback;
        }
        try {
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and a few colour names, and throws
            // IllegalArgumentException for anything else, which falls back here.
            return Color.parseColor(groupColor.trim());
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    private int darkenColor(int color, float factor) {
        // The factor is clamped to 0..1, so this can only darken; alpha is kept unchanged.
        float safeFactor = Math.max(0f, Math.min(1f, factor));
        int red = Math.round(Color.red(color) * safeFactor);
        int green = Math.round(Color.green(color) * safeFactor);
        int blue = Math.round(Color.blue(color) * safeFactor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
