/*
 * Runs background audio playback and mirrors it in a notification and the system remote control,
 * all driven by messages. Clients bind and get the Messenger from onBind, then send a register
 * request whose replyTo becomes the channel for events sent back. Every request is handled by
 * MessageHandler on the thread that created the service, and local broadcast orders are fed into
 * the same messenger as remote messages. Play, pause and stop updates share SYNC_LOCK with
 * track-info changes and with ArtworkDownloadTask threads, which store fetched artwork on the
 * service and then ask the handler to redraw. Integer counters compare the current track info with
 * what was last shown, so unchanged info is not pushed again.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;

import com.example.android.musicplayer.AudioFocusHelper;
import com.example.android.musicplayer.MediaButtonHelper;
import com.example.android.musicplayer.MusicFocusable;
import com.example.android.musicplayer.RemoteControlClientCompat;
import com.example.android.musicplayer.RemoteControlHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Android service that plays audio in the background.
 * Clients talk to it through a {@link Messenger}.
 */
public class AudioPlayerService extends Service implements MusicFocusable {

    /**
     * Simple enumeration of possible states of play
     */
    private static enum State {
        /** The player is stopped and ready to play */
        Stopped,
        /** The player is playing */
        Playing,
        /** The player is paused */
        Paused
    };

    // Lock guarding notification, remote control and track information updates
    private static final Object SYNC_LOCK = new Object();

    // indicates the state our service:
    private State state;

    // is the media button receiver registered?
    private boolean registeredMediaButton;
    
    // do we have a RemoteClient?
    private boolean registeredRemoteClient;

    // Our music player
    private AudioPlayer player;

    // Handles requests from client application
    private Messenger serverMessenger;
    /**
     * Reply channel taken from the register request's replyTo; null until a client registers and
     * again after endService, and while null every client event is dropped.
     */
    private Messenger clientMessenger;
    /**
     * Value of trackInfoId at the last play-state update; updateStopState resets it to 0, so the
     * next play counts as new info.
     */
    private int playInfoId;
    /**
     * Counts title and artist changes, starting at 1 in onCreate so it always differs from the
     * other two counters at first.
     */
    private int trackInfoId;
    /**
     * Value of trackInfoId at the last track-info push; reset to 0 by updateStopState, so the next
     * track update is pushed even if nothing changed.
     */
    private int updateInfoId;

    // Audio focus helper
    private AudioFocusHelper audioFocusHelper;

    // Audio manager helper
    private AudioManager audioManager;

    // Audio player notification
    private AudioPlayerNotification audioPlayerNotification;

    // Component receiving media button events
    private ComponentName mediaButtonReceiverComponent;
    
    // Component for managing playback remote controls
    private RemoteControlClientCompat remoteControlClientCompat;

    // Are using remote controls?
    private boolean useRemoteControls;

    // Are we on paused activity?
    private boolean pausedActivity;

    // Resume in background when paused activity?
    private boolean resumeInBackground;

    // Handler to force messages to be run in service main thread
    private Handler serviceHandler;
    
    // Orders receiver
    private BroadcastReceiver orderReceiver;

    // Track information
    private String trackTitle;
    private String trackArtist;
    /**
     * Artwork URL to download; ArtworkDownloadTask only stores its result while this still equals
     * the URL it fetched.
     */
    private String trackArtwork;

    // Track artwork information
    private byte[] artworkImageData;
    /**
     * Power-of-two decode factors set by ArtworkDownloadTask: this one for the remote-control
     * bitmap (512 dp target), the next for the notification icon (64 dp target); both are 1 until
     * artwork loads.
     */
    private int artworkImageSampleSize;
    private int artworkIconSampleSize;
    
    // Default track title
    private String defaultTrackTitle;
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the binder of serverMessenger, so every request they send lands in
        // MessageHandler.
        return serverMessenger.getBinder();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Don't ask the OS to recreate this service if it's killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A null root intent or action throws inside the try and is ignored, so nothing is sent
        // then.
        try {
            String intentAction = rootIntent.getAction();
            // Only a main-launch intent tells the client that the app ended.
            if (intentAction.equals(Intent.ACTION_MAIN)) {
                // Application ended, tell client
                sendClientRequest(MediaConstants.MESSAGE_END_SERVICE_RESULT);
            }
        }
        catch (Throwable t) {
            // Silent error
        }
    }

    /**
     * Stores replyTo as the event channel and clears pausedActivity, because a newly registered
     * activity is running, then confirms registration to that client.
     */
    private void registerClient(Message msg) {

        // Save the client messenger
        clientMessenger = msg.replyTo;

        // Plugin paused activity?
        pausedActivity = false;

        // Activity will prepare... acknowledge
        sendClientRequest(MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT);
    }

    /**
     * Moves to playing. It takes audio focus and creates the notification, media-button
     * registration and remote-control client only when each is missing, then pushes either the
     * full track info or just the playing flag.
     */
    private void updatePlayState() {
        if (state == State.Playing) {
            // Repeated play updates return here, so focus and registrations are requested once per
            // play until a pause or stop.
            return; // Already playing
        }

        state = State.Playing;

        synchronized (SYNC_LOCK) {
            try {
                if (audioFocusHelper != null) {
                    audioFocusHelper.requestFocus();
                }
            } catch (Throwable t) {
                // Silent
            }
            
            try {
                // Created lazily on the first play after a stop, because updateStopState cancels
                // the notification and clears this field.
                if (audioPlayerNotification == null) {
                    audioPlayerNotification = new AudioPlayerNotification(MediaConstants.NOTIFICATION_MODE_PLAYBACK);
                }
            } catch (Throwable t) {
                // Silent
            }

            try {
                // The flag keeps the receiver from being registered twice; updateStopState clears
                // it after unregistering.
                if (!registeredMediaButton) {
                    MediaButtonHelper.registerMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
                    registeredMediaButton = true;
                }

                if (remoteControlClientCompat == null) {
                    // The remote control sends its button presses as ACTION_MEDIA_BUTTON
                    // broadcasts aimed at the media button receiver component.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    intent.setComponent(mediaButtonReceiverComponent);
                    // Request code 0 and no flags; the client is made once per play session and
                    // replaced only after a stop.
                    remoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, /*requestCode*/0, intent, /*flags*/0));
                    RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControlClientCompat);

                    registeredRemoteClient = true;
                }
            } catch (Throwable t) {
                // Silent
            }

            // Example: after a stop playInfoId is 0 while trackInfoId is at least 1, so the first
            // play always takes the full path. A title change while paused bumps trackInfoId and
            // has the same effect.
            if (playInfoId != trackInfoId) {
                // Track information changed while paused
                updatePlayStateAndTrackInfo();
            }
            else {
                // Otherwise, only update play state

                if (audioPlayerNotification != null) {
                    try {
                        audioPlayerNotification.setPlaying(true);
                        audioPlayerNotification.update();
                    } catch (Throwable t) {
                        // Silent
                    }
                }

                // The remote control is told it is playing and accepts both play and pause keys.
                if (remoteControlClientCompat != null) {
                    try {
                        remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                        remoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
                    } catch (Throwable t) {
                        // Silent
                    }
                }
            }
            // Marks the current track info as shown, so later plays with unchanged info only flip
            // the play state.
            playInfoId = trackInfoId;
        }
    }

    /**
     * Runs inside updatePlayState's SYNC_LOCK block. It sets every notification field, decodes the
     * stored artwork for the remote control and replaces its metadata, then starts a fresh
     * download for trackArtwork.
     */
    private void updatePlayStateAndTrackInfo() {
        trackTitle = convertNullStringToEmptyString(trackTitle);
        trackArtist = convertNullStringToEmptyString(trackArtist);

        if (audioPlayerNotification != null) {
            try {
                audioPlayerNotification.setContext(AudioPlayerService.this);
                audioPlayerNotification.setService(AudioPlayerService.this);
                audioPlayerNotification.setTrackTitle(getNonEmptyTrackTitle(trackTitle));
                audioPlayerNotification.setTrackArtist(trackArtist);
                audioPlayerNotification.setTrackArtwork(artworkImageData, artworkIconSampleSize);
                audioPlayerNotification.setPlaying(true);
                audioPlayerNotification.update();
            } catch (Throwable t) {
                // Silent
            }
        }

        if (remoteControlClientCompat != null) {
            Bitmap trackIcon = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = artworkImageSampleSize;
                // With no artwork loaded the array is null, so this throws and the remote control
                // gets a null bitmap until a download finishes.
                trackIcon = BitmapFactory.decodeByteArray(artworkImageData, 0, artworkImageData.length, options);
            } catch (Throwable t) {
                // Silent error
                trackIcon = null;
            }

            try {
                // Update playback state
                remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                remoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

                // Apply new metadata
                remoteControlClientCompat.editMetadata(/*startFresh*/true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(trackTitle))
                        .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackArtist)
                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                        .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, /*unknown duration*/0)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, trackIcon)
                        .apply();
            } catch (Throwable t) {
                // Silent
            }
        }

        // Load artwork image to set notification and remote control image
        Thread artworkDownloader = new Thread(new ArtworkDownloadTask(trackArtwork, AudioPlayerService.this));
        // The download runs on its own thread and its result comes back through
        // MESSAGE_UPDATE_ARTWORK_REQUEST; until then the bytes used above may still be those of an
        // earlier URL.
        artworkDownloader.start();
    }

    /**
     * Keeps focus, the notification and all registrations in place so play can resume; only the
     * playing flag and the remote-control state change.
     */
    private void updatePauseState() {
        state = State.Paused;
        synchronized (SYNC_LOCK) {
            if (audioPlayerNotification != null) {
                try {
                    // With remote controls disabled, the notification keeps its playing flag and
                    // is only redrawn.
                    if (useRemoteControls) {
                        // Remote controls enabled?
                        audioPlayerNotification.setPlaying(false);
                    }
                    audioPlayerNotification.update();
                } catch (Throwable t) {
                    // Silent
                }
            }

            // Transport flags are left as set by the last play.
            if (remoteControlClientCompat != null) {
                try {
                    remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                } catch (Throwable t) {
                    // Silent
                }
            }
        }
    }
    
    /**
     * Configures service as stopped mode.
     */
    private void updateStopState() {
        // Undoes what updatePlayState set up: it drops focus, the notification, the remote-control
        // client and media-button registration, then zeroes the shown-info counters.
        state = State.Stopped;
        synchronized (SYNC_LOCK) {
            if (audioFocusHelper != null) {
                try {
                    audioFocusHelper.abandonFocus();
                } catch (Throwable t) {
                    // Silent
                }
            }

            // Remove the notification
            cancelNotification();

            // The client is first shown as stopped, then unregistered if it was registered.
            if (remoteControlClientCompat != null) {
                try {
                    remoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                } catch (Throwable t) {
                    // Silent
                }

                if (registeredRemoteClient) {
                    try {
                        RemoteControlHelper.unregisterRemoteControlClient(audioManager, remoteControlClientCompat);
                    } catch (Throwable t) {
                        // Silent
                    }
                    // After this the next play makes and registers a new client.
                    registeredRemoteClient = false;
                    // The next play makes and registers a new one
                    remoteControlClientCompat = null;
                }
            }

            // Unregistered only if registered, which keeps repeated stops from unregistering
            // twice.
            if (registeredMediaButton) {
                try {
                    MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(audioManager, mediaButtonReceiverComponent);
                } catch (Throwable t) {
                    // Silent
                }

                registeredMediaButton = false;
            }

            // Zero is below trackInfoId's starting value of 1, so the next play and the next track
            // update both push full info.
            playInfoId = 0;
            updateInfoId = 0;
        }
    }

    private void updateStreamUrl(Message msg) {
        synchronized (SYNC_LOCK) {
            try {
                // A missing key yields null, which is handed to the player unchanged.
                player.setStreamUrl(msg.getData().getString(MediaConstants.KEY_STREAM_URL, /*defValue*/null));
            } catch (Throwable t) {
                // Silent
            }
        }
    }

    /**
     * Stores title and artist from the message and bumps trackInfoId when either differs. If the
     * result has not been shown yet, it pushes the text with blank artwork and starts a download
     * for the artwork URL.
     */
    private void updateTrackInfo(Message msg) {
        synchronized (SYNC_LOCK) {
            try {
                Bundle params = msg.getData();

                String newTrackTitle = params.getString(MediaConstants.KEY_TRACK_TITLE, /*defValue*/"");
                String newTrackArtist = params.getString(MediaConstants.KEY_TRACK_ARTIST, /*defValue*/"");
                // Unlike title and artist, a missing artwork URL stays null.
                String newTrackArtwork = params.getString(MediaConstants.KEY_TRACK_ARTWORK, /*defValue*/null);

                // Both old and new values are made non-null so the equals checks below cannot fail
                // on null.
                newTrackTitle = convertNullStringToEmptyString(newTrackTitle);
                newTrackArtist = convertNullStringToEmptyString(newTrackArtist);

                trackTitle = convertNullStringToEmptyString(trackTitle);
                trackArtist = convertNullStringToEmptyString(trackArtist);

                // Only a title or artist change counts: a new artwork URL with the same title and
                // artist is not stored, and repeating the same info leaves trackInfoId unchanged.
                if (!trackTitle.equals(newTrackTitle) || !trackArtist.equals(newTrackArtist)) {
                    trackTitle = newTrackTitle;
                    trackArtist = newTrackArtist;
                    trackArtwork = newTrackArtwork;
                    ++trackInfoId;
                }
            } catch (Throwable t) {
                // Silent
            }

            // Example: onCreate sets trackInfoId to 1 and updateInfoId to 0, so even the first
            // unchanged info is pushed once; after that, identical messages skip this block.
            if (updateInfoId != trackInfoId) {
                if (audioPlayerNotification != null) {
                    try {
                        audioPlayerNotification.setTrackTitle(getNonEmptyTrackTitle(trackTitle));
                        audioPlayerNotification.setTrackArtist(trackArtist);
                        // Clears the previous track's artwork until the download for the new one
                        // arrives.
                        audioPlayerNotification.setTrackArtwork(null, 1);
                        audioPlayerNotification.update();
                    } catch (Throwable t) {
                        // Silent
                    }
                }

                // Metadata is rebuilt from scratch with a null bitmap for the same reason.
                if (remoteControlClientCompat != null) {
                    try {
                        // Apply new metadata
                        remoteControlClientCompat.editMetadata(/*startFresh*/true)
                                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(trackTitle))
                                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackArtist)
                                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, /*unknown duration*/0)
                                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, null)
                                .apply();
                    } catch (Throwable t) {
                        // Silent
                    }
                }

                // Load artwork image to set notification and remote control image
                Thread artworkDownloader = new Thread(new ArtworkDownloadTask(trackArtwork, AudioPlayerService.this));
                artworkDownloader.start();
            }

            updateInfoId = trackInfoId;
        }
    }

    /**
     * Handles ArtworkDownloadTask's request and pushes the downloaded bytes to both the
     * notification and the remote control.
     */
    private void updateArtwork() {
        // Reads the bytes and sample sizes that ArtworkDownloadTask wrote together under this
        // lock, so the data and its sizes come from one download.
        synchronized (SYNC_LOCK) {
            // Always update artwork
            if (audioPlayerNotification != null) {
                try {
                    audioPlayerNotification.setTrackArtwork(artworkImageData, artworkIconSampleSize);
                    audioPlayerNotification.update();
                } catch (Throwable t) {
                    // Silent
                }
            }

            if (remoteControlClientCompat != null) {
                Bitmap artworkBitmap;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = artworkImageSampleSize;
                    // Null data from a failed download throws here and clears the remote-control
                    // artwork.
                    artworkBitmap = BitmapFactory.decodeByteArray(artworkImageData, 0, artworkImageData.length, options);
                }
                catch (Throwable t) {
                    // Silent
                    artworkBitmap = null;
                }

                try {
                    // Apply new metadata
                    remoteControlClientCompat.editMetadata(/*startFresh*/true)
                            .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getNonEmptyTrackTitle(trackTitle))
                            .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, trackArtist)
                            .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, "")
                            .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, /*unknown duration*/0)
                            .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artworkBitmap)
                            .apply();
                } catch (Throwable t) {
                    // Silent
                }
            }
        }
    }

    /**
     * Cancels the notification and drops it, so the next play builds a new one.
     */
    private void cancelNotification() {
        synchronized (SYNC_LOCK) {
            if (audioPlayerNotification != null) {
                try {
                    audioPlayerNotification.cancel();
                } catch (Throwable t) {
                    // Silent
                }
                // Cleared even if cancel failed, so a broken notification is not reused.
                audioPlayerNotification = null;
            }
        }
    }

    @Override
    public void onGainedAudioFocus() {
        // Focus changes go straight to the player.
        player.onFocusGained();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // canDuck is not passed on, so every loss is handled the same way.
        player.onFocusLost();
    }

    /**
     * Stops and unregisters everything, drops both messengers and destroys the player. Once
     * serverMessenger is null, sendServiceRequest's send throws inside its try, so later requests
     * such as artwork results are dropped.
     */
    private void endService() {        
        updateStopState();
        
        serverMessenger = null;
        clientMessenger = null;
        player.destroy();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Both handlers are made with no looper given, so they run on the thread calling onCreate;
        // that is where every request and posted runnable is handled.
        serverMessenger = new Messenger(new MessageHandler());
        clientMessenger = null;
        
        // Create service message handler
        serviceHandler = new Handler();
        
        // Activate remote controls by default
        useRemoteControls = true;

        // Resume in background when pauses the activity by default
        resumeInBackground = true;

        // Plugin doesn't paused activity by default
        pausedActivity = false;

        // Create player
        player = new AudioPlayer(AudioPlayerService.this);
        
        // Default track title is application name
        try {
            // The application label is used when a track has no title; a failure leaves it null
            // for the check below.
            defaultTrackTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // An empty label also takes the fallback, so getNonEmptyTrackTitle never returns empty
        // once onCreate has run.
        if (defaultTrackTitle == null || defaultTrackTitle.length() <= 0) {
            // Fallback title
            defaultTrackTitle = "Audio App";
        }
        
        // Track info empty by default
        trackTitle = "";
        trackArtist = "";
        trackArtwork = null;
        // trackInfoId starts above the other two counters, so the first play and the first track
        // update are seen as new.
        trackInfoId = 1;
        playInfoId = 0;
        updateInfoId = 0;

        // Track artwork empty by default
        artworkImageSampleSize = 1;
        artworkIconSampleSize = 1;

        // Always "free" at first
        state = State.Stopped;

        // Nothing is registered until the first play.
        registeredMediaButton = false;
        registeredRemoteClient = false;

        // Register orders receiver
        orderReceiver = new OrderReceiver();
        // Orders arrive as local broadcasts matching ACTION_ORDER; the receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                orderReceiver,
                new IntentFilter(MediaConstants.ACTION_ORDER));

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create the Audio Focus Helper, if the Android version we are running on supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Without a focus helper, updatePlayState and updateStopState skip the focus calls.
            audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            audioFocusHelper = null;
        }

        // Register component receiving media button events
        mediaButtonReceiverComponent = new ComponentName(this, AudioIntentReceiver.class);
    }

    @Override
    public void onDestroy() {
        // endService runs first, so the player and registrations are released before the receiver
        // is removed.
        endService();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(orderReceiver);

        super.onDestroy();
    }

    /**
     * Loops a request back through the service's own messenger, so callers on other threads, such
     * as ArtworkDownloadTask, have it handled on the handler thread.
     */
    public void sendServiceRequest(int what) {
        try {
            serverMessenger.send(Message.obtain(null, what));
        }
        catch (Throwable t) {
            // Silent error
        }
    }

    /**
     * Events are dropped silently while no client is registered or when the send fails.
     */
    public void sendClientRequest(int what) {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, what));
            } catch (Throwable t) {
                // Silent error
            }
        }
    }

    public void postToHandler(Runnable runnable) {
        // Runs the runnable on the thread that created the service.
        serviceHandler.post(runnable);
    }

    public void onAudioStoppedForPlayer() {
        // Audio stopped event
        sendClientRequest(MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER);
    }
    
    /**
     * Called when the player changes its own loading/playing/stopped state.
     * 
     * @param newState          The new player state.
     */
    public void onAudioStateChange(int newState) {
        if (clientMessenger != null) {
            try {
                // The new state travels in arg1.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE, newState, 0));
            } catch (Throwable t) {
                // Silent error
            }
        }
    }
    
    /**
     * Called when audio finished with an error.
     * 
     * @param playError         The error code.
     */
    public void onAudioError(int playError) {
        if (clientMessenger != null) {
            try {
                // The error code travels in arg1.
                clientMessenger.send(Message.obtain(null, MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR, playError, 0));
            } catch (Throwable t) {
                // Silent error
            }
        }
    }

    public boolean isPausedActivity() {
        return pausedActivity;
    }

    public boolean isEnableResumeInBackground() {
        return resumeInBackground;
    }

    public void requestUpdateNowPlaying() {
        // Update now playing event
        sendClientRequest(MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING);
    }

    private static String convertNullStringToEmptyString(String str) {
        return (str == null ? "" : str);
    }

    private String getNonEmptyTrackTitle(String trackTitle) {
        // A null or empty title falls back to the application label.
        return (trackTitle == null || trackTitle.length() <= 0 ? defaultTrackTitle : trackTitle);
    }

    /**
     * Turns local broadcast orders into the service's remote control messages. Unknown actions
     * are still recorded for duplicate filtering.
     */
    private final class OrderReceiver extends BroadcastReceiver {
        
        /**
         * Last accepted action and the time it was accepted, used to drop quick repeats.
         */
        private String lastOrderReceived;
        private long lastActionTime;
        
        public OrderReceiver() {
            lastOrderReceived = "";
            lastActionTime = System.currentTimeMillis();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                long actionTime = System.currentTimeMillis();
                // A missing extra gives null, which throws on equals and is swallowed, so such
                // broadcasts do nothing.
                String action = intent.getStringExtra(MediaConstants.ACTION_ORDER_KEY);
                // Example: the same order at 0 ms and 500 ms runs once. A dropped repeat does not
                // move lastActionTime, so another repeat at 800 ms runs again. A different order
                // always passes.
                if (action.equals(lastOrderReceived) && actionTime - lastActionTime <= 750) {
                    // Ignore repeated action if too soon
                    return;
                }
                lastActionTime = actionTime;
                lastOrderReceived = action;
                // Orders become remote messages, which MessageHandler acts on only while
                // useRemoteControls is true; unmatched actions fall through and do nothing.
                switch (action) {
                    case MediaConstants.ORDER_TOGGLE_PLAYBACK:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE);
                        break;
                    case MediaConstants.ORDER_PLAY:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY);
                        break;
                    case MediaConstants.ORDER_PAUSE:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE);
                        break;
                    case MediaConstants.ORDER_STOP:
                        sendServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_STOP);
                        break;
                }
            }
            catch (Throwable t) {
                // Silent error
            }
        }                    
    }
    
    /**
     * Dispatches every client and internal request on the service thread. State-update messages
     * only change the notification and remote control, while stream messages drive the player.
     */
    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST: // Register client
                    registerClient(msg);
                    break;
                case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST: // Update track info
                    updateTrackInfo(msg);
                    break;
                case MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST: // Update artwork
                    updateArtwork();
                    break;
                case MediaConstants.MESSAGE_END_SERVICE_REQUEST: // End service
                    endService();
                    break;
                case MediaConstants.MESSAGE_SERVICE_UPDATE_PLAY_STATE: // Play state: playing
                    updatePlayState();
                    break;
                case MediaConstants.MESSAGE_SERVICE_UPDATE_PAUSE_STATE: // Play state: paused
                    updatePauseState();
                    break;
                case MediaConstants.MESSAGE_SERVICE_UPDATE_STOP_STATE: // Play state: stopped
                    updateStopState();
                    break;
                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED: // Activity resumed
                    pausedActivity = false;
                    break;
                case MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED: // Activity paused
                    pausedActivity = true;
                    break;
                case MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND:
                    // Activity pauses will not stop player
                    resumeInBackground = true;
                    break;
                case MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND:
                    // Activity pauses will stop player
                    resumeInBackground = false;
                    break;
                case MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL: // Update stream URL
                    updateStreamUrl(msg);
                    break;
                case MediaConstants.MESSAGE_SERVICE_PLAY_STREAM: // Play
                    player.play();
                    break;
                case MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM: // Pause
                    player.pause();
                    break;
                case MediaConstants.MESSAGE_SERVICE_STOP_STREAM: // Stop
                    player.stop();
                    break;
                case MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM: // Destroy
                    player.destroy();
                    break;
                case MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE: // Toggle playback
                    // Toggle asks the player whether it is playing rather than reading the
                    // service's own state.
                    if (useRemoteControls) {
                        // Remote controls enabled?
                        if (player.isPlaying()) {
                            player.pause();
                        }
                        else {
                            player.play();
                        }
                    }
                    break;
                case MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY: // Play playback
                    if (useRemoteControls) {
                        // Remote controls enabled?
                        player.play();
                    }
                    break;
                case MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE: // Pause playback
                    if (useRemoteControls) {
                        // Remote controls enabled?
                        player.pause();
                    }
                    break;
                case MediaConstants.MESSAGE_SERVICE_REMOTE_STOP: // Stop playback
                    if (useRemoteControls) {
                        // Remote controls enabled?
                        player.forceStop();
                        // A remote stop tears down notification, focus and registrations at once
                        // instead of waiting for a stop-state update.
                        updateStopState();
                    }
                    break;
                case MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS: // Enable remote controls
                    useRemoteControls = true;
                    break;
                case MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS: // Disable remote controls
                    useRemoteControls = false;
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Downloads artwork on its own thread, picks decode sample sizes and hands the result back to
     * the service.
     */
    private static final class ArtworkDownloadTask implements Runnable {

        String imageUrl;
        /**
         * Held weakly so the running download does not keep the service reachable; if the service
         * has been collected, the result is discarded.
         */
        WeakReference<AudioPlayerService> audioPlayerServiceRef;

        ArtworkDownloadTask(String imageUrl, AudioPlayerService audioPlayerService) {
            this.imageUrl = imageUrl;
            this.audioPlayerServiceRef = new WeakReference<AudioPlayerService>(audioPlayerService);
        }

        @Override
        public void run()
        {
            byte[] imageData;
            InputStream is = null;
            ByteArrayOutputStream baos = null;
            // A null URL or any network or read failure leaves imageData null, which later clears
            // the artwork.
            try {
                // Read all data
                is = new URL(imageUrl).openStream();
                baos = new ByteArrayOutputStream();
                // Reads in 4 KB chunks until the end of the stream.
                byte[] bufferData = new byte[4096];
                int i;
                while ( (i = is.read(bufferData, 0, bufferData.length)) != -1)  {
                    baos.write(bufferData, 0, i);
                }
                baos.flush();
                imageData = baos.toByteArray();
            }
            catch (Throwable t) {
                // Silent error
                imageData = null;
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t) {
                        // Silent error
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (Throwable t) {
                        // Silent error
                    }
                }
            }

            // Calculate the proper sample size to achieve similar dimensions size
            int imageSampleSize = 1;
            int iconSampleSize = 1;
            if (imageData != null) {
                // Targets are in dp and converted to pixels with the display density; if resources
                // can't be read, the same numbers are used as raw pixels.
                int idealImageSize = 512;
                int idealIconSize = 64;
                try {
                    Resources r = audioPlayerServiceRef.get().getResources();
                    idealImageSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, idealImageSize, r.getDisplayMetrics());
                    idealIconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, idealIconSize, r.getDisplayMetrics());
                }
                catch (Throwable t) {
                    // Silent error
                    idealImageSize = 512;
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A bounds-only decode reads width and height without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                    // Uses the shorter side. Example at density 1, 2000x1500: half is 750. For 512
                    // the loop stops at 2 (375); for 64 it stops at 16 (46). The bitmaps decode to
                    // about 1000x750 and 125x93, keeping the shorter side above each target.
                    int largeBitmapSize = Math.min(options.outWidth, options.outHeight);
                    if (largeBitmapSize > idealImageSize) {
                        int halfSize = largeBitmapSize / 2;
                        int inSampleSize = 1;

                        while ((halfSize / inSampleSize) > idealImageSize) {
                            inSampleSize *= 2;
                        }
                        imageSampleSize = inSampleSize;
                    }
                    if (largeBitmapSize > idealIconSize) {
                        int halfSize = largeBitmapSize / 2;
                        int inSampleSize = 1;

                        while ((halfSize / inSampleSize) > idealIconSize) {
                            inSampleSize *= 2;
                        }
                        iconSampleSize = inSampleSize;
                    }
                } catch (Throwable t) {
                    // Silent error
                    imageSampleSize = 1;
                    // If the bounds can't be read, both bitmaps decode at full size.
                    iconSampleSize = 1;
                }
            }

            // Activate result
            AudioPlayerService audioPlayerService = audioPlayerServiceRef.get();
            if (audioPlayerService != null) {
                // Written together under SYNC_LOCK, and only for the current track's artwork, so
                // an older download that finishes last is dropped. The redraw itself runs later
                // on the service thread via the artwork request.
                synchronized (SYNC_LOCK) {
                    // A null URL matches a null trackArtwork, so that case stores null data and
                    // clears the artwork.
                    if (!TextUtils.equals(imageUrl, audioPlayerService.trackArtwork)) {
                        return;
                    }
                    audioPlayerService.artworkImageData = imageData;
                    audioPlayerService.artworkImageSampleSize = imageSampleSize;
                    audioPlayerService.artworkIconSampleSize = iconSampleSize;
                }
                // Update artwork request
                audioPlayerService.sendServiceRequest(MediaConstants.MESSAGE_UPDATE_ARTWORK_REQUEST);
            }
        }
    }
}
