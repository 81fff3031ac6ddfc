/*
 * Starts the app under Robolectric, checks that the launch page loaded, and calls
 * NativeUtils.getVersionNumber through the JS bridge.
 */
package com.galsania.com.galsania.CKNW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

    @Test
    public void startsLoadsTheLaunchPageAndTheOnloadPlugin() {
        Page page = Page.start();
        assertEquals(Page.ORIGIN, page.url());
        String id = page.call("NativeUtils", "getVersionNumber", "[]");
        // Expects a success message with keep flag 0, status 1, and the version string as payload.
        assertTrue(page.log(id), page.log(id).contains("S01 s1.0.0"));
    }
}
