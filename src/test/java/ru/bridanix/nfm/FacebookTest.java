/*
 * Tests the Facebook login, token, profile and Graph request flow of the activity's Facebook
 * object. FacebookLoginActivity runs as its own Robolectric activity, and its result is passed
 * back by hand. Each test launches the app first and logs out afterwards, so no token carries
 * over. Outcomes are read from the native callbacks printed to the captured output.
 */
package ru.bridanix.nfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FacebookTest extends AppTestBase {
    private AppActivity _activity;
    private Facebook _facebook;

    @Before
    public void launchApp() throws Exception {
        _activity = launch();
        _facebook = (Facebook) _activity.getFacebook();
    }

    @After
    public void logOut() {
        _facebook.logout();
    }

    /** Starts the game's login; the login activity runs until it has shown its first page. */
    private ShadowActivity.IntentForResult startLogin(boolean signInPageOpens) {
        // With signInPageOpens false, checkActivities(true) makes any start of an unresolvable
        // activity throw ActivityNotFoundException. That produces the case where no app opens the
        // page. With true, starts are only recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(!signInPageOpens);
        _facebook.login();
        return shadowOf(_activity).getNextStartedActivityForResult();
    }

    /**
     * Runs the looper so the login activity can finish, then delivers its result code and intent
     * to the game's activity as the answer to the login request.
     */
    private void finishLogin(ShadowActivity.IntentForResult login, FacebookLoginActivity loginActivity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginActivity.isFinishing());
        shadowOf(_activity).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), shadowOf(loginActivity).getResultIntent());
    }

    private void logIn() throws Exception {
        ShadowActivity.IntentForResult login = startLogin(false);
        assertEquals(FacebookLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // With no app to open the page, the login activity must finish on its own, and native must
        // see nativeOnLogin(true, false).
        finishLogin(login, Robolectric.buildActivity(FacebookLoginActivity.class, login.intent).setup().get());
        awaitOutput("nativeOnLogin(true, false)");
    }

    @Test
    public void loginFallsBackToDeviceSignInWhenNoAppOpensThePage() throws Exception {
        logIn();
        Bundle token = _facebook.getAccessToken();
        assertTrue(_facebook.isLoggedIn());
        // A 15-digit user ID, and the token string appears in the token-change callback.
        assertTrue(token.getString("userID").matches("\\d{15}"));
        awaitOutput("nativeOnAccessTokenChanged(" + token.getString("token") + ")");
        awaitOutput("nativeOnProfileChanged()");
    }

    @Test
    public void cancelledAndFailedSignInReachNative() throws Exception {
        // Each run opens a VIEW page and answers it with the given code and an empty intent. The
        // two runs must print nativeOnLogin(false, true) and nativeOnLogin(false, false) and leave
        // no one logged in.
        for (int resultCode : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            ShadowActivity.IntentForResult login = startLogin(true);
            FacebookLoginActivity loginActivity = Robolectric.buildActivity(FacebookLoginActivity.class, login.intent).setup().get();
            Intent page = shadowOf(loginActivity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            shadowOf(loginActivity).receiveResult(page, resultCode, new Intent());
            finishLogin(login, loginActivity);
        }
        awaitOutput("nativeOnLogin(false, true)");
        awaitOutput("nativeOnLogin(false, false)");
        assertFalse(_facebook.isLoggedIn());
    }

    @Test
    public void logoutDropsTheToken() throws Exception {
        logIn();
        _facebook.logout();
        awaitOutput("nativeOnAccessTokenChanged()");
        assertFalse(_facebook.isLoggedIn());
        assertTrue(_facebook.getAccessToken().isEmpty());
    }

    @Test
    public void graphRequestsAnswerThroughTheirTag() throws Exception {
        logIn();
        Bundle fields = new Bundle();
        fields.putString("fields", "id,name,first_name,last_name,email,picture.type(large)");
        // The __profile__ tag sends the answer to nativeOnFetchProfile as a Bundle whose image_url
        // is built from the userID. Other tags reach nativeOnApiResponse with a JSON body. "me"
        // and "/me" both answer, while me/garage fails with null.
        _facebook.api("me", fields, "__profile__");
        awaitOutput("nativeOnFetchProfile(true, , Bundle[{");
        awaitOutput("image_url=https://graph.facebook.com/" + _facebook.getAccessToken().getString("userID") + "/picture");
        _facebook.api("/me", null, "whoami");
        awaitOutput("nativeOnApiResponse(true, , whoami, {\"id\":\"" + _facebook.getAccessToken().getString("userID") + "\",\"name\":\"User ");
        _facebook.api("me/garage", null, "garage");
        awaitOutput("nativeOnApiResponse(false, , garage, null)");

        _facebook.logout();
        // After logout, a request tagged ghost must print nothing within 200 ms plus one looper
        // run.
        _facebook.api("me", null, "ghost");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(output().contains("ghost"));
    }

    @Test
    public void destroyStopsBothTrackers() throws Exception {
        logIn();
        awaitOutput("nativeOnProfileChanged()");
        // After destroy, logout must report no token change. Splitting with limit -1 and
        // subtracting one counts the occurrences, and the single profile change must be the one
        // from login.
        _facebook.onActivityDestroy(_activity);
        _facebook.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(output().contains("nativeOnAccessTokenChanged()"));
        assertEquals(1, output().split("nativeOnProfileChanged", -1).length - 1);
    }

    @Test
    public void loginActivityRethrowsWhenNotShowingLogin() {
        // With activity checks on, a login activity started with a plain intent must let
        // ActivityNotFoundException from a VIEW start propagate.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FacebookLoginActivity activity = Robolectric.buildActivity(FacebookLoginActivity.class, new Intent()).setup().get();
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/"));
        assertThrows(ActivityNotFoundException.class, () -> activity.startActivityForResult(page, 1));
    }
}
