package com.renlelix.mobile.plugins.nativeutils;

import android.content.Intent;
import android.content.res.Resources;

import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for Nativeutils plugin that provides Gigya login functionality.
 */
public final class GigyaManager implements GSPluginListener, GSDialogListener, GSSocializeEventListener {

	//
	// Private Members -----------------------------------------------------------------------------
	//

	// Reference to the plugin's Cordova interface
	private CordovaInterface cordova;

	// Reference to the NativeUtils plugin instance
	private CordovaPlugin nativeUtils;

	// The context of the login request
	private CallbackContext loginContext = null;

	// The context of the logout request
	private CallbackContext logoutContext = null;

	// List of allowed login providers.
	private String providers = null;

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

		// Set up the Gigya instance with our API key.
		try {
			Resources resources = this.cordova.getActivity().getResources();
			String packName = this.cordova.getActivity().getPackageName();
			// getIdentifier returns 0 when the resource is missing. getString(0) then throws,
			// which is swallowed here, so GSAPI stays uninitialized and providers stays null.
			int apiKeyId = resources.getIdentifier("gigya_api_key", "string", packName);
			GSAPI.getInstance().initialize(this.cordova.getActivity(), resources.getString(apiKeyId));
			// Login and logout events come back through onLogin and onLogout, which report to
			// loginContext and logoutContext.
			GSAPI.getInstance().setSocializeEventListener(this);

			// Get the providers that are enabled by the app.
			int providersId = resources.getIdentifier("gigya_providers", "string", packName);
			providers = resources.getString(providersId);
		} catch (Throwable e) {
		}
	}

	/**
	 * Receives activity results; Gigya needs no handling here.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param intent
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/**
	 * Logs the user into the service associated with this helper.
	 * 
	 * @param args - JSON array whose first element is the optional screen set name.
	 * @param callbackContext - The context of the login callback.
	 */
	public void gigyaLogin(JSONArray args, CallbackContext callbackContext) {
		// Only one login can be pending at a time; a new call replaces the earlier context, and
		// that caller never gets a reply.
		loginContext = callbackContext;

		// Set the plugin result so that the JavaScript layer knows there is no result
		// yet and that we want to keep the callback context alive.
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
		pr.setKeepCallback(true);
		loginContext.sendPluginResult(pr);

		// Get the screen set to show to the user from the arguments.
		String screenSet = null;
		try {
			// A missing first argument leaves screenSet null, so the default screen set is used.
			screenSet = args.getString(0);
		} catch (Throwable e) {
		}

		// If we don't have a screenset then use the default one.
		if (screenSet == null) {
			screenSet = "Default-RegistrationLogin";
		}

		GSObject params = new GSObject();
		params.put("screenSet", screenSet);
		// The same screen set name is passed for both the web and mobile keys.
		params.put("mobileScreenSet", screenSet);
		GSAPI.getInstance().showPluginDialog("accounts.screenSet", params, this, this);
	}

	/**
	 * Logs the user out of the service associated with this helper.
	 * 
	 * @param callbackContext - The context of the logout callback.
	 */
	public void gigyaLogout(JSONArray args, CallbackContext callbackContext) {
		logoutContext = callbackContext;

		// Set the plugin result so that the JavaScript layer knows there is no result
		// yet and that we want to keep the callback context alive.
		PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
		pr.setKeepCallback(true);
		logoutContext.sendPluginResult(pr);

		// The reply comes from onLogout; if the SDK never calls onLogout, the callback is never
		// completed.
		GSAPI.getInstance().logout();
	}

	/**
	 * Shows the profile update screen for a Gigya user account.
	 * 
	 * @param args - JSON array whose first element is the optional screen set name.
	 * @param callbackContext - The context of the callback.
	 */
	public void gigyaProfileUpdate(JSONArray args, CallbackContext callbackContext) {
		// Profile update has no callback reply; clearing loginContext stops a pending login from
		// being completed or cancelled by this dialog's events.
		loginContext = null;

		// Get the screen set to show to the user from the arguments.
		String screenSet = null;
		try {
			screenSet = args.getString(0);
		} catch (Throwable e) {
		}

		// If we don't have a screenset then use the default one.
		if (screenSet == null) {
			screenSet = "Default-ProfileUpdate";
		}
		GSObject params = new GSObject();
		params.put("screenSet", screenSet);
		params.put("mobileScreenSet", screenSet);
		GSAPI.getInstance().showPluginDialog("accounts.screenSet", params, this, this);
	}

	/**
	 * Logs out the Gigya user.
	 */
	public void logout() {
		GSAPI.getInstance().logout();
	}

	//
	// GSSocializeEventListener Methods ------------------------------------------------------------
	//

	/**
	 * Returns the login result to the callback context provided by a login request.
	 * 
	 * @param provider - The service provider.
	 * @param user - The logged in user.
	 * @param context - The context from the callback.
	 */
	@Override
	public void onLogin(String provider, GSObject user, Object context) {
		if (loginContext != null) {
			JSONObject obj = null;
			try {
				obj = getJSONObjectFromUser(user);
			} catch (Throwable e) {
				obj = new JSONObject();
			}
			loginContext.success(obj);
			loginContext = null;
		}
	}

	/**
	 * Returns the logout result to the callback.
	 */
	@Override
	public void onLogout(Object context) {
		if (logoutContext != null) {
			logoutContext.success();
			logoutContext = null;
		}
	}

	//
	// GSDialogListener Methods --------------------------------------------------------------------
	//

	/**
	 * Returns the error in the callback.
	 */
	@Override
	public void onDismiss(boolean wasCancelled, GSObject event) {
		// A cancel is reported only while a login is pending. Without an errorCode in the event, a
		// dismiss does nothing, and completion is left to onLogin.
		if (wasCancelled && (loginContext != null)) {
			loginContext.error("Cancelled.");
			loginContext = null;

		} else if (event != null && loginContext != null) {
			// Integer.MIN_VALUE acts as the marker for "no errorCode in the event".
			int errorCode = Integer.MIN_VALUE;
			if (event != null) {
				errorCode = event.getInt("errorCode", errorCode);
			}
			if (errorCode != Integer.MIN_VALUE) {
				String errorStr = "Error: " + errorCode;
				loginContext.error(errorStr);
				loginContext = null;
			}
		}
	}

	//
	// GSPluginListener and GSSocializeEventListener Methods ---------------------------------------
	//

	@Override
	public void onError(GSPluginFragment fragment, GSObject errorObject) {
		// Note: we do the error return inside of the dialog delegate
	}

	@Override
	public void onLoad(GSPluginFragment fragment, GSObject eventObject) {
		// NOP
	}

	@Override
	public void onEvent(GSPluginFragment fragment, GSObject eventObject) {
		// NOP
	}

	@Override
	public void onConnectionAdded(String provider, GSObject user, Object context) {
		// NOP
	}

	@Override
	public void onConnectionRemoved(String provider, Object context) {
		// NOP
	}

	//
	// Helper Methods -------------------------------------------------------------------------------
	//

	/**
	 * Returns a JSON returned from a Gigya user.
	 * 
	 * @param user
	 * @return JSON returned from a Gigya user
	 * @throws JSONException
	 */
	private JSONObject getJSONObjectFromUser(GSObject user) throws JSONException {
		JSONObject obj = new JSONObject();
		// Each missing string field becomes an empty string, so the JavaScript side always gets
		// every key.
		obj.put("UID", user.getString("UID", ""));
		obj.put("loginProvider", user.getString("loginProvider", ""));
		obj.put("nickname", user.getString("nickname", ""));
		obj.put("firstName", user.getString("firstName", ""));
		obj.put("lastName", user.getString("lastName", ""));
		obj.put("email", user.getString("email", ""));
		obj.put("photoURL", user.getString("photoURL", ""));
		obj.put("thumbnailURL", user.getString("thumbnailURL", ""));
		GSArray identities = user.getArray("identities", new GSArray());
		// The identities array is converted by serializing it to JSON text and parsing that again;
		// invalid text throws JSONException, which onLogin turns into an empty object.
		obj.put("identities", new JSONArray(identities.toJsonString()));
		return obj;
	}
}
