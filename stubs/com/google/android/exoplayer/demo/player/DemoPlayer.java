/*
 * Stand-in for ExoPlayer 1's demo player: the members AudioPlayer calls, with playback handed to
 * android.media.MediaPlayer. MediaPlayer's preparing, buffering, completion and errors are
 * reported to the listeners as ExoPlayer states.
 */
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DemoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onError(Exception e);
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public interface InternalErrorListener {
        void onRendererInitializationError(Exception e);
    }

    public interface InfoListener {
        void onLoadStarted(String uri);
    }

    public interface CaptionListener {
        void onCues(List<Cue> cues);
    }

    public interface Id3MetadataListener {
        void onId3Metadata(List<Id3Frame> id3Frames);
    }

    private final RendererBuilder rendererBuilder;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Stored but never called here, as MediaPlayer gives no cues or ID3 frames; ExoPlayer's demo
     * player passes its text and metadata renderers' output to these listeners.
     */
    private CaptionListener captionListener;
    private Id3MetadataListener id3MetadataListener;
    private InfoListener infoListener;
    private InternalErrorListener internalErrorListener;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private boolean backgrounded;
    private long position;
    private int playbackState = ExoPlayer.STATE_IDLE;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setCaptionListener(CaptionListener listener) {
        captionListener = listener;
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        id3MetadataListener = listener;
    }

    public void setInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        internalErrorListener = listener;
    }

    public void prepare() {
        reportState(ExoPlayer.STATE_PREPARING);
        rendererBuilder.buildRenderers(this);
    }

    /** Called by a renderer builder with the stream that MediaPlayer can play. */
    void onRenderers(Context context, Uri uri) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setDataSource(context, uri);
            if (infoListener != null) {
                // Reported once, with the stream's address; ExoPlayer's demo player reports each
                // chunk load with its source, size and format.
                infoListener.onLoadStarted(uri.toString());
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onRenderersError(e);
        }
    }

    /** Called by a renderer builder that can't build renderers for its stream. */
    void onRenderersError(Exception e) {
        if (internalErrorListener != null) {
            internalErrorListener.onRendererInitializationError(e);
        }
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        reportState(ExoPlayer.STATE_IDLE);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        reportState(playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setBackgrounded(boolean backgrounded) {
        // Only records the flag; ExoPlayer's demo player also turns the video track off while
        // backgrounded and restores it afterwards.
        this.backgrounded = backgrounded;
    }

    public boolean getBackgrounded() {
        return backgrounded;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : position;
    }

    /** Releases the MediaPlayer; no state is reported after this. */
    public void release() {
        rendererBuilder.cancel();
        listeners.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        playbackState = ExoPlayer.STATE_IDLE;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (position > 0) {
            mp.seekTo((int) position);
        }
        if (playWhenReady) {
            mp.start();
        }
        reportState(ExoPlayer.STATE_READY);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            reportState(ExoPlayer.STATE_BUFFERING);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            reportState(ExoPlayer.STATE_READY);
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        reportState(ExoPlayer.STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        Exception e = new Exception("MediaPlayer error " + what + " (" + extra + ")");
        for (Listener listener : listeners) {
            listener.onError(e);
        }
        reportState(ExoPlayer.STATE_IDLE);
        return true;
    }

    /**
     * Tells every listener on each call, even when neither the state nor playWhenReady changed;
     * ExoPlayer's demo player reports only changes.
     */
    private void reportState(int state) {
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, state);
        }
    }
}
