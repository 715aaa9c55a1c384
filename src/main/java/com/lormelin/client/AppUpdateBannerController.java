/*
 * Ties an update banner in the activity's layout to AppUpdateChecker results. The constructor
 * hides the banner, refresh starts an asynchronous check, and the render callback both records the
 * result in currentUpdate and shows or hides the banner. The install button reads currentUpdate.
 * It then either sends the user to the unknown-sources settings screen or starts an UpdateApp
 * download with the device-appropriate APK URL, version code and SHA-256. Every view lookup may
 * return null, and each use of a view is guarded.
 */
package com.lormelin.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

final class AppUpdateBannerController {

    private final Activity activity;
    private final View banner;
    private final TextView title;
    private final TextView message;
    private final MaterialButton installButton;

    /**
     * Last rendered update; null makes the install button a no-op.
     */
    private AppUpdateInfo currentUpdate;

    AppUpdateBannerController(Activity activity) {
        this.activity = activity;
        this.banner = activity.findViewById(R.id.appUpdateBanner);
        this.title = activity.findViewById(R.id.appUpdateTitle);
        this.message = activity.findViewById(R.id.appUpdateMessage);
        this.installButton = activity.findViewById(R.id.appUpdateInstallButton);
        if (installButton != null) {
            installButton.setOnClickListener(view -> installCurrentUpdate());
        }
        render(null);
    }

    void refresh() {
        AppUpdateChecker.check(activity, this::render);
    }

    private void render(AppUpdateInfo update) {
        // Stored before the banner check, so the install path still sees the update when the
        // layout has no banner.
        currentUpdate = update;
        if (banner == null) return;
        if (update == null) {
            banner.setVisibility(View.GONE);
            return;
        }

        banner.setVisibility(View.VISIBLE);
        if (title != null) {
            // Uses the required title when the manifest marks the update mandatory or this build
            // is below its minimum supported version code.
            title.setText(update.isMandatoryFor(BuildConfig.VERSION_CODE)
                    ? R.string.app_update_required_title
                    : R.string.app_update_available_title);
        }
        if (message != null) {
            message.setText(activity.getString(
                    R.string.app_update_available_message,
                    update.getDisplayVersion()));
        }
        if (installButton != null) {
            installButton.setEnabled(true);
        }
    }

    private void installCurrentUpdate() {
        AppUpdateInfo update = currentUpdate;
        if (update == null) return;

        // Without install permission nothing is downloaded; the user is sent to settings and must
        // press install again afterwards.
        if (!UpdateApp.canRequestPackageInstalls(activity)) {
            try {
                activity.startActivity(UpdateApp.buildUnknownAppSourcesIntent(activity));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, R.string.app_update_install_permission_message, Toast.LENGTH_LONG).show();
            }
            showMessage(R.string.app_update_install_permission_message);
            return;
        }

        UpdateApp updateApp = new UpdateApp();
        updateApp.setContext(activity, update.getVersionCode(), update.selectedSha256());
        updateApp.execute(update.selectedApkUrl());
    }

    private void showMessage(int messageRes) {
        View root = activity.findViewById(android.R.id.content);
        if (root != null) {
            Snackbar.make(root, messageRes, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, messageRes, Toast.LENGTH_LONG).show();
        }
    }
}
