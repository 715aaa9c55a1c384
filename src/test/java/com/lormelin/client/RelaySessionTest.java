package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormelin.standin.DispatchStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Predicate;

/** The relay's control jobs, end to end between the app and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelaySessionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    /**
     * Polls the whole log, so a line logged before the wait began also satisfies it.
     */
    private static void waitForLog(DispatchStandIn standIn, String what, Predicate<String> line) throws Exception {
        StandInHarness.waitFor(what, () -> standIn.log().stream().anyMatch(line));
    }

    private static void fix(double lat, double lng) {
        // the fix reaches the listeners of the service's own location manager
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // The fix carries the current time on both the wall clock and the elapsed-realtime clock,
        // and idling the main looper delivers it before the helper returns.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(PTT_Service.Instance.GPSLocationManager).simulateLocation(location);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedScreenShowsConnected() throws Exception {
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);
        assertEquals(10, service.getActiveChannelId());
        StandInHarness.waitFor("connected chip", () -> app.getString(R.string.connected).contentEquals(main.connectionChip.getText()));
        // A successful connection also leaves automatic login allowed in the stored preferences.
        assertTrue(app.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE).getBoolean("auto_login_allowed", false));
    }

    @Test
    public void syncTakesAwayTheSosButtonThatTheDataTurnedOff() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);
        StandInHarness.waitFor("SOS button", () -> main.SOS.isShown());
        byte[] original = Files.readAllBytes(StandInHarness.DATA.toPath());
        JSONObject data = new JSONObject(new String(original, StandardCharsets.UTF_8));
        data.getJSONArray("accounts").getJSONObject(0).getJSONObject("settings").put("sosEnabled", false);
        Files.write(StandInHarness.DATA.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        try {
            assertEquals("sent", standIn.command("sync 7"));
            StandInHarness.waitFor("SOS button gone", () -> !main.SOS.isShown());
        } finally {
            Files.write(StandInHarness.DATA.toPath(), original);
            standIn.command("sync 7");
        }
    }

    @Test
    public void clockProbeIsAnswered() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        assertEquals("sent", standIn.command("probe 7"));
        // The offset may be negative, but the round trip matches only digits.
        waitForLog(standIn, "probe answer", line -> line.matches("client_utc_probe_ack 7 offset -?\\d+ ms round trip \\d+ ms"));
    }

    @Test
    public void dispatchBlocksUnblocksAndSignsOut() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);

        standIn.command("cmd 7 BlockUser");
        StandInHarness.waitFor("blocked banner", () -> main.BlockedImage.getVisibility() == View.VISIBLE);
        // While blocked, transmission is refused; after the unblock, the wait needs both the
        // banner gone and transmission allowed again.
        assertFalse(service.canStartTransmission(false));
        standIn.command("cmd 7 UnBlockUser");
        StandInHarness.waitFor("banner gone", () -> main.BlockedImage.getVisibility() == View.GONE
                && service.canStartTransmission(false));

        // An auth error must end in three effects: a logout line with reason AUTH_FAILURE, Login
        // started and every stored preference removed.
        standIn.command("cmd 7 AuthErr");
        waitForLog(standIn, "logout", line -> line.equals("logout 7 AUTH_FAILURE"));
        StandInHarness.waitFor("Login", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Login.class.getName().equals(next.getComponent().getClassName());
        });
        StandInHarness.waitFor("session cleared",
                () -> app.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void videoSessionBlocksTalkUntilItEnds() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);

        standIn.command("video 7 request");
        // The expected banner is the app's own format string filled with the dispatcher name, so
        // it matches only when that name was resolved.
        String banner = app.getString(R.string.video_session_active_format, "Central Desk");
        StandInHarness.waitFor("video banner", () -> banner.contentEquals(main.messageLabel.getText()));
        assertFalse(service.canStartTransmission(false));
        standIn.command("video 7 ended");
        // Both the service and the screen must reflect the end: transmission allowed and the
        // message label hidden.
        StandInHarness.waitFor("talk released", () -> service.canStartTransmission(false)
                && main.messageLabel.getVisibility() != View.VISIBLE);
    }

    @Test
    public void taxiStatusReachesTheRelay() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        app.sendBroadcast(new Intent("com.lormelin.broadcast.STATUS_UPDATE")
                .putExtra("status", "2").putExtra("currentDirection", "Airport T3"));
        waitForLog(standIn, "taxi status", line -> line.equals("taxi_status 7 2 Airport T3"));
    }

    @Test
    public void sosHoldAndOfflineFixesReachTheRelay() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the button stays held while the wait checks that the SOS
        // start reports group 10 as both the main and the active group.
        main.SOS.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitForLog(standIn, "sos_start", line -> line.startsWith("sos_start 7 ")
                && line.contains("\"mainGroupId\":10") && line.contains("\"activeGroupId\":10"));

        // without internet the fix is kept; when the network returns it is sent and acknowledged
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replacing the active network's capabilities with a fresh instance removes its internet
        // capability before the fix arrives.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
        fix(24.5, 54.4);
        StandInHarness.prepareDevice();
        // prepareDevice runs again first, then each registered callback is told that the active
        // network is available; the kept fix must then appear with its coordinates.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        waitForLog(standIn, "offline fix", line -> line.startsWith("offline_location 7 24.5,54.4"));
    }

    @Test
    public void geoZoneJoinAndLeave() throws Exception {
        DispatchStandIn standIn = StandInHarness.standIn();
        PTT_Service service = StandInHarness.connect("driver1", "pass1", StandInHarness.DRIVER_ONE);
        MainActivity main = StandInHarness.launch(MainActivity.class);

        fix(25.2532, 55.3657);
        String join = app.getString(R.string.geo_widget_join_short);
        // The wait needs the button both visible and showing the join label, so a visible button
        // that shows another label does not pass.
        StandInHarness.waitFor("join prompt", () -> main.geoLeaveInlineButton.getVisibility() == View.VISIBLE
                && join.contentEquals(main.geoLeaveInlineButton.getText()));
        main.geoLeaveInlineButton.performClick();
        waitForLog(standIn, "switch", line -> line.equals("channel_switch 7 20 switched MANUAL_JOIN"));
        // The switch counts only when the service's channel (20), a group header naming Airport
        // and the leave label all agree.
        StandInHarness.waitFor("zone header", () -> service.getActiveChannelId() == 20
                && main.groupValue.getText().toString().contains("Airport")
                && app.getString(R.string.geo_leave_short).contentEquals(main.geoLeaveInlineButton.getText()));

        // a second switch within a second of the first is throttled; a driver takes longer than that
        long pause = System.currentTimeMillis() + 1200;
        StandInHarness.waitFor("a moment", () -> System.currentTimeMillis() > pause);
        main.geoLeaveInlineButton.performClick();
        // Clicking the leave label returns the service to main group 10.
        StandInHarness.waitFor("back to main group", () -> service.getActiveChannelId() == 10);
    }

    @Test
    public void locationDeltasStartFromTheSentFixAndSnapshotsComeEveryTenSeconds() {
        // Times are in milliseconds: the first frame is sent at 1000 and the snapshot at 12000,
        // eleven seconds later, which is past the ten-second snapshot interval.
        UserWsLocationState state = new UserWsLocationState();
        state.cacheLatest(24.5, 54.4, 0f, 0f);
        state.buildFrame((byte) 22, 50, 5, true, 1_000L);
        state.markSent((byte) 22, 50, 5, 1_000L);

        // ten seconds on, a snapshot goes out under the delta opcode; the next frame is a delta again
        state.cacheLatest(24.5001, 54.4, 0f, 0f);
        assertEquals(1, state.buildFrame((byte) 16, 50, 5, true, 12_000L)[1] & 1);
        state.markSent((byte) 16, 50, 5, 12_000L);
        state.cacheLatest(24.5002, 54.4, 0f, 0f);
        byte[] delta = state.buildFrame((byte) 16, 50, 5, true, 13_000L);
        assertEquals(0, delta[1] & 1);
        // Bytes 2 and 3 read as a little-endian 16-bit value: 24.5002 minus the snapshot's 24.5001
        // is 0.0001 degree, encoded as 1000.
        assertEquals(1000, (delta[2] & 0xFF) | (delta[3] << 8));

        // a fix cached while that frame was being sent is not taken as what the receiver has
        state.cacheLatest(24.5009, 54.4, 0f, 0f);
        state.markSent((byte) 16, 50, 5, 13_000L);
        byte[] next = state.buildFrame((byte) 16, 50, 5, true, 14_000L);
        // 7000 is 24.5009 minus 24.5002, the fix in the frame last built; the 24.5009 cached
        // before markSent was not taken as the receiver's position.
        assertEquals(7000, (next[2] & 0xFF) | (next[3] << 8));
    }
}
