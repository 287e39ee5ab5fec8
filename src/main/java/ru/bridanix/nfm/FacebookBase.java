/*
 * Abstract login and Graph API interface; in Facebook, api results arrive asynchronously and carry
 * their tag.
 */
package ru.bridanix.nfm;

import android.os.Bundle;

public abstract class FacebookBase {
    public abstract boolean isLoggedIn();
    public abstract void login();
    public abstract void logout();
    public abstract Bundle getAccessToken();
    public abstract void api(String graphPath, Bundle params, String tag);
}
