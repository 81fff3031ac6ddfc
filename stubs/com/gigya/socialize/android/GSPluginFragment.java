/*
 * Stand-in for the Gigya SDK's plugin view; the stand-in's screen-set is a plain dialog.
 */
package com.gigya.socialize.android;

public class GSPluginFragment {
}
