/*
 * Plays a stream through the NativeUtils media calls and checks the audioStateChange events that
 * reach the init call's callback. The stream is driven by page calls, media keys, the notification
 * button, the lock-screen receiver, audio focus, the activity lifecycle and network loss. Playback
 * runs in an AudioPlayerService reached through page.services, and some tests read its player and
 * remote-control fields by reflection. The helpers playing and lostStream bring a page to a
 * playing stream or to a lost one before a test's own steps.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.example.android.musicplayer.RemoteControlClientCompat;
import com.galsania.com.galsania.CKNW.LocalHttpServer;
import com.galsania.com.galsania.CKNW.Page;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Init and play arguments: media id "a" and the stream URL.
     */
    private static final String STREAM = "[\"a\",\"http://radio.example/live.mp3\"]";

    private static String state(int state) {
        // Gives the tail of an event line, so await and log checks match a state change by its
        // number.
        return "\"audioStateChange\",\"args\":[" + state + "]}\n";
    }

    /** The page's main callback after init and play reached playing. */
    private static String playing(Page page) {
        // Returns the init call's id, because state events arrive on that callback rather than on
        // play's.
        String id = page.call("NativeUtils", "initMediaWithURL", STREAM);
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        page.await(id, state(1003));
        return id;
    }

    private static Notification notification(Page page) {
        // Looks up the playback notification by its id; null once it is removed.
        return shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(410);
    }

    private static void pressNotificationButton(Page page) {
        int button = page.activity.getResources().getIdentifier("notification_button_play", "id", page.activity.getPackageName());
        // Inflates the notification's custom view into a new FrameLayout and clicks its play
        // button, so the button's click handling runs.
        notification(page).contentView.apply(page.activity, new FrameLayout(page.activity)).findViewById(button).performClick();
    }

    @Test
    public void streamPlaysPausesAndStopsWithItsEvents() {
        Page page = Page.start();
        String id = playing(page);
        // After init's success, the callback gets the state 1002 and then the 1003 that playing
        // waits for.
        assertEquals("S11 s{\"id\":\"a\",\"functionId\":\"success\"}\n"
                + "S11 s{\"id\":\"a\",\"functionId\":" + state(1002)
                + "S11 s{\"id\":\"a\",\"functionId\":" + state(1003), page.log(id));
        // While playing, the notification is ongoing.
        assertTrue((notification(page).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        page.call("NativeUtils", "updateMediaNowPlaying", "[\"a\",\"7\",\"Morning Show\",\"Host\",\"\"]");
        page.idle();
        // The ticker joins title and artist with " - ".
        assertEquals("Morning Show - Host", notification(page).tickerText.toString());

        page.call("NativeUtils", "pauseMedia", "[\"a\"]");
        page.await(id, state(1004));
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        // The 2 is passed because the log already holds one 1003, from the first play.
        page.await(id, state(1003), 2);
        // one audio output receiver, however often the stream is prepared
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)).size());
        assertTrue(page.log(page.call("NativeUtils", "broadcastMediaCurrentStatus", "[]")).contains("S01 sOK"));
        page.call("NativeUtils", "stopMedia", "[\"a\"]");
        page.await(id, state(1005));
        // Stopping removes the notification.
        assertNull(notification(page));
        assertEquals("S01 sOK\n", page.log(page.call("NativeUtils", "destroyMedia", "[\"a\"]")));

        // without a network the stream fails at once
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String id2 = page.call("NativeUtils", "initMediaWithURL", "[\"b\",\"http://radio.example/other.mp3\"]");
        page.call("NativeUtils", "playMedia", "[\"b\"]");
        // With no active network, play reports audioError 1000 and then state 1005 on the new
        // init's callback.
        page.await(id2, "{\"id\":\"b\",\"functionId\":\"audioError\",\"args\":[1000]}\nS11 s{\"id\":\"b\",\"functionId\":" + state(1005));
    }

    @Test
    public void aMediaKeyBeforeTheStreamIsSetStopsAndLeavesPlayFree() {
        Page page = Page.start();
        String id = page.call("NativeUtils", "initMediaWithURL", STREAM);
        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        // A play key before any playMedia is taken (dispatch returns true) but gives 1005, and the
        // later playMedia still plays.
        page.await(id, state(1005));
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        page.await(id, state(1003));
    }

    @Test
    public void leavingTheAppPausesOnlyWithResumeInBackgroundOff() {
        Page page = Page.start();
        String id = playing(page);
        page.controller.pause();
        page.idle();
        page.controller.resume();
        // By default, leaving the app keeps playing: no 1004 appears.
        assertEquals(0, page.count(id, "[1004]"));

        page.call("NativeUtils", "setEnableMediaResumeInBackground", "[\"0\"]");
        page.controller.pause();
        // With resume in background set to "0", leaving the app pauses and coming back plays
        // again.
        page.await(id, state(1004));
        page.controller.resume();
        page.await(id, state(1003), 2);
    }

    @Test
    public void audioFocusLossPausesAndItsReturnResumes() {
        Page page = Page.start();
        String id = playing(page);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        page.await(id, state(1004));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Getting focus back after a transient loss plays again without any page call.
        page.await(id, state(1003), 2);

        // a loss while the stream loads pauses it once it is ready
        page.call("NativeUtils", "pauseMedia", "[\"a\"]");
        page.await(id, state(1004), 2);
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        AudioPlayer player = ReflectionHelpers.getField(page.services.get(0), "player");
        while (!player.isPlaying()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        page.await(id, state(1004), 3);
        // The looper is stepped only until the player itself plays, so the loss lands before
        // playing has been reported; the page gets a pause and no third 1003.
        assertEquals(2, page.count(id, "[1003]"));
        // the user's play after it plays
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        page.await(id, state(1003), 3);
    }

    @Test
    public void notificationButtonsMediaKeysAndRemoteControlRunPlayback() {
        Page page = Page.start();
        String id = playing(page);
        pressNotificationButton(page);
        page.await(id, state(1004));
        // Once paused, the notification is no longer ongoing.
        assertFalse((notification(page).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        page.await(id, state(1003), 2);

        // the lock-screen remote control sends media buttons to AudioIntentReceiver
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(page.activity, AudioIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        page.activity.sendBroadcast(button);
        // The receiver's pause reaches the same callback as the page's own calls.
        page.await(id, state(1004), 2);

        // swiping the paused notification away stops playback
        assertNotNull(notification(page).deleteIntent);
        try {
            notification(page).deleteIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        page.await(id, state(1005));
        assertNull(notification(page));

        // playing again registers the lock-screen remote control again
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        page.await(id, state(1003), 3);
        RemoteControlClientCompat remote = ReflectionHelpers.getField(page.services.get(0), "remoteControlClientCompat");
        // Reads the service's remote control client by reflection; a media session on it shows the
        // client was registered again.
        assertNotNull(remote.getActualRemoteControlClientObject().getMediaSession());
    }

    @Test
    public void aDestroyedServiceHearsNoMoreOrders() {
        ServiceController<AudioPlayerService> service = Robolectric.buildService(AudioPlayerService.class).create();
        // The receiver is read before destroy, so the check below looks up the same object.
        BroadcastReceiver orders = ReflectionHelpers.getField(service.get(), "orderReceiver");
        service.destroy();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // LocalBroadcastManager's private receiver map no longer holds it after destroy.
        assertFalse(((Map<?, ?>) ReflectionHelpers.getField(broadcasts, "mReceivers")).containsKey(orders));
    }

    @Test
    public void keyAndOrderRepeatsWithin750msAreDropped() throws Exception {
        Page page = Page.start();
        String id = playing(page);
        KeyEvent toggle = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(page.activity.dispatchKeyEvent(toggle));
        // a headset hook counts as the same key
        assertFalse(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        page.await(id, state(1004));
        // 800 ms takes the next key past the 750 ms window.
        Thread.sleep(800);
        assertTrue(page.activity.dispatchKeyEvent(toggle));
        page.await(id, state(1003), 2);

        long pressed = System.currentTimeMillis();
        pressNotificationButton(page);
        page.await(id, state(1004), 2);
        pressNotificationButton(page);
        page.idle();
        // The timing check makes sure the second press really came inside the window, so the log
        // ending on 1004 proves it was dropped.
        assertTrue(System.currentTimeMillis() - pressed < 750);
        assertTrue(page.log(id).endsWith(state(1004)));
        Thread.sleep(800);
        pressNotificationButton(page);
        // After the wait the third press plays again.
        page.await(id, state(1003), 3);
    }

    @Test
    public void ordersAreIgnoredWhileRemoteControlsAreOffOrARecorderExists() {
        Page page = Page.start();
        String id = playing(page);
        page.call("NativeUtils", "enableMediaRemoteControls", "[false]");
        pressNotificationButton(page);
        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // With remote controls off, neither the button nor the pause key changes state, though the
        // key still counts as handled.
        page.idle();
        page.call("NativeUtils", "enableMediaRemoteControls", "[true]");
        // events now go to the newest init call's callback
        String recorderId = page.call("NativeUtils", "initMediaForRecording", "[\"r\"]");
        assertTrue(page.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        page.idle();
        // With a recorder set up, the play/pause key changes nothing: the stream's log keeps a
        // single 1002 and the recorder's log has none.
        assertEquals(1, page.count(id, "[1002]"));
        assertEquals(0, page.count(recorderId, "[1002]"));

        page.call("NativeUtils", "destroyMedia", "[\"r\"]");
        page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(page.activity, AudioIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // Once the recorder is destroyed, the lock-screen pause works on stream a again and is
        // reported on the recorder's callback, the newest init.
        page.await(recorderId, "{\"id\":\"a\",\"functionId\":" + state(1004));
    }

    @Test
    public void trackInfoUpdatesOnlyWhenTitleOrArtistChange() throws Exception {
        // The artwork server answers 404; only the requests it receives are checked.
        try (LocalHttpServer artwork = new LocalHttpServer("HTTP/1.1 404 Not Found", "", "")) {
            Page page = Page.start();
            playing(page);
            // Before any update, the ticker shows CKNW.
            assertEquals("CKNW", notification(page).tickerText.toString());
            page.call("NativeUtils", "updateMediaNowPlaying", "[\"a\",\"1\",\"News\",\"\",\"\"]");
            page.idle();
            assertEquals("News", notification(page).tickerText.toString());
            // new artwork alone is no new track
            page.call("NativeUtils", "updateMediaNowPlaying", "[\"a\",\"2\",\"News\",\"\",\"" + artwork.url("/1.png") + "\"]");
            // Update 2 changes only the artwork, so its image is never fetched. Update 3 changes
            // the artist, so only /2.png is requested.
            page.call("NativeUtils", "updateMediaNowPlaying", "[\"a\",\"3\",\"News\",\"Anchor\",\"" + artwork.url("/2.png") + "\"]");
            page.idle();
            assertEquals("News - Anchor", notification(page).tickerText.toString());
            // Polls for up to about five seconds for the first request, then waits another 100 ms
            // so that a late second request would be counted.
            for (int i = 0; i < 1000 && artwork.requests.isEmpty(); i++) {
                Thread.sleep(5);
            }
            Thread.sleep(100);
            assertEquals(1, artwork.requests.size());
            assertTrue(artwork.requests.get(0).startsWith("GET /2.png "));
        }
    }

    /** With resume in background off, the stream fails after a second while the network is gone. */
    private static String lostStream(Page page, ConnectivityManager cm) {
        // Each new player gets 60 s of media with a server-died error at 1 s, so the stream fails
        // one second after it starts.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(60000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> failing);
        page.call("NativeUtils", "setEnableMediaResumeInBackground", "[\"0\"]");
        String id = playing(page);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // With the network down, later players get media without the error; idling 1.5 s carries
        // the looper past the 1 s error.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The failure shows as a second 1002 on the callback.
        page.await(id, state(1002), 2);
        return id;
    }

    @Test
    public void lostStreamReconnectsWhenTheNetworkIsBack() throws Exception {
        Page page = Page.start();
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        String id = lostStream(page, cm);
        // offline in the foreground, a reconnect round comes once a second
        long threads = ManagementFactory.getThreadMXBean().getTotalStartedThreadCount();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(5);
            page.idle();
        }
        // About half a second of idling while offline starts fewer than five new threads.
        assertTrue(ManagementFactory.getThreadMXBean().getTotalStartedThreadCount() - threads < 5);
        // Still offline, the log ends on 1002 with no new playing state.
        assertTrue(page.log(id).endsWith(state(1002)));

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the saved network info brings a second 1003.
        page.await(id, state(1003), 2);
    }

    @Test
    public void aStopWhileReconnectingStaysStopped() throws Exception {
        Page page = Page.start();
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        String id = lostStream(page, cm);
        // the lock screen's stop
        page.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(page.activity, AudioIntentReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        // The lock-screen stop during reconnection gives 1005.
        page.await(id, state(1005));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The listener is set only after the stop, so it records only players made by a later
        // reconnect.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(cm).setActiveNetworkInfo(network);
        Thread.sleep(1500);
        page.idle();
        // 1.5 s with the network back creates no player.
        assertTrue(players.isEmpty());
    }
}
