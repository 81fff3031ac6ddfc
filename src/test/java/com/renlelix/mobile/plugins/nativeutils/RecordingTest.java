/*
 * Tests recording and playback through the NativeUtils media calls on a Robolectric page, reading
 * each media id's callback events (state changes, progress, errors) from the page log. Clock time
 * advances only through ShadowLooper.idleMainLooper, and queued work is drained with page.idle.
 * The exact event sequences asserted therefore depend on those calls and their order. The recorded
 * helper leaves a three-second recording and writes the RecordedFile.mp3 that later playback and
 * getMediaURL use.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import com.galsania.com.galsania.CKNW.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private static String event(String function, String args) {
        // Builds one expected log line for media id r, with the arguments inside a JSON args array
        // and a trailing newline; for example, event("audioStateChange", "1006") gives S11
        // s{"id":"r","functionId":"audioStateChange","args":[1006]} followed by a newline.
        return "S11 s{\"id\":\"r\",\"functionId\":\"" + function + "\",\"args\":[" + args + "]}\n";
    }

    /** Records three seconds; the host, as the microphone, leaves the recording's file. */
    private static String recorded(Page page) throws Exception {
        String id = page.call("NativeUtils", "initMediaForRecording", "[\"r\"]");
        page.call("NativeUtils", "recordMedia", "[\"r\"]");
        page.idle();
        // Advances the main looper clock three seconds, which is where the 3000 in the final
        // audioProgress comes from.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        page.idle();
        // Written only after stopMedia, this file is the one getMediaURL reports and playMedia
        // opens.
        Files.write(new File(page.activity.getFilesDir(), "RecordedFile.mp3").toPath(), new byte[] {1, 2, 3});
        return id;
    }

    @Test
    public void recordsThenPlaysTheRecordingBack() throws Exception {
        Page page = Page.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO granted, the permission check answers t; the denied test expects f.
        assertEquals("S01 t\n", page.log(page.call("NativeUtils", "hasMicrophonePermission", "[]")));
        String id = recorded(page);
        // After init's success entry, recording logs 1006, stopping logs 1005, and a final
        // progress follows with 0, 0 and the 3000 recorded milliseconds.
        assertEquals("S11 s{\"id\":\"r\",\"functionId\":\"success\"}\n"
                + event("audioStateChange", "1006") + event("audioStateChange", "1005") + event("audioProgress", "0,0,3000"), page.log(id));
        File file = new File(page.activity.getFilesDir(), "RecordedFile.mp3");
        // The media URL is a file: URL built from the recording's absolute path.
        assertEquals("S01 sfile://" + file.getAbsolutePath() + "\n", page.log(page.call("NativeUtils", "getMediaURL", "[\"r\"]")));

        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.idle();
        // One second of playback, then a pause; the second play resumes and runs for another
        // second before stop.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.idle();
        page.call("NativeUtils", "pauseMedia", "[\"r\"]");
        page.idle();
        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        page.idle();
        // Each play logs 1003 and a progress, and pause logs 1004. Stop repeats the last progress
        // before 1005. The position reads 1000 after the first second and 2000 after the second,
        // so it counts on across the pause.
        assertTrue(page.log(id), page.log(id).endsWith(event("audioStateChange", "1003") + event("audioProgress", "1,1000,60000")
                + event("audioStateChange", "1004")
                + event("audioStateChange", "1003") + event("audioProgress", "3,2000,60000")
                + event("audioProgress", "3,2000,60000") + event("audioStateChange", "1005")));
    }

    @Test
    public void microphonePermissionDenied() {
        Page page = Page.start();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("S01 f\n", page.log(page.call("NativeUtils", "hasMicrophonePermission", "[]")));
    }

    @Test
    public void recordingAndPlayingRefuseEachOther() throws Exception {
        Page page = Page.start();
        String id = recorded(page);
        page.call("NativeUtils", "recordMedia", "[\"r\"]");
        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.idle();
        // recordMedia started a second recording, so the playMedia issued while it runs must not
        // start playback, and no 1003 appears.
        assertEquals(0, page.count(id, "[1003]"));

        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        page.idle();
        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.call("NativeUtils", "recordMedia", "[\"r\"]");
        page.idle();
        // The two 1006 events come from the two recordings, so recordMedia during playback added
        // none, and only that playback logged 1003.
        assertEquals(2, page.count(id, "[1006]"));
        assertEquals(1, page.count(id, "[1003]"));
    }

    @Test
    public void stoppingPlaybackResumesTheInterruptedStreamButStoppingARecordingDoesNot() {
        Page page = Page.start();
        page.call("NativeUtils", "initMediaWithURL", "[\"a\",\"http://radio.example/live.mp3\"]");
        String id = page.call("NativeUtils", "initMediaForRecording", "[\"r\"]");
        page.call("NativeUtils", "playMedia", "[\"a\"]");
        // Events for stream a are awaited in r's callback log, so both media ids report to the
        // same callback here.
        page.await(id, "{\"id\":\"a\",\"functionId\":\"audioStateChange\",\"args\":[1003]}");
        page.call("NativeUtils", "recordMedia", "[\"r\"]");
        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        page.idle();
        // Recording while the stream plays logs the usual 1006, 1005 and final progress for r,
        // with a duration of 1000 even though no clock time was advanced.
        assertTrue(page.log(id).endsWith(event("audioStateChange", "1006") + event("audioStateChange", "1005") + event("audioProgress", "0,0,1000")));

        page.call("NativeUtils", "playMedia", "[\"r\"]");
        // Starting playback of r pauses stream a, which shows up as a's 1004.
        page.await(id, "{\"id\":\"a\",\"functionId\":\"audioStateChange\",\"args\":[1004]}");
        try {
            Files.write(new File(page.activity.getFilesDir(), "RecordedFile.mp3").toPath(), new byte[] {1});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.idle();
        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        // Stopping r's playback restarts stream a, so a's 1003 is awaited a second time.
        page.await(id, "{\"id\":\"a\",\"functionId\":\"audioStateChange\",\"args\":[1003]}", 2);
    }

    @Test
    public void failuresLateTicksAndTheEndOfTheApp() throws Exception {
        Page page = Page.start();
        String id = page.call("NativeUtils", "initMediaForRecording", "[\"r\"]");
        page.call("NativeUtils", "playMedia", "[\"r\"]");
        page.idle();
        // With nothing recorded yet, playing r ends in an audioError event with argument 1007.
        assertTrue(page.log(id).endsWith(event("audioError", "1007")));

        // a tick that arrives after playback stopped is dropped
        page.call("NativeUtils", "stopMedia", "[\"r\"]");
        page.idle();
        // Reads the private clientMessenger field of the second entry in page.services via
        // reflection, so a message can be injected straight into it.
        Messenger client = ReflectionHelpers.getField(page.services.get(1), "clientMessenger");
        // Sends what 14 with arg1 5 and arg2 60.
        client.send(Message.obtain(null, 14, 5, 60));
        page.idle();
        // The log still ends with the stop's own progress and 1005, so the injected values never
        // reach the callback.
        assertTrue(page.log(id).endsWith(event("audioProgress", "0,0,1000") + event("audioStateChange", "1005")));

        // Removing the task must leave exactly one unbound service connection recorded by the
        // shadow application.
        page.services.get(1).onTaskRemoved(new Intent(Intent.ACTION_MAIN));
        page.idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
