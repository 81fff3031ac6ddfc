/*
 * Stand-in for ExoPlayer 1 (not served in this form): the playback states that the demo player
 * reports to its listeners. Playback itself is handed to android.media.MediaPlayer by DemoPlayer.
 */
package com.google.android.exoplayer;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private ExoPlayer() {
    }
}
