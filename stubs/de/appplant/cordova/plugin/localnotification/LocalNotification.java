/*
 * Stand-in for the local-notification plugin, as this app calls it (the served package lacks
 * these members): a snooze is the notification's trigger, set again in AlarmManager.
 */
package de.appplant.cordova.plugin.localnotification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;

import de.appplant.cordova.plugin.notification.Notification;

public class LocalNotification {

    public static final long SNOOZE_MILLIS = 5 * 60 * 1000;

    /**
     * Every snooze shares this one fixed request code, so scheduling a new snooze replaces the
     * pending one, and cancelSnooze needs no notification, because PendingIntent matching ignores
     * extras.
     */
    private static final int SNOOZE_REQUEST_CODE = -1;

    public static void scheduleSnooze(Notification notification) {
        Context context = notification.getContext();
        Intent intent = new Intent(context, TriggerReceiver.class)
                .setAction(TriggerReceiver.ACTION_TRIGGER)
                .putExtra(TriggerReceiver.EXTRA_OPTIONS, notification.getOptions().toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SNOOZE_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + SNOOZE_MILLIS, pendingIntent);
    }

    public static void cancelSnooze(Context context) {
        Intent intent = new Intent(context, TriggerReceiver.class).setAction(TriggerReceiver.ACTION_TRIGGER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SNOOZE_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            getAlarmManager(context).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
