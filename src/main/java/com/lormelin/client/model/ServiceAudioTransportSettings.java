/*
 * Holds the audio transport settings read from JSON: websocket URL and port, UDP port, frame size,
 * sample rate and Opus encoder options. Each Opus option is looked up first in a nested "opus"
 * object, then under several flat key spellings, and finally given a default. Accessors derive the
 * service host and websocket base URL, check that frame size and sample rate form a supported Opus
 * frame before mapping them to the Opus library constants, and clamp the numeric Opus values.
 * Instances from empty() hold a zero sample rate, so the constant getters throw on them.
 */
package com.lormelin.client.model;

import android.net.Uri;
import android.util.Log;

import com.lormelin.opus.Constants;

import java.util.Locale;

import org.json.JSONObject;

final class ServiceAudioTransportSettings {
    /**
     * Both lists are read only by validateAudioConfig. Frame durations are in milliseconds.
     */
    private static final int[] SUPPORTED_SAMPLE_RATES = {8000, 12000, 16000, 24000, 48000};
    private static final int[] SUPPORTED_FRAME_DURATIONS_MS = {20, 40, 60};
    /**
     * Returned by the nested-object read when it finds no usable value, which tells parse to try
     * the flat keys next.
     */
    private static final int OPUS_PARSE_SENTINEL = Integer.MIN_VALUE;
    private final String wsUrl;
    private final int wsPort;
    private final int frameSize;
    private final int sampleRate;
    private final int udpPort;
    private final int opusBitrateBps;
    private final int opusComplexity;
    private final boolean opusVbr;
    private final boolean opusDtx;
    private final boolean opusInbandFec;
    private final int opusPacketLossPercent;

    private ServiceAudioTransportSettings(
            String wsUrl,
            int wsPort,
            int frameSize,
            int sampleRate,
            int udpPort,
            int opusBitrateBps,
            int opusComplexity,
            boolean opusVbr,
            boolean opusDtx,
            boolean opusInbandFec,
            int opusPacketLossPercent) {
        this.wsUrl = wsUrl;
        this.wsPort = wsPort;
        this.frameSize = frameSize;
        this.sampleRate = sampleRate;
        this.udpPort = udpPort;
        this.opusBitrateBps = opusBitrateBps;
        this.opusComplexity = opusComplexity;
        this.opusVbr = opusVbr;
        this.opusDtx = opusDtx;
        this.opusInbandFec = opusInbandFec;
        this.opusPacketLossPercent = opusPacketLossPercent;
    }

    static ServiceAudioTransportSettings empty() {
        return new ServiceAudioTransportSettings("", 0, 0, 0, 0, 0, 0, false, false, false, 0);
    }

    /**
     * settings must be non-null because optJSONObject is called on it directly. For example,
     * {"opus":{"bitrate":24000},"opusBitrate":12000} gives 24000, the flat key alone gives 12000,
     * and neither gives 18000.
     */
    static ServiceAudioTransportSettings parse(JSONObject settings) {
        JSONObject opus = settings.optJSONObject("opus");
        int opusBitrateBps = readOptionalInt(opus, OPUS_PARSE_SENTINEL, "bitrate", "bitrateBps", "targetBitrateBps");
        if (opusBitrateBps == OPUS_PARSE_SENTINEL) {
            opusBitrateBps = readOptionalInt(settings, 18000, "opusBitrate", "opusBitrateBps", "opus_bitrate");
        }

        int opusComplexity = readOptionalInt(opus, OPUS_PARSE_SENTINEL, "complexity");
        if (opusComplexity == OPUS_PARSE_SENTINEL) {
            opusComplexity = readOptionalInt(settings, 5, "opusComplexity", "opus_complexity");
        }

        // With a null fallback this returns null only when none of the names is present, which is
        // what triggers the flat-key lookup.
        Boolean opusVbr = readOptionalBoolean(opus, null, "vbr");
        if (opusVbr == null) {
            opusVbr = readOptionalBoolean(settings, true, "opusVbr", "opus_vbr");
        }

        Boolean opusDtx = readOptionalBoolean(opus, null, "dtx");
        if (opusDtx == null) {
            opusDtx = readOptionalBoolean(settings, false, "opusDtx", "opus_dtx");
        }

        Boolean opusInbandFec = readOptionalBoolean(opus, null, "inbandFec", "inband_fec", "fec");
        if (opusInbandFec == null) {
            opusInbandFec = readOptionalBoolean(settings, false,
                    "opusInbandFec", "opus_inband_fec", "opusFec", "opus_fec");
        }

        int opusPacketLossPercent = readOptionalInt(opus, OPUS_PARSE_SENTINEL, "packetLossPercent", "packet_loss_percent");
        if (opusPacketLossPercent == OPUS_PARSE_SENTINEL) {
            opusPacketLossPercent = readOptionalInt(settings, 0,
                    "opusPacketLossPercent", "opus_packet_loss_percent", "opusExpectedPacketLossPercent");
        }

        // The top-level fields each use a single key. The defaults 320 and 16000 together make a
        // 20 ms frame, which passes validation.
        return new ServiceAudioTransportSettings(
                readString(settings, "wsUrl", ""),
                readInt(settings, "wsPort", 443),
                readInt(settings, "frameSize", 320),
                readInt(settings, "sampleRate", 16000),
                readInt(settings, "udpPort", 0),
                opusBitrateBps,
                opusComplexity,
                opusVbr != null && opusVbr,
                opusDtx != null && opusDtx,
                opusInbandFec != null && opusInbandFec,
                opusPacketLossPercent);
    }

    /**
     * A non-empty requested URL always wins. Otherwise the host is taken from the normalized
     * wsUrl, and when wsUrl is empty the requested value, null or "", is returned unchanged.
     */
    String resolveServiceHost(String requestedServiceUrl) {
        if (requestedServiceUrl != null && !requestedServiceUrl.isEmpty()) {
            return requestedServiceUrl;
        }
        if (wsUrl == null || wsUrl.isEmpty()) {
            return requestedServiceUrl;
        }
        Uri uri = Uri.parse(normalizeWsUrl(wsUrl));
        return uri.getHost() == null ? "" : uri.getHost();
    }

    int getPort() {
        return wsPort;
    }

    int getUdpPort() {
        return udpPort;
    }

    String buildWsBaseUrl(String serviceUrl) {
        if (wsUrl != null && !wsUrl.trim().isEmpty()) {
            return normalizeWsUrl(wsUrl);
        }

        String stripped = serviceUrl == null ? "" : serviceUrl.trim();
        if (stripped.startsWith("http://")) {
            stripped = stripped.substring(7);
        } else if (stripped.startsWith("https://")) {
            stripped = stripped.substring(8);
        } else if (stripped.startsWith("ws://")) {
            stripped = stripped.substring(5);
        } else if (stripped.startsWith("wss://")) {
            stripped = stripped.substring(6);
        }

        while (stripped.endsWith("/")) {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        if (stripped.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder("wss://").append(stripped);
        // Port 443 is left out because it is the wss default. A zero or negative port is left out
        // as well.
        if (wsPort > 0 && wsPort != 443) {
            builder.append(":").append(wsPort);
        }
        builder.append("/ws");
        return builder.toString();
    }

    int getFrameSize() {
        return frameSize;
    }

    /**
     * Throws IllegalArgumentException from validation before the frame size is mapped to a library
     * constant.
     */
    Constants.FrameSize getFrameSizeConstant() {
        validateAudioConfig();
        return Constants.FrameSize.Companion._custom(frameSize);
    }

    int getSampleRate() {
        return sampleRate;
    }

    Constants.SampleRate getSampleRateConstant() throws Exception {
        validateAudioConfig();
        if (sampleRate == 8000) {
            return Constants.SampleRate.Companion._8000();
        }
        if (sampleRate == 12000) {
            return Constants.SampleRate.Companion._12000();
        }
        if (sampleRate == 16000) {
            return Constants.SampleRate.Companion._16000();
        }
        if (sampleRate == 24000) {
            return Constants.SampleRate.Companion._24000();
        }
        if (sampleRate == 48000) {
            return Constants.SampleRate.Companion._48000();
        }
        Log.d("ERROR", "Sample Rate Value: " + sampleRate + "is Not Supported");
        throw new Exception("Sample Rate Value: " + sampleRate + "is Not Supported");
    }

    /**
     * For example, 320 samples at 16000 Hz is 20 ms and passes, and 480 at 8000 is 60 ms and
     * passes. 400 at 16000 is an even 25 ms and is rejected, and 100 at 12000 leaves a remainder
     * and is rejected.
     */
    private void validateAudioConfig() {
        if (!isSupportedSampleRate(sampleRate)) {
            throw new IllegalArgumentException("sampleRate " + sampleRate + " is not supported");
        }
        if (frameSize <= 0) {
            throw new IllegalArgumentException("frameSize " + frameSize + " is not supported");
        }
        // frameSize is multiplied as a long, so large frame sizes cannot overflow int before the
        // division.
        long durationMs = (frameSize * 1000L) / sampleRate;
        if ((frameSize * 1000L) % sampleRate != 0L || !isSupportedFrameDuration((int) durationMs)) {
            throw new IllegalArgumentException("frameSize " + frameSize + " is not a supported Opus frame duration");
        }
    }

    private static boolean isSupportedSampleRate(int candidate) {
        for (int supported : SUPPORTED_SAMPLE_RATES) {
            if (supported == candidate) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSupportedFrameDuration(int durationMs) {
        for (int supported : SUPPORTED_FRAME_DURATIONS_MS) {
            if (supported == durationMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamping happens on read, so a stored bitrate of 500 is returned as 6000 and 200000 as
     * 128000.
     */
    int getOpusBitrateBps() {
        return clampInt(opusBitrateBps, 6_000, 128_000);
    }

    int getOpusComplexity() {
        return clampInt(opusComplexity, 0, 10);
    }

    boolean getOpusVbr() {
        return opusVbr;
    }

    boolean getOpusDtx() {
        return opusDtx;
    }

    boolean getOpusInbandFec() {
        return opusInbandFec;
    }

    int getOpusPacketLossPercent() {
        return clampInt(opusPacketLossPercent, 0, 100);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalizeWsUrl(String wsUrl) {
        String normalized = wsUrl.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        if (normalized.startsWith("http://")) {
            normalized = "ws://" + normalized.substring(7);
        } else if (normalized.startsWith("https://")) {
            normalized = "wss://" + normalized.substring(8);
        } else if (!normalized.startsWith("ws://") && !normalized.startsWith("wss://")) {
            normalized = "wss://" + normalized;
        }

        Uri uri = Uri.parse(normalized);
        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            normalized = uri.buildUpon().path("/ws").build().toString();
        }
        return normalized;
    }

    /**
     * Numbers are truncated. Strings are parsed without trimming, and any other type returns the
     * fallback.
     */
    private static int readInt(JSONObject settings, String name, int fallback) {
        if (settings == null || !settings.has(name) || settings.isNull(name)) {
            return fallback;
        }
        Object value = settings.opt(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }

        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        return fallback;
    }

    /**
     * The first present name decides. If its value cannot be read, the fallback is returned, which
     * for the sentinel still sends parse on to the flat keys.
     */
    private static int readOptionalInt(JSONObject settings, int fallback, String... names) {
        if (settings == null) {
            return fallback;
        }
        for (String name : names) {
            if (settings.has(name) && !settings.isNull(name)) {
                return readInt(settings, name, fallback);
            }
        }
        return fallback;
    }

    private static String readString(JSONObject settings, String name, String fallback) {
        if (settings == null || !settings.has(name) || settings.isNull(name)) {
            return fallback;
        }
        return settings.optString(name, fallback);
    }

    private static boolean readBoolean(JSONObject settings, String name, boolean fallback) {
        if (settings == null || !settings.has(name) || settings.isNull(name)) {
            return fallback;
        }

        Object value = settings.opt(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            String text = ((String) value).trim().toLowerCase(Locale.ENGLISH);
            if ("1".equals(text) || "true".equals(text) || "yes".equals(text)) {
                return true;
            }
            if ("0".equals(text) || "false".equals(text) || "no".equals(text)) {
                return false;
            }
        }
        return fallback;
    }

    /**
     * The first present name decides, and readBoolean is given false as its fallback. A present
     * but unrecognised value such as "maybe" or 2 therefore reads as false instead of returning
     * this method's fallback, and it does not lead on to the flat-key lookup.
     */
    private static Boolean readOptionalBoolean(JSONObject settings, Boolean fallback, String... names) {
        if (settings == null) {
            return fallback;
        }
        for (String name : names) {
            if (settings.has(name) && !settings.isNull(name)) {
                return readBoolean(settings, name, false);
            }
        }
        return fallback;
    }
}
