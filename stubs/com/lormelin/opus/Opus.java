/*
 * Stand-in for the app's outside Opus wrapper (com.lormelin.opus), which is not available here.
 * Only the members the app calls. One instance holds at most one encoder and one decoder; the
 * encoding and decoding are done by concentus (io.github.jaredmdobson:concentus, pure Java Opus).
 * PCM is 16-bit little-endian mono bytes, as AudioRecord and AudioTrack use it.
 */
package com.lormelin.opus;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Arrays;

public class Opus {
    /** The largest packet libopus recommends for one frame. */
    private static final int MAX_PACKET_BYTES = 1275;

    private OpusEncoder encoder;
    private OpusDecoder decoder;
    private int encoderChannels = 1;
    private int decoderChannels = 1;

    public void encoderInit(Constants.SampleRate sampleRate, Constants.Channels channels,
                            Constants.Application application) throws OpusException {
        OpusApplication mode = application.v == 2048 ? OpusApplication.OPUS_APPLICATION_VOIP
                : application.v == 2051 ? OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
                : OpusApplication.OPUS_APPLICATION_AUDIO;
        encoder = new OpusEncoder(sampleRate.v, channels.v, mode);
        encoderChannels = channels.v;
    }

    public void encoderSetBitrate(Constants.Bitrate bitrate) {
        encoder.setBitrate(bitrate.v);
    }

    public void encoderSetComplexity(Constants.Complexity complexity) {
        encoder.setComplexity(complexity.v);
    }

    public void encoderSetVbr(boolean vbr) {
        encoder.setUseVBR(vbr);
    }

    public void encoderSetDtx(boolean dtx) {
        encoder.setUseDTX(dtx);
    }

    public void encoderSetInbandFec(boolean inbandFec) {
        encoder.setUseInbandFEC(inbandFec);
    }

    public void encoderSetPacketLossPercent(int percent) {
        encoder.setPacketLossPercent(percent);
    }

    /** One Opus packet of exact length for one frame of PCM, or null on error. */
    public byte[] encode(byte[] pcm, Constants.FrameSize frameSize) {
        if (encoder == null || pcm == null || pcm.length < frameSize.v * encoderChannels * 2) {
            return null;
        }
        byte[] packet = new byte[MAX_PACKET_BYTES];
        try {
            int length = encoder.encode(pcm, 0, frameSize.v, packet, 0, packet.length);
            return length > 0 ? Arrays.copyOf(packet, length) : null;
        } catch (OpusException | RuntimeException e) {
            return null;
        }
    }

    public void encoderRelease() {
        encoder = null;
    }

    public void decoderInit(Constants.SampleRate sampleRate, Constants.Channels channels) throws OpusException {
        decoder = new OpusDecoder(sampleRate.v, channels.v);
        decoderChannels = channels.v;
    }

    /** PCM bytes of the decoded frame, or null on error. */
    public byte[] decode(byte[] opus, Constants.FrameSize frameSize, int fec) {
        if (decoder == null) {
            return null;
        }
        byte[] pcm = new byte[frameSize.v * decoderChannels * 2];
        try {
            int samples = decoder.decode(opus, 0, opus == null ? 0 : opus.length, pcm, 0, frameSize.v, fec != 0);
            return samples > 0 ? Arrays.copyOf(pcm, samples * decoderChannels * 2) : null;
        } catch (OpusException | RuntimeException e) {
            return null;
        }
    }

    public void decoderRelease() {
        decoder = null;
    }
}
