package com.galsania.com.galsania.CKNW;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.renlelix.mobile.plugins.nativeutils.AudioPlayerService;
import com.renlelix.mobile.plugins.nativeutils.AudioRecorderService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's and the host's part: starts CordovaApp in Robolectric, binds the app's services,
 * loads the launch page, and calls plugins through Cordova's JS bridge as cordova.js does.
 */
public final class Page {

    public static final String ORIGIN = "file:///android_asset/www/index.html";

    public final ActivityController<CordovaApp> controller;
    public final CordovaApp activity;
    public final WebView webView;
    public final List<Service> services = new ArrayList<Service>();
    private final ExposedJsApi bridge;
    private final int secret;
    private final List<String> messages = new ArrayList<String>();
    private int callbackCount;

    private Page() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services are bound before the activity starts, so the plugins' bindService calls
        // reach them.
        bindService(app, AudioPlayerService.class);
        bindService(app, AudioRecorderService.class);
        // the media that MediaPlayer plays: a minute long, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        controller = Robolectric.buildActivity(CordovaApp.class).setup();
        activity = controller.get();
        // appView is not public, so it is read by reflection.
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        webView = (WebView) appView.getEngine().getView();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

        // the page loads and cordova.js asks for the bridge secret
        shadowOf(webView).getWebViewClient().onPageStarted(webView, ORIGIN, null);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The prompt's result carries the secret every later bridge call must pass.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, ORIGIN, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, ORIGIN);
        // Runs the startup work and takes the replies it produced.
        idle();
    }

    public static Page start() {
        try {
            return new Page();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private <T extends Service> void bindService(Application app, Class<T> serviceClass) {
        ServiceController<T> service = Robolectric.buildService(serviceClass).create();
        services.add(service.get());
        Intent intent = new Intent(app, serviceClass);
        // A bind with an intent for this class gets the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                service.get().onBind(intent));
    }

    public String url() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Calls a plugin's action as cordova.js does; returns the call's callback id. */
    public String call(String service, String action, String jsonArgs) {
        // Ids such as "NativeUtils1" are unique within one Page.
        String callbackId = service + (++callbackCount);
        try {
            collect(bridge.exec(secret, service, action, callbackId, jsonArgs));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return callbackId;
    }

    /** Runs the main looper and takes the messages that came back. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // retrieveJsMessages gives null once the queue is empty, so this drains every pending
            // batch.
            for (String encoded; (encoded = bridge.retrieveJsMessages(secret, false)) != null; ) {
                collect(encoded);
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Every message that came back for a callback, each as "S|F, keep, status, payload". */
    public String log(String callbackId) {
        StringBuilder sb = new StringBuilder();
        for (String message : messages) {
            // Messages read "<status> <callbackId> <payload>"; the trailing space keeps
            // "NativeUtils1" from matching "NativeUtils10".
            if (message.startsWith(callbackId + " ", message.indexOf(' ') + 1)) {
                // "S01 NativeUtils1 s1.0.0" becomes "S01 s1.0.0": the status part, then everything
                // after the id.
                sb.append(message, 0, message.indexOf(' ') + 1)
                        .append(message.substring(message.indexOf(' ') + callbackId.length() + 2)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Waits up to ten seconds, running the loopers, until a callback's messages hold the text. */
    public String await(String callbackId, String text) {
        return await(callbackId, text, 1);
    }

    /** Waits up to ten seconds, running the loopers, until the text occurs that often. */
    public String await(String callbackId, String text, int occurrences) {
        long end = System.nanoTime() + 10_000_000_000L;
        // The whole log is recounted on each 5 ms pass.
        while (count(callbackId, text) < occurrences) {
            if (System.nanoTime() > end) {
                fail("no " + text + " for " + callbackId + " in:\n" + log(callbackId));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        return log(callbackId);
    }

    /** The number of times the text occurs in a callback's messages. */
    public int count(String callbackId, String text) {
        // The -1 limit keeps trailing empty parts, so a match at the end counts: "ab" in "xabyab"
        // splits into 3 parts, giving 2.
        return log(callbackId).split(Pattern.quote(text), -1).length - 1;
    }

    private void collect(String encoded) {
        // A batch is length-prefixed messages: "5 hello3 abc" gives "hello" and "abc".
        while (encoded != null && !encoded.isEmpty() && !encoded.equals("*")) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            messages.add(encoded.substring(space + 1, space + 1 + length));
            encoded = encoded.substring(space + 1 + length);
        }
    }
}
