/*
 * Runs an alarm's lifecycle for the NativeUtils plugin: it reports events over one long-lived
 * JavaScript callback, plays a looping raw sound and schedules or cancels snoozes through
 * LocalNotification. Every public action except clearAlarm and onDestroy only posts an AlarmTask
 * to a Handler that the first setupAlarm call creates on its own thread, so state changes run in
 * post order; tasks started before that are dropped. Three notification fields carry state between
 * tasks: the alarm that is ringing, the one still to be shown without sound, and one kept after an
 * abort so that a later snooze can still reschedule it.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;

import de.appplant.cordova.plugin.localnotification.LocalNotification;
import de.appplant.cordova.plugin.notification.Notification;

import java.lang.ref.WeakReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public final class Alarm {
	
	/**
	 * Weak references let the plugin and media objects be collected; every use through them checks
	 * for null first.
	 */
	private WeakReference<NativeUtils> nativeUtilsRef;
	private WeakReference<Media> mediaRef;
	
	/**
	 * Results sent here have keepCallback set, so one JavaScript callback receives each later
	 * event string: LAUNCH or OK, then PLAY, STOP and SNOOZE.
	 */
	private CallbackContext mainCallbackContext;
	
	private Handler handler;
	private int alarmSoundId;
	private MediaPlayer alarmSound;
	private String alarmTitle;
	private String alarmBody;
	private long alarmDate;
	private boolean playAlarmSound;
	
	private Notification currentNotification;
	private Notification abortedNotification;
	private Notification noSoundNotification;
	
	public Alarm(NativeUtils nativeUtils, Media media) {
		
		this.nativeUtilsRef = new WeakReference<NativeUtils>(nativeUtils);
		this.mediaRef = new WeakReference<Media>(media);
		
		this.mainCallbackContext = null;
		
		this.handler = null;
		this.alarmSound = null;
		this.playAlarmSound = false;
		
		Context context = nativeUtils.cordova.getActivity();
		Resources res = context.getResources();
		// getIdentifier returns 0 when the app has no raw resource named alarmsound.
		this.alarmSoundId = res.getIdentifier("alarmsound", "raw", context.getPackageName());
		
		this.currentNotification = null;
		this.abortedNotification = null;
		this.noSoundNotification = null;		
	}

	public void setupAlarm(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		if (this.handler == null) {
			this.handler = new Handler();
		}
		
		// Only the first caller becomes the main callback; later callers get a one-off OK2 and
		// nothing else changes.
		if (this.mainCallbackContext != null) {
			callbackContext.sendPluginResult(new PluginResult(Status.OK, "OK2"));
		}
		else {
			this.mainCallbackContext = callbackContext;
			boolean launchedByNotification = NativeUtils.isLaunchedOnlyByLocalNotification();
			sendToMainCallback(launchedByNotification ? "LAUNCH" : "OK");
			this.currentNotification = NativeUtils.getLocalNotification();
			NativeUtils.clearLaunchFlags();
		}
	}

	public void clearAlarm(JSONArray args, final CallbackContext callbackContext) throws JSONException {
		
		clearAlarmHelper();
		callbackContext.sendPluginResult(new PluginResult(Status.OK));
	}
	
	private void clearAlarmHelper() {
		
		mediaClearAlarmNotification();
	}
	
	private void sendToMainCallback(String result) {
		
		if (this.mainCallbackContext != null) {
			PluginResult pluginResult = new PluginResult(Status.OK, result);
			pluginResult.setKeepCallback(true);
			this.mainCallbackContext.sendPluginResult(pluginResult);
		}
	}
	
	/**
	 * Each instance performs one state change chosen by type; start posts it to the handler and
	 * does nothing if setupAlarm has not yet created one.
	 */
	private final class AlarmTask implements Runnable {

		static final int TYPE_TRIGGER_PLAY= 0x01;
		static final int TYPE_ACTION_STOP = 0x02;
		static final int TYPE_ACTION_SNOOZE = 0x03;
		static final int TYPE_ACTION_ABORT_ACTIVE_ALARM = 0x04;
		static final int TYPE_ACTION_CANCEL_SNOOZE = 0x05;
		static final int TYPE_PLAY_SOUND = 0x6;
		static final int TYPE_STOP_SOUND = 0x7;
		
		int type;
		
		public AlarmTask(int type) {
			this.type = type;        
	    }
		
		public void start() {
			
			if (handler != null) {
				handler.post(this);
			}
		}
	
	    @Override
	    public void run() {
	    
	    	switch (type) {
	    		case TYPE_TRIGGER_PLAY:
	    			runTriggerPlay();
	    			break;
	    		case TYPE_ACTION_STOP:
	    			runActionStop();
	    			break;
	    		case TYPE_ACTION_SNOOZE:
	    			runActionSnooze();
	    			break;
	    		case TYPE_ACTION_ABORT_ACTIVE_ALARM:
	    			runActionAbortActiveAlarm();
	    			break;
	    		case TYPE_ACTION_CANCEL_SNOOZE:
	    			runActionCancelSnooze();
	    			break;
	    		case TYPE_PLAY_SOUND:
	    			runPlaySound();
	    			break;
	    		case TYPE_STOP_SOUND:
	    			runStopSound();
	    			break;
	    	}
	    }
	    
	    /**
	     * Only arms playback; the sound itself starts when playSound posts a TYPE_PLAY_SOUND task.
	     */
	    void runTriggerPlay() {
	    	
	    	mediaClearAlarmNotification();
			mediaSetAlarmNotification();
			enablePlaySound();
			sendToMainCallback("PLAY");
			
	    }
	    
	    void runActionStop() {
	    	
	    	abortedNotification = null;
			endAction();			
			mediaClearAlarmNotification();
			sendToMainCallback("STOP");
		}

	    /**
	     * Snoozes the ringing alarm if there is one, otherwise the one kept by an earlier abort;
	     * with neither, only the cleanup and the SNOOZE event happen.
	     */
	    void runActionSnooze() {

	    	if (currentNotification != null) {
	    		LocalNotification.scheduleSnooze(currentNotification);
	    	}
	    	else if (abortedNotification != null) {
	    		LocalNotification.scheduleSnooze(abortedNotification);
	    	}
	    	abortedNotification = null;
			endAction();
			mediaClearAlarmNotification();
			sendToMainCallback("SNOOZE");
		}
	    
	    /**
	     * The alarm must be copied into abortedNotification before endAction nulls
	     * currentNotification, so a later snoozeAlarm can still reschedule it; no event goes to
	     * JavaScript.
	     */
	    void runActionAbortActiveAlarm() {

			abortedNotification = currentNotification;
			endAction();
			mediaClearAlarmNotification();
		}
		  
	    void runActionCancelSnooze() {
	    	
	    	NativeUtils nativeUtils = nativeUtilsRef.get();
			if (nativeUtils != null) {
				LocalNotification.cancelSnooze(nativeUtils.cordova.getActivity());
			}
		}
		
		/**
		 * Repeating notifications are cleared and others cancelled; failures are ignored so that
		 * currentNotification is reset in every case.
		 */
		void endAction() {
			
			noSoundNotification = null;

			if (currentNotification != null) {
				try {
					if (currentNotification.isRepeating()) {
						currentNotification.clear();
					}
					else {
						currentNotification.cancel();
					}
				}
				catch (Throwable e) {
					// ignore errors
				}
				currentNotification = null;
			}
		}
		
		void runPlaySound() {
			
			// The notification stored by onTriggerAlarm is shown silently on the first playSound
			// after a trigger, then forgotten.
			if (noSoundNotification != null) {
				noSoundNotification.showWithoutSound();
				noSoundNotification = null;
			}
			
			// Any existing player is stopped and released first, so a repeated playSound restarts
			// the sound rather than adding a second looping player.
			if (playAlarmSound) {
				if (alarmSound != null) {
					alarmSound.stop();
					alarmSound.release();						
				}
				NativeUtils nativeUtils = nativeUtilsRef.get();
				if (nativeUtils != null) {
					alarmSound = MediaPlayer.create(nativeUtils.cordova.getActivity(), alarmSoundId);
					alarmSound.setLooping(true);
					alarmSound.start();
					}				
				}
		}
		
		void runStopSound() {
			
			// Disarms playback so that later playSound calls play nothing until the next trigger,
			// then stops and releases any player.
			if (playAlarmSound) {
				playAlarmSound = false;
			}
			if (alarmSound != null) {
				alarmSound.stop();
				alarmSound.release();
				alarmSound = null;
			}
		}
	}
	
	/**
	 * The notification fields are set on the caller's thread right away, while the trigger work
	 * runs later on the handler.
	 */
	public void onTriggerAlarm(Notification notification) {
		
		currentNotification = notification;
		noSoundNotification = notification;
		abortedNotification = null;
		
		(new AlarmTask(AlarmTask.TYPE_TRIGGER_PLAY)).start();
	}
	
	public void stopAlarm() {

		(new AlarmTask(AlarmTask.TYPE_ACTION_STOP)).start();
	}


	public void snoozeAlarm() {

		(new AlarmTask(AlarmTask.TYPE_ACTION_SNOOZE)).start();
	}
	
	public void abortActiveAlarm() {
		
		(new AlarmTask(AlarmTask.TYPE_ACTION_ABORT_ACTIVE_ALARM)).start();
	}
	
	public void cancelSnooze() {
		
		(new AlarmTask(AlarmTask.TYPE_ACTION_CANCEL_SNOOZE)).start();
	}
	
	public void onDestroy() {
		
		clearAlarmHelper();
		// The looping sound is stopped and released now, not posted to a handler that may not run.
		(new AlarmTask(AlarmTask.TYPE_STOP_SOUND)).run();
	}

	private synchronized void enablePlaySound() {
		playAlarmSound = true;
	}
	
	public synchronized void playSound() {
		
		(new AlarmTask(AlarmTask.TYPE_PLAY_SOUND)).start();
	}
	
	public synchronized void stopSound() {
		
		(new AlarmTask(AlarmTask.TYPE_STOP_SOUND)).start();
	}

	/**
	 * Both media helpers do nothing once the Media object has been collected.
	 */
	private void mediaSetAlarmNotification() {
		
		Media media = mediaRef.get();
		if (media != null) {
			media.setAlarmNotification(null, null);
		}
	}
	
	private void mediaClearAlarmNotification() {
		
		Media media = mediaRef.get();
		if (media != null) {
			media.clearAlarmNotification();
		}
	}
}
