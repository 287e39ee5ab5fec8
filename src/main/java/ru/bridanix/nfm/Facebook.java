/*
 * Wraps the Facebook SDK for login, access-token and profile tracking, and Graph API GET requests,
 * and reports each result to native methods. The constructor registers this object as an activity
 * listener and initializes the SDK only if it is not yet initialized. It then hooks a login
 * callback to a CallbackManager, which receives results only when the activity forwards them
 * through onActivityResult. api() tags each request. Responses tagged FB_TAG_PROFILE are parsed
 * into a profile Bundle, and all other responses go to native code as raw JSON. onActivityDestroy
 * stops both trackers.
 */
package ru.bridanix.nfm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends FacebookBase implements AppActivity.Listener {

    /**
     * Reserved tag: an api() call with this tag has its response parsed as a user profile instead
     * of being forwarded as JSON.
     */
    private static final String FB_TAG_PROFILE = "__profile__";

    public Facebook(AppActivity activity) {
        _activity = activity;
        activity.addListener(this);
        if(!FacebookSdk.isInitialized())
            initializeSdk(activity.getApplicationContext());

        // The custom LoginManager sends the login UI to FacebookLoginActivity, which falls back to
        // another login method when no activity can handle the login intent.
        _loginManager = new LoginManagerImpl();
        _callbackManager = CallbackManager.Factory.create();
        _loginManager.registerCallback(_callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("Facebook", "Login success");
                    // Arguments are (success, cancel): success gives (true, false), cancel gives
                    // (false, true) and an error gives (false, false).
                    nativeOnLogin(true, false);
                }

                @Override
                public void onCancel() {
                    Log.d("Facebook", "Login cancelled");
                    nativeOnLogin(false, true);
                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d("Facebook", "Login error: ");
                    nativeOnLogin(false, false);
                    exception.printStackTrace();
                }
            });

        _accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                Log.d("Facebook", "access token changed");
                // A null new token, as after logout, is reported as an empty string, so native
                // code always receives a non-null string.
                nativeOnAccessTokenChanged(currentAccessToken != null ? currentAccessToken.getToken() : "");
            }
        };

        _profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(
                    Profile oldProfile,
                    Profile newProfile) {
                Log.d("Facebook", "Profile changed");
                nativeOnProfileChanged();
            }
        };
    }

    @Override
    public Bundle getAccessToken() {
        Bundle result = new Bundle();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            result.putString("token", accessToken.getToken());
            result.putString("userID", accessToken.getUserId());
        }

        return result;
    }

    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void login() {
        // Asks for public_profile and email read permissions. The result arrives later through the
        // registered callback, and only if onActivityResult passes the activity result on.
        _loginManager.logInWithReadPermissions(_activity, Arrays.asList("public_profile", "email"));
    }

    public void logout() {
        _loginManager.logOut();
    }

    /**
     * With no current access token nothing is sent and no native callback fires. The request is
     * created here but started with executeAsync on the UI thread.
     */
    public void api(String graphPath, Bundle params, String tag) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            final GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                graphPath,
                params,
                HttpMethod.GET,
                new FBTaggedGraphResultCallback(this, tag));

            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    request.executeAsync();
                }
            });
        }
    }

    public void onActivityDestroy(AppActivity activity) {
        _accessTokenTracker.stopTracking();
        _profileTracker.stopTracking();
    }

    public boolean onActivityResult(AppActivity activity,
                                    int requestCode, int resultCode, Intent data) {
        // Returns true when the callback manager handled the result, so the activity can tell
        // whether the request code belonged to the login flow.
        return _callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityStart(AppActivity activity) {}
    public void onActivityResume(AppActivity activity) {}
    public void onActivityPause(AppActivity activity) {}
    public void onActivityStop(AppActivity activity) {}

    private native void nativeOnAccessTokenChanged(String token);
    private native void nativeOnProfileChanged();
    private native void nativeOnLogin(boolean success, boolean cancel);
    private native void nativeOnFetchProfile(boolean success, String error, Bundle bundle);
    private native void nativeOnApiResponse(boolean success, String error, String tag, JSONObject output);

    /**
     * Any exception during handling, including a JSONException from profile parsing, is printed
     * and swallowed, so native code gets no callback for that response. The error string sent to
     * native code is always empty; only the success flag tells native code whether the request
     * failed.
     */
    private void onApiResponse(GraphResponse response, String tag) {
        try {
            FacebookRequestError error = response.getError();
            JSONObject json = response.getJSONObject();
            if (tag.equals(FB_TAG_PROFILE)) {
                onFetchProfile(error, json);
            }
            else {
                nativeOnApiResponse(error == null, "", tag, json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On error, the bundle stays null and native code gets (false, "", null). On success, each
     * missing field becomes "". For example, {"id":"1","picture":{"data":{"url":"u"}}} gives id
     * "1", name "" and image_url "u".
     */
    private void onFetchProfile(FacebookRequestError error, JSONObject response) throws JSONException {
        Bundle bundle = null;
        if(error == null) {
            bundle = new Bundle();
            bundle.putString("id", getString(response, "id"));
            bundle.putString("name", getString(response, "name"));
            bundle.putString("first_name", getString(response, "first_name"));
            bundle.putString("last_name", getString(response, "last_name"));
            bundle.putString("email", getString(response, "email"));

            String avatarURL = "";
            if(response.has("picture")) {
                JSONObject picture = response.getJSONObject("picture");
                if (picture.has("data")) {
                    JSONObject data = picture.getJSONObject("data");
                    // A picture.data object that has no url key makes getString throw
                    // JSONException, which onApiResponse catches.
                    avatarURL = data.getString("url");
                }
            }
            bundle.putString("image_url", avatarURL);
        }
        nativeOnFetchProfile(error == null, "", bundle);
    }

    private String getString(JSONObject json, String name) throws JSONException {
        // Defaults to "" for an absent key, so optional profile fields never throw here.
        return json.has(name) ? json.getString(name) : "";
    }

    private static void initializeSdk(Context context) {
        FacebookSdk.sdkInitialize(context);
    }

    /**
     * Binds a response to the tag the caller gave api(), so the shared handler can tell apart
     * concurrent requests.
     */
    private static class FBTaggedGraphResultCallback implements GraphRequest.Callback {
        FBTaggedGraphResultCallback(Facebook facebook, String tag) {
            _facebook = facebook;
            _tag = tag;
        }

        @Override
        public void onCompleted(GraphResponse graphResponse) {
            _facebook.onApiResponse(graphResponse, _tag);
        }

        Facebook _facebook;
        String _tag;
    }

    private static class LoginManagerImpl extends LoginManager {
        @Override
        protected Intent getFacebookActivityIntent(LoginClient.Request request) {
            Intent intent = super.getFacebookActivityIntent(request);
            // Keeps the SDK's extras and request data but swaps the target class for
            // FacebookLoginActivity.
            intent.setClass(FacebookSdk.getApplicationContext(), FacebookLoginActivity.class);
            return intent;
        }
    }

    /**
     * The hosting activity, used to start login and to run Graph requests on the UI thread.
     */
    private final Activity _activity;
    private final CallbackManager _callbackManager;
    private final LoginManager _loginManager;
    private final AccessTokenTracker _accessTokenTracker;
    private final ProfileTracker _profileTracker;
}
