/*
 * Turns service settings into an immutable audio configuration snapshot and provides mono Opus
 * encoder and decoder wrappers behind small handle interfaces. A factory interface creates the
 * handles, so callers can use the native implementation or substitute their own. The encoder
 * applies every snapshot field after init. The decoder uses only the sample-rate constant. Each
 * handle owns its own Opus instance and frees it through release.
 */
package com.lormelin.client;

import com.lormelin.client.model.serviceSettings;
import com.lormelin.opus.Constants;
import com.lormelin.opus.Opus;

public final class PTTAudioCodecSupport {
    /**
     * Fallback used when settings report a bitrate of zero or less; for example, 0 becomes 18000
     * bps.
     */
    private static final int DEFAULT_OPUS_BITRATE_BPS = 18_000;

    private PTTAudioCodecSupport() {
    }

    /**
     * Returns one shared instance, which works because the native factory holds no state.
     */
    static CodecHandleFactory nativeCodecHandleFactory() {
        return NativeCodecHandleFactory.INSTANCE;
    }

    /**
     * Values are copied once from settings, so later settings changes do not affect codecs built
     * from this snapshot until it is rebuilt.
     */
    public static final class AudioConfigSnapshot {
        public final int sampleRate;
        public final int frameSize;
        public final Constants.SampleRate sampleRateConstant;
        public final Constants.FrameSize frameSizeConstant;
        public final int bitrate;
        public final int complexity;
        public final boolean vbr;
        public final boolean dtx;
        public final boolean inbandFec;
        public final int packetLossPercent;

        private AudioConfigSnapshot(int sampleRate,
                                    int frameSize,
                                    Constants.SampleRate sampleRateConstant,
                                    Constants.FrameSize frameSizeConstant,
                                    int bitrate,
                                    int complexity,
                                    boolean vbr,
                                    boolean dtx,
                                    boolean inbandFec,
                                    int packetLossPercent) {
            this.sampleRate = sampleRate;
            this.frameSize = frameSize;
            this.sampleRateConstant = sampleRateConstant;
            this.frameSizeConstant = frameSizeConstant;
            this.bitrate = bitrate;
            this.complexity = complexity;
            this.vbr = vbr;
            this.dtx = dtx;
            this.inbandFec = inbandFec;
            this.packetLossPercent = packetLossPercent;
        }

        /**
         * Null settings yield null instead of an exception. Only the bitrate is defaulted; every
         * other value is passed through unchanged, and any exception from a getter propagates to
         * the caller.
         */
        static AudioConfigSnapshot fromSettings(serviceSettings settings) throws Exception {
            if (settings == null) {
                return null;
            }
            int bitrate = settings.getOpusBitrateBps();
            if (bitrate <= 0) {
                bitrate = DEFAULT_OPUS_BITRATE_BPS;
            }
            return new AudioConfigSnapshot(
                    settings.getSampleRate(),
                    settings.getFrameSize(),
                    settings.getSampleRateConstant(),
                    settings.getFrameSizeConstant(),
                    bitrate,
                    settings.getOpusComplexity(),
                    settings.getOpusVbr(),
                    settings.getOpusDtx(),
                    settings.getOpusInbandFec(),
                    settings.getOpusPacketLossPercent()
            );
        }
    }

    /**
     * Shared release contract, so the controller can free encoders and decoders through one
     * helper.
     */
    interface CodecHandle {
        void release();
    }

    public interface UplinkEncoderHandle extends CodecHandle {
        byte[] encode(byte[] pcm, Constants.FrameSize frameSize);
    }

    interface DownlinkDecoderHandle extends CodecHandle {
        /**
         * decodeFec is passed to the native decoder unchanged.
         */
        byte[] decode(byte[] opus, Constants.FrameSize frameSize, int decodeFec);
    }

    /**
     * Either method may throw; a caller that created an encoder before a decoder failure is left
     * holding it and must release it.
     */
    interface CodecHandleFactory {
        UplinkEncoderHandle createUplink(AudioConfigSnapshot config) throws Exception;

        DownlinkDecoderHandle createDownlink(AudioConfigSnapshot config) throws Exception;
    }

    private static final class NativeCodecHandleFactory implements CodecHandleFactory {
        private static final NativeCodecHandleFactory INSTANCE = new NativeCodecHandleFactory();

        @Override
        public UplinkEncoderHandle createUplink(AudioConfigSnapshot config) throws Exception {
            return new NativeUplinkEncoderHandle(config);
        }

        @Override
        public DownlinkDecoderHandle createDownlink(AudioConfigSnapshot config) throws Exception {
            return new NativeDownlinkDecoderHandle(config);
        }
    }

    private static final class NativeUplinkEncoderHandle implements UplinkEncoderHandle {
        /**
         * A separate Opus instance per handle keeps encoder and decoder native state independent.
         */
        private final Opus codec = new Opus();

        /**
         * Mono VoIP encoder. Each setter applies one snapshot field, so a value the native layer
         * rejects makes the constructor release the encoder and throw, and no handle is returned.
         */
        private NativeUplinkEncoderHandle(AudioConfigSnapshot config) throws Exception {
            // Init sits outside the try, so the cleanup release runs only after init has
            // succeeded.
            codec.encoderInit(
                    config.sampleRateConstant,
                    Constants.Channels.Companion.mono(),
                    Constants.Application.Companion.voip()
            );
            try {
                codec.encoderSetBitrate(Constants.Bitrate.Companion.instance(config.bitrate));
                codec.encoderSetComplexity(Constants.Complexity.Companion.instance(config.complexity));
                codec.encoderSetVbr(config.vbr);
                codec.encoderSetDtx(config.dtx);
                codec.encoderSetInbandFec(config.inbandFec);
                codec.encoderSetPacketLossPercent(config.packetLossPercent);
            } catch (Exception e) {
                codec.encoderRelease();
                throw e;
            }
        }

        @Override
        public byte[] encode(byte[] pcm, Constants.FrameSize frameSize) {
            return codec.encode(pcm, frameSize);
        }

        @Override
        public void release() {
            // Frees the native encoder; the handle should not be used to encode afterwards.
            codec.encoderRelease();
        }
    }

    private static final class NativeDownlinkDecoderHandle implements DownlinkDecoderHandle {
        private final Opus codec = new Opus();

        /**
         * Only the sample-rate constant and mono layout configure the decoder; bitrate and the
         * other encoder fields do not apply to it.
         */
        private NativeDownlinkDecoderHandle(AudioConfigSnapshot config) throws Exception {
            codec.decoderInit(config.sampleRateConstant, Constants.Channels.Companion.mono());
        }

        @Override
        public byte[] decode(byte[] opus, Constants.FrameSize frameSize, int decodeFec) {
            return codec.decode(opus, frameSize, decodeFec);
        }

        @Override
        public void release() {
            // Frees the native decoder state created in the constructor.
            codec.decoderRelease();
        }
    }
}
