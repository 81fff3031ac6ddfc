/*
 * Starts the Cordova activity, then loads its configured launch URL into the web view once the
 * base setup in super.onCreate has run.
 */
package com.galsania.com.galsania.CKNW;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);	
	}
	
}
