/*
 * Builds the settings screen from shared preferences and writes each change back at once. It then
 * calls the running service, when PTT_Service.Instance exists, so the service re-reads the value;
 * with no service the change waits in preferences. Hardware button learning runs from
 * startLearning until a capture completes or stopLearning runs. startLearning sets
 * learningPrefKey, sets a learning flag in preferences and registers a headset vendor event
 * receiver. Until then key events from dispatchKeyEvent and those broadcasts feed recordLearned.
 * stopLearning runs on every exit, onStop included, and undoes all three. Logout runs once, is
 * audited through the service or an outbox, then clears preferences, stops the service and
 * restarts at Login.
 */
package com.lormelin.client;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.PTTServiceHelpers.PttBluetoothHfpCompanyIdCatalog;
import com.lormelin.client.PTTServiceHelpers.PttFloatingButtonStylePreference;
import com.lormelin.client.PTTServiceHelpers.PttHardwareButtonCaptureSession;
import com.lormelin.client.PTTServiceHelpers.PttHardwareButtonProfile;
import com.lormelin.client.model.user;

/**
 * The settings screen: each control writes its preference and applies it through the service
 * hook that exists for it.
 */
public class SettingsActivity extends BaseEdgeToEdgeActivity {
    /**
     * Intent extra naming a panel to open with; PANEL_AUDIO is the only value acted on, and it
     * focuses the volume bar.
     */
    static final String EXTRA_INITIAL_PANEL = "com.lormelin.client.settings.INITIAL_PANEL";
    static final String PANEL_AUDIO = "AUDIO";
    /**
     * How long the service may spend auditing the logout before its callback finishes the logout.
     */
    private static final long LOGOUT_AUDIT_TIMEOUT_MS = 1500L;

    private SharedPreferences prefs;
    private LocalBroadcastManager localBroadcastManager;
    private TextView volumeLabel;
    private TextView hardwareButtonStatus;
    /** The preference key of the role being learned, or null when no button is being learned. */
    private String learningPrefKey;
    /**
     * Reset on each startLearning; it gathers events until it reports a completed profile.
     */
    private final PttHardwareButtonCaptureSession captureSession = new PttHardwareButtonCaptureSession();
    /**
     * Non-null exactly while the learning receiver is registered.
     */
    private BroadcastReceiver bluetoothHfpLearningReceiver;
    /**
     * Never reset, because the activity finishes once logout completes.
     */
    private boolean loggingOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the app-wide default before super.onCreate so this creation already uses the night
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Called after setContentView, as applyEdgeToEdgeInsets requires.
        applyEdgeToEdgeInsets(R.id.settingsRoot);
        prefs = getSharedPreferences(Utilities.Preferences, MODE_PRIVATE);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setUpVolume();
        setUpFloatingWidget();
        bindSwitch(R.id.lowPowerSwitch, Utilities.PREF_LOW_POWER_MODE_ENABLED, false, () -> {
            if (PTT_Service.Instance != null) PTT_Service.Instance.applyPowerModeSettingsFromPreferences();
        });
        // No apply hook: only the preference changes.
        bindSwitch(R.id.geoAutoJoinSwitch, Utilities.PREF_GEO_AUTO_JOIN_ENABLED, false, null);
        setUpLanguage();
        setUpHardwareButtons();
        findViewById(R.id.logoutButton).setOnClickListener(v -> logout());

        if (PANEL_AUDIO.equals(getIntent().getStringExtra(EXTRA_INITIAL_PANEL))) {
            findViewById(R.id.volumeSeekBar).requestFocus();
        }
    }

    private void setUpVolume() {
        volumeLabel = findViewById(R.id.volumeLabel);
        SeekBar volume = findViewById(R.id.volumeSeekBar);
        // The progress is set before the listener is attached, so restoring it neither writes the
        // preference nor fires the listener.
        volume.setProgress(PTTAudioVolumePreference.readPercent(this));
        // Shown by hand once, since no listener existed yet when the progress was set.
        showVolume(volume.getProgress());
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The playback side listens to this preference and applies it live.
                PTTAudioVolumePreference.writePercent(SettingsActivity.this, progress);
                showVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showVolume(int percent) {
        volumeLabel.setText(getString(R.string.settings_volume_format, percent));
    }

    private void setUpFloatingWidget() {
        // The PTT widget defaults to on and the SOS button to off; both re-run the same overlay
        // check and visibility update.
        bindSwitch(R.id.showFloatingWidgetSwitch, Utilities.PREF_SHOW_FLOATING_WIDGET, true, this::applyFloatingWidget);
        bindSwitch(R.id.showSosFloatingWidgetSwitch, Utilities.PREF_SHOW_SOS_FLOATING_WIDGET, false, this::applyFloatingWidget);
        RadioGroup style = findViewById(R.id.floatingStyleGroup);
        // Any stored style other than CIRCLE shows as the rectangle option.
        style.check(PttFloatingButtonStylePreference.read(this) == PttFloatingButtonStylePreference.Style.CIRCLE
                ? R.id.floatingStyleCircle : R.id.floatingStyleRectangle);
        style.setOnCheckedChangeListener((group, checkedId) -> {
            PttFloatingButtonStylePreference.write(this, checkedId == R.id.floatingStyleCircle
                    ? PttFloatingButtonStylePreference.Style.CIRCLE
                    : PttFloatingButtonStylePreference.Style.RECTANGLE);
            applyFloatingWidget();
        });
    }

    /** The widget draws over other apps, which needs the overlay permission. */
    private void applyFloatingWidget() {
        boolean wanted = Utilities.isFloatingWidgetEnabled(this) || Utilities.isSosFloatingWidgetEnabled(this);
        // Before Android 6 overlays need no runtime grant; from then on the system page for this
        // package opens whenever a widget is wanted but not allowed.
        if (wanted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
        if (PTT_Service.Instance != null) {
            PTT_Service.Instance.updateFloatingWidgetVisibility();
        }
    }

    private void bindSwitch(int viewId, String prefKey, boolean defaultValue, Runnable apply) {
        CompoundButton toggle = findViewById(viewId);
        // The saved state is set before the listener exists, so filling in the screen writes and
        // applies nothing.
        toggle.setChecked(prefs.getBoolean(prefKey, defaultValue));
        toggle.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(prefKey, checked).apply();
            if (apply != null) apply.run();
        });
    }

    private void setUpLanguage() {
        RadioGroup language = findViewById(R.id.languageGroup);
        // Any saved tag other than Arabic shows as English.
        language.check(AppLanguageManager.LANGUAGE_ARABIC.equals(AppLanguageManager.getSelectedLanguageTag(this))
                ? R.id.languageArabic : R.id.languageEnglish);
        language.setOnCheckedChangeListener((group, checkedId) -> AppLanguageManager.setAppLanguage(this,
                checkedId == R.id.languageArabic ? AppLanguageManager.LANGUAGE_ARABIC : AppLanguageManager.LANGUAGE_ENGLISH));
    }

    private void setUpHardwareButtons() {
        hardwareButtonStatus = findViewById(R.id.hardwareButtonStatus);
        // Each role stores its learned button under its own preference key.
        bindLearnAndClear(R.id.learnPttButton, R.id.clearPttButton, PttHardwareButtonProfile.PREF_PTT_HARDWARE_BUTTON);
        bindLearnAndClear(R.id.learnDispatchButton, R.id.clearDispatchButton, PttHardwareButtonProfile.PREF_DISPATCH_PTT_HARDWARE_BUTTON);
        bindLearnAndClear(R.id.learnSosButton, R.id.clearSosButton, PttHardwareButtonProfile.PREF_SOS_HARDWARE_BUTTON);
    }

    private void bindLearnAndClear(int learnId, int clearId, String prefKey) {
        findViewById(learnId).setOnClickListener(v -> startLearning(prefKey));
        findViewById(clearId).setOnClickListener(v -> {
            // Learning stops first, so a capture in progress cannot save to the key being cleared.
            stopLearning();
            prefs.edit().remove(prefKey).apply();
            hardwareButtonStatus.setText(R.string.settings_button_cleared);
            reloadServiceHardwareButtons();
        });
    }

    private void startLearning(String prefKey) {
        // Ending any earlier learning first means only one receiver is registered, and a switch of
        // role mid-capture drops the events gathered so far.
        stopLearning();
        learningPrefKey = prefKey;
        captureSession.reset();
        // The learning flag is shared through preferences, so anything reading them can see that
        // learning is active.
        prefs.edit().putBoolean(PttHardwareButtonProfile.PREF_HARDWARE_BUTTON_LEARNING_ACTIVE, true).apply();
        hardwareButtonStatus.setText(R.string.settings_learning_prompt);
        // Headset vendor buttons arrive as broadcasts rather than key events.
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        // The filter also takes vendor categories for the company ids saved in preferences.
        PttHardwareButtonProfile.addBluetoothHfpVendorCategories(filter, PttBluetoothHfpCompanyIdCatalog.parseJsonString(
                prefs.getString(PttBluetoothHfpCompanyIdCatalog.PREF_BLUETOOTH_HFP_COMPANY_IDS, null)));
        bluetoothHfpLearningReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recordLearned(PttHardwareButtonProfile.capturedFromBluetoothHfpIntent(intent));
            }
        };
        // Exported, because the headset events come from the system Bluetooth stack rather than
        // this app.
        ContextCompat.registerReceiver(this, bluetoothHfpLearningReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void stopLearning() {
        learningPrefKey = null;
        prefs.edit().putBoolean(PttHardwareButtonProfile.PREF_HARDWARE_BUTTON_LEARNING_ACTIVE, false).apply();
        if (bluetoothHfpLearningReceiver != null) {
            unregisterReceiver(bluetoothHfpLearningReceiver);
            bluetoothHfpLearningReceiver = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back still works so the screen can be left during learning. Every other key, press and
        // release alike, is consumed and fed to the capture.
        if (learningPrefKey != null && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            recordLearned(PttHardwareButtonProfile.capturedFromKeyEvent(event));
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void recordLearned(PttHardwareButtonProfile.CapturedEvent event) {
        if (learningPrefKey == null) {
            return;
        }
        PttHardwareButtonCaptureSession.Result result = captureSession.record(event);
        // An unsupported event shows a message but keeps learning; other statuses short of
        // COMPLETED wait quietly for more events.
        if (result.getStatus() == PttHardwareButtonCaptureSession.Status.REJECTED_UNSUPPORTED) {
            hardwareButtonStatus.setText(R.string.settings_learning_unsupported);
            return;
        }
        if (result.getStatus() != PttHardwareButtonCaptureSession.Status.COMPLETED) {
            return;
        }
        // Copied first, because stopLearning clears learningPrefKey.
        String prefKey = learningPrefKey;
        stopLearning();
        PttHardwareButtonProfile profile = result.getProfile();
        // One physical button serves one role only.
        for (String otherKey : new String[]{PttHardwareButtonProfile.PREF_PTT_HARDWARE_BUTTON,
                PttHardwareButtonProfile.PREF_DISPATCH_PTT_HARDWARE_BUTTON, PttHardwareButtonProfile.PREF_SOS_HARDWARE_BUTTON}) {
            // Only the other two roles are compared, so learning again for the same role
            // overwrites it. On a match nothing is saved, and learning has already stopped.
            if (!otherKey.equals(prefKey)
                    && profile.samePhysicalButton(PttHardwareButtonProfile.fromJsonString(prefs.getString(otherKey, null)))) {
                hardwareButtonStatus.setText(R.string.settings_learning_duplicate);
                return;
            }
        }
        // Saved as the profile's JSON, then the service reloads all hardware button settings.
        prefs.edit().putString(prefKey, profile.toJson().toString()).apply();
        hardwareButtonStatus.setText(R.string.settings_learning_saved);
        reloadServiceHardwareButtons();
    }

    private void reloadServiceHardwareButtons() {
        if (PTT_Service.Instance != null) {
            PTT_Service.Instance.reloadHardwareButtonSettingsFromPreferences();
        }
    }

    /**
     * The logout is audited on the relay when the service runs, else queued for the next
     * connection; either way the session ends here. Quick-login accounts and the saved company
     * code are kept in their own stores.
     */
    private void logout() {
        // Further taps are ignored once a logout has begun.
        if (loggingOut) {
            return;
        }
        loggingOut = true;
        PTT_Service service = PTT_Service.Instance;
        if (service != null) {
            // With a running service, the callback finishes the logout on the UI thread, whether
            // or not the audit succeeded.
            service.requestManualLogoutAudit(null, LOGOUT_AUDIT_TIMEOUT_MS,
                    (succeeded, message) -> runOnUiThread(this::finishLogout));
            return;
        }
        // The id is floored at 0, so a missing or negative id still gives a key. For user 42 the
        // key is "logout-42-" followed by the current time in milliseconds.
        int userId = Math.max(0, new user(prefs.getString("user", null)).getId());
        AuthSessionEventOutbox.enqueueManualLogout(this, "logout-" + userId + "-" + System.currentTimeMillis());
        finishLogout();
    }

    private void finishLogout() {
        // Clears every key in this preferences file, learned buttons and settings included.
        prefs.edit().clear().apply();
        if (PTT_Service.Instance != null) {
            PTT_Service.Instance.terminate();
        }
        Intent login = new Intent(this, Login.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from Login cannot return to
        // settings.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks an activity as visible; the floating widget checks this and is shown only while
        // the app is in the background.
        Utilities.onActivityVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks receivers of this local action to hide the floating circle while settings is on
        // screen.
        localBroadcastManager.sendBroadcast(new Intent("Olem.dismiss.circle"));
    }

    @Override
    protected void onStop() {
        // Leaving the screen ends learning and unregisters the receiver.
        stopLearning();
        Utilities.onActivityHidden();
        // No circle is shown during a configuration change, since the activity is recreated and
        // visible again at once.
        if (!isChangingConfigurations()) {
            localBroadcastManager.sendBroadcast(new Intent("Olem.show.circle"));
        }
        super.onStop();
    }
}
