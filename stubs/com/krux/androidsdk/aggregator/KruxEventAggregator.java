/*
 * Stand-in for the Krux analytics SDK, which is not rebuilt: logs what it is given, so that a run
 * shows it.
 */
package com.krux.androidsdk.aggregator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class KruxEventAggregator {

    private static final String TAG = "KruxEventAggregator";

    /**
     * The segments callback is never called here, whereas the Krux SDK uses it to hand back the
     * user's segments after initializing; configId and debug are only logged.
     */
    public static void initialize(Context context, String configId, KruxSegments segments, boolean debug) {
        Log.i(TAG, "initialize " + configId + " debug=" + debug);
    }

    public static void trackPageView(String pageView, Bundle pageAttributes, Bundle userAttributes) {
        Log.i(TAG, "trackPageView " + pageView + " " + toString(pageAttributes) + " " + toString(userAttributes));
    }

    public static void fireEvent(String eventUid, Bundle eventAttributes) {
        Log.i(TAG, "fireEvent " + eventUid + " " + toString(eventAttributes));
    }

    private static String toString(Bundle bundle) {
        StringBuilder sb = new StringBuilder("{");
        if (bundle != null) {
            for (String key : new TreeSet<String>(bundle.keySet())) {
                sb.append(sb.length() > 1 ? "," : "").append(key).append('=').append(bundle.getString(key));
            }
        }
        return sb.append('}').toString();
    }
}
