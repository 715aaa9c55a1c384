/*
 * Builds a lookup from dispatcher id to name out of a JSON array of objects carrying "id" and
 * "name". Names are then looked up by numeric id, and a fixed fallback label is returned when the
 * id is unknown. Parsing errors are printed and leave the lookup partly or wholly empty.
 */
package com.lormelin.client.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dispatchersList {
    /**
     * Keys are the ids written as decimal strings, since JSONObject keys are strings.
     */
    private JSONObject namesById;

    public dispatchersList(JSONArray dispatchers) {
        namesById = new JSONObject();
        loadDispatchers(dispatchers);
    }

    public dispatchersList(String json) {
        namesById = new JSONObject();
        try {
            loadDispatchers(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadDispatchers(JSONArray dispatchers) {
        if (dispatchers == null) {
            return;
        }
        try {
            for (int i = 0; i < dispatchers.length(); i++) {
                JSONObject dispatcher = dispatchers.getJSONObject(i);
                // A repeated id overwrites the earlier name.
                namesById.put(Integer.toString(dispatcher.getInt("id")), dispatcher.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getNameWithID(int dispatcherId) {
        try {
            return namesById.getString(Integer.toString(dispatcherId));
        } catch (JSONException e) {
            // Any miss, including an empty lookup, returns this fixed label.
            return "مكتب";
        }
    }
}
