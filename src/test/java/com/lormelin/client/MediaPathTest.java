/*
 * Checks the media crypto state against packets built and opened by hand with the JDK's AES-CTR,
 * using a fixed nonzero key and an eight-byte nonce. It also checks that the UDP manager accepts
 * packets only from its pinned relay address while the relay host is unresolved.
 */
package com.lormelin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lormelin.client.PTTServiceHelpers.MediaCryptoState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The media path's own rules: the relay packet layouts and their encryption. */
@RunWith(RobolectricTestRunner.class)
public class MediaPathTest {
    static final byte[] KEY = new byte[32];
    static final byte[] NONCE = {1, 2, 3, 4, 5, 6, 7, 8};

    static {
        // Each byte is i*7+1, a fixed pattern shared by the packets the code builds and those the
        // test opens.
        for (int i = 0; i < KEY.length; i++) KEY[i] = (byte) (i * 7 + 1);
    }

    static MediaCryptoState readyCrypto(int epoch) throws Exception {
        MediaCryptoState crypto = new MediaCryptoState();
        crypto.updateFromWs(new JSONObject().put("currentEpoch", epoch)
                .put("currentKey", Base64.encodeToString(KEY, Base64.NO_WRAP)));
        crypto.setUplinkNonceBase(NONCE);
        return crypto;
    }

    static byte[] ctr(byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** Opens an uplink packet as the relay does: [epoch][seq LE16][AES-CTR with nonce|1|epoch|seq]. */
    static byte[] openUplink(byte[] packet) throws Exception {
        // Example: for a first packet {5,0,0,...} under epoch 5, the IV is the eight nonce bytes,
        // then 1, 5, 0, 0, then four zero bytes.
        byte[] iv = new byte[16];
        System.arraycopy(NONCE, 0, iv, 0, 8);
        iv[8] = 1;
        iv[9] = packet[0];
        iv[10] = packet[1];
        iv[11] = packet[2];
        return ctr(iv, Arrays.copyOfRange(packet, 3, packet.length));
    }

    @Test
    public void uplinkAndDownlinkPacketsFollowTheRelayLayout() throws Exception {
        MediaCryptoState crypto = readyCrypto(5);
        assertTrue(crypto.isReadyForMedia());
        // Two uplinks with the same arguments carry sequence 0 and then 1 in bytes 1 and 2, after
        // the epoch byte.
        byte[] first = crypto.encryptUplink(10, 7, new byte[]{9, 8, 7});
        byte[] second = crypto.encryptUplink(10, 7, new byte[]{6});
        assertEquals(5, first[0]);
        assertEquals(0, first[1] | first[2]);
        assertEquals(1, second[1]);
        assertArrayEquals(new byte[]{9, 8, 7}, openUplink(first));

        // downlink: 0x02 | epoch | groupId LE32 | 0 | seq LE16, replays dropped
        byte[] iv = new byte[16];
        iv[0] = 2;
        iv[1] = 5;
        iv[2] = 10;
        // Byte 10 holds the low sequence byte, 4, matching the packet's bytes 1 and 2 (4, 0) after
        // epoch 5; byte 2 is the group id 10 passed to decryptDownlink.
        iv[10] = 4;
        byte[] body = ctr(iv, new byte[]{42, 43});
        byte[] packet = new byte[]{5, 4, 0, body[0], body[1]};
        assertArrayEquals(new byte[]{42, 43}, crypto.decryptDownlink(10, packet));
        // The same packet a second time is a replay and yields null, and so does an uplink from a
        // state that never received a key.
        assertNull(crypto.decryptDownlink(10, packet));
        assertNull(new MediaCryptoState().encryptUplink(10, 7, new byte[]{1}));
    }

    @Test
    public void pinnedRelayIsTheOnlySourceBeforeItsAddressIsResolved() throws Exception {
        InetAddress pin = InetAddress.getByName("127.0.0.2");
        // A host under the reserved .invalid domain never resolves, so the pinned address alone
        // decides the source checks below.
        UDPSocketManager udp = new UDPSocketManager("relay.invalid", 40000, pin, null, null, new DatagramSocket(), false);
        DatagramPacket other = new DatagramPacket(new byte[1], 1, InetAddress.getByName("127.0.0.3"), 40000);
        assertEquals(UDPSocketManager.SourceValidationResult.REJECTED, udp.validatePacketSourceForTests(other));
        DatagramPacket relay = new DatagramPacket(new byte[1], 1, pin, 40000);
        assertEquals(UDPSocketManager.SourceValidationResult.MATCHED, udp.validatePacketSourceForTests(relay));
        udp.stop();
    }
}
