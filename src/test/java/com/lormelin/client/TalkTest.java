package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormelin.client.PTTServiceHelpers.PttHardwareButtonProfile;
import com.lormelin.standin.DispatchStandIn;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Talk and hear through the stand-in relay, from each of the app's talk controls. */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    /**
     * Dispatches a single touch event of the given action at point (1,1), with down time and event
     * time both set to now.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** The press started a talk: the relay receives frames until the release stops it. */
    static void assertTalksAndStops(PTT_Service service, DispatchStandIn standIn, int framesBefore, Runnable release) throws Exception {
        // Five new uplink frames past the count taken before the press show that talk really
        // started; at 20 ms a frame, that is about 100 ms of audio.
        StandInHarness.waitFor("uplink frames", () -> standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size() >= framesBefore + 5);
        release.run();
        // Stopped means the audio thread has ended and the status is back to Normal.
        StandInHarness.waitFor("talk stopped", () -> !service.isAudioThreadRunning()
                && service.getCurrentStatus() == Utilities.Status.Normal);
    }

    @Test
    public void pttButtonSendsOpusFramesTheRelayCanDecode() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        MainActivity main = StandInHarness.launch(MainActivity.class);
        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();

        touch(main.PTT, MotionEvent.ACTION_DOWN);
        assertTalksAndStops(service, standIn, before, () -> touch(main.PTT, MotionEvent.ACTION_UP));

        assertFramesDecode(standIn, before);
        // The count is read after one pause and compared after a second, so a frame still sent 300
        // ms or more after the release fails the test.
        Thread.sleep(300);
        int sent = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();
        Thread.sleep(300);
        assertEquals("no packet after release", sent, standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size());
    }

    /** Each frame the relay decrypted since the first one given is a 20 ms Opus frame. */
    private static void assertFramesDecode(DispatchStandIn standIn, int from) throws Exception {
        // The copy holds the frames present at this moment.
        List<byte[]> frames = new ArrayList<>(standIn.uplinkFrames(StandInHarness.DRIVER_ONE));
        OpusDecoder decoder = new OpusDecoder(16000, 1);
        // The buffer holds 960 samples, but the decode call allows at most 320, which is 20 ms at
        // 16000 Hz, and must return exactly 320.
        short[] pcm = new short[960];
        for (byte[] frame : frames.subList(from, frames.size())) {
            assertEquals(320, decoder.decode(frame, 0, frame.length, pcm, 0, 320, false));
        }
    }

    @Test
    public void talkIsDecodedAfterTheGroupKeyRotates() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        MainActivity main = StandInHarness.launch(MainActivity.class);
        String[] reply = standIn.command("rotate 10").split(" ");
        String epoch = reply[reply.length - 1];
        StandInHarness.waitFor("new epoch active", () -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.equals("activateEpoch activeEpoch=" + epoch)));
        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();

        touch(main.PTT, MotionEvent.ACTION_DOWN);
        assertTalksAndStops(service, standIn, before, () -> touch(main.PTT, MotionEvent.ACTION_UP));
        assertTrue(standIn.log().contains("tx_start 7 group 10 epoch " + epoch));
        assertFramesDecode(standIn, before);
    }

    @Test
    public void outsideButtonAppNamedByTheLoginAnswerTalks() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        Context app = RuntimeEnvironment.getApplication();
        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();

        // State 1 is the press and state 0 is the release of the outside button's broadcast.
        app.sendBroadcast(new Intent("com.example.buttonbridge.PTT").putExtra("state", 1));
        assertTalksAndStops(service, standIn, before,
                () -> app.sendBroadcast(new Intent("com.example.buttonbridge.PTT").putExtra("state", 0)));
    }

    @Test
    public void dispatcherSpeechIsPlayedAndNamedAndBlocksAPress() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);
        AtomicInteger pcmBytes = new AtomicInteger();
        // Counts the PCM bytes written to every AudioTrack, so the test can tell that sound was
        // played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
        // 1500 ms at 8000 Hz is 12000 samples, or 24000 bytes of 16-bit audio.
        File wav = StandInHarness.toneWav(8000, 1500);
        // The dispatcher speaks on its own thread, so this thread stays free to run the main
        // looper in waitFor; the Runnable wraps the checked exception it cannot throw.
        Thread dispatcher = new Thread(() -> {
            try {
                standIn.talk(10, wav);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        dispatcher.start();

        StandInHarness.waitFor("speaker shown", () -> main.speakerCard.getVisibility() == View.VISIBLE
                && "Central Desk".contentEquals(main.SpeakerName.getText()) && pcmBytes.get() > 0);
        int framesBefore = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();
        // A press and release while the dispatcher speaks must not start the audio thread, and no
        // uplink frame may be sent for it.
        touch(main.PTT, MotionEvent.ACTION_DOWN);
        touch(main.PTT, MotionEvent.ACTION_UP);
        assertFalse(service.isAudioThreadRunning());

        // Waits for the dispatcher's talk to return before checking that the speaker card hides.
        dispatcher.join();
        StandInHarness.waitFor("speaker hidden", () -> main.speakerCard.getVisibility() != View.VISIBLE);
        assertEquals(framesBefore, standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size());
    }

    @Test
    public void learnedHardwareKeyStartsAndStopsTalk() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.prepareDevice();
        StandInHarness.signIn("driver1", "pass1");
        // The learned key is written with commit, which returns once it is stored, and this
        // happens before the service is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("FleetControlPrefs", 0).edit()
                .putString(PttHardwareButtonProfile.PREF_PTT_HARDWARE_BUTTON,
                        PttHardwareButtonProfile.mediaKey(KeyEvent.KEYCODE_F1, 0, 0).toJson().toString())
                .commit();
        PTT_Service service = StandInHarness.startService(StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        MainActivity main = StandInHarness.launch(MainActivity.class);

        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();
        // Here the key reaches the app through MainActivity's dispatchKeyEvent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        assertTalksAndStops(service, standIn, before,
                () -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1)));
    }

    @Test
    public void floatingWidgetShowsInBackgroundAndTalks() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        StandInHarness.tonePlayingMicrophone();
        // Allows overlays, so the service may add the floating widget's window.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));

        // The widget is shown and dismissed through the service's local broadcasts.
        service.localBroadcastManager.sendBroadcast(new Intent("Olem.show.circle"));
        StandInHarness.waitFor("widget shown", () -> floatingPttArea(windowManager) != null
                && floatingPttArea(windowManager).getRootView().getVisibility() == View.VISIBLE);
        // pttArea is the container that takes touches; widget is its root view, whose visibility
        // shows or hides the whole window.
        View pttArea = floatingPttArea(windowManager);
        View widget = pttArea.getRootView();
        int before = standIn.uplinkFrames(StandInHarness.DRIVER_ONE).size();
        touch(pttArea, MotionEvent.ACTION_DOWN);
        assertTalksAndStops(service, standIn, before, () -> touch(pttArea, MotionEvent.ACTION_UP));

        // An activity is marked visible around the dismiss broadcast, and the mark is cleared
        // afterwards.
        Utilities.onActivityVisible();
        service.localBroadcastManager.sendBroadcast(new Intent("Olem.dismiss.circle"));
        StandInHarness.waitFor("widget hidden", () -> widget.getVisibility() == View.GONE);
        Utilities.onActivityHidden();
    }

    /**
     * Returns the root_container of the first window view that has one, or null if the service
     * added none.
     */
    private static View floatingPttArea(ShadowWindowManagerImpl windowManager) {
        for (View view : windowManager.getViews()) {
            if (view.findViewById(R.id.root_container) != null) return view.findViewById(R.id.root_container);
        }
        return null;
    }

    @Test
    public void headsetConnectionTogglesTheBluetoothChip() throws Exception {
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);
        TextView chip = main.bluetooth;
        // With no headset connected, the chip starts hidden.
        assertEquals(View.GONE, chip.getVisibility());

        // A headset connection broadcast shows the chip, and a disconnection hides it again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        StandInHarness.waitFor("chip on", () -> chip.getVisibility() == View.VISIBLE);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        StandInHarness.waitFor("chip off", () -> chip.getVisibility() == View.GONE);
    }
}
