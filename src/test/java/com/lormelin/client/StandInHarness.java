package com.lormelin.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import com.lormelin.standin.DispatchStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Runs the app against the stand-in dispatch server as a user would: sign in on the Login
 * screen, then the service that MainActivity starts connects to the relay.
 */
final class StandInHarness {
    static final int DRIVER_ONE = 7;
    static final int DRIVER_TWO = 8;
    /** The stand-in's data file, a copy that a test may change and the stand-in read again. */
    static final File DATA = new File("target/standin/dispatch-standin.json");
    private static DispatchStandIn standIn;
    private static ServiceController<PTT_Service> service;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    private StandInHarness() {
    }

    static synchronized DispatchStandIn standIn() throws Exception {
        if (standIn == null) {
            DATA.getParentFile().mkdirs();
            // The stub is copied over any earlier copy, so a start reads the stub's data and not
            // changes a previous run left.
            Files.copy(new File("stubs/dispatch-standin.json").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
            standIn = new DispatchStandIn(DATA, new File("target/standin"));
            standIn.start(443);
        }
        return standIn;
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 seconds. A condition still false then fails the test with its name.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            // the main looper's clock moves with real time, so delayed work runs when it is due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Real sleep as well, so background threads outside the looper get time to run.
            Thread.sleep(20);
        }
    }

    /** Permissions granted, location on, and a network with internet, as on a set-up phone. */
    static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Utilities.getRequiredPermissions());
        shadowOf(app).grantPermissions(Utilities.getRequiredBackgroundPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
    }

    /** Types the account into the Login screen and waits until it opens MainActivity. */
    static Login signIn(String username, String password) throws Exception {
        standIn();
        ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
        Login login = controller.get();
        ((EditText) login.findViewById(R.id.companyCode)).setText("ACME");
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // Sign-in is done when Login asks to start MainActivity. Peeking leaves that intent queued
        // for later checks.
        waitFor("MainActivity", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // the finished Login screen goes away, as the system would take it
        controller.pause().stop().destroy();
        return login;
    }

    /** Signs in and starts the service as MainActivity does, then waits until media is ready. */
    static PTT_Service connect(String username, String password, int userId) throws Exception {
        prepareDevice();
        signIn(username, password);
        return startService(userId);
    }

    /** Starts the service for the signed-in user and waits until media is ready. */
    static PTT_Service startService(int userId) throws Exception {
        // Only onCreate is driven here; no start command is delivered.
        service = Robolectric.buildService(PTT_Service.class).create();
        waitFor("media ready", () -> standIn.isConnected(userId) && PTT_Service.Instance != null
                && PTT_Service.Instance.canStartTransmission(false));
        return service.get();
    }

    /** A microphone that gives a 440 Hz tone in real time, as a device's would. */
    static void tonePlayingMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample count runs across reads, so the tone continues from one buffer to the
            // next without a phase jump.
            private long sample;

            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    // At 16000 Hz, 16-bit mono is 32 bytes per millisecond. A 640-byte read (one
                    // 20 ms frame) takes 20 ms, as on a real microphone.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupted read returns -1, which reaches the reader as an error.
                    return -1;
                }
                // Samples are little-endian 16-bit. A trailing odd byte is left untouched but
                // still counted in the returned size.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    // An amplitude of 6000 out of 32767 keeps the tone clear of clipping.
                    short value = (short) (6000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    audioData[offset + i] = (byte) value;
                    audioData[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    /** Writes a 16-bit mono WAV of a tone, as a dispatcher's recording. */
    static File toneWav(int sampleRate, int millis) throws IOException {
        // Example: 8000 Hz for 1500 ms is 12000 samples and 24000 data bytes, or 24044 bytes with
        // the 44-byte header.
        int samples = sampleRate * millis / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A PCM WAV header. The RIFF size is the file length minus 8, format 1 is PCM with one
        // channel, the byte rate is rate × 2, block align is 2, and there are 16 bits per sample.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (6000 * Math.sin(2 * Math.PI * 300 * i / sampleRate)));
        File file = File.createTempFile("dispatcher", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /** Starts an activity as the system would and keeps it until tearDown. */
    static <T extends android.app.Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        // Kept so tearDown can destroy it.
        activities.add(controller);
        return controller.get();
    }

    /** Stops what a test started: its screens first, then the service. */
    static void tearDown() {
        for (ActivityController<?> controller : activities) {
            // A screen that already finished and was destroyed is not destroyed twice.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        activities.clear();
        // a service that stopped itself is destroyed too, as the system would
        if (service != null) {
            // Set before destroy, so it is in place throughout the shutdown.
            service.get().DoNotRestart = true;
            service.destroy();
        }
        // Cleared even when no service was started, so the next test begins without one.
        service = null;
    }
}
