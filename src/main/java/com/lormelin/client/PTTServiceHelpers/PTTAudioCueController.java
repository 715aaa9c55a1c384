/*
 * Plays two short cue sounds, preferring a SoundPool with preloaded samples and falling back to a
 * one-shot MediaPlayer. The fallback is used when the pool is missing, a sample is not yet loaded,
 * the play call fails, or berep is requested with a completion callback. initCueSounds must run
 * before the pool path can work, and until its load-complete listener records a sample id that
 * sound goes through MediaPlayer. Every playback runs on the main thread: calls from other threads
 * are posted to a main-looper Handler. Volume is a per-sound base value times the scale from
 * PTTAudioVolumePreference.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lormelin.client.PTTAudioVolumePreference;
import com.lormelin.client.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PTTAudioCueController {
    private final Context appContext;
    /**
     * Moves playback onto the main thread and schedules pool completion callbacks after fixed
     * delays.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SoundPool cueSoundPool;
    /**
     * Sample ids returned by SoundPool.load; 0 means no sample, which makes resolveCueSampleId and
     * playCueSound treat the sound as unavailable.
     */
    private int cueBerepSoundId;
    private int cueAdbuzzSoundId;
    /**
     * Written by the load-complete listener, cleared by releaseCueSounds and read by playCueSound;
     * the synchronized wrapper lets these calls come from different threads.
     */
    private final Set<Integer> loadedCueSampleIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * SoundPool offers no end-of-playback event, so these fixed values stand in as the delay
     * before a pool playback's completion callback.
     */
    private long cueBerepDurationMs = 120L;
    private long cueAdbuzzDurationMs = 180L;

    public PTTAudioCueController(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void initCueSounds() {
        // Releasing first means a repeated init replaces the previous pool rather than keeping
        // two.
        releaseCueSounds();
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            cueSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(attrs)
                    .setMaxStreams(2)
                    .build();
            // Status 0 is success; only successful samples become playable, and failed ones stay
            // absent so their sound keeps using MediaPlayer.
            cueSoundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                if (status == 0) {
                    loadedCueSampleIds.add(sampleId);
                } else {
                    Log.w("track", "Failed loading cue sample " + sampleId + " status=" + status);
                }
            });
            // Loading is asynchronous: the id exists at once, but the sample is not playable until
            // the listener adds it to loadedCueSampleIds.
            cueBerepSoundId = cueSoundPool.load(appContext, R.raw.berep, 1);
            cueAdbuzzSoundId = cueSoundPool.load(appContext, R.raw.adbuzz, 1);
        } catch (Exception e) {
            Log.w("track", "Failed to initialize cue SoundPool", e);
            // Resets all state after a partial setup so later playback falls back to MediaPlayer.
            releaseCueSounds();
        }
    }

    public void releaseCueSounds() {
        // Fields are cleared before the release runs, so any later playCueSound finds no pool or
        // no loaded ids and returns false.
        SoundPool soundPoolToRelease = cueSoundPool;
        loadedCueSampleIds.clear();
        cueBerepSoundId = 0;
        cueAdbuzzSoundId = 0;
        cueSoundPool = null;
        if (soundPoolToRelease != null) {
            // SoundPool.release runs on a separate daemon thread, so the caller does not wait for
            // it and the thread does not keep the process alive.
            Thread releaseThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    releaseSoundPool(soundPoolToRelease);
                }
            }, "olem-cue-release");
            releaseThread.setDaemon(true);
            releaseThread.start();
        }
    }

    private void releaseSoundPool(SoundPool soundPool) {
        if (soundPool == null) {
            return;
        }
        try {
            soundPool.release();
        } catch (Exception ignored) {
        }
    }

    public void playSound(int sound) {
        playSound(sound, null);
    }

    /**
     * Each path below either runs or schedules onCompletion when it is non-null, including when
     * creation or playback fails.
     */
    public void playSound(int sound, Runnable onCompletion) {
        // Already on the main thread: play immediately instead of posting, which preserves call
        // order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            playSoundOnMainThread(sound, onCompletion);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playSoundOnMainThread(sound, onCompletion);
            }
        });
    }

    private void playSoundOnMainThread(int sound, Runnable onCompletion) {
        Log.d("track", "trying to play sound");
        // berep with a callback always uses MediaPlayer, so the callback fires on the player's
        // real completion rather than after a fixed delay.
        if (sound == R.raw.berep && onCompletion != null) {
            playSoundWithMediaPlayerFallback(sound, onCompletion);
            return;
        }
        if (playCueSound(sound, onCompletion)) {
            return;
        }
        playSoundWithMediaPlayerFallback(sound, onCompletion);
    }

    private boolean playCueSound(int sound, Runnable onCompletion) {
        SoundPool localSoundPool = cueSoundPool;
        int sampleId = resolveCueSampleId(sound);
        // Example: if playSound(R.raw.adbuzz) is called before its load completes, the id is
        // missing from the set, this returns false, and MediaPlayer plays it instead.
        if (localSoundPool == null || sampleId == 0 || !loadedCueSampleIds.contains(sampleId)) {
            return false;
        }
        // Example: adbuzz with a scale of 0.5 gives 1.0 × 0.5 = 0.5, while berep gives 0.8 × 0.5 =
        // 0.4.
        float volume = baseCueVolume(sound) * PTTAudioVolumePreference.readScale(appContext);
        int streamId = localSoundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
        // SoundPool.play returns 0 when it could not start a stream, so this falls back to
        // MediaPlayer.
        if (streamId == 0) {
            return false;
        }
        if (onCompletion != null) {
            // Only adbuzz reaches this point with a callback (berep with a callback is diverted
            // earlier, and other sounds have sample id 0), so the callback fires 180 ms later.
            long callbackDelayMs = Math.max(1L, resolveCueDurationMs(sound));
            mainHandler.postDelayed(onCompletion, callbackDelayMs);
        }
        return true;
    }

    private void playSoundWithMediaPlayerFallback(int sound, Runnable onCompletion) {
        MediaPlayer player = null;
        try {
            // MediaPlayer.create prepares synchronously and returns null on failure; the callback
            // still runs so a caller waiting on it is not left hanging.
            player = MediaPlayer.create(appContext, sound);
            if (player == null) {
                Log.w("track", "MediaPlayer.create returned null");
                if (onCompletion != null) {
                    onCompletion.run();
                }
                return;
            }

            float volume = baseCueVolume(sound) * PTTAudioVolumePreference.readScale(appContext);
            player.setVolume(volume, volume);
            player.setLooping(false);
            // The player releases itself when it finishes, so no reference to it is kept.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        mp.release();
                    } catch (Exception ignored) {
                    }
                    if (onCompletion != null) {
                        onCompletion.run();
                    }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also invoked and onCompletion does not run twice.
                    return true;
                }
            });
            player.start();
        } catch (Exception e) {
            if (player != null) {
                try {
                    player.release();
                } catch (Exception ignored) {
                }
            }
            if (onCompletion != null) {
                onCompletion.run();
            }
            Log.w("track", "Failed to play sound", e);
        }
    }

    /**
     * Returns 0 for any other resource, and also before init or after release.
     */
    private int resolveCueSampleId(int sound) {
        if (sound == R.raw.berep) {
            return cueBerepSoundId;
        }
        if (sound == R.raw.adbuzz) {
            return cueAdbuzzSoundId;
        }
        return 0;
    }

    private long resolveCueDurationMs(int sound) {
        if (sound == R.raw.berep) {
            return cueBerepDurationMs;
        }
        if (sound == R.raw.adbuzz) {
            return cueAdbuzzDurationMs;
        }
        // Unreachable through playCueSound, since unknown sounds already fail with sample id 0.
        return 1L;
    }

    private float baseCueVolume(int sound) {
        // adbuzz plays at full base volume; every other sound plays at 0.8.
        return sound == R.raw.adbuzz ? 1.0f : 0.8f;
    }
}
