/*
 * Stand-in for ExoPlayer 1's caption cue; audio streams carry none.
 */
package com.google.android.exoplayer.text;

public final class Cue {
}
