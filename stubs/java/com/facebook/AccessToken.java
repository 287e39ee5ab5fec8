/*
 * Stand-in for the Facebook Android SDK's AccessToken (a sign-in service, not rebuilt here): the
 * token of the user signed in on the device, and the current one.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken sCurrent;
    private final String _token;
    private final String _userId;

    public AccessToken(String token, String userId) {
        _token = token;
        _userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /** Each change reaches the AccessTokenTrackers that are tracking. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = sCurrent;
        sCurrent = accessToken;
        CurrentValueTracker.notifyChanged(AccessTokenTracker.TRACKERS, old, accessToken);
    }

    public String getToken() {
        return _token;
    }

    public String getUserId() {
        return _userId;
    }
}
