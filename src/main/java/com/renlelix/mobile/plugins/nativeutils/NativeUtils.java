/*
 * Bridges JavaScript calls from the Cordova web view to native Android features. execute maps each
 * action name to a handler, and many handlers answer once through their CallbackContext, while the
 * orientation and push handlers keep their callbacks open to stream later results. Media, alarm
 * and the two manager objects are built in initialize and receive their actions and lifecycle
 * events by delegation. Static fields hold push, launch and alarm state so that static entry
 * points such as onReceiveRemoteNotification can reach it without an instance, and SYNC_OBJECT
 * guards the log-reading flag and the orientation callback. Network, log and push work runs off
 * the UI thread on a plain thread, the Cordova thread pool or an AsyncTask, and results are posted
 * back as plugin results.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.appplant.cordova.plugin.localnotification.LocalNotification;
import de.appplant.cordova.plugin.notification.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova creates one instance and calls initialize before pluginInitialize and before any execute
 * call, so every delegate below exists by the time an action arrives.
 */
public class NativeUtils extends CordovaPlugin {

    public static final String TAG = "NativeUtils";

    // lock object
    private static final Object SYNC_OBJECT = new Object();

    /**
     * Built in initialize; the logoutAll action calls logout on this and on gigyaManager without
     * answering the callback.
     */
    private FacebookManager fbManager;
    private GigyaManager gigyaManager;
    /**
     * Taken from Cordova in initialize; the orientation listener, file paths, system services and
     * UI-thread hops all depend on it.
     */
    private Activity cordovaActivity;
    /**
     * Receives most media actions plus the resume, pause, destroy, reset and message events
     * forwarded from this plugin.
     */
    private Media media;

    /**
     * True while a log read is in progress, so overlapping getNextLog calls fail at once instead
     * of starting a second logcat dump; cleared by getNextLog when it answers from the buffer and
     * by ReadLogsTask at the end of its run.
     */
    private boolean ignoreGetNextLogCall;
    /**
     * Lines left over from the last logcat dump; created lazily by getNextLog and drained one line
     * per call from the front.
     */
    private ArrayList<String> logList;

    private RenleLixOrientationEventListener orientationEventListener;
    /**
     * Callback kept open by enableOrientationListener; it receives every orientation string until
     * disabled, reset or destroyed.
     */
    private CallbackContext orientationCallbackContext;

    // Remote notification
    private static CallbackContext pushCallbackContext;
    /**
     * Set only by a successful registerForPush and cleared on unregister, on a failed registration
     * and in onDestroy; isActive and onReceiveRemoteNotification treat null as having no page to
     * deliver to.
     */
    private static CordovaWebView cordovaWebView;
    /**
     * Holds at most one notification that arrived while no push callback was registered; a newer
     * one replaces it, and registerForPush delivers and clears it.
     */
    private static Bundle remoteNotification = null;
    
    // Local notification
    private static Notification localNotification = null;

    /**
     * Set by the notification entry points and reset by clearLaunchFlags;
     * isLaunchedOnlyByLocalNotification combines the two.
     */
    private static boolean launchedByRemoteNotification = false;
    private static boolean launchedByLocalNotification = false;

    /**
     * Starts true and becomes false in pluginInitialize and onResume; onPause and onDestroy set it
     * back to true.
     */
    private static boolean inBackground = true;

    /**
     * Request code passed with the storage permission request made in pluginInitialize.
     */
    private static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1000;

    /**
     * Static so the static alarm entry points can reach it; onDestroy sets it to null, after which
     * those entry points skip it.
     */
    private static Alarm alarm = null;

    /**
     * The delegates are created here rather than in pluginInitialize because pluginInitialize
     * calls media.pluginInitialize and builds the orientation listener from cordovaActivity.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // set cordova activity
        cordovaActivity = cordova.getActivity();
        // set media
        media = new Media();
        media.initialize(cordova, webView, this);
        // set aLarm
        alarm = new Alarm(this, media);
        // set fb manager
        fbManager = new FacebookManager();
        fbManager.initialize(cordova, this);
        // set gigya manager
        gigyaManager = new GigyaManager();
        gigyaManager.initialize(cordova, this);

        super.initialize(cordova, webView);
    }

    /**
     * Marks the app as foregrounded, resets the log guard, creates the orientation listener and
     * asks for external storage write access used by the settings file.
     */
    @Override
    protected void pluginInitialize() {
        media.pluginInitialize();

        inBackground = false;

        ignoreGetNextLogCall = false;

        orientationCallbackContext = null;
        // The listener is created but not enabled; enableOrientationListenerHelper turns it on
        // once a callback is registered.
        orientationEventListener = new RenleLixOrientationEventListener();

        // Request W/R to external storage permissions
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
            (ContextCompat.checkSelfPermission(cordovaActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) &&
            (!ActivityCompat.shouldShowRequestPermissionRationale(cordovaActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            // On Android 6.0 and later the request is made only when the permission is missing and
            // the system says no rationale should be shown; when a rationale is due, nothing is
            // requested here.
            ActivityCompat.requestPermissions(cordovaActivity, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Returns true for every action except registerForPush, which returns its own result; an
     * unknown action also returns true and leaves its callback unanswered.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "getNextLog":
                getNextLog(callbackContext);
                break;
            case "xhrSend":
                // no need to run in the UI thread
                (new XhrSendTask()).prepareAndStart(cordovaActivity, data, callbackContext);
                break;
            case "enableAutoplay":
                // No callback reply is sent for this action.
                enableAutoplay();
                break;
            case "removeMediaControls":
                // removeMediaControls, updateNowPlayingTitle and setMediaControlsLock only
                // acknowledge with an empty success.
                callbackContext.success("");
                break;
            case "getVersionNumber":
                getVersionNumber(callbackContext);
                break;
            case "getPackageName":
                getPackageName(callbackContext);
                break;
            case "updateNowPlayingTitle":
                callbackContext.success("");
                break;
            case "clearCookies":
                // Clears both persistent and session cookies from the shared CookieManager;
                // XhrSendTask reads the same store, so later native requests go out without
                // cookies.
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                callbackContext.success("");
                break;
            case "loadExternalSettings":
                loadExternalSettings(callbackContext);
                break;
            case "saveExternalSettings":
                saveExternalSettings(data, callbackContext);
                break;
            case "setMediaControlsLock":
                callbackContext.success("");
                break;
            case "initMediaWithURL":
                media.initMediaWithUrl(data, callbackContext);
                break;
            case "initMediaForRecording":
                media.initMediaForRecording(data, callbackContext);
                break;
            case "hasMicrophonePermission":
                media.hasMicrophonePermission(data, callbackContext);
                break;
            case "broadcastMediaCurrentStatus":
                media.broadcastMediaCurrentStatus(data, callbackContext);
                break;
            case "setEnableMediaResumeInBackground":
                media.setEnableMediaResumeInBackground(data, callbackContext);
                break;
            case "getMediaURL":
                media.getMediaUrl(data, callbackContext);
                break;
            case "updateMediaNowPlaying":
                media.updateMediaNowPlaying(data, callbackContext);
                break;
            case "enableMediaRemoteControls":
                media.enableMediaRemoteControls(data, callbackContext);
                break;
            case "playMedia":
                media.playMedia(data, callbackContext);
                break;
            case "recordMedia":
                media.recordMedia(data, callbackContext);
                break;
            case "pauseMedia":
                media.pauseMedia(data, callbackContext);
                break;
            case "stopMedia":
                media.stopMedia(data, callbackContext);
                break;
            case "destroyMedia":
                media.destroyMedia(data, callbackContext);
                break;
            case "fbLogin":
                fbManager.fbLogin(data, callbackContext);
                break;
            case "fbGraphAPI":
                fbManager.fbGraphApi(data, callbackContext);
                break;
            case "gigyaLogin":
                gigyaManager.gigyaLogin(data, callbackContext);
                break;
            case "gigyaLogout":
                gigyaManager.gigyaLogout(data, callbackContext);
                break;
            case "gigyaProfileUpdate":
                gigyaManager.gigyaProfileUpdate(data, callbackContext);
                break;
            case "logoutAll":
                gigyaManager.logout();
                fbManager.logout();
                break;
            case "enableOrientationListener":
                enableOrientationListener(callbackContext);
                break;
            case "disableOrientationListener":
                disableOrientationListener(callbackContext);
                break;
            case "getBatteryOptimization":
                getBatteryOptimization(callbackContext);
                break;
            case "showBatteryOptimizationDialog":
                showBatteryOptimizationDialog(callbackContext);
                break;
            case "copyToClipboard":
                copyToClipboard(data, callbackContext);
                break;
            case "registerForPush":
                // Returning false here tells Cordova the action failed, in addition to the error
                // already sent on the callback.
                return registerForPush(data, callbackContext);
            case "unregisterFromPush":
                unregisterFromPush(callbackContext);
                break;
            case "getNotificationStatus":
                getNotificationStatus(callbackContext);
                break;
            case "openAppSettings":
                openAppSettings(callbackContext);
                break;
            case "setupAlarm":
                alarm.setupAlarm(data, callbackContext);
                break;
            case "clearAlarm":
                alarm.clearAlarm(data, callbackContext);
                break;
            case "stopAlarm":
                stopAlarm(callbackContext);
                break;
            case "snoozeAlarm":
                snoozeAlarm(callbackContext);
                break;
            case "abortActiveAlarm":
                abortActiveAlarm(callbackContext);
                break;
            case "cancelSnooze":
                cancelSnooze(callbackContext);
                break;
            case "playAlarmSound":
                playAlarmSound(callbackContext);
                break;
            case "stopAlarmSound":
                stopAlarmSound(callbackContext);
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fbManager sees activity results.
        fbManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume(boolean multitasking) {
        // Passing null below re-enables the listener only when a callback survived the pause; it
        // never registers a new one.
        super.onResume(multitasking);
        // enable the orientation listener if it was disabled when the activity got paused
        enableOrientationListenerHelper(null);
        // notify the media object
        media.onResume(multitasking);
        // notify
        inBackground = false;
    }

    @Override
    public void onPause(boolean multitasking) {
        // Disabling with false keeps the orientation callback so onResume can restart the
        // listener; cancelAll removes every notification this app has posted.
        inBackground = true;
        // notify the media object and unregister the orientation listener when activity is paused
        media.onPause(multitasking);
        disableOrientationListenerHelper(false);
        // cancel all active notifications
        NotificationManager notificationManager = (NotificationManager) cordovaActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        super.onPause(multitasking);
    }

    @Override
    public void onDestroy() {
        // After alarm becomes null the static alarm entry points stop forwarding, and
        // onSnoozeAlarm falls back to scheduling the snooze directly; clearing cordovaWebView
        // makes isActive false and causes later remote notifications to be stored instead of
        // delivered.
        inBackground = true;
        // notify the media object and destroy it
        media.onDestroy();
        // notify
        alarm.onDestroy();
        alarm = null;
        // reset the launch flags
        clearLaunchFlags();
        // unregister the orientation listener when activity is destroyed
        disableOrientationListenerHelper(true);
        // clean
        cordovaWebView = null;

        super.onDestroy();
    }

    @Override
    public void onReset() {
        // notify the media object and reset it
        media.onReset();
        // The page that registered the orientation callback is gone after a reset, so the callback
        // is dropped, not just paused.
        disableOrientationListenerHelper(true);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Whatever media returns is handed back to Cordova as this plugin's answer to the message.
        return media.onMessage(id, data);
    }

    public void handleServiceMessage(int what) {
    }

    public static boolean isInBackground() {
        return inBackground;
    }

    /**
     * True only between a successful registerForPush and the next unregister, failed registration
     * or destroy.
     */
    public static boolean isActive() {
        return (cordovaWebView != null);
    }

    private void getNextLog(CallbackContext callbackContext) {
        synchronized (SYNC_OBJECT) {
            if (ignoreGetNextLogCall) {
                // return an error message immediately, because another getNextLog task was launched and it's still running
                callbackContext.error("");
                return;
            }
            // no other getNextLog tasks are running. Set the flag to ignore future calls until this one finishes.
            ignoreGetNextLogCall = true;
        }
        // check if the log list was initialized
        if (logList == null) {
            logList = new ArrayList<String>();
        }
        // check if there are any remaining logs in the list
        if (logList.size() > 0) {
            // Taking from index 0 returns lines in the order logcat printed them.
            callbackContext.success(logList.remove(0));
            // remaining logs still in list. Stop the getNextLog task filter
            ignoreGetNextLogCall = false;
            return;
        }
        // no other logs in the list. Initialize the task to read the logs
        ReadLogsTask getNextLogTask = new ReadLogsTask();
        // The task owns the callback from here on; it answers it and clears ignoreGetNextLogCall
        // when finished.
        getNextLogTask.callbackContext = callbackContext;
        cordova.getThreadPool().execute(getNextLogTask);
    }

    private void enableAutoplay() {
        // WebView settings must be changed on the UI thread; the cast expects the Cordova engine's
        // view to be an android.webkit.WebView.
        cordovaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((WebView)webView.getEngine().getView()).getSettings().setMediaPlaybackRequiresUserGesture(false);
                Log.d(TAG, "[NativeUtils] setMediaPlaybackRequiresUserGesture=false");
            }
        });
    }

    /**
     * Answers the versionName from the package manager; any failure is reported as a success
     * carrying "0", so callers must treat "0" as an unknown version.
     */
    private void getVersionNumber(CallbackContext callbackContext) {
        try {
            PackageManager pm = cordovaActivity.getPackageManager();
            String version = pm.getPackageInfo(cordovaActivity.getPackageName(), 0).versionName;
            callbackContext.success(version);
        } catch (Throwable e) {
            callbackContext.success("0");
        }
    }

    /**
     * Answers the application label shown to the user, not the package identifier; any failure is
     * reported as a success carrying "0".
     */
    private void getPackageName(CallbackContext callbackContext) {
        try {
            PackageManager pm = cordovaActivity.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(cordovaActivity.getPackageName(), 0);
            String packageName = pm.getApplicationLabel(ai).toString();
            callbackContext.success(packageName);
        } catch (Throwable e) {
            callbackContext.success("0");
        }
    }

    /**
     * Reads settings.dat line by line and appends a newline after every line, including the last,
     * so a file holding "a=1" comes back as "a=1\n". A missing file or an unmounted volume ends in
     * an error callback; the stream is closed on both the success and failure paths.
     */
    private void loadExternalSettings(CallbackContext callbackContext) {
        FileInputStream fis = null;
        try {
            if (!(isExternalStorageReadable())) {
                callbackContext.error("not readable");
                return;
            }
            File file = getSettingsFile();
            fis = new FileInputStream(file);

            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            callbackContext.success(sb.toString());
        } catch (Throwable t) {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable e) {
                }
            }
            callbackContext.error("cannot read from file");
            return;
        }
        try {
            fis.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Writes the first argument, or an empty string when no argument is given, replacing the
     * file's previous contents; the bytes use the platform default charset, which is also what
     * loadExternalSettings reads with.
     */
    private void saveExternalSettings(JSONArray data, CallbackContext callbackContext) {
        FileOutputStream fos = null;
        try {
            if (!(isExternalStorageWritable())) {
                callbackContext.error("not writeable");
                return;
            }
            File file = getSettingsFile();
            file.setReadable(true);
            file.setWritable(true);

            String str = "";
            if (data.length() > 0) {
                str = data.getString(0);
            }

            fos = new FileOutputStream(file);
            fos.write(str.getBytes());

            callbackContext.success("");
        } catch (Throwable t) {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable e) {
                }
            }
            callbackContext.error("cannot write to file");
            return;
        }
        try {
            fos.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Writing requires a fully mounted volume, while reading below also accepts a read-only mount.
     */
    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Resolves external storage root, then a folder named after the package, then settings.dat. A
     * plain file occupying the folder's name is deleted so mkdirs can create the directory; if the
     * folder still cannot be made, the failure surfaces when the caller opens the stream and lands
     * in its catch.
     */
    private File getSettingsFile() throws Exception {
        File docsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + cordovaActivity.getPackageName());
        if (docsFolder.exists() && !docsFolder.isDirectory()) {
            docsFolder.delete();
        }
        docsFolder.mkdirs();

        return new File(docsFolder.getAbsolutePath(), "settings.dat");
    }

    private void enableOrientationListener(CallbackContext callbackContext) {
        // The empty OK with keepCallback goes out first so the callback stays open; orientation
        // strings then arrive on the same callback.
        PluginResult result = new PluginResult(PluginResult.Status.OK, "");
        result.setKeepCallback(true);  // Keep callback
        callbackContext.sendPluginResult(result);
        // If a callback is already registered, this new one is not stored and only ever receives
        // the empty OK above.
        enableOrientationListenerHelper(callbackContext);
    }

    private void disableOrientationListener(CallbackContext callbackContext) {
        disableOrientationListenerHelper(true);
        callbackContext.success("");
    }

    /**
     * A null argument is the resume path: the listener restarts only if a callback was kept. A new
     * callback is stored only when none is set. On devices that cannot detect orientation any
     * stored callback is dropped and the listener stays off.
     */
    private void enableOrientationListenerHelper(CallbackContext callbackContext) {
        synchronized (SYNC_OBJECT) {
            if (!(orientationEventListener.canDetectOrientation())) {
                // this listener is not supported by this device, so clean up
                orientationCallbackContext = null;
                return;
            }
            boolean enableListener = false;
            if (orientationCallbackContext != null) {
                // the listener is already set up
                enableListener = true;
            }
            if ((orientationCallbackContext == null) && (callbackContext != null)) {
                // set the callback object that will receive the orientation changes
                orientationCallbackContext = callbackContext;
                enableListener = true;
            }
            if (enableListener) {
                // Resetting currentOrientation first makes the next reading count as a change, so
                // the callback gets the current orientation even if it matches the last one sent.
                orientationEventListener.initialize();
                orientationEventListener.enable();
            }
        }
    }

    /**
     * Does nothing when no callback is registered; with removeCallback false the callback survives
     * so onResume can re-enable the listener.
     */
    private void disableOrientationListenerHelper(boolean removeCallback) {
        synchronized (SYNC_OBJECT) {
            if (orientationCallbackContext == null) {
                return;
            }
            // remove the callback object when the activity actually dies
            if (removeCallback) {
                orientationCallbackContext = null;
            }
            orientationEventListener.disable();
        }
    }

    /**
     * Answers 0 when the app is exempt from battery optimizations, 1 when it is subject to them,
     * and -1 below Android 6.0 where the check is not available.
     */
    private void getBatteryOptimization(CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = cordovaActivity.getPackageName();
            PowerManager pm = (PowerManager)cordovaActivity.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                callbackContext.success(0);
            } else {
                callbackContext.success(1);
            }
        } else {
            callbackContext.success(-1);
        }
    }

    /**
     * Opens the system list of battery optimization settings; success is sent right away and says
     * nothing about what the user chooses.
     */
    private void showBatteryOptimizationDialog(CallbackContext callbackContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            cordovaActivity.startActivity(intent);
        }
        callbackContext.success("");
    }

    private void copyToClipboard(JSONArray data, CallbackContext callbackContext) {
        try {
            // A missing first argument copies the literal text "<empty>"; any failure is swallowed
            // and success is still sent below.
            String str = data.optString(0, "<empty>");
            ClipboardManager clipboard = (ClipboardManager) cordovaActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copy", str);
            clipboard.setPrimaryClip(clip);
        } catch (Throwable t) {
        }
        callbackContext.success("");
    }

    /**
     * Stores the callback and web view statically before starting registration, so the device id
     * and every later message reach this callback. data[0] must be an object with a string
     * senderID; anything else throws, clears both fields and sends an error. Success here means
     * only that registration was started on the UI thread.
     */
    private boolean registerForPush(JSONArray data, CallbackContext callbackContext) {
        boolean result;
        try {
            pushCallbackContext = callbackContext;
            cordovaWebView = webView;
            // obj.get returns an Object, so a non-string senderID fails the cast and is handled by
            // the catch below.
            JSONObject obj = data.getJSONObject(0);
            (new RegisterForPushTask()).execute((String)obj.get("senderID"));
            // register success, we can process the remoteNotification set by onReceiveRemoteNotification
            result = true;
        } catch (Throwable t) {
            pushCallbackContext = null;
            cordovaWebView = null;
            result = false;
            callbackContext.error("Exception: " + t.getMessage());
        }
        if (result) {
            // With both fields now set, a notification stored while unregistered is delivered at
            // once and then forgotten.
            if (remoteNotification != null) {
                onReceiveRemoteNotification(remoteNotification);
                remoteNotification = null;
            }
        }
        return result;
    }

    /**
     * Only drops the stored callback and web view; notifications arriving afterwards are kept in
     * remoteNotification until the next registerForPush.
     */
    private void unregisterFromPush(CallbackContext callbackContext) {
        pushCallbackContext = null;
        cordovaWebView = null;
        callbackContext.success();
    }

    private static void sendToPushCallback(JSONObject jsonObj) {
        // send the push callback the device id or the push message
        if (pushCallbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            // keepCallback lets the same callback carry the device id and any number of later
            // messages.
            pluginResult.setKeepCallback(true);
            pushCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Static so it can be called without a plugin instance. Marks the launch as push-driven even
     * when the message is delivered immediately. The payload sent is
     * {"type":"message","value":...} where value is the converted notification as a JSON string,
     * not a nested object.
     */
    public static void onReceiveRemoteNotification(Bundle data) {
        if (data == null) {
            return;
        }
        launchedByRemoteNotification = true;
        // only process the data if we have a callback && the UI is not dead yet
        if ((pushCallbackContext != null) && (cordovaWebView != null)) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "message");
                // handle the notification
                JSONObject jsonNotification = convertNotificationBundleToJson(data);
                obj.put("value", jsonNotification.toString());
                // send the message
                sendToPushCallback(obj);
            } catch (Throwable t) {
            }
        } else {
            // save for later use
            remoteNotification = data;
        }
    }

    /**
     * Flattens a notification bundle into a JSON object. Example: {from:"12", message:"Hi",
     * extra:"{\"a\":1}", background:1} becomes
     * {"event":"message","from":"12","message":"Hi","background":1,"aps":{"message":"Hi","extra":{"a":1}}}.
     * Only String values reach "aps"; non-string values of other keys are left out. Any failure
     * returns null.
     */
    private static JSONObject convertNotificationBundleToJson(Bundle data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject().put("event", "message");
            JSONObject jsondata = new JSONObject();
            Iterator<String> it = data.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Object value = data.get(key);
                // from and collapse_key go only to the top level and never into aps.
                if (key.equals("from") || key.equals("collapse_key")) {
                    jsonObject.put(key, value);
                } else {
                    if (key.equals("background")) {
                        // background is read as an int and coldstart as a boolean, placed only at
                        // the top level.
                        jsonObject.put(key, data.getInt("background"));
                    } else if (key.equals("coldstart")) {
                        jsonObject.put(key, data.getBoolean("coldstart"));
                    } else {
                        // message, msgcnt and soundname are copied to the top level and, when they
                        // are strings, also into aps by the code below.
                        if (key.equals("message") || key.equals("msgcnt") || key.equals("soundname")) {
                            jsonObject.put(key, value);
                        }
                        if (value instanceof String) {
                            String strValue = (String) value;
                            // Strings that look like a JSON object or array are parsed into nested
                            // JSON; if parsing fails the raw string is kept.
                            if (strValue.startsWith("{")) {
                                try {
                                    JSONObject json2 = new JSONObject(strValue);
                                    jsondata.put(key, json2);
                                } catch (Exception e) {
                                    jsondata.put(key, value);
                                }
                            } else if (strValue.startsWith("[")) {
                                try {
                                    JSONArray json2 = new JSONArray(strValue);
                                    jsondata.put(key, json2);
                                } catch (Exception e) {
                                    jsondata.put(key, value);
                                }
                            } else {
                                jsondata.put(key, value);
                            }
                        }
                    }
                }
            }
            jsonObject.put("aps", jsondata);
        } catch (Throwable t) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Only records the notification and the launch flag; nothing is sent to JavaScript here. A
     * null argument leaves the earlier state untouched, and a newer notification replaces the
     * stored one.
     */
    public static void onReceiveLocalNotification(Notification notification) {
        if (notification != null) {
            launchedByLocalNotification = true;
            localNotification = notification;
        }
    }

    public static Notification getLocalNotification() {
        return localNotification;
    }

    /**
     * True when a local notification launched the app and no remote notification has arrived since
     * the flags were last cleared.
     */
    public static boolean isLaunchedOnlyByLocalNotification() {
        return (launchedByLocalNotification && !launchedByRemoteNotification);
    }

    /**
     * Resets only the two flags; the stored local and remote notification objects are kept.
     */
    public static void clearLaunchFlags() {
        launchedByRemoteNotification = false;
        launchedByLocalNotification = false;
    }

    private void getNotificationStatus(CallbackContext callbackContext) {
        // Always answers -1.
        callbackContext.success(-1);
    }

    /**
     * Opens this app's system details page in a new task; NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that screen out of the back stack and the recent apps list. Success is sent as soon as the
     * activity is started.
     */
    private void openAppSettings(CallbackContext callbackContext) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + cordovaActivity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        cordovaActivity.startActivity(i);
        callbackContext.success("");
    }

    /**
     * Static entry points for alarm events; each one forwards only while alarm exists, that is
     * between initialize and onDestroy.
     */
    public static void onTriggerAlarm(Notification notification) {
        if (alarm != null) {
            alarm.onTriggerAlarm(notification);
        }
    }

    /**
     * The notification argument is not read; the active alarm is stopped.
     */
    public static void onStopAlarm(Notification notification) {
        if (alarm != null) {
            alarm.stopAlarm();
        }
    }

    public static void onSnoozeAlarm(Notification notification) {
        if (alarm != null) {
            alarm.snoozeAlarm();
        } else {
            // With no plugin alive the snooze is scheduled directly through LocalNotification
            // instead of through alarm.
            LocalNotification.scheduleSnooze(notification);
        }
    }

    private void stopAlarm(CallbackContext callbackContext) {
        alarm.stopAlarm();
        callbackContext.success("");
    }

    private void snoozeAlarm(CallbackContext callbackContext) {
        alarm.snoozeAlarm();
        callbackContext.success("");
    }

    private void abortActiveAlarm(CallbackContext callbackContext) {
        alarm.abortActiveAlarm();
        callbackContext.success("");
    }

    private void cancelSnooze(CallbackContext callbackContext) {
        alarm.cancelSnooze();
        callbackContext.success("");
    }

    private void playAlarmSound(CallbackContext callbackContext) {
        alarm.playSound();
        callbackContext.success("");
    }

    /**
     * Public so native code can call it; a null callback is allowed and simply gets no reply.
     */
    public void stopAlarmSound(CallbackContext callbackContext) {
        alarm.stopSound();
        if (callbackContext != null) {
            callbackContext.success("");
        }
    }

    /**
     * Only builder is changed; context and options are not read. The pattern {0, 100} means no
     * delay, then a single 100 ms vibration.
     */
    public static void setAlarmOptions(NotificationCompat.Builder builder, Context context, String options) {
        builder.setVibrate(new long[] {0, 100});
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    /**
     * Turns raw sensor angles into the four orientation names and pushes each change to
     * orientationCallbackContext.
     */
    private final class RenleLixOrientationEventListener extends OrientationEventListener {

        private static final String ORIENTATION_PORTRAIT_PRIMARY    = "portrait-primary";
        private static final String ORIENTATION_LANDSCAPE_PRIMARY   = "landscape-primary";
        private static final String ORIENTATION_PORTRAIT_SECONDARY  = "portrait-secondary";
        private static final String ORIENTATION_LANDSCAPE_SECONDARY = "landscape-secondary";

        private String currentOrientation;

        RenleLixOrientationEventListener() {
            // Readings arrive at the normal sensor rate on the activity's context.
            super(cordovaActivity, SensorManager.SENSOR_DELAY_NORMAL);
        }

        void initialize() {
            currentOrientation = "";
        }

        /**
         * Bands: 0 to 29 and 331 to 359 give portrait-primary, 61 to 119 landscape-secondary, 151
         * to 209 portrait-secondary, 241 to 299 landscape-primary. The dead zones 30 to 60, 120 to
         * 150, 210 to 240 and 300 to 330 send nothing. Example: 45 keeps the previous value, 100
         * sends landscape-secondary. A negative angle, reported when the device lies flat, is
         * ignored by the >= 0 check.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            // map the angle to an orientation; the 30 degree bands between the quadrants keep the previous one
            if (orientation < 180) {
                if (orientation < 90) {
                    if (orientation < 30) {
                        if (orientation >= 0) {
                            setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
                        }
                    } else if (orientation > 60) {
                        setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                    }
                } else {
                    if (orientation < 120) {
                        setNewOrientation(ORIENTATION_LANDSCAPE_SECONDARY);
                    } else if (orientation > 150) {
                        setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                    }
                }
            } else {
                if (orientation < 270) {
                    if (orientation < 210) {
                        setNewOrientation(ORIENTATION_PORTRAIT_SECONDARY);
                    } else if (orientation > 240) {
                        setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
                    }
                } else {
                    if (orientation < 300) {
                        setNewOrientation(ORIENTATION_LANDSCAPE_PRIMARY);
                    } else if (orientation > 330) {
                        setNewOrientation(ORIENTATION_PORTRAIT_PRIMARY);
                    }
                }
            }
            
        }

        /**
         * The reference comparison works because only the four constants are ever passed in, and
         * the "" set by initialize never equals any of them.
         */
        private void setNewOrientation(String newOrientation) {
            // check if orientation has changed
            if (currentOrientation == newOrientation) {
                return;
            }
            // store the new orientation
            currentOrientation = newOrientation;
            // check if the callback item still exists (maybe the application was closed while the orientation changed)
            synchronized (SYNC_OBJECT) {
                if (orientationCallbackContext != null) {
                    // pass the new orientation to the callback
                    PluginResult result = new PluginResult(PluginResult.Status.OK, currentOrientation);
                    result.setKeepCallback(true);  // Keep callback
                    orientationCallbackContext.sendPluginResult(result);
                }
            }
        }
    }

    /**
     * gcm.register blocks, so it runs in doInBackground. Success sends
     * {"type":"deviceID","value":id} on the kept callback; failure sends a one-shot "Registration
     * Error" and drops the callback, after which incoming notifications are stored instead of
     * delivered.
     */
    private final class GCMTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... senderID) {
            String regid = null;
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(cordovaActivity.getApplicationContext());
                regid = gcm.register(senderID[0]);

                JSONObject obj = new JSONObject();
                obj.put("type", "deviceID");
                obj.put("value", regid);
                // send the device id
                sendToPushCallback(obj);
            } catch (Throwable t) {
                regid = null;
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Registration Error");
                // unregisterFromPush may have cleared the callback meanwhile
                if (pushCallbackContext != null) {
                    pushCallbackContext.sendPluginResult(pluginResult);
                }
                pushCallbackContext = null;
            }

            // Messages are switched on only for a non-blank registration id.
            if (regid != null && regid.trim().length() > 0) {
                // the GCM service is active, so show the messages
                GCMIntentService.setShowMessages(cordovaActivity, true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(final Void result) {
        }
    }

    /**
     * Starts GCMTask from the UI thread, where AsyncTask instances must be created and executed on
     * older Android versions.
     */
    private final class RegisterForPushTask implements Runnable {
        private String senderId;

        public void run() {
            (new GCMTask()).execute(this.senderId);
        }

        public void execute(String senderId) {
            this.senderId = senderId;
            cordovaActivity.runOnUiThread(this);
        }
    }

    /**
     * Runs on the Cordova thread pool. Dumps the log buffer with logcat -d, skips NuCachedSource2
     * lines and keeps those containing this process id; the match is by substring, so a line is
     * kept whenever the pid digits appear anywhere in it.
     */
    private final class ReadLogsTask implements Runnable {
        CallbackContext callbackContext;

        @Override
        public void run() {
            try {
                int myPid = android.os.Process.myPid();
                String pidStr = Integer.toString(myPid);

                String[] cmdargs = {"logcat", "-d"};
                Process process = Runtime.getRuntime().exec(cmdargs);
                String logLine;

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
                while ((logLine = bufferedReader.readLine()) != null) {
                    // add only the lines coming from the current process and weed out the NuCachedSource2 unnecessary logs
                    if (logLine.contains("NuCachedSource2")) {
                        continue;
                    }
                    if (logLine.contains(pidStr)) {
                        logList.add(logLine);
                    }
                }
                process.destroy();
            } catch (Throwable t) {
            }
            // clear the logs, or we get the same ones the next time
            try {
                // The output is read to the end so the clear command has finished before the
                // process is destroyed.
                String[] cmdargs = {"logcat", "-c"};
                Process process = Runtime.getRuntime().exec(cmdargs);
                String logLine;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 4096);
                while ((logLine = bufferedReader.readLine()) != null) {
                }
                process.destroy();
            } catch (Throwable t) {
            }
            // return the first log from the list
            try {
                // With nothing matched, the caller gets an empty error, the same answer as a call
                // rejected while a read is running.
                if (logList.size() > 0) {
                    callbackContext.success(logList.remove(0));
                } else {
                    callbackContext.error("");
                }
            } catch (Throwable e) {
            }
            // allow the next getNextLog call again
            ignoreGetNextLogCall = false;
        }
    }

    /**
     * Performs an HTTP request for JavaScript on its own thread. Arguments are [headers object or
     * null, method, url, body]; the body is sent only when it is a string. Bad arguments skip the
     * request and produce the failure response built by XhrSendResultTask.
     */
    private final class XhrSendTask implements Runnable {
        private CallbackContext callbackContext;
        /**
         * Held weakly so a pending request does not keep the activity alive; if it is gone when
         * the response is ready, no answer is sent.
         */
        private WeakReference<Activity> activityRef;
        private JSONObject requestHeaders;
        private String httpMethod;
        private String url;
        private Object data;

        public void prepareAndStart(Activity activity, JSONArray sendData, CallbackContext callbackContext) {
            try {
                this.requestHeaders = sendData.optJSONObject(0);
                this.httpMethod = sendData.getString(1);
                this.url = sendData.getString(2);
                this.data = sendData.opt(3);
                this.callbackContext = callbackContext;
                this.activityRef = new WeakReference<Activity>(activity);

                (new Thread(this)).start();
            } catch (Throwable t) {
                (new XhrSendResultTask()).prepareAndStart(activity, callbackContext, null);
            }
        }

        @Override
        public void run() {
            try {
                // Open the connection to the remote server.
                HttpURLConnection conn = (HttpURLConnection) new URL(this.url).openConnection();

                // Connect and read each time out after 60 seconds; a timeout ends in the failure
                // response.
                conn.setReadTimeout(60000);
                conn.setConnectTimeout(60000);
                conn.setRequestMethod(this.httpMethod);
                conn.setUseCaches(false);

                // Cookies from the WebView's store are attached so the native request shares the
                // page's session.
                this.loadCookies(conn);
                this.addRequestHeaders(conn);

                conn.setDoInput(true);
                this.setHttpBody(conn);
                conn.connect();

                // fire the result task
                (new XhrSendResultTask()).prepareAndStart(activityRef.get(), callbackContext, conn);
            } catch (Throwable t) {
                (new XhrSendResultTask()).prepareAndStart(activityRef.get(), callbackContext, null);
            }
        }

        private void loadCookies(HttpURLConnection conn) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(conn.getURL().toString());
                if (cookieStr != null) {
                    conn.setRequestProperty("Cookie", cookieStr);
                }
            } catch (Throwable t) {
            }
        }

        /**
         * Every header in the JSON object is added in turn; a failure while iterating stops the
         * remaining headers but not the request.
         */
        private void addRequestHeaders(HttpURLConnection conn) {
            if (this.requestHeaders == null) {
                return;
            }
            try {
                Iterator<String> iter = this.requestHeaders.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = this.requestHeaders.optString(key);
                    if (value != null) {
                        this.addRequestHeader(conn, key, value);
                    }
                }
            } catch (Throwable t) {
            }
        }

        /**
         * addRequestProperty adds to a field rather than replacing it; a failure on one header is
         * ignored so the others are still added.
         */
        private void addRequestHeader(HttpURLConnection conn, String field, String value) {
            try {
                conn.addRequestProperty(field, value);
            } catch (Throwable t) {
            }
        }

        /**
         * setDoOutput must precede getOutputStream; the body is encoded as UTF-8, and a write
         * failure is ignored so the request still connects.
         */
        private void setHttpBody(HttpURLConnection conn) {
            if (!(this.data instanceof String)) {
                return;
            }
            conn.setDoOutput(true);
            OutputStream os = null;
            try {
                byte[] payload = ((String)this.data).getBytes("UTF-8");
                os = conn.getOutputStream();
                os.write(payload);
                os.flush();
            } catch (Throwable t) {
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Builds an XMLHttpRequest-like event such as
     * {"readyState":4,"status":200,"responseHeaders":{"Content-Type":["text/html"]},"responseText":"..."}
     * and sends it on the UI thread. Without a connection the event carries status 400, empty
     * headers and an empty responseText.
     */
    private final class XhrSendResultTask implements Runnable {
        private CallbackContext callbackContext;
        private JSONObject responseEvent;

        public void prepareAndStart(Activity activity, CallbackContext callbackContext, HttpURLConnection conn) {
            // With no activity there is no UI thread to post to, so the request gets no answer at
            // all.
            if (activity == null) {
                return;
            }
            this.callbackContext = callbackContext;
            try {
                responseEvent = new JSONObject();
                // 400 is kept as the status whenever there is no connection to ask.
                int responseCode = 400;
                Map<String, List<String>> headerFields = null;
                if (conn != null) {
                    responseCode = conn.getResponseCode();
                    headerFields = conn.getHeaderFields();
                    this.saveCookies(conn, headerFields);
                }
                responseEvent.put("readyState", 4);
                responseEvent.put("status", responseCode);
                responseEvent.put("responseHeaders", this.getResponseHeaders(conn, headerFields));

                responseEvent.put("responseText", this.getResponseText(conn));
                conn.disconnect();
            } catch (Throwable t) {
            }
            activity.runOnUiThread(this);
        }

        /**
         * Looks up Set-Cookie by that exact key and stores each value in the WebView's cookie
         * store against the connection's URL, so the page and later requests see them.
         */
        private void saveCookies(HttpURLConnection conn, Map<String,List<String>> headerFields) {
            if (conn == null) {
                return;
            }
            // save the cookies in the cookie manager
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                List<String> cookieList = headerFields.get("Set-Cookie");
                if (cookieList != null) {
                    for (String cookieTemp : cookieList) {
                        cookieManager.setCookie(conn.getURL().toString(), cookieTemp);
                    }
                }
            } catch (Throwable t) {
            }
        }

        /**
         * Each header name maps to a JSON array of its values; the null key, which
         * HttpURLConnection uses for the status line, is skipped.
         */
        private JSONObject getResponseHeaders(HttpURLConnection conn, Map<String,List<String>> headerFields) {
            JSONObject responseHeaders = new JSONObject();
            if (conn == null) {
                return responseHeaders;
            }
            try {
                for (String key : headerFields.keySet()) {
                    if (key == null) {
                        continue;
                    }
                    List<String> values = headerFields.get(key);
                    if (values == null) {
                        continue;
                    }
                    responseHeaders.put(key, new JSONArray(values));
                }
            } catch (Throwable t) {
            }
            return responseHeaders;
        }

        /**
         * A status of 400 or more reads the error stream; lines are joined with no separator, so a
         * body "a\nb" comes back as "ab". Any read failure yields an empty string.
         */
        private String getResponseText(HttpURLConnection conn) {
            if (conn == null) {
                return "";
            }
            String result = "";
            InputStream is = null;
            try {
                // an error status has its body in the error stream
                is = (conn.getResponseCode() >= 400) ? conn.getErrorStream() : conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 4096);
                StringBuilder sb = new StringBuilder();

                String inputStr;
                while ((inputStr = reader.readLine()) != null) {
                    sb.append(inputStr);
                }
                result = sb.toString();
            } catch (Throwable t) {
                result = "";
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Throwable t) {
                }
            }
            return result;
        }

        /**
         * Sent without keepCallback, so each request gets exactly one answer and the callback then
         * closes.
         */
        @Override
        public void run() {
            if (callbackContext != null) {
                PluginResult result = new PluginResult(PluginResult.Status.OK, responseEvent);
                callbackContext.sendPluginResult(result);
            }
        }
    }
}
