/*
 * Stand-in for the local-notification plugin's notification, as this app calls it (the served
 * package lacks these members): a local notification made from its options, shown and removed
 * through NotificationManager. Options: id, title, text, every (a repeat interval; empty for a
 * one-off notification).
 */
package de.appplant.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

import de.appplant.cordova.plugin.localnotification.TriggerReceiver;

import org.json.JSONObject;

public class Notification {

    private final Context context;
    private final JSONObject options;

    public Notification(Context context, JSONObject options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return options.optInt("id", 0);
    }

    /**
     * Returns the raw JSON, where the plugin returns its Options object.
     */
    public JSONObject getOptions() {
        return options;
    }

    public boolean isRepeating() {
        return options.optString("every", "").length() > 0;
    }

    /** Shows the notification without its sound; the app plays the alarm sound itself. */
    public void showWithoutSound() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(options.optString("title", ""))
                .setContentText(options.optString("text", ""))
                .setSound(null)
                .setContentIntent(getPendingIntent(TriggerReceiver.ACTION_CLICK))
                .addAction(0, "Stop", getPendingIntent(TriggerReceiver.ACTION_STOP))
                .addAction(0, "Snooze", getPendingIntent(TriggerReceiver.ACTION_SNOOZE));
        NativeUtils.setAlarmOptions(builder, context, options.toString());
        getNotificationManager().notify(getId(), builder.build());
    }

    /** Removes the notification from the status bar; its later repeats stay scheduled. */
    public void clear() {
        getNotificationManager().cancel(getId());
    }

    /** Removes the notification and everything scheduled for it. */
    public void cancel() {
        clear();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(TriggerReceiver.ACTION_TRIGGER));
    }

    public PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent(context, TriggerReceiver.class)
                .setAction(action)
                .putExtra(TriggerReceiver.EXTRA_OPTIONS, options.toString());
        return PendingIntent.getBroadcast(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
