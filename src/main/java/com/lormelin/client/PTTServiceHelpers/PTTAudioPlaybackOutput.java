/*
 * Plays decoded PCM frames through a single replaceable output track while guarding against writes
 * that block. replaceTrack builds a track with stream and sample-rate fallbacks, applies the
 * stored volume and starts it, and writeDecodedFrame then pushes each frame into the current
 * track. Each write is tagged with a generation number, and a shared watchdog checks it after a
 * timeout: if the same write and track are still active, the track is detached and released, and
 * the next write rebuilds it with the last requested stream type. The track reference, volume and
 * generation counters are shared between callers and the watchdog, and are changed only under
 * playbackTrackLock.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lormelin.client.PTTAudioCodecSupport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PTTAudioPlaybackOutput {
    private static final String AUDIO_MANAGER_TAG = "AudioManager";
    /**
     * Fallback rate for when there is no audio config or no track can be built at the configured
     * rate; DEFAULT_FRAME_BYTES is the packet size assumed when the config gives no positive frame
     * size.
     */
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final int DEFAULT_FRAME_BYTES = 640;
    /**
     * How long a single write may run before the watchdog treats it as stalled and releases the
     * track under it.
     */
    private static final long WRITE_STALL_TIMEOUT_MS = 500L;
    /**
     * One static single-threaded scheduler is shared by every instance, so all stall checks run in
     * turn on one daemon thread.
     */
    private static final ScheduledExecutorService PLAYBACK_WRITE_WATCHDOG =
            Executors.newSingleThreadScheduledExecutor(new PlaybackWatchdogThreadFactory());

    private final PlaybackOutputRuntime runtime;
    private final PlaybackTrackFactory playbackTrackFactory;
    private final MinBufferSizeResolver minBufferSizeResolver;
    private final Object playbackTrackLock = new Object();

    private PlaybackTrack playbackTrack;
    /**
     * Remembered so a track released by the watchdog can be rebuilt on the next write with the
     * same stream type.
     */
    private int lastPreferredStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Stored apart from the track so each newly built track gets the last requested gain; it is
     * kept within 0 to 1 by clamping.
     */
    private float volumeScale = 1.0f;
    /**
     * Bumped when a write starts, when it finishes and on release; a watchdog check acts only if
     * the value still equals the generation it was scheduled with.
     */
    private long activeWriteGeneration = 0L;
    /**
     * Generation of the write whose track the watchdog released, or 0 for none; generations start
     * at 1, so 0 matches no real write.
     */
    private long stalledWriteGeneration = 0L;
    /**
     * Set only by the watchdog and consumed by the next write, which rebuilds the track once;
     * release() clears it so an explicit release is not undone.
     */
    private boolean recreateTrackOnNextWrite = false;

    /**
     * Supplies the log tag and the current audio config; the config may be null, in which case the
     * defaults apply.
     */
    public interface PlaybackOutputRuntime {
        String getLogTag();

        PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig();
    }

    /**
     * The factory, track and buffer-resolver interfaces stand between this class and the Android
     * calls, so other implementations can be injected.
     */
    interface PlaybackTrackFactory {
        PlaybackTrack create(int streamType, int sampleRate, int bufferSizeBytes);
    }

    /**
     * write returns the number of bytes written or a negative error code, which writeDecodedFrame
     * treats as a failure.
     */
    interface PlaybackTrack {
        int getState();
        void play();
        int write(byte[] audioData, int offsetBytes, int sizeBytes);
        /**
         * Does nothing by default, so a track without gain control ignores setVolumeScale.
         */
        default void setVolume(float gain) {
        }
        void stop();
        void release();
    }

    interface MinBufferSizeResolver {
        int getMinBufferSize(int sampleRate);
    }

    public PTTAudioPlaybackOutput(PlaybackOutputRuntime runtime) {
        this(
                runtime,
                AndroidPlaybackTrackFactory.INSTANCE,
                AndroidMinBufferSizeResolver.INSTANCE
        );
    }

    PTTAudioPlaybackOutput(
            PlaybackOutputRuntime runtime,
            PlaybackTrackFactory playbackTrackFactory,
            MinBufferSizeResolver minBufferSizeResolver
    ) {
        this.runtime = runtime;
        this.playbackTrackFactory = playbackTrackFactory;
        this.minBufferSizeResolver = minBufferSizeResolver;
    }

    /**
     * With these collaborators the config is null, every create returns null and the buffer query
     * returns 0, so replaceTrack ends with no track and hasTrack() stays false.
     */
    protected PTTAudioPlaybackOutput() {
        this(
                new PlaybackOutputRuntime() {
                    @Override
                    public String getLogTag() {
                        return "PTTAudioPlaybackOutput";
                    }

                    @Override
                    public PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig() {
                        return null;
                    }
                },
                new PlaybackTrackFactory() {
                    @Override
                    public PlaybackTrack create(int streamType, int sampleRate, int bufferSizeBytes) {
                        return null;
                    }
                },
                new MinBufferSizeResolver() {
                    @Override
                    public int getMinBufferSize(int sampleRate) {
                        return 0;
                    }
                }
        );
    }

    /**
     * Tries up to four stream and rate pairs in order: requested stream at the configured rate,
     * requested stream at 16000 Hz, STREAM_MUSIC at the configured rate, then STREAM_MUSIC at
     * 16000 Hz. Pairs that would repeat an earlier attempt are skipped, so a request for
     * STREAM_MUSIC at 16000 Hz makes only one attempt.
     */
    public void replaceTrack(final int streamType) {
        lastPreferredStreamType = streamType;
        // Releasing first stops the old track before any new one is created, clears the recreate
        // flag and bumps the write generation, so a pending watchdog check from an earlier write
        // no longer matches.
        release();

        final PTTAudioCodecSupport.AudioConfigSnapshot audioConfig = runtime.resolveAudioConfig();
        final int preferredSampleRate = audioConfig == null ? DEFAULT_SAMPLE_RATE : audioConfig.sampleRate;

        PlaybackTrack nextTrack = createTrackForStream(streamType, preferredSampleRate);
        if (nextTrack == null && preferredSampleRate != DEFAULT_SAMPLE_RATE) {
            Log.w(AUDIO_MANAGER_TAG, "Falling back to 16000Hz playback track");
            nextTrack = createTrackForStream(streamType, DEFAULT_SAMPLE_RATE);
        }
        if (nextTrack == null && streamType != AudioManager.STREAM_MUSIC) {
            Log.w(AUDIO_MANAGER_TAG, "Falling back to STREAM_MUSIC playback");
            nextTrack = createTrackForStream(AudioManager.STREAM_MUSIC, preferredSampleRate);
            if (nextTrack == null && preferredSampleRate != DEFAULT_SAMPLE_RATE) {
                nextTrack = createTrackForStream(AudioManager.STREAM_MUSIC, DEFAULT_SAMPLE_RATE);
            }
        }

        // The field is set even when every attempt failed, so hasTrack() reports false and writes
        // drop frames. A track that another rebuild stored meanwhile is released, not leaked.
        final PlaybackTrack replacedTrack;
        synchronized (playbackTrackLock) {
            replacedTrack = playbackTrack;
            playbackTrack = nextTrack;
        }
        stopAndReleaseTrack(replacedTrack);
        if (nextTrack == null) {
            Log.e(AUDIO_MANAGER_TAG,
                    "Unable to create playback AudioTrack sampleRate=" + preferredSampleRate + " stream=" + streamType);
            return;
        }
        // The new track gets the latest stored gain before it starts playing.
        applyVolumeScale(nextTrack, currentVolumeScale());
        tryToPlayTrack(nextTrack);
    }

    /**
     * Values outside 0 to 1 are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0. The value is
     * stored even when no track exists, so the next track that is built uses it.
     */
    public void setVolumeScale(float newVolumeScale) {
        final float sanitizedVolumeScale = clampVolumeScale(newVolumeScale);
        final PlaybackTrack trackSnapshot;
        synchronized (playbackTrackLock) {
            volumeScale = sanitizedVolumeScale;
            trackSnapshot = playbackTrack;
        }
        applyVolumeScale(trackSnapshot, sanitizedVolumeScale);
    }

    /**
     * Detaches the track under the lock and stops it after the lock is left, so the lock is not
     * held while the track is stopped and released.
     */
    public void release() {
        final PlaybackTrack trackToRelease;
        synchronized (playbackTrackLock) {
            trackToRelease = playbackTrack;
            playbackTrack = null;
            recreateTrackOnNextWrite = false;
            // Invalidates the generation of any write in progress, so its watchdog check does
            // nothing and its clearWatchedWrite reports no stall.
            activeWriteGeneration += 1L;
        }
        stopAndReleaseTrack(trackToRelease);
    }

    public boolean hasTrack() {
        synchronized (playbackTrackLock) {
            return playbackTrack != null;
        }
    }

    /**
     * Returns false when there is no track, when write throws or returns a negative code, or when
     * the watchdog released the track during this write. A short write that accepts fewer bytes
     * than given still returns true.
     */
    public boolean writeDecodedFrame(final byte[] decodedAudioData) {
        PlaybackTrack trackSnapshot = currentTrackForWrite();

        if (trackSnapshot == null) {
            Log.d(runtime.getLogTag(), "onDataReceived dropped: track is null");
            return false;
        }

        // play() is called again on every frame, so a track whose earlier play failed can still
        // start; a failure here is only logged and the write goes ahead.
        tryToPlayTrack(trackSnapshot);

        final PlaybackTrack track;
        final int byteCount;
        track = trackSnapshot;
        byteCount = decodedAudioData.length;
        // The generation is taken before write because the watchdog compares against it while
        // write may still be blocked.
        final long writeGeneration = beginWatchedWrite(track, byteCount);
        int written;
        try {
            written = track.write(decodedAudioData, 0, decodedAudioData.length);
        } catch (Exception e) {
            Log.d(runtime.getLogTag(), "onDataReceived track.write failed", e);
            clearWatchedWrite(writeGeneration);
            return false;
        }

        // Worked case: the write gets generation 5. If it returns after 100 ms, this bumps the
        // counter to 6, and the watchdog at 500 ms sees 6 and does nothing. If it blocks for 800
        // ms, the watchdog at 500 ms finds 5, releases the track and records 5 as stalled; this
        // call then reports that, and the frame counts as dropped.
        boolean releasedByWatchdog = clearWatchedWrite(writeGeneration);

        if (releasedByWatchdog) {
            Log.d(runtime.getLogTag(), "onDataReceived dropped: playback write stalled");
            return false;
        }

        if (written < 0) {
            Log.d(runtime.getLogTag(), "onDataReceived track.write failed: " + written);
            return false;
        }
        return true;
    }

    /**
     * Returns the current track, or rebuilds it once when the watchdog left the recreate flag set.
     * The flag is cleared under the lock, so concurrent writers trigger at most one rebuild from
     * it.
     */
    private PlaybackTrack currentTrackForWrite() {
        boolean shouldRecreate;
        synchronized (playbackTrackLock) {
            if (playbackTrack != null) {
                return playbackTrack;
            }
            shouldRecreate = recreateTrackOnNextWrite;
            recreateTrackOnNextWrite = false;
        }
        if (shouldRecreate) {
            replaceTrack(lastPreferredStreamType);
        }
        synchronized (playbackTrackLock) {
            // Read again after the rebuild because replaceTrack stores null when every attempt
            // failed.
            return playbackTrack;
        }
    }

    // Schedules a watchdog that releases the track if this write is still running after the stall timeout.
    private long beginWatchedWrite(PlaybackTrack track, int byteCount) {
        final PlaybackTrack watchedTrack = track;
        final int generationByteCount = byteCount;
        final long generation;
        // Each write gets a fresh value, so a watchdog scheduled for an earlier write no longer
        // matches once a later write starts.
        synchronized (playbackTrackLock) {
            activeWriteGeneration += 1L;
            generation = activeWriteGeneration;
        }
        PLAYBACK_WRITE_WATCHDOG.schedule(new Runnable() {
            @Override
            public void run() {
                releaseTrackIfWriteStillActive(watchedTrack, generation, generationByteCount);
            }
        }, WRITE_STALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        return generation;
    }

    /**
     * Bumping the counter only when it still holds this write's generation stops the pending
     * watchdog from acting. The stalled check tells the caller whether the watchdog already
     * released the track, and resets the marker to 0.
     */
    private boolean clearWatchedWrite(long generation) {
        boolean releasedByWatchdog = false;
        synchronized (playbackTrackLock) {
            if (activeWriteGeneration == generation) {
                activeWriteGeneration += 1L;
            }
            if (stalledWriteGeneration == generation) {
                stalledWriteGeneration = 0L;
                releasedByWatchdog = true;
            }
        }
        return releasedByWatchdog;
    }

    private void releaseTrackIfWriteStillActive(PlaybackTrack track, long activeWriteGeneration, int byteCount) {
        boolean releasedStalledTrack = false;
        synchronized (playbackTrackLock) {
            // Both checks are needed: the generation shows that this same write is still running,
            // and the identity check skips a track that replaceTrack or release has already
            // swapped out.
            if (this.activeWriteGeneration == activeWriteGeneration && playbackTrack == track) {
                playbackTrack = null;
                stalledWriteGeneration = activeWriteGeneration;
                recreateTrackOnNextWrite = true;
                releasedStalledTrack = true;
            }
        }

        if (!releasedStalledTrack) {
            return;
        }

        Log.w(AUDIO_MANAGER_TAG,
                "AudioTrack write stalled for " + WRITE_STALL_TIMEOUT_MS + "ms; releasing track bytes=" + byteCount);
        // The field was already set to null, so the next write finds no track and rebuilds it
        // through the recreate flag.
        stopAndReleaseTrack(track);
    }

    /**
     * Stop and release are tried separately and their exceptions are ignored, so a failed stop
     * still lets release run.
     */
    private void stopAndReleaseTrack(PlaybackTrack track) {
        if (track == null) {
            return;
        }
        try {
            track.stop();
        } catch (Exception ignored) {
        }
        try {
            track.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Every failure returns null rather than throwing: a null from the factory, a track not in
     * STATE_INITIALIZED (released first) or an exception. That lets replaceTrack move on to its
     * next fallback.
     */
    private PlaybackTrack createTrackForStream(int streamType, int sampleRate) {
        final int minBufferSize = resolvePlaybackMinBuffer(sampleRate);
        Log.d(AUDIO_MANAGER_TAG,
                "Creating track stream=" + streamType + " sampleRate=" + sampleRate + " minBuf=" + minBufferSize);
        try {
            PlaybackTrack created = playbackTrackFactory.create(streamType, sampleRate, minBufferSize);
            if (created == null) {
                return null;
            }
            if (created.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.w(AUDIO_MANAGER_TAG,
                        "AudioTrack not initialized for sampleRate=" + sampleRate + " stream=" + streamType);
                created.release();
                return null;
            }
            return created;
        } catch (IllegalArgumentException e) {
            Log.w(AUDIO_MANAGER_TAG,
                    "AudioTrack create IllegalArgumentException for sampleRate=" + sampleRate + " stream=" + streamType, e);
            return null;
        } catch (Exception e) {
            Log.w(AUDIO_MANAGER_TAG,
                    "AudioTrack create failed for sampleRate=" + sampleRate + " stream=" + streamType, e);
            return null;
        }
    }

    /**
     * Raises the platform minimum to at least one expected packet and to an even byte count. At
     * 16000 Hz with no usable frame size, a query result of 0 or below gives max(640, 8000) =
     * 8000, a result of 500 is raised to 640, and 1281 becomes 1282.
     */
    private int resolvePlaybackMinBuffer(int sampleRate) {
        int minBufferSize = minBufferSizeResolver.getMinBufferSize(sampleRate);
        int expectedBytesPerPacket = DEFAULT_FRAME_BYTES;
        PTTAudioCodecSupport.AudioConfigSnapshot audioConfig = runtime.resolveAudioConfig();
        // The frame size is doubled, so a frame size of 320 gives 640 bytes.
        if (audioConfig != null && audioConfig.frameSize > 0) {
            expectedBytesPerPacket = audioConfig.frameSize * 2;
        }
        if (minBufferSize <= 0) {
            minBufferSize = Math.max(expectedBytesPerPacket, sampleRate / 2);
            Log.w(AUDIO_MANAGER_TAG, "AudioTrack.getMinBufferSize failed, using fallback buffer=" + minBufferSize);
        } else if (minBufferSize < expectedBytesPerPacket) {
            minBufferSize = expectedBytesPerPacket;
        }
        // Keeps the size a whole number of 2-byte 16-bit samples.
        if ((minBufferSize & 1) != 0) {
            minBufferSize += 1;
        }
        return minBufferSize;
    }

    private void tryToPlayTrack(PlaybackTrack track) {
        try {
            track.play();
        } catch (Exception e) {
            Log.w(AUDIO_MANAGER_TAG, "AudioTrack play failed", e);
        }
    }

    private float currentVolumeScale() {
        synchronized (playbackTrackLock) {
            return volumeScale;
        }
    }

    /**
     * Clamps again so that an unclamped argument still gives a gain within range; a volume failure
     * is logged and does not stop playback.
     */
    private void applyVolumeScale(PlaybackTrack track, float sanitizedVolumeScale) {
        if (track == null) {
            return;
        }
        try {
            track.setVolume(clampVolumeScale(sanitizedVolumeScale));
        } catch (Exception e) {
            Log.w(AUDIO_MANAGER_TAG, "AudioTrack volume update failed", e);
        }
    }

    private float clampVolumeScale(float value) {
        if (value < 0.0f) {
            return 0.0f;
        }
        if (value > 1.0f) {
            return 1.0f;
        }
        return value;
    }

    private static final class PlaybackWatchdogThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "olem-playback-watchdog");
            // As a daemon, the shared watchdog thread does not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Builds a mono 16-bit PCM streaming AudioTrack for the given stream type, with the buffer
     * size from resolvePlaybackMinBuffer.
     */
    private static final class AndroidPlaybackTrackFactory implements PlaybackTrackFactory {
        private static final AndroidPlaybackTrackFactory INSTANCE = new AndroidPlaybackTrackFactory();

        @Override
        public PlaybackTrack create(int streamType, int sampleRate, int bufferSizeBytes) {
            return new AndroidPlaybackTrack(new AudioTrack(
                    streamType,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeBytes,
                    AudioTrack.MODE_STREAM
            ));
        }
    }

    /**
     * Passes each call straight to the wrapped AudioTrack; in stream mode write can block until
     * the data is queued, which is the case the watchdog guards against.
     */
    private static final class AndroidPlaybackTrack implements PlaybackTrack {
        private final AudioTrack audioTrack;

        private AndroidPlaybackTrack(AudioTrack audioTrack) {
            this.audioTrack = audioTrack;
        }

        @Override
        public int getState() {
            return audioTrack.getState();
        }

        @Override
        public void play() {
            audioTrack.play();
        }

        @Override
        public int write(byte[] audioData, int offsetBytes, int sizeBytes) {
            return audioTrack.write(audioData, offsetBytes, sizeBytes);
        }

        @Override
        public void setVolume(float gain) {
            audioTrack.setVolume(gain);
        }

        @Override
        public void stop() {
            audioTrack.stop();
        }

        @Override
        public void release() {
            audioTrack.release();
        }
    }

    /**
     * Asks the platform for the minimum buffer of a mono 16-bit PCM track; a result of zero or
     * below is replaced by resolvePlaybackMinBuffer's fallback.
     */
    private static final class AndroidMinBufferSizeResolver implements MinBufferSizeResolver {
        private static final AndroidMinBufferSizeResolver INSTANCE = new AndroidMinBufferSizeResolver();

        @Override
        public int getMinBufferSize(int sampleRate) {
            return AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
        }
    }
}
