/*
 * A broadcast receiver that, after a boot, a locked boot or a replacement of this app's package,
 * tries to bring up StartupActivity. Below Android Q it launches the activity directly. From Q on
 * it launches directly only when overlay permission is granted. Otherwise it posts a high-priority
 * notification whose tap and full-screen intents both open the same activity, creating or
 * recreating the notification channel first. If posting throws SecurityException, it falls back to
 * a direct launch.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lormelin.client.R;
import com.lormelin.client.StartupActivity;
import com.lormelin.client.Utilities;

public class PTT_ServiceRunOnStartup extends BroadcastReceiver {
    private static final String TAG = "OLEM_STARTUP";
    static final String STARTUP_NOTIFICATION_CHANNEL_ID = "OLEM_STARTUP_CHANNEL";
    /**
     * Serves both as the notification id and as the PendingIntent request code.
     */
    static final int STARTUP_NOTIFICATION_ID = 12001;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null) {
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            openAppAfterStartup(context);
        }
    }

    private void openAppAfterStartup(Context context) {
        // Android Q and later restrict activity starts from the background, which is why only
        // older versions launch unconditionally.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            startStartupActivity(context);
            return;
        }

        // The Q check above has already returned for older versions, so here the outcome depends
        // only on overlay permission, which exempts an app from the background-start restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.canDrawOverlays(context)) {
            startStartupActivity(context);
            return;
        }

        showStartupNotification(context);
    }

    private void startStartupActivity(Context context) {
        Intent mainIntent = buildStartupIntent(context);
        context.startActivity(mainIntent);
    }

    private void showStartupNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureStartupNotificationChannel(context, notificationManager);
        }

        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code
        // instead of creating another; FLAG_IMMUTABLE is required from Android S.
        PendingIntent startupPendingIntent = PendingIntent.getActivity(
                context,
                STARTUP_NOTIFICATION_ID,
                buildStartupIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STARTUP_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.stat_notification)
                .setContentTitle(context.getString(R.string.startup_notification_title))
                .setContentText(context.getString(R.string.startup_notification_message))
                .setContentIntent(startupPendingIntent)
                .setFullScreenIntent(startupPendingIntent, true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(Utilities.getStartupNotificationSoundUri(context))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        try {
            // Any SecurityException while posting leads to a direct launch attempt instead.
            NotificationManagerCompat.from(context).notify(STARTUP_NOTIFICATION_ID, builder.build());
        } catch (SecurityException securityException) {
            Log.w(TAG, "Unable to post startup notification; attempting direct startup launch", securityException);
            startStartupActivity(context);
        }
    }

    private Intent buildStartupIntent(Context context) {
        Intent mainIntent = new Intent(context, StartupActivity.class);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP brings
        // back an existing StartupActivity rather than stacking another.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainIntent;
    }

    private void ensureStartupNotificationChannel(Context context, NotificationManager notificationManager) {
        // The version check is repeated so the method holds up on its own when called from
        // elsewhere.
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel existingChannel = notificationManager.getNotificationChannel(STARTUP_NOTIFICATION_CHANNEL_ID);
        // The app can't change a channel's importance or sound after creation, so a channel whose
        // importance is below high or whose sound differs is deleted and created again.
        boolean changed = existingChannel == null
                || existingChannel.getImportance() < NotificationManager.IMPORTANCE_HIGH
                || !Utilities.getStartupNotificationSoundUri(context).equals(existingChannel.getSound());
        if (!changed) {
            return;
        }

        if (existingChannel != null) {
            notificationManager.deleteNotificationChannel(STARTUP_NOTIFICATION_CHANNEL_ID);
        }

        NotificationChannel channel = new NotificationChannel(
                STARTUP_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.startup_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setSound(
                Utilities.getStartupNotificationSoundUri(context),
                Utilities.getNotificationSoundAudioAttributes()
        );
        // The badge is turned off for this channel.
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
    }

}
