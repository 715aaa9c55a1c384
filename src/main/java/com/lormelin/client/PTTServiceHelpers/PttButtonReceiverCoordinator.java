/*
 * Routes push-to-talk (PTT), SOS, overlay-circle, Bluetooth and status/location broadcasts to a
 * caller-supplied Callbacks object. Two BroadcastReceivers are created lazily: a local one on
 * LocalBroadcastManager for in-app commands, and a public one on the Context whose IntentFilter is
 * rebuilt whenever the configured intent actions, hardware button profiles or Bluetooth HFP
 * company ids change. Those settings come from SharedPreferences or server JSON. Each is compared
 * by fingerprint, so an unchanged set is ignored, and only server-supplied sets are written back
 * to preferences. PTT down/up and SOS triggers are queued on one daemon worker thread, so
 * callbacks run in arrival order; other events call back directly inside onReceive.
 * registerReceivers creates and registers everything, and unregisterReceivers tears down both
 * receivers and the worker.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Owns the local/public broadcast registration for hardware PTT and SOS events and
 * forwards them to the caller via explicit callbacks.
 */
public final class PttButtonReceiverCoordinator {

    /**
     * Receives every routed event. isSosEnabled and defaultToDispatchMode are queried each time an
     * event arrives, so their answers may change between events. onPttDown, onPttUp and
     * onSosTrigger run on the worker thread; the other event methods run inside onReceive.
     */
    public interface Callbacks {
        void onPttDown(boolean toDispatchChannel);
        void onPttUp();
        void onSosTrigger(@Nullable String source);
        void onScoAudioStateUpdated(int scoState);
        void onBluetoothHeadsetConnectionStateChanged(int profileState);
        void onBluetoothAdapterConnectionStateChanged();
        void onShowCircle();
        void onCloseCircle();
        void onTaxiStatusUpdate(Intent intent);
        void onLocationUpdate(Intent intent);
        boolean isSosEnabled();
        boolean defaultToDispatchMode();
    }

    private static final String TAG = "PTT_SERVICE";

    /**
     * Preference keys in the "FleetControlPrefs" file, holding the JSON arrays last received from
     * the server for PTT and SOS intent actions.
     */
    private static final String PREF_PTT_INTENT_ACTIONS_KEY = "ptt_intent_actions";
    private static final String PREF_SOS_INTENT_ACTIONS_KEY = "sos_intent_actions";
    private static final String SHOW_CIRCLE_ACTION = "Olem.show.circle";
    private static final String CLOSE_CIRCLE_ACTION = "Olem.dismiss.circle";
    private static final String TAXI_STATUS_UPDATE_ACTION = "com.lormelin.broadcast.STATUS_UPDATE";
    private static final String LOCATION_UPDATE_ACTION = "com.lormelin.broadcast.LOCATION_UPDATE";
    private static final String ECHO_TAXI_STATUS_UPDATE_ACTION = "com.echo.broadcast.STATUS_UPDATE";
    private static final String ECHO_LOCATION_UPDATE_ACTION = "com.echo.broadcast.LOCATION_UPDATE";
    private static final String KEY_DOWN_ACTION = "Olem.KeyDown";
    private static final String KEY_UP_ACTION   = "Olem.KeyUp";

    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;
    private final Callbacks callbacks;

    /**
     * Tracks whether each receiver is currently registered, so that refresh and teardown only
     * unregister a receiver that was actually registered.
     */
    private boolean publicReceiverRegistered = false;
    private boolean localReceiverRegistered = false;

    @Nullable private BroadcastReceiver localBroadcastReceiver;
    @Nullable private BroadcastReceiver publicBroadcastReceiver;
    /**
     * Single daemon thread that runs PTT and SOS callbacks. It is created on demand by
     * ensurePttCommandExecutor and shut down in unregisterReceivers.
     */
    @Nullable private ExecutorService pttCommandExecutor;

    /**
     * Starts as the default actions, so the first public filter listens for them even before any
     * load call. The by-action index below is filled only by refreshConfiguredPttActionIndex, so
     * it stays empty until an apply call changes the fingerprint.
     */
    private List<PttIntentActionCatalog.ActionSpec> configuredPttActions = PttIntentActionCatalog.defaultActions();
    /**
     * Maps an intent action string to every configured spec for it, because one action can carry
     * several specs (for example a DOWN spec and a KEYCODE_PAIR spec) and all of them are run.
     */
    private final Map<String, List<PttIntentActionCatalog.ActionSpec>> configuredPttActionsByAction = new HashMap<>();
    private String configuredPttActionsFingerprint = "";
    private List<PttIntentActionCatalog.ActionSpec> configuredSosActions = new ArrayList<>();
    private final Map<String, List<PttIntentActionCatalog.ActionSpec>> configuredSosActionsByAction = new HashMap<>();
    private String configuredSosActionsFingerprint = "";
    /**
     * The company-id fingerprint is the JSON text of the list, so order counts: [1,2] and [2,1]
     * are treated as different sets.
     */
    private List<Integer> configuredBluetoothHfpCompanyIds = new ArrayList<>();
    private String configuredBluetoothHfpCompanyIdsFingerprint = "";

    @Nullable private PttHardwareButtonProfile localPttHardwareProfile;
    @Nullable private PttHardwareButtonProfile localDispatchPttHardwareProfile;
    @Nullable private PttHardwareButtonProfile localSosHardwareProfile;
    /**
     * True after a media-button toggle has started a transmission and before the next toggle ends
     * it. Teardown does not reset it.
     */
    private boolean defaultMediaPttToggleActive = false;
    /**
     * Joined fingerprint of the three profiles. Because three absent profiles give "||" and not
     * this initial value, the first load always applies and registers.
     */
    private String localHardwareProfilesFingerprint = "";

    public PttButtonReceiverCoordinator(@NonNull Context context,
                                        @NonNull LocalBroadcastManager localBroadcastManager,
                                        @NonNull Callbacks callbacks) {
        this.context = context;
        this.localBroadcastManager = localBroadcastManager;
        this.callbacks = callbacks;
    }

    /**
     * Ordering matters here. The executor and both receiver objects must exist before any load
     * call, because loadHardwareButtonProfilesFromPreferences can already register the public
     * receiver. Company ids are loaded without a refresh, so the final
     * registerPublicBroadcastReceiver call rebuilds the filter with profiles and company ids both
     * present. That final call is also what registers the public receiver on a second
     * registerReceivers after teardown, when the profile fingerprint is unchanged and the load
     * returns early.
     */
    public void registerReceivers() {
        ensurePttCommandExecutor();
        ensureLocalReceiver();
        ensurePublicReceiver();
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        loadHardwareButtonProfilesFromPreferences(preferences);
        loadConfiguredBluetoothHfpCompanyIdsFromPreferences(preferences);

        // The local filter is fixed, and the flag keeps a repeated registerReceivers from
        // registering the same receiver twice.
        if (!localReceiverRegistered && localBroadcastReceiver != null) {
            IntentFilter localFilter = new IntentFilter("Olem.PTT_DOWN");
            localFilter.addAction(CLOSE_CIRCLE_ACTION);
            localFilter.addAction(SHOW_CIRCLE_ACTION);
            localFilter.addAction("Olem.PTT_UP");
            localFilter.addAction("Olem.SOS_TRIGGER");
            localFilter.addAction(KEY_DOWN_ACTION);
            localFilter.addAction(KEY_UP_ACTION);
            localBroadcastManager.registerReceiver(localBroadcastReceiver, localFilter);
            localReceiverRegistered = true;
        }

        registerPublicBroadcastReceiver();
    }

    /**
     * Each flag is cleared even when unregistering throws, and each receiver is set to null, so
     * the next registerReceivers builds fresh instances.
     */
    public void unregisterReceivers() {
        if (publicBroadcastReceiver != null && publicReceiverRegistered) {
            try {
                context.unregisterReceiver(publicBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister public broadcast receiver", e);
            }
            publicReceiverRegistered = false;
        }
        publicBroadcastReceiver = null;

        if (localBroadcastReceiver != null && localReceiverRegistered) {
            try {
                localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister local broadcast receiver", e);
            }
            localReceiverRegistered = false;
        }
        localBroadcastReceiver = null;

        // shutdownNow drops PTT/SOS commands still queued. A later dispatch recreates the executor
        // through ensurePttCommandExecutor.
        if (pttCommandExecutor != null) {
            pttCommandExecutor.shutdownNow();
            pttCommandExecutor = null;
        }
    }

    /**
     * Reads cached JSON and applies it without persisting it or refreshing the receiver. Blank,
     * missing or malformed text becomes a null array handed to parseWithDefaults, and
     * applyConfiguredPttActions also swaps a null or empty result for the defaults. Called before
     * registerReceivers, the result shapes the first filter; called later, the filter is only
     * rebuilt by the next refresh.
     */
    public void loadConfiguredPttActionsFromPreferences(@Nullable SharedPreferences preferences) {
        String rawActions = preferences == null ? null : preferences.getString(PREF_PTT_INTENT_ACTIONS_KEY, null);
        JSONArray actionsJson = null;
        if (rawActions != null && !rawActions.trim().isEmpty()) {
            try {
                actionsJson = new JSONArray(rawActions);
            } catch (JSONException e) {
                Log.w(TAG, "Invalid cached PTT intent actions JSON; falling back to defaults", e);
            }
        }
        applyConfiguredPttActions(PttIntentActionCatalog.parseWithDefaults(actionsJson), false, null, false);
    }

    /**
     * A null array leaves the current set untouched. Otherwise the parsed set is applied, saved to
     * preferences, and the public filter is rebuilt.
     */
    public void applyConfiguredPttActionsFromServer(@Nullable JSONArray actionsJson) {
        if (actionsJson == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        applyConfiguredPttActions(PttIntentActionCatalog.parseWithDefaults(actionsJson), true, preferences, true);
    }

    /**
     * Unlike PTT, SOS uses parse without defaults, so missing or malformed cached text leaves no
     * SOS intent actions configured.
     */
    public void loadConfiguredSosActionsFromPreferences(@Nullable SharedPreferences preferences) {
        String rawActions = preferences == null ? null : preferences.getString(PREF_SOS_INTENT_ACTIONS_KEY, null);
        JSONArray actionsJson = null;
        if (rawActions != null && !rawActions.trim().isEmpty()) {
            try {
                actionsJson = new JSONArray(rawActions);
            } catch (JSONException e) {
                Log.w(TAG, "Invalid cached SOS intent actions JSON; using no hardware SOS actions", e);
            }
        }
        applyConfiguredSosActions(PttIntentActionCatalog.parse(actionsJson), false, null, false);
    }

    public void applyConfiguredSosActionsFromServer(@Nullable JSONArray actionsJson) {
        if (actionsJson == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        applyConfiguredSosActions(PttIntentActionCatalog.parse(actionsJson), true, preferences, true);
    }

    /**
     * All three profiles are read together and swapped in only when their joined fingerprint
     * differs. The public receiver is then re-registered because HFP vendor profiles add actions
     * and categories to its filter. That re-registration is skipped while the receiver object does
     * not exist yet.
     */
    public void loadHardwareButtonProfilesFromPreferences(@Nullable SharedPreferences preferences) {
        PttHardwareButtonProfile nextPttProfile = null;
        PttHardwareButtonProfile nextDispatchPttProfile = null;
        PttHardwareButtonProfile nextSosProfile = null;
        if (preferences != null) {
            nextPttProfile = PttHardwareButtonProfile.fromJsonString(
                    preferences.getString("ptt_hardware_button", null));
            nextDispatchPttProfile = PttHardwareButtonProfile.fromJsonString(
                    preferences.getString("dispatch_ptt_hardware_button", null));
            nextSosProfile = PttHardwareButtonProfile.fromJsonString(
                    preferences.getString("sos_hardware_button", null));
        }
        String nextFingerprint = fingerprintHardwareProfiles(
                nextPttProfile,
                nextDispatchPttProfile,
                nextSosProfile
        );
        if (nextFingerprint.equals(localHardwareProfilesFingerprint)) {
            return;
        }
        localPttHardwareProfile = nextPttProfile;
        localDispatchPttHardwareProfile = nextDispatchPttProfile;
        localSosHardwareProfile = nextSosProfile;
        localHardwareProfilesFingerprint = nextFingerprint;
        registerPublicBroadcastReceiver();
    }

    /**
     * Without preferences, the list stays empty, which disables every BLUETOOTH_HFP_VENDOR profile
     * in isProfileAllowed.
     */
    public void loadConfiguredBluetoothHfpCompanyIdsFromPreferences(@Nullable SharedPreferences preferences) {
        List<Integer> companyIds = new ArrayList<>();
        if (preferences != null) {
            companyIds = PttBluetoothHfpCompanyIdCatalog.parseJsonString(
                    preferences.getString("bluetooth_hfp_company_ids", null));
        }
        applyConfiguredBluetoothHfpCompanyIds(companyIds, false, null, false);
    }

    public void applyConfiguredBluetoothHfpCompanyIdsFromServer(@Nullable JSONArray companyIdsJson) {
        if (companyIdsJson == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        applyConfiguredBluetoothHfpCompanyIds(
                PttBluetoothHfpCompanyIdCatalog.parse(companyIdsJson),
                true,
                preferences,
                true
        );
    }

    /**
     * Shared by the preference and server paths. The flags decide whether a changed set is
     * persisted and whether the filter is rebuilt. Nothing happens when the fingerprint matches
     * the current one. The list is copied so later changes to the caller's list do not alter the
     * configured set.
     */
    private void applyConfiguredPttActions(@Nullable List<PttIntentActionCatalog.ActionSpec> requestedActions,
                                           boolean persistToPreferences,
                                           @Nullable SharedPreferences preferences,
                                           boolean refreshPublicReceiver) {
        // A null or empty request falls back to the defaults, so at least the default PTT actions
        // are always configured.
        List<PttIntentActionCatalog.ActionSpec> resolvedActions =
                requestedActions == null || requestedActions.isEmpty()
                        ? PttIntentActionCatalog.defaultActions()
                        : requestedActions;
        String nextFingerprint = PttIntentActionCatalog.fingerprint(resolvedActions);
        if (nextFingerprint.equals(configuredPttActionsFingerprint)) {
            return;
        }

        configuredPttActions = new ArrayList<>(resolvedActions);
        configuredPttActionsFingerprint = nextFingerprint;
        refreshConfiguredPttActionIndex();

        if (persistToPreferences && preferences != null) {
            preferences.edit()
                    .putString(PREF_PTT_INTENT_ACTIONS_KEY, PttIntentActionCatalog.toJson(configuredPttActions).toString())
                    .apply();
        }

        if (refreshPublicReceiver) {
            registerPublicBroadcastReceiver();
        }
    }

    /**
     * Unlike PTT, an empty request is kept as empty, and only null becomes an empty list. That way
     * the server can clear all SOS actions.
     */
    private void applyConfiguredSosActions(@Nullable List<PttIntentActionCatalog.ActionSpec> requestedActions,
                                           boolean persistToPreferences,
                                           @Nullable SharedPreferences preferences,
                                           boolean refreshPublicReceiver) {
        List<PttIntentActionCatalog.ActionSpec> resolvedActions =
                requestedActions == null
                        ? new ArrayList<>()
                        : requestedActions;
        String nextFingerprint = PttIntentActionCatalog.fingerprint(resolvedActions);
        if (nextFingerprint.equals(configuredSosActionsFingerprint)) {
            return;
        }

        configuredSosActions = new ArrayList<>(resolvedActions);
        configuredSosActionsFingerprint = nextFingerprint;
        refreshConfiguredSosActionIndex();

        if (persistToPreferences && preferences != null) {
            preferences.edit()
                    .putString(PREF_SOS_INTENT_ACTIONS_KEY, PttIntentActionCatalog.toJson(configuredSosActions).toString())
                    .apply();
        }

        if (refreshPublicReceiver) {
            registerPublicBroadcastReceiver();
        }
    }

    /**
     * Company ids have no index, since isProfileAllowed checks the list directly. A change matters
     * for the filter and for profile checks on later events.
     */
    private void applyConfiguredBluetoothHfpCompanyIds(@Nullable List<Integer> requestedCompanyIds,
                                                       boolean persistToPreferences,
                                                       @Nullable SharedPreferences preferences,
                                                       boolean refreshPublicReceiver) {
        List<Integer> resolvedCompanyIds = requestedCompanyIds == null
                ? new ArrayList<>()
                : requestedCompanyIds;
        String nextFingerprint = PttBluetoothHfpCompanyIdCatalog.toJson(resolvedCompanyIds).toString();
        if (nextFingerprint.equals(configuredBluetoothHfpCompanyIdsFingerprint)) {
            return;
        }

        configuredBluetoothHfpCompanyIds = new ArrayList<>(resolvedCompanyIds);
        configuredBluetoothHfpCompanyIdsFingerprint = nextFingerprint;

        if (persistToPreferences && preferences != null) {
            preferences.edit()
                    .putString(
                            "bluetooth_hfp_company_ids",
                            PttBluetoothHfpCompanyIdCatalog.toJson(configuredBluetoothHfpCompanyIds).toString()
                    )
                    .apply();
        }

        if (refreshPublicReceiver) {
            registerPublicBroadcastReceiver();
        }
    }

    /**
     * Absent profiles contribute an empty segment. For example, only a PTT profile with
     * fingerprint "A" gives "A||", so swapping which slot holds a profile still changes the
     * result.
     */
    private static String fingerprintHardwareProfiles(@Nullable PttHardwareButtonProfile pttProfile,
                                                      @Nullable PttHardwareButtonProfile dispatchPttProfile,
                                                      @Nullable PttHardwareButtonProfile sosProfile) {
        return (pttProfile == null ? "" : pttProfile.fingerprint())
                + "|" + (dispatchPttProfile == null ? "" : dispatchPttProfile.fingerprint())
                + "|" + (sosProfile == null ? "" : sosProfile.fingerprint());
    }

    /**
     * Rebuilds the lookup from scratch so actions removed from the configuration stop matching.
     * Specs keep their configured order within each bucket.
     */
    private void refreshConfiguredPttActionIndex() {
        configuredPttActionsByAction.clear();
        for (PttIntentActionCatalog.ActionSpec actionSpec : configuredPttActions) {
            List<PttIntentActionCatalog.ActionSpec> bucket = configuredPttActionsByAction.get(actionSpec.getAction());
            if (bucket == null) {
                bucket = new ArrayList<>();
                configuredPttActionsByAction.put(actionSpec.getAction(), bucket);
            }
            bucket.add(actionSpec);
        }
    }

    private void refreshConfiguredSosActionIndex() {
        configuredSosActionsByAction.clear();
        for (PttIntentActionCatalog.ActionSpec actionSpec : configuredSosActions) {
            List<PttIntentActionCatalog.ActionSpec> bucket = configuredSosActionsByAction.get(actionSpec.getAction());
            if (bucket == null) {
                bucket = new ArrayList<>();
                configuredSosActionsByAction.put(actionSpec.getAction(), bucket);
            }
            bucket.add(actionSpec);
        }
    }

    /**
     * Runs every spec registered for the action, in order. A KEYCODE_PAIR spec that resolves to
     * null, meaning the intent does not match its key pair, is skipped and does not count as
     * handled. The method returns true if at least one spec dispatched, which stops the public
     * receiver from trying other handlers.
     */
    private boolean handleConfiguredPttIntentAction(@NonNull String action,
                                                    @Nullable Intent intent,
                                                    boolean toDispatchChannel) {
        List<PttIntentActionCatalog.ActionSpec> actionSpecs = configuredPttActionsByAction.get(action);
        if (actionSpecs == null || actionSpecs.isEmpty()) {
            return false;
        }

        boolean handled = false;
        for (PttIntentActionCatalog.ActionSpec actionSpec : actionSpecs) {
            switch (actionSpec.getType()) {
                case DOWN:
                    dispatchPttDown(toDispatchChannel);
                    handled = true;
                    break;
                case UP:
                    dispatchPttUp();
                    handled = true;
                    break;
                case KEYCODE_PAIR:
                    Boolean nextDown = actionSpec.resolveKeycodePairState(intent);
                    if (nextDown == null) {
                        break;
                    }
                    if (nextDown) {
                        dispatchPttDown(toDispatchChannel);
                    } else {
                        dispatchPttUp();
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Once the action is configured for SOS, it is consumed even while SOS is disabled (returns
     * true), so it cannot fall through to PTT handling. DOWN and UP specs both fire the trigger; a
     * KEYCODE_PAIR spec fires only on its down state but still counts its up state as handled.
     */
    private boolean handleConfiguredSosIntentAction(@NonNull String action, @Nullable Intent intent) {
        List<PttIntentActionCatalog.ActionSpec> actionSpecs = configuredSosActionsByAction.get(action);
        if (actionSpecs == null || actionSpecs.isEmpty()) {
            return false;
        }
        if (!callbacks.isSosEnabled()) {
            return true;
        }
        boolean handled = false;
        for (PttIntentActionCatalog.ActionSpec actionSpec : actionSpecs) {
            switch (actionSpec.getType()) {
                case DOWN:
                case UP:
                    dispatchSosTrigger(action);
                    handled = true;
                    break;
                case KEYCODE_PAIR:
                    Boolean nextDown = actionSpec.resolveKeycodePairState(intent);
                    if (nextDown == null) {
                        break;
                    }
                    if (nextDown) {
                        dispatchSosTrigger(action);
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    /**
     * Key events are tried in priority order: SOS profile, then the dispatch-PTT profile (always
     * sent to the dispatch channel), then the normal PTT profile, then the built-in headset/media
     * toggle. The first handler that returns true consumes the event. The SOS call passes a
     * channel only to fill the parameter; SOS ignores it.
     */
    public boolean handleHardwareKeyEvent(KeyEvent event) {
        if (handleLocalHardwareKeyEvent(localSosHardwareProfile, event, true, callbacks.defaultToDispatchMode())) {
            return true;
        }
        if (handleLocalHardwareKeyEvent(localDispatchPttHardwareProfile, event, false, true)) {
            return true;
        }
        if (handleLocalHardwareKeyEvent(localPttHardwareProfile, event, false, callbacks.defaultToDispatchMode())) {
            return true;
        }
        return handleDefaultMediaPttToggle(event);
    }

    /**
     * Only KEYCODE_HEADSETHOOK and KEYCODE_MEDIA_PLAY_PAUSE are claimed. Their down events are
     * consumed without action, and each release flips the toggle. For example, the first release
     * starts PTT and the second release stops it.
     */
    private boolean handleDefaultMediaPttToggle(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK &&
                keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        defaultMediaPttToggleActive = !defaultMediaPttToggleActive;
        if (defaultMediaPttToggleActive) {
            dispatchPttDown(callbacks.defaultToDispatchMode());
        } else {
            dispatchPttUp();
        }
        return true;
    }

    /**
     * A disabled or absent profile returns false so the intent can reach later handlers. Otherwise
     * the profile's own matching decides the state.
     */
    private boolean handleLocalHardwareIntent(@Nullable PttHardwareButtonProfile profile,
                                              @Nullable Intent intent,
                                              boolean isSos,
                                              boolean toDispatchChannel) {
        if (profile == null || !isProfileAllowed(profile)) {
            return false;
        }
        return handleResolvedLocalHardwareState(
                profile.resolveIntentState(intent),
                isSos,
                toDispatchChannel
        );
    }

    /**
     * UNKNOWN means the key does not belong to this profile, so the event is left for the next
     * handler.
     */
    private boolean handleLocalHardwareKeyEvent(@Nullable PttHardwareButtonProfile profile,
                                                KeyEvent event,
                                                boolean isSos,
                                                boolean toDispatchChannel) {
        if (profile == null || !isProfileAllowed(profile)) {
            return false;
        }
        PttHardwareButtonProfile.ButtonState nextState = profile.resolveKeyEventState(event);
        if (nextState == PttHardwareButtonProfile.ButtonState.UNKNOWN) {
            return false;
        }
        // Auto-repeat down events while the button is held are consumed silently, so holding the
        // key sends one PTT down and not a stream of them.
        if (isRepeatedHardwareKeyDown(event, nextState)) {
            return true;
        }
        return handleResolvedLocalHardwareState(nextState, isSos, toDispatchChannel);
    }

    /**
     * True only for a DOWN state coming from an ACTION_DOWN event with a repeat count of 1 or
     * more; the initial press has a count of 0.
     */
    private static boolean isRepeatedHardwareKeyDown(KeyEvent event,
                                                     @NonNull PttHardwareButtonProfile.ButtonState state) {
        return state == PttHardwareButtonProfile.ButtonState.DOWN
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() > 0;
    }

    /**
     * Any known state is reported as handled. For SOS, only DOWN fires the trigger, and only while
     * SOS is enabled; UP is swallowed. For PTT, DOWN and UP dispatch, and any other known state is
     * consumed without a callback.
     */
    private boolean handleResolvedLocalHardwareState(@NonNull PttHardwareButtonProfile.ButtonState nextState,
                                                     boolean isSos,
                                                     boolean toDispatchChannel) {
        if (nextState == PttHardwareButtonProfile.ButtonState.UNKNOWN) {
            return false;
        }
        if (isSos) {
            if (callbacks.isSosEnabled() &&
                    nextState == PttHardwareButtonProfile.ButtonState.DOWN) {
                dispatchSosTrigger("hardware");
            }
            return true;
        }
        if (nextState == PttHardwareButtonProfile.ButtonState.DOWN) {
            dispatchPttDown(toDispatchChannel);
        } else if (nextState == PttHardwareButtonProfile.ButtonState.UP) {
            dispatchPttUp();
        }
        return true;
    }

    /**
     * Non-HFP profiles are always allowed. An HFP vendor profile needs a company id parsed from
     * its category that is also in the configured list.
     */
    private boolean isProfileAllowed(@NonNull PttHardwareButtonProfile profile) {
        if (profile.getKind() != PttHardwareButtonProfile.Kind.BLUETOOTH_HFP_VENDOR) {
            return true;
        }
        Integer companyId = companyIdFromBluetoothHfpCategory(profile.getBluetoothHfpCategory());
        return companyId != null && configuredBluetoothHfpCompanyIds.contains(companyId);
    }

    /**
     * Parses the decimal suffix after the fixed prefix and accepts 0 to 0xFFFF, the 16-bit
     * company-id range. For example, suffix "85" gives 85, while "70000", "-1" or "x" give null.
     */
    @Nullable
    private static Integer companyIdFromBluetoothHfpCategory(@Nullable String category) {
        if (category == null) {
            return null;
        }
        String prefix = "android.bluetooth.headset.intent.category.companyid.";
        if (!category.startsWith(prefix)) {
            return null;
        }
        try {
            int companyId = Integer.parseInt(category.substring(prefix.length()));
            return companyId >= 0 && companyId <= 0xFFFF ? companyId : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Always includes media-button, SCO, headset, bond and adapter actions plus the
     * status/location actions, alongside each configured PTT and SOS action and each allowed HFP
     * vendor profile's event. ACTION_MEDIA_BUTTON and ACTION_BOND_STATE_CHANGED have no branch in
     * the receiver's switch, so they only reach callbacks through a profile or configured action.
     */
    private IntentFilter buildPublicIntentFilter() {
        IntentFilter publicFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        publicFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        publicFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        addLocalBluetoothHfpProfileFilter(publicFilter, localPttHardwareProfile);
        addLocalBluetoothHfpProfileFilter(publicFilter, localDispatchPttHardwareProfile);
        addLocalBluetoothHfpProfileFilter(publicFilter, localSosHardwareProfile);
        publicFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        publicFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        for (PttIntentActionCatalog.ActionSpec actionSpec : configuredPttActions) {
            publicFilter.addAction(actionSpec.getAction());
        }
        for (PttIntentActionCatalog.ActionSpec actionSpec : configuredSosActions) {
            publicFilter.addAction(actionSpec.getAction());
        }
        publicFilter.addAction(TAXI_STATUS_UPDATE_ACTION);
        publicFilter.addAction(LOCATION_UPDATE_ACTION);
        publicFilter.addAction(ECHO_TAXI_STATUS_UPDATE_ACTION);
        publicFilter.addAction(ECHO_LOCATION_UPDATE_ACTION);
        return publicFilter;
    }

    /**
     * Adding the company-id category lets vendor headset events carrying that category match the
     * filter, since an intent matches only when every one of its categories is in the filter.
     * Profiles that fail isProfileAllowed are left out, so their events are never delivered.
     */
    private void addLocalBluetoothHfpProfileFilter(@NonNull IntentFilter filter,
                                                   @Nullable PttHardwareButtonProfile profile) {
        if (profile == null ||
                profile.getKind() != PttHardwareButtonProfile.Kind.BLUETOOTH_HFP_VENDOR ||
                !isProfileAllowed(profile) ||
                profile.getBluetoothHfpCategory() == null) {
            return;
        }
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addCategory(profile.getBluetoothHfpCategory());
    }

    /**
     * Re-registers the same receiver object with a freshly built filter, because an IntentFilter
     * cannot be changed in place after registration. It does nothing before ensurePublicReceiver
     * has run.
     */
    private void registerPublicBroadcastReceiver() {
        if (publicBroadcastReceiver == null) {
            return;
        }
        if (publicReceiverRegistered) {
            try {
                context.unregisterReceiver(publicBroadcastReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister public broadcast receiver during refresh", e);
            }
            publicReceiverRegistered = false;
        }

        IntentFilter publicFilter = buildPublicIntentFilter();
        // From API 33 the exported flag is passed so broadcasts sent by other apps, such as the
        // configured third-party PTT actions, can reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(publicBroadcastReceiver, publicFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(publicBroadcastReceiver, publicFilter);
        }
        publicReceiverRegistered = true;
    }

    /**
     * Created once and reused across re-registrations. The local path fires an SOS trigger for
     * "Olem.SOS_TRIGGER" without checking isSosEnabled.
     */
    private void ensureLocalReceiver() {
        if (localBroadcastReceiver != null) {
            return;
        }

        localBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                final String action = intent.getAction();
                if (action == null) {
                    return;
                }

                switch (action) {
                    case "Olem.PTT_DOWN": {
                        final boolean toDispatchChannel = callbacks.defaultToDispatchMode();
                        Log.d("PTT", "down");
                        dispatchPttDown(toDispatchChannel);
                        break;
                    }

                    // Here the caller picks the channel through the boolean "EXTRA" extra; when it
                    // is missing, the default is false.
                    case KEY_DOWN_ACTION: {
                        final boolean toDispatchChannel = intent.getBooleanExtra("EXTRA", false);
                        Log.d("PTT", "down");
                        dispatchPttDown(toDispatchChannel);
                        break;
                    }

                    case "Olem.PTT_UP":
                    case KEY_UP_ACTION: {
                        Log.d("PTT", "UP");
                        dispatchPttUp();
                        break;
                    }

                    case "Olem.SOS_TRIGGER": {
                        dispatchSosTrigger("software");
                        break;
                    }

                    case SHOW_CIRCLE_ACTION: {
                        Log.d("Circle", "SHOW receiving broadcast");
                        callbacks.onShowCircle();
                        break;
                    }

                    case CLOSE_CIRCLE_ACTION: {
                        Log.d("Circle", "CLOSE receiving broadcast");
                        callbacks.onCloseCircle();
                        break;
                    }
                }
            }
        };
    }

    /**
     * One daemon thread keeps down/up/SOS commands strictly ordered and does not keep the process
     * alive.
     */
    private void ensurePttCommandExecutor() {
        if (pttCommandExecutor != null) {
            return;
        }
        pttCommandExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "olem-command");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The executor is recreated on demand, so a dispatch after teardown still runs. The boolean is
     * captured at enqueue time, not when the task runs.
     */
    private void dispatchPttDown(boolean toDispatchChannel) {
        ensurePttCommandExecutor();
        if (pttCommandExecutor != null) {
            pttCommandExecutor.execute(() -> callbacks.onPttDown(toDispatchChannel));
        }
    }

    private void dispatchPttUp() {
        ensurePttCommandExecutor();
        if (pttCommandExecutor != null) {
            pttCommandExecutor.execute(callbacks::onPttUp);
        }
    }

    private void dispatchSosTrigger(@Nullable String source) {
        ensurePttCommandExecutor();
        if (pttCommandExecutor != null) {
            pttCommandExecutor.execute(() -> callbacks.onSosTrigger(source));
        }
    }

    /**
     * Created once and reused. The filter is supplied at each registration by
     * registerPublicBroadcastReceiver.
     */
    private void ensurePublicReceiver() {
        if (publicBroadcastReceiver != null) {
            return;
        }

        publicBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.d("PTTT", "got public intent");
                final String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // Read once per intent, so every PTT handler below uses the same channel choice,
                // except the dispatch-PTT profile, which always targets the dispatch channel.
                final boolean toDispatchChannel = callbacks.defaultToDispatchMode();

                // SOS handlers run before PTT handlers, so an intent matching both a SOS and a PTT
                // setting only triggers SOS.
                if (handleLocalHardwareIntent(localSosHardwareProfile, intent, true, toDispatchChannel)) {
                    return;
                }

                if (handleConfiguredSosIntentAction(action, intent)) {
                    return;
                }

                if (handleLocalHardwareIntent(localDispatchPttHardwareProfile, intent, false, true)) {
                    return;
                }

                if (handleLocalHardwareIntent(localPttHardwareProfile, intent, false, toDispatchChannel)) {
                    return;
                }

                if (handleConfiguredPttIntentAction(action, intent, toDispatchChannel)) {
                    return;
                }

                // Reached only when no profile or configured action claimed the intent. Actions
                // with no case here are dropped silently.
                switch (action) {
                    case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
                        // A missing extra is reported as 999 and not as a real SCO state, so the
                        // callback can tell it apart.
                        callbacks.onScoAudioStateUpdated(
                                intent.getIntExtra(
                                        AudioManager.EXTRA_SCO_AUDIO_STATE,
                                        999
                                )
                        );
                        break;

                    case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                        callbacks.onBluetoothHeadsetConnectionStateChanged(
                                intent.getIntExtra(
                                        BluetoothHeadset.EXTRA_STATE,
                                        999
                                )
                        );
                        break;

                    case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                        callbacks.onBluetoothAdapterConnectionStateChanged();
                        break;

                    case TAXI_STATUS_UPDATE_ACTION:
                    case ECHO_TAXI_STATUS_UPDATE_ACTION:
                        callbacks.onTaxiStatusUpdate(intent);
                        break;

                    case LOCATION_UPDATE_ACTION:
                    case ECHO_LOCATION_UPDATE_ACTION:
                        callbacks.onLocationUpdate(intent);
                        break;
                }
            }
        };
    }
}
