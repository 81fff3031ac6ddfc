/*
 * Dialog that hosts the in-app browser and decides what the back button does. With no browser
 * attached it simply dismisses; otherwise it goes back in the page history when hardware back is
 * enabled and history exists, else it closes the browser unless menu mode is active, where back
 * does nothing.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import android.app.Dialog;
import android.content.Context;

public class RenleLixInAppBrowserDialog extends Dialog {

    Context context;
    RenleLixInAppBrowser inAppBrowser = null;

    public RenleLixInAppBrowserDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public void setInAppBroswer(RenleLixInAppBrowser browser) {
        this.inAppBrowser = browser;
    }

    @Override
    public void onBackPressed() {
        if (this.inAppBrowser == null) {
            this.dismiss();
        } else {
            if (inAppBrowser.hardwareBack() && inAppBrowser.canGoBack()) {
                inAppBrowser.goBack();
            } else if (!inAppBrowser.isMenuMode()) {
                inAppBrowser.closeDialog();
            }
        }
    }
}
