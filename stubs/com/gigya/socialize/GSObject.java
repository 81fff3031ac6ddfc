/*
 * Stand-in for the Gigya SDK's object (sign-in is not rebuilt): JSON data with typed getters.
 */
package com.gigya.socialize;

import org.json.JSONException;
import org.json.JSONObject;

public class GSObject {

    private final JSONObject json;

    public GSObject() {
        json = new JSONObject();
    }

    public GSObject(String jsonText) throws JSONException {
        json = new JSONObject(jsonText);
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String key, String defaultValue) {
        return json.has(key) ? json.optString(key, defaultValue) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public GSArray getArray(String key, GSArray defaultValue) {
        return json.optJSONArray(key) != null ? new GSArray(json.optJSONArray(key)) : defaultValue;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
