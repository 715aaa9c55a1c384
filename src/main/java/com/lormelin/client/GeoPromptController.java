/*
 * Drives the group header for geo zone prompts by merging two kinds of state. The first is inline
 * zone state, set when the active group is a known zone group other than the main group. The
 * second is join-prompt state kept in GeoPromptSessionState. renderGroupHeader combines both into
 * a RenderState for GeoPromptRenderer. The session schedules work through the given Handler and
 * calls renderGroupHeader on each countdown tick, so the header updates while a join prompt counts
 * down. One inline button sends decline, join or leave requests to the service, depending on the
 * state at click time.
 */
package com.lormelin.client;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lormelin.client.model.serviceSettings;

public final class GeoPromptController {
    private final Host host;

    /**
     * -1 marks "no inline zone"; isLeaveGeoPromptActive needs both ids above zero.
     */
    private int inlineZoneGroupId = -1;
    private int inlineZoneMainGroupId = -1;
    private String inlineZoneMainGroupName = "";
    private String inlineZoneGroupColor = "";
    private final GeoPromptSessionState geoPromptSession;
    private final GeoPromptRenderer renderer;

    /**
     * The service and settings can be null; the controller then skips the click action or falls
     * back to the default zone color.
     */
    public interface Host {
        @Nullable
        PTT_Service getGeoPromptService();

        @Nullable
        serviceSettings getGeoPromptServiceSettings();

        @NonNull
        Context getGeoPromptContext();

        void onGeoPromptUiStateChanged();
    }

    public GeoPromptController(
            @NonNull Host host,
            @NonNull TextView groupValue,
            TextView groupSubtitleValue,
            View groupNameContainer,
            TextView groupZoneHint,
            Button geoLeaveInlineButton
    ) {
        // Uses a main-looper Handler and the system clock; the package-private overload lets
        // callers supply both.
        this(
                host,
                new Handler(Looper.getMainLooper()),
                SystemAppClock.INSTANCE,
                groupValue,
                groupSubtitleValue,
                groupNameContainer,
                groupZoneHint,
                geoLeaveInlineButton
        );
    }

    GeoPromptController(
            @NonNull Host host,
            @NonNull Handler geoHeaderHandler,
            @NonNull AppClock clock,
            @NonNull TextView groupValue,
            TextView groupSubtitleValue,
            View groupNameContainer,
            TextView groupZoneHint,
            Button geoLeaveInlineButton
    ) {
        this.host = host;
        // Sends the session's scheduling requests to the Handler, so its delayed callbacks run on
        // that Handler's looper.
        this.geoPromptSession = new GeoPromptSessionState(clock, new GeoPromptSessionState.Scheduler() {
            @Override
            public void postDelayed(Runnable runnable, long delayMs) {
                geoHeaderHandler.postDelayed(runnable, delayMs);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                geoHeaderHandler.removeCallbacks(runnable);
            }
        }, new GeoPromptSessionState.Listener() {
            @Override
            public String formatGroupName(int groupId) {
                // Gives the session the same fallback name format used elsewhere when a group has
                // no name.
                return getString(R.string.group_format, Integer.toString(groupId));
            }

            @Override
            public void onPromptUiStateChanged() {
                host.onGeoPromptUiStateChanged();
            }

            @Override
            public void onPromptCountdownTick(String groupHeaderText) {
                renderGroupHeader(groupHeaderText);
            }
        });
        // getContext() calls the host during construction, so the host must be able to return a
        // context this early.
        this.renderer = new GeoPromptRenderer(
                getContext(),
                groupValue,
                groupSubtitleValue,
                groupNameContainer,
                groupZoneHint,
                geoLeaveInlineButton
        );

        if (geoLeaveInlineButton != null) {
            // A single button serves leave, decline and join; onInlineActionButtonClick decides
            // which at click time.
            geoLeaveInlineButton.setOnClickListener(v -> onInlineActionButtonClick());
        }
    }

    public void resetInlineZoneState() {
        inlineZoneGroupId = -1;
        inlineZoneMainGroupId = -1;
        inlineZoneMainGroupName = "";
        inlineZoneGroupColor = "";
    }

    /**
     * Clears the state first, so old zone data never survives. The state is set only for positive,
     * distinct ids whose active group appears in the settings. For example, active 7 with main 3
     * gives leave mode, while active 3 with main 3 leaves the state cleared.
     */
    public void updateInlineZoneState(@NonNull serviceSettings parsedSettings, int activeGroupId, int mainGroupId) {
        resetInlineZoneState();
        if (activeGroupId <= 0 || mainGroupId <= 0 || activeGroupId == mainGroupId) {
            return;
        }
        serviceSettings.GeoRoutingGroup activeGroup = parsedSettings.getGeoRoutingGroup(activeGroupId);
        if (activeGroup == null) {
            return;
        }
        inlineZoneGroupId = activeGroup.getGroupId();
        inlineZoneGroupColor = activeGroup.getGroupColor() == null
                ? ""
                : activeGroup.getGroupColor().trim();
        inlineZoneMainGroupId = mainGroupId;
        inlineZoneMainGroupName = parsedSettings.getGeoRoutingGroupName(mainGroupId).trim();
        // A blank main group name falls back to the formatted group label built from its id.
        if (inlineZoneMainGroupName.isEmpty()) {
            inlineZoneMainGroupName = getString(R.string.group_format, Integer.toString(inlineZoneMainGroupId));
        }
    }

    /**
     * Stores the header text in the session and then works out the mode. The zone color comes from
     * the inline group in zone mode and from the prompted group otherwise. Last, the session's
     * refresh ticker is brought in line with whether a join prompt is active.
     */
    public void renderGroupHeader(@NonNull String groupText) {
        geoPromptSession.updateRenderedGroupHeader(groupText);
        boolean zoneChannelActive = isLeaveGeoPromptActive();
        boolean joinPromptAvailable = geoPromptSession.isJoinPromptActive();
        // Countdown is reported as 0 when no join prompt is active, so the renderer gets no stale
        // value.
        int joinCountdownSecondsRemaining = joinPromptAvailable
                ? geoPromptSession.getJoinPromptCountdownSecondsRemaining()
                : 0;
        int zoneColor = zoneChannelActive ? resolveInlineZoneColorInt() : resolveGeoPromptZoneColorInt();
        renderer.render(new GeoPromptRenderer.RenderState(
                groupText,
                zoneChannelActive,
                joinPromptAvailable,
                joinCountdownSecondsRemaining,
                zoneColor,
                geoPromptSession.getManualJoinTargetName(),
                inlineZoneMainGroupName
        ));
        geoPromptSession.syncHeaderRefreshTicker(joinPromptAvailable);
    }

    /**
     * Passes the prompt to the session; the header changes through the session's callbacks, not
     * directly here.
     */
    public void showPrompt(
            int groupId,
            String groupName,
            String promptMode,
            int mainGroupId,
            String mainGroupName,
            long joinUnlockAtMs
    ) {
        geoPromptSession.showPrompt(
                groupId,
                groupName,
                promptMode,
                mainGroupId,
                mainGroupName,
                joinUnlockAtMs
        );
    }

    public void hidePrompt() {
        geoPromptSession.hidePrompt();
    }

    public void teardown() {
        geoPromptSession.teardown();
    }

    private boolean isLeaveGeoPromptActive() {
        return inlineZoneGroupId > 0 && inlineZoneMainGroupId > 0;
    }

    /**
     * Checks the join prompt before the inline zone, so a pending prompt decides the button's
     * action.
     */
    private void onInlineActionButtonClick() {
        PTT_Service service = host.getGeoPromptService();
        if (service == null) return;

        if (geoPromptSession.isJoinPromptActive()) {
            int joinSecondsRemaining = geoPromptSession.getJoinPromptCountdownSecondsRemaining();
            // While seconds remain the click declines, and at zero it joins and hides the prompt.
            // For example, 5 s left sends a decline, and 0 s sends a join.
            if (joinSecondsRemaining > 0) {
                service.onGeoPromptDeclineRequested(geoPromptSession.getPromptGroupId());
            } else {
                service.onGeoPromptJoinRequested(geoPromptSession.getPromptGroupId());
                hidePrompt();
            }
            return;
        }

        // Asks the service to leave the zone group and return to the main group.
        if (inlineZoneGroupId > 0 && inlineZoneMainGroupId > 0) {
            service.onGeoPromptLeaveMainRequested(inlineZoneGroupId, inlineZoneMainGroupId);
        }
    }

    private int resolveInlineZoneColorInt() {
        return resolveZoneColorInt(inlineZoneGroupColor);
    }

    /**
     * Falls back to zone_channel_blue when there is no prompt group, no settings, or no such group
     * in the settings.
     */
    private int resolveGeoPromptZoneColorInt() {
        int geoPromptGroupId = geoPromptSession.getPromptGroupId();
        if (geoPromptGroupId <= 0) {
            return ContextCompat.getColor(getContext(), R.color.zone_channel_blue);
        }
        serviceSettings parsedSettings = host.getGeoPromptServiceSettings();
        if (parsedSettings == null) {
            return ContextCompat.getColor(getContext(), R.color.zone_channel_blue);
        }
        serviceSettings.GeoRoutingGroup group = parsedSettings.getGeoRoutingGroup(geoPromptGroupId);
        if (group == null) {
            return ContextCompat.getColor(getContext(), R.color.zone_channel_blue);
        }
        return resolveZoneColorInt(group.getGroupColor());
    }

    /**
     * A blank color or one Color.parseColor rejects, such as a misspelled hex value, gives the
     * default blue instead of an exception.
     */
    private int resolveZoneColorInt(String rawColorHex) {
        if (rawColorHex != null && !rawColorHex.trim().isEmpty()) {
            try {
                return Color.parseColor(rawColorHex.trim());
            } catch (IllegalArgumentException ignored) {
                // fallback to default zone color
            }
        }
        return ContextCompat.getColor(getContext(), R.color.zone_channel_blue);
    }

    private Context getContext() {
        return host.getGeoPromptContext();
    }

    private String getString(int resId, Object... formatArgs) {
        return getContext().getString(resId, formatArgs);
    }
}
