/*
 * Stand-in for the Facebook Android SDK's Profile (a sign-in service, not rebuilt here): the
 * signed-in user's id and name, and the current one.
 */
package com.facebook;

public final class Profile {
    private static Profile sCurrent;
    private final String _id;
    private final String _name;

    public Profile(String id, String name) {
        _id = id;
        _name = name;
    }

    /** Each change reaches the ProfileTrackers that are tracking. */
    public static void setCurrentProfile(Profile profile) {
        Profile old = sCurrent;
        sCurrent = profile;
        CurrentValueTracker.notifyChanged(ProfileTracker.TRACKERS, old, profile);
    }

    @Override
    public String toString() {
        return "Profile(" + _id + ", " + _name + ")";
    }
}
