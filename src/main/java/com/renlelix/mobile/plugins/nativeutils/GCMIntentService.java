/*
 * Handles two kinds of start intent: an incoming push message, and a tap on the notification built
 * from one. When the app is in the foreground, a message goes straight to NativeUtils with
 * background 0. Otherwise, if a stored preference allows it, the message becomes a notification.
 * Tapping it restarts this service with the open action, which delivers the message with
 * background 1 and launches the app.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Takes the app's incoming push messages. With the app in the foreground a message goes straight
 * to {@link NativeUtils}; otherwise it is shown as a notification whose tap opens the app and
 * hands the message over.
 */
public class GCMIntentService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_OPEN = "com.renlelix.mobile.plugins.nativeutils.action.OPEN_PUSH";

    private static final String PREFERENCES = "GCMIntentService";
    private static final String KEY_SHOW_MESSAGES = "showMessages";
    /**
     * A fixed id makes each new notification replace the one before it.
     */
    private static final int NOTIFICATION_ID = 411;

    public static void setShowMessages(Context context, boolean showMessages) {
        // apply writes the preference asynchronously. Notifications stay off until this stores
        // true, since the read defaults to false.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_SHOW_MESSAGES, showMessages).apply();
    }

    private static boolean isShowMessages(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_MESSAGES, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without extras are ignored, but the service still stops below.
        Bundle extras = (intent != null) ? intent.getExtras() : null;
        if (extras != null) {
            if (ACTION_RECEIVE.equals(intent.getAction())) {
                onMessage(extras);
            } else if (ACTION_OPEN.equals(intent.getAction())) {
                onOpen(extras);
            }
        }
        // stopSelf(startId) stops the service only if no later start has arrived, and
        // START_NOT_STICKY keeps the system from restarting it after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void onMessage(Bundle extras) {
        if (!NativeUtils.isInBackground()) {
            extras.putInt("background", 0);
            NativeUtils.onReceiveRemoteNotification(extras);
        } else if (isShowMessages(this)) {
            Intent openIntent = new Intent(this, GCMIntentService.class);
            openIntent.setAction(ACTION_OPEN);
            openIntent.putExtras(extras);
            String title = extras.getString("title");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
            // replaced by the newest message.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()))
                    .setContentText(extras.getString("message"))
                    .setTicker(extras.getString("message"))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getService(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void onOpen(Bundle extras) {
        // the message was tapped while the app was in the background, or not running at all
        extras.putInt("background", 1);
        extras.putBoolean("coldstart", !NativeUtils.isActive());
        NativeUtils.onReceiveRemoteNotification(extras);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // NEW_TASK is needed to start an activity from a service context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
    }
}
