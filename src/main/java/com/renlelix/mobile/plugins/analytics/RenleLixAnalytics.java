/*
 * Cordova plugin that forwards three JavaScript actions to KruxEventAggregator: starting the
 * tracker, page views and events. execute reads the arguments, and each action method checks its
 * required string, packs a KruxTask, posts it to the UI thread and answers the callback at once,
 * before the task has run. The tasks share the kruxEnabled flag, which is set only after
 * initialization returns without throwing, so page views and events handled before that are
 * dropped without notice. Attribute strings are comma-separated key=value pairs that become
 * Bundles.
 */
package com.renlelix.mobile.plugins.analytics;

import android.os.Bundle;

import com.krux.androidsdk.aggregator.KruxEventAggregator;
import com.krux.androidsdk.aggregator.KruxSegments;

import java.util.StringTokenizer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class RenleLixAnalytics extends CordovaPlugin {
	
	public static final String START_KRUX_TRACKER_WITH_ID = "startKruxTrackerWithId";
	public static final String TRACK_PAGE_VIEW_WITH_KRUX = "trackPageViewWithKrux"; 
	public static final String FIRE_EVENT_WITH_KRUX = "fireEventWithKrux";

	
	/**
	 * Written by the initialize task and read by the other tasks, all of them on the UI thread, so
	 * a task sees the flag as it stands after every task posted before it.
	 */
	private boolean kruxEnabled = false;	
		
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// An unmatched action falls through to return true without sending any callback.
		if (START_KRUX_TRACKER_WITH_ID.equals(action)) {
		    String id = args.getString(0);
		    // getBoolean throws JSONException when the second argument is missing or not
		    // convertible, so execute stops before any task is posted.
		    Boolean debug = args.getBoolean(1);
		    startKruxTracker(id, debug, callbackContext);
		}
		else if (TRACK_PAGE_VIEW_WITH_KRUX.equals(action)) {
			String pageView = args.getString(0);
			// optString yields an empty string rather than null when the argument is absent, so
			// parseKruxAttributes then returns an empty Bundle.
			String pageAttributes = args.optString(1);
			String userAttributes = args.optString(2);
			trackPageViewWithKrux(pageView, pageAttributes, userAttributes, callbackContext);
		}
		else if (FIRE_EVENT_WITH_KRUX.equals(action)) {
			String eventUid = args.getString(0);
			String eventAttributes = args.optString(1);
			fireEventWithKrux(eventUid, eventAttributes, callbackContext);
		}		

		return true;
	}
		

	/**
	 * Carries one request's arguments from the plugin call to the UI thread; type decides which of
	 * the fields run reads.
	 */
	private final class KruxTask implements Runnable {

		static final int TYPE_INITIALIZE = 1;
		static final int TYPE_TRACK_PAGE_VIEW = 2;
		static final int TYPE_FIRE_EVENT = 3;

		int type;

		String id;
		Boolean debug;
		String pageView;
		String pageAttributes;
		String userAttributes;
		String eventUid;
		String eventAttributes;

		@Override
		public void run() {

			// Any Throwable from the aggregator is swallowed, so a failed initialize leaves
			// kruxEnabled false and later page views and events are skipped.
			try {
				switch (type) {

				case TYPE_INITIALIZE:
					KruxEventAggregator.initialize(cordova.getActivity(), id,
							new KruxSegmentsCallback(), (debug != null) ? debug
									.booleanValue() : false);
					kruxEnabled = true;
					break;

				case TYPE_TRACK_PAGE_VIEW:
					if (kruxEnabled) {
						Bundle pageAttributesBundle = parseKruxAttributes(pageAttributes);
						Bundle userAttributesBundle = parseKruxAttributes(userAttributes);
						KruxEventAggregator.trackPageView(pageView,
								pageAttributesBundle, userAttributesBundle);
					}
					break;

				case TYPE_FIRE_EVENT:
					if (kruxEnabled) {
						Bundle eventAttributesBundle = parseKruxAttributes(eventAttributes);
						KruxEventAggregator.fireEvent(eventUid,
								eventAttributesBundle);
					}
					break;
				}
			} catch (Throwable e) {
				// ignore errors
			}
		}
	}

	private void startKruxTracker(String id, Boolean debug,
			CallbackContext callbackContext) {

		// A null or empty id is rejected before anything is posted; success only means the task
		// was queued, not that initialization worked.
		if (id != null && id.length() > 0) {
			KruxTask task = new KruxTask();
			task.type = KruxTask.TYPE_INITIALIZE;
			task.id = id;
			task.debug = debug;
			cordova.getActivity().runOnUiThread(task);
			callbackContext.success("Krux task: initialize");
		} else {
			callbackContext.error("Krux config id is not valid");
		}
	}

	private void trackPageViewWithKrux(String pageView, String pageAttributes,
			String userAttributes, CallbackContext callbackContext) {

		if (pageView != null && pageView.length() > 0) {
			KruxTask task = new KruxTask();
			task.type = KruxTask.TYPE_TRACK_PAGE_VIEW;
			task.pageView = pageView;
			task.pageAttributes = pageAttributes;
			task.userAttributes = userAttributes;
			cordova.getActivity().runOnUiThread(task);
			callbackContext.success("Krux task: trackPageView");
		} else {
			callbackContext.error("Krux: pageView is invalid");
		}
	}

	private void fireEventWithKrux(String eventUid, String eventAttributes,
			CallbackContext callbackContext) {

		if (eventUid != null && eventUid.length() > 0) {
			KruxTask task = new KruxTask();
			task.type = KruxTask.TYPE_FIRE_EVENT;
			task.eventUid = eventUid;
			task.eventAttributes = eventAttributes;
			cordova.getActivity().runOnUiThread(task);
			callbackContext.success("Krux task: fireEvent");
		} else {
			callbackContext.error("Krux: eventUid is invalid");
		}
	}

	// Parses "key=value" pairs separated by commas into a Bundle
	private Bundle parseKruxAttributes(String attributes) {
		
		// Null input gives a null Bundle; for example "a=1,b,=2,c=3=4" gives a=1 and c=3, since
		// "b" and "=2" each produce only one token and "4" is ignored, while a repeated key keeps
		// its last value.
		Bundle bundle = null;
		if (attributes != null) {
			bundle = new Bundle();
			StringTokenizer stringTokenizer = new StringTokenizer(attributes, ",");
			while (stringTokenizer.hasMoreTokens()) {
				String next = stringTokenizer.nextToken();
				String key = null, value = null;
				StringTokenizer strTokenizer = new StringTokenizer(next, "=");
				if (strTokenizer.hasMoreTokens())
					key = strTokenizer.nextToken();
				if (strTokenizer.hasMoreTokens())
					value = strTokenizer.nextToken();
				if (key != null && value != null)
					bundle.putString(key, value);
			}
		}		
		return bundle;
	}

	/**
	 * Segment strings from the aggregator arrive here and are discarded.
	 */
	private final class KruxSegmentsCallback implements KruxSegments {

		@Override
		public void getSegments(String segments) {
		}

	}

}
