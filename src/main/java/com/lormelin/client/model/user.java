package com.lormelin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, kept as the JSON object that the login stored (data.user plus the relay
 * "token" and "companyCode"), so toString() gives back every key, known or not.
 */
public class user {
    /**
     * Unknown keys are kept here too, so writing toString() back and reading it again loses
     * nothing.
     */
    private JSONObject fields;

    public user(String json) {
        try {
            fields = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // Malformed JSON leaves an empty user: id and groupId read 0, which callers treat as
            // no user.
            fields = new JSONObject();
        }
    }

    public int getId() {
        return fields.optInt("id", 0);
    }

    public int getGroupId() {
        return fields.optInt("groupId", 0);
    }

    public void setGroupId(int groupId) {
        put("groupId", groupId);
    }

    public String getToken() {
        return fields.optString("token", "");
    }

    public String getName() {
        return fields.optString("name", "");
    }

    public void setName(String name) {
        // A null name is stored as "", because putting null into a JSONObject removes the key
        // instead of keeping it.
        put("name", name == null ? "" : name);
    }

    /**
     * A refused put is only printed, and the previous value stays.
     */
    private void put(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
