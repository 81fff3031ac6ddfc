/*
 * Stand-in for ExoPlayer 1's demo Widevine DRM callback: only the content it is made for, since
 * the DASH stand-in plays nothing.
 */
package com.google.android.exoplayer.demo;

public class WidevineTestMediaDrmCallback {

    /**
     * Both arguments are ignored here; the demo callback builds its license request from them.
     */
    public WidevineTestMediaDrmCallback(String contentId, String provider) {
    }
}
