/*
 * Stand-in for the Facebook Android SDK's ProfileTracker (a sign-in service, not rebuilt here):
 * told of each change of the current profile.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker extends CurrentValueTracker<Profile> {
    static final List<CurrentValueTracker<Profile>> TRACKERS = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        super(TRACKERS);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    @Override
    final void onChanged(Profile oldValue, Profile currentValue) {
        onCurrentProfileChanged(oldValue, currentValue);
    }
}
