/*
 * Stand-in for ExoPlayer 1's demo HLS renderer builder: MediaPlayer plays HLS itself.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder extends ExtractorRendererBuilder {

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        super(context, userAgent, Uri.parse(url));
    }
}
