/*
 * Defines shared constants and contains no logic: integer message codes, string keys, media state
 * and error codes, notification modes, action and order strings, and one notification id. Code
 * that sends a value and code that reads it must both use these constants, since they match only
 * on the exact number or string.
 */
package com.renlelix.mobile.plugins.nativeutils;

public class MediaConstants {

	/**
	 * Each request code is odd and its result is the next even number, for example 1 and 2, or 13
	 * and 14, so a result code is always its request code plus one.
	 */
	public static final int MESSAGE_REGISTER_CLIENT_REQUEST = 1;
	public static final int MESSAGE_REGISTER_CLIENT_RESULT = 2;

	public static final int MESSAGE_START_RECORDING_REQUEST = 3;
	public static final int MESSAGE_START_RECORDING_RESULT = 4;

	public static final int MESSAGE_STOP_RECORDING_REQUEST = 5;
	public static final int MESSAGE_STOP_RECORDING_RESULT = 6;

	public static final int MESSAGE_START_PLAYING_REQUEST = 7;
	public static final int MESSAGE_START_PLAYING_RESULT = 8;

	public static final int MESSAGE_PAUSE_PLAYING_REQUEST = 9;
	public static final int MESSAGE_PAUSE_PLAYING_RESULT = 10;

	public static final int MESSAGE_STOP_PLAYING_REQUEST = 11;
	public static final int MESSAGE_STOP_PLAYING_RESULT = 12;

	public static final int MESSAGE_UPDATE_TIME_REQUEST = 13;
	public static final int MESSAGE_UPDATE_TIME_RESULT = 14;

	/**
	 * Numbering jumps from 14 to 21 here, leaving 15 to 20 unassigned, but the pattern of an odd
	 * request followed by an even result still holds.
	 */
	public static final int MESSAGE_UPDATE_TRACK_INFO_REQUEST = 21;
	public static final int MESSAGE_UPDATE_TRACK_INFO_RESULT = 22;

	public static final int MESSAGE_UPDATE_ARTWORK_REQUEST = 23;
	public static final int MESSAGE_UPDATE_ARTWORK_RESULT = 24;

	public static final int MESSAGE_END_SERVICE_REQUEST = 25;
	public static final int MESSAGE_END_SERVICE_RESULT = 26;

	public static final int MESSAGE_AUDIO_ERROR_REQUEST = 27;
	public static final int MESSAGE_AUDIO_ERROR_RESULT = 28;

	/**
	 * Codes from 2001 upward sit far above the request and result codes, which stop at 28, so the
	 * two groups never share a value. These lines are not in numeric order: 2006 and 2007 come
	 * before 2004, and 2001 to 2003 come after it.
	 */
	public static final int MESSAGE_CLIENT_AUDIO_STATE_CHANGE = 2006;
	public static final int MESSAGE_CLIENT_AUDIO_ERROR = 2007;

	public static final int MESSAGE_CLIENT_UPDATE_NOW_PLAYING = 2004;
	public static final int MESSAGE_CLIENT_AUDIO_STOPPED_FOR_PLAYER = 2005;
	public static final int MESSAGE_SERVICE_UPDATE_PLAY_STATE = 2001;
	public static final int MESSAGE_SERVICE_UPDATE_PAUSE_STATE = 2002;
	public static final int MESSAGE_SERVICE_UPDATE_STOP_STATE = 2003;

	public static final int MESSAGE_SERVICE_ACTIVITY_RESUMED = 2008;
	public static final int MESSAGE_SERVICE_ACTIVITY_PAUSED = 2009;
	public static final int MESSAGE_SERVICE_ENABLE_RESUME_IN_BACKGROUND = 2010;
	public static final int MESSAGE_SERVICE_DISABLE_RESUME_IN_BACKGROUND = 2011;
	public static final int MESSAGE_SERVICE_SET_STREAM_URL = 2012;
	public static final int MESSAGE_SERVICE_PLAY_STREAM = 2013;
	public static final int MESSAGE_SERVICE_PAUSE_STREAM = 2014;
	public static final int MESSAGE_SERVICE_STOP_STREAM = 2015;
	public static final int MESSAGE_SERVICE_DESTROY_STREAM = 2016;

	/**
	 * The values 2017 to 2019 are unassigned, and this group continues from 2020 to 2025.
	 */
	public static final int MESSAGE_SERVICE_REMOTE_TOGGLE = 2020;
	public static final int MESSAGE_SERVICE_REMOTE_PLAY = 2021;
	public static final int MESSAGE_SERVICE_REMOTE_PAUSE = 2022;
	public static final int MESSAGE_SERVICE_REMOTE_STOP = 2023;
	public static final int MESSAGE_SERVICE_ENABLE_USE_REMOTE_CONTROLS = 2024;
	public static final int MESSAGE_SERVICE_DISABLE_USE_REMOTE_CONTROLS = 2025;

	/**
	 * Each key's string equals its constant name without the KEY_ prefix; writer and reader must
	 * use the same constant for the value to be found.
	 */
	public static final String KEY_TRACK_TITLE = "TRACK_TITLE";
	public static final String KEY_TRACK_ARTIST = "TRACK_ARTIST";
	public static final String KEY_TRACK_ARTWORK = "TRACK_ARTWORK";

	public static final String KEY_MAIN_ACTIVITY_PACKAGE_NAME = "MAIN_ACTIVITY_PACKAGE_NAME";
	public static final String KEY_MAIN_ACTIVITY_CLASS_NAME = "MAIN_ACTIVITY_CLASS_NAME";

	public static final String KEY_ALARM_TITLE = "ALARM_TITLE";
	public static final String KEY_ALARM_BODY = "ALARM_BODY";

	public static final String KEY_STREAM_URL = "STREAM_URL";

	/**
	 * NONE is 0, which lies outside the 1001 to 1008 range used by every other state.
	 */
	public static final int MEDIA_STATE_NONE = 0;
	public static final int MEDIA_STATE_PREPARED = 1001;
	public static final int MEDIA_STATE_BUFFERING = 1002;
	public static final int MEDIA_STATE_PLAYING = 1003;
	public static final int MEDIA_STATE_PAUSED = 1004;
	public static final int MEDIA_STATE_STOPPED = 1005;
	public static final int MEDIA_STATE_RECORDING = 1006;
	public static final int MEDIA_STATE_ENCODING = 1007;
	public static final int MEDIA_STATE_ERROR = 1008;

	/**
	 * Error codes share numbers with the states above: 1001 is both PREPARED and
	 * GET_PROPERTY_FAILED, and 1005, 1006 and 1007 are also STOPPED, RECORDING and ENCODING. A
	 * bare integer therefore cannot say which set it belongs to, so the reader has to know from
	 * context.
	 */
	public static final int MEDIA_ERROR_NETWORK_CONNECTION_FAILED = 1000;
	public static final int MEDIA_ERROR_FILE_STREAM_GET_PROPERTY_FAILED = 1001;
	public static final int MEDIA_ERROR_FILE_STREAM_OPEN_FAILED = 1005;
	public static final int MEDIA_ERROR_FILE_STREAM_NOT_SUPPORTED = 1006;
	public static final int MEDIA_ERROR_AUDIO_DATA_NOT_FOUND = 1007;
	public static final int MEDIA_ERROR_AUDIO_BUFFER_ENQUEUE_FAILED = 1010;
	public static final int MEDIA_ERROR_AUDIO_BUFFER_RELEASE_FAILED = 1016;
	public static final int MEDIA_ERROR_TIMED_OUT = 1022;
	public static final int MEDIA_ERROR_FILE_DECODER_CREATION_FAILED = 1023;


	/**
	 * These two modes are 1 and 2, the same numbers as the register request and result codes, so
	 * the place where a value is read decides its meaning.
	 */
	public static final int NOTIFICATION_MODE_PLAYBACK = 1;
	public static final int NOTIFICATION_MODE_ALARM = 2;

	/**
	 * ACTION_STOP and ORDER_STOP hold the identical string, so comparing strings alone cannot tell
	 * one from the other.
	 */
	public static final String ACTION_PLAY_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PLAY_PAUSE";
	public static final String ACTION_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
	public static final String ACTION_ORDER = "com.renlelix.mobile.plugins.nativeutils.action.ORDER";
	public static final String ACTION_ORDER_KEY = "com.renlelix.mobile.plugins.nativeutils.action.ORDER_KEY";

	/**
	 * The seven ORDER_ strings are all distinct from one another, so each one maps to exactly one
	 * playback command.
	 */
	public static final String ORDER_TOGGLE_PLAYBACK = "com.renlelix.mobile.plugins.nativeutils.action.TOGGLE_PLAYBACK";
	public static final String ORDER_PLAY = "com.renlelix.mobile.plugins.nativeutils.action.PLAY";
	public static final String ORDER_PAUSE = "com.renlelix.mobile.plugins.nativeutils.action.PAUSE";
	public static final String ORDER_STOP = "com.renlelix.mobile.plugins.nativeutils.action.STOP";
	public static final String ORDER_SKIP = "com.renlelix.mobile.plugins.nativeutils.action.SKIP";
	public static final String ORDER_REWIND = "com.renlelix.mobile.plugins.nativeutils.action.REWIND";
	public static final String ORDER_URL = "com.renlelix.mobile.plugins.nativeutils.action.URL";

	/**
	 * One fixed id is shared by every use, so all code that refers to the audio player
	 * notification points at the same one.
	 */
	public static final int AUDIO_PLAYER_NOTIFICATION_ID = 410;
}
