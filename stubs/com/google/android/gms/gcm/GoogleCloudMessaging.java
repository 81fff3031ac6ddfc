/*
 * Stand-in for the push service's client (Google Cloud Messaging), which is not rebuilt: register
 * returns a registration id made on the device and kept for the app, one per sender.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences preferences = context.getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
        String key = "registration_id:" + String.join(",", senderIds);
        String registrationId = preferences.getString(key, null);
        if (registrationId == null) {
            // No push server knows this id, so nothing sent to it arrives.
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(key, registrationId).commit();
        }
        return registrationId;
    }
}
