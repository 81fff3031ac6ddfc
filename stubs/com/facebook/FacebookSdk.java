/*
 * Stand-in for the Facebook SDK (sign-in is not rebuilt): keeps the application context and the
 * address of the Graph API server, given by the system property "facebook.graph.url".
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getGraphUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
    }
}
