/*
 * Holds the list of broadcast intent actions that count as push-to-talk presses and releases, and
 * converts that list to and from a JSON array. Each ActionSpec pairs an action string with an
 * ActionType. DOWN and UP specs mean press and release outright, while a KEYCODE_PAIR spec reads
 * an int extra and compares it with its down and up values. A configured JSON array can either
 * replace the built-in defaults (parseOrDefault) or be appended after them (parseWithDefaults). In
 * both paths, duplicate specs are dropped using a key built from all five fields.
 */
package com.lormelin.client.PTTServiceHelpers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central catalog for PTT intent actions used by the intent receiver.
 *
 * Event definitions:
 * - down -> digital high
 * - up -> digital low
 * - keycode_pair -> direction resolved from configured value pair on an int extra
 */
public final class PttIntentActionCatalog {

    /**
     * Extra name used when a row gives no extraKey or a blank one; toJson also leaves extraKey out
     * for non-pair specs that use this name, so parse restores it on read.
     */
    private static final String DEFAULT_EXTRA_KEY = "keycode";

    private PttIntentActionCatalog() {
    }

    public enum ActionType {
        DOWN,
        UP,
        KEYCODE_PAIR;

        /**
         * Trims and upper-cases with Locale.ENGLISH so a value such as " keycode_pair " matches
         * whatever the device locale is; null or any other text gives null, which makes parse skip
         * the row.
         */
        static ActionType fromRaw(String raw) {
            if (raw == null) return null;
            String value = raw.trim().toUpperCase(Locale.ENGLISH);
            if ("DOWN".equals(value)) return DOWN;
            if ("UP".equals(value)) return UP;
            if ("KEYCODE_PAIR".equals(value)) return KEYCODE_PAIR;
            return null;
        }
    }

    /**
     * One catalog entry whose fields never change after construction; downValue and upValue are
     * read only for KEYCODE_PAIR, and the built-in DOWN and UP entries leave them null.
     */
    public static final class ActionSpec {
        private final String action;
        private final ActionType type;
        private final String extraKey;
        private final Integer downValue;
        private final Integer upValue;

        ActionSpec(String action,
                               ActionType type,
                               String extraKey,
                               Integer downValue,
                               Integer upValue) {
            this.action = action;
            this.type = type;
            this.extraKey = extraKey;
            this.downValue = downValue;
            this.upValue = upValue;
        }

        public String getAction() {
            return action;
        }

        public ActionType getType() {
            return type;
        }

        public String getExtraKey() {
            return extraKey;
        }

        public Integer getDownValue() {
            return downValue;
        }

        public Integer getUpValue() {
            return upValue;
        }

        /**
         * @return true/false for keycode_pair; null means "not keycode_pair or value did not match".
         */
        public Boolean resolveKeycodePairState(Intent intent) {
            if (type != ActionType.KEYCODE_PAIR) return null;
            if (downValue == null || upValue == null) return null;
            // A missing extra reads as Integer.MIN_VALUE, which matches neither value unless one
            // of them is that number. With the default android.intent.action.PTT spec, keycode 1
            // gives true, 3 gives false and 2 gives null.
            int code = intent.getIntExtra(extraKey, Integer.MIN_VALUE);
            if (code == downValue) return true;
            if (code == upValue) return false;
            return null;
        }
    }

    /**
     * Builds a new list of new specs on each call; only the android.intent.action.PTT entry is a
     * KEYCODE_PAIR, with down value 1 and up value 3.
     */
    public static List<ActionSpec> defaultActions() {
        List<ActionSpec> defaults = new ArrayList<>();

        defaults.add(new ActionSpec("android.intent.action.PTT.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("android.intent.action.PTT.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("android.intent.action.PTT", ActionType.KEYCODE_PAIR, DEFAULT_EXTRA_KEY, 1, 3));
        defaults.add(new ActionSpec("android.intent.action.ptt.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("android.intent.action.ptt.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("android.intent.action.ptt2.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("android.intent.action.ptt2.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));

        // Symbol
        defaults.add(new ActionSpec("com.symbol.wfc.ptt_pressed", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.symbol.wfc.ptt_released", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.symbol.ptt.keydown", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.symbol.ptt.keyup", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));

        // Zello
        defaults.add(new ActionSpec("com.zello.ptt.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.zello.ptt.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.zello.intent.buttonExtra1.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.zello.intent.buttonExtra1.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));

        // Other vendor actions
        defaults.add(new ActionSpec("com.sonim.intent.action.PTT_KEY_DOWN", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.sonim.intent.action.PTT_KEY_UP", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.ruggear.intent.action.PTT.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.ruggear.intent.action.PTT.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.kodiak.intent.action.PTT.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.kodiak.intent.action.PTT.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.ainemo.intent.action.PTT.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.ainemo.intent.action.PTT.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.einnova.pttkeyevent.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.einnova.pttkeyevent.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.seuic.scanner.ACTION_KEY_DOWN", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.seuic.scanner.ACTION_KEY_UP", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.kyocera.intent.action.PTT.down", ActionType.DOWN, DEFAULT_EXTRA_KEY, null, null));
        defaults.add(new ActionSpec("com.kyocera.intent.action.PTT.up", ActionType.UP, DEFAULT_EXTRA_KEY, null, null));

        return defaults;
    }

    /**
     * Skips rows that are not objects, have a blank action or an unknown type, or are KEYCODE_PAIR
     * without both values; a null array gives an empty list. Actions are trimmed but keep their
     * case, so differently cased actions stay separate entries.
     */
    public static List<ActionSpec> parse(JSONArray actionsJson) {
        List<ActionSpec> parsed = new ArrayList<>();
        if (actionsJson == null) return parsed;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < actionsJson.length(); i++) {
            JSONObject row = actionsJson.optJSONObject(i);
            if (row == null) continue;
            String action = row.optString("action", "").trim();
            if (action.isEmpty()) continue;
            ActionType type = ActionType.fromRaw(row.optString("type", ""));
            if (type == null) continue;
            String extraKey = row.optString("extraKey", DEFAULT_EXTRA_KEY).trim();
            if (extraKey.isEmpty()) extraKey = DEFAULT_EXTRA_KEY;
            // A value is kept only when its key is present and not JSON null; a DOWN or UP row may
            // carry values too, and they then become part of the dedupe key.
            Integer downValue = row.has("downValue") && !row.isNull("downValue") ? row.optInt("downValue") : null;
            Integer upValue = row.has("upValue") && !row.isNull("upValue") ? row.optInt("upValue") : null;
            if (type == ActionType.KEYCODE_PAIR && (downValue == null || upValue == null)) {
                continue;
            }
            // Missing values print as the text null, so {"action":"a","type":"up"} yields the key
            // a|UP|keycode|null|null, and the first row with a given key wins. The format matches
            // dedupeKey below.
            String dedupeKey = action + "|" + type + "|" + extraKey + "|" + downValue + "|" + upValue;
            if (!seen.add(dedupeKey)) continue;
            parsed.add(new ActionSpec(action, type, extraKey, downValue, upValue));
        }
        return parsed;
    }

    /**
     * Writes the type as its enum name, the form fromRaw reads back. extraKey is written only when
     * it differs from the default or the spec is KEYCODE_PAIR, and values only when set. A spec
     * whose put throws JSONException is left out of the array.
     */
    public static JSONArray toJson(List<ActionSpec> actions) {
        JSONArray out = new JSONArray();
        for (ActionSpec action : actions) {
            try {
                JSONObject row = new JSONObject();
                row.put("action", action.getAction());
                row.put("type", action.getType().name());
                if (!DEFAULT_EXTRA_KEY.equals(action.getExtraKey()) || action.getType() == ActionType.KEYCODE_PAIR) {
                    row.put("extraKey", action.getExtraKey());
                }
                if (action.getDownValue() != null) row.put("downValue", action.getDownValue());
                if (action.getUpValue() != null) row.put("upValue", action.getUpValue());
                out.put(row);
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    /**
     * Two lists give the same string only when their specs serialize identically and in the same
     * order, so reordering a list changes the fingerprint.
     */
    public static String fingerprint(List<ActionSpec> actions) {
        return toJson(actions).toString();
    }

    /**
     * Configured actions replace the defaults entirely; the defaults return only when parsing
     * leaves nothing, as with a null array or one where every row is rejected.
     */
    public static List<ActionSpec> parseOrDefault(JSONArray actionsJson) {
        List<ActionSpec> parsed = parse(actionsJson);
        if (!parsed.isEmpty()) return parsed;
        return defaultActions();
    }

    /**
     * Registers server-configured actions on top of built-in defaults (union, de-duplicated).
     */
    public static List<ActionSpec> parseWithDefaults(JSONArray actionsJson) {
        // Defaults keep their order and come first; configured specs follow in their own order,
        // and one whose key equals a default's is dropped.
        List<ActionSpec> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ActionSpec action : defaultActions()) {
            String key = dedupeKey(action);
            if (seen.add(key)) merged.add(action);
        }
        for (ActionSpec action : parse(actionsJson)) {
            String key = dedupeKey(action);
            if (seen.add(key)) merged.add(action);
        }
        return merged;
    }

    /**
     * Must use the same field order and separator as the key built inline in parse, or merged and
     * parsed lists would disagree on duplicates.
     */
    private static String dedupeKey(ActionSpec action) {
        return action.getAction() + "|" + action.getType() + "|" + action.getExtraKey() + "|"
                + action.getDownValue() + "|" + action.getUpValue();
    }
}
