package com.renlelix.mobile.plugins.nativeutils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Media {

	public static String LOG_TAG = "Media";

	private CordovaInterface cordova;
	private CordovaWebView webView;
	private NativeUtils nativeUtils;

	private HashMap<String, MXAudioPlayer> mediaObjects;
	private boolean enableRemoteControls;
	private boolean useRemoteControlsForPlayer;
	private boolean resumeInBackground;
	private int currentStatusCode;
	private CallbackContext mainCallbackContext;
	private Handler handler;
	private AudioPlayerServiceConnection playerServiceConnection;

	private int lastKeyCode = 0;
	private long lastKeyCodeTime = System.currentTimeMillis();


	/*********************************************************/
	/* Lifecycle hooks */
	/*********************************************************/

	public void initialize(CordovaInterface cordova, CordovaWebView webView, NativeUtils nativeUtils) {
		this.cordova = cordova;
		this.webView = webView;
		this.nativeUtils = nativeUtils;
	}

	public void pluginInitialize(){
		mediaObjects = new HashMap<String, MXAudioPlayer>();
		enableRemoteControls = true;
		useRemoteControlsForPlayer = true;
		// Only setEnableMediaResumeInBackground changes this.
		resumeInBackground = true; // always true unless explicitly changed
		// Starts as stopped, so a status query before any event reports "STOPPED".
		currentStatusCode = MediaConstants.MEDIA_STATE_STOPPED;
		mainCallbackContext = null;
		handler = null;
		playerServiceConnection = new AudioPlayerServiceConnection();
		playerServiceConnection.connect(cordova.getActivity());
	}


	/*********************************************************/
	/* Asynchronous requests from JavaScript */
	/*********************************************************/

	private void initializeHandler(){
		if(handler == null){
			// Created on the first JavaScript call, so MediaTask callbacks run on that thread's
			// looper rather than the caller's thread.
			handler = new Handler(); // bound to the calling thread's looper
		}
	}

	// "initMediaWithUrl"
	public void initMediaWithUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		// Must be set before anything below can fire an event, or early events miss the new
		// callback.
		mainCallbackContext = callbackContext; // call this before rest of body
		String id = args.getString(0);
		String url = args.getString(1);
		MXAudioPlayer mxaudio = new MXAudioPlayer(this, cordova.getActivity(), 1);
		mxaudio.setDataSource(url);
		mediaObjects.put(id, mxaudio);
		playerServiceConnection.setCurrentPlayer(mxaudio);
		// success is reported through the main callback, like the general event broadcast
		sendToMainCallback("{\"id\":\""+id+"\",\"functionId\":\"success\"}");
	}

	// "initMediaForRecording"
	public void initMediaForRecording(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		mainCallbackContext = callbackContext; // call this before rest of body
		String id = args.getString(0);
		MXAudioRecorder mxaudio = new MXAudioRecorder(this, cordova.getActivity(), 1);
		mediaObjects.put(id, mxaudio);
		// success is reported through the main callback
		sendToMainCallback("{\"id\":\""+id+"\",\"functionId\":\"success\"}");
		// A recorder turns player remote controls off; destroyMedia turns them back on once no
		// recorder remains.
		setUseRemoteControlsForPlayer(false);
	}

	// "hasMicrophonePermission"
	public void hasMicrophonePermission(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		int perm = cordova.getActivity().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
		PluginResult pr =
			new PluginResult(PluginResult.Status.OK, perm == PackageManager.PERMISSION_GRANTED);
		callbackContext.sendPluginResult(pr);
	}

	// "broadcastMediaCurrentStatus"
	public void broadcastMediaCurrentStatus(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		postStatusCodeMessage();
		sendCallbackSuccess(callbackContext);
	}

	// "setEnableMediaResumeInBackground"
	public void setEnableMediaResumeInBackground(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String val = args.getString(0);
		// only "0" disables resuming in background
		resumeInBackground = (val == null || !val.equals("0"));
		sendPlayerServiceRequest(resumeInBackground
			? MediaConstants.MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND
			: MediaConstants.MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND);
		sendCallbackSuccess(callbackContext);
	}

	// "getMediaUrl"
	public void getMediaUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		// Plain players, and unknown ids, return an empty string.
		String url = "";
		if(mxaudio instanceof MXAudioRecorder){
			url = ((MXAudioRecorder)mxaudio).getUrl();
		}
		PluginResult pr = new PluginResult(PluginResult.Status.OK, url);
		callbackContext.sendPluginResult(pr);
	}

	// "updateMediaNowPlaying"
	public void updateMediaNowPlaying(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		// track id: read but not used
		args.getString(1);
		String trackTitle = args.getString(2);
		String trackArtist = args.getString(3);
		String url = args.getString(4);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio != null){
			mxaudio.setTrackTitle(trackTitle);
			mxaudio.setTrackArtist(trackArtist);
			mxaudio.setTrackArtwork(url);
			mxaudio.updateNowPlaying();
		}
		sendCallbackSuccess(callbackContext);
	}

	// "enableMediaRemoteControls"
	public void enableMediaRemoteControls(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		enableRemoteControls = args.optBoolean(0, false);
		updateRemoteControls();
		sendCallbackSuccess(callbackContext);
	}

	// "playMedia"
	public void playMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio != null){
			mxaudio.play();
		}
		sendCallbackSuccess(callbackContext);
	}

	// "recordMedia"
	public void recordMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio instanceof MXAudioRecorder){
			((MXAudioRecorder)mxaudio).record();
		}
		sendCallbackSuccess(callbackContext);
	}

	// "pauseMedia"
	public void pauseMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio != null){
			mxaudio.pause();
		}
		sendCallbackSuccess(callbackContext);
	}

	// "stopMedia"
	public void stopMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio != null){
			mxaudio.stop();
		}
		sendCallbackSuccess(callbackContext);
	}

	// "destroyMedia"
	public void destroyMedia(JSONArray args, CallbackContext callbackContext) throws JSONException {
		initializeHandler();
		String id = args.getString(0);
		MXAudioPlayer mxaudio = getMediaObjectForId(id);
		if(mxaudio != null){
			// The player is cleared as the service's current player before it is destroyed, and
			// removed from the map last.
			playerServiceConnection.deleteIfCurrentPlayer(mxaudio);
			mxaudio.destroy();
			mediaObjects.remove(id);
		}
		// Remote controls stay off while any recorder is still registered.
		boolean playerControls = true;
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			if(entry.getValue() instanceof MXAudioRecorder){
				playerControls = false;
				break;
			}
		}
		setUseRemoteControlsForPlayer(playerControls);
		sendCallbackSuccess(callbackContext);
	}


	/*********************************************************/
	/* Asynchronous hooks from cordova main activity */
	/*********************************************************/

	public void onPause(boolean multitasking){
		sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_PAUSED);
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			entry.getValue().onPause();
		}
	}

	public void onResume(boolean multitasking){
		sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_ACTIVITY_RESUMED);
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			entry.getValue().onResume();
		}
	}

	public void onDestroy(){
		// The service is disconnected before the players are destroyed.
		playerServiceConnection.disconnect(cordova.getActivity());
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			entry.getValue().destroy();
		}
	}

	public void onReset(){
		// As in destroyMedia, destroyed players leave the map.
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			MXAudioPlayer mxaudio = entry.getValue();
			playerServiceConnection.deleteIfCurrentPlayer(mxaudio);
			mxaudio.destroy();
		}
		mediaObjects.clear();
	}

	public void handleNativeUtilsServiceMessage(int msgId){
		nativeUtils.handleServiceMessage(msgId);
	}


	/*********************************************************/
	/* Helper functions */
	/*********************************************************/

	/**
	 * Identifies an MXAudioPlayer object in the "mediaObjects" hash map by its id
	 *
	 * @param id			Id of the MXAudioPlayer object as assigned by JavaScript
	 * @return				MXAudioPlayer object if it is in the hash map; null if not.
	 */
	private MXAudioPlayer getMediaObjectForId(String id){
		return mediaObjects.get(id);
	}

	/**
	 * Identifies the id for an MXAudioPlayer object in the "mediaObjects" hash map
	 *
	 * @param mxaudio			The MXAudioPlayer object
	 * @return				The id of the object in the hash map; null if not found
	 */
	private String getIdForMediaObject(MXAudioPlayer mxaudio){
		String id = null;
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			// Linear scan; gives null for an unregistered player, and the payload then carries the
			// id text "null".
			if(mxaudio.equals(entry.getValue())){
				id = entry.getKey();
				break;
			}
		}
		return id;
	}

	/**
	 * Sends a success callback to JavaScript
	 *
	 * @param callbackContext Callback context to receive the status of the request.
	 */
	private void sendCallbackSuccess(CallbackContext callbackContext) {
		PluginResult pr = new PluginResult(PluginResult.Status.OK);
		callbackContext.sendPluginResult(pr);
	}

	/**
	 * Broadcast an event. This method is preferred when sending a general event that must
	 * be heard by multiple child instances.
	 *
	 * @param message		Message to send. Must be in properly formatted JSON.
	 */
	private void sendToMainCallback(String message){
		// Events before the first init call are dropped, because there is no callback to receive
		// them yet.
		if(mainCallbackContext != null){
			PluginResult pr = new PluginResult(PluginResult.Status.OK, message);
			// Keep the callback open so that later events reuse this same context.
			pr.setKeepCallback(true); // prevent this callback context from being cleared
			mainCallbackContext.sendPluginResult(pr);
		}
	}

	/**
	 * Tells every other player that it was interrupted (playing status) or may resume (any other status).
	 *
	 * @param statusCode The status of the source player.
	 * @param mxaudio The source MXAudioPlayer object, which is skipped.
	 */
	private void updateOtherAudioStates(int statusCode, MXAudioPlayer mxaudio){
		for(Map.Entry<String, MXAudioPlayer> entry: mediaObjects.entrySet()){
			MXAudioPlayer obj = entry.getValue();
			// skip over our source object (by instance); this player will update its own state
			if(obj != null && mxaudio != obj){
				// Only playing interrupts the others; any other status, such as paused or stopped, lets
				// them resume.
				if(statusCode == MediaConstants.MEDIA_STATE_PLAYING) obj.onAudioInterruptedForPlayer(obj);
				else obj.onAudioResumedForPlayer(obj);
			}
		}
	}


	/*********************************************************/
	/* Callbacks from MXAudioPlayer objects */
	/*********************************************************/

	/**
	 * Callback to call after an MXAudioPlayer stops; lets the other players resume.
	 * @param mxaudio The stopped MXAudioPlayer object
	 */
	public void onAudioStoppedForPlayer(MXAudioPlayer mxaudio){
		onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, mxaudio);
	}

	/**
	 * No-op
	 * @param mxaudio The interrupted MXAudioPlayer object
	 */
	public void onAudioInterruptedForPlayer(MXAudioPlayer mxaudio){}

	/**
	 * No-op
	 * @param mxaudio The resumed MXAudioPlayer object
	 */
	public void onAudioResumedForPlayer(MXAudioPlayer mxaudio){}

	/**
	 * No-op
	 * @param type type
	 * @param rate rate
	 * @param channels channels
	 * @param duration duration
	 * @param mxaudio mxaudio
	 */
	public void onAudioStreamInfo(String type, int rate, int channels, long duration, MXAudioPlayer mxaudio){}

	/**
	 * Callback to call after MXAudioPlayer updates its media progress
	 * @param progress Current progress percent
	 * @param pos Current presentation time
	 * @param dur Current duration
	 * @param mxaudio The MXAudioPlayer object
	 */
	public void onAudioProgress(int progress, long pos, long dur, MXAudioPlayer mxaudio){
		final MediaTask task = new MediaTask();
		task.type = MediaTask.TYPE_ON_AUDIO_PROGRESS;
		task.player = mxaudio;
		// The id is inserted without JSON escaping, so ids must not contain quotes or backslashes.
		task.payload = "{\"id\":\""+getIdForMediaObject(mxaudio)+"\","+
			"\"functionId\":\"audioProgress\","+
			"\"args\":["+
			progress+","+
			pos+","+
			dur+
			"]}";
		task.postToHandler();
	}

	/**
	 * No-op
	 * @param mxaudio mxaudio
	 */
	public void onAudioPlay(MXAudioPlayer mxaudio){}

	/**
	 * Callback to call after MXAudioPlayer updates its media state
	 * @param audioState Current player state
	 * @param mxaudio The MXAudioPlayer object
	 */
	public void onAudioStateChange(int audioState, MXAudioPlayer mxaudio){
		final MediaTask task = new MediaTask();
		task.type = MediaTask.TYPE_ON_AUDIO_STATE_CHANGE;
		task.player = mxaudio;
		task.statusCode = audioState;
		task.payload = "{\"id\":\""+getIdForMediaObject(mxaudio)+"\","+
			"\"functionId\":\"audioStateChange\","+
			"\"args\":["+
			audioState+
			"]}";
		task.postToHandler();
	}

	/**
	 * Callback to call after MXAudioPlayer updates its media error state
	 * @param errorCode Current player error type
	 * @param mxaudio The MXAudioPlayer object
	 */
	public void onAudioError(int errorCode, MXAudioPlayer mxaudio){
		final MediaTask task = new MediaTask();
		task.type = MediaTask.TYPE_ON_AUDIO_ERROR;
		task.player = mxaudio;
		task.payload = "{\"id\":\""+getIdForMediaObject(mxaudio)+"\","+
			"\"functionId\":\"audioError\","+
			"\"args\":["+
			errorCode+
			"]}";
		task.postToHandler();
	}

	/**
	 * Callback to call after MXAudioPlayer updates its media state to stop other audio sources
	 * @param audioState Player state to use
	 * @param mxaudio The MXAudioPlayer object
	 */
	public void onAudioSourceChangeWithState(int audioState, MXAudioPlayer mxaudio){
		final MediaTask task = new MediaTask();
		task.type = MediaTask.TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE;
		task.player = mxaudio;
		task.statusCode = audioState;
		task.postToHandler();
	}


	/*********************************************************/
	/* Notification update requests */
	/*********************************************************/

	private void setUseRemoteControlsForPlayer(boolean useRemoteControlsForPlayer){
		this.useRemoteControlsForPlayer = useRemoteControlsForPlayer;
		updateRemoteControls();
	}

	private void updateRemoteControls(){
		sendPlayerServiceRequest((enableRemoteControls && useRemoteControlsForPlayer)
			? MediaConstants.MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS
			: MediaConstants.MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS);
	}


	/*********************************************************/
	/* Informational getters and setters */
	/*********************************************************/

	public boolean isEnableResumeInBackground(){
		return resumeInBackground;
	}

	public void setAlarmNotification(String title, String body){
	}

	public void clearAlarmNotification(){
	}

	public String getAlarmTitle(){
		return "";
	}

	public String getAlarmBody(){
		return "";
	}


	/*********************************************************/
	/* Connect to PlayerService */
	/*********************************************************/

	public void sendPlayerServiceRequest(int requestId){
		playerServiceConnection.sendServiceRequest(requestId);
	}


	/*********************************************************/
	/* Call from MainActivity */
	/*********************************************************/

	/**
	 * Called by the CordovaInterface.onMessage() to pass notifications
	 * from the host activity to plugins.
	 * 
	 * @param id      The message id
	 * @param data    The message data.
	 * @return Object or null.
	 */
	public Object onMessage(String id, Object data) {
		Object ret = null;
		try {
			if(id != null){
				if(id.equals("RenlelixMediaQuery")){
					// data must not be null here, or the throw is swallowed below.
					if(data.equals("STATUS_CODE")){
						postStatusCodeMessage();
					}

				}else if(id.equals("dispatchKeyEvent")){
					// A ClassCastException on non-KeyEvent data is swallowed, and the result then
					// stays null.
					ret = handleMediaKeyEvent((KeyEvent)data);
				}
			}
		} catch(Throwable t) {
		}

		return ret;
	}

	private void postStatusCodeMessage(){
		String state = "UNKNOWN";
		// Codes outside this table are posted as "UNKNOWN".
		switch(currentStatusCode){
		case MediaConstants.MEDIA_STATE_NONE: state = "NONE"; break;
		case MediaConstants.MEDIA_STATE_PREPARED: state = "PREPARED"; break;
		case MediaConstants.MEDIA_STATE_BUFFERING: state = "BUFFERING"; break;
		case MediaConstants.MEDIA_STATE_PLAYING: state = "PLAYING"; break;
		case MediaConstants.MEDIA_STATE_PAUSED: state = "PAUSED"; break;
		case MediaConstants.MEDIA_STATE_STOPPED: state = "STOPPED"; break;
		case MediaConstants.MEDIA_STATE_RECORDING: state = "RECORDING"; break;
		case MediaConstants.MEDIA_STATE_ENCODING: state = "ENCODING"; break;
		case MediaConstants.MEDIA_STATE_ERROR: state = "ERROR"; break;
		}
		// Posted from the thread pool so the caller does not wait on the web view.
		cordova.getThreadPool().execute(new PostStatusCodeTask(state));
	}

	private Boolean handleMediaKeyEvent(KeyEvent event){
		Boolean result = null;
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			int keyCode = event.getKeyCode();
			// standardize headset keyCode
			switch(keyCode){
			// A headset hook is handled as a play/pause press, so it shares its debounce.
			case KeyEvent.KEYCODE_HEADSETHOOK:
				keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			}
			long keyCodeTime = System.currentTimeMillis();
			// drop repeats of the same key within 750ms
			if(keyCode != lastKeyCode || keyCodeTime - lastKeyCodeTime > 750L){
				switch(keyCode){
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_TOGGLE);
					lastKeyCode = keyCode;
					lastKeyCodeTime = keyCodeTime;
					result = Boolean.TRUE;
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PLAY);
					lastKeyCode = keyCode;
					lastKeyCodeTime = keyCodeTime;
					result = Boolean.TRUE;
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					sendPlayerServiceRequest(MediaConstants.MESSAGE_SERVICE_REMOTE_PAUSE);
					lastKeyCode = keyCode;
					lastKeyCodeTime = keyCodeTime;
					result = Boolean.TRUE;
					break;
				}
			}
		}
		// null means the key was not handled (not a press, an unknown key, or a debounced repeat);
		// TRUE means it was.
		return result;
	}


	/*********************************************************/
	/* Private Classes */
	/*********************************************************/

	private final class PostStatusCodeTask implements Runnable {
		private final String data;
		PostStatusCodeTask(String state){
			data = state;
		}
		@Override
		public void run(){
			try{
				webView.postMessage("RenlelixMediaStatusCode", data);
			}catch(Throwable t){}
		}
	}

	private final class MediaTask implements Runnable {
		static final int TYPE_ON_AUDIO_STOPPED = 1;
		static final int TYPE_ON_AUDIO_INTERRUPTED = 2;
		static final int TYPE_ON_AUDIO_RESUMED = 3;
		static final int TYPE_ON_AUDIO_STREAM_INFO = 4;
		static final int TYPE_ON_AUDIO_PROGRESS = 5;
		static final int TYPE_ON_AUDIO_PLAY = 6;
		static final int TYPE_ON_AUDIO_STATE_CHANGE = 7;
		static final int TYPE_ON_AUDIO_ERROR = 8;
		static final int TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE = 9;
		int type;
		MXAudioPlayer player;
		String payload;
		int statusCode;
		void postToHandler(){
			// Tasks are dropped until a JavaScript request has created the handler, so player
			// events before the first call are lost.
			if(handler != null) handler.post(this);
		}
		@Override
		public void run(){
			switch(type){
			case TYPE_ON_AUDIO_PROGRESS:
				sendToMainCallback(payload);
				break;
			case TYPE_ON_AUDIO_STATE_CHANGE:
				sendToMainCallback(payload);
				// currentStatusCode holds the last state any player reported, not per player;
				// broadcastMediaCurrentStatus and RenlelixMediaQuery read it.
				currentStatusCode = statusCode; // always post copy of current status
				postStatusCodeMessage();
				// Entering playing silences the alarm sound.
				if(currentStatusCode == MediaConstants.MEDIA_STATE_PLAYING){
					nativeUtils.stopAlarmSound(null);
				}
				break;
			case TYPE_ON_AUDIO_ERROR:
				sendToMainCallback(payload);
				break;
			case TYPE_ON_AUDIO_SOURCE_CHANGE_WITH_STATE:
				updateOtherAudioStates(statusCode, player);
				break;
			}
		}
	}

}
