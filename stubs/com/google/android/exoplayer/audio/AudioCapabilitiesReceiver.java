/*
 * Stand-in for ExoPlayer 1's audio capabilities receiver: listens for HDMI audio plug events and
 * tells its listener about the new output's capabilities.
 */
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInitialStickyBroadcast()) {
                return;
            }
            int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            int channels = intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0);
            // Called on every later broadcast; ExoPlayer 1's receiver calls it only when
            // capabilities change.
            listener.onAudioCapabilitiesChanged(new AudioCapabilities(encodings, channels));
        }
    };

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns nothing; ExoPlayer 1's register returns the current capabilities.
     */
    public void register() {
        context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
