/*
 * Drives audio playback of one stream URL with the ExoPlayer demo player and reports each state
 * change to an AudioPlayerService. Public calls and player callbacks each create a one-shot
 * ExoplayerTask, which either runs on its own thread (preparing, timed waits) or goes through
 * playerService.postToHandler, and most steps start the next task. The int state, the three
 * request/disconnect/buffering flags and focusState are shared by all these threads. A network
 * drop, an idle or ended player, or more than 5 s of buffering releases the player and starts a
 * reconnect loop that plays again once the network is back. The loop ends on a requested stop or
 * after the 5-minute wait.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.demo.EventLogger;
import com.google.android.exoplayer.demo.SmoothStreamingTestMediaDrmCallback;
import com.google.android.exoplayer.demo.WidevineTestMediaDrmCallback;
import com.google.android.exoplayer.demo.player.DashRendererBuilder;
import com.google.android.exoplayer.demo.player.DemoPlayer;
import com.google.android.exoplayer.demo.player.ExtractorRendererBuilder;
import com.google.android.exoplayer.demo.player.HlsRendererBuilder;
import com.google.android.exoplayer.demo.player.SmoothStreamingRendererBuilder;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Player callbacks and the private exoplayer* methods are serialized on this object:
 * onStateChanged locks it, and every exoplayer* method is synchronized.
 */
public final class AudioPlayer implements SurfaceHolder.Callback, DemoPlayer.Listener, DemoPlayer.CaptionListener, DemoPlayer.Id3MetadataListener, AudioCapabilitiesReceiver.Listener {

    /**
     * Initial after play() and destroy, Lost when focus goes away while playing, Gained only
     * between a focus return and the play() it triggers, which resets it to Initial.
     */
    static private enum FocusState {
        Initial, Gained, Lost
    }

    private AudioPlayerService playerService;
    /**
     * Written only through onAudioStateChange, which reports each real change to the service; it
     * is also the gate that start() checks before accepting a request.
     */
    private int state;

    /**
     * Set by pause, stop and the 5-minute abort, and cleared only after a successful play or
     * reconnect. While set, disconnect and buffering checks do nothing and a pending reconnect
     * gives up.
     */
    private boolean requestStopExoplayer;
    /**
     * Marks that a reconnect is already under way, so repeated IDLE or ENDED callbacks for the
     * same drop start only one reconnect loop.
     */
    private boolean exoplayerDisconnected;
    /**
     * True only while the player wants to play but reports ExoPlayer buffering; bufferingCheck
     * treats it still being true after 5 s as a lost stream.
     */
    private boolean exoplayerBuffering;
    private String streamUrl;
    private ConnectivityManager connectivityManager;
    private NetworkInfo networkInfo;

    /**
     * Filled by exoplayerUri before every play or reconnect and read by getRendererBuilder when a
     * new player is built.
     */
    private Uri contentUri;
    private int contentType;
    private String contentId;
    private String provider;

    private DemoPlayer player;
    /**
     * Set when a new player is built or after onError, so the next preparePlayer call runs
     * player.prepare() again.
     */
    private boolean playerNeedsPrepare;
    /**
     * Seek target for the next player preparePlayer builds: saved on release, reset to 0 by
     * exoplayerInitialize and exoplayerStop.
     */
    private long playerPosition;
    private EventLogger eventLogger;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private FocusState focusState;

    /**
     * A new instance is made for every step and never reused, because start() stores the type that
     * run() later reads.
     */
    private final class ExoplayerTask implements Runnable {

        static final int TYPE_PREPARE = 1;
        static final int TYPE_PLAY = 2;
        static final int TYPE_PAUSE = 3;
        static final int TYPE_STOP = 4;
        static final int TYPE_FORCE_STOP = 5;
        static final int TYPE_PAUSE_DELAY = 6;
        static final int TYPE_STOP_DELAY = 7;
        static final int TYPE_DISCONNECTED = 8;
        static final int TYPE_RECONNECT = 9;
        static final int TYPE_UPDATE_PLAY_STATE = 10;
        static final int TYPE_UPDATE_PAUSE_STATE = 11;
        static final int TYPE_UPDATE_STOP_STATE = 12;
        static final int TYPE_UPDATE_RECONNECT_STATE = 13;
        static final int TYPE_DESTROY = 14;
        static final int TYPE_BUFFERING = 15;
        static final int TYPE_BUFFERING_DELAY = 16;
        static final int TYPE_BUFFERING_CHECK = 17;

        private int type;

        /**
         * Checks the current state on the calling thread and, for prepare, pause and stop, reports
         * buffering at once, so the outcome of a repeated request is fixed before any work is
         * scheduled.
         */
        public void start(int type) {
            this.type = type;
            switch (type) {
            case TYPE_PREPARE:
                // Buffering and playing are the states that isPlaying() reports as playing; a
                // second play request while in either one is dropped, so only one prepare thread
                // starts.
                // Buffering is set before the thread starts so a request arriving during startup
                // is also dropped.
                if (state != MediaConstants.MEDIA_STATE_BUFFERING && state != MediaConstants.MEDIA_STATE_PLAYING) {
                    onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                    new Thread(this).start();
                }
                break;

            case TYPE_PLAY:
            case TYPE_DISCONNECTED:
            case TYPE_UPDATE_PAUSE_STATE:
            case TYPE_UPDATE_STOP_STATE:
            case TYPE_UPDATE_RECONNECT_STATE:
            case TYPE_DESTROY:
            case TYPE_BUFFERING:
            case TYPE_BUFFERING_CHECK:
                playerService.postToHandler(this);
                break;

            // A pause while buffering is dropped too; when onFocusLost caused it, updatePlayState
            // carries the pause out once the player is ready.
            case TYPE_PAUSE:
                if (state != MediaConstants.MEDIA_STATE_BUFFERING && state != MediaConstants.MEDIA_STATE_PAUSED) {
                    onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                    requestStopExoplayer = true;
                    playerService.postToHandler(this);
                }
                break;
            case TYPE_STOP:
                if (state != MediaConstants.MEDIA_STATE_BUFFERING && state != MediaConstants.MEDIA_STATE_STOPPED) {
                    onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                    requestStopExoplayer = true;
                    playerService.postToHandler(this);
                }
                break;
            // Unlike TYPE_STOP, this always stops, even when already buffering or stopped.
            case TYPE_FORCE_STOP:
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                requestStopExoplayer = true;
                playerService.postToHandler(this);
                break;
            // These steps sleep, so each gets a new thread instead of holding up the posted queue;
            // any follow-up step they start is posted again.
            case TYPE_PAUSE_DELAY:
            case TYPE_STOP_DELAY:
            case TYPE_RECONNECT:
            case TYPE_BUFFERING_DELAY:
                new Thread(this).start();
                break;
            case TYPE_UPDATE_PLAY_STATE:
                // A READY callback only moves the state to playing while a transition is in
                // progress, so a late READY after pause or stop has begun does not bring back the
                // playing state.
                if (state == MediaConstants.MEDIA_STATE_BUFFERING) {
                    playerService.postToHandler(this);
                }
                break;
            }
        }

        @Override
        public void run() {
            switch (type) {
            case TYPE_PREPARE:
                prepare();
                break;
            case TYPE_PLAY:
                play();
                break;
            case TYPE_PAUSE:
                pause();
                break;
            case TYPE_STOP:
            case TYPE_FORCE_STOP:
                stop();
                break;
            case TYPE_PAUSE_DELAY:
                pauseDelay();
                break;
            case TYPE_STOP_DELAY:
                stopDelay();
                break;
            case TYPE_DISCONNECTED:
                disconnected();
                break;
            case TYPE_RECONNECT:
                reconnect();
                break;
            case TYPE_UPDATE_PLAY_STATE:
                updatePlayState();
                break;
            case TYPE_UPDATE_PAUSE_STATE:
                updatePauseState();
                break;
            case TYPE_UPDATE_STOP_STATE:
                updateStopState();
                break;
            case TYPE_UPDATE_RECONNECT_STATE:
                updateReconnectState();
                break;
            case TYPE_DESTROY:
                destroy();
                break;
            case TYPE_BUFFERING:
                buffering();
                break;
            case TYPE_BUFFERING_DELAY:
                bufferingDelay();
                break;
            case TYPE_BUFFERING_CHECK:
                bufferingCheck();
                break;
            }
        }

        /**
         * Runs on its own thread. On failure the state must leave buffering, because start() drops
         * play requests while buffering and no later play could begin.
         */
        private void prepare() {
            try {
                exoplayerInitialize();
                new ExoplayerTask().start(TYPE_PLAY);
            } catch (Throwable e) {
                onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
            }
        }

        private void play() {
            // With no active network, the network error is reported and the player goes straight
            // to stopped without contacting the stream.
            if (!isConnected()) {
                playerService.onAudioError(MediaConstants.MEDIA_ERROR_NETWORK_CONNECTION_FAILED);
                onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
            } else {
                try {
                    exoplayerUri();
                    exoplayerPlay();
                    // The flags are cleared only after play succeeds, so a new drop or buffering
                    // stall can start its own reconnect.
                    requestStopExoplayer = false;
                    exoplayerDisconnected = false;
                    exoplayerBuffering = false;
                } catch (Throwable e) {
                    // No stream URL, or no player: stopped, so a later play can start again.
                    onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
                }
            }
        }

        private void pause() {
            try {
                // The player is released at once; the change to paused is reported 500 ms
                // later by the delay task.
                exoplayerStop();
                new ExoplayerTask().start(TYPE_PAUSE_DELAY);
            } catch (Throwable e) {
            }
        }

        /**
         * Same steps as pause, but it ends in the stopped state, and updateStopState also tells
         * the service that playback stopped.
         */
        private void stop() {
            try {
                exoplayerStop();
                new ExoplayerTask().start(TYPE_STOP_DELAY);
            } catch (Throwable e) {
            }
        }

        /**
         * An interrupted sleep is ignored and the paused update is still posted.
         */
        private void pauseDelay() {
            try {
                Thread.sleep(500);
            } catch (Throwable e) {
            }
            new ExoplayerTask().start(TYPE_UPDATE_PAUSE_STATE);
        }

        private void stopDelay() {
            try {
                Thread.sleep(500);
            } catch (Throwable e) {
            }
            new ExoplayerTask().start(TYPE_UPDATE_STOP_STATE);
        }

        /**
         * Example: the stream ends, ENDED arrives, this marks disconnected, releases the player
         * and starts a reconnect; a second IDLE arriving meanwhile finds the flag set and is
         * ignored, as is any drop after the user asked to stop.
         */
        private void disconnected() {
            if (!exoplayerDisconnected && !requestStopExoplayer) {
                exoplayerDisconnected = true;
                exoplayerBuffering = false;
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                try {
                    exoplayerStop();
                } catch (Throwable e) {
                }
                new ExoplayerTask().start(TYPE_RECONNECT);
            }
        }

        /**
         * Runs on its own thread. The deadline is computed per call, so each reconnect round gets
         * its own 300000 ms limit. With background resume on, each round is a plain 5000 ms wait
         * with no limit.
         */
        private void reconnect() {
            if (!playerService.isEnableResumeInBackground()) {
                long now = System.currentTimeMillis();
                long abort = now + 300000; // 5분후 플레이어 정지
                // With background resume off, the wait lasts at least one second and as long as
                // the activity is paused, checking once per second, and ends early when a stop is
                // requested. After 300000 ms (5 minutes) it gives up and moves to stopped
                // without reconnecting.
                do {
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                    }
                    now = System.currentTimeMillis();
                } while (playerService.isPausedActivity() && now < abort && !requestStopExoplayer);
                // If the activity resumes or a stop is requested before the deadline, the code
                // still falls through and posts the reconnect update, which plays again when the
                // network is up, unless a stop was requested.
                if (now >= abort) {
                    requestStopExoplayer = true;
                    exoplayerDisconnected = false;
                    exoplayerBuffering = false;
                    onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
                    return;
                }
            } else {
                try {
                    Thread.sleep(5000);
                } catch (Throwable e) {
                }
            }

            new ExoplayerTask().start(TYPE_UPDATE_RECONNECT_STATE);
        }

        /**
         * Reached only when the player reports READY with playWhenReady while the state is
         * buffering.
         */
        private void updatePlayState() {
            // Focus was lost while loading, when the pause was dropped: pause now that it is ready.
            if (focusState == FocusState.Lost) {
                requestStopExoplayer = true;
                pause();
                return;
            }
            playerService.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE);
            playerService.requestUpdateNowPlaying();
            onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING);
        }

        private void updatePauseState() {
            playerService.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE);
            onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED);
        }

        /**
         * The stopped state is reported before onAudioStoppedForPlayer is called, so the service
         * sees the final state.
         */
        private void updateStopState() {
            playerService.sendServiceRequest(MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE);
            playerService.requestUpdateNowPlaying();
            onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
            playerService.onAudioStoppedForPlayer();
        }

        /**
         * With no network it starts another round of reconnect, so retries continue until the
         * network returns, a stop is requested, or the 5-minute wait in reconnect runs out.
         */
        private void updateReconnectState() {
            // A stop requested during the wait ends the reconnect.
            if (requestStopExoplayer) {
                return;
            }
            if (!isConnected()) {
                new ExoplayerTask().start(TYPE_RECONNECT);
            } else {
                try {
                    exoplayerUri();
                    exoplayerPlay();
                    requestStopExoplayer = false;
                    exoplayerDisconnected = false;
                    exoplayerBuffering = false;
                } catch (Throwable e) {
                    onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED);
                }
            }
        }

        /**
         * Also unregisters the audio capabilities receiver, so the next prepare registers a new
         * one.
         */
        private void destroy() {
            try {
                exoplayerDestroy();
            } catch (Throwable e) {
            }
            // The same state that the constructor starts with.
            onAudioStateChange(MediaConstants.MEDIA_STATE_NONE);
            focusState = FocusState.Initial;
        }

        /**
         * Entered when onStateChanged sees the player buffering with playWhenReady.
         */
        private void buffering() {
            onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
            new ExoplayerTask().start(TYPE_BUFFERING_DELAY);
        }

        private void bufferingDelay() {
            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
            }
            new ExoplayerTask().start(TYPE_BUFFERING_CHECK);
        }

        /**
         * Example: buffering starts at t=0 and, 5 s later, READY has not arrived, so the flag is
         * still true and the drop is handled like a disconnect. If READY came first,
         * onStateChanged has cleared the flag and nothing happens.
         */
        private void bufferingCheck() {
            if (exoplayerBuffering && !requestStopExoplayer) {
                exoplayerDisconnected = true;
                exoplayerBuffering = false;
                onAudioStateChange(MediaConstants.MEDIA_STATE_BUFFERING);
                try {
                    exoplayerStop();
                } catch (Throwable e) {
                }
                new ExoplayerTask().start(TYPE_RECONNECT);
            }
        }
    }

    /**
     * The service is required and supplies the connectivity manager through getSystemService; the
     * player starts in the none state with every flag cleared.
     */
    public AudioPlayer(AudioPlayerService service) {
        if (service == null)
            throw new RuntimeException();

        playerService = service;
        state = MediaConstants.MEDIA_STATE_NONE;
        requestStopExoplayer = false;
        exoplayerDisconnected = false;
        exoplayerBuffering = false;
        streamUrl = null;
        connectivityManager = (ConnectivityManager) playerService.getSystemService(Context.CONNECTIVITY_SERVICE);
        focusState = FocusState.Initial;
    }

    /**
     * Read by exoplayerUri at each play and reconnect, so a new URL takes effect on the next one
     * of those, not on the player already playing.
     */
    public void setStreamUrl(String url) {
        streamUrl = url;
    }

    /**
     * Runs asynchronously: start() reports buffering at once, and the player is built on a
     * background thread.
     */
    public void play() {
        // A play request, the user's or the focus return's, ends a pause for lost focus.
        focusState = FocusState.Initial;
        new ExoplayerTask().start(ExoplayerTask.TYPE_PREPARE);
    }

    /**
     * Both return at once; the final paused or stopped state arrives about 500 ms later.
     */
    public void pause() {
        new ExoplayerTask().start(ExoplayerTask.TYPE_PAUSE);
    }

    public void stop() {
        new ExoplayerTask().start(ExoplayerTask.TYPE_STOP);
    }

    /**
     * Used when the player must end even if a pause or stop is already in progress.
     */
    public void forceStop() {
        new ExoplayerTask().start(ExoplayerTask.TYPE_FORCE_STOP);
    }

    public void destroy() {
        new ExoplayerTask().start(ExoplayerTask.TYPE_DESTROY);
    }

    public boolean isPlaying() {
        // loading and playing both count as playing
        switch (state) {
        case MediaConstants.MEDIA_STATE_BUFFERING:
        case MediaConstants.MEDIA_STATE_PLAYING:
            return true;
        default:
            return false;
        }
    }

    /**
     * Acts only after onFocusLost paused playback. If playback is still running or loading,
     * focusState is left as Gained and no new play starts.
     */
    public void onFocusGained() {
        if (focusState == FocusState.Lost) {
            focusState = FocusState.Gained;
            if (!isPlaying()) {
                play();
            }
        }
    }

    /**
     * Marks focus as Lost before pausing, so a pause dropped while loading is redone by
     * updatePlayState when the player becomes ready.
     */
    public void onFocusLost() {
        if (isPlaying()) {
            focusState = FocusState.Lost;
            pause();
        }
    }

    /**
     * Refreshes networkInfo on every call; no active network counts as not connected.
     */
    private boolean isConnected() {
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Repeated reports of the same state are suppressed, so the service is notified only on a real
     * change.
     */
    private void onAudioStateChange(int newState) {
        if (newState != state) {
            state = newState;
            playerService.onAudioStateChange(state);
        }
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        if (player != null) {
            boolean backgrounded = player.getBackgrounded();
            boolean playWhenReady = player.getPlayWhenReady();
            releasePlayer();
            preparePlayer(playWhenReady);
            player.setBackgrounded(backgrounded);
        }
    }

    // DemoPlayer.Listener

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        synchronized (this) {
            Log.e("EXOPLAYER", "state: " + playbackState + " playWhenReady: " + playWhenReady);
            exoplayerBuffering = (playWhenReady && playbackState == ExoPlayer.STATE_BUFFERING);
            if (exoplayerBuffering) {
                new ExoplayerTask().start(ExoplayerTask.TYPE_BUFFERING);
            } else {
                switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    new ExoplayerTask().start(ExoplayerTask.TYPE_DISCONNECTED);
                    break;
                case ExoPlayer.STATE_READY:
                    if (playWhenReady) {
                        new ExoplayerTask().start(ExoplayerTask.TYPE_UPDATE_PLAY_STATE);
                    }
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    break;
                case ExoPlayer.STATE_ENDED:
                    new ExoplayerTask().start(ExoplayerTask.TYPE_DISCONNECTED);
                    break;
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {
        playerNeedsPrepare = true;
        Log.e("EXOPLAYER", String.valueOf(e.getMessage()));
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
    }

    /**
     * Created once per class load, with cookies accepted only from the original server.
     */
    private static final CookieManager defaultCookieManager;

    static {
        defaultCookieManager = new CookieManager();
        defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * exoplayerUri is the only code that sets contentType and always uses TYPE_OTHER, so playback
     * builds an ExtractorRendererBuilder from contentUri; any other value throws.
     */
    private DemoPlayer.RendererBuilder getRendererBuilder() {
        String userAgent = Util.getUserAgent(playerService, "ExoPlayerDemo");
        switch (contentType) {
        case Util.TYPE_DASH:
            return new DashRendererBuilder(playerService, userAgent, contentUri.toString(),
                    new WidevineTestMediaDrmCallback(contentId, provider));
        case Util.TYPE_SS:
            return new SmoothStreamingRendererBuilder(playerService, userAgent,
                    contentUri.toString(), new SmoothStreamingTestMediaDrmCallback());
        case Util.TYPE_HLS:
            return new HlsRendererBuilder(playerService, userAgent, contentUri.toString());
        case Util.TYPE_OTHER:
            return new ExtractorRendererBuilder(playerService, userAgent, contentUri);
        default:
            throw new IllegalStateException("Unsupported type: " + contentType);
        }
    }

    /**
     * Builds and wires a player only when none exists, then prepares it when needed. playWhenReady
     * is applied on every call, including to a player that already exists.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new DemoPlayer(getRendererBuilder());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            player.seekTo(playerPosition);
            playerNeedsPrepare = true;
            eventLogger = new EventLogger();
            eventLogger.startSession();
            player.addListener(eventLogger);
            player.setInfoListener(eventLogger);
            player.setInternalErrorListener(eventLogger);
            player.setBackgrounded(false);
        }
        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Saves the position before release so a rebuild can resume there; exoplayerStop then resets
     * it to 0.
     */
    private void releasePlayer() {
        if (player != null) {
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
            eventLogger.endSession();
            eventLogger = null;
        }
    }

    // DemoPlayer.CaptionListener
    @Override
    public void onCues(List<Cue> cues) {
    }

    // DemoPlayer.Id3MetadataListener
    @Override
    public void onId3Metadata(List<Id3Frame> id3Frames) {
    }

    // SurfaceHolder.Callback
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * A non-empty extension such as "m3u8" becomes ".m3u8"; otherwise the URI's last path segment
     * is given to Util.inferContentType.
     */
    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension : uri
                .getLastPathSegment();
        return Util.inferContentType(lastPathSegment);
    }

    /**
     * Registered on the first prepare after a destroy and unregistered only in exoplayerDestroy.
     */
    private synchronized void exoplayerInitialize() {
        if (audioCapabilitiesReceiver == null) {
            audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(playerService, this);
            audioCapabilitiesReceiver.register();
        }

        // A newly prepared stream starts from position 0.
        playerPosition = 0;
    }

    /**
     * Rebuilds the content fields from streamUrl on every play and reconnect; a bad URL throws
     * here and the caller reports stopped.
     */
    private synchronized void exoplayerUri() {
        contentUri = Uri.parse(streamUrl);
        contentType = Util.TYPE_OTHER;
        contentId = "";
        provider = "";
    }

    /**
     * Always starts from a fresh player that plays as soon as it is ready, so a reconnect never
     * reuses a failed one.
     */
    private synchronized void exoplayerPlay() {
        if (player != null) {
            releasePlayer();
        }
        preparePlayer(true);
    }

    /**
     * Releases the player but keeps the saved position, unlike exoplayerStop.
     */
    private synchronized void exoplayerPause() {
        releasePlayer();
    }

    private synchronized void exoplayerStop() {
        releasePlayer();
        playerPosition = 0;
    }

    /**
     * Unregisters the receiver before releasing the player; the next exoplayerInitialize registers
     * a new one.
     */
    private synchronized void exoplayerDestroy() {
        if (audioCapabilitiesReceiver != null) {
            audioCapabilitiesReceiver.unregister();
            audioCapabilitiesReceiver = null;
        }

        releasePlayer();
    }
}
