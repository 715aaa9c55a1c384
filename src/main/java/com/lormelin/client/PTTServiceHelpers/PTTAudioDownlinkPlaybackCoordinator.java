/*
 * Serializes playback of incoming encrypted downlink audio frames on a single daemon worker
 * thread. enqueueFrame starts the worker if needed and appends to a bounded FIFO, dropping the
 * oldest frame when it is full. The worker takes one frame at a time and drops it if its
 * generation, channel id or the active channel no longer match. Otherwise it stops any running
 * audio, then decrypts, decodes and writes the frame through PlaybackRuntime. The queue, the
 * generation counter and the running/processing flags are coordinated through downlinkQueueLock.
 * clearPendingFrames bumps the generation so frames already taken are also discarded, shutdown
 * additionally stops the worker, and a later enqueueFrame starts a new one. DownlinkPlaybackHooks
 * observe these events and may supply decoded audio directly.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.util.Log;

import java.util.ArrayDeque;

public final class PTTAudioDownlinkPlaybackCoordinator {

    public static final int DEFAULT_QUEUE_CAPACITY = 8;

    /**
     * Every method defaults to a no-op; a non-null overrideDecodedAudio result replaces both
     * decryption and decoding for that frame.
     */
    public interface DownlinkPlaybackHooks {
        default void onFrameEnqueued(int queueSize) {}

        default void onFrameDropped(int activeChannelIdSnapshot, String reason) {}

        default void beforeFrameProcessed(int activeChannelIdSnapshot) {}

        default void afterFrameProcessed(int activeChannelIdSnapshot, boolean played) {}

        default byte[] overrideDecodedAudio(int activeChannelIdSnapshot, byte[] encryptedPayload) {
            return null;
        }
    }

    /**
     * Supplied by the owner; these methods are called from the worker thread, not from the thread
     * that enqueued the frame.
     */
    public interface PlaybackRuntime {
        int getActiveChannelId();

        String getLogTag();

        boolean isAudioThreadRunning();

        void stopAudio();

        void playInterruptedCue();

        byte[] decryptDownlink(int activeChannelIdSnapshot, byte[] encryptedPayload);

        DecodeResult decodeDownlink(byte[] audioData);

        boolean writeDecodedFrame(byte[] decodedAudio);
    }

    public static final class DecodeResult {
        /**
         * Shared sentinel meaning the decoder could not run at all, as distinct from running and
         * producing no audio.
         */
        public static final DecodeResult UNAVAILABLE = new DecodeResult(false, null);

        public final boolean ready;
        public final byte[] decodedAudio;

        private DecodeResult(boolean ready, byte[] decodedAudio) {
            this.ready = ready;
            this.decodedAudio = decodedAudio;
        }

        public static DecodeResult available(byte[] decodedAudio) {
            return new DecodeResult(true, decodedAudio);
        }
    }

    private static final class DownlinkFrame {
        private final byte[] encryptedPayload;
        private final int activeSpeakerId;
        private final String activeSpeakerRole;
        private final int activeChannelIdSnapshot;
        /**
         * Value of downlinkQueueGeneration at enqueue time; a mismatch later means a clear
         * happened after this frame was queued.
         */
        private final long generation;

        private DownlinkFrame(byte[] encryptedPayload,
                              int activeSpeakerId,
                              String activeSpeakerRole,
                              int activeChannelIdSnapshot,
                              long generation) {
            this.encryptedPayload = encryptedPayload;
            this.activeSpeakerId = activeSpeakerId;
            this.activeSpeakerRole = activeSpeakerRole;
            this.activeChannelIdSnapshot = activeChannelIdSnapshot;
            this.generation = generation;
        }
    }

    private final PlaybackRuntime runtime;
    private final int queueCapacity;
    private final Object downlinkQueueLock = new Object();
    private final ArrayDeque<DownlinkFrame> pendingDownlinkFrames = new ArrayDeque<>();

    /**
     * Set by ensureWorkerStarted and cleared by shutdown or by the worker on interrupt; the worker
     * waits only while this is true.
     */
    private volatile boolean downlinkPlaybackRunning = false;
    /**
     * True while the worker holds a dequeued frame outside the lock, so awaitIdleForTests can tell
     * an empty queue from an idle worker.
     */
    private volatile boolean downlinkPlaybackProcessing = false;
    private volatile long downlinkQueueGeneration = 0L;
    private volatile Thread downlinkPlaybackThread;
    private volatile DownlinkPlaybackHooks downlinkPlaybackHooks;

    PTTAudioDownlinkPlaybackCoordinator(PlaybackRuntime runtime, int queueCapacity) {
        this.runtime = runtime;
        // A capacity of 0 or less becomes 1, so the queue always holds at least the newest frame.
        this.queueCapacity = Math.max(1, queueCapacity);
    }

    public PTTAudioDownlinkPlaybackCoordinator(PlaybackRuntime runtime) {
        this(runtime, DEFAULT_QUEUE_CAPACITY);
    }

    public void enqueueFrame(
            byte[] encryptedPayload,
            int activeSpeakerId,
            String activeSpeakerRole,
            int activeChannelIdSnapshot
    ) {
        // Takes the lock separately before queuing, so a worker stopped by shutdown is replaced
        // before the frame is added.
        ensureWorkerStarted();
        DownlinkFrame dropped = null;
        int queueSize;
        synchronized (downlinkQueueLock) {
            // Example: with capacity 8 and 8 frames pending, the oldest is removed and the new one
            // appended, so the size stays 8 and the drop is reported once the lock is released.
            if (pendingDownlinkFrames.size() >= queueCapacity) {
                dropped = pendingDownlinkFrames.pollFirst();
            }
            pendingDownlinkFrames.offerLast(new DownlinkFrame(
                    encryptedPayload,
                    activeSpeakerId,
                    activeSpeakerRole,
                    activeChannelIdSnapshot,
                    downlinkQueueGeneration
            ));
            queueSize = pendingDownlinkFrames.size();
            // Wakes the worker if it is waiting for frames, and any awaitIdleForTests caller.
            downlinkQueueLock.notifyAll();
        }
        // Hooks run after the lock is released, so a slow hook does not hold up the worker or
        // other enqueuers.
        notifyFrameEnqueued(queueSize);
        if (dropped != null) {
            notifyFrameDropped(dropped, "queue_full_drop_oldest");
        }
    }

    /**
     * Clears only; the worker keeps running and will accept new frames.
     */
    public void clearPendingFrames(String reason) {
        clearPendingFrames(reason, false);
    }

    public void shutdown(String reason) {
        clearPendingFrames(reason, true);
    }

    public void setPlaybackHooksForTests(DownlinkPlaybackHooks hooks) {
        this.downlinkPlaybackHooks = hooks;
    }

    public int getPendingFrameCountForTests() {
        synchronized (downlinkQueueLock) {
            return pendingDownlinkFrames.size();
        }
    }

    public boolean awaitIdleForTests(long timeoutMs) throws InterruptedException {
        // A negative timeout counts as 0, so the call returns at once: true if already idle, false
        // otherwise.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        synchronized (downlinkQueueLock) {
            // Idle means no queued frame and no frame in flight; the worker notifies after each
            // frame, which rechecks this condition.
            while (!pendingDownlinkFrames.isEmpty() || downlinkPlaybackProcessing) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    return false;
                }
                downlinkQueueLock.wait(remaining);
            }
            return true;
        }
    }

    private void ensureWorkerStarted() {
        synchronized (downlinkQueueLock) {
            // A new worker is created if none was started, after shutdown, or if the previous
            // thread has died.
            if (downlinkPlaybackRunning && downlinkPlaybackThread != null && downlinkPlaybackThread.isAlive()) {
                return;
            }
            downlinkPlaybackRunning = true;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    runPlaybackLoop();
                }
            }, "olem-downlink");
            worker.setDaemon(true);
            downlinkPlaybackThread = worker;
            worker.start();
        }
    }

    private void runPlaybackLoop() {
        while (true) {
            DownlinkFrame frame;
            synchronized (downlinkQueueLock) {
                // wait releases the lock; it is woken by enqueueFrame, clearPendingFrames or
                // shutdown.
                while (downlinkPlaybackRunning && pendingDownlinkFrames.isEmpty()) {
                    try {
                        downlinkQueueLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // A worker replaced since shutdown leaves its successor's flag alone.
                        if (downlinkPlaybackThread == Thread.currentThread()) {
                            downlinkPlaybackRunning = false;
                        }
                        downlinkPlaybackProcessing = false;
                        downlinkQueueLock.notifyAll();
                        return;
                    }
                }
                // Exits if shut down, or if shutdown followed by a new enqueue installed a newer
                // worker, so only one worker consumes the queue.
                if (!downlinkPlaybackRunning || downlinkPlaybackThread != Thread.currentThread()) {
                    downlinkPlaybackProcessing = false;
                    downlinkQueueLock.notifyAll();
                    return;
                }
                frame = pendingDownlinkFrames.pollFirst();
                downlinkPlaybackProcessing = frame != null;
            }
            if (frame == null) {
                continue;
            }
            notifyBeforeFrameProcessed(frame);
            boolean played = false;
            // An exception from one frame is logged and the loop continues with the next frame.
            try {
                played = processFrame(frame);
            } catch (Exception e) {
                Log.w(runtime.getLogTag(), "Downlink playback worker failed", e);
            } finally {
                // Processing is cleared before the after-hook so waiters in awaitIdleForTests can
                // wake as soon as the frame is done.
                synchronized (downlinkQueueLock) {
                    downlinkPlaybackProcessing = false;
                    downlinkQueueLock.notifyAll();
                }
                notifyAfterFrameProcessed(frame, played);
            }
        }
    }

    private boolean processFrame(DownlinkFrame frame) {
        // Example: a frame queued at generation 3 but taken after a clear raised the counter to 4
        // is dropped here without being decrypted.
        if (frame.generation != downlinkQueueGeneration) {
            notifyFrameDropped(frame, "stale_generation");
            return false;
        }
        // Channel ids of 0 or below are rejected before the runtime is consulted.
        if (frame.activeChannelIdSnapshot <= 0) {
            notifyFrameDropped(frame, "invalid_group_id");
            return false;
        }
        if (frame.activeChannelIdSnapshot != runtime.getActiveChannelId()) {
            notifyFrameDropped(frame, "active_channel_changed");
            return false;
        }
        // While another audio thread is running, it is stopped and the interrupted cue played
        // before this frame is written; this is checked again for each frame.
        if (runtime.isAudioThreadRunning()) {
            runtime.stopAudio();
            runtime.playInterruptedCue();
        }

        byte[] decodedOverride = resolveDecodedAudioOverride(frame);
        if (decodedOverride != null) {
            // Rechecked because a clear may have happened while the override was being produced.
            if (frame.generation != downlinkQueueGeneration) {
                notifyFrameDropped(frame, "stale_generation_before_write");
                return false;
            }
            return runtime.writeDecodedFrame(decodedOverride);
        }

        byte[] audioData = runtime.decryptDownlink(frame.activeChannelIdSnapshot, frame.encryptedPayload);
        // This drop and the decode drops below are only logged; onFrameDropped is not called for
        // them.
        if (audioData == null || audioData.length == 0) {
            Log.d(runtime.getLogTag(), "onDataReceived dropped: decryptDownlink null/empty"
                    + " (groupId=" + frame.activeChannelIdSnapshot
                    + ", inputBytes=" + frame.encryptedPayload.length + ")");
            return false;
        }

        DecodeResult decodeResult = runtime.decodeDownlink(audioData);
        if (!decodeResult.ready) {
            Log.d(runtime.getLogTag(), "onDataReceived dropped: codec/service settings unavailable");
            return false;
        }
        if (decodeResult.decodedAudio == null || decodeResult.decodedAudio.length == 0) {
            Log.d(runtime.getLogTag(), "onDataReceived dropped: decoder returned null/empty");
            return false;
        }
        // A clear during decryption or decoding discards the frame just before it would be
        // written.
        if (frame.generation != downlinkQueueGeneration) {
            notifyFrameDropped(frame, "stale_generation_before_write");
            return false;
        }
        return runtime.writeDecodedFrame(decodeResult.decodedAudio);
    }

    private void clearPendingFrames(String reason, boolean stopWorker) {
        int clearedCount = 0;
        Thread workerToJoin = null;
        synchronized (downlinkQueueLock) {
            // Incremented before anything else, so even a frame the worker already holds fails its
            // next generation check.
            downlinkQueueGeneration++;
            if (!pendingDownlinkFrames.isEmpty()) {
                clearedCount = pendingDownlinkFrames.size();
                pendingDownlinkFrames.clear();
            }
            if (stopWorker) {
                downlinkPlaybackRunning = false;
                workerToJoin = downlinkPlaybackThread;
                // Nulling the thread makes the old worker's identity check fail and lets
                // ensureWorkerStarted create a replacement.
                downlinkPlaybackThread = null;
            }
            downlinkQueueLock.notifyAll();
        }
        if (clearedCount > 0) {
            Log.d(runtime.getLogTag(), "Cleared " + clearedCount + " queued downlink frames reason=" + reason);
        }
        if (stopWorker && workerToJoin != null) {
            // The interrupt wakes a worker blocked in wait; the join waits at most 300 ms and is
            // skipped when shutdown runs on the worker itself, which would only wait out its own
            // timeout.
            workerToJoin.interrupt();
            if (Thread.currentThread() != workerToJoin) {
                try {
                    workerToJoin.join(300L);
                } catch (InterruptedException e) {
                    // Restores the caller's interrupt status instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void notifyFrameEnqueued(int queueSize) {
        // The hooks field is read once into a local so a concurrent setPlaybackHooksForTests
        // cannot swap it between the null check and the call.
        DownlinkPlaybackHooks hooks = downlinkPlaybackHooks;
        if (hooks != null) {
            hooks.onFrameEnqueued(queueSize);
        }
    }

    private void notifyFrameDropped(DownlinkFrame frame, String reason) {
        DownlinkPlaybackHooks hooks = downlinkPlaybackHooks;
        if (hooks != null) {
            hooks.onFrameDropped(frame.activeChannelIdSnapshot, reason);
        }
    }

    private void notifyBeforeFrameProcessed(DownlinkFrame frame) {
        DownlinkPlaybackHooks hooks = downlinkPlaybackHooks;
        if (hooks != null) {
            hooks.beforeFrameProcessed(frame.activeChannelIdSnapshot);
        }
    }

    private void notifyAfterFrameProcessed(DownlinkFrame frame, boolean played) {
        DownlinkPlaybackHooks hooks = downlinkPlaybackHooks;
        if (hooks != null) {
            hooks.afterFrameProcessed(frame.activeChannelIdSnapshot, played);
        }
    }

    /**
     * Null, whether from a missing hook or from the hook's own result, sends the frame through
     * normal decryption and decoding.
     */
    private byte[] resolveDecodedAudioOverride(DownlinkFrame frame) {
        DownlinkPlaybackHooks hooks = downlinkPlaybackHooks;
        if (hooks == null) {
            return null;
        }
        return hooks.overrideDecodedAudio(frame.activeChannelIdSnapshot, frame.encryptedPayload);
    }
}
