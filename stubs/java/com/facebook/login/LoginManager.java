/*
 * Stand-in for the Facebook Android SDK's LoginManager (a sign-in service, not rebuilt here):
 * starts a login in FacebookActivity for a result, and turns that result into the current access
 * token and profile and the outcome for the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collection;

import org.json.JSONObject;

public class LoginManager {
    /** The request code of a login's activity result. */
    public static final int REQUEST_CODE = 0xface;

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    /**
     * Here the intent is started with whatever permissions it is given. The SDK's LoginManager
     * first checks that they are read permissions and throws a FacebookException for publish or
     * manage ones.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = getFacebookActivityIntent(new LoginClient.Request(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    protected Intent getFacebookActivityIntent(LoginClient.Request request) {
        Intent intent = new Intent();
        intent.setClass(FacebookSdk.getApplicationContext(), FacebookActivity.class);
        request.putInto(intent);
        return intent;
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(LoginClient.EXTRA_TOKEN)) {
            AccessToken accessToken = new AccessToken(data.getStringExtra(LoginClient.EXTRA_TOKEN),
                    data.getStringExtra(LoginClient.EXTRA_USER_ID));
            AccessToken.setCurrentAccessToken(accessToken);
            JSONObject user = FacebookSdk.getDeviceUser(accessToken.getToken());
            if (user != null) {
                Profile.setCurrentProfile(new Profile(user.optString("id"), user.optString("name")));
            }
            callback.onSuccess(new LoginResult(accessToken));
        } else if (data != null && data.hasExtra(LoginClient.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(LoginClient.EXTRA_ERROR)));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
