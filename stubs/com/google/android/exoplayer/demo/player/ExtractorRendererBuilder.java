/*
 * Stand-in for ExoPlayer 1's demo extractor renderer builder: a plain stream, played by the
 * demo player's MediaPlayer.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final Uri uri;

    /**
     * userAgent is ignored, unlike in ExoPlayer.
     */
    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        player.onRenderers(context, uri);
    }

    @Override
    public void cancel() {
    }
}
