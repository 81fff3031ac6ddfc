/*
 * Stand-in for ExoPlayer 1's demo event logger: logs a session's player states and errors.
 */
package com.google.android.exoplayer.demo;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer.demo.player.DemoPlayer;

public class EventLogger implements DemoPlayer.Listener, DemoPlayer.InfoListener,
        DemoPlayer.InternalErrorListener {

    private static final String TAG = "EventLogger";

    private long sessionStartTimeMs;

    public void startSession() {
        sessionStartTimeMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "start [0]");
    }

    public void endSession() {
        Log.d(TAG, "end [" + getSessionTime() + "]");
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int state) {
        // Prints the state number and milliseconds; ExoPlayer's demo logger prints the state name
        // and seconds.
        Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", " + state + "]");
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
    }

    /**
     * Empty here; the demo logger logs the size.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }

    @Override
    public void onLoadStarted(String uri) {
        Log.d(TAG, "loadStart [" + getSessionTime() + ", " + uri + "]");
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        Log.e(TAG, "internalError [" + getSessionTime() + ", rendererInitError]", e);
    }

    private long getSessionTime() {
        return SystemClock.elapsedRealtime() - sessionStartTimeMs;
    }
}
