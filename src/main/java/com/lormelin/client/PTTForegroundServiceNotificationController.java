/*
 * Keeps the service in the foreground with a silent, minimum-priority notification, and restarts
 * the foreground state with type flags for location plus optional microphone and camera. Each
 * public entry point builds the notification, which on Android O and later first makes sure the
 * silent channel exists. It then calls startForeground with one fixed id, so repeated calls
 * replace the same notification and change only the service type. The elevation methods report
 * failure as false instead of throwing, and the base-type method only logs.
 */
package com.lormelin.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

final class PTTForegroundServiceNotificationController implements ForegroundServiceNotificationController {
    /**
     * Shared by every startForeground call and by cancel, so all of them act on one notification.
     */
    static final int NOTIFICATION_ID = 11321;
    static final String NOTIFICATION_CHANNEL_ID = "OLEM_FOREGROUND_CHANNEL_SILENT";
    /**
     * A channel under this id is deleted each time the notification is built.
     */
    static final String LEGACY_NOTIFICATION_CHANNEL_ID = "OLEM_FOREGROUND_CHANNEL";

    private final PTT_Service service;

    PTTForegroundServiceNotificationController(PTT_Service service) {
        this.service = service;
    }

    @Override
    public boolean elevateForegroundForMicrophone() {
        try {
            startForegroundCompat(buildForegroundNotification(), true, false);
            return true;
        } catch (SecurityException se) {
            Log.e(service.TAG, "Unable to elevate foreground service to microphone type", se);
            return false;
        } catch (Exception e) {
            Log.e(service.TAG, "Unable to elevate foreground service", e);
            return false;
        }
    }

    @Override
    public boolean elevateForegroundForCameraMicrophone() {
        try {
            startForegroundCompat(buildForegroundNotification(), true, true);
            return true;
        } catch (SecurityException se) {
            Log.e(service.TAG, "Unable to elevate foreground service to camera and microphone type", se);
            return false;
        } catch (Exception e) {
            Log.e(service.TAG, "Unable to elevate foreground service for video", e);
            return false;
        }
    }

    @Override
    public void ensureBaseForegroundType() {
        try {
            startForegroundCompat(buildForegroundNotification(), false, false);
        } catch (Exception e) {
            Log.w(service.TAG, "Failed to enforce base foreground type", e);
        }
    }

    @Override
    public void removeForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification buildForegroundNotification() {
        // The tap intent opens MainActivity and is immutable with request code 0. The channel is
        // ensured after the notification is built, but before startForeground posts it.
        Intent notifIntent = new Intent(service, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(service, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.stat_notification)
                .setContentTitle(service.getString(R.string.FleetControlActive))
                .setContentIntent(pendingIntent)
                .setDefaults(0)
                .setSound(null)
                .setVibrate(new long[]{0L})
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) service.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureSilentForegroundNotificationChannel(notificationManager);
        }
        return notification;
    }

    /**
     * Deletes the legacy channel, then keeps the current channel only if it has no sound, no
     * vibration and importance no higher than MIN. Example: an existing channel at default
     * importance is deleted and recreated at MIN.
     */
    private void ensureSilentForegroundNotificationChannel(NotificationManager notificationManager) {
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        try {
            NotificationChannel legacyChannel = notificationManager.getNotificationChannel(LEGACY_NOTIFICATION_CHANNEL_ID);
            if (legacyChannel != null) {
                notificationManager.deleteNotificationChannel(LEGACY_NOTIFICATION_CHANNEL_ID);
            }
        } catch (Exception e) {
            Log.w(service.TAG, "Failed deleting legacy foreground notification channel", e);
        }

        // Channel settings are immutable once created, so a non-silent channel is rebuilt
        NotificationChannel existing = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        boolean needsRecreate = existing == null
                || existing.getSound() != null
                || existing.shouldVibrate()
                || existing.getImportance() > NotificationManager.IMPORTANCE_MIN;

        // A failed delete is only logged, and creation is still attempted below.
        if (needsRecreate && existing != null) {
            try {
                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
            } catch (Exception e) {
                Log.w(service.TAG, "Failed deleting foreground notification channel for silent reset", e);
            }
        }

        if (!needsRecreate && existing != null) {
            return;
        }

        NotificationChannel silentChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                service.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_MIN);
        // Vibration is disabled and given an all-zero pattern, and the sound is null, so the
        // recreate check above finds nothing to fix next time.
        silentChannel.enableVibration(false);
        silentChannel.setVibrationPattern(new long[]{0L});
        silentChannel.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        silentChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(silentChannel);
    }

    /**
     * On Android Q and later the type always includes location, with microphone and camera bits
     * OR-ed in as requested. Earlier versions take no type argument.
     */
    private void startForegroundCompat(Notification notification, boolean includeMicrophoneType,
                                       boolean includeCameraType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            if (includeMicrophoneType) {
                foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (includeCameraType) {
                foregroundServiceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            service.startForeground(NOTIFICATION_ID, notification, foregroundServiceType);
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }
}
