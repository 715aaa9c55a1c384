/*
 * Applies a MainScreenState snapshot to a fixed set of Android views: the message line, the
 * blocked banner, the PTT, dispatch and SOS controls, the connection, transport, Bluetooth and
 * tracking chips, and the speaker card. The constructor stores the views and reads their parents
 * from the view tree to find the containers it later rearranges, then applies the collapsed
 * console layout at once. Each render call sets visibility first, then layout (talk controls by
 * orientation, status stack by console state), then the text and backgrounds of each chip and
 * button. The only mutable state is the console-expanded flag. In landscape with the console
 * collapsed, the connection status stack is moved from its original parent into a compact host,
 * and moved back otherwise.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

/**
 * Keeps no screen data of its own, only view references and one flag, so the views change only
 * when render or toggleStatusConsoleExpanded is called; like any Android view code, those calls
 * belong on the UI thread.
 */
public final class MainScreenRenderer {

    private final Context context;
    private final Button pttButton;
    private final Button dispatchButton;
    private final Button sosButton;
    // Main-screen layout references
    private final View speakerCard;
    private final View statusDetailsContent;
    private final View statusDivider;
    private final View transportStatusRow;
    private final ImageButton statusConsoleToggle;
    private final ImageButton settingsButton;
    private final TextView messageLabel;
    private final TextView speakerName;
    private final TextView connectionChip;
    private final TextView udpChip;
    private final TextView tcpChip;
    private final TextView trackingPill;
    private final View groupStatusRow;
    private final LinearLayout connectionStatusStack;
    /**
     * Copy of the status stack's original params, or WRAP_CONTENT in both directions if it had
     * none of this type; each return to the regular host gets a fresh copy of it.
     */
    private final LinearLayout.LayoutParams regularStatusParams;
    private final ViewGroup compactStatusHost;
    /**
     * The status stack's original parent, or null when the stack is missing or its parent is not a
     * ViewGroup.
     */
    private final ViewGroup regularStatusHost;
    /**
     * The stack's original position in regularStatusHost, or -1 when either is null; used to put
     * the stack back in the same slot.
     */
    private final int regularStatusIndex;
    private final TextView bluetoothChip;
    private final TextView blockedBanner;
    private final View controlsCard;
    /**
     * Null when the dispatch button's parent is not a LinearLayout; applyTalkControlLayout then
     * leaves the talk controls as inflated.
     */
    private final LinearLayout dispatchSosRow;
    private final LinearLayout sosControlGroupLayout;
    /**
     * The view whose visibility shows or hides SOS: the wrapper layout when there is one, else the
     * SOS button itself.
     */
    private final View sosControlGroup;
    /**
     * Whatever view sits at index 0 of the SOS wrapper; it is handled as a separator, shown in
     * portrait and hidden in landscape.
     */
    private final View sosSeparator;
    /**
     * Starts false, so the console starts collapsed; only toggleStatusConsoleExpanded changes it.
     */
    private boolean statusConsoleExpanded = false;

    /**
     * Containers are read from the current view tree, so the views must already sit in their
     * layout parents. Field order matters: connectionStatusStack is set before regularStatusHost,
     * regularStatusParams and regularStatusIndex, which all read it. If connectionChip's parent is
     * not a LinearLayout, the stack is null and every status-host move and status layout step
     * becomes a no-op.
     */
    public MainScreenRenderer(
        Context context,
        Button pttButton,
        Button dispatchButton,
        Button sosButton,
        TextView udpChip,
        TextView tcpChip,
        TextView messageLabel,
        TextView speakerName,
        TextView bluetoothChip,
        TextView blockedBanner,
        TextView connectionChip,
        TextView trackingPill,
        View controlsCard,
        View compactStatusHost,
        View groupStatusRow,
        View statusDetailsContent,
        View statusDivider,
        View transportStatusRow,
        ImageButton statusConsoleToggle,
        View speakerCard,
        ImageButton settingsButton
    ) {
        this.context = context;
        this.pttButton = pttButton;
        this.dispatchButton = dispatchButton;
        this.sosButton = sosButton;
        this.dispatchSosRow = dispatchButton.getParent() instanceof LinearLayout
            ? (LinearLayout) dispatchButton.getParent()
            : null;
        this.sosControlGroupLayout = sosButton.getParent() instanceof LinearLayout
            ? (LinearLayout) sosButton.getParent()
            : null;
        this.sosControlGroup = sosControlGroupLayout != null ? sosControlGroupLayout : sosButton;
        this.sosSeparator = sosControlGroupLayout != null && sosControlGroupLayout.getChildCount() > 0
            ? sosControlGroupLayout.getChildAt(0)
            : null;
        this.udpChip = udpChip;
        this.tcpChip = tcpChip;
        this.messageLabel = messageLabel;
        this.speakerName = speakerName;
        this.bluetoothChip = bluetoothChip;
        this.blockedBanner = blockedBanner;
        this.connectionChip = connectionChip;
        this.trackingPill = trackingPill;
        this.connectionStatusStack = connectionChip.getParent() instanceof LinearLayout
            ? (LinearLayout) connectionChip.getParent()
            : null;
        // Accepted as a plain View and used only if it is a ViewGroup; otherwise compact mode can
        // never be chosen.
        this.compactStatusHost = compactStatusHost instanceof ViewGroup
            ? (ViewGroup) compactStatusHost
            : null;
        this.regularStatusHost = connectionStatusStack != null
            && connectionStatusStack.getParent() instanceof ViewGroup
            ? (ViewGroup) connectionStatusStack.getParent()
            : null;
        // Copying detaches the saved values from the params object the stack keeps using.
        this.regularStatusParams = connectionStatusStack != null
            && connectionStatusStack.getLayoutParams() instanceof LinearLayout.LayoutParams
            ? copyLinearLayoutParams((LinearLayout.LayoutParams) connectionStatusStack.getLayoutParams())
            : new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        this.regularStatusIndex = regularStatusHost != null && connectionStatusStack != null
            ? regularStatusHost.indexOfChild(connectionStatusStack)
            : -1;
        this.groupStatusRow = groupStatusRow;
        this.controlsCard = controlsCard;
        this.statusDetailsContent = statusDetailsContent;
        this.statusDivider = statusDivider;
        this.transportStatusRow = transportStatusRow;
        this.statusConsoleToggle = statusConsoleToggle;
        this.speakerCard = speakerCard;
        this.settingsButton = settingsButton;
        // Runs before the first render, so in landscape the stack may already move to the compact
        // host here.
        applyStatusConsoleExpansion();
    }

    /**
     * Message precedence is diagnostic text, then the video session notice, then the state's
     * resource id, else the label is hidden. A diagnostic of only spaces trims to empty and so
     * falls through to the next case. Both getDiagnosticMessage and getVideoSessionDispatcherName
     * must not return null, since trim is called on them.
     */
    public void render(MainScreenState state) {
        settingsButton.setVisibility(View.VISIBLE);

        int messageResId = state.resolveMessageResId();
        String diagnosticMessage = state.getDiagnosticMessage().trim();
        if (!diagnosticMessage.isEmpty()) {
            messageLabel.setVisibility(View.VISIBLE);
            messageLabel.setText(diagnosticMessage);
        } else if (state.isVideoSessionActive()) {
            messageLabel.setVisibility(View.VISIBLE);
            String dispatcherName = state.getVideoSessionDispatcherName().trim();
            messageLabel.setText(dispatcherName.isEmpty()
                ? context.getString(R.string.video_session_active_generic)
                : context.getString(R.string.video_session_active_format, dispatcherName));
        } else if (messageResId != 0) {
            messageLabel.setVisibility(View.VISIBLE);
            messageLabel.setText(messageResId);
        } else {
            messageLabel.setVisibility(View.GONE);
        }

        // Blocked hides the controls card and the PTT and dispatch buttons, while SOS visibility
        // is decided on its own by shouldShowSosButton.
        boolean showBlocked = state.shouldShowBlockedBanner();
        blockedBanner.setVisibility(showBlocked ? View.VISIBLE : View.GONE);
        controlsCard.setVisibility(showBlocked ? View.GONE : View.VISIBLE);
        pttButton.setVisibility(showBlocked ? View.GONE : View.VISIBLE);
        dispatchButton.setVisibility(showBlocked ? View.GONE : View.VISIBLE);
        boolean showSosButton = state.shouldShowSosButton();
        // Runs with showSosButton because the landscape gap before the SOS group depends on it.
        applyTalkControlLayout(showSosButton);
        sosControlGroup.setVisibility(showSosButton ? View.VISIBLE : View.GONE);
        // Where a wrapper exists, hiding goes through the wrapper, and the button inside is kept
        // visible so it returns with the group.
        sosButton.setVisibility(View.VISIBLE);

        // Redone on every render because the compact check reads the current orientation, which
        // may have changed since the last call.
        applyStatusConsoleExpansion();
        // Comes after the console layout because it picks compact wording from the same compact
        // check.
        updateTracking(state);
        updateTransportStatusChips(state);
        updateConsoleConnectionChip(state);
        updateBluetoothChip(state);
        updateSpeaker(state);
        updateTalkButtons(state);
    }

    /**
     * Relayouts at once but does not rerun the chip updates, so the tracking pill keeps its
     * compact or full wording until the next render.
     */
    public void toggleStatusConsoleExpanded() {
        statusConsoleExpanded = !statusConsoleExpanded;
        applyStatusConsoleExpansion();
    }

    /**
     * Order: move the stack to its host first, then set visibilities, then the stack's orientation
     * and padding, which depend on the same compact check, and finally the toggle icon and its
     * spoken description.
     */
    private void applyStatusConsoleExpansion() {
        boolean compactCollapsedLandscape = shouldUseCompactCollapsedLandscape();
        applyConnectionStatusHost(compactCollapsedLandscape);

        int detailsVisibility = statusConsoleExpanded ? View.VISIBLE : View.GONE;
        statusDetailsContent.setVisibility(detailsVisibility);
        statusDivider.setVisibility(detailsVisibility);
        transportStatusRow.setVisibility(detailsVisibility);
        if (groupStatusRow != null) {
            // The group status row and the compact host are shown alternately: the row when not
            // compact, the host when compact.
            groupStatusRow.setVisibility(compactCollapsedLandscape ? View.GONE : View.VISIBLE);
        }
        if (compactStatusHost != null) {
            compactStatusHost.setVisibility(compactCollapsedLandscape ? View.VISIBLE : View.GONE);
        }
        applyConnectionStatusLayout();
        statusConsoleToggle.setImageResource(
            statusConsoleExpanded
                ? R.drawable.ic_chevron_up
                : R.drawable.ic_chevron_down
        );
        statusConsoleToggle.setContentDescription(
            context.getString(statusConsoleExpanded
                ? R.string.collapse_status_console
                : R.string.expand_status_console)
        );
    }

    /**
     * True only when collapsed, in landscape and with both the compact host and the stack present.
     * For example, landscape with the console expanded gives false, so the stack stays in its
     * regular host.
     */
    private boolean shouldUseCompactCollapsedLandscape() {
        return !statusConsoleExpanded
            && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            && compactStatusHost != null
            && connectionStatusStack != null;
    }

    /**
     * If the stack already sits in the target, only its params are refreshed. Otherwise it is
     * removed from its current parent, since an Android view can have one parent and addView
     * throws if it already has one.
     */
    private void applyConnectionStatusHost(boolean compactCollapsedLandscape) {
        if (connectionStatusStack == null) {
            return;
        }

        ViewGroup target = compactCollapsedLandscape ? compactStatusHost : regularStatusHost;
        if (target == null) {
            return;
        }

        if (connectionStatusStack.getParent() instanceof ViewGroup) {
            ViewGroup currentParent = (ViewGroup) connectionStatusStack.getParent();
            if (currentParent == target) {
                connectionStatusStack.setLayoutParams(statusLayoutParamsFor(compactCollapsedLandscape));
                return;
            }
            currentParent.removeView(connectionStatusStack);
        }

        // Compact mode appends at the end. Regular mode reinserts at the saved index if it is from
        // 0 to the child count. For example, a saved index of 2 with only 1 child now present
        // fails the check, so the stack is appended.
        if (compactCollapsedLandscape || regularStatusIndex < 0 || regularStatusIndex > target.getChildCount()) {
            target.addView(connectionStatusStack, statusLayoutParamsFor(compactCollapsedLandscape));
        } else {
            target.addView(connectionStatusStack, regularStatusIndex, statusLayoutParamsFor(false));
        }
    }

    /**
     * Compact gets fresh WRAP_CONTENT params with no weight or margins; regular gets a new copy
     * each time, so no params instance is shared between views or moves.
     */
    private LinearLayout.LayoutParams statusLayoutParamsFor(boolean compactCollapsedLandscape) {
        if (compactCollapsedLandscape) {
            return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        return copyLinearLayoutParams(regularStatusParams);
    }

    /**
     * Copies only size, weight, gravity, the four margins and the relative start and end margins;
     * any other field keeps its default.
     */
    private static LinearLayout.LayoutParams copyLinearLayoutParams(LinearLayout.LayoutParams source) {
        LinearLayout.LayoutParams copy = new LinearLayout.LayoutParams(source.width, source.height);
        copy.weight = source.weight;
        copy.gravity = source.gravity;
        copy.setMargins(source.leftMargin, source.topMargin, source.rightMargin, source.bottomMargin);
        copy.setMarginStart(source.getMarginStart());
        copy.setMarginEnd(source.getMarginEnd());
        return copy;
    }

    /**
     * Expanded stacks the chips vertically against the end edge; collapsed puts them in a row,
     * end-aligned and vertically centred. The tracking pill gets a 6dp top margin when expanded,
     * else no top margin and a start gap of 6dp compact or 8dp regular. At density 2.0 the chip
     * side padding works out to 16px compact and 24px regular.
     */
    private void applyConnectionStatusLayout() {
        if (connectionStatusStack == null) {
            return;
        }
        boolean compactCollapsedLandscape = shouldUseCompactCollapsedLandscape();
        connectionStatusStack.setOrientation(statusConsoleExpanded ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        connectionStatusStack.setGravity(statusConsoleExpanded
            ? Gravity.END
            : (Gravity.END | Gravity.CENTER_VERTICAL));

        // Margins are changed only when the pill's params are LinearLayout params; top and bottom
        // padding are kept as they are.
        if (trackingPill.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) trackingPill.getLayoutParams();
            params.topMargin = statusConsoleExpanded ? dpToPx(6) : 0;
            params.setMarginStart(statusConsoleExpanded ? 0 : dpToPx(compactCollapsedLandscape ? 6 : 8));
            trackingPill.setLayoutParams(params);
        }

        int chipHorizontalPadding = dpToPx(compactCollapsedLandscape ? 8 : 12);
        connectionChip.setPadding(
            chipHorizontalPadding,
            connectionChip.getPaddingTop(),
            chipHorizontalPadding,
            connectionChip.getPaddingBottom()
        );
        trackingPill.setPadding(
            chipHorizontalPadding,
            trackingPill.getPaddingTop(),
            chipHorizontalPadding,
            trackingPill.getPaddingBottom()
        );
    }

    /**
     * Rounds to the nearest pixel: 6dp at density 1.5 is 9px, and 76dp at 2.625 is 199.5, which
     * rounds to 200px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Skipped when either container is missing, leaving the inflated layout untouched.
     */
    private void applyTalkControlLayout(boolean showSosButton) {
        if (dispatchSosRow == null || sosControlGroupLayout == null) {
            return;
        }

        if (isLandscape()) {
            applyLandscapeTalkControlLayout(showSosButton);
        } else {
            applyPortraitTalkControlLayout();
        }
    }

    private boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Dispatch takes all spare width through width 0 and weight 1, and the SOS group wraps its
     * content. The 12dp gap before the SOS group is added only when SOS is shown, so a hidden
     * group leaves no gap. All margins are reset because the params objects are reused from the
     * portrait layout.
     */
    private void applyLandscapeTalkControlLayout(boolean showSosButton) {
        dispatchSosRow.setOrientation(LinearLayout.HORIZONTAL);
        dispatchSosRow.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams dispatchParams = linearLayoutParams(dispatchButton, 0, dpToPx(76));
        dispatchParams.weight = 1f;
        dispatchParams.setMargins(0, 0, 0, 0);
        dispatchParams.setMarginStart(0);
        dispatchParams.setMarginEnd(0);
        dispatchButton.setLayoutParams(dispatchParams);

        LinearLayout.LayoutParams sosGroupParams = linearLayoutParams(sosControlGroupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(76));
        sosGroupParams.weight = 0f;
        sosGroupParams.setMargins(0, 0, 0, 0);
        sosGroupParams.setMarginStart(showSosButton ? dpToPx(12) : 0);
        sosGroupParams.setMarginEnd(0);
        sosControlGroupLayout.setLayoutParams(sosGroupParams);
        sosControlGroupLayout.setOrientation(LinearLayout.HORIZONTAL);
        sosControlGroupLayout.setGravity(Gravity.CENTER);

        // No separator in the side-by-side layout.
        if (sosSeparator != null) {
            sosSeparator.setVisibility(View.GONE);
        }

        // The SOS button is a 76dp square in both orientations.
        LinearLayout.LayoutParams sosButtonParams = linearLayoutParams(sosButton, dpToPx(76), dpToPx(76));
        sosButtonParams.weight = 0f;
        sosButtonParams.setMargins(0, 0, 0, 0);
        sosButtonParams.setMarginStart(0);
        sosButtonParams.setMarginEnd(0);
        sosButton.setLayoutParams(sosButtonParams);
    }

    /**
     * Dispatch spans the full width with the SOS group stacked below it and centred. The separator
     * is 46dp by 2dp with a 14dp top margin, and the SOS button sits 8dp below it. Every margin is
     * set on purpose, clearing the landscape weight and start gap, since the params are reused.
     */
    private void applyPortraitTalkControlLayout() {
        dispatchSosRow.setOrientation(LinearLayout.VERTICAL);
        dispatchSosRow.setGravity(Gravity.NO_GRAVITY);

        LinearLayout.LayoutParams dispatchParams = linearLayoutParams(dispatchButton, ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(76));
        dispatchParams.weight = 0f;
        dispatchParams.setMargins(0, 0, 0, 0);
        dispatchParams.setMarginStart(0);
        dispatchParams.setMarginEnd(0);
        dispatchButton.setLayoutParams(dispatchParams);

        LinearLayout.LayoutParams sosGroupParams = linearLayoutParams(sosControlGroupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sosGroupParams.weight = 0f;
        sosGroupParams.setMargins(0, 0, 0, 0);
        sosGroupParams.setMarginStart(0);
        sosGroupParams.setMarginEnd(0);
        sosControlGroupLayout.setLayoutParams(sosGroupParams);
        sosControlGroupLayout.setOrientation(LinearLayout.VERTICAL);
        sosControlGroupLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        if (sosSeparator != null) {
            sosSeparator.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams separatorParams = linearLayoutParams(sosSeparator, dpToPx(46), dpToPx(2));
            separatorParams.weight = 0f;
            separatorParams.setMargins(0, dpToPx(14), 0, 0);
            separatorParams.setMarginStart(0);
            separatorParams.setMarginEnd(0);
            sosSeparator.setLayoutParams(separatorParams);
        }

        LinearLayout.LayoutParams sosButtonParams = linearLayoutParams(sosButton, dpToPx(76), dpToPx(76));
        sosButtonParams.weight = 0f;
        sosButtonParams.setMargins(0, dpToPx(8), 0, 0);
        sosButtonParams.setMarginStart(0);
        sosButtonParams.setMarginEnd(0);
        sosButton.setLayoutParams(sosButtonParams);
    }

    /**
     * Reuses the view's own params when they are LinearLayout params, so weight, gravity and
     * margins carry over until the caller resets them; the caller must still call setLayoutParams
     * so the new size takes effect. Otherwise it returns fresh params.
     */
    private LinearLayout.LayoutParams linearLayoutParams(View view, int width, int height) {
        ViewGroup.LayoutParams currentParams = view.getLayoutParams();
        if (currentParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentParams;
            params.width = width;
            params.height = height;
            return params;
        }
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * The pill is always shown; active or inactive picks both the background and the wording, and
     * compact mode picks the shorter string.
     */
    private void updateTracking(MainScreenState state) {
        trackingPill.setVisibility(View.VISIBLE);
        if (state.isTrackingActive()) {
            trackingPill.setBackgroundResource(R.drawable.bg_status_chip_online);
            trackingPill.setText(shouldUseCompactCollapsedLandscape()
                ? R.string.tracking_on_compact
                : R.string.tracking_on);
        } else {
            trackingPill.setBackgroundResource(R.drawable.bg_status_chip_offline);
            trackingPill.setText(shouldUseCompactCollapsedLandscape()
                ? R.string.tracking_off_compact
                : R.string.tracking_off);
        }
    }

    /**
     * Precedence: service down or neither transport up gives disconnected, then authenticating,
     * then both transports up gives connected, else connecting. For example, UDP up, TCP down and
     * not authenticating gives connecting.
     */
    private void updateConsoleConnectionChip(MainScreenState state) {
        if (!state.isServiceOperational() || (!state.effectiveUdpConnected() && !state.effectiveTcpConnected())) {
            connectionChip.setBackgroundResource(R.drawable.bg_status_chip_offline);
            connectionChip.setText(R.string.disconnected);
        } else if (state.isAuthenticating()) {
            connectionChip.setBackgroundResource(R.drawable.bg_status_chip_neutral);
            connectionChip.setText(R.string.authenticating);
        } else if (state.effectiveUdpConnected() && state.effectiveTcpConnected()) {
            connectionChip.setBackgroundResource(R.drawable.bg_status_chip_online);
            connectionChip.setText(R.string.connected);
        } else {
            connectionChip.setBackgroundResource(R.drawable.bg_status_chip_neutral);
            connectionChip.setText(R.string.connecting);
        }
    }

    private void updateTransportStatusChips(MainScreenState state) {
        updateTransportChip(udpChip, R.string.udp_label, state.effectiveUdpConnected());
        updateTransportChip(tcpChip, R.string.tcp_label, state.effectiveTcpConnected());
    }

    /**
     * Text is built as status_format from the label and the on or off word. Text direction is
     * forced left-to-right so that order holds in right-to-left locales, and the text colour is
     * reset each time.
     */
    private void updateTransportChip(TextView chip, int labelResId, boolean isConnected) {
        String label = context.getString(labelResId);
        String state = context.getString(isConnected ? R.string.status_on : R.string.status_off);
        chip.setBackgroundResource(isConnected ? R.drawable.bg_status_chip_online : R.drawable.bg_status_chip_offline);
        chip.setTextColor(ContextCompat.getColor(context, R.color.status_text));
        chip.setTextDirection(View.TEXT_DIRECTION_LTR);
        chip.setText(context.getString(R.string.status_format, label, state));
    }

    /**
     * The text follows isBluetoothConnected, but visibility and background follow
     * shouldShowBluetoothChip, so a visible chip always has the online background.
     */
    private void updateBluetoothChip(MainScreenState state) {
        boolean bluetoothConnected = state.isBluetoothConnected();
        String status = context.getString(bluetoothConnected ? R.string.status_on : R.string.status_off);
        bluetoothChip.setTextDirection(View.TEXT_DIRECTION_LTR);
        bluetoothChip.setText(context.getString(
            R.string.status_format,
            context.getString(R.string.bluetooth_label),
            status
        ));
        if (state.shouldShowBluetoothChip()) {
            bluetoothChip.setBackgroundResource(R.drawable.bg_status_chip_online);
            bluetoothChip.setVisibility(View.VISIBLE);
        } else {
            bluetoothChip.setBackgroundResource(R.drawable.bg_status_chip_offline);
            bluetoothChip.setVisibility(View.GONE);
        }
    }

    /**
     * Hidden while blocked even if a speaker is active; the name is cleared so an old name is not
     * left behind.
     */
    private void updateSpeaker(MainScreenState state) {
        if (!state.shouldShowActiveSpeaker() || state.shouldShowBlockedBanner()) {
            speakerCard.setVisibility(View.GONE);
            speakerName.setText("");
            return;
        }
        speakerCard.setVisibility(View.VISIBLE);
        speakerName.setText(state.getSpeakerName());
    }

    /**
     * Labels are reset on every render. Blocked or service down disables all three buttons and
     * greys all backgrounds, then returns early. Otherwise the enabled flags come straight from
     * the state, and the PTT and dispatch backgrounds are picked separately by precedence: video
     * session, talking on PTT, talking on dispatch, active speaker, authenticating or no media
     * path, then idle.
     */
    private void updateTalkButtons(MainScreenState state) {
        pttButton.setText(R.string.PTT);
        dispatchButton.setText(R.string.dispatch);

        if (state.shouldShowBlockedBanner() || !state.isServiceOperational()) {
            pttButton.setEnabled(false);
            dispatchButton.setEnabled(false);
            sosButton.setEnabled(false);
            pttButton.setBackgroundResource(R.drawable.bg_ptt_disabled);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_disabled);
            sosButton.setBackgroundResource(R.drawable.bg_sos_disabled);
            return;
        }

        pttButton.setEnabled(state.shouldEnablePttButton());
        dispatchButton.setEnabled(state.shouldEnableDispatchButton());
        sosButton.setEnabled(state.shouldEnableSosButton());
        // The SOS background follows only its own enabled flag, not the talk precedence below.
        sosButton.setBackgroundResource(state.shouldEnableSosButton()
            ? R.drawable.bg_sos_idle
            : R.drawable.bg_sos_disabled);

        if (state.isVideoSessionActive()) {
            pttButton.setBackgroundResource(R.drawable.bg_ptt_disabled);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_disabled);
        } else if (state.isTalkingPtt()) {
            pttButton.setBackgroundResource(R.drawable.bg_ptt_pressed);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_disabled);
        } else if (state.isTalkingDispatch()) {
            pttButton.setBackgroundResource(R.drawable.bg_ptt_disabled);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_pressed);
        } else if (state.shouldShowActiveSpeaker()) {
            pttButton.setBackgroundResource(R.drawable.bg_ptt_disabled);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_disabled);
        } else if (state.isAuthenticating() || !state.hasMediaPathReady()) {
            pttButton.setBackgroundResource(R.drawable.bg_ptt_disabled);
            applyDispatchButtonVisual(R.drawable.bg_dispatch_disabled);
        } else {
            // In the idle case, dispatch-only mode greys PTT and a busy dispatch greys the
            // dispatch button.
            pttButton.setBackgroundResource(state.isDispatchOnlyMode()
                ? R.drawable.bg_ptt_disabled
                : R.drawable.bg_ptt_idle);
            applyDispatchButtonVisual(state.isDispatchBusy()
                ? R.drawable.bg_dispatch_disabled
                : R.drawable.bg_dispatch_idle);
        }
    }

    /**
     * Sets the background, then the matching text colour, and the icon tint only when the button
     * is a MaterialButton.
     */
    private void applyDispatchButtonVisual(int backgroundResId) {
        dispatchButton.setBackgroundResource(backgroundResId);
        int color = ContextCompat.getColor(context, dispatchColorForBackground(backgroundResId));
        dispatchButton.setTextColor(color);
        if (dispatchButton instanceof MaterialButton) {
            ((MaterialButton) dispatchButton).setIconTint(ColorStateList.valueOf(color));
        }
    }

    /**
     * The pressed background maps to the pressed colour and the disabled background to the
     * disabled colour; any other id, idle included, gets the idle colour.
     */
    private int dispatchColorForBackground(int backgroundResId) {
        if (backgroundResId == R.drawable.bg_dispatch_pressed) {
            return R.color.dispatch_pressed;
        }
        if (backgroundResId == R.drawable.bg_dispatch_disabled) {
            return R.color.dispatch_disabled;
        }
        return R.color.dispatch_idle;
    }
}
