/*
 * Stand-in for the local-notification plugin's receiver: a fired trigger (a snooze) and the
 * notification's stop, snooze and tap, handed to the app's NativeUtils as the plugin does.
 */
package de.appplant.cordova.plugin.localnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlelix.mobile.plugins.nativeutils.NativeUtils;

import de.appplant.cordova.plugin.notification.Notification;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerReceiver extends BroadcastReceiver {

    public static final String ACTION_TRIGGER = "de.appplant.cordova.plugin.localnotification.TRIGGER";
    public static final String ACTION_STOP = "de.appplant.cordova.plugin.localnotification.STOP";
    public static final String ACTION_SNOOZE = "de.appplant.cordova.plugin.localnotification.SNOOZE";
    public static final String ACTION_CLICK = "de.appplant.cordova.plugin.localnotification.CLICK";
    public static final String EXTRA_OPTIONS = "NOTIFICATION_OPTIONS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification;
        try {
            notification = new Notification(context, new JSONObject(intent.getStringExtra(EXTRA_OPTIONS)));
        } catch (JSONException | NullPointerException e) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_TRIGGER.equals(action)) {
            NativeUtils.onTriggerAlarm(notification);
        } else if (ACTION_STOP.equals(action)) {
            NativeUtils.onStopAlarm(notification);
        } else if (ACTION_SNOOZE.equals(action)) {
            NativeUtils.onSnoozeAlarm(notification);
        } else if (ACTION_CLICK.equals(action)) {
            NativeUtils.onReceiveLocalNotification(notification);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
