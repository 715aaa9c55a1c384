/*
 * Turns the JSON array of shift profiles from the login settings into an immutable list of checked
 * profiles, and renders that list as text for display. parse drops entries it cannot use,
 * normalises minutes, time zone and days, and returns the empty instance when nothing survives.
 * After construction the instance holds no mutable state. buildCompactSummary first looks for an
 * enabled profile that is active at the given instant, judged in that profile's own time zone. If
 * none is active it reports the enabled profile whose next start comes soonest, while
 * buildScheduleText lists every profile, disabled ones included, one per line.
 */
package com.lormelin.client.model;

import android.content.Context;

import com.lormelin.client.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShiftScheduleSettings {

    /**
     * Fallback short weekday names indexed 0 = Sunday to 6 = Saturday, the same day numbering
     * parse stores; used only when the locale's DateFormatSymbols gives no usable label.
     */
    private static final String[] DAY_LABELS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Built once from the zone IDs the runtime knows, so isValidTimeZoneId can reject unknown IDs
     * up front; TimeZone.getTimeZone on its own would quietly return GMT for them.
     */
    private static final Set<String> VALID_TIMEZONE_IDS =
        new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));

    private final List<serviceSettings.ShiftProfileDisplay> shiftProfiles;

    private ShiftScheduleSettings(List<serviceSettings.ShiftProfileDisplay> shiftProfiles) {
        // Copies before wrapping, so later changes to the caller's list cannot reach this
        // instance.
        this.shiftProfiles = Collections.unmodifiableList(new ArrayList<serviceSettings.ShiftProfileDisplay>(shiftProfiles));
    }

    static ShiftScheduleSettings empty() {
        return new ShiftScheduleSettings(Collections.<serviceSettings.ShiftProfileDisplay>emptyList());
    }

    /**
     * A null array gives the empty instance; each entry that is not an object, has no or an empty
     * days array, has a bad start or end, or has no valid day is skipped without error.
     */
    static ShiftScheduleSettings parse(JSONArray profiles) {
        if (profiles == null) {
            return empty();
        }

        ArrayList<serviceSettings.ShiftProfileDisplay> parsedProfiles =
            new ArrayList<serviceSettings.ShiftProfileDisplay>();

        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) {
                continue;
            }

            JSONArray daysArray = profile.optJSONArray("days");
            if (daysArray == null || daysArray.length() == 0) {
                continue;
            }

            // Both values must come out of parseMinute in 0..1439, otherwise the entry is dropped;
            // start equal to end and start after end are both kept and are read by isShiftActiveAt
            // as an all-day shift and an overnight shift.
            int start = parseMinute(profile.opt("startMinute"));
            int end = parseMinute(profile.opt("endMinute"));
            if (start < 0 || end < 0) {
                continue;
            }

            // A missing key gives "UTC", and a blank or unknown ID is also replaced by "UTC", so
            // every stored timezone resolves.
            String timezone = profile.optString("timezone", "UTC").trim();
            if (!isValidTimeZoneId(timezone)) {
                timezone = "UTC";
            }

            boolean enabled = true;
            // Only a value that optBoolean reads as false disables the profile; a missing key or
            // one it cannot read leaves it enabled.
            if (profile.has("enabled") && !profile.optBoolean("enabled", true)) {
                enabled = false;
            }

            // The set removes duplicates, and optInt's -1 fallback drops entries that are not
            // numbers; for example [1, 1, 9, "x", 3] keeps only days 1 and 3.
            Set<Integer> uniqueDays = new HashSet<Integer>();
            for (int d = 0; d < daysArray.length(); d++) {
                int day = daysArray.optInt(d, -1);
                if (day >= 0 && day <= 6) {
                    uniqueDays.add(Integer.valueOf(day));
                }
            }
            if (uniqueDays.isEmpty()) {
                continue;
            }

            // Sorted ascending with Sunday (0) first; formatDays prints the days in this order.
            ArrayList<Integer> days = new ArrayList<Integer>(uniqueDays);
            Collections.sort(days);

            // id and name default to empty strings; buildScheduleText appends the name only when
            // it is not empty.
            parsedProfiles.add(new serviceSettings.ShiftProfileDisplay(
                profile.optString("id", "").trim(),
                profile.optString("name", "").trim(),
                timezone,
                start,
                end,
                enabled,
                days
            ));
        }

        if (parsedProfiles.isEmpty()) {
            return empty();
        }
        return new ShiftScheduleSettings(parsedProfiles);
    }

    /**
     * Each call returns a fresh read-only copy.
     */
    List<serviceSettings.ShiftProfileDisplay> getProfiles() {
        return Collections.unmodifiableList(new ArrayList<serviceSettings.ShiftProfileDisplay>(shiftProfiles));
    }

    String buildCompactSummary(Context context) {
        return buildCompactSummary(context, System.currentTimeMillis());
    }

    /**
     * Takes the instant as a parameter so the summary can be built for any time. An active shift
     * takes precedence and is shown with its start, end and zone; otherwise the next start's
     * weekday label, time and zone are shown.
     */
    String buildCompactSummary(Context context, long nowMs) {
        serviceSettings.ShiftProfileDisplay active = findActiveShift(nowMs);
        if (active != null) {
            return context.getString(
                R.string.shift_summary_current_format,
                formatMinute(active.getStartMinute()),
                formatMinute(active.getEndMinute()),
                active.getTimezone()
            );
        }

        NextShiftCandidate next = findNextShift(nowMs);
        if (next == null) {
            return context.getString(R.string.no_shift_schedule);
        }

        return context.getString(
            R.string.shift_summary_next_format,
            next.dayLabel,
            formatMinute(next.shift.getStartMinute()),
            next.shift.getTimezone()
        );
    }

    String buildScheduleText(Context context) {
        if (shiftProfiles.isEmpty()) {
            return context.getString(R.string.no_shift_schedule);
        }

        StringBuilder builder = new StringBuilder();
        // Entries are separated by newlines with none at the end; a line reads like "Mon,Wed
        // 22:00-06:00 (UTC)  Night", prefixed with the off marker when disabled.
        for (int i = 0; i < shiftProfiles.size(); i++) {
            serviceSettings.ShiftProfileDisplay shift = shiftProfiles.get(i);
            if (i > 0) {
                builder.append('\n');
            }

            if (!shift.isEnabled()) {
                builder.append(context.getString(R.string.shift_profile_off_prefix));
            }

            builder.append(formatDays(context, shift.getDays()));
            builder.append(' ');
            builder.append(formatMinute(shift.getStartMinute()));
            builder.append('-');
            builder.append(formatMinute(shift.getEndMinute()));
            builder.append(" (").append(shift.getTimezone()).append(')');

            if (!shift.getName().isEmpty()) {
                builder.append("  ").append(shift.getName());
            }
        }
        return builder.toString();
    }

    /**
     * Returns the first enabled match in list order, so when two profiles overlap, the one listed
     * earlier wins.
     */
    private serviceSettings.ShiftProfileDisplay findActiveShift(long nowMs) {
        for (serviceSettings.ShiftProfileDisplay shift : shiftProfiles) {
            if (!shift.isEnabled()) {
                continue;
            }
            if (isShiftActiveAt(shift, nowMs)) {
                return shift;
            }
        }
        return null;
    }

    private boolean isShiftActiveAt(serviceSettings.ShiftProfileDisplay shift, long nowMs) {
        TimeZone zone = resolveTimeZone(shift.getTimezone());
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(nowMs);

        // Calendar.DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday; subtracting 1 matches the stored
        // 0..6 numbering.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int minute = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);

        // Equal start and end means the shift covers the whole of any listed day.
        if (shift.getStartMinute() == shift.getEndMinute()) {
            return shift.getDays().contains(Integer.valueOf(dayOfWeek));
        }
        // Same-day window with the end excluded: for 540..1020 (09:00-17:00), minute 1019 is
        // active and minute 1020 is not.
        if (shift.getStartMinute() < shift.getEndMinute()) {
            return shift.getDays().contains(Integer.valueOf(dayOfWeek))
                && minute >= shift.getStartMinute()
                && minute < shift.getEndMinute();
        }

        // Overnight case, start after end, for example 1320..360 (22:00-06:00): active from 22:00
        // on a listed day, or before 06:00 on the day after a listed day.
        if (shift.getDays().contains(Integer.valueOf(dayOfWeek)) && minute >= shift.getStartMinute()) {
            return true;
        }

        // Adding 6 before the modulo wraps Sunday (0) back to Saturday (6) without going negative.
        int previousDay = (dayOfWeek + 6) % 7;
        return shift.getDays().contains(Integer.valueOf(previousDay)) && minute < shift.getEndMinute();
    }

    /**
     * Keeps the earliest start across enabled profiles; the strict comparison keeps the
     * earlier-listed profile when starts tie.
     */
    private NextShiftCandidate findNextShift(long nowMs) {
        NextShiftCandidate winner = null;
        for (serviceSettings.ShiftProfileDisplay shift : shiftProfiles) {
            if (!shift.isEnabled() || shift.getDays().isEmpty()) {
                continue;
            }

            NextShiftCandidate candidate = computeNextShiftCandidate(shift, nowMs);
            if (candidate == null) {
                continue;
            }

            if (winner == null || candidate.startsAtMs < winner.startsAtMs) {
                winner = candidate;
            }
        }
        return winner;
    }

    private NextShiftCandidate computeNextShiftCandidate(serviceSettings.ShiftProfileDisplay shift, long nowMs) {
        TimeZone zone = resolveTimeZone(shift.getTimezone());
        Calendar localNow = Calendar.getInstance(zone);
        localNow.setTimeInMillis(nowMs);

        // Eight offsets (0..7) cover the rest of today and the same weekday one week later. A
        // profile listing only today's weekday, whose start has already passed, still yields next
        // week's start.
        for (int offset = 0; offset <= 7; offset++) {
            Calendar day = (Calendar) localNow.clone();
            day.add(Calendar.DAY_OF_YEAR, offset);

            int dayNumber = day.get(Calendar.DAY_OF_WEEK) - 1;
            if (!shift.getDays().contains(Integer.valueOf(dayNumber))) {
                continue;
            }

            Calendar start = (Calendar) day.clone();
            // Sets the wall-clock start in the profile's zone on the chosen date, for example
            // minute 450 becomes 07:30:00.000.
            start.set(Calendar.HOUR_OF_DAY, shift.getStartMinute() / 60);
            start.set(Calendar.MINUTE, shift.getStartMinute() % 60);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);

            long startMs = start.getTimeInMillis();
            // A start at or before now is skipped, including today's start of a shift that is
            // running now.
            if (startMs <= nowMs) {
                continue;
            }

            // Formatted in the profile's zone so the label names the weekday on which the start
            // falls locally, in the device's default language.
            SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            dayFormat.setTimeZone(zone);
            String dayLabel = dayFormat.format(start.getTime());

            return new NextShiftCandidate(shift, startMs, dayLabel);
        }

        return null;
    }

    /**
     * The ID is trimmed before the lookup, so padded IDs such as " UTC " are accepted.
     */
    private static boolean isValidTimeZoneId(String timezone) {
        return timezone != null
            && !timezone.trim().isEmpty()
            && VALID_TIMEZONE_IDS.contains(timezone.trim());
    }

    private static TimeZone resolveTimeZone(String timezone) {
        if (isValidTimeZoneId(timezone)) {
            return TimeZone.getTimeZone(timezone.trim());
        }
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Accepts a Number (truncated by intValue, so 90.7 gives 90), a digit string, or
     * "H:MM"/"HH:MM". Anything out of range or of another type gives -1; for example "7:30" gives
     * 450, while "24:00" and "1440" give -1.
     */
    private static int parseMinute(Object raw) {
        if (raw instanceof Number) {
            int value = ((Number) raw).intValue();
            return value >= 0 && value <= 1439 ? value : -1;
        }

        if (!(raw instanceof String)) {
            return -1;
        }

        String value = ((String) raw).trim();
        if (value.matches("^\\d{1,4}$")) {
            int minute = Integer.parseInt(value);
            return minute >= 0 && minute <= 1439 ? minute : -1;
        }

        if (value.matches("^\\d{1,2}:\\d{2}$")) {
            String[] pieces = value.split(":");
            int hour = Integer.parseInt(pieces[0]);
            int minute = Integer.parseInt(pieces[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }
            return (hour * 60) + minute;
        }

        return -1;
    }

    /**
     * Splits a minute of the day into hours and minutes, for example 450 becomes "07:30".
     */
    private String formatMinute(int minuteOfDay) {
        int hour = minuteOfDay / 60;
        int minute = minuteOfDay % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", Integer.valueOf(hour), Integer.valueOf(minute));
    }

    /**
     * An empty list gives the dash placeholder. Seven entries give the daily label, which means
     * every weekday because parse stores sorted, unique days.
     */
    private String formatDays(Context context, List<Integer> days) {
        if (days == null || days.isEmpty()) {
            return context.getString(R.string.placeholder_dash);
        }
        if (days.size() == 7) {
            return context.getString(R.string.shift_days_daily);
        }

        DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.getDefault());
        String[] shortWeekdays = symbols.getShortWeekdays();

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < days.size(); i++) {
            int day = days.get(i).intValue();
            String dayLabel = resolveDayLabel(day, shortWeekdays);
            if (dayLabel.isEmpty()) {
                continue;
            }

            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(dayLabel);
        }

        if (builder.length() == 0) {
            return context.getString(R.string.placeholder_dash);
        }
        return builder.toString();
    }

    /**
     * getShortWeekdays is indexed by the Calendar day constants with an empty slot 0, so day 0
     * (Sunday) reads index 1.
     */
    private String resolveDayLabel(int day, String[] shortWeekdays) {
        int weekdayIndex = day + 1;
        if (shortWeekdays != null && weekdayIndex >= 1 && weekdayIndex < shortWeekdays.length) {
            String localized = shortWeekdays[weekdayIndex];
            if (localized != null && !localized.trim().isEmpty()) {
                return localized.trim();
            }
        }

        if (day >= 0 && day < DAY_LABELS.length) {
            return DAY_LABELS[day];
        }

        return "";
    }

    /**
     * Pairs a profile with its computed next start instant and the localized weekday label used in
     * the summary.
     */
    private static final class NextShiftCandidate {
        final serviceSettings.ShiftProfileDisplay shift;
        final long startsAtMs;
        final String dayLabel;

        NextShiftCandidate(serviceSettings.ShiftProfileDisplay shift, long startsAtMs, String dayLabel) {
            this.shift = shift;
            this.startsAtMs = startsAtMs;
            this.dayLabel = dayLabel;
        }
    }
}
