/*
 * Stand-in for Android's music-player sample helper: what is told about audio focus changes.
 */
package com.example.android.musicplayer;

public interface MusicFocusable {

    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck);
}
