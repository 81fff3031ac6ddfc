package com.galsania.com.galsania.CKNW;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays its page: each call of the "calls" property ("service action
 * [json arguments]", separated by ';') goes through Cordova's JS bridge, and every message that
 * came back for it is printed. Outside the default test run:
 * mvn -q test -Dtest=StartApp -Dcalls='NativeUtils getVersionNumber []'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Page page = Page.start();
        System.out.println("loaded " + page.url());
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            String id = page.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
            // results that come later, from other threads, get a moment
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                page.idle();
            }
            System.out.println(call.trim() + " ->");
            System.out.print(page.log(id));
        }
    }
}
