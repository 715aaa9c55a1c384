/*
 * Applies server-pushed runtime snapshots to the running PTT_Service. A meta snapshot stores the
 * user and dispatcher directories and applies configured PTT, SOS and Bluetooth HFP company-id
 * settings. A settings snapshot persists the raw settings JSON, then either stops the service or
 * updates the in-memory settings, main channel, active channel and media state. Both entry points
 * return early while a hard logout is in progress. State is shared through PTTServiceRuntimeState
 * and the "FleetControlPrefs" shared preferences.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lormelin.client.model.dispatchersList;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.usersList;

import org.json.JSONArray;
import org.json.JSONObject;

final class RelayRuntimeSnapshotApplier {

    interface HardLogoutStateProvider {
        boolean isHardLogoutInProgress();
    }

    interface UdpBindTokenRequester {
        void requestUdpBindToken(boolean force, String reason);
    }

    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final HardLogoutStateProvider hardLogoutStateProvider;
    private final UdpBindTokenRequester udpBindTokenRequester;

    RelayRuntimeSnapshotApplier(
        PTT_Service service,
        PTTServiceRuntimeState runtimeState,
        HardLogoutStateProvider hardLogoutStateProvider,
        UdpBindTokenRequester udpBindTokenRequester
    ) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.hardLogoutStateProvider = hardLogoutStateProvider;
        this.udpBindTokenRequester = udpBindTokenRequester;
    }

    void applyRuntimeMetaSnapshot(JSONObject snapshot, String source) {
        if (hardLogoutStateProvider.isHardLogoutInProgress()) return;

        JSONArray users = snapshot.optJSONArray("users");
        // A missing array becomes empty, so the stored directory is overwritten with an empty list
        // rather than kept.
        if (users == null) users = new JSONArray();
        JSONArray dispatchers = snapshot.optJSONArray("dispatchers");
        if (dispatchers == null) dispatchers = new JSONArray();

        persistDirectorySnapshot(users, dispatchers);
        JSONArray pttActions = snapshot.optJSONArray("pttActions");
        // PTT and SOS actions are only applied when present, so a snapshot without them leaves the
        // previous configuration in place.
        if (pttActions != null) {
            service.applyConfiguredPttActionsFromServer(pttActions);
        }
        JSONArray sosActions = snapshot.optJSONArray("sosActions");
        if (sosActions != null) {
            service.applyConfiguredSosActionsFromServer(sosActions);
        }
        JSONArray bluetoothCompanyIds = snapshot.optJSONArray("bluetoothHfpCompanyIds");
        // Unlike PTT and SOS actions, absent HFP company ids are applied as an empty array, which
        // resets that configuration.
        if (bluetoothCompanyIds != null) {
            service.applyConfiguredBluetoothHfpCompanyIdsFromServer(bluetoothCompanyIds);
        } else {
            service.applyConfiguredBluetoothHfpCompanyIdsFromServer(new JSONArray());
        }
        service.broadcastServiceDidChange();
        Log.d(service.TAG, "Applied runtime meta snapshot source=" + source
            + " users=" + users.length()
            + " dispatchers=" + dispatchers.length());
    }

    void applyRuntimeSettingsSnapshot(JSONObject snapshot, String source) {
        if (hardLogoutStateProvider.isHardLogoutInProgress()) return;

        serviceSettings nextSettings = new serviceSettings(snapshot.toString());
        SharedPreferences prefs = service.getApplicationContext()
            .getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        // Captured before anything changes, so the dispatch-only and channel-change comparisons
        // below use pre-snapshot values.
        int previousActiveChannelId = service.getActiveChannelId();
        boolean beforeDispatchOnly = service.resolveDispatchOnlyForSettings(runtimeState.getServiceSettings(), previousActiveChannelId);
        int snapshotActiveChannelId = nextSettings.getGeoRoutingActiveGroupId();
        // A positive snapshot group takes precedence. For example, a snapshot group of 0 with
        // current channel 7 evaluates dispatch-only for 7, while a snapshot group of 12 evaluates
        // it for 12.
        int dispatchGroupId = snapshotActiveChannelId > 0 ? snapshotActiveChannelId : previousActiveChannelId;
        boolean afterDispatchOnly = service.resolveDispatchOnlyForSettings(nextSettings, dispatchGroupId);
        boolean dispatchOnlyChanged = beforeDispatchOnly != afterDispatchOnly;
        // Runs whether or not the raw settings changed, and its result alone can force a restart.
        boolean activeGroupChanged = service.alignUserGroupIdWithSettings(
            prefs,
            nextSettings.getGroupId(),
            "runtime_snapshot:" + source
        );
        String existingRaw = prefs.getString("ServiceSettings", "");
        String nextRaw = snapshot.toString();
        // The comparison is on the raw JSON text, so any textual difference counts as a change.
        // With nothing stored yet, every snapshot counts as changed.
        boolean changed = !nextRaw.equals(existingRaw);
        if (changed) {
            prefs.edit().putString("ServiceSettings", nextRaw).apply();
        }
        // Both restart checks need the old settings. The case where they are null is covered
        // directly in restartRequired.
        boolean relaySensitiveChanged = changed
            && runtimeState.getServiceSettings() != null
            && service.shouldRestartForRelaySettingsChange(runtimeState.getServiceSettings(), nextSettings);
        boolean audioSensitiveChanged = changed
            && runtimeState.getServiceSettings() != null
            && service.shouldRestartForAudioSettingsChange(runtimeState.getServiceSettings(), nextSettings);
        // A missing current settings object also forces a restart
        boolean restartRequired = activeGroupChanged
            || runtimeState.getServiceSettings() == null
            || relaySensitiveChanged
            || audioSensitiveChanged;
        if (restartRequired) {
            Log.d(service.TAG, "Runtime settings require restart source=" + source
                + " userGroupChanged=" + activeGroupChanged
                + " relaySettingsChanged=" + relaySensitiveChanged
                + " audioSettingsChanged=" + audioSensitiveChanged);
            // The new JSON was already written to preferences above. Runtime state is deliberately
            // left untouched before stopping.
            service.stopSelf();
            return;
        }

        // A dispatch-only flip applies the new settings even when the stored JSON text is
        // identical.
        if (changed || dispatchOnlyChanged) {
            runtimeState.setServiceSettings(nextSettings);
            // This happens after the new settings are stored in runtimeState.
            runtimeState.setMainChannelId(service.resolveInitialMainChannelId(prefs));
            service.refreshGeoRoutingEngineFromSettings();
            int snapshotActive = nextSettings.getGeoRoutingActiveGroupId();
            // The snapshot's group is used if allowed. Otherwise a disallowed current channel
            // falls back to a positive main channel. If neither applies, the channel is left as
            // is.
            if (service.isAllowedActiveChannel(snapshotActive)) {
                service.setActiveChannelId(snapshotActive);
            } else if (!service.isAllowedActiveChannel(service.getActiveChannelId()) && runtimeState.getMainChannelId() > 0) {
                service.setActiveChannelId(runtimeState.getMainChannelId());
            }
            int afterActiveChannelId = service.getActiveChannelId();
            // Media state is reset only when the resulting channel is positive and differs from
            // the one captured before the snapshot.
            if (afterActiveChannelId > 0 && afterActiveChannelId != previousActiveChannelId) {
                service.resetMediaStateForActiveChannelChange("settings_snapshot_active_channel_changed");
            }
            // A forced UDP bind token is requested only when a TCP socket exists and is connected,
            // under the same channel-change condition.
            if (service.TCPSocket != null
                && runtimeState.isTcpConnected()
                && afterActiveChannelId > 0
                && afterActiveChannelId != previousActiveChannelId
            ) {
                udpBindTokenRequester.requestUdpBindToken(true, "settings_snapshot_active_channel_changed");
            }
            service.broadcastServiceDidChange();
            Log.d(service.TAG, "Applied runtime settings snapshot source=" + source
                + " dispatchOnly=" + afterDispatchOnly
                + " settingsChanged=" + changed);
        }
    }

    /**
     * Preferences are written with apply(), so the disk write is asynchronous, while the in-memory
     * lists are replaced immediately. Users are passed as a string and dispatchers as the array
     * itself.
     */
    private void persistDirectorySnapshot(JSONArray users, JSONArray dispatchers) {
        SharedPreferences prefs = service.getApplicationContext()
            .getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("otherUsers", users.toString());
        editor.putString("dispatchers", dispatchers.toString());
        editor.apply();
        runtimeState.setUserList(new usersList(users.toString()));
        runtimeState.setDispatcherList(new dispatchersList(dispatchers));
    }
}
