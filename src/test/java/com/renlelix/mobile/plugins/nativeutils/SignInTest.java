/*
 * Tests Facebook and Gigya sign-in through NativeUtils calls on a Robolectric page. Facebook login
 * is played by taking the activity the plugin starts for result and handing back a result intent.
 * Graph API calls are answered by a LocalHttpServer whose address goes in the facebook.graph.url
 * system property, which is cleared after each test. Gigya screen sets appear as AlertDialogs, and
 * their outcomes are driven through GSAPI callbacks. Each call's outcome is read from the page log
 * as an S01 success or an F09 failure followed by its message text.
 */
package com.renlelix.mobile.plugins.nativeutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.galsania.com.galsania.CKNW.LocalHttpServer;
import com.galsania.com.galsania.CKNW.Page;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.android.GSAPI;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @After
    public void tearDown() {
        // Clears the Graph URL override, so a later test does not send requests to a server that
        // is already closed.
        System.clearProperty("facebook.graph.url");
    }

    /** The Facebook sign-in screen returns its result, as the test plays it. */
    private static Intent signInScreen(Page page, int resultCode, Intent result) {
        // If nothing was started for result, started is null and this line throws; otherwise the
        // result goes back to the page activity, and idle lets the login callbacks run.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        shadowOf(page.activity).receiveResult(started.intent, resultCode, result);
        page.idle();
        return started.intent;
    }

    private static Intent token(String... granted) {
        // Result extras as the sign-in screen returns them: token tok-1, user u-7, a 3600-second
        // lifetime and the granted permission list.
        return new Intent().putExtra("access_token", "tok-1").putExtra("user_id", "u-7").putExtra("expires_in", 3600L)
                .putStringArrayListExtra("granted_permissions", new ArrayList<String>(Arrays.asList(granted)));
    }

    /** Signs in with read permissions, and answers Graph API calls from a local server. */
    private static Page signedIn(LocalHttpServer server) {
        // Points Graph requests at the local server; the property is set before the page starts,
        // as in the first test.
        System.setProperty("facebook.graph.url", server.url(""));
        Page page = Page.start();
        page.call("NativeUtils", "fbLogin", "[\"email\"]");
        signInScreen(page, Activity.RESULT_OK, token("email"));
        return page;
    }

    @Test
    public void facebookLoginGraphApiAndLogout() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer("HTTP/1.1 200 OK", "", "{\"name\":\"Ann\"}")) {
            System.setProperty("facebook.graph.url", server.url(""));
            Page page = Page.start();
            String id = page.call("NativeUtils", "fbLogin", "[\"public_profile\",\"email\"]");
            Intent screen = signInScreen(page, Activity.RESULT_OK, token("public_profile", "email"));
            assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
            // Only read permissions were asked for, so the screen's publish extra is false; the
            // true default makes a missing extra fail.
            assertFalse(screen.getBooleanExtra(LoginManager.EXTRA_PUBLISH, true));
            // The first log line holds the login status JSON after its four-character prefix.
            String status = page.log(id).split("\n")[0];
            assertTrue(status, status.startsWith("S01 "));
            JSONObject auth = new JSONObject(status.substring(4)).getJSONObject("authResponse");
            assertEquals("tok-1", auth.getString("accessToken"));
            assertEquals("u-7", auth.getString("userID"));
            // expiresIn arrives as a string and must exceed 3590, which leaves a few seconds
            // between the 3600-second token being issued and being read.
            assertTrue(Integer.parseInt(auth.getString("expiresIn")) > 3590);

            // a second call before the first one's answer: each gets its own
            String graph = page.call("NativeUtils", "fbGraphAPI", "[\"me?fields=name,email&debug\",[\"email\"]]");
            String second = page.call("NativeUtils", "fbGraphAPI", "[\"me\"]");
            assertEquals("S01 {\"name\":\"Ann\"}\n", page.await(graph, "S01"));
            assertEquals("S01 {\"name\":\"Ann\"}\n", page.await(second, "S01"));
            // The query is sent encoded: the comma becomes %2C, the debug key with no value gets
            // an empty one, and access_token carries the signed-in token.
            assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("GET /me?fields=name%2Cemail&debug=&access_token=tok-1 ")));

            page.call("NativeUtils", "logoutAll", "[]");
            // After logoutAll, Graph calls fail at once with the not-logged-in text.
            assertEquals("F09 sNot logged in to Facebook.\n", page.log(page.call("NativeUtils", "fbGraphAPI", "[\"me\"]")));
        }
    }

    @Test
    public void facebookPermissionKinds() {
        Page page = Page.start();
        page.call("NativeUtils", "fbLogin", "[\"publish_actions\",\"manage_pages\"]");
        // Publish-only permissions open the screen with the publish extra true; the false default
        // makes a missing extra fail. The cancelled result is not asserted here.
        assertTrue(signInScreen(page, Activity.RESULT_CANCELED, null).getBooleanExtra(LoginManager.EXTRA_PUBLISH, false));
        assertTrue(page.log(page.call("NativeUtils", "fbLogin", "[\"email\",\"publish_actions\"]"))
                .endsWith("F09 sYour app can't ask for both read and write permissions.\n"));
        assertEquals("F09 sNo permissions specified at login.\n", page.log(page.call("NativeUtils", "fbLogin", "[]")));
    }

    @Test
    public void facebookLoginCancelledOrFailed() {
        Page page = Page.start();
        String cancelled = page.call("NativeUtils", "fbLogin", "[\"email\"]");
        signInScreen(page, Activity.RESULT_CANCELED, null);
        assertTrue(page.log(cancelled).endsWith("F09 sLogin cancelled.\n"));
        String failed = page.call("NativeUtils", "fbLogin", "[\"email\"]");
        // An OK result that carries only error_message fails with that message as its text.
        signInScreen(page, Activity.RESULT_OK, new Intent().putExtra("error_message", "Network unavailable"));
        assertTrue(page.log(failed).endsWith("F09 sNetwork unavailable\n"));
    }

    @Test
    public void graphApiNeedsTheGrantedPermissionsAndFallsBackThroughErrorTexts() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer("HTTP/1.1 400 Bad Request", "",
                "{\"error\":{\"message\":\"recover\",\"error_user_title\":\"title\",\"error_user_msg\":\"user message\"}}")) {
            Page page = signedIn(server);
            // Asking for a permission that was not granted fails before any request is sent, which
            // the empty request list confirms.
            assertTrue(page.log(page.call("NativeUtils", "fbGraphAPI", "[\"me/friends\",[\"email\",\"user_friends\"]]"))
                    .endsWith("F09 sPermissions not granted.\n"));
            assertTrue(server.requests.isEmpty());

            // For a 400 error, the failure text falls back from error_user_msg to error_user_title
            // to message, and then to Unknown error.
            assertTrue(page.await(page.call("NativeUtils", "fbGraphAPI", "[\"me\"]"), "F09").endsWith("F09 suser message\n"));
            server.respond("HTTP/1.1 400 Bad Request", "", "{\"error\":{\"message\":\"recover\",\"error_user_title\":\"title\"}}");
            assertTrue(page.await(page.call("NativeUtils", "fbGraphAPI", "[\"me\"]"), "F09").endsWith("F09 stitle\n"));
            server.respond("HTTP/1.1 400 Bad Request", "", "{\"error\":{\"message\":\"recover\"}}");
            assertTrue(page.await(page.call("NativeUtils", "fbGraphAPI", "[\"me\"]"), "F09").endsWith("F09 srecover\n"));
            server.respond("HTTP/1.1 400 Bad Request", "", "{\"error\":{}}");
            assertTrue(page.await(page.call("NativeUtils", "fbGraphAPI", "[\"me\"]"), "F09").endsWith("F09 sUnknown error.\n"));
            server.respond("HTTP/1.1 200 OK", "", "[1,2]");
            // A JSON array body on success is passed through unchanged.
            assertTrue(page.await(page.call("NativeUtils", "fbGraphAPI", "[\"me/ids\"]"), "S01").endsWith("S01 [1,2]\n"));
        }
    }

    @Test
    public void gigyaLoginLogoutAndProfileUpdate() throws Exception {
        Page page = Page.start();
        String id = page.call("NativeUtils", "gigyaLogin", "[\"Custom-Login\"]");
        // gigyaLogin shows an AlertDialog titled with the screen set name; the service login below
        // must close it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Custom-Login", shadowOf(dialog).getTitle().toString());
        // Completes a service login; the reported user keeps UID, email and identities and gains
        // an empty nickname where none was given.
        GSAPI.getInstance().onServiceLogin("facebook", new GSObject("{\"UID\":\"g-1\",\"email\":\"ann@example.org\","
                + "\"identities\":[{\"provider\":\"facebook\"}]}"));
        page.idle();
        assertFalse(dialog.isShowing());
        JSONObject user = new JSONObject(page.log(id).split("\n")[0].substring(4));
        assertEquals("g-1", user.getString("UID"));
        assertEquals("ann@example.org", user.getString("email"));
        assertEquals("", user.getString("nickname"));
        assertEquals("facebook", user.getJSONArray("identities").getJSONObject(0).getString("provider"));

        assertEquals("S01 sOK\n", page.log(page.call("NativeUtils", "gigyaLogout", "[]")));

        page.call("NativeUtils", "gigyaProfileUpdate", "[]");
        // With no argument, profile update uses the Default-ProfileUpdate screen set, just as
        // login falls back to Default-RegistrationLogin.
        assertEquals("Default-ProfileUpdate", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void gigyaScreenSetCancelledOrFailed() {
        Page page = Page.start();
        String cancelled = page.call("NativeUtils", "gigyaLogin", "[]");
        assertEquals("Default-RegistrationLogin", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Cancelling the dialog fails the login with Cancelled.
        ShadowDialog.getLatestDialog().cancel();
        page.idle();
        assertEquals("F09 sCancelled.\n", page.log(cancelled));

        String failed = page.call("NativeUtils", "gigyaLogin", "[\"Custom-Login\"]");
        // A service error fails the login with its code in the text.
        GSAPI.getInstance().onServiceError(403005);
        page.idle();
        assertEquals("F09 sError: 403005\n", page.log(failed));
    }
}
