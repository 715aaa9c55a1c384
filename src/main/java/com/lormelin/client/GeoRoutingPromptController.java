/*
 * Tracks a single geofence routing prompt (join, manual join, or leave a group) and shows it
 * either as an in-app local broadcast or, when the app is in the background, as a system
 * notification with action buttons. showPrompt normalizes the request and stores it in four
 * fields, and presentGeoPromptForCurrentAppState renders that state in whichever form fits the
 * app's current visibility. syncPromptPresentationAfterAppVisibilityChange re-renders the state
 * after a foreground or background switch. Notification buttons carry the prompt's extras in
 * PendingIntents aimed at PTT_Service; handleServiceActionIntent recognizes those actions and
 * calls back into the Host to join, leave or decline. clearPrompt resets the state and hides both
 * forms.
 */
package com.lormelin.client;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.model.serviceSettings;

final class GeoRoutingPromptController {
    private static final String TAG = "GeoPromptController";

    private static final String GEO_PROMPT_NOTIFICATION_CHANNEL_ID = "OLEM_GEO_PROMPT_CHANNEL";
    private static final int GEO_PROMPT_NOTIFICATION_ID = 11322;
    private static final int GEO_PROMPT_PRIMARY_REQUEST_CODE = 4001;
    private static final int GEO_PROMPT_DECLINE_REQUEST_CODE = 4002;
    private static final int GEO_PROMPT_OPEN_REQUEST_CODE = 4003;

    static final String ACTION_GEO_PROMPT_PRIMARY = "com.lormelin.client.action.GEO_PROMPT_PRIMARY";
    static final String ACTION_GEO_PROMPT_DECLINE = "com.lormelin.client.action.GEO_PROMPT_DECLINE";

    /**
     * Callbacks the controller needs from its owner: settings lookup, app visibility, the current
     * channel, and the final join, leave and decline decisions.
     */
    interface Host {
        serviceSettings getServiceSettings();
        boolean isAppInBackground();
        void updateFloatingWidgetVisibility();

        /**
         * Compared with the target group so that no JOIN prompt is raised for the channel that is
         * already active.
         */
        int getActiveChannelId();

        /**
         * Returns the epoch time at which a manual join becomes allowed; showPrompt keeps it only
         * if it is later than nowMs.
         */
        long resolveManualJoinUnlockAtMs(int groupId, long nowMs);

        void onGeoPromptJoinRequested(int groupId);

        void onGeoPromptLeaveMainRequested(int groupId, int restoreChannelId);

        void onGeoPromptDeclineRequested(int groupId);
    }

    private final Context context;
    private final LocalBroadcastManager localBroadcastManager;
    private final Host host;
    private final AppClock clock;
    /**
     * -1 means no active prompt; every reader treats any value of 0 or less as "none".
     */
    private int activeGeoPromptGroupId = -1;
    private int activeGeoPromptMainGroupId = -1;
    /**
     * Always one of "JOIN", "MANUAL_JOIN" or "LEAVE" after showPrompt normalizes it; clearPrompt
     * resets it to "JOIN".
     */
    private String activeGeoPromptMode = "JOIN";
    /**
     * 0 means the join is not locked; otherwise an epoch millisecond time in the future at the
     * moment it was stored.
     */
    private long activeGeoPromptJoinUnlockAtMs = 0L;

    /**
     * Uses the system clock; the other constructor accepts any AppClock, which every time
     * comparison in this class goes through.
     */
    GeoRoutingPromptController(Context context, LocalBroadcastManager localBroadcastManager, Host host) {
        this(context, localBroadcastManager, host, SystemAppClock.INSTANCE);
    }

    GeoRoutingPromptController(
            Context context,
            LocalBroadcastManager localBroadcastManager,
            Host host,
            AppClock clock) {
        this.context = context;
        this.localBroadcastManager = localBroadcastManager;
        this.host = host;
        this.clock = clock;
    }

    int getActiveGroupId() {
        return activeGeoPromptGroupId;
    }

    int getActiveMainGroupId() {
        return activeGeoPromptMainGroupId;
    }

    String getActiveMode() {
        return activeGeoPromptMode;
    }

    long getActiveJoinUnlockAtMs() {
        return activeGeoPromptJoinUnlockAtMs;
    }

    /**
     * With no active prompt, both the notification and the in-app prompt are hidden so neither
     * lingers; otherwise the prompt is re-rendered and its form is chosen again from the current
     * background state.
     */
    void syncPromptPresentationAfterAppVisibilityChange() {
        if (activeGeoPromptGroupId <= 0) {
            cancelGeoPromptNotification();
            localBroadcastManager.sendBroadcast(new Intent("olem.geofence.prompt.hide"));
            return;
        }

        presentGeoPromptForCurrentAppState();
    }

    /**
     * Returns true only for the two prompt actions, so the caller can handle any other action
     * itself; a null intent or a blank action returns false.
     */
    boolean handleServiceActionIntent(Intent intent) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (action == null || action.trim().isEmpty()) {
            return false;
        }
        if (ACTION_GEO_PROMPT_PRIMARY.equals(action)) {
            handleGeoPromptPrimaryAction(intent);
            return true;
        }
        if (ACTION_GEO_PROMPT_DECLINE.equals(action)) {
            handleGeoPromptDeclineAction(intent);
            return true;
        }
        return false;
    }

    /**
     * The notification is cancelled every time. The reset and the hide broadcast happen only when
     * some field differs from its cleared value, so repeated calls send no extra broadcasts.
     */
    void clearPrompt() {
        cancelGeoPromptNotification();
        boolean changed = activeGeoPromptGroupId > 0
                || activeGeoPromptMainGroupId > 0
                || !"JOIN".equals(activeGeoPromptMode)
                || activeGeoPromptJoinUnlockAtMs > 0L;
        if (!changed) {
            return;
        }

        activeGeoPromptGroupId = -1;
        activeGeoPromptMainGroupId = -1;
        activeGeoPromptMode = "JOIN";
        activeGeoPromptJoinUnlockAtMs = 0L;
        localBroadcastManager.sendBroadcast(new Intent("olem.geofence.prompt.hide"));
    }

    void showPrompt(int targetGroupId, String promptMode, int mainGroupId, long explicitJoinUnlockAtMs) {
        if (targetGroupId <= 0) {
            return;
        }

        // A null or unknown mode falls back to "JOIN".
        String normalizedPromptMode = "LEAVE".equals(promptMode)
                ? "LEAVE"
                : "MANUAL_JOIN".equals(promptMode)
                ? "MANUAL_JOIN"
                : "JOIN";
        // Any main group id of 0 or less becomes -1, the same "none" value clearPrompt uses.
        int normalizedMainGroupId = mainGroupId > 0 ? mainGroupId : -1;
        // A leave prompt needs a main group to return to
        if ("LEAVE".equals(normalizedPromptMode)
                && normalizedMainGroupId <= 0) {
            return;
        }

        serviceSettings settingsSnapshot = host.getServiceSettings();
        // A JOIN prompt for the channel that is already active is dropped. The check runs only
        // when a settings snapshot is available.
        if ("JOIN".equals(normalizedPromptMode)
                && settingsSnapshot != null
                && targetGroupId == host.getActiveChannelId()) {
            return;
        }

        // Only MANUAL_JOIN takes its lock time from the host, only JOIN uses the caller's explicit
        // time, and LEAVE is never locked. Times that are not in the future become 0. Example:
        // with now=10000, explicit=12500 gives 12500 and explicit=9000 gives 0.
        long nowMs = clock.now();
        long joinUnlockAtMs = 0L;
        if ("MANUAL_JOIN".equals(normalizedPromptMode)) {
            long manualJoinUnlockAtMs = host.resolveManualJoinUnlockAtMs(targetGroupId, nowMs);
            if (manualJoinUnlockAtMs > nowMs) {
                joinUnlockAtMs = manualJoinUnlockAtMs;
            }
        } else if ("JOIN".equals(normalizedPromptMode)
                && explicitJoinUnlockAtMs > nowMs) {
            joinUnlockAtMs = explicitJoinUnlockAtMs;
        }

        // An identical prompt is not presented again, which avoids re-posting the notification or
        // re-sending the show broadcast.
        if (activeGeoPromptGroupId == targetGroupId
                && activeGeoPromptMainGroupId == normalizedMainGroupId
                && normalizedPromptMode.equals(activeGeoPromptMode)
                && activeGeoPromptJoinUnlockAtMs == joinUnlockAtMs) {
            return;
        }

        activeGeoPromptGroupId = targetGroupId;
        activeGeoPromptMainGroupId = normalizedMainGroupId;
        activeGeoPromptMode = normalizedPromptMode;
        activeGeoPromptJoinUnlockAtMs = joinUnlockAtMs;
        presentGeoPromptForCurrentAppState();
    }

    private void presentGeoPromptForCurrentAppState() {
        if (activeGeoPromptGroupId <= 0) {
            return;
        }

        String groupName = resolveGeoGroupName(activeGeoPromptGroupId);
        String mainGroupName = resolveGeoGroupName(activeGeoPromptMainGroupId);
        // In the background the prompt is a notification; in the foreground it is an in-app broadcast
        if (host.isAppInBackground()) {
            // In the background, the in-app prompt is hidden after the notification is posted, so
            // only one form is visible.
            host.updateFloatingWidgetVisibility();
            showGeoPromptNotification(
                    activeGeoPromptGroupId,
                    groupName,
                    activeGeoPromptMode,
                    activeGeoPromptMainGroupId,
                    mainGroupName,
                    activeGeoPromptJoinUnlockAtMs
            );
            localBroadcastManager.sendBroadcast(new Intent("olem.geofence.prompt.hide"));
            return;
        }

        // In the foreground, the notification is removed first; the broadcast extras use the same
        // keys that the action handlers read.
        cancelGeoPromptNotification();
        Intent promptIntent = new Intent("olem.geofence.prompt.show");
        promptIntent.putExtra("olem.geofence.prompt.group.id", activeGeoPromptGroupId);
        promptIntent.putExtra("olem.geofence.prompt.group.name", groupName);
        promptIntent.putExtra("olem.geofence.prompt.mode", activeGeoPromptMode);
        promptIntent.putExtra("olem.geofence.prompt.main.group.id", activeGeoPromptMainGroupId);
        promptIntent.putExtra("olem.geofence.prompt.main.group.name", mainGroupName);
        promptIntent.putExtra(
                "olem.geofence.prompt.join.unlock_at_ms",
                activeGeoPromptJoinUnlockAtMs);
        localBroadcastManager.sendBroadcast(promptIntent);
    }

    /**
     * Resolution order is the settings' group name as returned, then the group object's trimmed
     * name, then the formatted "group N" string. Ids of 0 or less give "", which makes the message
     * and label builders choose their default wording.
     */
    private String resolveGeoGroupName(int zoneId) {
        if (zoneId <= 0) {
            return "";
        }

        serviceSettings settings = host.getServiceSettings();
        String resolvedName = settings != null ? settings.getGeoRoutingGroupName(zoneId) : "";
        if (resolvedName != null && !resolvedName.trim().isEmpty()) {
            return resolvedName;
        }

        serviceSettings.GeoRoutingGroup group = settings != null ? settings.getGeoRoutingGroup(zoneId) : null;
        if (group != null && group.getName() != null && !group.getName().trim().isEmpty()) {
            return group.getName().trim();
        }

        return context.getString(R.string.group_format, Integer.toString(zoneId));
    }

    private void handleGeoPromptPrimaryAction(Intent intent) {
        // Missing extras fall back to the stored prompt state. The mode has no fallback, so a null
        // mode is treated as a join.
        int targetGroupId = intent.getIntExtra("olem.geofence.prompt.group.id", activeGeoPromptGroupId);
        int mainGroupId = intent.getIntExtra(
                "olem.geofence.prompt.main.group.id",
                activeGeoPromptMainGroupId);
        String promptMode = intent.getStringExtra("olem.geofence.prompt.mode");
        long joinUnlockAtMs = intent.getLongExtra(
                "olem.geofence.prompt.join.unlock_at_ms",
                activeGeoPromptJoinUnlockAtMs);

        // Join is still locked: re-show the prompt instead of joining
        if (!"LEAVE".equals(promptMode)
                && joinUnlockAtMs > clock.now()) {
            // showPrompt stores the lock again; if nothing changed, it returns early without
            // presenting anything.
            showPrompt(targetGroupId, promptMode != null
                    ? promptMode
                    : "JOIN", mainGroupId, joinUnlockAtMs);
            return;
        }

        // The notification is removed before the host acts. A leave passes mainGroupId as the
        // channel to restore.
        cancelGeoPromptNotification();
        if ("LEAVE".equals(promptMode)) {
            host.onGeoPromptLeaveMainRequested(targetGroupId, mainGroupId);
        } else {
            host.onGeoPromptJoinRequested(targetGroupId);
        }
    }

    /**
     * Only the notification is removed here; the stored prompt state stays until the host or
     * another call clears it.
     */
    private void handleGeoPromptDeclineAction(Intent intent) {
        int targetGroupId = intent.getIntExtra("olem.geofence.prompt.group.id", activeGeoPromptGroupId);
        cancelGeoPromptNotification();
        host.onGeoPromptDeclineRequested(targetGroupId);
    }

    private void showGeoPromptNotification(
            int zoneId,
            String zoneName,
            String promptMode,
            int mainGroupId,
            String mainGroupName,
            long joinUnlockAtMs) {
        // When the zone is invalid or notifications are not allowed, any earlier prompt
        // notification is cancelled so that no stale one remains.
        if (zoneId <= 0 || !canPostGeoPromptNotifications()) {
            cancelGeoPromptNotification();
            return;
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        ensureGeoPromptNotificationChannel(notificationManager);
        String title = resolveGeoPromptNotificationTitle(promptMode);
        String message = resolveGeoPromptNotificationMessage(
                promptMode,
                zoneName,
                mainGroupName,
                joinUnlockAtMs);

        // Tapping the notification body opens MainActivity, reusing an existing instance through
        // CLEAR_TOP and SINGLE_TOP.
        PendingIntent contentIntent = createGeoPromptOpenAppIntent();

        // Defaults are disabled and the sound and vibration are set explicitly. Because the
        // notification ID is fixed, setOnlyAlertOnce makes later updates to a posted prompt
        // silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, GEO_PROMPT_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.stat_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setDefaults(0)
                .setSound(Utilities.getChannelChangeNotificationSoundUri(context))
                .setVibrate(new long[]{0L})
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        // While a join is still locked, the primary button is left out, so the notification shows
        // only the countdown message and Decline.
        boolean joinActionEnabled = "LEAVE".equals(promptMode)
                || joinUnlockAtMs <= clock.now();
        if (joinActionEnabled) {
            builder.addAction(
                    R.mipmap.stat_notification,
                    resolveGeoPromptPrimaryActionLabel(promptMode, zoneName, joinUnlockAtMs),
                    createGeoPromptServiceIntent(
                            ACTION_GEO_PROMPT_PRIMARY,
                            GEO_PROMPT_PRIMARY_REQUEST_CODE,
                            zoneId,
                            promptMode,
                            mainGroupId,
                            joinUnlockAtMs));
        }
        // Leave prompts offer no decline button; both join modes do.
        if (!"LEAVE".equals(promptMode)) {
            builder.addAction(
                    R.mipmap.stat_notification,
                    context.getString(R.string.geo_decline_join),
                    createGeoPromptServiceIntent(
                            ACTION_GEO_PROMPT_DECLINE,
                            GEO_PROMPT_DECLINE_REQUEST_CODE,
                            zoneId,
                            promptMode,
                            mainGroupId,
                            joinUnlockAtMs));
        }

        // A SecurityException from posting is logged rather than thrown, so a denied post does not
        // break the caller.
        try {
            NotificationManagerCompat.from(context).notify(GEO_PROMPT_NOTIFICATION_ID, builder.build());
        } catch (SecurityException ex) {
            Log.w(TAG, "Unable to post geo prompt notification", ex);
        }
    }

    /**
     * The fixed request code together with FLAG_UPDATE_CURRENT makes each re-post reuse the same
     * PendingIntent.
     */
    private PendingIntent createGeoPromptOpenAppIntent() {
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                GEO_PROMPT_OPEN_REQUEST_CODE,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The prompt's state travels in the extras, so the handler can act from the intent itself.
     * Each action has its own request code, and FLAG_UPDATE_CURRENT replaces the extras on every
     * re-post.
     */
    private PendingIntent createGeoPromptServiceIntent(
            String action,
            int requestCode,
            int zoneId,
            String promptMode,
            int mainGroupId,
            long joinUnlockAtMs) {
        Intent intent = new Intent(context, PTT_Service.class);
        intent.setAction(action);
        intent.putExtra("olem.geofence.prompt.group.id", zoneId);
        intent.putExtra("olem.geofence.prompt.mode", promptMode);
        intent.putExtra("olem.geofence.prompt.main.group.id", mainGroupId);
        intent.putExtra(
                "olem.geofence.prompt.join.unlock_at_ms",
                joinUnlockAtMs);
        return PendingIntent.getService(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean canPostGeoPromptNotifications() {
        // On Android 13 and later the runtime POST_NOTIFICATIONS permission is required; on every
        // version the user's app-level notification setting must also be on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * A fixed ID means there is at most one prompt notification, and each post replaces the
     * previous one.
     */
    private void cancelGeoPromptNotification() {
        NotificationManagerCompat.from(context).cancel(GEO_PROMPT_NOTIFICATION_ID);
    }

    private void ensureGeoPromptNotificationChannel(NotificationManager notificationManager) {
        // Channels exist only from Android O; on older versions the builder's own sound and
        // vibration settings apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Channel sound cannot be changed after creation, so a stale channel is recreated
        NotificationChannel existing = notificationManager.getNotificationChannel(GEO_PROMPT_NOTIFICATION_CHANNEL_ID);
        // The channel is rebuilt when it is missing or when its sound differs from the current
        // channel-change sound URI; the old channel is deleted first and then created again under
        // the same ID.
        boolean needsRecreate = existing == null
                || !Utilities.getChannelChangeNotificationSoundUri(context).equals(existing.getSound());
        if (!needsRecreate) {
            return;
        }

        if (existing != null) {
            notificationManager.deleteNotificationChannel(GEO_PROMPT_NOTIFICATION_CHANNEL_ID);
        }

        NotificationChannel channel = new NotificationChannel(
                GEO_PROMPT_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.geo_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(context.getString(R.string.geo_notification_channel_description));
        // Vibration is turned off on the channel as well, matching the builder's zero-length
        // vibrate pattern.
        channel.enableVibration(false);
        channel.setVibrationPattern(new long[]{0L});
        channel.setSound(
                Utilities.getChannelChangeNotificationSoundUri(context),
                Utilities.getNotificationSoundAudioAttributes()
        );
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Leave prompts get a leave title; both join modes share the "near" title.
     */
    private String resolveGeoPromptNotificationTitle(String promptMode) {
        return "LEAVE".equals(promptMode)
                ? context.getString(R.string.geo_notification_leave_title)
                : context.getString(R.string.geo_near_title);
    }

    private String resolveGeoPromptNotificationMessage(
            String promptMode,
            String groupName,
            String mainGroupName,
            long joinUnlockAtMs) {
        // The leave message names both the group being left and the main group being returned to.
        if ("LEAVE".equals(promptMode)) {
            return context.getString(
                    R.string.geo_notification_leave_message,
                    groupName,
                    mainGroupName);
        }

        // Example: 1500 ms remaining gives (1500+999)/1000 = 2 seconds; 1 ms remaining gives 1
        // second.
        long remainingMs = joinUnlockAtMs - clock.now();
        if (remainingMs > 0L) {
            // Round up to whole seconds, at least 1
            long remainingSeconds = Math.max(1L, (remainingMs + 999L) / 1000L);
            return groupName.trim().isEmpty()
                    ? context.getString(R.string.geo_notification_join_available_soon_default, remainingSeconds)
                    : context.getString(R.string.geo_notification_join_available_soon, groupName, remainingSeconds);
        }

        // A blank group name selects the generic wording instead of the named one.
        return groupName.trim().isEmpty()
                ? context.getString(R.string.geo_near_message_default)
                : context.getString(R.string.geo_near_message, groupName);
    }

    /**
     * Builds the text of the primary button: leave, a seconds countdown, or join, named when a
     * group name exists.
     */
    private String resolveGeoPromptPrimaryActionLabel(
            String promptMode,
            String groupName,
            long joinUnlockAtMs) {
        if ("LEAVE".equals(promptMode)) {
            return context.getString(R.string.geo_leave_short);
        }

        // The countdown uses the same rounding as the notification message, so the button and the
        // message show the same number.
        long remainingMs = joinUnlockAtMs - clock.now();
        if (remainingMs > 0L) {
            // Round up to whole seconds, at least 1
            long remainingSeconds = Math.max(1L, (remainingMs + 999L) / 1000L);
            return context.getString(R.string.geo_join_countdown_short, remainingSeconds);
        }

        return groupName.trim().isEmpty()
                ? context.getString(R.string.geo_join_now)
                : context.getString(R.string.geo_join_named, groupName);
    }
}
