/*
 * Stand-in for Android's music-player sample helper: registers the media button receiver with
 * AudioManager.
 */
package com.example.android.musicplayer;

import android.content.ComponentName;
import android.media.AudioManager;

@SuppressWarnings("deprecation")
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }

    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.unregisterMediaButtonEventReceiver(receiver);
    }
}
