/*
 * Loads a cached login session from shared preferences into the shared runtime state and decides
 * which channel is the main one and which is the active one. initData reads the cached user, other
 * users, settings and dispatchers, rejects unusable sessions through the host, then fills the
 * runtime state in a fixed order: user, settings, main channel, active channel. The active channel
 * falls back to the main channel, which falls back to the user's group. Saved channel ids are
 * restored only when their stored owner id matches the current user. Setters write the same
 * preferences file and send a local broadcast only when a value actually changed.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.model.dispatchersList;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;
import com.lormelin.client.model.usersList;

final class PTTChannelStateController {
    /**
     * Hooks into the host service. The controller keeps no channel state of its own: every read
     * and write goes through the object returned by getRuntimeState.
     */
    interface Callbacks {
        Context getContext();

        LocalBroadcastManager getLocalBroadcastManager();

        PTTServiceRuntimeState getRuntimeState();

        void setBlockedStatus(boolean value);

        void handleLocalSessionInvalid(String reason);

        void refreshGeoRoutingEngineFromSettings();

        void loadConfiguredPttActionsFromPreferences(SharedPreferences sp);

        void loadConfiguredSosActionsFromPreferences(SharedPreferences sp);

        void loadHardwareButtonSettingsFromPreferences(SharedPreferences sp);

        String getLogTag();
    }

    private final Callbacks callbacks;

    PTTChannelStateController(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Returns false after reporting an invalid session when a required cached entry is missing or
     * the user or token is unusable, and true otherwise. The order of steps matters. The user is
     * stored before alignment and channel resolution because both read it. The main channel is
     * stored before the active one because resolveInitialActiveChannelId starts from
     * getMainChannelId.
     */
    boolean initData() {
        SharedPreferences sp = callbacks.getContext().getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        // The literal "Null" is the default, so an absent key and a stored "Null" string both
        // count as missing.
        String user_data = sp.getString("user", "Null");
        String otherUsers_data = sp.getString("otherUsers", "Null");
        String serviceSetting_data = sp.getString("ServiceSettings", "Null");
        String dispatchers_data = sp.getString("dispatchers", "Null");
        boolean blocked_status = sp.getBoolean("blocked", false);
        // The blocked flag reaches the host before any validation, so it is applied even when the
        // session is then rejected.
        callbacks.setBlockedStatus(blocked_status);

        // Dispatchers are optional here; only the user, other users and settings entries are
        // required.
        if ("Null".equals(user_data) || "Null".equals(otherUsers_data) || "Null".equals(serviceSetting_data)) {
            Log.d("LOGIN", "something is wrong with saving stuff");
            callbacks.handleLocalSessionInvalid("missing_cached_session");
            return false;
        }

        user cachedUser = new user(user_data);
        String cachedToken = cachedUser.getToken();
        // A group id of zero or less is rejected because channel resolution falls back to the
        // user's group id.
        if (cachedToken == null || cachedToken.isEmpty() || cachedUser.getGroupId() <= 0) {
            callbacks.handleLocalSessionInvalid("invalid_cached_user");
            return false;
        }
        CachedSessionValidator.TokenStatus tokenStatus = CachedSessionValidator.validateToken(
                cachedToken,
                System.currentTimeMillis()
        );
        // Only MISSING and MALFORMED stop the load; every other status continues past this check.
        if (tokenStatus == CachedSessionValidator.TokenStatus.MISSING
                || tokenStatus == CachedSessionValidator.TokenStatus.MALFORMED) {
            callbacks.handleLocalSessionInvalid("invalid_cached_token");
            return false;
        }
        // An expired token still loads the session so it can be refreshed
        if (tokenStatus == CachedSessionValidator.TokenStatus.EXPIRED) {
            Log.w(callbacks.getLogTag(), "Cached token expired; loading session state for refresh");
        }

        callbacks.getRuntimeState().setCurrentUser(cachedUser);
        callbacks.getRuntimeState().setUserList(new usersList(otherUsers_data));
        serviceSettings loadedSettings = new serviceSettings(serviceSetting_data);
        callbacks.getRuntimeState().setServiceSettings(loadedSettings);
        // The downloaded settings group overrides the cached user's group before the main channel
        // is resolved, so the default main channel uses the aligned value.
        alignUserGroupIdWithSettings(sp, loadedSettings.getGroupId(), "init_data");
        callbacks.getRuntimeState().setMainChannelId(resolveInitialMainChannelId(sp));
        callbacks.refreshGeoRoutingEngineFromSettings();
        // When no dispatchers are cached, the runtime state's dispatcher list is left untouched.
        if (!"Null".equals(dispatchers_data)) {
            callbacks.getRuntimeState().setDispatcherList(new dispatchersList(dispatchers_data));
        }

        callbacks.loadConfiguredPttActionsFromPreferences(sp);
        callbacks.loadConfiguredSosActionsFromPreferences(sp);
        callbacks.loadHardwareButtonSettingsFromPreferences(sp);

        callbacks.getRuntimeState().setActiveChannelId(resolveInitialActiveChannelId(sp));
        Log.d(callbacks.getLogTag(), "init channels main=" + getMainChannelId() + " active=" + callbacks.getRuntimeState().getActiveChannelId()
                + " settingsActive=" + (callbacks.getRuntimeState().getServiceSettings() == null
                ? -1
                : callbacks.getRuntimeState().getServiceSettings().getGeoRoutingActiveGroupId()));
        return true;
    }

    /**
     * Returns true only when it changed the user's group. It returns false with no current user, a
     * non-positive downloaded id, or an id equal to the current one. Example: cached group 12,
     * downloaded 15 gives the user group 15, the rewritten "user" entry saved asynchronously by
     * apply, and true.
     */
    boolean alignUserGroupIdWithSettings(
            SharedPreferences sp,
            int downloadedUserGroupId,
            String source
    ) {
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        if (currentUser == null || downloadedUserGroupId <= 0) {
            return false;
        }
        int currentUserGroupId = currentUser.getGroupId();
        if (currentUserGroupId == downloadedUserGroupId) {
            return false;
        }

        Log.w(callbacks.getLogTag(), "Aligning cached user group from " + currentUserGroupId
                + " to " + downloadedUserGroupId + " source=" + source);
        currentUser.setGroupId(downloadedUserGroupId);
        sp.edit().putString("user", currentUser.toString()).apply();
        return true;
    }

    /**
     * Resolution chain: the stored main id if positive, else the current user's group id, else -1.
     */
    int getMainChannelId() {
        int mainChannelId = callbacks.getRuntimeState().getMainChannelId();
        if (mainChannelId > 0) {
            return mainChannelId;
        }
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        return currentUser == null ? -1 : currentUser.getGroupId();
    }

    /**
     * Non-positive stored ids fall through to getMainChannelId, so an unset active channel reads
     * as the main channel.
     */
    int getActiveChannelId() {
        int activeChannelId = callbacks.getRuntimeState().getActiveChannelId();
        if (activeChannelId > 0) {
            return activeChannelId;
        }
        return getMainChannelId();
    }

    /**
     * A non-positive channelId is replaced first by the settings' geo-routing active group, then
     * by the settings' group. Example: channelId 0, active group -1, group 7 checks group 7. Null
     * settings give false.
     */
    boolean resolveDispatchOnlyForSettings(serviceSettings settings, int channelId) {
        if (settings == null) {
            return false;
        }
        int resolvedChannelId = channelId;
        if (resolvedChannelId <= 0) {
            resolvedChannelId = settings.getGeoRoutingActiveGroupId();
        }
        if (resolvedChannelId <= 0) {
            resolvedChannelId = settings.getGroupId();
        }
        return settings.isDispatchOnlyForGroup(resolvedChannelId);
    }

    /**
     * Unlike the main-channel check, CIRCLE geo groups pass here, as does any positive id equal to
     * the user's group.
     */
    boolean isAllowedActiveChannel(int channelId) {
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        if (channelId <= 0 || currentUser == null) {
            return false;
        }
        if (channelId == currentUser.getGroupId()) {
            return true;
        }
        serviceSettings settings = callbacks.getRuntimeState().getServiceSettings();
        return settings != null && settings.getGeoRoutingGroup(channelId) != null;
    }

    /**
     * Mode is matched exactly against "CIRCLE"; an unknown id or a null mode gives false.
     */
    boolean isCircleGeoGroup(int channelId) {
        serviceSettings settings = callbacks.getRuntimeState().getServiceSettings();
        if (channelId <= 0 || settings == null) {
            return false;
        }
        serviceSettings.GeoRoutingGroup group = settings.getGeoRoutingGroup(channelId);
        return group != null && "CIRCLE".equals(group.getMode());
    }

    int resolveBestAnyZoneGroupId() {
        serviceSettings settings = callbacks.getRuntimeState().getServiceSettings();
        if (settings == null) {
            return -1;
        }

        // Highest priority wins; ties go to the lowest group id
        int bestGroupId = -1;
        int bestPriority = Integer.MIN_VALUE;
        for (serviceSettings.GeoRoutingGroup group : settings.getGeoRoutingGroups()) {
            // Null entries, non-positive ids and CIRCLE groups are skipped, so the result is -1
            // when no other group exists.
            if (group == null || group.getGroupId() <= 0) {
                continue;
            }
            if ("CIRCLE".equals(group.getMode())) {
                continue;
            }
            int candidatePriority = group.getPriority();
            // The bestGroupId check lets the first eligible group win whatever its priority.
            // Example: (id 9, priority 5) is taken first, (id 4, priority 5) replaces it on the
            // tie, and (id 2, priority 3) is ignored, giving 4.
            if (bestGroupId <= 0
                    || candidatePriority > bestPriority
                    || (candidatePriority == bestPriority && group.getGroupId() < bestGroupId)) {
                bestGroupId = group.getGroupId();
                bestPriority = candidatePriority;
            }
        }
        return bestGroupId;
    }

    /**
     * Tries in order: the saved main id if its owner matches and it passes isAllowedMainChannel,
     * the best non-CIRCLE geo group, then the user's group. With no current user, both owner ids
     * are -1 and match, but isAllowedMainChannel rejects everything.
     */
    int resolveInitialMainChannelId(SharedPreferences sp) {
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        int defaultMainChannelId = currentUser == null ? -1 : currentUser.getGroupId();
        int currentUserId = currentUser == null ? -1 : currentUser.getId();

        int persistedOwnerUserId = sp.getInt("mainChannelOwnerUserId", -1);
        int persistedMainChannelId = sp.getInt("mainChannelId", -1);
        if (persistedOwnerUserId == currentUserId && isAllowedMainChannel(persistedMainChannelId)) {
            return persistedMainChannelId;
        }

        int bestAnyZoneGroupId = resolveBestAnyZoneGroupId();
        if (isAllowedMainChannel(bestAnyZoneGroupId)) {
            return bestAnyZoneGroupId;
        }

        if (isAllowedMainChannel(defaultMainChannelId)) {
            return defaultMainChannelId;
        }
        // Reached only when nothing validated, for example with no current user. The value
        // returned here is unchecked and may be -1.
        return bestAnyZoneGroupId > 0 ? bestAnyZoneGroupId : defaultMainChannelId;
    }

    /**
     * Ignores non-positive and CIRCLE ids but does not otherwise validate the id. It persists even
     * when the value is unchanged and broadcasts only on a change. Without a current user the
     * owner key keeps its previous value.
     */
    void setMainChannelId(int channelId) {
        if (channelId <= 0) {
            return;
        }
        if (isCircleGeoGroup(channelId)) {
            return;
        }
        // Compared before the write, so the broadcast decision reflects the old value.
        boolean changed = callbacks.getRuntimeState().getMainChannelId() != channelId;
        callbacks.getRuntimeState().setMainChannelId(channelId);
        SharedPreferences sp = callbacks.getContext().getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("mainChannelId", channelId);
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        if (currentUser != null) {
            editor.putInt("mainChannelOwnerUserId", currentUser.getId());
        }
        editor.apply();
        if (changed) {
            broadcastServiceDidChange();
        }
    }

    /**
     * Only allowed channels are accepted. A non-CIRCLE choice also becomes the main channel, while
     * a CIRCLE choice leaves main as it was. Example: with main 5, choosing CIRCLE 30 gives active
     * 30 and main 5. Then choosing 8 gives active 8 and main 8, and writes both keys.
     */
    void setActiveChannelId(int channelId) {
        if (channelId <= 0 || !isAllowedActiveChannel(channelId)) {
            return;
        }
        boolean activeChanged = callbacks.getRuntimeState().getActiveChannelId() != channelId;
        callbacks.getRuntimeState().setActiveChannelId(channelId);

        boolean mainChanged = false;
        if (!isCircleGeoGroup(channelId) && callbacks.getRuntimeState().getMainChannelId() != channelId) {
            callbacks.getRuntimeState().setMainChannelId(channelId);
            mainChanged = true;
        }

        SharedPreferences sp = callbacks.getContext().getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("activeChannelId", channelId);
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        if (currentUser != null) {
            editor.putInt("activeChannelOwnerUserId", currentUser.getId());
            if (mainChanged) {
                editor.putInt("mainChannelOwnerUserId", currentUser.getId());
            }
        }
        if (mainChanged) {
            editor.putInt("mainChannelId", channelId);
        }
        editor.apply();
        // A single broadcast covers a change to either channel or both.
        if (activeChanged || mainChanged) {
            broadcastServiceDidChange();
        }
    }

    /**
     * Stricter than isAllowedActiveChannel: a CIRCLE group is refused even when it is the user's
     * own group.
     */
    private boolean isAllowedMainChannel(int channelId) {
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        if (channelId <= 0 || currentUser == null) {
            return false;
        }
        if (channelId == currentUser.getGroupId() && !isCircleGeoGroup(channelId)) {
            return true;
        }
        serviceSettings settings = callbacks.getRuntimeState().getServiceSettings();
        if (settings == null) {
            return false;
        }
        serviceSettings.GeoRoutingGroup group = settings.getGeoRoutingGroup(channelId);
        return group != null && !"CIRCLE".equals(group.getMode());
    }

    private boolean shouldRestoreInitialActiveChannel(int channelId, int mainChannelId) {
        if (!isAllowedActiveChannel(channelId)) {
            return false;
        }
        // A CIRCLE group is restored as active only when it is also the main channel.
        return channelId == mainChannelId || !isCircleGeoGroup(channelId);
    }

    /**
     * Returns -1 when there is no main channel. Otherwise it tries the saved active id if its
     * owner matches, then the settings' geo-routing active group, and finally the main channel
     * itself.
     */
    int resolveInitialActiveChannelId(SharedPreferences sp) {
        int mainChannelId = getMainChannelId();
        if (mainChannelId <= 0) {
            return -1;
        }
        user currentUser = callbacks.getRuntimeState().getCurrentUser();
        int currentUserId = currentUser == null ? -1 : currentUser.getId();
        int persistedOwnerUserId = sp.getInt("activeChannelOwnerUserId", -1);
        int persistedActiveChannelId = sp.getInt("activeChannelId", -1);
        if (persistedOwnerUserId == currentUserId
                && shouldRestoreInitialActiveChannel(persistedActiveChannelId, mainChannelId)) {
            return persistedActiveChannelId;
        }
        serviceSettings settings = callbacks.getRuntimeState().getServiceSettings();
        int settingsActiveChannelId = settings == null ? -1 : settings.getGeoRoutingActiveGroupId();
        if (shouldRestoreInitialActiveChannel(settingsActiveChannelId, mainChannelId)) {
            return settingsActiveChannelId;
        }
        return mainChannelId;
    }

    private void broadcastServiceDidChange() {
        LocalBroadcastManager mgr = callbacks.getLocalBroadcastManager();
        // With no broadcast manager the change is not announced. Receivers get only the action,
        // with no extras.
        if (mgr == null) {
            return;
        }
        mgr.sendBroadcast(new Intent("Olem.ptt.service.did.change"));
    }
}
