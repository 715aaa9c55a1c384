/*
 * Lets callers substitute how audio worker threads are built; DEFAULT constructs a PTTAudioThread
 * from the given session controller and dispatch flag.
 */
package com.lormelin.client;

import com.lormelin.client.PTTServiceHelpers.PTTAudioThread;

/** Creates audio capture/send worker threads. */
public interface AudioCaptureThreadFactory {
    Thread create(PTTAudioSessionController sessionController, boolean dispatch);

    AudioCaptureThreadFactory DEFAULT = new AudioCaptureThreadFactory() {
        @Override
        public Thread create(PTTAudioSessionController sessionController, boolean dispatch) {
            return new PTTAudioThread(sessionController, dispatch);
        }
    };
}
