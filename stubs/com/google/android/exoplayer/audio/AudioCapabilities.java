/*
 * Stand-in for ExoPlayer 1's audio capabilities: the encodings and channel count that an HDMI
 * audio plug event announces.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities {

    public final int[] supportedEncodings;
    public final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings;
        this.maxChannelCount = maxChannelCount;
    }
}
