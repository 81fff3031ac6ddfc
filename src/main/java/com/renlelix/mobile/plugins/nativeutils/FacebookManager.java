package com.renlelix.mobile.plugins.nativeutils;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class for Nativeutils plugin that provides Facebook login and GraphAPI functionality.
 */
public final class FacebookManager {
	
	//
	// Constants -----------------------------------------------------------------------------------
	//

	// Facebook permission types
	private final static String FB_PUBLISH_PERMISSION_PREFIX = "publish";
	private final static String FB_MANAGE_PERMISSION_PREFIX = "manage";
	@SuppressWarnings("serial")
	private final static Set<String> FB_OTHER_PUBLISH_PERMISSIONS = new HashSet<String>() {{
		add("ads_management");
		add("create_event");
		add("rsvp_event");
	}};

	//
	// Private Members -----------------------------------------------------------------------------
	//

	// Reference to the plugin's Cordova interface
	private CordovaInterface cordova;

	// Reference to the NativeUtils plugin instance
	private CordovaPlugin nativeUtils;

	// The Facebook callback manager and the contexts of the login and graph requests
	private CallbackManager fbCallbackManager = null;
	private CallbackContext fbLoginContext = null;
	private CallbackContext fbGraphContext = null;

	//
	// Public API ----------------------------------------------------------------------------------
	//

	/**
	 * Initializes this helper object with the specified Cordova references.
	 * @param cordova
	 * @param nativeUtils
	 */
	public void initialize(CordovaInterface cordova, CordovaPlugin nativeUtils) {
		this.cordova = cordova;
		this.nativeUtils = nativeUtils;

		// The SDK must be initialized before the callback manager is created and before
		// LoginManager is used.
		FacebookSdk.sdkInitialize(this.cordova.getActivity().getApplicationContext());
		fbCallbackManager = CallbackManager.Factory.create();
		// One login callback is registered for the lifetime of this object; it reports to
		// whichever fbLoginContext is current when the result arrives.
		LoginManager.getInstance().registerCallback(fbCallbackManager, new FbLoginCallback());
	}

	/**
	 * Passes specified result information to the Facebook callback manager.
	 * @param requestCode - Request code from the Cordova activity.
	 * @param resultCode - Result code from the Cordova activity.
	 * @param intent - The Intent sent from Cordova activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Nativeutils implements onActivityResult() so we only get called if we've asked for a
		// result. So, we pass on the result without doing any filtering.
		if (fbCallbackManager != null) {
			// Every result is forwarded without filtering; the callback manager itself ignores
			// request codes that don't belong to Facebook.
			fbCallbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Logs in the user with the provided JSON array of Facebook permission types.
	 * @param args - Facebook permission types to login with.
	 * @param callbackContext - The context of the login callback.
	 */
	public void fbLogin(JSONArray args, CallbackContext callbackContext) {

		// Collect the requested permissions.
		ArrayList<String> permissions = new ArrayList<String>(args.length());
		try {
			for (int i = 0; i < args.length(); i++) {
				permissions.add(args.getString(i));
			}
			
		} catch (Throwable e) {
			// A malformed argument array is treated as if no permissions were given, so the caller
			// gets the "No permissions specified" error rather than a partial login.
			permissions.clear();
		}
		
		// If no permissions have been specified then let the caller know.
		if (permissions.size() > 0) {
			// Save off the callback context so we can return result.
			fbLoginContext = callbackContext;

			// Let the plugin result handler know to keep the callback context alive.
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true);
			fbLoginContext.sendPluginResult(pr);

			// Figure out what kinds of permissions have been requested.
			boolean bPublishPermission = false;
			boolean bReadPermission = false;
			for (String permission : permissions) {
				// One publish permission is enough to force publish login mode; the loop stops as
				// soon as both kinds have been seen, since the outcome can't change after that.
				if (isPublishPermission(permission)) {
					bPublishPermission = true;
				} else {
					bReadPermission = true;
				}

				// Bail if we have found the requested permission types.
				if (bPublishPermission && bReadPermission) {
					break;
				}
			}

			// Lets inform the user if they try to ask for both read and write permissions.
			if (bPublishPermission && bReadPermission) {
				// This error is sent after the NO_RESULT keep-alive above, and fbLoginContext
				// still points to this context, so a later login callback could report to it
				// again.
				callbackContext.error("Your app can't ask for both read and write permissions.");
				return;
			}

			// The activity result has to come back to NativeUtils, which forwards it to
			// onActivityResult here; without this, the callback manager never sees the login
			// result.
			cordova.setActivityResultCallback(nativeUtils);
			// Clearing the current token makes the login callback return only a token produced by
			// this login, not one left over from an earlier session.
			AccessToken.setCurrentAccessToken(null);
			
			// Now that we've iterated through the permissions, if we found any
			// publish permissions we need to use publish login mode otherwise
			// we can just use read permissions.
			if (bPublishPermission) {
				LoginManager.getInstance().logInWithPublishPermissions(cordova.getActivity(), permissions);
			} else {
				LoginManager.getInstance().logInWithReadPermissions(cordova.getActivity(), permissions);
			}
		} else {
			callbackContext.error("No permissions specified at login.");
		}
	}
	
	/**
	 * Returns the status of the Facebook user login.
	 * @return JSON object returning the status of the Facebook user login
	 */
	private JSONObject getFBLoginStatus() {
		String status = null;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			status = "{\"status\": \"unknown\"}";
		} else {
			// Get the number of seconds until the token expires
			Date today = new Date();
			// Seconds until expiry, floored at zero for tokens that have already expired. A token
			// expiring 90,500 ms from now gives 90, since integer division drops the partial
			// second.
			long timeInterval = (accessToken.getExpires().getTime() - today.getTime()) / 1000;
			if (timeInterval <= 0) {
				timeInterval = 0;
			}
			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("{");
			strBuilder.append("\"status\": \"connected\",");
			strBuilder.append("\"authResponse\": {");
			strBuilder.append("\"accessToken\": \"").append(accessToken.getToken()).append("\",");
			strBuilder.append("\"expiresIn\": \"").append(timeInterval).append("\",");
			// Fixed placeholder fields included so the object has the same shape as a web login
			// status; the "sig" value is not a real signature.
			strBuilder.append("\"session_key\": true,\"sig\": \"...\",");
			strBuilder.append("\"userID\": \"").append(accessToken.getUserId()).append("\"");
			strBuilder.append("}");
			strBuilder.append("}");
			status = strBuilder.toString();
		}
		JSONObject obj = null;
		try {
			// If the token or user ID holds a character that breaks the hand-built JSON, parsing
			// fails and an empty object is returned in its place.
			obj = new JSONObject(status);
		} catch (Throwable e) {
			obj = new JSONObject();
		}
		return obj;
	}

	/**
	 * Logs the user out of Facebook.
	 */
	public void logout() {
		AccessToken.setCurrentAccessToken(null);
		LoginManager.getInstance().logOut();
	}

	/**
	 * Runs the specified GraphAPI call and returns the result.
	 * @param args - The GraphAPI path with optional query, followed by an optional array of required permissions.
	 * @param callbackContext - The context of the graph callback.
	 */
	public void fbGraphApi(JSONArray args, CallbackContext callbackContext) {
		// Get the current access token.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// If the user has not logged in then tell the caller we failed.
		if (accessToken == null) {
			callbackContext.error("Not logged in to Facebook.");
		} else {
			// Get the second argument from Cordova to see if there is a list of permissions expected.
			try {
				// Argument 1 is optional. If it is missing or isn't an array, the exception is
				// swallowed and the request goes ahead with no permission check.
				JSONArray myPermissions = args.getJSONArray(1);
				
				for (int i = 0; i < myPermissions.length(); i++) {
					String checkPerm = myPermissions.getString(i);
					
					// If we didn't ask for this or if they were later removed, necessary permissions, then tell the caller we didn't succeed.
					Set<String> grantedPermissions = accessToken.getPermissions();
					// Every listed permission must be in the token's granted set; the first
					// missing one ends the call with an error.
					if (!grantedPermissions.contains(checkPerm)) {
						callbackContext.error("Permissions not granted.");
						return;
					}
				}
				
			} catch (Throwable e) {
			}
			
			// Parse the GraphAPI call that was provided to us and convert it to a Facebook graph request.
			String fbGraphCall = null;
			Bundle params = new Bundle();
			try {
				// Splits "path?k=v&k2=v2" into a path and query parameters. A key without "=" maps
				// to an empty string. Values are passed on as written, without URL decoding.
				String[] parts = args.getString(0).split("\\?");
				fbGraphCall = parts[0];
				String[] p = null;
				if (parts.length > 1) {
					p = parts[1].split("&");
				}
				if (p != null) {
					for (String s : p) {
						String[] kv = s.split("=", 2);
						params.putString(kv[0], (kv.length > 1) ? kv[1] : "");
					}
				}
			} catch (Throwable e) {
			}

			// Save off the callback context so we can return result.
			fbGraphContext = callbackContext;

			// Let the plugin result handler know to keep the callback context alive.
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true);
			fbGraphContext.sendPluginResult(pr);

			// If argument 0 was missing, fbGraphCall is still null here.
			GraphRequest req = GraphRequest.newGraphPathRequest(accessToken, fbGraphCall, new FbGraphCallback(callbackContext));
			req.setParameters(params);

			// Run the request in the background.
			req.executeAsync();
		}
	}

	//
	// Helper Methods ------------------------------------------------------------------------------
	//

	private boolean isPublishPermission(String permission) {
		// Permission names starting with "publish" or "manage", or listed in
		// FB_OTHER_PUBLISH_PERMISSIONS, are treated as publish permissions; every other name,
		// including null, counts as read.
		return permission != null &&
			   (permission.startsWith(FB_PUBLISH_PERMISSION_PREFIX) ||
			    permission.startsWith(FB_MANAGE_PERMISSION_PREFIX) ||
			    FB_OTHER_PUBLISH_PERMISSIONS.contains(permission));
	}

	/**
	 * Returns the user message if there is one, otherwise the user title, otherwise the recovery
	 * message. The result is null when none of them is set or error is null.
	 */
	private String getFbErrorString(FacebookRequestError error) {
		String errorStr = null;
		if (error != null) {
			errorStr = error.getErrorUserMessage();
			if (errorStr == null) {
				errorStr = error.getErrorUserTitle();
			}
			if (errorStr == null) {
				errorStr = error.getErrorRecoveryMessage();
			}
		}
		return errorStr;
	}

	//
	// Helper Classes ------------------------------------------------------------------------------
	//

	/**
	 * Implementation of the Facebook GraphRequest callback interface. 
	 */
	private final class FbGraphCallback implements GraphRequest.Callback {
		// Each request answers its own caller, so requests that overlap don't take each other's context
		private CallbackContext fbGraphContext;

		FbGraphCallback(CallbackContext fbGraphContext) {
			this.fbGraphContext = fbGraphContext;
		}

		@Override
		public void onCompleted(GraphResponse response) {
			if (fbGraphContext != null) {
				if (response.getError() != null) {
					String errorStr = getFbErrorString(response.getError());
					fbGraphContext.error((errorStr != null) ? errorStr : "Unknown error.");
				} else {
					JSONArray jsonArr = response.getJSONArray();
					JSONObject jsonObj = response.getJSONObject();
					// A JSON array result takes priority over an object; a response with neither
					// is reported as success with an empty string.
					if (jsonArr != null) {
						fbGraphContext.success(jsonArr);
					} else if (jsonObj != null) {
						fbGraphContext.success(jsonObj);
					} else {
						fbGraphContext.success("");
					}
				}
				// Cleared after the single reply so that a late or duplicate response can't reach
				// a finished context.
				fbGraphContext = null;
			}
		}
	}

	/**
	 * Implementation of the Facebook login callback interface.
	 */
	private final class FbLoginCallback implements FacebookCallback<LoginResult> {

		@Override
		public void onSuccess(LoginResult loginResult) {
			if (fbLoginContext != null) {
				AccessToken accessToken = AccessToken.getCurrentAccessToken();
				// Success is reported only when a current token exists; without one, the login is
				// reported as cancelled.
				if (accessToken != null) {
					JSONObject loginObj = getFBLoginStatus();
					fbLoginContext.success(loginObj);
				} else {
					fbLoginContext.error("Login cancelled.");
				}
				fbLoginContext = null;
			}
		}

		@Override
		public void onCancel() {
			if (fbLoginContext != null) {
				fbLoginContext.error("Login cancelled.");
				fbLoginContext = null;
			}
		}

		@Override
		public void onError(FacebookException exception) {
			if (fbLoginContext != null) {
				String errorStr = null;
				if (exception != null) {
					errorStr = exception.getMessage();
				}
				fbLoginContext.error((errorStr != null) ? errorStr : "Unknown error.");
				fbLoginContext = null;
			}
		}
	}
}
