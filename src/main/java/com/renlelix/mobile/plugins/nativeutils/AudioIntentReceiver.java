/*
 * Turns notification play/pause and stop intents, and media-button key presses, into one ORDER
 * broadcast carrying an order name. It is sent through LocalBroadcastManager, so it stays inside
 * the app's process.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

/**
 * Receives the playback notification's play/pause and stop intents and the media button events,
 * and hands them to {@link AudioPlayerService} as local ORDER broadcasts.
 */
public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String order = null;
        if (MediaConstants.ACTION_PLAY_PAUSE.equals(action)) {
            order = MediaConstants.ORDER_TOGGLE_PLAYBACK;
        }
        else if (MediaConstants.ACTION_STOP.equals(action)) {
            order = MediaConstants.ORDER_STOP;
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // A media-button intent without a key event sends nothing.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // only the press counts, not the release
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Other key codes leave order null, so no broadcast is sent.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        order = MediaConstants.ORDER_TOGGLE_PLAYBACK;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        order = MediaConstants.ORDER_PLAY;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        order = MediaConstants.ORDER_PAUSE;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        order = MediaConstants.ORDER_STOP;
                        break;
                }
            }
        }
        if (order != null) {
            Intent orderIntent = new Intent(MediaConstants.ACTION_ORDER);
            orderIntent.putExtra(MediaConstants.ACTION_ORDER_KEY, order);
            // getInstance keeps one process-wide manager, so it is given the application context
            // rather than the receiver's short-lived one.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(orderIntent);
        }
    }
}
