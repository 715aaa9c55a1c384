/*
 * Drives the main push-to-talk screen by binding its layout views to helper coordinators and
 * repainting them whenever state changes. onCreate builds the startup, screen-state and
 * interaction coordinators before the layout exists, then finds the views, creates the geo prompt
 * controller and screen renderer, registers broadcasts and touch listeners, and runs startup
 * logic. Each UIUpdate derives a snapshot from permissions, location, the running PTT_Service and
 * interaction state. It applies that snapshot to the interaction coordinator and the group header,
 * then renders the whole screen. Lifecycle callbacks flip the Utilities visibility flags and
 * broadcast intents that dismiss or show the circle overlay.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.model.serviceSettings;

/**
 * Implements the three host interfaces so the coordinators and the geo prompt controller can call
 * back here for a context, service settings, the broadcast manager, UI-thread posting, rendering
 * and auth failures.
 */
public class MainActivity extends BaseEdgeToEdgeActivity
        implements LocationListener,
        GeoPromptController.Host,
        MainActivityInteractionCoordinator.Host {

    /**
     * Created in onCreate before any view work; setUpUI and the listener setup dereference all
     * three, so they must exist first.
     */
    MainActivityStartupCoordinator startupCoordinator;
    MainActivityScreenStateCoordinator screenStateCoordinator;
    MainActivityInteractionCoordinator interactionCoordinator;

    /**
     * View fields stay null until setUpUI looks them up after setContentView.
     */
    Button PTT;
    Button Dispatch;
    Button SOS;
    TextView UDPConn;
    TextView TCPConn;
    TextView SpeakerName;
    TextView bluetooth;
    TextView BlockedImage;
    TextView olemLogo;
    TextView messageLabel;
    TextView groupValue;
    TextView groupSubtitleValue;
    TextView groupZoneHint;
    View groupNameContainer;
    Button geoLeaveInlineButton;
    ImageButton audioSettingsButton;
    ImageButton settingsButton;
    AppUpdateBannerController appUpdateBannerController;

    LocalBroadcastManager localBroadcastManager;
    GeoPromptController geoPromptController;
    MainScreenRenderer mainScreenRenderer;
    View compactStatusHost;
    View groupStatusRow;
    View statusDetailsContent;
    View statusDivider;
    View transportStatusRow;
    ImageButton statusConsoleToggle;
    View statusConsoleHeader;
    View controlsCard;
    View speakerCard;
    TextView connectionChip;
    TextView trackingPill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the activity is built under the night theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        // The coordinators must be built before setUpUI, because setUpUI already derives state
        // through all three of them.
        startupCoordinator = new MainActivityStartupCoordinator(this);
        screenStateCoordinator = new MainActivityScreenStateCoordinator(this);
        interactionCoordinator = new MainActivityInteractionCoordinator(this);
        setContentView(R.layout.activity_main);
        applyEdgeToEdgeInsets(R.id.mainRoot);
        // setUpUI derives and renders once itself; the UIUpdate at the end of onCreate renders
        // again after the startup coordinator has run.
        setUpUI();
        appUpdateBannerController = new AppUpdateBannerController(this);
        appUpdateBannerController.refresh();
        // The same manager is reused by onResume, onStop and getInteractionBroadcastManager, so it
        // is fetched once here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //make sure Circle is closed form this activity
        localBroadcastManager.sendBroadcast(new Intent("Olem.dismiss.circle"));

        // Registration is paired with unregisterBroadcastReceiver in onDestroy.
        setupBroadcastReceiver();
        // Must follow setUpUI, because it attaches listeners to views that setUpUI looks up.
        setupOnTouchListener();
        startupCoordinator.onCreate();
        UIUpdate();
    }

    public void setupBroadcastReceiver() {
        interactionCoordinator.registerBroadcastReceiver();
    }

    public void onSettingsButtonClick(View view) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(intent);
    }

    public void onAudioSettingsButtonClick(View view) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        // The extra asks the settings screen to open on its audio panel instead of the default
        // view.
        intent.putExtra("com.lormelin.client.settings.INITIAL_PANEL", "AUDIO");
        startActivity(intent);
    }

    /**
     * Looks up every view, builds the geo prompt controller and renderer around them, and paints a
     * first frame; it needs setContentView to have run.
     */
    public void setUpUI(){
        //setup PTT, Dispatch and SOS buttons
        PTT = findViewById(R.id.PTT);
        Dispatch = findViewById(R.id.Dispatch);
        SOS = findViewById(R.id.SOS);
        MainActivityInteractionCoordinator.applySosIdleIcon(SOS);

        //setup UDPConn
        UDPConn = findViewById(R.id.UDPConn);

        //setup TCPConn
        TCPConn = findViewById(R.id.TCPConn);

        //setup Speaker Name Label
        SpeakerName = findViewById(R.id.SpeakerName);

        //setup bluetooth label
        bluetooth = findViewById(R.id.BluetoothInc);

        // setup Blocked label
        BlockedImage = findViewById(R.id.BlockedImage);

        //setup Relay logo
        olemLogo = findViewById(R.id.olemLogo);
        groupValue = findViewById(R.id.groupValue);
        groupSubtitleValue = findViewById(R.id.groupSubtitleValue);
        // The group labels follow the configuration's layout direction and align to the start
        // edge, so text sits left in left-to-right locales and right in right-to-left ones.
        final int layoutDirection = getResources().getConfiguration().getLayoutDirection();
        groupValue.setLayoutDirection(layoutDirection);
        groupValue.setGravity(Gravity.START);
        groupValue.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        groupSubtitleValue.setLayoutDirection(layoutDirection);
        groupSubtitleValue.setGravity(Gravity.START);
        groupSubtitleValue.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        groupNameContainer = findViewById(R.id.groupNameContainer);
        groupZoneHint = findViewById(R.id.groupZoneHint);
        trackingPill = findViewById(R.id.trackingPill);
        connectionChip = findViewById(R.id.connectionChip);
        controlsCard = findViewById(R.id.controlsCard);
        statusConsoleHeader = findViewById(R.id.statusConsoleHeader);
        compactStatusHost = findViewById(R.id.compactStatusHost);
        groupStatusRow = findViewById(R.id.groupStatusRow);
        statusDetailsContent = findViewById(R.id.statusDetailsContent);
        statusDivider = findViewById(R.id.statusDivider);
        transportStatusRow = findViewById(R.id.transportStatusRow);
        statusConsoleToggle = findViewById(R.id.statusConsoleToggle);
        speakerCard = findViewById(R.id.speakerCard);
        geoLeaveInlineButton = findViewById(R.id.geoLeaveInlineButton);
        audioSettingsButton = findViewById(R.id.audioSettingsButton);
        settingsButton = findViewById(R.id.SettingsButton);
        messageLabel = findViewById(R.id.messageLabel);
        // The controller owns the group header views and calls back through this activity as its
        // Host.
        geoPromptController = new GeoPromptController(
                this,
                groupValue,
                groupSubtitleValue,
                groupNameContainer,
                groupZoneHint,
                geoLeaveInlineButton
        );
        mainScreenRenderer = new MainScreenRenderer(
                this,
                PTT,
                Dispatch,
                SOS,
                UDPConn,
                TCPConn,
                messageLabel,
                SpeakerName,
                bluetooth,
                BlockedImage,
                connectionChip,
                trackingPill,
                controlsCard,
                compactStatusHost,
                groupStatusRow,
                statusDetailsContent,
                statusDivider,
                transportStatusRow,
                statusConsoleToggle,
                speakerCard,
                settingsButton
        );
        // Derived state must be applied before rendering, since rendering reads interaction
        // coordinator values that applyDerivedState updates.
        refreshDerivedState();
        renderMainScreen();
        Utilities.MAIN_ACTIVITY_VISIBLE = true;
    }

    /**
     * Combines the permission result, the location setting, the live service (possibly null) and
     * the interaction UI state into one snapshot, then applies it.
     */
    private void refreshDerivedState() {
        MainActivityScreenStateCoordinator.Snapshot state =
                screenStateCoordinator.derive(
                        startupCoordinator.allPermissionsGranted(),
                        Utilities.isLocationEnabled(getApplicationContext()),
                        PTT_Service.Instance,
                        interactionCoordinator.buildUiState());
        applyDerivedState(state);
    }

    /**
     * The interaction coordinator is updated before the header, using the same snapshot for both.
     */
    private void applyDerivedState(MainActivityScreenStateCoordinator.Snapshot state) {
        interactionCoordinator.applyDerivedState(state);
        applyHeaderState(
                state.getServiceSettings(),
                state.getResolvedActiveGroupId(),
                state.getMainGroupId(),
                state.getGroupText());
    }

    /**
     * Refreshes only the group header from the service or cached data, without re-rendering the
     * rest of the screen.
     */
    private void refreshHeaderState() {
        MainActivityHeaderStateResolver.HeaderState headerState =
                screenStateCoordinator.deriveHeaderState(PTT_Service.Instance);
        applyHeaderState(
                headerState.getServiceSettings(),
                headerState.getResolvedActiveGroupId(),
                headerState.getMainGroupId(),
                headerState.getGroupText());
    }

    /**
     * Does nothing until setUpUI has created the controller. The inline zone state is reset on
     * every call, so null settings leave it cleared instead of showing the previous group's zone.
     */
    private void applyHeaderState(
            serviceSettings parsedSettings,
            int resolvedActiveGroupId,
            int mainGroupId,
            String groupText) {
        if (geoPromptController == null) {
            return;
        }
        geoPromptController.resetInlineZoneState();
        if (parsedSettings != null) {
            geoPromptController.updateInlineZoneState(parsedSettings, resolvedActiveGroupId, mainGroupId);
        }
        geoPromptController.renderGroupHeader(groupText);
    }

    /**
     * Captures a fresh render state on each call. With no running service, the video session
     * fields become false and an empty dispatcher name, and diagnostic text is reloaded every
     * time.
     */
    private MainScreenState buildMainScreenState() {
        return new MainScreenState(
                startupCoordinator.allPermissionsGranted(),
                Utilities.isLocationEnabled(getApplicationContext()),
                PTT_Service.Instance != null,
                interactionCoordinator.isBlocked(),
                interactionCoordinator.isTcpConnected(),
                interactionCoordinator.isUdpConnected(),
                interactionCoordinator.isDispatchBusy(),
                interactionCoordinator.isDispatchOnlyMode(),
                isSosEnabledForMainScreen(),
                interactionCoordinator.isSomeoneSpeaking(),
                interactionCoordinator.getActiveSpeakerDataType(),
                interactionCoordinator.getActiveSpeakerName(),
                interactionCoordinator.isBluetoothConnected(),
                PTT_Service.Instance != null && PTT_Service.Instance.runtimeState().isVideoSessionActive(),
                PTT_Service.Instance != null ? PTT_Service.Instance.runtimeState().getVideoSessionDispatcherName() : "",
                interactionCoordinator.getCurrentStatus(),
                RuntimeDiagnosticReporter.loadDiagnosticText(this));
    }

    @Override
    public Context getGeoPromptContext() {
        return this;
    }

    /**
     * Prefers live settings from the running service and falls back to the cached copy, which may
     * be null.
     */
    @Override
    public serviceSettings getGeoPromptServiceSettings() {
        PTT_Service runningService = PTT_Service.Instance;
        if (runningService != null && runningService.runtimeState().getServiceSettings() != null) {
            return runningService.runtimeState().getServiceSettings();
        }
        return screenStateCoordinator.loadCachedServiceSettings();
    }

    @Override
    public PTT_Service getGeoPromptService() {
        return PTT_Service.Instance;
    }

    /**
     * Geo prompt changes affect only the header, so only the header is refreshed.
     */
    @Override
    public void onGeoPromptUiStateChanged() {
        refreshHeaderState();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The interaction coordinator gets the first chance at each key; when it consumes the key,
        // default handling is skipped.
        if (interactionCoordinator.handleKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (interactionCoordinator.handleKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The controller is torn down and the receiver unregistered before super.onDestroy
        // releases the activity.
        if (geoPromptController != null) {
            geoPromptController.teardown();
        }
        interactionCoordinator.unregisterBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Utilities.onActivityHidden in onStop.
        Utilities.onActivityVisible();
    }

    @Override
    protected void onPause() {
        Log.d("Circle", "pause sending broadcast" );
        // Releases any touch presses still held on the controls before the activity loses the
        // foreground.
        interactionCoordinator.releaseActiveTouchPresses();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Circle", "resume sending broadcast" );
        if (appUpdateBannerController != null) {
            appUpdateBannerController.refresh();
        }
        // When the startup coordinator returns false, the dismiss broadcast and the visibility
        // flag below are both skipped.
        if (!startupCoordinator.onResume()) {
            return;
        }

        //make sure Circle is closed form this activity
        Intent i = new Intent("Olem.dismiss.circle");
        localBroadcastManager.sendBroadcast(i);

        Utilities.MAIN_ACTIVITY_VISIBLE = true;
    }

    @Override
    protected void onStop() {
        Utilities.onActivityHidden();

        //allow circle from overlay while over
        if (!isChangingConfigurations()) {
            Intent i = new Intent("Olem.show.circle");
            localBroadcastManager.sendBroadcast(i);
        }
        // Any open geo prompt is hidden whenever the screen stops.
        onGeoPromptHide();
        Utilities.MAIN_ACTIVITY_VISIBLE = false;
        super.onStop();
    }

    /* Refresh the derived state and render the UI. */
    public void UIUpdate(){
        refreshDerivedState();
        renderMainScreen();
    }

    /**
     * One click listener is shared by the console header and its toggle button; it checks the
     * renderer for null before toggling the console.
     */
    public void setupOnTouchListener(){
        interactionCoordinator.bindTouchListeners(PTT, Dispatch, SOS);
        View.OnClickListener statusConsoleToggleListener = view -> {
            if (mainScreenRenderer != null) {
                mainScreenRenderer.toggleStatusConsoleExpanded();
            }
        };
        statusConsoleHeader.setOnClickListener(statusConsoleToggleListener);
        statusConsoleToggle.setOnClickListener(statusConsoleToggleListener);
        audioSettingsButton.setOnClickListener(this::onAudioSettingsButtonClick);
        settingsButton.setOnClickListener(this::onSettingsButtonClick);
    }

    /**
     * Forwards a press on the PTT control (true) or the other control (false) and returns the
     * coordinator's result.
     */
    public boolean actionDown(boolean isPtt){
        return interactionCoordinator.actionDown(isPtt);
    }

    public boolean actionUp(boolean isPtt){
        return interactionCoordinator.actionUp(isPtt);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The startup coordinator receives only the request code and the grant results, not the
        // permission names.
        startupCoordinator.onPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void renderHeadsetStatusIndicator(boolean isPressed) {
        if (isPressed) {
            olemLogo.setBackgroundResource(R.drawable.bg_logo_pill_active);
            olemLogo.setText(getString(R.string.status_format, getString(R.string.relay_title), getString(R.string.status_on)));
        } else {

            olemLogo.setBackgroundResource(R.drawable.bg_logo_pill);
            olemLogo.setText(R.string.relay_title);
        }
    }

    /**
     * Null-guarded, because the controller exists only after setUpUI.
     */
    public void onGeoPromptShow(
            int groupId,
            String groupName,
            String promptMode,
            int mainGroupId,
            String mainGroupName,
            long joinUnlockAtMs
    ) {
        if (geoPromptController != null) {
            geoPromptController.showPrompt(groupId, groupName, promptMode, mainGroupId, mainGroupName, joinUnlockAtMs);
        }
    }

    public void onGeoPromptHide() {
        if (geoPromptController != null) {
            geoPromptController.hidePrompt();
        }
    }

    /**
     * Host callbacks route through the public show and hide methods, so both entry points share
     * the same null guard.
     */
    @Override
    public void showGeoPrompt(
            int groupId,
            String groupName,
            String promptMode,
            int mainGroupId,
            String mainGroupName,
            long joinUnlockAtMs
    ) {
        onGeoPromptShow(groupId, groupName, promptMode, mainGroupId, mainGroupName, joinUnlockAtMs);
    }

    @Override
    public void hideGeoPrompt() {
        onGeoPromptHide();
    }

    @Override
    public void onLocationChanged(Location location) {
        // GPS status updates are handled in onProviderEnabled/Disabled.
    }

    @Override
    public void onProviderEnabled(String provider) {
        startupCoordinator.onProviderEnabled();
    }

    @Override
    public void onProviderDisabled(String provider) {
        startupCoordinator.onProviderDisabled();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Deprecated callback; not used.
    }

    @Override
    public LocalBroadcastManager getInteractionBroadcastManager() {
        return localBroadcastManager;
    }

    @Override
    public void runOnInteractionUiThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /**
     * A service-side change triggers a full derive-and-render pass.
     */
    @Override
    public void refreshUiFromServiceChange() {
        UIUpdate();
    }

    @Override
    public void renderMainScreen() {
        // Before setUpUI creates the renderer this is a no-op.
        if (mainScreenRenderer == null) {
            return;
        }
        mainScreenRenderer.render(buildMainScreenState());
    }

    /**
     * Stops the service if it is running, opens the login screen, and finishes this activity so it
     * is not left underneath.
     */
    @Override
    public void handleAuthError() {
        if (PTT_Service.Instance != null) {
            stopService(new Intent(this, PTT_Service.class));
        }
        Intent loginIntent = new Intent(getApplicationContext(), Login.class);
        startActivity(loginIntent);
        finish();
    }

    @Override
    public PTT_Service getRunningService() {
        return PTT_Service.Instance;
    }

    /**
     * Live service settings decide when present; otherwise cached settings decide, and the result
     * is false when neither exists.
     */
    private boolean isSosEnabledForMainScreen() {
        PTT_Service runningService = PTT_Service.Instance;
        if (runningService != null && runningService.runtimeState().getServiceSettings() != null) {
            return runningService.runtimeState().getServiceSettings().isSosEnabled();
        }
        serviceSettings cached = screenStateCoordinator.loadCachedServiceSettings();
        return cached != null && cached.isSosEnabled();
    }
}
