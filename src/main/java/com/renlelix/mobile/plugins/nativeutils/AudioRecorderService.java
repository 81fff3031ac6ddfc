/*
 * Records from the microphone into one fixed file in the app's files directory and plays that file
 * back, answering requests with result messages to a single registered client. Requests arrive
 * through serverMessenger at MessageHandler, which calls the private methods; results go out
 * through sendClientRequest, which drops them until a register request has set clientMessenger.
 * While playing, the handler posts itself an update-time request each second. Start, pause and
 * stop all clear pending ones, so only one tick chain runs.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.File;

/**
 * Android service that records audio into the app's files dir and plays the recording back.
 * Clients ({@link MXAudioRecorder}) talk to it through a {@link Messenger}.
 */
public class AudioRecorderService extends Service {

    // Handles requests from client application
    private Messenger serverMessenger;
    /**
     * Set by the register request from msg.replyTo. A later register replaces it, so only the
     * latest client hears results.
     */
    private Messenger clientMessenger;
    private Handler messageHandler;

    private MediaRecorder recorder;
    /**
     * Time on the elapsedRealtime clock when recording started, subtracted in stopRecording to get
     * the length.
     */
    private long recordingStartTime;
    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is bound to the looper of the thread running onCreate, so requests are
        // handled one at a time there.
        messageHandler = new MessageHandler();
        serverMessenger = new Messenger(messageHandler);
        clientMessenger = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serverMessenger.getBinder();
    }

    /**
     * As in {@link AudioPlayerService}, the client is told only when the removed task was started
     * with ACTION_MAIN.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            // An intent with no action throws here and is swallowed, so nothing is sent.
            if (rootIntent.getAction().equals(Intent.ACTION_MAIN)) {
                // Application ended, tell client
                sendClientRequest(MediaConstants.MESSAGE_END_SERVICE_RESULT, 0, 0);
            }
        }
        catch (Throwable t) {
            // Silent error
        }
    }

    @Override
    public void onDestroy() {
        releaseRecorder();
        releasePlayer();
        super.onDestroy();
    }

    private File getRecordedFile() {
        return new File(getFilesDir(), "RecordedFile.mp3");
    }

    private void startRecording() {
        try {
            // A new start discards any recorder still open, and the recording overwrites the same
            // file.
            releaseRecorder();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(getRecordedFile().getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // Taken after start succeeds, so setup time is not counted in the length.
            recordingStartTime = SystemClock.elapsedRealtime();
            sendClientRequest(MediaConstants.MESSAGE_START_RECORDING_RESULT, 0, 0);
        }
        catch (Throwable t) {
            releaseRecorder();
            // A failure during setup releases the half-built recorder and reports a file-open
            // error instead of a start result.
            sendClientRequest(MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, 0);
        }
    }

    private void stopRecording() {
        long length = 0;
        if (recorder != null) {
            try {
                // MediaRecorder.stop can throw, for instance when no audio data was received; the
                // length is still reported and the recorder released.
                recorder.stop();
            }
            catch (Throwable t) {
                // Silent error
            }
            length = SystemClock.elapsedRealtime() - recordingStartTime;
            releaseRecorder();
        }
        // With no recorder the length stays 0 and reports one second; 1500 ms reports 2 seconds,
        // in both arguments.
        int seconds = toSeconds(length);
        sendClientRequest(MediaConstants.MESSAGE_STOP_RECORDING_RESULT, seconds, seconds);
    }

    private void startPlaying() {
        try {
            // An existing player here is paused, not finished, since stopPlaying releases it and
            // sets it to null.
            if (player == null) {
                File recordedFile = getRecordedFile();
                if (!recordedFile.exists()) {
                    sendClientRequest(MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, MediaConstants.MEDIA_ERROR_AUDIO_DATA_NOT_FOUND, 0);
                    return;
                }
                player = new MediaPlayer();
                player.setDataSource(recordedFile.getAbsolutePath());
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // the end of the recording stops playback at its full length
                        stopPlaying();
                    }
                });
                player.prepare();
            }
            // a paused player resumes where it was
            player.start();
            sendClientRequest(MediaConstants.MESSAGE_START_PLAYING_RESULT, 0, 0);
            // Removing first keeps a repeated start from running two update chains.
            messageHandler.removeMessages(MediaConstants.MESSAGE_UPDATE_TIME_REQUEST);
            messageHandler.sendEmptyMessageDelayed(MediaConstants.MESSAGE_UPDATE_TIME_REQUEST, 1000);
        }
        catch (Throwable t) {
            releasePlayer();
            sendClientRequest(MediaConstants.MESSAGE_AUDIO_ERROR_RESULT, MediaConstants.MEDIA_ERROR_FILE_STREAM_OPEN_FAILED, 0);
        }
    }

    private void pausePlaying() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        messageHandler.removeMessages(MediaConstants.MESSAGE_UPDATE_TIME_REQUEST);
        sendClientRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT, 0, 0);
    }

    private void stopPlaying() {
        long position = 0;
        long duration = 0;
        if (player != null) {
            // Position and duration are read before release, because the field is null afterwards.
            position = player.getCurrentPosition();
            duration = player.getDuration();
            releasePlayer();
        }
        // In the result below, position is capped at the duration and rounded down, while duration
        // is rounded up: 59500 of 60000 ms reports 59 and 60. With no player both are 0, giving 0
        // and 1.
        messageHandler.removeMessages(MediaConstants.MESSAGE_UPDATE_TIME_REQUEST);
        // the client divides by the duration, so it is never reported as zero
        sendClientRequest(MediaConstants.MESSAGE_STOP_PLAYING_RESULT, (int)(Math.min(position, duration) / 1000), toSeconds(duration));
    }

    private void updateTime() {
        // The chain ends on its own once playback is paused or finished, since no further request
        // is posted.
        if (player != null && player.isPlaying()) {
            sendClientRequest(MediaConstants.MESSAGE_UPDATE_TIME_RESULT, player.getCurrentPosition() / 1000, toSeconds(player.getDuration()));
            messageHandler.sendEmptyMessageDelayed(MediaConstants.MESSAGE_UPDATE_TIME_REQUEST, 1000);
        }
    }

    /**
     * Rounds a length in milliseconds up to whole seconds, at least one.
     */
    private static int toSeconds(long milliseconds) {
        // Adding 999 rounds up: 1001 ms gives 2, 1000 gives 1, and 0 or less gives 1 through the
        // max.
        return (int)Math.max(1, (milliseconds + 999) / 1000);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Results are dropped while no client has registered, and a failed send, such as to a dead
     * client, is ignored.
     */
    private void sendClientRequest(int what, int arg1, int arg2) {
        if (clientMessenger != null) {
            try {
                clientMessenger.send(Message.obtain(null, what, arg1, arg2));
            } catch (Throwable t) {
                // Silent error
            }
        }
    }

    private final class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST:
                    // replyTo carries the client's own Messenger, sent with the register request.
                    clientMessenger = msg.replyTo;
                    sendClientRequest(MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT, 0, 0);
                    break;
                case MediaConstants.MESSAGE_START_RECORDING_REQUEST:
                    startRecording();
                    break;
                case MediaConstants.MESSAGE_STOP_RECORDING_REQUEST:
                    stopRecording();
                    break;
                case MediaConstants.MESSAGE_START_PLAYING_REQUEST:
                    startPlaying();
                    break;
                case MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST:
                    pausePlaying();
                    break;
                case MediaConstants.MESSAGE_STOP_PLAYING_REQUEST:
                    stopPlaying();
                    break;
                case MediaConstants.MESSAGE_UPDATE_TIME_REQUEST:
                    updateTime();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
