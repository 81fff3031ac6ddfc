/*
 * Stand-in for the Gigya SDK's array: JSON data.
 */
package com.gigya.socialize;

import org.json.JSONArray;

public class GSArray {

    private final JSONArray json;

    public GSArray() {
        json = new JSONArray();
    }

    GSArray(JSONArray json) {
        this.json = json;
    }

    public String toJsonString() {
        return json.toString();
    }
}
