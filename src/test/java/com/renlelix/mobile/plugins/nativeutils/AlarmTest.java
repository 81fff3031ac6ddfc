/*
 * Exercises the alarm side of the NativeUtils plugin. The setupAlarm call's callback collects
 * later alarm events, while triggers, notification actions and snooze alarms are fired straight
 * from the test. Sound is observed through each MediaPlayer Robolectric creates, and notifications
 * and scheduled alarms through the shadow managers. The start helper clears NativeUtils' launch
 * flags and sets the player listener before the page starts, and each test then sets up the alarm
 * before driving it.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.galsania.com.galsania.CKNW.Page;

import de.appplant.cordova.plugin.localnotification.LocalNotification;
import de.appplant.cordova.plugin.localnotification.TriggerReceiver;
import de.appplant.cordova.plugin.notification.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Filled in creation order by the listener set in start, so players.get(0) is the first player
     * made after the page started.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    private Page start() {
        NativeUtils.clearLaunchFlags();
        // Set before the page starts so no player created during the test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return Page.start();
    }

    private static Notification notification(String options) throws Exception {
        // Builds a local-notification object from JSON options against the application context.
        return new Notification(RuntimeEnvironment.getApplication(), new JSONObject(options));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void triggeredAlarmPlaysItsSoundUntilStopped() throws Exception {
        Page page = start();
        // This call's log keeps growing: setup's own answer first, then each alarm event.
        String id = page.call("NativeUtils", "setupAlarm", "[]");
        // The id 7 set here is the key the shown notification is looked up by below.
        NativeUtils.onTriggerAlarm(notification("{\"id\":7,\"title\":\"Wake up\",\"text\":\"Morning show\"}"));
        page.call("NativeUtils", "playAlarmSound", "[]");
        page.idle();
        // Playing appends a second message to setup's log rather than answering on the
        // playAlarmSound call.
        assertEquals("S11 sOK\nS11 sPLAY\n", page.log(id));
        android.app.Notification shown = notifications().getNotification(7);
        assertEquals("Wake up", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(android.app.Notification.CATEGORY_ALARM, shown.category);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // The sound loops, so it keeps playing until stopAlarmSound.
        assertTrue(players.get(0).isLooping());

        page.call("NativeUtils", "stopAlarmSound", "[]");
        page.idle();
        // stopAlarmSound releases the player, which brings it to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        page.call("NativeUtils", "stopAlarm", "[]");
        page.idle();
        assertEquals("S11 sOK\nS11 sPLAY\nS11 sSTOP\n", page.log(id));
        // stopAlarm adds STOP to setup's log and removes notification 7.
        assertNull(notifications().getNotification(7));
    }

    @Test
    public void closingTheAppSilencesTheAlarm() throws Exception {
        Page page = start();
        page.call("NativeUtils", "setupAlarm", "[]");
        NativeUtils.onTriggerAlarm(notification("{\"id\":14}"));
        page.call("NativeUtils", "playAlarmSound", "[]");
        page.idle();
        // Pausing, stopping and destroying the activity releases the player with no stop call from
        // the page.
        page.controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void snoozeIsScheduledFiresAgainAndCanBeCancelled() throws Exception {
        Page page = start();
        String id = page.call("NativeUtils", "setupAlarm", "[]");
        NativeUtils.onTriggerAlarm(notification("{\"id\":8,\"title\":\"Alarm\"}"));
        page.call("NativeUtils", "snoozeAlarm", "[]");
        page.idle();
        assertEquals("S11 sOK\nS11 sPLAY\nS11 sSNOOZE\n", page.log(id));
        ShadowAlarmManager.ScheduledAlarm snooze = alarms().getNextScheduledAlarm();
        // The trigger time must lie within 10 seconds of now plus SNOOZE_MILLIS, which allows for
        // the time between scheduling and this check.
        assertTrue(Math.abs(snooze.getTriggerAtMs() - System.currentTimeMillis() - LocalNotification.SNOOZE_MILLIS) < 10000);

        // Sending the snooze's PendingIntent triggers the alarm again, which appears as a new
        // PLAY.
        snooze.operation.send();
        page.idle();
        assertTrue(page.log(id).endsWith("S11 sSNOOZE\nS11 sPLAY\n"));

        // A fresh snooze is scheduled directly so that cancelSnooze has one to remove.
        LocalNotification.scheduleSnooze(notification("{\"id\":8}"));
        page.call("NativeUtils", "cancelSnooze", "[]");
        page.idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theNotificationsStopAndSnoozeReachTheAlarm() throws Exception {
        Page page = start();
        String id = page.call("NativeUtils", "setupAlarm", "[]");
        Notification notification = notification("{\"id\":9,\"title\":\"Alarm\"}");
        NativeUtils.onTriggerAlarm(notification);
        page.call("NativeUtils", "playAlarmSound", "[]");
        page.idle();
        android.app.Notification shown = notifications().getNotification(9);
        // Action 1 is Snooze; action 0, sent below, leads to STOP in the log.
        assertEquals("Snooze", shown.actions[1].title.toString());
        shown.actions[1].actionIntent.send();
        page.idle();
        // The alarm is triggered again by hand instead of waiting for the snooze's scheduled time.
        NativeUtils.onTriggerAlarm(notification);
        page.idle();
        shown.actions[0].actionIntent.send();
        page.idle();
        assertEquals("S11 sOK\nS11 sPLAY\nS11 sSNOOZE\nS11 sPLAY\nS11 sSTOP\n", page.log(id));
    }

    @Test
    public void setupAnswersOkThenOk2AndLaunchOnlyWhenOpenedByALocalNotificationAlone() throws Exception {
        Page page = start();
        // A local notification received before setup makes the first setupAlarm answer LAUNCH; the
        // next call answers OK2.
        NativeUtils.onReceiveLocalNotification(notification("{\"id\":1}"));
        assertEquals("S11 sLAUNCH\n", page.log(page.call("NativeUtils", "setupAlarm", "[]")));
        assertEquals("S01 sOK2\n", page.log(page.call("NativeUtils", "setupAlarm", "[]")));

        Page second = start();
        String push = second.call("NativeUtils", "registerForPush", "[{\"senderID\":\"1234\"}]");
        // Waiting for deviceID makes sure registration is done before the remote notification
        // below arrives.
        second.await(push, "deviceID");
        NativeUtils.onReceiveLocalNotification(notification("{\"id\":1}"));
        Bundle message = new Bundle();
        message.putString("message", "hello");
        NativeUtils.onReceiveRemoteNotification(message);
        // When a remote notification arrived as well, setup answers the plain OK instead of
        // LAUNCH.
        assertEquals("S11 sOK\n", second.log(second.call("NativeUtils", "setupAlarm", "[]")));
        second.call("NativeUtils", "unregisterFromPush", "[]");
    }

    @Test
    public void snoozeAfterAnAbortStillSchedulesTheAbortedAlarm() throws Exception {
        Page page = start();
        String id = page.call("NativeUtils", "setupAlarm", "[]");
        NativeUtils.onTriggerAlarm(notification("{\"id\":10}"));
        page.call("NativeUtils", "abortActiveAlarm", "[]");
        // Aborting first still lets the snooze be scheduled for alarm 10, and the PLAY from the
        // trigger stays in the log.
        page.call("NativeUtils", "snoozeAlarm", "[]");
        page.idle();
        assertEquals("S11 sOK\nS11 sPLAY\nS11 sSNOOZE\n", page.log(id));
        assertNotNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void aRepeatingNotificationKeepsItsScheduleAOneOffLosesIt() throws Exception {
        Page page = start();
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        page.call("NativeUtils", "setupAlarm", "[]");
        // the plugin scheduled both
        Notification repeating = notification("{\"id\":11,\"every\":\"day\"}");
        Notification oneOff = notification("{\"id\":12}");
        // Each notification is set one day ahead with the PendingIntent it builds for the trigger
        // action, so stopAlarm's effect on each schedule can be counted.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000, repeating.getPendingIntent(TriggerReceiver.ACTION_TRIGGER));
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86400000, oneOff.getPendingIntent(TriggerReceiver.ACTION_TRIGGER));

        NativeUtils.onTriggerAlarm(repeating);
        page.call("NativeUtils", "stopAlarm", "[]");
        page.idle();
        // Stopping the repeating alarm leaves both schedules in place.
        assertEquals(2, alarms().getScheduledAlarms().size());
        NativeUtils.onTriggerAlarm(oneOff);
        page.call("NativeUtils", "stopAlarm", "[]");
        page.idle();
        // Stopping the one-off removes only its own schedule.
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The schedule left is the repeating one's.
        assertEquals(repeating.getPendingIntent(TriggerReceiver.ACTION_TRIGGER), alarms().getNextScheduledAlarm().operation);
    }

    @Test
    public void soundOnlyAfterATriggerAndUntilPlaybackStarts() throws Exception {
        Page page = start();
        // before setupAlarm the alarm's tasks are dropped
        NativeUtils.onTriggerAlarm(notification("{\"id\":13}"));
        page.idle();
        String id = page.call("NativeUtils", "setupAlarm", "[]");
        page.call("NativeUtils", "playAlarmSound", "[]");
        page.idle();
        // The trigger made before setup left nothing to play: setup's log holds only its answer,
        // and no player was made.
        assertEquals("S11 sOK\n", page.log(id));
        assertTrue(players.isEmpty());

        NativeUtils.onTriggerAlarm(notification("{\"id\":13}"));
        page.call("NativeUtils", "playAlarmSound", "[]");
        page.idle();
        // After setup, a trigger followed by play starts the alarm sound.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        String stream = page.call("NativeUtils", "initMediaWithURL", "[\"a\",\"http://radio.example/live.mp3\"]");
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        page.await(stream, "[1003]");
        // Once the stream reaches the playing state awaited here, the alarm player has been
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }
}
