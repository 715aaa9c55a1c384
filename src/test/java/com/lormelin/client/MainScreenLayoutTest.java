/*
 * Signs in from stored data, then opens the main screen at two phone sizes. At each size it checks
 * that the connection and tracking chips fit whole on one line, first with the status console
 * collapsed and then expanded.
 */
package com.lormelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's status header on phones, with text measured as the device would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLayoutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        StandInHarness.tearDown();
    }

    @Test
    public void statusChipsShowWholeOnOneLineCollapsedAndExpanded() throws Exception {
        // The token is built from a time six hours ahead, so the stored session reads as current
        // when MainActivity opens.
        String token = SessionRulesTest.jwt(System.currentTimeMillis() / 1000 + 6 * 3600);
        MobileSessionStore.persistSuccessfulLogin(app, SessionRulesTest.loginData(10, SessionRulesTest.SETTINGS),
                token, "acme", "driver1", "pass1", false);
        for (String size : new String[]{"w320dp-h640dp", "w360dp-h760dp"}) {
            RuntimeEnvironment.setQualifiers(size);
            MainActivity main = StandInHarness.launch(MainActivity.class);
            for (boolean expanded : new boolean[]{false, true}) {
                // The toggle is clicked once per launch, turning the collapsed view into the
                // expanded one; idling lets layout run before anything is measured.
                if (expanded) main.statusConsoleToggle.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                for (TextView chip : new TextView[]{main.connectionChip, main.trackingPill}) {
                    String where = size + (expanded ? " expanded " : " collapsed ") + chip.getText();
                    assertTrue(where, chip.getText().length() > 0);
                    assertEquals(where, 1, chip.getLayout().getLineCount());
                    assertEquals(where, 0, chip.getLayout().getEllipsisCount(0));
                    // The view must be at least as wide as the measured text plus its left and
                    // right padding, which catches clipping that no ellipsis count reports.
                    assertTrue(where, chip.getWidth() >= chip.getLayout().getLineWidth(0) + chip.getTotalPaddingLeft() + chip.getTotalPaddingRight());
                }
            }
        }
    }
}
