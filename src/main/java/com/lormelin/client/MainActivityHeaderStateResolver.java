/*
 * Works out which talk group the main-screen header shows and whether that group is dispatch-only.
 * resolve layers its sources in order. It starts from the user JSON stored in "FleetControlPrefs",
 * then the running PTT_Service's main and active channel ids override it. Service settings (live
 * or cached) can then replace the main group with a geo-routing group and supply a display name. A
 * group id of zero or below means "unknown" throughout, with -1 as the starting value. The results
 * come back as immutable Resolution and HeaderState holders.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

final class MainActivityHeaderStateResolver {
    private final Context context;
    private final SharedPreferences preferences;

    MainActivityHeaderStateResolver(Context context) {
        this(context, context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Takes the preferences object directly, so a caller can supply any SharedPreferences instead
     * of the named file.
     */
    MainActivityHeaderStateResolver(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    Resolution resolve(PTT_Service service) {
        // Default header text is the group format filled with a placeholder dash, used when no
        // group id is ever found.
        String groupText = context.getString(R.string.group_format, context.getString(R.string.placeholder_dash));
        int mainGroupId = -1;
        int activeGroupId = -1;

        String userJson = preferences.getString("user", null);
        // A stored user sets both main and active group only when its group id is positive.
        if (userJson != null && !userJson.trim().isEmpty()) {
            user parsedUser = new user(userJson);
            if (parsedUser.getGroupId() > 0) {
                mainGroupId = parsedUser.getGroupId();
                activeGroupId = mainGroupId;
                groupText = formatGroup(mainGroupId);
            }
        }

        // A running service with a positive user group overrides the stored user. Its main channel
        // falls back to the user's group, and a positive active channel wins over main.
        if (service != null && service.runtimeState().getCurrentUser() != null && service.runtimeState().getCurrentUser().getGroupId() > 0) {
            mainGroupId = service.getMainChannelId();
            if (mainGroupId <= 0) {
                mainGroupId = service.runtimeState().getCurrentUser().getGroupId();
            }
            int runtimeActiveChannelId = service.getActiveChannelId();
            if (runtimeActiveChannelId > 0) {
                activeGroupId = runtimeActiveChannelId;
                groupText = formatGroup(activeGroupId);
            } else {
                activeGroupId = mainGroupId;
                groupText = formatGroup(activeGroupId);
            }
        } else if (mainGroupId > 0) {
            activeGroupId = mainGroupId;
        }

        // Live settings are used first, then the cached JSON; both may be absent.
        serviceSettings parsedSettings = service != null ? service.runtimeState().getServiceSettings() : null;
        if (parsedSettings == null) {
            parsedSettings = loadCachedServiceSettings();
        }

        int resolvedActiveGroupId = activeGroupId;
        if (parsedSettings != null) {
            // Settings can swap the main group for a preferred non-circle group. An unknown active
            // group then adopts main, and if both are unknown, the settings' geo-routing active id
            // is used.
            mainGroupId = resolvePreferredMainGroupId(parsedSettings, mainGroupId);
            if (activeGroupId <= 0) {
                activeGroupId = mainGroupId;
            }
            resolvedActiveGroupId = activeGroupId > 0 ? activeGroupId : mainGroupId;
            if (resolvedActiveGroupId <= 0) {
                resolvedActiveGroupId = parsedSettings.getGeoRoutingActiveGroupId();
            }

            // The name of the active group is looked up first, then the main group's. For example,
            // active 12 unnamed and main 5 named "North" yields "North"; with no name at all it
            // yields the formatted "12".
            String groupName = parsedSettings.getGeoRoutingGroupName(resolvedActiveGroupId).trim();
            if (groupName.isEmpty() && mainGroupId > 0) {
                groupName = parsedSettings.getGeoRoutingGroupName(mainGroupId).trim();
            }
            if (!groupName.isEmpty()) {
                groupText = groupName;
            } else if (resolvedActiveGroupId > 0) {
                groupText = formatGroup(resolvedActiveGroupId);
            }
        }

        boolean dispatchOnlyMode = false;
        // With live settings the service decides. Otherwise the cached "activeChannelId" is used,
        // falling back to the geo-routing active id and then to the settings' group id.
        if (service != null && service.runtimeState().getServiceSettings() != null) {
            dispatchOnlyMode = service.isDispatchOnlyForActiveChannel();
        } else if (parsedSettings != null) {
            int cachedActiveGroupId = preferences.getInt("activeChannelId", parsedSettings.getGeoRoutingActiveGroupId());
            if (cachedActiveGroupId <= 0) {
                cachedActiveGroupId = parsedSettings.getGeoRoutingActiveGroupId();
            }
            if (cachedActiveGroupId <= 0) {
                cachedActiveGroupId = parsedSettings.getGroupId();
            }
            dispatchOnlyMode = parsedSettings.isDispatchOnlyForGroup(cachedActiveGroupId);
        }

        return new Resolution(
                new HeaderState(groupText, mainGroupId, resolvedActiveGroupId, parsedSettings),
                dispatchOnlyMode
        );
    }

    /**
     * Returns null when the stored JSON is missing or blank; otherwise it parses a new object on
     * every call.
     */
    serviceSettings loadCachedServiceSettings() {
        String settingsJson = preferences.getString("ServiceSettings", null);
        if (settingsJson == null || settingsJson.trim().isEmpty()) {
            return null;
        }
        return new serviceSettings(settingsJson);
    }

    /**
     * Keeps the fallback when it is positive and not a CIRCLE group. Otherwise it picks the
     * highest-priority positive non-CIRCLE group, breaking ties by the lower id. Example: (7,
     * priority 2), (3, priority 2), (9, priority 1) gives 7 first, then 3 by the tie rule, and 9
     * loses, so the result is 3. If no group qualifies, the fallback is returned, even if it is
     * -1.
     */
    private int resolvePreferredMainGroupId(serviceSettings parsedSettings, int fallbackMainGroupId) {
        if (fallbackMainGroupId > 0 && !isCircleGeoGroup(parsedSettings, fallbackMainGroupId)) {
            return fallbackMainGroupId;
        }
        int winnerGroupId = -1;
        int winnerPriority = Integer.MIN_VALUE;
        for (serviceSettings.GeoRoutingGroup group : parsedSettings.getGeoRoutingGroups()) {
            if (group == null || group.getGroupId() <= 0 || "CIRCLE".equals(group.getMode())) {
                continue;
            }
            int candidatePriority = group.getPriority();
            if (winnerGroupId <= 0 || candidatePriority > winnerPriority ||
                    (candidatePriority == winnerPriority && group.getGroupId() < winnerGroupId)) {
                winnerGroupId = group.getGroupId();
                winnerPriority = candidatePriority;
            }
        }
        return winnerGroupId > 0 ? winnerGroupId : fallbackMainGroupId;
    }

    /**
     * Returns false for ids of zero or below, and for ids that have no geo-routing entry.
     */
    private boolean isCircleGeoGroup(serviceSettings parsedSettings, int groupId) {
        if (groupId <= 0) {
            return false;
        }
        serviceSettings.GeoRoutingGroup group = parsedSettings.getGeoRoutingGroup(groupId);
        return group != null && "CIRCLE".equals(group.getMode());
    }

    private String formatGroup(int groupId) {
        return context.getString(R.string.group_format, Integer.toString(groupId));
    }

    static final class Resolution {
        private final HeaderState headerState;
        private final boolean dispatchOnlyMode;

        private Resolution(HeaderState headerState, boolean dispatchOnlyMode) {
            this.headerState = headerState;
            this.dispatchOnlyMode = dispatchOnlyMode;
        }

        HeaderState getHeaderState() {
            return headerState;
        }

        boolean isDispatchOnlyMode() {
            return dispatchOnlyMode;
        }
    }

    /**
     * serviceSettings is null when neither live nor cached settings exist, and applyHeaderState
     * then leaves the zone state reset.
     */
    static final class HeaderState {
        private final String groupText;
        private final int mainGroupId;
        private final int resolvedActiveGroupId;
        private final serviceSettings serviceSettings;

        private HeaderState(String groupText, int mainGroupId, int resolvedActiveGroupId, serviceSettings serviceSettings) {
            this.groupText = groupText;
            this.mainGroupId = mainGroupId;
            this.resolvedActiveGroupId = resolvedActiveGroupId;
            this.serviceSettings = serviceSettings;
        }

        String getGroupText() {
            return groupText;
        }

        int getMainGroupId() {
            return mainGroupId;
        }

        int getResolvedActiveGroupId() {
            return resolvedActiveGroupId;
        }

        serviceSettings getServiceSettings() {
            return serviceSettings;
        }
    }
}
