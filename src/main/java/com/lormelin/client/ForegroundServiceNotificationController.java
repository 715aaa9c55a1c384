/*
 * Defines the operations for setting, elevating and removing a foreground-service notification.
 */
package com.lormelin.client;

interface ForegroundServiceNotificationController {
    void ensureBaseForegroundType();

    boolean elevateForegroundForMicrophone();

    boolean elevateForegroundForCameraMicrophone();

    void removeForegroundNotification();
}
