/*
 * Holds the state of one group prompt (join, manual join or leave) and drives a once-per-second
 * countdown tick while a join prompt's unlock time is still ahead. showPrompt stores normalized
 * values and notifies the listener, and hidePrompt restores the defaults, cancels any pending tick
 * and notifies. The host pushes the rendered header text through updateRenderedGroupHeader.
 * syncHeaderRefreshTicker arms the self-rescheduling refresh runnable, which hands that text back
 * on each tick. teardown only cancels the pending tick.
 */
package com.lormelin.client;

final class GeoPromptSessionState {

    private static final long REFRESH_DELAY_MS = 1000L;

    interface Listener {
        String formatGroupName(int groupId);

        void onPromptUiStateChanged();

        void onPromptCountdownTick(String groupHeaderText);
    }

    interface Scheduler {
        void postDelayed(Runnable runnable, long delayMs);

        void removeCallbacks(Runnable runnable);
    }

    private final AppClock clock;
    private final Scheduler scheduler;
    private final Listener listener;
    /**
     * -1 means no prompt; every check treats any value of zero or below as no prompt.
     */
    private int promptGroupId = -1;
    private int promptMainGroupId = -1;
    private String promptGroupName = "";
    private String promptMainGroupName = "";
    private String promptMode = "JOIN";
    private long promptJoinUnlockAtMs = 0L;
    private String currentGroupHeaderText = "";
    /**
     * Reposts itself every second while a join prompt stays active; when the countdown reaches
     * zero it still delivers one last tick and then stops reposting, and a hidden or LEAVE prompt
     * gets no tick at all.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isJoinPromptActive()) {
                return;
            }

            listener.onPromptCountdownTick(currentGroupHeaderText);
            if (getJoinPromptCountdownSecondsRemaining() > 0) {
                scheduler.postDelayed(this, REFRESH_DELAY_MS);
            }
        }
    };

    GeoPromptSessionState(AppClock clock, Scheduler scheduler, Listener listener) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    void updateRenderedGroupHeader(String groupHeaderText) {
        currentGroupHeaderText = groupHeaderText;
    }

    void showPrompt(
        int groupId,
        String groupName,
        String rawPromptMode,
        int mainGroupId,
        String mainGroupName,
        long joinUnlockAtMs
    ) {
        // A non-positive id is ignored: the current prompt stays as it is and the listener is not
        // notified.
        if (groupId <= 0) {
            return;
        }

        promptGroupId = groupId;
        promptMainGroupId = mainGroupId > 0 ? mainGroupId : -1;
        // A negative unlock time is clamped to 0, which the countdown reads as already unlocked.
        promptJoinUnlockAtMs = Math.max(0L, joinUnlockAtMs);
        promptMode = normalizePromptMode(rawPromptMode);
        promptGroupName = normalizeGroupName(groupId, groupName);
        // With no valid main group the main name is left empty rather than formatted.
        promptMainGroupName = promptMainGroupId > 0 ? normalizeGroupName(promptMainGroupId, mainGroupName) : "";
        listener.onPromptUiStateChanged();
    }

    void hidePrompt() {
        promptGroupId = -1;
        promptMainGroupId = -1;
        promptGroupName = "";
        promptMainGroupName = "";
        promptMode = "JOIN";
        promptJoinUnlockAtMs = 0L;
        scheduler.removeCallbacks(refreshRunnable);
        listener.onPromptUiStateChanged();
    }

    void teardown() {
        scheduler.removeCallbacks(refreshRunnable);
    }

    boolean isJoinPromptActive() {
        return promptGroupId > 0 && ("JOIN".equals(promptMode) || "MANUAL_JOIN".equals(promptMode));
    }

    int getPromptGroupId() {
        return promptGroupId;
    }

    /**
     * The stored name is normally already non-blank after showPrompt, so the formatter fallback
     * mostly matters before any prompt was shown.
     */
    String getManualJoinTargetName() {
        if (!promptGroupName.trim().isEmpty()) {
            return promptGroupName.trim();
        }
        if (promptGroupId > 0) {
            return listener.formatGroupName(promptGroupId);
        }
        return "";
    }

    int getJoinPromptCountdownSecondsRemaining() {
        if (!isJoinPromptActive()) {
            return 0;
        }

        // LEAVE and hidden prompts report 0. Example: 1500 ms left gives (1500+999)/1000 = 2, and
        // 1 ms left gives 1.
        long nowMs = clock.now();
        if (promptJoinUnlockAtMs <= nowMs) {
            return 0;
        }

        // Round the remaining time up to whole seconds.
        return (int) Math.max(1L, (promptJoinUnlockAtMs - nowMs + 999L) / 1000L);
    }

    void syncHeaderRefreshTicker(boolean shouldRefresh) {
        // Cancelling first keeps at most one tick queued when this is called repeatedly.
        scheduler.removeCallbacks(refreshRunnable);
        if (shouldRefresh && getJoinPromptCountdownSecondsRemaining() > 0) {
            scheduler.postDelayed(refreshRunnable, REFRESH_DELAY_MS);
        }
    }

    /**
     * Any other value, including null, becomes JOIN.
     */
    private String normalizePromptMode(String rawPromptMode) {
        if ("LEAVE".equals(rawPromptMode)) {
            return "LEAVE";
        }
        if ("MANUAL_JOIN".equals(rawPromptMode)) {
            return "MANUAL_JOIN";
        }
        return "JOIN";
    }

    private String normalizeGroupName(int groupId, String groupName) {
        String normalizedName = groupName == null ? "" : groupName.trim();
        // A null or blank name falls back to the listener's formatted name for the id.
        return !normalizedName.isEmpty() ? normalizedName : listener.formatGroupName(groupId);
    }
}
