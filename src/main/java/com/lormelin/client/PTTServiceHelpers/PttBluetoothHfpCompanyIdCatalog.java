/*
 * Converts lists of 16-bit company identifiers to and from the JSON array kept under the
 * preference key. Parsing accepts rows either as objects with a companyId field or as bare
 * numbers. It drops values outside 0..0xFFFF and removes duplicates while keeping first-seen
 * order. toJson applies the same filter and always writes object rows.
 */
package com.lormelin.client.PTTServiceHelpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PttBluetoothHfpCompanyIdCatalog {
    public static final String PREF_BLUETOOTH_HFP_COMPANY_IDS = "bluetooth_hfp_company_ids";

    private PttBluetoothHfpCompanyIdCatalog() {
    }

    @NonNull
    public static List<Integer> parseJsonString(@Nullable String rawJson) {
        // Blank input and malformed JSON both yield an empty list rather than an exception.
        if (rawJson == null || rawJson.trim().isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return parse(new JSONArray(rawJson));
        } catch (JSONException ignored) {
            return new ArrayList<>();
        }
    }

    @NonNull
    public static List<Integer> parse(@Nullable JSONArray rows) {
        // The LinkedHashSet keeps the first occurrence in order: [5, {"companyId":3}, 5] parses to
        // [5, 3].
        Set<Integer> out = new LinkedHashSet<>();
        if (rows == null) {
            return new ArrayList<>();
        }
        for (int i = 0; i < rows.length(); i++) {
            Integer companyId = null;
            JSONObject object = rows.optJSONObject(i);
            if (object != null) {
                // An object without companyId is skipped; a non-numeric companyId becomes -1 and
                // is then rejected by the range check.
                companyId = object.has("companyId") ? object.optInt("companyId", -1) : null;
            } else if (!rows.isNull(i)) {
                companyId = rows.optInt(i, -1);
            }
            // The accepted range is 0..65535 inclusive, so 65536 or -1 is dropped.
            if (companyId == null || companyId < 0 || companyId > 0xFFFF) {
                continue;
            }
            out.add(companyId);
        }
        return new ArrayList<>(out);
    }

    @NonNull
    public static JSONArray toJson(@Nullable List<Integer> companyIds) {
        JSONArray out = new JSONArray();
        Set<Integer> seen = new LinkedHashSet<>();
        // A null list gives an empty array.
        if (companyIds == null) {
            return out;
        }
        for (Integer companyId : companyIds) {
            // seen.add returns false for a repeat, so only the first copy of each id is written.
            if (companyId == null || companyId < 0 || companyId > 0xFFFF || !seen.add(companyId)) {
                continue;
            }
            JSONObject row = new JSONObject();
            try {
                row.put("companyId", companyId);
                out.put(row);
            } catch (JSONException ignored) {
                // Rows that cannot be serialized are skipped.
            }
        }
        return out;
    }
}
