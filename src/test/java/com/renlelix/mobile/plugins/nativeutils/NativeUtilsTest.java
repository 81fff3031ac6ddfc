/*
 * Checks the NativeUtils calls for device info, system actions, external settings, HTTP requests,
 * log reading and orientation through the page's bridge. Each test reads the plugin's answers from
 * the call's log. Side effects are read from Robolectric shadows, a local HTTP server or files on
 * disk. The settings tests set the external storage state before the page starts and change it
 * between calls.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.galsania.com.galsania.CKNW.LocalHttpServer;
import com.galsania.com.galsania.CKNW.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    @Test
    public void deviceInfo() {
        Page page = Page.start();
        // Only containment is checked, so other lines in the same log do not affect the result.
        assertTrue(page.log(page.call("NativeUtils", "getPackageName", "[]")).contains("S01 sCKNW"));
        assertTrue(page.log(page.call("NativeUtils", "getNotificationStatus", "[]")).contains("S01 n-1"));
        // getBatteryOptimization answers 1 until the shadow PowerManager reports the package as
        // ignoring optimizations; after that it answers 0.
        assertTrue(page.log(page.call("NativeUtils", "getBatteryOptimization", "[]")).contains("S01 n1"));
        PowerManager pm = (PowerManager) page.activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations(page.activity.getPackageName(), true);
        assertTrue(page.log(page.call("NativeUtils", "getBatteryOptimization", "[]")).contains("S01 n0"));
    }

    @Test
    public void systemActions() {
        Page page = Page.start();
        assertTrue(page.log(page.call("NativeUtils", "copyToClipboard", "[\"hi\"]")).contains("S01 s"));
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        CookieManager.getInstance().setCookie("http://example.org/", "a=1");
        page.call("NativeUtils", "clearCookies", "[]");
        // No idle runs before this check, so the cookie is already gone when clearCookies returns.
        assertEquals(null, CookieManager.getInstance().getCookie("http://example.org/"));

        page.webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        page.call("NativeUtils", "enableAutoplay", "[]");
        // The idle lets enableAutoplay's settings change run before the setting is read.
        page.idle();
        assertFalse(page.webView.getSettings().getMediaPlaybackRequiresUserGesture());

        page.call("NativeUtils", "openAppSettings", "[]");
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app's own package in a package: URI.
        assertEquals("package:com.galsania.com.galsania.CKNW", settings.getDataString());
        page.call("NativeUtils", "showBatteryOptimizationDialog", "[]");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());

        for (String noOp : new String[] {"removeMediaControls", "updateNowPlayingTitle", "setMediaControlsLock"}) {
            // These three calls are checked only for the same reply prefix as the other successful
            // calls.
            assertTrue(page.log(page.call("NativeUtils", noOp, "[]")).contains("S01 s"));
        }
    }

    @Test
    public void externalSettingsSavedThenLoaded() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Page page = Page.start();
        // The JSON string carries an escaped \n, so the saved text has two lines.
        assertTrue(page.log(page.call("NativeUtils", "saveExternalSettings", "[\"volume=7\\nstation=2\"]")).contains("S01 s"));
        // The file sits under the external storage root, in a folder named after the package.
        File file = new File(Environment.getExternalStorageDirectory(), "com.galsania.com.galsania.CKNW/settings.dat");
        assertTrue(file.exists());
        // The loaded text ends with a newline of its own, ahead of the log's line end.
        assertEquals("S01 svolume=7\nstation=2\n\n", page.log(page.call("NativeUtils", "loadExternalSettings", "[]")));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, load and save each refuse with their own message.
        assertEquals("F09 snot readable\n", page.log(page.call("NativeUtils", "loadExternalSettings", "[]")));
        assertEquals("F09 snot writeable\n", page.log(page.call("NativeUtils", "saveExternalSettings", "[\"x\"]")));
    }

    @Test
    public void externalSettingsMissingFileIsAnError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Page page = Page.start();
        // Read-only storage counts as readable, so load goes on to the file, and no save has run
        // in this test.
        assertEquals("F09 scannot read from file\n", page.log(page.call("NativeUtils", "loadExternalSettings", "[]")));
    }

    @Test
    public void xhrSendsHeadersBodyAndCookiesAndSavesTheReply() throws Exception {
        // The first reply carries a 201 status, a Set-Cookie header and a JSON body.
        try (LocalHttpServer server = new LocalHttpServer("HTTP/1.1 201 Created", "Set-Cookie: session=abc\r\n", "{\"ok\":true}")) {
            String url = server.url("/api");
            Page page = Page.start();
            CookieManager.getInstance().setCookie(url, "user=42");
            // The arguments are headers, method, URL and body.
            String id = page.call("NativeUtils", "xhrSend", "[{\"X-Test\":\"yes\"},\"POST\",\"" + url + "\",\"hello\"]");
            String log = page.await(id, "readyState");
            String request = server.requests.get(0);
            assertTrue(request, request.startsWith("POST /api HTTP/1.1\n"));
            // The request carries the custom header and the WebView's cookie for the URL, and it
            // ends with the body after the blank line.
            assertTrue(request, request.contains("X-Test: yes\n") && request.contains("Cookie: user=42\n") && request.endsWith("\n\nhello"));
            assertTrue(log, log.contains("\"status\":201"));
            assertTrue(log, log.contains("\"responseText\":\"{\\\"ok\\\":true}\""));
            // Set-Cookie values come back as a list, and the cookie is also stored in the
            // CookieManager.
            assertTrue(log, log.contains("\"Set-Cookie\":[\"session=abc\"]"));
            assertTrue(CookieManager.getInstance().getCookie(url).contains("session=abc"));

            server.respond("HTTP/1.1 404 Not Found", "", "no such page");
            // Null headers and a missing body are accepted; a 404 is still reported with its
            // status and text.
            String missing = page.await(page.call("NativeUtils", "xhrSend", "[null,\"GET\",\"" + url + "\"]"), "readyState");
            assertTrue(missing, missing.contains("\"status\":404") && missing.contains("\"responseText\":\"no such page\""));

            String failed = page.await(page.call("NativeUtils", "xhrSend", "[null,\"GET\",\"http://127.0.0.1:1/none\"]"), "readyState");
            // Nothing listens on port 1, and the failed connection is reported as status 400 in a
            // readyState reply.
            assertTrue(failed, failed.contains("\"status\":400"));
        }
    }

    @Test
    public void nextLogGivesThisProcessLinesOneByOne() throws Exception {
        ShadowProcess.setPid(4321);
        File log = new File(System.getenv("LOGCAT_FILE"));
        // Two App lines come from pid 4321. The other two lines are from pid 999 and from this pid
        // under the NuCachedSource2 tag, and only the App lines come back.
        Files.write(log.toPath(), ("12-12 08:00:00.000  4321  4321 I App: first\n"
                + "12-12 08:00:00.001   999   999 I Other: elsewhere\n"
                + "12-12 08:00:00.002  4321  4330 D NuCachedSource2: cache\n"
                + "12-12 08:00:00.003  4321  4321 I App: second\n").getBytes(StandardCharsets.UTF_8));
        Page page = Page.start();
        assertTrue(page.await(page.call("NativeUtils", "getNextLog", "[]"), "S01").contains("App: first"));
        // The file is emptied after the first read, yet the second line still comes back, so all
        // lines were taken in before the truncation.
        assertEquals(0, log.length());
        assertTrue(page.await(page.call("NativeUtils", "getNextLog", "[]"), "S01").contains("App: second"));
        // With no lines left, the call fails with an empty message.
        assertEquals("F09 s\n", page.await(page.call("NativeUtils", "getNextLog", "[]"), "F09"));
    }

    @Test
    public void orientationChangesReachThePageUntilPaused() {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        sensors.addSensor(accelerometer);
        Page page = Page.start();
        String id = page.call("NativeUtils", "enableOrientationListener", "[]");

        // Gravity along positive y gives portrait-primary.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 9.8f, 0f}).build());
        // 45 degrees lies between the quadrants: the orientation stays
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-6.9f, 6.9f, 0f}).build());
        // Gravity along positive x gives landscape-primary.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0f, 0f}).build());
        page.idle();
        // The first, empty message is the enable call's own answer; the 45 degree sample added
        // nothing.
        assertEquals("S11 s\nS11 sportrait-primary\nS11 slandscape-primary\n", page.log(id));

        page.controller.pause();
        // Pausing the activity removes the sensor listener, and resuming brings it back, since the
        // next event still arrives.
        assertTrue(sensors.getListeners().isEmpty());
        page.controller.resume();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, -9.8f, 0f}).build());
        page.idle();
        // Gravity along negative y gives portrait-secondary.
        assertTrue(page.log(id).endsWith("S11 sportrait-secondary\n"));

        assertTrue(page.log(page.call("NativeUtils", "disableOrientationListener", "[]")).contains("S01 s"));
        // Disabling removes the listener for good.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
