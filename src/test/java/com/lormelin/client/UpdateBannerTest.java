/*
 * Runs the app's update flow on Login under Robolectric. The test calls StandInHarness.standIn(),
 * sets a device-style Build.FINGERPRINT and grants install permission, then waits for the update
 * banner and taps install. It then waits for an activity started with the Android package-archive
 * MIME type. Finally it checks that the cached update_100004.apk matches stubs/standin-update.apk
 * byte for byte.
 */
package com.lormelin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** The update banner offers the stand-in's newer version and installs its checked download. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The test overwrites this static field, so it is set back to "robolectric" before
        // StandInHarness is torn down.
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "robolectric");
        StandInHarness.tearDown();
    }

    @Test
    public void newerVersionIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        StandInHarness.standIn();
        // the checker skips itself under the Robolectric build fingerprint
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", "device/release");
        // Makes PackageManager.canRequestPackageInstalls() report true for the app.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Login login = StandInHarness.launch(Login.class);

        StandInHarness.waitFor("update banner", () -> login.findViewById(R.id.appUpdateBanner).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.appUpdateInstallButton).performClick();
        StandInHarness.waitFor("installer", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            // peekNextStartedActivity leaves the intent queued, so each poll sees the same next
            // intent until it is taken.
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
        // Looks for the download under getExternalCacheDir(), or under getCacheDir() when the
        // external one is null.
        File downloaded = new File(app.getExternalCacheDir() == null ? app.getCacheDir() : app.getExternalCacheDir(), "update_100004.apk");
        assertArrayEquals(Files.readAllBytes(new File("stubs/standin-update.apk").toPath()),
                Files.readAllBytes(downloaded.toPath()));
    }
}
