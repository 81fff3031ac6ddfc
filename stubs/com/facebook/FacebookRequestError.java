/*
 * Stand-in for the Facebook SDK's request error: the "error" object of a Graph API reply
 * (error_user_msg, error_user_title; its message is what to tell the user to recover).
 */
package com.facebook;

import org.json.JSONObject;

public class FacebookRequestError {

    private final JSONObject error;

    public FacebookRequestError(JSONObject error) {
        this.error = error;
    }

    public String getErrorUserMessage() {
        return error.optString("error_user_msg", null);
    }

    public String getErrorUserTitle() {
        return error.optString("error_user_title", null);
    }

    public String getErrorRecoveryMessage() {
        return error.optString("message", null);
    }
}
