package com.lormelin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, kept as the JSON object that the login stored (data.user plus the relay
 * "token" and "companyCode"), so toString() gives back every key, known or not.
 */
public class user {
    private JSONObject User;

    public user(String json) {
        try {
            User = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // Malformed JSON leaves an empty user: id and groupId read 0, which callers treat as
            // no user.
            User = new JSONObject();
        }
    }

    public int getId() {
        return User.optInt("id", 0);
    }

    public int getGroupId() {
        return User.optInt("groupId", 0);
    }

    public void setGroupId(int groupId) {
        put("groupId", groupId);
    }

    public String getToken() {
        return User.optString("token", "");
    }

    public String getName() {
        return User.optString("name", "");
    }

    public void setName(String name) {
        put("name", name == null ? "" : name);
    }

    private void put(String key, Object value) {
        try {
            User.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return User.toString();
    }
}
