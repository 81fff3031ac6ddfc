/*
 * Records and plays audio by sending request ids to a bound recorder service and reacting to its
 * replies. The constructor starts the bind. sendServiceRequest either sends a request at once or,
 * until the connection delivers the service messenger, queues it. RecorderServiceConnection
 * registers clientMessenger and then flushes the queue in order. MessageHandler receives the
 * replies, updates the state, time fields and updateTime, and reports each change back to the
 * Media handler.
 */
package com.renlelix.mobile.plugins.nativeutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;

/**
 * The overridden play, pause, stop and destroy never call the superclass; each one only sends a
 * service request or unbinds.
 */
public class MXAudioRecorder extends MXAudioPlayer {

	/**
	 * Local phase used to gate requests: record() is refused while PLAYING and play() while
	 * RECORDING.
	 */
	private static enum STATE {
		IDLE,
		RECORDING,
		PLAYING
	}

	private Context context;
	private STATE state;
	private long presentationTime;
	private long duration;
	/**
	 * Gates MESSAGE_UPDATE_TIME_RESULT, so progress ticks are reported only between a
	 * record()/play() call and the next stop result.
	 */
	private boolean updateTime;
	private String url;
	private Messenger clientMessenger;
	private Messenger serverMessenger;
	private RecorderServiceConnection recorderServiceConnection;
	/**
	 * Also the lock for serverMessenger, so queueing and flushing cannot interleave.
	 */
	private ArrayList<Integer> requestQueue;

	public MXAudioRecorder(Media handler, Context context){
		this(handler, context, 1);
	}

	public MXAudioRecorder(Media handler, Context context, int streamType){
		super(handler, context, streamType);

		this.context = context;
		this.state = STATE.IDLE;
		this.presentationTime = 0;
		this.duration = 0;
		this.updateTime = false;
		this.url = null;
		this.clientMessenger = new Messenger(new MessageHandler());
		this.serverMessenger = null;
		this.recorderServiceConnection = new RecorderServiceConnection();
		this.requestQueue = new ArrayList<Integer>();

		// Binding completes asynchronously, so requests made right after construction land in
		// requestQueue.
		Intent intent = new Intent(context.getApplicationContext(), AudioRecorderService.class);
		context.bindService(intent, recorderServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void record(){
		// The state changes before the service confirms; the START_RECORDING_RESULT reply only
		// notifies listeners.
		if(state != STATE.PLAYING){
			state = STATE.RECORDING;
			sendServiceRequest(MediaConstants.MESSAGE_START_RECORDING_REQUEST);
			updateTime = true;
		}
	}

	@Override
	public void play(){
		if(state != STATE.RECORDING){
			state = STATE.PLAYING;
			onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PLAYING, this);
			sendServiceRequest(MediaConstants.MESSAGE_START_PLAYING_REQUEST);
			updateTime = true;
		}
	}

	@Override
	public void pause(){
		// A pause result sets state to IDLE, so after a pause stop() sends nothing, while play()
		// and record() are allowed again.
		if(state == STATE.PLAYING){
			sendServiceRequest(MediaConstants.MESSAGE_PAUSE_PLAYING_REQUEST);
		}
	}

	@Override
	public void stop(){
		if(state == STATE.RECORDING){
			sendServiceRequest(MediaConstants.MESSAGE_STOP_RECORDING_REQUEST);
		}else if(state == STATE.PLAYING){
			sendServiceRequest(MediaConstants.MESSAGE_STOP_PLAYING_REQUEST);
		}
	}

	@Override
	public void destroy(){
		// unbindService throws when not bound; swallowing it lets destroy run twice, for example
		// after MESSAGE_END_SERVICE_RESULT and again from destroyMedia.
		try{
			context.unbindService(recorderServiceConnection);
		}catch(Throwable t){}
	}

	// sends now if bound, otherwise queues until the service connects
	private void sendServiceRequest(int requestId){
		synchronized(requestQueue){
			if(serverMessenger != null){
				try{
					serverMessenger.send(Message.obtain(null, requestId));
				}catch(Throwable t){
					// the service is gone: kept for when it connects again
					requestQueue.add(requestId);
				}
			}else{
				requestQueue.add(requestId);
			}
		}
	}

	@Override
	public String getUrl(){
		if(url == null){
			try{
				File recordedFile = new File(context.getFilesDir(), "RecordedFile.mp3");
				String path = recordedFile.getAbsolutePath();
				url = path.startsWith("/")
					? "file://"+path
					: "file:///"+path;
			}catch(Throwable t){}
		}
		return url;
	}

	/**
	 * Created in the constructor, so replies run on that thread's looper, and the arg fields
	 * arrive as the service set them.
	 */
	private final class MessageHandler extends Handler {
		MessageHandler(){
			super();
		}
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MediaConstants.MESSAGE_START_PLAYING_RESULT:
				onAudioStateChange(MediaConstants.MEDIA_STATE_PLAYING, MXAudioRecorder.this);
				break;
			case MediaConstants.MESSAGE_START_RECORDING_RESULT:
				onAudioStateChange(MediaConstants.MEDIA_STATE_RECORDING, MXAudioRecorder.this);
				break;
			case MediaConstants.MESSAGE_STOP_RECORDING_RESULT:
				// Clearing updateTime makes later progress ticks be ignored until record() or
				// play() sets it again.
				updateTime = false;
				presentationTime = (long)msg.arg1*1000;
				duration = (long)msg.arg2*1000;
				onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
				// The progress report passes 0 percent, 0 position and the final position as the
				// duration, which is the recorded length in ms.
				onAudioProgress(0, 0, presentationTime, MXAudioRecorder.this);
				state = STATE.IDLE;
				break;
			case MediaConstants.MESSAGE_STOP_PLAYING_RESULT:
				updateTime = false;
				presentationTime = (long)msg.arg1*1000;
				duration = (long)msg.arg2*1000;
				// arg1 and arg2 are seconds, so 12 becomes 12000 ms; a zero duration gives 0 percent.
				onAudioProgress(duration > 0 ? (int)(presentationTime*100/duration) : 0, presentationTime, duration, MXAudioRecorder.this);
				onAudioStateChange(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
				// Only a stop that ends playback tells the other players they may resume, matching
				// the PLAYING notice sent by play().
				if(state == STATE.PLAYING){
					onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_STOPPED, MXAudioRecorder.this);
				}
				state = STATE.IDLE;
				break;
			case MediaConstants.MESSAGE_UPDATE_TIME_RESULT:
				if(updateTime){
					presentationTime = (long)msg.arg1*1000;
					duration = (long)msg.arg2*1000;
					onAudioProgress(duration > 0 ? (int)(presentationTime*100/duration) : 0, presentationTime, duration, MXAudioRecorder.this);
				}
				break;
			case MediaConstants.MESSAGE_PAUSE_PLAYING_RESULT:
				onAudioStateChange(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
				onAudioSourceChangeWithState(MediaConstants.MEDIA_STATE_PAUSED, MXAudioRecorder.this);
				state = STATE.IDLE;
				break;
			case MediaConstants.MESSAGE_AUDIO_ERROR_RESULT:
				onAudioError(msg.arg1, MXAudioRecorder.this);
				break;
			case MediaConstants.MESSAGE_END_SERVICE_RESULT:
				// The service ending unbinds this recorder.
				destroy();
				break;
			default:
				// Unknown reply ids fall through to the base Handler, which ignores them.
				super.handleMessage(msg);
				break;
			}
		}
	}

	private final class RecorderServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service){
			synchronized(requestQueue){
				serverMessenger = new Messenger(service);
				try{
					// register for replies, then flush the queued requests
					Message msg = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
					// The service needs replyTo to address its replies, so registration must go
					// first.
					msg.replyTo = clientMessenger;
					serverMessenger.send(msg);
					// Requests go out in the order they were queued, after the register message
					// that sets replyTo.
					for(int requestId: requestQueue){
						serverMessenger.send(Message.obtain(null, requestId));
					}
					// Reached only if every send succeeded; if one throws, the queue keeps all its
					// ids, including those already sent.
					requestQueue.clear();
				}catch(Throwable t){}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name){
			synchronized(requestQueue){
				// Later requests queue until onServiceConnected runs again.
				serverMessenger = null;
			}
		}
	}

}
