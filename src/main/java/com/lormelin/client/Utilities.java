/*
 * Holds app-wide constants (broadcast action and extra names, preference keys, backend URLs) and
 * static helpers. The helpers track visible activities, read preferences, build notification sound
 * URIs and attributes, check service and location state, and choose runtime permissions by API
 * level. The visible-activity counter is guarded by the class lock and relies on callers pairing
 * onActivityVisible with onActivityHidden. MAIN_ACTIVITY_VISIBLE is a separate plain static field
 * with no lock.
 */
package com.lormelin.client;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayList;

public class Utilities {

    // sending messages
    static final int SEND_TO_EVERYONE = 0;
    static final int SEND_TO_DISPATCH = 1;

    /**
     * Keys for broadcasts about who is speaking. They are plain strings, so sender and receiver
     * must use identical text.
     */
    static final String DATA_TYPE = "someone.is.speaking.data.type";
    static final String IS_SOMEONE_SPEAKING = "someone.is.speaking.bool";
    static final String SOMEONE_IS_SPEAKING = "someone.is.speaking";
    static final String SOMEONE_SPEAKING_NAME = "someone.is.speaking.name";

    /**
     * Broadcast action names. The com.echo ones are separate actions from their com.lormelin
     * counterparts, so a filter must list each action it wants.
     */
    static final String TAXI_STATUS_UPDATE = "com.lormelin.broadcast.STATUS_UPDATE";
    static final String TAXI_STATUS_REQUEST = "com.lormelin.broadcast.STATUS_REQUEST";
    static final String ECHO_TAXI_STATUS_REQUEST = "com.echo.broadcast.STATUS_REQUEST";
    static final String LOCATION_UPDATE = "com.lormelin.broadcast.LOCATION_UPDATE";
    static final String EXTERNAL_BUTTON_STATUS = "com.lormelin.broadcast.EXTERNAL_BUTTON_STATUS";
    static final String ECHO_EXTERNAL_BUTTON_STATUS = "com.echo.broadcast.EXTERNAL_BUTTON_STATUS";
    static final String EXTERNAL_BUTTON_STATUS_EXTRA = "EXTERNAL_BUTTON_STATUS";
    /**
     * Public, unlike most members here, so code outside this package can use the PTT and SOS
     * action names.
     */
    public static final String L_PTT_DOWN = "Olem.PTT_DOWN";
    public static final String L_PTT_UP = "Olem.PTT_UP";
    public static final String L_SOS_TRIGGER = "Olem.SOS_TRIGGER";
    static final String TCP_CONNECTION_STATUS = "olem.tcp.connection.status";
    static final String UDP_CONNECTION_STATUS = "olem.udp.connection.status";
    static final String HEADSET_STATUS = "olem.headset.status";
    static final String BLUETOOTH_CONNECTION_STATUS = "olem.bluetooth.connection.status";
    static final String STATUS = "olem.status";
    static final String STATUS_UPDATE = "olem.status.update";
    static final String BLOCKED_STATUS = "olem.blocked.status";
    static final String DISPATCH_STATUS = "olem.dispatch.status";
    static final String PTT_SERVICE_DID_CHANGE = "Olem.ptt.service.did.change";

    static final String SHOW_CIRCLE = "Olem.show.circle";
    static final String CLOSE_CIRCLE = "Olem.dismiss.circle";
    static final String KEY_DOWN = "Olem.KeyDown";
    static final String KEY_UP = "Olem.KeyUp";
    static final String RUNTIME_DIAGNOSTIC_UPDATE = "olem.runtime.diagnostic.update";
    static final String RUNTIME_DIAGNOSTIC_CODE = "olem.runtime.diagnostic.code";
    static final String RUNTIME_DIAGNOSTIC_MESSAGE = "olem.runtime.diagnostic.message";
    /**
     * Keys inside the Preferences file; the getters below supply defaults for the first three.
     */
    static final String PREF_SHOW_FLOATING_WIDGET = "show_floating_widget";
    static final String PREF_SHOW_SOS_FLOATING_WIDGET = "show_sos_floating_widget";
    static final String PREF_LOW_POWER_MODE_ENABLED = "low_power_mode_enabled";
    static final String PREF_PTT_INTENT_ACTIONS = "ptt_intent_actions";
    static final String PREF_SOS_INTENT_ACTIONS = "sos_intent_actions";
    static final String PREF_AUTO_LOGIN_ALLOWED = "auto_login_allowed";
    static final String PREF_GEO_AUTO_JOIN_ENABLED = "geo_auto_join_enabled";
    static final String GEOFENCE_PROMPT_SHOW = "olem.geofence.prompt.show";
    static final String GEOFENCE_PROMPT_HIDE = "olem.geofence.prompt.hide";
    static final String GEOFENCE_PROMPT_MODE = "olem.geofence.prompt.mode";
    static final String GEOFENCE_PROMPT_GROUP_ID = "olem.geofence.prompt.group.id";
    static final String GEOFENCE_PROMPT_GROUP_NAME = "olem.geofence.prompt.group.name";
    /**
     * Unlike the surrounding names, these three are short values, not olem-prefixed keys.
     */
    static final String GEOFENCE_PROMPT_MODE_JOIN = "JOIN";
    static final String GEOFENCE_PROMPT_MODE_MANUAL_JOIN = "MANUAL_JOIN";
    static final String GEOFENCE_PROMPT_MODE_LEAVE = "LEAVE";
    static final String GEOFENCE_PROMPT_MAIN_GROUP_ID = "olem.geofence.prompt.main.group.id";
    static final String GEOFENCE_PROMPT_MAIN_GROUP_NAME = "olem.geofence.prompt.main.group.name";
    static final String GEOFENCE_PROMPT_JOIN_UNLOCK_AT_MS = "olem.geofence.prompt.join.unlock_at_ms";
    public static final String Preferences = "FleetControlPrefs"; //this just makes an XML file to store data

    /**
     * MOBILE_LOGIN_URL is built by concatenation, so API_ROOT_URL must not end with a slash. The
     * update manifest URL is a separate absolute URL, not derived from API_ROOT_URL.
     */
    static final String API_ROOT_URL = "https://api.sandbox.ptt-backend.example";
    static final String MOBILE_LOGIN_URL = API_ROOT_URL + "/api/mobile/login";
    static final String ANDROID_UPDATE_MANIFEST_URL = "https://sandbox-download.ptt-backend.example/Android/update.json";

    /**
     * Half a second, in milliseconds.
     */
    public static final long BETWEEN_PACKETS_DELAY_MS = 500;

    static boolean MAIN_ACTIVITY_VISIBLE = false;

    /**
     * Number of activities currently visible; it never drops below zero.
     */
    private static int visibleActivityCount = 0;

    /**
     * No per-activity tracking: an activity that calls this twice without hiding counts twice.
     */
    static synchronized void onActivityVisible() {
        visibleActivityCount++;
    }

    /**
     * Clamped at zero so an unmatched hide cannot push the count negative and hide later
     * visibility. For example, with the count at 0, a hide leaves 0, and the next visible call
     * gives 1.
     */
    static synchronized void onActivityHidden() {
        visibleActivityCount = Math.max(0, visibleActivityCount - 1);
    }

    /**
     * True before the first onActivityVisible and whenever every visible activity has reported
     * hidden.
     */
    static synchronized boolean isAppInBackground() {
        return visibleActivityCount == 0;
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The floating widget defaults to shown, while the SOS widget
     * and low power mode below default to off.
     */
    static boolean isFloatingWidgetEnabled(Context context) {
        return context.getSharedPreferences(Preferences, 0)
                .getBoolean(PREF_SHOW_FLOATING_WIDGET, true);
    }

    static boolean isSosFloatingWidgetEnabled(Context context) {
        return context.getSharedPreferences(Preferences, 0)
                .getBoolean(PREF_SHOW_SOS_FLOATING_WIDGET, false);
    }

    static boolean isLowPowerModeEnabled(Context context) {
        return context.getSharedPreferences(Preferences, 0)
                .getBoolean(PREF_LOW_POWER_MODE_ENABLED, false);
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource's integer id,
     * which the platform resolves to the bundled sound.
     */
    public static Uri getStartupNotificationSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.boot_chime);
    }

    public static Uri getChannelChangeNotificationSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.channel_change);
    }

    /**
     * Tags playback as notification sonification, so the system applies notification volume and
     * routing.
     */
    public static AudioAttributes getNotificationSoundAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Matches by fully qualified class name. From Android 8.0 on, getRunningServices returns only
     * the caller's own services.
     */
    static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return true; // assume it IS running
        }

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * LocationManagerCompat also answers on API levels before 28, where LocationManager has no
     * isLocationEnabled.
     */
    static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public enum Status {
        Normal,
        Authenticating,
        YouAreTalking,
        YouAreTalkingToDispatch,
        AuthError
    }

    static String[] getRequiredPermissions() {
        // API 33 and later adds POST_NOTIFICATIONS; API 31 and later swaps storage for
        // BLUETOOTH_CONNECT, a runtime permission from that release on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        } else {
            return new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }
    }

    static String[] getRequiredBackgroundPermissions() {
        // API 34 adds the permissions each foreground service type needs, here camera and
        // microphone. Background location is a separate permission from API 29 on, and older
        // releases need none of these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.FOREGROUND_SERVICE_CAMERA,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            };
        } else {
            return new String[]{};
        }
    }

    /**
     * Checks in input order and keeps that order; returns an empty array when every permission is
     * granted or the input is empty.
     */
    static String[] getDeniedPermissions(String[] permissions, Context context) {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (int index = 0; index < permissions.length; index++) {
            if (ContextCompat.checkSelfPermission(context, permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[index]);
            }
        }
        return deniedPermissions.toArray(new String[0]);
    }

}
