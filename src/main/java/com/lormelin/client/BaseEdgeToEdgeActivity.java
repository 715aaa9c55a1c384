package com.lormelin.client;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The app's screens draw behind the system bars; the view given to applyEdgeToEdgeInsets keeps
 * its content clear of the bars and the display cutout.
 */
public class BaseEdgeToEdgeActivity extends AppCompatActivity {

    /** Each screen reads its strings and layout direction in the language chosen in Settings. */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before the activity reads any resource, is what applies the chosen
        // language to the whole screen. That includes its layout direction.
        super.attachBaseContext(AppLanguageManager.wrapContext(newBase));
    }

    /**
     * Call right after setContentView. The view's own padding is kept and the insets are added
     * to it.
     */
    protected void applyEdgeToEdgeInsets(int viewId) {
        View view = findViewById(viewId);
        // A missing view leaves the window as it was. The window keeps fitting inside the system
        // bars, because the edge-to-edge switch below is never reached.
        if (view == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The XML padding is captured once so that repeated inset passes do not add up. For
        // example, padding 16 plus a status bar of 24 gives 40 on every pass, not 40, then 64.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            // Including the IME makes the soft keyboard push the content up, just as the bars do.
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // Consuming stops the children from padding themselves for the same insets again.
            return WindowInsetsCompat.CONSUMED;
        });
        // Requests a fresh pass, because the window may already have dispatched its insets before
        // the listener existed.
        ViewCompat.requestApplyInsets(view);
    }
}
