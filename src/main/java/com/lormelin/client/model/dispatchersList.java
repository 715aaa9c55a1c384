package com.lormelin.client.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps dispatcher ids to names from a JSON array of {id, name} objects.
 */
public class dispatchersList {
    private JSONObject List;

    public dispatchersList(JSONArray dispatchers) {
        List = new JSONObject();
        loadDispatchers(dispatchers);
    }

    public dispatchersList(String json) {
        List = new JSONObject();
        try {
            loadDispatchers(new JSONArray(json));
        } catch (JSONException e) {
            // Invalid JSON is logged and leaves the map empty, so every lookup returns the
            // fallback name.
            e.printStackTrace();
        }
    }

    private void loadDispatchers(JSONArray dispatchers) {
        if (dispatchers == null) {
            return;
        }
        try {
            // A bad entry stops loading at that point; entries read before it are kept. A repeated
            // id keeps the last name.
            for (int i = 0; i < dispatchers.length(); i++) {
                JSONObject od = dispatchers.getJSONObject(i);
                List.put(Integer.toString(od.getInt("id")), od.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id returns a fixed fallback label instead of throwing.
     */
    public String getNameWithID(int i) {
        try {
            return List.getString(Integer.toString(i));
        } catch (JSONException e) {
            return "مكتب";
        }
    }
}
