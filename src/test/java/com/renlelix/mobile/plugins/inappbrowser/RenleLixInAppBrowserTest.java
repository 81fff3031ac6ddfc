/*
 * Opens the in-app browser through the bridge and checks how its dialog treats the back key under
 * different option strings. It also checks that closing reports an exit message to the open call's
 * callback. The open helper fills the page and id fields that each test's later calls and log
 * checks read, so every test calls it first.
 */
package com.renlelix.mobile.plugins.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsania.com.galsania.CKNW.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RenleLixInAppBrowserTest {

    private static final String EXIT = "S01 {\"type\":\"exit\"}\n";

    private Page page;
    private String id;

    private RenleLixInAppBrowserDialog open(String options) {
        page = Page.start();
        id = page.call("RenleLixInAppBrowser", "open", "[\"http://news.example/a.html\",\"_blank\",\"" + options + "\"]");
        // Idling the main looper lets the dialog show before Robolectric's latest dialog is taken;
        // the cast expects that dialog to be the plugin's.
        page.idle();
        return (RenleLixInAppBrowserDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null when there
     * is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user follows a link, so the browser has a page to go back to. */
    private static WebView browse(RenleLixInAppBrowserDialog dialog) {
        WebView webView = webView(dialog.getWindow().getDecorView());
        webView.loadUrl("http://news.example/b.html");
        // The shadow's back flag is set directly, so the WebView reports that it can go back.
        shadowOf(webView).setCanGoBack(true);
        return webView;
    }

    @Test
    public void opensThePageGoesBackThenCloses() {
        RenleLixInAppBrowserDialog dialog = open("location=no");
        assertTrue(dialog.isShowing());
        WebView webView = browse(dialog);
        assertEquals("http://news.example/b.html", shadowOf(webView).getLastLoadedUrl());
        dialog.onBackPressed();
        // With history, back calls goBack once and the dialog stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(dialog.isShowing());

        page.call("RenleLixInAppBrowser", "close", "[]");
        page.idle();
        assertFalse(dialog.isShowing());
        // Closing leaves exactly one exit message on the open call's log.
        assertEquals(EXIT, page.log(id));
    }

    @Test
    public void backWithoutHistoryCloses() {
        RenleLixInAppBrowserDialog dialog = open("");
        // With no history, back closes the dialog and sends the same exit message as close does.
        dialog.onBackPressed();
        page.idle();
        assertFalse(dialog.isShowing());
        assertEquals(EXIT, page.log(id));
    }

    @Test
    public void backWithHardwareBackOffClosesDespiteHistory() {
        RenleLixInAppBrowserDialog dialog = open("hardwareback=no");
        WebView webView = browse(dialog);
        dialog.onBackPressed();
        page.idle();
        // With hardwareback=no, back never calls goBack, even with history, and closes the dialog
        // instead.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backInMenuModeWithoutHistoryStays() {
        RenleLixInAppBrowserDialog dialog = open("menu=yes,hardwareback=yes");
        dialog.onBackPressed();
        page.idle();
        assertTrue(dialog.isShowing());
        // In menu mode, back without history keeps the dialog open and sends nothing to the page.
        assertEquals("", page.log(id));
    }
}
