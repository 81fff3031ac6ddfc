/*
 * Stand-in for the Gigya SDK (sign-in is not rebuilt). A screen-set is a plain dialog: cancelling
 * it tells the dialog listener so. The Gigya service signs a user in with onServiceLogin, or ends
 * the screen-set with an error code with onServiceError; logout reaches the socialize listener.
 */
package com.gigya.socialize.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

public class GSAPI {

    private static GSAPI instance;

    private Context context;
    private GSSocializeEventListener socializeEventListener;
    private Dialog pluginDialog;
    private GSObject dismissEvent;

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    /**
     * The API key is ignored here; the Gigya SDK sends it with its requests.
     */
    public void initialize(Context context, String apiKey) {
        this.context = context;
    }

    public void setSocializeEventListener(GSSocializeEventListener listener) {
        socializeEventListener = listener;
    }

    public void showPluginDialog(String plugin, GSObject params, final GSPluginListener pluginListener,
            final GSDialogListener dialogListener) {
        final GSPluginFragment fragment = new GSPluginFragment();
        dismissEvent = null;
        pluginDialog = new AlertDialog.Builder(context)
                .setTitle(params.getString("screenSet", plugin))
                .setMessage(plugin)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        pluginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissEvent = null;
                if (dialogListener != null) {
                    dialogListener.onDismiss(true, null);
                }
            }
        });
        pluginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissEvent != null) {
                    if (pluginListener != null) {
                        pluginListener.onError(fragment, dismissEvent);
                    }
                    if (dialogListener != null) {
                        dialogListener.onDismiss(false, dismissEvent);
                    }
                }
            }
        });
        pluginDialog.show();
        if (pluginListener != null) {
            // Here onLoad comes at once with the caller's params and onEvent never comes; the
            // Gigya SDK sends both as the screen-set loads and acts.
            pluginListener.onLoad(fragment, params);
        }
    }

    /** The Gigya service signed a user in: the listener hears it and the screen-set closes. */
    public void onServiceLogin(String provider, GSObject user) {
        if (socializeEventListener != null) {
            socializeEventListener.onLogin(provider, user, null);
        }
        if (pluginDialog != null) {
            pluginDialog.dismiss();
        }
    }

    /** The Gigya service ended the screen-set with an error. */
    public void onServiceError(int errorCode) {
        dismissEvent = new GSObject();
        dismissEvent.put("errorCode", errorCode);
        if (pluginDialog != null) {
            pluginDialog.dismiss();
        }
    }

    public void logout() {
        if (socializeEventListener != null) {
            socializeEventListener.onLogout(null);
        }
    }
}
