/*
 * Adapts PTT_Service to the channel controller's callback interface. The context is the service
 * itself, and the runtime state and log tag are fixed at construction. Every other call is
 * forwarded to the service or to its platform coordinator.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class PTTServiceChannelStateCallbacks implements PTTChannelStateController.Callbacks {
    private final PTT_Service service;
    private final PTTServiceRuntimeState runtimeState;
    private final String logTag;

    PTTServiceChannelStateCallbacks(PTT_Service service, PTTServiceRuntimeState runtimeState, String logTag) {
        this.service = service;
        this.runtimeState = runtimeState;
        this.logTag = logTag;
    }

    @Override
    public Context getContext() {
        return service;
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        // Read from the service on each call, so the controller sees the current value and skips
        // broadcasting while it is null.
        return service.localBroadcastManager;
    }

    @Override
    public PTTServiceRuntimeState getRuntimeState() {
        return runtimeState;
    }

    @Override
    public void setBlockedStatus(boolean value) {
        service.setBlockedStatus(value);
    }

    @Override
    public void handleLocalSessionInvalid(String reason) {
        service.handleLocalSessionInvalid(reason);
    }

    @Override
    public void refreshGeoRoutingEngineFromSettings() {
        service.refreshGeoRoutingEngineFromSettings();
    }

    @Override
    public void loadConfiguredPttActionsFromPreferences(SharedPreferences sp) {
        // The coordinator is fetched from the service on every call; the same applies to the SOS
        // and hardware button loaders below.
        service.platformCoordinator().loadConfiguredPttActionsFromPreferences(sp);
    }

    @Override
    public void loadConfiguredSosActionsFromPreferences(SharedPreferences sp) {
        service.platformCoordinator().loadConfiguredSosActionsFromPreferences(sp);
    }

    @Override
    public void loadHardwareButtonSettingsFromPreferences(SharedPreferences sp) {
        service.platformCoordinator().loadHardwareButtonSettingsFromPreferences(sp);
    }

    @Override
    public String getLogTag() {
        return logTag;
    }
}
