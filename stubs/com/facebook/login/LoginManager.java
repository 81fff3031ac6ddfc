/*
 * Stand-in for the Facebook SDK's login manager (sign-in is not rebuilt). A login starts the
 * sign-in screen (ACTION_LOGIN) for a result; the screen returns RESULT_OK with access_token,
 * user_id, expires_in (seconds) and granted_permissions, or with error_message, or
 * RESULT_CANCELED. A token becomes the current AccessToken.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_PUBLISH = "publish";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Sends the permissions without checking them, unlike the Facebook SDK, which throws a
        // FacebookException when a publish permission is asked for with read permissions.
        startLogin(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        startLogin(activity, permissions, true);
    }

    public void logOut() {
        // Only clears the token, while the Facebook SDK's logOut also clears the current profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private void startLogin(Activity activity, Collection<String> permissions, boolean publish) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        intent.putExtra(EXTRA_PUBLISH, publish);
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else if (data.hasExtra("error_message")) {
            callback.onError(new FacebookException(data.getStringExtra("error_message")));
        } else {
            ArrayList<String> granted = data.getStringArrayListExtra("granted_permissions");
            AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                    new HashSet<String>(granted != null ? granted : new ArrayList<String>()),
                    new Date(System.currentTimeMillis() + data.getLongExtra("expires_in", 0) * 1000));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
    }
}
