/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt): the address of the Graph API server,
 * given by the system property "facebook.graph.url".
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
        // nothing to set up: the stand-in keeps only the current access token
    }

    public static String getGraphUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
    }
}
