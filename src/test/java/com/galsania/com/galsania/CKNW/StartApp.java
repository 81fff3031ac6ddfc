package com.galsania.com.galsania.CKNW;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and plays its page: each call of the "calls" property ("service action
 * [json arguments]", separated by ';') goes through Cordova's JS bridge, and every message that
 * came back for it by the end of the run is printed. Outside the default test run:
 * mvn -q test -Dtest=StartApp -Dcalls='NativeUtils getVersionNumber []'
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Page page = Page.start();
        System.out.println("loaded " + page.url());
        List<String[]> sent = new ArrayList<>();
        // Without the property the empty string splits into one empty call, which the length check
        // skips, so only the load line is printed.
        for (String call : System.getProperty("calls", "").split(";")) {
            // The limit of 3 keeps the JSON arguments in one piece even when they hold spaces: "A
            // b [1, 2]" gives "A", "b" and "[1, 2]".
            String[] parts = call.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            sent.add(new String[] {call.trim(), page.call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]")});
            settle(page);
        }
        // a kept callback gets messages after later calls too: print each call's whole log at the end
        settle(page);
        for (String[] call : sent) {
            System.out.println(call[0] + " ->");
            System.out.print(page.log(call[1]));
        }
    }

    /** Results that come later, from other threads, get a moment. */
    private static void settle(Page page) throws InterruptedException {
        // 100 rounds of 10 ms give later results about a second, with the page's queued work run
        // after each sleep.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            page.idle();
        }
    }
}
