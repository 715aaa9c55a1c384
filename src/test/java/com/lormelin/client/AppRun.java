package com.lormelin.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not a test: runs the app in its host for run.seconds. It does the
 * host's part only: it starts the activities and the service the app asks for, destroys a service
 * that stopped itself, keeps the main looper turning in real time, types run.login
 * ("company:user:password") into the Login screen as a user would, holds PTT for run.pressPtt
 * seconds once talk is possible, prints the log and saves a screenshot of the last screen to
 * target/screen.png. The stand-in dispatch server runs in-process unless run.standin=external
 * (then start it alone first, see README). The screen is a phone's, 360dp by 760dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        if (!"external".equals(System.getProperty("run.standin"))) {
            StandInHarness.standIn();
        }
        StandInHarness.prepareDevice();
        StandInHarness.tonePlayingMicrophone();
        // The split must give exactly three parts. Any other count, such as a password containing
        // ':', means the login is never typed.
        String[] login = System.getProperty("run.login", "").split(":");
        int pressSeconds = Integer.getInteger("run.pressPtt", 0);
        // The run lasts 20 seconds when run.seconds is unset.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 20);
        Activity screen = StandInHarness.launch(StartupActivity.class);
        ServiceController<PTT_Service> running = null;
        boolean typed = false;
        long releaseAt = 0;
        // Each pass advances the looper by 20 ms and also sleeps 20 ms. This keeps looper time
        // close to wall time and lets the background threads work.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            // Every started activity is launched in turn, and the screen tracked is always the
            // last one launched.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = StandInHarness.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
            }
            Intent service = shadowOf(app).getNextStartedService();
            // A start request that comes while an instance exists is taken off the queue and
            // dropped.
            if (service != null && PTT_Service.Instance == null) {
                running = Robolectric.buildService(PTT_Service.class, service).create().startCommand(0, 1);
            }
            // a service that stopped itself is destroyed, as the system would
            if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            // The login is typed only once, even if the Login screen comes back.
            if (screen instanceof Login && login.length == 3 && !typed) {
                ((EditText) screen.findViewById(R.id.companyCode)).setText(login[0]);
                ((EditText) screen.findViewById(R.id.username)).setText(login[1]);
                ((EditText) screen.findViewById(R.id.password)).setText(login[2]);
                screen.findViewById(R.id.loginButton).performClick();
                typed = true;
            }
            // The press happens once. releaseAt is 0 before the press, a time while held, and -1
            // after release.
            if (screen instanceof MainActivity && pressSeconds > 0 && releaseAt == 0
                    && PTT_Service.Instance != null && PTT_Service.Instance.canStartTransmission(false)) {
                touch(((MainActivity) screen).PTT, MotionEvent.ACTION_DOWN);
                releaseAt = System.currentTimeMillis() + pressSeconds * 1000L;
            }
            // The -1 left after release fails this check, so the release is never sent twice.
            if (releaseAt > 0 && releaseAt < System.currentTimeMillis()) {
                touch(((MainActivity) screen).PTT, MotionEvent.ACTION_UP);
                releaseAt = -1;
            }
        }
        View root = screen.getWindow().getDecorView();
        // createBitmap throws on a width or height of 0, so a window that was never laid out still
        // gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen.getClass().getSimpleName() + " saved to target/screen.png");
        StandInHarness.tearDown();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same times and point (1,1), which lies inside the button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }
}
