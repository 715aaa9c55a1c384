/*
 * Stand-in for the app's outside Opus wrapper (com.lormelin.opus), which is not available here.
 * Only the members the app calls; each value is the raw libopus number it names. The codec work
 * itself is handed on to concentus (pure Java Opus) by Opus.java beside this file.
 */
package com.lormelin.opus;

public final class Constants {
    private Constants() {
    }

    public static final class SampleRate {
        final int v;

        private SampleRate(int v) {
            this.v = v;
        }

        public static final class Companion {
            public static SampleRate _8000() { return new SampleRate(8000); }
            public static SampleRate _12000() { return new SampleRate(12000); }
            public static SampleRate _16000() { return new SampleRate(16000); }
            public static SampleRate _24000() { return new SampleRate(24000); }
            public static SampleRate _48000() { return new SampleRate(48000); }
        }
    }

    /** Samples per channel in one frame. */
    public static final class FrameSize {
        final int v;

        private FrameSize(int v) {
            this.v = v;
        }

        public static final class Companion {
            public static FrameSize _custom(int samplesPerChannel) { return new FrameSize(samplesPerChannel); }
        }
    }

    public static final class Channels {
        final int v;

        private Channels(int v) {
            this.v = v;
        }

        public static final class Companion {
            public static Channels mono() { return new Channels(1); }
        }
    }

    public static final class Application {
        final int v;

        private Application(int v) {
            this.v = v;
        }

        public static final class Companion {
            /** OPUS_APPLICATION_VOIP */
            public static Application voip() { return new Application(2048); }
        }
    }

    public static final class Bitrate {
        final int v;

        private Bitrate(int v) {
            this.v = v;
        }

        public static final class Companion {
            public static Bitrate instance(int bitsPerSecond) { return new Bitrate(bitsPerSecond); }
        }
    }

    public static final class Complexity {
        final int v;

        private Complexity(int v) {
            this.v = v;
        }

        public static final class Companion {
            public static Complexity instance(int complexity) { return new Complexity(complexity); }
        }
    }
}
