package com.lormelin.client;

import com.lormelin.client.PTTServiceHelpers.PTTAudioThread;

/** Creates audio capture/send worker threads. */
public interface AudioCaptureThreadFactory {
    Thread create(PTTAudioSessionController sessionController, boolean audioDispatchQueued);

    AudioCaptureThreadFactory DEFAULT = new AudioCaptureThreadFactory() {
        @Override
        public Thread create(PTTAudioSessionController sessionController, boolean audioDispatchQueued) {
            return new PTTAudioThread(sessionController, audioDispatchQueued);
        }
    };
}
