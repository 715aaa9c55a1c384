/*
 * Runs the sign-in screen: the user types a company code, username and password, or taps a saved
 * recent account, and a form POST goes to the login endpoint through a Volley queue. A successful
 * JSON reply is passed to MobileSessionStore, and only if that persist succeeds does the activity
 * open MainActivity and finish. A quick-login tap first shows a biometric or device-credential
 * prompt when the device has one, then loads the stored password and takes the same request path.
 * Two flags, loginInProgress and quickLoginAuthInProgress, make the click handlers return early
 * and keep the quick-login buttons disabled while either is set. At start-up, a running
 * PTT_Service or the cached session in preferences decides whether this screen is skipped, kept,
 * or has its stored session wiped.
 */
package com.lormelin.client;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseEdgeToEdgeActivity {
    private static final String TAG = "LOGIN";

    private EditText companyCode;
    private EditText username;
    private EditText password;
    private Button loginButton;
    private View editCompanyCodeButton;
    private ProgressBar progressBar;
    private View quickLoginCard;
    private TextView quickLoginTitle;
    private LinearLayout quickLoginButtonsContainer;

    private RequestQueue queue;
    private LocalBroadcastManager localBroadcastManager;
    private AppUpdateBannerController appUpdateBannerController;

    /**
     * Set by startLoading and cleared by stopLoading, which runs from both Volley listeners and
     * from onStop; while true, manual login, quick login and company-code editing are all ignored.
     */
    private boolean loginInProgress = false;
    /**
     * True from authenticateQuickLogin until a prompt callback, a failed authenticate call or
     * onStop clears it; stopLoading leaves the quick-login buttons disabled while this is set.
     */
    private boolean quickLoginAuthInProgress = false;
    /**
     * Account waiting on the prompt result. The success callback reads it and then nulls it, so if
     * onStop has already cleared it, a late success sends nothing.
     */
    private QuickLoginCredentialStore.QuickLoginAccount pendingQuickLoginAccount = null;

    /**
     * resolveLocalAuthMode checks the modes in declaration order; NONE means the stored password
     * is sent without any prompt.
     */
    private enum LocalAuthMode {
        BIOMETRIC,
        DEVICE_CREDENTIAL,
        NONE
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, so the layout inflates under the dark
        // configuration.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        applyEdgeToEdgeInsets(R.id.LoginView);

        companyCode = findViewById(R.id.companyCode);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);
        loginButton = findViewById(R.id.loginButton);
        editCompanyCodeButton = findViewById(R.id.editCompanyCodeButton);
        quickLoginCard = findViewById(R.id.quickLoginCard);
        quickLoginTitle = findViewById(R.id.quickLoginTitle);
        quickLoginButtonsContainer = findViewById(R.id.quickLoginButtonsContainer);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        bindClickListeners();
        bindInputNavigation();

        // Called before createRequestQueue, so the Volley queue is built after this setup has run.
        LegacyTlsSupport.installForHttpsUrlConnection(this);
        queue = createRequestQueue();
        appUpdateBannerController = new AppUpdateBannerController(this);
        appUpdateBannerController.refresh();
        // Order matters: the saved code locks the field first, then prepareManualLoginState may
        // call toMainPage. onCreate still continues after finish(), so the quick-login list is
        // rendered either way.
        applySavedCompanyCode();
        prepareManualLoginState();
        renderQuickLoginAccounts();
    }

    private void bindClickListeners() {
        // A tap on the root layout closes the keyboard; hideKeyboard ignores EditText views, so
        // taps that land on a field leave the keyboard open.
        findViewById(R.id.LoginView).setOnClickListener(this::hideKeyboard);
        editCompanyCodeButton.setOnClickListener(this::onEditCompanyCodeClick);
        loginButton.setOnClickListener(this::onLoginClick);
    }

    private void bindInputNavigation() {
        // Next or Enter moves focus from company code to username to password. Returning true
        // consumes the event, so the IME does not run its default action as well.
        companyCode.setOnEditorActionListener((v, actionId, event) -> {
            if (isEditorAction(actionId, event, EditorInfo.IME_ACTION_NEXT)) {
                username.requestFocus();
                return true;
            }
            return false;
        });

        username.setOnEditorActionListener((v, actionId, event) -> {
            if (isEditorAction(actionId, event, EditorInfo.IME_ACTION_NEXT)) {
                password.requestFocus();
                return true;
            }
            return false;
        });

        // Done or Enter on the password field submits as if the button were tapped, so the same
        // in-progress and empty-field checks apply.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (isEditorAction(actionId, event, EditorInfo.IME_ACTION_DONE)) {
                onLoginClick(loginButton);
                return true;
            }
            return false;
        });
    }

    /**
     * Matches either the expected IME action or a hardware Enter key release. Example: a key-down
     * Enter with an actionId of 0 returns false, and the following key-up returns true, so one
     * press fires only once.
     */
    private boolean isEditorAction(int actionId, KeyEvent event, int expectedActionId) {
        return actionId == expectedActionId
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP);
    }

    /**
     * Being protected, a subclass may override it to supply another queue; every login request is
     * added to, and cancelled on, the queue this returns.
     */
    protected RequestQueue createRequestQueue() {
        return Volley.newRequestQueue(this);
    }

    public void onLoginClick(View v) {
        if (loginInProgress || quickLoginAuthInProgress) {
            return;
        }

        // Only the company code is normalized before the empty check; username and password are
        // tested and sent as typed, so a password of only spaces passes.
        String normalizedCompanyCode = SavedCompanyCodeStore.normalizeCompanyCode(companyCode.getText().toString());
        if (normalizedCompanyCode.isEmpty() || username.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
            Snackbar.make(findViewById(R.id.LoginView), R.string.EmptyFields, Snackbar.LENGTH_SHORT).show();
            return;
        }

        requestLogin(normalizedCompanyCode, username.getText().toString(), password.getText().toString());
    }

    /**
     * startLoading runs before the request is queued, so the flag and disabled buttons are in
     * place before any listener can fire. Callers must check the flags themselves, because this
     * method does not.
     */
    private void requestLogin(String companyCodeText, String usernameText, String passwordText) {
        startLoading();
        sendLoginRequest(companyCodeText, usernameText, passwordText);
    }

    private void sendLoginRequest(String companyCodeText, String usernameText, String passwordText) {
        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                "https://api.sandbox.example/api/mobile/login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners call stopLoading first, so every outcome, a parse failure
                        // included, brings the login button back.
                        stopLoading();

                        try {
                            JSONObject json = new JSONObject(response);
                            // A reply with no "success" field counts as a failure. The error text
                            // is matched by substring after lowercasing: "Invalid credentials"
                            // contains "invalid" and shows WrongUserPass, while "timeout" falls
                            // through to ServerError.
                            if (!json.optBoolean("success", false)) {
                                String error = json.optString("error", "").toLowerCase();
                                if (error.contains("invalid") || error.contains("credential")) {
                                    Snackbar.make(findViewById(R.id.LoginView), R.string.WrongUserPass, Snackbar.LENGTH_SHORT).show();
                                } else {
                                    Snackbar.make(findViewById(R.id.LoginView), R.string.ServerError, Snackbar.LENGTH_SHORT).show();
                                }
                                return;
                            }

                            // The user object comes from "data" and the token from the top-level
                            // "token". Both must be present, or the reply is treated as a server
                            // error.
                            JSONObject data = json.optJSONObject("data");
                            String token = json.optString("token", "");
                            if (data == null || token.isEmpty()) {
                                Snackbar.make(findViewById(R.id.LoginView), R.string.ServerError, Snackbar.LENGTH_SHORT).show();
                                return;
                            }

                            onLoggedIn(data, token, companyCodeText, usernameText, passwordText);
                        } catch (JSONException e) {
                            Log.w(TAG, "Failed to parse login response", e);
                            Snackbar.make(findViewById(R.id.LoginView), R.string.ServerError, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopLoading();

                        // HTTP 401 and 403 are shown as wrong credentials. Other status codes, and
                        // failures with no network response such as timeouts or no connectivity,
                        // show ConnectionError.
                        if (error != null && error.networkResponse != null
                                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403)) {
                            Snackbar.make(findViewById(R.id.LoginView), R.string.WrongUserPass, Snackbar.LENGTH_SHORT).show();
                        } else {
                            Snackbar.make(findViewById(R.id.LoginView), R.string.ConnectionError, Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("companyCode", SavedCompanyCodeStore.normalizeCompanyCode(companyCodeText));
                params.put("username", usernameText);
                params.put("password", passwordText);
                // Each attempt carries the app's version code and the device clock in epoch
                // milliseconds.
                params.put("version", Integer.toString(BuildConfig.VERSION_CODE));
                params.put("clientUtcMs", Long.toString(System.currentTimeMillis()));
                return params;
            }
        };

        // The tag lets onStop drop every pending login with a single queue.cancelAll(TAG).
        loginRequest.setTag(TAG);
        queue.add(loginRequest);
    }

    private void onLoggedIn(JSONObject data,
                            String relayToken,
                            String loginCompanyCode,
                            String loginUsername,
                            String loginPassword) {
        if (data == null) {
            Snackbar.make(findViewById(R.id.LoginView), R.string.ServerError, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Navigation depends on the persist result. On false the user stays on this screen and
        // sees the stored diagnostic text if there is one, or the generic server error if it is
        // empty.
        boolean persistedSession = MobileSessionStore.persistSuccessfulLogin(this,
                data,
                relayToken,
                loginCompanyCode,
                loginUsername,
                loginPassword,
                true);
        if (!persistedSession) {
            Log.w(TAG, "Failed to persist successful login");
            String diagnosticText = RuntimeDiagnosticReporter.loadDiagnosticText(this);
            Snackbar.make(findViewById(R.id.LoginView),
                    diagnosticText.isEmpty() ? getString(R.string.ServerError) : diagnosticText,
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        // Reapplies whatever code the store now holds, then toMainPage finishes this activity.
        applySavedCompanyCode();
        toMainPage();
    }

    /**
     * Rebuilds the list on every call. removeAllViews runs first so that calls from onCreate and
     * then onResume do not stack duplicate buttons, and an empty list hides the whole card.
     */
    private void renderQuickLoginAccounts() {
        if (quickLoginCard == null || quickLoginButtonsContainer == null) {
            return;
        }

        List<QuickLoginCredentialStore.QuickLoginAccount> accounts = QuickLoginCredentialStore.loadRecentAccounts(this);
        quickLoginButtonsContainer.removeAllViews();
        if (accounts.isEmpty()) {
            quickLoginCard.setVisibility(View.GONE);
            return;
        }

        quickLoginCard.setVisibility(View.VISIBLE);
        if (quickLoginTitle != null) {
            quickLoginTitle.setText(R.string.quick_login_title);
        }

        // Spacing goes only above the second and later buttons: three accounts get top margins of
        // 0, 10dp and 10dp.
        int buttonSpacing = dpToPx(10);
        for (int i = 0; i < accounts.size(); i++) {
            QuickLoginCredentialStore.QuickLoginAccount account = accounts.get(i);
            MaterialButton button = buildQuickLoginButton(account);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                layoutParams.topMargin = buttonSpacing;
            }
            button.setLayoutParams(layoutParams);
            quickLoginButtonsContainer.addView(button);
        }
        // New buttons take their enabled state from both flags, so a rerender during a request or
        // prompt keeps them disabled.
        setQuickLoginButtonsEnabled(!loginInProgress && !quickLoginAuthInProgress);
    }

    /**
     * Builds an outlined button sized in dp. The click listener captures this account object, so a
     * tap always acts on the account the button was built for.
     */
    private MaterialButton buildQuickLoginButton(QuickLoginCredentialStore.QuickLoginAccount account) {
        MaterialButton button = new MaterialButton(this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setAllCaps(false);
        button.setText(getString(R.string.continue_as_format, account.getDisplayLabel()));
        button.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        button.setIconResource(R.drawable.ic_symbol_lock);
        button.setIconTint(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_primary)));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(dpToPx(8));
        button.setStrokeColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.outline)));
        button.setStrokeWidth(dpToPx(1));
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.surface_variant)));
        button.setCornerRadius(dpToPx(16));
        button.setMinHeight(dpToPx(50));
        button.setOnClickListener(v -> onQuickLoginClick(account));
        return button;
    }

    private void onQuickLoginClick(QuickLoginCredentialStore.QuickLoginAccount account) {
        if (loginInProgress || quickLoginAuthInProgress) {
            return;
        }

        // Fills the form with the account's locked company code and username, and clears any typed
        // password so it is never left in the field next to another account.
        applySavedCompanyCode(account.getCompanyCode());
        username.setText(account.getUsername());
        password.setText("");

        // With no enrolled biometric and no secure lock screen, the stored password is sent
        // straight away without a prompt.
        LocalAuthMode authMode = resolveLocalAuthMode();
        if (authMode == LocalAuthMode.NONE) {
            loginWithStoredCredential(account);
            return;
        }

        authenticateQuickLogin(account, authMode);
    }

    /**
     * A missing or empty stored password removes the account, redraws the list and explains why.
     * Otherwise the login follows the same requestLogin path as a manual one.
     */
    private void loginWithStoredCredential(QuickLoginCredentialStore.QuickLoginAccount account) {
        String storedPassword = QuickLoginCredentialStore.loadPassword(this,
                account.getCompanyCode(),
                account.getUsername());
        if (storedPassword == null || storedPassword.isEmpty()) {
            QuickLoginCredentialStore.removeAccount(this,
                    account.getCompanyCode(),
                    account.getUsername());
            renderQuickLoginAccounts();
            Snackbar.make(findViewById(R.id.LoginView),
                    R.string.quick_login_missing_credentials,
                    Snackbar.LENGTH_SHORT).show();
            return;
        }

        requestLogin(account.getCompanyCode(), account.getUsername(), storedPassword);
    }

    /**
     * Strong or weak biometrics are tried first. Any status other than success, such as no
     * hardware or nothing enrolled, falls through to the lock-screen check.
     */
    private LocalAuthMode resolveLocalAuthMode() {
        BiometricManager biometricManager = BiometricManager.from(this);
        int biometricStatus = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (biometricStatus == BiometricManager.BIOMETRIC_SUCCESS) {
            return LocalAuthMode.BIOMETRIC;
        }

        if (isDeviceCredentialConfigured()) {
            return LocalAuthMode.DEVICE_CREDENTIAL;
        }

        return LocalAuthMode.NONE;
    }

    /**
     * Uses isDeviceSecure from API 23 and isKeyguardSecure before that. A missing keyguard service
     * counts as not configured, which leads to LocalAuthMode.NONE.
     */
    private boolean isDeviceCredentialConfigured() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguardManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure();
        }
        return keyguardManager.isKeyguardSecure();
    }

    private void authenticateQuickLogin(QuickLoginCredentialStore.QuickLoginAccount account,
                                        LocalAuthMode authMode) {
        // The account and flag are set before the prompt is built, so repeated taps are ignored
        // and the buttons stay disabled until a callback or onStop resets them.
        pendingQuickLoginAccount = account;
        quickLoginAuthInProgress = true;
        setQuickLoginButtonsEnabled(false);

        // The main executor runs the callbacks on the UI thread, so they can update the views and
        // flags directly.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A terminal error ends the attempt. The buttons come back unless a login request
                // started meanwhile.
                quickLoginAuthInProgress = false;
                pendingQuickLoginAccount = null;
                setQuickLoginButtonsEnabled(!loginInProgress);

                // Dismissals by the user or the system end silently; other errors, such as a
                // lockout, show the failure message.
                if (isAuthCancellationCode(errorCode)) {
                    return;
                }
                Snackbar.make(findViewById(R.id.LoginView),
                        R.string.quick_login_local_auth_failed,
                        Snackbar.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                // A single rejected attempt is not handled here; only a terminal error or a
                // success changes state. The pending account is taken and cleared before the
                // login, and a null account means onStop dropped it.
                quickLoginAuthInProgress = false;
                QuickLoginCredentialStore.QuickLoginAccount targetAccount = pendingQuickLoginAccount;
                pendingQuickLoginAccount = null;
                setQuickLoginButtonsEnabled(!loginInProgress);
                if (targetAccount == null) {
                    return;
                }
                loginWithStoredCredential(targetAccount);
            }
        });

        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setSubtitle(getString(R.string.quick_login_prompt_subtitle, account.getDisplayLabel()));

        // A biometric-only prompt must have a negative button, or the builder throws when build()
        // is called; the device-credential branch sets none, because that combination is not
        // allowed.
        if (authMode == LocalAuthMode.BIOMETRIC) {
            promptBuilder.setTitle(getString(R.string.quick_login_prompt_title_biometric))
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                            | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    .setNegativeButtonText(getString(android.R.string.cancel));
        } else {
            promptBuilder.setTitle(getString(R.string.quick_login_prompt_title_device_credential));
            // DEVICE_CREDENTIAL on its own is accepted as an authenticator only from API 30, so
            // older releases use setDeviceCredentialAllowed instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                promptBuilder.setDeviceCredentialAllowed(true);
            }
        }

        // If authenticate throws, the state is reset as the error callback would do, a diagnostic
        // is recorded under its code and the failure message is shown.
        try {
            biometricPrompt.authenticate(promptBuilder.build());
        } catch (RuntimeException exception) {
            Log.w(TAG, "Unable to start quick-login local authentication", exception);
            quickLoginAuthInProgress = false;
            pendingQuickLoginAccount = null;
            setQuickLoginButtonsEnabled(!loginInProgress);
            RuntimeDiagnosticReporter.report(this,
                    "AUTH-01",
                    R.string.diagnostic_quick_login_auth_failed);
            Snackbar.make(findViewById(R.id.LoginView),
                    R.string.quick_login_local_auth_failed,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Covers the negative button, a user cancel and a system cancel, which also fires when the
     * prompt is torn down with the screen.
     */
    private boolean isAuthCancellationCode(int errorCode) {
        return errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                || errorCode == BiometricPrompt.ERROR_CANCELED;
    }

    /**
     * Applies the state to every child of the container, whatever render last added there.
     */
    private void setQuickLoginButtonsEnabled(boolean enabled) {
        if (quickLoginButtonsContainer == null) {
            return;
        }
        for (int i = 0; i < quickLoginButtonsContainer.getChildCount(); i++) {
            quickLoginButtonsContainer.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * A stored code wins and locks the field. With none stored, the field is unlocked, keeps its
     * current text after sanitizing, and does not take focus.
     */
    private void applySavedCompanyCode() {
        String savedCompanyCode = SavedCompanyCodeStore.loadSavedCompanyCode(this);
        if (savedCompanyCode != null && !savedCompanyCode.isEmpty()) {
            applySavedCompanyCode(savedCompanyCode);
            return;
        }
        setCompanyCodeEditable(companyCode.getText().toString(), false);
    }

    /**
     * A value that normalizes to empty clears and unlocks the field; otherwise the field is
     * locked, and the edit button becomes the only way to change it.
     */
    private void applySavedCompanyCode(String companyCodeValue) {
        String normalizedCompanyCode = SavedCompanyCodeStore.normalizeCompanyCode(companyCodeValue);
        if (normalizedCompanyCode.isEmpty()) {
            setCompanyCodeEditable("", false);
            return;
        }

        companyCode.setText(normalizedCompanyCode);
        companyCode.setEnabled(false);
        companyCode.setFocusable(false);
        companyCode.setFocusableInTouchMode(false);
        companyCode.setClickable(false);

        if (editCompanyCodeButton != null) {
            editCompanyCodeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null value leaves the current text in place; any other value passes through
     * sanitizeCompanyCode. With requestFocus set, the cursor goes to the end: "ABC" gives
     * selection 3.
     */
    private void setCompanyCodeEditable(String value, boolean requestFocus) {
        if (value != null) {
            companyCode.setText(SavedCompanyCodeStore.sanitizeCompanyCode(value));
        }

        companyCode.setEnabled(true);
        companyCode.setFocusable(true);
        companyCode.setFocusableInTouchMode(true);
        companyCode.setClickable(true);

        if (editCompanyCodeButton != null) {
            editCompanyCodeButton.setVisibility(View.GONE);
        }

        if (requestFocus) {
            companyCode.requestFocus();
            companyCode.setSelection(companyCode.getText() == null ? 0 : companyCode.getText().length());
        }
    }

    /**
     * The saved code is cleared first, so a later applySavedCompanyCode, which reads the store,
     * does not lock the field again until a code is saved.
     */
    public void onEditCompanyCodeClick(View view) {
        if (loginInProgress || quickLoginAuthInProgress) {
            return;
        }

        SavedCompanyCodeStore.clearSavedCompanyCode(this);
        setCompanyCodeEditable(companyCode.getText().toString(), true);
    }

    /**
     * Any field's window token would do, since all three share one window. The login button is
     * swapped for the spinner, and the quick-login buttons are disabled.
     */
    private void startLoading() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }

        loginInProgress = true;
        loginButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        setQuickLoginButtonsEnabled(false);
    }

    /**
     * The quick-login buttons come back only if no local-auth prompt is still open.
     */
    private void stopLoading() {
        loginInProgress = false;
        loginButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        setQuickLoginButtonsEnabled(!quickLoginAuthInProgress);
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp is 27.5, which becomes 28.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()));
    }

    /**
     * Takes a View so it can serve as a click listener. It hides the keyboard via the currently
     * focused view, and does nothing when no view has focus.
     */
    public void hideKeyboard(View view) {
        if (view instanceof EditText) {
            return;
        }

        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * A live service skips the rest. An empty reason means the cached session is usable and is
     * left alone. An expired token keeps the stored data for the next manual login, and any other
     * reason wipes the session.
     */
    private void prepareManualLoginState() {
        if (resumeRunningServiceIfPresent()) {
            return;
        }

        SharedPreferences preferences = getSharedPreferences("FleetControlPrefs", MODE_PRIVATE);
        String userRaw = preferences.getString("user", null);
        String serviceSettingsRaw = preferences.getString("ServiceSettings", null);
        long nowMs = System.currentTimeMillis();
        String invalidReason = CachedSessionValidator.invalidCachedSessionReason(userRaw, serviceSettingsRaw, nowMs);
        if (invalidReason.isEmpty()) {
            return;
        }

        if ("expired_cached_token".equals(invalidReason)) {
            Log.w(TAG, "Cached token expired; waiting for manual login");
            return;
        }

        Log.w(TAG, "Clearing unusable cached session reason=" + invalidReason);
        clearCurrentSession();
    }

    /**
     * A running service that is not in AuthError is taken as a live session, so the login is
     * skipped; AuthError means the user has to sign in again.
     */
    private boolean resumeRunningServiceIfPresent() {
        PTT_Service runningService = PTT_Service.Instance;
        if (runningService == null
                || runningService.getCurrentStatus() == Utilities.Status.AuthError) {
            return false;
        }

        Log.d(TAG, "Running PTT service exists; opening MainActivity without startup login");
        toMainPage();
        return true;
    }

    private void clearCurrentSession() {
        SharedPreferences preferences = getSharedPreferences("FleetControlPrefs", MODE_PRIVATE);
        // clear() removes every key in this preferences file, not just the session entries.
        preferences.edit().clear().apply();
        // A running instance is stopped through its own terminate method; otherwise stopService is
        // sent for the service class.
        if (PTT_Service.Instance != null) {
            PTT_Service.Instance.terminate();
            return;
        }
        stopService(new Intent(this, PTT_Service.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with Utilities.onActivityHidden in onStop.
        Utilities.onActivityVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume; onStop sends the matching show broadcast.
        Intent hideCircle = new Intent("Olem.dismiss.circle");
        localBroadcastManager.sendBroadcast(hideCircle);
        if (appUpdateBannerController != null) {
            appUpdateBannerController.refresh();
        }
        renderQuickLoginAccounts();
    }

    @Override
    protected void onStop() {
        Utilities.onActivityHidden();
        // Skipped during configuration changes, because the activity comes straight back.
        if (!isChangingConfigurations()) {
            Intent showCircle = new Intent("Olem.show.circle");
            localBroadcastManager.sendBroadcast(showCircle);
        }

        // Volley delivers no callback for a cancelled request, so stopLoading is called here, or
        // the spinner and flag would stay set.
        queue.cancelAll(TAG);
        if (loginInProgress) {
            stopLoading();
        }
        // Local-auth state is dropped too; a prompt that finishes later finds no pending account
        // and does nothing. Below API 30 the lock-screen credential prompt is a screen of its own
        // that stops this one and reports back here, so its pending account is kept.
        boolean credentialScreenShown = quickLoginAuthInProgress
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && resolveLocalAuthMode() == LocalAuthMode.DEVICE_CREDENTIAL;
        if (!credentialScreenShown) {
            pendingQuickLoginAccount = null;
            quickLoginAuthInProgress = false;
            setQuickLoginButtonsEnabled(true);
        }
        super.onStop();
    }

    /**
     * finish() takes this screen off the back stack, so Back from MainActivity does not return to
     * the login form.
     */
    private void toMainPage() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
