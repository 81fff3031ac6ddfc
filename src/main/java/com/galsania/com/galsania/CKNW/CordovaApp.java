/*
 * Routes every key event to the Cordova plugin manager first and falls back to the normal activity
 * dispatch unless that returns Boolean.TRUE.
 */
package com.galsania.com.galsania.CKNW;

import android.view.KeyEvent;

public class CordovaApp extends MainActivity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (appView != null && appView.getPluginManager().postMessage("dispatchKeyEvent", event) == Boolean.TRUE) ? true : super.dispatchKeyEvent(event);
    }

}
