/*
 * Stand-in for the Gigya SDK's dialog listener.
 */
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSDialogListener {

    void onDismiss(boolean wasCancelled, GSObject event);
}
