/*
 * Describes a learned hardware push-to-talk button in one of two forms: an Android media key (key
 * code, optional scan code, optional input source) or a Bluetooth hands-free vendor-specific
 * headset event (company-id category, AT-style command, event name, and distinct press and release
 * values). The static captured* methods turn raw intents and key events into CapturedEvent objects
 * during learning, and toProfileWithRelease pairs a press with its release into an immutable
 * profile. Profiles are stored as JSON through toJson and rebuilt by fromJsonString. At run time,
 * resolveIntentState and resolveKeyEventState map incoming input to DOWN, UP or UNKNOWN. Every
 * string passes through normalizeNullable or normalizeCommand, so comparisons ignore surrounding
 * whitespace, leading plus signs, anything after an equals sign, and command case.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from mediaKey, bluetoothHfpVendor or fromJsonString, and each of these
 * returns null rather than an instance with invalid values.
 */
public final class PttHardwareButtonProfile {

    /**
     * These are the values written under FIELD_KIND; fromJsonString returns null for any other
     * value.
     */
    private static final String KIND_MEDIA_KEY = "media_key";
    private static final String KIND_BLUETOOTH_HFP_VENDOR = "bluetooth_hfp_vendor";
    private final Kind kind;
    /**
     * Meaningful only for MEDIA_KEY; the HFP factory sets all three to 0. A scanCode or source of
     * 0 acts as "any" when events are matched.
     */
    private final int keyCode;
    private final int scanCode;
    private final int source;
    private final String action;
    private final String category;
    private final String command;
    private final String eventName;
    /**
     * These are the HFP state argument strings for press and release. The factory guarantees both
     * are non-blank and differ from each other.
     */
    private final String downValue;
    private final String upValue;

    private PttHardwareButtonProfile(Kind kind,
                                     int keyCode,
                                     int scanCode,
                                     int source,
                                     String action,
                                     String category,
                                     String command,
                                     String eventName,
                                     String downValue,
                                     String upValue) {
        this.kind = kind;
        this.keyCode = keyCode;
        this.scanCode = scanCode;
        this.source = source;
        // Normalizing here as well as in the factories keeps every stored string either trimmed
        // and non-empty or null, whichever path built the instance.
        this.action = normalizeNullable(action);
        this.category = normalizeNullable(category);
        this.command = normalizeCommand(command);
        this.eventName = normalizeNullable(eventName);
        this.downValue = normalizeNullable(downValue);
        this.upValue = normalizeNullable(upValue);
    }

    /**
     * Returns null for keys rejected by isAssignableMediaKeyCode. A negative scan code is clamped
     * to 0, so a profile built with scan code -1 later matches events with any scan code.
     */
    public static PttHardwareButtonProfile mediaKey(int keyCode, int scanCode, int source) {
        if (!isAssignableMediaKeyCode(keyCode)) {
            return null;
        }
        return new PttHardwareButtonProfile(
            Kind.MEDIA_KEY,
            keyCode,
            Math.max(scanCode, 0),
            source,
            Intent.ACTION_MEDIA_BUTTON,
            null,
            null,
            null,
            null,
            null
        );
    }

    /**
     * Rejects the system navigation keys (home, back, power, menu, recent apps) so they can never
     * be learned as a button. Every other value passes, including 0 and unknown codes.
     */
    public static boolean isAssignableMediaKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                return false;
            default:
                return true;
        }
    }

    /**
     * All five values must be non-blank after normalization, and down must differ from up;
     * otherwise the result is null. For example, down "1" with up " 1 " normalizes to "1" twice,
     * so the result is null because press and release could not be told apart.
     */
    public static PttHardwareButtonProfile bluetoothHfpVendor(String category,
                                                              String command,
                                                              String eventName,
                                                              String downValue,
                                                              String upValue) {
        String normalizedCategory = normalizeNullable(category);
        String normalizedCommand = normalizeCommand(command);
        String normalizedEventName = normalizeNullable(eventName);
        String normalizedDownValue = normalizeNullable(downValue);
        String normalizedUpValue = normalizeNullable(upValue);
        if (normalizedCategory == null
            || normalizedCommand == null
            || normalizedEventName == null
            || normalizedDownValue == null
            || normalizedUpValue == null
            || normalizedDownValue.equals(normalizedUpValue)) {
            return null;
        }
        return new PttHardwareButtonProfile(
            Kind.BLUETOOTH_HFP_VENDOR,
            0,
            0,
            0,
            BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT,
            normalizedCategory,
            normalizedCommand,
            normalizedEventName,
            normalizedDownValue,
            normalizedUpValue
        );
    }

    /**
     * Reverses toJson and returns null for blank input, malformed JSON, an unknown kind, or values
     * the factory rejects. Missing integer fields read as 0: a missing scanCode or source becomes
     * a wildcard, and a missing keyCode becomes 0, which isAssignableMediaKeyCode accepts.
     */
    public static PttHardwareButtonProfile fromJsonString(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }

        try {
            JSONObject object = new JSONObject(raw);
            String kind = object.optString(FIELD_KIND, "");
            if (KIND_MEDIA_KEY.equals(kind)) {
                return mediaKey(
                    object.optInt(FIELD_KEY_CODE, 0),
                    object.optInt(FIELD_SCAN_CODE, 0),
                    object.optInt(FIELD_SOURCE, 0)
                );
            }
            if (KIND_BLUETOOTH_HFP_VENDOR.equals(kind)) {
                // The null fallback makes a missing key arrive as null, which bluetoothHfpVendor
                // turns into a null result.
                return bluetoothHfpVendor(
                    object.optString(FIELD_CATEGORY, null),
                    object.optString(FIELD_COMMAND, null),
                    object.optString(FIELD_EVENT, null),
                    object.optString(FIELD_DOWN_VALUE, null),
                    object.optString(FIELD_UP_VALUE, null)
                );
            }
        } catch (JSONException ignored) {
            return null;
        }

        return null;
    }

    /**
     * Writes only the fields of the profile's own kind; the HFP branch also writes the action
     * string, which fromJsonString never reads. fingerprint is built from this output, so changing
     * the fields written here changes every fingerprint.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            if (kind == Kind.MEDIA_KEY) {
                object.put(FIELD_KIND, KIND_MEDIA_KEY);
                object.put(FIELD_KEY_CODE, keyCode);
                object.put(FIELD_SCAN_CODE, scanCode);
                object.put(FIELD_SOURCE, source);
            } else if (kind == Kind.BLUETOOTH_HFP_VENDOR) {
                object.put(FIELD_KIND, KIND_BLUETOOTH_HFP_VENDOR);
                object.put(FIELD_ACTION, BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
                object.put(FIELD_CATEGORY, category);
                object.put(FIELD_COMMAND, command);
                object.put(FIELD_EVENT, eventName);
                object.put(FIELD_DOWN_VALUE, downValue);
                object.put(FIELD_UP_VALUE, upValue);
            }
        } catch (JSONException ignored) {
            // Keys are fixed and non-null, so this is not expected here.
        }
        return object;
    }

    public Kind getKind() {
        return kind;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getScanCode() {
        return scanCode;
    }

    public int getSource() {
        return source;
    }

    public String getBluetoothHfpCategory() {
        return category;
    }

    public String getBluetoothHfpCommand() {
        return command;
    }

    public String getBluetoothHfpEventName() {
        return eventName;
    }

    public String getBluetoothHfpDownValue() {
        return downValue;
    }

    public String getBluetoothHfpUpValue() {
        return upValue;
    }

    /**
     * Two profiles share a fingerprint only if their JSON text is identical. This is stricter than
     * samePhysicalButton, because the HFP down and up values are part of the text.
     */
    public String fingerprint() {
        return toJson().toString();
    }

    /**
     * Compares exactly, with no zero wildcards (unlike matchesProfileSignature). For HFP it
     * ignores the down and up values, so two profiles that differ only in state strings count as
     * the same button.
     */
    public boolean samePhysicalButton(PttHardwareButtonProfile other) {
        if (other == null) {
            return false;
        }
        if (kind != other.kind) {
            return false;
        }
        if (kind == Kind.MEDIA_KEY) {
            return keyCode == other.keyCode
                && scanCode == other.scanCode
                && source == other.source;
        }
        return safeEquals(category, other.category)
            && safeEquals(command, other.command)
            && safeEquals(eventName, other.eventName);
    }

    /**
     * intent must be non-null, because getAction is called on it. An intent is examined only when
     * its action fits the profile's kind. HFP state comes from comparing the raw argument with the
     * stored down and up values, not from inferHfpState: a profile with down "2" and up "3" yields
     * DOWN for argument "2", although inferHfpState would give UNKNOWN.
     */
    public ButtonState resolveIntentState(Intent intent) {
        if (kind == Kind.MEDIA_KEY
            && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            return resolveKeyEventState(keyEvent);
        }

        if (kind == Kind.BLUETOOTH_HFP_VENDOR
            && BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction())) {
            CapturedEvent capturedEvent = capturedFromBluetoothHfpIntent(intent);
            // Checking category, command and event name first means another vendor event from the
            // same headset cannot be read as a press or release.
            if (capturedEvent == null || !capturedEvent.matchesProfileSignature(this)) {
                return ButtonState.UNKNOWN;
            }
            String stateValue = capturedEvent.getStateValue();
            if (safeEquals(downValue, stateValue)) {
                return ButtonState.DOWN;
            }
            if (safeEquals(upValue, stateValue)) {
                return ButtonState.UP;
            }
        }

        return ButtonState.UNKNOWN;
    }

    /**
     * Returns UNKNOWN for the wrong kind, a null event or a non-matching key. It also returns
     * UNKNOWN for ACTION_MULTIPLE, since only down and up are mapped.
     */
    public ButtonState resolveKeyEventState(KeyEvent keyEvent) {
        if (kind != Kind.MEDIA_KEY
            || keyEvent == null
            || !matchesKeyEvent(keyEvent)) {
            return ButtonState.UNKNOWN;
        }

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return ButtonState.DOWN;
        }

        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return ButtonState.UP;
        }

        return ButtonState.UNKNOWN;
    }

    /**
     * The key code must match exactly. Scan code and source are compared only when both sides are
     * nonzero, so a profile with scanCode 0 matches an event with scan code 57, and an event
     * reporting 0 matches any profile value.
     */
    private boolean matchesKeyEvent(KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() != keyCode) {
            return false;
        }
        if (scanCode > 0
            && keyEvent.getScanCode() > 0
            && keyEvent.getScanCode() != scanCode) {
            return false;
        }
        return source == 0
            || keyEvent.getSource() == 0
            || keyEvent.getSource() == source;
    }

    /**
     * Any other action returns null. A missing key-event extra also returns null, through
     * capturedFromKeyEvent.
     */
    public static CapturedEvent capturedFromMediaButtonIntent(Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return null;
        }

        return capturedFromKeyEvent(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
    }

    /**
     * ACTION_MULTIPLE events are dropped with null. No assignability check is made here;
     * isAssignableProfileCandidate covers that separately.
     */
    public static CapturedEvent capturedFromKeyEvent(KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return null;
        }

        ButtonState state = keyEvent.getAction() == KeyEvent.ACTION_DOWN
            ? ButtonState.DOWN
            : keyEvent.getAction() == KeyEvent.ACTION_UP
                ? ButtonState.UP
                : ButtonState.UNKNOWN;
        return CapturedEvent.mediaKey(
            keyEvent.getKeyCode(),
            Math.max(keyEvent.getScanCode(), 0),
            keyEvent.getSource(),
            state
        );
    }

    /**
     * Needs a company-id category, a command, and at least two vendor arguments: args[0] becomes
     * the event name and args[1] the raw state value. String.valueOf lets numeric arguments work
     * as text. The state is only a guess from inferHfpState; matching against a saved profile uses
     * the raw value instead.
     */
    public static CapturedEvent capturedFromBluetoothHfpIntent(Intent intent) {
        if (!BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction())) {
            return null;
        }

        String category = findBluetoothHfpCategory(intent);
        String command = normalizeCommand(intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD));
        Object[] args = readVendorSpecificHeadsetEventArgs(intent);
        if (category == null
            || command == null
            || args == null
            || args.length < 2) {
            return null;
        }

        String eventName = normalizeNullable(String.valueOf(args[0]));
        String stateValue = normalizeNullable(String.valueOf(args[1]));
        if (eventName == null || stateValue == null) {
            return null;
        }

        return CapturedEvent.bluetoothHfpVendor(
            category,
            command,
            eventName,
            stateValue,
            inferHfpState(stateValue)
        );
    }

    /**
     * Returns the first category carrying the company-id prefix that
     * addBluetoothHfpVendorCategories registers. If several are present, the set's iteration order
     * decides which one is returned.
     */
    private static String findBluetoothHfpCategory(Intent intent) {
        Set<String> categories = intent.getCategories();
        if (categories == null) {
            return null;
        }
        for (String category : categories) {
            if (category != null
                && category.startsWith("android.bluetooth.headset.intent.category.companyid.")) {
                return category;
            }
        }
        return null;
    }

    /**
     * Only an Object[] stored under the arguments key is accepted; any other type, or no extras at
     * all, returns null.
     */
    private static Object[] readVendorSpecificHeadsetEventArgs(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object rawValue = extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        if (rawValue instanceof Object[]) {
            return (Object[]) rawValue;
        }
        return null;
    }

    /**
     * After trimming, only exact "1" maps to DOWN and "0" maps to UP; values such as "01" or "2"
     * give UNKNOWN.
     */
    private static ButtonState inferHfpState(String stateValue) {
        String normalized = stateValue.trim();
        if ("1".equals(normalized)) {
            return ButtonState.DOWN;
        }
        if ("0".equals(normalized)) {
            return ButtonState.UP;
        }
        return ButtonState.UNKNOWN;
    }

    /**
     * Android delivers a broadcast only if every category on the intent appears in the filter, so
     * vendor events from company ids not added here never arrive. Ids must fit in 0..0xFFFF; null,
     * -1 or 70000 are skipped silently.
     */
    public static void addBluetoothHfpVendorCategories(IntentFilter filter, List<Integer> companyIds) {
        for (Integer companyId : companyIds) {
            if (companyId == null || companyId < 0 || companyId > 0xFFFF) {
                continue;
            }
            filter.addCategory("android.bluetooth.headset.intent.category.companyid." + companyId);
        }
    }

    /**
     * Makes null, "" and "   " all mean absent, so they compare equal to one another.
     */
    static String normalizeNullable(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Worked example: " +abc=1,2 " trims to "+abc=1,2", loses the plus to give "abc=1,2", is cut
     * at '=' to give "abc", and is returned as "ABC". "+=" reduces to empty and returns null.
     * Locale.ENGLISH keeps uppercasing independent of the device locale, for example the Turkish
     * dotted i.
     */
    static String normalizeCommand(String value) {
        String normalized = normalizeNullable(value);
        if (normalized == null) {
            return null;
        }
        while (normalized.startsWith("+")) {
            normalized = normalized.substring(1);
        }
        int separatorIndex = normalized.indexOf('=');
        if (separatorIndex >= 0) {
            normalized = normalized.substring(0, separatorIndex);
        }
        normalized = normalized.trim();
        return normalized.isEmpty() ? null : normalized.toUpperCase(Locale.ENGLISH);
    }

    /**
     * A null-tolerant equality in which two nulls count as equal.
     */
    private static boolean safeEquals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    /**
     * UNKNOWN covers input that belongs to another button or kind, or that is neither a press nor
     * a release.
     */
    public enum ButtonState {
        DOWN,
        UP,
        UNKNOWN
    }

    /**
     * One observed raw input during learning, before pairing. Unlike a profile, it accepts any key
     * code and keeps the observed state value and inferred state.
     */
    public static final class CapturedEvent {

        private final Kind kind;
        private final int keyCode;
        private final int scanCode;
        private final int source;
        private final String category;
        private final String command;
        private final String eventName;
        private final String stateValue;
        private final ButtonState state;

        private CapturedEvent(Kind kind,
                              int keyCode,
                              int scanCode,
                              int source,
                              String category,
                              String command,
                              String eventName,
                              String stateValue,
                              ButtonState state) {
            this.kind = kind;
            this.keyCode = keyCode;
            this.scanCode = scanCode;
            this.source = source;
            // Uses the same normalization as the profile fields, so signature checks compare like
            // with like.
            this.category = normalizeNullable(category);
            this.command = normalizeCommand(command);
            this.eventName = normalizeNullable(eventName);
            this.stateValue = normalizeNullable(stateValue);
            this.state = state;
        }

        static CapturedEvent mediaKey(int keyCode,
                                      int scanCode,
                                      int source,
                                      ButtonState state) {
            return new CapturedEvent(
                Kind.MEDIA_KEY,
                keyCode,
                Math.max(scanCode, 0),
                source,
                null,
                null,
                null,
                null,
                state
            );
        }

        static CapturedEvent bluetoothHfpVendor(String category,
                                                String command,
                                                String eventName,
                                                String stateValue,
                                                ButtonState state) {
            return new CapturedEvent(
                Kind.BLUETOOTH_HFP_VENDOR,
                0,
                0,
                0,
                category,
                command,
                eventName,
                stateValue,
                state
            );
        }

        public Kind getKind() {
            return kind;
        }

        public int getKeyCode() {
            return keyCode;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getSource() {
            return source;
        }

        public String getCategory() {
            return category;
        }

        public String getCommand() {
            return command;
        }

        public String getEventName() {
            return eventName;
        }

        public String getStateValue() {
            return stateValue;
        }

        public ButtonState getState() {
            return state;
        }

        /**
         * Exact comparison used to pair a press with its release. Zero scan code or source must
         * match zero, and other must be non-null.
         */
        boolean hasSameSignature(CapturedEvent other) {
            if (kind != other.kind) {
                return false;
            }
            if (kind == Kind.MEDIA_KEY) {
                return keyCode == other.keyCode
                    && scanCode == other.scanCode
                    && source == other.source;
            }
            return safeEquals(category, other.category)
                && safeEquals(command, other.command)
                && safeEquals(eventName, other.eventName);
        }

        /**
         * HFP events always qualify; media keys qualify only if isAssignableMediaKeyCode accepts
         * them, so navigation keys can be rejected before pairing.
         */
        boolean isAssignableProfileCandidate() {
            return kind != Kind.MEDIA_KEY || PttHardwareButtonProfile.isAssignableMediaKeyCode(keyCode);
        }

        /**
         * Scan code and source match when either side is 0 or both are equal. Down and up values
         * are not compared here; resolveIntentState compares them afterwards.
         */
        boolean matchesProfileSignature(PttHardwareButtonProfile profile) {
            if (kind != profile.kind) {
                return false;
            }
            if (kind == Kind.MEDIA_KEY) {
                return keyCode == profile.keyCode
                    && (profile.scanCode == 0 || scanCode == 0 || scanCode == profile.scanCode)
                    && (profile.source == 0 || source == 0 || source == profile.source);
            }
            return safeEquals(category, profile.category)
                && safeEquals(command, profile.command)
                && safeEquals(eventName, profile.eventName);
        }

        /**
         * this is taken as the press and upEvent as the release: this.stateValue becomes the down
         * value. For media keys only the signature is checked, and the result is still null for
         * unassignable keys. For HFP, press "1" with release "0" gives down "1" and up "0", while
         * a release of "1" gives null.
         */
        PttHardwareButtonProfile toProfileWithRelease(CapturedEvent upEvent) {
            if (!hasSameSignature(upEvent)) {
                return null;
            }
            if (kind == Kind.MEDIA_KEY) {
                return PttHardwareButtonProfile.mediaKey(keyCode, scanCode, source);
            }
            if (stateValue != null
                && upEvent.stateValue != null
                && !stateValue.equals(upEvent.stateValue)) {
                return PttHardwareButtonProfile.bluetoothHfpVendor(
                    category,
                    command,
                    eventName,
                    stateValue,
                    upEvent.stateValue
                );
            }
            return null;
        }
    }

    public enum Kind {
        MEDIA_KEY,
        BLUETOOTH_HFP_VENDOR
    }

    /**
     * These JSON keys are read back by fromJsonString and form part of every fingerprint, so
     * renaming one stops earlier JSON from loading and changes existing fingerprints.
     */
    private static final String FIELD_KIND = "kind";
    private static final String FIELD_KEY_CODE = "keyCode";
    private static final String FIELD_SCAN_CODE = "scanCode";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_ACTION = "action";
    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_COMMAND = "command";
    private static final String FIELD_EVENT = "event";
    private static final String FIELD_DOWN_VALUE = "downValue";
    private static final String FIELD_UP_VALUE = "upValue";

    public static final String PREF_PTT_HARDWARE_BUTTON = "ptt_hardware_button";
    public static final String PREF_SOS_HARDWARE_BUTTON = "sos_hardware_button";
    public static final String PREF_HARDWARE_BUTTON_LEARNING_ACTIVE = "hardware_button_learning_active";
    public static final String PREF_DISPATCH_PTT_HARDWARE_BUTTON = "dispatch_ptt_hardware_button";

}
