/*
 * Stand-in for the Facebook Android SDK's AccessTokenTracker (a sign-in service, not rebuilt here):
 * told of each change of the current access token.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker extends CurrentValueTracker<AccessToken> {
    static final List<CurrentValueTracker<AccessToken>> TRACKERS = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        super(TRACKERS);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    @Override
    final void onChanged(AccessToken oldValue, AccessToken currentValue) {
        onCurrentAccessTokenChanged(oldValue, currentValue);
    }
}
