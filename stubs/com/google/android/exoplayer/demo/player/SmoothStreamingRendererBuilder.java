/*
 * Stand-in for ExoPlayer 1's demo SmoothStreaming renderer builder: MediaPlayer plays no
 * SmoothStreaming, so building its renderers fails with an error the player reports.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;

import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;

public class SmoothStreamingRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String url;

    /**
     * context, userAgent and drmCallback are ignored here.
     */
    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
            SmoothStreamingTestMediaDrmCallback drmCallback) {
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderersError(new UnsupportedOperationException("SmoothStreaming is not supported: " + url));
    }

    @Override
    public void cancel() {
    }
}
