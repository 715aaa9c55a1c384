package com.lormelin.client.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the ids of the other users in the company to names, from a JSON array of {id, name}
 * objects (login data.otherUsers, or meta_snapshot meta.users).
 */
public class usersList {
    /**
     * JSONObject keys are strings, so each id is stored in decimal form, e.g. 7 as "7".
     */
    private final JSONObject namesById = new JSONObject();

    public usersList(String json) {
        try {
            JSONArray users = new JSONArray(json);
            // A bad entry stops loading at that point; entries read before it are kept.
            for (int i = 0; i < users.length(); i++) {
                JSONObject otherUser = users.getJSONObject(i);
                // A repeated id overwrites the earlier name. An entry without an int id or a
                // string name throws and ends the loop.
                namesById.put(Integer.toString(otherUser.getInt("id")), otherUser.getString("name"));
            }
        } catch (JSONException | NullPointerException e) {
            // Null or unparsable input leaves the map empty, and every lookup then gives "".
            e.printStackTrace();
        }
    }

    /**
     * An unknown id gives "", which hides the speaker line.
     */
    public String getNameFromID(int userId) {
        return namesById.optString(Integer.toString(userId), "");
    }
}
