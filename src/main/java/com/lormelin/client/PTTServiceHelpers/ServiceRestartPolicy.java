package com.lormelin.client.PTTServiceHelpers;

/**
 * Decides whether service destroy should request a restart.
 */
public final class ServiceRestartPolicy {

    private ServiceRestartPolicy() {
    }

    /**
     * A restart is requested only with a valid session and no newer instance, which avoids two
     * running services.
     */
    public static boolean shouldRequestRestart(boolean hasValidSessionForRestart, boolean hasNewerInstance) {
        return hasValidSessionForRestart && !hasNewerInstance;
    }
}
