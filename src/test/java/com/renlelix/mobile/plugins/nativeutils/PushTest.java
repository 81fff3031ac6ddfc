/*
 * Tests push registration and delivery through a Robolectric-hosted page. Each test registers
 * through the NativeUtils plugin with page.call, then feeds messages in by starting
 * GCMIntentService with a receive intent. Results are read back from the page's per-callback log.
 * Order within a test matters: a message pushed before any registration is expected to reach the
 * first registration's callback, and a message pushed after unregistering does not reach the old
 * callback. The message helper waits for the n-th message event and parses the JSON value that
 * follows its log marker.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.galsania.com.galsania.CKNW.CordovaApp;
import com.galsania.com.galsania.CKNW.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Argument array for registerForPush: a one-element JSON array holding the sender id, the same
     * value the extras test later pushes as the from field.
     */
    private static final String REGISTER = "[{\"senderID\":\"1234\"}]";

    /** The push service hands a message to the app. */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent(GCMIntentService.ACTION_RECEIVE);
        // Arguments come as key, value pairs, so an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException; each value is put as a String extra.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        startService(intent);
    }

    private static void startService(Intent intent) {
        // Builds the service with the intent, then runs onCreate followed by onStartCommand with
        // flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The value of the callback's n-th (from 1) message event. */
    private static JSONObject message(Page page, String id, int n) throws Exception {
        // Waits until at least n message events are logged for the callback, so the split below
        // has an element at index n.
        page.await(id, "{\"type\":\"message\"", n);
        // The split leaves the text before the first message at index 0, so event n sits at index
        // n: for n = 1, the first message's value is events[1]. Each piece may still carry later
        // log text after its value.
        String[] events = page.log(id).split("S11 \\{\"type\":\"message\",\"value\":");
        // nextValue parses only the leading JSON value and ignores whatever log text follows;
        // toString and the JSONObject constructor then give an object to query.
        return new JSONObject(new JSONTokener(events[n]).nextValue().toString());
    }

    @Test
    public void registersAndHearsMessagesUntilUnregistered() throws Exception {
        Page page = Page.start();
        String id = page.call("NativeUtils", "registerForPush", REGISTER);
        // substring(4) drops the four-character log prefix before the event JSON is parsed; the
        // assertion below checks only the id's length.
        String deviceId = new JSONObject(page.await(id, "deviceID").substring(4)).getString("value");
        assertEquals(36, deviceId.length());

        push("message", "Breaking news", "from", "1234");
        JSONObject message = message(page, id, 1);
        assertEquals("Breaking news", message.getString("message"));
        assertEquals(0, message.getInt("background"));
        assertEquals("Breaking news", message.getJSONObject("aps").getString("message"));

        // Unregistering answers at once with an S01 entry; page.idle below lets any pending
        // delivery run, so a message reaching the old callback would raise the count above 1.
        assertTrue(page.log(page.call("NativeUtils", "unregisterFromPush", "[]")).startsWith("S01"));
        push("message", "Later");
        page.idle();
        assertEquals(1, page.count(id, "\"type\":\"message\""));

        // the same sender gets the same registration id
        String again = page.call("NativeUtils", "registerForPush", REGISTER);
        // The message pushed while no one was registered is handed to the new callback as its
        // first message.
        assertTrue(message(page, again, 1).getString("message").equals("Later"));
        assertTrue(page.await(again, "deviceID").contains(deviceId));
    }

    @Test
    public void aMessageInTheBackgroundIsANotificationThatOpensTheApp() throws Exception {
        Page page = Page.start();
        String id = page.call("NativeUtils", "registerForPush", REGISTER);
        page.await(id, "deviceID");
        // Pausing the activity puts the app in the background, where the push below is expected to
        // post a notification.
        page.controller.pause();
        push("title", "Traffic", "message", "Bridge closed");
        NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; the pushed title and message become its title and
        // text extras.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Traffic", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bridge closed", notification.extras.getString(Notification.EXTRA_TEXT));

        notification.contentIntent.send();
        Intent open;
        do {
            // Sending the content intent only records started services, so the loop skips entries
            // until it finds GCMIntentService and then runs that intent by hand; if none matches,
            // getNextStartedService returns null and the loop throws a NullPointerException.
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!open.getComponent().getClassName().equals(GCMIntentService.class.getName()));
        startService(open);
        JSONObject message = message(page, id, 1);
        // A message delivered through the notification is flagged with background 1 and coldstart
        // false, and the CordovaApp activity is started as well.
        assertEquals(1, message.getInt("background"));
        assertFalse(message.getBoolean("coldstart"));
        assertEquals(CordovaApp.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMessageBeforeRegistrationIsKeptForIt() throws Exception {
        Page page = Page.start();
        // Pushed before any registerForPush call, this message must be held and then delivered as
        // the first message event of the registration below.
        push("message", "Welcome");
        String id = page.call("NativeUtils", "registerForPush", REGISTER);
        assertEquals("Welcome", message(page, id, 1).getString("message"));
        page.await(id, "deviceID");
    }

    @Test
    public void extrasBecomeJsonWithNestedJsonParsed() throws Exception {
        Page page = Page.start();
        String id = page.call("NativeUtils", "registerForPush", REGISTER);
        page.await(id, "deviceID");
        // Mixes the from and collapse_key keys, a numeric string, a JSON object string, a JSON
        // array string, a string that only starts like JSON, and plain text.
        push("from", "1234", "collapse_key", "news", "msgcnt", "3", "payload", "{\"story\":42}",
                "tags", "[\"a\",\"b\"]", "broken", "{not json", "plain", "text");
        JSONObject message = message(page, id, 1);
        assertEquals("message", message.getString("event"));
        assertEquals("1234", message.getString("from"));
        assertEquals("news", message.getString("collapse_key"));
        assertEquals("3", message.getString("msgcnt"));
        // Top-level fields carry each extra plus an event field. Inside aps, from and collapse_key
        // are left out; JSON-looking values are parsed, while values that fail to parse stay
        // strings.
        JSONObject aps = message.getJSONObject("aps");
        assertFalse(aps.has("from") || aps.has("collapse_key"));
        assertEquals("3", aps.getString("msgcnt"));
        assertEquals(42, aps.getJSONObject("payload").getInt("story"));
        assertEquals("b", aps.getJSONArray("tags").getString(1));
        assertEquals("{not json", aps.getString("broken"));
        assertEquals("text", aps.getString("plain"));
    }

    @Test
    public void registrationFailuresAreErrors() {
        Page page = Page.start();
        // A blank sender id fails with the registration error text; a missing senderID fails with
        // an exception message that is checked only by its prefix.
        assertEquals("F09 sRegistration Error\n", page.await(page.call("NativeUtils", "registerForPush", "[{\"senderID\":\" \"}]"), "F09"));
        assertTrue(page.log(page.call("NativeUtils", "registerForPush", "[{}]")).startsWith("F09 sException: "));

        // a failure after unregistering reaches no one
        List<Runnable> background = new ArrayList<Runnable>();
        // Queues AsyncTask work in a list instead of running it, so the failing registration can
        // be held until after unregistering and then run by forEach.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String dropped = page.call("NativeUtils", "registerForPush", "[{\"senderID\":\" \"}]");
        page.call("NativeUtils", "unregisterFromPush", "[]");
        background.forEach(Runnable::run);
        page.idle();
        // The dropped callback must log nothing at all, not even the failure.
        assertEquals("", page.log(dropped));
    }
}
