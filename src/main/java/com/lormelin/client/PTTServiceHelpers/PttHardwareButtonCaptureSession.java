/*
 * Captures one hardware button as a profile from a press followed by a release with the same
 * signature. Each event passed to record advances a small state machine. pendingPress holds the
 * press that is waiting for its release, and completedProfile holds the finished result. After
 * completion, every further event is ignored until reset clears both fields.
 */
package com.lormelin.client.PTTServiceHelpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PttHardwareButtonCaptureSession {
    public enum Status {
        WAITING_FOR_PRESS,
        WAITING_FOR_RELEASE,
        COMPLETED,
        REJECTED_UNSUPPORTED,
        IGNORED
    }

    /**
     * A profile is present only with COMPLETED, and with IGNORED once a capture has finished.
     */
    public static final class Result {
        private final Status status;

        private final PttHardwareButtonProfile profile;

        private Result(@NonNull Status status, @Nullable PttHardwareButtonProfile profile) {
            this.status = status;
            this.profile = profile;
        }

        @NonNull
        public Status getStatus() {
            return status;
        }

        @Nullable
        public PttHardwareButtonProfile getProfile() {
            return profile;
        }
    }

    @Nullable
    private PttHardwareButtonProfile.CapturedEvent pendingPress;

    private PttHardwareButtonProfile completedProfile;

    @NonNull
    public Result record(@Nullable PttHardwareButtonProfile.CapturedEvent event) {
        // A null event, or any event after completion, returns IGNORED with the existing profile,
        // which is still null before completion.
        if (event == null || completedProfile != null) {
            return new Result(Status.IGNORED, completedProfile);
        }
        // An unsupported event discards any pending press, so the user has to press again from the
        // start.
        if (!event.isAssignableProfileCandidate()) {
            pendingPress = null;
            return new Result(Status.REJECTED_UNSUPPORTED, null);
        }
        if (pendingPress == null) {
            // A release with no recorded press is dropped, and the session keeps waiting for a
            // press.
            if (event.getState() == PttHardwareButtonProfile.ButtonState.UP) {
                return new Result(Status.WAITING_FOR_PRESS, null);
            }
            pendingPress = event;
            return new Result(Status.WAITING_FOR_RELEASE, null);
        }
        // Events from a different button while one is held leave the pending press untouched.
        if (!pendingPress.hasSameSignature(event)) {
            return new Result(Status.WAITING_FOR_RELEASE, null);
        }
        // A repeated press of the same button, such as key repeat, keeps the session waiting for
        // the release.
        if (event.getState() == PttHardwareButtonProfile.ButtonState.DOWN) {
            return new Result(Status.WAITING_FOR_RELEASE, null);
        }
        PttHardwareButtonProfile profile = pendingPress.toProfileWithRelease(event);
        // When no profile can be built from this release, the pending press is kept, so a later
        // matching release can still complete the capture.
        if (profile == null) {
            return new Result(Status.WAITING_FOR_RELEASE, null);
        }
        completedProfile = profile;
        return new Result(Status.COMPLETED, completedProfile);
    }

    /**
     * Must be called before capturing another button, since a completed session ignores every new
     * event.
     */
    public void reset() {
        pendingPress = null;
        completedProfile = null;
    }
}
