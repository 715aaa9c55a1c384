/*
 * Holds the AES-CTR keys and counters used to encrypt outgoing and decrypt incoming voice packets.
 * Keys arrive per epoch through updateFromWs, which can also switch the active epoch, and uplink
 * further needs an 8-byte nonce base from setUplinkNonceBase before encryptUplink returns a
 * packet. Each packet starts with a 3-byte header of epoch and sequence, from which both ends
 * rebuild the 16-byte counter block, so sender and receiver must agree on the IV layouts built
 * here. All public methods are synchronized, so keys, counters and replay marks change under one
 * lock.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class MediaCryptoState {
    private static final String TAG = "MEDIA_CRYPTO";

    private static final int KEY_BYTES = 32;
    /**
     * Header: byte 0 is the low 8 bits of the epoch, bytes 1-2 the sequence, low byte first.
     */
    private static final int HEADER_BYTES = 3;

    private static final int MAX_SEQ = 0xFFFF;

    private static final byte DIR_UPLINK = 1;
    private static final byte DIR_DOWNLINK = 2;

    /**
     * Decoded 32-byte keys by epoch; entries are added or replaced but never removed.
     */
    private final Map<Integer, byte[]> keysByEpoch = new HashMap<>();

    /**
     * -1 until an epoch is chosen; encryptUplink returns null meanwhile.
     */
    private int activeEpoch = -1;

    /**
     * 16-bit uplink sequence counter, combined with the nonce base and the
     * active epoch into the CTR IV. Reset when the epoch or nonce base changes;
     * once all 16-bit values are used, uplink packets are not sent until then.
     */
    private int txSeq = 0;

    /**
     * Epoch and sequence of the last downlink packet that decrypted; -1 after a reset.
     */
    private int lastRxEpoch = -1;
    private int lastRxSeq = -1;

    private long uplinkNonceBase = 0L;

    /**
     * Lets logDecryptDrop write at most one line per 500 ms.
     */
    private long lastDecryptDropLogAtMs = 0L;

    /**
     * Stores current, next and previous keys from a server message, returning true if any key or
     * the active epoch changed; the epoch switches only if its key is stored, possibly from an
     * earlier message.
     */
    public synchronized boolean updateFromWs(JSONObject payload) {
        if (payload == null) return false;

        boolean changed = false;
        // Non-short-circuit |= so all three keys are stored even after one reports a change.
        changed |= putKey(payload, "currentEpoch", "currentKey");
        changed |= putKey(payload, "nextEpoch", "nextKey");
        changed |= putKey(payload, "prevEpoch", "prevKey");

        int currentEpoch = payload.optInt("currentEpoch", -1);
        if (currentEpoch >= 0 && keysByEpoch.containsKey(currentEpoch) && activeEpoch != currentEpoch) {
            // A new epoch gives a new IV space, so the sequence restarts at 0.
            txSeq = 0;
            activeEpoch = currentEpoch;
            changed = true;

            Log.d(TAG, "updateFromWs activeEpoch set to " + activeEpoch);
        }

        return changed;
    }

    /**
     * Unlike updateFromWs, switches without checking that the epoch has a key; encryptUplink
     * returns null until one arrives.
     */
    public synchronized boolean activateEpoch(int epochId) {
        if (epochId < 0) return false;
        if (activeEpoch == epochId) return false;

        txSeq = 0;
        activeEpoch = epochId;
        Log.d(TAG, "activateEpoch activeEpoch=" + activeEpoch);
        return true;
    }

    /**
     * Returns header plus ciphertext, as long as the payload since CTR adds no padding, or null
     * when not ready or out of sequence numbers.
     */
    public synchronized byte[] encryptUplink(int groupId, int userId, byte[] opusPayload) {
        if (opusPayload == null || opusPayload.length == 0) return null;
        if (activeEpoch < 0) return null;
        if (uplinkNonceBase == 0L) return null;

        byte[] key = keysByEpoch.get(activeEpoch);
        if (key == null) return null;

        // After sequence 65535 is used txSeq is 65536, so further calls return null instead of
        // repeating an IV.
        if (txSeq > MAX_SEQ) return null;

        int seq = txSeq;
        // The counter advances before crypt, so a failed crypt still uses up that sequence number.
        txSeq = txSeq + 1;

        byte[] iv = buildUplinkIv(uplinkNonceBase, DIR_UPLINK, activeEpoch, seq);
        byte[] encrypted = crypt(key, iv, opusPayload);
        if (encrypted == null) return null;

        byte[] packet = new byte[encrypted.length + HEADER_BYTES];

        packet[0] = (byte) (activeEpoch & 0xFF);
        packet[1] = (byte) (seq & 0xFF);
        packet[2] = (byte) ((seq >> 8) & 0xFF);

        System.arraycopy(encrypted, 0, packet, HEADER_BYTES, encrypted.length);

        return packet;
    }

    /**
     * Drops packets at or below the last accepted sequence of the same epoch and records epoch and
     * sequence only after decrypting; a packet of another epoch is accepted at any sequence.
     */
    public synchronized byte[] decryptDownlink(int groupId, byte[] packet) {
        if (packet == null || packet.length <= HEADER_BYTES) {
            logDecryptDrop("packet too short");
            return null;
        }

        int epoch = packet[0] & 0xFF;
        // Example: header bytes 07 34 12 give epoch 7 and seq 0x1234, which is 4660.
        int seq = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);

        if (epoch == lastRxEpoch && seq <= lastRxSeq) {
            logDecryptDrop("replay/old packet epoch=" + epoch + " seq=" + seq + " lastSeq=" + lastRxSeq);
            return null;
        }

        byte[] key = keysByEpoch.get(epoch);
        if (key == null) {
            logDecryptDrop("missing key for epoch=" + epoch);
            return null;
        }

        byte[] encrypted = new byte[packet.length - HEADER_BYTES];
        System.arraycopy(packet, HEADER_BYTES, encrypted, 0, encrypted.length);

        // The IV uses the caller's groupId with principal 0; a groupId unlike the sender's yields
        // wrong bytes rather than an error, since CTR decryption cannot detect it.
        byte[] iv = buildDownlinkIv(
                DIR_DOWNLINK,
                groupId,
                0,
                epoch,
                seq
        );

        byte[] decoded = crypt(key, iv, encrypted);
        if (decoded == null) {
            logDecryptDrop("crypt returned null epoch=" + epoch + " seq=" + seq);
            return null;
        }

        lastRxEpoch = epoch;
        lastRxSeq = seq;

        return decoded;
    }

    private void logDecryptDrop(String reason) {
        long now = System.currentTimeMillis();
        if (now - lastDecryptDropLogAtMs < 500L) return;
        lastDecryptDropLogAtMs = now;

        Log.d(TAG, "decryptDownlink dropped: " + reason);
    }

    /**
     * Returns true only for a valid 32-byte key that is new or differs from the one stored for
     * that epoch; missing fields, bad Base64 or a wrong length return false and leave the map
     * unchanged.
     */
    private boolean putKey(JSONObject payload, String epochField, String keyField) {
        int epoch = payload.optInt(epochField, -1);
        String keyB64 = payload.optString(keyField, "");
        if (epoch < 0 || keyB64 == null || keyB64.trim().isEmpty()) return false;

        try {
            byte[] key = Base64.decode(keyB64, Base64.DEFAULT);
            if (key == null || key.length != KEY_BYTES) return false;

            byte[] previous = keysByEpoch.get(epoch);
            if (previous != null && Arrays.equals(previous, key)) {
                return false;
            }

            keysByEpoch.put(epoch, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * CTR applies the same keystream in both directions, so ENCRYPT_MODE serves decryption too;
     * any cipher error is logged and gives null.
     */
    private byte[] crypt(byte[] key, byte[] iv, byte[] payload) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            return cipher.doFinal(payload);
        } catch (Exception e) {
            Log.d(TAG, "media crypt failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Read little-endian from exactly 8 bytes; any other length is ignored and keeps the old base.
     */
    public synchronized void setUplinkNonceBase(byte[] nonceBase) {
        if (nonceBase == null || nonceBase.length != 8) return;

        uplinkNonceBase = readLongLE(nonceBase, 0);

        /*
         * New nonce base, so the sequence starts again from 0.
         */
        txSeq = 0;
    }

    public synchronized void clearUplinkNonceBase() {
        uplinkNonceBase = 0L;
        txSeq = 0;
    }

    public synchronized void resetDownlinkReplayState() {
        lastRxEpoch = -1;
        lastRxSeq = -1;
        Log.d(TAG, "resetDownlinkReplayState");
    }

    public synchronized boolean hasUplinkNonceBase() {
        return uplinkNonceBase != 0L;
    }

    /**
     * True when encryptUplink has a nonce base and a key for the active epoch; it can still return
     * null once the sequence space is used up.
     */
    public synchronized boolean isReadyForMedia() {
        return uplinkNonceBase != 0L
                && activeEpoch >= 0
                && keysByEpoch.containsKey(activeEpoch);
    }

    /**
     * Layout: bytes 0-7 nonce base little-endian, byte 8 direction, byte 9 epoch, bytes 10-11
     * sequence, bytes 12-15 zero.
     */
    private byte[] buildUplinkIv(long nonceBase, byte direction, int epoch, int seq) {
        byte[] iv = new byte[16];

        writeLongLE(iv, 0, nonceBase);

        iv[8] = direction;
        iv[9] = (byte) (epoch & 0xFF);
        iv[10] = (byte) (seq & 0xFF);
        iv[11] = (byte) ((seq >> 8) & 0xFF);

        return iv;
    }

    /**
     * Layout: byte 0 direction, byte 1 epoch, bytes 2-5 groupId and 6-9 principalId little-endian,
     * bytes 10-11 sequence, bytes 12-15 zero.
     */
    private byte[] buildDownlinkIv(byte direction, int groupId, int principalId, int epoch, int seq) {
        byte[] iv = new byte[16];

        iv[0] = direction;
        iv[1] = (byte) (epoch & 0xFF);

        writeIntLE(iv, 2, groupId);
        writeIntLE(iv, 6, principalId);

        iv[10] = (byte) (seq & 0xFF);
        iv[11] = (byte) ((seq >> 8) & 0xFF);

        return iv;
    }

    private void writeIntLE(byte[] dst, int offset, int value) {
        // Masking to an unsigned long keeps a negative int's two's-complement bytes; -1 writes FF
        // FF FF FF.
        writeLeBytes(dst, offset, value & 0xFFFFFFFFL, 4);
    }

    private void writeLongLE(byte[] dst, int offset, long value) {
        writeLeBytes(dst, offset, value, 8);
    }

    private void writeLeBytes(byte[] dst, int offset, long value, int byteCount) {
        for (int i = 0; i < byteCount; i++) {
            dst[offset + i] = (byte) ((value >> (i * 8)) & 0xFF);
        }
    }

    /**
     * Inverse of writeLongLE, byte 0 least significant; each & 0xFF stops a negative byte from
     * sign-extending into higher bits.
     */
    private long readLongLE(byte[] src, int offset) {
        return ((long) src[offset] & 0xFF)
                | (((long) src[offset + 1] & 0xFF) << 8)
                | (((long) src[offset + 2] & 0xFF) << 16)
                | (((long) src[offset + 3] & 0xFF) << 24)
                | (((long) src[offset + 4] & 0xFF) << 32)
                | (((long) src[offset + 5] & 0xFF) << 40)
                | (((long) src[offset + 6] & 0xFF) << 48)
                | (((long) src[offset + 7] & 0xFF) << 56);
    }
}
