/*
 * Stand-in for ExoPlayer 1's demo SmoothStreaming DRM callback; the SmoothStreaming stand-in
 * plays nothing.
 */
package com.google.android.exoplayer.demo;

public class SmoothStreamingTestMediaDrmCallback {
}
