/*
 * Puts AudioRecord construction behind an interface so capture code can be given substitute
 * instances; DEFAULT passes all five arguments straight to the platform constructor.
 */
package com.lormelin.client;

import android.media.AudioRecord;

/** Creates Android capture instances; returns null when recording is not permitted. */
public interface AudioRecordFactory {
    AudioRecord create(int source, int sampleRate, int channels, int encoding, int bufferSize);

    AudioRecordFactory DEFAULT = new AudioRecordFactory() {
        @Override
        public AudioRecord create(int source, int sampleRate, int channels, int encoding, int bufferSize) {
            try {
                return new AudioRecord(source, sampleRate, channels, encoding, bufferSize);
            } catch (SecurityException ignored) {
                return null;
            }
        }
    };
}
