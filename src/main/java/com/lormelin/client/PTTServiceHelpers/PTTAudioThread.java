package com.lormelin.client.PTTServiceHelpers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lormelin.client.PTTAudioCodecSupport;
import com.lormelin.client.PTTAudioSessionController;
import com.lormelin.client.UDPSocketManager;

/**
 * The uplink: captures 16-bit mono PCM one frame at a time, encodes each frame to Opus, encrypts
 * it for the relay and sends it as one UDP datagram. The session controller owns the capture
 * state; this thread only sequences the steps.
 */
public class PTTAudioThread extends Thread {
    private static final String TAG = "PTTAudioThread";
    /** Frames of PCM the recorder buffers at least, so a late read does not lose audio. */
    private static final int MIN_BUFFERED_FRAMES = 4;

    private final PTTAudioSessionController session;
    private final boolean dispatch;

    public PTTAudioThread(PTTAudioSessionController session, boolean dispatch) {
        // A named thread makes the capture easy to find in thread dumps and logs.
        super("olem-audio-capture");
        this.session = session;
        this.dispatch = dispatch;
    }

    @Override
    public void run() {
        AudioRecord recorder = null;
        try {
            PTTAudioCodecSupport.AudioConfigSnapshot config = session.resolveAudioConfig();
            if (config == null) {
                // Reported before the audio mode is touched, so a failed config changes nothing.
                session.onThreadFailure(this);
                return;
            }
            // The audio mode is set before the recorder is built, so the recorder is created under
            // the communication mode.
            session.prepareCaptureAudioMode();

            // 16-bit samples take 2 bytes each. With frameSize 960, a frame is 1920 bytes and the
            // buffer is at least 7680 bytes, or the platform minimum if that is larger.
            int bytesPerFrame = config.frameSize * 2;
            int bufferSize = Math.max(
                    AudioRecord.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    bytesPerFrame * MIN_BUFFERED_FRAMES);
            recorder = session.getAudioRecordFactory().create(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    config.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                session.onThreadFailure(this);
                return;
            }
            // The recorder is handed to the session first, so a stop can release it. The check
            // below then sees that stop.
            session.setRecorder(recorder);
            // A stop that came while the recorder was being built ends the thread quietly.
            if (!session.shouldContinueAudioThread()) {
                return;
            }
            recorder.startRecording();
            // If the session refuses the start, the thread just leaves. The finally block still
            // stops and releases the recorder.
            if (!session.onCaptureStarted(this, dispatch)) {
                return;
            }

            // One buffer is reused for every frame. readFrame either fills it completely or fails,
            // so no stale bytes are ever encoded.
            byte[] pcm = new byte[bytesPerFrame];
            while (session.shouldContinueAudioThread() && !isInterrupted()) {
                if (!readFrame(recorder, pcm)) {
                    // A failed read while audio is still wanted is a capture failure; after a
                    // stop, the released recorder ends the read and this is a normal exit.
                    if (session.shouldContinueAudioThread()) {
                        session.onThreadFailure(this);
                    }
                    return;
                }
                PTTAudioCodecSupport.UplinkEncoderHandle encoder = session.getUplinkEncoder();
                // A missing encoder or empty output drops only this frame. Capture goes on.
                byte[] opus = encoder == null ? null : encoder.encode(pcm, config.frameSizeConstant);
                if (opus == null || opus.length == 0) {
                    continue;
                }
                byte[] packet = session.getMediaCryptoState().encryptUplink(
                        session.getActiveChannelId(), session.getCurrentUserId(), opus);
                UDPSocketManager udp = session.getUdpSocketManager();
                // A frame that could not be encrypted, or that has no socket yet, is dropped, not
                // queued.
                if (packet == null || udp == null) {
                    continue;
                }
                // A send failure loses one packet. It does not stop the capture.
                try {
                    udp.SendData(packet);
                } catch (Exception e) {
                    Log.w(TAG, "uplink send failed: " + e.getMessage());
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "capture failed", e);
            // A crash after a stop is not reported as a capture failure.
            if (session.shouldContinueAudioThread()) {
                session.onThreadFailure(this);
            }
        } finally {
            // Runs on every exit, early returns included, so the recorder is always released and
            // unregistered.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException ignored) {
                    // already stopped or released by stopAudio
                }
                recorder.release();
                session.clearRecorder(recorder);
            }
            // Always the last step, whatever path ended the thread.
            session.onAudioThreadFinished(this);
        }
    }

    /** Reads exactly one frame, looping over short reads; false on a read error. */
    private static boolean readFrame(AudioRecord recorder, byte[] frame) {
        int offset = 0;
        while (offset < frame.length) {
            int read = recorder.read(frame, offset, frame.length - offset);
            // AudioRecord.read returns negative error codes. Zero is treated as a failure too, so
            // the loop cannot spin without progress.
            if (read <= 0) {
                return false;
            }
            offset += read;
        }
        return true;
    }
}
