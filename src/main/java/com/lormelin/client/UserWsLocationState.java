/*
 * Keeps the latest position fix and encodes it into compact binary location frames, carrying
 * either absolute coordinates or 16-bit deltas from the last frame known to have been sent. A
 * caller caches a fix with cacheLatest, takes an opcode from nextOpcode, builds bytes with
 * buildFrame, then reports the outcome with markSent or markSendFailed. buildFrame stages what it
 * encoded in the built fields, and only markSent promotes them to the sent base. The class holds
 * no lock of its own; the reporter calls each method under its own monitor.
 */
package com.lormelin.client;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class UserWsLocationState {

    /**
     * Integer.MIN_VALUE means nothing has been sent yet. An unset latitude or longitude forces an
     * absolute frame, and clamped battery (0..100) and volume (0..10) can never equal it, so they
     * are included until a send succeeds.
     */
    private int lastSentLatE7 = Integer.MIN_VALUE;
    private int lastSentLngE7 = Integer.MIN_VALUE;
    private int lastSentBearingCdeg = Integer.MIN_VALUE;
    private int lastSentBattery = Integer.MIN_VALUE;
    private int lastSentVolume = Integer.MIN_VALUE;
    private long lastLocationSnapshotAtMs = 0L;
    // What the last built frame carried, which becomes the sent base once its send succeeds.
    private int builtLatE7 = Integer.MIN_VALUE;
    private int builtLngE7 = Integer.MIN_VALUE;
    private int builtBearingCdeg = Integer.MIN_VALUE;
    /**
     * Counts successful sends only, so failed sends do not shift the every-third timestamp
     * schedule.
     */
    private long locationFrameCounter = 0L;
    /**
     * Starts true so the first frame is a full snapshot. Reconnects and failed sends set it again,
     * and only markSent clears it.
     */
    private boolean forceSnapshot = true;

    private boolean hasLatestLocation = false;
    private double latestLat = 0.0;
    private double latestLng = 0.0;
    private float latestBearing = 0.0f;
    private float latestSpeed = 0.0f;

    void cacheLatest(double lat, double lng, float bearing, float speed) {
        latestLat = lat;
        latestLng = lng;
        latestBearing = bearing;
        latestSpeed = speed;
        hasLatestLocation = true;
    }

    boolean hasLatestLocation() {
        return hasLatestLocation;
    }

    double latestLat() {
        return latestLat;
    }

    double latestLng() {
        return latestLng;
    }

    float latestBearing() {
        return latestBearing;
    }

    float latestSpeed() {
        return latestSpeed;
    }

    void markReconnectNeeded() {
        forceSnapshot = true;
    }

    byte nextOpcode() {
        return forceSnapshot ? UserWsBinaryProtocol.OP_STATE_SNAPSHOT : UserWsBinaryProtocol.OP_LOCATION_UPDATE;
    }

    /**
     * Returns a little-endian frame: opcode, flags, then two int E7 coordinates or two short
     * deltas, a speed byte, and then an optional bearing short, battery byte, volume byte and int
     * seconds. Coordinates are degrees times 10^7, rounded, so 52.52 becomes 525200000; 180
     * degrees is 1800000000, which still fits an int.
     */
    byte[] buildFrame(byte opcode, int battery, int volume, boolean online, long nowMs) {
        int latE7 = (int) Math.round(latestLat * 1e7);
        int lngE7 = (int) Math.round(latestLng * 1e7);
        int speed = UserWsBinaryProtocol.toSpeedKmhSat(latestSpeed);
        int bearingCdeg = UserWsBinaryProtocol.normalizeBearingCdeg(latestBearing);
        int batteryClamped = UserWsBinaryProtocol.clampInt(battery, 0, 100);
        int volumeClamped = UserWsBinaryProtocol.clampInt(volume, 0, 10);
        builtLatE7 = latE7;
        builtLngE7 = lngE7;
        builtBearingCdeg = bearingCdeg;

        boolean forceAbsolute = forceSnapshot || opcode == UserWsBinaryProtocol.OP_STATE_SNAPSHOT;
        boolean shouldUseAbsolute = forceAbsolute
                || lastSentLatE7 == Integer.MIN_VALUE
                || lastSentLngE7 == Integer.MIN_VALUE
                || isSnapshotDue(nowMs);

        int dLatE7 = 0;
        int dLngE7 = 0;
        // A delta must fit a signed short, about 0.0033 degrees. From a sent latitude of
        // 525200000, a new value of 525210000 gives 10000 and stays a delta, while 525250000 gives
        // 50000 and falls back to absolute.
        if (!shouldUseAbsolute) {
            dLatE7 = latE7 - lastSentLatE7;
            dLngE7 = lngE7 - lastSentLngE7;
            if (dLatE7 < Short.MIN_VALUE || dLatE7 > Short.MAX_VALUE
                    || dLngE7 < Short.MIN_VALUE || dLngE7 > Short.MAX_VALUE) {
                shouldUseAbsolute = true;
            }
        }

        // An absolute frame sets every optional field; a delta frame sends bearing, battery and
        // volume only when they differ from the sent base.
        boolean includeBearing = shouldUseAbsolute || bearingCdeg != lastSentBearingCdeg;
        boolean includeBattery = shouldUseAbsolute || batteryClamped != lastSentBattery;
        boolean includeVolume = shouldUseAbsolute || volumeClamped != lastSentVolume;
        // When the counter is at 0, 3, 6 and so on, a delta frame carries a timestamp; the other
        // delta frames omit it.
        boolean includeTimestamp = shouldUseAbsolute || (locationFrameCounter % 3L) == 0L;

        int flags = 0;
        if (shouldUseAbsolute) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_ABSOLUTE;
        }
        if (includeBearing) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_BEARING;
        }
        if (includeBattery) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_BATTERY;
        }
        if (includeVolume) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_VOLUME;
        }
        if (includeTimestamp) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_TIMESTAMP;
        }
        if (online) {
            flags |= UserWsBinaryProtocol.LOC_FLAG_ONLINE;
        }

        // The largest frame is 1+1+8+1+2+1+1+4 = 19 bytes, so 32 bytes is always enough.
        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(opcode);
        buffer.put((byte) (flags & 0xFF));
        if (shouldUseAbsolute) {
            buffer.putInt(latE7);
            buffer.putInt(lngE7);
        } else {
            buffer.putShort((short) dLatE7);
            buffer.putShort((short) dLngE7);
        }
        buffer.put((byte) speed);
        if (includeBearing) {
            buffer.putShort((short) bearingCdeg);
        }
        if (includeBattery) {
            buffer.put((byte) batteryClamped);
        }
        if (includeVolume) {
            buffer.put((byte) volumeClamped);
        }
        if (includeTimestamp) {
            int tsSec = (int) (nowMs / 1000L);
            buffer.putInt(tsSec);
        }

        // Copies only the bytes written: rewind moves the position back to 0, and get reads
        // payload.length bytes. The cast makes rewind bind to the Buffer signature, which every
        // runtime has, rather than the ByteBuffer override added in Java 9.
        byte[] payload = new byte[buffer.position()];
        ((Buffer) buffer).rewind();
        buffer.get(payload);
        return payload;
    }

    /**
     * Call only after a successful send; the values the built frame carried, not a fix cached
     * since, become the base for the next frame's deltas and change checks.
     */
    void markSent(byte opcode, int battery, int volume, long nowMs) {
        lastSentLatE7 = builtLatE7;
        lastSentLngE7 = builtLngE7;
        lastSentBearingCdeg = builtBearingCdeg;
        lastSentBattery = UserWsBinaryProtocol.clampInt(battery, 0, 100);
        lastSentVolume = UserWsBinaryProtocol.clampInt(volume, 0, 10);
        // A frame sent absolute because a snapshot was due restarts the wait, as a forced one
        // does.
        if (forceSnapshot || opcode == UserWsBinaryProtocol.OP_STATE_SNAPSHOT || isSnapshotDue(nowMs)) {
            lastLocationSnapshotAtMs = nowMs;
            forceSnapshot = false;
        }
        locationFrameCounter++;
    }

    private boolean isSnapshotDue(long nowMs) {
        return (nowMs - lastLocationSnapshotAtMs) >= UserWsBinaryProtocol.LOCATION_SNAPSHOT_INTERVAL_MS;
    }

    /**
     * Leaves the sent base untouched and forces the next frame to be absolute, so no delta is
     * built on a frame whose send failed.
     */
    void markSendFailed() {
        forceSnapshot = true;
    }
}
