/*
 * Stand-in for ExoPlayer 1's demo DASH renderer builder: MediaPlayer plays no DASH, so building
 * its renderers fails with an error the player reports.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;

import com.google.android.exoplayer.demo.WidevineTestMediaDrmCallback;

public class DashRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String url;

    public DashRendererBuilder(Context context, String userAgent, String url,
            WidevineTestMediaDrmCallback drmCallback) {
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderersError(new UnsupportedOperationException("DASH is not supported: " + url));
    }

    @Override
    public void cancel() {
    }
}
