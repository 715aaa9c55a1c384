/*
 * Parses the JSON login response into one settings object. Scalar fields go through tolerant read
 * helpers that fall back to defaults on missing, null or mistyped values, while shift schedules,
 * geo routing and audio transport are parsed by helper objects whose accessors this class
 * forwards. If the string is not a JSON object, the exception is printed and the fields keep their
 * initializers or Java defaults. validateLoginContract checks the parsed result and throws
 * IllegalArgumentException at the first rule that fails.
 */
package com.lormelin.client.model;

import android.content.Context;
import android.util.Log;

import com.lormelin.opus.Constants;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// Settings sent in the login response from the server to the client application.
public class serviceSettings {


    private int groupId;
    private boolean ptt_to_dispatch;
    /**
     * Only ever holds "off" or null.
     */
    private String manualAccessOverride;
    private boolean blockLoginOutOfShift;
    private boolean sosEnabled;
    private boolean videoEnabled;
    /**
     * Defaults to 10 and is kept in 0..60 after parsing.
     */
    private int sosHotMicSeconds = 10;
    private ServiceAudioTransportSettings audioTransportSettings = ServiceAudioTransportSettings.empty();
    private String serviceURL;
    /**
     * Helper fields start empty so the forwarding getters still work if parsing fails.
     */
    private ShiftScheduleSettings shiftScheduleSettings = ShiftScheduleSettings.empty();
    private GeoRoutingSettings geoRoutingSettings = GeoRoutingSettings.empty(-1, false);


    public serviceSettings(String Json){
        try {
            JSONObject j = new JSONObject(Json);
            // The raw relay host is read first and then replaced further down with the value
            // audioTransportSettings.resolveServiceHost returns, so that step has to follow the
            // audio transport parse.
            serviceURL = readString(j, "relayHost", "");
            audioTransportSettings = ServiceAudioTransportSettings.parse(j);
            // Read before the geo routing parse, which receives groupId and ptt_to_dispatch as
            // inputs.
            groupId = readInt(j, "groupId", -1);
            ptt_to_dispatch = readBoolean(j, "pttToDispatch", false);
            // Only "off", after trimming and lower-casing (so "OFF " also counts), is kept;
            // anything else becomes null, and isAccessEnabled then returns true.
            String manualMode = readString(j, "manualAccessOverride", "").trim().toLowerCase(Locale.ENGLISH);
            manualAccessOverride = "off".equals(manualMode) ? "off" : null;
            blockLoginOutOfShift = readBoolean(j, "blockLoginOutOfShift", false);
            sosEnabled = readBoolean(j, "sosEnabled", false);
            videoEnabled = readBoolean(j, "videoEnabled", false);
            // Out-of-range values are pinned to the limits, for example 90 gives 60 and -5 gives
            // 0.
            sosHotMicSeconds = clamp(readInt(j, "sosHotMicSeconds", 10), 0, 60);
            shiftScheduleSettings = ShiftScheduleSettings.parse(j.optJSONArray("shiftProfiles"));
            geoRoutingSettings = GeoRoutingSettings.parse(j.optJSONObject("geoRouting"), groupId, ptt_to_dispatch);
            serviceURL = audioTransportSettings.resolveServiceHost(serviceURL);
            Log.d("LOGIN","settings parsed groupId = "+groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numbers are truncated by intValue. Strings must parse exactly as integers, so "12.5" or "
     * 12" give the fallback, as does any other type.
     */
    private int readInt(JSONObject json, String key, int fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private String readString(JSONObject json, String key, String fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        // optString also turns a non-string value such as a number into its text form.
        return json.optString(key, fallback);
    }

    /**
     * A number counts as true only when its int value is 1, so 2 reads as false. Strings accept
     * 1/true/yes and 0/false/no in any case; anything else gives the fallback.
     */
    private boolean readBoolean(JSONObject json, String key, boolean fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        Object value = json.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        if (value instanceof String) {
            String raw = ((String) value).trim().toLowerCase(Locale.ENGLISH);
            if ("1".equals(raw) || "true".equals(raw) || "yes".equals(raw)) {
                return true;
            }
            if ("0".equals(raw) || "false".equals(raw) || "no".equals(raw)) {
                return false;
            }
        }
        return fallback;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public List<ShiftProfileDisplay> getShiftProfiles() {
        return shiftScheduleSettings.getProfiles();
    }

    public String buildShiftCompactSummary(Context context) {
        return shiftScheduleSettings.buildCompactSummary(context);
    }

    public String buildShiftScheduleText(Context context) {
        return shiftScheduleSettings.buildScheduleText(context);
    }

    public int getPort(){
        return audioTransportSettings.getPort();
    }
    public int getUdp_port(){
        return audioTransportSettings.getUdpPort();
    }
    public String getServiceURL(){  return  serviceURL;}

    public String getWsBaseUrl() {
        return audioTransportSettings.buildWsBaseUrl(serviceURL);
    }

    public int getFrameSize(){  return audioTransportSettings.getFrameSize();}
    public Constants.FrameSize getFrameSizeConstant() {  return audioTransportSettings.getFrameSizeConstant();}
    public int getSampleRate(){return audioTransportSettings.getSampleRate();}
    public Constants.SampleRate getSampleRateConstant() throws Exception {return audioTransportSettings.getSampleRateConstant();}

    public boolean getPttToDispatch(){
        return  ptt_to_dispatch;
    }

    public boolean isDispatchOnlyForGroup(int groupId) {
        return geoRoutingSettings.isDispatchOnlyForGroup(groupId);
    }
    public int getGroupId(){  return groupId;}
    public int getGeoRoutingActiveGroupId() {
        return geoRoutingSettings.getActiveGroupId(groupId);
    }
    public boolean hasGeoRouting() {
        return geoRoutingSettings.hasGeoRouting();
    }
    public List<GeoRoutingGroup> getGeoRoutingGroups() {
        return geoRoutingSettings.getGroups();
    }
    public GeoRoutingGroup getGeoRoutingGroup(int groupId) {
        return geoRoutingSettings.getGroup(groupId);
    }
    public String getGeoRoutingGroupName(int groupId) {
        return geoRoutingSettings.getGroupName(groupId);
    }
    public int getGeoRoutingAutoJoinDelaySec(int groupId) {
        return geoRoutingSettings.getAutoJoinDelaySec(groupId);
    }
    /**
     * Access is off only when the override is exactly "off".
     */
    public boolean isAccessEnabled() {
        return !"off".equals(manualAccessOverride);
    }
    public boolean getBlockLoginOutOfShift() {
        return blockLoginOutOfShift;
    }
    public int getForceLogoutVersion() {
        return 0;
    }
    public String getManualAccessOverride() {
        return manualAccessOverride;
    }
    public boolean isBlockLoginOutOfShift() {
        return blockLoginOutOfShift;
    }
    public boolean isSosEnabled() {
        return sosEnabled;
    }
    public boolean isVideoEnabled() {
        return videoEnabled;
    }
    public int getSosHotMicSeconds() {
        return sosHotMicSeconds;
    }
    public int getOpusBitrateBps() {
        return audioTransportSettings.getOpusBitrateBps();
    }
    public int getOpusComplexity() {
        return audioTransportSettings.getOpusComplexity();
    }
    public boolean getOpusVbr() {
        return audioTransportSettings.getOpusVbr();
    }
    public boolean getOpusDtx() {
        return audioTransportSettings.getOpusDtx();
    }
    public boolean getOpusInbandFec() {
        return audioTransportSettings.getOpusInbandFec();
    }
    public int getOpusPacketLossPercent() {
        return audioTransportSettings.getOpusPacketLossPercent();
    }

    /**
     * Checks in order: a positive groupId, a non-blank relay host, a non-blank WebSocket base URL
     * built from that host, a positive UDP port, and audio settings whose sample rate and frame
     * size resolve to constants.
     */
    public void validateLoginContract() {
        if (groupId <= 0) {
            throw new IllegalArgumentException("serviceSettings.groupId must be positive");
        }
        if (serviceURL == null || serviceURL.trim().isEmpty()) {
            throw new IllegalArgumentException("serviceSettings relay host is required");
        }
        if (getWsBaseUrl().trim().isEmpty()) {
            throw new IllegalArgumentException("serviceSettings ws endpoint is required");
        }
        if (getUdp_port() <= 0) {
            throw new IllegalArgumentException("serviceSettings udpPort must be positive");
        }
        // Any exception from the two constant lookups is wrapped so callers see a single exception
        // type.
        try {
            getSampleRateConstant();
            getFrameSizeConstant();
        } catch (Exception e) {
            throw new IllegalArgumentException("serviceSettings audio config is invalid", e);
        }
    }

    @Override
    public String toString(){
        // Reports only the frame size and sample rate.
        return "framesize = "+getFrameSize()+" samplerate = "+getSampleRate();
    }

    /**
     * Immutable holder for one shift profile, built by ShiftScheduleSettings.parse. Minutes are
     * 0..1439, days are sorted unique 0..6 values, and the timezone is a known zone ID or "UTC".
     */
    public static final class ShiftProfileDisplay {
        private final String id;
        private final String name;
        private final String timezone;
        private final int startMinute;
        private final int endMinute;
        private final boolean enabled;
        private final List<Integer> days;

        ShiftProfileDisplay(String id, String name, String timezone, int startMinute, int endMinute, boolean enabled, List<Integer> days) {
            this.id = id;
            this.name = name;
            this.timezone = timezone;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
            this.enabled = enabled;
            // A read-only view over the list passed in; parse does not keep that list after
            // construction.
            this.days = Collections.unmodifiableList(days);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getTimezone() {
            return timezone;
        }

        public int getStartMinute() {
            return startMinute;
        }

        public int getEndMinute() {
            return endMinute;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public List<Integer> getDays() {
            return days;
        }
    }

    public static final class GeoRoutingGroup {
        private final int groupId;
        private final String name;
        private final String groupColor;
        private final boolean pttToDispatch;
        private final String mode;
        private final int priority;
        private final int nearMeters;
        private final int autoJoinDelaySec;
        private final int outsideGraceSec;
        private final Double centerLat;
        private final Double centerLng;
        private final Double radiusMeters;

        /**
         * Normalises its inputs: a null name or color becomes "", a null mode becomes "ANY_ZONE",
         * priority and both delays are kept at 0 or more, and nearMeters at 1 or more. The center
         * and radius may be null.
         */
        GeoRoutingGroup(int groupId, String name, String groupColor, boolean pttToDispatch, String mode, int priority, int nearMeters, int autoJoinDelaySec, int outsideGraceSec, Double centerLat, Double centerLng, Double radiusMeters) {
            this.groupId = groupId;
            this.name = name == null ? "" : name;
            this.groupColor = groupColor != null ? groupColor : "";
            this.pttToDispatch = pttToDispatch;
            this.mode = mode == null ? "ANY_ZONE" : mode;
            this.priority = Math.max(0, priority);
            this.nearMeters = Math.max(1, nearMeters);
            this.autoJoinDelaySec = Math.max(0, autoJoinDelaySec);
            this.outsideGraceSec = Math.max(0, outsideGraceSec);
            this.centerLat = centerLat;
            this.centerLng = centerLng;
            this.radiusMeters = radiusMeters;
        }

        public int getGroupId() { return groupId; }
        public String getName() { return name; }
        public String getGroupColor() { return groupColor; }
        public boolean isPttToDispatch() { return pttToDispatch; }
        public String getMode() { return mode; }
        public int getPriority() { return priority; }
        public int getNearMeters() { return nearMeters; }
        public int getAutoJoinDelaySec() { return autoJoinDelaySec; }
        public int getOutsideGraceSec() { return outsideGraceSec; }
        public Double getCenterLat() { return centerLat; }
        public Double getCenterLng() { return centerLng; }
        public Double getRadiusMeters() { return radiusMeters; }
    }

}
