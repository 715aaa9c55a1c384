/*
 * Keeps the push-to-talk playback volume as a whole percent in the "FleetControlPrefs" shared
 * preferences, and turns it into a gain from 0.0 to 1.0. Reads, writes and conversions all clamp
 * the value to 0–100, and 75 is used when nothing is stored.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;

public final class PTTAudioVolumePreference {

    public static final String PREF_AUDIO_VOLUME_PERCENT = "ptt_audio_volume_percent";
    public static final int DEFAULT_PERCENT = 75;
    public static final int MIN_PERCENT = 0;
    public static final int MAX_PERCENT = 100;

    private PTTAudioVolumePreference() {
    }

    public static int readPercent(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        return clampPercent(preferences.getInt(PREF_AUDIO_VOLUME_PERCENT, DEFAULT_PERCENT));
    }

    public static float readScale(Context context) {
        return scaleForPercent(readPercent(context));
    }

    /**
     * apply() saves in the background; because readPercent clamps again, out-of-range values
     * stored by other code still read back within range.
     */
    public static void writePercent(Context context, int percent) {
        SharedPreferences preferences = context.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
        preferences.edit()
                .putInt(PREF_AUDIO_VOLUME_PERCENT, clampPercent(percent))
                .apply();
    }

    public static int clampPercent(int percent) {
        if (percent < MIN_PERCENT) {
            return MIN_PERCENT;
        }
        if (percent > MAX_PERCENT) {
            return MAX_PERCENT;
        }
        return percent;
    }

    /**
     * Values above 100 give 1.0f and negatives give 0.0f; for example, 150 clamps to 100 and gives
     * 1.0f, while 75 gives 0.75f.
     */
    public static float scaleForPercent(int percent) {
        return clampPercent(percent) / 100.0f;
    }
}
