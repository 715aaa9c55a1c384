/*
 * Draws one header state onto the group title, subtitle, name container, zone hint and inline
 * button. Each view is null-checked and skipped when absent. There are three modes. Zone-active
 * mode shows a solid border, the active hint and a leave button. Join-prompt mode shows a dashed
 * border, a countdown or join hint and a decline or join button. When neither applies, the default
 * background shows and the hint and button are hidden. Zone mode takes precedence over join mode
 * for the container, hint and button, while the subtitle follows join availability alone.
 */
package com.lormelin.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

final class GeoPromptRenderer {
    private final Context context;
    private final TextView groupValue;
    private final TextView groupSubtitleValue;
    private final View groupNameContainer;
    private final TextView groupZoneHint;
    private final Button geoLeaveInlineButton;

    GeoPromptRenderer(
            @NonNull Context context,
            @NonNull TextView groupValue,
            TextView groupSubtitleValue,
            View groupNameContainer,
            TextView groupZoneHint,
            Button geoLeaveInlineButton
    ) {
        this.context = context;
        this.groupValue = groupValue;
        this.groupSubtitleValue = groupSubtitleValue;
        this.groupNameContainer = groupNameContainer;
        this.groupZoneHint = groupZoneHint;
        this.geoLeaveInlineButton = geoLeaveInlineButton;
    }

    void render(@NonNull RenderState state) {
        // The largest title size drops to 18sp whenever a join prompt is available, which is the
        // same condition that shows the subtitle.
        configureGroupTitleSizing(state.joinPromptAvailable);
        if (groupValue != null) {
            groupValue.setText(state.groupText);
        }
        if (groupSubtitleValue != null) {
            if (state.joinPromptAvailable) {
                // The subtitle names the group the prompt offers to join.
                groupSubtitleValue.setText(state.joinTargetName);
                groupSubtitleValue.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
                groupSubtitleValue.setVisibility(View.VISIBLE);
            } else {
                groupSubtitleValue.setVisibility(View.GONE);
            }
        }
        if (groupNameContainer != null) {
            if (state.zoneChannelActive) {
                // A solid border marks an active zone channel, and a dashed border marks a join
                // offer.
                groupNameContainer.setBackground(createZoneGroupBackground(state.zoneColor, false));
            } else if (state.joinPromptAvailable) {
                groupNameContainer.setBackground(createZoneGroupBackground(state.zoneColor, true));
            } else {
                groupNameContainer.setBackgroundResource(R.drawable.bg_group_tag_default);
            }
        }
        if (groupZoneHint != null) {
            if (state.zoneChannelActive) {
                groupZoneHint.setTextColor(state.zoneColor);
                groupZoneHint.setText(R.string.geo_zone_active_hint);
                groupZoneHint.setVisibility(View.VISIBLE);
            } else if (state.joinPromptAvailable) {
                groupZoneHint.setTextColor(state.zoneColor);
                groupZoneHint.setText(resolveJoinPromptHintText(state.joinCountdownSecondsRemaining));
                groupZoneHint.setVisibility(View.VISIBLE);
            } else {
                groupZoneHint.setVisibility(View.GONE);
            }
        }
        if (geoLeaveInlineButton != null) {
            if (state.zoneChannelActive) {
                geoLeaveInlineButton.setText(R.string.geo_leave_short);
                geoLeaveInlineButton.setEnabled(true);
                geoLeaveInlineButton.setBackgroundResource(R.drawable.bg_zone_leave_button);
                geoLeaveInlineButton.setContentDescription(
                        context.getString(R.string.geo_leave_to_home, state.inlineZoneMainGroupName)
                );
                geoLeaveInlineButton.setVisibility(View.VISIBLE);
            } else if (state.joinPromptAvailable) {
                // A countdown above zero makes the button a decline action with the cancel
                // background; at zero it becomes a join action.
                boolean countdownActive = state.joinCountdownSecondsRemaining > 0;
                geoLeaveInlineButton.setEnabled(true);
                geoLeaveInlineButton.setBackgroundResource(
                        countdownActive
                                ? R.drawable.bg_zone_cancel_button
                                : R.drawable.bg_zone_leave_button
                );
                if (countdownActive) {
                    geoLeaveInlineButton.setText(R.string.geo_widget_decline_short);
                    geoLeaveInlineButton.setContentDescription(context.getString(R.string.geo_decline_join));
                } else {
                    geoLeaveInlineButton.setText(R.string.geo_widget_join_short);
                    geoLeaveInlineButton.setContentDescription(
                            context.getString(R.string.geo_join_named, state.joinTargetName)
                    );
                }
                geoLeaveInlineButton.setVisibility(View.VISIBLE);
            } else {
                geoLeaveInlineButton.setVisibility(View.GONE);
                geoLeaveInlineButton.setEnabled(true);
                geoLeaveInlineButton.setBackgroundResource(R.drawable.bg_zone_leave_button);
            }
        }
    }

    @NonNull
    private String resolveJoinPromptHintText(int countdownSecondsRemaining) {
        // For example, 5 seconds left formats the countdown hint with 5, and 0 shows the plain
        // join hint.
        return countdownSecondsRemaining > 0
                ? context.getString(R.string.geo_zone_join_countdown_hint, countdownSecondsRemaining)
                : context.getString(R.string.geo_zone_join_hint);
    }

    private void configureGroupTitleSizing(boolean compactMode) {
        if (groupValue == null) return;

        int maxSp = compactMode ? 18 : 22;
        // Autosizes the title uniformly from 12sp up to maxSp in 1sp steps, so long group names
        // shrink to fit.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                groupValue,
                12,
                maxSp,
                1,
                TypedValue.COMPLEX_UNIT_SP
        );
    }

    @NonNull
    private GradientDrawable createZoneGroupBackground(int zoneColor, boolean dashedBorder) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.TRANSPARENT);
        drawable.setCornerRadius(dpToPx(12f));
        if (dashedBorder) {
            drawable.setStroke(dpToPx(2f), zoneColor, dpToPx(8f), dpToPx(5f));
        } else {
            drawable.setStroke(dpToPx(2f), zoneColor);
        }
        return drawable;
    }

    /**
     * Rounds to whole pixels; for example 2dp at density 2.75 gives 5.5, which rounds to 6 px.
     */
    private int dpToPx(float valueDp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                valueDp,
                context.getResources().getDisplayMetrics()
        ));
    }

    /**
     * Immutable snapshot built for each render; render reads its private fields directly because
     * it is the enclosing class.
     */
    static final class RenderState {
        private final String groupText;
        private final boolean zoneChannelActive;
        private final boolean joinPromptAvailable;
        private final int joinCountdownSecondsRemaining;
        private final int zoneColor;
        private final String joinTargetName;
        private final String inlineZoneMainGroupName;

        RenderState(
                @NonNull String groupText,
                boolean zoneChannelActive,
                boolean joinPromptAvailable,
                int joinCountdownSecondsRemaining,
                int zoneColor,
                @NonNull String joinTargetName,
                @NonNull String inlineZoneMainGroupName
        ) {
            this.groupText = groupText;
            this.zoneChannelActive = zoneChannelActive;
            this.joinPromptAvailable = joinPromptAvailable;
            this.joinCountdownSecondsRemaining = joinCountdownSecondsRemaining;
            this.zoneColor = zoneColor;
            this.joinTargetName = joinTargetName;
            this.inlineZoneMainGroupName = inlineZoneMainGroupName;
        }
    }
}
