/*
 * Stand-in for the Facebook Android SDK's LoginFragment (a sign-in service, not rebuilt here):
 * shows a login in FacebookActivity: its LoginClient starts when the activity resumes, and the
 * fragment gives the activity its result.
 */
package com.facebook.login;

import android.content.Intent;

import com.facebook.FacebookActivity;

public class LoginFragment {
    private final FacebookActivity _activity;
    private final LoginClient _loginClient;

    public LoginFragment(FacebookActivity activity, LoginClient.Request request) {
        _activity = activity;
        _loginClient = new LoginClient(this, request);
    }

    public void onResume() {
        _loginClient.startOrContinueAuth();
    }

    FacebookActivity getActivity() {
        return _activity;
    }

    void onLoginClientCompleted(int resultCode, Intent data) {
        _activity.setResult(resultCode, data);
        _activity.finish();
    }
}
