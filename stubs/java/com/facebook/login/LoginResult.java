/*
 * Stand-in for the Facebook Android SDK's LoginResult (a sign-in service, not rebuilt here): a
 * successful login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken _accessToken;

    public LoginResult(AccessToken accessToken) {
        _accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return _accessToken;
    }
}
