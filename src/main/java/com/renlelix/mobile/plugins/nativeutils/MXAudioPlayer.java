package com.renlelix.mobile.plugins.nativeutils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

/**
 * Page-side adapter of AudioPlayerService: sends the page's orders to the service through Media,
 * and turns the service's events into Media's callbacks.
 */
public class MXAudioPlayer {

	private Media handler;
	private String url;
	private String trackTitle;
	private String trackArtist;
	private String trackArtwork;
	// last state reported for this player
	private int state;
	// paused because another player started; resumes when that one pauses or stops
	private boolean interrupted;
	// paused because the app left the foreground with resume in background off
	private boolean pausedInBackground;

	public MXAudioPlayer(Media handler, Context context, int streamType){
		this.handler = handler;
		this.url = null;
		this.state = MediaConstants.MEDIA_STATE_NONE;
		this.interrupted = false;
		this.pausedInBackground = false;
	}

	public void setDataSource(String url){
		this.url = url;
	}

	public void setTrackTitle(String trackTitle){
		this.trackTitle = trackTitle;
	}

	public void setTrackArtist(String trackArtist){
		this.trackArtist = trackArtist;
	}

	public void setTrackArtwork(String trackArtwork){
		this.trackArtwork = trackArtwork;
	}

	public void updateNowPlaying(){
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST);
	}

	public void play(){
		// Playing interrupts every other player before the stream is asked for.
		onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, this);
		// The URL is sent again before each play, so the service plays this player's current data
		// source.
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL);
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PLAY_STREAM);
	}

	public void pause(){
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_PAUSE_STREAM);
	}

	public void stop(){
		// Clearing both flags keeps a stopped player from being resumed by another player's pause
		// or by the app coming back.
		interrupted = false;
		pausedInBackground = false;
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_STOP_STREAM);
	}

	public void destroy(){
		handler.sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_DESTROY_STREAM);
	}

	public void onPause(){
		// With resume in background off, leaving the app pauses playback until it comes back.
		if(!handler.isEnableResumeInBackground() && isPlaying()){
			pausedInBackground = true;
			pause();
		}
	}

	public void onResume(){
		if(pausedInBackground){
			pausedInBackground = false;
			play();
		}
	}

	public void onAudioInterruptedForPlayer(MXAudioPlayer mxaudio){
		// Only a player last reported as buffering or playing is interrupted.
		if(isPlaying()){
			pause();
			// The state stays playing until the service reports the pause; the flag is what
			// onAudioResumedForPlayer checks.
			interrupted = true;
		}
	}

	public void onAudioResumedForPlayer(MXAudioPlayer mxaudio){
		if(interrupted){
			interrupted = false;
			play();
		}
	}

	public String getUrl(){
		return url;
	}

	/**
	 * Builds the message for a request to AudioPlayerService, with the extras that it reads.
	 *
	 * @param what			The request code.
	 * @return				The message to send.
	 */
	public Message createMessageForService(int what){
		Message msg = Message.obtain(null, what);
		Bundle data = new Bundle();
		switch(what){
		case MediaConstants.MESSAGE_SERVICE_SET_STREAM_URL:
			// With no setDataSource call the URL sent is null.
			data.putString(MediaConstants.KEY_STREAM_URL, url);
			msg.setData(data);
			break;
		case MediaConstants.MESSAGE_UPDATE_TRACK_INFO_REQUEST:
			data.putString(MediaConstants.KEY_TRACK_TITLE, trackTitle);
			data.putString(MediaConstants.KEY_TRACK_ARTIST, trackArtist);
			data.putString(MediaConstants.KEY_TRACK_ARTWORK, trackArtwork);
			msg.setData(data);
			break;
		}
		return msg;
	}

	/**
	 * Handles an event of AudioPlayerService.
	 *
	 * @param msg			The event.
	 * @return				true when the event was for this player.
	 */
	public boolean handleServiceMessage(Message msg){
		switch(msg.what){
		case MediaConstants.MESSAGE_REGISTER_CLIENT_RESULT:
			return true;
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STATE_CHANGE:
			// The state is stored before Media is told, so isPlaying matches what the page sees.
			onAudioStateChange(msg.arg1, this);
			// a paused stream lets the interrupted players resume
			if(msg.arg1 == MediaConstants.MEDIA_STATE_PAUSED){
				onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, this);
			}
			return true;
		case MediaConstants.MESSAGE_CLIENT_AUDIO_ERROR:
			onAudioError(msg.arg1, this);
			return true;
		case MediaConstants.MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER:
			handler.onAudioStoppedForPlayer(this);
			return true;
		case MediaConstants.MESSAGE_CLIENT_UPDATE_NOW_PLAYING:
			updateNowPlaying();
			return true;
		}
		return false;
	}

	private boolean isPlaying(){
		// Buffering counts as playing, so a loading stream is also paused by interruption or
		// leaving the app.
		return state == MediaConstants.MEDIA_STATE_BUFFERING || state == MediaConstants.MEDIA_STATE_PLAYING;
	}

	public void onAudioStateChange(int audioState, MXAudioPlayer mxaudio){
		state = audioState;
		handler.onAudioStateChange(audioState, mxaudio);
	}

	public void onAudioProgress(int progress, long pos, long dur, MXAudioPlayer mxaudio){
		handler.onAudioProgress(progress, pos, dur, mxaudio);
	}

	public void onAudioError(int errorCode, MXAudioPlayer mxaudio){
		handler.onAudioError(errorCode, mxaudio);
	}

	public void onAudioSourceChangeWithState(int audioState, MXAudioPlayer mxaudio){
		handler.onAudioSourceChangeWithState(audioState, mxaudio);
	}
}
