/*
 * Encodes small binary frames that each start with a one-byte opcode. Text fields are UTF-8 with a
 * one-byte length prefix and are capped at 255 bytes. The numeric helpers fit bearing, speed and
 * status values into fixed integer ranges for these frames.
 */
package com.lormelin.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class UserWsBinaryProtocol {
    static final long LOCATION_SNAPSHOT_INTERVAL_MS = 10_000L;
    static final int OFFLINE_LOCATION_RECORD_BYTES = 29;

    /**
     * Bit values by shift: absolute 1, bearing 2, battery 4, volume 8, timestamp 16, online 32.
     */
    static final int LOC_FLAG_ABSOLUTE = 1 << 0;
    static final int LOC_FLAG_BEARING = 1 << 1;
    static final int LOC_FLAG_VOLUME = 1 << 3;
    static final int LOC_FLAG_BATTERY = 1 << 2;
    static final int LOC_FLAG_TIMESTAMP = 1 << 4;
    static final int LOC_FLAG_ONLINE = 1 << 5;

    static final byte OP_LOCATION_UPDATE = 0x10;
    static final byte OP_TAXI_STATUS = 0x14;
    static final byte OP_DRIVER_NAME = 0x15;
    static final byte OP_STATE_SNAPSHOT = 0x16;
    static final byte OP_OFFLINE_LOCATION_BATCH = 0x17;
    static final byte OP_UDP_BIND_REQUEST = 0x13;
    static final byte[] UDP_BIND_REQUEST_FRAME = new byte[]{OP_UDP_BIND_REQUEST};
    private static final int SPEED_SATURATION_KMH = 250;

    private UserWsBinaryProtocol() {
    }

    /**
     * Layout is opcode 0x15, a length byte, then the name bytes: "abc" gives 0x15 0x03 'a' 'b'
     * 'c', and null gives 0x15 0x00.
     */
    static byte[] buildDriverNameFrame(String driverName) {
        byte[] nameBytes = normalizeUtf8WithMaxLen(driverName, 0xFF);
        ByteBuffer frame = ByteBuffer.allocate(2 + nameBytes.length);
        frame.order(ByteOrder.LITTLE_ENDIAN);
        frame.put(OP_DRIVER_NAME);
        frame.put((byte) (nameBytes.length & 0xFF));
        frame.put(nameBytes);
        return toPayload(frame);
    }

    /**
     * Layout is opcode 0x14, the status code, a length byte, then the destination bytes: status
     * "2" with a null destination gives 0x14 0x02 0x00.
     */
    static byte[] buildTaxiStatusFrame(String status, String destination) {
        byte[] destinationBytes = normalizeUtf8WithMaxLen(destination, 0xFF);
        ByteBuffer frame = ByteBuffer.allocate(3 + destinationBytes.length);
        frame.order(ByteOrder.LITTLE_ENDIAN);
        frame.put(OP_TAXI_STATUS);
        frame.put((byte) (taxiStatusToCode(status) & 0xFF));
        frame.put((byte) (destinationBytes.length & 0xFF));
        frame.put(destinationBytes);
        return toPayload(frame);
    }

    static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns hundredths of a degree in 0..35999: -90.5 becomes 269.5 and then 26950, 359.999
     * rounds to 36000 and is clamped to 35999, and NaN or infinity gives 0.
     */
    static int normalizeBearingCdeg(float bearingDegrees) {
        if (!Float.isFinite(bearingDegrees)) return 0;
        float normalized = bearingDegrees % 360f;
        if (normalized < 0f) normalized += 360f;
        return clampInt(Math.round(normalized * 100f), 0, 35_999);
    }

    /**
     * Converts m/s to km/h and rounds: 10 m/s gives 36, 100 m/s gives 360 and saturates at 250,
     * and negative speeds give 0.
     */
    static int toSpeedKmhSat(float speedMps) {
        if (!Float.isFinite(speedMps)) return 0;
        return clampInt(Math.round((speedMps * 3600f) / 1000f), 0, SPEED_SATURATION_KMH);
    }

    static int taxiStatusToCode(String status) {
        // Only the exact strings "1" to "4" map to codes; null, " 1" or "5" give 0.
        if ("1".equals(status)) return 1;
        if ("2".equals(status)) return 2;
        if ("3".equals(status)) return 3;
        if ("4".equals(status)) return 4;
        return 0;
    }

    // Truncates at code point boundaries so the UTF-8 result never exceeds maxBytes.
    private static byte[] normalizeUtf8WithMaxLen(String raw, int maxBytes) {
        // Null and empty input give an empty array, and input already within the limit skips the
        // walk; 254 ASCII bytes plus a 2-byte é make 256 bytes, so the walk keeps only the 254.
        String safe = raw == null ? "" : raw;
        if (safe.isEmpty() || maxBytes <= 0) return new byte[0];
        byte[] full = safe.getBytes(StandardCharsets.UTF_8);
        if (full.length <= maxBytes) return full;

        StringBuilder trimmed = new StringBuilder(safe.length());
        int total = 0;
        for (int i = 0; i < safe.length(); ) {
            int codePoint = safe.codePointAt(i);
            String one = new String(Character.toChars(codePoint));
            byte[] encoded = one.getBytes(StandardCharsets.UTF_8);
            if (total + encoded.length > maxBytes) break;
            trimmed.appendCodePoint(codePoint);
            total += encoded.length;
            i += Character.charCount(codePoint);
        }
        return trimmed.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] toPayload(ByteBuffer frame) {
        // Copies the bytes written so far: position is read as the length before rewind moves it
        // back to 0 for get.
        byte[] out = new byte[frame.position()];
        frame.rewind();
        frame.get(out);
        return out;
    }
}
