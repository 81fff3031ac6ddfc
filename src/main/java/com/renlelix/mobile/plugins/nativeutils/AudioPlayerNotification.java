package com.renlelix.mobile.plugins.nativeutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
public class AudioPlayerNotification {

    // the following are application-specific resources; cache their int ids for better performance
    private boolean areResourceIdentifiersSet;
    private int drawableIconPlaybackResId;
    private int drawableArtworkResId;
    private int layoutMxAudioNotificationResId;
    private int idNotificationArtworkResId;
    private int idNotificationButtonPlayResId;
    private int idNotificationTextTitleResId;
    private int idNotificationTextArtistResId;

    // the application icon
    private Bitmap appIconBitmap;

    private Context context = null;
    private Service service = null;

    // we have a (single) local instance of the notification, so we just replace the updated fields
    // between notify and cancel (the local instance will be nullified after cancel)
    private NotificationCompat.Builder notificationBuilder = null;
    private RemoteViews notificationView = null;

    private String trackTitle;
    private String trackArtist;

    // we have two instances of byte[] containing the track artwork
    // we cache the artwork bytes and compare them, to know, at update time, if we have to update the notification view contents
    private byte[] trackArtwork;
    private byte[] newTrackArtwork;

    // the following are for the notification artwork size
    private int largeIconWidth;
    private int largeIconHeight;
    private int newSampleSize;

    // playback state
    private boolean playing;

    // keep track of the mode (anything but alarm is forced to playback)
    private int mode;

    /**
     * Any mode other than alarm is stored as playback, so getMode returns one of the two.
     */
    public AudioPlayerNotification(int mode) {
        // make sure to support only the playback and alarm modes
        switch (mode) {
            case MediaConstants.NOTIFICATION_MODE_ALARM:
                break;
            default:
                mode = MediaConstants.NOTIFICATION_MODE_PLAYBACK;
                break;
        }
        this.mode = mode;

        // resource ids
        areResourceIdentifiersSet = false;
        drawableIconPlaybackResId = 0;
        drawableArtworkResId = 0;
        layoutMxAudioNotificationResId = 0;
        idNotificationArtworkResId = 0;
        idNotificationButtonPlayResId = 0;
        idNotificationTextTitleResId = 0;
        idNotificationTextArtistResId = 0;

        // get the application icon
        appIconBitmap = null;

        // cached values to update the notification
        trackTitle = null;
        trackArtist = null;
        trackArtwork = null;

        // default sample size for decoding the artwork
        newSampleSize = 1;

        // playback state
        playing = false;
    }

    private void setResourceIdentifiers(Context context) {

        // make sure we only set resource identifiers once and that we have a context
        if (areResourceIdentifiersSet || context == null)
            return;
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // first icon; an application-specific notification icon takes precedence over 'mx_audio_icon'
        drawableIconPlaybackResId = resources.getIdentifier("ic_action_notification", "drawable", packageName);
        if (drawableIconPlaybackResId == 0)
            drawableIconPlaybackResId = resources.getIdentifier("mx_audio_icon", "drawable", packageName);

        // artwork
        drawableArtworkResId = resources.getIdentifier("mx_audio_artwork", "drawable", packageName);

        // layout
        layoutMxAudioNotificationResId = resources.getIdentifier("mx_audio_notification", "layout", packageName);

        // view ids inside the layout
        idNotificationArtworkResId = resources.getIdentifier("notification_artwork", "id", packageName);
        idNotificationButtonPlayResId = resources.getIdentifier("notification_button_play", "id", packageName);
        idNotificationTextTitleResId = resources.getIdentifier("notification_text_title", "id", packageName);
        idNotificationTextArtistResId = resources.getIdentifier("notification_text_artist", "id", packageName);

        // all the resources should now be set
        try {
            // A missing "icon" drawable yields id 0, and decodeResource then throws
            // Resources.NotFoundException, which leaves appIconBitmap null.
            appIconBitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier("icon", "drawable", packageName));
        } catch (Throwable ex) {
            appIconBitmap = null;
        }

        // large icon width and height
        largeIconWidth = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        largeIconHeight = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);

        // done
        areResourceIdentifiersSet = true;
    }

    /**
     * Requires a non-null context: getPackageName runs before the later null check. The resource
     * ids must already be resolved, or the view and icons get id 0. The view and builder are
     * created once and reused until cancel clears them.
     */
    private void initializeBuilder() {

        // initialize the notification view and builder only once (only the first time)
        String packageName = context.getPackageName();

        // set up default text contents, PendingIntents and listeners if the notification view is still null
        if (notificationView == null) {
            notificationView = new RemoteViews(packageName, layoutMxAudioNotificationResId);

            // setup the audio intents for the playback events
            Intent buttonPlayIntent = new Intent(context, AudioIntentReceiver.class);
            buttonPlayIntent.setAction(MediaConstants.ACTION_PLAY_PAUSE);
            // Both broadcasts use request code 0 but different actions, so PLAY_PAUSE and STOP
            // stay distinct PendingIntents.
            PendingIntent buttonPlayPendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, buttonPlayIntent, 0 /* no flags */);
            notificationView.setOnClickPendingIntent(idNotificationButtonPlayResId, buttonPlayPendingIntent);
        }

        // update (only) the track-related elements which could have been modified in the latest start/update/any_callback
        notificationView.setImageViewResource(idNotificationButtonPlayResId, playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        notificationView.setTextViewText(idNotificationTextTitleResId, trackTitle);
        notificationView.setTextViewText(idNotificationTextArtistResId, trackArtist);

        // only try to decode the new artwork bytes if they are different from the previous ones
        boolean updateImageView = (trackArtwork != newTrackArtwork);

        // update the cached value before validating the artwork
        trackArtwork = newTrackArtwork;

        // now validate the artwork just updated
        Bitmap newArtworkBitmap = null;
        if (updateImageView && trackArtwork != null) {
            try {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = newSampleSize;
                newArtworkBitmap = BitmapFactory.decodeByteArray(trackArtwork, 0, trackArtwork.length, bitmapOptions);
            } catch (Throwable ex) {
                // if any exception is caught, newArtworkBitmap will remain null
            }
        }

        // If decoding fails for non-null bytes, neither branch runs, so the image view keeps
        // whatever bitmap or default artwork it showed before.
        if (updateImageView && newArtworkBitmap != null) {
            notificationView.setImageViewBitmap(idNotificationArtworkResId, newArtworkBitmap);
        } else if (trackArtwork == null) {
            // no artwork - use the default artwork
            notificationView.setImageViewResource(idNotificationArtworkResId, drawableArtworkResId);
        }

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        StringBuilder extendedTrack = new StringBuilder();
        // A null title is appended as the text "null" in the ticker; the artist is added only when
        // non-empty, e.g. "Song - Band".
        extendedTrack.append(trackTitle);
        if (trackArtist != null && trackArtist.length() > 0) {
            extendedTrack.append(" - ");
            extendedTrack.append(trackArtist);
        }
        notificationBuilder
                .setSmallIcon(drawableIconPlaybackResId)
                .setTicker(extendedTrack.toString())
                .setOngoing(playing)
                .setContentTitle(trackTitle)
                .setContentText(trackArtist)
                .setContent(notificationView);

        // try to setup a content intent
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent appIntent = pm.getLaunchIntentForPackage(packageName);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0 /* no requestCode */, appIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // setup a delete intent ONLY IF NOT playing
        // otherwise we set it to null
        if (playing) {
            // No delete intent while playing; a swipe after playback stops sends the STOP action.
            notificationBuilder.setDeleteIntent(null);
        } else {
            Intent stopIntent = new Intent(context, AudioIntentReceiver.class);
            stopIntent.setAction(MediaConstants.ACTION_STOP);
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, stopIntent, 0 /* no flags */);
            notificationBuilder.setDeleteIntent(stopPendingIntent);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setTrackTitle(String trackTitle) {
        // cache the new track title
        this.trackTitle = trackTitle;
    }

    public void setTrackArtist(String trackArtist) {
        // cache the new track artist
        this.trackArtist = trackArtist;
    }

    public void setTrackArtwork(byte[] trackArtworkBytes, int sampleSize) {
        // cache the new track artwork bytes
        newTrackArtwork = trackArtworkBytes;
        // Values of 0 or less keep the previous sample size. For example, 4 decodes the artwork at
        // a quarter of its width and height, a sixteenth of the pixels.
        if (sampleSize > 0)
            // cache the new sample size
            newSampleSize = sampleSize;
    }

    public void setPlaying(boolean playing) {
        // cache the playing state
        this.playing = playing;
    }

    public void setAlarmTitle(String title) {
    }

    public void setAlarmBody(String body) {
    }

    public int getMode() {
        return mode;
    }

    /**
     * Precondition: setContext and setService must have been called; context and service are
     * dereferenced without checks here.
     */
    public void update() {

        // notify the notification with the updated information
        // 1 - make sure the resource identifiers have been set
        setResourceIdentifiers(context);

        // 2 - (re)set the notification texts, intents and listeners of the view; update the builder
        initializeBuilder();

        // 3 - build the builder
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();

        // 4 - update the service
        switch (mode) {
            // Alarm mode never enters the foreground, so the notification can be swiped away
            // even while playing.
            case MediaConstants.NOTIFICATION_MODE_ALARM:
                // update the notification, but be sure to be able to swipe the notification in any state
                service.stopForeground(false);
                break;
            default:
                // update the notification with the current state to show the proper controls (stopped/playing)
                if (playing) {
                    // in playing state: make sure the service is in the foreground
                    service.startForeground(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
                } else {
                    // stopped: leave the foreground state but keep the notification
                    service.stopForeground(false);
                }
                break;
        }

        // 5 - update the notification manager
        notificationManager.notify(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID, notification);
    }

    public void cancel() {

        // cancel the audio notification
        // 1 - cancel the notification at the notification manager level
        if (context != null)
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(MediaConstants.AUDIO_PLAYER_NOTIFICATION_ID);

        // 2 - stop the foreground service notification
        if (service != null)
        	service.stopForeground(true);

        // 3 - dispose of any references
        notificationView = null;
        // The pending artwork (newTrackArtwork), sample size and playing state survive cancel. The
        // cleared trackArtwork then differs from any pending non-null array, so the next update
        // decodes that artwork again.
        notificationBuilder = null;
        trackTitle = null;
        trackArtist = null;
        trackArtwork = null;
    }
}
