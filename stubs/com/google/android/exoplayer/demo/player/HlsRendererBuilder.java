/*
 * Stand-in for ExoPlayer 1's demo HLS renderer builder: MediaPlayer plays HLS itself.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderers(context, Uri.parse(url));
    }

    @Override
    public void cancel() {
    }
}
