/*
 * Stand-in for the Facebook Android SDK's LoginClient (a sign-in service, not rebuilt here): runs a
 * login request through its methods in turn. The first starts the service's sign-in page; when no
 * app can open it (a result marked NO_ACTIVITY_EXCEPTION), the next is the stand-in's own sign-in,
 * which makes a user on this device, with an id and a token made here, and keeps its Graph data in
 * FacebookSdk. There is no network, so no answer of the sign-in page is read: any other result from
 * it ends the login as cancelled or failed.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginClient {
    static final String EXTRA_PERMISSIONS = "com.facebook.login.permissions";
    static final String EXTRA_TOKEN = "com.facebook.login.access_token";
    static final String EXTRA_USER_ID = "com.facebook.login.user_id";
    static final String EXTRA_ERROR = "com.facebook.login.error";
    private static final int REQUEST_CODE_SIGN_IN_PAGE = 1;
    private static final int METHOD_SIGN_IN_PAGE = 0;
    private static final int METHOD_DEVICE_SIGN_IN = 1;

    private final LoginFragment _fragment;
    private final Request _request;
    private int _currentMethod = -1;

    public static class Request {
        private final ArrayList<String> _permissions;

        public Request(Collection<String> permissions) {
            _permissions = new ArrayList<>(permissions);
        }

        /** The request that the intent carries, or null. */
        public static Request fromIntent(Intent intent) {
            ArrayList<String> permissions = intent.getStringArrayListExtra(EXTRA_PERMISSIONS);
            return permissions != null ? new Request(permissions) : null;
        }

        void putInto(Intent intent) {
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, _permissions);
        }
    }

    LoginClient(LoginFragment fragment, Request request) {
        _fragment = fragment;
        _request = request;
    }

    /** Starts the first method once; a later resume goes on with the one that runs. */
    void startOrContinueAuth() {
        if (_currentMethod < 0) {
            tryNextMethod();
        }
    }

    private void tryNextMethod() {
        _currentMethod++;
        if (_currentMethod == METHOD_SIGN_IN_PAGE) {
            startSignInPage();
        } else if (_currentMethod == METHOD_DEVICE_SIGN_IN) {
            signInOnDevice();
        }
    }

    private void startSignInPage() {
        FacebookActivity activity = _fragment.getActivity();
        activity.getActivityResultRegistry().registerCallback(REQUEST_CODE_SIGN_IN_PAGE, this::onSignInPageResult);
        Uri page = Uri.parse("https://m.facebook.com/dialog/oauth").buildUpon()
                .appendQueryParameter("scope", String.join(",", _request._permissions))
                .appendQueryParameter("response_type", "token")
                .build();
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, page), REQUEST_CODE_SIGN_IN_PAGE);
    }

    private boolean onSignInPageResult(int resultCode, Intent data) {
        if (data != null && data.getBooleanExtra(CustomTabMainActivity.NO_ACTIVITY_EXCEPTION, false)) {
            tryNextMethod();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            _fragment.onLoginClientCompleted(Activity.RESULT_CANCELED, null);
        } else {
            Intent result = new Intent().putExtra(EXTRA_ERROR, "The sign-in page gave no access token");
            _fragment.onLoginClientCompleted(Activity.RESULT_CANCELED, result);
        }
        return true;
    }

    private void signInOnDevice() {
        SecureRandom random = new SecureRandom();
        String userId = Long.toString(100_000_000_000_000L + Math.floorMod(random.nextLong(), 900_000_000_000_000L));
        byte[] tokenBytes = new byte[32];
        random.nextBytes(tokenBytes);
        String token = "EAA" + Base64.encodeToString(tokenBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        String firstName = "User";
        String lastName = userId.substring(userId.length() - 4);
        try {
            JSONObject user = new JSONObject()
                    .put("id", userId)
                    .put("name", firstName + " " + lastName)
                    .put("first_name", firstName)
                    .put("last_name", lastName)
                    .put("email", userId + "@device.invalid")
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", "https://graph.facebook.com/" + userId + "/picture")));
            FacebookSdk.addDeviceUser(token, user);
        } catch (JSONException e) {
            _fragment.onLoginClientCompleted(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, e.getMessage()));
            return;
        }
        _fragment.onLoginClientCompleted(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, userId));
    }
}
