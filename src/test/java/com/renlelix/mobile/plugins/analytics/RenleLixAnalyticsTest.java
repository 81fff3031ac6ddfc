/*
 * Drives the analytics plugin through the page's Cordova bridge and checks two things: the reply
 * each call logs, and what the Krux side recorded in Robolectric's log under the
 * KruxEventAggregator tag. Each test starts its own page and makes its calls in order.
 */
package com.renlelix.mobile.plugins.analytics;

import static org.junit.Assert.assertEquals;

import com.galsania.com.galsania.CKNW.Page;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RenleLixAnalyticsTest {

    /** What the Krux stand-in was given. */
    private static List<String> krux() {
        // Gathers the message of every log entry under that tag into one list, so a test can
        // compare the whole sequence of Krux calls at once.
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KruxEventAggregator")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startTrackPageViewAndFireEvent() {
        Page page = Page.start();
        assertEquals("S01 sKrux task: initialize\n", page.log(page.call("RenleLixAnalytics", "startKruxTrackerWithId", "[\"cfg-1\",true]")));
        assertEquals("S01 sKrux task: trackPageView\n", page.log(page.call("RenleLixAnalytics", "trackPageViewWithKrux", "[\"home\",\"section=news\",\"age=30\"]")));
        assertEquals("S01 sKrux task: fireEvent\n", page.log(page.call("RenleLixAnalytics", "fireEventWithKrux", "[\"ev-1\",\"button=play\"]")));
        // Attributes given as "key=value" strings are recorded inside braces, and the start call's
        // flag shows as debug=true.
        assertEquals(List.of("initialize cfg-1 debug=true", "trackPageView home {section=news} {age=30}", "fireEvent ev-1 {button=play}"), krux());
    }

    @Test
    public void callsBeforeStartAreDroppedAndEmptyIdsRefused() {
        Page page = Page.start();
        page.call("RenleLixAnalytics", "trackPageViewWithKrux", "[\"home\"]");
        page.call("RenleLixAnalytics", "fireEventWithKrux", "[\"ev-1\"]");
        // Both calls made before startKruxTrackerWithId left nothing in the Krux log.
        assertEquals(List.of(), krux());
        assertEquals("F09 sKrux config id is not valid\n", page.log(page.call("RenleLixAnalytics", "startKruxTrackerWithId", "[\"\",false]")));
        assertEquals("F09 sKrux: pageView is invalid\n", page.log(page.call("RenleLixAnalytics", "trackPageViewWithKrux", "[\"\"]")));
        assertEquals("F09 sKrux: eventUid is invalid\n", page.log(page.call("RenleLixAnalytics", "fireEventWithKrux", "[\"\"]")));
    }

    @Test
    public void attributesSkipEmptyKeysAndValuesKeepTheLastValueAndDropTextAfterASecondEquals() {
        Page page = Page.start();
        page.call("RenleLixAnalytics", "startKruxTrackerWithId", "[\"cfg-1\",false]");
        // Worked example: "b=" has an empty value and "=c" an empty key, so both are skipped.
        // "d=2=3" keeps only 2, and "a=4" replaces the earlier a=1, which gives {a=4,d=2}.
        page.call("RenleLixAnalytics", "fireEventWithKrux", "[\"ev-2\",\"a=1,b=,=c,d=2=3,a=4\"]");
        // Index 1, since entry 0 is the initialize from the start call.
        assertEquals("fireEvent ev-2 {a=4,d=2}", krux().get(1));
    }
}
