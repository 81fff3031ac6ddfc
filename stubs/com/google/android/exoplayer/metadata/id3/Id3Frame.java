/*
 * Stand-in for ExoPlayer 1's ID3 frame; the MediaPlayer behind the demo player reports none.
 */
package com.google.android.exoplayer.metadata.id3;

public final class Id3Frame {
}
