/*
 * Opens a URL in a full-screen dialog that holds its own WebView with JavaScript on, and reports
 * an exit event to the page when the dialog closes. execute handles "open" and "close". Open keeps
 * its callback alive, so closeDialog can later send the exit event on it. The dialog reads
 * hardwareBack, canGoBack, goBack and isMenuMode back from this plugin. The dialog and WebView are
 * built and torn down on the UI thread, while the callback and option flags are set on the calling
 * thread.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app browser plugin: opens a page in a {@link RenleLixInAppBrowserDialog}.
 */
public class RenleLixInAppBrowser extends CordovaPlugin {

    private static final String HARDWARE_BACK_BUTTON = "hardwareback";
    private static final String MENU = "menu";

    private RenleLixInAppBrowserDialog dialog;
    private WebView inAppWebView;
    private CallbackContext callbackContext;
    private boolean hadwareBackButton = true;
    private boolean menuMode = false;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("open")) {
            this.callbackContext = callbackContext;
            final String url = args.getString(0);
            // the target (args[1]) is always this dialog
            HashMap<String, Boolean> features = parseFeature(args.optString(2));
            // optString gives an empty string when the third argument is missing, so the map is
            // empty and the defaults apply: hardware back on, menu off. "hardwareback=no,menu=yes"
            // gives back off and menu on.
            Boolean hardwareBack = features.get(HARDWARE_BACK_BUTTON);
            hadwareBackButton = (hardwareBack == null) || hardwareBack.booleanValue();
            Boolean menu = features.get(MENU);
            menuMode = (menu != null) && menu.booleanValue();

            // The WebView and dialog must be created on the UI thread, so this runs later while
            // execute returns at once.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new RenleLixInAppBrowserDialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
                    dialog.setInAppBroswer(RenleLixInAppBrowser.this);
                    inAppWebView = new WebView(cordova.getActivity());
                    inAppWebView.setWebViewClient(new WebViewClient());
                    inAppWebView.getSettings().setJavaScriptEnabled(true);
                    inAppWebView.loadUrl(url);
                    dialog.setContentView(inAppWebView);
                    dialog.show();
                }
            });
            // NO_RESULT with keep-callback leaves the page's callback open, so the exit event from
            // closeDialog can still reach it.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        }
        else if (action.equals("close")) {
            closeDialog();
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Parses "key=yes|no,..." options; other values are left out.
     */
    private HashMap<String, Boolean> parseFeature(String optString) {
        // Tokens without exactly one '=' are skipped, so "a=b=c" and "menu" are ignored. A
        // repeated key keeps its last value.
        HashMap<String, Boolean> map = new HashMap<String, Boolean>();
        StringTokenizer features = new StringTokenizer(optString, ",");
        while (features.hasMoreElements()) {
            StringTokenizer option = new StringTokenizer(features.nextToken(), "=");
            if (option.countTokens() == 2) {
                String key = option.nextToken().trim();
                String value = option.nextToken().trim();
                if (value.equals("yes") || value.equals("no")) {
                    map.put(key, value.equals("yes"));
                }
            }
        }
        return map;
    }

    public boolean hardwareBack() {
        return hadwareBackButton;
    }

    public boolean canGoBack() {
        // inAppWebView is null before open and after close, which reads as having no history.
        return inAppWebView != null && inAppWebView.canGoBack();
    }

    public void goBack() {
        inAppWebView.goBack();
    }

    public boolean isMenuMode() {
        return menuMode;
    }

    public void closeDialog() {
        // Dismissal is queued on the UI thread, so the exit event below is sent before the dialog
        // is actually gone.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    inAppWebView = null;
                }
            }
        });
        if (callbackContext != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", "exit");
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
            } catch (JSONException e) {
                // Silent error
            }
            // Clearing the callback limits the exit event to one per open; a later close sends
            // nothing more.
            callbackContext = null;
        }
    }
}
